/*
 * Pairs the target of a set command, an LValue such as a VariableLValue or MemoryAccess, with the
 * Expression whose value is assigned to it; getKeyword always reports SET.
 */
package melvovo.commands;

import melvovo.LValue;

import expressions.Expression;

/** "set lvalue := expression". */
public class SetCommand implements Command {
	private final LValue lvalue;
	private final Expression expression;
	
	public SetCommand (LValue lvalue, Expression expression) {
		this.lvalue = lvalue;
		this.expression = expression;
	}
	
	public CommandKeyword getKeyword () {
		return CommandKeyword.SET;
	}
	
	public LValue getLvalue () {
		return lvalue;
	}
	
	public Expression getExpression () {
		return expression;
	}
}
