/*
 * Map from attribute names to the serialized text of their values, acting as a JSON object. The
 * String put overload prefixes a space to strings that would otherwise look like true, false, a
 * number or object or array text, and the getters remove that mark through unmark. toString uses
 * the same isUnquoted test to write values either bare or quoted and escaped. getObject, getArray
 * and getIntsOptional reparse the stored text through JSONParser.
 */
package json;

import java.util.HashMap;
import java.util.Map;

public class JSONObject extends HashMap<String,String> {

    /**
     * Eleven, the length of "-2147483648"; longer text is never treated as a number.
     */
    private static final int MAX_LEN_NUMBER_LITERAL = Integer.toString(Integer.MIN_VALUE).length();

    /**
     * A missing key yields null; otherwise the mark is removed, so a value put as "42" comes back
     * as "42".
     */
    public String getString(String name) {
        Object result = get(name);
        if (result == null) {
            return null;
        }
        return unmark(result.toString());
    }

    public String getString(String name, String defValue) {
        String result = get(name);
        if (result != null) {
            return unmark(result);
        }
        return defValue;
    }

    public int getInt(String name) {
        return Integer.parseInt(unmark(get(name)));
    }

    public int getInt(String name, int defValue) {
        try {
            return Integer.parseInt(unmark(get(name)));
        }
        catch (Exception e) {
            return defValue;
        }
    }

    /**
     * Returns null only when the key is missing; otherwise it reparses the stored array text, and
     * a non-integer element throws NumberFormatException.
     */
    public int[] getIntsOptional(String name) {
        String text = get(name);
        if (text == null) {
            return null;
        }
        JSONArray array = JSONParser.parseArray(text);
        int[] result = new int[array.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = Integer.parseInt(array.get(i).toString());
        }
        return result;
    }

    public boolean getBoolean(String name) {
        return Boolean.parseBoolean(unmark(get(name)));
    }

    public boolean getBoolean(String name, boolean defValue) {
        String result = get(name);
        if (result != null) {
            return Boolean.parseBoolean(unmark(result));
        }
        return defValue;
    }

    /**
     * Reparses the stored text on each call; a missing key makes Stream throw
     * IllegalArgumentException, and text not starting with '{' yields null.
     */
    public JSONObject getObject(String name) {
        return JSONParser.parse(get(name));
    }

    public JSONObject getObjectOptional(String name) {
        String text = get(name);
        return text != null ? JSONParser.parse(text) : null;
    }

    public JSONArray getArray(String name) {
        return JSONParser.parseArray(get(name));
    }

    @Override
    public String put(String key, String value) {
        // Null is ignored and returns null without removing an existing entry.
        if (value == null) {
            return null;
        }
        if (value.isEmpty()) {
            return super.put(key, value);
        }
        // a leading space marks a string that would otherwise be written unquoted
        if (isUnquoted(value)) {
            // For example "42" is stored as " 42"; toString then quotes it, and getString or
            // getInt strip the space.
            return super.put(key, " " + value);
        }
        else {
            return super.put(key, value);
        }
    }

    /**
     * Stores text exactly as given, without the mark; JSONParser uses it for already serialized
     * values and decoded strings.
     */
    public String putSuper(String key, String value) {
        return super.put(key, value);
    }

    public Object put(String key, Object value) {
        if (value == null) {
            return null;
        }
        return super.put(key, value.toString());
    }

    public String put(String name, int value) {
        return super.put(name, Integer.toString(value));
    }

    public String put(String name, boolean value) {
        return super.put(name, Boolean.toString(value));
    }

    public String put(String name, JSONObject value) {
        return value != null ? super.put(name, value.toString()) : null;
    }

    public String put(String name, JSONArray value) {
        return value != null ? super.put(name, value.toString()) : null;
    }

    /**
     * Removes the leading space only when the rest would be written unquoted, so " 42" becomes
     * "42" while " hello" is returned unchanged.
     */
    private static String unmark(String value) {
        if (value != null && value.length() > 1 && value.charAt(0) == ' ') {
            String rest = value.substring(1);
            if (isUnquoted(rest)) {
                return rest;
            }
        }
        return value;
    }

    /**
     * Whether a non-empty value is written without quotes: true, false, an object or array text,
     * or a number.
     */
    private static boolean isUnquoted(String value) {
        char firstCh = value.charAt(0);
        return "true".equals(value) || "false".equals(value)
                || (firstCh == '{') || (firstCh == '[') || isNumber(value);
    }

    /**
     * Accepts only an optional leading minus followed by digits, so put leaves "1.5" or "1e3"
     * unmarked and toString quotes it.
     */
    private static boolean isNumber(String text) {
        if (text.isEmpty() || text.length() > MAX_LEN_NUMBER_LITERAL) {
            return false;
        }
        if ((text.charAt(0) != '-') && !Character.isDigit(text.charAt(0))) {
            return false;
        }
        for (int i = 1; i < text.length(); i++) {
            if (!Character.isDigit(text.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String,String> entry : entrySet()) {
            if (sb.length() != 0) {
                sb.append(',');
            }
            sb.append('"').append(entry.getKey()).append('"').append(':');
            String value = entry.getValue();
            if (value.isEmpty()) {
                sb.append("\"\"");
                continue;
            }
            if (isUnquoted(value)) {
                sb.append(value);
            }
            else {
                // Drops the mark space, then escapes; backslashes are doubled first so those
                // inserted for quotes, tabs and newlines are not doubled again.
                value = (value.charAt(0) == ' ') ? value.substring(1) : value;
                value = value.replace("\\", "\\\\");
                value = value.replace("\"", "\\\"");
                value = value.replace("\t", "\\t");
                value = value.replace("\n", "\\n");
                sb.append('"').append(value).append('"');
            }
        }
        return "{" + sb.toString() + "}";
    }
}
