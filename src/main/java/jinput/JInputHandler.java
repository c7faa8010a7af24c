/*
 * Turns gamepad and joystick input read through JInput into AWT key events for registered
 * KeyListeners, so callers can treat controller buttons and directions like keyboard keys.
 * getControllers builds per-controller tables the first time it runs, giving each component a code
 * of its index times four and leaving the low two bits for a direction. A background thread polls
 * every controller about every 10 ms and passes each event to handleEvent. handleEvent turns POV
 * hats and analog axes into press and release edges, and fireKeyEvent delivers them. Adding the
 * first listener starts the thread, and removing the last one stops it.
 */
package jinput;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JComponent;
import javax.swing.JLabel;

import net.java.games.input.Component;
import net.java.games.input.Component.Identifier;
import net.java.games.input.Controller;
import net.java.games.input.ControllerEnvironment;
import net.java.games.input.Event;
import net.java.games.input.EventQueue;

import util.io.IOUtilities;

public class JInputHandler {
	/**
	 * Indexed by the low two bits of a POV key code: offset 0 is up, 1 right, 2 down and 3 left.
	 */
	private static final String[] POV_NAMES = { " U", " R", " D", " L" };
	private static final String[] LIB_FILENAMES = { "jinput-dx8_64.dll", "jinput-dx8.dll", "jinput-raw_64.dll", "jinput-raw.dll", "jinput-wintab.dll", "libjinput-linux.so", "libjinput-linux64.so", "libjinput-linux-arm.so", "libjinput-osx.jnilib", "libjinput-osx-aarch64.jnilib" };
	private static final JComponent dummyComponent = new JLabel();
	/**
	 * The arrays below are parallel and indexed by controller port. They are null or empty until
	 * getControllers fills them.
	 */
	private static List<KeyListener>[] listeners;
	private static Controller[] controllers;
	private static Map<Identifier, Integer>[] componentIDs;
	private static Map<Integer, Component>[] components;
	private static float[] thresholds = new float[0];
	private static float[][] componentValues;
	/**
	 * Last pressed state per component: a bitmask of four directions for a POV, -1, 0 or 1 for an
	 * axis.
	 */
	private static int[][] componentStates;
	private static Boolean supported;
	private static volatile Thread pollThread;
	/**
	 * Key code of each well-known component per port, or -1 when the controller lacks it.
	 */
	private static int[] controllerPOV, controllerXaxis, controllerYaxis, controllerButtonStart, controllerButtonSelect, controllerButtonA, controllerButtonB;

	private JInputHandler() {
	}

	public static boolean isSupported() {
		// The outcome is cached, so the environment is probed only once.
		if (supported == null)
			supported = checkSupported();
		return supported;
	}

	/**
	 * Loading JInput can fail with these class-loading errors on an unsuited runtime, and that
	 * counts as no support.
	 */
	private static boolean checkSupported() {
		try {
			ControllerEnvironment.getDefaultEnvironment();
		} catch (UnsupportedClassVersionError e) {
			return false;
		} catch (ClassFormatError e) {
			return false;
		}
		return true;
	}

