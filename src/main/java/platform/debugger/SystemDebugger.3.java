package platform.debugger;
import disassembler.Z80Disassembler;
import expressions.Expression;
import expressions.ParseException;
import expressions.UnknownVariableException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import platform.DebuggableSystemDecorator;
import platform.LabelProvider;
import system.SystemEventListener;
import util.map.Map;

/**
 * Breakpoint and watchpoint management of {@code SystemDebugger}.
 */
public class SystemDebugger extends DebuggableSystemDecorator implements SystemEventListener {

	private static final Breakpoint[] NO_BREAKPOINTS = new Breakpoint[0];

	private int address;

	private List<Breakpoint> breakpoints = new ArrayList<>();

	private Map<Breakpoint[]> romBreakpoints;
	private Map<Breakpoint[]> ramBreakpoints;
	private Map<Breakpoint[]> sramBreakpoints;
	private Map<Breakpoint[]> vramBreakpoints;
	private Map<Breakpoint[]> portBreakpoints;
	private java.util.Map<String, Map<Breakpoint[]>> memoryLocationBreakpoints;

	private HashMap<Breakpoint, Expression> breakpointConditions = new HashMap<>();
	private HashMap<Breakpoint, Expression> breakpointMessages = new HashMap<>();

	private LabelProvider labelProvider;
	private LabelProvider labelProviderRAM;
	private LabelProvider labelProviderSRAM;

	/**
	 * Adds a ROM breakpoint for the given address range. Long ranges or ranges that
	 * do not start and end in code are added as watchpoints.<br>
	 * If the breakpoint is invalid it will be returned nevertheless to show
	 * the user the error and to allow him to correct the breakpoint expression.
	 * 
	 * @param index insert index or -1
	 * @param address ROM address
	 * @param length number of addresses to breakpoint (>=1, 0x1000+ means
	 *        watchpoint)
	 * @return added (or invalid) breakpoint
	 */
	public Breakpoint addROMbreakpoint(int index, int address, int length) {
		String[] expressions = toBreakpointExpressions(address,
				Math.min(getROMsize() - 1, address + length - 1), labelProvider);
		try {
			// A range of 0x1000 or more addresses, or one whose first or last address is not
			// marked as code, becomes a watchpoint. Otherwise it becomes an execution breakpoint.
			// The code test looks at the unclamped end address, while the expressions use the end
			// clamped to the ROM size.
			if (length >= 0x1000 || !Z80Disassembler.isCode(address) || !Z80Disassembler.isCode(address + length - 1)) {
				// long range or data in ROM: watchpoint
				return addROMbreakpoint(index, new Watchpoint(expressions[0], expressions[1], breakpointAddressEvaluator));
			}
			return addROMbreakpoint(index,
					new Breakpoint(expressions[0], expressions[1], breakpointAddressEvaluator));
		} catch (Exception e) {
			InvalidBreakpoint breakpoint = InvalidBreakpoint.create(
					expressions[0], expressions[1], e);
			if (index >= 0) {
				breakpoints.add(index, breakpoint);
			} else {
				breakpoints.add(breakpoint);
			}
			fireBreakpointAdded(breakpoint);
			return breakpoint;
		}
	}

	/**
	 * Adds the given ROM breakpoint.
	 * 
	 * @param breakpoint breakpoint to add
	 * @return added breakpoint
	 */
	public Breakpoint addROMbreakpoint(Breakpoint breakpoint) {
		return addROMbreakpoint(-1, breakpoint);
	}

	/**
	 * Adds the given ROM breakpoint.
	 * 
	 * @param index insert index or -1
	 * @param breakpoint breakpoint to add
	 * @return added breakpoint
	 */
	public Breakpoint addROMbreakpoint(int index, Breakpoint breakpoint) {
		// This throws IllegalArgumentException when the breakpoint is out of range or reversed,
		// which the range-based callers catch and turn into an InvalidBreakpoint.
		ensureValidBreakpoint(breakpoint, getROMsize());
		return addBreakpoint(index, romBreakpoints, breakpoint);
	}

