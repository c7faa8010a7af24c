package platform.debugger;

import disassembler.Symbols;

import expressions.ConcatenatedExpression;
import expressions.Expression;
import expressions.FunctionProvider;
import expressions.ParseException;
import expressions.UnknownVariableException;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;

import platform.DebuggableSystemDecorator;
import system.SystemEventListener;
import util.map.Map;

public class SystemDebugger extends DebuggableSystemDecorator implements SystemEventListener {
	private String breakpointMessage;

	// uninitialized RAM read breakpoint
	private boolean uninitializedMemoryBreakpointEnabled;
	private boolean uninitializedMemoryBreakpointSuspend;
	private String uninitializedMemoryBreakpointCondition;
	private Expression uninitializedMemoryBreakpointConditionExp;
	private String uninitializedMemoryBreakpointMessage;
	private Expression uninitializedMemoryBreakpointMessageExp;

	// data execution breakpoint
	private boolean dataExecutionBreakpointEnabled;
	private boolean dataExecutionBreakpointSuspend;
	private String dataExecutionBreakpointCondition;
	private Expression dataExecutionBreakpointConditionExp;
	private String dataExecutionBreakpointMessage;
	private Expression dataExecutionBreakpointMessageExp;

	private String bankSwapAtPCBreakpointCondition;
	private Expression bankSwapAtPCBreakpointConditionExp;
	private String bankSwapAtPCBreakpointMessage;
	private Expression bankSwapAtPCBreakpointMessageExp;

	// Functions are not supported in breakpoint expressions
	private final FunctionProvider functions = new FunctionProvider() {
		@Override
		public int call(String name, int[] args) {
			return 0;
		}

		@Override
		public boolean isConstant(String name) {
			return true;
		}
		
		@Override
		public boolean isBoolean(String name) {
			return false;
		}
	};
	
	private HashMap<String, Integer> breakpointVariables = new HashMap<>();
	
	private Expression getBankSwapAtPCBreakpointMessageExpression() {
		if (bankSwapAtPCBreakpointMessageExp == null) {
			bankSwapAtPCBreakpointMessageExp = createErrorBreakpointMessageExpression(getBankSwapAtPCBreakpointMessage());
		}
		return bankSwapAtPCBreakpointMessageExp;
	}

	public void setBankSwapAtPCBreakpointMessage(String bankSwapAtPCBreakpointMessage) {
		this.bankSwapAtPCBreakpointMessage = bankSwapAtPCBreakpointMessage;
		// Clearing the cached expression makes the next lookup recompile the new text. The other
		// setters that reset an *Exp field follow the same rule.
		bankSwapAtPCBreakpointMessageExp = null;
	}

	public boolean isBankSwapAtPCBreakpointConditionMet() {
		if (bankSwapAtPCBreakpointCondition != null && !bankSwapAtPCBreakpointCondition.isEmpty()) {
			if (bankSwapAtPCBreakpointConditionExp == null) {
				try {
					bankSwapAtPCBreakpointConditionExp = new Expression(bankSwapAtPCBreakpointCondition, tokenizer).optimize(getVariables(), functions);
					if (bankSwapAtPCBreakpointConditionExp.isConstant(getVariables(), functions)) {
						// Rejects conditions that do not depend on any variable. A constant
						// condition would make the breakpoint either always or never fire, so it
						// is reported through breakpointMessage instead.
						throw new IsConstantException(bankSwapAtPCBreakpointConditionExp.getValueString(getVariables(), functions));
					}
				} catch (ParseException e) {
					breakpointMessage = e.getMessage();
					bankSwapAtPCBreakpointConditionExp = null;
					// Any compile failure leaves the cached expression null and returns true, so
					// the breakpoint fires and shows the error. The condition is parsed again on
					// the next check.
					return true;
				}  catch (UnknownVariableException e) {
					breakpointMessage = e.getMessage();
					bankSwapAtPCBreakpointConditionExp = null;
					return true;
				} catch (IsConstantException e) {
					breakpointMessage = e.getMessage();
					bankSwapAtPCBreakpointConditionExp = null;
					return true;
				}
			}
			try {
				// Compiling resolves names against getVariables(), but evaluation uses
				// variables_2. A name missing at evaluation time also makes the breakpoint fire
				// with the error message.
				return bankSwapAtPCBreakpointConditionExp.isTrue(variables_2, functions);
			} catch (UnknownVariableException e) {
				breakpointMessage = e.getMessage();
				return true;
			}
		}
		// An empty or null condition means the breakpoint always triggers.
		return true;
	}

