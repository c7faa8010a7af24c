/*
 * Produces RGBDS-syntax source text for the disassembler. It answers fixed syntax questions (data
 * prefixes, LOW/HIGH, @, INCBIN, child-label char) and writes the header, ROM bank headers, and
 * RAM and port declaration blocks. The RAM and port blocks are first built in a temporary list,
 * then spliced into the shared lines list with one addAll. On a first pass that happens at the end
 * of the list; on an update it happens where the old block was cut out. Updates find old blocks by
 * their SECTION text and by identity with the shared PORTS_HEAD_COMMENT and EMPTY_LINE objects, so
 * they expect exactly the layout the write methods produce.
 */
package disassembler.dialects;

import static assembler.HexStrings.PREFIXED_HEX_STRINGS;
import static disassembler.Z80Disassembler.findBeginningOfDisassembly;
import static java.lang.Math.min;

import disassembler.Section;
import disassembler.SectionProvider;
import disassembler.Symbols;
import disassembler.Symbols.Symbol;
import disassembler.Z80Disassembler;
import disassembler.Z80Disassembler.SourceLine;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.TreeSet;

import util.map.HashIntMap;
import util.map.HashMap;
import util.map.Map;
import util.set.IntHashSet;

/**
 * Singleton: the constructor is private and callers obtain the one instance through getInstance.
 */
public class RgbdsDialect implements AssemblerDialect{

	private static AssemblerDialect instance;

	private RgbdsDialect(){
	}

	public static AssemblerDialect getInstance() {
		// Creates the instance on the first call and returns that same object on every later call.
		return instance == null ? instance = new RgbdsDialect() : instance;
	}

	@Override
	public String toString() {
		return "RGBDS";
	}

	@Override
	public void writeHeader(List<SourceLine> lines, int[] rom, boolean isPaged) {
		lines.add(new SourceLine("; If you want to reassemble this disassembly make sure to disable RGBDS optimizations."));
		lines.add(new SourceLine("; To disable them use the -h and -L commandline flags when invoking rgbasm."));
	}

	@Override
	public void writeRAMdefinitions(List<SourceLine> lines, Map<List<Symbol>> symbols, SectionProvider sectionProvider, HashMap<IntHashSet> ramReferences, HashMap<IntHashSet> sramReferences, HashIntMap ramAccessSize, HashIntMap sramAccessSize, String commentFormatWRAM, String commentFormatSRAM) {
		// Appends the RAM blocks at the current end of lines, because the helper passes
		// lines.size() as the insertion index.
		writeRamSections(lines, symbols, sectionProvider, ramReferences, sramReferences, ramAccessSize, sramAccessSize, commentFormatWRAM, commentFormatSRAM);
	}

	@Override
	public void updateRAMdefinitions(List<SourceLine> lines, Map<List<Symbol>> symbols, SectionProvider sectionProvider, HashMap<IntHashSet> ramReferences, HashMap<IntHashSet> sramReferences, HashIntMap ramAccessSize, HashIntMap sramAccessSize, String commentFormatWRAM, String commentFormatSRAM) {
		// Cuts out the previously written RAM blocks and writes fresh ones at the same index, so a
		// rerun with new references replaces the block instead of duplicating it.
		rewriteRamSections(lines, symbols, sectionProvider, ramReferences, sramReferences, ramAccessSize, sramAccessSize, commentFormatWRAM, commentFormatSRAM);
	}

	@Override
	public void writePortDefinitions(List<SourceLine> lines, Map<String> portNames, HashMap<IntHashSet> portReferences, String commentFormatPort){
		writePortEqus(lines, portNames, portReferences, commentFormatPort);
	}

	@Override
	public void updatePortDefinitions(List<SourceLine> lines, Map<String> portNames, HashMap<IntHashSet> portReferences, String commentFormatPort){
		// Same cut-and-rewrite scheme as the RAM update, applied to the port EQU block.
		rewritePortEqus(lines, portNames, portReferences, commentFormatPort);
	}

	@Override
	public String getLowByte(String addressString) {
		return "LOW("+addressString+")";
	}

	@Override
	public String getHighByte(String addressString) {
		return "HIGH("+addressString+")";
	}