	/**
	 * Adds a watchpoint for the given address range in CPU memory.<br>
	 * If the watchpoint expression is defective the {@code InvalidBreakpoint} whose
	 * creation caused the exception will be returned nevertheless to show the user
	 * the error and to allow him to correct the breakpoint expression.
	 * 
	 * @param index insert index or -1
	 * @param addressExpression start address expression or empty
	 * @param endExpression end expression or empty
	 * @return added (or invalid) breakpoint
	 */
	public Breakpoint addWatchpoint(int index, String addressExpression, String endExpression) {
		try {
			return addMemoryLocationBreakpoint("cpu", index, new Watchpoint(
					addressExpression, endExpression, breakpointAddressEvaluator));
		} catch (Exception e) {
			InvalidBreakpoint breakpoint = InvalidBreakpoint.create(addressExpression, endExpression, e);
			if (index >= 0) {
				breakpoints.add(index, breakpoint);
			} else {
				breakpoints.add(breakpoint);
			}
			fireBreakpointAdded(breakpoint);
			return breakpoint;
		}
	}

	/**
	 * Adds a RAM watchpoint for the given address range.
	 * 
	 * @param address RAM address
	 * @param length number of addresses to watch
	 * @return added (or invalid) breakpoint
	 */
	public Breakpoint addRAMbreakpoint(int address, int length) {
		return addRAMbreakpoint(-1, address, length);
	}

	/**
	 * Adds a RAM watchpoint for the given address range.
	 * 
	 * @param index insert index or -1
	 * @param address RAM address
	 * @param length number of addresses to watch
	 * @return added (or invalid) breakpoint
	 */
	public Breakpoint addRAMbreakpoint(int index, int address, int length) {
		String[] expressions = toBreakpointExpressions(address, Math.min(getMemoryLength() - 1,
				address + length - 1), labelProviderRAM);
		try {
			return addRAMbreakpoint(index, new Watchpoint(expressions[0], expressions[1], breakpointAddressEvaluator));
		} catch (Exception e) {
			InvalidBreakpoint breakpoint = InvalidBreakpoint.create(
					expressions[0], expressions[1], e);
			if (index >= 0) {
				breakpoints.add(index, breakpoint);
			} else {
				breakpoints.add(breakpoint);
			}
			fireBreakpointAdded(breakpoint);
			return breakpoint;
		}
	}

	/**
	 * Adds the given RAM breakpoint.
	 * 
	 * @param breakpoint breakpoint to add
	 * @return added breakpoint
	 */
	private Breakpoint addRAMbreakpoint(Breakpoint breakpoint) {
		return addRAMbreakpoint(-1, breakpoint);
	}

	/**
	 * Adds the given RAM breakpoint.
	 * 
	 * @param index insert index or -1
	 * @param breakpoint breakpoint to add
	 * @return added breakpoint
	 */
	private Breakpoint addRAMbreakpoint(int index, Breakpoint breakpoint) {
		ensureValidBreakpoint(breakpoint, getRAMlength());
		return addBreakpoint(index, ramBreakpoints, breakpoint);
	}

	/**
	 * Adds a VRAM watchpoint for the given address range.
	 * 
	 * @param address VRAM address
	 * @param length number of addresses to watch
	 * @return added (or invalid) breakpoint
	 */
	public Breakpoint addVRAMbreakpoint(int address, int length) {
		return addVRAMbreakpoint(-1, address, length);
	}

	/**
	 * Adds a VRAM watchpoint for the given address range.
	 * 
	 * @param index insert index or -1
	 * @param address VRAM address
	 * @param length number of addresses to watch
	 * @return added (or invalid) breakpoint
	 */
	public Breakpoint addVRAMbreakpoint(int index, int address, int length) {
		String[] expressions = toBreakpointExpressions(address,
				Math.min(getVRAM().length - 1, address + length - 1), null);
		try {
			return addVRAMbreakpoint(index, new Watchpoint(expressions[0], expressions[1], breakpointAddressEvaluator));
		} catch (Exception e) {
			InvalidBreakpoint breakpoint = InvalidBreakpoint.create(
					expressions[0], expressions[1], e);
			if (index >= 0) {
				breakpoints.add(index, breakpoint);
			} else {
				breakpoints.add(breakpoint);
			}
			fireBreakpointAdded(breakpoint);
			return breakpoint;
		}
	}

