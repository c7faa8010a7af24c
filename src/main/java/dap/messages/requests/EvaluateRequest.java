/*
 * Wraps an evaluate request: the constructor parses the expression, frame, context and value
 * format from the arguments and holds them as immutable fields.
 */
package dap.messages.requests;

import dap.messages.Request;
import dap.types.ValueFormat;

import json.JSONObject;

public class EvaluateRequest extends Request {

    private final String expression;
    private final int frameId;
    private final Context context;
    private final ValueFormat format;

    public EvaluateRequest(JSONObject json) {
        super(json);
        JSONObject arguments = getArguments();
        this.expression = arguments.getString("expression");
        // -1 is the fallback when no frameId is sent.
        this.frameId = arguments.getInt("frameId", -1);
        String contextString = arguments.getString("context");
        // The context text is upper-cased to match the enum, so "repl" becomes REPL; a value not
        // in the enum makes valueOf throw IllegalArgumentException, and the constructor fails.
        this.context = contextString != null ? Context.valueOf(contextString.toUpperCase()) : null;
        this.format = ValueFormat.from(arguments.getObjectOptional("format"));
    }

    public String getExpression() {
        return expression;
    }

    public int getFrameId() {
        return frameId;
    }

    public Context getContext() {
        return context;
    }

    public ValueFormat getFormat() {
        return format;
    }

    public enum Context {
        WATCH, REPL, HOVER, VARIABLES, CLIPBOARD
    }
}
