/*
 * Parses the client's initialize arguments into immutable fields during construction: identity
 * strings, line, column and path conventions, and a set of capability flags. Getters then expose
 * each value unchanged. toString renders every field on one bracketed line. Construction fails
 * outright when the adapter id is missing, so any existing instance carries one.
 */
package dap.messages.requests;

import dap.messages.Request;

import json.JSONObject;

public class InitializeRequest extends Request {

    private final String clientID;
    private final String clientName;
    private final String adapterID;
    private final String locale;
    private final boolean linesStartAt1;
    private final boolean columnsStartAt1;
    private final String pathFormat;
    private final boolean supportsVariableType;
    private final boolean supportsVariablePaging;
    private final boolean supportsRunInTerminalRequest;
    private final boolean supportsMemoryReferences;
    private final boolean supportsProgressReporting;

    public InitializeRequest(JSONObject json) {
        super(json);
        JSONObject arguments = getArguments();
        this.clientID = arguments.getString("clientID");
        this.clientName = arguments.getString("clientName");
        this.adapterID = arguments.getString("adapterID");
        // adapterID is the only argument checked here; when it is missing the constructor throws
        // IllegalArgumentException instead of leaving a null field.
        if (adapterID == null) {
            throw new IllegalArgumentException("adapterID must be provided");
        }
        this.locale = arguments.getString("locale");
        // Line and column numbering default to starting at 1 when the client does not say, so
        // positions are treated as 1-based unless the client sends false.
        this.linesStartAt1 = arguments.getBoolean("linesStartAt1", true);
        this.columnsStartAt1 = arguments.getBoolean("columnsStartAt1", true);
        // pathFormat falls back to "path" when the client omits it.
        this.pathFormat = arguments.getString("pathFormat", "path");
        // These capability flags are read without an explicit fallback, so their value for a
        // missing key is whatever JSONObject.getBoolean returns in that case.
        this.supportsVariableType = arguments.getBoolean("supportsVariableType");
        this.supportsVariablePaging = arguments.getBoolean("supportsVariablePaging");
        this.supportsRunInTerminalRequest = arguments.getBoolean("supportsRunInTerminalRequest");
        this.supportsMemoryReferences = arguments.getBoolean("supportsMemoryReferences");
        this.supportsProgressReporting = arguments.getBoolean("supportsProgressReporting");
    }

    public String getClientID() {
        return clientID;
    }

    public String getClientName() {
        return clientName;
    }

    public String getAdapterID() {
        return adapterID;
    }

    public String getLocale() {
        return locale;
    }

    public boolean isLinesStartAt1() {
        return linesStartAt1;
    }

    public boolean isColumnsStartAt1() {
        return columnsStartAt1;
    }

    public String getPathFormat() {
        return pathFormat;
    }

    public boolean isSupportsVariableType() {
        return supportsVariableType;
    }

    public boolean isSupportsVariablePaging() {
        return supportsVariablePaging;
    }

    public boolean isSupportsRunInTerminalRequest() {
        return supportsRunInTerminalRequest;
    }

    public boolean isSupportsMemoryReferences() {
        return supportsMemoryReferences;
    }

    public boolean isSupportsProgressReporting() {
        return supportsProgressReporting;
    }

    @Override
    public String toString() {
        // Lists every field in declaration order, so a field added to the class must also be added
        // here to show up.
        return "InitializeRequest [clientID=" + clientID + ", clientName=" + clientName + ", adapterID=" + adapterID
                + ", locale=" + locale + ", linesStartAt1=" + linesStartAt1 + ", columnsStartAt1=" + columnsStartAt1
                + ", pathFormat=" + pathFormat + ", supportsVariableType=" + supportsVariableType
                + ", supportsVariablePaging=" + supportsVariablePaging + ", supportsRunInTerminalRequest="
                + supportsRunInTerminalRequest + ", supportsMemoryReferences=" + supportsMemoryReferences
                + ", supportsProgressReporting=" + supportsProgressReporting + "]";
    }
}
