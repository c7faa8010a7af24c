/*
 * Stand-in for an external cartridge-mapper program, which is not part of this project: a Sega
 * mapper over a ROM file, speaking the protocol of platform.StdioSMSCartridge on its standard input
 * and output. Registers FFFD, FFFE and FFFF choose the 16 KiB ROM banks of slots 0 (after its first
 * KiB, which stays bank 0), 1 and 2; FFFC bit 3 puts cartridge RAM into slot 2, bit 2 choosing
 * which of its two 16 KiB pages.
 *
 * Run:  java stubs/stdio-devices/SegaMapper.java ROM
 * (the program appends the ROM path to the command given with -smscartridge).
 *
 * The commands have no terminator; each is a letter and a fixed number of characters:
 * "t " resets the registers, rereads the ROM and answers its size (6 hex digits); "m aaaa" answers
 * the ROM address that aaaa maps to (6 hex digits); "r aaaa" the byte at aaaa (2 hex digits);
 * "R aaaaaa" the byte at ROM address aaaaaa; "w aaaa dd" writes and answers one character; "x " exits.
 */
import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

public class SegaMapper {

	private static byte[] rom;
	/** FFFC (RAM control), FFFD, FFFE, FFFF (banks of slots 0, 1, 2). */
	private static final int[] registers = new int[4];
	private static final byte[] ram = new byte[0x8000];

	public static void main(String[] args) throws IOException {
		final InputStream in = new BufferedInputStream(System.in);
		final PrintStream out = new PrintStream(System.out, false);
		int command;
		while ((command = in.read()) >= 0) {
			switch (command) {
			case 't':
				in.read();
				rom = Files.readAllBytes(Path.of(args[0]));
				registers[0] = 0;
				registers[1] = 0;
				registers[2] = 1;
				registers[3] = 2;
				out.printf("%06X", rom.length);
				break;
			case 'm':
				out.printf("%06X", map(hex(in, 5)));
				break;
			case 'r': {
				final int address = hex(in, 5);
				out.printf("%02X", (isRAM(address) ? ram[ramIndex(address)] : rom[map(address)]) & 0xFF);
				break;
			}
			case 'R':
				out.printf("%02X", rom[hex(in, 7)] & 0xFF);
				break;
			case 'w': {
				final int address = hex(in, 5);
				final int value = hex(in, 3);
				if (address >= 0xFFFC) {
					registers[address - 0xFFFC] = value;
				} else if (isRAM(address)) {
					ram[ramIndex(address)] = (byte) value;
				}
				out.print('.');
				break;
			}
			case 'x':
				return;
			default:
				// a stray separator
			}
			out.flush();
		}
	}

	/** Reads n characters, a space and hex digits, as a number. */
	private static int hex(InputStream in, int n) throws IOException {
		return Integer.parseInt(new String(in.readNBytes(n)).trim(), 16);
	}

	private static int map(int address) {
		final int bank = address < 0x400 ? 0 : registers[1 + Math.min(address >> 14, 2)];
		return (bank * 0x4000 + (address & 0x3FFF)) % rom.length;
	}

	private static boolean isRAM(int address) {
		return address >= 0x8000 && (registers[0] & 0x08) != 0;
	}

	private static int ramIndex(int address) {
		return ((registers[0] & 0x04) << 12) + (address & 0x3FFF);
	}
}
