package dap.messages.requests;

import dap.messages.Request;

import json.JSONObject;

public class RestartFrameRequest extends Request {

    private final int threadId;

    public RestartFrameRequest(JSONObject json) {
        super(json);
        // threadId is read without a default, so the argument is required.
        this.threadId = getArguments().getInt("threadId");
    }

    public int getThreadId() {
        return threadId;
    }
}
