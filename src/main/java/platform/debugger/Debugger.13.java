package platform.debugger;
import assembler.Z80Instruction;
import disassembler.Z80Disassembler.SourceLine;

import expressions.ConcatenatedExpression;
import expressions.ParseException;
import expressions.UnknownVariableException;
import expressions.VariableProvider;
import java.awt.Color;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import javax.swing.ButtonModel;
import javax.swing.JLabel;
import javax.swing.JTable;
import platform.Emulicious;
import util.map.HashIntMap;
import util.map.IntMap;

public class Debugger implements SystemDebugger.SystemListener, SystemDebugger.BreakpointListener, SystemDebugger.MessageReceiver {
	
	private final JTable table;
	private JTable breakpoints;
	
	SystemDebugger systemDebugger;
	private int[] tableRows;
	private final JLabel ruler;

	private List<SourceLine> lines = DISASSEMBLING;
	private boolean disableBringToTopUponSuspend = false;
	
	static Debugger debugger;

	private static boolean forceLoadSources;
	private static boolean forceSuspendOnOpen;
	private static boolean dapDebugging;

	// --------------------------------------------------------------------------------------------
	
	boolean canToggleBreakpoint(int row) {
		if (row < 0 || row >= lines.size())
			return false;
		SourceLine line = lines.get(row);
		if ((line != null) && (line.getAddress() >= 0))
			return true;
		
		// -- Special condition for include, macro and other labels lacking code
		if (row + 1 < lines.size()) {
			line = lines.get(row + 1);
			if (line != null && line.getAddress() >= 0 && getLabel(line.getAddress()) != null)
				return true;				
		}
		
		// -- Special condition for RAM breakpoints
		if (getRamAddressAtRow(row) >= 0 || getSRamAddressAtRow(row) >= 0)
			return true;
		if (getPortAtRow(row) >= 0)
			return true;

		return false;
	}

	void toggleBreakpoint(int row) {
		if (row < 0 || row >= lines.size())
			return;

		SourceLine line = lines.get(row);
		// The lookups below apply only to rows without an address of their own.
		if (line == null || line.getAddress() < 0) {
			// -- Special condition for include, macro and other labels lacking code
			if (row + 1 < lines.size()) {
				line = lines.get(row + 1);
				if (line != null && line.getAddress() >= 0 && getLabel(line.getAddress()) != null) {
					// Row + 1 has an address, so this recursion goes at most one level deep.
					toggleBreakpoint(row + 1);								
					return;
				}				
			}

			// -- Special condition for RAM breakpoints
			int ramAddress = getRamAddressAtRow(row);
			// A RAM address takes precedence. Otherwise SRAM and port breakpoints are each toggled
			// when their lookup resolves, so both can be toggled on the same row.
			if (ramAddress >= 0) {
				toggleRAMbreakpoint(ramAddress, 1);
			} else {
				int sramAddress = getSRamAddressAtRow(row);
				if (sramAddress >= 0)
					toggleSRAMbreakpoint(sramAddress, 1);
				
				int port = getPortAtRow(row);
				if (port >= 0)
					togglePortBreakpoint(port);
			}
			
			return;
		}
		
		// -- Handle opcode line
		if (line.getInstruction() == null) {
			int selected = getSelectedAddress();
			
			if (isWordSelected() && selected >= line.getAddress() && selected < line.getAddress() + line.getSize())
				toggleROMbreakpoint(selected, getDataSize(line));
			else
				toggleROMbreakpoint(line.getAddress(), line.getSize());
		} else
			toggleROMbreakpoint(line.getAddress(), line.getSize());
	}
	
	void togglePortBreakpoint(int port) {
		systemDebugger.togglePortBreakpoint(port, 1);
	}

	Breakpoint addROMbreakpoint(int address, int size) {
		return addROMbreakpoint(-1, address, size);
	}
	
