/*
 * Wraps a variables request, parsing the container reference, child filter, paging window and
 * value format in the constructor.
 */
package dap.messages.requests;

import dap.messages.Request;
import dap.types.ValueFormat;

import json.JSONObject;

public class VariablesRequest extends Request {

    private final int variablesReference;
    /**
     * Null when the client sends no filter.
     */
    private final Filter filter;
    private final int start;
    private final int count;
    private final ValueFormat format;

    public VariablesRequest(JSONObject json) {
        super(json);
        JSONObject arguments = getArguments();
        this.variablesReference = arguments.getInt("variablesReference");
        String filterString = arguments.getString("filter");
        // The wire value "named" does not match the constant name, so it is mapped to NAMES
        // explicitly; "indexed" reaches INDEXED through valueOf, and any other text throws
        // IllegalArgumentException.
        this.filter = filterString == null ? null
                : "named".equals(filterString) ? Filter.NAMES : Filter.valueOf(filterString.toUpperCase());
        // start and count both fall back to 0 when not sent.
        this.start = arguments.getInt("start", 0);
        this.count = arguments.getInt("count", 0);
        // The optional format object is parsed by ValueFormat.from, as in EvaluateRequest.
        this.format = ValueFormat.from(arguments.getObjectOptional("format"));
    }

    public int getVariablesReference() {
        return variablesReference;
    }

    public Filter getFilter() {
        return filter;
    }

    public int getStart() {
        return start;
    }

    public int getCount() {
        return count;
    }

    public ValueFormat getFormat() {
        return format;
    }

    public enum Filter {
        INDEXED, NAMES
    }
}
