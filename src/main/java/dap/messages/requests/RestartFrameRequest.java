package dap.messages.requests;

import dap.messages.Request;

import json.JSONObject;

public class RestartFrameRequest extends Request {

    private final int threadId;

    private final int frameId;

    public RestartFrameRequest(JSONObject json) {
        super(json);
        // threadId is optional; frameId is the argument the protocol requires.
        this.threadId = getArguments().getInt("threadId", 0);
        this.frameId = getArguments().getInt("frameId");
    }

    public int getFrameId() {
        return frameId;
    }

    public int getThreadId() {
        return threadId;
    }
}
