/*
 * Records, for each byte of RAM and SRAM, which location and instruction it was copied from, by
 * wrapping a debuggable Z80 system and watching its reads and writes. Reads keep a short history
 * of register snapshots, one per executed instruction. Writes store a packed source value from the
 * subclass's traceMemory and notify output listeners. Each source is a long whose low 32 bits are
 * a flagged location and whose high 32 bits are the flagged location of the instruction involved.
 * A single static instance, built by create from the system's runtime type, backs every static
 * query, and those queries return 0, false, null or a "disabled" message while the tracer is off
 * or absent.
 */
package platform;

import assembler.Z80Instruction;

import components.OutputListener;
import components.cartridge.Cartridge;
import components.cartridge.GBCartridge;
import components.cartridge.MSXCartridge;
import components.cartridge.SMSCartridge;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.LinkedList;

import system.DebuggableSystem;
import system.EmulatableSystem;
import system.GameBoy;
import system.MSX;
import system.MasterSystem;

public abstract class MemoryTracer extends DebuggableSystemDecorator {
	/**
	 * Location flags sit in bits 24 to 27, above a 24-bit address. A value with no flag counts as
	 * a CPU address. For example, SOURCE_ROM_FLAG | 0x1234 is 0x02001234.
	 */
	protected static final int SOURCE_RAM_FLAG = 0x01000000;
	protected static final int SOURCE_ROM_FLAG = 0x02000000;
	protected static final int SOURCE_VRAM_FLAG = 0x04000000;
	protected static final int SOURCE_SRAM_FLAG = 0x08000000;
	protected static final int SOURCE_MASK = 0x00FFFFFF;

	/**
	 * These codes are stored in the low 8 bits of dataTypes, ramDataTypes and sramDataTypes
	 * entries. The bits above hold the masked instruction location shifted left by 8.
	 */
	protected static final int DATA_TYPE_PALETTE = 1;
	protected static final int DATA_TYPE_TILE = 2;
	protected static final int DATA_TYPE_TILEMAP = 3;
	protected static final int DATA_TYPE_SPRITE = 4;
	protected static final int DATA_TYPE_SOUND = 16;

	/**
	 * clearTrace fills the trace with this many nulls, and updateTrace removes one entry for each
	 * one it adds, so the length stays fixed.
	 */
	private static final int TRACE_LENGTH = 50;
	protected final Cartridge cartridge;
	/**
	 * A value of 0 means no source has been recorded for that byte. The low-half values 1 and 2
	 * are read as "None" and "Unknown" by toString.
	 */
	protected final long[] ramSources;
	/**
	 * Starts empty and is resized to the SRAM length on the first SRAM write in handleWriteByte.
	 */
	protected long[] sramSources = new long[0];
	protected final long[] colorSources;
	protected final long[] vramSources;
	/**
	 * Stays null until setEnabled(true) sizes it to the cartridge ROM.
	 */
	protected int[] dataTypes;
	protected final int[] ramDataTypes;
	protected int[] sramDataTypes = new int[0];
	protected final int[][] regSources = new int[getRegisterNames().length * 2][];
	/**
	 * Newest snapshot first, each one a register array passed through toMappedAddress. exTrace
	 * holds the interrupted trace while an interrupt handler runs, and it is null otherwise.
	 */
	protected LinkedList<int[]> trace = new LinkedList<>();
	protected LinkedList<int[]> exTrace;
	/**
	 * Holds the last previous-PC value seen by readByte, so the trace advances once per
	 * instruction rather than once per byte read. clearTrace sets it to -1, which forces the next
	 * read to update the trace.
	 */
	protected int prevPrevPC;
	/**
	 * The enabled flag and the instance are static, so one tracer and one on/off state are shared
	 * by all callers.
	 */
	protected static boolean enabled;
	private static boolean displayFileOffsetsForROM;
	private static LinkedList<OutputListener> listenerList = new LinkedList<>();
	/**
	 * An array copy of listenerList, rebuilt on every add or remove, so that fireOutputAvailable
	 * iterates without touching the list.
	 */
	private static OutputListener[] listeners = new OutputListener[0];
	protected static MemoryTracer instance;

