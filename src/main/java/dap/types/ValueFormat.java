package dap.types;

import json.JSONObject;

/**
 * Read-only view of the value format sent by the client; only the hex flag is kept.
 */
public class ValueFormat {
	
	private final boolean hex;

	private ValueFormat(final JSONObject object) {
		// What a missing "hex" key gives depends on getBoolean.
		hex = object.getBoolean("hex");
	}
	
	/**
	 * Indicates whether the value should be displayed in hex.
	 * 
	 * @return
	 * {@code true} if value should be displayed in hex, {@code false} otherwise
	 */
	public boolean isHex() {
		return hex;
	}

	/**
	 * Creates a {@code dap.types.ValueFormat} object from the given json.JSONObject 
	 * 
	 * @param format
	 * json.JSONObject to create {@code dap.types.ValueFormat} object from
	 * @return
	 * {@code dap.types.ValueFormat} object, or {@code null} if the given object was {@code null}
	 */
	public static ValueFormat from(final JSONObject format) {
		// Null means the client sent no format, so callers must check before calling isHex.
		if (format == null) {
			return null;
		} else {
			return new ValueFormat(format);
		}
	}

}
