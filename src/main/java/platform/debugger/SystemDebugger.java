package platform.debugger;

import components.OutputListener;

import melvovo.DebugFile;

import disassembler.Symbols;
import expressions.Expression;
import expressions.FunctionProvider;
import expressions.ParseException;
import expressions.Tokenizer;
import expressions.UnknownVariableException;
import expressions.VariableProvider;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import platform.DebuggableSystemDecorator;
import platform.LabelProvider;
import platform.debugger.messages.MessageHandler;
import system.EmulatableSystem;
import system.SystemEventListener;
import util.map.Map;
import util.queue.CyclicIntStack;
import variables.Variables;

public class SystemDebugger extends DebuggableSystemDecorator implements SystemEventListener {
	
	// undo/redo event
	private static class Action {
		private final String name;
		private final EmulatableSystem.State state;
		
		public Action(String name, EmulatableSystem.State state) {
			if(name == null || name.isEmpty()) {
				throw new IllegalArgumentException("name must not be null or empty");
			}
			if(state == null) {
				throw new IllegalArgumentException("state must not be null");
			}
			this.name = name;
			this.state = state;
		}
		
		public String getName() {
			return name;
		}
		
		public EmulatableSystem.State getState() {
			return state;
		}
	}
	
	private static final String VARIABLE_NAME_BREAKPOINT_ADDRESS = "source";
	private static final String VARIABLE_NAME_BRANCH_DESTINATION = "destination";
	private static final String VARIABLE_NAME_BREAKPOINT_PORT = "port";
	private static final String VARIABLE_NAME_BREAKPOINT_OLDVALUE = "oldvalue";
	private static final String VARIABLE_NAME_BREAKPOINT_VALUE = "value";
	private static final String VARIABLE_NAME_BREAKPOINT_OPERATION = "op";
	
	/**
	 * Null if the empty breakpoint cannot be built; users must tolerate that.
	 */
	private final static Breakpoint NULL_BREAKPOINT = createNullBreakpoint();
	
	private static Breakpoint createNullBreakpoint() {
		Breakpoint bp;
		try {
			bp = new Breakpoint(null, null, null);
		} catch(ParseException err) {
			bp = null;
			err.printStackTrace();
		} catch(UnknownVariableException err) {
			bp = null;
			err.printStackTrace();
		}
		return bp;
	}
	
	private static final Breakpoint[] NO_BREAKPOINTS = new Breakpoint[0];
	
	private static final String COVERAGE_DATA_SIGNATURE = "EMULICIOUSCVG";
	private static final int COVERAGE_DATA_VERSION = 1;
	private static final int COVERAGE_DATA_MIN_VERSION = 1;
	
	private static final int WRITES_PER_SCANLINE = 5;
	private static final int READS_PER_SCANLINE = 5;
	
	/**
	 * At most this many actions are kept for undo.
	 */
	private static final int SIZE_UNDO_STACK = 30;
	
	public interface SystemListener {
		public void reset();
		public void changeOccurred();
		public void executingInstruction();
		public void instructionExecuted();
		public void memoryChanged(int address);
		public void stackReadOccurred(int address);
		public void stackWriteOccurred(int address, int data);
		public void interruptTaken(int address, int port);
		public void interruptExited(int port);
		public void frameFinished();
	}
	
	public interface BreakpointListener {
		public void breakpointHit(int brk, String msg);
		public void breakpointHitCleared();
		public void breakpointsCleared();
		public void breakpointAdded(Breakpoint bp);
		public void breakpointRemoved(Breakpoint bp, int brk, boolean future);
		public void breakpointChanged(Breakpoint bp);
	}
	
	public interface MessageReceiver {
		public void messageReceived(String message);
		public void alert(String message);
	}
	
	private final LinkedList<SystemListener> systemListenerList = new LinkedList<>();
	/**
	 * The array mirrors the list so listeners can be notified without iterating the list while it
	 * is modified.
	 */
	private SystemListener[] systemListeners = new SystemListener[0];
	
	private final LinkedList<BreakpointListener> breakpointListenerList = new LinkedList<>();
	private BreakpointListener[] breakpointListeners = new BreakpointListener[0];
	
	private final LinkedList<MessageReceiver> messageReceiverList = new LinkedList<>();
	private MessageReceiver[] messageReceivers = new MessageReceiver[0];
	