	/**
	 * Sizes the per-byte arrays from the wrapped system's RAM and VRAM, plus one entry per palette
	 * entry. dataTypes and the SRAM arrays are sized later.
	 */
	public MemoryTracer(DebuggableSystem system, Cartridge cartridge) {
		super(system);
		ramSources = new long[system.getRAM().length];
		ramDataTypes = new int[ramSources.length];
		vramSources = new long[system.getVRAM().length];
		colorSources = new long[system.getNumberOfPaletteEntries()];
		this.cartridge = cartridge;
	}

	/**
	 * Refills the trace with TRACE_LENGTH nulls so that removeLast in updateTrace always has an
	 * element to remove. The static enabled flag is off during the refill and is then restored.
	 */
	protected void clearTrace() {
		boolean tmp = enabled;
		enabled = false;
		prevPrevPC = -1;
		synchronized (trace) {
			trace.clear();
			for (int i = 0; i < TRACE_LENGTH; i++) {
				trace.add(null);
			}
		}
		enabled = tmp;
	}

	protected abstract boolean shouldTrace(Z80Instruction op);

	private void updateTrace() {
		// Takes the address one before the current PC, matching the decrement applied to the PC
		// register in the snapshot below.
		int start = toMappedAddress(getPC() - 1);
		Z80Instruction op = disassemble(start);
		if (shouldTrace(op)) {
			updateTrace(start, op);
		}
	}

	protected void updateTrace(int start, Z80Instruction op) {
		synchronized (trace) {
			trace.removeLast();
			int[] regValues = getRegValues();
			// Stores the same PC-minus-one address as start, before every register value is mapped
			// to a flagged location.
			regValues[getIndexOfPC()]--;
			for (int i = 0; i < regValues.length; i++) {
				regValues[i] = toMappedAddress(regValues[i]);
			}
			trace.addFirst(regValues);
		}
	}

	protected abstract int getIndexOfPC();

	/**
	 * ROM is checked first, then SRAM, RAM and VRAM. An address that matches none of them is
	 * returned unflagged. For example, if 0xC010 is RAM and mapAddress gives 0x10, the result is
	 * 0x01000010.
	 */
	protected int toMappedAddress(int address) {
		if (isROMaddress(address)) {
			return SOURCE_ROM_FLAG | mapAddress(address);
		} else if (isSRAMaddress(address)) {
			return SOURCE_SRAM_FLAG | mapAddress(address);
		} else if (isRAMaddress(address)) {
			return SOURCE_RAM_FLAG | mapAddress(address);
		} else if (isVRAMaddress(address)) {
			return SOURCE_VRAM_FLAG | mapAddress(address);
		}
		return address;
	}

	protected String locationToString(int location) {
		// Removes the address bits. An unflagged value, or one with several flags set, falls
		// through to "CPU".
		switch (location & ~SOURCE_MASK) {
			case SOURCE_RAM_FLAG:
				return "RAM";
			case SOURCE_ROM_FLAG:
				return "ROM";
			case SOURCE_VRAM_FLAG:
				return "VRAM";
			case SOURCE_SRAM_FLAG:
				return "SRAM";
			default:
				return "CPU";
		}
	}

	protected String addressToString(int value) {
		int type = value & ~SOURCE_MASK;
		int address = value & SOURCE_MASK;
		switch (type) {
			case SOURCE_RAM_FLAG:
				return ramAddressToString(address);
			case SOURCE_ROM_FLAG:
				// With file offsets on, the mapped ROM offset is printed as uppercase hex, so
				// 0x1a3f becomes "$1A3F".
				return displayFileOffsetsForROM ? "$" + Integer.toHexString(address).toUpperCase()
						: romAddressToString(address);
			case SOURCE_VRAM_FLAG:
				return vramAddressToString(address);
			case SOURCE_SRAM_FLAG:
				return sramAddressToString(address);
			default:
				return cpuAddressToString(address).trim();
		}
	}

	protected abstract void setListenersEnabled(boolean enabled);

	protected abstract long traceMemory();

	protected abstract Z80Instruction disassemble(int fromAddress);

	protected int getPrevMappedPC() {
		return toMappedAddress(getPrevPC());
	}

	protected int getPrevOpcode() {
		Z80Instruction prevOp = disassemble(getPrevMappedPC());
		if (prevOp != null) {
			return prevOp.getOpCode();
		}
		return -1;
	}