	@Override
	public String getDataPrefix(int size) {
	   	// Only size 2 gives "dw" and only sizes above 4 give "ds"; sizes 3 and 4, like 1, fall
	   	// through to "db".
	   	return size > 4 ? "ds" : size == 2 ? "dw" : "db";
	}

	@Override
	public void writeStartOfBank(List<SourceLine> lines, int bank, int slot) {
		// For example, bank 0x1a yields SECTION "rom1a", ROMX, BANK[$1a], while bank 0 always
		// yields a ROM0 section.
		lines.add(new SourceLine("SECTION \"rom"+Integer.toHexString(bank)+"\", "+(bank == 0 ? "ROM0" : "ROMX, BANK[$"+Integer.toHexString(bank)+"]")));
	}

	@Override
	public void writeSection(List<SourceLine> lines, Section section) {
		lines.add(new SourceLine(section.toString()));
	}

	@Override
	public char getChildLabelChar() {
		return '.';
	}

	@Override
	public String getCurrentAddressSymbol() {
		return "@";
	}

	@Override
	public boolean requiresDataCommas() {
		return true;
	}

	@Override
	public boolean requiresSquareBrackets() {
		return true;
	}

	@Override
	public boolean requiresAbsoluteAddressesForRelativeBranches() {
		return true;
	}

	@Override
	public boolean supportsAnonymousLabels() {
		return false;
	}

	@Override
	public String getIncBinLine(String filename) {
		// A null filename yields the placeholder line "INCBIN ...".
		return filename != null ? "INCBIN \"" + filename + "\"" : "INCBIN ...";
	}

	/*** Helpers ***/
	private void writeRamSections(List<SourceLine> lines, Map<List<Symbol>> symbols, SectionProvider sectionProvider, HashMap<IntHashSet> ramReferences, HashMap<IntHashSet> sramReferences, HashIntMap ramAccessSize, HashIntMap sramAccessSize, String commentFormatWRAM, String commentFormatSRAM) {
		writeRamSections(lines, lines.size(), symbols, sectionProvider, ramReferences, sramReferences, ramAccessSize, sramAccessSize, commentFormatWRAM, commentFormatSRAM);
	}

