/*
 * Produces WLA DX assembler text for a Z80 disassembly: a .MEMORYMAP/.ROMBANKMAP header sized from
 * the ROM, .BANK/.ORG lines at each bank start, .enum blocks naming accessed RAM and SRAM
 * addresses, and .define blocks naming I/O ports, plus small syntax answers such as data
 * directives and byte operators. The write methods append their block at the end of the code list.
 * The update methods first locate and remove the block written earlier, then reinsert the new one
 * at that same index, so a rewrite keeps its place among other lines. Removal depends on the exact
 * layout that writing produces, including the blank lines around each block.
 */
package disassembler.dialects;

import assembler.HexStrings;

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

public class WlaSmsDialect implements AssemblerDialect{
	/**
	 * Lazily created by getInstance; it only ever holds a plain WlaSmsDialect built with slot 2,
	 * never a subclass instance.
	 */
	private static AssemblerDialect instance;
	
	/**
	 * Slot that writeStartOfBank leaves out of .BANK lines; writeMemoryMap always declares
	 * DEFAULTSLOT 2, which matches the value the no-argument constructor passes.
	 */
	private final int defaultSlot;
	private WlaSmsDialect(){
		this(2);
	}
	/**
	 * Protected so subclasses can choose a different default slot.
	 */
	protected WlaSmsDialect(int defaultSlot){
		this.defaultSlot = defaultSlot;
	}
	
	public static AssemblerDialect getInstance(){
		if(instance==null)
			instance = new WlaSmsDialect();
		return instance;
	}
	
	@Override
	public void writeHeader(List<SourceLine> code, int[] rom, boolean remapRAM) {
		writeMemoryMap(code, rom, remapRAM);
	}

	@Override
	public void writeRAMdefinitions(List<SourceLine> code, Map<List<Symbol>> ramSymbols, SectionProvider sectionProvider, 
			HashMap<IntHashSet> ramAccesses, HashMap<IntHashSet> sramAccesses, HashIntMap ramSizes, HashIntMap sramSizes,
			String prefixRAM, String prefixSRAM) {
		// The section provider is not passed on; the enums go at the current end of the code.
		writeEnums(code, ramSymbols, ramAccesses, sramAccesses, ramSizes, sramSizes, prefixRAM, prefixSRAM);
	}
	@Override
	public void updateRAMdefinitions(List<SourceLine> code, Map<List<Symbol>> ramSymbols, SectionProvider sectionProvider, 
			HashMap<IntHashSet> ramAccesses, HashMap<IntHashSet> sramAccesses, HashIntMap ramSizes, HashIntMap sramSizes,
			String prefixRAM, String prefixSRAM) {
		// Replaces the enum blocks written earlier, in place.
		rewriteEnums(code, ramSymbols, ramAccesses, sramAccesses, ramSizes, sramSizes, prefixRAM, prefixSRAM);
	}

	@Override
	public void writePortDefinitions(List<SourceLine> code, Map<String> portLabels, HashMap<IntHashSet> portUsage, String prefix_io){
		writePortDefines(code, portLabels, portUsage, prefix_io);
	}

	@Override
	public void updatePortDefinitions(List<SourceLine> code, Map<String> portLabels, HashMap<IntHashSet> portUsage, String prefix_io){
		// Replaces the port block written earlier, in place; if neither a port header nor an
		// addressed line is found, nothing is written.
		rewritePortDefines(code, portLabels, portUsage, prefix_io);
	}
	
	@Override
	public void writeStartOfBank(List<SourceLine> code, int number, int slot) {
		// Requires a non-empty code list; comparing by identity with the shared empty line avoids
		// stacking two blank lines.
		if(code.get(code.size()-1)!=SourceLine.EMPTY_LINE)
			code.add(SourceLine.EMPTY_LINE);
		// Example: bank 3 in slot 1 gives ".BANK 3 SLOT 1", while bank 3 in the default slot 2
		// gives just ".BANK 3".
		if(slot!=defaultSlot)
			code.add(new SourceLine(new StringBuilder().append(".BANK ").append(number).append(" SLOT ").append(slot).toString()));
		else
			code.add(new SourceLine(new StringBuilder().append(".BANK ").append(number).toString()));
		// Origins are relative to the bank, so each bank starts at $0000.
		code.add(new SourceLine(".ORG $0000"));
		code.add(SourceLine.EMPTY_LINE);
	}

	@Override
	public void writeSection(List<SourceLine> code, Section section) {
		//no section support in this dialect
	}

