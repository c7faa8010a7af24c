/*
 * Holds one debugger breakpoint: an address range, enable and suspend flags, and optional
 * condition and message texts. Addresses come either from expression strings resolved by an
 * ExpressionEvaluator or from integers passed directly, and the main constructor checks and clamps
 * the range. toString writes a breakpoint as space-separated key=value text. parseAttributes
 * followed by create reads it back, picks the class by type, and falls back to InvalidBreakpoint
 * when construction throws.
 */
package platform.debugger;

import expressions.Expression;
import expressions.ParseException;
import expressions.UnknownVariableException;
import expressions.VariableProvider;

import java.util.HashMap;
import java.util.Map;

class Breakpoint
{
	private final int address;
	private final String addressString;
	/**
	 * Never below address, because a smaller or negative end collapses to address.
	 */
	private final int end;
	private final String endString;
	private final boolean virtualAddress;
	private boolean enabled;
	private boolean suspend;
	private String condition;
	private String message;

	// optional, only set by derived classes
	/* package private */
	interface Action
	{
		void performAction();
	}

	/**
	 * With an evaluator, both strings are evaluated and the int arguments are ignored; with a null
	 * evaluator the ints are used as they are.
	 */
	protected Breakpoint(String addressString, int addr, String endString, int endAddr, ExpressionEvaluator evaluator, boolean enabled, boolean suspend, String condition, String message) throws ParseException, UnknownVariableException
	{
		if (evaluator != null) {
			addr = evaluator.evaluate(addressString);
			endAddr = evaluator.evaluate(endString);
		}

		if (addr < 0)
			throw new IllegalArgumentException("An address must not be negative.");

		// Example: addr 0x100 with endAddr 0 passes both checks and gives end 0x100, while addr or
		// endAddr of 0x7fffffff throws.
		if (Math.max(addr, endAddr) >= 0x7fffffff)
			throw new IllegalArgumentException("End address must be less than 7FFFFFFF");

		this.address = addr & 0x7fffffff;
		this.addressString = addressString;
		// True only when the address came from an evaluated string containing a colon, so
		// breakpoints built from plain integers are never virtual.
		this.virtualAddress = evaluator != null && addressString != null && addressString.contains(":");
		this.end = Math.max(address, endAddr);
		this.endString = endString;
		this.enabled = enabled;
		this.suspend = suspend;
		this.condition = condition;
		this.message = message;
	}

	// string constructor for derived classes
	protected Breakpoint(String addressString, String endString, ExpressionEvaluator evaluator, boolean enabled, boolean suspend, String condition, String message) throws ParseException, UnknownVariableException
	{
		this(addressString, 0, endString, 0, evaluator, enabled, suspend, condition, message);
	}

	public Breakpoint(String addressString, String endString, ExpressionEvaluator evaluator) throws ParseException, UnknownVariableException
	{
		this(addressString, endString, evaluator, true, true, null, null);
	}

	/**
	 * Copies this breakpoint's flags, condition and message onto a new range, and returns any
	 * failure as an InvalidBreakpoint instead of throwing it.
	 */
	public Breakpoint newInstance(String addressString, String endString, ExpressionEvaluator evaluator)
	{
		try {
			return new Breakpoint(addressString, endString, evaluator, isEnabled(), isSuspend(), getCondition(), getMessage());
		}
		catch (Exception e) {
			return InvalidBreakpoint.create(addressString, endString, isEnabled(), isSuspend(), getCondition(), getMessage(), null, e);
		}
	}

	/**
	 * The null evaluator keeps the strings for display but uses addr and endAddr directly, so the
	 * copy is never virtual.
	 */
	public Breakpoint newInstance(int addr, int endAddr)
	{
		try {
			return new Breakpoint(getAddressString(), addr, getEndString(), endAddr, null, isEnabled(), isSuspend(), getCondition(), getMessage());
		}
		catch (Exception e) {
			return InvalidBreakpoint.create(addressString, endString, isEnabled(), isSuspend(), getCondition(), getMessage(), null, e);
		}
	}

	public int getAddress()
	{
		return address;
	}

	public String getAddressString()
	{
		return addressString;
	}

	public int getEnd()
	{
		return end;
	}

	public String getEndString()
	{
		return endString;
	}

	public boolean isVirtualAddress()
	{
		return virtualAddress;
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	public boolean isSuspend()
	{
		return suspend;
	}

	public void setSuspend(boolean suspend)
	{
		this.suspend = suspend;
	}

	/**
	 * An unset condition reads as the empty string, so callers and toString need no null check.
	 */
	public String getCondition()
	{
		if (condition == null)
			return "";
		return condition;
	}

	public void setCondition(String condition)
	{
		this.condition = condition;
	}

	public String getMessage()
	{
		if (message == null)
			return "";
		return message;
	}

	public void setMessage(String message)
	{
		this.message = message;
	}

	/**
	 * Instruction breakpoints have no action, condition expression or variables; subclasses may
	 * supply them.
	 */
	public Action getAction()
	{
		return null;
	}

	public Expression getConditionExpression()
	{
		return null;
	}

	public boolean isConditionSigned()
	{
		return true; // instruction breakpoints take signed integers in expressions
	}

	public VariableProvider getVariables()
	{
		return null;
	}

	/**
	 * Returns null when the type is missing or is neither instruction nor watchpoint; a flag is
	 * true only for the value "true", ignoring case.
	 */
	public static Breakpoint create(Map<String, String> map, ExpressionEvaluator evaluator)
	{
		String addressStr = map.get("address");
		String endStr = map.get("end"); // optional
		try {
			if ("instruction".equals(map.get("type"))) {
				return new Breakpoint(addressStr, endStr, evaluator, Boolean.parseBoolean(map.get("enabled")), Boolean.parseBoolean(map.get("suspend")), map.get("condition"), map.get("message"));
			}
			else if ("watchpoint".equals(map.get("type"))) {
				return new Watchpoint(addressStr, endStr, evaluator, Boolean.parseBoolean(map.get("enabled")), Boolean.parseBoolean(map.get("suspend")), Boolean.parseBoolean(map.get("read")), Boolean.parseBoolean(map.get("write")), map.get("condition"), map.get("message"));
			}
		}
		catch (Exception e) {
			return InvalidBreakpoint.create(addressStr, endStr, Boolean.parseBoolean(map.get("enabled")), Boolean.parseBoolean(map.get("suspend")), map.get("condition"), map.get("message"), map, e);
		}
		return null;
	}

	/**
	 * Keeps only tokens with exactly one '=' and undoes escape; for example "end=" from an unset
	 * end splits to one part and is dropped, so map.get("end") is later null.
	 */
	public static Map<String, String> parseAttributes(String attr)
	{
		Map<String, String> map = new HashMap<String, String>();
		for (String str : attr.split(" ")) {
			String[] keyvalue = str.split("=");
			if (keyvalue.length == 2)
				map.put(keyvalue[0], keyvalue[1].replace("%20", " ").replace("%3d", "="));
		}
		return map;
	}

	/**
	 * Encodes the two separators parseAttributes splits on, so "a = b" becomes "a%20%3d%20b" and
	 * survives the round trip.
	 */
	protected static String escape(String s)
	{
		if (s == null)
			return "";
		return s.replace(" ", "%20").replace("=", "%3d");
	}

	/**
	 * The type is always written as instruction here, which create maps back to this class.
	 */
	public String toString()
	{
		return String.format("type=instruction address=%s end=%s enabled=%b suspend=%b condition=%s message=%s", escape(getAddressString()), escape(getEndString()), isEnabled(), isSuspend(), escape(getCondition()), escape(getMessage()));
	}
}