	private Expression createErrorBreakpointMessageExpression(String errorBreakpointMessage) {
		// An empty message yields a null expression. A parse error also yields null, with its text
		// stored in breakpointMessage.
		if (!errorBreakpointMessage.isEmpty()) {
			try {
				return new ConcatenatedExpression(errorBreakpointMessage, tokenizer).optimize(getVariables(), functions);
			} catch (ParseException e) {
				breakpointMessage = e.getMessage();
				return null;
			} catch (UnknownVariableException e) {
				breakpointMessage = e.getMessage();
				return null;
			}
		}
		return null;
	}

	public boolean isUninitializedMemoryBreakpointEnabled() {
		return uninitializedMemoryBreakpointEnabled;
	}

	public void setUninitializedMemoryBreakpointEnabled(boolean uninitializedMemoryBreakpointEnabled) {
		this.uninitializedMemoryBreakpointEnabled = uninitializedMemoryBreakpointEnabled;
	}
	
	public boolean isUninitializedMemoryBreakpointSuspend() {
		return uninitializedMemoryBreakpointSuspend;
	}

	public void setUninitializedMemoryBreakpointSuspend(boolean uninitializedMemoryBreakpointSuspend) {
		this.uninitializedMemoryBreakpointSuspend = uninitializedMemoryBreakpointSuspend;
	}

	public String getUninitializedMemoryBreakpointCondition() {
		if (uninitializedMemoryBreakpointCondition == null) {
			return "";
		} else {
			return uninitializedMemoryBreakpointCondition;
		}
	}

	public void setUninitializedMemoryBreakpointCondition(String uninitializedMemoryBreakpointCondition) {
		this.uninitializedMemoryBreakpointCondition = uninitializedMemoryBreakpointCondition;
		uninitializedMemoryBreakpointConditionExp = null;
	}

	public String getUninitializedMemoryBreakpointMessage() {
		if (uninitializedMemoryBreakpointMessage == null) {
			return "";
		} else {
			return uninitializedMemoryBreakpointMessage;
		}
	}
	
	private Expression getUninitializedMemoryBreakpointMessageExpression() {
		if (uninitializedMemoryBreakpointMessageExp == null) {
			uninitializedMemoryBreakpointMessageExp = createErrorBreakpointMessageExpression(getUninitializedMemoryBreakpointMessage());
		}
		return uninitializedMemoryBreakpointMessageExp;
	}
		
	public void setUninitializedMemoryBreakpointMessage(String uninitializedMemoryBreakpointMessage) {
		this.uninitializedMemoryBreakpointMessage = uninitializedMemoryBreakpointMessage;
		uninitializedMemoryBreakpointMessageExp = null;
	}

	public boolean isUninitializedMemoryBreakpointConditionMet() {
		if (uninitializedMemoryBreakpointCondition != null && !uninitializedMemoryBreakpointCondition.isEmpty()) {
			if (uninitializedMemoryBreakpointConditionExp == null) {
				try {
					uninitializedMemoryBreakpointConditionExp = new Expression(uninitializedMemoryBreakpointCondition, tokenizer).optimize(getVariables(), functions);
					if (uninitializedMemoryBreakpointConditionExp.isConstant(getVariables(), functions)) {
						throw new IsConstantException(uninitializedMemoryBreakpointConditionExp.getValueString(getVariables(), functions));
					}
				} catch (ParseException e) {
					breakpointMessage = e.getMessage();
					uninitializedMemoryBreakpointConditionExp = null;
					return true;
				}  catch (UnknownVariableException e) {
					breakpointMessage = e.getMessage();
					uninitializedMemoryBreakpointConditionExp = null;
					return true;
				} catch (IsConstantException e) {
					breakpointMessage = e.getMessage();
					uninitializedMemoryBreakpointConditionExp = null;
					return true;
				}
			}
			try {
				return uninitializedMemoryBreakpointConditionExp.isTrue(variables_2, functions);
			} catch (UnknownVariableException e) {
				breakpointMessage = e.getMessage();
				return true;
			}
		}
		return true;
	}

