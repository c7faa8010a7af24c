/*
 * Carries the target Address of a jump command; getKeyword always reports JUMP, so code
 * dispatching on the keyword can cast to this class.
 */
package melvovo.commands;

import melvovo.Address;

/** Continues execution at an address. */
public class JumpCommand implements Command {
	private final Address address;
	
	public JumpCommand (Address address) {
		this.address = address;
	}
	
	public CommandKeyword getKeyword () {
		return CommandKeyword.JUMP;
	}
	
	public Address getAddress () {
		return address;
	}
}