	/**
	 * Adds the given VRAM breakpoint.
	 * 
	 * @param breakpoint breakpoint to add
	 * @return added breakpoint
	 */
	private Breakpoint addVRAMbreakpoint(Breakpoint breakpoint) {
		return addVRAMbreakpoint(-1, breakpoint);
	}

	/**
	 * Adds the given VRAM breakpoint.
	 * 
	 * @param index insert index or -1
	 * @param breakpoint breakpoint to add
	 * @return added breakpoint
	 */
	private Breakpoint addVRAMbreakpoint(int index, Breakpoint breakpoint) {
		ensureValidBreakpoint(breakpoint, getVRAM().length);
		return addBreakpoint(index, vramBreakpoints, breakpoint);
	}

	/**
	 * Adds a SRAM watchpoint for the given address range.
	 *
	 * @param address SRAM address
	 * @param length number of addresses to watch
	 * @return added (or invalid) breakpoint
	 */
	public Breakpoint addSRAMbreakpoint(int address, int length) {
		return addSRAMbreakpoint(-1, address, length);
	}

	/**
	 * Adds a SRAM watchpoint for the given address range.
	 *
	 * @param index insert index or -1
	 * @param address SRAM address
	 * @param length number of addresses to watch
	 * @return added (or invalid) breakpoint
	 */
	public Breakpoint addSRAMbreakpoint(int index, int address, int length) {
		String[] expressions = toBreakpointExpressions(address,
				Math.min(getSRAM().length - 1, address + length - 1), labelProviderSRAM);
		try {
			return addSRAMbreakpoint(index, new Watchpoint(expressions[0], expressions[1], breakpointAddressEvaluator));
		} catch (Exception e) {
			InvalidBreakpoint breakpoint = InvalidBreakpoint.create(
					expressions[0], expressions[1], e);
			if (index >= 0) {
				breakpoints.add(index, breakpoint);
			} else {
				breakpoints.add(breakpoint);
			}
			fireBreakpointAdded(breakpoint);
			return breakpoint;
		}
	}

	/**
	 * Adds the given SRAM breakpoint.
	 *
	 * @param breakpoint breakpoint to add
	 * @return added breakpoint
	 */
	private Breakpoint addSRAMbreakpoint(Breakpoint breakpoint) {
		return addSRAMbreakpoint(-1, breakpoint);
	}

	/**
	 * Adds the given SRAM breakpoint.
	 *
	 * @param index insert index or -1
	 * @param breakpoint breakpoint to add
	 * @return added breakpoint
	 */
	private Breakpoint addSRAMbreakpoint(int index, Breakpoint breakpoint) {
		// The SRAM limit used here is the CPU memory length, while addSRAMbreakpoint(int, int,
		// int) clamps the range to the SRAM array length.
		ensureValidBreakpoint(breakpoint, getMemoryLength());
		return addBreakpoint(index, sramBreakpoints, breakpoint);
	}

	/**
	 * Adds an I/O port watchpoint for the given port range.
	 * 
	 * @param address port number
	 * @param length number of ports to watch
	 * @return added (or invalid) breakpoint
	 */
	public Breakpoint addPortBreakpoint(int address, int length) {
		return addPortBreakpoint(-1, address, length);
	}

	/**
	 * Adds an I/O port watchpoint for the given port range.
	 * 
	 * @param index insert index or -1
	 * @param address port number
	 * @param length number of ports to watch
	 * @return added (or invalid) breakpoint
	 */
	public Breakpoint addPortBreakpoint(int index, int address, int length) {
		String[] expressions = toBreakpointExpressions(address,
				Math.min(getNumberOfPorts() - 1, address + length - 1), null);
		try {
			return addPortBreakpoint(index, new Watchpoint(expressions[0], expressions[1], breakpointAddressEvaluator));
		} catch (Exception e) {
			InvalidBreakpoint breakpoint = InvalidBreakpoint.create(
					expressions[0], expressions[1], e);
			if (index >= 0) {
				breakpoints.add(index, breakpoint);
			} else {
				breakpoints.add(breakpoint);
			}
			fireBreakpointAdded(breakpoint);
			return breakpoint;
		}
	}

