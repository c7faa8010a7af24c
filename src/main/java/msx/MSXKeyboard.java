/*
 * Reports the host keyboard as an MSX key matrix: setSelectedLine picks a row, and readData
 * returns that row with a 0 bit for each pressed key. Each table entry is a host key code checked
 * with the input provider. Some host keys are also turned into MSX key combinations, adding SHIFT
 * or ALT alongside the matching base key.
 */
package msx;

import components.input.InputDevice;
import components.input.KeyInputProvider;

import java.awt.event.KeyEvent;

public class MSXKeyboard implements InputDevice {
	private static final int MATRIX[][] = {
		// bit 7 first
			{ 0x37, 0x36, 0x35, 0x34, 0x33, 0x32, 0x31, 0x30 },
			{ 0x3B, 0x5D, 0x5B, 0x5C, 0x3D, 0x2D, 0x39, 0x38 },
			{ 0x42, 0x41, 0x0202, 0x2F, 0x2E, 0x2C, 0xC0, 0xDE },
			{ 0x4A, 0x49, 0x48, 0x47, 0x46, 0x45, 0x44, 0x43 },
			{ 0x52, 0x51, 0x50, 0x4F, 0x4E, 0x4D, 0x4C, 0x4B },
			{ 0x5A, 0x59, 0x58, 0x57, 0x56, 0x55, 0x54, 0x53 },
			{ 0x72, 0x71, 0x70, 0xFF7E, 0x14, 0x12, 0x11, 0x10 },
			{ 0x0A, 0x7A, 0x08, 0x7B, 0x09, 0x1B, 0x74, 0x73 },
			{ 0x27, 0x28, 0x26, 0x25, 0x7F, 0x9B, 0x24, 0x20 },
			{ 0x64, 0x63, 0x62, 0x61, 0x60, 0x6F, 0x6B, 0x6A },
			{ 0x6E, 0x6C, 0x6D, 0x69, 0x68, 0x67, 0x66, 0x65 } };

	private int line;
	private final KeyInputProvider inputProvider;

	public MSXKeyboard(KeyInputProvider inputProvider) {
		this.inputProvider = inputProvider;
	}

	public void setSelectedLine(int data) {
		line = data;
	}

	protected int getSelectedLine() {
		return line;
	}

	private boolean shouldPressShift() {
		// + is a shifted key on the MSX
		if (inputProvider.isKeyDown(KeyEvent.VK_PLUS))
			return true;
		// < and > are shifted keys on the MSX
		if (inputProvider.isKeyDown(KeyEvent.VK_LESS) || inputProvider.isKeyDown(KeyEvent.VK_GREATER))
			return true;
		// F6-F10 are SHIFT + F1-F5
		for (int fk = 0; fk < 5; fk++) {
			if (inputProvider.isKeyDown(KeyEvent.VK_F6 + fk))
				return true;
		}
		return false;
	}

	private boolean shouldPressAlt() {
		if (inputProvider.isKeyDown(KeyEvent.VK_PAGE_UP) || inputProvider.isKeyDown(KeyEvent.VK_PAGE_DOWN))
			return true;
		return false;
	}

	@Override
	public int readData(int cycles) {
		// Rows past the table read as no keys pressed.
		if (line >= MATRIX.length)
			return 0xff;
		int r = 0;
		for (int keyColumn : MATRIX[line]) {
			// Shifting before each entry puts the first entry in bit 7; if only the last entry's
			// key is down, the row reads 0xFE.
			r <<= 1;
			// Host keys that stand for a combination of MSX keys
			if ((keyColumn >= 0x0070 && keyColumn <= 0x0074 && inputProvider.isKeyDown(keyColumn + 5))
					|| (keyColumn == KeyEvent.VK_DOWN && inputProvider.isKeyDown(KeyEvent.VK_PAGE_DOWN)
						&& !inputProvider.isKeyDown(KeyEvent.VK_ALT))
					|| (keyColumn == KeyEvent.VK_UP && inputProvider.isKeyDown(KeyEvent.VK_PAGE_UP)
						&& !inputProvider.isKeyDown(KeyEvent.VK_ALT))
					|| keyColumn == KeyEvent.VK_EQUALS && inputProvider.isKeyDown(KeyEvent.VK_PLUS)
					|| keyColumn == KeyEvent.VK_PERIOD && inputProvider.isKeyDown(KeyEvent.VK_GREATER)
					|| keyColumn == KeyEvent.VK_COMMA && inputProvider.isKeyDown(KeyEvent.VK_LESS)
					|| keyColumn == KeyEvent.VK_SEPARATOR && inputProvider.isKeyDown(0x010A)) {
				// A composite match leaves the bit clear, marking the key pressed: an entry in
				// 0x70-0x74 also counts when the code five higher is down, and PAGE UP or PAGE
				// DOWN without host ALT press the matching arrow.
				r |= 0x00;
			} else {
				// The SHIFT and ALT entries also read as pressed when the helper methods detect a
				// host key that needs them.
				if (!inputProvider.isKeyDown(keyColumn)
						&& !(keyColumn == KeyEvent.VK_SHIFT && shouldPressShift())
						&& !(keyColumn == KeyEvent.VK_ALT && shouldPressAlt())) {
					r |= 0x01;
				}
			}
		}
		return r;
	}
}
