package common;

import java.awt.Image;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Some utility methods for MacOS.
 * 
 */
public final class MacUtilities {

	/**
	 * Returns the current {@code com.apple.eawt.Application} object.
	 * 
	 * @return the {@code com.apple.eawt.Application} object
	 * 
	 * @throws Exception if initialising the application fails
	 */
	private static Object getApplication() throws Exception {
		// Uses reflection so this class loads on platforms without com.apple.eawt.
		return Class.forName("com.apple.eawt.Application").getMethod("getApplication").invoke(null);
	}

	/**
	 * Sets the specified action to be executed when the user selects <b>Quit</b> from the application menu.
	 * <p>
	 * Note that if the user performs a shutdown of the computer or the user logs out while the program is running,
	 * the action will not be called by the system. Therefore, in any case the action should perform the same
	 * functionality as an action to be added to a <b>File&nbsp;&gt;&nbsp;Quit</b> menu item.
	 * 
	 * @param action the action to be executed when quitting
	 * 
	 * @throws Exception if the action could not be resolved or executed or the quit handler could not be set
	 * 
	 * @see AwtUtilities#setQuitHandler(Runnable)
	 */
	public static void setQuitHandler(Runnable action) throws Exception {
		try {
			AwtUtilities.setQuitHandler(action);
		} catch(Exception ignored) {
			// The Apple-specific API is used only when the AwtUtilities call throws. Failures here
			// propagate to the caller.
			Object application = getApplication();
			Class<?> quitHandlerClass = Class.forName("com.apple.eawt.QuitHandler");
			// Every method call on the proxy runs the action and then answers the quit request.
			Object handler = Proxy.newProxyInstance(MacUtilities.class.getClassLoader(), new Class<?>[]{quitHandlerClass}, new InvocationHandler() {
				@Override
				public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
					Method quitResponsePerformQuitMethod = Class.forName("com.apple.eawt.QuitResponse").getMethod("performQuit");

					// run the action from outside
					action.run();

					// perform post quit process
					quitResponsePerformQuitMethod.invoke(args[1]);

					return null;
				}
			});
			Class.forName("com.apple.eawt.Application").getMethod("setQuitHandler", quitHandlerClass).invoke(application, handler);
		}
	}

	/**
	 * Sets the image that shall appear in the dock (if such a dock exists) for this application.
	 * 
	 * @param image the image to appear in the dock
	 * 
	 * @throws Exception if the image could not passed on to the dock.
	 * 
	 * @see AwtUtilities#setIconImage(Image)
	 */
	public static void setDockIconImage(Image image) throws Exception {
		try {
			// Try newer API first:
			AwtUtilities.setIconImage(image);
		} catch (Exception ignored) {
			// Fall back to proprietary API com.apple.eawt.Application:
			Class.forName("com.apple.eawt.Application").getMethod("setDockIconImage", Image.class).invoke(getApplication(), image);
		}
	}

	private MacUtilities() {}

}
