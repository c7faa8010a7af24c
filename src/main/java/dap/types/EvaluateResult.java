/*
 * Builds the JSON body of an evaluation result, either by copying a Variable's properties or from
 * explicit values. The shorter constructors fill in defaults and pass them down to the full
 * constructor.
 */
package dap.types;

import json.JSONObject;

public class EvaluateResult extends JSONObject {

	public EvaluateResult(final Variable variable) {
		// The variable's "value" property is stored under "result"; the other properties keep
		// their names.
		put("result", variable.get("value"));
		put("type", variable.get("type"));
		put("presentationHint", variable.get("presentationHint"));
		put("variablesReference", variable.get("variablesReference"));
		put("namedVariables", variable.get("namedVariables"));
		put("indexedVariables", variable.get("indexedVariables"));
		put("memoryReference", variable.get("memoryReference"));
	}

	public EvaluateResult(final String result) {
		this(result, null);
	}
	
	public EvaluateResult(final String result, final int variablesReference) {
		this(result, null, variablesReference);
	}

	public EvaluateResult(final String result, final String type) {
		this(result, type, null);
	}

	public EvaluateResult(final String result, final String type, final int variablesReference) {
		this(result, type, null, variablesReference);
	}

	public EvaluateResult(final String result, final String type, final VariablePresentationHint presentationHint) {
		// With no reference given, variablesReference defaults to 0.
		this(result, type, presentationHint, 0);
	}

	public EvaluateResult(final String result, final String type, final VariablePresentationHint presentationHint, final int variablesReference) {
		// Passing -1 for namedVariables and indexedVariables makes the full constructor leave both
		// keys out.
		this(result, type, presentationHint, variablesReference, -1, -1, null);
	}

	public EvaluateResult(final String result, final String type, final VariablePresentationHint presentationHint, final int variablesReference,
			final int namedVariables, final int indexedVariables, final String memoryReference) {
		put("result", result);
		put("type", type);
		put("presentationHint", presentationHint);
		put("variablesReference", variablesReference);
		// Only non-negative counts are stored: 0 is kept, but -1 leaves no "namedVariables" key.
		if (namedVariables >= 0) {
			put("namedVariables", namedVariables);
		}
		if (indexedVariables >= 0) {
			put("indexedVariables", indexedVariables);
		}
		put("memoryReference", memoryReference);
	}
	
}