	@SuppressWarnings("unchecked")
	private static Controller[] getControllers() {
		// Runs once. Later calls return the cached array, so controllers plugged in afterwards are
		// not seen.
		if (controllers == null) {
			Controller[] allControllers = ControllerEnvironment.getDefaultEnvironment().getControllers();
			List<Controller> gamepads = new ArrayList<>();
			for (Controller c : allControllers)
				if (Controller.Type.GAMEPAD.equals(c.getType()) || Controller.Type.STICK.equals(c.getType()))
					gamepads.add(c);
			controllers = gamepads.toArray(new Controller[gamepads.size()]);
			listeners = new List[controllers.length];
			componentIDs = new Map[controllers.length];
			components = new Map[controllers.length];
			componentStates = new int[controllers.length][];
			componentValues = new float[controllers.length][];
			thresholds = new float[controllers.length];
			controllerPOV = new int[controllers.length];
			Arrays.fill(controllerPOV, -1);
			controllerXaxis = new int[controllers.length];
			Arrays.fill(controllerXaxis, -1);
			controllerYaxis = new int[controllers.length];
			Arrays.fill(controllerYaxis, -1);
			controllerButtonStart = new int[controllers.length];
			Arrays.fill(controllerButtonStart, -1);
			controllerButtonSelect = new int[controllers.length];
			Arrays.fill(controllerButtonSelect, -1);
			controllerButtonA = new int[controllers.length];
			Arrays.fill(controllerButtonA, -1);
			controllerButtonB = new int[controllers.length];
			Arrays.fill(controllerButtonB, -1);
			for (int i = 0; i < controllers.length; ++i) {
				thresholds[i] = 0.5f;
				listeners[i] = new CopyOnWriteArrayList<>();
				componentIDs[i] = new HashMap<>();
				components[i] = new HashMap<>();
				Component[] components = controllers[i].getComponents();
				for (int j = 0; j < components.length; ++j) {
					// Example: the component at index 3 gets code 12, and codes 12 to 15 are kept
					// for its directions.
					componentIDs[i].put(components[j].getIdentifier(), j * 4);
					JInputHandler.components[i].put(j, components[j]);
					if (components[j].getIdentifier() == net.java.games.input.Component.Identifier.Axis.POV)
						controllerPOV[i] = j * 4;
					else if (components[j].getIdentifier() == net.java.games.input.Component.Identifier.Axis.X)
						controllerXaxis[i] = j * 4;
					else if (components[j].getIdentifier() == net.java.games.input.Component.Identifier.Axis.Y)
						controllerYaxis[i] = j * 4;
					else if (components[j].getIdentifier() == net.java.games.input.Component.Identifier.Button.START)
						controllerButtonStart[i] = j * 4;
					else if (components[j].getIdentifier() == net.java.games.input.Component.Identifier.Button.SELECT)
						controllerButtonSelect[i] = j * 4;
					else if (components[j].getIdentifier() == net.java.games.input.Component.Identifier.Button.A)
						controllerButtonA[i] = j * 4;
					else if (components[j].getIdentifier() == net.java.games.input.Component.Identifier.Button.B)
						controllerButtonB[i] = j * 4;
				}
				componentStates[i] = new int[components.length];
				componentValues[i] = new float[components.length];
			}
		}
		return controllers;
	}

	private static void startPollThread() {
		if (pollThread == null) {
			// Only one poll thread runs at a time. The thread clears the field itself when it
			// exits.
			pollThread = new Thread(new Runnable() {
				@Override
				public void run() {
					//Flush initial events
					for (int i = 0; i < controllers.length; ++i) {
						controllers[i].poll();
						EventQueue queue = controllers[i].getEventQueue();
						Event event = new Event();
						while (queue.getNextEvent(event)) {
							queue.getNextEvent(event);
						}
					}
					// Thread.interrupted clears the flag; an interrupt arriving during sleep is
					// restored so that the loop ends.
					while (!Thread.interrupted()) {
						for (int i = 0; i < controllers.length; ++i) {
							controllers[i].poll();
							EventQueue queue = controllers[i].getEventQueue();
							Event event = new Event();
							while (queue.getNextEvent(event)) {
								handleEvent(i, event);
							}
						}
						try {
							Thread.sleep(10);
						} catch (InterruptedException e) {
							Thread.currentThread().interrupt();
						}
					}
					// Cleared before the listener check, so a listener added during shutdown can
					// start a new thread here.
					JInputHandler.pollThread = null;
					//Check that listeners were not added while we were shutting down
					for (List<KeyListener> l : listeners) {
						if (!l.isEmpty()) {
							startPollThread();
							break;
						}
					}
				}
			}, "JInput Poll Thread");
			pollThread.start();
		}
	}

	private static void stopPollThread() {
		if (pollThread != null)
			pollThread.interrupt();
	}

	/**
	 * Returns -1 for a component that was not found in the table.
	 */
	private static int getComponentId(int controller, Identifier id) {
		if (!isSupported())
			return -1;
		Integer componentId = componentIDs[controller].get(id);
		return componentId == null ? -1 : componentId;
	}

	/**
	 * The POV getters add the offsets from POV_NAMES to the hat's base code. Each returns -1
	 * without a hat.
	 */
	public static int getPovUp(int controller) {
		int id = controllerPOV[controller];
		return id < 0 ? -1 : id;
	}

	public static int getPovRight(int controller) {
		int id = controllerPOV[controller];
		return id < 0 ? -1 : id + 1;
	}

	public static int getPovDown(int controller) {
		int id = controllerPOV[controller];
		return id < 0 ? -1 : id + 2;
	}

	public static int getPovLeft(int controller) {
		int id = controllerPOV[controller];
		return id < 0 ? -1 : id + 3;
	}

	/**
	 * For sticks, offset 0 is the negative direction and 1 the positive one. So up is Y at offset
	 * 0 and down is Y at offset 1.
	 */
	public static int getStickUp(int controller) {
		int id = controllerYaxis[controller];
		return id < 0 ? -1 : id;
	}

