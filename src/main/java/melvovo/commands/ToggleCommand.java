package melvovo.commands;

/** Toggles the actions of a group (or this action if the group is ""). */
public class ToggleCommand implements Command {
	private final String group;
	
	public ToggleCommand (String group) {
		this.group = group;
	}
	
	public CommandKeyword getKeyword () {
		return CommandKeyword.TOGGLE;
	}
	
	public String getGroup () {
		return group;
	}
}
