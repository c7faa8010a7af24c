/*
 * Wraps a goto request, parsing the thread, target and stepping granularity from the arguments at
 * construction.
 */
package dap.messages.requests;

import dap.messages.Request;
import dap.types.SteppingGranularity;

import json.JSONObject;

public class GoToRequest extends Request {

    private final int threadId;
    private final int targetId;
    private final SteppingGranularity granularity;

    public GoToRequest(JSONObject json) {
        super(json);
        JSONObject arguments = getArguments();
        this.threadId = arguments.getInt("threadId");
        this.targetId = arguments.getInt("targetId");
        String granularity = arguments.getString("granularity");
        // Without a granularity argument STATEMENT is used; otherwise the text is upper-cased for
        // valueOf, so "statement" maps to STATEMENT and an unknown name throws
        // IllegalArgumentException.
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
