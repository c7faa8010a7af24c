package platform.debugger;

import assembler.SourceMap;
import disassembler.Z80Disassembler;

import lansator.LansatorDebugInfo;
import lansator.LansatorSourceMap;
import expressions.Expression;
import expressions.FunctionProvider;
import expressions.ParseException;
import expressions.Tokenizer;
import expressions.UnknownVariableException;
import expressions.VariableProvider;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;

import platform.DebuggableSystemDecorator;
import platform.Emulicious;
import platform.LabelProvider;
import platform.debugger.messages.MessageHandler;

import system.DebuggableSystem;
import system.SystemEventListener;
import util.map.Map;

import variables.AbstractVariable;
import variables.Variable;
import variables.Variables;
import variables.VariablesProvider;

public class SystemDebugger extends DebuggableSystemDecorator implements SystemEventListener {

	private static final Breakpoint[] NO_BREAKPOINTS = new Breakpoint[0];

	private final boolean[] errorBreakpointEnabled;
	private final boolean[] errorBreakpointSuspend;
	private final String[] errorBreakpointCondition;
	private final Expression[] errorBreakpointConditionExp;
	private final String[] errorBreakpointMessage;
	private final Expression[] errorBreakpointMessageExp;

	private long[] coverage;
	private long maxCoverage;
	private long sumCoverage;
	private int numCoverage;
	private BitSet coverageExclude;

	private long[] ramCoverage;
	private long maxRamCoverage;
	private long sumRamCoverage;
	private int numRamCoverage;
	private BitSet ramCoverageExclude;

	private boolean recordCoverage;

	private int[] stackSources;

	// Breakpoints
	private List<Breakpoint> breakpoints = new ArrayList<>();
	private Map<Breakpoint[]> romBreakpoints;
	private Map<Breakpoint[]> ramBreakpoints;
	private Map<Breakpoint[]> sramBreakpoints;
	private Map<Breakpoint[]> vramBreakpoints;
	private Map<Breakpoint[]> portBreakpoints;
	private java.util.Map<String, Map<Breakpoint[]>> memoryLocationBreakpoints;

	// Additional
	private DebugFileInterpreter debugFileInterpreter;
	private LabelProvider labelProvider;
	private VariableProvider additionalVariables;

	// Environment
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

	// Variables
	private final Variables systemVariables;

	private final MessageHandler messageHandler;

	public SystemDebugger(DebuggableSystem system) {
		super(system);

		// Breakpoints
		romBreakpoints = new util.map.HashMap<Breakpoint[]>(NO_BREAKPOINTS);
		ramBreakpoints = new util.map.HashMap<Breakpoint[]>(NO_BREAKPOINTS);
		sramBreakpoints = new util.map.HashMap<Breakpoint[]>(NO_BREAKPOINTS);
		vramBreakpoints = new util.map.HashMap<Breakpoint[]>(NO_BREAKPOINTS);
		portBreakpoints = new util.map.HashMap<Breakpoint[]>(NO_BREAKPOINTS);
		memoryLocationBreakpoints = new HashMap<>();

		// Additional
		this.stackSources = new int[getStackLength()];

		// One slot per error code. All six arrays share this length and are indexed by the same
		// code.
		errorBreakpointEnabled = new boolean[getErrorCodes().length];
		errorBreakpointSuspend = new boolean[errorBreakpointEnabled.length];
		errorBreakpointCondition = new String[errorBreakpointEnabled.length];
		errorBreakpointConditionExp = new Expression[errorBreakpointCondition.length];
		errorBreakpointMessage = new String[errorBreakpointEnabled.length];
		errorBreakpointMessageExp = new Expression[errorBreakpointMessage.length];

		// Variables
		systemVariables = VariablesProvider.getVariables(system instanceof DebuggableSystemDecorator
				? ((DebuggableSystemDecorator) system).getDecoratedSystem()
				: system);

		this.messageHandler = Emulicious.getMessageHandler();

		// The debugger is registered before resetDebugger runs and before any listeners are
		// attached.
		setDebugger(this);
		resetDebugger();
		addSystemEventListener(this);
		addPortListener(portListener);
	}

