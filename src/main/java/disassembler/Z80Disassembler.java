package disassembler;

import assembler.HexStrings;
import assembler.LR35902Assembler;
import assembler.ROMBankMap;
import assembler.SourceMap;
import assembler.Z80Assembler;
import assembler.Z80Instruction;
import assembler.Z80ParseResult;
import assembler.Z80SourceLine;
import assembler.gb.GBParserMultiplexer;
import assembler.mastersystem.DefaultROMBankMap;
import assembler.parsers.ExpressionEvaluator;
import assembler.rgbds.RGBDSParser;
import assembler.sjasm.SjasmParser;
import assembler.wladx.WLAParser;

import components.cpu.CpuInfo;
import components.cpu.Z80Info;

import disassembler.dialects.AssemblerDialect;
import disassembler.dialects.RgbdsDialect;
import disassembler.dialects.SjasmMsxDialect;
import disassembler.dialects.WlaSmsDialect;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TreeMap;

import lansator.LansatorDebugInfo;
import lansator.LansatorSourceMap;

import msx.MSXZ80Info;

import sdcc.CDBParser;
import sdcc.cdb.LinkerSymbolRecord;
import sdcc.cdb.Record;

import system.EmulatableSystem;
import system.RamRomMap;

import util.deque.ArrayIntDeque;
import util.deque.IntDeque;
import util.map.HashIntMap;
import util.map.HashMap;
import util.map.Map;
import util.set.IntHashSet;

/**
 * Disassembler for Z80 code (Master System, Game Gear, SG-1000, MSX); LR35902Disassembler adapts it
 * to the Game Boy.
 * <p>
 * The analysis starts at the entry points (and the code entries of the .cfg file), follows jumps,
 * calls and returns while tracking register, stack and memory values, and so finds code, data
 * read by code, labels, references, RAM, SRAM and port usage and the ROM banks selected by mapper
 * writes. The results are kept in static state, rendered into source lines in the selected
 * assembler dialect and answer the debugger's queries. ROM addresses are offsets into the ROM
 * image; CPU addresses are what the CPU sees through the 16 KiB slots.
 */
public class Z80Disassembler {
	private static final int BANK_SIZE = 0x4000;
	/** bytes per data line */
	private static final int DATA_LINE_SIZE = 16;

	/**
	 * Only one instance is used; createInstance replaces one of another class.
	 */
	protected static Z80Disassembler instance;
	protected static boolean msx_2;
	/**
	 * Dialect, label formats and settings are static, so every render uses the last ones set.
	 */
	protected static AssemblerDialect dialect = WlaSmsDialect.getInstance();
	protected boolean shouldReturn;

	static String FORMAT_CODE_LABEL = "_LABEL_%X_";
	static String FORMAT_DATA_LABEL = "_DATA_%X_";
	static String FORMAT_RAM_LABEL = "_RAM_%X_";
	static String FORMAT_SRAM_LABEL = "_SRAM_%X_";
	static String FORMAT_PORT_LABEL = "_PORT_%X_";

	/** bytes that belong to instructions */
	private static final BitSet code = new BitSet();
	/** first bytes of instructions */
	private static final BitSet instructions = new BitSet();
	private static final BitSet labels = new BitSet();
	private static final BitSet dataLabels = new BitSet();
	/** set by Set Data: never disassembled */
	private static final BitSet forcedData = new BitSet();
	/** set by Set Code and the .cfg file: always disassembled */
	private static final BitSet forcedCode = new BitSet();
	/** ROM address -> ROM addresses of the instructions referencing it */
	private static final HashMap<IntHashSet> references = new HashMap<IntHashSet>();
	/** mapped RAM address -> users */
	private static final HashMap<IntHashSet> ramReferences = new HashMap<IntHashSet>();
	/** SRAM offset -> users */
	private static final HashMap<IntHashSet> sramReferences = new HashMap<IntHashSet>();
	/** port -> users */
	private static final HashMap<IntHashSet> portReferences = new HashMap<IntHashSet>();
	private static final HashIntMap ramAccessSize = new HashIntMap();
	private static final HashIntMap sramAccessSize = new HashIntMap();
	/** mapped RAM address / SRAM offset -> ROM address of the code found running there */
	private static final HashIntMap ramCode = new HashIntMap();
	private static final HashIntMap sramCode = new HashIntMap();
	/** ROM address of an instruction -> ROM address of the target it was resolved to */
	private static final HashIntMap targets = new HashIntMap();
	/** ROM bank -> slot it was seen in */
	private static final HashIntMap slots = new HashIntMap();
	private static SourceMap sourceMap;
	/**
	 * Volatile so a call to abort from another thread stops the running analysis.
	 */
	private static volatile boolean aborted;
	/**
	 * The ROM image of the last analyze, generateLines or setCode; the static queries read it.
	 */
	private static int[] memory = new int[0];
	private static BitSet romSymbols = new BitSet();
	private static Map<List<Symbols.Symbol>> symbolCache;
	private static Map<String> portNames;
	private static SourceLine firstBankLine;

	// rendering settings of the last analyze/generateLines
	private static RamRomMap lastRamRomMap;
	private static SectionProvider lastSectionProvider;
	/** data blocks larger than this are written as incbin; Integer.MAX_VALUE means never */
	private static int maxDataBlockSize = Integer.MAX_VALUE;
	private static int dsbBlockSize = 32;
	private static boolean createLinkFile;
	private static boolean anonymousLabels;
	private static boolean upperCaseMnemonics;
	private static boolean allowCallsToUnknownRAM;

	/////////////////////
	// Nested types    //
	/////////////////////

	/**
	 * One row of the disassembly: a label, comment or directive (address -1) or the code or data at
	 * an address.
	 */
	public static class SourceLine {
		/**
		 * These lines are found again by identity, so they must not be replaced by equal copies.
		 */
		public static final SourceLine EMPTY_LINE = new SourceLine("");
		public static final SourceLine DISASSEMBLING = new SourceLine("Disassembling...");
		/** ends the memory map header; RAM and port definitions follow it */
		public static final SourceLine DISASSEMBLY_HEAD_COMMENT = new SourceLine("");
		public static final SourceLine PORTS_HEAD_COMMENT = new SourceLine("; Ports");

		private final int address;
		private final int size;
		private final String text;
		private final Z80Instruction instruction;
		private File file;
		private int lineNumber = -1;

		public SourceLine(String text) {
			this(-1, 0, text, null);
		}

		public SourceLine(int address, int size, String text) {
			this(address, size, text, null);
		}

		public SourceLine(int address, int size, String text, Z80Instruction instruction) {
			this.address = address;
			this.size = size;
			this.text = text;
			this.instruction = instruction;
		}

		public int getAddress() {
			return address;
		}

		public int getSize() {
			return size;
		}

		/** null for data rows */
		public Z80Instruction getInstruction() {
			return instruction;
		}

		@Override
		public String toString() {
			return text;
		}
	}

	/**
	 * A node of a reference hierarchy: the root names what is referenced, each child an instruction
	 * (or data) referencing it, whose children in turn reference the label the child belongs to.
	 */
	public static class Reference {
		private final int address;
		private final int labelAddress;
		private final boolean code;
		private Collection<Reference> children;

		Reference(int address, int labelAddress, boolean code) {
			this.address = address;
			this.labelAddress = labelAddress;
			this.code = code;
		}

		public int getAddress() {
			return address;
		}

		/** the ROM label this node belongs to; on a root -1 is RAM, -2 SRAM and -3 a port */
		public int getLabelAddress() {
			return labelAddress;
		}

		public boolean isCode() {
			return code;
		}

		public Collection<Reference> getChildren() {
			// Built once on first call; later analysis does not change an existing node's
			// children.
			if (children == null)
				children = toReferences(getUsers());
			return children;
		}

		IntHashSet getUsers() {
			return references.get(labelAddress);
		}
	}

	public static class RamReference extends Reference {
		RamReference(int mappedRam) {
			super(mappedRam, -1, false);
		}

		@Override
		IntHashSet getUsers() {
			return ramReferences.get(getAddress());
		}
	}

	public static class SramReference extends Reference {
		SramReference(int sramAddress) {
			super(sramAddress, -2, false);
		}

		@Override
		IntHashSet getUsers() {
			return sramReferences.get(getAddress());
		}
	}

	public static class PortReference extends Reference {
		private final boolean in;
		private final boolean out;

		PortReference(int port, boolean in, boolean out) {
			super(port, -3, false);
			this.in = in;
			this.out = out;
		}

		@Override
		IntHashSet getUsers() {
			// Users are split into readers and writers by decoding the instruction at each user.
			IntHashSet all = portReferences.get(getAddress());
			IntHashSet users = new IntHashSet();
			if (all != null)
				for (int user : all.keys())
					if (isPortRead(getAddress(), user) ? in : out)
						users.add(user);
			return users;
		}
	}

	/**
	 * Integer keys in an order given by a comparator (e.g. table rows).
	 */
	public static class IntegerTreeMap extends TreeMap<Integer, Object> {
		public IntegerTreeMap() {
		}

		public IntegerTreeMap(java.util.Map<Integer, ?> map, Comparator<Integer> comparator) {
			// The comparator is set before putAll, so the entries take its order.
			super(comparator);
			putAll(map);
		}
	}

	/**
	 * Places the lines parsed from assembler sources in ROM: lines outside sections follow .BANK
	 * and .ORG, fixed sections go to their bank and org, floating sections to where their bytes
	 * match the ROM, largest first.
	 */
	static class ParsingState {
		final List<Z80SourceLine> lines;
		final int[] memory;
		final ROMBankMap bankMap;
		final int[] addresses;
		final BitSet used = new BitSet();

		ParsingState(List<Z80SourceLine> lines, int[] memory, ROMBankMap bankMap) {
			this.lines = lines;
			this.memory = memory;
			this.bankMap = bankMap;
			this.addresses = new int[lines.size()];
			java.util.Arrays.fill(addresses, -1);
		}

		void placeUnsectioned(BitSet inSection) {
			// address is -1 until a line with an address or an .ORG gives it; lines before that
			// stay unplaced.
			int bank = 0;
			int address = -1;
			for (int i = 0; i < lines.size(); i++) {
				Z80SourceLine line = lines.get(i);
				if (inSection.get(i))
					continue;
				String text = line.toString().trim().toUpperCase();
				if (line.getAddress() >= 0) {
					// A line that carries its own address restarts the count there.
					address = line.getAddress();
				} else if (text.startsWith(".BANK")) {
					bank = line.getFirstByte();
					// A .BANK line forgets the address until the next .ORG.
					address = -1;
				} else if (text.startsWith(".ORG")) {
					int org = line.getFirstByte();
					// An .ORG in a bank the map does not have leaves the following lines unplaced.
					address = org >= 0 && bank >= 0 && bank < bankMap.getNumberOfROMBanks() ? bankMap.resolveAddress(bank, org) : -1;
					// The .ORG line itself takes no address.
					continue;
				}
				// Lines without bytes keep -1 and do not advance the address.
				if (address >= 0 && line.getSize() > 0) {
					addresses[i] = address;
					used.set(address, address + line.getSize());
					address += line.getSize();
				}
			}
		}

		void placeSection(assembler.Section section) {
			// Sections without bytes are placed nowhere.
			if (section.getSize() <= 0)
				return;
			int bank = section.getBank();
			boolean validBank = bank >= 0 && bank < bankMap.getNumberOfROMBanks();
			int start = -1;
			switch (section.getMode()) {
			case FORCE:
			case OVERWRITE:
				// FORCE and OVERWRITE sections go exactly to their org, without checking the ROM
				// bytes.
				if (validBank && section.getOrg() >= 0)
					start = bankMap.resolveAddress(bank, section.getOrg());
				break;
			case SUPERFREE:
				// A SUPERFREE section may go into any bank.
				start = find(section, 0, memory.length);
				break;
			default:
				// Other sections are searched in their own bank, or in the whole ROM when the bank
				// is unknown.
				start = validBank ? find(section, bankMap.getBankAddress(bank), bankMap.getBankAddress(bank) + bankMap.getBankSize(bank))
						: find(section, 0, memory.length);
			}
			if (start < 0)
				return;
			int address = start;
			for (int i = section.getBegin(); i < section.getEnd() && i < lines.size(); i++) {
				if (lines.get(i).getSize() > 0) {
					addresses[i] = address;
					address += lines.get(i).getSize();
				}
			}
			// Marks the bytes taken so smaller sections placed later cannot overlap them.
			used.set(start, address);
		}

