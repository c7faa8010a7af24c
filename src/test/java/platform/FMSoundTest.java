package platform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** FM sound of the Master System's FM unit and the MSX's FM-PAC, as the recorder sees it (needs a display: xvfb-run). */
class FMSoundTest {

	/** Violin at full volume keyed at block 4, F-number 1AC (about 650 Hz) through the OPLL ports; then 5A at C000; JR $. */
	private static int[] melody(int addressPort, int dataPort) {
		// Register and value pairs: even entries go to the address port, odd ones to the data
		// port.
		final int[] writes = { 0x30, 0x10, 0x10, 0xAC, 0x20, 0x19 };
		// Each write is LD A,n; OUT (n),A, four bytes, and the tail takes 7, so 6 × 4 + 7 = 31.
		final int[] code = new int[writes.length * 4 + 7];
		for (int i = 0; i < writes.length; i++) {
			final int[] out = { 0x3E, writes[i], 0xD3, (i & 1) == 0 ? addressPort : dataPort };
			System.arraycopy(out, 0, code, i * 4, 4);
		}
		// The tail stores 5A at C000 and loops, which is the signal recordFM waits for.
		System.arraycopy(new int[] { 0x3E, 0x5A, 0x32, 0x00, 0xC0, 0x18, 0xFE }, 0, code, writes.length * 4, 7);
		return code;
	}

	@TempDir
	static File dir;

	@BeforeAll
	static void start() throws Exception {
		Emulicious.main(new String[0]);
		final long end = System.currentTimeMillis() + 10000;
		while (!Emulicious.isReady() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		// Recordings land in the class's temporary folder.
		Emulicious.properties.setProperty("SoundRecordingsDir", dir.getPath());
	}

	/** Runs the ROM until it has stored 5A at C000, records only the FM channel (the fifth) and returns its loudest sample. */
	private static int recordFM(String name, int[] image, int offset, int[] code) throws Exception {
		// Writes the code into the caller's image array before saving it.
		System.arraycopy(code, 0, image, offset, code.length);
		final File file = new File(dir, name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			for (int b : image) {
				out.write(b);
			}
		}
		SwingUtilities.invokeAndWait(() -> Emulicious.openFile(file, true, false));
		final long end = System.currentTimeMillis() + 10000;
		int value = -1;
		while (value != 0x5A) {
			assertTrue(System.currentTimeMillis() < end, name + " did not run");
			Thread.sleep(20);
			try {
				value = Emulicious.system.getByte(0xC000, 0);
			} catch (RuntimeException e) {
				// the runner thread may be switching the MSX slots while this thread reads
			}
		}
		assertEquals("FM Chip", Emulicious.sound.getChannelNames()[4]);
		// Only the last of the six flags is on. The file read below is name_ch5.wav.
		Emulicious.properties.setProperty(Emulicious.getSoundRecorderProperty(), "false,false,false,false,false,true");
		SwingUtilities.invokeAndWait(() -> Emulicious.setRecording(true));
		Thread.sleep(500);
		SwingUtilities.invokeAndWait(() -> Emulicious.setRecording(false));
		final AudioInputStream in = AudioSystem.getAudioInputStream(new File(dir, name + "_ch5.wav"));
		final byte[] samples = in.readAllBytes();
		in.close();
		int loudest = 0;
		// Samples are 16-bit little-endian: the low byte is masked and the high byte
		// sign-extended. Bytes 18 FC give -1000, which counts as 1000.
		for (int i = 0; i + 1 < samples.length; i += 2) {
			loudest = Math.max(loudest, Math.abs((short) ((samples[i] & 0xFF) | samples[i + 1] << 8)));
		}
		// More than 10000 bytes means more than 5000 samples.
		assertTrue(samples.length > 10000, name + ": " + samples.length + " bytes");
		return loudest;
	}

	/** Clicks Sound > FM Sound Unit, once more if its check mark was on already (another test sets the property too). */
	private static void switchOnFMUnit() throws Exception {
		Emulicious.properties.setProperty("fmEnabled", "false");
		// At most two clicks: if the item was already checked, the first click turns the unit off
		// and the second turns it on again.
		for (int n = 0; n < 2 && !"true".equals(Emulicious.properties.getProperty("fmEnabled")); n++) {
			SwingUtilities.invokeAndWait(() -> {
				final JMenuBar bar = Emulicious.window.getJMenuBar();
				for (int i = 0; i < bar.getMenuCount(); i++) {
					for (Component c : bar.getMenu(i).getMenuComponents()) {
						if (c instanceof JMenuItem && ((JMenuItem) c).getText().startsWith("FM Sound Unit")) {
							((JMenuItem) c).doClick(0);
						}
					}
				}
			});
		}
		assertEquals("true", Emulicious.properties.getProperty("fmEnabled"));
	}

	@Test
	void masterSystemFMUnitFromTheSoundMenu() throws Exception {
		Emulicious.properties.setProperty("MasterSystemBIOS", "NO_BIOS");
		switchOnFMUnit();
		// port F2 switches the FM unit's output on
		final int[] enable = { 0x3E, 0x01, 0xD3, 0xF2 };
		final int[] code = melody(0xF0, 0xF1);
		final int[] program = new int[enable.length + code.length];
		System.arraycopy(enable, 0, program, 0, enable.length);
		System.arraycopy(code, 0, program, enable.length, code.length);
		// The program goes at offset 0 of a 32 KiB image.
		final int loudest = recordFM("fm.sms", new int[0x8000], 0, program);
		assertTrue(loudest > 1000, "loudest " + loudest);
	}

	/** The FM-PAC sits in slot 3 of the MSX2, which C-BIOS starts from <home>/MSX. */
	@Test
	void msx2FMPACOfCBIOS() throws Exception {
		final File cbios = new File("/usr/share/cbios");
		final File msxDir = new File(Emulicious.getHomeDirectory(), "MSX");
		msxDir.mkdirs();
		// The main and logo ROMs are joined into one file, which is replaced on each run.
		try (FileOutputStream out = new FileOutputStream(new File(msxDir, "cbios_msx2.rom"))) {
			out.write(Files.readAllBytes(new File(cbios, "cbios_main_msx2.rom").toPath()));
			out.write(Files.readAllBytes(new File(cbios, "cbios_logo_msx2.rom").toPath()));
		}
		Files.copy(new File(cbios, "cbios_sub.rom").toPath(), new File(msxDir, "cbios_sub.rom").toPath(), StandardCopyOption.REPLACE_EXISTING);
		Emulicious.properties.setProperty("MSXFMPACROM", new File(cbios, "cbios_music.rom").getPath());
		// a 16 KiB cartridge at 4000: "AB" and the start address 4010
		final int[] rom = new int[0x4000];
		rom[0] = 'A';
		rom[1] = 'B';
		rom[2] = 0x10;
		rom[3] = 0x40;
		// The FM-PAC is written through ports 7C and 7D. The melody starts at 4010, offset 10 of
		// the cartridge.
		final int loudest = recordFM("fm.mx2", rom, 0x10, melody(0x7C, 0x7D));
		assertTrue(loudest > 1000, "loudest " + loudest);
	}
}
