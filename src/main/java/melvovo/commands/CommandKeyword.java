package melvovo.commands;

/** The keywords of debugfile commands; each constant's name is the keyword in upper case. */
public enum CommandKeyword {
	/**
	 * Renaming a constant changes the keyword it matches, since the name is the keyword in upper
	 * case.
	 */
	BREAK, RESET, MESSAGE, ALERT, ENABLE, DISABLE, TOGGLE, SET, JUMP, NOP, DONE, SKIP, IF, ELSE
}
