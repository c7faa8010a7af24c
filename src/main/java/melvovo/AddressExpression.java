package melvovo;

import expressions.Expression;

/** An address given by expressions that are evaluated at run time; the bank is null if none was given. */
public class AddressExpression {
	/**
	 * Null when no bank was given, so it must be checked before it is evaluated.
	 */
	private final Expression bank;
	private final Expression address;
	
	public AddressExpression (Expression bank, Expression address) {
		this.bank = bank;
		this.address = address;
	}
	
	public Expression getBank () {
		return bank;
	}
	
	public Expression getAddress () {
		return address;
	}
}