	/**
	 * Arrays are allocated only once. Turning recording back on keeps the counts already gathered.
	 */
	public void setRecordCoverage(boolean recordCoverage) {
		this.recordCoverage = recordCoverage;
		if (recordCoverage) {
			if (coverage == null) {
				coverage = new long[getROMsize()];
				// Clearing coverage
				maxCoverage = 0;
				numCoverage = 0;
				sumCoverage = 0;
				coverageExclude = new BitSet(getROMsize());
			}
			if (ramCoverage == null) {
				ramCoverage = new long[getRAM().length];
				maxRamCoverage = 0;
				numRamCoverage = 0;
				sumRamCoverage = 0;
				ramCoverageExclude = new BitSet(getRAM().length);
			}
		}
	}

	/**
	 * When recording is off, the arrays are dropped to free memory. Otherwise they are zeroed in
	 * place.
	 */
	public void clearCoverageData() {
		if (!recordCoverage) {
			coverage = null;
		}
		if (coverage != null) {
			Arrays.fill(coverage, 0L);
		}
		maxCoverage = 0;
		numCoverage = 0;
		sumCoverage = 0;
		if (coverageExclude != null) {
			coverageExclude.clear();
		}

		if (!recordCoverage) {
			ramCoverage = null;
		}
		if (ramCoverage != null) {
			Arrays.fill(ramCoverage, 0L);
		}
		maxRamCoverage = 0;
		numRamCoverage = 0;
		sumRamCoverage = 0;
		if (ramCoverageExclude != null) {
			ramCoverageExclude.clear();
		}
	}

	public boolean hasCoverageData() {
		if (coverage != null && numCoverage > 0 || ramCoverage != null && numRamCoverage > 0)
			return true;
		return false;
	}

	/**
	 * Requires coverage recording to be active and address to lie inside the ROM array. The caller
	 * must only reset a cell that was counted, because numCoverage always drops by one.
	 */
	public void resetROMcoverage(int address) {
		boolean wasMax = false;
		// The early exit in the loop below relies on this: no cell can exceed the old maximum, so
		// meeting it again ends the search. For example, with counts {3, 7, 7} and the first 7
		// cleared, the scan stops at the second 7.
		if (coverage[address] == maxCoverage) {
			wasMax = true;
		}
		sumCoverage -= coverage[address];
		coverage[address] = 0;
		numCoverage -= 1;

		if (wasMax) {
			// Search the new maximum, stopping early once the old maximum is found again
			long max = 0;
			for (int i = 0; i < coverage.length && max < maxCoverage; i++) {
				if (coverage[i] > max) {
					max = coverage[i];
				}
			}
			maxCoverage = max;
		}
	}

	/**
	 * Same rules as the ROM version: ramCoverage must exist, address must be in range, and the
	 * cell should have been counted.
	 */
	public void resetRAMcoverage(int address) {
		boolean wasMax = false;
		if (ramCoverage[address] == maxRamCoverage) {
			wasMax = true;
		}
		sumRamCoverage -= ramCoverage[address];
		ramCoverage[address] = 0;
		numRamCoverage -= 1;

		if (wasMax) {
			// Search the new maximum, stopping early once the old maximum is found again
			long max = 0;
			for (int i = 0; i < ramCoverage.length && max < maxRamCoverage; i++) {
				if (ramCoverage[i] > max) {
					max = ramCoverage[i];
				}
			}
			maxRamCoverage = max;
		}
	}

	public void setExcludedFromROMcoverage(int address, boolean excluded) {
		if (coverageExclude != null) {
			coverageExclude.set(address, excluded);
		}
	}

