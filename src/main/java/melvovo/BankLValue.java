package melvovo;

import expressions.Expression;

/** "&address" as target of a set command: the bank mapped at the address. */
public class BankLValue implements LValue {
	/**
	 * Gives the address whose bank is set, not the bank value.
	 */
	private final Expression expression;
	
	public BankLValue (Expression expression) {
		this.expression = expression;
	}
	
	public Expression getExpression () {
		return expression;
	}
}
