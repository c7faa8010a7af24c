/*
 * Builds a Game Boy Color from a 32 KiB ROM and checks two color-only parts: palette bytes come
 * back when a saved state is restored, and RAM values are read from the bank the program selected.
 */
package system;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import components.cartridge.GBCartridge;
import components.input.AbstractButtonInputProvider;
import network.Network;
import output.GBDisplayWindow;
import output.GBSoundOutput;
import platform.DisplayWindow;

class GameBoyColorTest {

	/** A color cartridge that jumps from 0000 to the program at 0150. */
	private static GameBoyColor createGameBoyColor(int [] program) {
		int [] rom = new int[0x8000];
		rom[0x00] = 0xC3;
		rom[0x01] = 0x50;
		rom[0x02] = 0x01;
		rom[0x143] = 0x80;
		System.arraycopy(program, 0, rom, 0x150, program.length);
		// Each header byte of 0134-014C is subtracted plus one; with only 0143 = 0x80 set, -25 -
		// 0x80 = -153, kept as 0x67.
		int checksum = 0;
		for (int i=0x134; i<0x14D; i++)
			checksum = checksum - rom[i] - 1;
		rom[0x14D] = checksum & 0xFF;
		GameBoyColor gbc = new GameBoyColor(new GBDisplayWindow(new DisplayWindow()), new AbstractButtonInputProvider() {
			@Override
			public boolean isButtonDown(int buttonIndex) {
				return false;
			}
		}, new GBSoundOutput(null, 44100, 100), new Network());
		gbc.insertCartridge(new GBCartridge(rom));
		return gbc;
	}

	@Test
	void restoredStateRestoresColorPalettes() {
		GameBoyColor gbc = createGameBoyColor(new int[] { 0x18, 0xFE }); // JR $
		gbc.setPaletteByte(0x02, 0x12);
		EmulatableSystem.State saved = gbc.getState().clone();
		gbc.setPaletteByte(0x02, 0x34);
		gbc.setState(saved, false);
		assertEquals(0x12, gbc.getPaletteByte(0x02));
	}

	@Test
	void ramValueReadsSelectedBank() {
		// LD A,2; LDH (70),A; LD A,5A; LD (D123),A; JR $
		GameBoyColor gbc = createGameBoyColor(new int[] {
				0x3E, 0x02, 0xE0, 0x70, 0x3E, 0x5A, 0xEA, 0x23, 0xD1, 0x18, 0xFE });
		// 70224 cycles are one frame, long enough for the short program to reach its JR $ loop.
		gbc.execute(70224);
		// Index 0x2123 is bank 2 at 0x2000 plus the offset 0x123 of D123 within D000-DFFF.
		assertEquals(0x5A, gbc.getRAMvalue(0x2123));
	}
}