	Breakpoint addROMbreakpoint(int bank, int address, int size) {
		SourceLine line = getSourceLine(address);
		if (line == null)
			return null; 

		Breakpoint bpn;
		// A non-negative size is an inclusive end address, not a length. Address 0x100 with size
		// 0x103 covers 4 bytes.
		if (size >= 0) {
			bpn = systemDebugger.addROMbreakpoint(bank, address, size - address + 1);
		} else {
			// For a data line the range runs from the given address to the end of the line. A line
			// at 0x200 with size 8 and address 0x203 gives 5 bytes. For an instruction the whole
			// instruction is covered from its start.
			if (line.getInstruction() == null) {
				bpn = systemDebugger.addROMbreakpoint(bank, address, line.getSize() - (address - line.getAddress()));
			} else {
				bpn = systemDebugger.addROMbreakpoint(bank, line.getAddress(), line.getSize());
			}
		}

		return bpn;
	}

	/**
	 * Like the other add methods here, size is an inclusive end address, so 0x8000 to 0x8003
	 * becomes a length of 4.
	 */
	Breakpoint addVRAMbreakpoint(int address, int size) {
		return systemDebugger.addVRAMbreakpoint(address, size - address + 1);
	}

	Breakpoint addVRAMbreakpoint(int bank, int address, int size) {
		return systemDebugger.addVRAMbreakpoint(bank, address, size - address + 1);
	}

	Breakpoint addSRAMbreakpoint(int address, int size) {
		return systemDebugger.addSRAMbreakpoint(address, size - address + 1);
	}

	Breakpoint addSRAMbreakpoint(int bank, int address, int size) {
		return systemDebugger.addSRAMbreakpoint(bank, address, size - address + 1);
	}

	Breakpoint addPortBreakpoint(int port, int size) {
		return systemDebugger.addPortBreakpoint(port, size - port + 1);
	}

	Breakpoint addPortBreakpoint(int bank, int port, int size) {
		return systemDebugger.addPortBreakpoint(bank, port, size - port + 1);
	}

	Breakpoint addMemoryLocationBreakpoint(String location, int address, int size) {
		return systemDebugger.addMemoryLocationBreakpoint(location, address, size - address + 1);
	}
	
	Breakpoint addWatchpoint(int address, int size, String type, String value, String condition, String message, boolean enabled, boolean suspend) throws ParseException, UnknownVariableException {
		return systemDebugger.addWatchpoint(address, size, type, value, condition, message, enabled, suspend);
	}

	/**
	 * Unlike the add methods, the toggle methods pass size on as a length unchanged.
	 */
	void toggleROMbreakpoint(int address, int size) {
		systemDebugger.toggleROMbreakpoint(address, size);
	}

	void toggleRAMbreakpoint(int address, int size) {
		systemDebugger.toggleRAMbreakpoint(address, size);
	}

	void toggleVRAMbreakpoint(int address, int size) {
		systemDebugger.toggleVRAMbreakpoint(address, size);
	}

	void toggleSRAMbreakpoint(int address, int size) {
		systemDebugger.toggleSRAMbreakpoint(address, size);
	}

	void toggleMemoryLocationBreakpoint(String location, int address, int size) {
		systemDebugger.toggleMemoryLocationBreakpoint(location, address, size);
	}
	
	Breakpoint addBreakpoint(int address, int size) {
		return systemDebugger.addMemoryLocationBreakpoint("cpu", address, size - address + 1);
	}
	
	Breakpoint addBreakpoint(int bank, int address, int size) {
		return systemDebugger.addMemoryLocationBreakpoint("cpu", bank, address, size - address + 1);
	}
	
	Breakpoint recreateInvalidBreakpoint(InvalidBreakpoint oldBreakpoint, int bank, int address) {
		// The old breakpoint is removed first, and the value removeBreakpoint returns is passed
		// into the new breakpoint.
		return systemDebugger.addMemoryLocationBreakpoint("cpu", systemDebugger.removeBreakpoint(oldBreakpoint, true), bank, address);
	}

	Breakpoint recreateInvalidBreakpoint(InvalidBreakpoint oldBreakpoint, String address, String condition) {
		return addBreakpoint(systemDebugger.removeBreakpoint(oldBreakpoint, true), address, condition);
	}

	Breakpoint getBreakpointHit() {
		return systemDebugger.getBreakpointHit();
	}