	/**
	 * Adds the given port breakpoint.
	 * 
	 * @param breakpoint breakpoint to add
	 * @return added breakpoint
	 */
	public Breakpoint addPortBreakpoint(Breakpoint breakpoint) {
		return addPortBreakpoint(-1, breakpoint);
	}

	/**
	 * Adds the given port breakpoint.
	 * 
	 * @param index insert index or -1
	 * @param breakpoint breakpoint to add
	 * @return added breakpoint
	 */
	public Breakpoint addPortBreakpoint(int index, Breakpoint breakpoint) {
		ensureValidBreakpoint(breakpoint, getNumberOfPorts());
		return addBreakpoint(index, portBreakpoints, breakpoint);
	}

	/**
	 * Adds a watchpoint for the given address range of the given memory area.<br>
	 * If the breakpoint is invalid it will be returned nevertheless to show
	 * the user the error and to allow him to correct the breakpoint expression.
	 * 
	 * @param locationName name of a memory location
	 * @param address address in the memory location
	 * @param length number of addresses to watch
	 * @return added (or invalid) breakpoint
	 */
	public Breakpoint addMemoryLocationBreakpoint(String locationName, int address, int length) {
		return addMemoryLocationBreakpoint(locationName, -1, address, length);
	}

	/**
	 * Adds a watchpoint for the given address range of the given memory area.<br>
	 * If the breakpoint is invalid it will be returned nevertheless to show
	 * the user the error and to allow him to correct the breakpoint expression.
	 * 
	 * @param locationName name of a memory location
	 * @param index insert index or -1
	 * @param address address in the memory location
	 * @param length number of addresses to watch
	 * @return added (or invalid) breakpoint
	 */
	public Breakpoint addMemoryLocationBreakpoint(String locationName, int index, int address, int length) {
		// No clamp is applied here because the valid length depends on the location name and is
		// checked later, in the breakpoint-adding overload.
		String[] expressions = toBreakpointExpressions(address,
				address + length - 1, null);
		try {
			return addMemoryLocationBreakpoint(locationName, index, new Watchpoint(
					expressions[0], expressions[1], breakpointAddressEvaluator));
		} catch (Exception e) {
			InvalidBreakpoint breakpoint = InvalidBreakpoint.create(
					expressions[0], expressions[1], e);
			if (index >= 0) {
				breakpoints.add(index, breakpoint);
			} else {
				breakpoints.add(breakpoint);
			}
			fireBreakpointAdded(breakpoint);
			return breakpoint;
		}
	}

	/**
	 * Adds a watchpoint of the given location type.
	 * 
	 * @param locationType location type index in {@code getBreakpointLocationNames()} order
	 * @param index insert index or -1
	 * @param addressExpression start address expression
	 * @param endExpression end address expression or empty
	 * @param jumpTo jump address expression or empty
	 * @param message message expression or empty
	 * @param breakOnRead check for reading?
	 * @param breakOnWrite check for writing?
	 * @return added breakpoint
	 * @throws ParseException if the breakpoint expressions are invalid
	 * @throws UnknownVariableException if the breakpoint expressions contain an
	 *         unknown variable
	 */
	public Breakpoint addWatchpoint(int locationType, int index, String addressExpression, String endExpression,
			String jumpTo, String message, boolean breakOnRead, boolean breakOnWrite) 
					throws ParseException, UnknownVariableException {
		return addWatchpoint(locationType, index, new Watchpoint(addressExpression,
				!endExpression.isEmpty() ? endExpression : "-1", breakpointAddressEvaluator, true, true,
				breakOnRead, breakOnWrite, jumpTo, message));
	}

