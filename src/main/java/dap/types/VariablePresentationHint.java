package dap.types;

import json.JSONArray;
import json.JSONObject;

/**
 * Enum values are sent in camel case, e.g. BASE_CLASS becomes "baseClass".
 */
public class VariablePresentationHint extends JSONObject {
	
	public VariablePresentationHint(final Kind kind, final Attribute[] attributes, final Visibility visibility) {
		put("kind", enumToString(kind));
		final JSONArray array = new JSONArray();
		// attributes must not be null, or this loop throws; an empty array gives an empty list.
		for (final Attribute attribute : attributes) {
			array.add(enumToString(attribute));
		}
		put("attributes", array);
		put("visibility", enumToString(visibility));
	}
	
	/**
	 * Turns an enum constant such as {@code READ_ONLY} into camel case, e.g. {@code readOnly}.
	 */
	private static String enumToString(final Enum<?> value) {
		// A null enum gives null, so kind or visibility can be left out.
		if (value == null) {
			return null;
		} else {
			String result = value.toString().toLowerCase();
			// Each underscore is removed and the following letter capitalised, e.g.
			// CAN_HAVE_OBJECT_ID becomes "canHaveObjectId"; the search restarts each time because
			// removing a character shifts later positions.
			for (int i = result.indexOf('_'); i >= 0; i = result.indexOf('_')) {
				result = result.substring(0, i) + Character.toUpperCase(result.charAt(i + 1)) + result.substring(i + 2);
			}
			return result;
		}
	}

	public enum Kind {PROPERTY, METHOD, CLASS, DATA, EVENT, BASE_CLASS, INNER_CLASS, INTERFACE, MOST_DERIVED_CLASS, VIRTUAL, DATA_BREAKPOINT};

	public enum Attribute {
		/**
		 * Indicates that the object is static.
		 */
		STATIC,
		/**
		 * Indicates that the object is a constant.
		 */
		CONSTANT,
		/**
		 * Indicates that the object is read only.
		 */
		READ_ONLY,
		/**
		 * Indicates that the object is a raw string.
		 */
		RAW_STRING,
		/**
		 * Indicates that the object has an Object ID associated with it.
		 */
		HAS_OBJECT_ID,
		/**
		 * Indicates that the object can have an Object ID created for it.
		 */
		CAN_HAVE_OBJECT_ID,
		/**
		 * Indicates that the evaluation had side effects.
		 */
		HAS_SIDE_EFFECTS};

	public enum Visibility {PUBLIC, PRIVATE, PROTECTED, INTERNAL, FINAL};
	
}
