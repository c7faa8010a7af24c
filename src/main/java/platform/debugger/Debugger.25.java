package platform.debugger;
import common.KeySettings;
import common.MenuItem;
import common.Properties;
import common.PropertyBasedKeySettings;
import java.awt.Component;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.JFrame;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import platform.Emulicious;

/**
 * Main debugger controller. It is a system, breakpoint and message listener, and it owns the key
 * bindings of the debugger menus.
 */
public class Debugger implements SystemDebugger.SystemListener, SystemDebugger.BreakpointListener, SystemDebugger.MessageReceiver {
	private final JTable table;
	
	SystemDebugger systemDebugger;
	private final MenuItem menuItemSaveAs = new MenuItem("Save As...", 's');
	private final MenuItem menuItemLoadSymbols = new MenuItem("Load Symbols...", 'l');
	private final MenuItem menuItemReloadSymbols = new MenuItem("Reload Symbols", 'r');
	private final MenuItem menuItemGoTo = new MenuItem("Go To", 'g');
	private final MenuItem menuItemGotoCurrentInstruction = new MenuItem("Go To Current Instruction", 'c');
	private final MenuItem menuItemGoToDestination = new MenuItem("Go To Destination", 'd');
	private final MenuItem menuItemReferenceHierarchy = new MenuItem("Open Reference Hierarchy", 'h');
	private final MenuItem menuItemOpenInMemoryEditor = new MenuItem("Open in Memory Editor", 'm');
	private final MenuItem menuItemSelectReferencedMemory = new MenuItem("Select Referenced Memory", 'e');
	private final MenuItem menuItemWatch = new MenuItem("Watch", 'w');
	private final MenuItem menuItemFind = new MenuItem("Find...", 'f');
	private final MenuItem menuItemPrevAddress = new MenuItem("Previous Address in Trace", 'p');
	private final MenuItem menuItemNextAddress = new MenuItem("Next Address in Trace", 'n');
	private final MenuItem menuItemBack = new MenuItem("Back", 'k');
	private final MenuItem menuItemForward = new MenuItem("Forward", 'o');
	private final MenuItem menuItemResume = new MenuItem("Resume", 'e');
	private final MenuItem menuItemSuspend = new MenuItem("Suspend", 's');
	private final MenuItem menuItemStepInto = new MenuItem("Step Into", 'i');
	private final MenuItem menuItemStepOver = new MenuItem("Step Over", 'o');
	private final MenuItem menuItemStepReturn = new MenuItem("Step Return", 'r');
	private final MenuItem menuItemAdvanceFrame = new MenuItem("Advance Frame", 'f');
	private final MenuItem menuItemRunToLine = new MenuItem("Run To Line", 'l');
	private final MenuItem menuItemUndo = new MenuItem("Undo");
	private final MenuItem menuItemRedo = new MenuItem("Redo");
	private final MenuItem menuItemJumpToLine = new MenuItem("Jump To Line", 'j');
	private final MenuItem menuItemToggleBreakpoint = new MenuItem("Toggle Breakpoint", 'b');
	private final MenuItem menuItemBreakpoints = new MenuItem("Breakpoints", 'b');
	private final MenuItem menuItemTracer = new MenuItem("Trace Logger", 't');
	private final MenuItem menuItemProfiler = new MenuItem("Profiler", 'p');
	private final MenuItem menuItemCoverage = new MenuItem("Coverage", 'g');
	private final MenuItem menuItemPlotter = new MenuItem("Plotter", 'o');
	private final MenuItem menuItemRamWatch = new MenuItem("RAM Watch", 'w');
	private final MenuItem menuItemRamSearch = new MenuItem("RAM Search", 'e');
	
	
	private File prfFile;
	private final Properties properties;
	private final KeySettings keySettings;
	final Window window;
	/**
	 * Holds the single open instance; the static entry points check it for null before use.
	 */
	static Debugger debugger;
	
	/**
	 * When set, open does not restore saved tool windows.
	 */
	private static boolean dapDebugging;
	