	/**
	 * @param locationType location type index in {@code getBreakpointLocationNames()} order
	 * @param index insert index or -1
	 * @param watchpoint watchpoint to add
	 * @return added breakpoint
	 */
	private Breakpoint addWatchpoint(int locationType, int index, Watchpoint watchpoint) {
		// The case numbers must match the name order in getBreakpointLocationNames. Extra memory
		// locations start at index 7.
		switch (locationType) {
		case 0:
			return addMemoryLocationBreakpoint("cpu", index, watchpoint);
		case 1:
			return addROMbreakpoint(index, watchpoint);
		case 2:
			return addRAMbreakpoint(index, watchpoint);
		case 3:
			return addVRAMbreakpoint(index, watchpoint);
		case 4:
			return addSRAMbreakpoint(index, watchpoint);
		case 5:
			return addPortBreakpoint(index, watchpoint);
		case 6:
			return addMemoryLocationBreakpoint("palettes", index, watchpoint);
		default:
			return addMemoryLocationBreakpoint(getAdditionalMemoryLocationName(locationType - 7), index, watchpoint);
		}
	}

	/**
	 * @return names of the breakpoint locations in the location type order of
	 *         {@code addWatchpoint}.
	 */
	public String[] getBreakpointLocationNames() {
		// These seven fixed names must stay in the same order as the cases in addWatchpoint(int,
		// int, Watchpoint).
		String[] names = new String[7 + getNumberOfAdditionalMemoryLocations()];
		names[0] = "CPU";
		names[1] = "ROM";
		names[2] = "RAM";
		names[3] = "VRAM";
		names[4] = "SRAM";
		names[5] = "Ports";
		names[6] = "Palettes";
		for (int i = 7; i < names.length; i++)
			names[i] = getAdditionalMemoryLocationName(i - 7);
		return names;
	}

	/**
	 * @param address CPU address
	 * @return breakpoint location type index in {@code getBreakpointLocationNames()} order.
	 */
	public int indexOfBreakpointLocationAt(int address) {
		// A named extra location takes priority. After that, SRAM is tested before VRAM, RAM and
		// ROM, so an address that counts as more than one kind gets the earlier one. An address
		// that matches none of them falls back to CPU (0).
		String locationName = getAdditionalMemoryLocationAt(address);
		if (locationName != null) {
			// The name is upper-cased before an exact comparison, so it only matches extra
			// location names that are themselves stored in upper case.
			locationName = locationName.toUpperCase();
			for (int i = getNumberOfAdditionalMemoryLocations() - 1; i >= 0; i--)
				if (locationName.equals(getAdditionalMemoryLocationName(i))) return 7 + i;
		}
		if (isSRAMaddress(address)) return 4;
		if (isVRAMaddress(address)) return 3;
		if (isRAMaddress(address)) return 2;
		if (isROMaddress(address)) return 1;
		return 0;
	}

	/**
	 * Adds the given breakpoint to the given memory area.
	 * 
	 * @param locationName name of a memory location
	 * @param breakpoint breakpoint to add
	 * @return added breakpoint
	 */
	public Breakpoint addMemoryLocationBreakpoint(String locationName, Breakpoint breakpoint) {
		return addMemoryLocationBreakpoint(locationName, -1, breakpoint);
	}

	/**
	 * Adds the given breakpoint to the given memory area.
	 * 
	 * @param locationName name of a memory location
	 * @param index insert index or -1
	 * @param breakpoint breakpoint to add
	 * @return added breakpoint
	 */
	public Breakpoint addMemoryLocationBreakpoint(String locationName, int index, Breakpoint breakpoint) {
		// Map keys are lower case, so "CPU" and "cpu" share the same address map.
		locationName = locationName.toLowerCase();
		if ("palettes".equals(locationName)) {
			ensureValidBreakpoint(breakpoint, getNumberOfPaletteBytes());
		} else if ("cpu".equals(locationName)) {
			ensureValidBreakpoint(breakpoint, getMemoryLength());
		} else {
			boolean found = false;
			for (int i = 0; !found && i < getNumberOfAdditionalMemoryLocations(); i++)
				if (getAdditionalMemoryLocationName(i).equalsIgnoreCase(locationName)) {
					found = true;
					ensureValidBreakpoint(breakpoint, getAdditionalMemoryLocationLength(i));
				}
			// An unknown location name is checked against the CPU memory length, and it still gets
			// its own map under that name.
			if (!found)
				ensureValidBreakpoint(breakpoint, getMemoryLength());
		}

		Map<Breakpoint[]> breakpointMap = memoryLocationBreakpoints.get(locationName);
		if (breakpointMap == null) {
			// New maps return the shared empty array for addresses that have no entry, so lookups
			// never return null and the storing loop can copy the result directly.
			breakpointMap = new util.map.HashMap<>(NO_BREAKPOINTS);
			memoryLocationBreakpoints.put(locationName, breakpointMap);
		}
		return addBreakpoint(index, breakpointMap, breakpoint);
	}

