package common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

class CompatiblePixelBufferTest {

	@Test
	void fillsSetTheGivenARGBValue() {
		// An image with alpha keeps the alpha of the fill; an opaque one shows the colour.
		final CompatiblePixelBuffer argb = new CompatiblePixelBuffer(new BufferedImage(4, 2, BufferedImage.TYPE_4BYTE_ABGR));
		argb.fill(0xFF123456);
		// Each fill overwrites the last one, alpha included.
		argb.fill(0x00000000);
		// The range starts at pixel 5, so pixel 4 keeps the zero fill.
		argb.fill(5, 7, 0x80FF0000);
		assertEquals(0x00000000, argb.getPixel(4));
		assertEquals(0x80FF0000, argb.getPixel(5));
		final CompatiblePixelBuffer rgb = new CompatiblePixelBuffer(new BufferedImage(4, 2, BufferedImage.TYPE_3BYTE_BGR));
		rgb.fill(0x00808080);
		rgb.fill(1, 2, 0x00FF0000);
		// The opaque image reads back with alpha 0xFF even though the fill gave 0x00.
		assertEquals(0xFF808080, rgb.getPixel(0));
		assertEquals(0xFFFF0000, rgb.getPixel(1));
	}
}