	/**
	 * Tags the immediate source with the type. If that source is a RAM or SRAM byte whose own
	 * recorded source is known (low half not 0, 1 or 2), it follows one step back and tags that
	 * origin too. mappedSource, laid out as [instruction location, location], is overwritten in
	 * place with the origin.
	 */
	protected void updateDataTypes(int[] mappedSource, int currentType) {
		updateDataType(mappedSource, currentType);
		if ((mappedSource[1] & SOURCE_SRAM_FLAG) != 0) {
			long source = getSRAMsource(mappedSource[1] & SOURCE_MASK);
			if ((int) source != 0 && (int) source != 1 && (int) source != 2) {
				mappedSource[0] = (int) (source >> 32);
				mappedSource[1] = (int) source;
				updateDataType(mappedSource, currentType);
			}
		} else if ((mappedSource[1] & SOURCE_RAM_FLAG) != 0) {
			long source = ramSources[mappedSource[1] & SOURCE_MASK];
			if ((int) source != 0 && (int) source != 1 && (int) source != 2) {
				mappedSource[0] = (int) (source >> 32);
				mappedSource[1] = (int) source;
				updateDataType(mappedSource, currentType);
			}
		}
	}

	/**
	 * The stored entry is type | (masked instruction location << 8). For example, type 2 with
	 * location 0x02000150 gives 0x15002. Only SRAM is range-checked here, because sramDataTypes
	 * can be shorter than the mapped address.
	 */
	private void updateDataType(int[] mappedSource, int currentType) {
		int loc = mappedSource[0];
		if ((mappedSource[1] & SOURCE_ROM_FLAG) != 0) {
			dataTypes[mappedSource[1] & SOURCE_MASK] = currentType | ((loc & SOURCE_MASK) << 8);
		} else if ((mappedSource[1] & SOURCE_SRAM_FLAG) != 0) {
			if ((mappedSource[1] & SOURCE_MASK) < sramDataTypes.length) {
				sramDataTypes[mappedSource[1] & SOURCE_MASK] = currentType | ((loc & SOURCE_MASK) << 8);
			}
		} else if ((mappedSource[1] & SOURCE_RAM_FLAG) != 0) {
			ramDataTypes[mappedSource[1] & SOURCE_MASK] = currentType | ((loc & SOURCE_MASK) << 8);
		}
	}

	@Override
	public int readByte(int address, int type) {
		try {
			// The trace only moves when the previous PC has changed since the last read, which
			// means a new instruction has started.
			if (prevPrevPC != getPrevPC()) {
				if (exTrace != null) {
					Z80Instruction op = disassemble(toMappedAddress(address));
					// Z80 opcode 0xFB (EI), or any ED-prefixed opcode matching ED 45/4D/55/.../7D
					// under mask 0xFFC7 (the RETN/RETI group), ends the handler. The trace saved
					// at interrupt entry is then restored.
					if (op != null && (op.getOpCode() == 0xFB || (op.getOpCode() & 0xFFC7) == 0xED45)) {
						synchronized (trace) {
							trace = exTrace;
							exTrace = null;
						}
					}
				} else if (isInterruptAddress(address)) {
					synchronized (trace) {
						exTrace = trace;
						trace = new LinkedList<>();
					}
					clearTrace();
				}
				updateTrace();
			}
			prevPrevPC = getPrevPC();
		} catch (Exception e) {
			e.printStackTrace();
			clearTrace();
		}
		return super.readByte(address, type);
	}

	@Override
	public void writeByte(int address, int value, int type) {
		// ROM writes pass straight through. For other writes, the old value is read before writing
		// so that handleWriteByte can tell whether the byte changed.
		if (!isROMaddress(address)) {
			int origValue = super.peekByte(address);
			super.writeByte(address, value, type);
			// Source tracking is skipped while the cartridge is disabled, although the write
			// itself has already happened.
			if (!isCartridgeEnabled()) {
				return;
			}
			handleWriteByte(address, value, origValue);
		} else {
			super.writeByte(address, value, type);
		}
	}

