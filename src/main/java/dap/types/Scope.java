/*
 * Builds a scope object. The shorter constructors pass -1 for unknown counts and positions so that
 * the full constructor leaves those keys out, and a null hint leaves out "presentationHint".
 */
package dap.types;

import json.JSONObject;

public class Scope extends JSONObject {
	
	public Scope(final String name, final int variablesReference, final boolean expensive) {
		this(name, null, variablesReference, expensive);
	}
	
	public Scope(final String name, final PresentationHint presentationHint, final int variablesReference, final boolean expensive) {
		this(name, presentationHint, variablesReference, -1, -1, expensive, null, -1, -1, -1, -1);
	}
	
	public Scope(final String name, final PresentationHint presentationHint, final int variablesReference, final int namedVariables, final int indexedVariables, final boolean expensive, 
			final Source source, final int line, final int column, final int endLine, final int endColumn) {
		put("name",  name);
		if (presentationHint != null) {
			// Enum names are sent in lower case, e.g. LOCALS becomes "locals".
			put("presentationHint", presentationHint.toString().toLowerCase());
		}
		// Unlike the optional fields, variablesReference and expensive are always written.
		put("variablesReference", variablesReference);
		if (namedVariables >= 0) {
			put("namedVariables", namedVariables);
		}
		if (indexedVariables >= 0) {
			put("indexedVariables", indexedVariables);
		}
		put("expensive", expensive);
		put("source", source);
		// Only non-negative positions are stored, so 0 is kept but -1 drops the key.
		if (line >= 0) {
			put("line", line);
		}
		if (column >= 0) {
			put("column", column);
		}
		if (endLine >= 0) {
			put("endLine", endLine);
		}
		if (endColumn >= 0) {
			put("endColumn", endColumn);
		}
	}
	
	public enum PresentationHint {GLOBALS, ARGUMENTS, LOCALS, REGISTERS};
	
}
