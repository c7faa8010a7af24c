/*
 * Connects a debug-adapter-protocol client to the emulator's debugger. Client requests such as
 * launch, setBreakpoints, stackTrace, scopes, variables and evaluate are answered by calls on the
 * static Debugger and SystemDebugger. changeOccurred turns suspend and resume transitions into
 * stopped and continued events. create builds the single instance, setDebugger wires it to a
 * debugger, and start resets breakpoints and reference tables before registering the instance as a
 * listener. When the loaded source map is a C source map, a CDB symbol file is parsed into
 * globals, locals, struct layouts and block levels. Stepping, scopes, variables and evaluation
 * then switch to C-aware variants built on the CExpression tree.
 */
package platform.debugger;

import dap.AbstractDebugAdapter;
import dap.DebugAdapter;
import dap.messages.events.StoppedEvent;
import dap.messages.requests.EvaluateRequest;
import dap.messages.requests.InitializeRequest;
import dap.messages.requests.VariablesRequest;
import dap.types.DebugThread;
import dap.types.EvaluateResult;
import dap.types.Scope;
import dap.types.Source;
import dap.types.SourceBreakpoint;
import dap.types.SourceResult;
import dap.types.StackFrame;
import dap.types.StackFrameFormat;
import dap.types.SteppingGranularity;
import dap.types.ValueFormat;
import dap.types.Variable;

import disassembler.CSourceMap;
import disassembler.Symbols;
import disassembler.Z80Disassembler;

import lansator.LansatorSourceMap;

import expressions.ParseException;
import expressions.UnknownVariableException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import platform.Emulicious;

import sdcc.CDBParser;
import sdcc.cdb.FunctionRecord;
import sdcc.cdb.LinkerCRecord;
import sdcc.cdb.LinkerSymbolEndRecord;
import sdcc.cdb.LinkerSymbolRecord;
import sdcc.cdb.ModuleRecord;
import sdcc.cdb.Record;
import sdcc.cdb.SymbolRecord;
import sdcc.cdb.SymbolicRecord;
import sdcc.cdb.TypeChainRecord;
import sdcc.cdb.TypeRecord;

import variables.Variables;

/**
 * Runs as a single instance. It serves client requests and also receives system events, breakpoint
 * notifications and messages from the system debugger it is registered with.
 */
public class DAPDebugger extends AbstractDebugAdapter implements SystemDebugger.SystemListener, SystemDebugger.BreakpointListener, SystemDebugger.MessageReceiver {

	/**
	 * The client sees exactly one thread, and every event and request uses this id.
	 */
	private static final int DUMMY_THREAD_ID = 1;

	/**
	 * Returned unchanged by getThreads, so the emulated CPU appears as one thread.
	 */
	private static final DebugThread[] DUMMY_THREAD = new DebugThread[]{
			new DebugThread(DUMMY_THREAD_ID, "Thread")};

	/**
	 * Marks the disassembly view. setBreakpoints treats any positive source reference as
	 * disassembly, and sourceForFile attaches this value when a frame has no file.
	 */
	private static final int SOURCE_REFERENCE_DISASSEMBLY = 1;

	private static final StackFrame[] NO_STACK_FRAMES = new StackFrame[0];

	/**
	 * A shared empty result, package-visible so the nested C expression classes can return it.
	 */
	static final Variable[] NO_VARIABLES = new Variable[0];

	/**
	 * Static so the static entry points setDebugger, isTailCall and mapCDBAddress can reach them.
	 * setDebugger sets both together, and either may be null while no debugger is open.
	 */
	static Debugger debugger;
	private static SystemDebugger systemDebugger;

	/**
	 * The one live adapter. create only builds it while this is null, and dispose clears it.
	 */
	private static DAPDebugger instance;

	/**
	 * Keeps the failure from the last create call so getStatus can report it while no instance
	 * exists.
	 */
	private static Exception lastException;

	/**
	 * True when the session came from launch rather than attach; disconnect then unloads the ROM.
	 */
	private boolean launched;

	/**
	 * True only while launch is waiting for and opening the program file; exposed through
	 * isLaunching.
	 */
	private boolean launching;

	/**
	 * Line numbers are 0-based internally. When the client counts from 1, toClientLine adds 1 and
	 * fromClientLine subtracts 1.
	 */
	private boolean clientLinesStartAt1;

	/**
	 * Same rule as the line flag, applied to columns.
	 */
	private boolean clientColumnsStartAt1;

	/**
	 * Holds the suspended state seen at the last changeOccurred, which detects transitions against
	 * it. resume and the step requests clear it, so the suspend that follows always counts as a
	 * new stop.
	 */
	private boolean wasSuspended;

	/**
	 * Set by pause so that the next stop is reported with the PAUSE reason; changeOccurred clears
	 * it after reporting.
	 */
	private boolean pausing;

	// SDCC-specific debugging
	private boolean cDebugging;
	/**
	 * Global C symbols from the CDB file, keyed by record name. Stack frame names carry an extra
	 * leading underscore, which callers strip before looking up.
	 */
	private final Map<String, CSymbol> cGlobals = new HashMap<>();
	/**
	 * Globals keyed by the absolute address from mapCDBAddress. Used to show code pointers as
	 * function names and to find a function entered by a C step-over.
	 */
	final Map<Integer, CSymbol> cGlobalsByAddress = new HashMap<>();
	/**
	 * Struct member lists keyed by type name, read by CStructField and by getVariables for
	 * structs.
	 */
	final Map<String, List<TypeRecord.TypeMember>> cStructMembers = new HashMap<>();
	/**
	 * Scoped locals keyed by their CDB scope with the leading 'L' removed, kept in file order.
	 */
	final Map<String, List<CSymbol>> cLocals = new HashMap<>();
	/**
	 * Maps the mapped end address of each linker C record to "level$block"; getFrameScopeC appends
	 * it to a frame's scope.
	 */
	private final Map<Integer, String> cLevels = new HashMap<>();
	/**
	 * Maps a function name to the filename of the most recent module record read before that
	 * function in the CDB file.
	 */
	private final Map<String, String> cFunctionModules = new HashMap<>();
	/**
	 * Set by stepOverC. Once the line-changing single steps end, changeOccurred checks whether
	 * execution stands at a known function's address and, if so, runs to that function's end.
	 */
	private boolean cStepOver;
	/**
	 * Set just before running to a function's end address. On arrival it causes one more single
	 * step out of the function, unless a breakpoint stopped execution first.
	 */
	private boolean cStepOnceMore;
	/**
	 * The source line a C step started on; changeOccurred keeps single-stepping while the current
	 * line still equals it. Set to -1 when no C line step is in progress.
	 */
	private int cStepOverLine;
	/**
	 * The filtered stack depth when a C step-out began. While the current depth is still at least
	 * this, changeOccurred issues further step-returns; 0 means no step-out is pending.
	 */
	private int cStepOutDepth;
	/**
	 * Together with the next map, a two-way link between structured C expressions and their
	 * variable references. It relies on the equals and hashCode of the CExpression subclasses, so
	 * expanding an equal expression again reuses its reference.
	 */
	private final Map<CExpression, Integer> cStructuredVariableReferences = new HashMap<>();
	private final Map<Integer, CExpression> cStructuredVariables = new HashMap<>();
	/**
	 * The stack frame pointer each structured reference is evaluated against; reuse of a reference
	 * overwrites it.
	 */
	private final Map<Integer, Integer> cStructuredVariableStackFrameAddresses = new HashMap<>();
	/**
	 * Scope-string and reference maps for the C "Locals" scopes handed to the client.
	 */
	private final Map<String, Integer> cScopeReferences = new HashMap<>();
	private final Map<Integer, CScope> cScopes = new HashMap<>();

	/**
	 * Breakpoints last sent for the disassembly source. They are kept because setBreakpoints
	 * clears every system breakpoint and must re-add them.
	 */
	private SourceBreakpoint[] disassemblyBreakpoints = new SourceBreakpoint[0];

	/**
	 * Plain line breakpoints last sent for the disassembly source, kept for the same reason.
	 */
	private int[] disassemblyBreakpointLines = new int[0];

	/**
	 * Source breakpoints per file path, re-added on every setBreakpoints call after the global
	 * clear.
	 */
	private final Map<String, SourceBreakpoint[]> sourceBreakpoints = new HashMap<>();

	/**
	 * Plain line breakpoints per file path, re-added like the source breakpoints.
	 */
	private final Map<String, int[]> breakpointLines = new HashMap<>();

	// Variable references are used for several purposes: registers/globals in different scopes, stacktrace, ...
	private int variableRefCounter;

	/**
	 * Maps a stack frame index to its reference; the next map goes the other way for getVariables.
	 */
	private final Map<Integer, Integer> stackFrameReferences = new HashMap<>();

	private final Map<Integer, Integer> stackFrameBackReferences = new HashMap<>();

	/**
	 * Keyed by array identity, since Java arrays do not override equals. Only the same array
	 * instance maps back to an existing reference.
	 */
	private final Map<variables.Variable[], Integer> systemVariablesReferences = new HashMap<>();

	private final Map<Integer, variables.Variable[]> systemVariablesBackReferences = new HashMap<>();

	/**
	 * Maps a reference to evaluated expression text; getVariables expands it into reads at the
	 * address the expression yields.
	 */
	private final Map<Integer, String> evaluateExpressions = new HashMap<>();

	/**
	 * Capabilities returned from initialize. Conditions and log messages of breakpoints are passed
	 * on by addBreakpoint, and hover requests go through evaluate.
	 */
	private final DebugAdapter.Capabilities capabilities = new DebugAdapter.AbstractCapabilities() {

		@Override
		public boolean supportsEvaluateForHovers() {
			return true;
		}

		@Override
		public boolean supportsLogPoints() {
			return true;
		}

		@Override
		public boolean supportsConditionalBreakpoints() {
			return true;
		}

	};

