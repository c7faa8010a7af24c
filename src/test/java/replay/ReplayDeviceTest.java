package replay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JPanel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import platform.KeyboardInput;

/** The replay devices read one log line per frame; a malformed line goes to the handler and live input takes over. */
class ReplayDeviceTest {

	@TempDir
	File dir;

	private Bk2ReplayData bk2(String inputLog) throws IOException {
		// Naming the file by the log's hash keeps the Game Boy and MSX logs of one test in
		// separate files.
		final File file = new File(dir, inputLog.hashCode() + ".bk2");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
			zip.putNextEntry(new ZipEntry("Input Log.txt"));
			zip.write(inputLog.getBytes("UTF-8"));
		}
		return new Bk2ReplayData(file);
	}

	@Test
	void malformedLineReachesHandler() throws Exception {
		final List<ParseException> errors = new ArrayList<ParseException>();
		final KeyboardInput keyboard = new KeyboardInput(new JPanel());

		// Game Boy: A pressed on the first input line (file line 3), ten buttons on the next.
		final GBReplayJoypad joypad = new GBReplayJoypad(bk2("[Input]\nLogKey:#P1 Up|...|\n|.......A.|\n|.......A..|\n|.........|\n")
				.getGBInputLog(), keyboard, 0, errors::add);
		joypad.frameFinished();
		assertEquals(0xDE, joypad.getKeyStates(0x10));
		joypad.frameFinished();
		joypad.frameFinished();
		assertEquals(1, errors.size());
		assertEquals("Too many inputs in line: 4", errors.get(0).getMessage());
		// After the malformed line live keyboard input takes over, and with no key down bit 0 is
		// high again.
		assertEquals(0xDF, joypad.getKeyStates(0x10));

		// MSX: row 0 has key bit 0 down, then a line with a character that is no hex digit.
		final MSXReplayKeyboard msxKeyboard = new MSXReplayKeyboard(bk2("[Input]\n|01|\n|0G|\n").getMSXInputLog(), keyboard, errors::add);
		msxKeyboard.frameFinished();
		// Row value 01 comes back inverted as 0xFE, since a down key reads as 0.
		assertEquals(0xFE, msxKeyboard.readData(0));
		msxKeyboard.frameFinished();
		// Both devices report into the same list, so the MSX error is the second entry.
		assertEquals(2, errors.size());
		assertTrue(errors.get(1).getMessage().startsWith("Illegal character encountered in line 3"), errors.get(1).getMessage());
		assertEquals(0xFF, msxKeyboard.readData(0));
	}
}
