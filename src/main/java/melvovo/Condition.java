package melvovo;

import expressions.Expression;

/** When an action is performed: its address ranges, its flags and an optional condition expression. */
public class Condition {
	/**
	 * The array is kept as passed in, not copied, so the caller and this condition share it.
	 */
	private final AddressRange[] ranges;
	private final String flags;
	private final Expression condition;
	
	public Condition (AddressRange[] ranges, String flags, Expression condition) {
		this.ranges = ranges;
		this.flags = flags;
		this.condition = condition;
	}
	
	/**
	 * Returns the stored array itself, so a change made through it shows in this condition.
	 */
	public AddressRange[] getAddressRanges () {
		return ranges;
	}
	
	public String getFlags () {
		return flags;
	}
	
	public Expression getConditionExpression () {
		return condition;
	}
}
