package lansator;

import assembler.SourceMap;

import disassembler.Symbols;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import system.EmulatableSystem;

/**
 * Source map of a lansator program: each debug line starts at the ROM address of its label and
 * covers the bytes up to the next debug line. Line numbers are 0-based in this API.
 */
public class LansatorSourceMap implements SourceMap {
	private final TreeMap<Integer, LansatorDebugInfo.DebugLine> lines = new TreeMap<Integer, LansatorDebugInfo.DebugLine>();
	private final File baseDir;
	private final String errors;

	/**
	 * @param symbols symbols by name, used to find the labels of the debug lines
	 * @param system maps a symbol's bank and address to a ROM address
	 * @param baseDir the folder relative file names are resolved against
	 */
	public LansatorSourceMap(LansatorDebugInfo info, Map<String, List<Symbols.Symbol>> symbols, EmulatableSystem system, File baseDir) {
		this.baseDir = baseDir;
		StringBuilder err = new StringBuilder();
		for (LansatorDebugInfo.DebugLine line : info.getDebugLines()) {
			List<Symbols.Symbol> sym = symbols.get(line.getLabel());
			// Unknown labels are collected instead of thrown, so all other lines are still placed.
			if (sym == null || sym.isEmpty()) {
				err.append(err.length() > 0 ? "\n" : "").append("Unknown label ").append(line.getLabel())
						.append(" for line ").append(line.getLineNumber()).append(" of ").append(line.getFilename());
				continue;
			}
			// Only the first symbol of that name is used.
			Symbols.Symbol s = sym.get(0);
			// Without a system, addresses below 0x4000 stay as they are. Higher ones become bank *
			// 0x4000 plus the low 14 bits: bank 3, address 0x4123 gives 0xC123.
			int address = system != null ? system.mapAddress(s.getAddress(), s.getBank())
					: s.getAddress() < 0x4000 ? s.getAddress() : s.getBank() * 0x4000 + (s.getAddress() & 0x3FFF);
			// The first debug line at an address wins; later lines whose label maps there are
			// dropped.
			if (!lines.containsKey(address))
				lines.put(address, line);
		}
		this.errors = err.length() > 0 ? err.toString() : null;
	}

	/** null when every debug line could be placed */
	public String getErrors() {
		return errors;
	}

	public LansatorDebugInfo.DebugLine getDebugLine(int address) {
		// The nearest line at or below the address.
		Map.Entry<Integer, LansatorDebugInfo.DebugLine> e = lines.floorEntry(address);
		// The last line covers only its own address.
		if (e == null || e.getKey() != address && lines.higherKey(address) == null)
			return null;
		return e.getValue();
	}

	@Override
	public int getLineNumberROM(int address) {
		LansatorDebugInfo.DebugLine line = getDebugLine(address);
		// Line numbers here are 0-based, one less than in the file; -1 when no line covers the
		// address.
		return line != null ? line.getLineNumber() - 1 : -1;
	}

	@Override
	public File getFileROM(int address) {
		LansatorDebugInfo.DebugLine line = getDebugLine(address);
		return line != null ? toFile(line.getFilename()) : null;
	}

	private File toFile(String filename) {
		File file = new File(filename);
		// Relative names are resolved against baseDir when one is given.
		return file.isAbsolute() || baseDir == null ? file : new File(baseDir, filename);
	}

	@Override
	public int getAddressROM(File file, int line) {
		for (Map.Entry<Integer, LansatorDebugInfo.DebugLine> e : lines.entrySet()) {
			// Matches on the file name alone, not its folder; among equal names the lowest address
			// wins.
			if (e.getValue().getLineNumber() - 1 == line && new File(e.getValue().getFilename()).getName().equals(file.getName()))
				return e.getKey();
		}
		return -1;
	}
}
