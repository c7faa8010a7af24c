package melvovo.commands;

/** A command of a debugfile action. */
public interface Command {
	/**
	 * Each other implementation returns a fixed keyword; BasicCommand returns the keyword it
	 * holds.
	 */
	CommandKeyword getKeyword ();
}
