/*
 * Plays back Game Boy joypad input from a replay log. frameFinished() loads the next frame's
 * buttons from the log, and getKeyStates() builds the joypad register value from them. Once the
 * log runs out or a parse error occurs, done is set and every later call falls back to GBJoypad's
 * own behaviour.
 */
package replay;

import components.input.ButtonInputProvider;
import components.input.FrameInputDevice;
import components.input.GBJoypad;

public class GBReplayJoypad extends GBJoypad implements FrameInputDevice {
	
	private static final int P1_UP = 0;
	private static final int P1_DOWN = 1;
	private static final int P1_LEFT = 2;
	private static final int P1_RIGHT = 3;
	private static final int P1_START = 4;
	private static final int P1_SELECT = 5;
	private static final int P1_B = 6;
	private static final int P1_A = 7;
	private static final int P1_POWER = 8;
	private static final int NUM_BUTTONS = 9;
	
	/**
	 * Indexed by the P1_ constants; slot P1_POWER is never read by getKeyStates.
	 */
	private final boolean[] buttons = new boolean[NUM_BUTTONS];
	private final GBInputLog inputLog;
	private final ParseExceptionHandler parseExceptionHandler;
	private boolean done;
	
	public GBReplayJoypad(final GBInputLog inputLog, final ButtonInputProvider provider,
			final int joypadNumber, final ParseExceptionHandler parseExceptionHandler) {
		super(provider, joypadNumber);
		this.inputLog = inputLog;
		this.parseExceptionHandler = parseExceptionHandler;
	}
	
	@Override
	public int getKeyStates(final int oldStates, final int rSelect, final int keysDownDuration) {
		if (done) {
			return super.getKeyStates(oldStates, rSelect, keysDownDuration);
		} else {
			// Bits 6-7 and the low nibble start at 1, meaning released, while bits 4-5 keep the
			// select lines from rSelect. With rSelect 0x10 and A and Start held, 0xDF has bit 5
			// clear, so bits 0 and 3 are cleared, giving 0xD6.
			int result = rSelect | 0xCF;
			if ((result & 0x20) == 0) { // P15 select
				if (buttons[P1_A]) {
					result &= ~0x1;
				}
				if (buttons[P1_B]) {
					result &= ~0x2;
				}
				if (buttons[P1_SELECT]) {
					result &= ~0x4;
				}
				if (buttons[P1_START]) {
					result &= ~0x8;
				}
			}
			if ((result & 0x10) == 0) { // P14 select
				if (buttons[P1_RIGHT]) {
					result &= ~0x1;
				}
				if (buttons[P1_LEFT]) {
					result &= ~0x2;
				}
				if (buttons[P1_UP]) {
					result &= ~0x4;
				}
				if (buttons[P1_DOWN]) {
					result &= ~0x8;
				}
			}
			
			return result;
		}
	}
	
	@Override
	public int readData(final int port) {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public void frameFinished() {
		// A parse error stops playback for good; the handler is called only once.
		if (!done) {
			if (inputLog.hasNext()) {
				try {
					inputLog.getNextInput(buttons);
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
