/*
 * Answers a source request by returning the stored SourceResult itself as the body. It must
 * therefore be a JSONObject, and no new object is built.
 */
package dap.messages.responses;

import dap.messages.Request;
import dap.messages.Response;
import dap.types.SourceResult;

import json.JSONObject;

public class SourceResponse extends Response {

    private final SourceResult source;

    public SourceResponse(Request request, String message, SourceResult source) {
        super(request, message);
        this.source = source;
    }

    @Override
    public JSONObject getBody() {
        return this.source;
    }
}
