package platform.debugger;

import assembler.SourceMap;

import common.Properties;

import melvovo.DebugFile;
import melvovo.WarningHandler;

import disassembler.Symbols;
import disassembler.Symbols.Symbol;
import disassembler.Z80Disassembler;

import expressions.ConcatenatedExpression;
import expressions.Expression;
import expressions.FunctionProvider;
import expressions.ParseException;
import expressions.UnknownVariableException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.LongBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import platform.DebuggableSystemDecorator;
import platform.Emulicious;

import system.DebuggableSystem;
import system.SystemEventListener;

import util.io.IOUtilities;
import util.map.Map;
import util.queue.CyclicIntStack;

public class SystemDebugger extends DebuggableSystemDecorator implements SystemEventListener {

	private static final Breakpoint NULL_BREAKPOINT = createNullBreakpoint();
	
	private volatile boolean suspended;
	
	private boolean stepping;
	private Breakpoint breakpointHit;
	private String breakpointMessage;
	private int executedCycles;
	private int executedInstructions;
	private int executedScanlines;
	private int address;
	private final boolean[] errorBreakpointEnabled;
	private final boolean[] errorBreakpointSuspend;
	private final String[] errorBreakpointCondition;
	private final String[] errorBreakpointMessage;

	private long[] coverage;
	private long maxCoverage;
	private long sumCoverage;
	private int numCoverage;

	private BitSet coverageExclude; // Excluded bytes from coverage

	private long[] ramCoverage;
	private long maxRamCoverage;
	private long sumRamCoverage;
	private int numRamCoverage;
	private BitSet ramCoverageExclude;
	private boolean recordCoverage;

	private CyclicIntStack trace = new CyclicIntStack(4);

	private List<Breakpoint> breakpoints = new ArrayList<>();
	private java.util.Map<String, Map<Breakpoint[]>> memoryLocationBreakpoints;
	private HashMap<Breakpoint, Expression> breakpointConditions = new HashMap<>();
	private HashMap<Breakpoint, Expression> breakpointMessages = new HashMap<>();
	
	private List<Symbol> symbols;
	private Map<List<Symbol>> symbolsByAddress;
	private Map<List<Symbol>> ramSymbols;

	private DebugFile debugFile;
	private DebugFileInterpreter debugFileInterpreter;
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
	
	public boolean isStepping() {
		// Stepping only counts while a valid address is set and the CPU is not halted.
		if (stepping && address >= 0 && !isHalted()) {
			return true;
		}
		
		return false;
	}

	private static boolean isSourceMapped(int address) {
		SourceMap sourceMap = Z80Disassembler.getSourceMap();
		if (sourceMap != null && sourceMap.getFileROM(address) != null) {
			return true;
		}
		return false;
	}

	private void clearTrace() {
		// Every trace slot is filled with -2 so empty entries can be told apart from real
		// addresses, which are never negative.
		trace.fill(-2);
	}
	
	private void updateTrace() {
		trace.add(getAddress());
	}
	
	public CyclicIntStack getTrace() {
		return trace;
	}

	/**
	 * Error breakpoints share a single placeholder breakpoint, which is how the hit is told apart
	 * and reported as an exception rather than a breakpoint.
	 */
	private void setErrorBreakpointHit(String message, Expression messageExpression, boolean suspend) {
		setBreakpointHit(NULL_BREAKPOINT, message, messageExpression, suspend);
	}

	private void setBreakpointHit(Breakpoint breakpoint, String message, boolean suspend) {
		setBreakpointHit(breakpoint, message, null, suspend);
	}
	