	public boolean isDataExecutionBreakpointEnabled() {
		return dataExecutionBreakpointEnabled;
	}

	public void setDataExecutionBreakpointEnabled(boolean dataExecutionBreakpointEnabled) {
		this.dataExecutionBreakpointEnabled = dataExecutionBreakpointEnabled;
	}
	
	public boolean isDataExecutionBreakpointSuspend() {
		return dataExecutionBreakpointSuspend;
	}

	public void setDataExecutionBreakpointSuspend(boolean dataExecutionBreakpointSuspend) {
		this.dataExecutionBreakpointSuspend = dataExecutionBreakpointSuspend;
	}

	public String getDataExecutionBreakpointCondition() {
		if (dataExecutionBreakpointCondition == null) {
			return "";
		} else {
			return dataExecutionBreakpointCondition;
		}
	}

	public void setDataExecutionBreakpointCondition(String dataExecutionBreakpointCondition) {
		this.dataExecutionBreakpointCondition = dataExecutionBreakpointCondition;
		dataExecutionBreakpointConditionExp = null;
	}

	public String getDataExecutionBreakpointMessage() {
		if (dataExecutionBreakpointMessage == null) {
			return "";
		} else {
			return dataExecutionBreakpointMessage;
		}
	}
	
	private Expression getDataExecutionBreakpointMessageExpression() {
		if (dataExecutionBreakpointMessageExp == null) {
			dataExecutionBreakpointMessageExp = createErrorBreakpointMessageExpression(getDataExecutionBreakpointMessage());
		}
		return dataExecutionBreakpointMessageExp;
	}
	
	public void setDataExecutionBreakpointMessage(String dataExecutionBreakpointMessage) {
		this.dataExecutionBreakpointMessage = dataExecutionBreakpointMessage;
		dataExecutionBreakpointMessageExp = null;
	}

	public boolean isDataExecutionBreakpointConditionMet() {
		if (dataExecutionBreakpointCondition != null && !dataExecutionBreakpointCondition.isEmpty()) {
			if (dataExecutionBreakpointConditionExp == null) {
				try {
					dataExecutionBreakpointConditionExp = new Expression(dataExecutionBreakpointCondition, tokenizer).optimize(getVariables(), functions);
					if (dataExecutionBreakpointConditionExp.isConstant(getVariables(), functions)) {
						throw new IsConstantException(dataExecutionBreakpointConditionExp.getValueString(getVariables(), functions));
					}
				} catch (ParseException e) {
					breakpointMessage = e.getMessage();
					dataExecutionBreakpointConditionExp = null;
					return true;
				}  catch (UnknownVariableException e) {
					breakpointMessage = e.getMessage();
					dataExecutionBreakpointConditionExp = null;
					return true;
				} catch (IsConstantException e) {
					breakpointMessage = e.getMessage();
					dataExecutionBreakpointConditionExp = null;
					return true;
				}
			}
			try {
				return dataExecutionBreakpointConditionExp.isTrue(variables_2, functions);
			} catch (UnknownVariableException e) {
				breakpointMessage = e.getMessage();
				return true;
			}
		}
		return true;
	}

	public boolean isErrorBreakpointEnabled(int type) {
		// Indices at or past the array length read as disabled. Negative indices are not checked.
		if (type < errorBreakpointEnabled.length && errorBreakpointEnabled[type]) {
			return true;
		} else {
			return false;
		}
	}