	private List<Breakpoint> breakpoints = new ArrayList<>();
	private Map<Breakpoint[]> romBreakpoints;
	private Map<Breakpoint[]> ramBreakpoints;
	private Map<Breakpoint[]> sramBreakpoints;
	private Map<Breakpoint[]> vramBreakpoints;
	private Map<Breakpoint[]> portBreakpoints;
	private java.util.Map<String, Map<Breakpoint[]>> memoryLocationBreakpoints;
	
	private final ExpressionEvaluator breakpointAddressEvaluator = new ExpressionEvaluator() {
		@Override
		public int evaluate(CharSequence sequence) throws UnknownVariableException, ParseException {
			// an address made only of hex digits is read as hexadecimal
			boolean hex = sequence.length() > 0;
			// An address made only of hex digits gets a "$" prefix, so "C000" and "10" both read
			// as hexadecimal (0xC000 and 0x10). Any other character, such as a "+" or a label,
			// sends the text unchanged to the expression parser. An empty sequence is not
			// prefixed.
			for(int i = sequence.length() - 1; hex && i >= 0; --i) {
				char ch = sequence.charAt(i);
				hex = (ch >= '0' && ch <= '9') || (ch >= 'A' && ch <= 'F') || (ch >= 'a' && ch <= 'f');
			}
			if(hex) {
				sequence = new StringBuilder("$").append(sequence).toString();
			}
			return new Expression(sequence, SystemDebugger.getTokenizer()).getValue(SystemDebugger.this.getVariables(), functions);
		}
	};
	
	/**
	 * Number literals: $ or 0x hexadecimal, decimal, % binary with optional "_" separators, and
	 * single-character literals with backslash escapes. Identifiers may contain dots, "?" and ":"
	 * and "@" followed by a word character.
	 */
	private static final Tokenizer tokenizer = new Tokenizer(
			"(?:\\$|0x|0X)\\p{XDigit}+|\\d+|%[01][0_1]*|'(?:\\\\.|[^'])'",
			"<=|>=|==|!=|<<|>>|&&|\\|\\||@@|:|[+\\-*/#%=<>&\\|\\^~!@&]",
			"(?:\\p{Alpha}|_|\\.|\\?|:)(?:\\w|\\.|\\?|@\\w)*",
			"[\\(\\)]");
	
	private HashMap<Breakpoint, Expression> breakpointConditions = new HashMap<>();
	private HashMap<Breakpoint, Expression> breakpointMessages = new HashMap<>();
	
	private List<Symbols.Symbol> symbols;
	private Map<List<Symbols.Symbol>> symbolsByAddress;
	
	private Map<List<Symbols.Symbol>> ramSymbols;
	
	private DebugFile debugFile;
	private DebugFileInterpreter debugFileInterpreter;
	
	private LabelProvider labelProvider;
	private LabelProvider labelProviderRAM;
	private LabelProvider labelProviderSRAM;
	
	private VariableProvider additionalVariables;
	
