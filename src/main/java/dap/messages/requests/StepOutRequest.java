/*
 * Wraps a step-out request, parsing the thread id and stepping granularity from the arguments when
 * constructed.
 */
package dap.messages.requests;

import dap.messages.Request;
import dap.types.SteppingGranularity;

import json.JSONObject;

public class StepOutRequest extends Request {

    private final int threadId;
    private final SteppingGranularity granularity;

    public StepOutRequest(JSONObject json) {
        super(json);
        JSONObject arguments = getArguments();
        this.threadId = arguments.getInt("threadId");
        String granularity = arguments.getString("granularity");
        // A missing granularity falls back to STATEMENT; a supplied name is upper-cased for
        // valueOf, so "statement" gives STATEMENT and an unrecognised name throws
        // IllegalArgumentException.
        this.granularity = granularity != null ? SteppingGranularity.valueOf(granularity.toUpperCase()) : SteppingGranularity.STATEMENT;
    }

    public int getThreadId() {
        return threadId;
    }

    public SteppingGranularity getGranularity() {
        return granularity;
    }
}
