package platform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The external-process devices, started from their options with the stand-ins of stubs/stdio-devices (needs a display:
 * xvfb-run).
 */
class StdioTest {

	/**
	 * The quoted path of this JVM's java launcher, so a path with spaces stays one argument. The
	 * stub source file name is appended after the directory.
	 */
	private static final String STUBS = "\"" + new File(System.getProperty("java.home"), "bin/java") + "\" stubs/stdio-devices/";
	/** LD A,5A; LD (C000),A; JR $ */
	private static final int[] STORE_5A = { 0x3E, 0x5A, 0x32, 0x00, 0xC0, 0x18, 0xFE };
	/**
	 * LD A,38; OUT (05),A (link: send, receive, NMI on receive); LD A,42; OUT (03),A; IN A,(05); LD (C002),A;
	 * IN A,(04); LD (C001),A
	 */
	private static final int[] LINK = { 0x3E, 0x38, 0xD3, 0x05, 0x3E, 0x42, 0xD3, 0x03, 0xDB, 0x05, 0x32, 0x02, 0xC0, 0xDB,
			0x04, 0x32, 0x01, 0xC0 };

	@TempDir
	static File dir;

	@BeforeAll
	static void start() throws Exception {
		// The program may already be running in this JVM, and main must not start it a second
		// time.
		if (!Emulicious.isReady()) {
			Emulicious.main(new String[0]);
			waitFor(Emulicious::isReady);
		}
	}

	@AfterEach
	void unplug() {
		// Clears the options given by setProcessOption, so the next test starts only the process
		// it sets.
		Emulicious.processCommands.clear();
		Emulicious.unloadROM();
		Emulicious.shutdownStdioInputDevices();
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Gives up silently after 20 s (20000 ms). Callers assert afterwards, so a timeout shows
		// as a failed assertion rather than an exception.
		final long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
	}

	private static int ram(int address) {
		return Emulicious.system.getByte(address, 0);
	}

	/** A 32 KiB ROM with the SEGA header whose code at 0 sets SP, runs the given code, then stores 5A at C000. */
	private static int[] z80Rom(int region, int... code) {
		final int[] rom = new int[0x8000];
		// LD SP,DFF0, with the operand stored low byte first.
		rom[0] = 0x31;
		rom[1] = 0xF0;
		rom[2] = 0xDF;
		// The given code goes right after the 3-byte LD SP. STORE_5A follows it, so 5A at C000
		// means that code has finished.
		System.arraycopy(code, 0, rom, 3, code.length);
		System.arraycopy(STORE_5A, 0, rom, 3 + code.length, STORE_5A.length);
		// "TMR SEGA" goes at 7FF0.
		final byte[] header = "TMR SEGA".getBytes();
		for (int i = 0; i < header.length; i++) {
			rom[0x7FF0 + i] = header[i];
		}
		// Region in the high nibble and C in the low one. Region 4 gives 4C; region 7 gives 7C.
		rom[0x7FFF] = region << 4 | 0xC;
		return rom;
	}

	/** Gives the option and its command as main does, opens the ROM as File > Open does and waits for 5A at C000. */
	private static void run(String name, int[] rom, String option, String command) throws Exception {
		assertTrue(Emulicious.setProcessOption(option, command));
		final File file = new File(dir, name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			for (int b : rom) {
				out.write(b);
			}
		}
		// Opened on the event thread, as the menu does it.
		SwingUtilities.invokeAndWait(() -> Emulicious.openFile(file, true, false));
		waitFor(() -> ram(0xC000) == 0x5A);
		// Asserted again so that a timeout fails with the ROM's name.
		assertEquals(0x5A, ram(0xC000), name);
	}

	@Test
	void runsCodeOfBankTwoThroughMapperProcess() throws Exception {
		// 64 KiB of HALT; LD A,2; LD (FFFE),A; JP 6000 puts bank 2 into slot 1, where its code at 2000 runs
		final int[] rom = new int[0x10000];
		// HALT everywhere else, so a jump to the wrong place stops instead of reaching a store.
		Arrays.fill(rom, 0x76);
		final int[] code = { 0x3E, 0x02, 0x32, 0xFE, 0xFF, 0xC3, 0x00, 0x60 };
		System.arraycopy(code, 0, rom, 0, code.length);
		// Bank 2 starts at 2 * 4000 = 8000, and 8000 + 2000 = A000. In slot 1 that offset is seen
		// at 4000 + 2000 = 6000.
		System.arraycopy(STORE_5A, 0, rom, 0xA000, STORE_5A.length);
		run("bank2.sms", rom, "-smscartridge", STUBS + "SegaMapper.java");
		assertTrue(Emulicious.cartridge instanceof StdioSMSCartridge);
	}