	int getNumberOfBreakpoints() {
		// Returns 0 when no systemDebugger is attached. The enabled and suspend queries below
		// likewise return false, while the setters and the other getters dereference it directly.
		return (systemDebugger != null ? systemDebugger.getNumberOfBreakpoints() : 0);
	}
	
	String[] getBreakpointLocationNames() {
		return systemDebugger.getBreakpointLocationNames();
	}
	
	List<Breakpoint> getBreakpoints() {
		return systemDebugger.getBreakpoints();
	}
	
	ButtonModel getSkipBreakpointsModel() {
		return skipBreakpoints;
	}
	
	ButtonModel getSkipExceptionsModel() {
		return skipExceptions;
	}

	public void setDisableBringToTopUponSuspend(boolean disableBringToTopUponSuspend) {
		this.disableBringToTopUponSuspend = disableBringToTopUponSuspend;
	}
	
	public static void setForceLoadSources(boolean force) {
		forceLoadSources = force;
	}

	public static void setForceSuspendOnOpen(boolean force) {
		forceSuspendOnOpen = force;
	}
	
	public static void setDAPdebugging(boolean debug) {
		dapDebugging = debug;
		// Switching DAP debugging off closes the debugger only while its window is hidden; a
		// visible window stays open.
		if (!debug && debugger != null && !debugger.isVisible())
			Debugger.close();
	}

	// -- Breakpoints
	
	/**
	 * Returns the first breakpoint at the given row, or null if there is none
	 */
	Breakpoint getBreakpoint(int row) {
		Breakpoint[] bps = getBreakpoints(row);
		return bps.length > 0 ? bps[0] : null;
	}
	
	/**
	 * Out-of-range rows yield an empty array, never null, so callers can test the length directly.
	 */
	Breakpoint[] getBreakpoints(int row) {
		if (row < 0 || row >= lines.size())
			return new Breakpoint[0];
		
		SourceLine line = lines.get(row);
		Breakpoint[] bps;
		// A row without an address is matched as RAM, then SRAM, then port, and the first match
		// wins. If none match, the ROM lookup runs with the negative address.
		if (line.getAddress() < 0) {
			int ramAddress = getRamAddressAtRow(row);
			if (ramAddress >= 0) {
				bps = systemDebugger.getRAMbreakpoints(ramAddress);
				return bps;
			}
			
			int sramAddress = getSRamAddressAtRow(row);
			if (sramAddress >= 0) {
				bps = systemDebugger.getSRAMbreakpoints(sramAddress);
				return bps;
			}
			
			int port = getPortAtRow(row);
			if (port >= 0) {
				bps = systemDebugger.getPortBreakpoints(port);
				return bps;
			}
		}
		bps = systemDebugger.getROMbreakpoints(line.getAddress());
		return bps;
	}

	Breakpoint getRAMbreakpoint(int address) {
		Breakpoint[] bps = systemDebugger.getRAMbreakpoints(address); 
		return bps.length > 0 ? bps[0] : null;
	}
	
	Breakpoint getVRAMbreakpoint(int address) {
		Breakpoint[] bps = systemDebugger.getVRAMbreakpoints(address); 
		return bps.length > 0 ? bps[0] : null;
	}
	
	Breakpoint getSRAMbreakpoint(int address) {
		Breakpoint[] bps = systemDebugger.getSRAMbreakpoints(address); 
		return bps.length > 0 ? bps[0] : null;
	}
	
	Breakpoint getPortBreakpoint(int address) {
		Breakpoint[] bps = systemDebugger.getPortBreakpoints(address); 
		return bps.length > 0 ? bps[0] : null;
	}

	Breakpoint getMemoryLocationBreakpoint(String location, int address) {
		Breakpoint[] bps = systemDebugger.getMemoryLocationBreakpoints(location, address); 
		return bps.length > 0 ? bps[0] : null;
	}
	
	String locationToString(Breakpoint bpn) {
		return systemDebugger.locationToString(bpn);
	}
	
	Breakpoint getROMbreakpoint(int address) {
		Breakpoint[] bps = systemDebugger.getROMbreakpoints(address); 
		return bps.length > 0 ? bps[0] : null;
	}
	
