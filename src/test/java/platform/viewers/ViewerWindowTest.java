package platform.viewers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

class ViewerWindowTest {

	@Test
	void positionsFollowTheCenteredImageWhenIntegerScalingClipsIt() {
		// A 100x100 image in a 60x60 area is drawn at scale 1, centered, so image pixel 50 is at 30.
		final ViewerWindow viewer = new ViewerWindow();
		viewer.setDimensions(new Dimension(100, 100));
		viewer.setIntegerScaling(true);
		viewer.setSize(60, 60);
		final Graphics g = new BufferedImage(60, 60, BufferedImage.TYPE_INT_RGB).getGraphics();
		// The conversions follow where paint placed the image, so paint comes first.
		viewer.paint(g);
		g.dispose();
		// The offset is (60 - 100) / 2 = -20, so pixel 50 lands at 50 - 20 = 30.
		assertEquals(30, viewer.toWindowX(50));
		assertEquals(30, viewer.toWindowY(50));
		assertEquals(50, viewer.toScreenX(30));
		assertEquals(50, viewer.toScreenY(30));
	}
}