		private int find(assembler.Section section, int from, int to) {
			// The last start where the section still fits: a 0x8000-byte ROM and 0x100-byte
			// section end the search at 0x7F00.
			to = Math.min(to, memory.length) - section.getSize();
			for (int start = from; start <= to; start++) {
				// The first free position whose bytes match wins.
				if (used.get(start, start + section.getSize()).isEmpty() && matches(section, start))
					return start;
			}
			return -1;
		}

		private boolean matches(assembler.Section section, int start) {
			int address = start;
			for (int i = section.getBegin(); i < section.getEnd() && i < lines.size(); i++) {
				Z80SourceLine line = lines.get(i);
				if (line.getSize() > 0) {
					// Lines without prefix bytes are not compared and match anywhere.
					if (line.getPrefixLength() > 0 && !line.startsWith(memory, address))
						return false;
					address += line.getSize();
				}
			}
			return true;
		}
	}

	/**
	 * What the analysis knows at one instruction: register values, pushed values, the banks
	 * mapped in the four 16 KiB slots, the SRAM mapping, RAM contents written before and the
	 * return addresses known for the path.
	 */
	protected static class State {
		/**
		 * Registers in the order b c d e h l f a; the pairs share these objects, so writing a pair
		 * writes both halves.
		 */
		private final Register[] regs = new Register[8];
		private final RegisterPair[] regPairs = new RegisterPair[3];
		private final List<Value> stack = new ArrayList<Value>();
		private final java.util.HashMap<Integer, Value> ram = new java.util.HashMap<Integer, Value>();
		final int[] banks = new int[4];
		boolean sramEnabled;
		int sramBank;
		int[] retStack = new int[0];
		private int pc;
		private int spOffset;

		State() {
			for (int i = 0; i < regs.length; i++)
				regs[i] = new Register();
			// Pair i joins registers 2i and 2i+1: BC, DE, HL.
			for (int i = 0; i < regPairs.length; i++)
				regPairs[i] = new RegisterPair(regs[2 * i], regs[2 * i + 1]);
		}

		State copy(int pc) {
			State s = new State();
			// Registers are copied by value; the stack list and RAM map are new collections with
			// the same Value objects.
			for (int i = 0; i < regs.length; i++)
				s.regs[i].setValue(regs[i].getValue());
			s.stack.addAll(stack);
			s.ram.putAll(ram);
			System.arraycopy(banks, 0, s.banks, 0, banks.length);
			s.sramEnabled = sramEnabled;
			s.sramBank = sramBank;
			// The return stack array is shared, not copied.
			s.retStack = retStack;
			s.pc = pc;
			s.spOffset = spOffset;
			return s;
		}

		/** b0 c1 d2 e3 h4 l5 f6 a7 */
		public Register[] getRegs() {
			return regs;
		}

		/** bc0 de1 hl2 */
		public RegisterPair[] getRegPairs() {
			return regPairs;
		}

		/** the CPU address after the current instruction */
		public int getPC() {
			return pc;
		}

		/** SP += delta */
		public void addToSP(int delta) {
			// spOffset counts stack growth, so adding to SP shrinks it: INC SP gives an offset one
			// smaller.
			spOffset -= delta;
		}

		/** how far the stack has grown since the start of the path */
		public int getSpOffset() {
			return spOffset;
		}

		void push(Value v) {
			stack.add(v);
			spOffset += 2;
		}

		Value pop() {
			spOffset -= 2;
			// Popping more than was pushed gives an unknown word, and spOffset still drops by two.
			return stack.isEmpty() ? Value.newUnknownValue(0xFFFF) : stack.remove(stack.size() - 1);
		}

		void forgetRegisters() {
			for (Register r : regs)
				r.setValue(Value.newUnknownValue(0xFF));
		}
	}

	public static class Register {
		private Value value = Value.newUnknownValue(0xFF);

		public Value getValue() {
			return value;
		}

		public void setValue(Value value) {
			this.value = value;
		}

		/** the addresses of the instructions the value came from, null if unknown */
		public Address getSource() {
			return value.getSource();
		}

		public void swap() {
			value = value.swap();
		}
	}

	public static class RegisterPair {
		private final Register high;
		private final Register low;

		RegisterPair(Register high, Register low) {
			this.high = high;
			this.low = low;
		}

		public Value getValue() {
			Value h = high.getValue();
			Value l = low.getValue();
			// Known only when both halves are known and neither is a stack pointer value: B=0x12
			// and C=0x34 give 0x1234.
			if (h.isUnique() && l.isUnique() && !h.isStackPointerValue() && !l.isStackPointerValue())
				return new Value((h.getMin() & 0xFF) << 8 | l.getMin() & 0xFF, Address.combine(h.getSource(), l.getSource()));
			return Value.newUnknownValue(Address.combine(h.getSource(), l.getSource()), 0xFFFF);
		}

		public void setValue(Value v) {
			if (v.isUnique()) {
				// Both halves keep the word's source.
				high.setValue(new Value(v.getMin() >> 8 & 0xFF, v.getSource()));
				low.setValue(new Value(v.getMin() & 0xFF, v.getSource()));
			} else {
				high.setValue(Value.newUnknownValue(v.getSource(), 0xFF));
				low.setValue(Value.newUnknownValue(v.getSource(), 0xFF));
			}
		}

		public void inc() {
			Value v = getValue();
			// The value wraps at 16 bits: 0xFFFF incremented is 0; unknown values stay as they
			// are.
			setValue(v.isUnique() ? new Value(v.getMin() + 1 & 0xFFFF, v.getSource()) : v);
		}

		public void dec() {
			Value v = getValue();
			setValue(v.isUnique() ? new Value(v.getMin() - 1 & 0xFFFF, v.getSource()) : v);
		}
	}

	/**
	 * The state of one analysis run: the memory, the RAM-to-ROM map, the states waiting at the
	 * queued ROM addresses and the stack position of the current path's return address.
	 */
	protected static class DisassemblerState {
		final int[] memory;
		final RamRomMap ramRomMap;
		final java.util.HashMap<Integer, State> pending = new java.util.HashMap<Integer, State>();
		/**
		 * Bytes pushed since the path began; 0 means the top of the stack is the path's return
		 * address.
		 */
		int retAddressStackPos;

		DisassemblerState(int[] memory, RamRomMap ramRomMap) {
			this.memory = memory;
			this.ramRomMap = ramRomMap;
		}
	}

	/**
	 * Source map of assembler sources read by readLines.
	 */
	private static class AsmSourceMap implements SourceMap {
		private final TreeMap<Integer, SourceLine> lines = new TreeMap<Integer, SourceLine>();
		private final List<SourceLine> all;

		AsmSourceMap(List<SourceLine> all) {
			this.all = all;
			// Only placed lines with bytes and a file are mapped; a later line at the same address
			// replaces an earlier one.
			for (SourceLine line : all)
				if (line.getAddress() >= 0 && line.getSize() > 0 && line.file != null)
					lines.put(line.getAddress(), line);
		}

		private SourceLine get(int address) {
			java.util.Map.Entry<Integer, SourceLine> e = lines.floorEntry(address);
			// An address inside a line maps to it: a 3-byte line at 0x100 covers 0x100-0x102.
			return e != null && address < e.getKey() + e.getValue().getSize() ? e.getValue() : null;
		}

		@Override
		public int getLineNumberROM(int address) {
			SourceLine line = get(address);
			return line != null ? line.lineNumber : -1;
		}

		@Override
		public File getFileROM(int address) {
			SourceLine line = get(address);
			return line != null ? line.file : null;
		}

		@Override
		public int getAddressROM(File file, int lineNumber) {
			// The first line in order wins; the file matches exactly or by name only.
			for (SourceLine line : all)
				if (line.lineNumber == lineNumber && line.getAddress() >= 0 && line.file != null
						&& (line.file.equals(file) || line.file.getName().equals(file.getName())))
					return line.getAddress();
			return -1;
		}
	}

	/////////////////////
	// Instances       //
	/////////////////////

	public static Z80Disassembler createInstance(boolean msx) {
		msx_2 = msx;
		// msx_2 is set even when an instance exists, so the hooks follow the latest call.
		if (instance == null) {
			return instance = new Z80Disassembler();
		} else if (!(instance.getClass().equals(Z80Disassembler.class))) {
			// An instance of another class is replaced, and the static results are cleared with
			// it.
			cleanUp();
			instance = null;
			return createInstance(msx);
		}
		return instance;
	}

	private static Z80Disassembler inst() {
		// Falls back to the last MSX setting when no instance exists yet.
		return instance != null ? instance : createInstance(msx_2);
	}

	public static synchronized void cleanUp() {
		// Clears only analysis results; memory, symbols, dialect and settings stay.
		code.clear();
		instructions.clear();
		labels.clear();
		dataLabels.clear();
		forcedData.clear();
		forcedCode.clear();
		references.clear();
		ramReferences.clear();
		sramReferences.clear();
		portReferences.clear();
		ramAccessSize.clear();
		sramAccessSize.clear();
		ramCode.clear();
		sramCode.clear();
		targets.clear();
		slots.clear();
		sourceMap = null;
	}

	/** stops a running analysis */
	public static void abort() {
		aborted = true;
	}

	/////////////////////
	// Hooks           //
	/////////////////////

	protected Z80Instruction getInstruction(int[] memory, int address) {
		return Z80Instruction.parse(memory, address);
	}

	protected CpuInfo getCpuInfo() {
		return msx_2 ? MSXZ80Info.getInstance() : Z80Info.getInstance();
	}

	/** CPU addresses where execution starts: reset, IRQ and NMI, or the MSX cartridge header's routines */
	protected int[] getEntryPoints() {
		if (msx_2) {
			// An MSX cartridge starts with "AB" followed by the INIT, STATEMENT, DEVICE and TEXT
			// addresses; zero means unused.
			if (memory.length < 10 || memory[0] != 'A' || memory[1] != 'B')
				return new int[0];
			// The header needs 10 bytes; words are little-endian, e.g. bytes 0x10 0x40 give
			// 0x4010.
			int[] entries = new int[3];
			int n = 0;
			// Only INIT, STATEMENT and DEVICE are read; TEXT at bytes 8-9 is not an entry point.
			for (int i = 2; i < 8; i += 2)
				if ((memory[i] | memory[i + 1] << 8) != 0)
					entries[n++] = memory[i] | memory[i + 1] << 8;
			return java.util.Arrays.copyOf(entries, n);
		}
		// Reset at 0x00, the IM 1 interrupt at 0x38 and NMI at 0x66.
		return new int[] {0x00, 0x38, 0x66};
	}

	/** the ROM must reach past this address for the entry points to be used */
	protected int getMaxEntryPoint() {
		return msx_2 ? 0x0F : 0x66;
	}

	protected boolean isEntryPointOptional(int addr) {
		// Every entry point but 0 is skipped when its first byte is 0xFF.
		return addr != 0;
	}

	/** RST 0 resets a Master System, so it is not followed as a call */
	protected boolean allowRST0H() {
		return false;
	}

	/** RST 38H (0xFF) is mostly erased ROM; the IRQ handler is an entry point of its own */
	protected boolean allowRST38H() {
		return false;
	}

	protected boolean hasBank2() {
		return true;
	}

	protected int getDefaultSlot() {
		return 2;
	}

	protected boolean isRAMaddress(int addr) {
		return addr >= 0xC000 && addr < 0x10000;
	}

	/** RAM 0xC000-0xDFFF is mirrored at 0xE000-0xFFFF */
	protected int mapRAMaddress(int addr) {
		// 0xC123 and 0xE123 both map to 0x0123.
		return addr & 0x1FFF;
	}

	protected boolean isMirrorAddress(int addr) {
		return addr >= 0xE000 && addr < 0x10000;
	}

	protected boolean isROMaddress(int addr, State cpuState) {
		if (addr < 0 || addr >= 0xC000)
			return false;
		// Enabled SRAM hides the ROM in its range.
		return cpuState == null || !isSRAMaddress(addr, cpuState);
	}

	protected boolean isROMaddress(int addr, boolean withJump) {
		return addr >= 0 && addr < 0xC000;
	}

	/** Z80 ports live in their own I/O space */
	protected boolean isPortAddress(int addr) {
		return false;
	}

	protected int mapPortAddress(int addr) {
		return addr & 0xFF;
	}

	protected int mapSRAMaddress(int addr, int slot) {
		// The SRAM offset joins the bank and the address within it: slot 1 and 0x8010 give 0x4010.
		return slot * 0x4000 | addr & 0x3FFF;
	}

