/*
 * Turns each input line of a Bk2 replay into Game Boy button states, reading the lines through a
 * Bk2InputLogIterator.
 */
package replay;

import java.io.IOException;

public class Bk2GBInputLog implements GBInputLog {
	
	private final Bk2InputLogIterator it;
	
	public Bk2GBInputLog(final Bk2ReplayData data) throws IOException {
		it = new Bk2InputLogIterator(data);
	}
	
	@Override
	public boolean hasNext() {
		return it.hasNext();
	}
	
	@Override
	public void getNextInput(final boolean[] buttons) throws ParseException {
		final String s = it.next();
		int inputIndex = 0;
		
		for (int i = 0; i < s.length(); i++) {
			final char c = s.charAt(i);
			
			if (c == '|') {
				continue;
			}
			// Throws once a line has more non-'|' characters than the array has slots.
			if (inputIndex >= buttons.length) {
				throw new ParseException("Too many inputs in line: " + it.getLineNumber());
			}
			// Any character other than '.' counts as pressed, so "|U.|" gives true, false; slots
			// past the line's last character keep their earlier values.
			buttons[inputIndex++] = c != '.';
		}
	}
}
