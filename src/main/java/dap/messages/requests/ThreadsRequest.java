/*
 * Wraps a threads request; it reads no arguments of its own.
 */
package dap.messages.requests;

import dap.messages.Request;

import json.JSONObject;

public class ThreadsRequest extends Request {

    public ThreadsRequest(JSONObject json) {
        super(json);
    }
}
