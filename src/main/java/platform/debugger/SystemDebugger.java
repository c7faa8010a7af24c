/*
 * Decorates an emulated system with a debugger: user breakpoints and watchpoints on ROM, RAM,
 * VRAM, SRAM, I/O ports and named memory locations; error-style breakpoints for interrupts, data
 * execution, bank swaps and system error codes; stepping, undo and redo; code and RAM coverage
 * counts; and symbol lookup. Memory reads and writes arrive through readByte and writeByte, port
 * accesses through portListener, and other events through the SystemEventListener callbacks. Each
 * of these looks up the breakpoints stored for the address, fills breakpointVariables so that
 * condition and message expressions can read the access, and calls setBreakpointHit. A hit that
 * suspends sets the volatile suspended flag, and the runner thread then waits in
 * sleepWhileSuspended or returns early from execute until resume or a step method clears it. Every
 * breakpoint lives both in the ordered breakpoints list shown to listeners and in the address map
 * of its area, so adding, moving and removing must update both.
 */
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
import assembler.SourceMap;
import disassembler.Z80Disassembler;
import lansator.LansatorDebugInfo;
import lansator.LansatorSourceMap;
import java.util.Arrays;
import platform.Emulicious;
import system.DebuggableSystem;
import variables.AbstractVariable;
import variables.Variable;
import variables.VariablesProvider;
import expressions.ConcatenatedExpression;
import system.GameBoy;
import common.Properties;
import melvovo.WarningHandler;
import disassembler.Symbols.Symbol;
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
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import util.io.IOUtilities;
import system.RamRomMap;

/**
 * Breakpoint and watchpoint management of {@code SystemDebugger}.
 */
public class SystemDebugger extends DebuggableSystemDecorator implements SystemEventListener {

    // Actions
    private static class Action {

        private final String name;
        private final EmulatableSystem.State state;

