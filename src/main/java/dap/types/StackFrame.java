package dap.types;

import json.JSONObject;

/**
 * A Stackframe contains the source location.
 */
public class StackFrame extends JSONObject {
	
	public StackFrame(final int id, final String name) {
		// Line and column 0 go with a null source, telling the client to ignore the position.
		this(id, name, null, 0, 0);
	}
	
	public StackFrame(final int id, final String name, final Source source, final int line, final int column) {
		// -1 for endLine and endColumn leaves them out of the body.
		this(id, name, source, line, column, -1, -1, null, null, null);
	}
	
	/**
	 * Creates a new StackFrame
	 * 
	 * @param id
	 * ({@code >= 0}) An identifier for the stack frame. It must be unique across all threads.
	 * This id can be used to retrieve the scopes of the frame with the 'scopes' request or
	 * to restart the execution of a stackframe.
	 * @param name
	 * The name of the stack frame, typically a method name.
	 * @param source
	 * The source of the frame.
	 * @param line
	 * ({@code >= 0}) The line within the file of the frame. If source is {@code null} or doesn't exist,
	 * line is 0 and must be ignored.
	 * @param column
	 * ({@code >= 0}) The column within the line. If source is {@code null} or doesn't exist, column
	 * is 0 and must be ignored.
	 * @param endLine
	 * ({@code >= 0}) An optional end line of the range covered by the stack frame.
	 * @param endColumn
	 * ({@code >= 0}) An optional end column of the range covered by the stack frame.
	 * @param instructionPointerReference
	 * The optional memory reference for the current instruction pointer in this frame.
	 * @param moduleId
	 * The module associated with this frame, if any.
	 * @param presentationHint
	 * An optional hint for how to present this frame in the UI. A value of 'label' can be used to indicate
	 * that the frame is an artificial frame that is used as a visual label or separator. A value of 'subtle'
	 * can be used to change the appearance of a frame in a 'subtle' way.
	 */
	public StackFrame(final int id, final String name, final Source source, final int line, final int column, final int endLine, final int endColumn, final String instructionPointerReference,
			final String moduleId, final PresentationHint presentationHint) {
		put("id", id);
		put("name", name);
		put("source", source);
		// Line and column are always written, unlike the end positions.
		put("line", line);
		put("column", column);
		if (endLine >= 0) {
			put("endLine", endLine);
		}
		if (endColumn >= 0) {
			put("endColumn", endColumn);
		}
		put("instructionPointerReference", instructionPointerReference);
		put("moduleId", moduleId);
		if (presentationHint != null) {
			// Sent lower-cased, e.g. SUBTLE becomes "subtle".
			put("presentationHint", presentationHint.toString().toLowerCase());
		}
	}

	public enum PresentationHint {NORMAL, LABEL, SUBTLE};

}
