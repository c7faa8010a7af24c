package melvovo.commands;

/** Enables the actions of a group (or this action if the group is ""). */
public class EnableCommand implements Command {
	/**
	 * An empty string means this action; any other value names a group.
	 */
	private final String group;
	
	public EnableCommand (String group) {
		this.group = group;
	}
	
	public CommandKeyword getKeyword () {
		return CommandKeyword.ENABLE;
	}
	
	public String getGroup () {
		return group;
	}
}