	public void setErrorBreakpointEnabled(int type, boolean enabled) {
		if (type < errorBreakpointEnabled.length) {
			errorBreakpointEnabled[type] = enabled;
		}
	}

	public boolean isErrorBreakpointSuspend(int type) {
		if (type < errorBreakpointSuspend.length && errorBreakpointSuspend[type]) {
			return true;
		} else {
			return false;
		}
	}

	public void setErrorBreakpointSuspend(int type, boolean suspend) {
		if (type < errorBreakpointSuspend.length) {
			errorBreakpointSuspend[type] = suspend;
		}
	}

	public String getErrorBreakpointCondition(int type) {
		if (type < errorBreakpointCondition.length && errorBreakpointCondition[type] != null) {
			return errorBreakpointCondition[type];
		} else {
			return "";
		}
	}

	public void setErrorBreakpointCondition(int type, String condition) {
		// Unlike the getters, the setters here perform no bounds check on type.
		errorBreakpointCondition[type] = condition;
		errorBreakpointConditionExp[type] = null;
	}

	public String getErrorBreakpointMessage(int type) {
		if (type < errorBreakpointMessage.length && errorBreakpointMessage[type] != null) {
			return errorBreakpointMessage[type];
		} else {
			return "";
		}
	}
	
	private Expression getErrorBreakpointMessageExpression(int type) {
		if (type < errorBreakpointMessageExp.length && errorBreakpointMessageExp[type] == null) {
			errorBreakpointMessageExp[type] = createErrorBreakpointMessageExpression(getErrorBreakpointMessage(type));
		}
		// Out-of-range types return null, the same value as an empty message.
		return type < errorBreakpointMessageExp.length ? errorBreakpointMessageExp[type] : null;
	}
	
	public void setErrorBreakpointMessage(int type, String message) {
		errorBreakpointMessage[type] = message;
		errorBreakpointMessageExp[type] = null;
	}

	private boolean isErrorBreakpointConditionMet(int type) {
		String condition = getErrorBreakpointCondition(type);
		if (condition.isEmpty()) {
			return true;
		}
		Expression conditionExp = errorBreakpointConditionExp[type];
		if (conditionExp == null) {
			try {
				conditionExp = new Expression(condition, tokenizer).optimize(getVariables(), functions);
				if (conditionExp.isConstant(getVariables(), functions)) {
					throw new IsConstantException(conditionExp.getValueString(getVariables(), functions));
				}
				// Stored in the cache only after the constant check passes, so rejected conditions
				// are compiled again on every check.
				errorBreakpointConditionExp[type] = conditionExp;
			} catch (ParseException e) {
				breakpointMessage = e.getMessage();
				errorBreakpointConditionExp[type] = null;
				return true;
			}  catch (UnknownVariableException e) {
				breakpointMessage = e.getMessage();
				errorBreakpointConditionExp[type] = null;
				return true;
			} catch (IsConstantException e) {
				breakpointMessage = e.getMessage();
				errorBreakpointConditionExp[type] = null;
				return true;
			}
		}
		try {
			return conditionExp.isTrue(variables_2, functions);
		} catch (UnknownVariableException e) {
			breakpointMessage = e.getMessage();
			return true;
		}
	}

	private boolean skipExceptions;
	
	private void handleFrameFinished() {
		int writes = 0;
		// Each scanline holds at most 5, so the byte sum cannot go negative and the int total
		// stays small.
		for (byte write : writesOnScanline) {
			writes += write;
		}
		// Rounds the usage percentage to the nearest value, not down: adding half of
		// writesPerFrame first means that with writesPerFrame 200 and halfPercentWritesPerFrame
		// 100, 150 writes give (150+100)*100/200 = 125.
		cpuUsage = (writes + halfPercentWritesPerFrame) * 100 / writesPerFrame;
		// Counters are cleared before listeners are told the frame finished, so the next frame
		// starts from zero whatever the listeners do.
		Arrays.fill(writesOnScanline, (byte) 0);
		fireFrameFinished();
	}
	