	private boolean isSRAMaddress(int addr, State state) {
		// Master System SRAM appears at 0x8000-0xBFFF only while enabled; otherwise 0xA000-0xBFFF
		// always counts as SRAM.
		if (hasBank2())
			return state.sramEnabled && addr >= 0x8000 && addr < 0xC000;
		return addr >= 0xA000 && addr < 0xC000;
	}

	/////////////////////
	// Analysis        //
	/////////////////////

	private State newState() {
		State s = new State();
		// -1 marks a slot with no ROM bank: MSX has banks 0 and 1 in slots 1 and 2, Master System
		// banks 0-2 in slots 0-2, the Game Boy banks 0 and 1.
		int[] banks = msx_2 ? new int[] {-1, 0, 1, -1} : hasBank2() ? new int[] {0, 1, 2, -1} : new int[] {0, 1, -1, -1};
		System.arraycopy(banks, 0, s.banks, 0, 4);
		return s;
	}

	/** the ROM address the CPU sees at cpuAddr, or -1 */
	private int toRomAddress(int cpuAddr, State state) {
		cpuAddr &= 0xFFFF;
		if (!isROMaddress(cpuAddr, state))
			return -1;
		// On the Master System the first 1 KiB always maps to ROM 0-0x3FF, whatever bank slot 0
		// holds.
		if (hasBank2() && !msx_2 && cpuAddr < 0x400)
			return cpuAddr;
		int bank = state.banks[cpuAddr >> 14];
		// Bank 5 at CPU 0x8123 gives ROM 0x14000 + 0x123 = 0x14123; banks past the ROM give -1.
		int rom = bank * BANK_SIZE + (cpuAddr & BANK_SIZE - 1);
		return bank >= 0 && rom < memory.length ? rom : -1;
	}

	protected Address toAddress(int cpuAddr, RamRomMap ramRomMap, State state) {
		int rom = toRomAddress(cpuAddr, state);
		// Code copied to RAM is found in ROM through the RAM-to-ROM map.
		if (rom < 0 && isRAMaddress(cpuAddr) && ramRomMap != null)
			rom = ramRomMap.toRomAddress(mapRAMaddress(cpuAddr));
		return rom >= 0 ? new Address(rom) : null;
	}

	protected Value READ_BYTE(int[] memory, RamRomMap ramRomMap, Value addr, State state) {
		return READ_BYTE(memory, ramRomMap, addr, 256, state);
	}

	/** a disp of 256 means no displacement */
	protected Value READ_BYTE(int[] memory, RamRomMap ramRomMap, Value addr, int disp, State state) {
		// Real displacements lie in -128..127, so 256 can mark their absence.
		if (disp != 256)
			addr = addr.add(disp);
		Address source = addr.getSource();
		// An unknown or stack-relative address reads an unknown byte with the address's source.
		if (!addr.isUnique() || addr.isStackPointerValue())
			return Value.newUnknownValue(source, 0xFF);
		int a = addr.getMin() & 0xFFFF;
		int rom = toRomAddress(a, state);
		if (rom >= 0) {
			// A unique source means one instruction gave the address: it becomes a data reference
			// to a byte that is not code.
			if (source != null && source.isUnique() && !code.get(rom)) {
				dataLabels.set(rom);
				addUser(references, rom, source.getMin());
				targets.put(source.getMin(), rom);
			}
			return new Value(memory[rom], source);
		}
		if (source != null && source.isUnique())
			markAccess(a, source.getMin(), 1, state);
		// RAM reads give the value last written on this path, or an unknown byte.
		Value v = isRAMaddress(a) ? state.ram.get(mapRAMaddress(a)) : null;
		return v != null ? v : Value.newUnknownValue(source, 0xFF);
	}

	protected void WRITE_BYTE(int[] memory, RamRomMap ramRomMap, Value addr, Value v, State state) {
		WRITE_BYTE(memory, ramRomMap, addr, 256, v, state);
	}

	protected void WRITE_BYTE(int[] memory, RamRomMap ramRomMap, Value addr, int disp, Value v, State state) {
		if (disp != 256)
			addr = addr.add(disp);
		if (!addr.isUnique() || addr.isStackPointerValue())
			return;
		int a = addr.getMin() & 0xFFFF;
		Address source = addr.getSource();
		// The mapper sees the write before the access is marked, so 0xFFFC-0xFFFF count as mapper
		// writes and RAM writes both.
		mapperWrite(a, v, state);
		if (source != null && source.isUnique() && !isROMaddress(a, state))
			markAccess(a, source.getMin(), 1, state);
		if (isRAMaddress(a))
			state.ram.put(mapRAMaddress(a), v);
	}

	/** Master System mapper registers at 0xFFFC-0xFFFF, Game Boy MBC registers in the ROM area */
	private void mapperWrite(int a, Value v, State state) {
		int value = v.isUnique() ? v.getMin() & 0xFF : -1;
		// Banks round up and are at least one: a 0x28000-byte ROM has 10, so a bank value of 12
		// selects bank 2.
		int banks = Math.max(1, (memory.length + BANK_SIZE - 1) / BANK_SIZE);
		if (hasBank2() && !msx_2) {
			if (a == 0xFFFC) {
				// An unknown value assumes SRAM on; bit 3 enables it and bit 2 picks its bank.
				state.sramEnabled = value < 0 || (value & 8) != 0;
				state.sramBank = value < 0 ? 0 : value >> 2 & 1;
			} else if (a >= 0xFFFD) {
				// 0xFFFD sets slot 0, 0xFFFE slot 1 and 0xFFFF slot 2.
				state.banks[a - 0xFFFD] = value < 0 ? -1 : value % banks;
			}
		} else if (!hasBank2() && a < 0x8000) {
			// Writing 0 to the Game Boy bank register selects bank 1.
			if (a >= 0x2000 && a < 0x4000)
				state.banks[1] = value < 0 ? -1 : Math.max(1, value) % banks;
			else if (a >= 0x4000 && a < 0x6000)
				state.sramBank = value < 0 ? 0 : value & 3;
		}
	}

	private void markAccess(int a, int user, int size, State state) {
		if (isPortAddress(a))
			markPortSeen(mapPortAddress(a), user);
		else if (isSRAMaddress(a, state))
			addUse(sramReferences, sramAccessSize, mapSRAMaddress(a, state.sramBank), user, size);
		else if (isRAMaddress(a))
			markRAMseen(a, user, size);
	}

	protected void LD_nn_SP(Z80Instruction inst, State state) {
		int a = inst.getArg();
		if (isRAMaddress(a)) {
			// The user is the instruction's own ROM address; -1 is not recorded.
			markRAMseen(a, state.getPC() - inst.getSize() >= 0 ? toRomAddress(state.getPC() - inst.getSize(), state) : -1, 2);
			// Both bytes become unknown, since SP is not tracked as a value.
			state.ram.remove(mapRAMaddress(a));
			state.ram.remove(mapRAMaddress(a + 1));
		}
	}

	protected void markRAMseen(int cpuRamAddr, int userAddr, int size) {
		if (userAddr >= 0)
			addUse(ramReferences, ramAccessSize, mapRAMaddress(cpuRamAddr), userAddr, size);
	}

	private static void addUse(HashMap<IntHashSet> refs, HashIntMap sizes, int key, int user, int size) {
		addUser(refs, key, user);
		// Keeps the widest access seen at the address.
		if (sizes.get(key) < size)
			sizes.put(key, size);
	}

	protected boolean isRAMseen(int mappedRam, int userAddr) {
		// Any recorded use counts, whoever the user is.
		return ramReferences.containsKey(mappedRam);
	}

	protected void markPortSeen(int port, int userAddr) {
		if (userAddr >= 0)
			addUser(portReferences, port, userAddr);
	}

	/** marks every port the value can hold as used by the value's source */
	protected void markPortSeen(Value port) {
		Address source = port.getSource();
		// Only a value from one instruction covering at most 256 ports is marked.
		if (source == null || !source.isUnique() || port.getMax() - port.getMin() > 0xFF)
			return;
		// Steps by the value's multiplier, so only the ports it can hold are marked.
		for (int p = port.getMin(); p <= port.getMax(); p += Math.max(1, port.getMultiplier()))
			markPortSeen(p & 0xFF, source.getMin());
	}

	/** adds user to the users of key in refs */
	private static void addUser(HashMap<IntHashSet> refs, int key, int user) {
		IntHashSet users = refs.get(key);
		if (users == null)
			refs.put(key, users = new IntHashSet());
		users.add(user);
	}

	static void addLabel(int romAddr) {
		labels.set(romAddr);
	}

	/**
	 * Follows a jump or call from the instruction at user to cpuTarget: labels and queues the
	 * target with a copy of the state. Returns false if the target cannot be resolved.
	 */
	private boolean follow(DisassemblerState d, int cpuTarget, State state, int user, boolean call, IntDeque queue) {
		// The target wraps to 16 bits; targets in RAM are found in ROM through the RAM-to-ROM map.
		cpuTarget &= 0xFFFF;
		int rom = toRomAddress(cpuTarget, state);
		if (rom < 0 && isRAMaddress(cpuTarget) && d.ramRomMap != null)
			rom = d.ramRomMap.toRomAddress(mapRAMaddress(cpuTarget));
		if (rom < 0 || rom >= d.memory.length)
			return false;
		labels.set(rom);
		addUser(references, rom, user);
		targets.put(user, rom);
		// Targets already decoded or already queued are not queued again, so the first state to
		// reach a target wins.
		if (!instructions.get(rom) && !d.pending.containsKey(rom)) {
			State s = state.copy(cpuTarget);
			if (call) {
				// A callee starts with an empty stack and the call's return address as its only
				// known return.
				s.stack.clear();
				s.spOffset = 0;
				s.retStack = new int[] {state.getPC()};
			}
			d.pending.put(rom, s);
			queue.addLast(rom);
		}
		return true;
	}

