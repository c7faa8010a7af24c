/*
 * Wraps a launch request, reading the noDebug flag from its arguments at construction.
 */
package dap.messages.requests;

import dap.messages.Request;

import json.JSONObject;

public class LaunchRequest extends Request {

    private final boolean noDebug;

    public LaunchRequest(JSONObject json) {
        super(json);
        this.noDebug = getArguments().getBoolean("noDebug");
    }

    public boolean isNoDebug() {
        return noDebug;
    }

    /**
     * Gives back the whole arguments object, so launch settings other than noDebug stay readable
     * by the handler.
     */
    @Override
    public JSONObject getArguments() {
        return super.getArguments();
    }
}