	/**
	 * With an action set, the action runs instead of suspending; the hit is only recorded and
	 * reported if the action itself left the system suspended. Otherwise the message expression is
	 * evaluated, with a parsed form cached per breakpoint.
	 */
	private void setBreakpointHit(Breakpoint breakpoint, String message, Expression messageExpression, boolean suspend) {
		Breakpoint.Action action = breakpoint.getAction();
		if (action != null) {
			action.performAction();
			if (suspended) {
				breakpointHit = breakpoint;
				addDebugEvent(breakpoint == NULL_BREAKPOINT ? DebuggableSystem.DebugEvent.EXCEPTION : DebuggableSystem.DebugEvent.BREAKPOINT, message);
				fireBreakpointHit(this.getPrevPC(), message);
			}
			return;
		}

		Expression expr = messageExpression != null ? messageExpression : breakpointMessages.get(breakpoint);
		// An explicit message expression, as for error breakpoints, takes precedence over the
		// breakpoint's own message text.
		if (expr == null && !breakpoint.getMessage().isEmpty()) {
			try {
				expr = new ConcatenatedExpression(breakpoint.getMessage(), tokenizer).optimize(getVariables(), functions);
				breakpointMessages.put(breakpoint, expr);
			} catch (ParseException e) {
				breakpointMessage = e.getMessage();
				breakpointConditions.remove(breakpoint);
			} catch (UnknownVariableException e) {
				breakpointMessage = e.getMessage();
				breakpointConditions.remove(breakpoint);
			}
		}
		if (expr != null) {
			message = expr.getValueString(getVariables(), functions);
		}
		
		if (suspend) {
			breakpointHit = breakpoint;
			// Messages are chained with " - " while the text stays under 100 characters; past that
			// it restarts with the new message, keeping it short.
			if (breakpointMessage != null && breakpointMessage.length() < 100) {
				breakpointMessage += " - " + message;
			} else {
				breakpointMessage = message;
			}
			suspend();
		}

		addDebugEvent(breakpoint == NULL_BREAKPOINT ? DebuggableSystem.DebugEvent.EXCEPTION : DebuggableSystem.DebugEvent.BREAKPOINT, message);
		fireBreakpointHit(getPrevPC(), message);
	}
	
	public Breakpoint getBreakpointHit() {
		return breakpointHit;
	}
	
	public boolean isBreakpointHit() {
		if (breakpointHit != null) {
			return true;
		}
		
		return false;
	}
	
	public void setBreakpointMessage(String breakpointMessage) {
		this.breakpointMessage = breakpointMessage;
	}
	
	public String getBreakpointMessage() {
		return breakpointMessage;
	}
	
	public int getExecutedCycles() {
		return executedCycles;
	}
	
	public int getExecutedInstructions() {
		return executedInstructions;
	}

	public int getExecutedScanlines() {
		return executedScanlines;
	}

	public Map<List<Symbol>> getSymbols() {
		return symbolsByAddress;
	}
	
	public Map<List<Symbol>> getRamSymbols() {
		return ramSymbols;
	}

	public Map<List<Symbol>> loadSymbols(File file) {
		symbols = Symbols.loadSymbols(file);
		symbolsByAddress = Symbols.getSymbolsByAddress(symbols, 
				ramSymbols = new util.map.HashMap<List<Symbol>>(), this);
		return symbolsByAddress;
	}
	
	public DebugFile loadDebugFile(File file, String warnings, WarningHandler warningHandler) throws IOException {
		if (debugFileInterpreter != null) {
			debugFileInterpreter.dispose();
		}

		// Names known to the debug file
		List<String> constants = new ArrayList<>();
		constants.add("va");

		String[] regNames = getRegisterNames();
		for (int i = 0; i < regNames.length; i++) {
			String reg = regNames[i].toLowerCase();
			constants.add(reg);
			// Each register contributes its full name plus its first character and the rest, so a
			// register pair also names its halves.
			constants.add(reg.substring(0, 1));
			constants.add(reg.substring(1));
		}

		String[] flagNames = getFlagNames();
		for (int i = 0; i < flagNames.length; i++) {
			String flag = flagNames[i].toLowerCase();
			// A flag named like "x/y" yields two names, one per letter, each with "f" appended.
			if (flag.length() == 3 && flag.charAt(1) == '/') {
				constants.add(flag.substring(0, 1) + "f");
				constants.add(flag.substring(2) + "f");
			} else {
				constants.add(flag + "f");
			}
		}
		constants.add("bank0");
		constants.add("bank1");
		constants.add("bank2");
		constants.add("bank3");
		constants.add("bankS");

		constants.add("address");
		constants.add("sram");
		constants.add("vaddress");
		constants.add("scanline");

		constants.add("ime");
		constants.add("ie");

		debugFile = DebugFile.from(file, symbols, constants, warnings, warningHandler);
		debugFileInterpreter = new DebugFileInterpreter(this, debugFile);
		return debugFile;
	}
	
