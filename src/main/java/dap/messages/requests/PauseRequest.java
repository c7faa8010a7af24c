/*
 * Wraps a pause request, reading only the thread id from its arguments when constructed.
 */
package dap.messages.requests;

import dap.messages.Request;

import json.JSONObject;

public class PauseRequest extends Request {

    private final int threadId;

    public PauseRequest(JSONObject json) {
        super(json);
        this.threadId = getArguments().getInt("threadId");
    }

    public int getThreadId() {
        return threadId;
    }
}