	@Override
	public char getChildLabelChar() {
		return '@';
	}
	@Override
	public String getDataPrefix(int width){
		// Widths above 4 use .dsb, width 2 uses .dw, and every other width, including 3 and 4,
		// falls back to .db.
		if(width>4)
			return ".dsb";
		return width==2? ".dw" : ".db";
	}
	@Override
	public String getHighByte(String expression){
		// WLA DX high-byte operator: "label" becomes ">label"; getLowByte likewise prefixes "<".
		return new StringBuilder().append(">").append(expression).toString();
	}
	@Override
	public String getLowByte(String expression){
		return new StringBuilder().append("<").append(expression).toString();
	}
	@Override
	public String getCurrentAddressSymbol() {
		return null;
	}
	@Override
	public boolean requiresDataCommas() {
		return false;
	}
	@Override
	public boolean requiresSquareBrackets() {
		return false;
	}
	@Override
	public boolean requiresAbsoluteAddressesForRelativeBranches() {
		return false;
	}
	@Override
	public boolean supportsAnonymousLabels() {
		return true;
	}
	@Override
	public String getIncBinLine(String path) {
		// A null path still yields a directive, with "..." in place of the file name.
		return path!=null? new StringBuilder().append(".incbin \"").append(path).append("\"").toString() : ".incbin ...";
	}

	protected void writeMemoryMap(List<SourceLine> code, int[] rom, boolean remapRAM){
		code.add(new SourceLine(".MEMORYMAP"));
		// With remapping, the first 32 KiB is split into a $7FF0-byte slot and a 16-byte slot at
		// $7FF0, so slots 0 and 1 together still cover $0000-$7FFF and slot 2 stays at $8000.
		if(remapRAM){
			code.add(new SourceLine("SLOTSIZE $7FF0"));
			code.add(new SourceLine("SLOT 0 $0000"));
			code.add(new SourceLine("SLOTSIZE $10"));
			code.add(new SourceLine("SLOT 1 $7FF0"));
			code.add(new SourceLine("SLOTSIZE $4000"));
			code.add(new SourceLine("SLOT 2 $8000"));
		}else{
			code.add(new SourceLine("SLOTSIZE $4000"));
			code.add(new SourceLine("SLOT 0 $0000"));
			code.add(new SourceLine("SLOT 1 $4000"));
			code.add(new SourceLine("SLOT 2 $8000"));
		}
		code.add(new SourceLine("DEFAULTSLOT 2"));
		code.add(new SourceLine(".ENDME"));
		
		code.add(new SourceLine(".ROMBANKMAP"));
		code.add(new SourceLine(new StringBuilder().append("BANKSTOTAL ").append((rom.length-1)/0x4000 +1).toString())); // /(16 kiB = banksize) + 1
		if(remapRAM){
			code.add(new SourceLine("BANKSIZE $7FF0"));
			code.add(new SourceLine("BANKS 1"));
			code.add(new SourceLine("BANKSIZE $10"));
			code.add(new SourceLine("BANKS 1"));
			// In remap mode the $7FF0 and $10 banks together take the place of two 16 KiB banks,
			// so only the rest are listed as $4000 banks; a 32 KiB ROM gives 2-2=0 and the entry
			// is skipped, while a 256 KiB ROM gives 16-2=14.
			if((rom.length-1)/0x4000 +1 - 2 > 0){
				code.add(new SourceLine("BANKSIZE $4000"));
				code.add(new SourceLine(new StringBuilder().append("BANKS ").append((rom.length-1)/0x4000 +1 - 2).toString()));
			}
		}else{
			code.add(new SourceLine("BANKSIZE $4000"));
			code.add(new SourceLine(new StringBuilder().append("BANKS ").append((rom.length-1)/0x4000 +1).toString()));
		}
		code.add(new SourceLine(".ENDRO"));
	}

	////////////////
	// RAM Usage //
	//////////////
	