	private final VariableProvider variableProvider = new VariableProvider() {
		
		@Override
		public long getValue(String name, boolean copy) throws UnknownVariableException {
			// Names of up to two characters are matched against registers before breakpoint
			// variables and the extra provider. A register name therefore shadows any variable of
			// the same name.
			if(name.length() <= 2) {
				if("va".equalsIgnoreCase(name)) {
					return getVRAMaddress();
				}
				String[] registerNames = getRegisterNames();
				for(int i = 0; i < registerNames.length; ++i) {
					if(registerNames[i].equalsIgnoreCase(name)) {
						return getRegisterValue(i);
					} else if(name.length() == 1 && registerNames[i].length() == 2) {
						if(registerNames[i].substring(0, 1).equalsIgnoreCase(name)) {
							return getRegisterValue(i) >> 8;
						} else if(registerNames[i].substring(1).equalsIgnoreCase(name)) {
							return getRegisterValue(i) & 0xff;
						}
					}
				}
				// Two-letter names ending in "f" read a flag as 0 or 1. The first letter matches
				// the flag's first character, or the third character of a three-character name
				// written with a slash in the middle.
				if(name.length() == 2 && Character.toLowerCase(name.charAt(1)) == 'f') {
					String[] flagNames = getFlagNames();
					for(int i = 0; i < flagNames.length; ++i) {
						if(Character.toUpperCase(name.charAt(0)) == flagNames[i].charAt(0)
								|| flagNames[i].length() == 3 && flagNames[i].charAt(1) == '/'
								&& Character.toUpperCase(name.charAt(0)) == flagNames[i].charAt(2)) {
							return isFlagSet(i) ? 1 : 0;
						}
					}
				}
			}
			// Three-letter names starting with "I" pick the high or low byte of the register named
			// by the first two letters. For example, a last letter of H gives value >> 8.
			if(name.length() == 3) {
				if(Character.toUpperCase(name.charAt(0)) == 'I') {
					String registerName = name.substring(0, 2);
					char half = Character.toUpperCase(name.charAt(2));
					if(half == 'H' || half == 'L') {
						String registerNames[] = getRegisterNames();
						for(int i = 0; i < registerNames.length; ++i) {
							if(registerNames[i].equalsIgnoreCase(registerName)) {
								if(half == 'H') {
									return getRegisterValue(i) >> 8;
								} else {
									return getRegisterValue(i) & 0xff;
								}
							}
						}
					}
				} else {
					// "HLI" and "HLD" return plain HL, the address before any increment or
					// decrement.
					if(name.substring(0, 2).equalsIgnoreCase("HL") && (Character.toUpperCase(name.charAt(2)) == 'I' || Character.toUpperCase(name.charAt(2)) == 'D')) {
						String[] registerNames = getRegisterNames();
						String registerName = name.substring(0, 2);
						for(int i = 0; i < registerNames.length; ++i) {
							if(registerNames[i].equalsIgnoreCase(registerName)) {
								return getRegisterValue(i);
							}
						}
					}
				}
			}
			if(name.length() == 5 && name.startsWith("bank")) {
				if("bank0".equals(name)) {
					return getBank0();
				} else if("bank1".equals(name)) {
					return getBank1();
				} else if("bank2".equals(name)) {
					return getBank2();
				} else if("bank3".equals(name)) {
					return getBank3();
				} else if("bankS".equals(name)) {
					return getSRAMbank();
				}
			}
			// Breakpoint variables are checked only after registers, flags and banks, so they
			// cannot override those names.
			Integer value = breakpointVariables.get(name);
			if(value != null) {
				return value;
			}
			if("address".equals(name)) {
				return address;
			}
			if("sram".equals(name)) {
				return !hasSRAM() ? -1 : isSRAMenabled() ? 1 : 0;
			}
			if("ime".equals(name) || "ie".equals(name)) {
				return isInterruptsEnabled() ? 1 : 0;
			}
			if("scanline".equals(name)) {
				return getScanline();
			}
			if("vaddress".equals(name)) {
				return getVRAMaddress();
			}
			if(additionalVariables != null) {
				return additionalVariables.getValue(name, copy);
			}
			throw new UnknownVariableException(name);
		}
		
		@Override
		public int readValue(int address, boolean signed, boolean useBank) {
			if(additionalVariables != null) {
				return additionalVariables.readValue(address, signed, useBank);
			}
			// Addresses at or beyond the memory length select a bank. With a memory length of
			// 0x10000, address 0x23456 reads bank 2, offset 0x3456. The mask only isolates the
			// offset when the memory length is a power of two.
			int bank = address / getMemoryLength();
			int value;
			// Bank 0 addresses without useBank go through peekByte, which reads whatever is
			// currently mapped.
			if(useBank || bank > 0) {
				value = getByte(address & getMemoryLength() - 1, bank);
			} else {
				value = peekByte(address);
			}
			// The byte cast sign-extends, so 0xFE becomes -2.
			return signed ? (byte)value : value;
		}
		
		@Override
		public int readLocation(String location, int address, boolean signed) throws UnknownVariableException {
			if("^".equals(location)) {
				return additionalVariables.readValue(address, signed, true);
			} else if(location.isEmpty()) {
				return additionalVariables.readValue(address, signed, false);
			} else if("rom".equalsIgnoreCase(location)) {
				// ROM is addressed as 16 KiB pages shown through the 0x4000 window. Address 0x8123
				// reads page 2 at 0x4123.
				return getByte(0x4000 | address&0x3fff, address/0x4000);
			} else if("ram".equalsIgnoreCase(location)) {
				// The mask wraps the address into RAM, which again assumes a power-of-two RAM
				// length.
				return getRAMvalue(address & getRAMlength() - 1);
			} else if("vram".equalsIgnoreCase(location)) {
				return getVRAM()[address];
			} else if("sram".equalsIgnoreCase(location)) {
				return getSRAM()[address];
			} else if(location.toLowerCase().startsWith("word")) {
				location = location.substring("word".length());
				if(location.length() > 1 && location.charAt(0) == '.') {
					location = location.substring(1);
				}
				// Little-endian: byte 0x34 at address and 0x12 at address+1 give 0x1234. When
				// signed, 0xFFFE becomes -2.
				int word = readLocation(location, address+1, false)<<8|readLocation(location, address, false);
				return signed ? (short)word : word;
			} else if(location.toLowerCase().startsWith("dword")) {
				location = location.substring("dword".length());
				if(location.length() > 1 && location.charAt(0) == '.') {
					location = location.substring(1);
				}
				return readLocation(location, address+3, signed) << 24 | readLocation(location, address+2, signed) << 16
						| readLocation(location, address+1, signed) << 8 | readLocation(location, address, signed);
			} else if(location.toLowerCase().startsWith("beword")) {
				location = location.substring("beword".length());
				if(location.length() > 1 && location.charAt(0) == '.') {
					location = location.substring(1);
				}
				// Big-endian: the byte at the lower address is the high byte.
				int word = readLocation(location, address, false)<<8|readLocation(location, address+1, false);
				return signed ? (short)word : word;
			} else if(location.toLowerCase().startsWith("bedword")) {
				location = location.substring("bedword".length());
				if(location.length() > 1 && location.charAt(0) == '.') {
					location = location.substring(1);
				}
				return readLocation(location, address, signed) << 24 | readLocation(location, address+1, signed) << 16
						| readLocation(location, address+2, signed) << 8 | readLocation(location, address+3, signed);
			} else {
				throw new UnknownVariableException(location);
			}
		}
		
		@Override
		public int getBankAt(int address) {
			return getBank(address);
		}
		
		@Override
		public int mapBank(int address, int bank) {
			// This is the inverse of the split in readValue. Bank 2 and address 0x3456 with a
			// 0x10000 memory length give 0x23456. The address must be below the memory length, or
			// it overlaps the bank bits.
			return bank*getMemoryLength() | address;
		}
		
		// Mirrors getValue: anything that can change at run time returns false, so expressions
		// using it are not folded to a constant.
		@Override
		public boolean isConstant(String name) throws UnknownVariableException {
			if(name.length() <= 2) {
				if("va".equalsIgnoreCase(name)) {
					return false;
				}
				String[] registerNames = getRegisterNames();
				for(int i = 0; i < registerNames.length; ++i) {
					if(registerNames[i].equalsIgnoreCase(name)) {
						return false;
					} else if(name.length() == 1 && registerNames[i].length() == 2) {
						if(registerNames[i].substring(0, 1).equalsIgnoreCase(name) || registerNames[i].substring(1).equalsIgnoreCase(name)) {
							return false;
						}
					}
				}
				if(name.length() == 2 && Character.toLowerCase(name.charAt(1)) == 'f') {
					String[] flagNames = getFlagNames();
					for(int i = 0; i < flagNames.length; ++i) {
						if(Character.toUpperCase(name.charAt(0)) == flagNames[i].charAt(0)
								|| flagNames[i].length() == 3 && flagNames[i].charAt(1) == '/'
								&& Character.toUpperCase(name.charAt(0)) == flagNames[i].charAt(2)) {
							return false;
						}
					}
				}
			}
			if(name.length() == 5 && name.startsWith("bank")) {
				if("bank0".equals(name)) {
					return false;
				} else if("bank1".equals(name)) {
					return false;
				} else if("bank2".equals(name)) {
					return false;
				} else if("bank3".equals(name)) {
					return false;
				}
			}
			Integer value = breakpointVariables.get(name);
			if(value != null) {
				return false;
			}
			if("address".equals(name)) {
				return false;
			}
			if("scanline".equals(name)) {
				return false;
			}
			if("vaddress".equals(name)) {
				return false;
			}
			if(additionalVariables != null) {
				return additionalVariables.isConstant(name);
			}
			throw new UnknownVariableException(name);
		}
		
		@Override
		public boolean isConstantRead(int address) {
			// Only ROM reads are treated as constant, because RAM contents change while running.
			return isROMaddress(address);
		}
		
	};
	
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
	
