package dap.types;

import json.JSONObject;

/**
 * A variable with its name, value and optional details on how to render it in the UI.
 */
public class Variable extends JSONObject {
	
	/**
	 * Constructs a new {@code dap.types.Variable} object
	 * 
	 * @param name
	 * Variable name
	 * @param value
	 * Variable value
	 */
	public Variable(final String name, final String value) {
		// Reference 0 marks a leaf variable with no children to fetch.
		this(name, value, null, 0);
	}
	
	/**
	 * Constructs a new {@code dap.types.Variable} object
	 * 
	 * @param name
	 * Variable name
	 * @param value
	 * Variable value
	 * @param variablesReference
	 * If variablesReference is > 0, the variable is structured and its children can be retrieved by passing
	 * variablesReference to the variables request.
	 * The value should be less than or equal to 2147483647 (2^31-1).
	 */
	public Variable(final String name, final String value, final int variablesReference) {
		this(name, value, null, variablesReference);
	}
	
	/**
	 * Constructs a new {@code dap.types.Variable} object
	 * 
	 * @param name
	 * Variable name
	 * @param value
	 * Variable value
	 * @param type
	 * Variable type
	 */
	public Variable(final String name, final String value, final String type) {
		// Goes to the five-argument overload, so the null fourth argument is the evaluateName and
		// the presentation hint stays null.
		this(name, value, type, null, 0);
	}
	
	/**
	 * Constructs a new {@code dap.types.Variable} object
	 * 
	 * @param name
	 * Variable name
	 * @param value
	 * Variable value
	 * @param type
	 * Variable type
	 * @param variablesReference
	 * If variablesReference is > 0, the variable is structured and its children can be retrieved by passing
	 * variablesReference to the variables request.
	 * The value should be less than or equal to 2147483647 (2^31-1).
	 */
	public Variable(final String name, final String value, final String type, final int variablesReference) {
		// The null fourth argument is the evaluateName, selected by its String type; no
		// presentation hint is set.
		this(name, value, type, null, variablesReference);
	}
	
	
	
	public Variable(final String name, final String value, final String type, final String evaluateName) {
		// -1 for both counts keeps them out of the body; the presentation hint is null.
		this(name, value, type, null, evaluateName, 0, -1, -1, null);
	}

	public Variable(final String name, final String value, final String type, final String evaluateName, final int variablesReference) {
		this(name, value, type, null, evaluateName, variablesReference, -1, -1, null);
	}
	
	/**
	 * Creates a new Variable
	 * 
	 * @param name
	 * Variable name
	 * @param value
	 * Variable value
	 * @param type
	 * Variable type
	 * @param hint
	 * Visual hint as to how this variable should be represented
	 * @param evaluateName
	 * Optional possibly qualified name to evaluate this variable on the owning variable's level
	 * @param variablesReference
	 * If variablesReference is > 0, the variable is structured and its children can be retrieved by passing
	 * variablesReference to the variables request.
	 * The value should be less than or equal to 2147483647 (2^31-1).
	 * @param namedVariables
	 * ({@code >= 0}) The number of named child variables. The client can use this optional information to present the variables in a paged
	 * UI and fetch them in chunks.
	 * @param indexedVariables
	 * ({@code >= 0}) The number of indexed child variables. The client can use this optional information to present the variables in a paged
	 * UI and fetch them in chunks.
	 * @param memoryReference
	 * An optional memory reference for the variable if the variable represents executable code, such as a function pointer.
	 */
	public Variable(final String name, final String value, final String type, final VariablePresentationHint hint, final String evaluateName, final int variablesReference,
			final int namedVariables, final int indexedVariables, final String memoryReference) {
		put("name", name);
		put("value", value);
		put("type", type);
		// Stored as the hint object, which is itself a JSONObject, so it nests in the output.
		put("presentationHint", hint);
		put("evaluateName", evaluateName);
		put("variablesReference", variablesReference);
		// A negative count means unknown and leaves the property out, so the client does not page
		// the children.
		if (namedVariables >= 0) {
			put("namedVariables", namedVariables);
		}
		if (indexedVariables >= 0) {
			put("indexedVariables", indexedVariables);
		}
		// Always written, possibly null.
		put("memoryReference", memoryReference);
	}
	
}
