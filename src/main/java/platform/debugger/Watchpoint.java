package platform.debugger;

import expressions.ParseException;
import expressions.UnknownVariableException;

/**
 * A watchpoint stops emulation when a certain memory location is read or written
 */
public class Watchpoint extends Breakpoint {

    /**
     * Flags for which kinds of access trigger the watchpoint. They can be changed after
     * construction.
     */
    private boolean read, write;

    /**
     * @param at where to add this watchpoint
     * @param enabled should this breakpoint be enabled from the start?
     * @param suspend should this breakpoint suspend emulation
     * @param read should this watchpoint react to reads?
     * @param write should this watchpoint react to writes?
     * @param condition the condition of this breakpoint
     * @param message message of this breakpoint
     */
    protected Watchpoint(String at, int atAddress, String until, int untilAddress, ExpressionEvaluator evaluator,
            boolean enabled, boolean suspend, boolean read, boolean write,
            String condition, String message) throws ParseException, UnknownVariableException {
        super(at, atAddress, until, untilAddress, evaluator, enabled, suspend, condition, message);
        this.read = read;
        this.write = write;
    }

    /**
     * @param from the start address, an expression
     * @param to the end address, an expression
     * @param enabled should this breakpoint be enabled from the start?
     * @param suspend should this breakpoint suspend emulation
     * @param read should this watchpoint react to reads?
     * @param write should this watchpoint react to writes?
     * @param condition the condition of this breakpoint
     * @param message message of this breakpoint
     */
    protected Watchpoint(String from, String to, ExpressionEvaluator evaluator, boolean enabled,
            boolean suspend, boolean read, boolean write, String condition, String message)
                    throws ParseException, UnknownVariableException {
        // Both resolved addresses start at 0, and the expressions are left to the superclass.
        this(from, 0, to, 0, evaluator, enabled, suspend, read, write, condition, message);
    }

    /**
     * Construct a new suspending watchpoint with the specified addresses and Expression Evaluator,
     * enabled, watched for both read and write operations
     * @param from the start address, an expression
     * @param to the end address, an expression
     * @param evaluator the Expression Evaluator
     */
    public Watchpoint(String from, String to, ExpressionEvaluator evaluator) throws ParseException, UnknownVariableException {
        this(from, to, evaluator, true, true, true, true, null, null);
    }

    @Override
    public Breakpoint newInstance(String from, String to, ExpressionEvaluator evaluator) {
        try {
            // Copies every setting to the new addresses. Any failure yields an InvalidBreakpoint
            // that keeps the settings instead of throwing.
            return new Watchpoint(from, to, evaluator, isEnabled(), isSuspend(), isRead(), isWrite(),
                    getCondition(), getMessage());
        } catch (Exception e) {
            return InvalidBreakpoint.create(from, to, isEnabled(), isSuspend(), getCondition(),
                    getMessage(), null, e);
        }
    }

    @Override
    public Breakpoint newInstance(int from, int to) {
        try {
            // Keeps the address expressions but uses the given resolved addresses, with no
            // evaluator.
            return new Watchpoint(getAddressString(), from, getEndString(), to, null, isEnabled(),
                    isSuspend(), isRead(), isWrite(), getCondition(), getMessage());
        } catch (Exception e) {
            return InvalidBreakpoint.create(getAddressString(), getEndString(), isEnabled(),
                    isSuspend(), getCondition(), getMessage(), null, e);
        }
    }

    public boolean isRead() {
        return read;
    }

    public boolean isWrite() {
        return write;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public void setWrite(boolean write) {
        this.write = write;
    }

    @Override
    public String toString() {
        // String fields are escaped; the booleans print as true or false.
        return String.format("type=watchpoint address=%s end=%s enabled=%b suspend=%b" +
                             " read=%b write=%b condition=%s message=%s",
                escape(getAddressString()), escape(getEndString()), isEnabled(), isSuspend(),
                isRead(), isWrite(), escape(getCondition()), escape(getMessage()));
    }

}