	private void writeEnums(List<SourceLine> code, Map<List<Symbol>> ramSymbols, HashMap<IntHashSet> ramAccesses, HashMap<IntHashSet> sramAccesses, HashIntMap ramSizes, HashIntMap sramSizes, String prefixRAM, String prefixSRAM){
		// Inserting at code.size() appends the blocks.
		writeEnums(code, code.size(), ramSymbols, ramAccesses, sramAccesses, ramSizes, sramSizes, prefixRAM, prefixSRAM);
	}
	/**
	 * Creates .enum definitions for RAM and SRAM and inserts them at the given line.
	 */
	private void writeEnums(List<SourceLine> code, int section, Map<List<Symbol>> ramSymbols, HashMap<IntHashSet> ramAccesses, HashMap<IntHashSet> sramAccesses, HashIntMap ramSizes, HashIntMap sramSizes, String prefixRAM, String prefixSRAM){
		// A negative index means no place was found, so nothing is inserted.
		if(section<0)
			return;
		// The loop treats bit j of the access set as address $C000|j, while symbol keys are tested
		// at the absolute address.
		BitSet ram = ramAccesses.keyBitSet();
		BitSet sram = sramAccesses.keyBitSet();
		BitSet ramSymbolKeys = Symbols.getRamSymbolKeys(ramSymbols);
		
		List<SourceLine> ramEnums = new ArrayList<>(2*(ramAccesses.size()+sramAccesses.size()));
		// True while no .enum is open; each gap closes the open block, so every run of used
		// addresses gets its own .enum.
		boolean closed = true;
		for(int j=0; j<0x10000; j++){
			Symbol symbol = ramSymbolKeys.get(0xc000|j)? Symbols.findRAMSymbol(0xc000|j, ramSymbols) : null;
			if(!ram.get(j) && symbol==null){
				if(!closed){
					ramEnums.add(new SourceLine(".ende"));
					closed = true;
				}
				//skip to the next accessed address or symbol
				// Symbol keys at $FF80 or above are left unshifted, so they never pull the scan
				// back into the offset range; below that the key is converted to an offset from
				// $C000.
				int nextSymbol = Symbols.nextRamSymbolOffset(ramSymbolKeys, 0xc000|j);
				// nextSetBit returns -1 when nothing follows; masking with 0x7fffffff turns that
				// into Integer.MAX_VALUE so Math.min picks the other candidate, and if both are
				// absent j jumps past the loop bound. Example: unused j=0x10, next access 0x20,
				// next symbol offset 0x18 gives j=0x17, and the loop increment lands on 0x18.
				j = Math.min(ram.nextSetBit(j)&0x7fffffff, nextSymbol&0x7fffffff) - 1;
			}else{
				if(closed){
					ramEnums.add(SourceLine.EMPTY_LINE);
					// The block starts at the absolute address, e.g. offset 0x10 gives ".enum
					// $C010 export".
					ramEnums.add(new SourceLine(new StringBuilder().append(".enum $").append(Integer.toHexString(0xc000|j).toUpperCase()).append(" export").toString()));
					closed = false;
				}
				int nextKey = Symbols.nextRamSymbolOffset(ramSymbolKeys, (0xc000|j)+1);
				// The entry may span up to the nearer of the next accessed address and next
				// symbol; a span over one byte is then capped by the recorded size, and with no
				// recorded size (Integer.MIN_VALUE) it shrinks to one byte. Example: access at
				// 0x10, next at 0x14, recorded size 2 gives dsb 2; no size gives 1.
				int dsb = Math.min(ram.nextSetBit(j+1)&0x7fffffff, nextKey&0x7fffffff) - j;
				if(dsb>1){
					int size = ramSizes.get(j);
					dsb = size!=Integer.MIN_VALUE? Math.min(dsb, size) : 1;
				}
				// Size 1 becomes db, 2 becomes dw, larger sizes dsb with a hex count, e.g. 5 gives
				// " dsb $5".
				String type = dsb==1? " db" : dsb==2? " dw" : new StringBuilder().append(" dsb $").append(Integer.toHexString(dsb)).toString();
				// A symbol's label and optional tab-separated comment win over the generated name,
				// which formats prefixRAM with the absolute address.
				if(symbol!=null)
					ramEnums.add(new SourceLine(new StringBuilder().append(symbol.getLabel()).append(type).append(symbol.getComment()!=null? "\t"+symbol.getComment() : "").toString()));
				else
					ramEnums.add(new SourceLine(new StringBuilder().append(String.format(prefixRAM, 0xc000|j)).append(type).toString()));
				// Skips the bytes the entry covers so the next pass starts after it.
				j += dsb-1;
			}
		}
		if(!closed)
			ramEnums.add(new SourceLine(".ende"));
		
		// SRAM keys are bank-relative: key k is bank*size plus offset, and each bank's enum sits
		// at getSRAMstart() plus the offset. Example: bank 1, offset $10 gives k=$4010 in the key
		// and label, but ".enum $8010".
		int sramSize = getSRAMsize();
		int sramMask = sramSize-1;
		for(int i=0; i<getNumSRAMbanks(); i++){
			closed = true;
			for(int j=0; j<sramSize; j++){
				// * and & bind tighter than |, so this reads i*sramSize | (j & sramMask).
				int k = i*sramSize | j & sramMask;
				if(sram.get(k)){
					if(closed){
						ramEnums.add(SourceLine.EMPTY_LINE);
						ramEnums.add(new SourceLine(new StringBuilder().append(".enum $").append(Integer.toHexString(getSRAMstart() | k & sramMask).toUpperCase()).append(" export").toString()));
						closed = false;
					}
					// SRAM entries are sized only by the next accessed SRAM key, which may lie in
					// a later bank, then capped as for RAM.
					int dsb = (sram.nextSetBit(k+1)&0x7fffffff) - k;
					if(dsb>1){
						int size = sramSizes.get(k);
						dsb = size!=Integer.MIN_VALUE? Math.min(dsb, size) : 1;
					}
					String type = dsb==1? " db" : dsb==2? " dw" : new StringBuilder().append(" dsb $").append(Integer.toHexString(dsb)).toString();
					ramEnums.add(new SourceLine(new StringBuilder().append(String.format(prefixSRAM, k)).append(type).toString()));
					j += dsb-1;
				}else{
					if(!closed){
						ramEnums.add(new SourceLine(".ende"));
						closed = true;
					}
					//skip to the next accessed address
					j = (sram.nextSetBit(k)&0x7fffffff) - i*sramSize - 1;
				}
			}
			if(!closed)
				ramEnums.add(new SourceLine(".ende"));
		}
		
		// This closing blank line is always written, even with no blocks at all; removeEnums
		// relies on it when clearing the region.
		ramEnums.add(SourceLine.EMPTY_LINE);
		// Inserts at index section, shifting later lines down.
		code.addAll(section, ramEnums);
	}
	/**
	 * Protected layout hooks: two SRAM banks of $4000 bytes, addressed from $8000; subclasses can
	 * override them.
	 */
	protected int getNumSRAMbanks(){
		return 2;
	}
	protected int getSRAMsize(){
		return 0x4000;
	}
	protected int getSRAMstart(){
		return 0x8000;
	}
	/**
	 * Removes all currently defined enums.
	 * 
	 * @return	first line index of enums, or where they go if there were none
	 */
	private static int removeEnums(List<SourceLine> code){
		// Scans only from the start of the disassembly, stopping at the first .enum line.
		for(int i = Z80Disassembler.findBeginningOfDisassembly(code);i<code.size();i++){
			SourceLine line = code.get(i);
			if(line.toString().startsWith(".enum")){
				// One back, to include the blank line written before each .enum.
				int startIndex = i-1;
				while(line.toString().startsWith(".enum")){
					while(!line.toString().startsWith(".ende")) line = code.get(++i);
					 i+=2;
					 line = code.get(i);
				}code.subList(startIndex, i).clear();
				return startIndex;
			}
		}
		// No enums exist: the first pass wrote only the closing empty line, which the new enums replace.
		int i = Z80Disassembler.findBeginningOfDisassembly(code);
		code.remove(i);
		return i;
	}
	private void rewriteEnums(List<SourceLine> code, Map<List<Symbol>> ramSymbols, HashMap<IntHashSet> ramAccesses, HashMap<IntHashSet> sramAccesses, HashIntMap ramSizes, HashIntMap sramSizes, String prefixRAM, String prefixSRAM) {
		// Removal runs first, so the index handed to writeEnums is where the old blocks began.
		writeEnums(code, removeEnums(code), ramSymbols, ramAccesses, sramAccesses, ramSizes, sramSizes, prefixRAM, prefixSRAM);
	}
	
