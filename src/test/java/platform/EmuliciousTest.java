package platform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import platform.debugger.Debugger;
import platform.debugger.SystemDebugger;
import ralnovio.gameboy.BESSSaveState;
import ralnovio.gameboy.BGBSaveState;
import ralnovio.gameboy.GBSaveState;

/** The program's start and its loading of a ROM of each system (needs a display: xvfb-run). */
class EmuliciousTest {

	/** LD A,5A; LD (C000),A; JR $, given the opcode of LD (nn),A: 32 on the Z80, EA on the Game Boy. */
	private static int[] store5A(int opcode) {
		// 00 C0 is C000, low byte first. FE is -2, so the JR jumps back onto itself.
		return new int[] { 0x3E, 0x5A, opcode, 0x00, 0xC0, 0x18, 0xFE };
	}

	@TempDir
	static File dir;

	@BeforeAll
	static void start() throws Exception {
		// Started once for the whole class. If it is not ready after 10 s, nothing fails here, and
		// the tests fail on their own.
		Emulicious.main(new String[0]);
		final long end = System.currentTimeMillis() + 10000;
		while (!Emulicious.isReady() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
	}

	/**
	 * OutputStream.write keeps only the low 8 bits of each int.
	 */
	private static File write(String name, int[] image) throws IOException {
		final File file = new File(dir, name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			for (int b : image) {
				out.write(b);
			}
		}
		return file;
	}

	/** Opens the file as File > Open does and waits until the ROM has stored 5A at C000. */
	private static void runAndCheckRAM(File file) throws Exception {
		SwingUtilities.invokeAndWait(() -> Emulicious.openFile(file, true, false));
		final long end = System.currentTimeMillis() + 10000;
		int value = -1;
		// Gives up after 10 s, and the assert below then reports the last value read, or -1.
		while (value != 0x5A && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			try {
				value = Emulicious.system.getByte(0xC000, 0);
			} catch (RuntimeException e) {
				// the runner thread may be switching the MSX slots while this thread reads
			}
		}
		assertEquals(0x5A, value, file.getName());
		// The opened file must also become the current ROM file.
		assertEquals(file, Emulicious.getROMfile());
	}

	private static int[] z80Rom(int region) {
		final int[] rom = new int[0x8000];
		final int[] code = store5A(0x32);
		System.arraycopy(code, 0, rom, 0, code.length);
		final byte[] header = "TMR SEGA".getBytes();
		for (int i = 0; i < header.length; i++) {
			rom[0x7FF0 + i] = header[i];
		}
		// The high nibble is the region and the low nibble is C, so region 4 gives 4C.
		rom[0x7FFF] = region << 4 | 0xC;
		return rom;
	}

	private static int[] gbRom(boolean color) {
		return gbRom(color, store5A(0xEA));
	}

	private static int[] gbRom(boolean color, int[] code) {
		final int[] rom = new int[0x8000];
		// NOP; JP 0150: the entry point at 100 jumps to the code copied at 150.
		final int[] entry = { 0x00, 0xC3, 0x50, 0x01 };
		System.arraycopy(entry, 0, rom, 0x100, entry.length);
		rom[0x143] = color ? 0x80 : 0;
		int checksum = 0;
		// Header checksum over 134 to 14C: subtract each byte plus one and keep the low byte. With
		// only 143 set, -25 gives E7 for the Game Boy, and -25 - 0x80 = -153 gives 67 for the
		// Color.
		for (int i = 0x134; i < 0x14D; i++) {
			checksum = checksum - rom[i] - 1;
		}
		rom[0x14D] = checksum & 0xFF;
		System.arraycopy(code, 0, rom, 0x150, code.length);
		return rom;
	}

	@Test
	void runsRomsOfEverySystem() throws Exception {
		// The file extension picks the system. All four run in the one emulator, one after the
		// other, ending on the Game Boy Color.
		runAndCheckRAM(write("test.sms", z80Rom(4)));
		runAndCheckRAM(write("test.gg", z80Rom(7)));
		runAndCheckRAM(write("test.gb", gbRom(false)));
		runAndCheckRAM(write("test.gbc", gbRom(true)));
		assertTrue(Emulicious.getEmulatedSystem() instanceof system.GameBoyColor);
	}

	/** A Game Boy ROM opened after a Master System ROM draws its frame from the corner, without the borders: white, as its VRAM is empty. */
	@Test
	void drawsGameBoyFrameAfterMasterSystem() throws Exception {
		runAndCheckRAM(write("first.sms", z80Rom(4)));
		// LD A,91; LDH (40),A (the LCD on, also without the boot ROM); then as store5A
		runAndCheckRAM(write("second.gb", gbRom(false, new int[] { 0x3E, 0x91, 0xE0, 0x40, 0x3E, 0x5A, 0xEA, 0x00, 0xC0, 0x18, 0xFE })));
		final long end = System.currentTimeMillis() + 10000;
		BufferedImage image = Emulicious.displayWindow.getCurrentImage(1);
		// Polls for up to 10 s for a white corner. The size checks then show that no border is
		// left in the image.
		while ((image.getRGB(0, 0) & 0xFFFFFF) != DisplayWindow.COLOR_WHITE && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			image = Emulicious.displayWindow.getCurrentImage(1);
		}
		assertEquals(160, image.getWidth());
		assertEquals(144, image.getHeight());
		assertEquals(DisplayWindow.COLOR_WHITE, image.getRGB(0, 0) & 0xFFFFFF);
	}

	@Test
	void runsMSXCartridgeThroughCBIOS() throws Exception {
		final File msxDir = new File(Emulicious.getHomeDirectory(), "MSX");
		final File cbios = new File("/usr/share/cbios");
		// Builds cbios_msx1.rom from the main and logo ROMs, joined in that order. This happens
		// only if the file is missing and /usr/share/cbios exists.
		if (!new File(msxDir, "cbios_msx1.rom").exists() && cbios.isDirectory()) {
			msxDir.mkdirs();
			final byte[] main = Files.readAllBytes(new File(cbios, "cbios_main_msx1.rom").toPath());
			final byte[] logo = Files.readAllBytes(new File(cbios, "cbios_logo_msx1.rom").toPath());
			try (FileOutputStream out = new FileOutputStream(new File(msxDir, "cbios_msx1.rom"))) {
				out.write(main);
				out.write(logo);
			}
		}
		// a 16 KiB cartridge at 4000: "AB" and the start address 4010
		final int[] rom = new int[0x4000];
		rom[0] = 'A';
		rom[1] = 'B';
		// The start address is stored low byte first: 10 40 is 4010, so the code goes at offset
		// 10.
		rom[2] = 0x10;
		rom[3] = 0x40;
		final int[] code = store5A(0x32);
		System.arraycopy(code, 0, rom, 0x10, code.length);
		runAndCheckRAM(write("test.rom", rom));
	}

	/** The link cable of the settings: the Game Boy listens, a peer connects and answers its byte. */
	@Test
	void exchangesSerialBytesOverTheLinkCable() throws Exception {
		final int port;
		// Port 0 asks the system for a free port. Closing the socket frees it for the Game Boy to
		// listen on.
		try (java.net.ServerSocket free = new java.net.ServerSocket(0)) {
			port = free.getLocalPort();
		}
		Emulicious.properties.setProperty("LinkMode", "listen");
		Emulicious.properties.setProperty("LinkAddress", "127.0.0.1:" + port);
		// LD BC,4000; delay: DEC BC; LD A,B; OR C; JR NZ,delay (a tenth of a second for the peer to connect);
		// LD A,42; LDH (01),A; LD A,81; LDH (02),A; wait: LDH A,(02); BIT 7,A; JR NZ,wait;
		// LDH A,(01); LD (C000),A; JR $
		final int[] transfer = { 0x01, 0x00, 0x40, 0x0B, 0x78, 0xB1, 0x20, 0xFB, 0x3E, 0x42, 0xE0, 0x01, 0x3E, 0x81, 0xE0, 0x02, 0xF0, 0x02, 0xCB, 0x7F, 0x20, 0xFA,
				0xF0, 0x01, 0xEA, 0x00, 0xC0, 0x18, 0xFE };
		final File rom = write("link.gb", gbRom(false, transfer));
		final network.Network peer = new network.Network();
		final int[] received = { -1 };
		peer.setSerialTransferListener(new network.SerialTransferListener() {
			@Override
			public void transferStarted() {
			}

			@Override
			public void transferFinished(int serialData) {
				received[0] = serialData;
			}
		});
		// The ROM stores the byte it receives at C000, so the wait for 5A ends only once this byte
		// has arrived. The peer in turn records the 42 sent to it.
		peer.startSerialTransfer(0x5A, 0x80);
		// the peer connects as soon as the Game Boy listens
		Emulicious.properties.setProperty("GameBoyBootROM", "NO_BOOT_ROM");
		// Up to 500 tries, a millisecond apart, since the Game Boy listens only once its ROM is
		// opened.
		final Thread connect = new Thread(() -> {
			for (int i = 0; i < 500; i++) {
				try {
					peer.connect("127.0.0.1", port);
					return;
				} catch (IOException e) {
					try {
						Thread.sleep(1);
					} catch (InterruptedException ignored) {
						return;
					}
				}
			}
		});
		connect.start();
		runAndCheckRAM(rom);
		// Joined before the assert, so the connecting thread has finished.
		connect.join();
		assertEquals(0x42, received[0]);
		peer.close();
	}

	/** File > Save State at a watchpoint keeps the stop: a .sna is BGB's format, other names BESS. */
	@Test
	void savesGameBoyStateAtADebuggerStop() throws Exception {
		Emulicious.properties.setProperty("GameBoyBootROM", "NO_BOOT_ROM");
		// start: LD BC,0; delay: DEC BC; LD A,B; OR C; JR NZ,delay; LD (C000),A; JR start
		final File rom = write("stop.gb", gbRom(false, new int[] { 0x01, 0x00, 0x00, 0x0B, 0x78, 0xB1, 0x20, 0xFB, 0xEA, 0x00, 0xC0, 0x18, 0xF3 }));
		SwingUtilities.invokeAndWait(() -> Emulicious.openFile(rom, true, true));
		final SystemDebugger debugger = (SystemDebugger) Emulicious.system;
		debugger.addRAMbreakpoint(0, 1);
		// Waits up to 5 s (500 × 10 ms) for the watchpoint to stop the CPU.
		for (int i = 0; i < 500 && !debugger.isSuspended(); i++) {
			Thread.sleep(10);
		}
		final int pc = debugger.getPC();
		final File sna = new File(dir, "stop.sna");
		final File s0 = new File(dir, "stop.s0");
		// Saving in both formats must leave the stop and the PC as they were.
		Emulicious.saveState(sna);
		Emulicious.saveState(s0);
		assertTrue(debugger.isSuspended());
		assertEquals(pc, debugger.getPC());
		// The name picks the format: .sna gives BGB and .s0 gives BESS. Both must hold the PC of
		// the stop.
		assertEquals(BGBSaveState.class, GBSaveState.from(sna, rom).getClass());
		assertEquals(BESSSaveState.class, GBSaveState.from(s0, rom).getClass());
		for (File file : new File[] { sna, s0 }) {
			assertEquals(pc, ((system.GameBoy.State) GBSaveState.from(file, rom).getState()).getCPUstate().getRegPC());
		}
		// Resumes the shared emulator so the other tests of this class find it running.
		debugger.clearBreakpoints();
		debugger.resume();
		SwingUtilities.invokeAndWait(Debugger::close);
	}

	/** Opens a ROM and the Memory Editor, then File > Exit: run by exitsWithTheToolWindowsOpen in a process of its own. */
	public static void main(String[] args) throws Exception {
		// The ROM path from the parent process arrives in args. There is no timeout here, because
		// the parent's 60 s wait bounds this process.
		Emulicious.main(args);
		while (!Emulicious.isReady()) {
			Thread.sleep(20);
		}
		// Both clicks run in one event-thread task, so Exit comes with the editor already open.
		SwingUtilities.invokeAndWait(() -> {
			clickMenuItem("Tools", "Memory Editor");
			clickMenuItem("File", "Exit");
		});
	}

	/**
	 * Clicks every item with that text in that menu, and does nothing if there is none.
	 */
	private static void clickMenuItem(String menu, String item) {
		final JMenuBar bar = Emulicious.window.getJMenuBar();
		for (int i = 0; i < bar.getMenuCount(); i++) {
			if (bar.getMenu(i).getText().equals(menu)) {
				for (Component c : bar.getMenu(i).getMenuComponents()) {
					if (c instanceof JMenuItem && ((JMenuItem) c).getText().equals(item)) {
						((JMenuItem) c).doClick();
					}
				}
			}
		}
	}

	/** File > Exit with a tool window open writes the settings with the window marked open, and the program ends. */
	@Test
	void exitsWithTheToolWindowsOpen() throws Exception {
		final File settings = new File(Emulicious.getHomeDirectory(), "settings.ini");
		// Deleted first so the check reads only what this exit writes, and deleted again
		// afterwards.
		settings.delete();
		// Uses the same java binary and class path as this JVM, falling back to java on the PATH.
		// It runs this class's main with the ROM path.
		final Process process = new ProcessBuilder(ProcessHandle.current().info().command().orElse("java"), "-cp",
				System.getProperty("java.class.path"), EmuliciousTest.class.getName(), write("exit.sms", z80Rom(4)).getPath())
				.inheritIO().start();
		try {
			// waitFor returns false after 60 s, which fails the test. The finally block kills the
			// process either way.
			assertTrue(process.waitFor(60, java.util.concurrent.TimeUnit.SECONDS));
			final java.util.Properties saved = new java.util.Properties();
			try (java.io.FileInputStream in = new java.io.FileInputStream(settings)) {
				saved.load(in);
			}
			assertEquals("true", saved.getProperty("WindowMemoryEditorOpen"));
		} finally {
			process.destroyForcibly();
			settings.delete();
		}
	}

	@Test
	void reportsMissingAndUnknownFiles() throws Exception {
		assertThrows(FileNotFoundException.class, () -> Emulicious.loadFile(new File(dir, "missing.gb")));
		final File unknown = write("notes.txt", new int[16]);
		// A file of unknown type is refused with a message naming it.
		final IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> Emulicious.loadFile(unknown));
		assertTrue(e.getMessage().contains("notes.txt"));
	}
}
