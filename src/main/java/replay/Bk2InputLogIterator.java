/*
 * Reads the replay's "Input Log.txt" entry as UTF-8 and yields only the lines that start with '|',
 * always holding the next one ahead in line. The constructor and next() each read forward past
 * non-input lines to the following input line. When none is left, next() closes the reader and the
 * whole Bk2ReplayData, so hasNext() turns false from then on.
 */
package replay;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Iterator;
import java.util.NoSuchElementException;

public class Bk2InputLogIterator implements Iterator<String> {
	private final Bk2ReplayData replayData;
	private final Reader reader;
	/**
	 * Reused by every readLine call, which clears it first.
	 */
	private final StringBuffer sb = new StringBuffer();
	/**
	 * Set after a '\r' so that a following '\n' is swallowed, making "\r\n" a single break.
	 */
	private boolean skipLF;
	private String line;
	private int lineNumber; // line number of the current line
	/**
	 * 1-based number of the line held in line, counted as each line is read.
	 */
	private int nextLineNumber; // line number of the next line
	
	public Bk2InputLogIterator(final Bk2ReplayData replayData) throws IOException {
		this.replayData = replayData;
		this.reader = new InputStreamReader(replayData.getInputLog(), "UTF-8");
		
		// Skip over lines that are not input. Input lines start with the '|' character.
		int nextLine = 1;
		String s = readLine();
		while (s != null && (s.isEmpty() || s.charAt(0) != '|')) {
			s = readLine();
			nextLine++;
		}
		if (s == null) {
			reader.close();
		}
		this.line = s;
		// After skipping k non-input lines, this is k + 1, the number of the first input line.
		this.nextLineNumber = nextLine;
	}
	
	private String readLine() throws IOException {
		sb.setLength(0);
		int c = reader.read();
		while (c >= 0) {
			final char cc = (char) (c & 0xFFFF);
			if (cc == '\n' || cc == '\r') {
				if (cc == '\n' && skipLF) {
					skipLF = false;
				} else {
					// Line break detected.
					if (cc == '\r') {
						skipLF = true;
					}
					break;
				}
			} else {
				sb.append(cc);
			}
			c = reader.read();
		}
		// Reaching the end of the stream returns null even if characters were gathered, so text
		// after the last line break is never returned.
		return c < 0 ? null : sb.toString();
	}
	
	@Override
	public boolean hasNext() {
		return !replayData.isClosed() && line != null;
	}
	
	@Override
	public String next() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		final String retval = line;
		try {
			// The returned line becomes the current one, so getLineNumber reports it to parse
			// errors.
			this.lineNumber = nextLineNumber;
			do {
				this.line = readLine();
				this.nextLineNumber++;
			} while (line != null && (line.isEmpty() || line.charAt(0) != '|'));
			if (this.line == null) {
				reader.close();
				replayData.close();
			}
		} catch (final IOException e) {
			// A read failure ends the iteration but the already fetched line is still returned.
			this.line = null;
			e.printStackTrace();
		}
		return retval;
	}
	
	int getLineNumber() {
		return lineNumber;
	}
	
	/**
	 * Closes the reader and prints any IOException instead of throwing it.
	 */
	void close() {
		try {
			reader.close();
		} catch (final IOException e) {
			e.printStackTrace();
		}
	}
}
