/*
 * Stand-in for an external Gear-to-Gear program, which is not part of this project: the far end of
 * a Game Gear link cable that sends back what it receives, holding the link port registers 1-5 and
 * speaking the protocol of platform.StdioGearToGear on its standard input and output.
 *
 * Run:  java stubs/stdio-devices/LinkPeer.java
 *
 * Ports 1 (parallel data), 2 (direction, NMI enable) and 3 (serial send) hold what was written; of
 * port 5 bits 3-7 are written (3: NMI on receive, 4: send enable, 5: receive enable) and bits 0-2 are
 * status. A byte written to port 3 while sending and receiving are enabled comes straight back: it
 * is put in port 4 (serial receive) and sets port 5 bit 1 (byte received), which reading port 4
 * clears; with bit 3 set the peer also raises the NMI, writing "NMI" on its standard error.
 * "w<p><dd><cccccccc>" answers one character, "r<p><cccccccc>" 2 hex digits (the cycle counts are not
 * needed here).
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class LinkPeer {

	public static void main(String[] args) throws IOException {
		final int[] ports = { 0, 0x7F, 0xFF, 0x00, 0xFF, 0x00 };
		final BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line = in.readLine(); line != null; line = in.readLine()) {
			if (line.length() < 2) {
				continue;
			}
			final int port = line.charAt(1) - '0';
			if (line.charAt(0) == 'w') {
				final int value = Integer.parseInt(line.substring(2, 4), 16);
				if (port == 5) {
					ports[5] = value & 0xF8 | ports[5] & 0x07;
				} else {
					ports[port] = value;
				}
				if (port == 3 && (ports[5] & 0x30) == 0x30) {
					ports[4] = value;
					ports[5] |= 0x02;
					if ((ports[5] & 0x08) != 0) {
						System.err.println("NMI");
					}
				}
				System.out.print('.');
			} else if (line.charAt(0) == 'r') {
				System.out.printf("%02X", ports[port]);
				if (port == 4) {
					ports[5] &= ~0x02;
				}
			}
			System.out.flush();
		}
	}
}
