/*
 * Wraps a stack-trace request, reading the thread id, the paging window and the frame format from
 * the arguments in the constructor.
 */
package dap.messages.requests;

import dap.messages.Request;
import dap.types.StackFrameFormat;

import json.JSONObject;

public class StackTraceRequest extends Request {

    private final int threadId;
    private final int startFrame;
    private final int levels;
    private final StackFrameFormat stackFrameFormat;

    public StackTraceRequest(JSONObject json) {
        super(json);
        JSONObject arguments = getArguments();
        this.threadId = arguments.getInt("threadId");
        // startFrame and levels both fall back to 0 when absent, so arguments of {threadId: 1}
        // yield startFrame 0 and levels 0.
        this.startFrame = arguments.getInt("startFrame", 0);
        this.levels = arguments.getInt("levels", 0);
        // The format object is optional and is parsed by StackFrameFormat.from.
        this.stackFrameFormat = StackFrameFormat.from(arguments.getObjectOptional("stackFrameFormat"));
    }

    public int getThreadId() {
        return threadId;
    }

    public int getStartFrame() {
        return startFrame;
    }

    public int getLevels() {
        return levels;
    }

    public StackFrameFormat getStackFrameFormat() {
        return stackFrameFormat;
    }
}
