package platform.debugger;
import disassembler.Z80Disassembler;
import java.util.HashMap;
import java.util.LinkedList;

import platform.DebuggableSystemDecorator;
import platform.debugger.messages.MessageHandler;

import system.DebuggableSystem;
import system.EmulatableSystem;
import system.GameBoy;
import system.RamRomMap;
import system.SystemEventListener;
import util.map.Map;

public class SystemDebugger extends DebuggableSystemDecorator implements SystemEventListener {
	private static class Action {
		private final String name;
		private final EmulatableSystem.State state;

		/**
		 * Both name and state are required. The name forms the "Undo X" and "Redo X" menu text.
		 */
		public Action(String name, EmulatableSystem.State state) {
			if(name == null || name.isEmpty())
				throw new IllegalArgumentException("name must not be null or empty");
			if(state == null)
				throw new IllegalArgumentException("state must not be null");

			this.name = name;
			this.state = state;
		}

		public String getName() {
			return this.name;
		}

		public EmulatableSystem.State getState() {
			return this.state;
		}
	}
	
	public interface SystemListener {
		public void reset();
		public void changeOccurred();
		public void executingInstruction();
		public void instructionExecuted();
		public void memoryChanged(int address);
		public void stackReadOccurred(int address);
		public void stackWriteOccurred(int address, int value);
		public void interruptTaken(int interruptID, int returnAddress);
		public void interruptExited(int returnAddress);
		public void frameFinished();
	}

	public interface BreakpointListener {
		public void breakpointHit(int address, String message);
		public void breakpointHitCleared();
		public void breakpointsCleared();
		public void breakpointAdded(Breakpoint breakpoint);
		public void breakpointRemoved(Breakpoint breakpoint, int address, boolean noBreakCondition);
		public void breakpointChanged(Breakpoint breakpoint);
	}
	
	public interface MessageReceiver {
		public void messageReceived(String message);
		public void alert(String message);
	}
	
	private final LinkedList<Action> undoStack = new LinkedList<Action>();
	private final LinkedList<Action> redoStack = new LinkedList<Action>();
	
	private volatile boolean suspended;
	private Breakpoint breakpointHit;
	private HashMap<String, Integer> breakpointVariables = new HashMap<String, Integer>();
	private int address;
	private boolean skipExceptions;
	private int interruptedVA;
	private boolean lastVAwriteDuringInterrupt;
	private java.util.Map<String, Map<Breakpoint[]>> memoryLocationBreakpoints;
	
	private final MessageHandler messageHandler;
	
	private final LinkedList<SystemListener> systemListenerList = new LinkedList<SystemListener>();
	/**
	 * These arrays are copy-on-write snapshots of the lists. The fire methods loop over the array,
	 * so listeners added or removed during a callback take effect only on the next event.
	 */
	private SystemListener[] systemListeners = {};
	private final LinkedList<BreakpointListener> breakpointListenerList = new LinkedList<BreakpointListener>();
	private BreakpointListener[] breakpointListeners = {};
	private final LinkedList<MessageReceiver> messageReceiverList = new LinkedList<MessageReceiver>();
	private MessageReceiver[] messageReceivers = {};
	
	@Override
	public void messageSent(String message) {
		if(messageHandler != null)
			message = messageHandler.handleMessage(getDecoratedSystem(), message);
		fireMessageReceived(message);
	}
	
	@Override
	public void errorOccurred(int id, int pc) {
		// id -1 signals a read of uninitialized memory
		if(id == -1) {
			handleReadUninitializedMemory(pc, peekByte(pc));
		} else {
			handleErrorBreakpoint(id, pc);
		}
	}
	
