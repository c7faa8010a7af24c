package platform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import components.input.AbstractButtonInputProvider;
import system.EmulatableSystem;

class ToolsTest {

	/** Increments C000 and C001 forever. */
	private static final int[] PROGRAM = {
		0xF3, 0x31, 0xF0, 0xDF, // DI; LD SP,DFF0
		0x21, 0x00, 0xC0,       // LD HL,C000
		0x34, 0x2C, 0x34, 0x2D, // loop: INC (HL); INC L; INC (HL); DEC L
		0x18, 0xFA              // JR loop
	};

	/** Waits until the byte at address differs from value and returns the new byte. */
	private static int waitForChange(MemoryEditorModel model, int address, int value) throws InterruptedException {
		// Waits up to 200 * 10 ms = 2 s before the assertion fails.
		for (int i = 0; i < 200 && model.getByte(address) == value; i++) {
			Thread.sleep(10);
		}
		assertNotEquals(value, model.getByte(address));
		return model.getByte(address);
	}

	@Test
	void memoryEditorModelAndFreezerWorkOnTheRunningSystem(@TempDir File dir) throws IOException, InterruptedException {
		final File file = new File(dir, "test.sms");
		try (OutputStream out = new FileOutputStream(file)) {
			final byte[] rom = new byte[0x8000];
			for (int i = 0; i < PROGRAM.length; i++) {
				rom[i] = (byte) PROGRAM[i];
			}
			out.write(rom);
		}
		// No BIOS runs first; the ROM's own code at 0 runs.
		Emulicious.properties.setProperty("MasterSystemBIOS", "NO_BIOS");
		Emulicious.properties.setProperty("fmEnabled", "true");
		Emulicious.displayWindow = new DisplayWindow();
		// Arrays.fill puts the same provider into every slot.
		java.util.Arrays.fill(Emulicious.smsButtonInputProviders, new AbstractButtonInputProvider() {
			@Override
			public boolean isButtonDown(int button) {
				return false;
			}
		});
		Emulicious.loadFile(file);
		try {
			final MemoryEditorModel model = Emulicious.memoryEditorModel;
			// Waits until the ROM is running before anything is edited.
			waitForChange(model, 0xC001, model.getByte(0xC001));
			model.setByte(0xC010, 0x5A);
			// C010 is index 10 of getRAM, so that array starts at C000.
			assertEquals(0x5A, model.getRAM()[0x10]);

			// The additional views carry the system's location names; the PSG view edits tones by nibble.
			final EmulatableSystem system = Emulicious.getEmulatedSystem();
			final MemoryEditorModel.MemoryModel[] models = model.getAdditionalMemoryModels();
			assertEquals(system.getNumberOfAdditionalMemoryLocations(), models.length);
			for (int i = 0; i < models.length; i++) {
				assertEquals(system.getAdditionalMemoryLocationName(i), models[i].getName());
			}
			models[1].writeByte(3, 0x5);
			models[1].writeByte(4, 0x2A);
			assertEquals(0x5, models[1].readByte(3));
			assertEquals(0x2A, models[1].readByte(4));

			// "Freeze Value" on C000 stops the ROM's writes there but not at C001; "Unfreeze" lets them through.
			new FreezeRAMListener((SystemMemoryEditorModel) model, 0, 0, false).actionPerformed(null);
			// Gives the freeze time to take effect before the frozen value is read.
			Thread.sleep(50);
			final int frozen = model.getByte(0xC000);
			waitForChange(model, 0xC001, model.getByte(0xC001));
			assertEquals(frozen, model.getByte(0xC000));
			new FreezeRAMListener((SystemMemoryEditorModel) model, 0, 0, true).actionPerformed(null);
			// C000 changing again shows that the writes go through after Unfreeze.
			waitForChange(model, 0xC000, frozen);
		} finally {
			Emulicious.unloadROM();
		}
	}
}
