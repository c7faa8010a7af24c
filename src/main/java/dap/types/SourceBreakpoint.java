package dap.types;

import json.JSONArray;
import json.JSONObject;

/**
 * Properties of a breakpoint or logpoint passed to the setBreakpoints request
 */
public class SourceBreakpoint extends JSONObject {
	
	/**
	 * Stores the given values as they are under their property names.
	 * 
	 * @param line
	 * The source line of the breakpoint or logpoint
	 * @param column
	 * An optional source column of the breakpoint
	 * @param condition
	 * An optional expression for conditional breakpoints.
	 * @param hitCondition
	 * An optional expression that controls how many hits of the breakpoint are ignored.
	 * The backend is expected to interpret the expression as needed.
	 * @param logMessage
	 * If this attribute exists and is non-empty, the backend must not 'break' (stop)
	 * but log the message instead. Expressions within {} are interpolated.
	 */
	private SourceBreakpoint(final Object line, final Object column, final Object condition, final Object hitCondition, final Object logMessage) {
		// Values are stored without conversion; the int constructor passes line and column as
		// strings.
		put("line", line);
		put("column", column);
		put("condition", condition);
		put("hitCondition", hitCondition);
		put("logMessage", logMessage);
	}
	
	/**
	 * Creates a new breakpoint/logpoint
	 * 
	 * @param line
	 * The source line of the breakpoint or logpoint
	 * @param column
	 * An optional source column of the breakpoint
	 * @param condition
	 * An optional expression for conditional breakpoints.
	 * @param hitCondition
	 * An optional expression that controls how many hits of the breakpoint are ignored.
	 * The backend is expected to interpret the expression as needed.
	 * @param logMessage
	 * If this attribute exists and is non-empty, the backend must not 'break' (stop)
	 * but log the message instead. Expressions within {} are interpolated.
	 */
	public SourceBreakpoint(final int line, final int column, final String condition, final String hitCondition, final String logMessage) {
		// Line and column are stored as decimal strings, e.g. 12 becomes "12", so reading them
		// back relies on getInt accepting strings.
		this(Integer.toString(line), Integer.toString(column), condition, hitCondition, logMessage);
	}
	
	/**
	 * Creates a SourceBreakpoint object based on the information provided by the given {@code json.JSONObject}
	 * 
	 * @param object
	 * {@code json.JSONObject} containing breakpoint information
	 */
	private SourceBreakpoint(final JSONObject object) {
		this(object.get("line"), object.get("column"), object.get("condition"), object.get("hitCondition"), object.get("logMessage"));
	}
	
	/**
	 * Creates a new SourceBreakpoint object based on the given JSONObject
	 * 
	 * @param object
	 * JSONObject to create SourceBreakpoint form
	 * @return
	 * SourceBreakpoint or {@code null} if given object was {@code null}
	 */
	public static SourceBreakpoint from(final JSONObject object) {
		if (object == null) {
			return null;
		} else {
			return new SourceBreakpoint(object);
		}
	}
	
	/**
	 * Creates a new array SourceBreakpoint objects based on the given JSONArray
	 * 
	 * @param array
	 * JSONArray to create SourceBreakpoint objects form
	 * @return
	 * Array of SourceBreakpoint objects or {@code null} if given array was {@code null}
	 */
	public static SourceBreakpoint[] from(final JSONArray array) {
		if (array == null) {
			return null;
		} else {
			// The result has the same length and order as the input; a null element yields a null
			// entry.
			final SourceBreakpoint[] breakpoints = new SourceBreakpoint[array.size()];
			for (int i = 0; i < array.size(); i++) {
				// Throws ClassCastException if an element is not a JSONObject.
				breakpoints[i] = from((JSONObject) array.get(i));
			}
			return breakpoints;
		}
	}
	
	/**
	 * Retrieves the source line of the breakpoint/logpoint
	 * 
	 * @return
	 * The source line of the breakpoint/logpoint
	 */
	public int getLine() {
		return getInt("line");
	}
	
	/**
	 * Column is optional, so the caller supplies the value to use when it is absent.
	 */
	public int getColumn(final int defaultColumn) {
		return getInt("column", defaultColumn);
	}
	
	public String getCondition() {
		return getString("condition");
	}
	
	public String getHitCondition() {
		return getString("hitCondition");
	}
	
	public String getLogMessage() {
		return getString("logMessage");
	}
	
}
