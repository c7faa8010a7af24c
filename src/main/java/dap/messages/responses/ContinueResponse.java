/*
 * Answers a continue request with a body holding one flag, allThreadsContinued. The flag is set
 * once in the constructor and copied into a fresh JSON object on each getBody call.
 */
package dap.messages.responses;

import dap.messages.Request;
import dap.messages.Response;

import json.JSONObject;

public class ContinueResponse extends Response {

    private final boolean allThreadsContinued;

    public ContinueResponse(Request request, String message, boolean allThreadsContinued) {
        super(request, message);
        this.allThreadsContinued = allThreadsContinued;
    }

    @Override
    public JSONObject getBody() {
        JSONObject body = new JSONObject();
        body.put("allThreadsContinued", this.allThreadsContinued);
        return body;
    }
}
