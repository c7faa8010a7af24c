package platform;

import java.awt.BorderLayout;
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

/**
 * The program's start: the main window, the settings, loading a ROM into the matching system and
 * the runner thread that executes it frame by frame.
 */
public class Emulicious implements UpdatableApplication {

	public static final String TITLE = "Emulator";

	private static final String PROPERTIES_FILE = "settings.ini";
	private static final int SAMPLE_RATE = 44100;
	private static final int SOUND_BUFFER_MILLIS = 100;

	static Properties properties = new Properties();
	static JFrame window;
	static DisplayWindow displayWindow;
	/** The top of the decorator chain; the runner executes it. */
	static DebuggableSystem system;
	/** The raw, undecorated system. */
	private static DebuggableSystem emulatedSystem;
	static Cartridge cartridge;
	static SoundOutput sound;
	static MemoryFreezer memoryFreezer;
	static String[] controllerNames = {};
	static ButtonInputProvider[] buttonInputProviders = new ButtonInputProvider[1];
	static PointerInputProvider[] pointerInputProviders = new PointerInputProvider[1];
	static ButtonInputProvider[] smsButtonInputProviders = new ButtonInputProvider[3];
	static ButtonInputProvider gbButtonInputProvider;

	static final RecentFiles recentFiles = new RecentFiles("RecentFile", null) {
		@Override
		protected void select(File file) {
			openFile(file, true, false);
		}
	};

	private static File romFile;
	private static Thread runner;
	private static volatile boolean running;
	private static volatile boolean paused;
	private static volatile boolean ready;
	private static CheckBoxMenuItem pauseItem;

