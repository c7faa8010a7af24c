package melvovo;

/** A variable, register or flag as target of a set command. */
public class VariableLValue implements LValue {
	/**
	 * A single name stands for a variable, register or flag alike, stored as given.
	 */
	private final String name;
	
	public VariableLValue (String name) {
		this.name = name;
	}
	
	public String getVariableName () {
		return name;
	}
}
