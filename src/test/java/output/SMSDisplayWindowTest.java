/*
 * Checks that SMSDisplayWindow draws a sprite pattern in mode 2 using the color of the sprite
 * whose attributes point at that pattern. The TMS9918A VRAM is filled by hand. One tile is then
 * rendered into a ViewerWindow that keeps only the first eight pixels, cursor positions 0 to 7,
 * and the leftmost of them must match TMS color 15.
 */
package output;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import components.video.TMS9918A;
import platform.DisplayWindow;
import platform.viewers.ViewerWindow;

class SMSDisplayWindowTest {

	@Test
	void singleSpriteTileInMode2ShowsItsPatternInTheColorOfTheSpriteUsingIt() {
		TMS9918A vdp = new TMS9918A(TMS9918A.SCANLINES_NTSC);
		vdp.reset();
		// Sprite attributes at 0, sprite patterns at 0x800.
		vdp.setReg(6, 1);
		int [] vram = vdp.getVRAM();
		vram[3] = 4;                 // sprite 0: pattern 0, color 4
		vram[6] = 5;                 // sprite 1: pattern 5, color 15
		vram[7] = 15;
		vram[0x800 + 5 * 8] = 0x80;  // pattern 5, row 0: leftmost pixel set
		SMSDisplayWindow window = new SMSDisplayWindow(new DisplayWindow(), 0, false);
		window.setVDP(vdp);
		window.setMode(2);
		int [] row = new int[8];
		// Tile number 768 + 5 selects pattern 5 from the tiles above 768. Sprite 0 uses pattern 0
		// with color 4, so color 15 can only come from sprite 1.
		window.renderTile(new ViewerWindow() {
			private int cursor;
			public int getBackgroundRGB() {
				return 0;
			}
			public void setCursor(int x, int y) {
				cursor = x + y * 8;
			}
			public void setNextColor(int color) {
				if (cursor < 8)
					row[cursor] = color;
				cursor++;
			}
		}, 768 + 5, 0, false, false);
		assertEquals(window.getTmsColor(15), row[0]);
	}
}
