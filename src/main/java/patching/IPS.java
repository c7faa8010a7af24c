package patching;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;

import util.io.IOUtilities;

/**
 * An IPS patch: "PATCH", then records of a 3-byte big-endian offset and a 2-byte big-endian size
 * followed by that many data bytes (size 0 marks an RLE record: a 2-byte count and one value
 * byte), then "EOF", optionally followed by a 3-byte length the patched ROM is cut to.
 */
public class IPS {
	/**
	 * Every patch starts with these five ASCII bytes. The reader refuses a file without them, and
	 * writeToFile always writes them first.
	 */
	private static final byte[] HEADER = { 'P', 'A', 'T', 'C', 'H' };
	private static final int EOF = 0x454F46;				// "EOF", so no record can start there
	/**
	 * This is the largest value the 2-byte size field holds, 65535.
	 */
	private static final int MAX_RECORD_SIZE = 0xFFFF;
	/**
	 * This is the largest value the 3-byte offset field holds. A patched ROM can therefore be at
	 * most 0x1000000 bytes (16 MiB) long.
	 */
	private static final int MAX_OFFSET = 0xFFFFFF;
	/** Shortest run of one value written as an RLE record; it costs 8 bytes, a normal record 5 + n. */
	private static final int MIN_RLE_RUN = 9;
	
	/**
	 * The records are kept in file order, and apply copies them in that order. Where two records
	 * overlap, the later one wins.
	 */
	private final List<Record> records = new ArrayList<>();
	/** Length the patched ROM is cut to, or -1 for none. */
	private int truncateLength = -1;
	
	/**
	 * Reads a patch from an .ips file.
	 * 
	 * @throws IOException if the file cannot be read or is not a well-formed IPS patch
	 */
	public IPS(File patchFile) throws IOException {
		// The whole file is read into memory before parsing. Every read below is checked against
		// data.length, so a short file gives an IOException rather than an
		// ArrayIndexOutOfBoundsException.
		byte[] data = IOUtilities.toByteArray(new FileInputStream(patchFile));
		if (data.length < HEADER.length || !Arrays.equals(Arrays.copyOf(data, HEADER.length), HEADER))
			throw new IOException("Not an IPS patch: " + patchFile);
		
		int pos = HEADER.length;
		while (true) {
			if (pos + 3 > data.length)
				throw new IOException("IPS patch ends without EOF: " + patchFile);
			int offset = read(data, pos, 3);
			pos += 3;
			// An offset that reads as "EOF" always ends the records, so a parsed record never
			// starts at 0x454F46.
			if (offset == EOF)
				break;
			if (pos + 2 > data.length)
				throw new IOException("IPS record cut short at offset " + offset);
			int size = read(data, pos, 2);
			pos += 2;
			// A size of 0 marks an RLE record: a 2-byte count, then the single value. A count of 0
			// gives an empty record that changes nothing.
			if (size == 0) {
				if (pos + 3 > data.length)
					throw new IOException("IPS RLE record cut short at offset " + offset);
				// The value is expanded into count copies, so apply and getAffectedLocations treat
				// RLE and normal records alike. For example, count 0x0010 with value 0xFF gives 16
				// entries of 255.
				int[] values = new int[read(data, pos, 2)];
				Arrays.fill(values, data[pos + 2] & 0xFF);
				records.add(new Record(offset, values, true));
				pos += 3;
			} else {
				if (pos + size > data.length)
					throw new IOException("IPS record cut short at offset " + offset);
				int[] values = new int[size];
				for (int i = 0; i < size; i++)
					values[i] = data[pos + i] & 0xFF;
				records.add(new Record(offset, values, false));
				pos += size;
			}
		}
		// The truncation length is optional. Fewer than three bytes after "EOF" are ignored, and
		// nothing beyond those three bytes is read.
		if (pos + 3 <= data.length)
			truncateLength = read(data, pos, 3);
	}
	
	/**
	 * Builds the patch that turns the ROM file on disk into the given ROM.
	 * 
	 * @param modifiedRom the edited ROM, values 0 to 255
	 * @param originalRomFile the unedited ROM file
	 */
	public IPS(int[] modifiedRom, File originalRomFile) throws IOException {
		byte[] original = IOUtilities.toByteArray(new FileInputStream(originalRomFile));
		// Offsets are 3 bytes wide, so no index of the result may exceed 0xFFFFFF.
		if (modifiedRom.length > MAX_OFFSET + 1)
			throw new IOException("ROM too large for an IPS patch");
		
		int i = 0;
		while (i < modifiedRom.length) {
			// Unchanged bytes get no record. An index past the original's end never matches, so it
			// always goes into a record.
			if (i < original.length && (original[i] & 0xFF) == modifiedRom[i]) {
				i++;
				continue;
			}
			// A run of changed bytes, or bytes past the original's end, which are all written so that
			// the patched ROM grows to the full length.
			int start = i;
			// One byte below the record size limit, as addData may take one byte more.
			while (i < modifiedRom.length && i - start < MAX_RECORD_SIZE - 1
					&& (i >= original.length || (original[i] & 0xFF) != modifiedRom[i]))
				i++;
			// A run longer than the cap stops here. The outer loop resumes at i, so the rest of
			// the run goes into the following records.
			addRecords(modifiedRom, start, i);
		}
		// Only a shorter result needs a truncation length. A longer result is produced by the
		// records that reach past the original's end.
		if (modifiedRom.length < original.length)
			truncateLength = modifiedRom.length;
	}
	