	/**
	 * A changed value clears the byte's data type. traceMemory supplies the new source, and a
	 * negative result means nothing is recorded. Listeners are called only when the stored source
	 * actually changes, with the mapped address passed in the bytes argument.
	 */
	protected void handleWriteByte(int address, int value, int origValue) {
		try {
			if (isRAMaddress(address)) {
				int addr = mapAddress(address);
				if (value != origValue) {
					ramDataTypes[addr] = 0;
				}
				long source = traceMemory();
				if (source >= 0 && ramSources[addr] != source) {
					ramSources[addr] = source;
					fireOutputAvailable(0, addr);
				}
			} else if (isSRAMaddress(address)) {
				// Arrays.copyOf keeps existing entries and zero-fills (or truncates) to the
				// current SRAM length.
				if (sramSources.length != getSRAM().length) {
					sramSources = Arrays.copyOf(sramSources, getSRAM().length);
					sramDataTypes = Arrays.copyOf(sramDataTypes, getSRAM().length);
				}
				int addr = mapAddress(address);
				if (value != origValue) {
					sramDataTypes[addr] = 0;
				}
				long source = traceMemory();
				if (source >= 0L && sramSources[addr] != source) {
					sramSources[addr] = source;
					fireOutputAvailable(0, addr);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			clearTrace();
		}
	}

	@Override
	public void setState(EmulatableSystem.State state, boolean debug) {
		if (instance != null) {
			instance.setListenersEnabled(false);
		}
		super.setState(state, debug);
		instance.setListenersEnabled(enabled);
		clearTrace();
	}

	/**
	 * Dispatches on the runtime system type and casts the cartridge to match. Any other system
	 * leaves the existing instance in place.
	 */
	public static void create(EmulatableSystem system, Cartridge cartridge) {
		if (system instanceof MasterSystem) {
			create((MasterSystem) system, (SMSCartridge) cartridge);
		} else if (system instanceof GameBoy) {
			create((GameBoy) system, (GBCartridge) cartridge);
		} else if (system instanceof MSX) {
			create((MSX) system, (MSXCartridge) cartridge);
		}
	}

	/**
	 * The old instance's listeners are switched off before it is replaced, so that only the new
	 * tracer stays hooked. The window is then told that the system changed.
	 */
	private static void create(MSX msx, MSXCartridge cartridge) {
		if (instance != null) {
			instance.setListenersEnabled(false);
		}
		instance = new MSXMemoryTracer(msx, cartridge);
		instance.setListenersEnabled(enabled);
		MemoryTracerWindow.systemUpdated();
	}

	private static void create(MasterSystem system, SMSCartridge cartridge) {
		if (instance != null) {
			instance.setListenersEnabled(false);
		}
		instance = new SMSMemoryTracer(system, cartridge);
		instance.setListenersEnabled(enabled);
		MemoryTracerWindow.systemUpdated();
	}

	private static void create(GameBoy gb, GBCartridge cartridge) {
		if (instance != null) {
			instance.setListenersEnabled(false);
		}
		instance = new GBMemoryTracer(gb, cartridge);
		instance.setListenersEnabled(enabled);
		MemoryTracerWindow.systemUpdated();
	}

	public static void setDisplayFileOffsetsForROM(boolean value) {
		displayFileOffsetsForROM = value;
	}

	/**
	 * dataTypes is allocated on the first enable only, so the ROM type map survives being disabled
	 * and re-enabled. The trace is cleared on every enable.
	 */
	public static void setEnabled(boolean enable) {
		enabled = enable;
		if (instance != null) {
			instance.setListenersEnabled(enable);
		}
		Emulicious.setMemoryTracerEnabled(instance, enable);
		if (enable && instance != null) {
			if (instance.dataTypes == null) {
				instance.dataTypes = new int[instance.cartridge.getRom().length];
			}
			instance.clearTrace();
		}
	}

	/**
	 * Turns tracing off first, so listeners are unhooked before the instance is dropped.
	 */
	public static void destroy() {
		setEnabled(false);
		instance = null;
	}

	public static boolean isEnabled() {
		return enabled;
	}

	/**
	 * Returns just the type byte. Outside the ROM range, or while disabled, it gives 0.
	 */
	private static int getDataType(int address) {
		if (isEnabled() && address >= 0 && address < instance.dataTypes.length) {
			return instance.dataTypes[address] & 0xFF;
		}
		return 0;
	}

	public static boolean hasDataType(int address) {
		if (getDataType(address) > 0) {
			return true;
		}
		return false;
	}

	public static boolean isPaletteData(int address) {
		if (getDataType(address) == DATA_TYPE_PALETTE) {
			return true;
		}
		return false;
	}

	public static boolean isTileData(int address) {
		if (getDataType(address) == DATA_TYPE_TILE) {
			return true;
		}
		return false;
	}

	public static boolean isTilemapData(int address) {
		if (getDataType(address) == DATA_TYPE_TILEMAP) {
			return true;
		}
		return false;
	}

	public static boolean isSpriteData(int address) {
		if (getDataType(address) == DATA_TYPE_SPRITE) {
			return true;
		}
		return false;
	}

	public static boolean isSoundData(int address) {
		if (getDataType(address) == DATA_TYPE_SOUND) {
			return true;
		}
		return false;
	}

	/**
	 * The RAM checks index ramDataTypes without a range check, unlike the SRAM variants below,
	 * which check against sramDataTypes.length.
	 */
	public static boolean isPaletteDataInRAM(int address) {
		if (isEnabled() && (instance.ramDataTypes[address] & 0xFF) == DATA_TYPE_PALETTE) {
			return true;
		}
		return false;
	}

	public static boolean isTileDataInRAM(int address) {
		if (isEnabled() && (instance.ramDataTypes[address] & 0xFF) == DATA_TYPE_TILE) {
			return true;
		}
		return false;
	}

	public static boolean isTilemapDataInRAM(int address) {
		if (isEnabled() && (instance.ramDataTypes[address] & 0xFF) == DATA_TYPE_TILEMAP) {
			return true;
		}
		return false;
	}

	public static boolean isSpriteDataInRAM(int address) {
		if (isEnabled() && (instance.ramDataTypes[address] & 0xFF) == DATA_TYPE_SPRITE) {
			return true;
		}
		return false;
	}

	public static boolean isSoundDataInRAM(int address) {
		if (isEnabled() && (instance.ramDataTypes[address] & 0xFF) == DATA_TYPE_SOUND) {
			return true;
		}
		return false;
	}

	public static boolean isPaletteDataInSRAM(int address) {
		if (isEnabled() && address < instance.sramDataTypes.length
				&& (instance.sramDataTypes[address] & 0xFF) == DATA_TYPE_PALETTE) {
			return true;
		}
		return false;
	}

	public static boolean isTileDataInSRAM(int address) {
		if (isEnabled() && address < instance.sramDataTypes.length
				&& (instance.sramDataTypes[address] & 0xFF) == DATA_TYPE_TILE) {
			return true;
		}
		return false;
	}

	public static boolean isTilemapDataInSRAM(int address) {
		if (isEnabled() && address < instance.sramDataTypes.length
				&& (instance.sramDataTypes[address] & 0xFF) == DATA_TYPE_TILEMAP) {
			return true;
		}
		return false;
	}

	public static boolean isSpriteDataInSRAM(int address) {
		if (isEnabled() && address < instance.sramDataTypes.length
				&& (instance.sramDataTypes[address] & 0xFF) == DATA_TYPE_SPRITE) {
			return true;
		}
		return false;
	}

	public static boolean isSoundDataInSRAM(int address) {
		if (isEnabled() && address < instance.sramDataTypes.length
				&& (instance.sramDataTypes[address] & 0xFF) == DATA_TYPE_SOUND) {
			return true;
		}
		return false;
	}

	public static void printROMmap() {
		printROMMap(System.out);
	}

	public static void printROMMap(File file) throws FileNotFoundException {
		PrintStream out = new PrintStream(new BufferedOutputStream(new FileOutputStream(file)));
		printROMMap(out);
		out.close();
	}

	/**
	 * Prints one line per run of equal ROM data types: start, end and the instruction location of
	 * the run's first byte (entry >> 8). Untyped bytes inside a run are tolerated, and the run
	 * closes at the third one, with the end printed as i - gap. For example, with types
	 * [2,2,0,0,0], at i=4 gap reaches 3 and "Tile Data: $0 - $1" is printed.
	 */
	private static void printROMMap(PrintStream out) {
		int currentType = 0;
		int startAddr = 0;
		int gap = 0;
		for (int i = 0; i < instance.dataTypes.length; i++) {
			if ((instance.dataTypes[i] & 0xFF) == DATA_TYPE_PALETTE || (instance.dataTypes[i] & 0xFF) == DATA_TYPE_SPRITE) {
				gap = 3;
			}
			if ((instance.dataTypes[i] & 0xFF) > 0) {
				gap = 0;
			}
			if ((instance.dataTypes[i] & 0xFF) != currentType
					&& ((instance.dataTypes[i] & 0xFF) > 0 || (currentType > 0 && ++gap > 2))) {
				switch (currentType) {
					case DATA_TYPE_PALETTE:
						out.println(
								"Palette Data: $" + Integer.toHexString(startAddr) + " - $" + Integer.toHexString(i - gap) +
										" by $" +
										Integer.toHexString(instance.dataTypes[startAddr] >> 8));
						break;
					case DATA_TYPE_TILE:
						out.println("Tile Data: $" + Integer.toHexString(startAddr) + " - $" +
								Integer.toHexString(i - gap) + " by $" +
								Integer.toHexString(instance.dataTypes[startAddr] >> 8));
						break;
					case DATA_TYPE_TILEMAP:
						out.println(
								"Tilemap Data: $" + Integer.toHexString(startAddr) + " - $" + Integer.toHexString(i - gap) +
										" by $" +
										Integer.toHexString(instance.dataTypes[startAddr] >> 8));
						break;
					case DATA_TYPE_SPRITE:
						out.println("Sprite Data: $" + Integer.toHexString(startAddr) + " - $" +
								Integer.toHexString(i - gap) + " by $" +
								Integer.toHexString(instance.dataTypes[startAddr] >> 8));
						break;
					case DATA_TYPE_SOUND:
						out.println("Sound Data: $" + Integer.toHexString(startAddr) + " - $" +
								Integer.toHexString(i - gap) + " by $" +
								Integer.toHexString(instance.dataTypes[startAddr] >> 8));
						break;
					default:
						break;
				}
				startAddr = i;
				currentType = (instance.dataTypes[i] & 0xFF);
				gap = 0;
			}
		}
	}

	/**
	 * Single-entry getters return 0 and array getters return null while disabled or without an
	 * instance. The array getters return copies, or fill reuse when its length matches exactly.
	 */
	public static long getRAMsource(int address) {
		if (instance != null && enabled) {
			return instance.ramSources[address];
		}
		return 0L;
	}

	public static long[] getRAMSources() {
		if (instance != null && enabled) {
			return instance.ramSources.clone();
		}
		return null;
	}

	public static long getSRAMsource(int address) {
		if (instance != null && enabled && address < instance.sramSources.length) {
			return instance.sramSources[address];
		}
		return 0L;
	}

	public static long[] getSRAMSources() {
		if (instance != null && enabled) {
			return instance.sramSources.clone();
		}
		return null;
	}

	public static long getColorSource(int addr) {
		if (instance != null && enabled && addr < instance.colorSources.length) {
			return instance.colorSources[addr];
		}
		return 0L;
	}

	public static long[] getColorSources(long[] reuse) {
		if (instance != null && enabled) {
			if (reuse != null && reuse.length == instance.colorSources.length) {
				System.arraycopy(instance.colorSources, 0, reuse, 0, reuse.length);
				return reuse;
			}
			return instance.colorSources.clone();
		}
		return null;
	}

	public static long getVRAMsource(int address) {
		if (instance != null && enabled) {
			return instance.vramSources[address];
		}
		return 0L;
	}

	public static long[] getVRAMSources(long[] reuse) {
		if (instance != null && enabled) {
			if (reuse != null && reuse.length == instance.vramSources.length) {
				System.arraycopy(instance.vramSources, 0, reuse, 0, reuse.length);
				return reuse;
			}
			return instance.vramSources.clone();
		}
		return null;
	}

	protected abstract long[] getInstanceSpriteSources(long[] reuse);

	public static long[] getSpriteSources(long[] reuse) {
		if (instance != null && enabled) {
			return instance.getInstanceSpriteSources(reuse);
		}
		return null;
	}

	protected static final void fireOutputAvailable(int start, int bytes) {
		for (OutputListener l : listeners) {
			l.outputAvailable(start, bytes, 0);
		}
	}

	/**
	 * Listeners are added at the front, and one already present is ignored.
	 */
	public static final void addOutputListener(OutputListener l) {
		if (!listenerList.contains(l)) {
			listenerList.addFirst(l);
			listeners = listenerList.toArray(new OutputListener[listenerList.size()]);
		}
	}

	public static final void removeOutputListener(OutputListener l) {
		if (listenerList.remove(l)) {
			listeners = listenerList.toArray(new OutputListener[listenerList.size()]);
		}
	}

	/**
	 * Formats the source, then appends " <- " and its origin when the source is a RAM or SRAM byte
	 * with a known recorded source. Only one step back is followed.
	 */
	public static String traceToString(long source) {
		if (!enabled) {
			return "Memory Tracer is disabled";
		}
		String str = toString(source);
		if (source != 0L) {
			int mappedSource[] = new int[] { (int) (source >> 32), (int) source };
			if ((mappedSource[1] & SOURCE_SRAM_FLAG) != 0) {
				long newSource = getSRAMsource(mappedSource[1] & SOURCE_MASK);
				if ((int) newSource != 0 && (int) newSource != 1 && (int) newSource != 2) {
					str += " <- " + toString(newSource);
				}
			} else if (mappedSource[1] > 2) {
				if ((mappedSource[1] & SOURCE_RAM_FLAG) != 0) {
					long newSource = instance.ramSources[mappedSource[1] & SOURCE_MASK];
					if ((int) newSource != 0 && (int) newSource != 1 && (int) newSource != 2) {
						str += " <- " + toString(newSource);
					}
				}
			}
		}
		return str;
	}

	public static String sourceToString(long source) {
		if (!enabled) {
			return "Memory Tracer is disabled";
		}
		return toString(resolveTrace(source));
	}

	/**
	 * Follows one step through RAM or SRAM to the recorded origin. The input is returned unchanged
	 * if there is none, or if the origin's low half is 0, 1 or 2.
	 */
	public static long resolveTrace(long source) {
		if (source != 0L) {
			int mappedSource[] = new int[] { (int) (source >> 32), (int) source };
			if ((mappedSource[1] & SOURCE_SRAM_FLAG) != 0) {
				long newSource = getSRAMsource(mappedSource[1] & SOURCE_MASK);
				if ((int) newSource != 0 && (int) newSource != 1 && (int) newSource != 2) {
					return newSource;
				}
			} else if ((mappedSource[1] & SOURCE_RAM_FLAG) != 0) {
				long newSource = instance.ramSources[mappedSource[1] & SOURCE_MASK];
				if ((int) newSource != 0 && (int) newSource != 1 && (int) newSource != 2) {
					return newSource;
				}
			}
		}
		return source;
	}

	/**
	 * The flag bits all lie in the low 32 bits, so these checks test the source location and not
	 * the instruction half.
	 */
	public static boolean isRomSource(long source) {
		if ((source & SOURCE_ROM_FLAG) != 0) {
			return true;
		}
		return false;
	}

	public static boolean isRamSource(long source) {
		if ((source & SOURCE_RAM_FLAG) != 0) {
			return true;
		}
		return false;
	}

	public static boolean isSramSource(long source) {
		if ((source & SOURCE_SRAM_FLAG) != 0) {
			return true;
		}
		return false;
	}

	public static boolean isVramSource(long source) {
		if ((source & SOURCE_VRAM_FLAG) != 0) {
			return true;
		}
		return false;
	}

	public static int getSourceAddress(long source) {
		return (int) (source & SOURCE_MASK);
	}

	/**
	 * Reads the high half, which holds the instruction location.
	 */
	public static boolean isRomInstruction(long location) {
		if (((location >> 32) & SOURCE_ROM_FLAG) != 0) {
			return true;
		}
		return false;
	}

	public static int getInstructionAddress(long location) {
		return (int) (location >> 32) & SOURCE_MASK;
	}

	/**
	 * A low half of 0 or 2 prints "Unknown" and 1 prints "None"; anything else prints its location
	 * and address. A nonzero high half is appended as "(see ROM $150)"-style text naming the
	 * instruction location.
	 */
	public static String toString(long source) {
		if (!enabled) {
			return "Memory Tracer is disabled";
		}
		int trace = (int) source;
		String str;
		if (trace == 0 || trace == 2) {
			str = "Unknown";
		} else if (trace == 1) {
			str = "None";
		} else {
			str = instance.locationToString(trace) + " " + instance.addressToString(trace);
		}
		int trace2 = (int) (source >> 32);
		if (trace2 != 0) {
			str += " (see " + instance.locationToString(trace2) + " " +
					instance.addressToString(trace2) + ")";
		}
		return str;
	}
}