	private void ensureValidBreakpoint(Breakpoint breakpoint, int locationLength) {
		// A null breakpoint passes without a check, and addBreakpoint then returns null for it.
		if (breakpoint != null) {
			int address;
			int end;
			// A virtual address keeps its offset in the low 16 bits and its segment above them.
			// Example: 0x30A000 gives offset 0xA000 in segment 0x30. The limits are checked on the
			// mapped value, the same value that addBreakpoint stores.
			if (breakpoint.isVirtualAddress()) {
				// low 16 bits: address, upper bits: segment
				address = mapAddress(breakpoint.getAddress() & 0xffff, breakpoint.getAddress() >> 16, true);
				end = mapAddress(breakpoint.getEnd() & 0xffff, breakpoint.getEnd() >> 16, true);
			} else { 
				address = breakpoint.getAddress();
				end = breakpoint.getEnd();
			}

			// Limits are exclusive. For a location of length 0x4000, addresses 0 to 0x3FFF pass
			// and 0x4000 fails. No lower bound is checked here, and the storing loop skips
			// negative addresses.
			if (address >= locationLength)
				throw new IllegalArgumentException(
						"Address must be less than $" + Integer.toHexString(locationLength));
			if (end >= locationLength)
				throw new IllegalArgumentException(
						"End address must be less than $" + Integer.toHexString(locationLength));
			if (end < address) throw new IllegalArgumentException("End address must be greater or equal to start address.");
		}
	}

	/**
	 * Adds the given breakpoint to the given breakpoint map.
	 * 
	 * @param index insert index or -1
	 * @param breakpointMap breakpoints by address
	 * @param breakpoint breakpoint to add
	 * @return added breakpoint or null if no breakpoint was given
	 */
	private Breakpoint addBreakpoint(int index, Map<Breakpoint[]> breakpointMap, Breakpoint breakpoint) {
		if (breakpoint == null) return null;
		// Virtual addresses are turned into a new breakpoint with real addresses before anything
		// is stored, so every map key is a mapped address. The original object is not the one
		// returned or added to the list.
		if (breakpoint.isVirtualAddress())
			breakpoint = breakpoint.newInstance(
					mapAddress(breakpoint.getAddress() & 0xffff, breakpoint.getAddress() >> 16, true),
					mapAddress(breakpoint.getEnd() & 0xffff, breakpoint.getEnd() >> 16, true));

		// The check uses the mapped start address, and it compares the map by identity, so only a
		// call that came in through the RAM, SRAM or VRAM map is redirected. A RAM breakpoint
		// whose start also counts as a RAM address is stored under the "cpu" location and not in
		// ramBreakpoints.
		if (((isRAMaddress(breakpoint.getAddress())) && breakpointMap == ramBreakpoints)
				|| ((isSRAMaddress(breakpoint.getAddress())) && breakpointMap == sramBreakpoints)
				|| ((isVRAMaddress(breakpoint.getAddress())) && breakpointMap == vramBreakpoints)) {
			// CPU-mapped RAM, SRAM and VRAM addresses are stored as CPU breakpoints
			return addMemoryLocationBreakpoint("cpu", index, breakpoint);
		}

		// append the breakpoint to every address of its range
		for (int add = breakpoint.getAddress(); add >= 0 && add <= breakpoint.getEnd(); add++) {
			Breakpoint[] breakpoints = breakpointMap.get(add);
			// A new array is built instead of changing the stored one, so an array handed out by
			// an earlier lookup keeps its contents. Example: two breakpoints on address 5 give an
			// array of length 2 at key 5.
			Breakpoint[] newBreakpoints = Arrays.copyOf(breakpoints, breakpoints.length + 1);
			newBreakpoints[newBreakpoints.length - 1] = breakpoint;
			breakpointMap.put(add, newBreakpoints);
		}
		if (index >= 0) {
			this.breakpoints.add(index, breakpoint);
		} else {
			this.breakpoints.add(breakpoint);
		}

		fireBreakpointAdded(breakpoint);

		return breakpoint;
	}

