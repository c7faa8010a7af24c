/*
 * Wraps a restart-frame request and holds the id of the stack frame to restart, read once in the
 * constructor.
 */
package dap.messages.requests;

import dap.messages.Request;

import json.JSONObject;

public class RestartFrameRequest extends Request {

    private final int frameId;

    public RestartFrameRequest(JSONObject json) {
        super(json);
        // frameId is the argument the protocol requires.
        this.frameId = getArguments().getInt("frameId");
    }

    public int getFrameId() {
        return frameId;
    }
}