	// -- Special Breakpoints
	
	// -- Interrupt Breakpoints
	
	boolean isInterruptBreakpointEnabled() {
		return systemDebugger != null && systemDebugger.isInterruptBreakpointEnabled();
	}
	
	void setInterruptBreakpointEnabled(boolean enabled) {
		systemDebugger.setInterruptBreakpointEnabled(enabled);
	}
	
	boolean isInterruptBreakpointSuspend() {
		return systemDebugger != null && systemDebugger.isInterruptBreakpointSuspend();
	}
	
	void setInterruptBreakpointSuspend(boolean suspend) {
		systemDebugger.setInterruptBreakpointSuspend(suspend);
	}

	String getInterruptBreakpointCondition() {
		return systemDebugger.getInterruptBreakpointCondition();
	}
	
	void setInterruptBreakpointCondition(String condition) {
		systemDebugger.setInterruptBreakpointCondition(condition);
	}
	
	String getInterruptBreakpointMessage() {
		return systemDebugger.getInterruptBreakpointMessage();
	}
	
	void setInterruptBreakpointMessage(String message) {
		systemDebugger.setInterruptBreakpointMessage(message);
	}
	
	// -- Bank Swap at PC Breakpoints
	
	boolean isBankSwapAtPCBreakpointEnabled() {
		return systemDebugger != null && systemDebugger.isBankSwapAtPCBreakpointEnabled();
	}
	
	void setBankSwapAtPCBreakpointEnabled(boolean enabled) {
		systemDebugger.setBankSwapAtPCBreakpointEnabled(enabled);
	}

	boolean isBankSwapAtPCBreakpointSuspend() {
		return systemDebugger != null && systemDebugger.isBankSwapAtPCBreakpointSuspend();
	}
	
	void setBankSwapAtPCBreakpointSuspend(boolean suspend) {
		systemDebugger.setBankSwapAtPCBreakpointSuspend(suspend);
	}
	
	String getBankSwapAtPCBreakpointCondition() {
		return systemDebugger.getBankSwapAtPCBreakpointCondition();
	}

	void setBankSwapAtPCBreakpointCondition(String condition) {
		systemDebugger.setBankSwapAtPCBreakpointCondition(condition);
	}
	
	String getBankSwapAtPCBreakpointMessage() {
		return systemDebugger.getBankSwapAtPCBreakpointMessage();
	}
	
	void setBankSwapAtPCBreakpointMessage(String message) {
		systemDebugger.setBankSwapAtPCBreakpointMessage(message);
	}
	
	// -- Uninitialized Memory Breakpoints
	
	boolean isUninitializedMemoryBreakpointEnabled() {
		return systemDebugger != null && systemDebugger.isUninitializedMemoryBreakpointEnabled();
	}
	
	void setUninitializedMemoryBreakpointEnabled(boolean enabled) {
		systemDebugger.setUninitializedMemoryBreakpointEnabled(enabled);
	}

	boolean isUninitializedMemoryBreakpointSuspend() {
		return systemDebugger != null && systemDebugger.isUninitializedMemoryBreakpointSuspend();
	}
	
	void setUninitializedMemoryBreakpointSuspend(boolean suspend) {
		systemDebugger.setUninitializedMemoryBreakpointSuspend(suspend);
	}
	
	String getUninitializedMemoryBreakpointCondition() {
		return systemDebugger.getUninitializedMemoryBreakpointCondition();
	}

	void setUninitializedMemoryBreakpointCondition(String condition) {
		systemDebugger.setUninitializedMemoryBreakpointCondition(condition);
	}
	
	String getUninitializedMemoryBreakpointMessage() {
		return systemDebugger.getUninitializedMemoryBreakpointMessage();
	}
	
	void setUninitializedMemoryBreakpointMessage(String message) {
		systemDebugger.setUninitializedMemoryBreakpointMessage(message);
	}
	
	// -- Data Execution Breakpoints
	
	boolean isDataExecutionBreakpointEnabled() {
		return systemDebugger != null && systemDebugger.isDataExecutionBreakpointEnabled();
	}
	
