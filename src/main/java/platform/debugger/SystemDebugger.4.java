package platform.debugger;

import expressions.ConcatenatedExpression;
import expressions.Expression;
import expressions.FunctionProvider;
import expressions.ParseException;
import expressions.UnknownVariableException;
import expressions.VariableProvider;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;

import platform.DebuggableSystemDecorator;
import platform.Emulicious;
import system.EmulatableSystem;
import system.SystemEventListener;
import util.map.Map;

public class SystemDebugger extends DebuggableSystemDecorator implements SystemEventListener {

    private volatile boolean suspended;
    private boolean stepping;

    // Breakpoints
    private Breakpoint breakpointHit;
    private String breakpointMessage;
    private HashMap<String, Integer> breakpointVariables = new HashMap<String, Integer>();

    // Step over breakpoint
    private int stepOverAddress = -1;
    private int runToAddress = -1;
    private int runToScanline = -1;
    private int prevScanline;

    private int address;

    // Suspend control
    private boolean skipBreakpoints;
    private boolean skipExceptions;

    private boolean interruptBreakpointEnabled;
    private boolean interruptBreakpointSuspend;
    private String interruptBreakpointCondition;
    private Expression interruptBreakpointConditionExp;
    private String interruptBreakpointMessage;
    private Expression interruptBreakpointMessageExp;

    private final Deque<InterruptedState> interruptedStates = new ArrayDeque<InterruptedState>();

    private boolean bankSwapAtPCBreakpointEnabled;
    private boolean bankSwapAtPCBreakpointSuspend;
    private String bankSwapAtPCBreakpointCondition;
    private Expression bankSwapAtPCBreakpointConditionExp;
    private String bankSwapAtPCBreakpointMessage;

    private boolean suspendOnMappedLinesOnly;
    private boolean suspendOnNextMappedLine;

    private int prevPC;

    private int[] stackSources;

    private List<Breakpoint> breakpoints = new ArrayList<Breakpoint>();
    private Map<Breakpoint[]> portBreakpoints;
    private java.util.Map<String, Map<Breakpoint[]>> memoryLocationBreakpoints;
    private HashMap<Breakpoint, Expression> breakpointConditions = new HashMap<Breakpoint, Expression>();
    private HashMap<Breakpoint, Expression> breakpointMessages = new HashMap<Breakpoint, Expression>();

    // No functions are available in breakpoint expressions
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

    // Actions
    private static class Action {

        private final String name;
        private final EmulatableSystem.State state;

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
    
    private void removePortBreakpoint(Breakpoint breakpoint, boolean remove) {
        removeBreakpoint(portBreakpoints, breakpoint, remove);
    }

    private void removeMemoryLocationBreakpoint(Breakpoint breakpoint, boolean remove) {
        removeBreakpoint(memoryLocationBreakpoints.get(locationToString(breakpoint)), breakpoint, remove);
    }

