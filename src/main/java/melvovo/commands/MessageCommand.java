package melvovo.commands;

/** Prints a message; "{...}" sequences in it are expanded when it is performed. */
public class MessageCommand implements Command {
	/**
	 * Kept unexpanded; the "{...}" sequences are resolved only when the message is performed.
	 */
	private final String message;
	
	public MessageCommand (String message) {
		this.message = message;
	}
	
	public CommandKeyword getKeyword () {
		return CommandKeyword.MESSAGE;
	}
	
	public String getMessage () {
		return message;
	}
}
