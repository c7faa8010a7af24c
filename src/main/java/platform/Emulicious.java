/*
 * Starts the emulator and owns its shared state. main reads the settings, builds the Swing window
 * on the event thread and then opens the ROM from the command line or the recent list. loadFile
 * picks a system by file extension, builds its cartridge, sound output and display adapter, and
 * wraps the raw system in a MemoryFreezer; a MemoryTracer and a SystemDebugger can later be
 * stacked above it, and the field system names the top layer, which the runner thread executes one
 * frame per loop. Code that swaps the system, resets it or reads or writes a state stops the
 * runner first and starts a new one afterwards. All settings live in one Properties object, which
 * the menus change and which is saved on exit.
 */
package platform;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Toolkit;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.swing.ButtonGroup;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.UIManager;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import common.FileChooser;
import common.FontUtilities;
import common.KeySettings;
import common.MacUtilities;
import common.PropertyBasedKeySettings;
import common.WindowsUtilities;
import components.cartridge.GGXTerminator;
import components.cartridge.MasterEverdrive;
import components.input.ButtonOrInputProvider;
import components.input.MDJoypad3;
import components.input.MDJoypad6;
import components.input.SMSInputDevice;
import components.input.SMSLightPhaser;
import components.input.SegaGraphicBoard;
import jinput.JInputHandler;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;

import common.CheckBoxMenuItem;
import common.MenuItem;
import common.Properties;
import common.RestartRunnable;
import common.SourceUtilities;
import common.UpdatableApplication;
import components.cartridge.Cartridge;
import components.cartridge.GBCartridge;
import components.cartridge.MSXCartridge;
import components.cartridge.SMSCartridge;
import components.input.ButtonInputProvider;
import components.input.GBJoypad;
import components.input.PointerInputProvider;
import components.input.SMSButtons;
import components.input.SMSJoypad;
import msx.MSXDisk;
import msx.MSXKeyboard;
import network.Network;
import output.GBDisplayWindow;
import output.GBSoundOutput;
import output.MSXDisplayWindow;
import output.MSXSoundOutput;
import output.SMSDisplayWindow;
import output.SMSSoundOutput;
import patching.IPS;
import system.DebuggableSystem;
import system.EmulatableSystem;
import system.GameBoy;
import system.GameBoyColor;
import system.GameGear;
import system.MSX;
import system.MasterSystem;
import util.io.IOUtilities;
import replay.Bk2ReplayData;
import replay.GBInputLog;
import replay.GBReplayJoypad;
import replay.InputLog;
import replay.MSXInputLog;
import replay.MSXReplayKeyboard;
import replay.ParseExceptionHandler;
import platform.viewers.VideoViewer;
import platform.viewers.TilemapViewer;
import platform.viewers.TileViewer;
import platform.viewers.SpriteViewer;
import platform.viewers.SoundViewer;
import platform.viewers.PaletteViewer;
import platform.viewers.EventViewerWindow;
import output.TilesetRenderer;
import output.TilemapRenderer;
import output.SpriteRenderer;
import output.PixelProvider;
import output.PaletteRenderer;
import cheats.ListCheatModel;
import cheats.CheatModel;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.InputMap;
import javax.swing.Action;
import platform.debugger.messages.Z80MessageHandler;
import platform.debugger.messages.MessageHandler;
import platform.debugger.messages.BGBMessageHandler;
import platform.debugger.SystemDebugger;
import platform.debugger.DAPDebugger;
import platform.debugger.Debugger;
import disassembler.dialects.WlaSmsDialect;
import disassembler.dialects.WlaGbDialect;
import disassembler.dialects.SjasmSmsDialect;
import disassembler.dialects.SjasmMsxDialect;
import disassembler.dialects.RgbdsDialect;
import disassembler.dialects.AssemblerDialect;
import ralnovio.MekaSaveState;
import ralnovio.SaveState;
import ralnovio.gameboy.BESSSaveState;
import ralnovio.gameboy.BGBSaveState;
import ralnovio.gameboy.GBSaveState;

/**
 * The program's start: the main window, the settings, loading a ROM into the matching system and
 * the runner thread that executes it frame by frame.
 */
public class Emulicious implements UpdatableApplication {

	/**
	 * Used for the window title, the dialog titles, the header of the settings file and the
	 * file-type association names.
	 */
	public static final String TITLE = "Emulator";

	/**
	 * Read by loadProperties and written by saveProperties, in the folder given by
	 * getHomeDirectory.
	 */
	private static final String PROPERTIES_FILE = "settings.ini";
	/**
	 * Every sound output that loadFile builds gets this sample rate and SOUND_BUFFER_MILLIS,
	 * whatever the system.
	 */
	private static final int SAMPLE_RATE = 44100;
	private static final int SOUND_BUFFER_MILLIS = 100;

	/**
	 * Built during class initialization, so createDefaults runs before any static field declared
	 * further down has been assigned and must not read one of them. Lookups that find no stored
	 * value fall back to the defaults object.
	 */
	static Properties properties = new Properties(createDefaults());
	/**
	 * Both stay null until createWindow runs on the event thread; updateTitle, toTop and showError
	 * check window for null because they can be called before that.
	 */
	static JFrame window;
	static DisplayWindow displayWindow;
	/** The top of the decorator chain; the runner executes it. */
	static DebuggableSystem system;
	/** The raw, undecorated system. */
	private static DebuggableSystem emulatedSystem;
	/**
	 * The loaded cartridge; unloadROM clears it, and openDebugger refuses to open while it is
	 * null.
	 */
	static Cartridge cartridge;
	/**
	 * The sound output of the last loaded system. unloadROM does not clear it, so the runner's
	 * pacing check and fillSoundBuffer keep seeing the old output until the next load replaces it.
	 */
	static SoundOutput sound;
	/**
	 * The lowest wrapper, placed directly over emulatedSystem. setMemoryTracerEnabled rebuilds the
	 * upper part of the chain starting from it.
	 */
	static MemoryFreezer memoryFreezer;
	/**
	 * The gamepad names handed to the input setup dialog; empty until something fills it.
	 */
	static String[] controllerNames = {};
	/**
	 * Slot 0 is the keyboard and slot n + 1 is gamepad n. getButtonInputProvider only uses a pad
	 * slot when the array is long enough, so with the single slot here every lookup returns the
	 * keyboard.
	 */
	static ButtonInputProvider[] buttonInputProviders = new ButtonInputProvider[1];
	/**
	 * Indexed like buttonInputProviders: slot 0 is the mouse over the display and slot n + 1
	 * belongs to pad n.
	 */
	static PointerInputProvider[] pointerInputProviders = new PointerInputProvider[1];
	/**
	 * Slot 0 is player A, slot 1 is player B and slot 2 feeds the console buttons; updateGamepads
	 * fills all three, and the X-Terminator cartridge also reads slot 2.
	 */
	static ButtonInputProvider[] smsButtonInputProviders = new ButtonInputProvider[3];
	static ButtonInputProvider gbButtonInputProvider;

	/**
	 * The list of recently opened ROMs. Choosing an entry opens it again through openFile without
	 * a debugger, which adds the file back to the list. Unlike the BIOS lists further down, it has
	 * no setting key.
	 */
	static final RecentFiles recentFiles = new RecentFiles("RecentFile", null) {
		@Override
		protected void select(File file) {
			openFile(file, true, false);
		}
	};

	/**
	 * The ROM being run. For an IPS patch this is the ROM found beside the patch; for a zip file
	 * it stays the zip file itself. Save states, screenshots, recordings and restart all read it.
	 */
	private static File romFile;
	/**
	 * runner is replaced on every start and set to null by stopRunner. running is the flag that
	 * ends its loop; paused and ready are volatile because the runner and other threads read them
	 * while the event thread writes them.
	 */
	private static Thread runner;
	private static volatile boolean running;
	private static volatile boolean paused;
	private static volatile boolean ready;
	private static CheckBoxMenuItem pauseItem;

