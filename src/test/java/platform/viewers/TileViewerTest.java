package platform.viewers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import components.cartridge.SMSCartridge;
import components.input.AbstractButtonInputProvider;
import components.input.SMSButtons;
import output.SMSDisplayWindow;
import output.SMSSoundOutput;
import platform.DisplayWindow;
import system.MasterSystem;

class TileViewerTest {

	/** Selects mode 4 and writes the first two rows of tile 1: row 0 in color 1, pixel 0 of row 1 in color 2. */
	private static final int[] PROGRAM = {
		0xF3,                                     // DI
		0x3E, 0x04, 0xD3, 0xBF, 0x3E, 0x80, 0xD3, 0xBF, // VDP register 0 = 04
		0x3E, 0x20, 0xD3, 0xBF, 0x3E, 0x40, 0xD3, 0xBF, // VRAM write address 0020
		0x3E, 0xFF, 0xD3, 0xBE,                   // row 0: bitplane 0 = FF
		0xAF, 0xD3, 0xBE, 0xD3, 0xBE, 0xD3, 0xBE, // bitplanes 1-3 = 00
		0xD3, 0xBE, 0x3E, 0x80, 0xD3, 0xBE,       // row 1: bitplane 0 = 00, bitplane 1 = 80
		0x18, 0xFE                                // JR $
	};

	@Test
	void rendererGivesThePixelsOfATileTheROMWrote() {
		// Tile 1 starts at VRAM 0020 because a tile is 8 rows of 4 bytes, which is 32 bytes.
		final int[] rom = new int[0x8000];
		System.arraycopy(PROGRAM, 0, rom, 0, PROGRAM.length);
		final SMSDisplayWindow display = new SMSDisplayWindow(new DisplayWindow(), 0, false);
		final MasterSystem sms = new MasterSystem(false, display, new SMSSoundOutput(null, 44100, 100, 1), 0, false);
		sms.setButtons(new SMSButtons(new AbstractButtonInputProvider() {
			@Override
			public boolean isButtonDown(int button) {
				return false;
			}
		}));
		sms.insertCartridge(new SMSCartridge(rom));
		// One frame is enough to run the whole program.
		sms.execute(sms.getCyclesPerFrame());

		TileViewer.setTilesetRenderer(display);
		// Pixels are numbered row by row; palette 2 is the first fixed palette (0 and 1 guess one).
		for (int x = 0; x < 8; x++) {
			// Row 0 has bitplane 0 = FF and the others 00, so each pixel has color 1.
			assertEquals(1, TileViewer.tilesetRenderer.getTilePixelColor(1, x, 2));
		}
		// Pixel 8 is row 1, pixel 0. Only bitplane 1 is set there, giving binary 10 = 2.
		assertEquals(2, TileViewer.tilesetRenderer.getTilePixelColor(1, 8, 2));
		// Pixel 9 has no plane set.
		assertEquals(0, TileViewer.tilesetRenderer.getTilePixelColor(1, 9, 2));
	}
}