	void setDataExecutionBreakpointEnabled(boolean enabled) {
		systemDebugger.setDataExecutionBreakpointEnabled(enabled);
	}

	boolean isDataExecutionBreakpointSuspend() {
		return systemDebugger != null && systemDebugger.isDataExecutionBreakpointSuspend();
	}
	
	void setDataExecutionBreakpointSuspend(boolean suspend) {
		systemDebugger.setDataExecutionBreakpointSuspend(suspend);
	}
	
	String getDataExecutionBreakpointCondition() {
		return systemDebugger.getDataExecutionBreakpointCondition();
	}

	void setDataExecutionBreakpointCondition(String condition) {
		systemDebugger.setDataExecutionBreakpointCondition(condition);
	}
	
	String getDataExecutionBreakpointMessage() {
		return systemDebugger.getDataExecutionBreakpointMessage();
	}
	
	void setDataExecutionBreakpointMessage(String message) {
		systemDebugger.setDataExecutionBreakpointMessage(message);
	}
	
	// -- Error Breakpoints
	
	int getNumberOfErrorCodes() {
		return (systemDebugger != null ? systemDebugger.getErrorCodes().length : 0);
	}
	
	String getErrorBreakpointLabel(int index) {
		return Emulicious.getErrorBreakpointLabel(systemDebugger.getDecoratedSystem(), index);
	}
	
	boolean isErrorBreakpointEnabled(int index) {
		return systemDebugger.isErrorBreakpointEnabled(index);
	}
	
	void setErrorBreakpointEnabled(int index, boolean enabled) {
		systemDebugger.setErrorBreakpointEnabled(index, enabled);
	}

	boolean isErrorBreakpointSuspend(int index) {
		return systemDebugger.isErrorBreakpointSuspend(index);
	}
	
	void setErrorBreakpointSuspend(int index, boolean suspend) {
		systemDebugger.setErrorBreakpointSuspend(index, suspend);
	}
	
	String getErrorBreakpointCondition(int index) {
		return systemDebugger.getErrorBreakpointCondition(index);
	}

	void setErrorBreakpointCondition(int index, String condition) {
		systemDebugger.setErrorBreakpointCondition(index, condition);
	}
	
	String getErrorBreakpointMessage(int index) {
		return systemDebugger.getErrorBreakpointMessage(index);
	}
	
	void setErrorBreakpointMessage(int index, String message) {
		systemDebugger.setErrorBreakpointMessage(index, message);
	}
	
	// -- Variables
	
	VariableProvider getVariables() {
		return systemDebugger.getVariables();
	}

	HashMap<String, Integer> getVariableValues(Set<String> variables) throws UnknownVariableException {
		// A null set gives null rather than an empty map. Each value is narrowed to int.
		if (variables == null)
			return null;
		
		HashMap<String, Integer> values = new HashMap<>(variables.size());
		for (String name : variables)
			values.put(name, (int) systemDebugger.getVariables().getValue(name, true));
		return values;
	}
	
	IntMap readValues(Set<Expression> variables) throws UnknownVariableException {
		if (variables == null)
			return null;
		
		IntMap values = new HashIntMap(variables.size());
		for (Expression expr : variables) {
			// Each expression is keyed by its evaluated value, so expressions with the same value
			// share one entry.
			int key = expr.getValue();
			values.put(key, systemDebugger.getVariables().readValue(key, true, false));
		}
		return values;
	}

	Expression parseExpression(String expression) throws ParseException {
		Expression expr = new Expression(systemDebugger, expression);
		// Any exception during optimization leaves the unoptimized expression in place.
		try {
			expr = expr.optimize();
		} catch (Exception e) {
			// -- Keep the unoptimized expression
		}
		return expr;
	}
	
	Expression parseConcatenatedExpression(String expression) throws ParseException {
		Expression expr = new Expression(systemDebugger, expression, new ConcatenatedExpression(expression, SystemDebugger.getTokenizer()));
		// Only UnknownVariableException is swallowed here; any other failure from optimize
		// propagates.
		try {
			expr = expr.optimize();
		} catch (UnknownVariableException e) {
			// -- Keep the unoptimized expression
		}
		return expr;
	}
	