	/**
	 * Private so that instances come only from create.
	 */
	private DAPDebugger(int port) throws IOException {
		super(port);
	}

	/**
	 * Builds the instance once, so calls while one exists do nothing. A failed attempt is recorded
	 * in lastException and rethrown; a successful one clears it.
	 */
	public static void create(int port) throws IOException {
		if (instance == null) {
			try {
				lastException = null;
				instance = new DAPDebugger(port);
			} catch (IOException e) {
				lastException = e;
				throw e;
			}
		}
	}

	/**
	 * Closes the adapter and detaches it from the current system debugger. The instance is set to
	 * null even when none existed, while the static debugger fields keep their values.
	 */
	public static void dispose() {
		if (instance != null) {
			instance.close();

			if (systemDebugger != null) {
				systemDebugger.removeSystemListener(instance);
				systemDebugger.removeMessageReceiver(instance);
				systemDebugger.removeBreakpointListener(instance);
			}
		}

		instance = null;
	}

	/**
	 * Detaches the instance from the previous system debugger before switching. Passing a null
	 * system debugger ends the client's session with a terminated event. Listeners are not
	 * re-added here; start does that.
	 */
	public static void setDebugger(Debugger debugger, SystemDebugger systemDebugger) {
		if (instance != null) {
			if (DAPDebugger.systemDebugger != null) {
				DAPDebugger.systemDebugger.removeSystemListener(instance);
				DAPDebugger.systemDebugger.removeMessageReceiver(instance);
				DAPDebugger.systemDebugger.removeBreakpointListener(instance);
			}

			if (systemDebugger == null) {
				instance.sendTerminatedEvent();
			}
		}

		DAPDebugger.debugger = debugger;
		DAPDebugger.systemDebugger = systemDebugger;
	}

	/**
	 * True only while C debugging and the address equals the mapped address of a global or
	 * function from the CDB file; the bank argument plays no part in the lookup.
	 */
	public static boolean isTailCall(int address, int bank) {
		if (instance != null && instance.cDebugging && instance.cGlobalsByAddress.containsKey(address)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Reports "Error: ..." after a failed create, "Disabled" when no instance was ever built, and
	 * otherwise whether a client is connected.
	 */
	public static String getStatus() {
		if (instance == null) {
			return lastException != null ? "Error: " + lastException.getMessage() : "Disabled";
		} else {
			return instance.isConnected() ? "Connected" : "Listening";
		}
	}

	public static boolean isLaunching() {
		if (instance != null && instance.launching) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * In C mode a stop without a current source file is dropped. getStackFrames would return no
	 * frames for it in that case.
	 */
	@Override
	protected void sendStoppedEvent(StoppedEvent.Reason reason, int threadId) {
		// While C debugging, only report a stop when a source file is available
		if (!cDebugging || debugger.getCurrentFile() != null) {
			super.sendStoppedEvent(reason, threadId);
		}
	}

	private void sendStoppedEvent(StoppedEvent.Reason reason) {
		sendStoppedEvent(reason, DUMMY_THREAD_ID);
	}

	private void sendContinuedEvent() {
		sendContinuedEvent(DUMMY_THREAD_ID);
	}

	@Override
	public DebugAdapter.Capabilities initialize(InitializeRequest request) {
		clientLinesStartAt1 = request.isLinesStartAt1();
		clientColumnsStartAt1 = request.isColumnsStartAt1();

		// Make sure we are going out of the initialize method before sending the initialized event
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// The short sleep only lets this call return first; an interrupt cuts the wait
					// short but still sends the event.
					Thread.sleep(1);
				} catch (InterruptedException e) {
					// ignore
				}

				sendInitializedEvent();
			}

		}).start();