	private void writeRamSections(List<SourceLine> lines, int index, Map<List<Symbol>> symbols, SectionProvider sectionProvider, HashMap<IntHashSet> ramReferences, HashMap<IntHashSet> sramReferences, HashIntMap ramAccessSize, HashIntMap sramAccessSize, String commentFormatWRAM, String commentFormatSRAM) {
		// A negative index means no place was found, so nothing is written.
		if(index < 0)
			return;

		// Write WRAM and HRAM sections
		final BitSet ramRefBits = ramReferences.keyBitSet(), sramRefBits = sramReferences.keyBitSet();
		final BitSet ramSymbols = Symbols.getRamSymbolKeys(symbols);
		List<SourceLine> tmpLines = new ArrayList<>(2 * (ramReferences.size() + sramReferences.size()));

		// Set after every skipped gap so the next WRAM/HRAM item opens a new SECTION; it is
		// ignored when a sectionProvider is given.
		boolean writeSection = true;

		for(int i = 0; i < 0x10000; ++i) {
			// References are keyed by the offset i, but symbols are looked up by the full address
			// 0xc000|i.
			final Symbol sym = ramSymbols.get(0xc000 | i) ? Symbols.findRAMSymbol(0xc000 | i, symbols) : null;
			if(!ramRefBits.get(i) && sym == null) {
				writeSection = true;
				int nextSymbol = Symbols.nextRamSymbolOffset(ramSymbols, 0xc000 | i);
				// nextSetBit returns -1 when no later bit exists; masking with MAX_VALUE turns a
				// negative value into Integer.MAX_VALUE so min picks the other bound. If both
				// bounds are absent, i passes 0xffff and the loop ends. The -1 offsets the loop's
				// ++i.
				i = (min(ramRefBits.nextSetBit(i) & Integer.MAX_VALUE, nextSymbol & Integer.MAX_VALUE) - 1);
				continue;
			}

			// With a provider, a new section starts only where the provider returns one for offset
			// i.
			if(sectionProvider != null){
				Section section = sectionProvider.getRamSection(i);
				if(section != null){
					tmpLines.add(SourceLine.EMPTY_LINE);
					tmpLines.add(new SourceLine(section.toString()));
				}
			}else if(writeSection) {
				tmpLines.add(SourceLine.EMPTY_LINE);
				// Examples: i=0x0100 gives WRAM0[$C100]; i=0xff80 gives HRAM[$FF80]; i=0x1234
				// gives wram_d234 with WRAMX[$D234].
				if(i < 0x1000)
					tmpLines.add(new SourceLine("SECTION \"wram_"+Integer.toHexString(0xc000|i)+"\", WRAM0["+"$"+Integer.toHexString(0xc000|i&0xfff).toUpperCase()+"]"));
				else if(i >= 0xff80)
					tmpLines.add(new SourceLine("SECTION \"hram_"+Integer.toHexString(i)+"\", HRAM["+"$"+Integer.toHexString(i).toUpperCase()+"]"));
				else
					tmpLines.add(new SourceLine("SECTION \"wram_"+Integer.toHexString(0xc000 | i)+"\", WRAMX["+"$"+Integer.toHexString(0xd000 | i & 0xfff).toUpperCase()+"]"));
				writeSection = false;
			}

			int nextSym = Symbols.nextRamSymbolOffset(ramSymbols, (0xc000 | i) + 1);
			// Size runs up to the next reference or symbol. For example, references at 0x100 and
			// 0x104 with access size 2 give min(4,2)=2, so "dw".
			int size = min(ramRefBits.nextSetBit(i+1) & Integer.MAX_VALUE, nextSym & Integer.MAX_VALUE) - i;
			if(size > 1) {
				int accessSize = ramAccessSize.get(i);
				// Integer.MIN_VALUE marks that no access size was recorded; such a gap is then
				// declared as one byte, and the remaining bytes are skipped by the no-reference
				// branch above.
				size = accessSize != Integer.MIN_VALUE ? min(size, accessSize) : 1;
			}
			String dataStatement = ": "+(size == 1 ? "db" : size == 2 ? "dw" : "ds $"+Integer.toHexString(size));

			if(sym != null)
				tmpLines.add(new SourceLine(sym.getLabel() + dataStatement + (sym.getComment() != null ? "\t" + sym.getComment() : "")));
			else
				tmpLines.add(new SourceLine(String.format(commentFormatWRAM, (0xc000|i)) + dataStatement));
			// Together with the loop's ++i, this moves to the first byte after the declared item.
			i += size-1;
		}

		// Write SRAM sections
		int sramPartSize = getSRAMsize();
		// Keeps only the in-bank bits; since i stays below sramPartSize, this equals i here.
		int sramPartMask = sramPartSize-1;
		for(int b = 0; b < getNumSRAMbanks(); b++) {
			writeSection = true;
			for(int i = 0; i < sramPartSize; ++i) {
				int sramPartOffset = (i & sramPartMask);
				// flatOffset runs across all banks, e.g. bank 1 offset 0x10 is 0x2010,
				// while the SECTION address uses the in-bank offset i.
				int flatOffset = b * sramPartSize | sramPartOffset;
				if(sramRefBits.get(flatOffset)) {
					if(writeSection){
						tmpLines.add(SourceLine.EMPTY_LINE);
						// The name uses the flat offset, the address uses the in-bank offset, and
						// BANK is added only for b>0. For example, bank 0 offset 0x10 gives
						// sram_a010, SRAM[$A010].
						tmpLines.add(new SourceLine("SECTION \"sram_"+Integer.toHexString(getSRAMstart() + flatOffset)+"\", SRAM["+"$"+Integer.toHexString(getSRAMstart() + i).toUpperCase() + (b > 0 ? "], BANK[" + b + "]" : "]")));
						writeSection = false;
					}

					// Unlike WRAM, only the next reference bounds the size. For the last
					// reference, the masked -1 gives a huge size, which is then capped by the
					// access size or cut to 1.
					int size = (sramRefBits.nextSetBit(flatOffset+1) & Integer.MAX_VALUE) - flatOffset;
					if(size > 1) {
						int accessSize = sramAccessSize.get(flatOffset);
						size = accessSize != Integer.MIN_VALUE ? min(size, accessSize) : 1;
					}
					String dataStatement = ": "+(size == 1 ? "db" : size == 2 ? "dw" : "ds $"+Integer.toHexString(size));

					tmpLines.add(new SourceLine(String.format(commentFormatSRAM, flatOffset) + dataStatement));
					i += size-1;
				}else{
					writeSection = true;
					// Converts the next referenced flat offset back to an in-bank index. If it
					// lies in a later bank or does not exist, i reaches sramPartSize and this bank
					// ends; the next bank restarts at offset 0.
					i = (sramRefBits.nextSetBit(flatOffset) & Integer.MAX_VALUE) - b*sramPartSize - 1;
				}
			}
		}
		// Closing blank line; the removeRamSections fallback deletes exactly this line when no RAM
		// sections were written.
		tmpLines.add(SourceLine.EMPTY_LINE);

		lines.addAll(index, tmpLines);
	}