	Expression asExpression(int address) {
		try {
			// The address is written as a hexadecimal literal, so 4096 becomes "$1000". A parse
			// failure yields null.
			return parseExpression("$" + Integer.toHexString(address));
		} catch (ParseException e) {
			return null;
		}
	}
	
	private void repaintRuler() {
		ruler.repaint();
	}
	
	Object getLine(int row) {
		if (row < 0 || row >= tableRows.length)
			return null;
		// Column 1 of the table holds the line object for the mapped row.
		return table.getValueAt(tableRows[row], 1);
	}
	
	/**
	 * The argument indexes tableRows and is then checked against the line's address range, so
	 * callers pass an address. An entry of 0 counts as no line, and a line is returned only if it
	 * covers the address.
	 */
	SourceLine getSourceLine(int row) {
		if (row < 0 || row >= tableRows.length)
			return null;
		if (tableRows[row] == 0)
			return null;
		if (tableRows[row] >= lines.size())
			return null;
		
		SourceLine line = lines.get(tableRows[row]);
		if (line == null)
			return null;
		
		//-- Only return the line if it covers the given address
		if (row >= line.getAddress() && row < line.getAddress() + line.getSize())
			return line;
		return null;
	}
	
	SourceLine getRAMsourceLine(int address) {
		int line = getRamRows().get(address);
		// Integer.MIN_VALUE is taken to mean no row is mapped to this address.
		if (line == Integer.MIN_VALUE)
			return null;
		
		return lines.get(line); 
	}
	
	SourceLine getSRAMsourceLine(int address) {
		int line = getSramRows().get(address);
		if (line == Integer.MIN_VALUE)
			return null;
		
		return lines.get(line); 
	}
	
	int getMemoryAccessAddress(SourceLine line) {
		if (line == null)
			return -1;
		return getMemoryAccessAddress(line.getInstruction());
	}
	
	int getMemoryAccessAddress(Z80Instruction instruction) {
		if (instruction == null)
			return -1;
		if (!instruction.isMemoryAccess())
			return -1;
		
		int register = instruction.getMemoryAccessRegister();
		// When no register supplies the address, a 2-byte argument is the full address. Otherwise
		// the result is in the 0xFF00 page: the low byte is a 1-byte argument, or else the low
		// byte of register 0. For example, a 1-byte argument 0x44 gives 0xFF44.
		if (register < 0) 
			return (instruction.getArgSize() == 2 ? instruction.getArg() : 0xFF00 | (instruction.getArgSize() == 1 ? instruction.getArg() : (systemDebugger.getRegisterValue(0) & 0xFF)));
		
		int address = systemDebugger.getRegisterValue(register);
		// Only displaced addresses are wrapped to 16 bits, so 0xFFF0 plus 0x20 becomes 0x0010.
		// Without a displacement the register value is returned as read.
		if (instruction.hasDisplacement()) {
			address += instruction.getDisplacement();
			return (address & 0xFFFF);
		}
		
		return address;
	}
	
	Z80Instruction getInstruction(int row) {
		SourceLine line = getSourceLine(row);
		if (line == null)
			return null;
		return line.getInstruction();
	}
	
	Z80Instruction getCurrentInstruction() {
		return getInstruction(systemDebugger.getAddress());
	}
	
	int getCyclesPerSecond() {
		return systemDebugger.getCyclesPerSecond();
	}
	
	int getExecutedCycles() {
		return systemDebugger.getExecutedCycles();
	}
	
	int getExecutedInstructions() {
		return systemDebugger.getExecutedInstructions();
	}
	
	int getExecutedScanlines() {
		return systemDebugger.getExecutedScanlines();
	}

	Color getCoverageColor(int row) {
		if (!systemDebugger.hasCoverageData())
			return null;
		
		SourceLine line = (SourceLine)table.getValueAt(row, 1);
		// Rows with an address use that address. Otherwise the row's RAM address is used, with the
		// flag set to true, and that address may be negative.
		if (line.getAddress() >= 0)
			return getCoverageColor(line.getAddress(), false);
		
		return getCoverageColor(getRamAddressAtRow(row), true);
	}
}