	private JPopupMenu getPopupMenuMemoryLocation(final JPopupMenu popupMenu, final String memoryType, final int firstAddress, final int lastAddress) {
		// A negative first address adds nothing and returns the menu unchanged.
		if (firstAddress >= 0) {
			// A separator goes in only when the caller's menu already holds items, so the menu
			// never starts with one.
			if (popupMenu.getComponentCount() > 0) {
				popupMenu.addSeparator();
			}
			
			MenuItem watchpoint = new MenuItem("Toggle Watchpoint");
			popupMenu.add(watchpoint);
			watchpoint.setAction(new AbstractAction(watchpoint.getText()) {
 				@Override
				public void actionPerformed(ActionEvent event) {
					// The length is inclusive of both ends, for example first 0x10 and last 0x13
					// give a length of 4.
					toggleMemoryLocationBreakpoint(memoryType, firstAddress, lastAddress - firstAddress + 1);
				}
 			});
 			// The lookup happens once, when the menu is built, so the Enable/Disable label and the
 			// captured breakpoint show the state at the moment the menu opened.
 			final Breakpoint breakpoint = getMemoryLocationBreakpoint(memoryType, firstAddress);
 			watchpoint = new MenuItem((breakpoint == null || !breakpoint.isEnabled() ? "Enable" : "Disable") + " Watchpoint");
 			popupMenu.add(watchpoint);
 			watchpoint.setAction(new AbstractAction(watchpoint.getText()) {
 				@Override
				public void actionPerformed(ActionEvent event) {
 					if (breakpoint == null) return;
 					setBreakpointEnabled(breakpoint, !breakpoint.isEnabled());
				}
 			});
 			// Without an existing watchpoint there is nothing to enable or edit, so this item and
 			// the properties item are greyed out.
 			watchpoint.setEnabled(breakpoint != null);
 			watchpoint = new MenuItem("Watchpoint Properties...");
			popupMenu.add(watchpoint);
			watchpoint.setAction(new AbstractAction(watchpoint.getText()) {
 				@Override
				public void actionPerformed(ActionEvent event) {
					openBreakpointWindow(breakpoint);
 				}
 			});
 			watchpoint.setEnabled(breakpoint != null);
		}
		return popupMenu;
	}
	
	/**
	 * Does nothing until the debugger has been opened.
	 */
	public static void updateKeys() {
		if (debugger != null) {
			debugger.doUpdateKeys();
		}
	}
	
	private void doUpdateKeys() {
		// These three keys live in the table's input map rather than on a menu item, so they are
		// not affected by the "When" setting.
		table.getInputMap().put(keySettings.getKeyStroke("ProfileFromLine"), "profileFromLine");
		table.getInputMap().put(keySettings.getKeyStroke("ProfileToNextLine"), "profileToNextLine");
		table.getInputMap().put(keySettings.getKeyStroke("TraceFromLine"), "traceFromLine");
		
		// File shortcuts are set as plain accelerators and ignore the "When" setting.
		menuItemSaveAs.setAccelerator(keySettings.getKeyStroke("SaveAs"));
		menuItemLoadSymbols.setAccelerator(keySettings.getKeyStroke("LoadSymbols"));
		menuItemReloadSymbols.setAccelerator(keySettings.getKeyStroke("ReloadSymbols"));
		updateMenuKey(menuItemGoTo, "GoTo");
		updateMenuKey(menuItemGotoCurrentInstruction, "GoToCurrentInstruction");
		updateMenuKey(menuItemGoToDestination, "GoToDestination");
		updateMenuKey(menuItemReferenceHierarchy, "OpenReferenceHierarchy");
		updateMenuKey(menuItemOpenInMemoryEditor, "OpenInMemoryEditor");
		updateMenuKey(menuItemSelectReferencedMemory, "SelectReferencedMemory");
		updateMenuKey(menuItemWatch, "Watch");
		updateMenuKey(menuItemFind, "Find");
		updateMenuKey(menuItemPrevAddress, "GoToPrevAddress");
		updateMenuKey(menuItemNextAddress, "GoToNextAddress");
		updateMenuKey(menuItemBack, "NavigateBack");
		updateMenuKey(menuItemForward, "NavigateForward");

		updateMenuKey(menuItemResume, "Resume");
		updateMenuKey(menuItemSuspend, "Suspend");
		updateMenuKey(menuItemStepInto, "StepInto");
		updateMenuKey(menuItemStepOver, "StepOver");
		updateMenuKey(menuItemStepReturn, "StepReturn");
		updateMenuKey(menuItemAdvanceFrame, "AdvanceFrame");
		updateMenuKey(menuItemRunToLine, "RunToLine");
		
		updateMenuKey(menuItemUndo, "Undo");
		updateMenuKey(menuItemRedo, "Redo");
		updateMenuKey(menuItemJumpToLine, "JumpToLine");
		updateMenuKey(menuItemToggleBreakpoint, "ToggleBreakpoint");
		
		updateMenuKey(menuItemBreakpoints, "OpenBreakpointsWindow");
		updateMenuKey(menuItemTracer, "OpenTracerWindow");
		updateMenuKey(menuItemProfiler, "OpenProfilerWindow");
		updateMenuKey(menuItemCoverage, "OpenCoverageWindow");
		updateMenuKey(menuItemPlotter, "OpenPlotterWindow");
		updateMenuKey(menuItemRamWatch, "OpenRamWatchWindow");
		updateMenuKey(menuItemRamSearch, "OpenRamSearchWindow");
	}
	
