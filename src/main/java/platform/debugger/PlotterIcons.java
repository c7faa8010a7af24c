/*
 * Two fixed 16×16 Swing icons for the plotter's add and remove buttons, each drawn from filled
 * rectangles in the host component's foreground colour when enabled and in gray when disabled.
 */
package platform.debugger;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

public final class PlotterIcons {

	private PlotterIcons() {}

	public final static class AddIcon implements Icon {

		private boolean enabled;

		public AddIcon(boolean enabled) {
			this.enabled = enabled;
		}

		public void paintIcon(Component c, Graphics g, int x, int y) {
			if (enabled)
				g.setColor(c.getForeground());
			else
				g.setColor(Color.GRAY);
			// The 12×4 horizontal bar and the 4×12 vertical bar are both centred in the 16×16 box
			// (pixels 2–13 on the long side, 6–9 on the short side), so together they form a plus.
			g.fillRect(x + 2, y + 6, 12, 4);
			g.fillRect(x + 6, y + 2, 4, 12);
		}

		public int getIconWidth() {
			return 16;
		}

		public int getIconHeight() {
			return 16;
		}

	}

	public final static class RemoveIcon implements Icon {

		private boolean enabled;

		public RemoveIcon(boolean enabled) {
			this.enabled = enabled;
		}

		public void paintIcon(Component c, Graphics g, int x, int y) {
			if (enabled)
				g.setColor(c.getForeground());
			else
				g.setColor(Color.GRAY);
			// Only the centred horizontal bar is drawn, giving a minus that matches the add icon's
			// crossbar.
			g.fillRect(x + 2, y + 6, 12, 4);
		}

		public int getIconWidth() {
			return 16;
		}

		public int getIconHeight() {
			return 16;
		}

	}

}
