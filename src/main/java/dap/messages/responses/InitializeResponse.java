/*
 * Answers the initialize request by reporting the adapter's capabilities to the client. The
 * constructor keeps the DebugAdapter.Capabilities object. getBody then calls each of its
 * thirty-one accessors and copies each result into a new JSON object under a key spelled like the
 * accessor. The accessors run each time getBody is called, not at construction, so the body
 * reflects whatever the Capabilities object returns at that moment.
 */
package dap.messages.responses;

import dap.DebugAdapter;
import dap.messages.Response;
import dap.messages.requests.InitializeRequest;

import json.JSONObject;

public class InitializeResponse extends Response {

    /**
     * Must not be null: getBody dereferences it on its first put and would throw
     * NullPointerException.
     */
    private final DebugAdapter.Capabilities capabilities;

    /**
     * Takes an InitializeRequest rather than any Request, so this response can only be built as
     * the reply to an initialize request.
     */
    public InitializeResponse(InitializeRequest request, String message, DebugAdapter.Capabilities capabilities) {
        super(request, message);
        this.capabilities = capabilities;
    }

    @Override
    public JSONObject getBody() {
        // A new object is made on each call, so repeated calls never share or pile up entries.
        JSONObject body = new JSONObject();
        body.put("supportsConfigurationDoneRequest", this.capabilities.supportsConfigurationDoneRequest());
        body.put("supportsFunctionBreakpoints", this.capabilities.supportsFunctionBreakpoints());
        body.put("supportsConditionalBreakpoints", this.capabilities.supportsConditionalBreakpoints());
        body.put("supportsHitConditionalBreakpoints", this.capabilities.supportsHitConditionalBreakpoints());
        body.put("supportsEvaluateForHovers", this.capabilities.supportsEvaluateForHovers());
        body.put("supportsStepBack", this.capabilities.supportsStepBack());
        body.put("supportsSetVariable", this.capabilities.supportsSetVariable());
        body.put("supportsRestartFrame", this.capabilities.supportsRestartFrame());
        body.put("supportsGotoTargetsRequest", this.capabilities.supportsGotoTargetsRequest());
        body.put("supportsStepInTargetsRequest", this.capabilities.supportsStepInTargetsRequest());
        body.put("supportsCompletionsRequest", this.capabilities.supportsCompletionsRequest());
        body.put("supportsModulesRequest", this.capabilities.supportsModulesRequest());
        body.put("supportsRestartRequest", this.capabilities.supportsRestartRequest());
        body.put("supportsExceptionOptions", this.capabilities.supportsExceptionOptions());
        body.put("supportsValueFormattingOptions", this.capabilities.supportsValueFormattingOptions());
        body.put("supportsExceptionInfoRequest", this.capabilities.supportsExceptionInfoRequest());
        // Unlike the others, this key and its accessor read "support" without an "s", which is the
        // spelling the Debug Adapter Protocol uses for this field.
        body.put("supportTerminateDebuggee", this.capabilities.supportTerminateDebuggee());
        body.put("supportsDelayedStackTraceLoading", this.capabilities.supportsDelayedStackTraceLoading());
        body.put("supportsLoadedSourcesRequest", this.capabilities.supportsLoadedSourcesRequest());
        body.put("supportsLogPoints", this.capabilities.supportsLogPoints());
        body.put("supportsTerminateThreadsRequest", this.capabilities.supportsTerminateThreadsRequest());
        body.put("supportsSetExpression", this.capabilities.supportsSetExpression());
        body.put("supportsTerminateRequest", this.capabilities.supportsTerminateRequest());
        body.put("supportsDataBreakpoints", this.capabilities.supportsDataBreakpoints());
        body.put("supportsReadMemoryRequest", this.capabilities.supportsReadMemoryRequest());
        body.put("supportsDisassembleRequest", this.capabilities.supportsDisassembleRequest());
        body.put("supportsCancelRequest", this.capabilities.supportsCancelRequest());
        body.put("supportsBreakpointLocationsRequest", this.capabilities.supportsBreakpointLocationsRequest());
        body.put("supportsClipboardContext", this.capabilities.supportsClipboardContext());
        body.put("supportsSteppingGranularity", this.capabilities.supportsSteppingGranularity());
        // Every key is put whatever its value, so the client sees all thirty-one keys rather than
        // only the supported ones.
        body.put("supportsInstructionBreakpoints", this.capabilities.supportsInstructionBreakpoints());
        return body;
    }
}