	/**
	 * Removes the ROM breakpoints found in the given range or adds a new one if
	 * there are none.
	 * 
	 * @param address breakpoint address, ignored if negative
	 * @param length number of addresses to breakpoint
	 */
	public void toggleROMbreakpoint(int address, int length) {
		if (address >= 0) {
			Breakpoint[] breakpoints = getROMbreakpoints(address);
			// The range is scanned only until the first address that has breakpoints. All
			// breakpoints found there are removed, including ones whose ranges extend past this
			// range, and then nothing new is added. A length of 1 or less checks only the start
			// address.
			for (int i = 1; i < length && breakpoints.length == 0; i++)
				breakpoints = getROMbreakpoints(address + i);
			if (breakpoints.length > 0) {
				removeBreakpoints(breakpoints);
			} else {
				addROMbreakpoint(address, length);
			}
		}
	}

	/**
	 * Removes the RAM breakpoints found in the given range or adds a new one if
	 * there are none.
	 * 
	 * @param address breakpoint address, ignored if negative
	 * @param length number of addresses to breakpoint
	 */
	public void toggleRAMbreakpoint(int address, int length) {
		if (address >= 0) {
			Breakpoint[] breakpoints = getRAMbreakpoints(address);
			for (int i = 1; i < length && breakpoints.length == 0; i++)
				breakpoints = getRAMbreakpoints(address + i);
			if (breakpoints.length > 0) {
				removeBreakpoints(breakpoints);
			} else {
				addRAMbreakpoint(address, length);
			}
		}
	}

	/**
	 * Removes the VRAM breakpoints found in the given range or adds a new one if
	 * there are none.
	 * 
	 * @param address breakpoint address, ignored if negative
	 * @param length number of addresses to breakpoint
	 */
	public void toggleVRAMbreakpoint(int address, int length) {
		if (address >= 0) {
			Breakpoint[] breakpoints = getVRAMbreakpoints(address);
			for (int i = 1; i < length && breakpoints.length == 0; i++)
				breakpoints = getVRAMbreakpoints(address + i);
			if (breakpoints.length > 0) {
				removeBreakpoints(breakpoints);
			} else {
				addVRAMbreakpoint(address, length);
			}
		}
	}

	/**
	 * Removes the SRAM breakpoints found in the given range or adds a new one if
	 * there are none.
	 * 
	 * @param address breakpoint address, ignored if negative
	 * @param length number of addresses to breakpoint
	 */
	public void toggleSRAMbreakpoint(int address, int length) {
		if (address >= 0) {
			Breakpoint[] breakpoints = getSRAMbreakpoints(address);
			for (int i = 1; i < length && breakpoints.length == 0; i++)
				breakpoints = getSRAMbreakpoints(address + i);
			if (breakpoints.length > 0) {
				removeBreakpoints(breakpoints);
			} else {
				addSRAMbreakpoint(address, length);
			}
		}
	}

	/**
	 * Removes the I/O port breakpoints found in the given range or adds a new one
	 * if there are none.
	 * 
	 * @param address breakpoint port address, ignored if negative
	 * @param length number of ports to breakpoint
	 */
	public void togglePortBreakpoint(int address, int length) {
		if (address >= 0) {
			Breakpoint[] breakpoints = getPortBreakpoints(address);
			for (int i = 1; i < length && breakpoints.length == 0; i++)
				breakpoints = getPortBreakpoints(address + i);
			if (breakpoints.length > 0) {
				removeBreakpoints(breakpoints);
			} else {
				addPortBreakpoint(address, length);
			}
		}
	}

