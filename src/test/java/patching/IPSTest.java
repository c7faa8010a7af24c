/*
 * Tests IPS patches by diffing an edited ROM against the original file, writing the patch, parsing
 * it again and applying it. The tests also apply a hand-made patch byte by byte and check that
 * malformed files are rejected with an IOException.
 */
package patching;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IPSTest {
	@TempDir
	Path dir;

	private File write(String name, byte[] data) throws IOException {
		return Files.write(dir.resolve(name), data).toFile();
	}

	/**
	 * Builds a patch from the difference between the edited data and the original file written as
	 * rom.sms, saves it as edit.ips, then parses it again and applies it to the original.
	 */
	private int[] roundTrip(int[] original, int[] edited) throws IOException {
		byte[] bytes = new byte[original.length];
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = (byte)original[i];
		File patchFile = dir.resolve("edit.ips").toFile();
		new IPS(edited, write("rom.sms", bytes)).writeToFile(patchFile);
		return new IPS(patchFile).apply(original);
	}

	@Test
	void diffWriteParseApplyGivesEditedRom() throws IOException {
		int[] original = new int[64];
		for (int i = 0; i < original.length; i++)
			original[i] = i;
		// A run of 20 equal bytes (an RLE record), a single changed byte, and the last 14 bytes cut off.
		int[] shorter = Arrays.copyOf(original, 50);
		Arrays.fill(shorter, 10, 30, 0x55);
		shorter[40] = 0xFF;
		assertArrayEquals(shorter, roundTrip(original, shorter));
		byte[] patch = Files.readAllBytes(dir.resolve("edit.ips"));
		// PATCH, RLE record at 10 (size 0, count 20, value 0x55), record at 40, EOF, truncation to 50
		assertArrayEquals(new byte[] { 0, 0, 10, 0, 0, 0, 20, 0x55 }, Arrays.copyOfRange(patch, 5, 13));
		assertArrayEquals(new byte[] { 'E', 'O', 'F', 0, 0, 50 }, Arrays.copyOfRange(patch, patch.length - 6, patch.length));

		// A ROM that grows, ending in zeros, must keep its full length.
		int[] longer = Arrays.copyOf(original, 80);
		longer[70] = 7;
		// Element 70 is set, so only 71 to 79 are trailing zeros, and the patch must still bring
		// the length to 80.
		assertArrayEquals(longer, roundTrip(original, longer));
	}

	@Test
	void applyGrowsRomAndReportsAffectedLocations() throws IOException {
		// Trace: a record at 1 writes 9,8; an RLE record at 6 writes 4 three times; this grows the
		// 4-byte ROM to 9 bytes.
		byte[] patch = { 'P', 'A', 'T', 'C', 'H', 0, 0, 1, 0, 2, 9, 8, 0, 0, 6, 0, 0, 0, 3, 4, 'E', 'O', 'F' };
		IPS ips = new IPS(write("p.ips", patch));
		assertArrayEquals(new int[] { 0, 9, 8, 0, 0, 0, 4, 4, 4 }, ips.apply(new int[4]));
		// The affected locations are 1 and 2 from the plain record and 6 to 8 from the RLE record.
		assertArrayEquals(new int[] { 1, 2, 6, 7, 8 }, ips.getAffectedLocations());
	}

	@Test
	void malformedPatchIsRefused() throws IOException {
		// "PATCX" is not the header.
		File noHeader = write("a.ips", new byte[] { 'P', 'A', 'T', 'C', 'X', 'E', 'O', 'F' });
		// The record declares 4 bytes, but only 2 follow.
		File cutRecord = write("b.ips", new byte[] { 'P', 'A', 'T', 'C', 'H', 0, 0, 1, 0, 4, 1, 2 });
		// The record is complete, but EOF never comes.
		File noEof = write("c.ips", new byte[] { 'P', 'A', 'T', 'C', 'H', 0, 0, 1, 0, 1, 1 });
		for (File file : new File[] { noHeader, cutRecord, noEof })
			assertThrows(IOException.class, () -> new IPS(file), file.getName());
	}
}
