/*
 * Runs a Game Boy until RST 08 has called into a JR $ loop and checks that the return address is
 * found on a stack placed in work RAM.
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

class GameBoyTest {

	@Test
	void returnAddressFoundWithStackInWRAM() {
		// 0000: JP 0150; 0008: JR $; 0150: LD SP,DFF0; RST 08
		int [] rom = new int[0x8000];
		rom[0x00] = 0xC3;
		rom[0x01] = 0x50;
		rom[0x02] = 0x01;
		rom[0x08] = 0x18;
		rom[0x09] = 0xFE;
		System.arraycopy(new int[] { 0x31, 0xF0, 0xDF, 0xCF }, 0, rom, 0x150, 4);
		// With the header all zero this gives -25, stored as 0xE7.
		int checksum = 0;
		for (int i=0x134; i<0x14D; i++)
			checksum = checksum - rom[i] - 1;
		rom[0x14D] = checksum & 0xFF;
		GameBoy gb = new GameBoy(new GBDisplayWindow(new DisplayWindow()), new AbstractButtonInputProvider() {
			@Override
			public boolean isButtonDown(int buttonIndex) {
				return false;
			}
		}, new GBSoundOutput(null, 44100, 100), new Network());
		gb.insertCartridge(new GBCartridge(rom));
		gb.execute(70224);
		// RST 08 at 0153 pushes 0154, the next instruction, at DFEE, just below SP = DFF0.
		assertEquals(0x154, gb.getReturnAddress());
	}
}
