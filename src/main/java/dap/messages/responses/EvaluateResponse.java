/*
 * Answers an evaluate request by returning the stored EvaluateResult itself as the body. This
 * compiles only because EvaluateResult is a JSONObject, and no wrapper object is built.
 */
package dap.messages.responses;

import dap.messages.Request;
import dap.messages.Response;
import dap.types.EvaluateResult;

import json.JSONObject;

public class EvaluateResponse extends Response {

    private final EvaluateResult result;

    public EvaluateResponse(Request request, String message, EvaluateResult result) {
        super(request, message);
        this.result = result;
    }

    @Override
    public JSONObject getBody() {
        return this.result;
    }
}