	/**
	 * A negative address always counts as excluded.
	 */
	public boolean isROMcoverageExcluded(int address) {
		if (address < 0 || coverageExclude != null && coverageExclude.get(address)) {
			return true;
		}
		return false;
	}

	public void setExcludedFromRAMcoverage(int address, boolean excluded) {
		if (ramCoverageExclude != null) {
			ramCoverageExclude.set(address, excluded);
		}
	}

	public boolean isRAMcoverageExcluded(int address) {
		if (address < 0 || ramCoverageExclude != null && ramCoverageExclude.get(address)) {
			return true;
		}
		return false;
	}

	public long getCoverage(int address) {
		if (coverage != null) {
			if (address >= 0 && address < coverage.length) {
				return coverage[address];
			}
		}
		return 0;
	}

	public long getAverageCoverage() {
		// Returns 1 rather than dividing by zero when nothing is counted. Integer division
		// truncates, so a sum of 30 over 4 cells gives 7.
		if (numCoverage == 0 || sumCoverage == 0) {
			return 1;
		}
		return sumCoverage / numCoverage;
	}

	public long getMaxCoverage() {
		return maxCoverage;
	}

	public long getRamCoverage(int address) {
		if (ramCoverage != null) {
			if (address >= 0) {
				// Folds the address onto the RAM array, assuming its length is a power of two.
				// With 0x2000 bytes, 0xC123 reads cell 0x0123.
				int a = address & (getRAM().length - 1);
				return ramCoverage[a];
			}
		}
		return 0;
	}

	public long getAverageRamCoverage() {
		if (numRamCoverage == 0 || sumRamCoverage == 0) {
			return 1;
		}
		return sumRamCoverage / numRamCoverage;
	}

	public long getMaxRamCoverage() {
		return maxRamCoverage;
	}

	public boolean isRecordCoverage() {
		return recordCoverage;
	}

	public void setAdditionalVariables(VariableProvider additionalVariables) {
		this.additionalVariables = additionalVariables;
	}

	public void setLabelProvider(LabelProvider labelProvider) {
		this.labelProvider = labelProvider;
	}

	public void setLabelProviderRAM(LabelProvider labelProviderRAM) {
	}

	public void setLabelProviderSRAM(LabelProvider labelProviderSRAM) {
	}

