package dap.types;

import json.JSONObject;

/**
 * Breakpoint body sent to the client; optional numeric fields are written only when given a
 * non-negative value, so -1 means "leave out".
 */
public class Breakpoint extends JSONObject {
	
	public Breakpoint(final boolean verified) {
		// Passing -1 as the line omits the "line" property entirely.
		this(verified, -1);
	}
	
	public Breakpoint(final boolean verified, final int line) {
		// Every optional number is -1 and every optional object null, so only "verified" and a
		// non-negative line end up as real values.
		this(-1, verified, null, null, line, -1, -1, -1, null, null);
	}
	
	/**
	 * 
	 * @param id
	 * ({@code >= 0}) The identifier for the breakpoint. It is needed if breakpoint events are used to update or remove breakpoints.
	 * @param verified
	 * If true breakpoint could be set (but not necessarily at the desired location).
	 * @param message
	 * A message about the state of the breakpoint. This is shown to the user and can be used to explain why a breakpoint could not be verified.
	 * @param source
	 * The source where the breakpoint is located.
	 * @param line
	 * ({@code >= 0}) The start line of the actual range covered by the breakpoint.
	 * @param column
	 * ({@code >= 0}) An optional start column of the actual range covered by the breakpoint.
	 * @param endLine
	 * ({@code >= 0}) An optional end line of the actual range covered by the breakpoint.
	 * @param endColumn
	 * ({@code >= 0}) An optional end column of the actual range covered by the breakpoint. If no end line is given, then the end column is assumed to be in the start line.
	 * @param instructionReference
	 * A memory reference to where the breakpoint is set.
	 * @param offset
	 * The offset from the instruction reference. This can be negative.
	 */
	public Breakpoint(final int id, final boolean verified, final String message, final Source source, final int line, final int column, final int endLine,
			final int endColumn, final String instructionReference, final Integer offset) {
		// A negative id means no id, which leaves the client unable to refer to this breakpoint in
		// later events.
		if (id >= 0) {
			put("id", id);
		}
		put("verified", verified);
		// Null values are handed to put as they are; whether they appear in the output depends on
		// json.JSONObject.
		put("message", message);
		put("source", source);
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
		put("instructionReference", instructionReference);
		put("offset", offset);
	}
	
}