        /**
         * Pairs a user-visible step name with a full machine state taken just before the step ran.
         * undo and redo restore that state and use the name for the menu text, so both arguments
         * are required and are checked here.
         */
        public Action(String name, EmulatableSystem.State state) {
            if (name == null || name.isEmpty()) {
                throw new IllegalArgumentException("name must not be null or empty");
            }
            if (state == null) {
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
	
	/**
	 * Variable names that watchpoint handling places in breakpointVariables while a condition or
	 * message is evaluated: the accessed address, a jump destination, the port, the byte before
	 * and after the access, and the access kind. The handlers below write the same names as string
	 * literals.
	 */
	private static final String VARIABLE_NAME_BREAKPOINT_ADDRESS = "source";
	private static final String VARIABLE_NAME_BRANCH_DESTINATION = "destination";
	private static final String VARIABLE_NAME_BREAKPOINT_PORT = "port";
	private static final String VARIABLE_NAME_BREAKPOINT_OLDVALUE = "oldvalue";
	private static final String VARIABLE_NAME_BREAKPOINT_VALUE = "value";
	private static final String VARIABLE_NAME_BREAKPOINT_OPERATION = "op";
	
	/**
	 * Shared breakpoint with no address expressions that every error-style hit passes to
	 * setBreakpointHit. Comparing against it is how setBreakpointHit chooses between the EXCEPTION
	 * and BREAKPOINT debug events.
	 */
	private final static Breakpoint NULL_BREAKPOINT = createNullBreakpoint();
	
	/**
	 * Builds the shared breakpoint with null expressions and a null evaluator. If the constructor
	 * throws either checked exception, the stack trace is printed and the constant is left null.
	 */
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
	
	/**
	 * Passed as the default value of every address map, so looking up an address that has no
	 * breakpoints gives an empty array. Loops over lookup results therefore need no null check.
	 */
	private static final Breakpoint[] NO_BREAKPOINTS = new Breakpoint[0];
	
	/**
	 * Coverage files start with these signature bytes and then a single version byte. loadCoverage
	 * accepts versions from the minimum up to the current one, and saveCoverage always writes the
	 * current one.
	 */
	private static final String COVERAGE_DATA_SIGNATURE = "EMULICIOUSCVG";
	private static final int COVERAGE_DATA_VERSION = 1;
	private static final int COVERAGE_DATA_MIN_VERSION = 1;
	
	/**
	 * Cap on the number of writes counted per scanline in writesOnScanline. A scanline with fewer
	 * than READS_PER_SCANLINE polling reads is credited with the full five. A frame's total,
	 * compared with lastScanline times five, gives cpuUsage.
	 */
	private static final int WRITES_PER_SCANLINE = 5;
	private static final int READS_PER_SCANLINE = 5;
	
	/**
	 * Base number of undo steps. addAction divides it by the RAM size in units of 0x80000 bytes,
	 * so a system with more RAM keeps fewer full-state snapshots.
	 */
	private static final int SIZE_UNDO_STACK = 30;
	
	/**
	 * Callbacks for views that follow execution. They are fired from execute, from the stack and
	 * interrupt handlers, from resetDebugger and from the register and memory setters.
	 */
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

	/**
	 * Notified whenever the breakpoints list changes and whenever a hit is set or cleared.
	 * breakpointRemoved receives the removed entry's former list index in its second argument.
	 */
	public interface BreakpointListener {
		public void breakpointHit(int address, String message);
		public void breakpointHitCleared();
		public void breakpointsCleared();
		public void breakpointAdded(Breakpoint breakpoint);
		public void breakpointRemoved(Breakpoint breakpoint, int address, boolean noBreakCondition);
		public void breakpointChanged(Breakpoint breakpoint);
	}
	
	/**
	 * Receives text that the decorated system sends through messageSent, after the MessageHandler
	 * has had a chance to rewrite it.
	 */
	public interface MessageReceiver {
		public void messageReceived(String message);
		public void alert(String message);
	}
	
	/**
	 * Each listener kind is kept twice: as a LinkedList that is edited on add and remove, and as
	 * an array rebuilt after every change. The fire methods loop over the array, so a listener
	 * removed during a fire does not disturb the loop in progress.
	 */
	private final LinkedList<SystemListener> systemListenerList = new LinkedList<SystemListener>();
	private SystemListener[] systemListeners = {};
	private final LinkedList<BreakpointListener> breakpointListenerList = new LinkedList<BreakpointListener>();
	private BreakpointListener[] breakpointListeners = new BreakpointListener[0];
	private final LinkedList<MessageReceiver> messageReceiverList = new LinkedList<MessageReceiver>();
	private MessageReceiver[] messageReceivers = new MessageReceiver[0];

	// Breakpoints
	private List<Breakpoint> breakpoints = new ArrayList<>();

	/**
	 * Each map sends an address to every breakpoint whose range covers it. A breakpoint from $10
	 * to $12 therefore sits in the arrays at $10, $11 and $12. ROM keys are ROM offsets as
	 * returned by mapAddress.
	 */
	private Map<Breakpoint[]> romBreakpoints;
	private Map<Breakpoint[]> ramBreakpoints;
	private Map<Breakpoint[]> sramBreakpoints;
	private Map<Breakpoint[]> vramBreakpoints;
    private Map<Breakpoint[]> portBreakpoints;
    /**
     * Breakpoint maps for "cpu", "palettes" and the system's additional memory locations, keyed by
     * lower-case location name. A map is created the first time a breakpoint is added to that
     * location, and clearBreakpoints drops all of them.
     */
    private java.util.Map<String, Map<Breakpoint[]>> memoryLocationBreakpoints;
	
	/**
	 * Evaluates the start and end expressions of breakpoints against the live variable provider,
	 * so labels, registers and arithmetic are allowed. A label spelled only with hex letters, such
	 * as "beef", is read as a number, because the check below happens before any name lookup.
	 */
	private final ExpressionEvaluator breakpointAddressEvaluator = new ExpressionEvaluator() {
		@Override
		public int evaluate(CharSequence sequence) throws UnknownVariableException, ParseException {
			// an address made only of hex digits is read as hexadecimal
			boolean hex = sequence.length() > 0;
			for(int i = sequence.length() - 1; hex && i >= 0; --i) {
				char ch = sequence.charAt(i);
				hex = (ch >= '0' && ch <= '9') || (ch >= 'A' && ch <= 'F') || (ch >= 'a' && ch <= 'f');
			}
			// Example: "1A2F" becomes "$1A2F" and evaluates to 0x1A2F, while "player+3" contains
			// non-hex characters and is parsed as an expression.
			if(hex) {
				sequence = new StringBuilder("$").append(sequence).toString();
			}
			// Parsing uses the shared tokenizer. Evaluation uses the function provider, which
			// returns 0 for every call.
			return new Expression(sequence, SystemDebugger.getTokenizer()).getValue(SystemDebugger.this.getVariables(), functions);
		}
	};
	
	private static final Tokenizer tokenizer = new Tokenizer(
			"(?:\\$|0x|0X)\\p{XDigit}+|\\d+|%[01][0_1]*|'(?:\\\\.|[^'])'",
			"<=|>=|==|!=|<<|>>|&&|\\|\\||@@|:|[+\\-*/#%=<>&\\|\\^~!@&]",
			"(?:\\p{Alpha}|_|\\.|\\?|:)(?:\\w|\\.|\\?|@\\w)*",
			"[\\(\\)]");
    /**
     * Caches of parsed condition and message expressions per breakpoint. Entries come from
     * setBreakpointCondition and setBreakpointMessage, or are added lazily by
     * isBreakpointConditionMet and setBreakpointHit the first time a breakpoint fires.
     */
    private HashMap<Breakpoint, Expression> breakpointConditions = new HashMap<Breakpoint, Expression>();
    private HashMap<Breakpoint, Expression> breakpointMessages = new HashMap<Breakpoint, Expression>();
	
	/**
	 * Symbols from the last loadSymbols call. symbolsByAddress serves ROM and RAM symbol lookups
	 * for watchpoint messages and getSymbol; ramSymbols is the map handed to
	 * Symbols.getSymbolsByAddress during that load.
	 */
	private List<Symbols.Symbol> symbols;
	
	private Map<List<Symbols.Symbol>> symbolsByAddress;
	
	private Map<List<Symbols.Symbol>> ramSymbols;
	
	private DebugFile debugFile;

	// Additional
	private DebugFileInterpreter debugFileInterpreter;
	
	/**
	 * Used only by toBreakpointExpressions to turn ROM addresses into "label + offset" text when a
	 * breakpoint is created from an address range.
	 */
	private LabelProvider labelProvider;
	private LabelProvider labelProviderRAM;
	private LabelProvider labelProviderSRAM;
	
	/**
	 * Optional provider that is consulted after every built-in name has failed. When it is set,
	 * readValue delegates to it entirely.
	 */
	private VariableProvider additionalVariables;
	
	/**
	 * Resolves names and memory reads inside breakpoint expressions. Names are tried in a fixed
	 * order: register names and their byte halves, flags, index-register halves, bank names, the
	 * current access values in breakpointVariables, a few fixed state names, and finally
	 * additionalVariables. Register and flag names match in any case, but the other names must
	 * match case exactly.
	 */
	private final VariableProvider variableProvider = new VariableProvider() {
		
		@Override
		public long getValue(String name, boolean copy) throws UnknownVariableException {
			// "va" is checked before the registers, so a register with that name could never be
			// reached by it.
			if(name.length() <= 2) {
				if("va".equalsIgnoreCase(name)) {
					return getVRAMaddress();
				}
				// A whole register name returns the full value. For a one-letter name tested
				// against a two-letter register, the first letter gives the high byte and the
				// second the low byte: with a register "BC" holding $1234, "b" gives $12 and "c"
				// gives $34. Registers are tried in order, and the first match wins.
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
				// Two-letter names ending in f select a flag by its first character. For a
				// three-character flag written "X/Y", the character after the slash also matches,
				// so "xf" and "yf" both read that flag. The result is 1 or 0.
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
					// "hli" and "hld" return the full value of the register named "HL", when the
					// system has one.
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
			// Bank names are case-sensitive, so "bankS" matches but "banks" falls through to the
			// later checks.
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
			// Values set for the current access come before "address" and the other fixed names. A
			// handler that puts, for example, "source" into the map therefore shadows any later
			// source of that name.
			Integer value = breakpointVariables.get(name);
			if(value != null) {
				return value;
			}
			if("address".equals(name)) {
				return address;
			}
			if("sram".equals(name)) {
				// Three states: -1 when the system has no SRAM, otherwise 1 when it is enabled and
				// 0 when it is not.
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
			// Names that no built-in rule accepts are passed on. Without an additional provider
			// they become an UnknownVariableException, which callers turn into a breakpoint
			// message.
			if(additionalVariables != null) {
				return additionalVariables.getValue(name, copy);
			}
			throw new UnknownVariableException(name);
		}
		
		// Reads one byte for an expression's memory access. Addresses at or above the CPU memory
		// length carry a bank number. With a length of 0x10000, address 0x2C123 reads offset
		// 0xC123 of bank 2 through getByte. useBank forces the banked read even for bank 0, and
		// signed sign-extends the byte.
		@Override
		public int readValue(int address, boolean signed, boolean useBank) {
			if(additionalVariables != null) {
				return additionalVariables.readValue(address, signed, useBank);
			}
			// The split assumes the memory length is a power of two, because the offset is taken
			// with a mask rather than a remainder.
			int bank = address / getMemoryLength();
			int value;
			if(useBank || bank > 0) {
				value = getByte(address & getMemoryLength() - 1, bank);
			} else {
				value = peekByte(address);
			}
			return signed ? (byte)value : value;
		}
		
		// Reads a byte from a named memory area. "^" and "" go to the additional provider, with
		// and without bank use. "rom" treats the address as bank * 0x4000 + offset. "ram" masks by
		// the RAM length. "vram" and "sram" index those arrays directly. Prefixes word, dword,
		// beword and bedword build multi-byte values from the area named after them.
		@Override
		public int readLocation(String location, int address, boolean signed) throws UnknownVariableException {
			if("^".equals(location)) {
				return additionalVariables.readValue(address, signed, true);
			} else if(location.isEmpty()) {
				return additionalVariables.readValue(address, signed, false);
			} else if("rom".equalsIgnoreCase(location)) {
				// Example: address 0x12345 reads bank 4 at 0x6345, since 0x12345 / 0x4000 = 4 and
				// 0x2345 | 0x4000 = 0x6345.
				return getByte(0x4000 | address&0x3fff, address/0x4000);
			} else if("ram".equalsIgnoreCase(location)) {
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
				// Little-endian: the byte at address is the low byte. Sign extension comes from
				// the final short cast, so a signed word of $FFFE gives -2.
				int word = readLocation(location, address+1, false)<<8|readLocation(location, address, false);
				return signed ? (short)word : word;
			} else if(location.toLowerCase().startsWith("dword")) {
				location = location.substring("dword".length());
				if(location.length() > 1 && location.charAt(0) == '.') {
					location = location.substring(1);
				}
				// Only the highest byte is read with the signed flag, so its sign spreads through
				// the shifted result. The three lower bytes are read unsigned so that they do not
				// smear ones over the upper bits.
				return readLocation(location, address+3, signed) << 24 | readLocation(location, address+2, false) << 16
						| readLocation(location, address+1, false) << 8 | readLocation(location, address, false);
			} else if(location.toLowerCase().startsWith("beword")) {
				location = location.substring("beword".length());
				if(location.length() > 1 && location.charAt(0) == '.') {
					location = location.substring(1);
				}
				int word = readLocation(location, address, false)<<8|readLocation(location, address+1, false);
				return signed ? (short)word : word;
			} else if(location.toLowerCase().startsWith("bedword")) {
				location = location.substring("bedword".length());
				if(location.length() > 1 && location.charAt(0) == '.') {
					location = location.substring(1);
				}
				return readLocation(location, address, signed) << 24 | readLocation(location, address+1, false) << 16
						| readLocation(location, address+2, false) << 8 | readLocation(location, address+3, false);
			} else {
				throw new UnknownVariableException(location);
			}
		}
		
		@Override
		public int getBankAt(int address) {
			return getBank(address);
		}
		
		// Inverse of the bank split in readValue. Bank 2 and address 0xC123 with a memory length
		// of 0x10000 give 0x2C123.
		@Override
		public int mapBank(int address, int bank) {
			return bank*getMemoryLength() | address;
		}
		
		// Mirrors the name order of getValue, but only reports whether a name changes over time.
		// Every built-in name is variable, so an expression using any of them is never folded into
		// a constant. An unknown name still throws here, exactly as it does in getValue.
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
				} else if("bankS".equals(name)) {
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
			if("sram".equals(name)) {
				return false;
			}
			if("ime".equals(name) || "ie".equals(name)) {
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
		
		// Reads of ROM addresses report as constant, while every other memory read reports as
		// changing.
		@Override
		public boolean isConstantRead(int address) {
			return isROMaddress(address);
		}
		
	};

    // No functions are available in breakpoint expressions
    private final FunctionProvider functions = new FunctionProvider() {
        @Override
        public int call(String name, int[] args) {
            // Every function call in an expression evaluates to 0.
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
	
	/**
	 * Full-state snapshots for undo and redo, newest at the head. addAction trims the undo stack
	 * from its tail, and taking a new action empties the redo stack.
	 */
	private final LinkedList<Action> undoStack = new LinkedList<Action>();
	private final LinkedList<Action> redoStack = new LinkedList<Action>();

    /**
     * Written by the UI side through resume, suspend and the step methods, and read by the runner
     * thread through isSuspended. Being volatile makes a change visible to the waiting loop on its
     * next poll.
     */
    private volatile boolean suspended;
    private boolean stepping;

    // Breakpoints
    private Breakpoint breakpointHit;
    /**
     * Text shown for the current hit. Errors from parsing or evaluating conditions and messages
     * are written here as well, and setBreakpointHit may prepend them to the hit text.
     */
    private String breakpointMessage;
    /**
     * Values describing the access being handled, readable by name in conditions and messages.
     * They are filled just before a condition is checked, and are cleared by resume, resetDebugger
     * and the condition and message setters.
     */
    private HashMap<String, Integer> breakpointVariables = new HashMap<String, Integer>();
	
	/**
	 * Stepping targets, each -1 when inactive. execute suspends when the mapped address equals
	 * runToAddress, when it lies 1 to 5 bytes past stepOverAddress, or when a scanline change
	 * reaches runToScanline.
	 */
	private int stepOverAddress = -1;
    private int runToAddress = -1;
    private int runToScanline = -1;
	
	/**
	 * Statistics since the last reset. resetDebugger sets executedCycles to 1, not 0.
	 */
	private int executedCycles;
	private int executedInstructions;
	private int executedScanlines;
    private int prevScanline;
	/**
	 * Scanline count of the last complete frame, taken when the scanline number wraps. It starts
	 * at 1 so that the divisor in handleFrameFinished is never zero before the first frame.
	 */
	private int lastScanline = 1;
	
	/**
	 * Divisor and rounding term for cpuUsage. With 262 scanlines, writesPerFrame is 1310 and the
	 * half-percent term is (1310 + 100) / 200 = 7. Adding it before the division rounds to the
	 * nearest percent.
	 */
	private int writesPerFrame = 5;
	private int halfPercentWritesPerFrame = 0;
	
	/**
	 * Remembers the previous vblank state so that handleFrameFinished runs once per frame, on the
	 * change into vblank. The halted flags keep halted time from being counted as busy scanlines.
	 */
	private boolean wasVBlank;
	private boolean haltedOnScanline;
	private boolean haltedOnFrame;

    /**
     * ROM-mapped address of PC, as returned by mapToRomAddress. A negative value means PC is not
     * mapped; isSuspended and isStepping then report false unless a breakpoint hit is pending.
     */
    private int address;
	private boolean biosSkipped;

    // Suspend control
    private boolean skipBreakpoints;
    private boolean skipExceptions;
	
	private final MessageHandler messageHandler;
	
	/**
	 * Pairs two single-byte stack accesses at adjacent addresses into one 16-bit value. execute
	 * sets tmpPrevSP to -1 before every instruction, so a pair never spans two instructions, and a
	 * non-negative value afterwards means the instruction touched the stack.
	 */
	private int tmpPrevSP;
	private int tmpPrevStackValue;
	
	/**
	 * Counts RAM reads that cycle between at most two addresses, as a polling loop does. A read of
	 * a third address restarts the count. A scanline that reaches READS_PER_SCANLINE such reads is
	 * not credited as busy when the next scanline starts.
	 */
	private byte readsOnScanline;
	private int readOnScanlineAddress1;
	private int readOnScanlineAddress2;
	private boolean readOnScanlineToggle;
	
	/**
	 * Per-scanline write counts for the current frame, each capped at WRITES_PER_SCANLINE. The
	 * array grows by half when a scanline index does not fit, for example from 256 to 384 entries.
	 */
	private byte[] writesOnScanline = new byte[256];
	// Core usage stats
	private int cpuUsage;

    /**
     * Settings of the interrupt-consistency breakpoint. Each condition and message string has a
     * lazily parsed Expression beside it, which is reset to null whenever the string changes. The
     * uninitialized-memory, data-execution, bank-swap and per-error-code settings below follow the
     * same pattern.
     */
    private boolean interruptBreakpointEnabled;
    private boolean interruptBreakpointSuspend;
    private String interruptBreakpointCondition;
    private Expression interruptBreakpointConditionExp;
    private String interruptBreakpointMessage;
    private Expression interruptBreakpointMessageExp;

    /**
     * Stack of interrupts in progress, innermost first. handleInterruptTaken pushes an entry, and
     * handleStackRead pops it when the saved return address is popped off the stack again.
     */
    private final Deque<InterruptedState> interruptedStates = new ArrayDeque<InterruptedState>();
	/**
	 * VRAM address saved at interrupt entry. It is compared after an interrupt has set the VRAM
	 * address, to detect that the interrupt changed it.
	 */
	private int interruptedVA;
	/**
	 * True when the most recent VRAM address write happened inside an interrupt.
	 * vramAddressWritten updates it on every address write.
	 */
	private boolean lastVAwriteDuringInterrupt;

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

    private boolean bankSwapAtPCBreakpointEnabled;
    private boolean bankSwapAtPCBreakpointSuspend;
    private String bankSwapAtPCBreakpointCondition;
    private Expression bankSwapAtPCBreakpointConditionExp;
    private String bankSwapAtPCBreakpointMessage;
	private Expression bankSwapAtPCBreakpointMessageExp;
	
	/**
	 * Indexed by position in getErrorCodes(), not by the code itself. indexOfErrorCode returns the
	 * array length for an unknown code, and the getters treat that index as disabled or empty.
	 */
	private final boolean[] errorBreakpointEnabled;
	private final boolean[] errorBreakpointSuspend;
	private final String[] errorBreakpointCondition;
	private final Expression[] errorBreakpointConditionExp;
	private final String[] errorBreakpointMessage;
	private final Expression[] errorBreakpointMessageExp;
	
	/**
	 * Time in milliseconds of the last changeOccurred sent while running, used to limit updates to
	 * ten per second. 0 forces an update at the next check.
	 */
	private long lastGUIupdate;
	
	/**
	 * Coverage counts per ROM offset and per RAM offset. num counts entries that are non-zero, sum
	 * is the total of all counts, and max is the largest single count. The arrays stay null until
	 * setRecordCoverage(true) first allocates them.
	 */
	private long[] coverage, ramCoverage;
	private long maxCoverage, maxRamCoverage;
	private long sumCoverage, sumRamCoverage;
	private int numCoverage, numRamCoverage;
	/**
	 * Offsets marked here are skipped by updateCoverage. They are saved and loaded with the
	 * coverage file as packed bit arrays.
	 */
	private BitSet coverageExclude, ramCoverageExclude;
	
	/** enable code / RAM coverage */
	private boolean recordCoverage;
	
	/**
	 * With suspendOnMappedLinesOnly set, a suspend requested while PC has no source mapping is
	 * deferred. suspendOnNextMappedLine then stays set until execute reaches a mapped address and
	 * suspends there.
	 */
	private boolean suspendOnMappedLinesOnly, suspendOnNextMappedLine;
	
	/**
	 * Receives every port access the system reports. Example: a value of 0x80000042 is a read that
	 * returned 0x42, while 0x42 is a write of 0x42.
	 */
	private OutputListener portListener = new OutputListener() {
		@Override
		public void outputAvailable(int port, int value, int cycles) {
			// Captured before the watchpoints run, so only an access that itself caused the
			// suspension puts the runner to sleep. Accesses made while already suspended return at
			// once.
			boolean isSuspended = isSuspended();
			// a negative value marks a read, the rest is the value read
			if(value < 0) {
				readPort(port, value & 0x7fffffff);
			} else {
				writePort(port, value);
			}
			if(!isSuspended) {
				sleepWhileSuspended();
			}
		}
	};
	private int prevPC; // PC of previous completed instruction

    /**
     * For each stack byte, the ROM address of the instruction that pushed it. -1 means unknown,
     * and 0 marks a pushed return address that getReturnAddress searches for. Addresses are masked
     * with length-1, so the stack length is expected to be a power of two.
     */
    private int[] stackSources;
	/**
	 * The last four executed addresses. clearTrace fills it with -2 to mark slots that have not
	 * been filled yet.
	 */
	private CyclicIntStack trace = new CyclicIntStack(4);

	/**
	 * Setup order matters here. The maps, stackSources and the error arrays must exist before
	 * resetDebugger fills them and reads getPC. The error arrays are sized from the system's
	 * error-code list. Hooks are registered last, so no event arrives before the fields are ready.
	 */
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

		// All six error-breakpoint arrays share one length, so a single bounds check against any
		// of them covers all of them.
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

		// May be null. messageSent then passes messages through unchanged.
		this.messageHandler = Emulicious.getMessageHandler();

		// Goes to the override further down. Because the argument is this object, that override
		// keeps the hooks and the suspended flag as they are.
		setDebugger(this);
		// resetDebugger derives address from PC and fires listeners. At this point no listener has
		// been added yet, so nobody is notified.
		resetDebugger();
		addSystemEventListener(this);
		addPortListener(portListener);
	}

	/**
	 * Allocates the ROM and RAM count arrays only the first time recording is enabled, sized from
	 * the current ROM size and RAM length. Turning recording off keeps the data; only
	 * clearCoverageData while not recording releases the arrays.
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
	 * When recording is off, the arrays are dropped so that the next enable allocates them again
	 * at the current sizes. When it is on, they are zeroed in place. In both cases the counters
	 * and exclusion marks are reset.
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

	/**
	 * Reports data only when an array exists and at least one of its entries is non-zero.
	 */
	public boolean hasCoverageData() {
		if (coverage != null && numCoverage > 0 || ramCoverage != null && numRamCoverage > 0)
			return true;
		return false;
	}

	/**
	 * Zeroes one ROM counter and lowers sum and num to match. num is decremented unconditionally,
	 * so the address should have a non-zero count, and coverage must already be allocated.
	 */
	public void resetROMcoverage(int address) {
		boolean wasMax = false;
		if (coverage[address] == maxCoverage) {
			wasMax = true;
		}
		sumCoverage -= coverage[address];
		coverage[address] = 0;
		// Example: counts {5, 9, 9} with a maximum of 9. Resetting index 1 makes the scan find 5
		// and then 9 at index 2, so the maximum stays 9.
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

	/**
	 * Ignored until coverage has been enabled once, because the bit set is created together with
	 * the count array.
	 */
	public void setExcludedFromROMcoverage(int address, boolean excluded) {
		if (coverageExclude != null) {
			coverageExclude.set(address, excluded);
		}
	}

	/**
	 * Negative offsets count as excluded, so updateCoverage skips addresses that mapAddress cannot
	 * place.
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

	/**
	 * Returns 0 for offsets outside the array and when coverage was never enabled.
	 */
	public long getCoverage(int address) {
		if (coverage != null) {
			if (address >= 0 && address < coverage.length) {
				return coverage[address];
			}
		}
		return 0;
	}

	/**
	 * Never returns 0. Example: sum 300 over 4 covered offsets gives 75, and no data gives 1.
	 */
	public long getAverageCoverage() {
		if (numCoverage == 0 || sumCoverage == 0) {
			return 1;
		}
		return sumCoverage / numCoverage;
	}

	public long getMaxCoverage() {
		return maxCoverage;
	}

	/**
	 * Masks with the RAM length instead of checking bounds, so larger addresses wrap. With a RAM
	 * length of 0x2000, address 0x2005 reads entry 5.
	 */
	public long getRamCoverage(int address) {
		if (ramCoverage != null) {
			if (address >= 0) {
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

	/**
	 * locationToString returns "port", "rom", "ram", "vram" or "sram" for breakpoints in those
	 * maps. Those names have no entry in memoryLocationBreakpoints, so such breakpoints report
	 * false. An unplaced breakpoint throws inside locationToString; the exception is printed and
	 * the answer is false.
	 */
	public boolean isMemoryLocationBreakpoint(Breakpoint breakpoint) {
		try {
			return isMemoryLocationBreakpoint(locationToString(breakpoint), breakpoint);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Lower-cases the name because the location maps are stored under lower-case keys.
	 */
	private boolean isMemoryLocationBreakpoint(String type, Breakpoint breakpoint) {
		type = type.toLowerCase();
		Map<Breakpoint[]> map = memoryLocationBreakpoints.get(type);
		if (map != null && hasBreakpoint(map, breakpoint)) {
			return true;
		}
		return false;
	}

	/**
	 * Each of these membership tests checks a single map by object identity, through
	 * hasBreakpoint.
	 */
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
		return variableProvider;
	}

	/**
	 * Builds a scope list: Locals when a matching source map is loaded, Debugfile when the debug
	 * file defines variables, then Registers, then the system's own scopes. The debug-file and
	 * register variables are captured now, while locals are read again on each request. A newly
	 * loaded source map or debug file takes effect only after this method is called again.
	 */
	public Variables getSystemVariables() {
		boolean hasLocals = hasLocalVariables();
		String[] scopes1 = systemVariables.getScopes();
		Variable[] debugfileVariables = debugFileInterpreter != null ? debugFileInterpreter.getVariables() : null;
		boolean hasDebugfile = debugfileVariables != null && debugfileVariables.length > 0;
		// One or two extra slots are added for Locals and Registers, plus one when the debug file
		// has variables.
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

		Variable[] registers = createRegistersVariables();
		// getVariables(String) picks a scope by name. getVariables(int) walks the same order by
		// position.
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

			// Each optional scope that is present takes up one position. With locals present and
			// no debug file, 0 gives the locals, 1 the registers, and 2 the system's scope 0.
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

	/**
	 * Locals are available only when the disassembler's current source map is of the type checked
	 * here.
	 */
	boolean hasLocalVariables() {
		SourceMap sourceMap = Z80Disassembler.getSourceMap();
		return sourceMap instanceof LansatorSourceMap;
	}

	/**
	 * Looks up the debug line for the current mapped address and wraps each variable in a view.
	 * The view reads memory only when its value is requested, so it always shows the current
	 * frame.
	 */
	Variable[] getLocalVariables() {
		SourceMap sourceMap = Z80Disassembler.getSourceMap();
		if (!(sourceMap instanceof LansatorSourceMap)) {
			return Variable.NO_VARIABLES;
		}
		// A null line means the current address has no debug information, and the result is then
		// an empty array.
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
					// Two-byte values are little-endian. With register 1 at $DFF0 and an offset of
					// 4, the low byte is read from $DFF4 and the high byte from $DFF5.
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

	/**
	 * One editable variable per register, followed by a Flags and an Interrupts entry in the last
	 * two slots.
	 */
	private Variable[] createRegistersVariables() {
		String[] registerNames = getRegisterNames();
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
					// Input is read as hex with any $ removed, so "$1a2b" sets 0x1A2B. Text that
					// does not parse leaves the register unchanged. Setting goes through the
					// setRegValue override, which also updates address and notifies listeners.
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
					// Appends the symbol for the register's value when one exists, for example
					// "$C100  (player)".
					String sym = getSymbol(getRegisterValue(index));
					String val = getValue();
					return sym != null ? val + "  (" + sym + ")" : val;
				}

			};
		}
		// These two slots follow the registers. createRegistersVariables sizes the array two
		// entries larger than the register count for them.
		res[res.length - 2] = flagsAsVariable();
		res[res.length - 1] = new AbstractVariable("Interrupts") {
			@Override
			public String getValue() {
				return toEnabledString(isInterruptsEnabled());
			}
		};
		return res;
	}

	/**
	 * Lists flag names from the highest index down and shows "-" for each clear flag. With flag
	 * names {A, B, C} and only index 2 set, the names read "C B A" and the value reads "C - -".
	 */
	private Variable flagsAsVariable() {
		StringBuilder sbVal = new StringBuilder();
		String[] flagNames = getFlagNames();
		for (int i = flagNames.length - 1; i >= 0; i--) {
			sbVal.append(flagNames[i]);
			if (i > 0)
				sbVal.append(' ');
		}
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

	/**
	 * For addresses that isRAMaddress accepts, the CPU map is asked first, because addBreakpoint
	 * stores RAM-mapped breakpoints there. A non-null answer ends the lookup, and
	 * getCpuBreakpoints returns NO_BREAKPOINTS rather than null when no CPU map exists.
	 */
	public Breakpoint[] getRAMbreakpoints(int address) {
		Breakpoint breakpoints[];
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

	/**
	 * Returns an empty array, not null, when no CPU breakpoint has been added yet.
	 */
	public Breakpoint[] getCpuBreakpoints(int address) {
		Map<Breakpoint[]> cpubps = memoryLocationBreakpoints.get("cpu");
		if (cpubps == null)
			return NO_BREAKPOINTS;
		return cpubps.get(address);
	}

	/**
	 * Location names are matched without regard to case. An unknown location gives an empty array.
	 */
	public Breakpoint[] getMemoryLocationBreakpoints(String type, int address) {
		type = type.toLowerCase();
		Map<Breakpoint[]> map = memoryLocationBreakpoints.get(type);
		if (map == null)
			return NO_BREAKPOINTS;
		return map.get(address);
	}

	/**
	 * Checking only the start address is enough, because addBreakpoint puts a breakpoint into the
	 * array of every address in its range. Entries are compared by identity.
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

	/**
	 * Turns an address range into start and end expression strings. If end is before start, end is
	 * set to start. Without a label provider the result is plain upper-case hex. Otherwise each
	 * end is written relative to the nearest label at or below it.
	 */
	private String[] toBreakpointExpressions(int start, int end, LabelProvider labelProvider) {
		if (end < start) {
			end = start;
		}
		// Example: a range from 0x1A2F to 0x1A30 gives "1A2F" and "1A30", which the evaluator
		// reads as hex because they contain only hex digits.
		if (labelProvider == null) {
			return new String[] { Integer.toHexString(start).toUpperCase(), Integer.toHexString(end).toUpperCase() };
		}

		int bpStartAddress = -1;
		String bpStart = null;
		// Scans downwards for a label that starts like an identifier and evaluates back to the
		// same address, so the stored text parses to the same value later. Labels that fail to
		// evaluate are skipped.
		for (int a = start; a >= 0; a--) {
			if (labelProvider.hasLabel(a)) {
				List<String> ls = labelProvider.getLabels(a);
				bpStart = ls == null || ls.isEmpty() ? null : ls.get(ls.size() - 1);
				// Made sure the label resolved correctly, can get incorrect labels
				if (bpStart == null || bpStart.isEmpty() || !Character.isJavaIdentifierStart(bpStart.charAt(0))) {
					continue;
				}
				try {
					// Evaluating confirms the label against the current symbol state; a label that
					// now resolves to another address is skipped.
					if (a == breakpointAddressEvaluator.evaluate(bpStart)) {
						bpStartAddress = a;
						break;
					}
				} catch (ParseException | UnknownVariableException e) {
				}
			}
		}
		// The offset is written in decimal. A label "player" at 0xC100 and a start of 0xC104 give
		// "player + 4".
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
		// The end address is resolved the same way, with its own downward scan.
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
	 * The first parameter is the insert position in the list, not an address. Any failure, whether
	 * a parse error, an unknown name or a range check, yields an InvalidBreakpoint. It goes into
	 * the list only, not into any address map, so it is shown with its error and can be fixed or
	 * recreated later.
	 */
	public Breakpoint addROMbreakpoint(int start, String startExpression, String endExpression) {
		try {
			Breakpoint breakpoint = new Breakpoint(startExpression, endExpression, breakpointAddressEvaluator);
			return addROMbreakpoint(start, breakpoint);
		} catch (Exception e2) {
			// Carries the original expressions and the exception, so that the listener can show
			// the error text.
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

	/**
	 * Index -1 appends the new breakpoint at the end of the list.
	 */
	public Breakpoint addROMbreakpoint(int start, int end) {
		return addROMbreakpoint(-1, start, end);
	}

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
		// The end is clamped to the last ROM offset. With 0x8000 bytes of ROM, address 0x7FFE and
		// length 4 give an end of 0x7FFF.
		String[] expressions = toBreakpointExpressions(address,
				Math.min(getROMsize() - 1, address + length - 1), labelProvider);
		try {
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
		// The range is validated against the ROM size before any map is touched, so a rejected
		// breakpoint leaves the maps and the list unchanged.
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
		// The watchpoint goes into the CPU map. Bad expressions become an InvalidBreakpoint in the
		// list, as in the other adders.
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
		// Labels come from labelProviderRAM. The end is clamped to the CPU memory length before
		// the range check against the RAM length.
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
		// VRAM addresses are always written as hex because no label provider is passed.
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
		// Labels come from labelProviderSRAM, and the end is clamped to the SRAM array length.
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
		// Port numbers are written as hex, and the end is clamped to the last port.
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
		// No clamping happens here. The range check against the location's length happens in the
		// Breakpoint overload.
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
		// Unlike the other adders, parse errors propagate to the caller here instead of producing
		// an InvalidBreakpoint. An empty end expression is passed on as "-1".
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
		// The case numbers follow the order of getBreakpointLocationNames. Example: type 8 selects
		// additional memory location 1.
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
		// Index 7 and above address the system's additional memory locations, counted from 0.
		default:
			return addMemoryLocationBreakpoint(getAdditionalMemoryLocationName(locationType - 7), index, watchpoint);
		}
	}

	/**
	 * @return names of the breakpoint locations in the location type order of
	 *         {@code addWatchpoint}.
	 */
	public String[] getBreakpointLocationNames() {
		// Seven fixed names come first, followed by the additional locations in their own order,
		// so that array positions match the location type numbers.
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
		// Additional locations are tried first, from the last to the first, by comparing the
		// upper-cased name at the address with the additional location names. Then SRAM, VRAM, RAM
		// and ROM are tried, and 0, the CPU type, is the fallback.
		String locationName = getAdditionalMemoryLocationAt(address);
		if (locationName != null) {
			locationName = locationName.toUpperCase();
			for (int i = getNumberOfAdditionalMemoryLocations() - 1; i >= 0; i--)
				if (locationName.equals(getAdditionalMemoryLocationName(i))) return 7 + i;
		}
		// The order matters: an address accepted by several area checks gets the first match in
		// this sequence.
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
		// The range check uses the location's own length: the palette byte count for "palettes",
		// the CPU memory length for "cpu", the matching additional location's length, or the CPU
		// memory length for names not found.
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
			if (!found)
				ensureValidBreakpoint(breakpoint, getMemoryLength());
		}

		// The map is created on first use and stored under the lower-case name, which is the key
		// every lookup uses.
		Map<Breakpoint[]> breakpointMap = memoryLocationBreakpoints.get(locationName);
		if (breakpointMap == null) {
			breakpointMap = new util.map.HashMap<>(NO_BREAKPOINTS);
			memoryLocationBreakpoints.put(locationName, breakpointMap);
		}
		return addBreakpoint(index, breakpointMap, breakpoint);
	}

	/**
	 * Throws IllegalArgumentException when the start or end lies beyond the location or the end
	 * comes before the start. A null breakpoint passes, and addBreakpoint then returns null for
	 * it.
	 */
	private void ensureValidBreakpoint(Breakpoint breakpoint, int locationLength) {
		if (breakpoint != null) {
			int address;
			int end;
			if (breakpoint.isVirtualAddress()) {
				// low 16 bits: address, upper bits: segment
				address = mapAddress(breakpoint.getAddress() & 0xffff, breakpoint.getAddress() >> 16, true);
				end = mapAddress(breakpoint.getEnd() & 0xffff, breakpoint.getEnd() >> 16, true);
			} else { 
				address = breakpoint.getAddress();
				end = breakpoint.getEnd();
			}

			// Example: with a length of 0x2000, a range from $1FF0 to $2000 fails with "End
			// address must be less than $2000".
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
		// A virtual-address breakpoint is replaced by a copy holding mapped addresses. The object
		// stored and returned can therefore differ from the argument, and callers must keep the
		// return value.
		if (breakpoint == null) return null;
		if (breakpoint.isVirtualAddress())
			breakpoint = breakpoint.newInstance(
					mapAddress(breakpoint.getAddress() & 0xffff, breakpoint.getAddress() >> 16, true),
					mapAddress(breakpoint.getEnd() & 0xffff, breakpoint.getEnd() >> 16, true));

		// The redirect uses the address after mapping, so a virtual breakpoint that maps into CPU
		// RAM, SRAM or VRAM also ends up in the CPU map.
		if (((isRAMaddress(breakpoint.getAddress())) && breakpointMap == ramBreakpoints)
				|| ((isSRAMaddress(breakpoint.getAddress())) && breakpointMap == sramBreakpoints)
				|| ((isVRAMaddress(breakpoint.getAddress())) && breakpointMap == vramBreakpoints)) {
			// CPU-mapped RAM, SRAM and VRAM addresses are stored as CPU breakpoints
			return addMemoryLocationBreakpoint("cpu", index, breakpoint);
		}

		// append the breakpoint to every address of its range
		for (int add = breakpoint.getAddress(); add >= 0 && add <= breakpoint.getEnd(); add++) {
			Breakpoint[] breakpoints = breakpointMap.get(add);
			// Each address gets a fresh, longer array, so an array already returned to a caller
			// that is still looping over it does not change.
			Breakpoint[] newBreakpoints = Arrays.copyOf(breakpoints, breakpoints.length + 1);
			newBreakpoints[newBreakpoints.length - 1] = breakpoint;
			breakpointMap.put(add, newBreakpoints);
		}
		// The list keeps display order. An index of -1 appends at the end, and any other value
		// inserts at that position.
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
		// Looks at the addresses of the range in turn and stops at the first one that has
		// breakpoints. All breakpoints at that one address are removed. If none is found, one
		// breakpoint covering the whole range is added.
		if (address >= 0) {
			Breakpoint[] breakpoints = getROMbreakpoints(address);
			// Example: length 3 at 0x100 with a breakpoint only at 0x102 removes that breakpoint.
			// With none anywhere, a breakpoint for 0x100 to 0x102 is added.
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
		// Clears the list, every map and both expression caches, then sends a single
		// breakpointsCleared. No per-breakpoint removal events are sent.
		breakpoints.clear();

		romBreakpoints.clear();
		ramBreakpoints.clear();
		sramBreakpoints.clear();
		vramBreakpoints.clear();
		portBreakpoints.clear();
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
		// Passes false as the notify flag for every breakpoint it removes.
		for (Breakpoint breakpoint : breakpoints)
			removeBreakpoint(breakpoint, false);
	}

	/**
	 * The index is taken before removal and returned, so callers can insert a replacement at the
	 * same position. An InvalidBreakpoint is in no map, so only the list entry is removed. The
	 * other kinds are found by testing the maps in the order port, ROM, RAM, VRAM, SRAM and then
	 * named locations.
	 */
	public int removeBreakpoint(Breakpoint breakpoint, boolean notify) {
		int index = breakpoints.indexOf(breakpoint);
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
    
    private void removePortBreakpoint(Breakpoint breakpoint, boolean remove) {
        removeBreakpoint(portBreakpoints, breakpoint, remove);
    }

    private void removeMemoryLocationBreakpoint(Breakpoint breakpoint, boolean remove) {
        removeBreakpoint(memoryLocationBreakpoints.get(locationToString(breakpoint)), breakpoint, remove);
    }

    /**
     * Walks the breakpoint's whole range. At each address the array is replaced by a copy without
     * the breakpoint, or removed from the map when it was the only entry, which leaves the default
     * empty array for that address.
     */
    private void removeBreakpoint(Map<Breakpoint[]> map, Breakpoint breakpoint, boolean remove) {
        final int start = breakpoint.getAddress();
        final int end = breakpoint.getEnd();
        
        
        for (int i = start; i >= 0 && i <= end; ++i) {
            Breakpoint[] entries = map.get(i);
            // A single entry that is some other breakpoint is left in place.
            if (entries.length == 1) {
                if (entries[0] == breakpoint) {
                    map.remove(i);
                }
            } else {
                // Example: [a, b, c] without b becomes [a, c]. The part before the removed entry
                // and the part after it are copied into a new array one element shorter.
                for (int j = 0; j < entries.length; ++j) {
                    if (entries[j] == breakpoint) {
                        if (j == entries.length - 1) {
                            map.put(i, Arrays.copyOf(entries, entries.length - 1));
                        } else if (j == 0) {
                            map.put(i, Arrays.copyOfRange(entries, 1, entries.length));
                        } else {
                            Breakpoint[] remaining = new Breakpoint[entries.length - 1];
                            map.put(i, remaining);
                            System.arraycopy(entries, 0, remaining, 0, j);
                            System.arraycopy(entries, j + 1, remaining, j, remaining.length - j);
                        }
                        break;
                    }
                }
            }
        }

        // The list entry and the listeners are updated after the map, and the third argument is
        // forwarded unchanged to the listeners.
        int index = this.breakpoints.indexOf(breakpoint);
        this.breakpoints.remove(index);
        this.fireBreakpointRemoved(breakpoint, index, remove);
    }

    /**
     * Changes only the flags of the breakpoint, not its addresses, so the maps need no update.
     */
    public void setBreakpointEnabled(Breakpoint breakpoint, boolean enabled) {
        breakpoint.setEnabled(enabled);
        this.fireBreakpointChanged(breakpoint);
    }

    public void setBreakpointSuspend(Breakpoint breakpoint, boolean suspend) {
        breakpoint.setSuspend(suspend);
        this.fireBreakpointChanged(breakpoint);
    }

    /**
     * Does nothing when both expression strings are unchanged. Otherwise it builds a new instance,
     * removes the old one, and adds the new one to the same area at the same list position.
     */
    public Breakpoint setBreakpointAddress(Breakpoint breakpoint, String address, String address2) {
        if (breakpoint != null && (!address.equals(breakpoint.getAddressString()) || !address2.equals(breakpoint.getEndString()))) {
            // Remembered before removal so that the replacement, or the invalid entry, takes the
            // old position.
            int index = breakpoints.indexOf(breakpoint);
            Breakpoint newBreakpoint = breakpoint.newInstance(address, address2, this.breakpointAddressEvaluator);
            try {
                if (isPortBreakpoint(breakpoint)) {
                    this.removeBreakpoint(breakpoint, true);
                    this.addPortBreakpoint(index, newBreakpoint);
                } else if (isROMbreakpoint(breakpoint)) {
                    this.removeBreakpoint(breakpoint, true);
                    this.addROMbreakpoint(index, newBreakpoint);
                } else if (isRAMbreakpoint(breakpoint)) {
                    this.removeBreakpoint(breakpoint, true);
                    this.addRAMbreakpoint(index, newBreakpoint);
                } else if (isVRAMbreakpoint(breakpoint)) {
                    this.removeBreakpoint(breakpoint, true);
                    this.addVRAMbreakpoint(index, newBreakpoint);
                } else if (isSRAMbreakpoint(breakpoint)) {
                    this.removeBreakpoint(breakpoint, true);
                    this.addSRAMbreakpoint(index, newBreakpoint);
                } else if (isMemoryLocationBreakpoint(breakpoint)) {
                    String loc = locationToString(breakpoint);
                    this.removeBreakpoint(breakpoint, true);
                    this.addMemoryLocationBreakpoint(loc, index, newBreakpoint);
                }
                return newBreakpoint;
            } catch (Exception e) {
                // By this point the old breakpoint has already been removed. The InvalidBreakpoint
                // takes its list position, so the user can correct the expressions in place.
                InvalidBreakpoint invalidBreakpoint = InvalidBreakpoint.create(address, address2, e);
                if (index >= 0) {
                    breakpoints.add(index, invalidBreakpoint);
                } else {
                    breakpoints.add(invalidBreakpoint);
                }
                this.fireBreakpointAdded(invalidBreakpoint);
                return invalidBreakpoint;
            }
        }
        return breakpoint;
    }

    /**
     * Stores the condition string first, drops the cached expression and parses it again. A
     * constant condition such as "1 == 1" is rejected with IsConstantException carrying "true" or
     * "false". The string stays stored even when parsing throws, so isBreakpointConditionMet
     * parses it again on each hit and reports the error.
     */
    public void setBreakpointCondition(Breakpoint breakpoint, String condition) throws ParseException, UnknownVariableException, IsConstantException {
        breakpoint.setCondition(condition);
        breakpointConditions.remove(breakpoint);
        if (!condition.isEmpty()) {
            try {
                // For a watchpoint, the access names are given sample values, so that parsing
                // finds them. isConstant then treats them as variables rather than as unknown
                // names.
                if (breakpoint instanceof Watchpoint) {
                    if (isPortBreakpoint(breakpoint)) {
                        breakpointVariables.put("port", breakpoint.getAddress());
                    } else {
                        breakpointVariables.put("oldvalue", 0);
                    }
                    breakpointVariables.put("value", 0);
                    breakpointVariables.put("source", breakpoint.getAddress());
                    breakpointVariables.put("op", 0);
                    breakpointVariables.put("destination", -1);
                }
                Expression expression = new Expression(condition, tokenizer).optimize(this.getVariables(), functions);
                // Constant detection runs on the optimized expression, so a condition that folds
                // to a fixed value is rejected too.
                if (expression.isConstant(this.getVariables(), functions)) {
                    throw new IsConstantException(expression.isTrue(this.getVariables(), functions) ? "true" : "false");
                }
                breakpointConditions.put(breakpoint, expression);
            } finally {
                // The sample values must be removed. Left in place, they would shadow real values
                // and change how later expressions resolve.
                breakpointVariables.clear();
            }
        }
        fireBreakpointChanged(breakpoint);
    }

    /**
     * Parses the message as concatenated text with embedded expressions. For a watchpoint it gives
     * sample values to the same names as setBreakpointCondition, except op and destination.
     */
    public void setBreakpointMessage(Breakpoint breakpoint, String message) throws ParseException, UnknownVariableException {
        breakpoint.setMessage(message);
        breakpointMessages.remove(breakpoint);
        if (!message.isEmpty()) {
            try {
                if (breakpoint instanceof Watchpoint) {
                    if (isPortBreakpoint(breakpoint)) {
                        breakpointVariables.put("port", breakpoint.getAddress());
                    } else {
                        breakpointVariables.put("oldvalue", 0);
                    }
                    breakpointVariables.put("value", 0);
                    breakpointVariables.put("source", breakpoint.getAddress());
                }
                Expression expression = new ConcatenatedExpression(message, tokenizer).optimize(this.getVariables(), functions);
                breakpointMessages.put(breakpoint, expression);
            } finally {
                breakpointVariables.clear();
            }
        }
        fireBreakpointChanged(breakpoint);
    }

    public void setWatchpointRead(Watchpoint breakpoint, boolean read) {
        breakpoint.setRead(read);
        this.fireBreakpointChanged(breakpoint);
    }

    public void setWatchpointWrite(Watchpoint breakpoint, boolean write) {
        breakpoint.setWrite(write);
        this.fireBreakpointChanged(breakpoint);
    }

    /**
     * An empty condition always fires. Otherwise the expression comes from the breakpoint itself,
     * from the cache, or from parsing it now.
     */
    public boolean isBreakpointConditionMet(Breakpoint breakpoint) {
        String condition = breakpoint.getCondition();
        if (condition.isEmpty()) {
            return true;
        }
        Expression expression = breakpoint.getConditionExpression() != null ? breakpoint.getConditionExpression() : breakpointConditions.get(breakpoint);

        // A breakpoint that carries its own variable provider is evaluated against that provider
        // instead of this debugger's.
        VariableProvider variables = breakpoint.getVariables() != null ? breakpoint.getVariables() : this.getVariables();

        // Parse errors, unknown names and constant conditions record their text in
        // breakpointMessage and return true. The breakpoint then fires and shows why its condition
        // could not be used.
        if (expression == null) {
            try {
                expression = new Expression(breakpoint.getCondition(), tokenizer).optimize(variables, functions);
                if (expression.isConstant(variables, functions)) {
                    throw new IsConstantException(expression.getValueString(variables, functions));
                }
                breakpointConditions.put(breakpoint, expression);
            } catch (ParseException e) {
                this.breakpointMessage = e.getMessage();
                breakpointConditions.remove(breakpoint);
                return true;
            } catch (UnknownVariableException e) {
                this.breakpointMessage = e.getMessage();
                breakpointConditions.remove(breakpoint);
                return true;
            } catch (IsConstantException e) {
                this.breakpointMessage = e.getMessage();
                breakpointConditions.remove(breakpoint);
                return true;
            }
        }

        try {
            // A name that is missing at evaluation time also lets the breakpoint fire, with the
            // error text.
            return expression.isTrue(variables, functions, breakpoint.isConditionSigned());
        } catch (UnknownVariableException e) {
            this.breakpointMessage = e.getMessage();
            return true;
        }
    }

    public int getNumberOfBreakpoints() {
        return this.getBreakpoints().size();
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<Breakpoint> getBreakpoints() {
        return breakpoints;
    }

    public void setSkipBreakpoints(boolean skipBreakpoints) {
        this.skipBreakpoints = skipBreakpoints;
    }

    public boolean isSkipBreakpoints() {
        return skipBreakpoints;
    }

    /**
     * A breakpoint counts as enabled only when its own flag is set and skipBreakpoints is off.
     */
    private boolean isBreakpointEnabled(Breakpoint breakpoint) {
        if ((!this.skipBreakpoints) && breakpoint.isEnabled()) {
            return true;
        }
        return false;
    }

    public void setSkipExceptions(boolean skipExceptions) {
        this.skipExceptions = skipExceptions;
    }

    public boolean isSkipExceptions() {
        return skipExceptions;
    }

    /**
     * Requires the flag, a running runner, and either a mapped PC or a pending hit. While
     * executing unmapped code with no hit pending, the runner therefore keeps going even after
     * suspend has set the flag.
     */
    public boolean isSuspended() {
        if (suspended && Emulicious.isRunning() && (address >= 0 || breakpointHit != null)) {
            return true;
        }
        return false;
    }

    /**
     * Turning the option on while paused at an unmapped address replaces the pause with a pending
     * suspend, which execute honours at the next mapped address.
     */
    public void setSuspendOnMappedLinesOnly(boolean suspendOnMappedLinesOnly) {
        this.suspendOnMappedLinesOnly = suspendOnMappedLinesOnly;
        if (suspendOnMappedLinesOnly && !isSourceMapped(address)) {
            suspendOnNextMappedLine = suspended;
            suspended = false;
        }
    }

    public boolean isSuspendOnMappedLinesOnly() {
        return suspendOnMappedLinesOnly;
    }

    public void resume() {
        resume(null);
    }

    public void resume(String action) {
        resume(action, false);
    }

    /**
     * Clears the hit state and its variables and tells the listeners. When an action name is
     * given, it snapshots the state for undo, then clears every stepping target. The step methods
     * that need a target set it after this call, because this method resets all of them.
     */
    private void resume(String action, boolean stepping) {
        Emulicious.fillSoundBuffer();
        this.breakpointHit = null;
        this.breakpointMessage = null;
        this.breakpointVariables.clear();
        this.fireBreakpointHitCleared();
        // The snapshot is taken before execution continues, so undo returns to the state shown
        // while paused.
        if (action != null) {
            this.addAction(new Action(action, this.getState().clone()));
        }
        this.suspendOnNextMappedLine = false;
        this.stepping = stepping;
        this.stepOverAddress = -1;
        this.runToAddress = -1;
        this.runToScanline = -1;
        this.suspended = false;
    }

    /**
     * Sets stepping, so that execute suspends after the next instruction that completes outside a
     * halt at a mapped address.
     */
    public void stepInto() {
        if (this.isSuspended()) {
            this.resume("Step Into", true);
        }
    }

    /**
     * Records the current address. execute suspends when execution reaches an address 1 to 5 bytes
     * beyond it. With a target of $0150, it stops at $0151 to $0155, and other addresses reached
     * on the way do not stop it. When canStepOver refuses, this method performs a step into
     * instead.
     */
    public synchronized void stepOver() {
        if (this.isSuspended()) {
            if (canStepOver()) {
                this.resume("Step Over");
                this.stepOverAddress = this.getAddress();
            } else {
                this.stepInto();
            }
        }
    }

    /**
     * getReturnAddress returns -1 when no return address is marked on the stack. runToAddress then
     * falls back to stepOver.
     */
    public void stepReturn() {
        this.runToAddress(getReturnAddress());
    }

    /**
     * Records the current scanline. execute suspends on the next scanline change that arrives at
     * the same number, which is one frame later.
     */
    public synchronized void advanceFrame() {
        if (this.isSuspended()) {
            if (this.runToScanline > 0) {
                if (prevScanline == getScanline()) {
                    runToScanline--;
                }
            }
            this.resume("Advance Frame");
            runToScanline = getScanline();
        }
    }

    /**
     * A negative target falls back to stepOver. The target is still stored, and no mapped address
     * equals it.
     */
    public synchronized void runToAddress(int address) {
        if (this.isSuspended()) {
            if (address >= 0) {
                this.resume("Run To Address");
            } else {
                this.stepOver();
            }
            this.runToAddress = address;
        }
    }

    /**
     * Only the runner thread blocks here, checking every 50 ms. An interrupt ends the wait early.
     * Any other thread returns at once and prints a warning when a suspension is active.
     */
    private void sleepWhileSuspended() {
        if (Emulicious.isRunnerThread()) {
            while (this.isSuspended()) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    break;
                }
            }
        } else {
            // Only the runner thread is allowed to block here.
            if (isSuspended()) {
                System.err.println("Only the runner thread should get suspended.");
            }
        }
    }

    /**
     * With the mapped-lines option on and PC unmapped, this only marks a pending suspend.
     * Otherwise it sets the flag once and, while the runner is running, notifies listeners and
     * flushes the sound buffer.
     */
    public void suspend() {
        if (suspendOnMappedLinesOnly && !isSourceMapped(address)) {
            suspendOnNextMappedLine = true;
            return;
        }
        suspendOnNextMappedLine = false;
        if (!suspended) {
            suspended = true;
            if (Emulicious.isRunning()) {
                fireChangeOccurred();
                Emulicious.flushSoundBuffer();
            }
        }
    }

    /**
     * Reports execution of data as an error hit when that breakpoint is enabled and its condition
     * holds. The address is shown in CPU notation.
     */
    public void handleDataExecution(int address) {
        if (!skipExceptions && isDataExecutionBreakpointEnabled()) {
            if (isDataExecutionBreakpointConditionMet()) {
                setErrorBreakpointHit("Executing data at " + cpuAddressToString(address).trim(), getDataExecutionBreakpointMessageExpression(), isDataExecutionBreakpointSuspend());
            }
        }
    }

    /**
     * If the stack length has changed, the table is reallocated and filled with -1, which discards
     * every recorded source. Example: with a length of 0x2000, address $DFFE uses slot $1FFE.
     */
    public int getStackSource(int address) {
        if (stackSources.length != this.getStackLength()) {
            stackSources = new int[this.getStackLength()];
            Arrays.fill(stackSources, -1);
        }
        return stackSources[address & (stackSources.length - 1)];

    }

    /**
     * Returns the previous source and resets the slot to -1. A negative address returns -1 and
     * changes nothing.
     */
    public int removeStackSource(int address) {
        if (address < 0) {
            return -1;
        }
        if (stackSources.length != this.getStackLength()) {
            stackSources = new int[this.getStackLength()];
            Arrays.fill(stackSources, -1);
        }
        address &= stackSources.length - 1;
        int n = stackSources[address];
        stackSources[address] = -1;
        return n;
    }

    /**
     * Stores the source after the same length check and masking as getStackSource.
     */
    public void setStackSource(int address, int source) {
        if (stackSources.length != this.getStackLength()) {
            stackSources = new int[this.getStackLength()];
            Arrays.fill(stackSources, -1);
        }
        stackSources[address & (stackSources.length - 1)] = source;
    }

    /**
     * Records the ROM address of the instruction that wrote the stack word.
     */
    private void handleStackWrite(int address, int value) {
        setStackSource(address, mapToRomAddress(prevPC));
        fireStackWriteOccurred(address, value);

        // The written word is treated as a return address when it equals PC or PC + 2 and no
        // ordinary register other than PC holds the same value. The loop stops once two registers
        // are found to match.
        if (value == getPC() || (value - 2) == getPC()) {
            // Count the other registers that hold the pushed value
            int n = 0;
            for (int i = 0; i < this.getRegisterNames().length && n <= 1; ++i) {
                if (!isAdditionalRegister(i) && i != this.indexOfPC()) {
                    if (this.getRegisterValue(i) == value) {
                        ++n;
                    }
                }
            }

            // Source 0 is the mark that getReturnAddress searches for.
            if (n <= 0) {
                setStackSource(address, 0);
            }
        }
    }

    /**
     * Tells listeners about the pop and forgets the source of the popped slot.
     */
    private void handleStackRead(int stackAddress, int value) {
        fireStackReadOccurred(stackAddress);
        removeStackSource(stackAddress);

        // Check if we left the interrupt
        if (!interruptedStates.isEmpty() && interruptedStates.peek().isAt(stackAddress, value)) {
            address = mapToRomAddress(value);
            handleInterruptExited(interruptedStates.pop());
        }
    }

    // Interrupt breakpoints
    public boolean isExecutingInterrupt() {
        // True while at least one interrupt is in progress, as tracked by interruptedStates.
        return !interruptedStates.isEmpty();
    }

    public boolean isInterruptBreakpointEnabled() {
        return interruptBreakpointEnabled;
    }

    public void setInterruptBreakpointEnabled(boolean interruptBreakpointEnabled) {
        this.interruptBreakpointEnabled = interruptBreakpointEnabled;
    }

    public boolean isInterruptBreakpointSuspend() {
        return interruptBreakpointSuspend;
    }

    public void setInterruptBreakpointSuspend(boolean interruptBreakpointSuspend) {
        this.interruptBreakpointSuspend = interruptBreakpointSuspend;
    }

    public String getInterruptBreakpointCondition() {
        if (interruptBreakpointCondition == null) {
            return "";
        }
        return interruptBreakpointCondition;
    }

    /**
     * The cached expression is dropped, so the next check parses the new text.
     */
    public void setInterruptBreakpointCondition(String condition) {
        this.interruptBreakpointCondition = condition;
        this.interruptBreakpointConditionExp = null;
    }

    public String getInterruptBreakpointMessage() {
        if (interruptBreakpointMessage == null) {
            return "";
        }
        return interruptBreakpointMessage;
    }

    /**
     * Built on first use. It is null when the message is empty or fails to parse; a null result is
     * not kept, so parsing is tried again at the next hit.
     */
    private Expression getInterruptBreakpointMessageExpression() {
        if (interruptBreakpointMessageExp == null) {
            interruptBreakpointMessageExp = this.createErrorBreakpointMessageExpression(this.getInterruptBreakpointMessage());
        }
        return interruptBreakpointMessageExp;
    }

    public void setInterruptBreakpointMessage(String interruptBreakpointMessage) {
        this.interruptBreakpointMessage = interruptBreakpointMessage;
        this.interruptBreakpointMessageExp = null;
    }

    /**
     * An empty condition always passes. Parse errors, unknown names and constant conditions record
     * their text and return true, so the check fails open. A successful parse is kept in the field
     * until the condition changes.
     */
    public boolean isInterruptBreakpointConditionMet() {
        if (interruptBreakpointCondition == null || interruptBreakpointCondition.isEmpty()) {
            return true;
        }
        if (interruptBreakpointConditionExp == null) {
            try {
                interruptBreakpointConditionExp = new Expression(interruptBreakpointCondition, tokenizer).optimize(getVariables(), functions);
                if (interruptBreakpointConditionExp.isConstant(getVariables(), functions)) {
                    throw new IsConstantException(interruptBreakpointConditionExp.getValueString(getVariables(), functions));
                }
            } catch (ParseException e) {
                breakpointMessage = e.getMessage();
                interruptBreakpointConditionExp = null;
                return true;
            } catch (UnknownVariableException e) {
                breakpointMessage = e.getMessage();
                interruptBreakpointConditionExp = null;
                return true;
            } catch (IsConstantException e) {
                breakpointMessage = e.getMessage();
                interruptBreakpointConditionExp = null;
                return true;
            }
        }
        try {
            // Evaluated with the current variables, so register and bank names read the state at
            // the moment of the check.
            return interruptBreakpointConditionExp.isTrue(variableProvider, functions);
        } catch (UnknownVariableException e) {
            breakpointMessage = e.getMessage();
        }
        return true;
    }

    // Bankswap at PC breakpoints
    public boolean isBankSwapAtPCBreakpointEnabled() {
        return bankSwapAtPCBreakpointEnabled;
    }

    public void setBankSwapAtPCBreakpointEnabled(boolean bankSwapAtPCBreakpointEnabled) {
        this.bankSwapAtPCBreakpointEnabled = bankSwapAtPCBreakpointEnabled;
    }

    public boolean isBankSwapAtPCBreakpointSuspend() {
        return bankSwapAtPCBreakpointSuspend;
    }

    public void setBankSwapAtPCBreakpointSuspend(boolean bankSwapAtPCBreakpointSuspend) {
        this.bankSwapAtPCBreakpointSuspend = bankSwapAtPCBreakpointSuspend;
    }

    public String getBankSwapAtPCBreakpointCondition() {
        if (bankSwapAtPCBreakpointCondition == null) {
            return "";
        }
        return bankSwapAtPCBreakpointCondition;
    }

    public void setBankSwapAtPCBreakpointCondition(String bankSwapAtPCBreakpointCondition) {
        this.bankSwapAtPCBreakpointCondition = bankSwapAtPCBreakpointCondition;
        this.bankSwapAtPCBreakpointConditionExp = null;
    }

    public String getBankSwapAtPCBreakpointMessage() {
        if (bankSwapAtPCBreakpointMessage == null) {
            return "";
        }
        return bankSwapAtPCBreakpointMessage;
    }
	
	private Expression getBankSwapAtPCBreakpointMessageExpression() {
		if (bankSwapAtPCBreakpointMessageExp == null) {
			bankSwapAtPCBreakpointMessageExp = createErrorBreakpointMessageExpression(getBankSwapAtPCBreakpointMessage());
		}
		return bankSwapAtPCBreakpointMessageExp;
	}

	public void setBankSwapAtPCBreakpointMessage(String bankSwapAtPCBreakpointMessage) {
		this.bankSwapAtPCBreakpointMessage = bankSwapAtPCBreakpointMessage;
		bankSwapAtPCBreakpointMessageExp = null;
	}

	/**
	 * Same pattern as the interrupt condition: no condition, a broken condition or a missing name
	 * all count as met, and the parsed expression is cached after its first successful parse.
	 */
	public boolean isBankSwapAtPCBreakpointConditionMet() {
		if (bankSwapAtPCBreakpointCondition != null && !bankSwapAtPCBreakpointCondition.isEmpty()) {
			if (bankSwapAtPCBreakpointConditionExp == null) {
				try {
					bankSwapAtPCBreakpointConditionExp = new Expression(bankSwapAtPCBreakpointCondition, tokenizer).optimize(getVariables(), functions);
					if (bankSwapAtPCBreakpointConditionExp.isConstant(getVariables(), functions)) {
						throw new IsConstantException(bankSwapAtPCBreakpointConditionExp.getValueString(getVariables(), functions));
					}
				} catch (ParseException e) {
					breakpointMessage = e.getMessage();
					bankSwapAtPCBreakpointConditionExp = null;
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
				// A name missing at evaluation time also makes the breakpoint fire with the error
				// message.
				return bankSwapAtPCBreakpointConditionExp.isTrue(variableProvider, functions);
			} catch (UnknownVariableException e) {
				breakpointMessage = e.getMessage();
				return true;
			}
		}
		return true;
	}

	/**
	 * Parses a message template for one of the error breakpoints. Errors leave their text in
	 * breakpointMessage and return null, and setBreakpointHit then falls back to the built-in
	 * text.
	 */
	private Expression createErrorBreakpointMessageExpression(String errorBreakpointMessage) {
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

	/**
	 * Same fail-open evaluation as the other error-breakpoint conditions. Here the values of the
	 * read are available, since handleReadUninitializedMemory places them in breakpointVariables
	 * before calling this.
	 */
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
				return uninitializedMemoryBreakpointConditionExp.isTrue(variableProvider, functions);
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

	/**
	 * Same fail-open evaluation, used by handleDataExecution.
	 */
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
				return dataExecutionBreakpointConditionExp.isTrue(variableProvider, functions);
			} catch (UnknownVariableException e) {
				breakpointMessage = e.getMessage();
				return true;
			}
		}
		return true;
	}

	/**
	 * Only the upper bound is checked, because indexOfErrorCode can return the array length for an
	 * unknown code. That index reads as disabled.
	 */
	public boolean isErrorBreakpointEnabled(int type) {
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

	/**
	 * Unlike the getters, this setter does no bounds check, so the index must be smaller than the
	 * number of error codes.
	 */
	public void setErrorBreakpointCondition(int type, String condition) {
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
	
	/**
	 * Builds the message expression once per type. An index beyond the arrays gives null.
	 */
	private Expression getErrorBreakpointMessageExpression(int type) {
		if (type < errorBreakpointMessageExp.length && errorBreakpointMessageExp[type] == null) {
			errorBreakpointMessageExp[type] = createErrorBreakpointMessageExpression(getErrorBreakpointMessage(type));
		}
		return type < errorBreakpointMessageExp.length ? errorBreakpointMessageExp[type] : null;
	}
	
	public void setErrorBreakpointMessage(int type, String message) {
		errorBreakpointMessage[type] = message;
		errorBreakpointMessageExp[type] = null;
	}

	/**
	 * The parsed form is cached per type only after a successful, non-constant parse. Failures
	 * keep returning true, with the error text in breakpointMessage.
	 */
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
			return conditionExp.isTrue(variableProvider, functions);
		} catch (UnknownVariableException e) {
			breakpointMessage = e.getMessage();
			return true;
		}
	}
	
	/**
	 * Runs once per frame when vblank starts. Sums the capped per-scanline counts, converts them
	 * to a rounded percentage, and zeroes the counts for the next frame.
	 */
	private void handleFrameFinished() {
		int writes = 0;
		for (byte write : writesOnScanline) {
			writes += write;
		}
		// Example: 655 counted writes against writesPerFrame 1310 and a half-percent term of 7
		// give 662 * 100 / 1310 = 50.
		cpuUsage = (writes + halfPercentWritesPerFrame) * 100 / writesPerFrame;
		Arrays.fill(writesOnScanline, (byte) 0);
		fireFrameFinished();
	}
	
	public int getCpuUsage() {
		return cpuUsage;
	}
	
	/**
	 * Counts one write on a scanline, up to the cap. The cap also keeps the byte counter far from
	 * overflowing.
	 */
	private void registerWriteOnScanline(int scanline) {
		if (writesOnScanline.length <= scanline) {
			// Grows by half of the current length once per call, for example from 256 to 384
			// entries.
			writesOnScanline = Arrays.copyOf(writesOnScanline, writesOnScanline.length + writesOnScanline.length/2);
		}
		if (writesOnScanline[scanline] < WRITES_PER_SCANLINE) {
			writesOnScanline[scanline]++;
		}
	}
	
	/**
	 * Called after the instruction that entered an interrupt. The return address just pushed is
	 * read as a little-endian word at SP. With bytes $34 at SP and $12 at SP+1, the return address
	 * is $1234. The entry records it together with SP, so the matching pop can be found later.
	 */
	private void handleInterruptTaken(int num) {
		// The pair of return address and SP identifies this interrupt when InterruptedState.isAt
		// later matches a pop.
		final InterruptedState interruptedState = new InterruptedState(peekByte(getSP()+1)<<8 | peekByte(getSP()), getSP());
		interruptedStates.push(interruptedState);
		fireInterruptTaken(num, interruptedStates.size());
		
		// Registers, banks and the VRAM address are captured only while the interrupt breakpoint
		// is active. Otherwise the exit check has nothing to compare and is skipped.
		if (!skipExceptions && isInterruptBreakpointEnabled()) {
			interruptedVA = getVRAMaddress();
			interruptedState.populate();
		}
	}
	
	/**
	 * Listeners receive the remaining nesting depth. With the breakpoint active and its condition
	 * met, every register except PC is compared first and then banks 0 to 3. The first difference
	 * produces a single error hit.
	 */
	private void handleInterruptExited(InterruptedState interruptedState) {
		fireInterruptExited(interruptedStates.size());
		if (skipExceptions || !isInterruptBreakpointEnabled() || !isInterruptBreakpointConditionMet()) {
			return;
		}
		// The register snapshot is null when the interrupt was entered while the breakpoint was
		// off, so there is nothing to compare.
		if (interruptedState.getRegisters() != null) {
			final int[] registers = interruptedState.getRegisters();
			final int[] banks = interruptedState.getBanks();
			for (int i = 0; i < registers.length; i++) {
				if (i == indexOfPC()) {
					continue;
				}
				if (getRegisterValue(i) != registers[i]) {
					setErrorBreakpointHit(String.format("Inconsistent state after interrupt: "+getRegisterNames()[i]+" changed from %04X to %04X", registers[i], getRegisterValue(i)), getInterruptBreakpointMessageExpression(), isInterruptBreakpointSuspend());
					return;
				}
			}
			// Bank changes are reported only when all registers matched, because each mismatch
			// returns at once.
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
	
	/**
	 * Called from writeByte when a write has changed the ROM mapping of the address of the
	 * previous PC.
	 */
	private void handleBankSwapAtPC() {
		if (!skipExceptions && isBankSwapAtPCBreakpointEnabled() && isBankSwapAtPCBreakpointConditionMet()) {
			setErrorBreakpointHit("Swapped the bank at PC", getBankSwapAtPCBreakpointMessageExpression(), isBankSwapAtPCBreakpointSuspend());
		}
	}
	
	/**
	 * Called for every read and for writes to RAM while recording. ROM counts therefore include
	 * data reads as well as instruction fetches. A counter saturates at Long.MAX_VALUE instead of
	 * wrapping, and so does the running sum.
	 */
	private final void updateCoverage(int address) {
		if (isROMaddress(address)) {
			// The CPU address is mapped to an offset, and excluded or unmappable offsets are
			// skipped before anything is counted.
			int offset = mapAddress(address);
			if (isROMcoverageExcluded(offset)) {
				return;
			}
			// An entry that becomes non-zero for the first time raises the count of covered
			// offsets.
			if (getCoverage(offset) == 0L) {
				numCoverage++;
			}
			// Saturation keeps the counter from wrapping to a negative value after Long.MAX_VALUE
			// increments.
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
	
	/**
	 * Handles a read that the system reports as uninitialized. The access values are placed in
	 * breakpointVariables so that the condition and message can use them, and the hit text names
	 * the RAM symbol at the address when one exists.
	 */
	private final void handleReadUninitializedMemory(final int addr, final int val) {
		if (skipExceptions || !isUninitializedMemoryBreakpointEnabled()) {
			return;
		} else {
			breakpointVariables.put("source", addr);
			breakpointVariables.put("oldvalue", val);
			breakpointVariables.put("value", val);
			// Reads at the previous PC, at PC or at PC-1 are classed as execution (op 2). Every
			// other read is classed as a data read (op 0).
			breakpointVariables.put("op", addr == getPrevPC() || addr == getPC() || addr == getPC()-1 ? 2 : 0);
			
			if (isUninitializedMemoryBreakpointConditionMet()) {
				Symbols.Symbol symbol = Symbols.findRAMSymbol(addr, symbolsByAddress);
				setErrorBreakpointHit("Reading from uninitialized memory at "+(symbol != null ? symbol.getLabel() : cpuAddressToString(addr).trim()), getUninitializedMemoryBreakpointMessageExpression(), isUninitializedMemoryBreakpointSuspend());
				// The runner waits here until resumed, because this hook runs in the middle of the
				// access.
				sleepWhileSuspended();
			}
			
		}
	}

	/**
	 * Publishes the access values and, for an instruction fetch, a computed jump or call target.
	 * It then fires when the watchpoint watches reads and its condition holds. The hit text names
	 * the RAM or ROM symbol at the address when one exists.
	 */
	private final void handleReadWatchpoint(Watchpoint wp, boolean execution, int addr, int data) {
		breakpointVariables.put("source", addr);
		breakpointVariables.put("oldvalue", data);
		breakpointVariables.put("value", data);
		breakpointVariables.put("op", !execution && addr != getPC() && addr != getPC() - 1 ? 0 : 2);

		// Jump/call target of the instruction being executed, -1 if none
		int destination = -1;
		if (execution) {
			boolean gameBoy = getDecoratedSystem() instanceof GameBoy;
			int opcode = peekByte(addr);
			if ((opcode & 0xC7) == 0xC7) {
				// Opcodes whose bits under mask 0xC7 are all set give a fixed target. For example,
				// 0xD7 gives 0xD7 - 0xC7 = 0x10.
				destination = opcode - 0xC7;
			} else if (opcode == 0xE9) {
				// Opcode 0xE9 takes the target from the value of register index 2.
				destination = getRegisterValue(2);
			} else if (((opcode & 0xF7) == 0x10 && (!gameBoy || opcode != 0x10)) || (opcode & 0xE7) == 0x20) {
				// These opcodes give a relative target: the address two bytes on, plus the next
				// byte as a signed offset. Opcode 0x18 at $0200 followed by $FE gives $0200.
				// Opcode 0x10 is left out when the decorated system is of the class tested above.
				destination = addr + 2 + (byte) peekByte(addr + 1);
			} else if (opcode == 0xC3 || opcode == 0xCD || ((opcode & 0xC7) == 0xC4) || ((opcode & (gameBoy ? 0xE7 : 0xC7)) == 0xC2)) {
				// These opcodes give an absolute little-endian target from the two following
				// bytes. 0xC3 at $0100 followed by $50, $01 gives $0150. The last mask depends on
				// the system class.
				destination = (peekByte(addr + 2) << 8) | peekByte(addr + 1);
			}
		}
		breakpointVariables.put("destination", destination);

		// isRead is tested again here because callers outside readByte may pass in any watchpoint.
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
		// The real read happens first, so watchpoints see the value that was actually read. Every
		// failure after this is printed and swallowed, and the read still returns its data.
		int data = super.readByte(addr, op);
		try {
			boolean ram = isRAMaddress(addr);
			// Coverage counts every read, including instruction fetches, while recording is on.
			if (recordCoverage) {
				updateCoverage(addr);
			}
			// Kept in a field, because handleStackWrite later records it as the source of a pushed
			// value.
			prevPC = getPrevPC();

			boolean debugEnabled;
			// A read at the previous PC is treated as an instruction fetch. Only CPU-map
			// watchpoints are checked for it, with the execution flag set. ROM, RAM and SRAM maps
			// and stack tracking are skipped for fetches.
			if (addr == prevPC) {
				debugEnabled = isSuspended();
				for (Breakpoint breakpoint : getMemoryLocationBreakpoints("cpu", addr)) {
					if (breakpoint instanceof Watchpoint && isBreakpointEnabled(breakpoint) && ((Watchpoint) breakpoint).isRead()) {
						handleReadWatchpoint((Watchpoint) breakpoint, true, addr, data);
					}
				}
			} else {
				// A read of the byte just below SP counts as a stack read. When the previous stack
				// read was the byte one lower, the two form a word, with this byte high and the
				// earlier one low, which is handed to handleStackRead at the lower address.
				boolean stackRead = false;
				int sp = getSP();
				// Stack reads are kept out of the polling count below, so that pops do not look
				// like a busy-wait loop.
				if (addr + 1 == sp) {
					if (tmpPrevSP + 1 == sp) {
						handleStackRead(addr - 1, (data << 8) | tmpPrevStackValue);
					}
					stackRead = true;
					tmpPrevSP = addr + 1;
					tmpPrevStackValue = data;
				}
				if (ram && !stackRead) {
					if (addr != readOnScanlineAddress1 && addr != readOnScanlineAddress2) {
						// Address differs from the last two reads
						readsOnScanline = 0;
					}
					readsOnScanline++;
					// Alternates between two address slots, so reads that cycle between two
					// addresses keep the count rising.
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
				// The area maps are keyed by mapped offsets, so the address is mapped before each
				// lookup.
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
			// The runner sleeps only when a watchpoint in this read caused the suspension.
			// debugEnabled was captured before the watchpoint loops ran.
			if (!debugEnabled) {
				sleepWhileSuspended();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return data;
	}

	/**
	 * Every port read counts towards the polling total of the scanline. Port watchpoints see the
	 * port number as both source and port, and op 0 for a read.
	 */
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

	/**
	 * Every port write counts as a write on the current scanline for the usage estimate. op is 1
	 * for writes.
	 */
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

	/**
	 * Runs before memory is written, so peekByte still returns the old byte for "oldvalue".
	 */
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

	/**
	 * Returns the position of the code in getErrorCodes(). An unknown code gives the array length,
	 * which every getter treats as disabled.
	 */
	private int indexOfErrorCode(int code) {
		int[] errorCodes = getErrorCodes();
		for (int i = 0; i < errorCodes.length; i++) {
			if (errorCodes[i] == code) {
				return i;
			}
		}
		return errorCodes.length;
	}

	/**
	 * The faulting address is published as "source" for the condition and the message.
	 */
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
		// Captures the ROM mapping of the previous PC before the write. If the write remaps that
		// address, the write switched the bank under the executing code, which triggers the
		// bank-swap check.
		int prevPC = getPrevPC();
		// Despite its name, this holds the mapped address of prevPC, which is compared again after
		// the write.
		int bank = mapAddress(prevPC);
		boolean debugEnabled = isSuspended();

		// CPU-map watchpoints are checked for every address, before the area-specific ones.
		for (Breakpoint breakpoint : getMemoryLocationBreakpoints("cpu", addr)) {
			if (breakpoint instanceof Watchpoint && isBreakpointEnabled(breakpoint) && ((Watchpoint) breakpoint).isWrite()) {
				handleWriteWatchpoint((Watchpoint) breakpoint, addr, data);
			}
		}
		Breakpoint[] breakpoints;
		// ROM writes take a short path: ROM watchpoints, an optional sleep, the write and the
		// bank-swap check. Coverage, stack tracking and usage counting are skipped.
		if (isROMaddress(addr)) {
			for (Breakpoint breakpoint : getROMbreakpoints(mapAddress(addr))) {
				if (breakpoint instanceof Watchpoint && isBreakpointEnabled(breakpoint) && ((Watchpoint) breakpoint).isWrite()) {
					handleWriteWatchpoint((Watchpoint) breakpoint, addr, data);
				}
			}
			// The sleep happens before the write, so a suspension caused by a write watchpoint
			// shows memory as it was before the write.
			if (!debugEnabled) {
				sleepWhileSuspended();
			}
			super.writeByte(addr, data, op);
			// The write may have switched banks, so PC's mapping is taken again and compared with
			// the value captured before the write.
			if (mapAddress(getPrevPC()) != bank) { // ROM BANK SWITCHING
				handleBankSwapAtPC();
			}
			return;
		}
		boolean ram = isRAMaddress(addr);
		boolean sram = isSRAMaddress(addr);
		// Only writes to RAM are counted as coverage. SRAM and other writes are not.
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
		// As in the ROM path, the pause happens before memory changes.
		if (!debugEnabled) {
			sleepWhileSuspended();
		}
		boolean stackWrite = false;
		// Pairs the two bytes of a stack write in either order. A write at SP that follows a write
		// at SP+1 makes a word with the earlier byte high.
		if (addr == getSP()) {
			if (tmpPrevSP == addr + 1) {
				handleStackWrite(addr, (tmpPrevStackValue << 8) | data);
			}
			stackWrite = true;
			tmpPrevSP = addr;
			tmpPrevStackValue = data;
		} else if (addr == getSP() + 1) {
			// A write at SP+1 that follows a write at SP makes a word with this byte high, placed
			// at the lower address.
			if (tmpPrevSP == addr - 1) {
				handleStackWrite(addr - 1, (data << 8) | tmpPrevStackValue);
			}
			stackWrite = true;
		} else {
			// An ordinary write over a stack slot forgets which instruction pushed that slot. If
			// this address had no source, the word starting one byte lower is tried instead.
			if (removeStackSource(addr) < 0) {
				removeStackSource(addr - 1);
			}
		}
		// Stack writes are left out of the usage estimate. Every other write counts for the
		// current scanline.
		if (!stackWrite) {
			registerWriteOnScanline(getScanline());
		}
		super.writeByte(addr, data, op);
		if (mapAddress(getPrevPC()) != bank) { // ROM BANK SWITCHING
			handleBankSwapAtPC();
		}
	}

	/**
	 * A loaded state invalidates all derived debugger state, so the mapped address, stack sources,
	 * interrupt tracking and the trace are rebuilt from the new state.
	 */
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

	/**
	 * Detaches the debugger, the port listener and the event listener while the underlying reset
	 * runs, so accesses made during the reset reach none of this class's hooks. Everything is
	 * attached again afterwards.
	 */
	@Override
	public void reset() {
		super.setDebugger(null);
		super.removePortListener(portListener);
		removeSystemEventListener(this);
		// Runs with the hooks detached. They are attached again on the lines that follow.
		super.reset();
		super.setDebugger(this);
		super.addPortListener(portListener);
		addSystemEventListener(this);

		resetDebugger();
	}

	/**
	 * Rebuilds derived state from the current PC and clears the stepping targets, counters, stack
	 * sources, the pending hit, interrupt tracking and the trace. Listeners are then told about
	 * the change, the reset and the cleared hit.
	 */
	private void resetDebugger() {
		address = mapToRomAddress(getPC());
		biosSkipped = false;
		prevPC = -1;
		prevScanline = 0;
		runToAddress = -1;
		runToScanline = -1;
		stepOverAddress = -1;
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

	/**
	 * Runs one instruction at a time, so that line breakpoints, stepping targets, interrupt entry
	 * and usage counting can be checked between instructions. Returns the leftover cycle budget,
	 * which is zero or negative once the last instruction overran: 100 cycles with instructions of
	 * 40, 40 and 24 returns -4. While suspended it sleeps 1 ms and returns 0.
	 */
	@Override
	public int execute(int cycles) {
		// Until the cartridge is enabled, execution runs with no hooks attached, so code from
		// before the cartridge stage is neither traced nor stopped.
		if (!biosSkipped && !isCartridgeEnabled()) {
			super.setDebugger(null);
			super.removePortListener(portListener);
			removeSystemEventListener(this);
			int maxBiosCycles = getCyclesPerSecond();
			// executeOnce(0) returns the negated cycle count, so adding it spends a budget of one
			// emulated second. The loop also continues past that budget for as long as PC stays in
			// RAM.
			while ((maxBiosCycles > 0 && !isCartridgeEnabled()) || isRAMaddress(getPC())) {
				maxBiosCycles += super.executeOnce(0);
			}
			// The run above uses up this call's budget, so the main loop below does not run on
			// this call.
			cycles = 0;
			// If the cartridge is still not enabled, the method returns and the next call tries
			// again with a fresh budget.
			if (!isCartridgeEnabled()) {
				return 0;
			}

			// The hooks are attached again and the debugger state is taken from the first
			// cartridge instruction, including any line breakpoint there.
			super.setDebugger(this);
			super.addPortListener(portListener);
			addSystemEventListener(this);
			prevScanline = getScanline();
			address = mapToRomAddress(getPC());
			fireInstructionExecuted();
			fireChangeOccurred();
			biosSkipped = true;
			// A line breakpoint at the very first cartridge address can fire before that
			// instruction runs.
			handleLineBreakpoints(address);
		} else if (!isSuspended()) {
			// While running, listeners are updated at most every 100 ms. An unmapped PC resets the
			// timestamp, so the next mapped instruction is shown at once.
			if (address < 0) {
				lastGUIupdate = 0; // Unmapped address => force a GUI update on the next check
			} else {
				if (System.currentTimeMillis() - lastGUIupdate >= 100) { // 1/10 second
					fireChangeOccurred();
					lastGUIupdate = System.currentTimeMillis();
				}
			}
		}
        while (cycles > 0) {
			// The check runs before every instruction, so a suspension raised by the previous
			// instruction stops the loop before anything else executes.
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
			// Interrupt state is captured before the instruction, because entering an interrupt is
			// recognised by its change.
			fireExecutingInstruction();
			boolean prevInterruptsEnabled = isInterruptsEnabled();
			// -1 means no stack access so far; the stack hooks set a value during the instruction
			// if it touches the stack.
			tmpPrevSP = -1;
			// While halted, executeOnce receives the whole remaining budget and its result is the
			// cycles left. Otherwise, executeOnce(0) returns the negated cycles that one
			// instruction took.
			if (isHalted()) {
				executeCycles = cycles - super.executeOnce(cycles);
			} else {
				executeCycles = -super.executeOnce(0);
			}
			// cycles may go negative here, which ends the loop and is returned to the caller as
			// the overrun.
			cycles -= executeCycles;
			updateTrace();

			final int pc = getPC();
			address = mapToRomAddress(pc);
			executedCycles += executeCycles;
			executedInstructions++;
			int scanline = getScanline();
			// The first halt in a frame credits every earlier scanline as fully busy.
			// haltedOnScanline stops the current scanline from being credited when the next one
			// begins.
			if (isHalted()) {
				haltedOnScanline = true;
				if (!haltedOnFrame) {
					for (int line = 0; line < scanline; line++) {
						for (int i = 0; i < WRITES_PER_SCANLINE; i++) {
							registerWriteOnScanline(line);
						}
					}
					haltedOnFrame = true;
				}
			}
			// Runs once per scanline change. A scanline that was neither halted nor spent in
			// polling gets the full five writes. The polling count is then reset.
			if (scanline != prevScanline) {
				if (!haltedOnScanline && readsOnScanline < READS_PER_SCANLINE) {
					for (int i = 0; i < WRITES_PER_SCANLINE; i++) {
						registerWriteOnScanline(scanline);
					}
				}
				readsOnScanline = 0;
				haltedOnScanline = false;
				executedScanlines++;

				// A smaller scanline number means a new frame has started. The previous number
				// becomes the frame length, and the cpuUsage divisors are recomputed from it.
				if (scanline < prevScanline) {
					lastScanline = prevScanline;
					writesPerFrame = lastScanline * WRITES_PER_SCANLINE;
					halfPercentWritesPerFrame = (writesPerFrame + 100) / 200;
					haltedOnFrame = false;
				}
				// Frame statistics are taken only when vblank starts, not during every vblank
				// scanline.
				if (!wasVBlank && isVBlank()) {
					handleFrameFinished();
				}

				// Checked only on a scanline change, so advanceFrame stops when the same scanline
				// number returns one frame later.
				if (scanline == runToScanline) {
					suspend();
				}
				wasVBlank = isVBlank();
			}

			prevScanline = scanline;

			// Interrupt entry is inferred when the instruction touched the stack, interrupts went
			// from enabled to disabled, and PC now sits at an interrupt address. The PC itself is
			// passed as the interrupt number.
			if (tmpPrevSP >= 0 && prevInterruptsEnabled && !isInterruptsEnabled() && isInterruptAddress(pc)) {
				handleInterruptTaken(pc);
			}
			fireInstructionExecuted();
			// Line breakpoints are checked at the new address, before the instruction there runs.
			handleLineBreakpoints(address);
			// Example for step over: with stepOverAddress $0150, landing on $0153 suspends, while
			// landing on $0200 keeps running.
			if (isStepping() || address == runToAddress || ((stepOverAddress >= 0) && (address > stepOverAddress) && (address - stepOverAddress <= 5)) || suspendOnNextMappedLine) {
				suspend();
			}
		}
		// A leftover or negative budget is returned only after the loop has finished. The
		// suspended path above returns 0 instead.
		return cycles;
	}

	/**
	 * Only the first enabled, non-watchpoint breakpoint whose condition holds fires for an
	 * address. Its condition is evaluated again on every visit.
	 */
	private void handleLineBreakpoints(int address) {
		// Line breakpoints (may have conditions which change for every execution)
		for (Breakpoint breakpoint : getROMbreakpoints(address)) {
			// Line breakpoint (watchpoints are triggered outside this method)
			if (isBreakpointEnabled(breakpoint) && isBreakpointConditionMet(breakpoint) && !(breakpoint instanceof Watchpoint)) {
				setBreakpointHit(breakpoint, "Line Breakpoint hit", breakpoint.isSuspend());
				break;
			}
		}
	}
	
	/**
	 * Stepping is held off while the CPU is halted or PC is unmapped, so a step lands on the next
	 * instruction at a mapped address.
	 */
	public boolean isStepping() {
		if (stepping && address >= 0 && !isHalted()) {
			return true;
		}
		
		return false;
	}

	/**
	 * An address counts as source-mapped when the current source map names a file for it.
	 */
	private static boolean isSourceMapped(int address) {
		SourceMap sourceMap = Z80Disassembler.getSourceMap();
		if (sourceMap != null && sourceMap.getFileROM(address) != null) {
			return true;
		}
		return false;
	}

	/**
	 * -2 is the fill value that marks trace slots that have not been filled yet.
	 */
	private void clearTrace() {
		trace.fill(-2);
	}
	
	private void updateTrace() {
		trace.add(getAddress());
	}
	
	public CyclicIntStack getTrace() {
		return trace;
	}

	/**
	 * Error hits all share NULL_BREAKPOINT. An optional message expression replaces the built-in
	 * text.
	 */
	private void setErrorBreakpointHit(String message, Expression messageExpression, boolean suspend) {
		setBreakpointHit(NULL_BREAKPOINT, message, messageExpression, suspend);
	}

	private void setBreakpointHit(Breakpoint breakpoint, String message, boolean suspend) {
		setBreakpointHit(breakpoint, message, null, suspend);
	}
	
	/**
	 * Runs the breakpoint's action when it has one. Otherwise it builds the hit text, suspends if
	 * asked, and always logs a debug event and notifies listeners, so breakpoints that do not
	 * suspend still report their hits.
	 */
	private void setBreakpointHit(Breakpoint breakpoint, String message, Expression messageExpression, boolean suspend) {
		Breakpoint.Action action = breakpoint.getAction();
		// With an action, the usual message handling is skipped. The hit is recorded and reported
		// only if the action left the debugger suspended.
		if (action != null) {
			action.performAction();
			if (suspended) {
				breakpointHit = breakpoint;
				addDebugEvent(breakpoint == NULL_BREAKPOINT ? DebuggableSystem.DebugEvent.EXCEPTION : DebuggableSystem.DebugEvent.BREAKPOINT, message);
				fireBreakpointHit(this.getPrevPC(), message);
			}
			return;
		}

		// An explicit message expression comes first, then the cached one, and then the
		// breakpoint's message text parsed now and cached.
		Expression expr = messageExpression != null ? messageExpression : breakpointMessages.get(breakpoint);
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
		// The message is evaluated with the current breakpointVariables, so it can print the
		// value, address or operation of the access.
		if (expr != null) {
			message = expr.getValueString(getVariables(), functions);
		}
		
		// Only suspending hits set breakpointHit and its text. Hits that do not suspend still
		// reach the debug log and the listeners below.
		if (suspend) {
			breakpointHit = breakpoint;
			// A short earlier error text is kept in front of the new message. A text left by a
			// failed condition, "Unknown variable foo", followed by "Line Breakpoint hit" gives
			// "Unknown variable foo - Line Breakpoint hit". An earlier text of 100 characters or
			// more is replaced.
			if (breakpointMessage != null && breakpointMessage.length() < 100) {
				breakpointMessage += " - " + message;
			} else {
				breakpointMessage = message;
			}
			suspend();
		}

		// The event kind is EXCEPTION for the shared error breakpoint and BREAKPOINT for user
		// breakpoints. Listeners receive the previous PC as the location.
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

	/**
	 * Replaces the symbol list and both address maps. ramSymbols is assigned a new empty map
	 * inside the call that builds symbolsByAddress.
	 */
	public Map<List<Symbol>> loadSymbols(File file) {
		symbols = Symbols.loadSymbols(file);
		symbolsByAddress = Symbols.getSymbolsByAddress(symbols, 
				ramSymbols = new util.map.HashMap<List<Symbol>>(), this);
		return symbolsByAddress;
	}
	
	/**
	 * Loads a debug file against the current symbols, giving it every name that the variable
	 * provider resolves by itself, so the file can refer to them. Any previous interpreter is
	 * disposed of first.
	 */
	public DebugFile loadDebugFile(File file, String warnings, WarningHandler warningHandler) throws IOException {
		if (debugFileInterpreter != null) {
			debugFileInterpreter.dispose();
		}

		// Names known to the debug file
		List<String> constants = new ArrayList<>();
		constants.add("va");

		// Each register adds its full lower-case name, its first letter and the rest of it: "de"
		// adds "de", "d" and "e".
		String[] regNames = getRegisterNames();
		for (int i = 0; i < regNames.length; i++) {
			String reg = regNames[i].toLowerCase();
			constants.add(reg);
			constants.add(reg.substring(0, 1));
			constants.add(reg.substring(1));
		}

		// A flag written "x/y" adds both "xf" and "yf". Other flags add their name followed by f.
		String[] flagNames = getFlagNames();
		for (int i = 0; i < flagNames.length; i++) {
			String flag = flagNames[i].toLowerCase();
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

		// Built from the same symbol list that loadSymbols produced, so symbols should be loaded
		// first.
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
	 * Returns the label at the address. Failing that, it returns the label one byte lower followed
	 * by " + 1", and otherwise null. With a label at $C000, $C001 gives "label + 1" and $C002
	 * gives null when nothing else is defined.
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

	/**
	 * Reads a coverage file: the signature, one version byte, then a gzip stream. The stream holds
	 * the ROM length, the counters, the two exclusion bit sets and then the ROM and RAM counts,
	 * all little-endian. A missing file is ignored, and other errors are printed.
	 */
	public void loadCoverage(File file) {
		try {
			BufferedInputStream in = new BufferedInputStream(new FileInputStream(file));
			byte[] bytes = new byte[COVERAGE_DATA_SIGNATURE.length()];
			in.read(bytes);
			// A signature or version that does not match closes the stream and throws. The
			// exception is caught below and printed.
			if (!COVERAGE_DATA_SIGNATURE.equals(new String(bytes))) {
				in.close();
				throw new UnsupportedOperationException("Invalid signature!");
			}
			// The version byte is written outside the compressed part, so it can be checked before
			// decompressing.
			int version = in.read();
			if (version < COVERAGE_DATA_MIN_VERSION || version > COVERAGE_DATA_VERSION) {
				in.close();
				throw new UnsupportedOperationException("Invalid version number!");
			}
			GZIPInputStream gzip = new GZIPInputStream(in);
			byte[] data = IOUtilities.toByteArray(gzip);
			gzip.close();

			// Reset coverage data while keeping the recording state
			boolean oldRecord = recordCoverage;
			// Turning recording off and clearing drops the arrays, and turning it on allocates
			// fresh ones sized for the current ROM and RAM. Restoring the old flag afterwards
			// keeps those arrays even if recording was off.
			setRecordCoverage(false);
			clearCoverageData();
			setRecordCoverage(true);
			setRecordCoverage(oldRecord);

			// Numbers in the file are little-endian, matching saveCoverage.
			ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
			int len = buffer.getInt();
			// A file recorded for a ROM of a different size is rejected.
			if (len != coverage.length) {
				throw new UnsupportedOperationException("Invalid size!");
			}
			numCoverage = buffer.getInt();
			sumCoverage = buffer.getLong();
			maxCoverage = buffer.getLong();
			numRamCoverage = buffer.getInt();
			sumRamCoverage = buffer.getLong();
			maxRamCoverage = buffer.getLong();
			
			// The byte count comes from BitSet.size(), which is the allocated capacity in bits, a
			// multiple of 64, not the ROM length. saveCoverage uses the same count, and the RAM
			// bit set is read with it too.
			byte[] excluded = new byte[coverageExclude.size() / 8];
			buffer.get(excluded); // Read coverageExclude
			coverageExclude.clear();
			for (int i1 = 0; i1 < excluded.length; i1++) {
				for (int i2 = 0; i2 < 8; i2++) {
					// Bits are stored most significant first. A byte of 0x80 at position 0
					// excludes offset 0.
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
	
			// The long view starts at the buffer's current position and keeps its little-endian
			// order. The ROM counts are read first and then the RAM counts.
			LongBuffer longBuffer = buffer.asLongBuffer();
			longBuffer.get(coverage);
			longBuffer.get(ramCoverage);
		} catch (FileNotFoundException e) {
			// Ignore
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes the format that loadCoverage reads. When no ROM offset has been counted, the file is
	 * deleted instead.
	 */
	public void saveCoverage(File file) {
		if (numCoverage > 0) {
			try {
				BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(file));
				out.write(COVERAGE_DATA_SIGNATURE.getBytes());
				out.write(COVERAGE_DATA_VERSION);
				GZIPOutputStream gzip = new GZIPOutputStream(out);
				// Sized for all counts. The same array first holds the 44-byte header and is then
				// reused from position 0 for the counts.
				ByteBuffer buffer = ByteBuffer.allocate(8 * (coverage.length + ramCoverage.length)).order(ByteOrder.LITTLE_ENDIAN);
				buffer.putInt(coverage.length);
				buffer.putInt(numCoverage);
				buffer.putLong(sumCoverage);
				buffer.putLong(maxCoverage);
				buffer.putInt(numRamCoverage);
				buffer.putLong(sumRamCoverage);
				buffer.putLong(maxRamCoverage);
				// Writes only the header bytes, up to the current position.
				gzip.write(buffer.array(), 0, buffer.position());
				// Rewinding lets the long view below start at byte 0, so the final write sends
				// exactly the ROM and RAM counts.
				buffer.rewind();
	
				// Uses the same capacity-based byte count and most-significant-first bit order
				// that loadCoverage expects.
				byte[] excluded = new byte[coverageExclude.size() / 8];
				for (int i = 0; i < coverageExclude.size(); i++) {
					if (coverageExclude.get(i)) {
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
	
				// Fills the whole buffer with the ROM counts followed by the RAM counts.
				LongBuffer longBuffer = buffer.asLongBuffer();
				longBuffer.put(coverage);
				longBuffer.put(ramCoverage);
				gzip.write(buffer.array());
				gzip.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// An empty coverage set leaves no file behind.
			file.delete();
		}
	}
	
	/**
	 * Tries to build each invalid entry again, for example after symbols were loaded. A success
	 * replaces the entry at the same index in the area named by its "location" attribute, where a
	 * missing location means ROM.
	 */
	public void recreateInvalidBreakpoints() {
		for (int i = 0; i < breakpoints.size(); i++) {
			Breakpoint breakpoint = breakpoints.get(i);
			if (breakpoint instanceof InvalidBreakpoint) {
				InvalidBreakpoint ibp = (InvalidBreakpoint)breakpoint;
				Breakpoint bp = ibp.recreate(breakpointAddressEvaluator);
				// recreate returns the same object when it still fails, and that entry is left as
				// it is.
				if (bp != breakpoint) {
					String location = ibp.getAttributes().get("location");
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
	 * First loads the error-breakpoint settings from the properties. Keys are built from the
	 * system class name, the setting and the error code, so a system "Foo" with code 3 uses
	 * "FooErrorBreakpointEnabled3". Suspend defaults to true. Then every breakpoint is replaced
	 * with those read from the file, one per line.
	 */
	public void loadBreakpoints(File f) {
		Properties properties = Emulicious.getProperties();
		String system = getDecoratedSystem().getClass().getSimpleName();
		int[] errorCodes = getErrorCodes();
		// Missing enabled values read as false, and a missing condition or message stays null,
		// which the getters report as "".
		for (int i = 0; i < errorBreakpointEnabled.length; i++) {
			int errorCode = errorCodes[i];
			errorBreakpointEnabled[i] = Boolean.parseBoolean(properties.getProperty(system + "ErrorBreakpointEnabled" + errorCode));
			errorBreakpointSuspend[i] = Boolean.parseBoolean(properties.getProperty(system + "ErrorBreakpointSuspend" + errorCode, "true"));
			errorBreakpointCondition[i] = properties.getProperty(system + "ErrorBreakpointCondition" + errorCode);
			errorBreakpointMessage[i] = properties.getProperty(system + "ErrorBreakpointMessage" + errorCode);
		}

		// Existing breakpoints are removed before the file is read, so the loaded set replaces
		// them instead of adding to them.
		clearBreakpoints();
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(f)));
			String s = br.readLine();
			while (s != null) {
				try {
					java.util.Map<String, String> attributes = Breakpoint.parseAttributes(s);
					Breakpoint breakpoint = Breakpoint.create(attributes, breakpointAddressEvaluator);
					// Invalid lines are kept in the list only, without a listener event, so they
					// can be corrected or recreated later.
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
							addROMbreakpoint(breakpoint);
						} else {
							addMemoryLocationBreakpoint(location, breakpoint);
						}
					}
				} catch (Exception e) {
					// A bad line is printed and skipped, and reading continues with the next one.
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

	/**
	 * Saves error-breakpoint settings only for error types that have a label. Then it writes one
	 * line per breakpoint, or deletes the file when there are none.
	 */
	public void saveBreakpoints(File f) {
		Properties properties = Emulicious.getProperties();
		String system = getDecoratedSystem().getClass().getSimpleName();
		int[] errorCodes = getErrorCodes();
		for (int i = 0; i < errorBreakpointEnabled.length; i++) {
			int errorCode = errorCodes[i];
			String label = Emulicious.getErrorBreakpointLabel(getDecoratedSystem(), i);
			// Error types without a label are not saved, so their settings are not written to the
			// properties.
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
						// Only watchpoints get a location attribute. Line breakpoints are saved
						// without one, and loading treats a missing location as ROM.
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
			// An empty list removes any earlier file instead of writing an empty one.
			f.delete();
		}
	}
	
	/**
	 * Null and invalid breakpoints give "". The fixed areas are tested in the same order as
	 * removeBreakpoint, then the named location maps. A breakpoint found in no map throws.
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
		
		// Named locations are stored under lower-case keys, so the name returned here is lower
		// case.
		for (String location : memoryLocationBreakpoints.keySet()) {
			if (isMemoryLocationBreakpoint(location, breakpoint)) {
				return location;
			}
		}
		
		// Callers such as isMemoryLocationBreakpoint catch this exception and treat the breakpoint
		// as not being in any location.
		throw new IllegalArgumentException("Location of breakpoint is unknown: " + breakpoint);
	}

	@Override
	public void memoryChanged(int address) {
		fireMemoryChanged(address);
	}
	
	/**
	 * Messages may be rewritten by the MessageHandler before they reach the receivers.
	 */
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
			// The second argument is used as the address of the read, and the current byte there
			// is passed along as the value.
			handleReadUninitializedMemory(pc, peekByte(pc));
		} else {
			handleErrorBreakpoint(id, pc);
		}
	}
	
	@Override
	public void vramRead(int address, int data) {
		// Outside any interrupt, if the last VRAM address write came from an interrupt and the
		// address now differs from the one saved at interrupt entry, the access is reported as an
		// error. The watchpoints are not checked for that access.
		if(!skipExceptions && isInterruptBreakpointEnabled() && isInterruptBreakpointConditionMet()
				&& !isExecutingInterrupt() && lastVAwriteDuringInterrupt && getVRAMaddress() != interruptedVA) {
			setErrorBreakpointHit(String.format("Inconsistent state after interrupt: VRAM address changed from %04X to %04X", interruptedVA, getVRAMaddress()),
				getInterruptBreakpointMessageExpression(), isInterruptBreakpointSuspend());
			return;
		}
		// Captured before the watchpoints run, so only a suspension caused by this read puts the
		// runner to sleep.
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
	
	/**
	 * Same interrupt check as vramRead. Write watchpoints receive both the old and the new byte.
	 */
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
	
	/**
	 * Recorded on every VRAM address write, so a later write outside an interrupt clears the flag
	 * again.
	 */
	@Override
	public void vramAddressWritten() {
		lastVAwriteDuringInterrupt = isExecutingInterrupt();
	}
	
	/**
	 * Reports the cancelled write only while an interrupt is running.
	 */
	@Override
	public void vramAddressWriteCancelled() {
		if(!skipExceptions && isExecutingInterrupt() && isInterruptBreakpointEnabled() && isInterruptBreakpointConditionMet())
			setErrorBreakpointHit("VRAM address write cancelled by interrupt", getInterruptBreakpointMessageExpression(),
					isInterruptBreakpointSuspend());
	}
	
	// "op" variable: 0 = read, 1 = write, 2 = execute
	private final void handleVRAMwriteWatchpoint(Watchpoint watchpoint, int address, int oldData, int newData) {
		// The old byte comes from the caller, because by the time of this hook VRAM may already
		// hold the new byte.
		breakpointVariables.put("source", address);
		breakpointVariables.put("oldvalue", oldData);
		breakpointVariables.put("value", newData);
		breakpointVariables.put("op", 1);
		if(watchpoint.isWrite() && isBreakpointConditionMet(watchpoint))
			setBreakpointHit(watchpoint, String.format("Watchpoint hit: Writing %02X to VRAM at %s", newData, vramAddressToString(address)), watchpoint.isSuspend());
	}
	
	private final void handleVRAMreadWatchpoint(Watchpoint watchpoint, int address, int data) {
		breakpointVariables.put("source", address);
		breakpointVariables.put("oldvalue", data);
		breakpointVariables.put("value", data);
		breakpointVariables.put("op", 0);
		if(watchpoint.isRead() && isBreakpointConditionMet(watchpoint))
			setBreakpointHit(watchpoint, String.format("Watchpoint hit: Reading %02X from VRAM at %s", data, vramAddressToString(address)), watchpoint.isSuspend());
	}
	
	/**
	 * Checks the named location's write watchpoints, then sleeps when one of them caused the
	 * suspension.
	 */
	@Override
	public void memoryLocationWrite(String name, int address, int oldData, int newData) {
		// check to see if debugger is suspended
		boolean suspended = isSuspended();
		
		// getMemoryLocationBreakpoints lower-cases the name, so the system may report it in any
		// case.
		for(Breakpoint breakpoint : getMemoryLocationBreakpoints(name, address)) {
			if(breakpoint instanceof Watchpoint) {
				if(isBreakpointEnabled(breakpoint) && ((Watchpoint)breakpoint).isWrite())
					handleWatchpointWrite((Watchpoint)breakpoint, address, oldData, newData);
			}
		}
		if(!suspended)
			sleepWhileSuspended();
	}
	
	/**
	 * The location name in the hit text is upper-cased, for example "PALETTES Watchpoint hit:
	 * Writing 1F to 3".
	 */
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
	
	/**
	 * For reads, oldvalue and value are the same byte.
	 */
	private final void handleWatchpointRead(Watchpoint watchpoint, int address, int value) {
		breakpointVariables.put("source", address);
		breakpointVariables.put("oldvalue", value);
		breakpointVariables.put("value", value);
		// Same execution test as handleReadUninitializedMemory: an address at the previous PC, at
		// PC or at PC-1 gives op 2.
		breakpointVariables.put("op", address == getPrevPC() || address == getPC() || address == getPC()-1 ? 2 : 0);
		if(watchpoint.isRead() && isBreakpointConditionMet(watchpoint))
			setBreakpointHit(watchpoint, String.format("%s Watchpoint hit: Reading %02X from %X", locationToString(watchpoint).toUpperCase(), value, address), watchpoint.isSuspend());
	}
	
	/**
	 * Maps a CPU address to the ROM-based address used by breakpoints and source maps. ROM maps
	 * directly. RAM goes through the RamRomMap, then the disassembler's RAM code table. SRAM uses
	 * the SRAM code table. Any other address gives -2, which marks PC as unmapped.
	 */
	public int mapToRomAddress(int address) {
		if(isROMaddress(address))
			return mapAddress(address);
		else if(isRAMaddress(address)) {
			RamRomMap ramRomMap = getRamRomMap();
			if(ramRomMap != null) {
				// For addresses that the isHRAMaddress check accepts on the system type tested
				// here, the CPU address is passed on without mapping.
				int ramRomAddress = (getDecoratedSystem() instanceof GameBoy && GameBoy.isHRAMaddress(address)) ? address : mapAddress(address);
				ramRomAddress = ramRomMap.toRomAddress(ramRomAddress);
				if(ramRomAddress >= 0)
					return ramRomAddress;
			}
			// Used when no RamRomMap exists or when it has no entry for the address.
			return Z80Disassembler.getRAMcodeAddress(mapAddress(address));
		} else if(isSRAMaddress(address)) {
			return Z80Disassembler.getSRAMcodeAddress(mapAddress(address));
		} else
			return -2;
	}
	
	public int getAddress() {
		return address;
	}
	
	/**
	 * Keeps the cached mapped address in step with PC after the bank or address changes.
	 */
	@Override
	public void setAddress(int bank, int address) {
		super.setAddress(bank, address);
		this.address = mapToRomAddress(getPC());
	}
	
	/**
	 * Scans upwards from SP for the first stack byte marked with source 0 and reads the
	 * little-endian word there. With SP at $DFF0 and a mark at $DFF2 over bytes $50, $01, the
	 * result is the mapping of $0150. Returns -1 when no mark is found.
	 */
	@Override
	public int getReturnAddress() {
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
	
	/**
	 * Changing PC through this method moves the cached mapped address with it, and listeners are
	 * notified.
	 */
	@Override
	public void setRegValue(int reg, int value) {
		super.setRegValue(reg, value);
		this.address = mapToRomAddress(getPC());
		fireChangeOccurred();
	}
	
	@Override
	public void setFlagSet(int flagBitNum, boolean set) {
		super.setFlagSet(flagBitNum, set);
		fireChangeOccurred();
	}
	
	/**
	 * When another debugger, or none, takes over, this debugger's hooks are removed and suspended
	 * is cleared. A runner waiting in sleepWhileSuspended then stops waiting.
	 */
	@Override
	public void setDebugger(DebuggableSystem debugger) {
		if(debugger != this) {
			removeSystemEventListener(this);
			removePortListener(portListener);
			suspended = false;
		}
		super.setDebugger(debugger);
	}

	/**
	 * The newest snapshot goes first and any redo history is discarded. The oldest snapshots are
	 * dropped beyond the limit.
	 */
	private void addAction(Action action) {
		undoStack.push(action);
		redoStack.clear();
		int historySize = SIZE_UNDO_STACK;
		// Example: 1 MiB of RAM is two units of 0x80000, which leaves 15 undo steps. Anything
		// smaller than 0x80000 keeps all 30.
		int ramMegaBytes = getRAM().length / 0x80000;
		historySize = historySize / Math.max(1, ramMegaBytes);
		if(undoStack.size() > historySize)
			undoStack.removeLast();
	}
	
	/**
	 * Undo and redo are offered only while suspended, because they replace the whole machine
	 * state.
	 */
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
	 * The current state is saved for redo under the same name. setState then resets the derived
	 * debugger state to match the restored one.
	 */
	public void undo() {
		if(canUndo()) {
			Action action = undoStack.pop();
			redoStack.push(new Action(action.getName(), getState().clone()));
			setState(action.getState(), false);
		}
	}
	
	/**
	 * The mirror of undo: the current state goes back onto the undo stack.
	 */
	public void redo() {
		if(canRedo()) {
			Action action = redoStack.pop();
			undoStack.push(new Action(action.getName(), getState().clone()));
			setState(action.getState(), false);
		}
	}
	
	/**
	 * Shows the name of the action that would be undone, for example "Undo Step Over".
	 */
	public String getUndoText() {
		return canUndo() ? "Undo "+undoStack.peek().getName() : "Undo";
	}
	
	public String getRedoText() {
		return canRedo() ? "Redo "+redoStack.peek().getName() : "Redo";
	}
	
	/**
	 * Like every fire method, this loops over the listener array snapshot.
	 */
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
	
	/**
	 * Callers pass the former list index in the second argument.
	 */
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
	
	/**
	 * Ignores a listener that is already registered, and rebuilds the array snapshot after adding.
	 */
	public final void addSystemListener(SystemListener listener) {
		if(!systemListenerList.contains(listener)) {
			systemListenerList.add(listener);
			systemListeners = systemListenerList.toArray(new SystemListener[systemListenerList.size()]);
		}
	}

	/**
	 * The array is rebuilt only when the listener was actually in the list.
	 */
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
	 * One interrupt in progress: the return address and SP at entry. Optionally it also holds a
	 * snapshot of the registers and banks 0 to 3, which handleInterruptExited compares once the
	 * interrupt returns.
	 */
	private class InterruptedState {
		private final int address;
		private final int stackAddress;
		private int[] registers;
		private int[] banks = new int[4];

		/**
		 * A fresh state has no register snapshot, so handleInterruptExited skips its comparison
		 * unless populate has been called.
		 */
		public InterruptedState(int address, int stackAddress) {
			this.address = address;
			this.stackAddress = stackAddress;
		}

		/**
		 * A pop at or above the saved SP with the saved return address ends this interrupt. With
		 * SP $DFEE and return $0234, popping $0234 at $DFEE matches. The same value popped at
		 * $DFE0, deeper in the stack, does not.
		 */
		boolean isAt(int stackAddress, int address) {
			return stackAddress >= this.stackAddress && address == this.address;
		}
		
		/**
		 * Snapshots the registers and banks at interrupt entry. SP is corrected for the pushed
		 * return address, and PC is replaced by the previous PC, the address execution resumes at
		 * after the interrupt.
		 */
		void populate() {
			registers = getRegValues();
			// increment sp by 2 bytes to counteract the saving of previous pc at the time
			// of the interrupt
			boolean spChanged = false;
			for(int i = registers.length - 1; i >= 0 && !spChanged; i--) {
				if(!isAdditionalRegister(i) && registers[i] == getSP() && !spChanged) {
					registers[i] += 2;
					spChanged = true;
				}
			}
			// PC is excluded from the exit comparison anyway. This stores the interrupted location
			// in its slot.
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
