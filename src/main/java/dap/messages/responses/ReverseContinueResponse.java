/*
 * Answers a reverse continue request with only the request and message given to Response; getBody
 * returns null, so there is no body.
 */
package dap.messages.responses;

import dap.messages.Request;
import dap.messages.Response;

import json.JSONObject;

public class ReverseContinueResponse extends Response {

    public ReverseContinueResponse(Request request, String message) {
        super(request, message);
    }

    @Override
    public JSONObject getBody() {
        return null;
    }
}
