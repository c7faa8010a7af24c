package common;

import java.awt.Desktop;
import java.awt.Image;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Utility class for AWT Concepts that existed for a long time.
 *
 * Allows to hide the use of AWT Classes and Methods existing only in Java 9.
 */
public final class AwtUtilities {

    /**
     * No instances.
     */
    private AwtUtilities() {
    }

    /**
     * Attempts to set the Handler of the Program Close-Signal.
     *
     * Where the platform does not support this, an exception is thrown.
     *
     * @param runnable the signal handler which will void-less
     * 	 	accept the close-signal
     * @throws Exception on any Exception; should be reflexive
     */
    public static void setQuitHandler(Runnable runnable) throws Exception {
	// The class is looked up by name so that this class loads on runtimes without
	// java.awt.desktop; there, Class.forName throws ClassNotFoundException.
	Class<?> quitHandlerClass
		= Class.forName("java.awt.desktop.QuitHandler");
	// The proxy stands in for a QuitHandler. Its handler method receives the QuitResponse as the
	// second argument.
	Object handler = Proxy.newProxyInstance(
		AwtUtilities.class.getClassLoader(),
		new Class[] {quitHandlerClass},
		new InvocationHandler() {
		    @Override
		    public Object invoke(Object proxy, Method method,
			    Object[] args) throws Throwable {
			Class<?> quitResponseClass
				= Class.forName("java.awt.desktop.QuitResponse");
			Method quitMethod
				= quitResponseClass.getMethod("performQuit");
			// The runnable completes before the quit proceeds; if it throws, performQuit is not
			// called.
			runnable.run();
			quitMethod.invoke(args[1]);
			return null;
		    }
		});
	Desktop desktop = Desktop.getDesktop();
	desktop.getClass().getMethod("setQuitHandler", quitHandlerClass)
		.invoke(desktop, handler);
    }

    /**
     * Gets the Taskbar instance as Object of type Taskbar.
     *
     * @return the Taskbar
     * @throws Exception on any Exception; should be reflexive
     */
    private static Object getTaskbar() throws Exception {
	// getTaskbar is static, so it is invoked with a null receiver.
	return Class.forName("java.awt.Taskbar")
		.getMethod("getTaskbar").invoke(null);
    }

    /**
     * Attempts to change the system icon (as opposed to the Frame icon).
     *
     * Where the platform does not support this, an exception is thrown.
     *
     * @param image the icon to set
     * @throws Exception on any Exception; should be reflexive
     */
    public static void setIconImage(Image image) throws Exception {
	Object taskbar = getTaskbar();
	// Failures inside setIconImage arrive wrapped in an InvocationTargetException.
	taskbar.getClass().getMethod("setIconImage", Image.class)
		.invoke(taskbar, image);
    }
}