	private byte[] writesOnScanline = new byte[256];
	// Core usage stats
	private int cpuUsage;
	private int writesPerFrame = 5; 
	private int halfPercentWritesPerFrame = 0;
	
	public int getCpuUsage() {
		return cpuUsage;
	}
	
	private void registerWriteOnScanline(int scanline) {
		if (writesOnScanline.length <= scanline) {
			// Grows the array by half its size when a scanline index reaches past the end, for
			// example 256 to 384. The index is assumed to be less than one and a half times the
			// current length, since only one growth step is taken.
			writesOnScanline = Arrays.copyOf(writesOnScanline, writesOnScanline.length + writesOnScanline.length/2);
		}
		// Caps the count per scanline at 5, which keeps the byte from overflowing and limits how
		// much any one scanline adds to the frame total.
		if (writesOnScanline[scanline] < 5) {
			writesOnScanline[scanline]++;
		}
	}
	
	private final Deque<InterruptedState> interruptedStates = new ArrayDeque<>();  
	private int interruptedVA;
	
	private void handleInterruptTaken(int num) {
		// Reads the 16-bit little-endian word at the top of the stack (low byte at SP, high byte
		// at SP+1) together with SP. This happens when the interrupt is taken, before the handler
		// can change the stack.
		final InterruptedState interruptedState = new InterruptedState(peekByte(getSP()+1)<<8 | peekByte(getSP()), getSP());
		// Every interrupt taken is pushed, even when breakpoints are skipped, so the stack depth
		// passed to listeners stays correct for nested interrupts.
		interruptedStates.push(interruptedState);
		fireInterruptTaken(num, interruptedStates.size());
		
		if (!skipExceptions && isInterruptBreakpointEnabled()) {
			interruptedVA = getVRAMaddress();
			// Registers and banks are captured only when the interrupt check is active.
			// handleInterruptExited skips the comparison when getRegisters() is null.
			interruptedState.populate();
		}
	}
	
	private void handleInterruptExited(InterruptedState interruptedState) {
		fireInterruptExited(interruptedStates.size());
		if (skipExceptions || !isInterruptBreakpointEnabled() || !isInterruptBreakpointConditionMet()) {
			return;
		}
		if (interruptedState.getRegisters() != null) {
			final int[] registers = interruptedState.getRegisters();
			final int[] banks = interruptedState.getBanks();
			for (int i = 0; i < registers.length; i++) {
				// The PC is expected to differ after returning, so it is never compared.
				if (i == indexOfPC()) {
					continue;
				}
				// Only the first differing register is reported, and the bank checks are then
				// skipped, so one hit is raised per interrupt exit.
				if (getRegisterValue(i) != registers[i]) {
					setErrorBreakpointHit(String.format("Inconsistent state after interrupt: "+getRegisterNames()[i]+" changed from %04X to %04X", registers[i], getRegisterValue(i)), getInterruptBreakpointMessageExpression(), isInterruptBreakpointSuspend());
					return;
				}
			}
			if (getBank0() != banks[0]) {
				setErrorBreakpointHit(String.format("Inconsistent state after interrupt: bank 0 changed from %02X to %02X", banks[0], getBank0()), getInterruptBreakpointMessageExpression(), isInterruptBreakpointSuspend());
				return;
			}
			if (getBank1() != banks[1]) {
				setErrorBreakpointHit(String.format("Inconsistent state after interrupt: bank 1 changed from %02X to %02X", banks[1], getBank1()), getInterruptBreakpointMessageExpression(), isInterruptBreakpointSuspend());
				return;
			}
			if (getBank2() != banks[2]) {
				setErrorBreakpointHit(String.format("Inconsistent state after interrupt: bank 2 changed from %02X to %02X", banks[2], getBank2()), getInterruptBreakpointMessageExpression(), isInterruptBreakpointSuspend());
				return;
			}
			if (getBank3() != banks[3]) {
				setErrorBreakpointHit(String.format("Inconsistent state after interrupt: bank 3 changed from %02X to %02X", banks[3], getBank3()), getInterruptBreakpointMessageExpression(), isInterruptBreakpointSuspend());
				return;
			}
		}
		
	}
	
