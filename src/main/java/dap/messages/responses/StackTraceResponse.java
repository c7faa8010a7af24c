/*
 * Answers a stack trace request: getBody copies each stored StackFrame, in order, into a new
 * JSONArray, wraps it under "stackFrames", then adds a frame count.
 */
package dap.messages.responses;

import dap.messages.Request;
import dap.messages.Response;
import dap.types.StackFrame;

import json.JSONArray;
import json.JSONObject;

public class StackTraceResponse extends Response {

    private final StackFrame[] stackFrames;

    public StackTraceResponse(Request request, String message, StackFrame[] stackFrames) {
        super(request, message);
        this.stackFrames = stackFrames;
    }

    @Override
    public JSONObject getBody() {
        JSONArray stackFrames = new JSONArray();

        for (StackFrame stackFrame : this.stackFrames) {
            stackFrames.add(stackFrame);
        }

        JSONObject body = stackFrames.wrap("stackFrames");
        // totalFrames is the size of the array just built, so it equals the number of frames
        // passed in: three frames give a count of three.
        body.put("totalFrames", stackFrames.size());
        return body;
    }
}
