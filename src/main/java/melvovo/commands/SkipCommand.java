package melvovo.commands;

/** Skips the given number of following commands. */
public class SkipCommand implements Command {
	/**
	 * Counted in commands following this one.
	 */
	private final int amount;
	
	public SkipCommand (int amount) {
		this.amount = amount;
	}
	
	public CommandKeyword getKeyword () {
		return CommandKeyword.SKIP;
	}
	
	public int getAmount () {
		return amount;
	}
}