	private final void updateMenuKey(MenuItem menuItem, String keyName) {
		// Remove the action bound to the old accelerator before it is overwritten below; otherwise
		// a changed shortcut would leave the old key still firing the same action.
		Emulicious.removeAction(menuItem.getAccelerator());
		KeyStroke keyStroke = keySettings.getKeyStroke(keyName);
		String actionName = "DebuggerKeys" + keyName;
		// 0: menu accelerator only, 1: global action only, 2: both
		int when = Integer.parseInt(properties.getProperty(actionName + "When"));
		if (when == 0 || when == 2) {
			menuItem.setAccelerator(keyStroke);
		}
		if (when == 1 || when == 2) {
			Emulicious.addAction(actionName, keyStroke, menuItem.getAction());
		}
	}
	
	public static void loadDefaultKeySettings(Properties properties) {
		PropertyBasedKeySettings keySettings = new PropertyBasedKeySettings(properties, "DebuggerKeys");
		loadDefaultKeySetting(properties, keySettings, "SaveAs", KeyStroke.getKeyStroke(KeyEvent.VK_S, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		loadDefaultKeySetting(properties, keySettings, "LoadSymbols", KeyStroke.getKeyStroke(KeyEvent.VK_L, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		loadDefaultKeySetting(properties, keySettings, "ReloadSymbols", KeyStroke.getKeyStroke(KeyEvent.VK_M, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		loadDefaultKeySetting(properties, keySettings, "Resume", KeyStroke.getKeyStroke(KeyEvent.VK_F8, 0), 2);
		loadDefaultKeySetting(properties, keySettings, "Suspend", KeyStroke.getKeyStroke(KeyEvent.VK_F9, 0), 2);
		loadDefaultKeySetting(properties, keySettings, "StepInto", KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0), 2);
		loadDefaultKeySetting(properties, keySettings, "StepOver", KeyStroke.getKeyStroke(KeyEvent.VK_F6, 0), 2);
		loadDefaultKeySetting(properties, keySettings, "StepReturn", KeyStroke.getKeyStroke(KeyEvent.VK_F7, 0), 2);
		loadDefaultKeySetting(properties, keySettings, "AdvanceFrame", KeyStroke.getKeyStroke(KeyEvent.VK_F8, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), 2);
		loadDefaultKeySetting(properties, keySettings, "RunToLine", KeyStroke.getKeyStroke(KeyEvent.VK_R, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		loadDefaultKeySetting(properties, keySettings, "Undo", KeyStroke.getKeyStroke(KeyEvent.VK_Z, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		loadDefaultKeySetting(properties, keySettings, "Redo", KeyStroke.getKeyStroke(KeyEvent.VK_Y, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		loadDefaultKeySetting(properties, keySettings, "JumpToLine", KeyStroke.getKeyStroke(KeyEvent.VK_J, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		loadDefaultKeySetting(properties, keySettings, "ToggleBreakpoint", KeyStroke.getKeyStroke(KeyEvent.VK_B, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | InputEvent.SHIFT_DOWN_MASK));
		loadDefaultKeySetting(properties, keySettings, "GoTo", KeyStroke.getKeyStroke(KeyEvent.VK_G, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		loadDefaultKeySetting(properties, keySettings, "GoToCurrentInstruction", KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0));
		loadDefaultKeySetting(properties, keySettings, "GoToDestination", KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0));
		loadDefaultKeySetting(properties, keySettings, "OpenReferenceHierarchy", KeyStroke.getKeyStroke(KeyEvent.VK_H, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | InputEvent.ALT_DOWN_MASK));
		loadDefaultKeySetting(properties, keySettings, "OpenInMemoryEditor", KeyStroke.getKeyStroke(KeyEvent.VK_M, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | InputEvent.ALT_DOWN_MASK));
		loadDefaultKeySetting(properties, keySettings, "SelectReferencedMemory", KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, 0));
		loadDefaultKeySetting(properties, keySettings, "Watch", KeyStroke.getKeyStroke(KeyEvent.VK_W, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | InputEvent.ALT_DOWN_MASK));
		loadDefaultKeySetting(properties, keySettings, "Find", KeyStroke.getKeyStroke(KeyEvent.VK_F, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		loadDefaultKeySetting(properties, keySettings, "GoToPrevAddress", KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		loadDefaultKeySetting(properties, keySettings, "GoToNextAddress", KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		loadDefaultKeySetting(properties, keySettings, "NavigateBack", KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, InputEvent.ALT_DOWN_MASK));
		loadDefaultKeySetting(properties, keySettings, "NavigateForward", KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, InputEvent.ALT_DOWN_MASK));
		loadDefaultKeySetting(properties, keySettings, "OpenBreakpointsWindow", KeyStroke.getKeyStroke(KeyEvent.VK_B, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		loadDefaultKeySetting(properties, keySettings, "OpenTracerWindow", KeyStroke.getKeyStroke(KeyEvent.VK_T, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		loadDefaultKeySetting(properties, keySettings, "OpenProfilerWindow", KeyStroke.getKeyStroke(KeyEvent.VK_P, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		loadDefaultKeySetting(properties, keySettings, "OpenCoverageWindow", KeyStroke.getKeyStroke(KeyEvent.VK_K, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		loadDefaultKeySetting(properties, keySettings, "OpenPlotterWindow", KeyStroke.getKeyStroke(KeyEvent.VK_O, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		loadDefaultKeySetting(properties, keySettings, "OpenRamWatchWindow", KeyStroke.getKeyStroke(KeyEvent.VK_W, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		loadDefaultKeySetting(properties, keySettings, "OpenRamSearchWindow", KeyStroke.getKeyStroke(KeyEvent.VK_E, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		loadDefaultKeySetting(properties, keySettings, "ProfileFromLine", KeyStroke.getKeyStroke(KeyEvent.VK_P, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | InputEvent.ALT_DOWN_MASK));
		loadDefaultKeySetting(properties, keySettings, "ProfileToNextLine", KeyStroke.getKeyStroke(KeyEvent.VK_P, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | InputEvent.ALT_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK));
		loadDefaultKeySetting(properties, keySettings, "TraceFromLine", KeyStroke.getKeyStroke(KeyEvent.VK_T, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | InputEvent.ALT_DOWN_MASK));
	}
	
	private static void loadDefaultKeySetting(Properties properties, KeySettings keySettings, String key, KeyStroke defaultKeyStroke) {
		// Shortcuts default to 0, a menu accelerator only; the run-control keys pass 2 so they are
		// also registered through Emulicious.addAction.
		loadDefaultKeySetting(properties, keySettings, key, defaultKeyStroke, 0);
	}
	
	/**
	 * The key settings and the "When" property both use the "DebuggerKeys" prefix, which must
	 * match the property name read back in updateMenuKey.
	 */
	private static void loadDefaultKeySetting(Properties properties, KeySettings keySettings, String key, KeyStroke defaultKeyStroke, int when) {
		keySettings.setKeyStroke(key, defaultKeyStroke);
		properties.setProperty("DebuggerKeys" + key + "When", Integer.toString(when));
	}
	
	/**
	 * A new map is built on each call. Its keys must match the names given to
	 * loadDefaultKeySetting.
	 */
	public static Map<String,String> getKeyCategories() {
		Map<String,String> categories = new HashMap<String, String>();
		categories.put("SaveAs", "File");
		categories.put("LoadSymbols", "File");
		categories.put("ReloadSymbols", "File");
		
		categories.put("Resume", "Run");
		categories.put("Suspend", "Run");
		categories.put("StepInto", "Run");
		categories.put("StepOver", "Run");
		categories.put("StepReturn", "Run");
		categories.put("AdvanceFrame", "Run");
		categories.put("RunToLine", "Run");
		categories.put("Undo", "Run");
		categories.put("Redo", "Run");
		categories.put("JumpToLine", "Run");
		categories.put("ToggleBreakpoint", "Run");
		
		categories.put("GoTo", "Navigate");
		categories.put("GoToCurrentInstruction", "Navigate");
		categories.put("GoToDestination", "Navigate");
		categories.put("OpenReferenceHierarchy", "Navigate");
		categories.put("OpenInMemoryEditor", "Navigate");
		categories.put("SelectReferencedMemory", "Navigate");
		categories.put("Watch", "Navigate");
		categories.put("Find", "Navigate");
		categories.put("GoToPrevAddress", "Navigate");
		categories.put("GoToNextAddress", "Navigate");
		categories.put("NavigateBack", "Navigate");
		categories.put("NavigateForward", "Navigate");
		
		categories.put("OpenBreakpointsWindow", "Debugger Tools");
		categories.put("OpenTracerWindow", "Debugger Tools");
		categories.put("OpenProfilerWindow", "Debugger Tools");
		categories.put("OpenCoverageWindow", "Debugger Tools");
		categories.put("OpenPlotterWindow", "Debugger Tools");
		categories.put("OpenRamWatchWindow", "Debugger Tools");
		categories.put("OpenRamSearchWindow", "Debugger Tools");
		
		categories.put("ProfileFromLine", "Debugger");
		categories.put("ProfileToNextLine", "Debugger");
		categories.put("TraceFromLine", "Debugger");
		return categories;
	}
	
	/**
	 * Nothing is shown while no debugger is open, because the ROM menu is built entirely by the
	 * debugger.
	 */
	public static void showPopupMenuROM(int firstAddress, int lastAddress, Component component, Point point) {
		if (debugger != null) {
			debugger.getPopupMenuROM(firstAddress, lastAddress).show(component, point.x, point.y);
		}
	}
	
	public static void showPopupMenuRAM(JPopupMenu popupMenu, int firstAddress, int lastAddress, Component component, Point point) {
		if (debugger != null) {
			debugger.getPopupMenuRAM(popupMenu, firstAddress, lastAddress);
		}
		// The caller's own items are still shown when no debugger is open; an empty menu is never
		// shown.
		if (popupMenu.getComponentCount() > 0) {
			popupMenu.show(component, point.x, point.y);
		}
	}
	
	public static void showPopupMenuVRAM(JPopupMenu popupMenu, int firstAddress, int lastAddress, Component component, Point point) {
		if (debugger != null) {
			debugger.getPopupMenuVRAM(popupMenu, firstAddress, lastAddress);
		}
		if (popupMenu.getComponentCount() > 0) {
			popupMenu.show(component, point.x, point.y);
		}
	}
	
	public static void showPopupMenuSRAM(JPopupMenu popupMenu, int firstAddress, int lastAddress, Component component, Point point) {
		if (debugger != null) {
			debugger.getPopupMenuSRAM(popupMenu, firstAddress, lastAddress);
		}
		if (popupMenu.getComponentCount() > 0) {
			popupMenu.show(component, point.x, point.y);
		}
	}
	
	public static void showPopupMenuMemoryLocation(JPopupMenu popupMenu, String memoryType, int firstAddress, int lastAddress, Component component, Point point) {
		if (debugger != null) {
			debugger.getPopupMenuMemoryLocation(popupMenu, memoryType, firstAddress, lastAddress);
		}
		if (popupMenu.getComponentCount() > 0) {
			popupMenu.show(component, point.x, point.y);
		}
	}
	
	public static void open(JFrame mainFrame, SystemDebugger systemDebugger, int[] cpuProperties, boolean showDebuggingWindows) {
		open(mainFrame, systemDebugger, cpuProperties, -1, showDebuggingWindows);
	}
	
	/**
	 * Jumping to an address always shows the debugger and never restores tool windows.
	 */
	public static void open(JFrame mainFrame, SystemDebugger systemDebugger, int[] cpuProperties, int address) {
		open(mainFrame, systemDebugger, cpuProperties, address, false);
	}
	
	/**
	 * Only one Debugger exists. The first call creates it; later calls reuse it and skip window
	 * restoration.
	 */
	private static void open(JFrame mainFrame, SystemDebugger systemDebugger, int[] cpuProperties, int address, boolean showDebuggingWindows) {
		if (debugger == null) {
			debugger = new Debugger(mainFrame, systemDebugger, cpuProperties, Emulicious.isUseFrames());
			// This runs only after the static field is assigned; Debugger.updateKeys does nothing
			// while debugger is null.
			Emulicious.updateKeys();
			// Tool windows that were open last time are reopened only on first creation and never
			// while dapDebugging is set. In that case, with showDebuggingWindows true, the
			// debugger window itself is not made visible either.
			if (showDebuggingWindows && !dapDebugging) {
				
				// A missing property parses as false. The key is built from the class's simple
				// name, so renaming a window class loses its saved open state.
				if (Boolean.parseBoolean(Emulicious.getProperties().getProperty("Window" + TracerWindow.class.getSimpleName() + "Open"))) {
					TracerWindow.open(debugger.window, debugger, systemDebugger, showDebuggingWindows);
				}
				if (Boolean.parseBoolean(Emulicious.getProperties().getProperty("Window" + BreakpointWindow.class.getSimpleName() + "Open"))) {
					openBreakpointWindow(showDebuggingWindows);
				}
				if (Boolean.parseBoolean(Emulicious.getProperties().getProperty("Window" + ProfilerWindow.class.getSimpleName() + "Open"))) {
					ProfilerWindow.open(debugger.window, debugger, debugger.prfFile, showDebuggingWindows);
				}
				if (Boolean.parseBoolean(Emulicious.getProperties().getProperty("Window" + CoverageWindow.class.getSimpleName() + "Open"))) {
					CoverageWindow.open(debugger.window, debugger, showDebuggingWindows);
				}
				if (Boolean.parseBoolean(Emulicious.getProperties().getProperty("Window" + RAMSearchWindow.class.getSimpleName() + "Open"))) {
					RAMSearchWindow.open(debugger.window, debugger.systemDebugger, showDebuggingWindows);
				}
				if (Boolean.parseBoolean(Emulicious.getProperties().getProperty("Window" + PlotterWindow.class.getSimpleName() + "Open"))) {
					PlotterWindow.open(debugger.window, cpuProperties, showDebuggingWindows);
				}
				if (Boolean.parseBoolean(Emulicious.getProperties().getProperty("Window" + RAMWatchWindow.class.getSimpleName() + "Open"))) {
					RAMWatchWindow.open(debugger.window, debugger, showDebuggingWindows);
				}
				if (Boolean.parseBoolean(Emulicious.getProperties().getProperty("Window" + ExpressionsHelpDialog.class.getSimpleName() + "Open"))) {
					ExpressionsHelpDialog.open(debugger.window, showDebuggingWindows);
				}
				debugger.setVisible(true);
			}
		}
		// When showDebuggingWindows is true, the window is shown only inside the restoration
		// branch above, so a later call with true leaves its visibility unchanged.
		if (!showDebuggingWindows) {
			debugger.setVisible(true);
		}
		// Callers without a target address pass -1, which leaves the selection unchanged.
		if (address >= 0) {
			debugger.setSelectedAddress(address);
		}
	}
}
