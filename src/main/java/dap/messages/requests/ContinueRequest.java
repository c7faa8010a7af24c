/*
 * Wraps a continue request, reading the thread id from its arguments once at construction into an
 * immutable field.
 */
package dap.messages.requests;

import dap.messages.Request;

import json.JSONObject;

public class ContinueRequest extends Request {

    private final int threadId;

    public ContinueRequest(JSONObject json) {
        super(json);
        this.threadId = getArguments().getInt("threadId");
    }

    public int getThreadId() {
        return threadId;
    }
}
