/*
 * Wraps a disconnect request, reading the restart flag and an optional terminate setting from the
 * arguments when constructed.
 */
package dap.messages.requests;

import dap.messages.Request;

import json.JSONObject;

public class DisconnectRequest extends Request {

    private final boolean restart;
    /**
     * Boxed so that null can mean the argument was absent, as distinct from an explicit false.
     */
    private final Boolean terminateDebuggee;

    public DisconnectRequest(JSONObject json) {
        super(json);
        JSONObject arguments = getArguments();
        this.restart = arguments.getBoolean("restart");
        String termArg = arguments.get("terminateDebuggee");
        // Boolean.parseBoolean gives true only for the text true in any letter case, so "TRUE"
        // yields true and "yes" yields false.
        this.terminateDebuggee = termArg != null ? Boolean.parseBoolean(termArg) : null;
    }

    public boolean isRestart() {
        return restart;
    }

    public Boolean getTerminateDebuggee() {
        return terminateDebuggee;
    }
}