	/**
	 * The protected getters let subclasses change the SRAM layout; the defaults are 4 banks of 8
	 * KiB starting at 0xa000, giving flat offsets 0 to 0x7fff.
	 */
	protected int getNumSRAMbanks() {
		return 4;
	}

	protected int getSRAMsize() {
		return 1<<13;//8 KiB
	}

	protected int getSRAMstart() {
		return 0xa000;
	}

	/**
	 * Removes the first run of consecutive RAM SECTION blocks after the disassembly start and
	 * returns where they began, or where they go if none exist.
	 */
	private static int removeRamSections(List<SourceLine> lines) {
		for(int i = findBeginningOfDisassembly(lines); i < lines.size(); i++) {
			final SourceLine line = lines.get(i);
			if(line.toString().startsWith("SECTION") && (line.toString().contains("WRAM0[") || line.toString().contains("WRAMX[") || line.toString().contains("HRAM[") || line.toString().contains("SRAM["))) {
				// Starts one line early to include the EMPTY_LINE that writeRamSections puts
				// before each header.
				int startIndex = i-1;
				SourceLine currentLine = line;
				while(currentLine.toString().startsWith("SECTION") && (currentLine.toString().contains("WRAM0[") || currentLine.toString().contains("WRAMX[") || currentLine.toString().contains("HRAM[") || currentLine.toString().contains("SRAM["))) {
					++i;
					currentLine = lines.get(i);
					// Expects a later SECTION line or the ports header to end each block; the run
					// stops at the first SECTION without a RAM marker or at the ports block.
					while(currentLine != SourceLine.PORTS_HEAD_COMMENT && !currentLine.toString().startsWith("SECTION")) {
						++i;
						currentLine = lines.get(i);
					}
				}
				// Removes from the blank line before the first RAM header up to, but not
				// including, the line that ended the run.
				lines.subList(startIndex, i).clear();
				return startIndex;
			}
		}
		// No RAM sections exist: the first pass wrote only the closing empty line, which the new ones replace.
		int i = findBeginningOfDisassembly(lines);
		lines.remove(i);
		return i;
	}

	private void rewriteRamSections(List<SourceLine> lines, Map<List<Symbol>> symbols, SectionProvider sectionProvider, HashMap<IntHashSet> ramReferences, HashMap<IntHashSet> sramReferences, HashIntMap ramAccessSize, HashIntMap sramAccessSize, String commentFormatWRAM, String commentFormatSRAM) {
		writeRamSections(lines, removeRamSections(lines), symbols, sectionProvider, ramReferences, sramReferences, ramAccessSize, sramAccessSize, commentFormatWRAM, commentFormatSRAM);
	}

	private static void writePortEqus(List<SourceLine> lines, Map<String> portNames, HashMap<IntHashSet> portReferences, String commentFormatPort) {
		writePortEqus(lines, lines.size(), portNames, portReferences, commentFormatPort);
	}