	public Set<File> getDebugfileIncludedFiles() {
		if (debugFile != null) {
			return debugFile.getIncludedFiles();
		} else {
			return Collections.emptySet();
		}
	}
	
	/**
	 * An address without a symbol of its own is shown as the previous address's symbol plus one,
	 * which covers the second byte of a two-byte label. Further offsets yield null.
	 */
	public String getSymbol(int address) {
		if (isRAMaddress(address)) {
			Symbol s = Symbols.findRAMSymbol(address, symbolsByAddress);
			if (s == null) {
				Symbol before = Symbols.findRAMSymbol(address - 1, symbolsByAddress);
				if (before != null) {
					return before.getLabel() + " + 1";
				}
			}
			return s != null ? s.getLabel() : null;
		} else {
			Symbol s = Symbols.findSymbol(address, symbolsByAddress);
			if (s == null) {
				Symbol before = Symbols.findSymbol(address - 1, symbolsByAddress);
				if (before != null) {
					return before.getLabel() + " + 1";
				}
			}
			return s != null ? s.getLabel() : null;
		}
	}

	public void loadCoverage(File file) {
		try {
			BufferedInputStream in = new BufferedInputStream(new FileInputStream(file));
			byte[] bytes = new byte["EMULICIOUSCVG".length()];
			in.read(bytes);
			// The file starts with a plain signature and a version byte; only the rest is
			// gzip-compressed, so they are read before the GZIP stream is opened.
			if (!"EMULICIOUSCVG".equals(new String(bytes))) {
				in.close();
				throw new UnsupportedOperationException("Invalid signature!");
			}
			int version = in.read();
			// Only format version 1 is accepted; any other byte, including -1 at end of file, is
			// refused.
			if (version < 1 || version > 1) {
				in.close();
				throw new UnsupportedOperationException("Invalid version number!");
			}
			GZIPInputStream gzip = new GZIPInputStream(in);
			byte[] data = IOUtilities.toByteArray(gzip);
			gzip.close();

			// Reset coverage data while keeping the recording state
			boolean oldRecord = recordCoverage;
			setRecordCoverage(false);
			clearCoverageData();
			setRecordCoverage(true);
			setRecordCoverage(oldRecord);

			ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
			int len = buffer.getInt();
			// A file from a different ROM size is rejected only after the current coverage has
			// already been cleared.
			if (len != coverage.length) {
				throw new UnsupportedOperationException("Invalid size!");
			}
			numCoverage = buffer.getInt();
			sumCoverage = buffer.getLong();
			maxCoverage = buffer.getLong();
			numRamCoverage = buffer.getInt();
			sumRamCoverage = buffer.getLong();
			maxRamCoverage = buffer.getLong();
			
			// The exclude bitmaps are stored at BitSet.size() / 8 bytes, the same length
			// saveCoverage writes, so the file only loads when both BitSets have the same capacity
			// as when it was saved.
			byte[] excluded = new byte[coverageExclude.size() / 8];
			buffer.get(excluded); // Read coverageExclude
			coverageExclude.clear();
			for (int i1 = 0; i1 < excluded.length; i1++) {
				for (int i2 = 0; i2 < 8; i2++) {
					// Bit order within each byte is reversed: bit i2 of a byte maps to index i1*8
					// + (7 - i2), so bit 7 of byte 0 is entry 0 and bit 0 is entry 7. This must
					// mirror the packing in saveCoverage.
					int index = (i1 * 8) + (i2 ^ 7);
					boolean value = (excluded[i1] & (1 << i2)) != 0;
					coverageExclude.set(index, value);
				}
			}

			buffer.get(excluded); // Read ramCoverageExclude
			ramCoverageExclude.clear();
			for (int i1 = 0; i1 < excluded.length; i1++) {
				for (int i2 = 0; i2 < 8; i2++) {
					int index = (i1 * 8) + (i2 ^ 7);
					boolean value = (excluded[i1] & (1 << i2)) != 0;
					ramCoverageExclude.set(index, value);
				}
			}
	
			LongBuffer longBuffer = buffer.asLongBuffer();
			longBuffer.get(coverage);
			longBuffer.get(ramCoverage);
		} catch (FileNotFoundException e) {
			// Ignore
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void saveCoverage(File file) {
		// Without any recorded coverage nothing is written and an existing file is deleted, so a
		// stale file never outlives a reset.
		if (numCoverage > 0) {
			try {
				BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(file));
				out.write("EMULICIOUSCVG".getBytes());
				out.write(1);
				GZIPOutputStream gzip = new GZIPOutputStream(out);
				// Sized for the counter arrays alone; the header written first fits because it is
				// far smaller and is overwritten before the second write.
				ByteBuffer buffer = ByteBuffer.allocate(8 * (coverage.length + ramCoverage.length)).order(ByteOrder.LITTLE_ENDIAN);
				buffer.putInt(coverage.length);
				buffer.putInt(numCoverage);
				buffer.putLong(sumCoverage);
				buffer.putLong(maxCoverage);
				buffer.putInt(numRamCoverage);
				buffer.putLong(sumRamCoverage);
				buffer.putLong(maxRamCoverage);
				gzip.write(buffer.array(), 0, buffer.position());
				// Rewinding only resets the position, so the header bytes stay in the array. The
				// long view below starts at position 0 and overwrites them with counter data
				// before the whole array is written.
				buffer.rewind();
	
				byte[] excluded = new byte[coverageExclude.size() / 8];
				for (int i = 0; i < coverageExclude.size(); i++) {
					if (coverageExclude.get(i)) {
						// Entry i goes into byte i/8 at bit 7 - (i%8), so entry 0 is the high bit
						// of byte 0 and entry 9 is bit 6 of byte 1. loadCoverage undoes this by
						// the same XOR with 7.
						excluded[i / 8] |= (1 << (((i & 7) ^ 7)));
					}
				}
				gzip.write(excluded);
				Arrays.fill(excluded, (byte)0);
				for (int i = 0; i < ramCoverageExclude.size(); i++) {
					if (ramCoverageExclude.get(i)) {
						excluded[i / 8] |= (1 << (((i & 7) ^ 7)));
					}
				}
				gzip.write(excluded);
	
				LongBuffer longBuffer = buffer.asLongBuffer();
				longBuffer.put(coverage);
				longBuffer.put(ramCoverage);
				gzip.write(buffer.array());
				gzip.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			file.delete();
		}
	}
	
	/**
	 * Breakpoints that could not be resolved before are retried; a rebuilt one takes over the old
	 * one's list position so the saved order is kept.
	 */
	public void recreateInvalidBreakpoints() {
		for (int i = 0; i < breakpoints.size(); i++) {
			Breakpoint breakpoint = breakpoints.get(i);
			if (breakpoint instanceof InvalidBreakpoint) {
				InvalidBreakpoint ibp = (InvalidBreakpoint)breakpoint;
				Breakpoint bp = ibp.recreate(breakpointAddressEvaluator);
				if (bp != breakpoint) {
					String location = (String) ibp.getAttributes().get("location");
					removeBreakpoint(ibp, true);
					if ("port".equals(location)) {
						addPortBreakpoint(i, bp);
					} else if ("ram".equals(location)) {
						addRAMbreakpoint(i, bp);
					} else if ("vram".equals(location)) {
						addVRAMbreakpoint(i, bp);
					} else if ("sram".equals(location)) {
						addSRAMbreakpoint(i, bp);
					} else if (location == null || "rom".equals(location)) {
						addROMbreakpoint(i, bp);
					} else {
						addMemoryLocationBreakpoint(location, i, bp);
					}
				}
			}
		}	
	}

	/**
	 * Error breakpoint settings come from the global properties, keyed by system class name and
	 * error code; suspend defaults to true when unset.
	 */
	public void loadBreakpoints(File f) {
		Properties properties = Emulicious.getProperties();
		String system = getDecoratedSystem().getClass().getSimpleName();
		int[] errorCodes = getErrorCodes();
		for (int i = 0; i < errorBreakpointEnabled.length; i++) {
			int errorCode = errorCodes[i];
			errorBreakpointEnabled[i] = Boolean.parseBoolean(properties.getProperty(system + "ErrorBreakpointEnabled" + errorCode));
			errorBreakpointSuspend[i] = Boolean.parseBoolean(properties.getProperty(system + "ErrorBreakpointSuspend" + errorCode, "true"));
			errorBreakpointCondition[i] = properties.getProperty(system + "ErrorBreakpointCondition" + errorCode);
			errorBreakpointMessage[i] = properties.getProperty(system + "ErrorBreakpointMessage" + errorCode);
		}

		clearBreakpoints();
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(f)));
			String s = br.readLine();
			while (s != null) {
				try {
					java.util.Map<String, String> attributes = Breakpoint.parseAttributes(s);
					Breakpoint breakpoint = Breakpoint.create(attributes, breakpointAddressEvaluator);
					// Unresolvable breakpoints are kept as is so they are saved again and can be
					// recreated later.
					if (breakpoint instanceof InvalidBreakpoint) {
						breakpoints.add(breakpoint);
					} else if (breakpoint != null) {
						String location = attributes.get("location");
						if ("port".equals(location)) {
							addPortBreakpoint(breakpoint);
						} else if ("ram".equals(location)) {
							addRAMbreakpoint(breakpoint);
						} else if ("vram".equals(location)) {
							addVRAMbreakpoint(breakpoint);
						} else if ("sram".equals(location)) {
							addSRAMbreakpoint(breakpoint);
						} else if (location == null || "rom".equals(location)) {
							// A missing location means ROM, so files without a location attribute
							// keep working.
							addROMbreakpoint(breakpoint);
						} else {
							addMemoryLocationBreakpoint(location, breakpoint);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				s = br.readLine();
			}
			br.close();
		} catch (FileNotFoundException e) {
			// Ignore
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void saveBreakpoints(File f) {
		Properties properties = Emulicious.getProperties();
		String system = getDecoratedSystem().getClass().getSimpleName();
		int[] errorCodes = getErrorCodes();
		for (int i = 0; i < errorBreakpointEnabled.length; i++) {
			int errorCode = errorCodes[i];
			String label = Emulicious.getErrorBreakpointLabel(getDecoratedSystem(), i);
			if (label != null) {
				properties.setProperty(system + "ErrorBreakpointEnabled" + errorCode, Boolean.toString(errorBreakpointEnabled[i]));
				properties.setProperty(system + "ErrorBreakpointSuspend" + errorCode, Boolean.toString(errorBreakpointSuspend[i]));
				properties.setProperty(system + "ErrorBreakpointCondition" + errorCode, getErrorBreakpointCondition(i));
				properties.setProperty(system + "ErrorBreakpointMessage" + errorCode, getErrorBreakpointMessage(i));
			}
		}
		
		Collection<Breakpoint> bps = getBreakpoints();
		if (!bps.isEmpty()) {
			try {
				PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(f)));
				for (Breakpoint b : bps) {
					try {
						// Only watchpoints get a location attribute; other breakpoints are
						// reloaded as ROM breakpoints.
						out.println(b + (b instanceof Watchpoint ? " location=" + locationToString(b) : ""));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				out.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			f.delete();
		}
	}
	
	/**
	 * Locations are checked in a fixed order; a breakpoint found in none of them is an error
	 * rather than being saved without a location.
	 */
	public final String locationToString(Breakpoint breakpoint) {
		if (breakpoint == null || breakpoint instanceof InvalidBreakpoint) {
			return "";
		}
		
		if (isPortBreakpoint(breakpoint)) {
			return "port";
		}
		
		if (isROMbreakpoint(breakpoint)) {
			return "rom";
		}
		
		if (isRAMbreakpoint(breakpoint)) {
			return "ram";
		}
		
		if (isVRAMbreakpoint(breakpoint)) {
			return "vram";
		}
		
		if (isSRAMbreakpoint(breakpoint)) {
			return "sram";
		}
		
		for (String location : memoryLocationBreakpoints.keySet()) {
			if (isMemoryLocationBreakpoint(location, breakpoint)) {
				return location;
			}
		}
		
		throw new IllegalArgumentException("Location of breakpoint is unknown: " + breakpoint);
	}

	@Override
	public void memoryChanged(int address) {
		fireMemoryChanged(address);
	}
}
