package plotting;

import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

import platform.plotting.ArrayPlotModel;

/**
 * A plot of two memory ranges as the plotter window shows it.
 */
class PlotTest {

	/** The pointer rests on a point of the last range, which the user then removes. */
	@Test
	void paintsAfterTheHighlightedRangeIsRemoved() {
		final int[] memory = new int[8];
		for (int i = 0; i < memory.length; i++) {
			memory[i] = i;
		}
		final ArrayPlotModel model = new ArrayPlotModel(memory);
		model.add(0, 3);
		model.add(4, 7);
		final Plot plot = new Plot(model);
		plot.setMinX(0);
		plot.setMaxX(3);
		plot.setMinY(0);
		plot.setMaxY(8);
		plot.setSize(360, 300);
		final Graphics2D g = new BufferedImage(360, 300, BufferedImage.TYPE_INT_RGB).createGraphics();
		plot.paint(g);
		// The pointer goes onto point 0 of range 1, the second range.
		plot.dispatchEvent(new MouseEvent(plot, MouseEvent.MOUSE_MOVED, 0, 0,
				plot.toPlotX(model.getX(1, 0)), plot.toPlotY(model.getY(1, 0)), 0, false));
		model.removeLast();
		// Passes if painting without the removed range throws nothing.
		plot.paint(g);
	}
}
