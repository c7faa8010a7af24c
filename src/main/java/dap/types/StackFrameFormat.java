package dap.types;

import json.JSONObject;

/**
 * Read-only view of the stack frame format flags sent by the client.
 */
public class StackFrameFormat {
	
	private final boolean parameters, parameterTypes, parameterNames, parameterValues, line, module, includeAll;

	/**
	 * All flags are read when the object is created; the values seen for missing keys depend on
	 * getBoolean.
	 */
	private StackFrameFormat(final JSONObject object) {
		parameters = object.getBoolean("parameters");
		parameterTypes = object.getBoolean("parameterTypes");
		parameterNames = object.getBoolean("parameterNames");
		parameterValues = object.getBoolean("parameterValues");
		line = object.getBoolean("line");
		module = object.getBoolean("module");
		includeAll = object.getBoolean("includeAll");
	}
	
	/**
	 * A null object gives null rather than a format with every flag false, so callers must check
	 * for null.
	 */
	public static StackFrameFormat from(final JSONObject object) {
		if (object == null) {
			return null;
		} else {
			return new StackFrameFormat(object);
		}
	}

	/**
	 * Displays parameters for the stack frame.
	 * 
	 * @return
	 * {@code true} if parameters should be displayed for the stack frame, {@code false} otherwise
	 */
	public boolean isParameters() {
		return parameters;
	}

	/**
	 * Displays the types of parameters for the stack frame.
	 * 
	 * @return
	 * {@code true} if types should be displayed for the stack frame, {@code false} otherwise
	 */
	public boolean isParameterTypes() {
		return parameterTypes;
	}

	/**
	 * Displays the names of parameters for the stack frame.
	 * 
	 * @return
	 * {@code true} if parameter names should be displayed for the stack frame, {@code false} otherwise
	 */
	public boolean isParameterNames() {
		return parameterNames;
	}

	/**
	 * Displays the values of parameters for the stack frame.
	 * 
	 * @return
	 * {@code true} if parameter values should be displayed for the stack frame, {@code false} otherwise
	 */
	public boolean isParameterValues() {
		return parameterValues;
	}

	/**
	 * Displays the line number of the stack frame.
	 * 
	 * @return
	 * {@code true} if the line number should be displayed for the stack frame, {@code false} otherwise
	 */
	public boolean isLine() {
		return line;
	}

	/**
	 * Display the module of the stack frame.
	 * 
	 * @return
	 * {@code true} if the module should be displayed for the stack frame, {@code false} otherwise
	 */
	public boolean isModule() {
		return module;
	}

	/**
	 * Includes all stack frames, including those that the debug adapter
	 * might otherwise hide.
	 * 
	 * @return
	 * {@code true} if all stack frames are included, {@code false} otherwise
	 */
	public boolean isIncludeAll() {
		return includeAll;
	}
	
}
