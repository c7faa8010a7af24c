package melvovo.commands;

/** A command without argument: break, reset, nop, done or else. */
public class BasicCommand implements Command {
	/**
	 * One class serves every keyword without an argument, so the keyword is stored per instance.
	 */
	private final CommandKeyword keyword;
	
	public BasicCommand (CommandKeyword keyword) {
		this.keyword = keyword;
	}
	
	public CommandKeyword getKeyword () {
		return keyword;
	}
}
