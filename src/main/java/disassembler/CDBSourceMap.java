package disassembler;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import sdcc.cdb.LinkerCRecord;
import sdcc.cdb.LinkerSymbolEndRecord;
import sdcc.cdb.LinkerSymbolRecord;
import sdcc.cdb.Record;

/**
 * Maps ROM addresses to C source lines using the line records (L:C$file$line$level$block:address)
 * of an SDCC .cdb file. Lines are 0-based in this API. Addresses outside the functions the file
 * describes map to no file, so stepping on mapped lines only stops in C code.
 */
public class CDBSourceMap implements CSourceMap {
	/**
	 * ROM address -> the line run there; a later record at the same address replaces an earlier
	 * one.
	 */
	private final TreeMap<Integer, Line> lines = new TreeMap<Integer, Line>();
	/** function start (ROM) -> function end (ROM, inclusive) */
	private final TreeMap<Integer, Integer> functions = new TreeMap<Integer, Integer>();
	private final List<File> srcFolders = new ArrayList<File>();

	private static class Line {
		final String filename;
		final int lineNumber;

		Line(String filename, int lineNumber) {
			this.filename = filename;
			this.lineNumber = lineNumber;
		}
	}

	/**
	 * @param records the records as CDBParser returns them (nulls allowed)
	 * @param srcFolder the folder the C files are looked up in first, may be null
	 */
	public CDBSourceMap(List<Record> records, File srcFolder) {
		if (srcFolder != null)
			srcFolders.add(srcFolder);
		// Start and end records are paired by scope and name, whatever their order in the file.
		Map<String, Integer> starts = new HashMap<String, Integer>();
		Map<String, Integer> ends = new HashMap<String, Integer>();
		for (Record r : records) {
			if (r instanceof LinkerCRecord) {
				LinkerCRecord c = (LinkerCRecord) r;
				// Records in RAM (-1) are dropped; the line number is made 0-based.
				int address = toRomAddress(c.getEndAddress());
				// A function's opening line shares its address with the first statement, which
				// comes later in the file and is the line run there.
				if (address >= 0)
					lines.put(address, new Line(c.getFilename(), c.getLineNumber() - 1));
			} else if (r instanceof LinkerSymbolRecord) {
				LinkerSymbolRecord s = (LinkerSymbolRecord) r;
				// A second record with the same scope and name replaces the first.
				starts.put(s.getScope() + "$" + s.getName(), s.getAddress());
			} else if (r instanceof LinkerSymbolEndRecord) {
				LinkerSymbolEndRecord e = (LinkerSymbolEndRecord) r;
				ends.put(e.getScope() + "$" + e.getName(), e.getAddress());
			}
		}
		for (Map.Entry<String, Integer> end : ends.entrySet()) {
			Integer start = starts.get(end.getKey());
			// Functions without a start record or starting outside ROM are dropped.
			if (start != null && toRomAddress(start) >= 0)
				functions.put(toRomAddress(start), toRomAddress(end.getValue()));
		}
	}

	/**
	 * Maps a banked CDB address (bank &lt;&lt; 16 | CPU address) to a ROM address; -1 for RAM.
	 */
	static int toRomAddress(int banked) {
		// 0x58010 maps to bank 5 offset 0x10, ROM 0x14010; 0x1234 stays 0x1234; CPU addresses
		// 0xC000 and up are RAM in every bank.
		int cpu = banked & 0xFFFF;
		if (cpu >= 0xC000)
			return -1;
		// Unbanked addresses are taken as the ROM address itself.
		if (banked < 0x10000)
			return cpu;
		return (banked >> 16) * 0x4000 + (cpu & 0x3FFF);
	}

	public void addSrcFolder(File folder) {
		srcFolders.add(folder);
	}

	private Line getLine(int address) {
		// The function starting at or before the address; its end is inclusive.
		Map.Entry<Integer, Integer> function = functions.floorEntry(address);
		// Without function records every line record is taken as it is.
		if (!functions.isEmpty() && (function == null || address > function.getValue()))
			return null;
		// A line record before the function's start belongs to other code.
		Map.Entry<Integer, Line> line = lines.floorEntry(address);
		if (line == null || function != null && line.getKey() < function.getKey())
			return null;
		return line.getValue();
	}

	@Override
	public int getLineNumberROM(int address) {
		Line line = getLine(address);
		return line != null ? line.lineNumber : -1;
	}

	@Override
	public File getFileROM(int address) {
		Line line = getLine(address);
		return line != null ? resolve(line.filename) : null;
	}

	private File resolve(String filename) {
		// Absolute names are used as they are; relative ones are tried in each folder in order.
		File file = new File(filename);
		if (file.isAbsolute())
			return file;
		for (File folder : srcFolders) {
			File f = new File(folder, filename);
			if (f.exists())
				return f;
		}
		// When no file exists, the first folder's path is returned so the caller can still name
		// it.
		return srcFolders.isEmpty() ? file : new File(srcFolders.get(0), filename);
	}

	/**
	 * The lowest address of the first line at or after the given one that has code.
	 */
	@Override
	public int getAddressROM(File file, int line) {
		// Picks the smallest line at or after the given one; at equal lines the lowest address
		// wins, since the map is iterated in ascending order and the test is strict.
		int bestLine = Integer.MAX_VALUE;
		int bestAddress = -1;
		for (Map.Entry<Integer, Line> e : lines.entrySet()) {
			Line l = e.getValue();
			// Files are matched by name only, so files of the same name in different folders are
			// not told apart.
			if (l.lineNumber >= line && l.lineNumber < bestLine && new File(l.filename).getName().equals(file.getName())) {
				bestLine = l.lineNumber;
				bestAddress = e.getKey();
			}
		}
		return bestAddress;
	}
}