	@Override
	public void vramRead(int address, int data) {
		// After an interrupt returns, the first VRAM access flags the case where the interrupt
		// wrote the VRAM address and left it different from the value saved when the interrupt
		// began. This access then skips watchpoint handling.
		if(!skipExceptions && isInterruptBreakpointEnabled() && isInterruptBreakpointConditionMet()
				&& !isExecutingInterrupt() && lastVAwriteDuringInterrupt && getVRAMaddress() != interruptedVA) {
			setErrorBreakpointHit(String.format("Inconsistent state after interrupt: VRAM address changed from %04X to %04X", interruptedVA, getVRAMaddress()),
				getInterruptBreakpointMessageExpression(), isInterruptBreakpointSuspend());
			return;
		}
		// Suspension is sampled before the watchpoints run. The thread sleeps only if a watchpoint
		// suspended it during this call, not if it was already suspended.
		boolean suspended = isSuspended();
		for(Breakpoint breakpoint : getVRAMbreakpoints(address)) {
			if(breakpoint instanceof Watchpoint) {
				if(isBreakpointEnabled(breakpoint) && ((Watchpoint)breakpoint).isRead())
					handleVRAMreadWatchpoint((Watchpoint)breakpoint, address, data);
			}
		}
		if(!suspended)
			sleepWhileSuspended();
	}
	
	@Override
	public void vramWrite(int address, int oldData, int newData) {
		if(!skipExceptions && isInterruptBreakpointEnabled() && isInterruptBreakpointConditionMet()
				&& !isExecutingInterrupt() && lastVAwriteDuringInterrupt && getVRAMaddress() != interruptedVA) {
			setErrorBreakpointHit(String.format("Inconsistent state after interrupt: VRAM address changed from %04X to %04X", interruptedVA, getVRAMaddress()),
				getInterruptBreakpointMessageExpression(), isInterruptBreakpointSuspend());
			return;
		}
		boolean suspended = isSuspended();
		for(Breakpoint breakpoint : getVRAMbreakpoints(address)) {
			if(breakpoint instanceof Watchpoint) {
				if(isBreakpointEnabled(breakpoint) && ((Watchpoint)breakpoint).isWrite())
					handleVRAMwriteWatchpoint((Watchpoint)breakpoint, address, oldData, newData);
			}
		}
		if(!suspended)
			sleepWhileSuspended();
	}
	
	@Override
	public void vramAddressWritten() {
		// Records whether the most recent VRAM address write came from interrupt code. vramRead
		// and vramWrite read this once execution is back outside the interrupt.
		lastVAwriteDuringInterrupt = isExecutingInterrupt();
	}
	
	@Override
	public void vramAddressWriteCancelled() {
		if(!skipExceptions && isExecutingInterrupt() && isInterruptBreakpointEnabled() && isInterruptBreakpointConditionMet())
			setErrorBreakpointHit("VRAM address write cancelled by interrupt", getInterruptBreakpointMessageExpression(),
					isInterruptBreakpointSuspend());
	}
	
	// "op" variable: 0 = read, 1 = write, 2 = execute
	private final void handleVRAMwriteWatchpoint(Watchpoint watchpoint, int address, int oldData, int newData) {
		// The breakpoint variables must be set before the condition is evaluated, because
		// conditions can refer to source, oldvalue, value and op.
		breakpointVariables.put("source", address);
		breakpointVariables.put("oldvalue", oldData);
		breakpointVariables.put("value", newData);
		breakpointVariables.put("op", 1);
		if(watchpoint.isWrite() && isBreakpointConditionMet(watchpoint))
			setBreakpointHit(watchpoint, String.format("Watchpoint hit: Writing %02X to VRAM at %s", newData, vramAddressToString(address)), watchpoint.isSuspend());
	}
	
	private final void handleVRAMreadWatchpoint(Watchpoint watchpoint, int address, int data) {
		breakpointVariables.put("source", address);
		// For reads, oldvalue and value both hold the data read.
		breakpointVariables.put("oldvalue", data);
		breakpointVariables.put("value", data);
		breakpointVariables.put("op", 0);
		if(watchpoint.isRead() && isBreakpointConditionMet(watchpoint))
			setBreakpointHit(watchpoint, String.format("Watchpoint hit: Reading %02X from VRAM at %s", data, vramAddressToString(address)), watchpoint.isSuspend());
	}
	
	@Override
	public void memoryLocationWrite(String name, int address, int oldData, int newData) {
		// check to see if debugger is suspended
		boolean suspended = isSuspended();
		
		for(Breakpoint breakpoint : getMemoryLocationBreakpoints(name, address)) {
			if(breakpoint instanceof Watchpoint) {
				if(isBreakpointEnabled(breakpoint) && ((Watchpoint)breakpoint).isWrite())
					handleWatchpointWrite((Watchpoint)breakpoint, address, oldData, newData);
			}
		}
		if(!suspended)
			sleepWhileSuspended();
	}
	