	/**
	 * Adds the records for rom[start..end), with RLE records for long runs of one value.
	 */
	private void addRecords(int[] rom, int start, int end) {
		int dataStart = start;
		int i = start;
		while (i < end) {
			// run moves to the end of the stretch of values equal to rom[i]. It is always at least
			// i + 1.
			int run = i + 1;
			while (run < end && rom[run] == rom[i])
				run++;
			// A run of 9 or more saves bytes as RLE: 20 zeros cost 8 bytes instead of 25. A run
			// starting at the "EOF" offset stays in normal data instead, where addData can move
			// its start.
			if (run - i >= MIN_RLE_RUN && i != EOF) {
				if (dataStart < i)
					addData(rom, dataStart, i);
				// The record keeps the whole run, and its length is the count that writeToFile
				// emits.
				records.add(new Record(i, Arrays.copyOfRange(rom, i, run), true));
				// The next normal record can begin no earlier than the end of this run.
				dataStart = run;
			}
			i = run;
		}
		if (dataStart < end)
			addData(rom, dataStart, end);
	}
	
	/**
	 * Adds a normal record for rom[start..end). A record cannot start at the offset that reads as
	 * "EOF", so there it starts one byte earlier.
	 */
	private void addData(int[] rom, int start, int end) {
		// The extra byte at start - 1 is also taken from the modified ROM, so writing it yields
		// the value that belongs there anyway. Because runs are capped at 65534 bytes, the widened
		// record still fits in 65535.
		if (start == EOF)
			start--;
		records.add(new Record(start, Arrays.copyOfRange(rom, start, end), false));
	}
	
	/**
	 * Reads big-endian, at most 3 bytes, so the result is never negative. For example, 01 02 03
	 * gives 0x010203.
	 */
	private static int read(byte[] data, int pos, int length) {
		int value = 0;
		for (int i = 0; i < length; i++)
			value = value << 8 | (data[pos + i] & 0xFF);
		return value;
	}
	
	/**
	 * Writes big-endian. OutputStream.write keeps only the low 8 bits of each shifted value, so
	 * 0x010203 with length 3 gives 01 02 03, and any bits above length * 8 are dropped.
	 */
	private static void write(ByteArrayOutputStream out, int value, int length) {
		for (int i = length - 1; i >= 0; i--)
			out.write(value >> (i * 8));
	}
	
	/**
	 * Returns a patched copy of the ROM. Records past the end grow it (the gap is filled with 0),
	 * and a truncation length cuts it, so the result may differ in length from the given ROM.
	 */
	public int[] apply(int[] rom) {
		// The result is at least as long as the furthest record end. For example, a 4-byte record
		// at 0x100 on a 0x80-byte ROM gives 0x104.
		int length = rom.length;
		for (Record record : records)
			length = Math.max(length, record.offset + record.values.length);
		
		// Arrays.copyOf fills any grown tail with 0.
		int[] patched = Arrays.copyOf(rom, length);
		for (Record record : records)
			System.arraycopy(record.values, 0, patched, record.offset, record.values.length);
		
		// Truncation is applied after all records. A length above the patched size pads with 0 as
		// well.
		return truncateLength >= 0 ? Arrays.copyOf(patched, truncateLength) : patched;
	}
	
	/**
	 * @return the ROM offsets the patch writes, in ascending order
	 */
	public int[] getAffectedLocations() {
		// The BitSet merges overlapping records, so each offset appears only once. Empty RLE
		// records set nothing.
		BitSet locations = new BitSet();
		for (Record record : records)
			locations.set(record.offset, record.offset + record.values.length);
		
		int[] result = new int[locations.cardinality()];
		int index = 0;
		for (int i = locations.nextSetBit(0); i >= 0; i = locations.nextSetBit(i + 1))
			result[index++] = i;
		return result;
	}
	
	public void writeToFile(File file) throws IOException {
		// The patch is built in memory first, so the file is opened only once the whole patch is
		// ready.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(HEADER);
		for (Record record : records) {
			write(out, record.offset, 3);
			if (record.rle) {
				write(out, 0, 2);
				write(out, record.values.length, 2);
				// An RLE record is written as its count and its first value. An empty one writes 0
				// as the value.
				out.write(record.values.length > 0 ? record.values[0] : 0);
			} else {
				write(out, record.values.length, 2);
				for (int value : record.values)
					out.write(value);
			}
		}
		write(out, EOF, 3);
		// The truncation length is written only when one is set. Without it, the file ends right
		// after the end marker.
		if (truncateLength >= 0)
			write(out, truncateLength, 3);
		
		try (OutputStream fos = new FileOutputStream(file)) {
			out.writeTo(fos);
		}
	}
	
	/**
	 * One record; an RLE record holds its value repeated in values.
	 */
	private static final class Record {
		final int offset;
		final int[] values;
		final boolean rle;
		
		/**
		 * values is stored as given, not copied. Every caller in this class passes a freshly made
		 * array.
		 */
		Record(int offset, int[] values, boolean rle) {
			this.offset = offset;
			this.values = values;
			this.rle = rle;
		}
	}
}
