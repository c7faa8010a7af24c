/*
 * Stand-in for an external Vin-cartridge program, which is not part of this project: the sound
 * source of a Game Boy cartridge that drives the console's Vin line, here a square wave of the
 * frequency given on the command line (440 Hz if none), swinging between 30 and 90 around the Vin
 * middle level 60, speaking the protocol of platform.StdioVinGBCartridge on its standard input and
 * output.
 *
 * Run:  java stubs/stdio-devices/VinTone.java [HZ]
 *
 * "a<aaaa>" advances aaaa CPU cycles (4194304 a second) and answers the wave's level summed over
 * those cycles as 4 hex digits (at most FFFF); "w<aaaa><dd>", a write to a mapper register, which
 * the tone does not depend on, answers one character. Both end with a newline; the answers do not.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class VinTone {

	public static void main(String[] args) throws IOException {
		final long halfPeriod = 4194304L / 2 / (args.length > 0 ? Integer.parseInt(args[0]) : 440);
		long cycle = 0;
		final BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line = in.readLine(); line != null; line = in.readLine()) {
			if (line.startsWith("a")) {
				final int cycles = Integer.parseInt(line.substring(1, 5), 16);
				long sum = 0;
				for (int i = 0; i < cycles; i++, cycle++) {
					sum += (cycle / halfPeriod) % 2 == 0 ? 90 : 30;
				}
				System.out.printf("%04X", Math.min(sum, 0xFFFF));
			} else if (line.startsWith("w")) {
				System.out.print('.');
			}
			System.out.flush();
		}
	}
}