	private final Variables systemVariables;
	
	private final LinkedList<Action> undoStack = new LinkedList<>();
	private final LinkedList<Action> redoStack = new LinkedList<>();
	
	private volatile boolean suspended;
	private boolean stepping;
	
	private Breakpoint breakpointHit;
	private String breakpointMessage;
	private HashMap<String, Integer> breakpointVariables = new HashMap<>();
	
	/**
	 * -1 means no step-over target is active; the same applies to runToAddress and runToScanline.
	 */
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
	
	private boolean skipBreakpoints;
	private boolean skipExceptions;
	
	private final MessageHandler messageHandler;
	
	private int tmpPrevSP;
	private int tmpPrevStackValue;
	
	private byte readsOnScanline;
	private int readOnScanlineAddress1;
	private int readOnScanlineAddress2;
	private boolean readOnScanlineToggle;
	private byte[] writesOnScanline = new byte[256];
	
	private int cpuUsage;
	
	private boolean interruptBreakpointEnabled;
	private boolean interruptBreakpointSuspend;
	private String interruptBreakpointCondition;
	private Expression interruptBreakpointConditionExp;
	private String interruptBreakpointMessage;
	private Expression interruptBreakpointMessageExp;
	
	private final Deque<InterruptedState> interruptedStates = new ArrayDeque<>();
	private int interruptedVA;
	private boolean lastVAwriteDuringInterrupt;
	