	/**
	 * One step of the analysis: applies the instruction to the state and queues branch targets.
	 * Sets shouldReturn when the path ends here.
	 *
	 * @param addr the ROM address after the instruction
	 * @param SP the number of known return addresses in retStack
	 * @param retStack the CPU return addresses of the calls leading to this path, innermost last
	 * @param calls the queue of ROM addresses still to analyse
	 * @param execQueueCheckCount the number of instructions analysed so far
	 * @return the ROM address to continue at
	 */
	protected int analyzeInstruction(DisassemblerState dState, Z80Instruction inst, int addr, Z80Instruction prev, State state, int SP, int[] retStack, IntDeque calls, int execQueueCheckCount) {
		int[] memory = dState.memory;
		RamRomMap ramRomMap = dState.ramRomMap;
		Register[] regs = state.getRegs();
		RegisterPair[] pairs = state.getRegPairs();
		int user = addr - inst.getSize();
		Address here = new Address(user);
		int op = inst.getOpCode();
		int prefix = inst.getPrefix();
		// Abort is checked every 4096 instructions.
		if ((execQueueCheckCount & 0xFFF) == 0 && aborted) {
			shouldReturn = true;
			return addr;
		}

		// control flow
		if (inst.isRet()) {
			if (!inst.isConditional()) {
				// A position of 2 means exactly one word was pushed on this path, so the RET takes
				// it.
				Value top = !state.stack.isEmpty() ? state.stack.get(state.stack.size() - 1) : null;
				// PUSH nn / RET jumps to the pushed address.
				if (dState.retAddressStackPos == 2 && top != null && top.isUnique())
					follow(dState, top.getMin(), state, user, false, calls);
				shouldReturn = true;
			}
			return addr;
		}
		if (inst.isCall()) {
			// RST targets are op - 0xC7, e.g. 0xDF (RST 18H) goes to 0x18.
			int target = (op & 0xC7) == 0xC7 ? op - 0xC7 : inst.getArg();
			boolean followed = follow(dState, target, state, user, true, calls);
			// The callee may change any register, so all are forgotten on return.
			state.forgetRegisters();
			// A call into RAM that cannot be resolved ends the path unless such calls are allowed.
			if (!followed && !allowCallsToUnknownRAM && isRAMaddress(target))
				shouldReturn = true;
			return addr;
		}
		if (inst.isJump()) {
			// Only unprefixed JP (HL) is followed, since IX and IY are not tracked.
			if ((op & 0xFF) == 0xE9 && op < 0x100) { // JP (HL), (IX), (IY)
				Value hl = pairs[2].getValue();
				// The reference is credited to the instruction that loaded HL when it is known.
				if (prefix == 0 && hl.isUnique())
					follow(dState, hl.getMin(), state, hl.getSource() != null && hl.getSource().isUnique() ? hl.getSource().getMin() : user, false, calls);
				shouldReturn = true;
				return addr;
			}
			// DJNZ decrements B before branching.
			if (op == 0x10)
				regs[0].setValue(regs[0].getValue().dec());
			// Relative targets count from the CPU address after the instruction.
			int target = inst.isRelative() ? state.getPC() + inst.getArg() : inst.getArg();
			follow(dState, target, state, user, false, calls);
			if (!inst.isConditional())
				shouldReturn = true;
			return addr;
		}
		if (op == 0xED45 || op == 0xED4D) { // RETN, RETI
			shouldReturn = true;
			return addr;
		}
		// DD and FD instructions are handled apart.
		if (prefix != 0) {
			analyzeIndexed(dState, inst, state, user);
			return addr;
		}

		// single-byte opcodes
		if (op < 0x100) {
			int dst = op >> 3 & 7;
			int src = op & 7;
			// 0x76 in this range is HALT.
			if (op >= 0x40 && op < 0x80 && op != 0x76) { // LD r,r'
				setReg(dState, state, dst, getReg(dState, state, src));
				return addr;
			}
			if (op >= 0x80 && op < 0xC0 || (op & 0xC7) == 0xC6) { // ALU A,r / ALU A,n
				// An immediate operand's source is this instruction.
				Value v = op >= 0xC0 ? new Value(inst.getArg() & 0xFF, here) : getReg(dState, state, src);
				regs[7].setValue(alu(dst, regs[7].getValue(), v));
				return addr;
			}
			switch (op & 0xC7) {
			case 0x04: // INC r
				setReg(dState, state, dst, getReg(dState, state, dst).inc().bound(0, 0xFF));
				return addr;
			case 0x05: // DEC r
				setReg(dState, state, dst, getReg(dState, state, dst).dec().bound(0, 0xFF));
				return addr;
			case 0x06: // LD r,n
				setReg(dState, state, dst, new Value(inst.getArg() & 0xFF, here));
				return addr;
			}
			switch (op) {
			case 0x01: case 0x11: case 0x21: // LD rr,nn
				// op >> 4 gives 0, 1, 2 for BC, DE, HL; LD SP,nn is handled below.
				pairs[op >> 4].setValue(new Value(inst.getArg() & 0xFFFF, here));
				break;
			case 0x03: case 0x13: case 0x23:
				pairs[op >> 4].inc();
				break;
			case 0x0B: case 0x1B: case 0x2B:
				pairs[op >> 4].dec();
				break;
			case 0x09: case 0x19: case 0x29: case 0x39: // ADD HL,rr
				// The sum is not computed, so HL becomes unknown.
				pairs[2].setValue(Value.newUnknownValue(0xFFFF));
				break;
			case 0x02: case 0x12: // LD (BC),A / LD (DE),A
				WRITE_BYTE(memory, ramRomMap, pairs[op >> 4].getValue(), regs[7].getValue(), state);
				break;
			case 0x0A: case 0x1A: // LD A,(BC) / LD A,(DE)
				regs[7].setValue(READ_BYTE(memory, ramRomMap, pairs[op >> 4].getValue(), state));
				break;
			case 0x32: // LD (nn),A
				WRITE_BYTE(memory, ramRomMap, new Value(inst.getArg(), here), regs[7].getValue(), state);
				break;
			case 0x3A: // LD A,(nn)
				regs[7].setValue(READ_BYTE(memory, ramRomMap, new Value(inst.getArg(), here), state));
				break;
			case 0x22: // LD (nn),HL
				// L is stored at nn and H at nn+1; the access is then recorded once as two bytes.
				WRITE_BYTE(memory, ramRomMap, new Value(inst.getArg(), here), regs[5].getValue(), state);
				WRITE_BYTE(memory, ramRomMap, new Value(inst.getArg() + 1, here), regs[4].getValue(), state);
				markAccess(inst.getArg(), user, 2, state);
				break;
			case 0x2A: // LD HL,(nn)
				regs[5].setValue(READ_BYTE(memory, ramRomMap, new Value(inst.getArg(), here), state));
				regs[4].setValue(READ_BYTE(memory, ramRomMap, new Value(inst.getArg() + 1, here), state));
				markAccess(inst.getArg(), user, 2, state);
				break;
			case 0x31: // LD SP,nn
				// A new stack pointer ends all knowledge of pushed words and return addresses.
				state.stack.clear();
				dState.retAddressStackPos = 0;
				break;
			case 0x33:
				// INC SP and DEC SP only move the offset; the pushed values stay.
				state.addToSP(1);
				break;
			case 0x3B:
				state.addToSP(-1);
				break;
			case 0x07: case 0x0F: case 0x17: case 0x1F: case 0x27: case 0x2F:
				regs[7].setValue(Value.newUnknownValue(0xFF));
				break;
			case 0x08: // EX AF,AF'
				// Only A becomes unknown; F is not tracked.
				regs[7].setValue(Value.newUnknownValue(0xFF));
				break;
			case 0xD9: // EXX
				state.forgetRegisters();
				break;
			case 0xEB: { // EX DE,HL
				Value de = pairs[1].getValue();
				pairs[1].setValue(pairs[2].getValue());
				pairs[2].setValue(de);
				break;
			}
			case 0xE3: // EX (SP),HL
				pairs[2].setValue(Value.newUnknownValue(0xFFFF));
				break;
			case 0xC5: case 0xD5: case 0xE5: case 0xF5: // PUSH
				// op >> 4 & 3 picks BC, DE, HL or AF; AF is unknown since F is not tracked.
				state.push(op == 0xF5 ? Value.newUnknownValue(0xFFFF) : pairs[op >> 4 & 3].getValue());
				dState.retAddressStackPos += 2;
				break;
			case 0xC1: case 0xD1: case 0xE1: case 0xF1: { // POP
				// Decided before popping: at position 0 this pop takes the call's return address,
				// which is known.
				boolean returnAddress = dState.retAddressStackPos == 0 && SP > 0;
				Value v = state.pop();
				dState.retAddressStackPos -= 2;
				if (returnAddress)
					v = new Value(retStack[SP - 1], here);
				if (op == 0xF1)
					regs[7].setValue(Value.newUnknownValue(0xFF));
				else
					pairs[op >> 4 & 3].setValue(v);
				break;
			}
			case 0xF9: // LD SP,HL
				state.stack.clear();
				break;
			case 0xD3: // OUT (n),A
				markPortSeen(inst.getArg() & 0xFF, user);
				break;
			case 0xDB: // IN A,(n)
				markPortSeen(inst.getArg() & 0xFF, user);
				// The read byte is unknown, but its source is this instruction.
				regs[7].setValue(Value.newUnknownValue(here, 0xFF));
				break;
			}
			return addr;
		}

		int sub = op & 0xFF;
		if (op >> 8 == 0xCB) {
			int r = sub & 7;
			Value v = getReg(dState, state, r);
			// CB groups: 0 rotates and shifts, 1 BIT, 2 RES, 3 SET; register 6 is (HL) through
			// getReg and setReg.
			switch (sub >> 6) {
			case 0:
				v = shift(sub >> 3 & 7, v);
				break;
			case 1: // BIT
				return addr;
			case 2:
				v = v.resBit(sub >> 3 & 7);
				break;
			default:
				v = v.setBit(sub >> 3 & 7);
			}
			// Register 6 writes the result back to (HL).
			setReg(dState, state, r, v.bound(0, 0xFF));
			return addr;
		}
		// ED
		if ((sub & 0xC7) == 0x40 || (sub & 0xC7) == 0x41) { // IN r,(C) / OUT (C),r
			// The port is in C.
			markPortSeen(regs[1].getValue());
			// ED 70 is IN (C), which only sets flags.
			if ((sub & 7) == 0 && sub != 0x70)
				regs[sub >> 3 & 7].setValue(Value.newUnknownValue(here, 0xFF));
		} else if ((sub & 0xCF) == 0x43) { // LD (nn),rr
			markAccess(inst.getArg(), user, 2, state);
		} else if ((sub & 0xCF) == 0x4B) { // LD rr,(nn)
			markAccess(inst.getArg(), user, 2, state);
			// sub >> 4 is 4-6 for BC, DE, HL; 7 is SP and is not tracked.
			if (sub >> 4 < 7 && (sub >> 4 & 3) < 3)
				pairs[sub >> 4 & 3].setValue(Value.newUnknownValue(0xFFFF));
		} else if ((sub & 0xE4) == 0xA0) { // block instructions
			// Low bits 2 and 3 are the I/O forms, which use port C.
			if ((sub & 3) >= 2)
				markPortSeen(regs[1].getValue());
			// Block instructions change counters and pointers, so B-L become unknown.
			for (int i = 0; i < 6; i++)
				regs[i].setValue(Value.newUnknownValue(0xFF));
		} else if (sub == 0x44 || sub == 0x57 || sub == 0x5F || sub == 0x67 || sub == 0x6F) { // NEG, LD A,I/R, RRD, RLD
			// NEG keeps a known value; the others give an unknown A.
			regs[7].setValue(sub == 0x44 ? regs[7].getValue().neg().bound(0, 0xFF) : Value.newUnknownValue(0xFF));
		} else if ((sub & 0xC7) == 0x42) { // ADC/SBC HL,rr
			pairs[2].setValue(Value.newUnknownValue(0xFFFF));
		}
		return addr;
	}

	/** DD/FD instructions: IX and IY are not tracked, so only the registers they write become unknown */
	private void analyzeIndexed(DisassemblerState dState, Z80Instruction inst, State state, int user) {
		int op = inst.getOpCode();
		Register[] regs = state.getRegs();
		// PUSH and POP IX/IY keep the stack depth in step.
		if (op == 0xE5) {
			state.push(Value.newUnknownValue(0xFFFF));
			dState.retAddressStackPos += 2;
		} else if (op == 0xE1) {
			state.pop();
			dState.retAddressStackPos -= 2;
		} else if (op < 0x100 && (op >= 0x40 && op < 0x80 || (op & 0xC7) == 0x06 || (op & 0xC6) == 0x04)) {
			int dst = op >> 3 & 7;
			// Register 6 is memory; 4 and 5 are IXH/IXL unless the instruction is LD r,(IX+d),
			// which writes the real H or L.
			if (dst != 6 && (dst != 4 && dst != 5 || (op & 0xC7) == 0x46))
				regs[dst].setValue(Value.newUnknownValue(0xFF));
		} else if (op < 0x100 && op >= 0x80 && op < 0xC0 && (op >> 3 & 7) != 7) {
			// Every ALU operation except CP changes A.
			regs[7].setValue(Value.newUnknownValue(0xFF));
		} else if (op >> 8 == 0xCB && (op & 7) != 6 && (op & 0xC0) != 0x40) {
			// Register forms of DDCB also write a register copy; BIT does not.
			regs[op & 7].setValue(Value.newUnknownValue(0xFF));
		}
	}

	/**
	 * Register 6 reads the byte at (HL).
	 */
	private Value getReg(DisassemblerState d, State state, int r) {
		if (r == 6)
			return READ_BYTE(d.memory, d.ramRomMap, state.getRegPairs()[2].getValue(), state);
		return state.getRegs()[r].getValue();
	}

	private void setReg(DisassemblerState d, State state, int r, Value v) {
		if (r == 6)
			WRITE_BYTE(d.memory, d.ramRomMap, state.getRegPairs()[2].getValue(), v, state);
		else
			state.getRegs()[r].setValue(v);
	}

	private static Value alu(int operation, Value a, Value v) {
		// Only ADD, ADC and SUB compute bounded results; CP leaves A as it is.
		switch (operation) {
		case 0: // ADD
			return a.add(v).bound(0, 0xFF);
		case 1: // ADC
			return a.adc(v).bound(0, 0xFF);
		case 2: // SUB
			return a.sub(v).bound(0, 0xFF);
		case 4: // AND
			return a.and(v);
		case 5: // XOR
			return a.xor(v);
		case 6: // OR
			return a.or(v);
		case 7: // CP
			return a;
		// Operation 3 is SBC, whose result depends on the untracked carry.
		default: // SBC
			return Value.newUnknownValue(0xFF);
		}
	}

