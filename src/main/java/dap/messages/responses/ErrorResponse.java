/*
 * Answers a failed request: the short message goes to Response, and the structured Message passed
 * in is placed under the "error" key of a newly built body.
 */
package dap.messages.responses;

import dap.messages.Request;
import dap.messages.Response;
import dap.types.Message;

import json.JSONObject;

public class ErrorResponse extends Response {

    private final Message error;

    public ErrorResponse(Request request, String message, Message error) {
        super(request, message);
        this.error = error;
    }

    @Override
    public JSONObject getBody() {
        JSONObject body = new JSONObject();
        body.put("error", this.error);
        return body;
    }
}
