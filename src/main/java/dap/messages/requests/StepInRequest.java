/*
 * Wraps a step-in request, parsing the thread id, an optional target and the stepping granularity
 * in the constructor.
 */
package dap.messages.requests;

import dap.messages.Request;
import dap.types.SteppingGranularity;

import json.JSONObject;

public class StepInRequest extends Request {

    private final int threadId;
    private final int targetId;
    private final SteppingGranularity granularity;

    public StepInRequest(JSONObject json) {
        super(json);
        JSONObject arguments = getArguments();
        this.threadId = arguments.getInt("threadId");
        // targetId is optional here, with -1 as its fallback, unlike GoToRequest, which reads it
        // without one.
        this.targetId = arguments.getInt("targetId", -1);
        String granularity = arguments.getString("granularity");
        // A missing granularity falls back to STATEMENT; a supplied name is upper-cased for
        // valueOf, and an unknown name throws IllegalArgumentException.
        this.granularity = granularity != null ? SteppingGranularity.valueOf(granularity.toUpperCase()) : SteppingGranularity.STATEMENT;
    }

    public int getThreadId() {
        return threadId;
    }

    public int getTargetId() {
        return targetId;
    }

    public SteppingGranularity getGranularity() {
        return granularity;
    }
}
