/*
 * Wraps an attach request and passes its arguments object through unchanged, reading no fields of
 * its own.
 */
package dap.messages.requests;

import dap.messages.Request;

import json.JSONObject;

public class AttachRequest extends Request {

    public AttachRequest(JSONObject json) {
        super(json);
    }

    @Override
    public JSONObject getArguments() {
        return super.getArguments();
    }
}