	public boolean isMemoryLocationBreakpoint(Breakpoint breakpoint) {
		try {
			return isMemoryLocationBreakpoint(locationToString(breakpoint), breakpoint);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		return false;
	}

	private boolean isMemoryLocationBreakpoint(String type, Breakpoint breakpoint) {
		// Map keys are lower case, so the type lookup ignores case.
		type = type.toLowerCase();
		Map<Breakpoint[]> map = memoryLocationBreakpoints.get(type);
		if (map != null && hasBreakpoint(map, breakpoint)) {
			return true;
		}
		return false;
	}

	public boolean isPortBreakpoint(Breakpoint breakpoint) {
		return hasBreakpoint(portBreakpoints, breakpoint);
	}

	public boolean isROMbreakpoint(Breakpoint breakpoint) {
		return hasBreakpoint(romBreakpoints, breakpoint);
	}

	public boolean isRAMbreakpoint(Breakpoint breakpoint) {
		return hasBreakpoint(ramBreakpoints, breakpoint);
	}

	public boolean isVRAMbreakpoint(Breakpoint breakpoint) {
		return hasBreakpoint(vramBreakpoints, breakpoint);
	}

	public boolean isSRAMbreakpoint(Breakpoint breakpoint) {
		return hasBreakpoint(sramBreakpoints, breakpoint);
	}

	public boolean isCpuBreakpoint(Breakpoint breakpoint) {
		return hasBreakpoint(memoryLocationBreakpoints.get("cpu"), breakpoint);
	}

	// Meta data

	public static Tokenizer getTokenizer() {
		return tokenizer;
	}

	public VariableProvider getVariables() {
		return variables_2;
	}

	public Variables getSystemVariables() {
		boolean hasLocals = hasLocalVariables();
		String[] scopes1 = systemVariables.getScopes();
		Variable[] debugfileVariables = debugFileInterpreter != null ? debugFileInterpreter.getVariables() : null;
		boolean hasDebugfile = debugfileVariables != null && debugfileVariables.length > 0;
		// Scope order is Locals (optional), Debugfile (optional), Registers, then the system
		// scopes. getVariables(int) below must peel them off in the same order.
		String[] scopes = new String[scopes1.length + (hasLocals ? 2 : 1) + (hasDebugfile ? 1 : 0)];
		int index = 0;
		if (hasLocals) {
			scopes[index++] = "Locals";
		}
		if (hasDebugfile) {
			scopes[index++] = "Debugfile";
		}
		scopes[index++] = "Registers";
		System.arraycopy(scopes1, 0, scopes, index, scopes1.length);

		// Registers and debug-file variables are captured once per call. Locals are rebuilt on
		// every request so they follow the current address.
		Variable[] registers = createRegistersVariables();
		return new Variables() {
			@Override
			public Variable[] getVariables(String scope) {
				if ("Registers".equals(scope)) {
					return registers;
				}
				if ("Debugfile".equals(scope)) {
					return debugfileVariables;
				}
				if ("Locals".equals(scope)) {
					return getLocalVariables();
				}
				return systemVariables.getVariables(scope);
			}

			// Maps a flat index onto the order built above. With locals and a debug file present,
			// index 3 is system scope 0.
			@Override
			public Variable[] getVariables(int scope) {
				if (hasLocals) {
					if (scope == 0) {
						return getLocalVariables();
					}
					scope--;
				}
				if (hasDebugfile) {
					if (scope == 0) {
						return debugfileVariables;
					}
					scope--;
				}
				if (scope == 0) {
					return registers;
				}
				scope--;
				return systemVariables.getVariables(scope);
			}

			@Override
			public String[] getScopes() {
				return scopes;
			}
		};
	}

	boolean hasLocalVariables() {
		SourceMap sourceMap = Z80Disassembler.getSourceMap();
		return sourceMap instanceof LansatorSourceMap;
	}

	Variable[] getLocalVariables() {
		SourceMap sourceMap = Z80Disassembler.getSourceMap();
		if (!(sourceMap instanceof LansatorSourceMap)) {
			return Variable.NO_VARIABLES;
		}
		LansatorDebugInfo.DebugLine debugLine = ((LansatorSourceMap) sourceMap).getDebugLine(getAddress());
		if (debugLine == null) {
			return Variable.NO_VARIABLES;
		}
		List<LansatorDebugInfo.Variable> list = debugLine.getVariables();
		Variable[] res = new Variable[list.size()];
		for (int i = 0; i < res.length; i++) {
			LansatorDebugInfo.Variable variable = list.get(i);
			res[i] = new AbstractVariable(variable.getName()) {
				@Override
				public String getValue() {
					// Locals are addressed relative to register 1
					int address = getRegisterValue(1) + variable.getOffset();
					int value;
					if (variable.getSize() == 2) {
						value = (peekByte(address + 1) << 8) | peekByte(address);
						if (variable.isSigned()) {
							return Short.toString((short) value);
						}
					} else {
						value = peekByte(address);
						if (variable.isSigned()) {
							return Byte.toString((byte) value);
						}
					}
					return Integer.toString(value);
				}
			};
		}
		return res;
	}

	private Variable[] createRegistersVariables() {
		String[] registerNames = getRegisterNames();
		// The two extra slots at the end hold the Flags and Interrupts entries.
		Variable[] res = new Variable[registerNames.length + 2];
		for (int i = 0; i < registerNames.length; i++) {
			final int index = i;
			res[index] = new AbstractVariable(registerNames[index]) {
				@Override
				public boolean isEditable() {
					return true;
				}

				@Override
				public void setValue(String value) {
					// Accepts hex with or without a leading '$'. Unparsable input leaves the
					// register unchanged.
					try {
						value = value.replace("$", "");
						int newval = Integer.parseInt(value, 16);
						setRegValue(index, newval);
					} catch (Exception e) {
						// Set failed
					}
				}

				@Override
				public String getValue() {
					return String.format("$%04X", getRegisterValue(index));
				}

				@Override
				public String getDisplayValue() {
					String sym = getSymbol(getRegisterValue(index));
					String val = getValue();
					return sym != null ? val + "  (" + sym + ")" : val;
				}

			};
		}
		res[res.length - 2] = flagsAsVariable();
		res[res.length - 1] = new AbstractVariable("Interrupts") {
			@Override
			public String getValue() {
				return toEnabledString(isInterruptsEnabled());
			}
		};
		return res;
	}

	private Variable flagsAsVariable() {
		StringBuilder sbVal = new StringBuilder();
		String[] flagNames = getFlagNames();
		// Flags are listed from the highest index down. The initial value holds the names, and
		// getValue replaces each clear flag with '-'.
		for (int i = flagNames.length - 1; i >= 0; i--) {
			sbVal.append(flagNames[i]);
			if (i > 0)
				sbVal.append(' ');
		}
		// One builder is shared by every getValue call on this variable and is reset at each call.
		final StringBuilder sbFlag = new StringBuilder();
		return new AbstractVariable("Flags", sbVal.toString()) {
			@Override
			public String getValue() {
				sbFlag.setLength(0);
				for (int i = flagNames.length - 1; i >= 0; i--) {
					sbFlag.append(isFlagSet(i) ? flagNames[i] : "-");
					if (i > 0)
						sbFlag.append(' ');
				}
				return sbFlag.toString();
			}
		};
	}

	public FunctionProvider getFunctions() {
		return functions;
	}

	// Breakpoints

	public Breakpoint[] getROMbreakpoints(int address) {
		return romBreakpoints.get(address);
	}

	public Breakpoint[] getRAMbreakpoints(int address) {
		Breakpoint breakpoints[];
		// A CPU-space breakpoint at a RAM address takes precedence over the RAM map's entry.
		if (isRAMaddress(address)) {
			breakpoints = getCpuBreakpoints(address);
			if (breakpoints != null) {
				return breakpoints;
			}
		}
		return ramBreakpoints.get(address);
	}

	public Breakpoint[] getVRAMbreakpoints(int address) {
		return vramBreakpoints.get(address);
	}

	public Breakpoint[] getSRAMbreakpoints(int address) {
		Breakpoint breakpoints[];
		if (isSRAMaddress(address)) {
			breakpoints = getCpuBreakpoints(address);
			if (breakpoints != null) {
				return breakpoints;
			}
		}
		return sramBreakpoints.get(address);
	}

	public Breakpoint[] getPortBreakpoints(int address) {
		return portBreakpoints.get(address);
	}

	public Breakpoint[] getCpuBreakpoints(int address) {
		// Returns an empty array when no "cpu" map exists, so callers can iterate without a null
		// check.
		Map<Breakpoint[]> cpubps = memoryLocationBreakpoints.get("cpu");
		if (cpubps == null)
			return NO_BREAKPOINTS;
		return cpubps.get(address);
	}

	public Breakpoint[] getMemoryLocationBreakpoints(String type, int address) {
		type = type.toLowerCase();
		Map<Breakpoint[]> map = memoryLocationBreakpoints.get(type);
		if (map == null)
			return NO_BREAKPOINTS;
		return map.get(address);
	}

	/**
	 * Matches by identity, not equals, and only among breakpoints stored under the breakpoint's
	 * own address.
	 */
	private static boolean hasBreakpoint(Map<Breakpoint[]> breakpoints, Breakpoint breakpoint) {
		if (breakpoint == null || breakpoints == null)
			return false;
		for (Breakpoint b : breakpoints.get(breakpoint.getAddress())) {
			if (b == breakpoint) {
				return true;
			}
		}
		return false;
	}

	private String[] toBreakpointExpressions(int start, int end, LabelProvider labelProvider) {
		// An end before the start is clamped, so the range covers a single address.
		if (end < start) {
			end = start;
		}
		if (labelProvider == null) {
			return new String[] { Integer.toHexString(start).toUpperCase(), Integer.toHexString(end).toUpperCase() };
		}

		int bpStartAddress = -1;
		String bpStart = null;
		// Walks down from the address to the nearest label that evaluates back to that same
		// address, so a wrongly resolved label is skipped. Only the last label at an address is
		// tried.
		for (int a = start; a >= 0; a--) {
			if (labelProvider.hasLabel(a)) {
				List<String> ls = labelProvider.getLabels(a);
				bpStart = ls == null || ls.isEmpty() ? null : ls.get(ls.size() - 1);
				// Made sure the label resolved correctly, can get incorrect labels
				if (bpStart == null || bpStart.isEmpty() || !Character.isJavaIdentifierStart(bpStart.charAt(0))) {
					continue;
				}
				try {
					if (a == breakpointAddressEvaluator.evaluate(bpStart)) {
						bpStartAddress = a;
						break;
					}
				} catch (ParseException | UnknownVariableException e) {
				}
			}
		}
		// The offset is appended in decimal. A label at 0x100 and start 0x105 yield "label + 5".
		// With no usable label, the bare uppercase hex address is used.
		if (bpStart != null) {
			int offset = start - bpStartAddress;
			if (offset > 0) {
				bpStart = bpStart + " + " + offset;
			}
		} else {
			bpStart = Integer.toHexString(start).toUpperCase();
		}

		String bpEnd = null;
		int bpEndAddress = -1;
		for (int a = end; a >= 0; a--) {
			if (labelProvider.hasLabel(a)) {
				List<String> ls = labelProvider.getLabels(a);
				bpEnd = ls == null || ls.isEmpty() ? null : ls.get(ls.size() - 1);
				// Made sure the label resolved correctly, can get incorrect labels
				if (bpEnd == null || bpEnd.isEmpty() || !Character.isJavaIdentifierStart(bpEnd.charAt(0))) {
					continue;
				}
				try {
					if (a == breakpointAddressEvaluator.evaluate(bpEnd)) {
						bpEndAddress = a;
						break;
					}
				} catch (ParseException | UnknownVariableException e) {
				}
			}
		}
		if (bpEnd != null) {
			int offset = end - bpEndAddress;
			if (offset > 0) {
				bpEnd = bpEnd + " + " + offset;
			}
		} else {
			bpEnd = Integer.toHexString(end).toUpperCase();
		}
		return new String[] { bpStart, bpEnd };
	}

	/**
	 * If the expressions fail to build, an InvalidBreakpoint is still stored and announced, so it
	 * stays visible. A non-negative start is used as the list position to insert at; otherwise the
	 * breakpoint is appended.
	 */
	public Breakpoint addROMbreakpoint(int start, String startExpression, String endExpression) {
		try {
			Breakpoint breakpoint = new Breakpoint(startExpression, endExpression, breakpointAddressEvaluator);
			return addROMbreakpoint(start, breakpoint);
		} catch (Exception e2) {
			InvalidBreakpoint breakpoint = InvalidBreakpoint.create(startExpression, endExpression, e2);
			if (start >= 0) {
				breakpoints.add(start, breakpoint);
			} else {
				breakpoints.add(breakpoint);
			}
			fireBreakpointAdded(breakpoint);
			return breakpoint;
		}
	}

	public Breakpoint addROMbreakpoint(int start, int end) {
		return addROMbreakpoint(-1, start, end);
	}

}
