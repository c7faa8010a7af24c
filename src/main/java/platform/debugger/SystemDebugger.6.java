package platform.debugger;

import disassembler.Symbols;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;

import platform.DebuggableSystemDecorator;
import platform.Emulicious;
import system.EmulatableSystem;
import system.GameBoy;
import system.SystemEventListener;
import util.map.Map;

public class SystemDebugger extends DebuggableSystemDecorator implements SystemEventListener {
	private static final Breakpoint[] NO_BREAKPOINTS = {};
	private volatile boolean suspended;
	private Breakpoint breakpointHit;
	private String breakpointMessage;
	private HashMap<String, Integer> breakpointVariables = new HashMap<String, Integer>();
	private int stepOverAddress = -1;
	private int runToAddress = -1;
	private int runToScanline = -1;
	private int executedCycles;
	private int executedInstructions;
	private int executedScanlines;
	private int prevScanline;
	private int lastScanline = 1;
	private int writesPerFrame = 5;
	private int halfPercentWritesPerFrame = 0;
	private boolean wasVBlank;
	private boolean haltedOnScanline;
	private boolean haltedOnFrame;
	private int address;
	private boolean biosSkipped;
	private boolean skipExceptions;
	private int tmpPrevSP;
	private int tmpPrevStackValue;
	private byte readsOnScanline;
	private int readOnScanlineAddress1;
	private int readOnScanlineAddress2;
	private boolean readOnScanlineToggle;
	private int cpuUsage;
	private final Deque<InterruptedState> interruptedStates = new ArrayDeque<InterruptedState>();
	private boolean lastVAwriteDuringInterrupt;
	private long lastGUIupdate;
	private boolean recordCoverage;
	private boolean suspendOnNextMappedLine;
	private int prevPC; // PC of previous completed instruction
	private int[] stackSources;
	private List<Breakpoint> breakpoints = new ArrayList<Breakpoint>();
	private Map<Breakpoint[]> portBreakpoints;
	private java.util.Map<String, Map<Breakpoint[]>> memoryLocationBreakpoints;
	private Map<List<Symbols.Symbol>> symbolsByAddress;
	private DebugFileInterpreter debugFileInterpreter;

	private final void handleReadWatchpoint(Watchpoint wp, boolean execution, int addr, int data) {
		breakpointVariables.put("source", addr);
		breakpointVariables.put("oldvalue", data);
		breakpointVariables.put("value", data);
		// A read is tagged 2 when it is the opcode fetch or the byte right after PC; other reads
		// are tagged 0.
		breakpointVariables.put("op", !execution && addr != getPC() && addr != getPC() - 1 ? 0 : 2);

		// Jump/call target of the instruction being executed, -1 if none
		int destination = -1;
		if (execution) {
			boolean gameBoy = getDecoratedSystem() instanceof GameBoy;
			int opcode = peekByte(addr);
			// Z80 RST encoding 11nnn111, so opcode minus 0xC7 gives the vector; for example 0xCF
			// gives 0x08.
			if ((opcode & 0xC7) == 0xC7) {
				destination = opcode - 0xC7;
			} else if (opcode == 0xE9) {
				// Indirect jump 0xE9 targets the value of register index 2.
				destination = getRegisterValue(2);
			} else if (((opcode & 0xF7) == 0x10 && (!gameBoy || opcode != 0x10)) || (opcode & 0xE7) == 0x20) {
				// Relative target is counted from after the two-byte instruction, with a signed
				// offset; for example addr 0x0100 and offset 0xFE give 0x0100.
				destination = addr + 2 + (byte) peekByte(addr + 1);
			} else if (opcode == 0xC3 || opcode == 0xCD || ((opcode & 0xC7) == 0xC4) || ((opcode & (gameBoy ? 0xE7 : 0xC7)) == 0xC2)) {
				// Little-endian 16-bit operand following the opcode.
				destination = (peekByte(addr + 2) << 8) | peekByte(addr + 1);
			}
		}
		breakpointVariables.put("destination", destination);

		if (wp.isRead() && isBreakpointConditionMet(wp)) {
			Symbols.Symbol symbol = isRAMaddress(addr) ? Symbols.findRAMSymbol(addr, symbolsByAddress) : (isROMaddress(addr) ? Symbols.findSymbol(mapAddress(addr), symbolsByAddress) : null);
			setBreakpointHit(wp, String.format("Watchpoint hit: Reading %02X from %s", data, symbol != null ? symbol.getLabel() : cpuAddressToString(addr).trim()),
					wp.isSuspend());
		}
	}

