/*
 * A list of arbitrary elements that writes itself as JSON array text; JSONParser.parseArray fills
 * it, and JSONObject stores it as that text.
 */
package json;

import java.util.ArrayList;

public class JSONArray extends ArrayList<Object> {

    /**
     * Converts each element with toString, keeping a null element as a null entry at the same
     * index.
     */
    public String[] toStringArray() {
        String[] result = new String[size()];
        for (int i = 0; i < result.length; i++) {
            Object value = get(i);
            result[i] = value != null ? value.toString() : null;
        }
        return result;
    }

    /**
     * Returns a new object holding only this array under key; the JSONArray put overload stores
     * the array's serialized text, not the list itself.
     */
    public JSONObject wrap(String key) {
        JSONObject container = new JSONObject();
        container.put(key, this);
        return container;
    }

    @Override
    public String toString() {
        super.toString();
        StringBuilder sb = new StringBuilder();
        for (Object element : this) {
            if (sb.length() != 0) {
                sb.append(',');
            }
            // Strings are quoted, with embedded quotes, backslashes and control characters escaped.
            if (element instanceof String) {
                sb.append('"').append(escape((String) element)).append('"');
            }
            else {
                // Non-string elements, such as nested objects, arrays or number text, are written
                // through their own toString without quotes.
                sb.append(element.toString());
            }
        }
        return "[" + sb.toString() + "]";
    }

    private static String escape(String s) {
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"' || c == '\\') {
                out.append('\\').append(c);
            }
            else if (c < 0x20) {
                out.append(String.format("\\u%04x", (int) c));
            }
            else {
                out.append(c);
            }
        }
        return out.toString();
    }
}