	private void handleBankSwapAtPC() {
		if (!skipExceptions && isBankSwapAtPCBreakpointEnabled() && isBankSwapAtPCBreakpointConditionMet()) {
			setErrorBreakpointHit("Swapped the bank at PC", getBankSwapAtPCBreakpointMessageExpression(), isBankSwapAtPCBreakpointSuspend());
		}
	}
	
	private final void updateCoverage(int address) {
		if (isROMaddress(address)) {
			int offset = mapAddress(address);
			if (isROMcoverageExcluded(offset)) {
				return;
			}
			// Counts an offset as newly covered only on its first hit, so numCoverage is the
			// number of distinct ROM offsets executed.
			if (getCoverage(offset) == 0L) {
				numCoverage++;
			}
			// Saturates at Long.MAX_VALUE instead of wrapping to a negative value. The same rule
			// holds for the sums and the RAM counters below.
			if (getCoverage(offset) < Long.MAX_VALUE) {
				coverage[offset] += 1L;
			}
			if (getCoverage(offset) > maxCoverage) {
				maxCoverage = getCoverage(offset);
			}
			if (sumCoverage < Long.MAX_VALUE) {
				sumCoverage += 1L;
			}
		} else if (isRAMaddress(address)) {
			int offset = mapAddress(address);
			if (isRAMcoverageExcluded(offset)) {
				return;
			}
			// RAM coverage mirrors the ROM logic but uses its own arrays and totals. Excluded
			// offsets are left out of every statistic.
			if (getRamCoverage(offset) == 0L) {
				numRamCoverage++;
			}
			if (getRamCoverage(offset) < Long.MAX_VALUE) {
				ramCoverage[offset] += 1L;
			}
			if (getRamCoverage(offset) > maxRamCoverage) {
				maxRamCoverage = getRamCoverage(offset);
			}
			if (sumRamCoverage < Long.MAX_VALUE) {
				sumRamCoverage += 1L;
			}
		}
	}
	
	private final void handleReadUninitializedMemory(final int addr, final int val) {
		if (skipExceptions || !isUninitializedMemoryBreakpointEnabled()) {
			return;
		} else {
			breakpointVariables.put("source", addr);
			// oldvalue and value are both set to the read value, because a read leaves memory
			// unchanged.
			breakpointVariables.put("oldvalue", val);
			breakpointVariables.put("value", val);
			// op is 2 when the uninitialized read happens at or next to the program counter, which
			// marks it as an instruction fetch rather than a data read. Otherwise op is 0.
			breakpointVariables.put("op", addr == getPrevPC() || addr == getPC() || addr == getPC()-1 ? 2 : 0);
			
			if (isUninitializedMemoryBreakpointConditionMet()) {
				Symbols.Symbol symbol = Symbols.findRAMSymbol(addr, symbolsByAddress);
				setErrorBreakpointHit("Reading from uninitialized memory at "+(symbol != null ? symbol.getLabel() : cpuAddressToString(addr).trim()), getUninitializedMemoryBreakpointMessageExpression(), isUninitializedMemoryBreakpointSuspend());
				// Blocks here while the debugger is suspended, so the read does not complete
				// before the user has seen the hit.
				sleepWhileSuspended();
			}
			
		}
	}

	private final boolean[] errorBreakpointEnabled;
	private final boolean[] errorBreakpointSuspend;
	private final String[] errorBreakpointCondition;
	private final Expression[] errorBreakpointConditionExp;
	private final String[] errorBreakpointMessage;
	private final Expression[] errorBreakpointMessageExp;
	
	private Map<List<Symbols.Symbol>> symbolsByAddress;

	// ROM coverage
	private long[] coverage;
	private long maxCoverage;
	private long sumCoverage;
	private int numCoverage;
	// RAM coverage
	private long[] ramCoverage;
	private long maxRamCoverage;
	private long sumRamCoverage;
	private int numRamCoverage;
	
}