	private static Value shift(int operation, Value v) {
		switch (operation) {
		case 0: return v.rlc();
		case 1: return v.rrc();
		case 2: return v.rl();
		case 3: return v.rr();
		case 4: return v.sla();
		case 5: return v.sra();
		case 6: return v.sll();
		default: return v.srl();
		}
	}

	/**
	 * Analyses the queued ROM addresses and everything reachable from them.
	 */
	private void explore(DisassemblerState d, IntDeque queue) {
		int count = 0;
		// Queued paths run in order; a path stops at decoded bytes or forced data.
		while (!queue.isEmpty() && !aborted) {
			int rom = queue.pollFirst();
			State state = d.pending.remove(rom);
			if (state == null)
				continue;
			// Each path counts its pushes from zero.
			d.retAddressStackPos = 0;
			int cpu = state.getPC();
			Z80Instruction prev = null;
			// forcedData stops a path even when a branch leads to it.
			while (rom >= 0 && rom < d.memory.length && !instructions.get(rom) && !forcedData.get(rom)) {
				Z80Instruction inst;
				try {
					inst = getInstruction(d.memory, rom);
				} catch (ArrayIndexOutOfBoundsException e) {
					// An instruction running past the ROM ends the path.
					break;
				}
				int size = inst.getSize();
				int op = inst.getOpCode();
				// Invalid instructions, ones overrunning the ROM or overlapping decoded code, and
				// RST 0/38H when not allowed end the path.
				if (!inst.isValid() || rom + size > d.memory.length || !code.get(rom, rom + size).isEmpty()
						|| op == 0xC7 && !allowRST0H() || op == 0xFF && !allowRST38H())
					break;
				code.set(rom, rom + size);
				instructions.set(rom);
				// Code in RAM or SRAM is recorded by where it runs; in ROM the first slot seen for
				// the bank is kept.
				if (isRAMaddress(cpu))
					ramCode.put(mapRAMaddress(cpu), rom);
				else if (isSRAMaddress(cpu, state))
					sramCode.put(mapSRAMaddress(cpu, state.sramBank), rom);
				else if (!slots.containsKey(rom >> 14))
					slots.put(rom >> 14, cpu >> 14);
				// The CPU address wraps at 16 bits.
				state.pc = cpu + size & 0xFFFF;
				shouldReturn = false;
				int next = analyzeInstruction(d, inst, rom + size, prev, state, state.retStack.length, state.retStack, queue, ++count);
				if (shouldReturn)
					break;
				// The CPU address moves by as much as the ROM address.
				cpu = cpu + next - rom & 0xFFFF;
				rom = next;
				prev = inst;
			}
		}
	}

	private void start(DisassemblerState d, IntDeque queue, int cpu, State state) {
		int rom = toRomAddress(cpu, state);
		// A start that is already decoded is neither labelled nor queued.
		if (rom >= 0 && !instructions.get(rom)) {
			labels.set(rom);
			d.pending.put(rom, state.copy(cpu));
			queue.addLast(rom);
		}
	}

	/////////////////////
	// Static API      //
	/////////////////////

	/**
	 * Analyses the ROM from its entry points and the code entries of the configuration file, then
	 * generates the lines. The configuration file has one entry per line, "code XXXX" or
	 * "data XXXX" with a hexadecimal ROM address; '#' and ';' start comments.
	 */
	public static synchronized List<SourceLine> analyze(int[] memory, RamRomMap ramRomMap, File cfg, boolean allowCallsToUnknownRAM, Map<List<Symbols.Symbol>> symbols, Map<String> ports, AssemblerDialect dialect, SectionProvider sectionProvider, int maxDataBlockSize, int dsbBlockSize, boolean createLinkFile, String formatCode, String formatData, String formatRAM, String formatSRAM, String formatPort, boolean anonymousLabels, boolean upperCaseMnemonics, boolean verbose) {
		aborted = false;
		// The results are cleared before the config is read, so its forced code and data survive
		// into this run.
		cleanUp();
		Z80Disassembler.memory = memory;
		Z80Disassembler.allowCallsToUnknownRAM = allowCallsToUnknownRAM;
		Z80Disassembler dis = inst();
		if (cfg != null && cfg.exists())
			readConfig(cfg);
		DisassemblerState d = new DisassemblerState(memory, ramRomMap);
		IntDeque queue = new ArrayIntDeque();
		// Entry points are used only when the ROM reaches past the highest one.
		if (dis.getMaxEntryPoint() < memory.length) {
			for (int entry : dis.getEntryPoints()) {
				State s = dis.newState();
				int rom = dis.toRomAddress(entry, s);
				// Optional entry points holding 0xFF are taken as erased ROM.
				if (rom >= 0 && (!dis.isEntryPointOptional(entry) || memory[rom] != 0xFF))
					dis.start(d, queue, entry, s);
			}
		}
		// Each forced code address starts with its own bank mapped in its slot.
		for (int rom = forcedCode.nextSetBit(0); rom >= 0 && rom < memory.length; rom = forcedCode.nextSetBit(rom + 1))
			dis.start(d, queue, cpuAddress(rom), dis.stateFor(rom));
		dis.explore(d, queue);
		if (verbose)
			System.out.println("Disassembler: " + instructions.cardinality() + " instructions, " + labels.cardinality() + " code labels, "
					+ dataLabels.cardinality() + " data labels");
		return generateLines(memory, ramRomMap, symbols, ports, dialect, sectionProvider, maxDataBlockSize, dsbBlockSize, createLinkFile,
				formatCode, formatData, formatRAM, formatSRAM, formatPort, anonymousLabels, upperCaseMnemonics);
	}