	private final void handleWatchpointWrite(Watchpoint watchpoint, int address, int oldData, int newData) {
		breakpointVariables.put("source", address);
		breakpointVariables.put("oldvalue", oldData);
		breakpointVariables.put("value", newData);
		breakpointVariables.put("op", 1);
		if(watchpoint.isWrite() && isBreakpointConditionMet(watchpoint))
			setBreakpointHit(watchpoint, String.format("%s Watchpoint hit: Writing %02X to %X", locationToString(watchpoint).toUpperCase(), newData, address), watchpoint.isSuspend());
	}
	
	@Override
	public void memoryLocationRead(String name, int address, int value) {
		// check to see if debugger is suspended
		boolean suspended = isSuspended();
		
		for(Breakpoint breakpoint : getMemoryLocationBreakpoints(name, address)) {
			if(breakpoint instanceof Watchpoint) {
				if(isBreakpointEnabled(breakpoint) && ((Watchpoint)breakpoint).isRead())
					handleWatchpointRead((Watchpoint)breakpoint, address, value);
			}
		}
		if(!suspended)
			sleepWhileSuspended();
	}
	
	private final void handleWatchpointRead(Watchpoint watchpoint, int address, int value) {
		breakpointVariables.put("source", address);
		breakpointVariables.put("oldvalue", value);
		breakpointVariables.put("value", value);
		// Treats a read at the previous PC, the current PC or the byte before PC as an instruction
		// fetch, so the op variable becomes 2 (execute) rather than 0 (read).
		breakpointVariables.put("op", address == getPrevPC() || address == getPC() || address == getPC()-1 ? 2 : 0);
		if(watchpoint.isRead() && isBreakpointConditionMet(watchpoint))
			setBreakpointHit(watchpoint, String.format("%s Watchpoint hit: Reading %02X from %X", locationToString(watchpoint).toUpperCase(), value, address), watchpoint.isSuspend());
	}
	
	public int mapToRomAddress(int address) {
		if(isROMaddress(address))
			return mapAddress(address);
		else if(isRAMaddress(address)) {
			RamRomMap ramRomMap = getRamRomMap();
			if(ramRomMap != null) {
				// HRAM addresses on a Game Boy go to the RAM-to-ROM map as they stand, while every
				// other RAM address is first passed through mapAddress.
				int ramRomAddress = (getDecoratedSystem() instanceof GameBoy && GameBoy.isHRAMaddress(address)) ? address : mapAddress(address);
				ramRomAddress = ramRomMap.toRomAddress(ramRomAddress);
				// A negative result from the RAM-to-ROM map means no ROM copy is known, so control
				// falls through to the disassembler's RAM code address.
				if(ramRomAddress >= 0)
					return ramRomAddress;
			}
			return Z80Disassembler.getRAMcodeAddress(mapAddress(address));
		} else if(isSRAMaddress(address)) {
			return Z80Disassembler.getSRAMcodeAddress(mapAddress(address));
		} else
			return -2;
	}
	
	public int getAddress() {
		return address;
	}
	
	@Override
	public void setAddress(int bank, int address) {
		super.setAddress(bank, address);
		// Keeps the cached ROM address in step with PC after a bank or address change.
		this.address = mapToRomAddress(getPC());
	}
	
	@Override
	public int getReturnAddress() {
		// Scans upward from SP for the first stack slot whose source is 0 and reads it as a
		// little-endian word, low byte at address and high byte at address+1. For example, bytes
		// 0x34, 0x12 give 0x1234. The bound keeps address+1 inside memory.
		for(int address = getSP(); address + 1 < getMemoryLength(); address++) {
			if(getStackSource(address) == 0)
				return mapToRomAddress((peekByte(address + 1) << 8) | peekByte(address));
		}
		return -1;
	}
	
	@Override
	public void setMemoryAt(int address, int[] bytes) {
		super.setMemoryAt(address, bytes);
		fireChangeOccurred();
	}
	
	@Override
	public void setRegValue(int reg, int value) {
		super.setRegValue(reg, value);
		// A register write may have changed PC, so the cached ROM address is recomputed before
		// listeners are notified.
		this.address = mapToRomAddress(getPC());
		fireChangeOccurred();
	}
	
