/*
 * Answers a disconnect request with only the request and message given to Response; getBody
 * returns null, so no body is built.
 */
package dap.messages.responses;

import dap.messages.Request;
import dap.messages.Response;

import json.JSONObject;

public class DisconnectResponse extends Response {

    public DisconnectResponse(Request request, String message) {
        super(request, message);
    }

    @Override
    public JSONObject getBody() {
        return null;
    }
}
