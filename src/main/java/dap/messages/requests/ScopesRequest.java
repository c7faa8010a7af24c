/*
 * Wraps a scopes request, reading at construction the id of the frame whose scopes are asked for.
 */
package dap.messages.requests;

import dap.messages.Request;

import json.JSONObject;

public class ScopesRequest extends Request {

    private final int frameId;

    public ScopesRequest(JSONObject json) {
        super(json);
        this.frameId = getArguments().getInt("frameId");
    }

    public int getFrameId() {
        return frameId;
    }
}