	@Test
	void readsPadThroughInputProcess() throws Exception {
		// IN A,(DC); LD (C001),A; LD A,DD; OUT (3F),A (TH of port A an output, low; TR an input); IN A,(DC); LD (C002),A
		run("pad.sms", z80Rom(4, 0xDB, 0xDC, 0x32, 0x01, 0xC0, 0x3E, 0xDD, 0xD3, 0x3F, 0xDB, 0xDC, 0x32, 0x02, 0xC0),
				"-smsinputa", STUBS + "MDPad.java up a");
		// TH high: Up held of Up Down Left Right B C; TH low: Up and A held of Up Down 0 0 A Start
		assertEquals(0xFE, ram(0xC001));
		// The bits are active low. FE clears only bit 0 (Up). E2 = 1110 0010 clears bit 0 (Up),
		// bits 2-3 (always 0) and bit 4 (A).
		assertEquals(0xE2, ram(0xC002));
	}

	@Test
	void passesByteOverGearToGear() throws Exception {
		final int[] rom = z80Rom(7, LINK);
		// NMI: PUSH AF; LD A,77; LD (C003),A; POP AF; RETN
		final int[] nmi = { 0xF5, 0x3E, 0x77, 0x32, 0x03, 0xC0, 0xF1, 0xED, 0x45 };
		// 0066 is the Z80's NMI entry.
		System.arraycopy(nmi, 0, rom, 0x66, nmi.length);
		run("link.gg", rom, "-geartogear", STUBS + "LinkPeer.java");
		assertEquals(0x42, ram(0xC001));
		assertEquals(0x3A, ram(0xC002));
		// The NMI comes some time after the byte is received, so it is waited for apart from the
		// reads.
		waitFor(() -> ram(0xC003) == 0x77);
		assertEquals(0x77, ram(0xC003));
	}

	@Test
	void reportsExitedGearToGearProcess() throws Exception {
		final PrintStream stderr = System.err;
		final ByteArrayOutputStream err = new ByteArrayOutputStream();
		// Auto-flush makes each line show in err as soon as it is printed. The old stream is put
		// back in finally so later tests print normally.
		System.setErr(new PrintStream(err, true));
		try {
			// a program that exits at once: the Game Gear is unlinked and the ROM goes on
			run("exit.gg", z80Rom(7, LINK), "-geartogear", "sh -c \"sleep 0.2; echo gone >&2; exit 3\"");
			waitFor(() -> err.toString().contains("GearToGearProcess exited with exit code 3."));
		} finally {
			System.setErr(stderr);
		}
		// The process's own stderr line must come before the exit report.
		assertTrue(err.toString().contains("gone\nGearToGearProcess exited with exit code 3."), err.toString());
	}

	@Test
	void mixesVinSamplesOfProcess() throws Exception {
		// a Game Boy ROM whose entry at 100 jumps to 150: LD A,5A; LD (C000),A; JR $
		final int[] rom = new int[0x8000];
		// The entry at 0100 is NOP; JP 0150.
		final int[] code = { 0x00, 0xC3, 0x50, 0x01 };
		System.arraycopy(code, 0, rom, 0x100, code.length);
		// EA is the Game Boy CPU's LD (nnnn),A, not the Z80's 32.
		final int[] store = { 0x3E, 0x5A, 0xEA, 0x00, 0xC0, 0x18, 0xFE };
		System.arraycopy(store, 0, rom, 0x150, store.length);
		run("vin.gb", rom, "-vincartridge", STUBS + "VinTone.java");
		final StdioVinGBCartridge vin = (StdioVinGBCartridge) Emulicious.cartridge;
		// Samples arrive only after the process has started, so this waits for them.
		waitFor(() -> vin.getSamples() > 0);
		assertTrue(vin.getSamples() > 0);
	}
}