	/**
	 * Lines with an option that takes a value consume that value, and the last bare word becomes
	 * the ROM. For example, "-linkconnect host:5000 game.gb" sets the link to connect and opens
	 * game.gb. An option given as the last word, with no value after it, starts with "-" and is
	 * dropped.
	 */
	public static void main(String[] args) {
		// Without arguments it falls back to RestartRunnable.parseArgs, so a relaunch can pass the
		// ROM that restart() hands over.
		if (args.length == 0) {
			args = RestartRunnable.parseArgs();
		}
		// The settings must be loaded before createWindow reads the theme, fonts, scale and keys
		// from them.
		loadProperties();
		installDataFiles();
		// The event thread runs queued tasks in order, so this task finishes building the window
		// before the ROM-opening task queued further down runs.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				createWindow();
			}
		});
		String rom = null;
		String dapPort = null;
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("-linklisten") && i + 1 < args.length) {
				linkMode = "listen";
				linkAddress = args[++i];
			} else if (args[i].equals("-linkconnect") && i + 1 < args.length) {
				linkMode = "connect";
				linkAddress = args[++i];
			} else if (args[i].equals("-dap") && i + 1 < args.length) {
				dapPort = args[++i];
			} else if (i + 1 < args.length && setProcessOption(args[i], args[i + 1])) {
				i++;
			} else if (!args[i].startsWith("-")) {
				rom = args[i];
			}
		}
		// Runs on the main thread, before any ROM is loaded.
		startDebugAdapter(dapPort);
		final String romArgument = rom;
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				if (romArgument != null) {
					openFile(new File(romArgument).getAbsoluteFile(), true, false);
				} else if (Boolean.parseBoolean(properties.getProperty("OpenMostRecentOnStartup"))) {
					// Opens the first entry the recent list yields, if the list has one.
					final java.util.Iterator<File> recent = recentFiles.iterator();
					if (recent.hasNext()) {
						openFile(recent.next(), true, false);
					}
				}
				// Set even when the open failed, because openFile reports IO and argument errors
				// itself and returns normally.
				ready = true;
			}
		});
	}

	/* settings */

	/** The settings that the tool windows and the key setup read without a default of their own. */
	private static Properties createDefaults() {
		// Supplies fallback values for the settings that the tool windows and key setup read
		// without a default of their own. It also holds the default key strokes of the main window
		// and of the debugger.
		final Properties defaults = new Properties();
		defaults.setProperty("MaxDataBlockSize", Integer.toString(Integer.MAX_VALUE));
		defaults.setProperty("DisassemblerDsbBlockSize", Integer.toString(Integer.MAX_VALUE));
		defaults.setProperty("DisassemblerFormatCodeLabel", "_LABEL_%X_");
		defaults.setProperty("DisassemblerFormatDataLabel", "_DATA_%X_");
		defaults.setProperty("DisassemblerFormatRAMlabel", "_RAM_%X_");
		defaults.setProperty("DisassemblerFormatSRAMlabel", "_SRAM_%X_");
		defaults.setProperty("DisassemblerFormatPortLabel", "_PORT_%X_");
		defaults.setProperty("HighlightingPreference", "0");
		// check boxes that store their ticked state by removing their key
		for (String key : new String[] { "Highlighting", "FollowCurrentInstruction", "DebuggerDisplayMemoryValues",
				"DebuggerShowCoverage", "DebuggerHighlightTrace", "TraceAddress", "TraceInstructions", "TraceLabels",
				"TraceEmptyLines", "TraceInterrupts", "TraceBreakpoints", "MemoryEditorShowRegisters", "MemoryEditorShowLabels",
				"MemoryEditorShowDebuggerHighlighting", "AutoRefreshTileViewer", "AutoRefreshSpriteViewer",
				"AutoRefreshTilemapViewer", "AutoRefreshPaletteViewer" }) {
			defaults.setProperty(key, "true");
		}
		defaults.setProperty("TraceFilterCode", "0");
		defaults.setProperty("TraceFilterTrace", "0");
		// Both key sets go into the defaults, so applyMainKeys and the debugger find a stroke for
		// every command before the user has set any.
		loadDefaultKeySettings(defaults);
		Debugger.loadDefaultKeySettings(defaults);
		return defaults;
	}

	/** Puts the data files that ship with the program (expression help, port names) into the home directory. */
	private static void installDataFiles() {
		// A file that already exists is kept, so any edits the user made survive a restart. The
		// .ports files come from the ports/ resource folder. A failed extraction is printed and
		// the remaining files are still tried.
		for (String name : new String[] { "Expressions.txt", "MasterSystem.ports", "GameGear.ports", "MSX.ports",
				"GameBoy.ports", "GameBoyColor.ports" }) {
			final File file = new File(getHomeDirectory(), name);
			if (!file.exists()) {
				try {
					IOUtilities.extractResource(name.endsWith(".ports") ? "ports/" + name : name, file);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * If the class was loaded from a jar, this returns the jar's folder; if it was loaded from a
	 * class folder, it returns that folder. When the location is unknown, it returns the working
	 * directory. Settings, data files, projects and recordings all live under this folder.
	 */
	public static File getHomeDirectory() {
		final File location = SourceUtilities.getLocation(Emulicious.class);
		if (location == null) {
			return new File(System.getProperty("user.dir"));
		}
		return location.isFile() ? location.getAbsoluteFile().getParentFile() : location.getAbsoluteFile();
	}

	public static Properties getProperties() {
		return properties;
	}

	/**
	 * A missing file leaves only the defaults. A read error is printed, and any keys loaded before
	 * the error stay in place.
	 */
	private static void loadProperties() {
		final File file = new File(getHomeDirectory(), PROPERTIES_FILE);
		if (file.exists()) {
			try {
				final InputStream in = new FileInputStream(file);
				try {
					properties.load(in);
				} finally {
					in.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The font sizes are copied into the settings first, because the font menus change them
	 * without storing them.
	 */
	private static void saveProperties() {
		storeFontSizes();
		try {
			final OutputStream out = new FileOutputStream(new File(getHomeDirectory(), PROPERTIES_FILE));
			try {
				properties.store(out, TITLE);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * An absent setting reads as false, because parseBoolean(null) is false.
	 */
	public static boolean isUseFrames() {
		return Boolean.parseBoolean(properties.getProperty("UseFrames"));
	}

	/* main window */

	private static void createWindow() {
		// The look and feel only applies to components created afterwards, so it has to be set
		// before the JFrame is built.
		applySettings();
		window = new JFrame(TITLE);
		// Closing the window goes through exit(), which stops the runner, lets the tools store
		// their state and saves the settings before the process ends.
		window.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		window.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				exit();
			}
		});
		try {
			// The quit command of the desktop is routed to the same exit(). Platforms without such
			// a handler throw here, and the exception is ignored.
			MacUtilities.setQuitHandler(new Runnable() {
				@Override
				public void run() {
					exit();
				}
			});
		} catch (Exception e) {
			// The platform has no quit handler.
		}
		displayWindow = new DisplayWindow();
		window.getContentPane().add(displayWindow, BorderLayout.CENTER);
		// One keyboard object starts out in every button slot. updateGamepads later replaces the
		// Game Boy and Master System slots according to the input settings.
		final KeyboardInput keyboard = new KeyboardInput(window);
		keyboard.setButtonMap(loadKeyboardMap());
		keyboard.setRequireWindowFocus(isSet("KeyboardRequireWindowFocus", false));
		buttonInputProviders[0] = keyboard;
		gbButtonInputProvider = keyboard;
		// Until updateGamepads runs, both players and the console buttons share the same keyboard
		// provider.
		smsButtonInputProviders[0] = smsButtonInputProviders[1] = smsButtonInputProviders[2] = keyboard;
		pointerInputProviders[0] = new MouseInput(displayWindow);

		final JMenuBar menuBar = new JMenuBar();
		final JMenu menuFile = new JMenu("File");
		menuFile.setMnemonic(KeyEvent.VK_F);
		// Items put into mainKeyItems get their shortcut from the "Keys" settings through
		// applyMainKeys, not from fixed accelerators.
		final MenuItem open = new MenuItem("Open...", KeyEvent.VK_O);
		mainKeyItems.put("OpenFile", open);
		open.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				showOpenFileChooser();
			}
		});
		menuFile.add(open);
		final JMenu menuOpenRecent = new JMenu("Open Recent");
		menuOpenRecent.addMenuListener(new OpenRecentMenuListener(menuOpenRecent));
		menuFile.add(menuOpenRecent);
		menuFile.addSeparator();
		final MenuItem saveStateItem = new MenuItem("Save State...", KeyEvent.VK_S);
		saveStateItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				showStateFileChooser(true);
			}
		});
		menuFile.add(saveStateItem);
		final MenuItem loadStateItem = new MenuItem("Load State...", KeyEvent.VK_L);
		loadStateItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				showStateFileChooser(false);
			}
		});
		menuFile.add(loadStateItem);
		menuFile.addSeparator();
		final MenuItem exit = new MenuItem("Exit", KeyEvent.VK_X);
		exit.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				exit();
			}
		});
		menuFile.add(exit);
		menuBar.add(menuFile);

		final JMenu menuEmulation = new JMenu("Emulation");
		menuEmulation.setMnemonic(KeyEvent.VK_E);
		// The runner reads paused on every loop, so ticking the item stops frames within one loop;
		// the title and the debugger are updated with the new state.
		pauseItem = new CheckBoxMenuItem("Pause", false);
		mainKeyItems.put("Pause", pauseItem);
		pauseItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				paused = pauseItem.isSelected();
				updateTitle();
				Debugger.runnerStateChanged();
			}
		});
		menuEmulation.add(pauseItem);
		final MenuItem reset = new MenuItem("Reset", KeyEvent.VK_R);
		mainKeyItems.put("Reset", reset);
		reset.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				performReset();
			}
		});
		menuEmulation.add(reset);
		menuBar.add(menuEmulation);
		final JMenu menuTools = new JMenu("Tools");
		menuTools.setMnemonic(KeyEvent.VK_T);
		installToolsMenu(menuTools);
		menuTools.addSeparator();
		// The debug adapter item goes after the tool items, past a separator.
		menuTools.add(createDebugAdapterItem(menuTools));
		menuBar.add(menuTools);
		// This also inserts the screenshot item into the File menu, counting from its end, so it
		// must run after Exit has been added.
		addOptionMenus(menuBar, menuFile, menuEmulation);
		window.setJMenuBar(menuBar);

		// The scale is set before init, so the first pack already sizes the window for it. 256 x
		// 192 is also the size loadFile sets for the Master System and the MSX.
		displayWindow.setScale(properties.getInt("Scale", 2));
		displayWindow.init(256, 192);
		window.pack();
		window.setLocationRelativeTo(null);
		window.setVisible(true);
		displayWindow.init(256, 192);
		window.pack();
	}

	/**
	 * The keyboard's button map: the defaults of the input setup (Game Boy 0-7, Master System
	 * player A 8-13, player B 14-19, Pause/Start 23 and 28), overridden by the stored keys.
	 */
	private static int[][] loadKeyboardMap() {
		// Two rows of 38 slots each, one row per keyboard player, with -1 meaning unmapped. The 20
		// defaults fill slots 0-19 of the first row. Each slot can then be overridden by
		// KeyboardKey<slot> for the first row or KeyboardKey<slot>_1 for the second. For example,
		// KeyboardKey3 replaces slot 3, whose default is Enter. These are the same names
		// showInputSetupDialog writes.
		final int[][] map = new int[2][38];
		java.util.Arrays.fill(map[0], -1);
		java.util.Arrays.fill(map[1], -1);
		final int[] defaults = { KeyEvent.VK_S, KeyEvent.VK_A, KeyEvent.VK_SHIFT, KeyEvent.VK_ENTER, KeyEvent.VK_RIGHT,
				KeyEvent.VK_LEFT, KeyEvent.VK_UP, KeyEvent.VK_DOWN, KeyEvent.VK_UP, KeyEvent.VK_DOWN, KeyEvent.VK_LEFT,
				KeyEvent.VK_RIGHT, KeyEvent.VK_A, KeyEvent.VK_S, KeyEvent.VK_I, KeyEvent.VK_K, KeyEvent.VK_J, KeyEvent.VK_L,
				KeyEvent.VK_G, KeyEvent.VK_H };
		System.arraycopy(defaults, 0, map[0], 0, defaults.length);
		map[0][SMSButtons.SMSKEY_PAUSE] = map[0][28] = KeyEvent.VK_ENTER;
		for (int player = 0; player < 2; player++) {
			for (int j = 0; j < map[player].length; j++) {
				map[player][j] = properties.getInt("KeyboardKey" + j + (player == 0 ? "" : "_" + player), map[player][j]);
			}
		}
		return map;
	}

	private static void showOpenFileChooser() {
		// The last ROM folder is remembered in ROMdir. On the first run it is null, and the
		// chooser starts in its default folder.
		final JFileChooser chooser = new JFileChooser(properties.getProperty("ROMdir"));
		chooser.setFileFilter(new FileNameExtensionFilter("ROMs (sms, sg, gg, gb, gbc, rom, mx1, mx2, dsk, zip, ips)", "sms",
				"sg", "gg", "gb", "gbc", "rom", "mx1", "mx2", "dsk", "zip", "ips"));
		if (chooser.showOpenDialog(window) == JFileChooser.APPROVE_OPTION) {
			properties.setProperty("ROMdir", chooser.getSelectedFile().getAbsoluteFile().getParent());
			openFile(chooser.getSelectedFile(), true, false);
		}
	}

	/**
	 * The order matters. The runner is stopped before the system is shut down, so no frame runs on
	 * a shut system. The tools are closed before saving, because closing them stores their window
	 * state in the settings.
	 */
	private static void exit() {
		stopRunner();
		closeTools();
		if (emulatedSystem != null) {
			emulatedSystem.shutdown();
		}
		shutdownStdioInputDevices();
		DAPDebugger.dispose();
		saveProperties();
		System.exit(0);
	}

	/**
	 * For example, this gives "Emulator - game.gb [Paused]", or just the title while no ROM is
	 * loaded.
	 */
	public static void updateTitle() {
		if (window == null) {
			return;
		}
		String title = TITLE;
		if (romFile != null) {
			title += " - " + romFile.getName();
		}
		if (paused) {
			title += " [Paused]";
		}
		window.setTitle(title);
	}

	public static void toTop() {
		if (window != null) {
			window.toFront();
			window.requestFocus();
		}
	}

	/* loading */

	public static File getROMfile() {
		return romFile;
	}

	public static EmulatableSystem getEmulatedSystem() {
		return emulatedSystem;
	}

	/**
	 * False until main's start-up task on the event thread has tried to open the startup ROM.
	 */
	public static boolean isReady() {
		return ready;
	}

	/**
	 * Opens a ROM, an MSX disk image, a zip holding one, or an IPS patch (applied to the ROM of the
	 * same base name beside it), builds the matching system and starts running it.
	 */
	public static void openFile(File file, boolean noDebug, boolean debug) {
		// Any failure is shown as a dialog. An IOException gets the file path in front of its
		// message; an unknown type shows its message alone.
		try {
			loadFile(file, debug);
		} catch (IOException e) {
			showError("Could not open " + file.getPath() + ":\n" + e.getMessage());
		} catch (IllegalArgumentException e) {
			showError(e.getMessage());
		}
	}

	/**
	 * Before the window exists, for example during a start-up load, the message goes to standard
	 * error instead of a dialog.
	 */
	private static void showError(String message) {
		if (window != null) {
			JOptionPane.showMessageDialog(window, message, TITLE, JOptionPane.ERROR_MESSAGE);
		} else {
			System.err.println(message);
		}
	}

	/** The extensions of the files that the systems load, besides zip files and IPS patches. */
	private static final String[] ROM_EXTENSIONS = { "sms", "sg", "gg", "gb", "gbc", "rom", "mx1", "mx2", "dsk" };

	/**
	 * Returns the lower-cased text after the last dot, or "" when there is no dot; for example,
	 * "Game.GB" gives "gb". loadFile passes whole paths as well as zip entry names.
	 */
	private static String getExtension(String name) {
		final int dot = name.lastIndexOf('.');
		return dot < 0 ? "" : name.substring(dot + 1).toLowerCase();
	}

	/**
	 * "zip" and "ips" are not in the list. loadFile resolves those two first and then checks the
	 * extension of what they lead to.
	 */
	private static boolean isKnownExtension(String extension) {
		return java.util.Arrays.asList(ROM_EXTENSIONS).contains(extension);
	}

	static void loadFile(File file) throws IOException {
		loadFile(file, false);
	}

	static void loadFile(File file, boolean debug) throws IOException {
		// A missing file is reported before anything is unloaded, so the running game keeps going.
		if (!file.exists()) {
			throw new java.io.FileNotFoundException("File not found");
		}
		IPS ips = null;
		String path = file.getPath();
		File rom = file;
		String extension = getExtension(path);
		// For a patch, the ".ips" is cut off and the ROM extensions are tried in this order,
		// taking the first file that exists. For example, "game.ips" picks game.sms ahead of
		// game.gb. "zip" is also tried, so a patch can apply to a zipped ROM.
		if ("ips".equals(extension)) {
			ips = new IPS(file);
			final String base = path.substring(0, path.length() - 4);
			path = null;
			for (String romExtension : new String[] { "sms", "sg", "gg", "gb", "gbc", "rom", "mx1", "mx2", "dsk", "zip" }) {
				if (new File(base + "." + romExtension).exists()) {
					path = base + "." + romExtension;
					break;
				}
			}
			if (path == null) {
				throw new java.io.FileNotFoundException("No ROM found for the patch " + file.getName());
			}
			extension = getExtension(path);
			// romFile becomes the patched ROM rather than the patch, so the title, save states and
			// screenshots use the ROM's name.
			rom = new File(path);
		}
		// Only the first non-folder entry with a known extension is used. Its name is joined onto
		// the zip path, for example "roms/a.zip" + separator + "game.gb", and that combined path
		// is what the cartridge constructors receive. The zip file is closed once the search ends.
		if ("zip".equals(extension)) {
			final ZipFile zip = new ZipFile(path);
			try {
				String entryName = null;
				for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements() && entryName == null;) {
					final ZipEntry entry = e.nextElement();
					if (!entry.isDirectory() && isKnownExtension(getExtension(entry.getName()))) {
						entryName = entry.getName();
					}
				}
				if (entryName == null) {
					throw new IOException("The zip file holds no ROM");
				}
				path = path + File.separatorChar + entryName;
				extension = getExtension(entryName);
			} finally {
				zip.close();
			}
		}
		// An unknown type is refused before unloadROM, so the current game keeps running and
		// openFile shows the message.
		if (!isKnownExtension(extension)) {
			throw new IllegalArgumentException("Unknown file type: " + file.getName());
		}

		// From here on, the old system is stopped and shut down. An exception later in this method
		// leaves no system loaded.
		unloadROM();
		final String soundDevice = properties.getProperty("SoundDevice");
		// If the debugger was attached to the old system, the new one is debugged too. The old
		// SystemDebugger wraps the old chain, so it is dropped here, and getSystemDebugger builds
		// a fresh one further down.
		final boolean debugging = debug || systemDebugger != null;
		systemDebugger = null;
		final DebuggableSystem newSystem;
		final Cartridge newCartridge;
		final Object displayAdapter;
		if (extension.equals("sms") || extension.equals("sg") || extension.equals("gg")) {
			final SMSCartridge smsCartridge = createSMSCartridge(file, path, ips, extension.equals("gg"));
			final boolean gg = extension.equals("gg");
			final SMSSoundOutput soundOutput = new SMSSoundOutput(soundDevice, SAMPLE_RATE, SOUND_BUFFER_MILLIS, gg ? 2 : 1);
			displayWindow.setDimensions(256, 192);
			final SMSDisplayWindow display = new SMSDisplayWindow(displayWindow, 0, false);
			displayAdapter = display;
			final MasterSystem sms;
			if (gg) {
				sms = new GameGear(display, soundOutput, smsCartridge.getRegion() == 5 ? 0 : 0x40, false);
				// The Game Gear gets its BIOS and, if one is configured, a -geartogear link
				// process; an "sg" file runs without a BIOS.
				setBIOS(sms, "GameGearBIOS", GameGear.createEmuliciousBIOS());
				connectGearToGear((GameGear) sms);
			} else {
				sms = new MasterSystem(false, display, soundOutput, 0, Boolean.parseBoolean(properties.getProperty("fmEnabled")));
				if (!extension.equals("sg")) {
					setBIOS(sms, "MasterSystemBIOS", MasterSystem.createEmuliciousBIOS());
				}
			}
			// The input devices are plugged in before the cartridge is inserted.
			updateInputDevices(sms);
			sound = soundOutput;
			newSystem = sms;
			newCartridge = smsCartridge;
		} else if (extension.equals("gb") || extension.equals("gbc")) {
			final GBCartridge gbCartridge = createGBCartridge(path, ips);
			final GBSoundOutput soundOutput = new GBSoundOutput(soundDevice, SAMPLE_RATE, SOUND_BUFFER_MILLIS);
			final GBDisplayWindow display = new GBDisplayWindow(displayWindow);
			displayAdapter = display;
			final GameBoy gb;
			if (extension.equals("gbc")) {
				// Each new Game Boy gets a fresh link from createNetwork, which first closes the
				// previous link.
				gb = new GameBoyColor(display, gbButtonInputProvider, soundOutput, createNetwork());
				setBootROM(gb, "GameBoyColorBootROM", GameBoyColor.createEmuliciousBootROM());
			} else {
				gb = new GameBoy(display, gbButtonInputProvider, soundOutput, createNetwork());
				setBootROM(gb, "GameBoyBootROM", GameBoy.createEmuliciousBootROM());
			}
			sound = soundOutput;
			newSystem = gb;
			newCartridge = gbCartridge;
		} else {
			final boolean msx2 = extension.equals("mx2");
			// A "dsk" file is loaded as a disk image and anything else as a cartridge; "mx2"
			// selects the MSX2 model along with its sub-ROM.
			final MSXCartridge msxCartridge = extension.equals("dsk") ? new MSXDisk(path, ips) : new MSXCartridge(path, ips);
			final MSXSoundOutput soundOutput = new MSXSoundOutput(soundDevice, SAMPLE_RATE, SOUND_BUFFER_MILLIS);
			displayWindow.setDimensions(256, 192);
			final MSXDisplayWindow display = new MSXDisplayWindow(displayWindow);
			displayAdapter = display;
			final MSX msx = new MSX(false, display, soundOutput, msx2 ? 2 : 0, msx2);
			msx.setBIOS(properties.getProperty(msx2 ? "MSX2BIOS" : "MSXBIOS"));
			if (msx2) {
				msx.setSubROM(properties.getProperty("MSX2SubROM"));
			}
			// The MSX extras have to be set before insertCartridge further down.
			applyMSXSettings(msx);
			updateInputDevices(msx);
			sound = soundOutput;
			newSystem = msx;
			newCartridge = msxCartridge;
		}
		// This has to come after sound has been set, so the new output gets the stored volume,
		// mute and sync settings.
		applySoundSettings();
		newSystem.insertCartridge(newCartridge);
		emulatedSystem = newSystem;
		cartridge = newCartridge;
		// The chain starts as raw system, then memory freezer. The raw system reports to the
		// freezer, and system, which the runner executes, names the freezer until a tracer or
		// debugger is added.
		memoryFreezer = new MemoryFreezer(newSystem);
		newSystem.setDebugger(memoryFreezer);
		system = memoryFreezer;
		romFile = rom;
		// Runs after cartridge and the chain are set, because it gives the tools the new system
		// and attaches the cheat handler to the cartridge.
		systemLoaded(displayAdapter);
		if (debugging) {
			// getSystemDebugger wraps the new chain and becomes its top. The debugger window
			// itself opens only when debug was requested.
			Debugger.updateDebugger(getSystemDebugger(), cartridge.getRom());
			if (debug) {
				openDebugger(true);
			}
		}
		// The recent list gets the file the user chose, such as the .ips or .zip, not the ROM it
		// led to.
		recentFiles.add(file.getAbsoluteFile());
		// A new load always starts unpaused, and the Pause check box is cleared to match.
		paused = false;
		if (pauseItem != null) {
			pauseItem.setSelected(false);
		}
		updateTitle();
		startRunner();
	}

	/**
	 * With no setting, the built-in BIOS is used. The value "NO_BIOS" runs without any BIOS, and
	 * any other value is a path that is read as a cartridge. A file that fails to read throws out
	 * of loadFile.
	 */
	private static void setBIOS(MasterSystem sms, String key, SMSCartridge builtIn) throws IOException {
		final String bios = properties.getProperty(key);
		if (bios == null) {
			sms.setBIOS(builtIn);
		} else if (!"NO_BIOS".equals(bios)) {
			sms.setBIOS(new SMSCartridge(bios, null));
		}
	}

	/**
	 * Works like setBIOS, with "NO_BOOT_ROM" as the value for no boot ROM.
	 */
	private static void setBootROM(GameBoy gb, String key, GBCartridge builtIn) throws IOException {
		final String bootROM = properties.getProperty(key);
		if (bootROM == null) {
			gb.setBootROM(builtIn);
		} else if (!"NO_BOOT_ROM".equals(bootROM)) {
			gb.setBootROM(new GBCartridge(bootROM, null));
		}
	}

	/** The Game Boy link cable: "listen" or "connect" (or null) and [host:]port, from the command line or the settings. */
	private static String linkMode, linkAddress;
	/**
	 * The one open link. Each new Game Boy closes it before a new one is made, so a listening port
	 * is freed before it is opened again.
	 */
	private static Network network;

	/**
	 * A new link for a Game Boy: it listens on or connects to the address of the settings LinkMode
	 * and LinkAddress ([host:]port, the host defaulting to this machine); without them, or when the
	 * peer can't be reached, internally clocked transfers finish at once with FF.
	 */
	private static Network createNetwork() {
		if (network != null) {
			try {
				network.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		network = new Network();
		// Values given on the command line win over the LinkMode and LinkAddress settings.
		final String mode = linkMode != null ? linkMode : properties.getProperty("LinkMode");
		final String address = linkAddress != null ? linkAddress : properties.getProperty("LinkAddress");
		if (mode != null && address != null) {
			// The last colon splits host from port. "5000" gives a null host and port 5000;
			// "host:5000" gives host "host". A bad port number or a connection error is printed,
			// and the returned link stays unconnected.
			final int colon = address.lastIndexOf(':');
			final String host = colon < 0 ? null : address.substring(0, colon);
			try {
				final int port = Integer.parseInt(address.substring(colon + 1));
				if (mode.equals("listen")) {
					network.listen(host, port);
				} else {
					network.connect(host, port);
				}
			} catch (IOException | NumberFormatException e) {
				System.err.println("Link cable: " + e);
			}
		}
		return network;
	}

	/** Stops and shuts down the current system. */
	public static void unloadROM() {
		// sound and memoryFreezer keep their old objects; loadFile replaces them on the next load.
		stopRunner();
		if (emulatedSystem != null) {
			emulatedSystem.shutdown();
		}
		emulatedSystem = null;
		system = null;
		cartridge = null;
		romFile = null;
		updateTitle();
	}

	/* save states */

	/**
	 * Save State / Load State: asks for the file and shows an error dialog when saving or loading
	 * fails. Meka's files are named .s00, BESS files .s0 and BGB's .sna.
	 */
	private static void showStateFileChooser(boolean save) {
		// GameGear and GameBoyColor are subclasses, so they pass this check too. The MSX is
		// refused.
		if (!(emulatedSystem instanceof MasterSystem) && !(emulatedSystem instanceof GameBoy)) {
			showError("Save states are available for the Master System, Game Gear and Game Boy.");
			return;
		}
		final boolean gb = emulatedSystem instanceof GameBoy;
		final JFileChooser chooser = new JFileChooser(properties.getProperty("SaveStateDir"));
		chooser.setFileFilter(gb ? new FileNameExtensionFilter("Save states (s0, sna)", "s0", "sna")
				: new FileNameExtensionFilter("Save states (s00)", "s00"));
		if ((save ? chooser.showSaveDialog(window) : chooser.showOpenDialog(window)) != JFileChooser.APPROVE_OPTION) {
			return;
		}
		File file = chooser.getSelectedFile();
		properties.setProperty("SaveStateDir", file.getAbsoluteFile().getParent());
		try {
			if (save) {
				// An extension is added only when the name has none. "slot1" becomes "slot1.s0" on
				// a Game Boy, while "slot.1" is kept as it is.
				if (getExtension(file.getName()).isEmpty()) {
					file = new File(file.getPath() + (gb ? ".s0" : ".s00"));
				}
				saveState(file);
			} else {
				loadState(file);
			}
		} catch (IOException e) {
			showError("Could not " + (save ? "save the state to " : "load the state from ") + file.getPath() + ":\n"
					+ e.getMessage());
		}
	}

	/**
	 * Writes the running system's state: Meka's format for the Master System and Game Gear, BGB's
	 * for a Game Boy (Color) file named .sna and BESS for other names. The runner is stopped
	 * meanwhile, so the state is taken between frames; at a debugger stop it is taken there.
	 */
	static void saveState(File file) throws IOException {
		// The system is read once, so the whole save works on one system object.
		final EmulatableSystem emulated = emulatedSystem;
		// At a debugger stop the runner waits in the debugger; stopping it would let the frame run on.
		final boolean wasRunning = runner != null && (systemDebugger == null || !systemDebugger.isSuspended());
		if (wasRunning) {
			stopRunner();
		}
		try {
			// Any system that is not a Game Boy is cast to MasterSystem, which
			// showStateFileChooser has already checked. A Game Boy uses the .sna format only for
			// that extension. The cartridge's CRC32 or MD5 goes into the formats that store one.
			final SaveState state = !(emulated instanceof GameBoy) ? new MekaSaveState((MasterSystem) emulated, cartridge.calcCRC32())
					: getExtension(file.getName()).equals("sna") ? new BGBSaveState((GameBoy) emulated, romFile, cartridge.calcMD5())
					: new BESSSaveState((GameBoy) emulated);
			state.writeToFile(file);
		} finally {
			// The runner is restarted in finally, so a failed write does not leave the emulation
			// stopped.
			if (wasRunning) {
				startRunner();
			}
		}
	}

	/**
	 * Reads a Meka state (Master System, Game Gear) or a BGB or BESS state (Game Boy) and sets it
	 * into the running system between frames. A file of another format is refused with an IOException.
	 */
	static void loadState(File file) throws IOException {
		final EmulatableSystem emulated = emulatedSystem;
		final SaveState state;
		try {
			// For a Game Boy, GBSaveState.from chooses the format from the file. Any other system
			// is read as a Master System state.
			state = emulated instanceof GameBoy ? GBSaveState.from(file, romFile) : new MekaSaveState(file);
		} catch (RuntimeException e) {
			// The readers refuse a wrong signature, version or block with unchecked exceptions.
			throw new IOException("Not a valid save state (" + e.getMessage() + ")", e);
		}
		// A null from the Game Boy reader means neither known format matched.
		if (state == null) {
			throw new IOException("Not a Game Boy save state (BESS or BGB)");
		}
		// The runner is stopped so setState happens between frames. It is started again only if it
		// existed before.
		final boolean wasRunning = runner != null;
		stopRunner();
		try {
			emulated.setState(state.getState(), false);
		} finally {
			if (wasRunning) {
				startRunner();
			}
		}
	}

	/* input-log replay (automated tests) */

	public static InputLog getInputLog(Bk2ReplayData data) throws IOException {
		// The returned log keeps data open for the replay. For other systems, data is closed
		// before the exception is thrown.
		if (emulatedSystem instanceof GameBoy) {
			return data.getGBInputLog();
		} else if (emulatedSystem instanceof MSX) {
			return data.getMSXInputLog();
		}
		data.close();
		throw new IOException("Input logs can be replayed on the Game Boy and the MSX only.");
	}

	/** Resets the system and plugs in an input device that takes each frame's input from the log. */
	public static void replayInputLog(InputLog inputLog, ParseExceptionHandler handler) {
		// The replay starts from a reset. The replaying device is then plugged into port 0 in
		// place of the normal input device.
		performReset();
		if (emulatedSystem instanceof GameBoy) {
			emulatedSystem.plugInInputDevice(0, new GBReplayJoypad((GBInputLog) inputLog, gbButtonInputProvider,
					emulatedSystem instanceof GameBoyColor ? 0 : 0x10, handler));
		} else if (emulatedSystem instanceof MSX) {
			// Slot 0 always holds the KeyboardInput that createWindow put there, so this cast
			// holds.
			emulatedSystem.plugInInputDevice(0, new MSXReplayKeyboard((MSXInputLog) inputLog,
					(KeyboardInput) buttonInputProviders[0], handler));
		}
	}

	/* the runner */

	public static boolean isRunning() {
		// True only while the runner loop is meant to run, is not paused and has a system to
		// execute.
		return running && !paused && system != null;
	}

	public static boolean isRunnerThread() {
		return Thread.currentThread() == runner;
	}

	/**
	 * Called on the runner thread itself, stopRunner would clear running and end the loop with
	 * nothing to restart it. So the runner is only stopped and restarted when another thread asks
	 * for the reset.
	 */
	public static void performReset() {
		if (system != null) {
			// The reset is done between frames: the runner records events while it runs.
			final boolean wasRunning = runner != null && !isRunnerThread();
			if (wasRunning) {
				stopRunner();
			}
			system.reset();
			if (wasRunning) {
				startRunner();
			}
		}
	}

	/**
	 * Each call starts a new thread. Every shown caller stops the previous runner first, so only
	 * one executes at a time.
	 */
	private static void startRunner() {
		running = true;
		runner = new Thread(new Runnable() {
			@Override
			public void run() {
				runEmulation();
			}
		}, "Runner");
		runner.start();
	}

	/**
	 * Clearing the flag first and then joining lets the current frame finish before the caller
	 * touches the system. The runner never joins itself, because that would wait forever. An
	 * interrupt during the join is passed on, and the method then returns without waiting.
	 */
	private static void stopRunner() {
		final Thread thread = runner;
		running = false;
		if (thread != null && thread != Thread.currentThread()) {
			try {
				thread.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		runner = null;
	}

	private static void runEmulation() {
		// Whatever execute returns is added to the next frame's cycle budget. For example, with
		// 1000 cycles per frame and a return of 5, the next call gets 1005.
		int carry = 0;
		long nextFrame = System.nanoTime();
		while (running) {
			// system is read once per loop, because other threads swap it in and out of the chain.
			final DebuggableSystem current = system;
			// While paused or empty, the loop polls every 10 ms and moves the frame deadline
			// forward, so resuming does not rush through frames to catch up.
			if (paused || current == null) {
				sleep(10);
				nextFrame = System.nanoTime();
				continue;
			}
			try {
				carry = current.execute(current.getCyclesPerFrame() + carry);
			} catch (final RuntimeException e) {
				// for example a malformed line of a replayed input log: the emulation stops
				running = false;
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						showError("The emulation stopped: " + e.getMessage());
					}
				});
				break;
			}
			if (sound == null || !sound.soundEnabled) {
				// Without an open sound line the blocking line writes don't pace the emulation.
				nextFrame += 1000000000L * current.getCyclesPerFrame() / current.getCyclesPerSecond();
				final long wait = nextFrame - System.nanoTime();
				if (wait > 0) {
					// The sleep is truncated to whole milliseconds. A lag under 100 ms is caught
					// up by not sleeping; more than that, and the deadline is reset instead of
					// running frames back to back.
					sleep(wait / 1000000);
				} else if (wait < -100000000L) {
					nextFrame = System.nanoTime();
				}
			}
		}
	}

	/**
	 * An interrupt cuts the sleep short and keeps the thread's interrupt flag set.
	 */
	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/* debugger */

	private static SystemDebugger systemDebugger;

	/** Wraps the running system in a SystemDebugger and opens the debugger on it. */
	public static boolean openDebugger(boolean showDebuggingWindows) {
		// Returns false with no ROM loaded; otherwise it opens the debugger on a SystemDebugger
		// that wraps the running chain.
		if (cartridge == null) {
			return false;
		}
		Debugger.open(window, getSystemDebugger(), cartridge.getRom(), showDebuggingWindows);
		return true;
	}

	static void openDebugger(int romAddress) {
		if (cartridge != null) {
			Debugger.open(window, getSystemDebugger(), cartridge.getRom(), romAddress);
		}
	}

	/**
	 * Made on first use, on top of the current chain. From the runner's next loop, frames execute
	 * through it.
	 */
	private static SystemDebugger getSystemDebugger() {
		if (systemDebugger == null) {
			systemDebugger = new SystemDebugger(system);
			system = systemDebugger;
		}
		return systemDebugger;
	}

	/** Drops the SystemDebugger from the decorator chain; called when the debugger closes. */
	public static void disableDebugger() {
		// The layer under the SystemDebugger becomes the top again, so the runner stops going
		// through the debugger.
		if (systemDebugger != null) {
			final DebuggableSystem below = systemDebugger.getSystem();
			systemDebugger.setDebugger(below);
			system = below;
			systemDebugger = null;
		}
	}

	public static String getErrorMessage(int index) {
		// An index past the end of the system's error code table, or a code without a label,
		// yields "Unknown error".
		final String label = emulatedSystem != null && index < emulatedSystem.getErrorCodes().length
				? getErrorBreakpointLabel(emulatedSystem, index) : null;
		return label != null ? label : "Unknown error";
	}

	/** The label of an error-breakpoint kind of the given system, by its error code. */
	public static String getErrorBreakpointLabel(DebuggableSystem system, int index) {
		// GameBoyColor and GameGear are subclasses, so they share the Game Boy and Master System
		// labels. An unlisted code returns null. The caller is expected to keep index within
		// getErrorCodes().
		final int code = system.getErrorCodes()[index];
		if (system instanceof GameBoy) {
			switch (code) {
			case GameBoy.ERROR_ILLEGAL_INSTRUCTION: return "Illegal instruction";
			case GameBoy.ERROR_BREAKPOINT: return "Breakpoint instruction (ld b,b)";
			case GameBoy.ERROR_EXECUTE_VRAM: return "Executing from VRAM";
			case GameBoy.ERROR_EXECUTE_OAM: return "Executing from OAM";
			case GameBoy.ERROR_EXECUTE_PORT: return "Executing from I/O ports";
			case GameBoy.ERROR_NON_STANDARD_MBC_ADDRESS_WRITE: return "Non-standard MBC register address";
			case GameBoy.ERROR_ACCESS_UNUSABLE: return "Access to unusable memory";
			case GameBoy.ERROR_ACCESS_MIRROR: return "Access to echo RAM";
			case GameBoy.ERROR_INACCESSIBLE_SRAM: return "Access to disabled SRAM";
			case GameBoy.ERROR_INACCESSIBLE_VRAM: return "Access to inaccessible VRAM";
			case GameBoy.ERROR_INACCESSIBLE_PALETTE: return "Access to inaccessible palette";
			case GameBoy.ERROR_INACCESSIBLE_OAM: return "Access to inaccessible OAM";
			case GameBoy.ERROR_TURN_OFF_LCD_OUTSIDE_VBLANK: return "LCD turned off outside VBlank";
			case GameBoy.ERROR_CPU_OAM_BUS_CONFLICT: return "CPU/OAM bus conflict";
			case GameBoy.ERROR_OAM_BUG: return "OAM corruption bug";
			case GameBoy.ERROR_HALT_BUG: return "HALT bug";
			case GameBoy.ERROR_WAVE_RAM_CORRUPTION: return "Wave RAM corruption";
			}
		} else if (system instanceof MasterSystem) {
			switch (code) {
			case MasterSystem.ERROR_BREAKPOINT: return "Breakpoint instruction (ld b,b)";
			case MasterSystem.ERROR_INVALID_VDP_ACCESS: return "Invalid VDP access";
			case MasterSystem.ERROR_ACCESS_MIRROR: return "Access to RAM mirror";
			case MasterSystem.ERROR_ILLEGAL_MEMORY_SETUP: return "Illegal memory setup";
			}
		} else if (system instanceof MSX) {
			switch (code) {
			case MSX.ERROR_BREAKPOINT: return "Breakpoint instruction (ld b,b)";
			case MSX.ERROR_INVALID_VDP_ACCESS: return "Invalid VDP access";
			}
		}
		return null;
	}

	public static MessageHandler getMessageHandler() {
		// Game Boy systems use the BGB message handler; every other system uses the Z80 one.
		return emulatedSystem instanceof GameBoy ? BGBMessageHandler.getBGBInstance() : Z80MessageHandler.getInstance();
	}

	public static void fillSoundBuffer() {
		if (sound != null) {
			sound.fillBuffer();
		}
	}

	public static void flushSoundBuffer() {
		if (sound != null) {
			sound.flush();
		}
	}

	/** Adds the Tools menu items to the given menu, the main window's or the debugger's. */
	public static void installToolsMenu(JMenu menu) {
		// Opens the debugger with its windows shown. Ctrl+Alt+D is fixed here and is not taken
		// from the "Keys" settings.
		final MenuItem debugger = new MenuItem("Debugger", EmuliciousIcons.DEBUGGER_ICON);
		debugger.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_D, java.awt.event.InputEvent.CTRL_DOWN_MASK | java.awt.event.InputEvent.ALT_DOWN_MASK));
		debugger.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				openDebugger(true);
			}
		});
		menu.add(debugger);
		addToolsMenuItems(menu);
	}

	public static void addAction(String actionName, KeyStroke accelerator, Action action) {
		// Calls with any null argument are ignored. The binding lives in the root pane's
		// WHEN_IN_FOCUSED_WINDOW map, so the key works wherever the focus is in the main window.
		// The action name links the input map to the action map.
		if (window != null && actionName != null && accelerator != null && action != null) {
			window.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(accelerator, actionName);
			window.getRootPane().getActionMap().put(actionName, action);
		}
	}

	public static void removeAction(KeyStroke accelerator) {
		if (window != null && accelerator != null) {
			// The action is looked up by its name and removed first, because the name is lost once
			// the key is taken out of the input map.
			final InputMap inputMap = window.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
			window.getRootPane().getActionMap().remove(inputMap.get(accelerator));
			inputMap.remove(accelerator);
		}
	}

	/**
	 * Removes every key bound to an action whose name starts with prefix, together with that
	 * action. InputMap.keys() returns null when the map has no bindings of its own.
	 */
	public static void removeActionsWithPrefix(String prefix) {
		if (window == null) {
			return;
		}
		final InputMap inputMap = window.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
		final KeyStroke[] keys = inputMap.keys();
		if (keys != null) {
			for (KeyStroke key : keys) {
				final Object name = inputMap.get(key);
				if (name instanceof String && ((String) name).startsWith(prefix)) {
					window.getRootPane().getActionMap().remove(name);
					inputMap.remove(key);
				}
			}
		}
	}

	/**
	 * The class's simple name keeps per-system settings apart. For example, getRegistersProperty
	 * gives "RegistersGameBoyColor", separate from "RegistersGameBoy"; with no system loaded the
	 * name is "".
	 */
	private static String getSystemName() {
		return emulatedSystem != null ? emulatedSystem.getClass().getSimpleName() : "";
	}

	public static String getRegistersProperty() {
		return "Registers" + getSystemName();
	}

	public static String getEventFiltersProperty() {
		return "EventFilters" + getSystemName();
	}

	public static AssemblerDialect[] getAssemblerDialects() {
		if (emulatedSystem instanceof GameBoy) {
			// The first entry of each array is the default dialect for that system.
			return new AssemblerDialect[] { RgbdsDialect.getInstance(), WlaGbDialect.getInstance() };
		} else if (emulatedSystem instanceof MSX) {
			return new AssemblerDialect[] { SjasmMsxDialect.getInstance() };
		}
		return new AssemblerDialect[] { WlaSmsDialect.getInstance(), SjasmSmsDialect.getInstance() };
	}

	public static int indexOfSelectedAssemblerDialect() {
		// A stored index outside the current system's list falls back to 0. For example, a stored
		// "5" selects the first dialect.
		final int index = properties.getInt("AssemblerDialect" + getSystemName(), 0);
		return index >= 0 && index < getAssemblerDialects().length ? index : 0;
	}

	public static AssemblerDialect getSelectedAssemblerDialect() {
		return getAssemblerDialects()[indexOfSelectedAssemblerDialect()];
	}

	public static void saveAssemblerDialectSelection(int index) {
		properties.setProperty("AssemblerDialect" + getSystemName(), Integer.toString(index));
	}

	public static File getProjectsDirectory() {
		return new File(getHomeDirectory(), "projects");
	}

	public static File getHighlightersDir() {
		return new File(getHomeDirectory(), "highlighters");
	}

	/** Stores the highlighter's base name, without its -dark/-light suffix. */
	public static void setHighlighter(String baseName) {
		properties.setProperty("Highlighter", baseName);
	}

	/** The file of the selected highlighter, preferring the variant of the current theme. */
	public static File getSelectedHighlighter() {
		// The theme variant is tried before the plain name, and .chl before .xml. For the name
		// "asm" on a dark theme, the order is asm-dark.chl, asm-dark.xml, asm.chl, asm.xml. If
		// none exists, the result is null.
		final String name = properties.getProperty("Highlighter");
		if (name == null) {
			return null;
		}
		final String theme = isDarkTheme() ? "-dark" : "-light";
		for (String variant : new String[] { theme, "" }) {
			for (String extension : new String[] { ".chl", ".xml" }) {
				final File file = new File(getHighlightersDir(), name + variant + extension);
				if (file.exists()) {
					return file;
				}
			}
		}
		return null;
	}

	private static boolean isDarkTheme() {
		final java.awt.Color background = javax.swing.UIManager.getColor("Panel.background");
		// A panel background whose R+G+B sum is below 384 counts as dark. For example, 60+63+65 =
		// 188 is dark and 238×3 = 714 is light; a missing color counts as light.
		return background != null && (background.getRed() + background.getGreen() + background.getBlue()) < 384;
	}

	/* tools */

	public static MemoryEditorModel memoryEditorModel = new SystemMemoryEditorModel();
	/**
	 * Replaced with a model bound to the new system on every load. The initial one has no system.
	 */
	private static CheatModel cheatModel = new ListCheatModel(null);
	/**
	 * Ensures the tool windows left open at the last exit are reopened only once per run, on the
	 * first load.
	 */
	private static boolean toolWindowsRestored;

	/** The Tools menu items after "Debugger", and the classes their windows store "Window<Class>Open" under. */
	private static final String[] TOOLS = { "Memory Editor", "Memory Tracer", "Tile Viewer", "Tilemap Viewer",
			"Sprite Viewer", "Palette Viewer", "Video Viewer", "Sound Viewer", "Event Viewer", "Cheats" };
	/**
	 * Parallel to TOOLS: entry i is the name in the "Window<name>Open" setting of the tool at
	 * TOOLS[i].
	 */
	private static final String[] TOOL_WINDOWS = { "MemoryEditor", "MemoryTracerWindow", "TileViewer", "TilemapViewer",
			"SpriteViewer", "PaletteViewer", "VideoViewer", "SoundViewer", "EventViewerWindow", "CheatsWindow" };
	/**
	 * Also parallel to TOOLS. The Video Viewer has no icon.
	 */
	private static final Icon[] TOOL_ICONS = { EmuliciousIcons.MEMORY_EDITOR_ICON, EmuliciousIcons.MEMORY_TRACER_ICON,
			EmuliciousIcons.TILE_VIEWER_ICON, EmuliciousIcons.TILEMAP_VIEWER_ICON, EmuliciousIcons.SPRITE_VIEWER_ICON,
			EmuliciousIcons.PALETTE_VIEWER_ICON, null, EmuliciousIcons.SOUND_VIEWER_ICON, EmuliciousIcons.EVENTS_ICON,
			EmuliciousIcons.CHEATS_ICON };

	/** Adds the tool windows' items to a Tools menu; they do nothing while no ROM is loaded. */
	private static void addToolsMenuItems(JMenu menu) {
		// One listener serves all items. The action command is matched against the TOOLS names in
		// openTool.
		final ActionListener listener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (emulatedSystem != null) {
					openTool(e.getActionCommand(), false);
				}
			}
		};
		for (int i = 0; i < TOOLS.length; i++) {
			final MenuItem item = new MenuItem(TOOLS[i], TOOL_ICONS[i]);
			item.addActionListener(listener);
			menu.add(item);
		}
	}

	/** Opens the tool window of a Tools menu item; restoreOnly leaves an existing hidden window hidden. */
	private static void openTool(String tool, boolean restoreOnly) {
		// Only an explicit open switches the memory tracer on; restoring its window alone does
		// not. The Event Viewer gets a new event model each time. A name not listed here does
		// nothing.
		switch (tool) {
		case "Memory Editor": MemoryEditor.open(window, memoryEditorModel, restoreOnly); break;
		case "Memory Tracer":
			if (!restoreOnly) {
				MemoryTracer.setEnabled(true);
			}
			MemoryTracerWindow.open(window, memoryEditorModel, restoreOnly);
			break;
		case "Tile Viewer": TileViewer.open(window, restoreOnly); break;
		case "Tilemap Viewer": TilemapViewer.open(window, restoreOnly); break;
		case "Sprite Viewer": SpriteViewer.open(window, restoreOnly); break;
		case "Palette Viewer": PaletteViewer.open(window, restoreOnly); break;
		case "Video Viewer": VideoViewer.open(window, null, restoreOnly); break;
		case "Sound Viewer": SoundViewer.open(window, restoreOnly); break;
		case "Event Viewer": EventViewerWindow.open(window, emulatedSystem.createEventModel(), restoreOnly); break;
		case "Cheats": CheatsWindow.open(window, restoreOnly); break;
		}
	}

	/**
	 * Hands a newly loaded system to the tools, after loadFile has built its decorator chain.
	 * display is the system's display adapter (SMSDisplayWindow, MSXDisplayWindow or GBDisplayWindow),
	 * which renders the viewers' pictures. The tool windows open at the last exit reopen with the first ROM.
	 */
	private static void systemLoaded(Object display) {
		// A tracer is built for the new system. If tracing was on, it is switched on again so it
		// also applies to the new system.
		MemoryTracer.create(emulatedSystem, cartridge);
		if (MemoryTracer.isEnabled()) {
			MemoryTracer.setEnabled(true);
		}
		MemoryEditor.systemUpdated();
		// The display adapter is cast to every renderer type here, so each adapter class that
		// loadFile builds must implement all five.
		TileViewer.setTilesetRenderer((TilesetRenderer) display);
		TilemapViewer.setTilemapRenderer((TilemapRenderer) display);
		SpriteViewer.setSpriteRenderer((SpriteRenderer) display);
		PaletteViewer.setPaletteRenderer((PaletteRenderer) display);
		EventViewerWindow.setPixelProvider((PixelProvider) display);
		// An event model makes the system record events, so one is only made for an open viewer.
		EventViewerWindow.setModel(EventViewerWindow.isOpen() ? emulatedSystem.createEventModel() : null);
		SoundViewer.setSoundOutput(sound);
		// New cheats go with the new system, and the cartridge is given the model as its cheat
		// handler.
		final ListCheatModel cheats = new ListCheatModel(emulatedSystem);
		cartridge.setCheatHandler(cheats);
		cheatModel = cheats;
		CheatsWindow.modelChanged();
		if (!toolWindowsRestored) {
			toolWindowsRestored = true;
			// Each tool whose "Window<name>Open" setting is true is opened with restoreOnly set.
			for (int i = 0; i < TOOLS.length; i++) {
				if (Boolean.parseBoolean(properties.getProperty("Window" + TOOL_WINDOWS[i] + "Open"))) {
					openTool(TOOLS[i], true);
				}
			}
		}
	}

	/** Closes the tool windows, which stores their bounds and whether they were open. */
	private static void closeTools() {
		// Closing the tools stores their bounds and whether they were open, which saveProperties
		// then writes.
		MemoryEditor.close();
		MemoryTracerWindow.close();
		TileViewer.close();
		TilemapViewer.close();
		SpriteViewer.close();
		PaletteViewer.close();
		VideoViewer.close();
		SoundViewer.close();
		EventViewerWindow.close();
		CheatsWindow.close();
	}

	static void openMemoryEditorROM(int address) {
		// The same address is passed in both address arguments; the RAM, SRAM and VRAM variants
		// below do the same.
		MemoryEditor.openROMaddress(window, memoryEditorModel, address, address);
	}

	public static void openMemoryEditorRAM(int address) {
		MemoryEditor.openRAMaddress(window, memoryEditorModel, address, address);
	}

	static void openMemoryEditorSRAM(int address) {
		MemoryEditor.openSRAMaddress(window, memoryEditorModel, address, address);
	}

	public static void openMemoryEditorVRAM(int address) {
		MemoryEditor.openVRAMaddress(window, memoryEditorModel, address, address);
	}

	/** Opens the memory editor at an address of VRAM or of a system's additional memory location. */
	public static void openMemoryEditor(String location, int address) {
		// "VRAM" goes to the VRAM view. Any other name is passed to the memory editor as an
		// additional memory location of the system.
		if ("VRAM".equals(location)) {
			openMemoryEditorVRAM(address);
		} else {
			MemoryEditor.openAddressAdditionalMemory(window, memoryEditorModel, location, address, address);
		}
	}

	static MemoryFreezer getMemoryFreezer() {
		return memoryFreezer;
	}

	/** Labels of the video chip's tables at their VRAM base addresses; null for none. */
	static List<String> getVRAMlabels(int address) {
		// Several tables can share a base address, and each one adds its label. For an address
		// that is no table base, and for the Game Boy, the result is null, not an empty list.
		final int[] bases;
		if (emulatedSystem instanceof MasterSystem) {
			final MasterSystem sms = (MasterSystem) emulatedSystem;
			bases = new int[] { sms.getScreenMapBaseAddress(), sms.getColorTableAddress(), sms.getPatternGeneratorTableAddress(),
					sms.getSpriteAttributeTableAddress(), sms.getSpritePatternAddress() };
		} else if (emulatedSystem instanceof MSX) {
			final MSX msx = (MSX) emulatedSystem;
			bases = new int[] { msx.getScreenMapBaseAddress(), msx.getColorTableAddress(), msx.getPatternGeneratorTableAddress(),
					msx.getSpriteAttributeTableAddress(), msx.getSpritePatternAddress() };
		} else {
			return null;
		}
		final String[] names = { "Name Table", "Color Table", "Pattern Generator Table", "Sprite Attribute Table",
				"Sprite Pattern Table" };
		List<String> labels = null;
		for (int i = 0; i < bases.length; i++) {
			if (bases[i] == address) {
				if (labels == null) {
					labels = new ArrayList<String>();
				}
				labels.add(names[i]);
			}
		}
		return labels;
	}

	static void openMemoryTracer() {
		openTool("Memory Tracer", false);
	}

	/**
	 * Puts the tracer into the decorator chain above the memory freezer (and below the debugger's
	 * SystemDebugger, if any), or takes it out.
	 */
	static void setMemoryTracerEnabled(MemoryTracer tracer, boolean enabled) {
		// The tracer always sits directly over the memory freezer. With a debugger open, only the
		// debugger's inner layer is swapped, giving SystemDebugger → tracer → freezer → raw
		// system. Without one, the new layer becomes the runner's top and is set as its own
		// debugger.
		if (tracer == null) {
			return;
		}
		tracer.setSystem(memoryFreezer);
		final DebuggableSystem below = enabled ? tracer : memoryFreezer;
		if (systemDebugger != null) {
			systemDebugger.setSystem(below);
		} else {
			system = below;
			system.setDebugger(system);
		}
	}

	public static CheatModel getCheatModel() {
		return cheatModel;
	}

	public static void openCheatsWindow() {
		openTool("Cheats", false);
	}

	public static void openEventViewer() {
		openTool("Event Viewer", false);
	}

	/** Opens the debugger at a virtual address: the CPU address in the low 16 bits, its bank above. */
	public static void openVirtualAddress(int address) {
		// The low 16 bits are the CPU address and the bits above are the bank. For example,
		// 0x34000 maps address 0x4000 in bank 3 to a ROM address for the debugger.
		openDebugger(system.mapAddress(address & 0xFFFF, address >> 16, true));
	}

	/* debug adapter */

	/**
	 * Starts the Debug Adapter Protocol server on the port given by the option "-dap PORT", else by
	 * the property DAPPort. Without a port (or with 0) it stays disabled.
	 */
	private static void startDebugAdapter(String portArgument) {
		// The -dap argument wins over DAPPort. A value that is not a number is printed, and the
		// stored port is used instead.
		int port = properties.getInt("DAPPort", 0);
		if (portArgument != null) {
			try {
				port = Integer.parseInt(portArgument);
			} catch (NumberFormatException e) {
				System.err.println("Not a port number: " + portArgument);
			}
		}
		setDebugAdapterPort(port);
	}

	/** Stops the debug adapter and starts it again on the given port; 0 leaves it stopped. */
	private static void setDebugAdapterPort(int port) {
		// The old adapter is disposed first, which frees its port. Then a new one starts if the
		// port is positive; 0 or a negative port leaves it stopped.
		DAPDebugger.dispose();
		if (port > 0) {
			try {
				DAPDebugger.create(port);
			} catch (IOException e) {
				// getStatus() reports the failure
				System.err.println("Debug adapter: " + e.getMessage());
			}
		}
	}

	/**
	 * The Tools menu item that shows the debug adapter's status ("Disabled", "Listening",
	 * "Connected" or the error) and asks for the port to use (stored as DAPPort).
	 */
	private static JMenuItem createDebugAdapterItem(JMenu menu) {
		// The status is also refreshed each time the Tools menu opens, because connections change
		// while the menu is closed.
		final JMenuItem item = new JMenuItem("Debug Adapter: " + DAPDebugger.getStatus());
		menu.addMenuListener(new MenuListener() {
			@Override
			public void menuSelected(MenuEvent e) {
				item.setText("Debug Adapter: " + DAPDebugger.getStatus());
			}

			@Override
			public void menuDeselected(MenuEvent e) {
			}

			@Override
			public void menuCanceled(MenuEvent e) {
			}
		});
		item.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				final String text = JOptionPane.showInputDialog(window, "Port of the debug adapter (0 = disabled):",
						properties.getProperty("DAPPort", "0"));
				// Cancel returns null and changes nothing. A number is stored and applied at once.
				// Text that is not a number shows an error and keeps the old port.
				if (text != null) {
					try {
						final int port = Integer.parseInt(text.trim());
						properties.setProperty("DAPPort", Integer.toString(port));
						setDebugAdapterPort(port);
					} catch (NumberFormatException ex) {
						showError("Not a port number: " + text);
					}
				}
			}
		});
		return item;
	}

	/* options: recent lists, BIOS and boot ROMs, MSX, cartridge adapters, input, keys, sound, display, theme, updates */

	static final RecentFiles recentMasterSystemBIOSfiles = new RecentFiles("RecentMasterSystemBIOS", "MasterSystemBIOS");
	/**
	 * Each list pairs its own prefix for recent entries with the setting key that it fills when an
	 * entry is chosen.
	 */
	static final RecentFiles recentGameGearBIOSfiles = new RecentFiles("RecentGameGearBIOS", "GameGearBIOS");
	static final RecentFiles recentGameBoyBootROMfiles = new RecentFiles("RecentGameBoyBootROM", "GameBoyBootROM");
	static final RecentFiles recentGameBoyColorBootROMfiles = new RecentFiles("RecentGameBoyColorBootROM", "GameBoyColorBootROM");
	static final RecentFiles recentMSXBIOSfiles = new RecentFiles("RecentMSXBIOS", "MSXBIOS");
	static final RecentFiles recentMSX2BIOSfiles = new RecentFiles("RecentMSX2BIOS", "MSX2BIOS");
	static final RecentFiles recentMSX2SubRomFiles = new RecentFiles("RecentMSX2SubROM", "MSX2SubROM");
	static final RecentFiles recentMSXFMPACRomFiles = new RecentFiles("RecentMSXFMPACROM", "MSXFMPACROM");
	static final RecentFiles recentMSXDOS2RomFiles = new RecentFiles("RecentMSXDOS2ROM", "MSXDOS2ROM");
	static final RecentFiles recentMSXdiskROMfiles = new RecentFiles("RecentMSXDiskROM", "MSXDiskROM");
	static final RecentFiles recentMSXdiskBfiles = new RecentFiles("RecentMSXDiskB", "MSXDiskB");
	static final RecentFiles recentMasterEverdriveOSfiles = new RecentFiles("RecentMasterEverdriveOS", "MasterEverdriveOS");
	static final RecentFiles recentMasterEverdriveFontFiles = new RecentFiles("RecentMasterEverdriveFont", "MasterEverdriveFont");
	static final RecentFiles recentXTerminatorOSfiles = new RecentFiles("RecentXTerminatorOS", "XTerminatorOS");

	/**
	 * The one instance, used where an UpdatableApplication is needed: the update dialog and the
	 * start-up check.
	 */
	private static final Emulicious application = new Emulicious();
	/** The main-window menu items whose accelerators come from the "Keys" settings. */
	static final Map<String, JMenuItem> mainKeyItems = new LinkedHashMap<String, JMenuItem>();
	/**
	 * Parallel to DISPLAY_OPTION_NAMES. Each entry is a boolean setting, false when absent, that
	 * applyDisplaySettings reads.
	 */
	private static final String[] DISPLAY_OPTIONS = { "Filter", "Scanlines", "Stretch", "IntegerScaling", "FrameBlendingDisabled" };
	private static final String[] DISPLAY_OPTION_NAMES = { "Filter", "Scanlines", "Stretch", "Integer Scaling", "Disable Frame Blending" };

	/** Sets the theme and the fonts; runs before the window is built. */
	private static void applySettings() {
		try {
			// WindowTheme falls back to the platform's look and feel. A class that fails to load
			// is printed, and Swing's current look and feel stays.
			UIManager.setLookAndFeel(properties.getProperty("WindowTheme", UIManager.getSystemLookAndFeelClassName()));
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The font sizes are only applied when they are stored, so a first run keeps the look and
		// feel's own sizes.
		if (properties.getProperty("FontSize") != null) {
			FontUtilities.setDefaultFontSize(properties.getInt("FontSize", 12));
		}
		FontUtilities.setTableFont(getCodeFont());
		if (properties.getProperty("CodeFontSize") != null) {
			FontUtilities.setTableFontSize(properties.getInt("CodeFontSize", 12));
		}
	}

	/** Keeps the font sizes, which the font menus change without storing them. */
	private static void storeFontSizes() {
		properties.setProperty("FontSize", Integer.toString(FontUtilities.getDefaultFontSize()));
		properties.setProperty("CodeFontSize", Integer.toString(FontUtilities.getTableFontSize()));
	}

	static String getCodeFont() {
		// "Monospaced" is Java's logical monospaced font. CodeFontMenuListener ticks its "System
		// Default" item when this value is returned.
		return properties.getProperty("CodeFont", "Monospaced");
	}

	/** Relaunches the program on the current ROM (after a theme change or an update). */
	static void restart() {
		// The settings are saved before RestartRunnable runs, so the relaunch reads them. Then
		// exit() ends this process and saves once more after closing the tools.
		saveProperties();
		new RestartRunnable() {
			@Override
			protected File getJARFile() {
				return SourceUtilities.getLocation(Emulicious.class);
			}

			@Override
			protected String[] getArgs() {
				// The relaunch gets the current ROM's path as its argument, so main opens it
				// again.
				return romFile != null ? new String[] { romFile.getPath() } : new String[0];
			}
		}.run();
		exit();
	}

	/* the menus */

	private static JMenu addMenu(JMenu parent, String title) {
		final JMenu menu = new JMenu(title);
		parent.add(menu);
		return menu;
	}

	private static MenuItem addItem(JMenu menu, String title, ActionListener listener) {
		final MenuItem item = new MenuItem(title);
		item.addActionListener(listener);
		menu.add(item);
		return item;
	}

	/** A radio item per value; choosing one stores it under key and runs then. */
	private static void addChoices(JMenu menu, final String key, int current, int[] values, String suffix, final Runnable then) {
		// A ButtonGroup keeps one item selected. The item whose value equals current starts
		// selected, and each label is value + suffix, such as "3x" or "50%".
		final ButtonGroup group = new ButtonGroup();
		for (final int value : values) {
			final JRadioButtonMenuItem item = new JRadioButtonMenuItem(value + suffix, value == current);
			item.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					properties.setProperty(key, Integer.toString(value));
					then.run();
				}
			});
			group.add(item);
			menu.add(item);
		}
	}

	/** A check item for a boolean setting (absent = defaultValue); clicking stores it and runs then. */
	private static CheckBoxMenuItem addCheck(JMenu menu, String title, final String key, final boolean defaultValue, final Runnable then) {
		// The stored value is the item's new selection, written as "true" or "false".
		final CheckBoxMenuItem item = new CheckBoxMenuItem(title, isSet(key, defaultValue));
		item.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				properties.setProperty(key, Boolean.toString(item.isSelected()));
				then.run();
			}
		});
		menu.add(item);
		return item;
	}

	private static boolean isSet(String key, boolean defaultValue) {
		// An absent key gives defaultValue. Otherwise only "true", in any letter case, is true.
		final String value = properties.getProperty(key);
		return value == null ? defaultValue : Boolean.parseBoolean(value);
	}

	/** Builds the option menus of the main window and starts looking for gamepads. */
	private static void addOptionMenus(JMenuBar menuBar, JMenu menuFile, JMenu menuEmulation) {
		final Runnable applyDisplay = new Runnable() {
			@Override
			public void run() {
				applyDisplaySettings();
			}
		};
		final Runnable applySound = new Runnable() {
			@Override
			public void run() {
				applySoundSettings();
			}
		};
		final MenuItem screenshot = new MenuItem("Save Screenshot...");
		screenshot.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				showScreenshotFileChooser();
			}
		});
		// This lands before the last separator. For example, File has Open, Open Recent,
		// separator, Save State, Load State, separator, Exit, which is 7 items, so the screenshot
		// goes in at index 5.
		menuFile.insert(screenshot, menuFile.getItemCount() - 2);
		mainKeyItems.put("SaveScreenshot", screenshot);

		menuEmulation.addSeparator();
		final JMenu menuMasterSystemBIOS = addMenu(menuEmulation, "Master System BIOS");
		// The BIOS and boot-ROM submenus start empty; their listeners build the entries when a
		// menu is opened.
		menuMasterSystemBIOS.addMenuListener(new MasterSystemBiosMenuListener(menuMasterSystemBIOS));
		final JMenu menuGameGearBIOS = addMenu(menuEmulation, "Game Gear BIOS");
		menuGameGearBIOS.addMenuListener(new GameGearBIOSMenuListener(menuGameGearBIOS));
		final JMenu menuGameBoyBootROM = addMenu(menuEmulation, "Game Boy Boot ROM");
		menuGameBoyBootROM.addMenuListener(new GameBoyBootRomMenuListener(menuGameBoyBootROM));
		final JMenu menuGameBoyColorBootROM = addMenu(menuEmulation, "Game Boy Color Boot ROM");
		menuGameBoyColorBootROM.addMenuListener(new GameBoyColorBootRomMenuListener(menuGameBoyColorBootROM));
		final JMenu menuMSX = new JMenu("MSX");
		menuEmulation.add(menuMSX);
		final JMenu[] msxMenus = { new JMenu("MSX BIOS"), new JMenu("MSX2 BIOS"), new JMenu("FM-PAC ROM"), new JMenu("MSX-DOS2 ROM"), new JMenu("Disk ROM"), new JMenu("Drive B") };
		msxMenus[0].addMenuListener(new MSXBIOSMenuListener(msxMenus[0]));
		msxMenus[1].addMenuListener(new MSX2BIOSMenuListener(msxMenus[1]));
		msxMenus[2].addMenuListener(new MSXFMPACROMMenuListener(msxMenus[2]));
		msxMenus[3].addMenuListener(new MSXDOS2ROMMenuListener(msxMenus[3]));
		msxMenus[4].addMenuListener(new MSXDiskROMMenuListener(msxMenus[4]));
		msxMenus[5].addMenuListener(new MSXDiskBMenuListener(msxMenus[5]));
		for (JMenu menu : msxMenus) {
			menuMSX.add(menu);
		}
		menuEmulation.addSeparator();
		final JMenu menuMasterEverdrive = addMenu(menuEmulation, "Master Everdrive");
		menuMasterEverdrive.addMenuListener(new MasterEverdriveMenuListener(menuMasterEverdrive));
		final JMenu menuEverdriveGG = addMenu(menuEmulation, "Everdrive GG");
		menuEverdriveGG.addMenuListener(new EverdriveGGMenuListener(menuEverdriveGG));
		final JMenu menuXTerminator = addMenu(menuEmulation, "X-Terminator GG");
		menuXTerminator.addMenuListener(new XTerminatorMenuListener(menuXTerminator));

		final JMenu menuView = new JMenu("View");
		final JMenu menuScale = new JMenu("Scale");
		// The choices 1x to 5x write "Scale", and applyDisplaySettings resizes the window to
		// match.
		addChoices(menuScale, "Scale", properties.getInt("Scale", 2), new int[] { 1, 2, 3, 4, 5 }, "x", applyDisplay);
		menuView.add(menuScale);
		for (int i = 0; i < DISPLAY_OPTIONS.length; i++) {
			addCheck(menuView, DISPLAY_OPTION_NAMES[i], DISPLAY_OPTIONS[i], false, applyDisplay);
		}
		final JMenu menuFrameskip = new JMenu("Frame Skip");
		addChoices(menuFrameskip, "Frameskip", properties.getInt("Frameskip", 0), new int[] { 0, 1, 2, 3, 4 }, "", applyDisplay);
		menuView.add(menuFrameskip);
		menuView.addSeparator();
		final JMenu menuTheme = new JMenu("Theme");
		menuTheme.addMenuListener(new ThemeMenuListener(new CheckBoxMenuItem("Default"), menuTheme, UIManager.getSystemLookAndFeelClassName()));
		menuView.add(menuTheme);
		addFontMenus(menuView);
		menuBar.add(menuView);

		final JMenu menuSound = new JMenu("Sound");
		// This check box is the "Mute" command of the key setup, so its shortcut toggles sound on
		// and off.
		mainKeyItems.put("Mute", addCheck(menuSound, "Sound Enabled", "SoundEnabled", true, applySound));
		addCheck(menuSound, "Audio Sync", "AudioSync", true, applySound);
		// Only read when a Master System is built, so a change takes effect on the next load.
		addCheck(menuSound, "FM Sound Unit (Master System, on the next ROM load)", "fmEnabled", false, applySound);
		final JMenu menuVolume = new JMenu("Volume");
		addChoices(menuVolume, "Volume", properties.getInt("Volume", 100), new int[] { 0, 10, 20, 30, 40, 50, 60, 70, 80, 90, 100 }, "%", applySound);
		menuSound.add(menuVolume);
		final JMenu menuDevice = addMenu(menuSound, "Device");
		menuDevice.addMenuListener(new SoundDeviceMenuListener(menuDevice));
		menuSound.addSeparator();
		final CheckBoxMenuItem record = new CheckBoxMenuItem("Record Sound", false);
		record.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				setRecording(record.isSelected());
			}
		});
		menuSound.add(record);
		mainKeyItems.put("RecordSound", record);
		addItem(menuSound, "Recording Settings...", new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (sound != null) {
					// The dialog is only offered while a sound output exists, that is, after the
					// first load.
					new SoundRecordingSettingsDialog(window, sound, getChannelsToRecord());
				}
			}
		});
		menuSound.addMenuListener(new MenuListener() {
			@Override
			public void menuSelected(MenuEvent e) {
				// Each time the menu opens, the check box is updated to whether SoundRecorder is
				// recording.
				record.setSelected(SoundRecorder.isRecording());
			}

			@Override
			public void menuDeselected(MenuEvent e) {
			}

			@Override
			public void menuCanceled(MenuEvent e) {
			}
		});
		menuBar.add(menuSound);

		final JMenu menuInput = new JMenu("Input");
		mainKeyItems.put("InputSetup", addItem(menuInput, "Input Setup...", new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				showInputSetupDialog();
			}
		}));
		addItem(menuInput, "Key Setup...", new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				new KeySetupDialog(window);
				// The main window's and debugger's shortcuts are applied again once the dialog
				// call returns.
				updateKeys();
			}
		});
		menuBar.add(menuInput);

		final JMenu menuHelp = new JMenu("Help");
		addItem(menuHelp, "Check for Updates...", new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The chosen update behaviour is stored only when this program can update itself
				// and the dialog returned a choice (a result of 0 or more).
				final CheckUpdatesDialog dialog = new CheckUpdatesDialog(application, window, properties.getInt("UpdateBehaviour", -1));
				if (canUpdate() && dialog.getResult() >= 0) {
					properties.setProperty("UpdateBehaviour", Integer.toString(dialog.getResult()));
				}
			}
		});
		// The associations item appears only when a launcher executable is found beside the jar.
		final File launcher = getLauncher();
		if (launcher != null) {
			addItem(menuHelp, "File Type Associations...", new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					final List<String[]> associations = new ArrayList<String[]>();
					for (String extension : ROM_EXTENSIONS) {
						// Every ROM extension is associated with the launcher. zip and ips files
						// are not.
						associations.add(WindowsUtilities.fileTypeAssociation("." + extension, TITLE + "." + extension, launcher, launcher, 0));
					}
					try {
						new FileTypeAssociationsSetupDialog(window, associations, launcher.getPath());
					} catch (IOException ex) {
						showError(ex.getMessage());
					}
				}
			});
		}
		menuBar.add(menuHelp);

		// The settings are applied once at start. applyMainKeys needs every item in mainKeyItems,
		// so it must run after all menus are built.
		applyDisplaySettings();
		applyMainKeys();
		checkUpdatesOnStartup();
		try {
			// The native input libraries go into "natives" under the home folder before the
			// gamepad detector thread starts using them. A failure is printed, and start-up
			// continues.
			JInputHandler.extractJInputLibraries(new File(getHomeDirectory(), "natives"));
		} catch (IOException e) {
			e.printStackTrace();
		}
		new Thread(new GamepadDetector(), "Gamepads").start();
	}

	/** File associations need the native launcher (the program's jar name with .exe), so they exist on Windows only. */
	private static File getLauncher() {
		// For example, a running "emu.jar" looks for "emu.exe" in the same folder. It returns null
		// when not on Windows, when not running from a jar file, or when that file is missing.
		final File jar = SourceUtilities.getLocation(Emulicious.class);
		if (!WindowsUtilities.isWindows() || jar == null || !jar.isFile()) {
			return null;
		}
		final File launcher = new File(jar.getParentFile(), jar.getName().replaceFirst("\\.jar$", "") + ".exe");
		return launcher.exists() ? launcher : null;
	}

	/* BIOS, boot ROMs, MSX files and cartridge adapters */

	/** Lets the user pick a file (or a folder) and remembers its folder under dirKey; null on cancel. */
	private static File chooseFile(Component parent, String title, String dirKey, boolean folder) {
		// In folder mode, the chosen folder itself is remembered under dirKey; otherwise the
		// file's parent folder is.
		final JFileChooser chooser = new JFileChooser(properties.getProperty(dirKey));
		chooser.setDialogTitle(title);
		if (folder) {
			chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		}
		if (chooser.showOpenDialog(parent) != JFileChooser.APPROVE_OPTION) {
			return null;
		}
		final File file = chooser.getSelectedFile().getAbsoluteFile();
		properties.setProperty(dirKey, folder ? file.getPath() : file.getParent());
		return file;
	}

	/** Chooses a file, stores it as the setting key and puts it on top of its recent list. */
	private static File chooseSetting(Component parent, String title, String dirKey, RecentFiles recent, String key) {
		// Only the drive B list selects a folder; every other setting selects a file.
		final File file = chooseFile(parent, title, dirKey, recent == recentMSXdiskBfiles);
		if (file != null) {
			properties.setProperty(key, file.getPath());
			recent.add(file);
		}
		return file;
	}

	static void showMasterSystemBIOSfileChooser(Component parent) {
		chooseSetting(parent, "Select Master System BIOS", "BIOSdir", recentMasterSystemBIOSfiles, "MasterSystemBIOS");
	}

	static void showGameGearBIOSfileChooser(Component parent) {
		chooseSetting(parent, "Select Game Gear BIOS", "BIOSdir", recentGameGearBIOSfiles, "GameGearBIOS");
	}

	static void showGameBoyBootROMfileChooser(Component parent) {
		chooseSetting(parent, "Select Game Boy Boot ROM", "BIOSdir", recentGameBoyBootROMfiles, "GameBoyBootROM");
	}

	static void showGameBoyColorBootROMfileChooser(Component parent) {
		chooseSetting(parent, "Select Game Boy Color Boot ROM", "BIOSdir", recentGameBoyColorBootROMfiles, "GameBoyColorBootROM");
	}

	static void showMSXBIOSfileChooser(Component parent) {
		chooseSetting(parent, "Select MSX BIOS", "MSXBIOSdir", recentMSXBIOSfiles, "MSXBIOS");
	}

	/** The caller stores the MSX2 BIOS together with its sub-ROM. */
	static File showMSX2BIOSfileChooser(Component parent) {
		// Nothing is stored here. The result is returned so the caller can store the BIOS together
		// with its sub-ROM.
		return chooseFile(parent, "Select MSX2 BIOS", "MSXBIOSdir", false);
	}

	static File showMSX2SubRomFileChooser(Component parent) {
		return chooseFile(parent, "Select MSX2 Sub-ROM", "MSXBIOSdir", false);
	}

	static void showMSXFMPACRomFileChooser(Component parent) {
		chooseSetting(parent, "Select FM-PAC ROM", "MSXBIOSdir", recentMSXFMPACRomFiles, "MSXFMPACROM");
	}

	static void showMSXDOS2RomFileChooser(Component parent) {
		chooseSetting(parent, "Select MSX-DOS2 ROM", "MSXBIOSdir", recentMSXDOS2RomFiles, "MSXDOS2ROM");
	}

	static void showMSXDiskROMfileChooser(Component parent) {
		chooseSetting(parent, "Select Disk ROM", "MSXBIOSdir", recentMSXdiskROMfiles, "MSXDiskROM");
	}

	/** Drive B mounts a host folder; a running MSX gets it at once. */
	static void showMSXDiskBfileChooser(Component parent) {
		final File folder = chooseSetting(parent, "Select Folder for Drive B", "MSXDiskBdir", recentMSXdiskBfiles, "MSXDiskB");
		// A running MSX gets the folder at once in disk slot 1; later loads read MSXDiskB in
		// applyMSXSettings.
		if (folder != null && emulatedSystem instanceof MSX) {
			((MSX) emulatedSystem).insertDisk(1, folder.getPath());
		}
	}

	static void showMasterEverdriveOSfileChooser(Component parent) {
		chooseSetting(parent, "Select Everdrive OS", "EverdriveDir", recentMasterEverdriveOSfiles, "MasterEverdriveOS");
	}

	static void showMasterEverdriveFontFileChooser(Component parent) {
		chooseSetting(parent, "Select Everdrive Font", "EverdriveDir", recentMasterEverdriveFontFiles, "MasterEverdriveFont");
	}

	static void showXTerminatorOSfileChooser(Component parent) {
		chooseSetting(parent, "Select X-Terminator OS", "EverdriveDir", recentXTerminatorOSfiles, "XTerminatorOS");
	}

	/** The cartridge adapters run their OS file first; the three "Run games via" items need one. */
	static boolean canEnableMasterEverdrive() {
		// True if either adapter's OS file is set.
		return properties.getProperty("MasterEverdriveOS") != null || properties.getProperty("XTerminatorOS") != null;
	}

	static JMenuItem makeMenuXTerminatorGGactionMode() {
		// Action mode is on when the setting is absent. A change is also applied at once to an
		// X-Terminator cartridge that is running.
		final CheckBoxMenuItem item = new CheckBoxMenuItem("Action Mode", isSet("XTerminatorGGactionMode", true));
		item.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				properties.setProperty("XTerminatorGGactionMode", Boolean.toString(item.isSelected()));
				if (cartridge instanceof GGXTerminator) {
					((GGXTerminator) cartridge).setActionMode(item.isSelected());
				}
			}
		});
		return item;
	}

	/** The cartridge of an SMS, SG or GG ROM, run through the Everdrive or the X-Terminator when enabled. */
	private static SMSCartridge createSMSCartridge(File file, String path, IPS ips, boolean gg) throws IOException {
		// The order of precedence: a -smscartridge process first; then the adapter card if its
		// setting for GG or for SMS is on; then, for GG only, the X-Terminator; otherwise a plain
		// cartridge.
		final SMSCartridge stdioCartridge = createStdioSMSCartridge(path);
		if (stdioCartridge != null) {
			return stdioCartridge;
		}
		final String everdriveOS = properties.getProperty("MasterEverdriveOS");
		final String xTerminatorOS = properties.getProperty("XTerminatorOS");
		if (everdriveOS != null && isSet(gg ? "EverdriveGGenabled" : "MasterEverdriveEnabled", false)) {
			// The card lists the recent ROMs after the first one, which is the ROM being opened.
			recentFiles.add(file.getAbsoluteFile());
			return new MasterEverdrive(everdriveOS, properties.getProperty("MasterEverdriveFont"), path, recentFiles, ips, gg);
		}
		if (gg && xTerminatorOS != null && isSet("XTerminatorGGenabled", false)) {
			final GGXTerminator xTerminator = new GGXTerminator(xTerminatorOS, path, ips, smsButtonInputProviders[2]);
			xTerminator.setActionMode(isSet("XTerminatorGGactionMode", true));
			return xTerminator;
		}
		return new SMSCartridge(path, ips);
	}

	/** The MSX extras from the settings; they must be set before the cartridge is inserted. */
	private static void applyMSXSettings(MSX msx) {
		// The FM-PAC RAM file name is derived from the FM-PAC ROM path and is set only when a ROM
		// is configured.
		final String fmPac = properties.getProperty("MSXFMPACROM");
		msx.setFmPacROM(fmPac);
		if (fmPac != null) {
			msx.setFmPacRamFilename(Cartridge.makeRamFilename(fmPac));
		}
		msx.setMSXDOS2ROM(properties.getProperty("MSXDOS2ROM"));
		msx.setDiskROM(properties.getProperty("MSXDiskROM"));
		msx.insertDisk(1, properties.getProperty("MSXDiskB"));
	}

	/* input */

	/** The emulated device of an SMS port, an index into the input setup's device names (default: SMS Pad). */
	private static int getSMSInputDevice(int port) {
		// An absent setting gives device 1, which updateInputDevices plugs in as the standard pad.
		return properties.getInt(port == 0 ? "SMSInputDeviceA" : "SMSInputDeviceB", 1);
	}

	/** Picks the button providers of the Game Boy and of the SMS players and console buttons from the input settings. */
	static void updateGamepads() {
		gbButtonInputProvider = getButtonInputProvider("GBGamepad", "GBGamepad");
		smsButtonInputProviders[0] = getButtonInputProvider("SMSGamepadA", "SMSGamepadA");
		smsButtonInputProviders[1] = getButtonInputProvider("SMSGamepadB", "SMSGamepadB");
		smsButtonInputProviders[2] = getButtonInputProvider("SMSbuttonsGamepad", "SMSbuttons");
	}

	/** The keyboard (pad -1 or a pad that is gone) or pad n, with the keyboard as well when "Also Use Keyboard" is set. */
	private static ButtonInputProvider getButtonInputProvider(String key, String prefix) {
		// Pad n lives in slot n + 1. For example, pad 0 uses slot 1 with a threshold of 50 / 100 =
		// 0.5. A pad of -1, or one beyond the providers list, falls back to the keyboard.
		final int pad = properties.getInt(key, -1);
		if (pad < 0 || pad + 1 >= buttonInputProviders.length) {
			return buttonInputProviders[0];
		}
		JInputHandler.setThreshold(pad, properties.getInt(prefix + "Threshold", 50) / 100f);
		// With "<prefix>Keyboard" set, the pad and the keyboard both drive the same buttons.
		return isSet(prefix + "Keyboard", false) ? new ButtonOrInputProvider(buttonInputProviders[pad + 1], buttonInputProviders[0])
				: buttonInputProviders[pad + 1];
	}

	/** Plugs the configured input devices into the system. */
	static void updateInputDevices(EmulatableSystem system) {
		if (system instanceof MasterSystem) {
			final MasterSystem sms = (MasterSystem) system;
			for (int port = 0; port < 2; port++) {
				final ButtonInputProvider buttons = smsButtonInputProviders[port];
				final int pad = properties.getInt(port == 0 ? "SMSGamepadA" : "SMSGamepadB", -1);
				// The pointer of a port follows its gamepad index like the buttons do, and falls
				// back to the mouse.
				final PointerInputProvider pointer = pointerInputProviders[pad >= 0 && pad + 1 < pointerInputProviders.length ? pad + 1 : 0];
				// Device codes: 0 unplugged, 2 and 3 the two joypad classes, 4 light phaser, 5
				// graphic board. 1 and any other value give the standard pad.
				switch (getSMSInputDevice(port)) {
				case 0: sms.plugInInputDevice(port, SMSInputDevice.NULL_DEVICE); break;
				case 2: sms.plugInInputDevice(port, new MDJoypad3(port, buttons)); break;
				case 3: sms.plugInInputDevice(port, new MDJoypad6(port, buttons)); break;
				case 4: sms.plugInInputDevice(port, new SMSLightPhaser(port, buttons, pointer)); break;
				case 5: sms.plugInInputDevice(port, new SegaGraphicBoard(port, buttons, pointer)); break;
				default: sms.plugInInputDevice(port, new SMSJoypad(port, buttons));
				}
				// Comes after the device chosen in the setup, so a configured external process
				// replaces that device.
				plugInStdioInputDevice(sms, port);
			}
			// The console buttons always come from provider slot 2.
			sms.setButtons(new SMSButtons(smsButtonInputProviders[2]));
		} else if (system instanceof GameBoy) {
			((GameBoy) system).setInputProvider(gbButtonInputProvider);
		} else if (system instanceof MSX) {
			((MSX) system).plugInInputDevice(0, new MSXKeyboard((KeyboardInput) buttonInputProviders[0]));
		}
	}


	/* external-process devices: each option names a program that speaks the protocol of its Stdio* class */

	private static final List<String> PROCESS_OPTIONS = java.util.Arrays.asList("-smscartridge", "-smsinputa", "-smsinputb",
			"-geartogear", "-vincartridge");
	/** The command line given with each external-process option. */
	static final Map<String, String> processCommands = new HashMap<String, String>();
	/** The input-device processes of ports A and B, started once and plugged into every later Master System. */
	private static final StdioSMSInputDevice[] stdioInputDevices = new StdioSMSInputDevice[2];

	/** Keeps the command of an external-process option; false if the argument is no such option. */
	static boolean setProcessOption(String option, String command) {
		// Only the five names in PROCESS_OPTIONS are taken. main relies on false to go on parsing
		// the word another way.
		if (!PROCESS_OPTIONS.contains(option)) {
			return false;
		}
		processCommands.put(option, command);
		return true;
	}

	/**
	 * Starts the program of the option (its words split at spaces, a "quoted" word kept whole) with the arguments
	 * appended, or returns null when the option is not given. Its standard error stays a pipe, which the device reads.
	 */
	private static Process startProcess(String option, String... arguments) throws IOException {
		// A quoted part becomes one word without its quotes, and anything else splits at white
		// space. For example, "\"my tools/mapper\" -v" gives [my tools/mapper, -v], and the ROM
		// path or other arguments are appended after.
		final String command = processCommands.get(option);
		if (command == null) {
			return null;
		}
		final List<String> words = new ArrayList<String>();
		final java.util.regex.Matcher word = java.util.regex.Pattern.compile("\"([^\"]*)\"|\\S+").matcher(command);
		while (word.find()) {
			words.add(word.group(1) != null ? word.group(1) : word.group());
		}
		words.addAll(java.util.Arrays.asList(arguments));
		return new ProcessBuilder(words).start();
	}

	/** The mapper process, given the ROM path, as the cartridge in place of the ROM; null without -smscartridge. */
	private static SMSCartridge createStdioSMSCartridge(String path) throws IOException {
		// The ROM path is passed to the process as its last argument.
		final Process process = startProcess("-smscartridge", path);
		if (process == null) {
			return null;
		}
		final StdioSMSCartridge cartridge = new StdioSMSCartridge(process);
		// Reads the ROM from the process now: choosing the system reads its header before the system resets the cartridge.
		cartridge.reset();
		return cartridge;
	}

	/** The Game Boy cartridge, whose Vin audio comes from the -vincartridge program when one is given. */
	private static GBCartridge createGBCartridge(String path, IPS ips) throws IOException {
		// Without -vincartridge, a plain cartridge is built; with it, a cartridge whose Vin audio
		// comes from the process, with the process's messages going to standard error.
		final Process process = startProcess("-vincartridge");
		// Once the program exits the cartridge goes on silent by itself, so it needs no exit hook.
		return process == null ? new GBCartridge(path, ips) : new StdioVinGBCartridge(path, ips, process, System.err, null);
	}

	/** Links the Game Gear to a -geartogear program started for it; when that program exits, the link is unplugged. */
	private static void connectGearToGear(final GameGear gameGear) throws IOException {
		// Without -geartogear, the Game Gear runs with no link. The exit hook unplugs the link
		// from this Game Gear only.
		final Process process = startProcess("-geartogear");
		if (process != null) {
			gameGear.setGearToGear(new StdioGearToGear(gameGear, process, System.err, new Runnable() {
				@Override
				public void run() {
					gameGear.setGearToGear(null);
				}
			}));
		}
	}

	/** Plugs the -smsinputa/-smsinputb program of the port into the Master System in place of the device chosen in the input setup. */
	private static void plugInStdioInputDevice(MasterSystem sms, int port) {
		try {
			// Each port's process is started once and reused by every later Master System. Without
			// the option, nothing is plugged and the device from the setup stays.
			if (stdioInputDevices[port] == null) {
				final Process process = startProcess(port == 0 ? "-smsinputa" : "-smsinputb");
				if (process == null) {
					return;
				}
				stdioInputDevices[port] = new StdioSMSInputDevice(port, process);
			}
			sms.plugInInputDevice(port, stdioInputDevices[port]);
		} catch (IOException e) {
			// A start failure is shown as a dialog, and the port keeps the device from the setup.
			showError("Could not start the input device of port " + (port == 0 ? "A" : "B") + ":\n" + e.getMessage());
		}
	}

	/** Ends the input-device programs. */
	static void shutdownStdioInputDevices() {
		// Each process is shut down and its slot cleared, so a later Master System would start a
		// new one.
		for (int port = 0; port < stdioInputDevices.length; port++) {
			if (stdioInputDevices[port] != null) {
				stdioInputDevices[port].shutdown();
				stdioInputDevices[port] = null;
			}
		}
	}

	/** Opens the input setup; on OK stores and applies the sources, devices and button maps. */
	static void showInputSetupDialog() {
		// Holds one [player 0, player 1] pair of button maps per provider. The arrays handed to
		// the dialog are the ones stored and applied after OK.
		final int[][][] buttonMap = new int[buttonInputProviders.length][][];
		for (int i = 0; i < buttonMap.length; i++) {
			buttonMap[i] = new int[][] { buttonInputProviders[i].getButtonMap(0), buttonInputProviders[i].getButtonMap(1) };
		}
		// The dialog shows an absent device setting as "Unplugged"; store the default it stands for.
		properties.setProperty("SMSInputDeviceA", Integer.toString(getSMSInputDevice(0)));
		properties.setProperty("SMSInputDeviceB", Integer.toString(getSMSInputDevice(1)));
		final InputSetupDialog dialog = new InputSetupDialog(window, controllerNames, buttonMap, isSet("KeyboardRequireWindowFocus", false), emulatedSystem);
		if (!dialog.isApplyChanges()) {
			return;
		}
		// Parallel arrays: index i is the dialog's gamepad slot i; prefixes name the threshold and
		// keyboard settings of that slot.
		final String[] keys = { "GBGamepad", "SMSGamepadA", "SMSGamepadB", "SMSbuttonsGamepad" };
		final String[] prefixes = { "GBGamepad", "SMSGamepadA", "SMSGamepadB", "SMSbuttons" };
		for (int i = 0; i < keys.length; i++) {
			properties.setProperty(keys[i], Integer.toString(dialog.getSelectedGamepad(i)));
			properties.setProperty(prefixes[i] + "Threshold", Integer.toString(dialog.getThreshold(i)));
			properties.setProperty(prefixes[i] + "Keyboard", Boolean.toString(dialog.isGamepadKeyboard(i)));
		}
		properties.setProperty("SMSInputDeviceA", Integer.toString(dialog.getSMSPlayerAselectedDevice()));
		properties.setProperty("SMSInputDeviceB", Integer.toString(dialog.getSMSPlayerBselectedDevice()));
		properties.setProperty("KeyboardRequireWindowFocus", Boolean.toString(dialog.isRequireWindowFocus()));
		for (int i = 0; i < buttonMap.length; i++) {
			for (int player = 0; player < buttonMap[i].length; player++) {
				for (int j = 0; j < buttonMap[i][player].length; j++) {
					// Keyboard keys are stored as KeyboardKey<j>, and gamepad n's as
					// Gamepad<n>Key<j>; player 1 adds "_1". For example, provider 2, player 1,
					// slot 4 gives "Gamepad1Key4_1". loadKeyboardMap reads the keyboard names
					// back.
					properties.setProperty((i == 0 ? "KeyboardKey" : "Gamepad" + (i - 1) + "Key") + j + (player > 0 ? "_" + player : ""),
							Integer.toString(buttonMap[i][player][j]));
				}
			}
			buttonInputProviders[i].setButtonMap(buttonMap[i]);
			buttonInputProviders[i].setRequireWindowFocus(dialog.isRequireWindowFocus());
		}
		// The provider slots are picked again before the devices are plugged, so the running
		// system gets the new sources at once.
		updateGamepads();
		updateInputDevices(emulatedSystem);
	}

	/* keys */

	static void loadDefaultKeySettings(Properties keyProperties) {
		// The defaults are triples of command name, key code and modifiers. menu is the platform's
		// shortcut mask, Ctrl or Command, so "Pause" defaults to shortcut+P. F12 and F11 have no
		// modifier.
		final KeySettings keySettings = new PropertyBasedKeySettings(keyProperties, "Keys");
		final int menu = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
		final Object[] defaults = { "OpenFile", KeyEvent.VK_O, menu, "SaveScreenshot", KeyEvent.VK_F12, 0, "Pause", KeyEvent.VK_P, menu,
				"Reset", KeyEvent.VK_R, menu, "Mute", KeyEvent.VK_M, menu, "RecordSound", KeyEvent.VK_F11, 0, "InputSetup", KeyEvent.VK_I, menu };
		for (int i = 0; i < defaults.length; i += 3) {
			keySettings.setKeyStroke((String) defaults[i], KeyStroke.getKeyStroke((Integer) defaults[i + 1], (Integer) defaults[i + 2]));
			// The main window's commands act in the main window ("When" index 1).
			keyProperties.setProperty("Keys" + defaults[i] + "When", "1");
		}
	}

	/**
	 * Groups the main window's commands by the menu they appear in.
	 */
	static Map<String, String> getKeyCategories() {
		final Map<String, String> categories = new HashMap<String, String>();
		categories.put("OpenFile", "File");
		categories.put("SaveScreenshot", "File");
		categories.put("Pause", "Emulation");
		categories.put("Reset", "Emulation");
		categories.put("Mute", "Sound");
		categories.put("RecordSound", "Sound");
		categories.put("InputSetup", "Input");
		return categories;
	}

	static File getKeyPresetsDir() {
		return new File(getHomeDirectory(), "keypresets");
	}

	/** Re-applies the main window's keys (after the key setup). */
	public static void updateKeys() {
		applyMainKeys();
		Debugger.updateKeys();
	}

	/**
	 * Sets each registered menu item's accelerator to the stroke the "Keys" settings give for its
	 * command name.
	 */
	private static void applyMainKeys() {
		final KeySettings keySettings = new PropertyBasedKeySettings(properties, "Keys");
		for (Map.Entry<String, JMenuItem> entry : mainKeyItems.entrySet()) {
			entry.getValue().setAccelerator(keySettings.getKeyStroke(entry.getKey()));
		}
	}

	/* sound */

	private static void applySoundSettings() {
		// Does nothing before the first load. The recorder is also pointed at the current output
		// here.
		if (sound != null) {
			sound.setVolume(properties.getInt("Volume", 100));
			sound.setSoundEnabled(isSet("SoundEnabled", true));
			sound.setAudioSync(isSet("AudioSync", true));
			SoundRecorder.setSoundOutput(sound);
		}
	}

	/** The setting of the channels to record, per system. */
	static String getSoundRecorderProperty() {
		return "SoundRecorderChannels" + getSystemName();
	}

	static File getSoundRecordingsDirectory() {
		return new File(properties.getProperty("SoundRecordingsDir", new File(getHomeDirectory(), "recordings").getPath()));
	}

	/** Which channels to record, index 0 being the sum of all (the default). */
	private static boolean[] getChannelsToRecord() {
		// The setting is a comma list. For example, "true,false,true" gives [true, false, true].
		// The default "true" selects only the overall mix.
		final String[] values = properties.getProperty(getSoundRecorderProperty(), "true").split(",");
		final boolean[] channels = new boolean[values.length];
		for (int i = 0; i < values.length; i++) {
			channels[i] = Boolean.parseBoolean(values[i]);
		}
		return channels;
	}

	/** Starts recording the running ROM's sound into the recordings folder, or stops and writes the WAV files. */
	static void setRecording(boolean record) {
		// Recording starts only with a sound output and a loaded ROM; otherwise nothing happens.
		// The Sound menu's check box is set back to the recorder's real state the next time the
		// menu opens.
		if (!record) {
			SoundRecorder.getInstance().stopRecording();
		} else if (sound != null && romFile != null) {
			final File directory = getSoundRecordingsDirectory();
			directory.mkdirs();
			SoundRecorder.setSoundOutput(sound);
			SoundRecorder.getInstance().startRecording(directory, romFile, getChannelsToRecord());
		}
	}

	/* display */

	private static void applyDisplaySettings() {
		// Every display setting is read again from the settings, and pack resizes the window for
		// the new scale and options.
		displayWindow.setFilterEnabled(isSet("Filter", false));
		displayWindow.setScanlinesEnabled(isSet("Scanlines", false));
		displayWindow.setStretch(isSet("Stretch", false));
		displayWindow.setIntegerScaling(isSet("IntegerScaling", false));
		displayWindow.setFrameBlendingDisabled(isSet("FrameBlendingDisabled", false));
		displayWindow.setFrameskip(properties.getInt("Frameskip", 0));
		displayWindow.setScale(properties.getInt("Scale", 2));
		window.pack();
	}

	private static void showScreenshotFileChooser() {
		// ScreenshotDir defaults to the home folder. The suggested name is the ROM's name with its
		// last extension swapped, for example "game.gb" → "game.png".
		final JFileChooser chooser = new FileChooser(new File(properties.getProperty("ScreenshotDir", getHomeDirectory().getPath())));
		chooser.setFileFilter(new FileNameExtensionFilter("PNG images (png)", "png"));
		if (romFile != null) {
			chooser.setSelectedFile(new File(chooser.getCurrentDirectory(), romFile.getName().replaceFirst("\\.[^.]*$", "") + ".png"));
		}
		if (chooser.showSaveDialog(window) == JFileChooser.APPROVE_OPTION) {
			File file = chooser.getSelectedFile().getAbsoluteFile();
			// ".png" is added when the name lacks it in any letter case. The folder is then
			// remembered for next time.
			if (!file.getName().toLowerCase().endsWith(".png")) {
				file = new File(file.getPath() + ".png");
			}
			properties.setProperty("ScreenshotDir", file.getParent());
			displayWindow.writeScreenToFile(file);
		}
	}

	public static void addFontMenus(JMenu menu) {
		// Each submenu's listener builds its entries when it opens. CodeFontMenuListener lists the
		// fonts on a background thread.
		final JMenu menuFontSize = addMenu(menu, "Font Size");
		menuFontSize.addMenuListener(new FontSizeMenuListener(menuFontSize));
		final JMenu menuCodeFont = addMenu(menu, "Code Font");
		menuCodeFont.addMenuListener(new CodeFontMenuListener(menuCodeFont));
		final JMenu menuCodeFontSize = addMenu(menu, "Code Font Size");
		menuCodeFontSize.addMenuListener(new CodeFontSizeMenuListener(menuCodeFontSize));
	}

	@Override
	public String getApplicationTitle() {
		return TITLE;
	}

	/* updates: the server (property UpdateURL) serves a text whose first line is the latest version and whose
	 * optional second line is the address of that version's jar, relative to UpdateURL. */

	/** Whether the program can replace itself: it runs from a jar in a writable folder and has an update server. */
	static boolean canUpdate() {
		// Self-update needs a jar file to replace, a writable folder to put it in and an UpdateURL
		// to download from.
		final File jar = SourceUtilities.getLocation(Emulicious.class);
		return jar != null && jar.isFile() && jar.getParentFile().canWrite() && properties.getProperty("UpdateURL") != null;
	}

	/** The latest version and the address of its jar (null if none). */
	private static String[] readLatestVersion() throws IOException {
		// Both timeouts are 5 seconds. The optional second line is resolved against UpdateURL like
		// a relative link: for an UpdateURL ending in /update/version.txt, the line "app.jar"
		// gives /update/app.jar.
		final String address = properties.getProperty("UpdateURL");
		if (address == null) {
			throw new IOException("No update server is set (UpdateURL).");
		}
		final URLConnection connection = new URL(address).openConnection();
		connection.setConnectTimeout(5000);
		connection.setReadTimeout(5000);
		final BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
		try {
			final String version = reader.readLine();
			if (version == null || version.trim().isEmpty()) {
				throw new IOException("The update server sent no version.");
			}
			final String jar = reader.readLine();
			return new String[] { version.trim(), jar == null || jar.trim().isEmpty() ? null : new URL(new URL(address), jar.trim()).toString() };
		} finally {
			reader.close();
		}
	}

	/** The program's version, such as 2.3, from the jar's manifest. */
	public static String parseEmuliciousVersion() {
		// "2.3-SNAPSHOT" is reported as "2.3". Without a manifest version, for example when
		// running from class folders, the result is "1.0".
		final String version = Emulicious.class.getPackage().getImplementationVersion();
		return version != null ? version.replace("-SNAPSHOT", "") : "1.0";
	}

	/** Compares versions such as 2.3.1 part by part; a missing part counts as 0. */
	static int compareVersions(String a, String b) {
		// The versions are split at dots and hyphens and compared part by part as numbers. "2.10"
		// beats "2.9", and "2.3.1" beats "2.3" because the missing third part counts as 0.
		final String[] x = a.split("[.-]");
		final String[] y = b.split("[.-]");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			final int difference = Integer.compare(versionPart(x, i), versionPart(y, i));
			if (difference != 0) {
				return difference;
			}
		}
		return 0;
	}

	private static int versionPart(String[] parts, int index) {
		// Only leading digits count. "3beta" gives 3, while "rc1" and a missing part give 0.
		final String digits = index < parts.length ? parts[index].replaceFirst("\\D.*", "") : "";
		return digits.isEmpty() ? 0 : Integer.parseInt(digits);
	}

	@Override
	public boolean isUpdateAvailable() throws IOException {
		// True only when the server's version is strictly newer than the running one.
		return compareVersions(readLatestVersion()[0], parseEmuliciousVersion()) > 0;
	}

	/**
	 * Installs a newer version when there is one: the new jar, if a signer of the running one signs it all, replaces the
	 * running one and the program restarts.
	 * forceCheck installs without asking (automatic updates); a failed check is shown only if showMessageOnFail.
	 */
	@Override
	public void checkUpdates(boolean showMessageOnFail, boolean forceCheck) {
		// If the server's version is not newer, this returns silently. A newer version that cannot
		// be installed is only announced. Otherwise, unless forceCheck is set, the user is asked
		// before installing.
		try {
			final String[] latest = readLatestVersion();
			if (compareVersions(latest[0], parseEmuliciousVersion()) <= 0) {
				return;
			}
			if (!canUpdate() || latest[1] == null) {
				JOptionPane.showMessageDialog(window, "Version " + latest[0] + " is available.", TITLE, JOptionPane.INFORMATION_MESSAGE);
				return;
			}
			if (!forceCheck && JOptionPane.showConfirmDialog(window, "Version " + latest[0] + " is available. Install it and restart now?", TITLE,
					JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
				return;
			}
			final File jar = SourceUtilities.getLocation(Emulicious.class);
			// The download goes beside the jar under a ".download" name. The running jar is only
			// replaced after the signature check passes.
			final File download = new File(jar.getParentFile(), jar.getName() + ".download");
			final InputStream in = new URL(latest[1]).openStream();
			try {
				Files.copy(in, download.toPath(), StandardCopyOption.REPLACE_EXISTING);
			} finally {
				in.close();
			}
			// The download is accepted only if at least one certificate signs every entry of both
			// jars. An unsigned running jar yields no signers, so every download is then refused.
			final Set<Certificate> signers = readSigners(download);
			signers.retainAll(readSigners(jar));
			if (signers.isEmpty()) {
				download.delete();
				throw new IOException("The download isn't signed by this program's publisher.");
			}
			// The jar is replaced in place, and restart() then relaunches the program from it.
			Files.move(download.toPath(), jar.toPath(), StandardCopyOption.REPLACE_EXISTING);
			restart();
		} catch (IOException e) {
			// Any failure, including a refused signature, is silent unless showMessageOnFail is
			// set.
			if (showMessageOnFail) {
				showError("Couldn't update:\n" + e.getMessage());
			}
		}
	}

	/** The certificates that sign every entry of the jar (none if an entry is unsigned); reading an entry checks its digest. */
	private static Set<Certificate> readSigners(File file) throws IOException {
		// Opened with verification on, so reading an entry checks its digest and throws
		// SecurityException if it has been tampered with.
		final JarFile jar = new JarFile(file, true);
		try {
			Set<Certificate> signers = null;
			for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements();) {
				final JarEntry entry = entries.nextElement();
				final String name = entry.getName().toUpperCase();
				// The manifest and signature files are skipped, because they are not signed
				// themselves.
				if (entry.isDirectory() || name.equals(JarFile.MANIFEST_NAME) || name.matches("META-INF/[^/]*\\.(SF|RSA|DSA|EC)")) {
					continue;
				}
				final InputStream in = jar.getInputStream(entry);
				try {
					// An entry's certificates are only known once the entry has been read to its
					// end, so each entry is read in full and its bytes thrown away.
					in.transferTo(OutputStream.nullOutputStream());
				} finally {
					in.close();
				}
				final Certificate[] certificates = entry.getCertificates();
				final Set<Certificate> entrySigners = new HashSet<Certificate>(certificates == null ? Arrays.<Certificate>asList() : Arrays.asList(certificates));
				// The set is narrowed to the certificates that sign every entry so far. One
				// unsigned entry empties it for good.
				if (signers == null) {
					signers = entrySigners;
				} else {
					signers.retainAll(entrySigners);
				}
			}
			// A jar with no signable entries gives an empty set, which checkUpdates treats as
			// unsigned.
			return signers == null ? new HashSet<Certificate>() : signers;
		} catch (SecurityException e) {
			throw new IOException(e.getMessage());
		} finally {
			jar.close();
		}
	}

	/** Checks in the background on start-up unless the update behaviour is "never check". */
	private static void checkUpdatesOnStartup() {
		// An absent behaviour setting means never check. The check also needs an UpdateURL.
		final int behaviour = properties.getInt("UpdateBehaviour", CheckUpdatesDialog.UPDATE_NEVERCHECK);
		if (behaviour != CheckUpdatesDialog.UPDATE_NEVERCHECK && properties.getProperty("UpdateURL") != null) {
			// The check runs on its own thread, so a slow server does not hold up start-up.
			// Failures stay silent, and the automatic-install behaviour installs without asking.
			new Thread(new Runnable() {
				@Override
				public void run() {
					application.checkUpdates(false, behaviour == CheckUpdatesDialog.UPDATE_AUTOINSTALL);
				}
			}, "Update Check").start();
		}
	}
}
