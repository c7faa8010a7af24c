/*
 * Wraps a source request, holding the optional source object and the source reference number, both
 * parsed when constructed.
 */
package dap.messages.requests;

import dap.messages.Request;
import dap.types.Source;

import json.JSONObject;

public class SourceRequest extends Request {

    private final Source source;
    private final int sourceReference;

    public SourceRequest(JSONObject json) {
        super(json);
        JSONObject arguments = getArguments();
        // Whatever the optional getter yields when source is absent is passed straight to
        // Source.from to handle.
        this.source = Source.from(arguments.getObjectOptional("source"));
        this.sourceReference = arguments.getInt("sourceReference");
    }

    public Source getSource() {
        return source;
    }

    public int getSourceReference() {
        return sourceReference;
    }
}
