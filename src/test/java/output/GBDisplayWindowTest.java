package output;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import components.cartridge.GBCartridge;
import components.input.AbstractButtonInputProvider;
import network.Network;
import platform.DisplayWindow;
import system.GameBoy;

class GBDisplayWindowTest {

	/** Turns the LCD off, fills tile 1 with color 3, puts it at map entry 0 and turns the LCD on. */
	private static final int [] PROGRAM = {
		0x3E, 0x00, 0xE0, 0x40,             // LD A,0; LDH (40),A
		0x21, 0x10, 0x80,                   // LD HL,8010
		0x3E, 0xFF, 0x06, 0x10,             // LD A,FF; LD B,16
		0x22, 0x05, 0x20, 0xFC,             // loop: LD (HL+),A; DEC B; JR NZ,loop
		0x3E, 0x01, 0xEA, 0x00, 0x98,       // LD A,1; LD (9800),A
		0x3E, 0xE4, 0xE0, 0x47,             // LD A,E4; LDH (47),A
		0x3E, 0x91, 0xE0, 0x40,             // LD A,91; LDH (40),A
		0x18, 0xFE                          // JR $
	};

	@Test
	void drawsTileFromVRAMIntoFrame() {
		int [] rom = new int[0x8000];
		// Entry point at $100: NOP, then JP $0150 to the program.
		rom[0x100] = 0x00;
		rom[0x101] = 0xC3;
		rom[0x102] = 0x50;
		rom[0x103] = 0x01;
		System.arraycopy(PROGRAM, 0, rom, 0x150, PROGRAM.length);
		// Header checksum: x = x - byte - 1 over $134-$14C. With all 25 bytes zero, this stores
		// -25 & $FF = $E7 at $14D.
		int checksum = 0;
		for (int i=0x134; i<0x14D; i++)
			checksum = checksum - rom[i] - 1;
		rom[0x14D] = checksum & 0xFF;

		DisplayWindow displayWindow = new DisplayWindow();
		GameBoy gb = new GameBoy(new GBDisplayWindow(displayWindow), new AbstractButtonInputProvider() {
			@Override
			public boolean isButtonDown(int buttonIndex) {
				return false;
			}
		}, new GBSoundOutput(null, 44100, 100), new Network());
		gb.insertCartridge(new GBCartridge(rom));
		// 70224 cycles is one frame. Three frames give the LCD time to switch on and draw.
		gb.execute(70224 * 3);

		// Map entry 0 covers the top-left 8x8 pixels. Color 3 maps to black under palette $E4, and
		// the tiles around it stay white.
		for (int y=0; y<8; y++) {
			for (int x=0; x<8; x++)
				assertEquals(DisplayWindow.COLOR_BLACK, displayWindow.getColorDirect(x, y));
			assertEquals(DisplayWindow.COLOR_WHITE, displayWindow.getColorDirect(8, y));
		}
		assertEquals(DisplayWindow.COLOR_WHITE, displayWindow.getColorDirect(0, 8));
	}
}
