package common;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;

/**
 * A PixelBuffer backed by a BufferedImage without color adjustment; this uses
 * the images native pixel format.
 */
public class CompatiblePixelBuffer implements PixelBuffer {

    /**
     * The BufferedImage backing this CompatiblePixelBuffer.
     */
    private final BufferedImage image;

    /**
     * Constructs a CompatiblePixelBuffer backed by a BufferedImage without
     * color adjustment.
     *
     * @param image the BufferedImage
     */
    public CompatiblePixelBuffer(BufferedImage image) {
	this.image = image;
    }

    @Override
    public void fill(int argb) {
	Graphics2D g = image.createGraphics();
	g.setComposite(AlphaComposite.Src);
	g.setColor(new Color(argb, image.getColorModel().hasAlpha()));
	g.fillRect(0, 0, image.getWidth(), image.getHeight());
	g.dispose();
    }

    @Override
    public int[] getPixels() {
	// Reads the raw data buffer elements in index order, one element per pixel, so the values are
	// in the image's native format rather than ARGB.
	int[] pixels = new int[image.getHeight() * image.getWidth()];
	DataBuffer dataBuffer = image.getRaster().getDataBuffer();
	for (int i = 0; i < pixels.length; i++)
	    pixels[i] = dataBuffer.getElem(i);
	return pixels;
    }

    @Override
    public int getPixel(int index) {
	// The index is row-major: in an image 640 wide, index 641 is x 1, y 1. getRGB and setRGB
	// convert to and from ARGB.
	int y = index / image.getWidth();
	int x = index % image.getWidth();
	return image.getRGB(x, y);
    }

    @Override
    public void setPixel(int index, int argb) {
	int y = index / image.getWidth();
	int x = index % image.getWidth();
	image.setRGB(x, y, argb);
    }

    @Override
    public void fill(int start, int end, int argb) {
	// Fills from start on its own row only. The rectangle is one pixel high, so a span past the
	// row end is clipped.
	int y = start / image.getWidth();
	int x = start % image.getWidth();
	Graphics2D g = image.createGraphics();
	g.setComposite(AlphaComposite.Src);
	g.setColor(new Color(argb, image.getColorModel().hasAlpha()));
	g.fillRect(x, y, end - start, 1);
	g.dispose();
    }
}