	private static void readConfig(File cfg) {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(cfg), "UTF-8"));
			try {
				for (String line = in.readLine(); line != null; line = in.readLine()) {
					// Comments are stripped first: "code $1A00 ; main" forces code at 0x1A00; bad
					// numbers are ignored.
					String[] f = line.replaceAll("[#;].*", "").trim().split("\\s+");
					if (f.length == 2 && (f[0].equalsIgnoreCase("code") || f[0].equalsIgnoreCase("data"))) {
						try {
							(f[0].equalsIgnoreCase("code") ? forcedCode : forcedData).set(Integer.parseInt(f[1].replace("$", ""), 16));
						} catch (NumberFormatException e) {
						}
					}
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** the initial state with the bank of romAddr mapped into its slot */
	private State stateFor(int rom) {
		State s = newState();
		// ROM 0x14123 is in bank 5, which is mapped into the slot found for bank 5.
		s.banks[getSlot(rom / BANK_SIZE)] = rom / BANK_SIZE;
		return s;
	}

	private static int cpuAddress(int rom) {
		// Outside MSX the first 1 KiB keeps its ROM address as CPU address.
		if (rom < 0x400 && !msx_2)
			return rom;
		// Bank 5 seen in slot 2 puts ROM 0x14123 at CPU 0x8123.
		return getSlot(rom / BANK_SIZE) * BANK_SIZE + (rom & BANK_SIZE - 1);
	}

	public static synchronized List<SourceLine> generateLines(int[] memory, RamRomMap ramRomMap, Map<List<Symbols.Symbol>> symbols, Map<String> ports, AssemblerDialect dialect, SectionProvider sectionProvider, int maxDataBlockSize, int dsbBlockSize, boolean createLinkFile, String formatCode, String formatData, String formatRAM, String formatSRAM, String formatPort, boolean anonymousLabels, boolean upperCaseMnemonics) {
		Z80Disassembler.memory = memory;
		// A null dialect or label format keeps the one in use.
		if (dialect != null)
			Z80Disassembler.dialect = dialect;
		lastRamRomMap = ramRomMap;
		lastSectionProvider = sectionProvider;
		symbolCache = symbols;
		// Without port names an empty map is used, so lookups never fail.
		portNames = ports != null ? ports : new HashMap<String>();
		Z80Disassembler.maxDataBlockSize = maxDataBlockSize;
		Z80Disassembler.dsbBlockSize = dsbBlockSize;
		Z80Disassembler.createLinkFile = createLinkFile;
		Z80Disassembler.anonymousLabels = anonymousLabels;
		Z80Disassembler.upperCaseMnemonics = upperCaseMnemonics;
		if (formatCode != null)
			FORMAT_CODE_LABEL = formatCode;
		if (formatData != null)
			FORMAT_DATA_LABEL = formatData;
		if (formatRAM != null)
			FORMAT_RAM_LABEL = formatRAM;
		if (formatSRAM != null)
			FORMAT_SRAM_LABEL = formatSRAM;
		if (formatPort != null)
			FORMAT_PORT_LABEL = formatPort;
		// ROM symbols must be known before rendering, since they count as labels.
		romSymbols = Symbols.getRomSymbolKeys(symbols);
		return render(memory, ramRomMap, symbols);
	}

	private static List<SourceLine> render(int[] memory, RamRomMap ramRomMap, Map<List<Symbols.Symbol>> symbols) {
		Z80Disassembler dis = inst();
		List<SourceLine> out = new ArrayList<SourceLine>();
		dialect.writeHeader(out, memory, false);
		// Marks the end of the header for findBeginningOfDisassembly.
		out.add(SourceLine.DISASSEMBLY_HEAD_COMMENT);
		dialect.writeRAMdefinitions(out, symbols, lastSectionProvider, ramReferences, sramReferences, ramAccessSize, sramAccessSize, FORMAT_RAM_LABEL, FORMAT_SRAM_LABEL);
		dialect.writePortDefinitions(out, portNames, portReferences, FORMAT_PORT_LABEL);
		Map<String> direct = new HashMap<String>();
		BitSet allLabels = allLabels();
		// Labels inside an instruction are written relative to the instruction's label.
		for (int a = allLabels.nextSetBit(0); a >= 0; a = allLabels.nextSetBit(a + 1)) {
			// A label inside an instruction is written as the instruction's label plus the offset,
			// e.g. "_LABEL_1001_+2" for 0x1003.
			if (code.get(a) && !instructions.get(a)) {
				int start = instructions.previousSetBit(a);
				if (start >= 0) {
					// This adds labels, so the label set is taken again below.
					labels.set(start);
					direct.put(a, labelOf(start) + "+" + (a - start));
				}
			}
		}
		allLabels = allLabels();
		// Rendering analyses nothing, so the RAM and ports in use are the same for every instruction.
		BitSet ramSeen = ramReferences.keyBitSet();
		BitSet portSeen = portReferences.keyBitSet();
		firstBankLine = null;
		int banks = (memory.length + BANK_SIZE - 1) / BANK_SIZE;
		for (int bank = 0; bank < banks; bank++) {
			int before = out.size();
			dialect.writeStartOfBank(out, bank, getSlot(bank));
			// A leading empty line is skipped, so findEndOfPortDefines meets the bank's first real
			// line.
			if (firstBankLine == null && out.size() > before)
				firstBankLine = out.get(before) == SourceLine.EMPTY_LINE && out.size() > before + 1 ? out.get(before + 1) : out.get(before);
			int end = Math.min(memory.length, (bank + 1) * BANK_SIZE);
			for (int a = bank * BANK_SIZE; a < end;) {
				// Section directives come before the labels at the same address.
				if (lastSectionProvider != null) {
					Section section = lastSectionProvider.getRomSection(a);
					if (section != null)
						dialect.writeSection(out, section);
				}
				writeLabels(out, a, symbols);
				// A Game Boy header not reached by code is written as a header, up to 0x150.
				if (a == 0x104 && dis instanceof LR35902Disassembler && memory.length >= 0x150 && code.get(0x104, 0x150).isEmpty()) {
					LR35902Disassembler.writeGBcartridgeHeader(out, memory);
					a = 0x150;
				} else if (instructions.get(a)) {
					a = dis.writeInstruction(out, a, ramRomMap, dis.getInstruction(memory, a), symbols, code, ramSeen, portSeen, direct);
				} else {
					a = writeData(out, memory, ramRomMap, a, end, allLabels, symbols, direct);
				}
			}
		}
		return out;
	}

	private static BitSet allLabels() {
		BitSet all = (BitSet) labels.clone();
		all.or(dataLabels);
		all.or(romSymbols);
		return all;
	}

	/**
	 * The first address at or after from with a code label, data label or ROM symbol, or -1: what
	 * allLabels().nextSetBit(from) gives, without copying the label sets.
	 */
	private static int nextLabel(int from) {
		int next = -1;
		for (BitSet set : new BitSet[] {labels, dataLabels, romSymbols}) {
			int n = set.nextSetBit(from);
			if (n >= 0 && (next < 0 || n < next))
				next = n;
		}
		return next;
	}

	/** writes the data from a up to the next code, label or block end and returns where it stopped */
	private static int writeData(List<SourceLine> out, int[] memory, RamRomMap ramRomMap, int a, int end, BitSet allLabels, Map<List<Symbols.Symbol>> symbols, Map<String> direct) {
		// & Integer.MAX_VALUE turns "none found" (-1) into a large number, so min ignores it.
		int stop = Math.min(end, Math.min(instructions.nextSetBit(a) & Integer.MAX_VALUE, allLabels.nextSetBit(a + 1) & Integer.MAX_VALUE));
		// Bytes inside an instruction that overlaps another are written one at a time.
		if (code.get(a)) // the middle of an instruction that overlaps this one
			stop = Math.min(stop, a + 1);
		// An incbin line covers the whole stretch at once.
		if (stop - a > maxDataBlockSize) {
			out.add(new SourceLine(a, stop - a, dialect.getIncBinLine(null)));
			return stop;
		}
		int run = a + 1;
		// Counts the bytes equal to the first.
		while (run < stop && memory[run] == memory[a])
			run++;
		// 40 bytes of 0x00 with a block size of 32 give one line: a count of 40 and $00.
		if (dsbBlockSize > 0 && run - a >= dsbBlockSize) {
			out.add(new SourceLine(a, run - a, dialect.getDataPrefix(Math.max(5, run - a)) + " " + (run - a) + (dialect.requiresDataCommas() ? "," : "")
					+ HexStrings.PREFIXED_HEX_STRINGS[memory[a]]));
			return run;
		}
		// At most 16 bytes per line; the long in the search below keeps a huge block size from
		// overflowing the bound.
		stop = Math.min(stop, a + DATA_LINE_SIZE);
		// A long run of one value starting later gets its own line.
		for (int b = a + 1; dsbBlockSize > 0 && (long) b + dsbBlockSize <= stop; b++) {
			int n = 1;
			while (n < dsbBlockSize && memory[b + n] == memory[b])
				n++;
			// The line stops where a long run begins, so the run gets a line of its own.
			if (n == dsbBlockSize) {
				stop = b;
				break;
			}
		}
		out.add(new SourceLine(a, stop - a, getDataBlockLine(memory, ramRomMap, a, stop, 1, symbols, direct)));
		return stop;
	}

	private static void writeLabels(List<SourceLine> out, int a, Map<List<Symbols.Symbol>> symbols) {
		for (String comment : Symbols.findComment(a, symbols))
			out.add(new SourceLine(comment.startsWith(";") ? comment : "; " + comment));
		List<Symbols.Symbol> syms = Symbols.findSymbols(a, symbols);
		for (Symbols.Symbol sym : syms)
			out.add(new SourceLine(sym.getLabel() + ":"));
		// Symbols take the place of generated labels.
		if (syms.isEmpty() && (labels.get(a) || dataLabels.get(a))) {
			String anonymous = getAnonymousLabel(a);
			out.add(new SourceLine(anonymous != null ? anonymous : labelOf(a) + ":"));
		}
	}

	/**
	 * "-" or "+" when anonymous labels are on and every reference to the label is a relative
	 * branch from the same side with no other label in between; null otherwise.
	 */
	private static String getAnonymousLabel(int a) {
		IntHashSet users = references.get(a);
		// Only code labels without a ROM symbol that are referenced can be anonymous.
		if (!anonymousLabels || !dialect.supportsAnonymousLabels() || !labels.get(a) || romSymbols.get(a) || users == null || users.isEmpty())
			return null;
		boolean before = false;
		boolean after = false;
		for (int user : users.keys()) {
			Z80Instruction inst = disassemble(memory, user);
			if (inst == null || !inst.isRelative())
				return null;
			int lo = Math.min(user, a);
			int hi = Math.max(user, a);
			// Any label after the lower end and up to the higher one breaks the anonymous link.
			int next = nextLabel(lo + 1);
			// another label in between, or at a user after the label
			if (next >= 0 && (next < hi || next == hi && user > a))
				return null;
			before |= user < a;
			after |= user >= a;
		}
		// Users from both sides give null; users only after the label give "-", only before it
		// "+".
		return before == after ? null : after ? "-" : "+";
	}

	/** the label text of a ROM address: a symbol or a generated code or data label, else null */
	private static String labelOf(int rom) {
		// A symbol comes first, then a code label, then a data label.
		Symbols.Symbol sym = Symbols.findSymbol(rom, symbolCache);
		if (sym != null)
			return sym.getLabel();
		if (labels.get(rom))
			return String.format(FORMAT_CODE_LABEL, rom);
		if (dataLabels.get(rom))
			return String.format(FORMAT_DATA_LABEL, rom);
		return null;
	}

	private static String labelOrDirect(int rom, Map<String> direct) {
		// The offset form inside an instruction comes first, then an anonymous label, then a plain
		// one.
		String label = direct != null ? direct.get(rom) : null;
		if (label != null)
			return label;
		label = getAnonymousLabel(rom);
		return label != null ? label : labelOf(rom);
	}

	protected int writeInstruction(List<SourceLine> out, int address, RamRomMap ramRomMap, Z80Instruction inst, Map<List<Symbols.Symbol>> symbols, BitSet codeSeen, BitSet ramSeen, BitSet portSeen, Map<String> direct) {
		String line = inst.toString();
		if (dialect.requiresSquareBrackets())
			line = line.replace('(', '[').replace(')', ']');
		if (upperCaseMnemonics)
			line = line.toUpperCase();
		int size = inst.getSize();
		if (inst.isRelative()) {
			// The target is a ROM address; relative jumps stay in their bank.
			int target = address + size + inst.getArg();
			String label = labelOrDirect(target, direct);
			if (label == null) {
				// Without a label the CPU target is written as $XXXX.
				int cpu = cpuAddress(address) + size + inst.getArg() & 0xFFFF;
				label = "$" + HexStrings.HEX_STRINGS[cpu >> 8] + HexStrings.HEX_STRINGS[cpu & 0xFF];
			}
			// The operand after the last space is replaced.
			line = line.substring(0, line.lastIndexOf(' ') + 1) + label;
		} else if (inst.hasArg() && inst.getArgSize() == 2) {
			int arg = inst.getArg() & 0xFFFF;
			String hex = "$" + HexStrings.HEX_STRINGS[arg >> 8] + HexStrings.HEX_STRINGS[arg & 0xFF];
			String label = null;
			Symbols.Symbol ramSymbol = Symbols.findRAMSymbol(arg, symbols);
			// Branches into RAM keep their number; mirror addresses are named only by a symbol.
			if (isRAMaddress(arg) && !inst.isBranch()) {
				if (ramSymbol != null)
					label = ramSymbol.getLabel();
				else if (!isMirrorAddress(arg) && ramSeen.get(mapRAMaddress(arg)))
					label = String.format(FORMAT_RAM_LABEL, 0xC000 | mapRAMaddress(arg));
			} else if (isROMaddress(arg, inst.isBranch())) {
				int rom = getDestination(address, ramRomMap, arg);
				// Branches are always labelled; other operands only when the target already has a
				// label or symbol.
				if (rom >= 0 && (inst.isBranch() || dataLabels.get(rom) || labels.get(rom) || romSymbols.get(rom)))
					label = labelOrDirect(rom, direct);
			}
			if (label != null)
				line = replace(line, hex, label);
		} else if (inst.hasArg() && inst.getArgSize() == 1) {
			line = injectByteSymbol(address, inst, line, inst.getArg() & 0xFF, ramRomMap, symbols, direct);
		}
		out.add(new SourceLine(address, size, "\t" + line, inst));
		return address + size;
	}

	/** puts the name of a port into instructions that access a port given by their operand */
	protected String injectByteSymbol(int addr, Z80Instruction inst, String line, int arg, RamRomMap ramRomMap, Map<List<Symbols.Symbol>> symbols, Map<String> direct) {
		if (inst.isPortAccess()) {
			// Port reads are looked up under the negated port number, writes under the number
			// itself.
			String name = portNames != null ? portNames.get(inst.isPortRead() ? -arg : arg) : null;
			if (name == null && portReferences.containsKey(arg))
				name = String.format(FORMAT_PORT_LABEL, arg);
			// The leading space of " $7E" is dropped before the search.
			if (name != null)
				return replace(line, HexStrings.PREFIXED_HEX_STRINGS[arg].substring(1), name);
		}
		return line;
	}

	/** replaces the hex number hexText (not a prefix of a longer number) in line by label */
	protected static String replace(String line, String hexText, String label) {
		for (int i = line.indexOf(hexText); i >= 0; i = line.indexOf(hexText, i + 1)) {
			int end = i + hexText.length();
			// A match followed by another hex digit is skipped: "$12" is not replaced in "LD
			// A,($1234)".
			if (end >= line.length() || Character.digit(line.charAt(end), 16) < 0)
				return line.substring(0, i) + label + line.substring(end);
		}
		return line;
	}

	/**
	 * A data line: the dialect's prefix for the width and the bytes (width 1) or words (width 2,
	 * with labels for words pointing to labelled ROM) from start to endExcl.
	 */
	static String getDataBlockLine(int[] memory, RamRomMap ramRomMap, int start, int endExcl, int width, Map<List<Symbols.Symbol>> symbols, Map<String> direct) {
		StringBuilder line = new StringBuilder(dialect.getDataPrefix(width));
		boolean commas = dialect.requiresDataCommas();
		for (int a = start; a < endExcl; a += width) {
			if (a > start && commas)
				line.append(',');
			if (width == 2 && a + 1 < endExcl) {
				int word = memory[a] | memory[a + 1] << 8;
				// Little-endian word; only words below 0xC000 can point into ROM.
				int rom = word < 0xC000 ? getDestination(a, ramRomMap, word) : -1;
				String label = rom >= 0 && (labels.get(rom) || dataLabels.get(rom)) ? labelOrDirect(rom, direct) : null;
				line.append(' ').append(label != null ? label : "$" + HexStrings.HEX_STRINGS[word >> 8] + HexStrings.HEX_STRINGS[word & 0xFF]);
			} else {
				line.append(HexStrings.PREFIXED_HEX_STRINGS[memory[a]]);
			}
		}
		return line.toString();
	}

	public static void writeSubDataBlockLine(List<SourceLine> lines, int[] memory, RamRomMap ramRomMap, int start, int endExcl, Map<List<Symbols.Symbol>> symbols) {
		// A block over the limit becomes one incbin line.
		if (endExcl - start > maxDataBlockSize) {
			lines.add(new SourceLine(start, endExcl - start, dialect.getIncBinLine(null)));
			return;
		}
		for (int a = start; a < endExcl; a += DATA_LINE_SIZE) {
			int end = Math.min(endExcl, a + DATA_LINE_SIZE);
			lines.add(new SourceLine(a, end - a, getDataBlockLine(memory, ramRomMap, a, end, 1, symbols, null)));
		}
	}

	/** the index after the memory map header */
	public static int findBeginningOfDisassembly(List<SourceLine> lines) {
		// The marker is found by identity; 0 when it is missing.
		for (int i = 0; i < lines.size(); i++)
			if (lines.get(i) == SourceLine.DISASSEMBLY_HEAD_COMMENT)
				return i + 1;
		return 0;
	}

	/** the index of the first bank line, after the RAM and port definitions */
	public static int findEndOfPortDefines(List<SourceLine> lines) {
		// Stops at the first bank line or the first line with an address.
		for (int i = findBeginningOfDisassembly(lines); i < lines.size(); i++)
			if (lines.get(i) == firstBankLine || lines.get(i).getAddress() >= 0)
				return i;
		return lines.size();
	}

	private static boolean regenerate(List<SourceLine> lines, int[] memory, RamRomMap ramRomMap, Map<List<Symbols.Symbol>> symbols, Map<String> ports, SectionProvider sectionProvider) {
		if (ports != null)
			portNames = ports;
		// A null provider keeps the previous one.
		lastSectionProvider = sectionProvider != null ? sectionProvider : lastSectionProvider;
		symbolCache = symbols;
		romSymbols = Symbols.getRomSymbolKeys(symbols);
		List<SourceLine> fresh = render(memory, ramRomMap, symbols);
		// The list is filled in place, so callers holding it see the new lines.
		lines.clear();
		lines.addAll(fresh);
		return true;
	}

	/** Set Code: analyses from romAddr and renders the lines again; false if nothing changed */
	public static synchronized boolean setCode(List<SourceLine> lines, int[] memory, RamRomMap ramRomMap, int romAddr, Map<List<Symbols.Symbol>> symbols, Map<String> ports, SectionProvider sectionProvider) {
		Z80Disassembler dis = inst();
		return dis.setCode(lines, memory, ramRomMap, romAddr, cpuAddress(romAddr), dis.stateFor(romAddr), symbols, ports, sectionProvider);
	}

	/** Set Code when the CPU reaches bytes not disassembled yet, with the real mapper state */
	public static synchronized boolean setCode(List<SourceLine> lines, int[] memory, RamRomMap ramRomMap, int cpuPC, int bank0, int bank1, int bank2, int bank3, int opRomAddr, boolean sramEnabled, int sramBank, Map<List<Symbols.Symbol>> symbols, Map<String> ports, SectionProvider sectionProvider) {
		Z80Disassembler dis = inst();
		State state = dis.newState();
		state.banks[0] = bank0;
		state.banks[1] = bank1;
		state.banks[2] = bank2;
		state.banks[3] = bank3;
		state.sramEnabled = sramEnabled;
		state.sramBank = sramBank;
		return dis.setCode(lines, memory, ramRomMap, opRomAddr, cpuPC, state, symbols, ports, sectionProvider);
	}

	private boolean setCode(List<SourceLine> lines, int[] memory, RamRomMap ramRomMap, int romAddr, int cpu, State state, Map<List<Symbols.Symbol>> symbols, Map<String> ports, SectionProvider sectionProvider) {
		// Addresses already decoded as instructions change nothing.
		if (romAddr < 0 || romAddr >= memory.length || instructions.get(romAddr))
			return false;
		Z80Disassembler.memory = memory;
		aborted = false;
		// Clearing forced data lets the path run through this address.
		forcedData.clear(romAddr);
		forcedCode.set(romAddr);
		int before = instructions.cardinality();
		DisassemblerState d = new DisassemblerState(memory, ramRomMap);
		IntDeque queue = new ArrayIntDeque();
		labels.set(romAddr);
		d.pending.put(romAddr, state.copy(cpu));
		queue.addLast(romAddr);
		explore(d, queue);
		// Nothing new decoded leaves the lines untouched.
		if (instructions.cardinality() == before)
			return false;
		return regenerate(lines, memory, ramRomMap, symbols, ports, sectionProvider);
	}

	/** Set Data: the instruction at romAddr becomes data */
	public static synchronized boolean setData(List<SourceLine> lines, int[] memory, RamRomMap ramRomMap, int romAddr, Map<List<Symbols.Symbol>> symbols) {
		if (romAddr < 0 || romAddr >= memory.length)
			return false;
		forcedData.set(romAddr);
		forcedCode.clear(romAddr);
		// An address inside an instruction turns the whole instruction into data.
		int start = instructions.get(romAddr) ? romAddr : code.get(romAddr) ? instructions.previousSetBit(romAddr) : -1;
		if (start < 0)
			return false;
		Z80Instruction inst = inst().getInstruction(memory, start);
		// Only this instruction is cleared; code reached from it stays code.
		code.clear(start, start + inst.getSize());
		instructions.clear(start);
		return regenerate(lines, memory, ramRomMap, symbols, null, null);
	}

	/**
	 * The byte at romAddr changed: renders its line again in place. Returns true if the rows
	 * changed and must be rebuilt.
	 */
	public static synchronized boolean updateLines(List<SourceLine> lines, int[] memory, RamRomMap ramRomMap, int romAddr, Map<List<Symbols.Symbol>> symbols, Map<String> ports, SectionProvider sectionProvider) {
		Z80Disassembler dis = inst();
		// The change is rendered at the start of the instruction holding the byte.
		int start = code.get(romAddr) ? instructions.previousSetBit(romAddr) : romAddr;
		for (int i = findBeginningOfDisassembly(lines); i < lines.size(); i++) {
			SourceLine line = lines.get(i);
			if (line.getAddress() < 0 || romAddr < line.getAddress() || romAddr >= line.getAddress() + line.getSize())
				continue;
			List<SourceLine> fresh = new ArrayList<SourceLine>(1);
			// Only a line starting at the instruction can be rendered again in place.
			if (line.getInstruction() != null && start == line.getAddress()) {
				Z80Instruction inst = dis.getInstruction(memory, start);
				// A change in length or a byte that no longer decodes needs a new analysis.
				if (inst.getSize() != line.getSize() || !inst.isValid()) {
					// The instruction changed its length: analyse it again.
					code.clear(start, start + line.getSize());
					instructions.clear(start);
					// When the new analysis decodes nothing, the lines are still rebuilt so the
					// cleared bytes show as data.
					return setCode(lines, memory, ramRomMap, start, symbols, ports, sectionProvider)
							|| regenerate(lines, memory, ramRomMap, symbols, ports, sectionProvider);
				}
				dis.writeInstruction(fresh, start, ramRomMap, inst, symbols, code, ramReferences.keyBitSet(), portReferences.keyBitSet(), null);
			} else if (line.getInstruction() == null && line.toString().startsWith(dialect.getDataPrefix(1) + " ")) {
				fresh.add(new SourceLine(line.getAddress(), line.getSize(), getDataBlockLine(memory, ramRomMap, line.getAddress(), line.getAddress() + line.getSize(), 1, symbols, null)));
			} else {
				return regenerate(lines, memory, ramRomMap, symbols, ports, sectionProvider);
			}
			lines.set(i, fresh.get(0));
			// false: the number of rows stayed the same.
			return false;
		}
		return false;
	}

	/**
	 * Reads an assembler source (WLA-DX, RGBDS or sjasm, by the dialect; a .lst is a sjasm
	 * listing), places its lines in ROM and installs it as the source map. Returns the source
	 * lines; placed lines carry their ROM address. SDCC's output (a .map, or a source with its
	 * .cdb) gives no lines: the .cdb found from it is installed instead.
	 */
	public static synchronized List<SourceLine> readLines(File src, int[] memory, java.util.Map<String, List<Symbols.Symbol>> names, Map<List<Symbols.Symbol>> symbols, SectionProvider sectionProvider, ExpressionEvaluator evaluator) throws IOException {
		// SDCC output gives no lines; its .cdb, if found, is the source map.
		if (loadCDBfileIfAvailable(src, null, names, memory) || src.getName().toLowerCase().endsWith(".map"))
			return new ArrayList<SourceLine>();
		boolean gb = inst() instanceof LR35902Disassembler;
		// A .lst is read as a sjasm listing whatever the dialect.
		Z80Assembler assembler = gb ? new LR35902Assembler(evaluator) {
			@Override
			public Z80Instruction assemble(String input) throws assembler.parsers.ParseException {
				// Game Boy sources write memory operands in brackets.
				return super.assemble(input.replace('[', '(').replace(']', ')'));
			}
		} : new Z80Assembler(evaluator);
		Z80ParseResult result;
		if (dialect instanceof SjasmMsxDialect || src.getName().toLowerCase().endsWith(".lst"))
			result = SjasmParser.readLines(src, assembler, evaluator);
		else if (dialect instanceof RgbdsDialect)
			result = RGBDSParser.readLines(src, assembler, evaluator);
		else if (gb)
			result = GBParserMultiplexer.readLines(src, assembler, evaluator);
		else
			result = WLAParser.readLines(src, assembler, evaluator);
		List<Z80SourceLine> zLines = result.getLines();
		// Without a bank map from the source, banks of 16 KiB covering the ROM are used.
		ROMBankMap bankMap = result.getROMBankMap() != null ? result.getROMBankMap() : new DefaultROMBankMap(Math.max(1, (memory.length + BANK_SIZE - 1) / BANK_SIZE));
		ParsingState state = new ParsingState(zLines, memory, bankMap);
		BitSet inSection = new BitSet();
		// Section ends before their begin mark nothing.
		for (assembler.Section section : result.getSections())
			inSection.set(section.getBegin(), Math.max(section.getBegin(), section.getEnd()));
		// Lines outside sections are placed first, so sections cannot take their bytes.
		state.placeUnsectioned(inSection);
		List<assembler.Section> sections = new ArrayList<assembler.Section>(result.getSections());
		// Largest first, so big sections get the first choice of matching free ROM.
		Collections.sort(sections, new SectionSizeComparator(state));
		for (assembler.Section section : sections)
			state.placeSection(section);
		List<SourceLine> lines = new ArrayList<SourceLine>(zLines.size());
		for (int i = 0; i < zLines.size(); i++) {
			Z80SourceLine z = zLines.get(i);
			int address = state.addresses[i];
			// Lines that do not fit in the ROM stay unplaced.
			boolean placed = address >= 0 && address + z.getSize() <= memory.length;
			// Placed instructions are decoded from the ROM, not taken from the source.
			SourceLine line = placed ? new SourceLine(address, z.getSize(), z.toString(), z.getInstruction() != null ? disassemble(memory, address) : null) : new SourceLine(z.toString());
			line.file = z.getFile();
			line.lineNumber = z.getLineNumber();
			lines.add(line);
			// Placed instructions count as code for rendering and queries.
			if (placed && z.getInstruction() != null) {
				code.set(address, address + z.getSize());
				instructions.set(address);
			}
		}
		sourceMap = new AsmSourceMap(lines);
		return lines;
	}

	/**
	 * Loads &lt;stem&gt;.cdb from next to the source file, its build folder or next to the ROM,
	 * installs it as a CDBSourceMap and adds its linker symbols to names under
	 * scope$name$level$block. Returns false when there is none.
	 */
	public static synchronized boolean loadCDBfileIfAvailable(File srcFile, File romFile, java.util.Map<String, List<Symbols.Symbol>> names, int[] memory) {
		File cdb = null;
		// A name without an extension or one starting with '.' gives no stem.
		if (srcFile != null && srcFile.getName().lastIndexOf('.') > 0) {
			String stem = srcFile.getName().substring(0, srcFile.getName().lastIndexOf('.'));
			cdb = new File(srcFile.getParentFile(), stem + ".cdb");
			// Falls back to the build folder next to the source.
			if (!cdb.exists())
				cdb = new File(new File(srcFile.getParentFile(), "build"), stem + ".cdb");
		}
		// Falls back to the ROM's name next to the ROM.
		if ((cdb == null || !cdb.exists()) && romFile != null) {
			String name = romFile.getName();
			cdb = new File(romFile.getParentFile(), (name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name) + ".cdb");
		}
		if (cdb == null || !cdb.exists())
			return false;
		List<Record> records;
		try {
			records = CDBParser.parse(cdb);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		// C files are looked up next to the source, or else next to the .cdb.
		sourceMap = new CDBSourceMap(records, srcFile != null ? srcFile.getParentFile() : cdb.getParentFile());
		if (names != null) {
			for (Record r : records) {
				if (r instanceof LinkerSymbolRecord) {
					LinkerSymbolRecord s = (LinkerSymbolRecord) r;
					String key = s.getScope() + "$" + s.getName() + "$" + s.getLevel() + "$" + s.getBlock();
					int address = s.getAddress();
					// A banked address gives its bank; otherwise ROM addresses give their 16 KiB
					// bank and RAM bank 0: 0x38000 is bank 3, 0x4100 bank 1.
					int bank = address >= 0x10000 ? address >> 16 : (address & 0xFFFF) < 0xC000 ? (address & 0xFFFF) / BANK_SIZE : 0;
					// The first record per key is kept.
					if (!names.containsKey(key))
						names.put(key, new ArrayList<Symbols.Symbol>(Collections.singletonList(new Symbols.Symbol(bank, address & 0xFFFF, key, null))));
				}
			}
		}
		return true;
	}

	/**
	 * Loads the lansator debug information and installs its source map; null when the file does
	 * not exist.
	 *
	 * @throws IllegalArgumentException when the file is rejected
	 */
	public static synchronized LansatorDebugInfo loadLansatorDebugInfo(File evd, java.util.Map<String, List<Symbols.Symbol>> names, EmulatableSystem system, File romDir) {
		if (evd == null || !evd.exists())
			return null;
		LansatorDebugInfo info;
		try {
			info = LansatorDebugInfo.read(evd);
		} catch (IOException e) {
			throw new IllegalArgumentException("Cannot read " + evd.getName() + ": " + e.getMessage());
		}
		sourceMap = new LansatorSourceMap(info, names, system, romDir);
		return info;
	}

	/**
	 * Writes the lines to path and, for WLA-DX with createLinkFile, a link file next to it. Data
	 * blocks shown as incbin are written next to it as &lt;name&gt;_&lt;address&gt;.bin.
	 */
	public static void writeToFile(int[] memory, List<SourceLine> lines, String path, Map<List<Symbols.Symbol>> symbols) throws IOException {
		File file = new File(path);
		String stem = file.getName().lastIndexOf('.') > 0 ? file.getName().substring(0, file.getName().lastIndexOf('.')) : file.getName();
		String incBin = dialect.getIncBinLine(null);
		PrintWriter out = new PrintWriter(new OutputStreamWriter(new java.io.FileOutputStream(path), "UTF-8"));
		try {
			for (SourceLine line : lines) {
				// Incbin lines are found by their text, so they must be the dialect's line for no
				// name.
				if (line.getAddress() >= 0 && line.toString().equals(incBin)) {
					// Stem "game" and address 0x8000 give "game_8000.bin".
					String name = String.format("%s_%X.bin", stem, line.getAddress());
					byte[] bytes = new byte[line.getSize()];
					for (int i = 0; i < bytes.length; i++)
						bytes[i] = (byte) memory[line.getAddress() + i];
					java.io.FileOutputStream bin = new java.io.FileOutputStream(new File(file.getParentFile(), name));
					try {
						bin.write(bytes);
					} finally {
						bin.close();
					}
					out.println(dialect.getIncBinLine(name));
				} else {
					out.println(line);
				}
			}
		} finally {
			out.close();
		}
		// Only WLA-DX takes a link file.
		if (createLinkFile && dialect instanceof WlaSmsDialect) {
			PrintWriter link = new PrintWriter(new OutputStreamWriter(new java.io.FileOutputStream(new File(file.getParentFile(), stem + ".link")), "UTF-8"));
			try {
				link.println("[objects]");
				link.println(stem + ".o");
			} finally {
				link.close();
			}
		}
	}

	public static SourceMap getSourceMap() {
		return sourceMap;
	}

	public static AssemblerDialect getDialect() {
		return dialect;
	}

	/**
	 * The ROM address a CPU address operand of the instruction or data at romAddr stands for: the
	 * target resolved by the analysis, else the bank the operand's slot holds when the code at
	 * romAddr runs; RAM through the RAM-to-ROM map.
	 */
	public static int getDestination(int romAddr, RamRomMap ramRomMap, int operand) {
		Z80Disassembler dis = inst();
		operand &= 0xFFFF;
		int target = targets.get(romAddr);
		// A resolved target counts only when it has the operand's offset within its bank.
		if (target != Integer.MIN_VALUE && (target & BANK_SIZE - 1) == (operand & BANK_SIZE - 1))
			return target;
		// Addresses beyond ROM map through the RAM-to-ROM map, or give -1.
		if (!dis.isROMaddress(operand, true)) {
			if (dis.isRAMaddress(operand) && ramRomMap != null)
				return ramRomMap.toRomAddress(dis.mapRAMaddress(operand));
			return -1;
		}
		// Outside MSX the first 1 KiB is fixed ROM.
		if (operand < 0x400 && !msx_2)
			return operand;
		int slot = operand / BANK_SIZE;
		// An operand in the slot of the code's own bank refers to that bank; other slots hold
		// their start-up bank.
		int bank = getSlot(romAddr / BANK_SIZE) == slot ? romAddr / BANK_SIZE : dis.newState().banks[slot];
		int rom = bank * BANK_SIZE + (operand & BANK_SIZE - 1);
		return bank >= 0 && rom < memory.length ? rom : -1;
	}

	/** the branch target of the instruction at romAddr */
	public static int getDestination(int romAddr, RamRomMap ramRomMap) {
		Z80Instruction inst = disassemble(memory, romAddr);
		if (inst == null)
			return -1;
		if (inst.isRelative())
			return romAddr + inst.getSize() + inst.getArg();
		// RST targets are op - 0xC7.
		if (inst.isCall() && (inst.getOpCode() & 0xC7) == 0xC7)
			return inst.getOpCode() - 0xC7;
		return getDestination(romAddr, ramRomMap, inst.getArg());
	}

	/** the CPU slot the analysis found the ROM bank mapped in */
	public static int getSlot(int bank) {
		// Integer.MIN_VALUE marks a bank never seen in a slot.
		int slot = slots.get(bank);
		if (slot != Integer.MIN_VALUE)
			return slot;
		// Without an observed slot MSX puts bank 0 in slot 1 and later banks in slot 2.
		if (msx_2)
			return Math.min(bank + 1, 2);
		// Banks 0 and 1 sit in slots 0 and 1; later banks in the default slot.
		return bank < 2 ? bank : inst().getDefaultSlot();
	}

	/**
	 * Routine start -> labels inside the routine: the labels up to the next routine start that are
	 * only referenced from within the routine. Routines start at symbols and call targets (section)
	 * and at data labels (label).
	 */
	public static java.util.Map<Integer, IntegerTreeMap> findSections(int[] memory, RamRomMap ramRomMap, Collection<List<Symbols.Symbol>> symbols, boolean section, boolean label) {
		BitSet starts = new BitSet();
		// Symbols below 0x4000 keep their address; others become bank times 0x4000 plus the
		// offset.
		if (symbols != null)
			for (List<Symbols.Symbol> list : symbols)
				for (Symbols.Symbol sym : list)
					if (sym.getAddress() < 0xC000 && !sym.getLabel().isEmpty())
						starts.set(sym.getAddress() < BANK_SIZE ? sym.getAddress() : sym.getBank() * BANK_SIZE + (sym.getAddress() & BANK_SIZE - 1));
		// Call targets start routines; plain jump targets do not.
		for (int a = labels.nextSetBit(0); a >= 0; a = labels.nextSetBit(a + 1)) {
			IntHashSet users = references.get(a);
			if (users != null)
				for (int user : users.keys()) {
					Z80Instruction inst = disassemble(memory, user);
					if (inst != null && inst.isCall())
						starts.set(a);
				}
		}
		BitSet kinds = new BitSet();
		if (section)
			kinds.or(code);
		if (label)
			for (int a = dataLabels.nextSetBit(0); a >= 0; a = dataLabels.nextSetBit(a + 1))
				if (!code.get(a))
					kinds.set(a);
		// Starts are kept only in code (section) or at data labels outside code (label).
		starts.and(kinds);
		java.util.Map<Integer, IntegerTreeMap> result = new java.util.HashMap<Integer, IntegerTreeMap>();
		BitSet all = allLabels();
		for (int s = starts.nextSetBit(0); s >= 0; s = starts.nextSetBit(s + 1)) {
			// A routine ends where the next one starts, or at the end of the ROM.
			int end = starts.nextSetBit(s + 1);
			end = end < 0 ? memory.length : end;
			IntegerTreeMap inside = new IntegerTreeMap();
			for (int a = all.nextSetBit(s + 1); a >= 0 && a < end; a = all.nextSetBit(a + 1)) {
				IntHashSet users = references.get(a);
				// A label with no references counts as local.
				boolean local = true;
				if (users != null)
					for (int user : users.keys())
						local &= user >= s && user < end;
				if (local)
					inside.put(a, Boolean.TRUE);
			}
			result.put(s, inside);
		}
		return result;
	}

	public static boolean isCode(int romAddr) {
		return romAddr >= 0 && code.get(romAddr);
	}

	public static boolean isInstruction(int romAddr) {
		return romAddr >= 0 && instructions.get(romAddr);
	}

	public static int getRAMcodeAddress(int mappedRam) {
		return ramCode.containsKey(mappedRam) ? ramCode.get(mappedRam) : -1;
	}

	public static int getSRAMcodeAddress(int sramAddr) {
		return sramCode.containsKey(sramAddr) ? sramCode.get(sramAddr) : -1;
	}

	/** true if the instruction at userRomAddr reads from the port */
	public static boolean isPortRead(int port, int userRomAddr) {
		Z80Instruction inst = disassemble(memory, userRomAddr);
		return inst != null && inst.isPortRead();
	}

	private static int[] toOpcodeAndPrefix(Z80Instruction inst) {
		int op = inst.getOpCode();
		int prefix = inst.getPrefix();
		if (op >= 0x100) {
			// Prefix DD with op 0xCB06 gives prefix 0xDDCB and op 0x06; unprefixed 0xED44 gives
			// prefix 0xED and op 0x44.
			prefix = prefix != 0 ? prefix << 8 | op >> 8 : op >> 8;
			op &= 0xFF;
		}
		return new int[] {op, prefix};
	}

	public static int getMinCycles(Z80Instruction inst) {
		int[] p = toOpcodeAndPrefix(inst);
		return inst().getCpuInfo().getMinCycles(p[0], p[1]);
	}

	public static int getMaxCycles(Z80Instruction inst) {
		int[] p = toOpcodeAndPrefix(inst);
		return inst().getCpuInfo().getMaxCycles(p[0], p[1]);
	}

	public static boolean hasLabel(int romAddr) {
		return romAddr >= 0 && labels.get(romAddr);
	}

	public static boolean hasDataLabel(int romAddr) {
		return romAddr >= 0 && dataLabels.get(romAddr);
	}

	public static boolean hasRAMlabel(int mappedRam) {
		return ramReferences.containsKey(mappedRam);
	}

	public static boolean hasSRAMlabel(int sramAddr) {
		return sramReferences.containsKey(sramAddr);
	}

	public static String getFormattedRAMlabel(int cpuAddr) {
		return String.format(FORMAT_RAM_LABEL, cpuAddr);
	}

	public static String getFormattedSRAMlabel(int sramAddr) {
		return String.format(FORMAT_SRAM_LABEL, sramAddr);
	}

	public static String getFormattedPortLabel(int port) {
		return String.format(FORMAT_PORT_LABEL, port);
	}

	private static Collection<Reference> toReferences(IntHashSet users) {
		List<Reference> list = new ArrayList<Reference>();
		if (users == null)
			return list;
		int[] keys = users.keys();
		java.util.Arrays.sort(keys);
		BitSet all = allLabels();
		for (int user : keys) {
			// Each user is grouped under the nearest label at or before it, -1 when there is none.
			int label = all.previousSetBit(user);
			list.add(new Reference(user, label, code.get(user)));
		}
		return list;
	}

	public static Reference getReferenceHierarchy(int romAddr) {
		return new Reference(romAddr, romAddr, code.get(romAddr));
	}

	public static Reference getRamReferenceHierarchy(int mappedRam) {
		return new RamReference(mappedRam);
	}

	/**
	 * @param sramAddr the CPU address
	 * @param userRomAddr an instruction using it (its bank decides), 0 if unknown
	 */
	public static Reference getSramReferenceHierarchy(int sramAddr, int userRomAddr) {
		Z80Disassembler dis = inst();
		// Finds the SRAM offset this user accessed whose bank maps the address back to it.
		for (Map.Entry<IntHashSet> e : sramReferences.entrySet())
			if (e.getValue().contains(userRomAddr) && dis.mapSRAMaddress(sramAddr, e.getKey() / (dis.hasBank2() ? 0x4000 : 0x2000)) == e.getKey())
				return new SramReference(e.getKey());
		// Without such a user, SRAM bank 0 is assumed.
		return new SramReference(dis.mapSRAMaddress(sramAddr, 0));
	}

	/** the port accessed by the instruction of the line, null if it accesses none */
	public static Reference getPortReferenceHierarchy(SourceLine line, Map<String> ports) {
		Z80Instruction inst = line.getInstruction();
		if (inst == null || !inst.isPortAccess())
			return null;
		// An immediate port is known from the operand itself.
		if (inst.hasArg())
			return new PortReference(inst.getArg() & 0xFF, true, true);
		// A port in C is known only from the recorded uses of this instruction.
		for (Map.Entry<IntHashSet> e : portReferences.entrySet())
			if (e.getValue().contains(line.getAddress()))
				return new PortReference(e.getKey(), true, true);
		return null;
	}

	public static Reference getPortReferenceHierarchy(int port, boolean searchIn, boolean searchOut) {
		return new PortReference(port, searchIn, searchOut);
	}

	/** decodes one instruction; null on a bad address */
	public static Z80Instruction disassemble(int[] memory, int address) {
		try {
			if (address < 0 || address >= memory.length)
				return null;
			// Decodes through the current instance, so subclasses decode their own CPU.
			if (instance != null)
				return instance.getInstruction(memory, address);
			return Z80Instruction.parse(memory, address);
		} catch (ArrayIndexOutOfBoundsException e) {
		}
		// Decoding past the end of memory gives null as well.
		return null;
	}
}
