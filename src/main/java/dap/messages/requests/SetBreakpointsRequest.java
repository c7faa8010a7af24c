/*
 * Wraps a set-breakpoints request: the constructor parses the source, the breakpoint list, the
 * optional line numbers and the modified flag from the arguments.
 */
package dap.messages.requests;

import dap.messages.Request;
import dap.types.Source;
import dap.types.SourceBreakpoint;

import json.JSONObject;

public class SetBreakpointsRequest extends Request {

    private final Source source;

    private final SourceBreakpoint[] breakpoints;
    private final int[] lines;
    private final boolean sourceModified;

    public SetBreakpointsRequest(JSONObject json) {
        super(json);
        JSONObject arguments = getArguments();
        // source is fetched with getObject rather than an optional getter, while lines below is
        // read with getIntsOptional.
        this.source = Source.from(arguments.getObject("source"));
        // Each breakpoint entry is turned into a SourceBreakpoint by SourceBreakpoint.from, in the
        // order the client sent them.
        this.breakpoints = SourceBreakpoint.from(arguments.getArray("breakpoints"));
        this.lines = arguments.getIntsOptional("lines");
        this.sourceModified = arguments.getBoolean("sourceModified");
    }

    public Source getSource() {
        return source;
    }

    public SourceBreakpoint[] getBreakpoints() {
        return breakpoints;
    }

    public int[] getLines() {
        return lines;
    }

    public boolean isSourceModified() {
        return sourceModified;
    }
}