	@Override
	public void setFlagSet(int flagBitNum, boolean set) {
		super.setFlagSet(flagBitNum, set);
		fireChangeOccurred();
	}
	
	@Override
	public void setDebugger(DebuggableSystem debugger) {
		// Switching to another debugger detaches this one's listeners and clears suspension, so
		// the emulation thread is not left sleeping.
		if(debugger != this) {
			removeSystemEventListener(this);
			removePortListener(portListener);
			suspended = false;
		}
		super.setDebugger(debugger);
	}

	private void addAction(Action action) {
		// The newest action sits at the head. Recording a new action invalidates anything that
		// could be redone.
		undoStack.push(action);
		redoStack.clear();
		int historySize = 30;
		// 0x80000 bytes is 512 KiB, so this counts half-megabyte units rather than megabytes. The
		// history shrinks as RAM grows, because every action holds a full state. With 2 MiB of
		// RAM, ramMegaBytes is 4 and history is 30/4 = 7. With less than 512 KiB it stays at 30.
		int ramMegaBytes = getRAM().length / 0x80000;
		historySize = historySize / Math.max(1, ramMegaBytes);
		// Only one action is pushed per call, so dropping a single oldest entry keeps the stack
		// within the limit. If the limit drops below the current size, the stack shrinks by one
		// per call.
		if(undoStack.size() > historySize)
			undoStack.removeLast();
	}
	
	public boolean canUndo() {
		if(isSuspended() && !undoStack.isEmpty())
			return true;
		else
			return false;
	}
	
	public boolean canRedo() {
		if(isSuspended() && !redoStack.isEmpty())
			return true;
		else
			return false;
	}
	
	/**
	 * Undo and redo work only while suspended. Each move pushes a clone of the current state onto
	 * the opposite stack under the same name, so the two operations can be alternated.
	 */
	public void undo() {
		if(canUndo()) {
			Action action = undoStack.pop();
			redoStack.push(new Action(action.getName(), getState().clone()));
			setState(action.getState(), false);
		}
	}
	
	public void redo() {
		if(canRedo()) {
			Action action = redoStack.pop();
			undoStack.push(new Action(action.getName(), getState().clone()));
			setState(action.getState(), false);
		}
	}
	
	public String getUndoText() {
		return canUndo() ? "Undo "+undoStack.peek().getName() : "Undo";
	}
	
	public String getRedoText() {
		return canRedo() ? "Redo "+redoStack.peek().getName() : "Redo";
	}
	
	public final void fireReset() {
		for(SystemListener listener : systemListeners)
			listener.reset();
	}
	
	public final void fireChangeOccurred() {
		for(SystemListener listener : systemListeners)
			listener.changeOccurred();
	}
	
	public final void fireExecutingInstruction() {
		for(SystemListener listener : systemListeners)
			listener.executingInstruction();
	}
	
	public final void fireInstructionExecuted() {
		for(SystemListener listener : systemListeners)
			listener.instructionExecuted();
	}
	
	public final void fireMemoryChanged(int address) {
		for(SystemListener listener : systemListeners)
			listener.memoryChanged(address);
	}
	
	public final void fireStackReadOccurred(int address) {
		for(SystemListener listener : systemListeners)
			listener.stackReadOccurred(address);
	}
	
	public final void fireStackWriteOccurred(int address, int data) {
		for(SystemListener listener : systemListeners)
			listener.stackWriteOccurred(address, data);
	}
	
	public final void fireInterruptTaken(int interruptID, int returnAddress) {
		for(SystemListener listener : systemListeners)
			listener.interruptTaken(interruptID, returnAddress);
	}
	
	public final void fireInterruptExited(int returnAddress) {
		for(SystemListener listener : systemListeners)
			listener.interruptExited(returnAddress);
	}

	public final void fireFrameFinished() {
		for(SystemListener listener : systemListeners)
			listener.frameFinished();
	}
	
	public final void fireBreakpointHit(int location, String message) {
		for(BreakpointListener listener : breakpointListeners)
			listener.breakpointHit(location, message);
	}
	