	public static int getStickRight(int controller) {
		int id = controllerXaxis[controller];
		return id < 0 ? -1 : id + 1;
	}

	public static int getStickDown(int controller) {
		int id = controllerYaxis[controller];
		return id < 0 ? -1 : id + 1;
	}

	public static int getStickLeft(int controller) {
		int id = controllerXaxis[controller];
		return id < 0 ? -1 : id;
	}

	public static int getStartButton(int controller) {
		return controllerButtonStart[controller];
	}

	public static int getSelectButton(int controller) {
		return controllerButtonSelect[controller];
	}

	public static int getAButton(int controller) {
		return controllerButtonA[controller];
	}

	public static int getBButton(int controller) {
		return controllerButtonB[controller];
	}

	public static float getX(int controller) {
		// Reads the raw value last stored by handleEvent, at the component index (code divided by
		// four).
		return componentValues[controller][controllerXaxis[controller] / 4];
	}

	public static float getY(int controller) {
		return componentValues[controller][controllerYaxis[controller] / 4];
	}

	/**
	 * Threshold for analog input to switch to pressing a direction. Default is
	 * 0.5.
	 */
	public static void setThreshold(int controller, float threshold) {
		// Ignored until getControllers has sized the array, because it starts empty.
		if (!isSupported() || controller < 0 || controller >= thresholds.length)
			return;
		JInputHandler.thresholds[controller] = threshold;
	}

	public static String getComponentName(int controller, int componentId) {
		if (!isSupported())
			return null;
		// The low two bits are stripped to find the component.
		Component component = components[controller].get(componentId / 4);
		if (component == null)
			//This should never occur
			return "Unknown";
		// Example: code 13 on a POV at index 3 is component 3 with offset 1, giving the name plus
		// " R".
		if (component.getIdentifier() == net.java.games.input.Component.Identifier.Axis.POV)
			//POV
			return component + POV_NAMES[componentId & 3];
		else if (component.getIdentifier() instanceof net.java.games.input.Component.Identifier.Axis)
			//Axis
			return component + ((componentId & 3) > 0 ? "+" : "-");
		//Other
		return component.toString();
	}

	/**
	 * Handles an event from JInput, and fires key listeners and updates
	 * component values.
	 */
	private static void handleEvent(int controller, Event e) {
		//Read event values
		Component component = e.getComponent();
		Identifier componentID = component.getIdentifier();
		// Every event first stores the raw value, then works out press and release edges from the
		// state that was saved before.
		float value = e.getValue();
		int componentId = getComponentId(controller, componentID);
		int cIndex = componentId / 4;
		componentValues[controller][cIndex] = value;
		if (componentID == net.java.games.input.Component.Identifier.Axis.POV) {
			int old = componentStates[controller][cIndex];
			// JInput's POV values are steps of 0.125 going clockwise from up-left. Example: up
			// 0.25 gives (1 - 1) & 3 = 0, and left 1.0 gives 3. Up-left 0.125 gives (0 - 1) & 3 =
			// 3.
			int dir = (((int)(value * 4)) - 1) & 3;
			if (value == 0) //Rest
				componentStates[controller][cIndex] = 0;
			else {
				componentStates[controller][cIndex] = 1 << dir;
				// An odd number of eighths is a diagonal, so the next direction clockwise is also
				// set. Example: 0.375 gives up plus right, and 0.125 gives left plus up.
				if (((int)(value * 8) & 1) != 0) {
					componentStates[controller][cIndex] |= 1 << ((dir + 1) & 3);
				}
			}
			// Fires a press or release for each of the four direction bits that changed, at code
			// componentId + bit.
			for (int i = 0; i < 4; ++i) {
				if ((componentStates[controller][cIndex] & (1 << i)) != (old & (1 << i)))
					fireKeyEvent(controller, (componentStates[controller][cIndex] & (1 << i)) != 0, componentId + i);
			}
		} else if (component.isAnalog()) {
			int old = componentStates[controller][cIndex];
			int sign = (int)Math.signum(value);
			// An axis counts as pressed only while its size reaches the threshold. Example with
			// 0.5: -0.7 gives state -1 and 0.3 gives 0.
			boolean exceedsThreshold = Math.abs(value) >= JInputHandler.thresholds[controller];
			if (!exceedsThreshold)
				componentStates[controller][cIndex] = 0;
			else
				componentStates[controller][cIndex] = sign;
			if (componentStates[controller][cIndex] != old) {
				// The state goes -1 to offset 0 and 1 to offset 1 through (state + 1) / 2. A
				// direct swing from -1 to 1 releases one end and then presses the other.
				if (old != 0)
					fireKeyEvent(controller, false, componentId + (old + 1) / 2);
				if (componentStates[controller][cIndex] != 0)
					fireKeyEvent(controller, exceedsThreshold, componentId + (componentStates[controller][cIndex] + 1) / 2);
			}
		} else
			fireKeyEvent(controller, value != 0, getComponentId(controller, componentID));
	}

