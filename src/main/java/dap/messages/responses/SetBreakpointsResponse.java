/*
 * Answers a set breakpoints request: getBody copies each stored Breakpoint, in order, into a new
 * JSONArray and passes it to wrap with the key "breakpoints" to form the body.
 */
package dap.messages.responses;

import dap.messages.Request;
import dap.messages.Response;
import dap.types.Breakpoint;

import json.JSONArray;
import json.JSONObject;

public class SetBreakpointsResponse extends Response {

    private final Breakpoint[] breakpoints;

    public SetBreakpointsResponse(Request request, String message, Breakpoint[] breakpoints) {
        super(request, message);
        this.breakpoints = breakpoints;
    }

    @Override
    public JSONObject getBody() {
        JSONArray breakpoints = new JSONArray();

        // An empty array still yields a body with an empty list; a null array throws
        // NullPointerException.
        for (Breakpoint breakpoint : this.breakpoints) {
            breakpoints.add(breakpoint);
        }

        return breakpoints.wrap("breakpoints");
    }
}