	/**
	 * Immediately stops when address is read if Read Watchpoint is set
	 */
	@Override
	public int readByte(int addr, int op) {
		int data = super.readByte(addr, op);
		try {
			boolean ram = isRAMaddress(addr);
			if (recordCoverage) {
				updateCoverage(addr);
			}
			// Instruction fetches are recognised by the read address equalling the previous PC.
			prevPC = getPrevPC();

			boolean debugEnabled;
			if (addr == prevPC) {
				debugEnabled = isSuspended();
				for (Breakpoint breakpoint : getMemoryLocationBreakpoints("cpu", addr)) {
					if (breakpoint instanceof Watchpoint && isBreakpointEnabled(breakpoint) && ((Watchpoint) breakpoint).isRead()) {
						handleReadWatchpoint((Watchpoint) breakpoint, true, addr, data);
					}
				}
			} else {
				boolean stackRead = false;
				int sp = getSP();
				// A read just below SP is taken to be one byte of a stack pop. When the previous
				// pop byte sat directly below it, the two bytes are combined into one 16-bit value
				// at addr-1.
				if (addr + 1 == sp) {
					if (tmpPrevSP + 1 == sp) {
						// Previously read byte is the low half and the current byte is the high
						// half.
						handleStackRead(addr - 1, (data << 8) | tmpPrevStackValue);
					}
					stackRead = true;
					tmpPrevSP = addr + 1;
					tmpPrevStackValue = data;
				}
				if (ram && !stackRead) {
					// Two alternating slots remember the last two RAM addresses, so a loop polling
					// one or two addresses keeps counting up instead of resetting.
					if (addr != readOnScanlineAddress1 && addr != readOnScanlineAddress2) {
						// Address differs from the last two reads
						readsOnScanline = 0;
					}
					readsOnScanline++;
					if (readOnScanlineToggle) {
						readOnScanlineAddress2 = addr;
					} else {
						readOnScanlineAddress1 = addr;
					}
					readOnScanlineToggle = !readOnScanlineToggle;
				}

				debugEnabled = isSuspended();
				for (Breakpoint breakpoint : getMemoryLocationBreakpoints("cpu", addr)) {
					if (breakpoint instanceof Watchpoint && isBreakpointEnabled(breakpoint) && ((Watchpoint) breakpoint).isRead()) {
						handleReadWatchpoint((Watchpoint) breakpoint, false, addr, data);
					}
				}
				Breakpoint[] breakpoints;
				if (isROMaddress(addr)) {
					breakpoints = getROMbreakpoints(mapAddress(addr));
				} else if (ram) {
					breakpoints = getRAMbreakpoints(mapAddress(addr));
				} else if (isSRAMaddress(addr)) {
					breakpoints = getSRAMbreakpoints(mapAddress(addr));
				} else {
					breakpoints = NO_BREAKPOINTS;
				}
				for (Breakpoint breakpoint : breakpoints) {
					if (breakpoint instanceof Watchpoint && isBreakpointEnabled(breakpoint) && ((Watchpoint) breakpoint).isRead()) {
						handleReadWatchpoint((Watchpoint) breakpoint, false, addr, data);
					}
				}
			}
			// The suspended state is sampled before the watchpoints run. The method only blocks if
			// one of them suspended execution during this access.
			if (!debugEnabled) {
				sleepWhileSuspended();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return data;
	}

	public void readPort(int portAddr, int value) {
		readsOnScanline++;
		Breakpoint[] breakpoints = getPortBreakpoints(portAddr);
		for (Breakpoint breakpoint : breakpoints) {
			if (breakpoint instanceof Watchpoint && isBreakpointEnabled(breakpoint)) {
				Watchpoint wp = (Watchpoint) breakpoint;
				breakpointVariables.put("source", portAddr);
				breakpointVariables.put("port", portAddr);
				breakpointVariables.put("value", value);
				breakpointVariables.put("op", 0);
				if (wp.isRead() && isBreakpointConditionMet(wp)) {
					setBreakpointHit(breakpoint, String.format("Watchpoint hit: Reading %02X from port %X", value, portAddr), wp.isSuspend());
				}
			}
		}
	}

	public void writePort(int portAddr, int value) {
		registerWriteOnScanline(getScanline());
		Breakpoint[] breakpoints = getPortBreakpoints(portAddr);
		for (Breakpoint breakpoint : breakpoints) {
			if (breakpoint instanceof Watchpoint && isBreakpointEnabled(breakpoint)) {
				Watchpoint wp = (Watchpoint) breakpoint;
				breakpointVariables.put("source", portAddr);
				breakpointVariables.put("port", portAddr);
				breakpointVariables.put("value", value);
				breakpointVariables.put("op", 1);
				if (wp.isWrite() && isBreakpointConditionMet(wp)) {
					setBreakpointHit(breakpoint, String.format("Watchpoint hit: Writing %02X to port %X", value, portAddr), wp.isSuspend());
				}
			}
		}
	}

	private final void handleWriteWatchpoint(Watchpoint wp, int addr, int data) {
		breakpointVariables.put("source", addr);
		breakpointVariables.put("oldvalue", peekByte(addr));
		breakpointVariables.put("value", data);
		breakpointVariables.put("op", 1);
		if (wp.isWrite() && isBreakpointConditionMet(wp)) {
			Symbols.Symbol symbol = isRAMaddress(addr) ? Symbols.findRAMSymbol(addr, symbolsByAddress) : (isROMaddress(addr) ? Symbols.findSymbol(mapAddress(addr), symbolsByAddress) : null);
			setBreakpointHit(wp, String.format("Watchpoint hit: Writing %02X to %s", data, symbol != null ? symbol.getLabel() : cpuAddressToString(addr).trim()),
					wp.isSuspend());
		}
	}

	private int indexOfErrorCode(int code) {
		int[] errorCodes = getErrorCodes();
		for (int i = 0; i < errorCodes.length; i++) {
			if (errorCodes[i] == code) {
				return i;
			}
		}
		// Unknown codes map to one past the last index.
		return errorCodes.length;
	}

	private final void handleErrorBreakpoint(int code, int addr) {
		int index = indexOfErrorCode(code);
		breakpointVariables.put("source", addr);
		if (!skipExceptions && isErrorBreakpointEnabled(index) && isErrorBreakpointConditionMet(index)) {
			setErrorBreakpointHit(Emulicious.getErrorMessage(index), getErrorBreakpointMessageExpression(index), isErrorBreakpointSuspend(index));
		}
	}

	/**
	 * Immediately stops when address is written if Write Watchpoint is set
	 */
	@Override
	public void writeByte(int addr, int data, int op) {
		int prevPC = getPrevPC();
		// Bank of the previous PC is remembered so that a write that remaps the running code can
		// be detected after the store.
		int bank = mapAddress(prevPC);
		boolean debugEnabled = isSuspended();

		for (Breakpoint breakpoint : getMemoryLocationBreakpoints("cpu", addr)) {
			if (breakpoint instanceof Watchpoint && isBreakpointEnabled(breakpoint) && ((Watchpoint) breakpoint).isWrite()) {
				handleWriteWatchpoint((Watchpoint) breakpoint, addr, data);
			}
		}
		Breakpoint[] breakpoints;
		if (isROMaddress(addr)) {
			for (Breakpoint breakpoint : getROMbreakpoints(mapAddress(addr))) {
				if (breakpoint instanceof Watchpoint && isBreakpointEnabled(breakpoint) && ((Watchpoint) breakpoint).isWrite()) {
					handleWriteWatchpoint((Watchpoint) breakpoint, addr, data);
				}
			}
			// Blocking happens before the store, so when a write watchpoint suspends, memory still
			// holds the old value.
			if (!debugEnabled) {
				sleepWhileSuspended();
			}
			// ROM writes skip coverage, stack tracking and scanline accounting, but they are still
			// passed on because they may switch banks.
			super.writeByte(addr, data, op);
			if (mapAddress(getPrevPC()) != bank) { // ROM BANK SWITCHING
				handleBankSwapAtPC();
			}
			return;
		}
		boolean ram = isRAMaddress(addr);
		boolean sram = isSRAMaddress(addr);
		if (recordCoverage && ram) {
			updateCoverage(addr);
		}
		if (sram) {
			breakpoints = getSRAMbreakpoints(mapAddress(addr));
		} else if (ram) {
			breakpoints = getRAMbreakpoints(mapAddress(addr));
		} else {
			breakpoints = NO_BREAKPOINTS;
		}

		for (Breakpoint breakpoint : breakpoints) {
			if (breakpoint instanceof Watchpoint && isBreakpointEnabled(breakpoint) && ((Watchpoint) breakpoint).isWrite()) {
				handleWriteWatchpoint((Watchpoint) breakpoint, addr, data);
			}
		}
		if (!debugEnabled) {
			sleepWhileSuspended();
		}
		boolean stackWrite = false;
		// A write at SP pairs with a preceding write at SP+1 to form one 16-bit push: the earlier
		// byte is high and this byte is low.
		if (addr == getSP()) {
			if (tmpPrevSP == addr + 1) {
				handleStackWrite(addr, (tmpPrevStackValue << 8) | data);
			}
			stackWrite = true;
			tmpPrevSP = addr;
			tmpPrevStackValue = data;
		} else if (addr == getSP() + 1) {
			if (tmpPrevSP == addr - 1) {
				handleStackWrite(addr - 1, (data << 8) | tmpPrevStackValue);
			}
			stackWrite = true;
		} else {
			// An ordinary write over a stack slot drops the recorded source for that word, trying
			// the word starting here and then the one starting a byte lower.
			if (removeStackSource(addr) < 0) {
				removeStackSource(addr - 1);
			}
		}
		if (!stackWrite) {
			registerWriteOnScanline(getScanline());
		}
		super.writeByte(addr, data, op);
		if (mapAddress(getPrevPC()) != bank) { // ROM BANK SWITCHING
			handleBankSwapAtPC();
		}
	}

	@Override
	public void setState(EmulatableSystem.State state, boolean loadOnBoot) {
		super.setState(state, loadOnBoot);
		resetDebugger();
	}

	public void performReset() {
		Emulicious.performReset();
	}

	public void setPC(int value) {
		setRegValue(indexOfPC(), value);
	}

	@Override
	public void reset() {
		// The debugger and its listeners are detached during the underlying reset so that the
		// reset does not trigger breakpoints or events, and then reattached.
		super.setDebugger(null);
		super.removePortListener(portListener);
		removeSystemEventListener(this);
		super.reset();
		super.setDebugger(this);
		super.addPortListener(portListener);
		addSystemEventListener(this);

		resetDebugger();
	}

	private void resetDebugger() {
		address = mapToRomAddress(getPC());
		biosSkipped = false;
		prevPC = -1;
		prevScanline = 0;
		runToAddress = -1;
		runToScanline = -1;
		stepOverAddress = -1;
		// Starts at 1 rather than 0.
		executedCycles = 1;
		executedInstructions = 0;
		executedScanlines = 0;

		Arrays.fill(stackSources, -1);
		breakpointHit = null;
		breakpointMessage = null;
		breakpointVariables.clear();
		interruptedStates.clear();
		lastVAwriteDuringInterrupt = false;
		cpuUsage = 0;
		clearTrace();
		fireChangeOccurred();
		fireReset();
		fireBreakpointHitCleared();
		
		if (debugFileInterpreter != null) {
			debugFileInterpreter.reset();
		}
	}

	@Override
	public int execute(int cycles) {
		// While the BIOS is running, the debugger is detached and the BIOS runs unobserved. This
		// continues for up to one second's worth of cycles, or as long as PC stays in RAM.
		if (!biosSkipped && !isCartridgeEnabled()) {
			super.setDebugger(null);
			super.removePortListener(portListener);
			removeSystemEventListener(this);
			int maxBiosCycles = getCyclesPerSecond();
			while ((maxBiosCycles > 0 && !isCartridgeEnabled()) || isRAMaddress(getPC())) {
				// executeOnce(0) returns a negative cycle count here, so adding it counts the
				// budget down.
				maxBiosCycles += super.executeOnce(0);
			}
			cycles = 0;
			if (!isCartridgeEnabled()) {
				// The cartridge is still not enabled after the budget, so nothing is reported and
				// the next call tries again.
				return 0;
			}

			super.setDebugger(this);
			super.addPortListener(portListener);
			addSystemEventListener(this);
			prevScanline = getScanline();
			address = mapToRomAddress(getPC());
			fireInstructionExecuted();
			fireChangeOccurred();
			biosSkipped = true;
			handleLineBreakpoints(address);
		} else if (!isSuspended()) {
			if (address < 0) {
				// An unmapped address keeps lastGUIupdate at zero, so the suspended branch below
				// refreshes the GUI as soon as a mapped address is reached.
				lastGUIupdate = 0; // Unmapped address => force a GUI update on the next check
			} else {
				if (System.currentTimeMillis() - lastGUIupdate >= 100) { // 1/10 second
					fireChangeOccurred();
					lastGUIupdate = System.currentTimeMillis();
				}
			}
		}
        while (cycles > 0) {
			if (isSuspended()) {
				address = mapToRomAddress(getPC());
				if (address >= 0 && lastGUIupdate == 0) {
					fireChangeOccurred();
					lastGUIupdate = System.currentTimeMillis();
				}
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
				}
				return 0;
			}
			int executeCycles;
			fireExecutingInstruction();
			boolean prevInterruptsEnabled = isInterruptsEnabled();
			// Reset before each instruction so that a stack write during this instruction can mark
			// an interrupt as taken (see the check below).
			tmpPrevSP = -1;
			if (isHalted()) {
				// When halted, the whole remaining budget is offered and the cycles not consumed
				// are returned.
				executeCycles = cycles - super.executeOnce(cycles);
			} else {
				// Negated result gives the positive number of cycles executed.
				executeCycles = -super.executeOnce(0);
			}
			cycles -= executeCycles;
			updateTrace();

			final int pc = getPC();
			address = mapToRomAddress(pc);
			executedCycles += executeCycles;
			executedInstructions++;
			int scanline = getScanline();
			if (isHalted()) {
				haltedOnScanline = true;
				if (!haltedOnFrame) {
					// The first halt in a frame credits five writes to every scanline already
					// passed, so waiting in a halt counts as busy for those lines.
					for (int line = 0; line < scanline; line++) {
						for (int i = 0; i < 5; i++) {
							registerWriteOnScanline(line);
						}
					}
					haltedOnFrame = true;
				}
			}
			if (scanline != prevScanline) {
				// A line with fewer than five reads is credited five writes, unless the CPU halted
				// on it.
				if (!haltedOnScanline && readsOnScanline < 5) {
					for (int i = 0; i < 5; i++) {
						registerWriteOnScanline(scanline);
					}
				}
				readsOnScanline = 0;
				haltedOnScanline = false;
				executedScanlines++;

				// A lower scanline number means a new frame; the previous line count sets the
				// budget. For example, 262 lines give 1310 writes and a half-percent unit of
				// (1310+100)/200 = 7.
				if (scanline < prevScanline) {
					lastScanline = prevScanline;
					writesPerFrame = lastScanline * 5;
					halfPercentWritesPerFrame = (writesPerFrame + 100) / 200;
					haltedOnFrame = false;
				}
				if (!wasVBlank && isVBlank()) {
					handleFrameFinished();
				}

				if (scanline == runToScanline) {
					suspend();
				}
				wasVBlank = isVBlank();
			}

			prevScanline = scanline;

			// Interrupt entry is recognised by a stack write, interrupts becoming disabled, and PC
			// landing on an interrupt vector.
			if (tmpPrevSP >= 0 && prevInterruptsEnabled && !isInterruptsEnabled() && isInterruptAddress(pc)) {
				handleInterruptTaken(pc);
			}
			fireInstructionExecuted();
			handleLineBreakpoints(address);
			// Step over suspends on the first address 1 to 5 bytes past the call, which covers
			// instructions of any length after it.
			if (isStepping() || address == runToAddress || ((stepOverAddress >= 0) && (address > stepOverAddress) && (address - stepOverAddress <= 5)) || suspendOnNextMappedLine) {
				suspend();
			}
		}
		return cycles;
	}

	private void handleLineBreakpoints(int address) {
		// Line breakpoints (may have conditions which change for every execution)
		for (Breakpoint breakpoint : getROMbreakpoints(address)) {
			// Line breakpoint (watchpoints are triggered outside this method)
			if (isBreakpointEnabled(breakpoint) && isBreakpointConditionMet(breakpoint) && !(breakpoint instanceof Watchpoint)) {
				setBreakpointHit(breakpoint, "Line Breakpoint hit", breakpoint.isSuspend());
				// Only the first matching line breakpoint is reported per address.
				break;
			}
		}
	}
}