    private void removeBreakpoint(Map<Breakpoint[]> map, Breakpoint breakpoint, boolean remove) {
        final int start = breakpoint.getAddress();
        final int end = breakpoint.getEnd();
        
        
        // The i >= 0 test stops the loop for a breakpoint whose start address is negative. Every
        // address in start..end is visited because each address in the range holds its own entry
        // array.
        for (int i = start; i >= 0 && i <= end; ++i) {
            Breakpoint[] entries = map.get(i);
            // A single-entry array is removed from the map entirely instead of being left as an
            // empty array. This means map.get(i) here assumes every address in the range still has
            // an entry.
            if (entries.length == 1) {
                if (entries[0] == breakpoint) {
                    map.remove(i);
                }
            } else {
                for (int j = 0; j < entries.length; ++j) {
                    if (entries[j] == breakpoint) {
                        if (j == entries.length - 1) {
                            map.put(i, Arrays.copyOf(entries, entries.length - 1));
                        } else if (j == 0) {
                            map.put(i, Arrays.copyOfRange(entries, 1, entries.length));
                        } else {
                            // The removed breakpoint sits in the middle. The two halves around
                            // index j are copied into an array one shorter. For example, with
                            // length 4 and j = 1, element 0 is copied, then elements 2..3 are
                            // copied to positions 1..2.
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

        // The index is taken before removal so that listeners learn the position the breakpoint
        // held. Callers such as setBreakpointAddress reuse that index to reinsert in place.
        int index = this.breakpoints.indexOf(breakpoint);
        this.breakpoints.remove(index);
        this.fireBreakpointRemoved(breakpoint, index, remove);
    }

    public void setBreakpointEnabled(Breakpoint breakpoint, boolean enabled) {
        breakpoint.setEnabled(enabled);
        this.fireBreakpointChanged(breakpoint);
    }

    public void setBreakpointSuspend(Breakpoint breakpoint, boolean suspend) {
        breakpoint.setSuspend(suspend);
        this.fireBreakpointChanged(breakpoint);
    }

    public Breakpoint setBreakpointAddress(Breakpoint breakpoint, String address, String address2) {
        // The breakpoint is only rebuilt when the start or end string actually changes. Otherwise
        // the same instance is returned untouched.
        if (breakpoint != null && (!address.equals(breakpoint.getAddressString()) || !address2.equals(breakpoint.getEndString()))) {
            // The index is read before removal so the replacement lands at the same list position.
            // If the add fails, the index is used to place an InvalidBreakpoint there.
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
                    // The location key must be read before removal, because it is derived from the
                    // old breakpoint.
                    String loc = locationToString(breakpoint);
                    this.removeBreakpoint(breakpoint, true);
                    this.addMemoryLocationBreakpoint(loc, index, newBreakpoint);
                }
                return newBreakpoint;
            } catch (Exception e) {
                // If building or adding the new breakpoint throws, the user's input is kept as an
                // InvalidBreakpoint instead of being lost. It goes at the old position when one
                // was known, otherwise at the end.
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

    public void setBreakpointCondition(Breakpoint breakpoint, String condition) throws ParseException, UnknownVariableException, IsConstantException {
        breakpoint.setCondition(condition);
        breakpointConditions.remove(breakpoint);
        // An empty condition leaves no cached expression, which means "always met".
        if (!condition.isEmpty()) {
            try {
                if (breakpoint instanceof Watchpoint) {
                    // Watchpoint conditions may refer to access variables that only exist while an
                    // access is being handled. Placeholder values are bound here so that parsing
                    // and optimizing accept these names. The placeholders must not let the
                    // condition fold to a constant that would be cached.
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
                // A condition that folds to a constant is rejected, and the exception carries
                // "true" or "false" for the user.
                if (expression.isConstant(this.getVariables(), functions)) {
                    throw new IsConstantException(expression.isTrue(this.getVariables(), functions) ? "true" : "false");
                }
                breakpointConditions.put(breakpoint, expression);
            } finally {
                // The placeholder variables are always cleared, even when parsing throws, so they
                // never leak into a later evaluation.
                breakpointVariables.clear();
            }
        }
        fireBreakpointChanged(breakpoint);
    }

    public void setBreakpointMessage(Breakpoint breakpoint, String message) throws ParseException, UnknownVariableException {
        breakpoint.setMessage(message);
        breakpointMessages.remove(breakpoint);
        if (!message.isEmpty()) {
            try {
                // Same placeholder binding as for conditions, so that message templates can
                // mention the access variables.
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

    public boolean isBreakpointConditionMet(Breakpoint breakpoint) {
        String condition = breakpoint.getCondition();
        if (condition.isEmpty()) {
            return true;
        }
        // An expression carried by the breakpoint itself takes precedence over the one cached
        // here.
        Expression expression = breakpoint.getConditionExpression() != null ? breakpoint.getConditionExpression() : breakpointConditions.get(breakpoint);

        VariableProvider variables = breakpoint.getVariables() != null ? breakpoint.getVariables() : this.getVariables();

        // This is the lazy compile path, for conditions that were set without going through
        // setBreakpointCondition. Any parse, variable or constant error is recorded as the hit
        // message, and the breakpoint then counts as met. The user sees the problem instead of the
        // breakpoint silently never firing.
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
            return expression.isTrue(variables, functions, breakpoint.isConditionSigned());
        } catch (UnknownVariableException e) {
            this.breakpointMessage = e.getMessage();
            return true;
        }
    }

    public int getNumberOfBreakpoints() {
        return this.getBreakpoints().size();
    }

    public List<Breakpoint> getBreakpoints() {
        return breakpoints;
    }

    public void setSkipBreakpoints(boolean skipBreakpoints) {
        this.skipBreakpoints = skipBreakpoints;
    }

    public boolean isSkipBreakpoints() {
        return skipBreakpoints;
    }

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

    public boolean isSuspended() {
        // Being suspended alone is not enough. The emulator must be running and there must be a
        // known address or a hit breakpoint.
        if (suspended && Emulicious.isRunning() && (address >= 0 || breakpointHit != null)) {
            return true;
        }
        return false;
    }

    public void setSuspendOnMappedLinesOnly(boolean suspendOnMappedLinesOnly) {
        this.suspendOnMappedLinesOnly = suspendOnMappedLinesOnly;
        // If the current address has no source mapping, an active suspension is deferred to the
        // next mapped line instead of stopping here.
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

    private void resume(String action, boolean stepping) {
        // The sound buffer is refilled before clearing suspension so that playback resumes without
        // a gap.
        Emulicious.fillSoundBuffer();
        this.breakpointHit = null;
        this.breakpointMessage = null;
        this.breakpointVariables.clear();
        this.fireBreakpointHitCleared();
        if (action != null) {
            // The state is cloned so that the recorded action keeps a snapshot that later
            // execution cannot change.
            this.addAction(new Action(action, this.getState().clone()));
        }
        this.suspendOnNextMappedLine = false;
        this.stepping = stepping;
        this.stepOverAddress = -1;
        this.runToAddress = -1;
        this.runToScanline = -1;
        this.suspended = false;
    }

    public void stepInto() {
        if (this.isSuspended()) {
            this.resume("Step Into", true);
        }
    }

    public synchronized void stepOver() {
        if (this.isSuspended()) {
            if (canStepOver()) {
                // The address is stored after resume(), because resume() resets stepOverAddress to
                // -1.
                this.resume("Step Over");
                this.stepOverAddress = this.getAddress();
            } else {
                this.stepInto();
            }
        }
    }

    public void stepReturn() {
        this.runToAddress(getReturnAddress());
    }

    public synchronized void advanceFrame() {
        if (this.isSuspended()) {
            // If a previous Advance Frame request is still pending and the scanline has not moved,
            // the target is decremented. This way the repeated request does not stop on the same
            // scanline again.
            if (this.runToScanline > 0) {
                if (prevScanline == getScanline()) {
                    runToScanline--;
                }
            }
            this.resume("Advance Frame");
            // Set after resume(), which clears runToScanline.
            runToScanline = getScanline();
        }
    }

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

    private void sleepWhileSuspended() {
        // Only the runner thread blocks here. It polls every 50 ms, and an interrupt ends the wait
        // early.
        if (Emulicious.isRunnerThread()) {
            while (this.isSuspended()) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    break;
                }
            }
        } else {
            if (isSuspended()) {
                System.err.println("Only the runner thread should get suspended.");
            }
        }
    }

    public void suspend() {
        // When suspension is limited to mapped lines and the current address is unmapped, the
        // request is only remembered.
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

    public void handleDataExecution(int address) {
        if (!skipExceptions && isDataExecutionBreakpointEnabled()) {
            if (isDataExecutionBreakpointConditionMet()) {
                setErrorBreakpointHit("Executing data at " + cpuAddressToString(address).trim(), getDataExecutionBreakpointMessageExpression(), isDataExecutionBreakpointSuspend());
            }
        }
    }

    public int getStackSource(int address) {
        // The table is rebuilt and reset to -1 (unknown source) whenever the system's stack length
        // changes.
        if (stackSources.length != this.getStackLength()) {
            stackSources = new int[this.getStackLength()];
            Arrays.fill(stackSources, -1);
        }
        // Masking with length - 1 wraps the address into the table, which assumes the stack length
        // is a power of two. For example, with length 256, address 0x1FF maps to index 0xFF.
        return stackSources[address & (stackSources.length - 1)];

    }

    public int removeStackSource(int address) {
        // A negative address reports -1, meaning no source, without touching the table.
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

    public void setStackSource(int address, int source) {
        if (stackSources.length != this.getStackLength()) {
            stackSources = new int[this.getStackLength()];
            Arrays.fill(stackSources, -1);
        }
        stackSources[address & (stackSources.length - 1)] = source;
    }

    private void handleStackWrite(int address, int value) {
        // The write is attributed to the instruction that executed it, prevPC, mapped to its ROM
        // address.
        setStackSource(address, mapToRomAddress(prevPC));
        fireStackWriteOccurred(address, value);

        // A pushed value equal to PC or PC + 2 looks like a return address. If no other ordinary
        // register holds that value, the source is set to 0 to mark the slot as a return address
        // rather than data. The loop stops once two matches are found, since only zero matters.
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

            if (n <= 0) {
                setStackSource(address, 0);
            }
        }
    }

    private void handleStackRead(int stackAddress, int value) {
        fireStackReadOccurred(stackAddress);
        // A read pops the slot, so its recorded source is discarded.
        removeStackSource(stackAddress);

        // Check if we left the interrupt
        if (!interruptedStates.isEmpty() && interruptedStates.peek().isAt(stackAddress, value)) {
            address = mapToRomAddress(value);
            handleInterruptExited(interruptedStates.pop());
        }
    }

    // Interrupt breakpoints
    public boolean isExecutingInterrupt() {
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

    public boolean isInterruptBreakpointConditionMet() {
        // A null or empty condition means every interrupt matches.
        if (interruptBreakpointCondition == null || interruptBreakpointCondition.isEmpty()) {
            return true;
        }
        // The compiled expression is cached until the condition text changes. Errors are shown as
        // the message, and the interrupt then counts as met.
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
            return interruptBreakpointConditionExp.isTrue(variables_2, functions);
        } catch (UnknownVariableException e) {
            breakpointMessage = e.getMessage();
        }
        // Reached only when evaluation failed on an unknown variable, so the interrupt is treated
        // as met.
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

}