		return capabilities;
	}

	@Override
	protected void sendInitializedEvent() {
		super.sendInitializedEvent();
	}

	private int toClientLine(int line) {
		return clientLinesStartAt1 ? line + 1 : line;
	}

	private int toClientColumn(int column) {
		return clientColumnsStartAt1 ? column + 1 : column;
	}

	private int fromClientLine(int line) {
		return clientLinesStartAt1 ? line - 1 : line;
	}

	private int fromClientColumn(int column) {
		return clientColumnsStartAt1 ? column - 1 : column;
	}

	@Override
	public void disconnect(boolean restart, Boolean terminateDebuggee) {
		if (debugger != null) {
			debugger.setDisableBringToTopUponSuspend(false);
			systemDebugger.setSuspendOnMappedLinesOnly(false);
			systemDebugger.removeSystemListener(this);
			systemDebugger.removeMessageReceiver(this);
			systemDebugger.removeBreakpointListener(this);

			Debugger.setDAPdebugging(false);
			Debugger.setForceLoadSources(false);
			Debugger.setForceSuspendOnOpen(false);

			if (launched || (terminateDebuggee != null && terminateDebuggee)) {
				Emulicious.unloadROM();
			}
		}
	}

	@Override
	public String launch(boolean noDebug, Map<String, String> arguments) {
		String programPath = arguments.get("program");

		if (programPath == null) {
			return "For launch requests the field 'program' must be set. Please check your launch configuration.";
		}

		File file = new File(fixWSLpath(programPath));

		Debugger.setDAPdebugging(true);
		Debugger.setForceLoadSources(true);
		Debugger.setForceSuspendOnOpen(true);

		try {
			launching = true;

			// Polls every millisecond with no timeout until the emulator reports ready.
			while (!Emulicious.isReady()) {
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
					// ignore
				}
			}

			Emulicious.openFile(file, noDebug, !noDebug);
		} finally {
			launching = false;
		}

		// Boolean.parseBoolean treats a missing value or anything other than "true", in any case,
		// as false.
		start(Boolean.parseBoolean(arguments.get("stopOnEntry")), true, arguments.get("additionalSrcFolders"));

		return null;
	}

	/**
	 * A path under "/mnt/" that does not exist is rewritten to a drive-letter form, which is used
	 * only if that file exists. For example, "/mnt/c/dev/game.gb" becomes "c:/dev/game.gb"; any
	 * other path is returned unchanged.
	 */
	private static String fixWSLpath(String path) {
		if (path.startsWith("/mnt/") && !new File(path).exists()) {
			String p = path.replaceFirst("/mnt/(.)/", "$1:/");

			if (new File(p).exists()) {
				path = p;
			}
		}

		return path;
	}

	@Override
	public void attach(Map<String, String> arguments) {
		Debugger.setDAPdebugging(true);
		Debugger.setForceLoadSources(true);

		if (Emulicious.openDebugger(true)) {
			start(false, false, arguments.get("additionalSrcFolders"));
		} else {
			Debugger.setDAPdebugging(false);
			Debugger.setForceLoadSources(false);

			sendTerminatedEvent();
		}
	}

	/**
	 * Splits a ";"-separated list and adds each entry as a source folder; null adds nothing.
	 */
	private static void addSrcFolders(String srcFolders) {
		if (srcFolders == null) {
			return;
		}

		for (String folder : srcFolders.split(";")) {
			debugger.addSrcFolder(new File(folder));
		}
	}

	private void start(boolean stopOnEntry, boolean launched, String srcFolders) {
		// Does nothing without a system debugger. The order matters: C mode is detected from the
		// source map before the CDB file is parsed, the resume decision comes before the ENTRY
		// stop check, and listeners are added last, after breakpoints and references are reset.
		if (systemDebugger != null) {
			this.launched = launched;

			debugger.linesToString();
			cDebugging = Z80Disassembler.getSourceMap() instanceof CSourceMap;

			if (cDebugging) {
				addSrcFolders(srcFolders);
				parseSymbolsFromCDBfile();
			}

			// Source-level stepping is used for C and lansator maps, so suspends land only on
			// mapped lines.
			systemDebugger.setSuspendOnMappedLinesOnly(cDebugging || Z80Disassembler.getSourceMap() instanceof LansatorSourceMap);

			// Only a launch without stopOnEntry resumes, so an attach keeps whatever state the
			// emulator is in.
			if (launched && !stopOnEntry) {
				systemDebugger.resume();
			}

			if (Debugger.isSuspended()) {
				sendStoppedEvent(StoppedEvent.Reason.ENTRY);
			}

			// Seeding this stops the first changeOccurred from reporting the entry stop a second
			// time.
			wasSuspended = Debugger.isSuspended();

			debugger.setDisableBringToTopUponSuspend(true);
			// Breakpoints from any earlier session are dropped; the client sends its own list
			// through setBreakpoints.
			systemDebugger.clearBreakpoints();
			sourceBreakpoints.clear();
			breakpointLines.clear();

			disassemblyBreakpoints = new SourceBreakpoint[0];
			disassemblyBreakpointLines = new int[0];

			clearVariableReferences();

			systemDebugger.addSystemListener(this);
			systemDebugger.addMessageReceiver(this);
			systemDebugger.addBreakpointListener(this);
		}
	}

	/**
	 * Starting the counter at 1 leaves 0 free. toVariable and CExpression.getVariable pass 0 for
	 * values that cannot be expanded.
	 */
	private void clearVariableReferences() {
		cStructuredVariables.clear();
		cStructuredVariableReferences.clear();
		cStructuredVariableStackFrameAddresses.clear();
		cScopes.clear();
		cScopeReferences.clear();
		stackFrameReferences.clear();
		stackFrameBackReferences.clear();
		systemVariablesReferences.clear();
		systemVariablesBackReferences.clear();
		evaluateExpressions.clear();

		variableRefCounter = 1;
	}

	/**
	 * Returns the existing reference for a frame index or takes a new one from the shared counter,
	 * recording both directions. References stay stable until clearVariableReferences runs, which
	 * happens only in start.
	 */
	private int createStackFrameReference(int index) {
		Integer ref = stackFrameReferences.get(index);

		if (ref != null) {
			stackFrameBackReferences.put(ref, index);
			return ref;
		}

		int ref2 = variableRefCounter++;
		stackFrameReferences.put(index, ref2);
		stackFrameBackReferences.put(ref2, index);
		return ref2;
	}

	/**
	 * Because the key is the array instance, a new array from getSystemVariables gets a new
	 * reference, while the same instance reuses its reference.
	 */
	private int createSystemVariablesReference(variables.Variable[] variable) {
		Integer ref = systemVariablesReferences.get(variable);

		if (ref != null) {
			systemVariablesBackReferences.put(ref, variable);
			return ref;
		}

		int ref2 = variableRefCounter++;
		systemVariablesReferences.put(variable, ref2);
		systemVariablesBackReferences.put(ref2, variable);
		return ref2;
	}

	@Override
	public DebugThread[] getThreads() {
		return DUMMY_THREAD;
	}

	@Override
	public boolean resume(int threadId) {
		wasSuspended = false;

		if (systemDebugger != null) {
			systemDebugger.resume();
			return true;
		}

		return false;
	}

	@Override
	public void pause(int threadId) {
		if (systemDebugger != null) {
			pausing = true;
			systemDebugger.suspend();
		}
	}

	@Override
	public void next(int threadId, SteppingGranularity granularity) {
		wasSuspended = false;

		if (systemDebugger != null) {
			if (cDebugging) {
				stepOverC();
			} else {
				systemDebugger.stepOver();
			}
		}
	}

	@Override
	public void stepIn(int threadId, SteppingGranularity granularity) {
		wasSuspended = false;

		if (systemDebugger != null) {
			cStepOverLine = cDebugging ? debugger.getCurrentLineNumber() : -1;
			systemDebugger.stepInto();
		}
	}

	@Override
	public void stepOut(int threadId, SteppingGranularity granularity) {
		wasSuspended = false;

		if (systemDebugger != null) {
			if (cDebugging) {
				stepOutC();
			} else {
				systemDebugger.stepReturn();
			}
		}
	}

	@Override
	public StackFrame[] getStackFrames(int threadId, int startFrame, int levels, StackFrameFormat format) {
		if (debugger == null) {
			return NO_STACK_FRAMES;
		}

		Deque<Debugger.StackFrame> stackFrames = getCurrentStackFrames();
		File currentFile = debugger.getCurrentFile();

		// Returns no frames in this case, matching the stop suppression in sendStoppedEvent.
		if (cDebugging && currentFile == null) {
			return NO_STACK_FRAMES;	// source file is not open
		}

		// With no frames, a single "Unknown" frame at the current line is returned so the client
		// still has a location to show.
		if (stackFrames.isEmpty()) {
			return new StackFrame[]{
					new StackFrame(
							0,
							"Unknown",
							sourceForFile(currentFile),
							toClientLine(debugger.getCurrentLineNumber()),
							0
					)
			};
		}

		StackFrame[] result = new StackFrame[stackFrames.size()];
		int index = result.length;

		for (Debugger.StackFrame frame : stackFrames) {
			--index;

			result[index] = new StackFrame(
					index,
					getStackFrameDisplayName(frame),
					sourceForFile(frame.getFile()),
					toClientLine(frame.getLineNumber()),
					0
			);
		}

		return result;
	}

	/**
	 * Outside C mode the raw frame name is returned. In C mode, CDB-style names are first reduced
	 * to "_name"; an underscore name is then shown as its C symbol name with "()", for example
	 * "_update" becomes "update()". getFrameScopeC relies on that "(" to cut out the function
	 * name.
	 */
	private String getStackFrameDisplayName(Debugger.StackFrame frame) {
		if (frame == null) {
			return null;
		} else if (!cDebugging) {
			return frame.getName();
		}

		String name = extractNameFromCDBline(frame.getName());

		if (name.isEmpty() || name.charAt(0) != '_') {
			return name;
		}

		CSymbol symbol = cGlobals.get(name.substring(1));
		return (symbol != null ? symbol.getName() : name) + "()";
	}

	/**
	 * Only names that start with 'F' and contain two '$' are converted. The text between the first
	 * two '$' gets a '_' prefix, so "Fmod$func$0_0$0" becomes "_func"; anything else is returned
	 * as is.
	 */
	private static String extractNameFromCDBline(String stackFrameName) {
		if (stackFrameName.isEmpty() || stackFrameName.charAt(0) != 'F') {
			return stackFrameName;
		}

		int i1 = stackFrameName.indexOf('$');

		if (i1 < 0) {
			return stackFrameName;
		}

		int i2 = stackFrameName.indexOf('$', i1 + 1);

		if (i2 < 0) {
			return stackFrameName;	// invalid format
		}

		return "_" + stackFrameName.substring(i1 + 1, i2);
	}

	/**
	 * Without a file, the frame points at the disassembly, which getSource serves by reference.
	 */
	private static Source sourceForFile(File file) {
		return file != null ? new Source(file) : new Source(Emulicious.getROMfile(), SOURCE_REFERENCE_DISASSEMBLY);
	}

	/**
	 * Index 0 is the current frame. Each further index removes one frame from the end, and an
	 * index beyond the depth returns null.
	 */
	private Debugger.StackFrame getStackFrame(int index) {
		Deque<Debugger.StackFrame> stackFrames = getCurrentStackFrames();

		while (index > 0 && !stackFrames.isEmpty()) {
			stackFrames.removeLast();
			--index;
		}

		return stackFrames.isEmpty() ? null : stackFrames.getLast();
	}

	/**
	 * In C mode, frames with an empty name are dropped, and so are frames whose name starts with
	 * '_' but does not match a known C global. The current frame is put back if filtered, so the
	 * location stays visible.
	 */
	private Deque<Debugger.StackFrame> getCurrentStackFrames() {
		Deque<Debugger.StackFrame> frames = debugger.getCurrentStackFrames();

		if (cDebugging) {
			Deque<Debugger.StackFrame> result = new ArrayDeque<>();

			for (Debugger.StackFrame frame : frames) {
				String name = frame.getName();

				if (!name.isEmpty() && (name.charAt(0) != '_' || cGlobals.containsKey(name.substring(1)))) {
					result.addLast(frame);
				}
			}

			// if the last frame was filtered out, add it as last one
			if (!frames.isEmpty() && (result.isEmpty() || result.getLast() != frames.getLast())) {
				result.addLast(frames.getLast());
			}

			return result;
		} else {
			return frames;
		}
	}

	@Override
	public Scope[] getScopes(int frameId) {
		if (cDebugging) {
			return getScopesC(frameId);
		}

		List<Scope> scopes = new ArrayList<>();

		variables.Variables variables = systemDebugger.getSystemVariables();
		int index = 0;

		if (variables != null) {
			for (String scope : variables.getScopes()) {
				if ("Registers".equals(scope)) {
					scopes.add(new Scope(
							scope,
							Scope.PresentationHint.REGISTERS,
							createSystemVariablesReference(variables.getVariables(index++)),
							false
					));

					if (getStackFrame(frameId) != null) {
						scopes.add(new Scope(
								"Stackframe",
								Scope.PresentationHint.LOCALS,
								createStackFrameReference(frameId),
								false
						));
					}
				} else {
					scopes.add(new Scope(
							scope,
							Scope.PresentationHint.GLOBALS,
							createSystemVariablesReference(variables.getVariables(index++)),
							false
					));
				}
			}
		}

		return scopes.toArray(new Scope[scopes.size()]);
	}

	@Override
	public Variable[] getVariables(int variablesReference, VariablesRequest.Filter filter, int start, int count, ValueFormat format) {
		if (cDebugging) {
			return getVariablesC(variablesReference, filter, start, count, format);
		}

		String expression = evaluateExpressions.get(variablesReference);

		if (expression != null) {
			try {
				return new Variable[]{
						new Variable(
								"@" + expression,
								debugger.parseExpression(expression).wrapInRead().getValueString(),
								null,
								"@" + expression
						),
						new Variable(
								"word @@(" + expression + ")",
								debugger.parseExpression("word @@(" + expression + ")").getValueString(),
								null,
								"word @@(" + expression + ")"
						)
				};
			} catch (ParseException e) {
				throw new RuntimeException(e);
			}
		}

		Integer index = stackFrameBackReferences.get(variablesReference);

		// Each stack slot shows its address and value. When the slot's source is a register index,
		// that register's name is appended, and an index past the register list shows "(??)".
		// Example: a slot at $DFF0 holding $1234 shows value "$1234" plus the register name.
		if (index != null) {
			String[] registerNames = systemDebugger.getRegisterNames();
			Debugger.StackFrame stackFrame = getStackFrame(index);
			Variable[] variables = new Variable[stackFrame.size()];

			for (int i = 0; i < variables.length; i++) {
				int source = stackFrame.getSource(i);

				if (source >= 0) {
					String name = source >= registerNames.length ? "  (??)" : "  (" + registerNames[source] + ")";
					variables[i] = new Variable(
							String.format("$%04X", stackFrame.getAddress(i)),
							String.format("$%04X", stackFrame.getValue(i)) + name
					);
				} else {
					variables[i] = new Variable(
							String.format("$%04X", stackFrame.getAddress(i)),
							String.format("$%04X", stackFrame.getValue(i))
					);
				}
			}

			return variables;
		}

		variables.Variable[] variables = systemVariablesBackReferences.get(variablesReference);

		if (variables != null) {
			Variable[] result = new Variable[variables.length];

			for (int i = 0; i < result.length; i++) {
				result[i] = toVariable(variables[i]);
			}

			return result;
		}

		return NO_VARIABLES;
	}

	private Variable toVariable(variables.Variable variable) {
		// Groups with children get a reference so the client can expand them; leaves get 0. A
		// variable with no value shows its child count, for example " [8]".
		variables.Variable[] vars = variable.getVariables();
		int ref = vars.length > 0 ? createSystemVariablesReference(vars) : 0;
		String value;

		if (variable.getValue() != null) {
			value = variable.getValue();
		} else {
			value = " [" + variable.getVariables().length + "]";
		}

		return new Variable(variable.getName(), value, variable.getType(), ref);
	}

	@Override
	public SourceResult getSource(Source source, int sourceReference) {
		return new SourceResult(debugger.linesToString(), null);
	}

	@Override
	public EvaluateResult evaluate(String expression, int frameId, EvaluateRequest.Context context, ValueFormat format) {
		if (cDebugging) {
			return evaluateC(expression, frameId, context, format);
		}

		try {
			Debugger.Expression expr = debugger.parseExpression(expression);
			int address = expr.getValue();
			String label = systemDebugger.isRAMaddress(address) ? debugger.getRamLabel(systemDebugger.mapAddress(address)) : null;
			int variableReference = variableRefCounter++;

			evaluateExpressions.put(variableReference, expression);

			return label != null ?
					new EvaluateResult(expression + " = " + expr.getValueString() + " (" + label + ")", variableReference)
					: new EvaluateResult(expression + " = " + expr.getValueString(), variableReference);
		} catch (ParseException e) {
			return new EvaluateResult(e.getMessage());
		} catch (UnknownVariableException e) {
			if (context == EvaluateRequest.Context.HOVER) {
				return new EvaluateResult(expression);
			} else {
				return new EvaluateResult(e.getMessage());
			}
		}
	}

	@Override
	public dap.types.Breakpoint[] setBreakpoints(Source source, SourceBreakpoint[] sourceBreakpoints, int[] lineBreakpoints, boolean sourceModified) {
		if (systemDebugger == null) {
			return NO_BREAKPOINTS;
		}

		systemDebugger.clearBreakpoints();

		int sourceReference = source.getSourceReference();
		String path = sourceReference > 0 ? null : source.getPath();
		File file = path != null ? new File(path) : null;

		if (path != null) {
			this.sourceBreakpoints.put(path, sourceBreakpoints);
			this.breakpointLines.put(path, lineBreakpoints);
		} else {
			this.disassemblyBreakpoints = sourceBreakpoints;
			this.disassemblyBreakpointLines = lineBreakpoints;
		}

		if (sourceBreakpoints != null) {
			// For a disassembly request, all file breakpoints are re-added here; the disassembly
			// ones are added by the result loop with a null file.
			if (sourceReference > 0) {
				for (Map.Entry<String, SourceBreakpoint[]> entry : this.sourceBreakpoints.entrySet()) {
					File f = new File(entry.getKey());
					SourceBreakpoint[] bps = entry.getValue();

					for (int i = 0; i < bps.length; i++) {
						addBreakpoint(f, bps[i]);
					}
				}
			} else {
				// For a file request, the disassembly breakpoints and the other files' breakpoints
				// are re-added, skipping this path so its breakpoints are not added twice.
				for (int i = 0; i < this.disassemblyBreakpoints.length; i++) {
					addBreakpoint(null, this.disassemblyBreakpoints[i]);
				}

				for (Map.Entry<String, SourceBreakpoint[]> entry : this.sourceBreakpoints.entrySet()) {
					if (!entry.getKey().equals(path)) {
						File f = new File(entry.getKey());
						SourceBreakpoint[] bps = entry.getValue();

						for (int i = 0; i < bps.length; i++) {
							addBreakpoint(f, bps[i]);
						}
					}
				}
			}

			dap.types.Breakpoint[] result = new dap.types.Breakpoint[sourceBreakpoints.length];

			for (int i = 0; i < result.length; i++) {
				result[i] = new dap.types.Breakpoint(addBreakpoint(file, sourceBreakpoints[i]), sourceBreakpoints[i].getLine());
			}

			return result;
		}

		// Plain line numbers are used only when the request carried no source breakpoints.
		if (lineBreakpoints != null) {
			if (sourceReference > 0) {
				// we clear all referenced breakpoints above, so we can always add them
				for (Map.Entry<String, int[]> entry : breakpointLines.entrySet()) {
					File f = new File(entry.getKey());
					int[] lines = entry.getValue();

					for (int i = 0; i < lines.length; i++) {
						addBreakpoint(f, lines[i]);
					}
				}
			} else {
				for (int i = 0; i < disassemblyBreakpointLines.length; i++) {
					addBreakpoint(null, disassemblyBreakpointLines[i]);
				}

				for (Map.Entry<String, int[]> entry : breakpointLines.entrySet()) {
					if (!entry.getKey().equals(path)) {
						File f = new File(entry.getKey());
						int[] lines = entry.getValue();

						for (int i = 0; i < lines.length; i++) {
							addBreakpoint(f, lines[i]);
						}
					}
				}
			}

			dap.types.Breakpoint[] result = new dap.types.Breakpoint[lineBreakpoints.length];

			for (int i = 0; i < result.length; i++) {
				result[i] = new dap.types.Breakpoint(addBreakpoint(file, lineBreakpoints[i]), lineBreakpoints[i]);
			}

			return result;
		}

		return NO_BREAKPOINTS;
	}

	private boolean addBreakpoint(File file, SourceBreakpoint bp) {
		// Converts the client line to 0-based and passes on the condition and log message; the
		// last flag is true only when there is no log message.
		return debugger.addBreakpoint(file, fromClientLine(bp.getLine()), bp.getCondition(), bp.getLogMessage(), bp.getLogMessage() == null);
	}

	private boolean addBreakpoint(File file, int lineBreakpoint) {
		// Same as the other overload but without condition or log message.
		return debugger.addBreakpoint(file, fromClientLine(lineBreakpoint));
	}

	@Override
	public void reset() {
	}

	@Override
	public void changeOccurred() {
		boolean isSuspended = Debugger.isSuspended();

		if (isSuspended && !wasSuspended) {
			if (cDebugging) {
				if (cStepOnceMore) {
					cStepOnceMore = false;

					// A breakpoint hit during the run to the function end stops there instead of
					// stepping on.
					if (!systemDebugger.isBreakpointHit()) {
						systemDebugger.stepInto();
						return;
					}
				}

				// Compared against the filtered depth. Example: a step-out started at depth 3
				// keeps issuing step-returns while the depth is 3 or more, and reports once it
				// reaches 2.
				if (cStepOutDepth > 0 && getCurrentStackFrames().size() >= cStepOutDepth) {
					systemDebugger.stepReturn();
					return;
				} else {
					cStepOutDepth = 0;
				}

				// A C step-over or step-in is built from single steps that repeat until the current
				// source line changes.
				if (debugger.getCurrentLineNumber() == cStepOverLine) {
					systemDebugger.stepInto();
					return;
				}

				// Resetting the line keeps later suspends from continuing the line loop.
				cStepOverLine = -1;
				if (cStepOver) {
					cStepOver = false;

					// A function found at the new address means the step entered a call.
					// stepOutC(symbol) then runs to its end so the step-over acts on one source
					// line; main is excluded there.
					CSymbol symbol = cGlobalsByAddress.get(systemDebugger.getAddress());

					if (stepOutC(symbol)) {
						return;
					}
				}
			}

			// A breakpoint hit takes priority over a pending pause, and any other stop is reported
			// as a step.
			sendStoppedEvent(systemDebugger.isBreakpointHit() ?
					StoppedEvent.Reason.BREAKPOINT
					: pausing ?
							StoppedEvent.Reason.PAUSE
							: StoppedEvent.Reason.STEP
			);
			pausing = false;
		} else if (!isSuspended && wasSuspended) {
			sendContinuedEvent();
		}

		wasSuspended = isSuspended;
	}

	/**
	 * The per-instruction, memory, stack, interrupt and frame callbacks are not needed by the
	 * adapter and are left empty.
	 */
	@Override
	public void executingInstruction() {
	}

	@Override
	public void instructionExecuted() {
	}

	@Override
	public void memoryChanged(int address) {
	}

	@Override
	public void stackReadOccurred(int address) {
	}

	@Override
	public void stackWriteOccurred(int address, int value) {
	}

	@Override
	public void interruptTaken(int address, int addressBeforeInterrupt) {
	}

	@Override
	public void interruptExited(int address) {
	}

	@Override
	public void frameFinished() {
	}

	@Override
	public void messageReceived(String message) {
		sendOutputEvent(message);
	}

	@Override
	public void alert(String message) {
		sendOutputEvent("ALERT: " + message);
	}

	@Override
	public void breakpointHit(int address, String message) {
		sendOutputEvent(systemDebugger.cpuAddressToString(address).trim() + ": " + message + "\n");
	}

	@Override
	public void breakpointHitCleared() {
	}

	@Override
	public void breakpointsCleared() {
	}

	@Override
	public void breakpointAdded(Breakpoint breakpoint) {
	}

	@Override
	public void breakpointChanged(Breakpoint breakpoint) {
	}

	@Override
	public void breakpointRemoved(Breakpoint breakpoint, int id, boolean deleted) {
	}

	/**
	 * Equal expressions share one reference, so expanding the same value again reuses it. On reuse
	 * the stack frame address is overwritten, so the expansion follows the frame most recently
	 * shown. Package-visible because CExpression.getVariable calls it.
	 */
	int createCStructuredVariableReference(CExpression expression, int stackFrameAddress) {
		Integer reference = cStructuredVariableReferences.get(expression);

		if (reference != null) {
			cStructuredVariableStackFrameAddresses.put(reference, stackFrameAddress);
			return reference;
		}

		reference = variableRefCounter++;
		cStructuredVariables.put(reference, expression);
		cStructuredVariableReferences.put(expression, reference);
		cStructuredVariableStackFrameAddresses.put(reference, stackFrameAddress);

		return reference;
	}

	/**
	 * Returns the base that stack offsets of C locals are added to, or -1 without a frame. When
	 * the frame's function saves the frame pointer, the base is 2 below the frame begin, for
	 * example $DFF4 becomes $DFF2.
	 */
	private int getStackFramePointerC(int frameId) {
		Debugger.StackFrame frame = getStackFrame(frameId);

		if (frame != null) {
			String name = frame.getName();

			CSymbol symbol = cGlobals.get(!name.isEmpty() && name.charAt(0) == '_' ? name.substring(1) : name);

			if (symbol != null && debugger.isSDCCsaveFramePointer(symbol.getAddress())) {
				return frame.getBegin() - 2;	// account for the saved frame pointer
			} else {
				return frame.getBegin();
			}
		} else {
			return -1;
		}
	}

	/**
	 * Builds a CScope from the frame's scope string and the frame pointer at this moment, and
	 * registers it under a new reference from the shared counter, which getVariablesC resolves.
	 */
	private int createCScopeReference(int frameId, String scope) {
		Integer reference = cStructuredVariableReferences.get(scope);

		if (reference != null) {
			return reference;
		}

		reference = variableRefCounter++;
		cScopes.put(reference, new CScope(scope, getStackFramePointerC(frameId)));
		cScopeReferences.put(scope, reference);
		return reference;
	}

	/**
	 * Records are read in file order, and that order matters: a linker address reaches a local
	 * only if the local's symbol record came earlier, and a function takes the module of the
	 * latest module record. A missing CDB file leaves the tables empty; other read errors are
	 * printed.
	 */
	private void parseSymbolsFromCDBfile() {
		cGlobals.clear();
		cGlobalsByAddress.clear();
		cStructMembers.clear();
		cLocals.clear();
		cLevels.clear();

		File file = Debugger.findSourceFile();
		String name = file.getName();
		// The CDB file shares the main source's base name, so "main.c" looks for "main.cdb" beside
		// it first.
		File cdb = new File(file.getParentFile(), name.substring(0, name.lastIndexOf('.')) + ".cdb");

		if (!cdb.exists()) {
			// check the build subfolder
			cdb = new File(new File(cdb.getParentFile(), "build"), cdb.getName());
		}

		if (!cdb.exists()) {
			// fall back to a cdb file named after the ROM in the ROM folder
			cdb = new File(Emulicious.getROMfile().getParentFile(),
					Emulicious.getROMfile().getName().substring(0, Emulicious.getROMfile().getName().lastIndexOf('.')) + ".cdb");
		}

		try {
			String module = null;

			for (Record r : CDBParser.parse(cdb)) {
				if (r instanceof SymbolRecord) {
					SymbolRecord record = (SymbolRecord)r;
					CSymbol cSymbol = new CSymbol(record);
					String scope = record.getScope();

					// A scope starting with 'L' marks a local; the rest of it is the key shared
					// with cLocals and CScope names.
					if (scope.charAt(0) == 'L') {
						// scoped local
						// ignore SDCC-generated names
						if (record.getName().matches("sloc\\d+") || (record.getName().matches("__\\d+") && record.getName().length() == 12)) {
							continue;
						}

						scope = scope.substring(1);
						List<CSymbol> locals = cLocals.get(scope);

						if (locals == null) {
							locals = new ArrayList<>();
							cLocals.put(scope, locals);
						}

						locals.add(cSymbol);
					} else {
						CSymbol old = cGlobals.put(record.getName(), cSymbol);

						if (old != null && record.getTypeRecord().getSize() == 0) {
							// keep the previous symbol if this declaration has no size
							cGlobals.put(record.getName(), old);
						}

						// Function records remember the current module; getFrameScopeC uses it to
						// build scope names.
						if (r instanceof FunctionRecord) {
							cFunctionModules.put(record.getName(), module);
						}
					}
				} else if (r instanceof LinkerSymbolRecord) {
					LinkerSymbolRecord record = (LinkerSymbolRecord)r;
					String scope = record.getScope();

					// Every local in this scope whose name matches receives the linker address; no
					// local is created here.
					if (scope.charAt(0) == 'L') {
						// scoped local
						scope = scope.substring(1);
						List<CSymbol> locals = cLocals.get(scope);

						if (locals != null) {
							for (CSymbol symbol : locals) {
								if (record.getName().equals(symbol.getName())) {
									symbol.setAddress(record.getAddress());
								}
							}
						}
					} else {
						// The symbol keeps the raw CDB address but is indexed by the mapped
						// address. A linker-only name becomes a CSymbol without a symbol record,
						// so hasSymbol is false for it and cExpressionFrom rejects it.
						int absoluteAddress = mapCDBAddress(record);
						CSymbol cSymbol = cGlobals.get(record.getName());

						if (cSymbol != null) {
							cSymbol.setAddress(record.getAddress());
							cGlobalsByAddress.put(absoluteAddress, cSymbol);
						} else {
							cSymbol = new CSymbol(record);
							cGlobals.put(record.getName(), cSymbol);
							cGlobalsByAddress.put(absoluteAddress, cSymbol);
						}
					}
				} else if (r instanceof LinkerSymbolEndRecord) {
					LinkerSymbolEndRecord record = (LinkerSymbolEndRecord)r;
					CSymbol symbol = cGlobals.get(record.getName());

					if (symbol != null) {
						// The end address is stored already mapped, unlike setAddress, which keeps
						// the raw value.
						symbol.setEnd(mapCDBAddress(record));
					}
				} else if (r instanceof TypeRecord) {
					TypeRecord record = (TypeRecord)r;
					cStructMembers.put(record.getName(), record.getMembers());
				} else if (r instanceof LinkerCRecord) {
					LinkerCRecord record = (LinkerCRecord)r;
					int absoluteAddress = mapCDBAddress(record.getEndAddress(), null);
					// Example: level "1" and block 2 give "1$2", the suffix getFrameScopeC
					// appends.
					String levelString = record.getLevel() + "$" + record.getBlock();

					cLevels.put(absoluteAddress, levelString);
				} else if (r instanceof ModuleRecord) {
					ModuleRecord record = (ModuleRecord)r;
					module = record.getFilename();
				}
			}
		} catch (FileNotFoundException e) {
			// nothing to parse
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static int mapCDBAddress(LinkerSymbolRecord record) {
		// The key "scope$name$level$block" is looked up in the debugger's symbol table by
		// mapCDBAddress.
		return mapCDBAddress(record.getAddress(), record.getScope() + "$" + record.getName() + "$" + record.getLevel() + "$" + record.getBlock());
	}

	private static int mapCDBAddress(LinkerSymbolEndRecord record) {
		return mapCDBAddress(record.getAddress(), record.getScope() + "$" + record.getName() + "$" + record.getLevel() + "$" + record.getBlock());
	}

	/**
	 * An address whose low 16 bits are $C000 or above is returned unchanged. Below that, a
	 * matching symbol supplies its own address and bank; otherwise the low 16 bits are mapped with
	 * the bank from the upper bits, for example $24000 becomes mapAddress($4000, 2).
	 */
	private static int mapCDBAddress(int address, String scopeAndName) {
		if ((address & 0xFFFF) >= 0xC000) {
			// addresses from $C000 are kept as they are
			return address;
		} else {
			List<Symbols.Symbol> symbols = debugger.getSymbols().get(scopeAndName);

			if (symbols != null && !symbols.isEmpty()) {
				// use the address and bank of the matching symbol
				return debugger.mapAddress(symbols.get(0).getAddress(), symbols.get(0).getBank());
			} else {
				// map the CPU address (lower 16 bits) with the bank from the upper bits
				return debugger.mapAddress(address & 0xFFFF, address / 0x10000);
			}
		}
	}

	/**
	 * The flags are set before stepping so changeOccurred sees them on the suspend the step
	 * produces.
	 */
	private void stepOverC() {
		cStepOver = true;
		cStepOverLine = debugger.getCurrentLineNumber();
		systemDebugger.stepInto();
	}

	/**
	 * With at most one frame, or an innermost frame not named with '_', this falls back to a C
	 * step-over. A known C function runs to its end, and an unknown '_' name does a system
	 * step-return. The depth is recorded before every case except the single-frame one, so
	 * changeOccurred keeps stepping out until the depth drops.
	 */
	private void stepOutC() {
		Deque<Debugger.StackFrame> stackFrames = getCurrentStackFrames();

		if (stackFrames.size() <= 1) {
			// only one frame in the call stack
			stepOverC();
			return;
		}

		cStepOutDepth = stackFrames.size();

		String name = stackFrames.getLast().getName();

		if (name.isEmpty() || name.charAt(0) != '_') {
			stepOverC();
		} else {
			CSymbol symbol = cGlobals.get(name.substring(1));

			if (symbol != null) {
				if (!stepOutC(symbol)) {
					stepOverC();
				}
			} else {
				systemDebugger.stepReturn();
			}
		}
	}

	/**
	 * Returns false for null or main, leaving the choice to the caller. Otherwise it runs to the
	 * function's end, setting cStepOnceMore so one more step leaves the function, or does a
	 * step-return when the end is unknown (-1) or already reached.
	 */
	private boolean stepOutC(CSymbol symbol) {
		if (symbol != null && !"main".equals(symbol.getName())) {
			// run to the end address of the function if known, otherwise do a step-return
			if (symbol.getEnd() >= 0 && systemDebugger.getAddress() != symbol.getEnd()) {
				cStepOnceMore = true;
				systemDebugger.runToAddress(symbol.getEnd());
			} else {
				systemDebugger.stepReturn();
			}

			return true;
		}

		return false;
	}

	/**
	 * Lists the C "Locals" scope first when the frame has a scope string, then every system group
	 * except Registers. index advances for every group, Registers included, so each scope keeps
	 * its own group.
	 */
	private Scope[] getScopesC(int frameId) {
		List<Scope> scopes = new ArrayList<>();
		String frameScope = getFrameScopeC(frameId);

		if (frameScope != null) {
			scopes.add(new Scope(
					"Locals",
					Scope.PresentationHint.LOCALS,
					createCScopeReference(frameId, frameScope),
					false
			));
		}

		Variables variables = systemDebugger.getSystemVariables();
		int index = 0;

		if (variables != null) {
			for (String scope : variables.getScopes()) {
				if (!"Registers".equals(scope)) {
					scopes.add(new Scope(
							scope,
							Scope.PresentationHint.GLOBALS,
							createSystemVariablesReference(variables.getVariables(index)),
							false
					));
				}

				++index;
			}
		}

		return scopes.toArray(new Scope[scopes.size()]);
	}

	/**
	 * Builds "module.function", plus ".level$block" when cLevels has an entry at the frame's
	 * address. Example: "update()" in module "game" with level "1$0" gives "game.update.1$0".
	 * Returns null without a frame, without a file, or when the display name has no "(".
	 */
	private String getFrameScopeC(int frameId) {
		Debugger.StackFrame frame = getStackFrame(frameId);
		String frameName = getStackFrameDisplayName(frame);

		if (frameName == null) {
			return null;	// no stack frame left -> no local variables
		}

		File file = frame.getFile();

		if (file == null) {
			return null;
		}

		int i1 = frameName.indexOf('(');

		String levelString = cLevels.get(frame.getAddress());
		String name = extractNameFromCDBline(frame.getName());

		if (!name.isEmpty() && name.charAt(0) == '_') {
			name = name.substring(1);
		}

		String module = cFunctionModules.get(name);

		// When no module came from the CDB, the source file name without its extension is used.
		if (module == null) {
			// fall back to the source file name without extension
			int i = file.getName().lastIndexOf('.');

			if (i >= 0) {
				module = file.getName().substring(0, i);
			}
		}

		return i1 >= 0 ? module + "." + frameName.substring(0, i1) + (levelString != null ? "." + levelString : "") : null;
	}

	/**
	 * Resolves the reference in this order: C locals scope, structured expression, system-variable
	 * group. A CExpressionException in the first two steps is printed and the lookup moves on to
	 * the system groups.
	 */
	private Variable[] getVariablesC(int variablesReference, VariablesRequest.Filter filter, int start, int count, ValueFormat format) {
		try {
			CScope scope = cScopes.get(variablesReference);

			if (scope != null) {
				List<CSymbol> locals = scope.getLocals();

				if (locals != null) {
					Variable[] result;
					Map<String, List<CSymbol>> registerVars = new HashMap<>();

					for (CSymbol local : locals) {
						// Every local comes from a SymbolRecord, since cLocals is filled only from
						// those records.
						String[] regs = ((SymbolRecord)local.getRecord()).getRegisters();

						if (regs != null) {
							for (String reg : regs) {
								List<CSymbol> locs = registerVars.get(reg);

								if (locs == null) {
									locs = new ArrayList<>();
									registerVars.put(reg, locs);
								}

								locs.add(local);
							}
						}
					}

					// locals sharing a register are shown once together
					Set<CSymbol> added = new HashSet<>();
					List<Variable> vars = new ArrayList<>();

					for (CSymbol local : locals) {
						try {
							String[] regs = ((SymbolRecord)local.getRecord()).getRegisters();
							boolean handled = added.contains(local);

							if (!handled && regs != null) {
								for (String reg : regs) {
									List<CSymbol> locs = registerVars.get(reg);

									// A register used by more than one local produces one entry
									// named by the list, such as "[i, j]", marked as sharing a
									// location. All those locals are then skipped.
									if (locs.size() > 1) {
										added.addAll(locs);
										vars.add(new CVariable(local, locs.toString(), true).getVariable(scope.getStackFrameAddress()));
										handled = true;
										break;
									}
								}
							}

							if (!handled) {
								vars.add(new CVariable(local).getVariable(scope.getStackFrameAddress()));
							}
						} catch (Exception e) {
							vars.add(new Variable(local.getName(), "Failed to evaluate: " + e.getMessage()));
						}
					}

					result = vars.toArray(new Variable[vars.size()]);
					return result;
				} else {
					return NO_VARIABLES;
				}
			}

			CExpression variable = cStructuredVariables.get(variablesReference);

			if (variable != null) {
				return variable.getVariables(cStructuredVariableStackFrameAddresses.get(variablesReference));
			}
		} catch (CExpressionException e) {
			e.printStackTrace();
		}

		variables.Variable[] variables = systemVariablesBackReferences.get(variablesReference);

		if (variables != null) {
			Variable[] result = new Variable[variables.length];

			for (int i = 0; i < result.length; i++) {
				result[i] = toVariable(variables[i]);
			}

			return result;
		}

		return NO_VARIABLES;
	}

	private EvaluateResult evaluateC(String expression, int frameId, EvaluateRequest.Context context, ValueFormat format) {
		// On hover only, a leading '&' is dropped, so hovering "&x" shows x.
		if (context == EvaluateRequest.Context.HOVER && !expression.isEmpty() && expression.charAt(0) == '&') {
			expression = expression.substring(1);
		}

		try {
			CExpression expr = cExpressionFrom(expression, frameId);
			// Stack locals are read against the selected frame's pointer; errors are returned as
			// the result text.
			return new EvaluateResult(expr.getVariable(getStackFramePointerC(frameId)));
		} catch (CExpressionException e) {
			return new EvaluateResult(e.getMessage());
		}
	}

	/**
	 * Falls back to the globals when no frame scope exists or no visible local matches.
	 */
	private CSymbol cSymbolForName(String name, int frameId) {
		String frameScope = getFrameScopeC(frameId);

		if (frameScope == null) {
			return cGlobals.get(name);
		}

		// frame scope has the form "module.function.level[_sublevel][$block]"

		int start = frameScope.lastIndexOf('.');
		// The scope string is split like CScope does. "game.update.1_2$3" gives scope
		// "game.update", level 1, sublevel 2 and block 3. When there is no level part, parsing
		// "update" fails and the whole string stays the scope with all defaults.
		String scope = frameScope;
		int level = Integer.MAX_VALUE;
		int subLevel = Integer.MAX_VALUE;
		int block = Integer.MAX_VALUE;

		try {
			int block2 = frameScope.indexOf('$');
			String l = block2 >= 0 ? frameScope.substring(start + 1, block2) : frameScope.substring(start + 1);
			int subLevel2 = l.indexOf('_');

			if (subLevel2 >= 0) {
				level = Integer.parseInt(l.substring(0, subLevel2));
				subLevel = Integer.parseInt(l.substring(subLevel2 + 1));
			} else {
				level = Integer.parseInt(l);
			}

			scope = frameScope.substring(0, start);

			if (block2 >= 0) {
				block = Integer.parseInt(frameScope.substring(block2 + 1));
			}
		} catch (NumberFormatException e) {
			// use defaults
		}

		List<CSymbol> locals = cLocals.get(scope);

		if (locals != null) {
			CSymbol cSymbol = null;

			for (CSymbol s : locals) {
				// A local is visible when its (level, sublevel, block) does not exceed the
				// frame's, compared in that order. With the defaults every local of the function
				// qualifies, and among visible matches the deepest level wins.
				if ((level > s.getLevel() || (level == s.getLevel() && (subLevel > s.getSubLevel() || (subLevel == s.getSubLevel() && block >= s.getBlock()))))
						&& s.getName().equals(name)
						&& (cSymbol == null || s.getLevel() > cSymbol.getLevel())) {	// if a symbol exists in a block and outer block, choose the innermost one
					cSymbol = s;
				}
			}

			if (cSymbol != null) {
				return cSymbol;
			}
		}

		return cGlobals.get(name);
	}

	/**
	 * Example: "p->pos.x[2]" tokenizes to p, ->, pos, ., x, [2]. The result is p's variable, then
	 * a dereferencing field "pos", then a plain field "x", then element 2. Separator tokens start
	 * with neither '[' nor a switch case, so they add nothing on their own.
	 */
	private CExpression cExpressionFrom(String expression, int frameId) throws CExpressionException {
		String[] tokens = tokenizeCExpression(expression);
		CSymbol symbol = cSymbolForName(tokens[0], frameId);

		if (symbol == null || !symbol.hasSymbol()) {
			throw new CExpressionException("Unknown symbol: " + tokens[0]);
		}

		CExpression cExpression = new CVariable(symbol);

		for (int i = 1; i < tokens.length; i++) {
			if (tokens[i].charAt(0) == '[') {
				// The text between the brackets is parsed as a decimal integer.
				int index = Integer.parseInt(tokens[i].substring(1, tokens[i].length() - 1));

				cExpression = new CArrayElement(cExpression, index);
			} else {
				switch (tokens[i - 1].charAt(0)) {
				case '.':
					cExpression = new CStructField(cExpression, tokens[i], false);
					break;
				case '-':
					cExpression = new CStructField(cExpression, tokens[i], true);
					break;
				}
			}
		}

		return cExpression;
	}

	/**
	 * Produces identifiers, ".", "->" and whole bracketed tokens such as "[2]". Any other
	 * character that cannot be part of a Java identifier, spaces included, raises an error.
	 */
	private static String[] tokenizeCExpression(String expression) throws CExpressionException {
		List<String> tokens = new ArrayList<>();
		int last = 0;

		for (int i = 0; i < expression.length(); i++) {
			switch (expression.charAt(i)) {
			case '.':
				if (last < i) {
					tokens.add(expression.substring(last, i));
				}

				tokens.add(".");
				last = i + 1;
				break;
			case '-':
				if (i + 1 < expression.length() && expression.charAt(i + 1) == '>') {
					if (last < i) {
						tokens.add(expression.substring(last, i));
					}

					tokens.add("->");
					last = i + 2;
					i++;
				}

				break;
			case '[':
				if (last < i) {
					tokens.add(expression.substring(last, i));
				}

				// Bracket contents are taken as they are, brackets included, without a character
				// check.
				int start = i;

				while (i < expression.length() && expression.charAt(i) != ']') {
					i++;
				}

				if (i >= expression.length()) {
					throw new CExpressionException("Missing closing square bracket");
				}

				tokens.add(expression.substring(start, i + 1));
				last = i + 1;
				break;
			default:
				if (!Character.isJavaIdentifierPart(expression.charAt(i))) {
					throw new CExpressionException("Illegal character encountered: " + expression.charAt(i));
				}
			}
		}

		// remaining identifier
		if (last < expression.length()) {
			tokens.add(expression.substring(last));
		}

		return tokens.toArray(new String[tokens.size()]);
	}

	/**
	 * Evaluates C expressions against emulator memory. getValue yields the address where the value
	 * lives, not the value itself. getValueString reads and formats the memory at that address by
	 * type. An inner class so it can use the adapter's symbol tables.
	 */
	abstract class CExpression {

		abstract int getValue(int stackFrameAddress) throws CExpressionException;

		abstract TypeChainRecord getType();

		/**
		 * Structs show their type name and arrays their dimensions; scalars read 4, 2 or 1 bytes
		 * by element size. Examples: a signed 2-byte $FFFE shows "-2", and an unsigned 4-byte
		 * $FFFFFFFF shows "4294967295" through long masking.
		 */
		public String getValueString(int stackFrameAddress) throws CExpressionException {
			TypeChainRecord type = getType();

			if (type.isStruct()) {
				return type.getName();
			} else if (type.isArray()) {
				return type.arrayDimensionsToString();
			} else {
				int value = getValue(stackFrameAddress);
				int size = type.getElementSize();

				try {
					if (size == 4) {
						// A 4-byte value is read as two words: the word at the address is the low
						// half and the word 2 bytes later the high half.
						int lower = debugger.parseExpression("word @@($" + Integer.toHexString(value) + ")").getValue();
						int upper = debugger.parseExpression("word @@($" + Integer.toHexString(value + 2) + ")").getValue();

						value = (upper << 16) | lower;

						if (type.isCodePointer()) {
							// Code pointers that match a known global are shown as that name
							// followed by "()".
							CSymbol symbol = cGlobalsByAddress.get(value);

							if (symbol != null) {
								return symbol.getName() + "()";
							} else {
								return value == 0 ? "NULL" : String.format("$%08X", value);
							}
						} else if (type.isPointer()) {
							return value == 0 ? "NULL" : String.format("$%08X", value);
						} else {
							if (type.isSigned() && (value & 0x80_00_00_00) != 0) {
								return Integer.toString(value);
							} else {
								return Long.toString(value & 0xFF_FF_FF_FFL);
							}
						}
					} else if (size == 2) {
						value = debugger.parseExpression("word @@($" + Integer.toHexString(value) + ")").getValue();

						if (type.isCodePointer()) {
							CSymbol symbol = cGlobalsByAddress.get(value);

							if (symbol != null) {
								return symbol.getName() + "()";
							} else {
								return value == 0 ? "NULL" : String.format("$%04X", value);
							}
						} else if (type.isPointer()) {
							return value == 0 ? "NULL" : String.format("$%04X", value);
						} else {
							if (type.isSigned() && (value & 0x80_00) != 0) {
								return Short.toString((short)value);
							} else {
								return Integer.toString(value);
							}
						}
					} else {
						value = debugger.parseExpression("@($" + Integer.toHexString(value) + ")").getValue();

						if (type.isSigned() && (value & 0x80) != 0) {
							return Byte.toString((byte)value);
						} else {
							return Integer.toString(value);
						}
					}
				} catch (UnknownVariableException e) {
					throw new CExpressionException(e);
				} catch (ParseException e) {
					throw new CExpressionException(e);
				}
			}
		}

		/**
		 * Reads the 16-bit word stored at this expression's address, which is the pointer's
		 * target.
		 */
		protected int getPointerValue(int stackFrameAddress) throws CExpressionException {
			try {
				return debugger.parseExpression("word @@(" + getValue(stackFrameAddress) + ")").getValue();
			} catch (UnknownVariableException e) {
				throw new CExpressionException(e);
			} catch (ParseException e) {
				throw new CExpressionException(e);
			}
		}

		public Variable getVariable(int stackFrameAddress) throws CExpressionException {
			return getVariable(stackFrameAddress, null);
		}

		/**
		 * A null pointer returns "NULL" without reading further. Arrays and structs get an
		 * expandable reference, others 0. The name defaults to the expression text, such as
		 * "p->x".
		 */
		protected Variable getVariable(int stackFrameAddress, String name) throws CExpressionException {
			String asString = toString();

			if (getType().isPointer()) {
				int value = getPointerValue(stackFrameAddress);

				if (value == 0) {
					return new Variable(name != null ? name : asString, "NULL");
				}
			}

			return new Variable(
					name != null ? name : asString,
					getValueString(stackFrameAddress),
					typeToString(),
					asString,
					getType().isArray() || getType().isStruct() ? createCStructuredVariableReference(this, stackFrameAddress) : 0
			);
		}

		protected String typeToString() {
			return getType().toString();
		}

		/**
		 * A null pointer has no children. An array gives one element per index, named " [i]". A
		 * struct, or a pointer to one once the trailing '*' is trimmed, gives one field per
		 * member, dereferencing when the type is a pointer.
		 */
		public Variable[] getVariables(int stackFrameAddress) throws CExpressionException {
			TypeChainRecord type = getType();

			if (type.isPointer()) {
				int value = getPointerValue(stackFrameAddress);

				if (value == 0) {
					return NO_VARIABLES;
				}
			}

			if (type.isArray()) {
				Variable[] variables = new Variable[type.getNumberOfElements()];

				for (int i = 0; i < variables.length; i++) {
					variables[i] = new CArrayElement(this, i).getVariable(stackFrameAddress, " [" + i + "]");
				}

				return variables;
			}

			if (type.isStruct()) {
				String name = type.getName();

				if (!name.isEmpty() && name.charAt(name.length() - 1) == '*') {
					name = name.substring(0, name.length() - 1);
				}

				List<TypeRecord.TypeMember> members = cStructMembers.get(name);
				Variable[] variables = new Variable[members.size()];

				for (int i = 0; i < variables.length; i++) {
					variables[i] = new CStructField(this, members.get(i).getRecord().getName(), type.isPointer())
							.getVariable(stackFrameAddress, members.get(i).getRecord().getName());
				}

				return variables;
			}

			// Scalars cannot be expanded.
			throw new CExpressionException("getVariables should only be called for arrays and structs");
		}

	}

	/**
	 * Holds a C scope's function key and block position for deciding local visibility, plus the
	 * frame pointer that stack locals are read against.
	 */
	class CScope {

		private final String name;
		private final int level;
		private final int subLevel;
		private final int block;
		private final int stackFrameAddress;

		/**
		 * "game.update.1$0" gives name "game.update", level 1, block 0 and the default sublevel.
		 * The name is taken only after the level parses, so a failed parse keeps the whole string.
		 */
		public CScope(String name, int stackFrameAddress) {
			// name has the form "scope.level[_sublevel][$block]"; missing parts default to Integer.MAX_VALUE

			int level, subLevel, block;
			int start = name.lastIndexOf('.');
			String scopeName = name;

			level = subLevel = block = Integer.MAX_VALUE;

			try {
				int block2 = name.indexOf('$');
				String l = block2 >= 0 ? name.substring(start + 1, block2) : name.substring(start + 1);
				int subLevel2 = l.indexOf('_');

				if (subLevel2 >= 0) {
					level = Integer.parseInt(l.substring(0, subLevel2));
					subLevel = Integer.parseInt(l.substring(subLevel2 + 1));
				} else {
					level = Integer.parseInt(l);
				}

				scopeName = name.substring(0, start);

				if (block2 >= 0) {
					block = Integer.parseInt(name.substring(block2 + 1));
				}
			} catch (NumberFormatException e) {
				// use defaults
			}

			this.name = scopeName;
			this.level = level;
			this.subLevel = subLevel;
			this.block = block;
			this.stackFrameAddress = stackFrameAddress;
		}

		public String getName() {
			return name;
		}

		public int getLevel() {
			return level;
		}

		public int getSubLevel() {
			return subLevel;
		}

		public int getBlock() {
			return block;
		}

		public int getStackFrameAddress() {
			return stackFrameAddress;
		}

		/**
		 * Returns null rather than an empty list when the CDB listed no locals for this scope;
		 * getVariablesC maps that to no variables. Results keep the CDB file order.
		 */
		public List<CSymbol> getLocals() {
			List<CSymbol> locals = cLocals.get(getName());

			if (locals == null) {
				return null;
			}

			List<CSymbol> filtered = new ArrayList<>();

			// filter out locals that
			// a) have a higher level number (e.g. the current scope is in a sub-block without this local)
			// b) have the same name and higher level than a previous symbol (so different locals with the same name in different block are not both returned)

			for (CSymbol local : locals) {
				if (getLevel() > local.getLevel() || (getLevel() == local.getLevel() && (getSubLevel() > local.getSubLevel() || (getSubLevel() == local.getSubLevel() && getBlock() >= local.getBlock())))) {
					int existing = -1;

					for (int i = 0; i < filtered.size(); i++) {
						if (local.getName().equals(filtered.get(i).getName())) {
							existing = i;
							break;
						}
					}

					if (existing >= 0) {
						// replace older version with newer one
						if (local.getLevel() > filtered.get(existing).getLevel()) {
							filtered.set(existing, local);
						}
					} else {
						filtered.add(local);
					}
				}
			}

			return filtered;
		}

		@Override
		public String toString() {
			return getLevel() < Integer.MAX_VALUE ?
					getName() + "." + getLevel()
					+ (getSubLevel() < Integer.MAX_VALUE ? "_" + getSubLevel() : "")
					+ (getBlock() < Integer.MAX_VALUE ? "$" + getBlock() : "")
					: getName();
		}

	}

	/**
	 * Wraps a CDB record with its linker address and an end address, where -1 means unknown, a
	 * value stepOutC checks. Equality uses only name and scope, which matters for the HashSet in
	 * getVariablesC and for CVariable equality.
	 */
	static class CSymbol {

		private final SymbolicRecord record;
		private int address;
		private int end = -1;

		public CSymbol(SymbolicRecord record) {
			this.record = record;

			if (record instanceof LinkerSymbolRecord) {
				this.address = ((LinkerSymbolRecord)record).getAddress();
			}
		}

		public int getAddress() {
			return address;
		}

		public void setAddress(int address) {
			this.address = address;
		}

		public int getEnd() {
			return end;
		}

		public void setEnd(int end) {
			this.end = end;
		}

		public String getName() {
			return record.getName();
		}

		public String getScope() {
			return record.getScope();
		}

		/**
		 * Example: "1_2" gives level 1; a level without '_' is parsed whole.
		 */
		public int getLevel() {
			String level = getRecord().getLevel();
			int i = level.indexOf('_');

			return Integer.parseInt(i >= 0 ? level.substring(0, i) : level);
		}

		/**
		 * Example: "1_2" gives sublevel 2. Without '_', indexOf returns -1, so the whole string is
		 * parsed and "1" gives sublevel 1.
		 */
		public int getSubLevel() {
			String level = getRecord().getLevel();
			return Integer.parseInt(level.substring(level.indexOf('_') + 1));
		}

		public int getBlock() {
			return getRecord().getBlock();
		}

		/**
		 * Only symbol records carry the type, register and stack data evaluation needs.
		 */
		public boolean hasSymbol() {
			return getRecord() instanceof SymbolRecord;
		}

		public SymbolicRecord getRecord() {
			return record;
		}

		@Override
		public int hashCode() {
			return getName().hashCode() * 31 + getScope().hashCode();
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			} else if (obj == null) {
				return false;
			} else if (getClass() != obj.getClass()) {
				return false;
			}

			CSymbol other = (CSymbol)obj;
			return other.getName().equals(getName()) && other.getScope().equals(getScope());
		}

		@Override
		public String toString() {
			return getName();
		}

	}

	/**
	 * The root of every C expression: a named variable. displayName and sharedLocation are used
	 * only for locals that share a register.
	 */
	class CVariable extends CExpression {

		private final CSymbol symbol;
		private final String displayName;
		private final boolean sharedLocation;

		public CVariable(CSymbol symbol) {
			this(symbol, null, false);
		}

		public CVariable(CSymbol symbol, String displayName, boolean sharedLocation) {
			if (!symbol.hasSymbol()) {
				throw new IllegalArgumentException("Symbol '" + symbol.getName() + "' has no symbol record. Variables require a symbol record.");
			}

			this.symbol = symbol;
			this.displayName = displayName;
			this.sharedLocation = sharedLocation;
		}

		/**
		 * Register variables have no address and fail. A stack local is the frame pointer plus its
		 * stack offset, for example $DFF0 plus 4 gives $DFF4; any other symbol uses its linker
		 * address.
		 */
		@Override
		int getValue(int stackFrameAddress) throws CExpressionException {
			SymbolRecord symbolRecord = (SymbolRecord)symbol.getRecord();

			if (symbolRecord.getRegisters() != null) {
				throw new CExpressionException("Variable is in register " + (symbolRecord.getRegisters().length > 0 ? symbolRecord.getRegisters()[0] : "unknown"));
			}

			if (symbolRecord.isOnStack()) {
				return stackFrameAddress + symbolRecord.getStack();
			} else {
				return symbol.getAddress();
			}
		}

		/**
		 * With two registers r0 and r1, the value is r1 << 8 | r0, read directly instead of from
		 * memory.
		 */
		@Override
		protected int getPointerValue(int stackFrameAddress) throws CExpressionException {
			// register pair: the second register holds the high byte
			String[] registers = ((SymbolRecord)symbol.getRecord()).getRegisters();

			if (registers != null && registers.length == 2) {
				try {
					return debugger.parseExpression(registers[1] + " << 8 | " + registers[0]).getValue();
				} catch (UnknownVariableException e) {
					throw new CExpressionException(e);
				} catch (ParseException e) {
					throw new CExpressionException(e);
				}
			} else {
				return super.getPointerValue(stackFrameAddress);
			}
		}

		@Override
		TypeChainRecord getType() {
			return ((SymbolRecord)symbol.getRecord()).getTypeRecord();
		}

		@Override
		public String getValueString(int stackFrameAddress) throws CExpressionException {
			String[] registers = ((SymbolRecord)symbol.getRecord()).getRegisters();

			if (registers != null) {
				if (registers.length == 0) {
					return "Eliminated by Optimization";
				}

				try {
					if (registers.length == 2) {
						int value = debugger.parseExpression(registers[1] + " << 8 | " + registers[0]).getValue();
						TypeChainRecord type = getType();

						if (type.isArray() || type.isStruct()) {
							return super.getValueString(stackFrameAddress);
						} else {
							if (type.isCodePointer()) {
								CSymbol symbol = cGlobalsByAddress.get(value);

								if (symbol != null) {
									return symbol.getName() + "()";
								} else {
									return value == 0 ? "NULL" : String.format("$%04X", value);
								}
							} else if (type.isPointer()) {
								return value == 0 ? "NULL" : String.format("$%04X", value);
							} else {
								if (type.isSigned() && (value & 0x80_00) != 0) {
									return Short.toString((short)value);
								} else {
									return Integer.toString(value);
								}
							}
						}
					} else {
						int value = debugger.parseExpression(registers[0]).getValue();

						if (getType().isSigned() && (value & 0x80) != 0) {
							return Byte.toString((byte)value);
						} else {
							return Integer.toString(value);
						}
					}
				} catch (UnknownVariableException e) {
					throw new CExpressionException(e);

				} catch (ParseException e) {
					throw new CExpressionException(e);
				}
			}

			return super.getValueString(stackFrameAddress);
		}

		@Override
		public int hashCode() {
			return symbol.hashCode();
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			} else if (obj == null) {
				return false;
			} else if (getClass() != obj.getClass()) {
				return false;
			}

			CVariable other = (CVariable)obj;
			return symbol.equals(other.symbol);
		}

		@Override
		protected String typeToString() {
			return sharedLocation ? super.typeToString() + " (sharing same location)" : super.typeToString();
		}

		@Override
		public String toString() {
			return displayName != null ? displayName : symbol.toString();
		}

	}

	/**
	 * The address is the base plus index times element size, for example a base of $C100 with
	 * 2-byte elements and index 3 gives $C106. A zero base raises a NULL error.
	 */
	class CArrayElement extends CExpression {

		private final CExpression array;
		private final int index;
		private final TypeChainRecord elementType;

		public CArrayElement(CExpression array, int index) {
			this.array = array;
			// The element type is fixed from the array's type at construction.
			this.elementType = array.getType().getElementType();
			this.index = index;
		}

		@Override
		int getValue(int stackFrameAddress) throws CExpressionException {
			int arrayValue = array.getValue(stackFrameAddress);

			if (arrayValue == 0) {
				throw new CExpressionException("The value of '" + array + "' is NULL");
			}

			return arrayValue + index * elementType.getSize();
		}

		@Override
		TypeChainRecord getType() {
			return elementType;
		}

		@Override
		public int hashCode() {
			return array.hashCode() * 31 + index;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			} else if (obj == null) {
				return false;
			} else if (getClass() != obj.getClass()) {
				return false;
			}

			CArrayElement other = (CArrayElement)obj;
			return array.equals(other.array) && index == other.index;
		}

		@Override
		public String toString() {
			return array.toString() + "[" + index + "]";
		}

	}

	/**
	 * Fields are resolved at construction, with a trailing '*' stripped from pointer types, so
	 * unknown structs or fields fail while the expression is built. With dereference, the pointer
	 * is read first: p holding $C200 plus field offset 4 gives $C204. Otherwise the struct's own
	 * address plus the offset is used.
	 */
	class CStructField extends CExpression {

		private final CExpression struct;
		private final TypeRecord.TypeMember field;
		private final boolean dereference;

		public CStructField(CExpression struct, String name, boolean dereference) throws CExpressionException {
			this.struct = struct;

			TypeRecord.TypeMember field = null;

			String structName = struct.getType().getName();

			if (!structName.isEmpty() && structName.charAt(structName.length() - 1) == '*') {
				structName = structName.substring(0, structName.length() - 1);
			}

			List<TypeRecord.TypeMember> members = cStructMembers.get(structName);

			if (members == null) {
				throw new CExpressionException("Unknown struct type: " + structName);
			}

			for (TypeRecord.TypeMember member : members) {
				if (member.getRecord().getName().equals(name)) {
					field = member;
					break;
				}
			}

			if (field == null) {
				throw new CExpressionException("Field '" + name + "' is not a field of " + structName);
			} else {
				this.field = field;
			}

			this.dereference = dereference;
		}

		@Override
		int getValue(int stackFrameAddress) throws CExpressionException {
			int structValue = dereference ? struct.getPointerValue(stackFrameAddress) : struct.getValue(stackFrameAddress);

			if (structValue == 0) {
				throw new CExpressionException("The value of '" + struct + "' is NULL");
			}

			return structValue + field.getOffset();
		}

		@Override
		TypeChainRecord getType() {
			return field.getRecord().getTypeRecord();
		}

		@Override
		public int hashCode() {
			// 1231 and 1237 are the Boolean.hashCode values for true and false.
			return (struct.hashCode() * 31 + (dereference ? 1231 : 1237)) * 31 + field.getRecord().getName().hashCode();
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			} else if (obj == null) {
				return false;
			} else if (getClass() != obj.getClass()) {
				return false;
			}

			CStructField other = (CStructField)obj;
			return dereference == other.dereference && struct.equals(other.struct) && field.getRecord().getName().equals(other.field.getRecord().getName());
		}

		@Override
		public String toString() {
			return struct.toString() + (dereference ? "->" : ".") + field.getRecord().getName();
		}

	}

	/**
	 * A checked error whose message reaches the client as an evaluation result or in place of a
	 * local's value.
	 */
	static class CExpressionException extends Exception {

		public CExpressionException(String message) {
			super(message);
		}

		public CExpressionException(Throwable t) {
			super(t);
		}

	}

}