	public final void fireBreakpointHitCleared() {
		for(BreakpointListener listener : breakpointListeners)
			listener.breakpointHitCleared();
	}
	
	public final void fireBreakpointsCleared() {
		for(BreakpointListener listener : breakpointListeners)
			listener.breakpointsCleared();
	}
	
	public final void fireBreakpointAdded(Breakpoint breakpoint) {
		for(BreakpointListener listener : breakpointListeners)
			listener.breakpointAdded(breakpoint);
	}

	public final void fireBreakpointChanged(Breakpoint breakpoint) {
		for(BreakpointListener listener : breakpointListeners)
			listener.breakpointChanged(breakpoint);
	}
	
	public final void fireBreakpointRemoved(Breakpoint breakpoint, int length, boolean internal) {
		for(BreakpointListener listener : breakpointListeners)
			listener.breakpointRemoved(breakpoint, length, internal);
	}
	
	public final void fireMessageReceived(String message) {
		for(MessageReceiver listener : messageReceivers)
			listener.messageReceived(message);
	}
	public final void fireAlert(String message) {
		for(MessageReceiver listener : messageReceivers)
			listener.alert(message);
	}
	
	public final void addSystemListener(SystemListener listener) {
		// Duplicate registrations are ignored, so each listener receives each event once.
		if(!systemListenerList.contains(listener)) {
			systemListenerList.add(listener);
			systemListeners = systemListenerList.toArray(new SystemListener[systemListenerList.size()]);
		}
	}

	public final void removeSystemListener(SystemListener listener) {
		if(systemListenerList.remove(listener)) {
			systemListeners = systemListenerList.toArray(new SystemListener[systemListenerList.size()]);
		}
	}

	public final void addBreakpointListener(BreakpointListener listener) {
		if(!breakpointListenerList.contains(listener)) {
			breakpointListenerList.add(listener);
			breakpointListeners = breakpointListenerList.toArray(new BreakpointListener[breakpointListenerList.size()]);
		}
	}

	public final void removeBreakpointListener(BreakpointListener listener) {
		if(breakpointListenerList.remove(listener)) {
			breakpointListeners = breakpointListenerList.toArray(new BreakpointListener[breakpointListenerList.size()]);
		}
	}

	public final void addMessageReceiver(MessageReceiver listener) {
		if(!messageReceiverList.contains(listener)) {
			messageReceiverList.add(listener);
			messageReceivers = messageReceiverList.toArray(new MessageReceiver[messageReceiverList.size()]);
		}
	}

	public final void removeMessageReceiver(MessageReceiver listener) {
		if(messageReceiverList.remove(listener)) {
			messageReceivers = messageReceiverList.toArray(new MessageReceiver[messageReceiverList.size()]);
		}
	}

	/**
	 * Holds the PC and stack pointer at the moment an interrupt was taken, together with registers
	 * and banks filled in by populate().
	 */
	private class InterruptedState {
		private final int address;
		private final int stackAddress;
		private int[] registers;
		private int[] banks = new int[4];

		public InterruptedState(int address, int stackAddress) {
			this.address = address;
			this.stackAddress = stackAddress;
		}

		boolean isAt(int stackAddress, int address) {
			// Matches when the stack has unwound back to the level at which the interrupt was
			// taken (or above it) at the same address.
			return stackAddress >= this.stackAddress && address == this.address;
		}
		
		void populate() {
			registers = getRegValues();
			// increment sp by 2 bytes to counteract the saving of previous pc at the time
			// of the interrupt
			boolean spChanged = false;
			// Only the highest-indexed non-additional register equal to SP is adjusted, and only
			// once, so SP is restored to its value before the return address was pushed.
			for(int i = registers.length - 1; i >= 0 && !spChanged; i--) {
				if(!isAdditionalRegister(i) && registers[i] == getSP() && !spChanged) {
					registers[i] += 2;
					spChanged = true;
				}
			}
			// PC is replaced with the previous PC, so the state reflects the instruction that was
			// interrupted.
			registers[indexOfPC()] = getPrevPC();
			banks[0] = getBank0();
			banks[1] = getBank1();
			banks[2] = getBank2();
			banks[3] = getBank3();
		}

		int[] getRegisters() {
			return registers;
		}

		int[] getBanks() {
			return banks;
		}
	}
}
