package melvovo;

import java.util.ArrayList;
import java.util.List;

/** The actions between "@group id" and "@endgroup"; the default group has neither id nor display name. */
public class ActionGroup {
	private final String id;
	private final String displayName;
	/**
	 * Kept in the order added. getActions returns this live list.
	 */
	private final List<Action> actions = new ArrayList<Action> ();
	
	/**
	 * Both are null for the default group.
	 */
	public ActionGroup (String id, String displayName) {
		this.id = id;
		this.displayName = displayName;
	}
	
	public List<Action> getActions () {
		return actions;
	}
	
	public void addAction (Action action) {
		actions.add (action);
	}
	
	public String getDisplayName () {
		return displayName;
	}
}