	public static void main(String[] args) {
		if (args.length == 0) {
			args = RestartRunnable.parseArgs();
		}
		loadProperties();
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				createWindow();
			}
		});
		String rom = null;
		for (int i = 0; i < args.length; i++) {
			if (!args[i].startsWith("-")) {
				rom = args[i];
			}
		}
		final String romArgument = rom;
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				if (romArgument != null) {
					openFile(new File(romArgument), true, false);
				} else if (Boolean.parseBoolean(properties.getProperty("OpenMostRecentOnStartup"))) {
					final java.util.Iterator<File> recent = recentFiles.iterator();
					if (recent.hasNext()) {
						openFile(recent.next(), true, false);
					}
				}
				ready = true;
			}
		});
	}

	/* settings */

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

	private static void saveProperties() {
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

	public static boolean isUseFrames() {
		return Boolean.parseBoolean(properties.getProperty("UseFrames"));
	}

	/* main window */

	private static void createWindow() {
		window = new JFrame(TITLE);
		window.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		window.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				exit();
			}
		});
		displayWindow = new DisplayWindow();
		window.getContentPane().add(displayWindow, BorderLayout.CENTER);
		final KeyboardInput keyboard = new KeyboardInput(window);
		keyboard.setButtonMap(loadKeyboardMap());
		buttonInputProviders[0] = keyboard;
		gbButtonInputProvider = keyboard;
		smsButtonInputProviders[0] = smsButtonInputProviders[1] = smsButtonInputProviders[2] = keyboard;
		pointerInputProviders[0] = new MouseInput(displayWindow);

		final JMenuBar menuBar = new JMenuBar();
		final JMenu menuFile = new JMenu("File");
		menuFile.setMnemonic(KeyEvent.VK_F);
		final MenuItem open = new MenuItem("Open...", KeyEvent.VK_O);
		open.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, java.awt.event.InputEvent.CTRL_DOWN_MASK));
		open.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				showOpenFileChooser();
			}
		});
		menuFile.add(open);
		final JMenu menuOpenRecent = new JMenu("Open Recent");
		menuOpenRecent.addMenuListener(new EmuliciousClosure19(menuOpenRecent));
		menuFile.add(menuOpenRecent);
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
		pauseItem = new CheckBoxMenuItem("Pause", false);
		pauseItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_P, java.awt.event.InputEvent.CTRL_DOWN_MASK));
		pauseItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				paused = pauseItem.isSelected();
				updateTitle();
			}
		});
		menuEmulation.add(pauseItem);
		final MenuItem reset = new MenuItem("Reset", KeyEvent.VK_R);
		reset.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_R, java.awt.event.InputEvent.CTRL_DOWN_MASK));
		reset.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				performReset();
			}
		});
		menuEmulation.add(reset);
		menuBar.add(menuEmulation);
		window.setJMenuBar(menuBar);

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
				map[player][j] = properties.getInt("Gamepad0Key" + j + (player == 0 ? "" : "_" + player), map[player][j]);
			}
		}
		return map;
	}

	private static void showOpenFileChooser() {
		final JFileChooser chooser = new JFileChooser(properties.getProperty("ROMdir"));
		chooser.setFileFilter(new FileNameExtensionFilter("ROMs (sms, sg, gg, gb, gbc, rom, mx1, mx2, dsk, zip, ips)", "sms",
				"sg", "gg", "gb", "gbc", "rom", "mx1", "mx2", "dsk", "zip", "ips"));
		if (chooser.showOpenDialog(window) == JFileChooser.APPROVE_OPTION) {
			properties.setProperty("ROMdir", chooser.getSelectedFile().getAbsoluteFile().getParent());
			openFile(chooser.getSelectedFile(), true, false);
		}
	}

	private static void exit() {
		stopRunner();
		if (emulatedSystem != null) {
			emulatedSystem.shutdown();
		}
		saveProperties();
		System.exit(0);
	}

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

	public static boolean isReady() {
		return ready;
	}

	/**
	 * Opens a ROM, an MSX disk image, a zip holding one, or an IPS patch (applied to the ROM of the
	 * same base name beside it), builds the matching system and starts running it.
	 */
	public static void openFile(File file, boolean noDebug, boolean debug) {
		try {
			loadFile(file);
		} catch (IOException e) {
			showError("Could not open " + file.getPath() + ":\n" + e.getMessage());
			return;
		} catch (IllegalArgumentException e) {
			showError(e.getMessage());
			return;
		}
	}

	private static void showError(String message) {
		if (window != null) {
			JOptionPane.showMessageDialog(window, message, TITLE, JOptionPane.ERROR_MESSAGE);
		} else {
			System.err.println(message);
		}
	}

	private static String getExtension(String name) {
		final int dot = name.lastIndexOf('.');
		return dot < 0 ? "" : name.substring(dot + 1).toLowerCase();
	}

	private static boolean isKnownExtension(String extension) {
		return java.util.Arrays.asList("sms", "sg", "gg", "gb", "gbc", "rom", "mx1", "mx2", "dsk").contains(extension);
	}

	static void loadFile(File file) throws IOException {
		if (!file.exists()) {
			throw new java.io.FileNotFoundException("File not found");
		}
		IPS ips = null;
		String path = file.getPath();
		File rom = file;
		String extension = getExtension(path);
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
			rom = new File(path);
		}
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
		if (!isKnownExtension(extension)) {
			throw new IllegalArgumentException("Unknown file type: " + file.getName());
		}

		stopRunner();
		if (emulatedSystem != null) {
			emulatedSystem.shutdown();
		}
		emulatedSystem = null;
		system = null;
		cartridge = null;
		final String soundDevice = properties.getProperty("SoundDevice");
		final DebuggableSystem newSystem;
		final Cartridge newCartridge;
		if (extension.equals("sms") || extension.equals("sg") || extension.equals("gg")) {
			final SMSCartridge smsCartridge = new SMSCartridge(path, ips);
			final boolean gg = extension.equals("gg");
			final SMSSoundOutput soundOutput = new SMSSoundOutput(soundDevice, SAMPLE_RATE, SOUND_BUFFER_MILLIS, gg ? 2 : 1);
			final SMSDisplayWindow display = new SMSDisplayWindow(displayWindow, 0, false);
			final MasterSystem sms;
			if (gg) {
				sms = new GameGear(display, soundOutput, smsCartridge.getRegion() == 5 ? 0 : 0x40, false);
				setBIOS(sms, "GameGearBIOS", GameGear.createEmuliciousBIOS());
			} else {
				sms = new MasterSystem(false, display, soundOutput, 0, Boolean.parseBoolean(properties.getProperty("fmEnabled")));
				if (!extension.equals("sg")) {
					setBIOS(sms, "MasterSystemBIOS", MasterSystem.createEmuliciousBIOS());
				}
			}
			sms.setButtons(new SMSButtons(smsButtonInputProviders[2]));
			sms.plugInInputDevice(0, new SMSJoypad(0, smsButtonInputProviders[0]));
			sms.plugInInputDevice(1, new SMSJoypad(1, smsButtonInputProviders[1]));
			sound = soundOutput;
			newSystem = sms;
			newCartridge = smsCartridge;
		} else if (extension.equals("gb") || extension.equals("gbc")) {
			final GBCartridge gbCartridge = new GBCartridge(path, ips);
			final GBSoundOutput soundOutput = new GBSoundOutput(soundDevice, SAMPLE_RATE, SOUND_BUFFER_MILLIS);
			final GBDisplayWindow display = new GBDisplayWindow(displayWindow);
			final GameBoy gb;
			if (extension.equals("gbc")) {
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
			final MSXCartridge msxCartridge = extension.equals("dsk") ? new MSXDisk(path, ips) : new MSXCartridge(path, ips);
			final MSXSoundOutput soundOutput = new MSXSoundOutput(soundDevice, SAMPLE_RATE, SOUND_BUFFER_MILLIS);
			final MSX msx = new MSX(false, new MSXDisplayWindow(displayWindow), soundOutput, msx2 ? 2 : 0, msx2);
			msx.setBIOS(properties.getProperty(msx2 ? "MSX2BIOS" : "MSXBIOS"));
			if (msx2) {
				msx.setSubROM(properties.getProperty("MSX2SubROM"));
			}
			msx.plugInInputDevice(0, new MSXKeyboard((KeyboardInput) buttonInputProviders[0]));
			sound = soundOutput;
			newSystem = msx;
			newCartridge = msxCartridge;
		}
		sound.setVolume(properties.getInt("Volume", 100));
		sound.setSoundEnabled(!"false".equals(properties.getProperty("SoundEnabled")));
		sound.setAudioSync(true);
		newSystem.insertCartridge(newCartridge);
		emulatedSystem = newSystem;
		cartridge = newCartridge;
		memoryFreezer = new MemoryFreezer(newSystem);
		newSystem.setDebugger(memoryFreezer);
		system = memoryFreezer;
		romFile = rom;
		recentFiles.add(file.getAbsoluteFile());
		paused = false;
		if (pauseItem != null) {
			pauseItem.setSelected(false);
		}
		updateTitle();
		startRunner();
	}

	private static void setBIOS(MasterSystem sms, String key, SMSCartridge builtIn) throws IOException {
		final String bios = properties.getProperty(key);
		if (bios == null) {
			sms.setBIOS(builtIn);
		} else if (!"NO_BIOS".equals(bios)) {
			sms.setBIOS(new SMSCartridge(bios, null));
		}
	}

	private static void setBootROM(GameBoy gb, String key, GBCartridge builtIn) throws IOException {
		final String bootROM = properties.getProperty(key);
		if (bootROM == null) {
			gb.setBootROM(builtIn);
		} else if (!"NO_BOOT_ROM".equals(bootROM)) {
			gb.setBootROM(new GBCartridge(bootROM, null));
		}
	}

	private static Network createNetwork() {
		return new Network();
	}

	/** Stops and shuts down the current system. */
	public static void unloadROM() {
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

	/* the runner */

	public static boolean isRunning() {
		return running && !paused && system != null;
	}

	public static boolean isRunnerThread() {
		return Thread.currentThread() == runner;
	}

	public static void performReset() {
		if (system != null) {
			system.reset();
		}
	}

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
		int carry = 0;
		long nextFrame = System.nanoTime();
		while (running) {
			final DebuggableSystem current = system;
			if (paused || current == null) {
				sleep(10);
				nextFrame = System.nanoTime();
				continue;
			}
			carry = current.execute(current.getCyclesPerFrame() + carry);
			if (sound == null || !sound.soundEnabled) {
				// Without an open sound line the blocking line writes don't pace the emulation.
				nextFrame += 1000000000L * current.getCyclesPerFrame() / current.getCyclesPerSecond();
				final long wait = nextFrame - System.nanoTime();
				if (wait > 0) {
					sleep(wait / 1000000);
				} else if (wait < -100000000L) {
					nextFrame = System.nanoTime();
				}
			}
		}
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/* UpdatableApplication: the program has no update server. */

	@Override
	public String getApplicationTitle() {
		return TITLE;
	}

	@Override
	public boolean isUpdateAvailable() {
		return false;
	}

	@Override
	public void checkUpdates(boolean showMessageOnFail, boolean forceCheck) {
		if (showMessageOnFail) {
			JOptionPane.showMessageDialog(window, "No update source is configured.", TITLE, JOptionPane.INFORMATION_MESSAGE);
		}
	}
}
