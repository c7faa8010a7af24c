/*
 * Holds a user variable's name and starting value, both fixed at construction and only read back
 * through the two getters.
 */
package melvovo;

/** A user variable defined by "@var". */
public class Variable {
	private final String name;
	private final long initialValue;
	
	public Variable (String name, long initialValue) {
		this.name = name;
		this.initialValue = initialValue;
	}
	
	public String getName () {
		return name;
	}
	
	public long getInitialValue () {
		return initialValue;
	}
}
