/*
 * Stand-in for an external input-device program, which is not part of this project: a Mega Drive
 * 3-button pad holding down the buttons named on its command line (up, down, left, right, a, b, c,
 * start), speaking the protocol of platform.StdioSMSInputDevice on its standard input and output.
 *
 * Run:  java stubs/stdio-devices/MDPad.java [BUTTON...]
 *
 * "r<p><cccccccc>" answers the pad's lines as 2 hex digits, a held button reading 0: with TH high
 * Up, Down, Left, Right, B, C in bits 0-5, with TH low Up, Down, 0, 0, A, Start. "w<p><s><cccccccc>"
 * sets the pins (s = TR * 2 + TH) and answers one character. Both end with a newline. "x" exits.
 */
import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

public class MDPad {

	public static void main(String[] args) throws IOException {
		final List<String> held = Arrays.asList(args);
		final String[] thHigh = { "up", "down", "left", "right", "b", "c" };
		final String[] thLow = { "up", "down", null, null, "a", "start" };
		final InputStream in = new BufferedInputStream(System.in);
		boolean th = true;
		int command;
		while ((command = in.read()) >= 0 && command != 'x') {
			if (command != 'r' && command != 'w') {
				continue;
			}
			final String message = readLine(in);
			if (command == 'w') {
				th = ((message.charAt(1) - '0') & 1) != 0;
				System.out.print('.');
			} else {
				final String[] lines = th ? thHigh : thLow;
				int value = 0xC0;
				for (int i = 0; i < lines.length; i++) {
					if (lines[i] != null && !held.contains(lines[i])) {
						value |= 1 << i;
					}
				}
				System.out.printf("%02X", value);
			}
			System.out.flush();
		}
	}

	private static String readLine(InputStream in) throws IOException {
		final StringBuilder line = new StringBuilder();
		for (int c = in.read(); c >= 0 && c != '\n'; c = in.read()) {
			line.append((char) c);
		}
		return line.toString();
	}
}
