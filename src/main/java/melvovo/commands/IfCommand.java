package melvovo.commands;

import expressions.Expression;

/** Performs the next command only if the condition holds (the command after it is the else branch). */
public class IfCommand implements Command {
	/**
	 * Guards only the single command that follows; the command after that one is the else branch.
	 */
	private final Expression condition;
	
	public IfCommand (Expression condition) {
		this.condition = condition;
	}
	
	public CommandKeyword getKeyword () {
		return CommandKeyword.IF;
	}
	
	public Expression getCondition () {
		return condition;
	}
}
