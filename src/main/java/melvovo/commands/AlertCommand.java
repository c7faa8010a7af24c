package melvovo.commands;

/** Shows an alert; "{...}" sequences in it are expanded when it is performed. */
public class AlertCommand implements Command {
	/**
	 * Kept unexpanded; the "{...}" sequences are resolved only when the alert is performed.
	 */
	private final String message;
	
	public AlertCommand (String message) {
		this.message = message;
	}
	
	public CommandKeyword getKeyword () {
		return CommandKeyword.ALERT;
	}
	
	public String getMessage () {
		return message;
	}
}
