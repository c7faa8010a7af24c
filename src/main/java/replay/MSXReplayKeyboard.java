/*
 * Replays an MSX keyboard from an input log. frameFinished() loads the next frame's 11 matrix
 * rows, and readData() reports the row picked by getSelectedLine(). After the log ends or fails to
 * parse, done stays set and reads fall through to MSXKeyboard.
 */
package replay;

import components.input.FrameInputDevice;
import components.input.KeyInputProvider;

import msx.MSXKeyboard;

/**
 * Replays recorded keyboard input.
 * 
 */
public class MSXReplayKeyboard extends MSXKeyboard implements FrameInputDevice {
	
	private final int[] matrix = new int[11];
	private final MSXInputLog inputLog;
	private final ParseExceptionHandler parseExceptionHandler;
	private boolean done;
	
	public MSXReplayKeyboard(final MSXInputLog inputLog, final KeyInputProvider provider,
			final ParseExceptionHandler parseExceptionHandler) {
		super(provider);
		this.inputLog = inputLog;
		this.parseExceptionHandler = parseExceptionHandler;
	}
	
	@Override
	public int readData(final int port) {
		if (done) {
			return super.readData(port);
		} else {
			final int line = getSelectedLine();
			if (line >= matrix.length) {
				// Rows past the eleventh read as 0xFF, with no key down.
				return 0xff;
			} else {
				// Log bytes mark pressed keys with 1 bits, so the row is inverted: 0x01 reads back
				// as 0xFE.
				return (matrix[line] ^ 0xff) & 0xff;
			}
		}
	}
	
	@Override
	public void frameFinished() {
		if (!done) {
			if (inputLog.hasNext()) {
				try {
					inputLog.getNextInput(matrix);
				} catch (final ParseException e) {
					parseExceptionHandler.handleParseException(e);
					done = true;
				}
			} else {
				done = true;
			}
		}
	}
}
