/*
 * Drives the running emulator's Swing window from JUnit the way a user would. The application is
 * started once for the whole class, and menus are opened and items clicked on the event dispatch
 * thread. Results are read back through Emulicious's static state: its properties, loaded ROM,
 * emulated RAM and input providers. Helpers write small Z80 images into a shared temporary
 * directory, poll conditions with a ten-second limit, and search component trees by text or by
 * position. All tests share one application and its properties, so a setting left by one test can
 * affect a later one unless that test sets it again.
 */
package platform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ContainerAdapter;
import java.awt.event.ContainerEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import components.input.GBJoypad;
import system.MasterSystem;

/** The main window's option menus, driven as the user drives them (needs a display: xvfb-run). */
class OptionsTest {

	@TempDir
	static File dir;

	@BeforeAll
	static void start() throws Exception {
		Emulicious.main(new String[0]);
		// Tests use Emulicious.window right away, so start blocks until isReady returns true or
		// waitUntil's time limit fails the run.
		waitUntil(() -> Emulicious.isReady());
	}

	/** Writes a 32 KiB Z80 image holding the program at 0. */
	private static File z80File(String name, int... program) throws IOException {
		// Bytes after the program stay zero.
		final byte[] image = new byte[0x8000];
		for (int i = 0; i < program.length; i++) {
			image[i] = (byte) program[i];
		}
		final File file = new File(dir, name);
		Files.write(file.toPath(), image);
		return file;
	}

	private interface Check {
		boolean ok() throws Exception;
	}

