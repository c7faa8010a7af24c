/*
 * Bundles what a parsed action line needs at run time: its condition, its commands, the radix and
 * signedness for formatting values, and its local symbols by name. The constructor stores each
 * argument as given, and the getters return those same objects.
 */
package melvovo;

import melvovo.commands.Command;

import disassembler.Symbols;

import java.util.Map;

/** An action line of a debugfile: the commands performed when its condition is met. */
public class Action {
	private final Condition condition;
	private final Command[] commands;
	private final int radix;
	private final boolean signed;
	private final Map<String, Symbols.Symbol> locals;
	
	public Action (Condition condition, Command[] commands, int radix, boolean signed, Map<String, Symbols.Symbol> locals) {
		this.condition = condition;
		this.commands = commands;
		this.radix = radix;
		this.signed = signed;
		this.locals = locals;
	}
	
	public Condition getCondition () {
		return condition;
	}
	
	/**
	 * The array itself is returned, so writes to it by a caller change the commands of this
	 * action.
	 */
	public Command[] getCommands () {
		return commands;
	}
	
	public int getRadix () {
		return radix;
	}
	
	public boolean getSignedness () {
		return signed;
	}
	
	public Map<String, Symbols.Symbol> getLocals () {
		return locals;
	}
}