	////////////////
	// I/O Usage //
	//////////////
	
	private static void writePortDefines(List<SourceLine> code, Map<String> portLabels, HashMap<IntHashSet> portAccesses, String prefix_io){
		writePortDefines(code, code.size(), portLabels, portAccesses, prefix_io);
	}
	/**
	 * Creates .define's for device IO ports.
	 */
	private static void writePortDefines(List<SourceLine> code, int section, Map<String> portLabels, HashMap<IntHashSet> portAccesses, String prefix_io){
		if(section<0)
			return;
		// The TreeSet sorts used ports ascending; each port goes into outports, inports or both.
		List<SourceLine> ioDefines = new ArrayList<SourceLine>(portAccesses.size()+4);
		TreeSet<Integer> portUsage = new TreeSet<Integer>();
		IntHashSet outports = new IntHashSet();
		IntHashSet inports = new IntHashSet();
		for(Map.Entry<IntHashSet> entry : portAccesses.entrySet()){
			int key = entry.getKey();
			portUsage.add(key);
			boolean read = false;
			boolean write = false;
			// Input labels are stored under the negated port number; only when the input and
			// output labels differ (compared by reference) are accesses classified, stopping once
			// both a read and a write are seen. Otherwise the port counts as written only; port 0
			// always falls here since -0 is 0.
			if(portLabels.get(key) != portLabels.get(-key))
				for(int i : entry.getValue().keys())
					if(Z80Disassembler.isPortRead(key, i)){
						read = true;
						if(write)
							break;
					}else{
						write = true;
						if(read)
							break;
					}
			else
				write=true;
			if(write)
				outports.add(key);
			if(read)
				inports.add(key);
		}
		if(!portUsage.isEmpty()){
			ioDefines.add(SourceLine.PORTS_HEAD_COMMENT);
			
			for(int i : portUsage){
				// Ports that are only read are skipped here and listed in the input section
				// instead; a port both read and written appears in both.
				if(!outports.contains(i) && inports.contains(i))//don't create a macro for inport pins
					continue;
				// This section uses the label under the port number, else prefix_io formatted with
				// the port.
				String sym = portLabels.get(i);
				if(sym != null)
					ioDefines.add(new SourceLine(new StringBuilder().append(".define ").append(sym).append(HexStrings.PREFIXED_HEX_STRINGS[i]).toString()));
				else if(outports.contains(i))
					ioDefines.add(new SourceLine(new StringBuilder().append(".define ").append(String.format(prefix_io, i)).append(HexStrings.PREFIXED_HEX_STRINGS[i]).toString()));
				else
					ioDefines.add(new SourceLine(new StringBuilder().append(".define ").append(String.format(prefix_io, i)).append(HexStrings.PREFIXED_HEX_STRINGS[i]).toString()));
			}
			if(!inports.isEmpty()){
				ioDefines.add(SourceLine.EMPTY_LINE);
				ioDefines.add(new SourceLine("; Input Ports"));
				
				for(int i : portUsage){
					if(!inports.contains(i))
						continue;
					// Input defines use the label under the negated port, else the same generated
					// name.
					String sym = portLabels.get(-i);
					if(sym != null)
						ioDefines.add(new SourceLine(new StringBuilder().append(".define ").append(sym).append(HexStrings.PREFIXED_HEX_STRINGS[i]).toString()));
					else if(outports.contains(i))
						ioDefines.add(new SourceLine(new StringBuilder().append(".define ").append(String.format(prefix_io, i)).append(HexStrings.PREFIXED_HEX_STRINGS[i]).toString()));
					else
						ioDefines.add(new SourceLine(new StringBuilder().append(".define ").append(String.format(prefix_io, i)).append(HexStrings.PREFIXED_HEX_STRINGS[i]).toString()));
				}
			}
			ioDefines.add(SourceLine.EMPTY_LINE);
		}

		// With no used ports the list is empty and nothing is inserted.
		code.addAll(section, ioDefines);
	}
	private static int removePortDefines(List<SourceLine> code){
		for(int i = Z80Disassembler.findBeginningOfDisassembly(code);i<code.size();i++){
			SourceLine line = code.get(i);
			// The header is found by identity with the shared constant.
			if(line==SourceLine.PORTS_HEAD_COMMENT){
				int startIndex = i;
				line = code.get(++i);
				while(line.toString().startsWith(".define")) line = code.get(++i);
				// Here i sits on the blank line after the output defines; if "; Input Ports"
				// follows, jump past both and skip the input defines too.
				if("; Input Ports".equals(code.get(i+1).toString())){
					line = code.get(i+=2);
					while(line.toString().startsWith(".define")) line = code.get(++i);
				}i++;
				code.subList(startIndex, i).clear();
				return startIndex;
			}else if(line.getAddress()>=0){
				while(i>0 && line!=SourceLine.EMPTY_LINE)
					line = code.get(--i);
				return ++i;
			}
		}
		// With no header and no addressed line, -1 makes writePortDefines insert nothing.
		return -1;
	}
	private static void rewritePortDefines(List<SourceLine> code, Map<String> portLabels, HashMap<IntHashSet> portUsage, String prefix_io){
		writePortDefines(code, removePortDefines(code), portLabels, portUsage, prefix_io);
	}

	
	@Override
	public String toString(){
		return "WLA DX";
	}

}
