/*
 * Decodes each input line of a Bk2 replay into MSX keyboard-matrix bytes, two characters per byte,
 * skipping '|'. ".." gives 0 and two hex digits give their value, so "|1F..|" yields 31 and 0. Any
 * format error closes the iterator's reader and is thrown as a ParseException.
 */
package replay;

import java.io.IOException;

public class Bk2MSXInputLog implements MSXInputLog {
	
	private final Bk2InputLogIterator it;
	
	public Bk2MSXInputLog(final Bk2ReplayData data) throws IOException {
		it = new Bk2InputLogIterator(data);
	}
	
	@Override
	public void getNextInput(final int[] inputs) throws ParseException {
		final String s = it.next();
		final int lineNumber = it.getLineNumber();
		
		try {
			int inputIndex = 0;
			
			for (int i = 0; i < s.length(); i++) {
				final char c = s.charAt(i);
				if (c == '|') {
					continue;
				}
				try {
					// Moves to the second character of the pair; the loop's own increment then
					// steps past it, so the column in messages is the 0-based index of that second
					// character.
					i++;
					final boolean dot = c == '.';
					if (dot) {
						if (i >= s.length()) {
							throw new ParseException("Second dot is missing in line " + lineNumber
									+ ", column " + i);
						}
						final char cc = s.charAt(i);
						if (cc != '.') {
							throw new ParseException("Illegal character encountered in line "
									+ lineNumber + ", column " + i + ": '" + cc
									+ "' but '.' expected.");
						}
					} else {
						if (i >= s.length()) {
							throw new ParseException(
									"Second digit of hex number is missing in line " + lineNumber
											+ ", column " + i);
						}
					}
					// The conditional binds loosest, so a non-dot pair is (high << 4) | low: "1F"
					// gives 16 | 15 = 31.
					inputs[inputIndex++] = dot ? 0 : parseHexDigit(c) << 4
							| parseHexDigit(s.charAt(i));
					
				} catch (final NumberFormatException e) {
					throw new ParseException("Illegal character encountered in line " + lineNumber
							+ ", column " + i + ": '" + c + "' but hex digit expected.");
				}
			}
		} catch (final ParseException e) {
			it.close();
			throw e;
		}
	}
	
	/**
	 * Accepts upper- and lower-case hex digits alike.
	 */
	private static int parseHexDigit(final char c) {
		if (c >= 'A' && c <= 'F') {
			return c - 'A' + 10;
		}
		if (c >= 'a' && c <= 'f') {
			return c - 'a' + 10;
		}
		if (c >= '0' && c <= '9') {
			return c - '0';
		}
		throw new NumberFormatException();
	}
	
	@Override
	public boolean hasNext() {
		return it.hasNext();
	}
}
