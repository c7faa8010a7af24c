package melvovo;

/** Receives the warnings issued while a debugfile is parsed. */
public interface WarningHandler {
	/**
	 * Called once per warning with its text.
	 */
	void handleWarning (String warning);
}