	/**
	 * Fires a key event to key listeners.
	 */
	private static void fireKeyEvent(int controller, boolean pressed, int keyCode) {
		// The event has id 0 and a placeholder source component. Its key code is the component
		// code, also cast to a char.
		KeyEvent e = new KeyEvent(dummyComponent, 0, System.currentTimeMillis(), 0, keyCode, (char)keyCode);
		if (pressed) {
			// Listener lists are copy-on-write, so this runs on the poll thread while other
			// threads add or remove listeners.
			for (KeyListener listener : listeners[controller])
				listener.keyPressed(e);
		} else {
			for (KeyListener listener : listeners[controller])
				listener.keyReleased(e);
		}
	}

	public static void addKeyListener(int controller, KeyListener listener) {
		if (!isSupported())
			return;
		// Builds the tables before the port index is used.
		getControllers();
		// The same listener is kept only once per port.
		if (!listeners[controller].contains(listener))
			listeners[controller].add(listener);
		startPollThread();
	}

	public static void removeKeyListener(int controller, KeyListener listener) {
		if (!isSupported())
			return;
		// Uses the listener tables directly, so getControllers must already have run through
		// addKeyListener or getControllerNames.
		listeners[controller].remove(listener);
		boolean allListenersGone = true;
		for (List<KeyListener> l : listeners) {
			if (!l.isEmpty()) {
				allListenersGone = false;
				break;
			}
		}
		// The thread is only interrupted here. It exits after its current pass.
		if (allListenersGone)
			stopPollThread();
	}

	public static String[] getControllerNames() {
		if (!isSupported())
			return new String[0];
		Controller[] cs = getControllers();
		String[] result = new String[cs.length];
		for (int i = 0; i < result.length; ++i) {
			// The label holds the port index that the other methods take.
			result[i] = "Port " + i + " " + cs[i].getName();
		}
		return result;
	}

	public static void extractJInputLibraries(File dir) throws IOException {
		if (!isSupported())
			return;
		// Points JInput at the folder before the natives are loaded from it.
		System.setProperty("net.java.games.input.librarypath", dir.getAbsolutePath());
		final String osName = System.getProperty("os.name");
		final String arch = System.getProperty("os.arch");
		String ext;
		if ("Linux".equals(osName)) {
			ext = "arm".equals(arch) ? "-arm.so" : ".so";
		} else if ("Mac OS X".equals(osName)) {
			ext = "aarch64".equals(arch) ? "-aarch64.jnilib" : ".jnilib";
		} else if (osName.startsWith("Windows")) {
			ext = ".dll";
		} else {
			ext = null;
		}
		// Counts as 64-bit unless the OS is Mac OS X on a non-aarch64 arch, or the arch is x86 or
		// arm.
		boolean is64bit = !("Mac OS X".equals(osName) && !"aarch64".equals(arch)) && !"x86".equals(arch) && !"arm".equals(arch);
		for (String libFileName : LIB_FILENAMES) {
			// With a known OS, a file is kept if it has the right suffix and a 64-bit host matches
			// names containing "64" or "wintab". Example, Windows amd64: dx8_64, raw_64 and
			// wintab. An unknown OS keeps every file.
			if (ext == null || (libFileName.endsWith(ext) && (is64bit ^ (!libFileName.contains("64") && !libFileName.contains("wintab"))))) {
				// Removes any "lib" prefix and the suffix, then lets the platform build the file
				// name. Example: libjinput-linux64.so becomes "jinput-linux64", which maps to
				// libjinput-linux64.so on Linux.
				String mappedName = System.mapLibraryName(libFileName.substring(libFileName.startsWith("lib") ? 3 : 0, ext != null ? libFileName.length() - ext.length() : libFileName.indexOf('.')));
				File libFile = new File(dir, mappedName);
				// The jinput natives-all jar keeps the libraries at its root.
				String libResource = libFileName;
				// Extracts again only when the file is missing or its size differs from the
				// bundled resource.
				if (!libFile.exists() || libFile.length() != IOUtilities.getResourceSize(libResource))
					IOUtilities.extractResource(libResource, libFile);
			}
		}
	}
}
