package melvovo.commands;

/** Disables the actions of a group (or this action if the group is ""). */
public class DisableCommand implements Command {
	/**
	 * An empty string means this action; any other value names a group.
	 */
	private final String group;
	
	public DisableCommand (String group) {
		this.group = group;
	}
	
	public CommandKeyword getKeyword () {
		return CommandKeyword.DISABLE;
	}
	
	public String getGroup () {
		return group;
	}
}