	private static void writePortEqus(List<SourceLine> lines, int index, Map<String> portNames, HashMap<IntHashSet> portReferences, String commentFormatPort) {
		if(index < 0)
			return;

		List<SourceLine> tmpLines = new ArrayList<>(portReferences.size() + 4);

		// Write port EQUs grouped by in and out ports which are sorted by port number
		TreeSet<Integer> getOrSetPorts = new TreeSet<>();
		IntHashSet inPorts = new IntHashSet();
		IntHashSet outPorts = new IntHashSet();
		for(Map.Entry<IntHashSet> entry : portReferences.entrySet()){
			int port = entry.getKey();

			getOrSetPorts.add(port);

			// Collect port usages
			boolean isInPort = false, isOutPort = false;
			// Output names are stored under port and input names under -port. The comparison is by
			// reference: when both lookups give the same object (both null, or port 0 since -0 is
			// 0), the port is listed only as an output.
			if(portNames.get(port) != portNames.get(-port)) { // Determine port direction based on the port usages' instruction
				for(int e : entry.getValue().keys()) {
					// Each usage is classified with isPortRead, and the scan stops early once both
					// directions are seen.
					if(Z80Disassembler.isPortRead(port, e)){
						isInPort = true;
					}else{
						isOutPort = true;
					}
					if(isInPort && isOutPort){
						break;
					}
				}
			} else{ // Port read and write have the same name <=> can be used for input and output at the same time
				isOutPort = true;
			}

			if(isOutPort) {
				outPorts.add(port);
			}
			if(isInPort) {
				inPorts.add(port);
			}
		}

		if(!getOrSetPorts.isEmpty()) {
			tmpLines.add(SourceLine.PORTS_HEAD_COMMENT);

			// Write used out ports
			for(int e : getOrSetPorts) {
				// A port with no classified usage is neither in nor out, so it also lands in this
				// output list.
				if(outPorts.contains(e) || !inPorts.contains(e)) {
					String label = portNames.get(e);
					if(label != null)
						tmpLines.add(new SourceLine(label + " EQU" + PREFIXED_HEX_STRINGS[e]));
					else{
						if(outPorts.contains(e))
							tmpLines.add(new SourceLine(String.format(commentFormatPort, e) + " EQU" + PREFIXED_HEX_STRINGS[e]));
						else
							tmpLines.add(new SourceLine(String.format(commentFormatPort, e) + " EQU" + PREFIXED_HEX_STRINGS[e]));
					}
				}
			}

			if(!inPorts.isEmpty()) {
				tmpLines.add(SourceLine.EMPTY_LINE);
				tmpLines.add(new SourceLine("; Input Ports"));

				// Write used input ports
				for(int e : getOrSetPorts) {
					if(inPorts.contains(e)) {
						// Input labels are looked up under the negated port number.
						String label = portNames.get(-e);
						if(label != null)
							tmpLines.add(new SourceLine(label + " EQU" + PREFIXED_HEX_STRINGS[e]));
						else{
							if(outPorts.contains(e))
								tmpLines.add(new SourceLine(String.format(commentFormatPort, e) + " EQU" + PREFIXED_HEX_STRINGS[e]));
							else
								tmpLines.add(new SourceLine(String.format(commentFormatPort, e) + " EQU" + PREFIXED_HEX_STRINGS[e]));
						}
					}
				}
			}

			// Closing blank line, which removePortEqus deletes along with the block.
			tmpLines.add(SourceLine.EMPTY_LINE);
		}

		// With no referenced ports, tmpLines is empty and nothing is inserted.
		lines.addAll(index, tmpLines);
	}

	private static int removePortEqus(List<SourceLine> lines) {
		for(int i = findBeginningOfDisassembly(lines); i < lines.size(); i++) {
			SourceLine line = lines.get(i);
			// Matched by identity, so only the shared PORTS_HEAD_COMMENT object inserted by
			// writePortEqus marks the block.
			if(line == SourceLine.PORTS_HEAD_COMMENT) {
				int startIndex = i;
				++i;
				SourceLine currentLine = lines.get(i);
				while(currentLine.toString().contains(" EQU ")) {
					++i;
					currentLine = lines.get(i);
				}
				// Checks i+1 because line i is the blank line placed before "; Input Ports".
				if("; Input Ports".equals(lines.get(i+1).toString())) {
					i+=2;
					currentLine = lines.get(i);
					while(currentLine.toString().contains(" EQU ")) {
						++i;
						currentLine = lines.get(i);
					}
				}
				// The pre-increment also removes the closing blank line.
				lines.subList(startIndex, ++i).clear();
				return startIndex;
			}else if(line.getAddress() >= 0){
				while(i > 0 && line != SourceLine.EMPTY_LINE)
					line = lines.get(--i);
				return i+1;
			}
		}
		// -1 makes writePortEqus insert nothing.
		return -1;
	}

	private static void rewritePortEqus(List<SourceLine> lines, Map<String> portNames, HashMap<IntHashSet> portReferences, String commentFormatPort) {
		writePortEqus(lines, removePortEqus(lines), portNames, portReferences, commentFormatPort);
	}

}//end RGBDS dialect