	private boolean uninitializedMemoryBreakpointEnabled;
	private boolean uninitializedMemoryBreakpointSuspend;
	private String uninitializedMemoryBreakpointCondition;
	private Expression uninitializedMemoryBreakpointConditionExp;
	private String uninitializedMemoryBreakpointMessage;
	private Expression uninitializedMemoryBreakpointMessageExp;
	
	private boolean dataExecutionBreakpointEnabled;
	private boolean dataExecutionBreakpointSuspend;
	private String dataExecutionBreakpointCondition;
	private Expression dataExecutionBreakpointConditionExp;
	private String dataExecutionBreakpointMessage;
	private Expression dataExecutionBreakpointMessageExp;
	
	private boolean bankSwapAtPCBreakpointEnabled;
	private boolean bankSwapAtPCBreakpointSuspend;
	private String bankSwapAtPCBreakpointCondition;
	private Expression bankSwapAtPCBreakpointConditionExp;
	private String bankSwapAtPCBreakpointMessage;
	private Expression bankSwapAtPCBreakpointMessageExp;
	
	private final boolean[] errorBreakpointEnabled;
	private final boolean[] errorBreakpointSuspend;
	private final String[] errorBreakpointCondition;
	private final Expression[] errorBreakpointConditionExp;
	private final String[] errorBreakpointMessage;
	private final Expression[] errorBreakpointMessageExp;
	
	private long lastGUIupdate;
	
	private long[] coverage, ramCoverage;
	private long maxCoverage, maxRamCoverage;
	private long sumCoverage, sumRamCoverage;
	private int numCoverage, numRamCoverage;
	private BitSet coverageExclude, ramCoverageExclude;
	
	/** enable code / RAM coverage */
	private boolean recordCoverage;
	
	private boolean suspendOnMappedLinesOnly, suspendOnNextMappedLine;
	
	private OutputListener portListener = new OutputListener() {
		@Override
		public void outputAvailable(int port, int value, int cycles) {
			boolean isSuspended = isSuspended();
			// a negative value marks a read, the rest is the value read
			if(value < 0) {
				readPort(port, value & 0x7fffffff);
			} else {
				writePort(port, value);
			}
			// Sleep only if the debugger was running before this access. If handling the access
			// suspended it, the emulation thread then blocks here until it is resumed.
			if(!isSuspended) {
				sleepWhileSuspended();
			}
		}
	};
	
	private int prevPC;
	
	private int[] stackSources;
	/**
	 * Holds the last four values pushed; older ones are overwritten.
	 */
	private CyclicIntStack trace = new CyclicIntStack(4);
	
}