	/**
	 * Removes the breakpoints found in the given range of the given memory area or
	 * adds a new one if there are none.
	 * 
	 * @param locationName name of a memory location
	 * @param address address in the memory location, ignored if negative
	 * @param length number of addresses to breakpoint
	 */
	public void toggleMemoryLocationBreakpoint(String locationName, int address, int length) {
		if (address >= 0) {
			Breakpoint[] breakpoints = getMemoryLocationBreakpoints(locationName, address);

			for (int i = 1; i < length && breakpoints.length == 0; i++)
				breakpoints = getMemoryLocationBreakpoints(locationName, address + i);

			if (breakpoints.length > 0) {
				removeBreakpoints(breakpoints);
			} else {
				addMemoryLocationBreakpoint(locationName, address, length);
			}
		}
	}

	/**
	 * Clears all breakpoints.
	 */
	public void clearBreakpoints() {
		// The list, every address map and the conditions and messages are all reset before
		// listeners are notified.
		breakpoints.clear();

		romBreakpoints.clear();
		ramBreakpoints.clear();
		sramBreakpoints.clear();
		vramBreakpoints.clear();
		portBreakpoints.clear();
		// This drops the per-location maps themselves. They are created again when a breakpoint is
		// next added to a location.
		memoryLocationBreakpoints.clear();

		breakpointConditions.clear();
		breakpointMessages.clear();

		fireBreakpointsCleared();
	}

	/**
	 * Removes the given breakpoints.
	 * 
	 * @param breakpoints array of breakpoints to remove
	 */
	public void removeBreakpoints(Breakpoint[] breakpoints) {
		// Listeners are not notified for each single removal here.
		for (Breakpoint breakpoint : breakpoints)
			removeBreakpoint(breakpoint, false);
	}

	public int removeBreakpoint(Breakpoint breakpoint, boolean notify) {
		// The index is looked up before the breakpoint is removed, so it is the position the
		// breakpoint had. It is -1 if the breakpoint was not in the list.
		int index = breakpoints.indexOf(breakpoint);
		// Invalid breakpoints are held only in the list, so no address map needs to be updated for
		// them.
		if (breakpoint instanceof InvalidBreakpoint) {
			breakpoints.remove(index);
			fireBreakpointRemoved(breakpoint, index, notify);
		} else if (isPortBreakpoint(breakpoint)) {
			removePortBreakpoint(breakpoint, notify);
		} else if (isROMbreakpoint(breakpoint)) {
			removeROMbreakpoint(breakpoint, notify);
		} else if (isRAMbreakpoint(breakpoint)) {
			removeRAMbreakpoint(breakpoint, notify);
		} else if (isVRAMbreakpoint(breakpoint)) {
			removeVRAMbreakpoint(breakpoint, notify);
		} else if (isSRAMbreakpoint(breakpoint)) {
			removeSRAMbreakpoint(breakpoint, notify);
		} else if (isMemoryLocationBreakpoint(breakpoint)) {
			removeMemoryLocationBreakpoint(breakpoint, notify);
		}
		// remove associated breakpoint condition
		breakpointConditions.remove(breakpoint);
		return index;
	}

	private void removeROMbreakpoint(Breakpoint breakpoint, boolean notify) {
		removeBreakpoint(romBreakpoints, breakpoint, notify);
	}

	private void removeRAMbreakpoint(Breakpoint breakpoint, boolean notify) {
		removeBreakpoint(ramBreakpoints, breakpoint, notify);
	}

	private void removeVRAMbreakpoint(Breakpoint breakpoint, boolean notify) {
		removeBreakpoint(vramBreakpoints, breakpoint, notify);
	}

	private void removeSRAMbreakpoint(Breakpoint breakpoint, boolean notify) {
		removeBreakpoint(sramBreakpoints, breakpoint, notify);
	}
}
