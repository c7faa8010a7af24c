package common;

import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Window;

/**
 * Utility class for dealing with {@link GraphicsDevice}s.
 * 
 */
public final class ScreenUtilities {

	private ScreenUtilities() {
	}

	/**
	 * Determines the screen on which the given window is located (at least
	 * partly).
	 * 
	 * <p>
	 * The screen is determined using {@link #getScreenAt(int, int)} based on the
	 * location or the center of the given window, whatever is more
	 * successful.
	 * 
	 * @param window
	 *            the window for which to find the screen
	 * @return the screen (or rather the graphics device) on which the window is
	 *         located, or {@code null} if unable to determine the screen
	 */
	public static final GraphicsDevice getScreen(Window window) {
		if (window == null)
			return null;
		// Tries the top-left corner first, then the centre, for windows whose corner lies off
		// every screen.
		GraphicsDevice screen = getScreenAt(window.getX(), window.getY());
		if (screen != null) return screen;
		return getScreenAt(window.getX() + window.getWidth() / 2, window.getY() + window.getHeight() / 2);
	}

	/**
	 * Determines the screen at the given coordinates.
	 * 
	 * <p>
	 * This method should be used with absolute coordinates as returned for
	 * instance by {@link Window#getLocation()} or {@link java.awt.Component#getX()}, not
	 * the relative coordinates returned by {@link java.awt.Component#getLocation()}.
	 * 
	 * @param x
	 *            x-coordinate, as can be obtained from
	 *            {@link java.awt.Component#getX()} or {@link java.awt.Component#getLocation()}.
	 * @param y
	 *            y-coordinate, as can be obtained from
	 *            {@link java.awt.Component#getY()} or {@link java.awt.Component#getLocation()}.
	 * @return the screen (or rather the graphics device) at the coordinates, or
	 *         {@code null} if unable to determine the screen
	 */
	public static final GraphicsDevice getScreenAt(int x, int y) {
		GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
		if (ge == null) return null;
		// In a headless environment this throws HeadlessException rather than returning no
		// devices.
		for (GraphicsDevice screen : ge.getScreenDevices()) {
			GraphicsConfiguration gc = screen.getDefaultConfiguration();
			if (gc != null) {
				Rectangle bounds = gc.getBounds();
				// Both edges are inclusive, so a point on a shared border matches whichever device
				// is listed first.
				if (x >= bounds.getMinX() && x <= bounds.getMaxX() && y >= bounds.getMinY() && y <= bounds.getMaxY()) return screen;
			}
		}
		return null;
	}

	/**
	 * Determines the default screen to use.
	 * 
	 * <p>
	 * See
	 * {@link GraphicsEnvironment#getDefaultScreenDevice()}
	 * 
	 * @return the default screen, or {@code null} if unable to obtain the local
	 *         graphics environment
	 */
	public static final GraphicsDevice getDefaultScreen() {
		GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
		if (ge == null) return null;
		return ge.getDefaultScreenDevice();
	}

}
