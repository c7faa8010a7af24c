package dap.messages.requests;

import dap.messages.Request;

import json.JSONObject;

public class SetExceptionBreakpoints extends Request {

    private final String[] filters;

    public SetExceptionBreakpoints(JSONObject json) {
        super(json);
        JSONObject arguments = getArguments();
        // Wraps a set-exception-breakpoints request; the filters array is converted to a String
        // array once and kept.
        filters = arguments.getArray("filters").toStringArray();
    }

    public String[] getFilters() {
        return filters;
    }
}
