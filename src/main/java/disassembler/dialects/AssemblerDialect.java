package disassembler.dialects;

import disassembler.Section;
import disassembler.SectionProvider;
import disassembler.Symbols;
import disassembler.Z80Disassembler;

import java.util.List;

import util.map.HashIntMap;
import util.map.HashMap;
import util.map.Map;
import util.set.IntHashSet;

/**
 * Each dialect turns the disassembler's neutral output into one assembler's syntax; callers pass
 * the shared line list and implementations append to it or edit it in place.
 */
public interface AssemblerDialect{

	public void writeHeader(List<Z80Disassembler.SourceLine> lines, int[] rom, boolean isPaged);	//write all sorts of info before Start Of Bank 0

	/**
	 * Called once on the first pass; the update variant below replaces the block this wrote, so
	 * both must produce text the update variant can find again.
	 */
	void writeRAMdefinitions(List<Z80Disassembler.SourceLine> lines, Map<List<Symbols.Symbol>> symbols, SectionProvider sectionProvider, HashMap<IntHashSet> ramReferences, HashMap<IntHashSet> sramReferences, HashIntMap ramAccessSize, HashIntMap sramAccessSize, String commentFormatWRAM, String commentFormatSRAM);	//Write "SECTION" definitions for used WRAM and SRAM parts
	/**
	 * Does nothing if no earlier block can be located in the lines.
	 */
	void updateRAMdefinitions(List<Z80Disassembler.SourceLine> lines, Map<List<Symbols.Symbol>> symbols, SectionProvider sectionProvider, HashMap<IntHashSet> ramReferences, HashMap<IntHashSet> sramReferences, HashIntMap ramAccessSize, HashIntMap sramAccessSize, String commentFormatWRAM, String commentFormatSRAM);	//update already written "SECTION" definitions for WRAM and SRAM

	void writePortDefinitions(List<Z80Disassembler.SourceLine> lines, Map<String> portNames, HashMap<IntHashSet> portReferences, String commentFormatPort);	//Write "EQU" definitions for used ports
	/**
	 * Does nothing if no earlier port block can be located in the lines.
	 */
	void updatePortDefinitions(List<Z80Disassembler.SourceLine> lines, Map<String> portNames, HashMap<IntHashSet> portReferences, String commentFormatPort);	//update already written "EQU" definitions for used ports

	public void writeStartOfBank(List<Z80Disassembler.SourceLine> lines, int bank, int slot);	//write some kind of command to start a bank and maybe give some meta info
	public void writeSection(List<Z80Disassembler.SourceLine> lines, Section section);	//write a "SECTION" command and associated info like RAM, I/O and ASM sections

	public char getChildLabelChar();	//return char used for child label
	/**
	 * Sizes 3 and 4 fall through to the byte prefix in RGBDS, so callers should only rely on 1, 2
	 * and sizes above 4.
	 */
	public String getDataPrefix(int size);	//return a data prefix to create data blocks like bytes (size=1), words (size=2) and available space (size > 4)
	String getHighByte(String addressString);	//get high byte of address using that assembly dialect/macro
	String getLowByte(String addressString);	//get low byte of address using that assembly dialect/macro
	String getCurrentAddressSymbol();	//return a string representing the current line's address
	boolean requiresDataCommas();	//returns wether data comma separated lists require comma separators or not
	boolean requiresSquareBrackets();	//returns if instructions with pointers require square brackets around the referenced values or not
	/**
	 * When true, relative jumps are written with their target address instead of an offset.
	 */
	boolean requiresAbsoluteAddressesForRelativeBranches();	//returns wether relative branching instruction need absolute addresses or not

	boolean supportsAnonymousLabels();	//returns wether anonymous labels are supported or not
	/**
	 * A null filename still yields a line, so callers need not special-case it.
	 */
	String getIncBinLine(String filename);	//return a line for the given dialect that includes a file as binary data. If filename is null just return a dummy.

}