	/**
	 * Polls every 20 ms. If the check is still false after 10000 ms, the assertion fails with
	 * "timed out", so a hung condition ends the test instead of looping forever. An exception
	 * thrown by the check propagates unchanged.
	 */
	private static void waitUntil(Check check) throws Exception {
		final long end = System.currentTimeMillis() + 10000;
		while (!check.ok()) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			Thread.sleep(20);
		}
	}

	private interface EdtTask {
		void run() throws Exception;
	}

	/**
	 * A checked exception is wrapped in a RuntimeException. invokeAndWait then rethrows it, and
	 * any assertion error, inside an InvocationTargetException, so failures raised on the event
	 * thread still fail the test.
	 */
	private static void onEdt(EdtTask task) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			try {
				task.run();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}

	/**
	 * Depth-first search that returns the first match in component order, or null if there is
	 * none. For a JMenu it walks getMenuComponents, because the items live there and not in
	 * getComponents. The predicate is called only for components of the requested type, so a
	 * counting predicate numbers candidates in exactly this traversal order.
	 */
	private static <T extends Component> T find(Container container, Class<T> type, Predicate<T> test) {
		for (Component c : container instanceof JMenu ? ((JMenu) container).getMenuComponents() : container.getComponents()) {
			if (type.isInstance(c) && test.test(type.cast(c))) {
				return type.cast(c);
			}
			if (c instanceof Container) {
				final T found = find((Container) c, type, test);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Opens a menu of the main window (its listener fills it) and clicks the item with that text. */
	private static void click(String menu, String item) throws Exception {
		onEdt(() -> clickNow(menu, item));
	}

	private static void clickNow(String menu, String item) {
		final JMenu m = find(Emulicious.window.getJMenuBar(), JMenu.class, x -> x.getText().equals(menu));
		// The select and deselect pair triggers the fill without leaving the menu open. clickNow
		// must already be running on the event thread, which is why checkForUpdates queues it with
		// invokeLater.
		m.setSelected(true);
		m.setSelected(false);
		// If the item is missing, find returns null and this line throws NullPointerException.
		find(m, JMenuItem.class, x -> x.getText().equals(item)).doClick(0);
	}

	private static int ramByte(int address) {
		// Example: 0xC001 & 0x1FFF = 0x0001, the index into the RAM array.
		return ((MasterSystem) Emulicious.getEmulatedSystem()).getRAM()[address & 0x1FFF];
	}

	@Test
	void biosChoiceChangesWhatBootsAndRecentItemsStoreAndOpen() throws Exception {
		// The ROM copies C000 to C001: the built-in BIOS leaves AB there before it starts the cartridge.
		final File rom = z80File("copy.sms", 0x3A, 0x00, 0xC0, 0x32, 0x01, 0xC0, 0x18, 0xFE);
		final File bios = z80File("bios.sms", 0x3E, 0x5A, 0x32, 0x01, 0xC0, 0x18, 0xFE);
		// Entries in the recent lists appear as menu items titled with their absolute paths, which
		// is the text the clicks below search for.
		Emulicious.recentMasterSystemBIOSfiles.add(bios.getAbsoluteFile());
		Emulicious.recentFiles.add(rom.getAbsoluteFile());

		// With the built-in BIOS, C001 ends up holding AB. After switching to the file BIOS the
		// value must become 5A, which shows that the menu choice decides what boots.
		click("Master System BIOS", "Emulicious BIOS (high compatibility)");
		click("Open Recent", rom.getAbsolutePath());
		assertEquals(rom.getAbsoluteFile(), Emulicious.getROMfile().getAbsoluteFile());
		waitUntil(() -> ramByte(0xC001) == 0xAB);

		click("Master System BIOS", bios.getAbsolutePath());
		// Choosing a recent BIOS item stores its absolute path under MasterSystemBIOS.
		assertEquals(bios.getAbsolutePath(), Emulicious.properties.getProperty("MasterSystemBIOS"));
		click("Open Recent", rom.getAbsolutePath());
		waitUntil(() -> ramByte(0xC001) == 0x5A);
	}

	@Test
	void theCodeFontMenuIsFilledOnTheEventThread() throws Exception {
		final JMenu menu = find(Emulicious.window.getJMenuBar(), JMenu.class, x -> x.getText().equals("Code Font"));
		final AtomicBoolean offEdt = new AtomicBoolean();
		// Records whether any item is added to the popup while not on the event thread.
		menu.getPopupMenu().addContainerListener(new ContainerAdapter() {
			@Override
			public void componentAdded(ContainerEvent e) {
				// compareAndSet(false, …) latches the first addition made off the event thread.
				// Once the flag is true, later additions made on the event thread cannot reset it
				// to false.
				offEdt.compareAndSet(false, !SwingUtilities.isEventDispatchThread());
			}
		});
		onEdt(() -> {
			menu.setSelected(true);
			menu.setSelected(false);
		});
		// This empty task returns only after the events queued before it have run.
		onEdt(() -> {});
		final CodeFontMenuListener listener = (CodeFontMenuListener) menu.getMenuListeners()[0];
		// The listener's thread field stays non-null while its filling is in progress.
		waitUntil(() -> listener.thread == null);
		onEdt(() -> assertTrue(find(menu, JMenuItem.class, x -> x.getText().equals("System Default")) != null));
		assertTrue(!offEdt.get());
	}

	@Test
	void aKeySetInTheInputSetupMovesTheJoypad() throws Exception {
		// Queued without waiting, so the test thread goes on to poll for the dialog instead of
		// waiting on the call.
		SwingUtilities.invokeLater(Emulicious::showInputSetupDialog);
		waitUntil(() -> findDialog(InputSetupDialog.class) != null);
		onEdt(() -> {
			final Window dialog = findDialog(InputSetupDialog.class);
			// The Game Boy tab comes first; its first key selector is A, by default S.
			final AbstractButton a = find(dialog, AbstractButton.class, b -> b.getText().equals("S"));
			// The press is handed straight to the selector's listeners, so the test does not
			// depend on keyboard focus.
			for (KeyListener listener : a.getKeyListeners()) {
				listener.keyPressed(new KeyEvent(a, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_X, 'x'));
			}
			find(dialog, AbstractButton.class, b -> b.getText().equals("OK")).doClick(0);
		});
		// The dialog's caller stores the new key once the dialog has closed.
		waitUntil(() -> Emulicious.properties.getInt("KeyboardKey0", -1) == KeyEvent.VK_X);

		final GBJoypad joypad = new GBJoypad(Emulicious.gbButtonInputProvider, 0);
		// Bit 0 reads 1 before X is pressed and 0 after, so a pressed button shows up as a cleared
		// bit.
		assertEquals(1, joypad.getKeyStates(0x10) & 1);
		onEdt(() -> {
			// Delivers X to the main window's own key listeners, which now have to treat it as the
			// joypad's A button.
			for (KeyListener listener : Emulicious.window.getKeyListeners()) {
				listener.keyPressed(new KeyEvent(Emulicious.window, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_X, 'x'));
			}
		});
		assertEquals(0, joypad.getKeyStates(0x10) & 1);
	}

	@Test
	void thresholdsMovedInTheInputSetupSurviveAnAssignmentChange() throws Exception {
		SwingUtilities.invokeLater(Emulicious::showInputSetupDialog);
		waitUntil(() -> findDialog(InputSetupDialog.class) != null);
		onEdt(() -> {
			final Window dialog = findDialog(InputSetupDialog.class);
			// The Game Boy tab comes first, then Player A of the Master System tab.
			final int[] n = { 0, 0 };
			find(dialog, JSlider.class, s -> n[0]++ == 0).setValue(80);
			find(dialog, JSlider.class, s -> n[0]++ == 2).setValue(70);
			// The assignment is changed after both sliders have moved, and the stored thresholds
			// must still read 80 and 70.
			find(dialog, JRadioButton.class, b -> b.getText().equals("1") && n[1]++ == 0).setSelected(true);
			find(dialog, JRadioButton.class, b -> b.getText().equals("1") && n[1]++ == 2).setSelected(true);
			find(dialog, AbstractButton.class, b -> b.getText().equals("OK")).doClick(0);
		});
		// The dialog's caller stores the settings once the dialog has closed.
		onEdt(() -> {});
		assertEquals(80, Emulicious.properties.getInt("GBGamepadThreshold", -1));
		assertEquals(70, Emulicious.properties.getInt("SMSGamepadAThreshold", -1));
	}

	/**
	 * Returns the first window of the given type that is showing. A dialog that has been hidden no
	 * longer matches, so a later call can find a newly opened one.
	 */
	private static Window findDialog(Class<?> type) {
		for (Window w : Window.getWindows()) {
			if (type.isInstance(w) && w.isShowing()) {
				return w;
			}
		}
		return null;
	}

	@Test
	void recordingWritesTheToneAsWav() throws Exception {
		// PSG channel 0: period 0x0FF, volume 0 (loudest).
		final File rom = z80File("tone.sms", 0x3E, 0x8F, 0xD3, 0x7F, 0x3E, 0x0F, 0xD3, 0x7F, 0x3E, 0x90, 0xD3, 0x7F, 0x18, 0xFE);
		final File recordings = new File(dir, "recordings");
		// The recording is written to this directory under the ROM's file name with .wav appended,
		// which is where it is read back below.
		Emulicious.properties.setProperty("SoundRecordingsDir", recordings.getPath());
		// Clears any BIOS choice left by another test, so the ROM runs without a BIOS in front of
		// it.
		Emulicious.properties.setProperty("MasterSystemBIOS", "NO_BIOS");
		onEdt(() -> Emulicious.openFile(rom, true, false));
		click("Sound", "Record Sound");
		// The two clicks start and stop the recording, and the 500 ms sleep between them sets its
		// length.
		Thread.sleep(500);
		click("Sound", "Record Sound");

		final AudioInputStream in = AudioSystem.getAudioInputStream(new File(recordings, "tone.sms.wav"));
		final byte[] samples = in.readAllBytes();
		in.close();
		int loudest = 0;
		// Reads each sample as a little-endian signed 16-bit value. More than 10000 bytes with a
		// peak above 1000 means a non-silent recording was written.
		for (int i = 0; i + 1 < samples.length; i += 2) {
			loudest = Math.max(loudest, Math.abs((short) ((samples[i] & 0xFF) | samples[i + 1] << 8)));
		}
		assertTrue(samples.length > 10000 && loudest > 1000, samples.length + " bytes, loudest " + loudest);
	}

	/** Starts the update server stand-in serving that version; returns its address. */
	private static String startUpdateServer(String version) throws IOException {
		// Starts a separate JVM from the current java.home that runs UpdateServer.java in
		// source-file mode with the arguments 0 and the version. The shutdown hook destroys that
		// process when the test JVM exits. readLine blocks until the server's first output line,
		// which is returned as the URL.
		final Process server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"stubs/update-server/UpdateServer.java", "0", version).start();
		Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
		return new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
	}

	private static String checkForUpdates(String url) throws Exception {
		Emulicious.properties.setProperty("UpdateURL", url);
		SwingUtilities.invokeLater(() -> clickNow("Help", "Check for Updates..."));
		waitUntil(() -> findDialog(CheckUpdatesDialog.class) != null);
		final String[] status = new String[1];
		onEdt(() -> {
			final Window dialog = findDialog(CheckUpdatesDialog.class);
			// The status label is read in the same event-thread task as the click, so the check
			// must have updated it before doClick returns. Cancel then hides the dialog, so the
			// next call finds a freshly opened one.
			find(dialog, AbstractButton.class, b -> b.getText().equals("Check for updates")).doClick(0);
			status[0] = find(dialog, JLabel.class, l -> l.getText().startsWith("Update Status")).getText();
			find(dialog, AbstractButton.class, b -> b.getText().equals("Cancel")).doClick(0);
		});
		return status[0];
	}

	@Test
	void updateCheckAgainstTheStandIn() throws Exception {
		// Two servers run at separate addresses. One reports 99.0, which must count as an
		// available update. The other reports the version parsed from the running program, which
		// must count as up to date.
		final String newer = startUpdateServer("99.0");
		final String same = startUpdateServer(Emulicious.parseEmuliciousVersion());
		assertEquals("Update Status: An update is available", checkForUpdates(newer));
		assertEquals("Update Status: " + Emulicious.TITLE + " is up to date.", checkForUpdates(same));
	}
}
