/*
 * Base for requests received from the client, plus a factory that picks the concrete request class
 * from the command string. The constructor takes seq, command and the arguments object from the
 * parsed JSON, and subclasses read their own fields through getArguments. ProtocolMessage.from
 * calls the factory for messages whose type is request.
 */
package dap.messages;

import dap.messages.requests.AttachRequest;
import dap.messages.requests.ContinueRequest;
import dap.messages.requests.DisconnectRequest;
import dap.messages.requests.EvaluateRequest;
import dap.messages.requests.GoToRequest;
import dap.messages.requests.InitializeRequest;
import dap.messages.requests.LaunchRequest;
import dap.messages.requests.NextRequest;
import dap.messages.requests.PauseRequest;
import dap.messages.requests.RestartFrameRequest;
import dap.messages.requests.ReverseContinueRequest;
import dap.messages.requests.ScopesRequest;
import dap.messages.requests.SetBreakpointsRequest;
import dap.messages.requests.SetExceptionBreakpoints;
import dap.messages.requests.SourceRequest;
import dap.messages.requests.StackTraceRequest;
import dap.messages.requests.StepBackRequest;
import dap.messages.requests.StepInRequest;
import dap.messages.requests.StepOutRequest;
import dap.messages.requests.ThreadsRequest;
import dap.messages.requests.VariablesRequest;

import json.JSONObject;

public abstract class Request extends ProtocolMessage
{
    private final String command;
    private final JSONObject arguments;


    /**
     * Requests are parsed from the client here but can still be serialized through the inherited
     * toJSON, which writes this type.
     */
    @Override
    public String getType()
    {
        return "request";
    }

    /**
     * Subclasses pass the whole message object; seq comes from it through the ProtocolMessage
     * constructor rather than from the local counter.
     */
    public Request(final JSONObject json)
    {
        super(json);
        this.command = json.getString("command");
        this.arguments = json.getObjectOptional("arguments");
    }
    
    /**
     * Exposed only to subclasses, which pull their specific fields from this object.
     */
    protected JSONObject getArguments()
    {
        return arguments;
    }

    /**
     * A Response copies this command and the seq to tie itself to the request.
     */
    public String getCommand()
    {
        return command;
    }

    
    /**
     * Compares the command with equals against each literal, so matching is exact and
     * case-sensitive; since the names are distinct, the order of checks does not matter. For
     * example "stepIn" builds a StepInRequest and "setExceptionBreakpoints" builds
     * SetExceptionBreakpoints.
     */
    protected static Request from(final JSONObject json)
    {
        final String command = json.getString("command");
        if ("initialize".equals(command))
            return new InitializeRequest(json);

        if ("launch".equals(command))
            return new LaunchRequest(json);
        
        if ("attach".equals(command))
            return new AttachRequest(json);

        if ("disconnect".equals(command))
            return new DisconnectRequest(json);

        if ("setBreakpoints".equals(command))
            return new SetBreakpointsRequest(json);

        if ("setExceptionBreakpoints".equals(command))
            return new SetExceptionBreakpoints(json);

        if ("continue".equals(command))
            return new ContinueRequest(json);

        if ("next".equals(command))
            return new NextRequest(json);

        if ("stepIn".equals(command))
            return new StepInRequest(json);

        if ("stepOut".equals(command))
            return new StepOutRequest(json);

        if ("stepBack".equals(command))
            return new StepBackRequest(json);

        if ("reverseContinue".equals(command))
            return new ReverseContinueRequest(json);

        if ("restartFrame".equals(command))
            return new RestartFrameRequest(json);

        if ("goto".equals(command))
            return new GoToRequest(json);

        if ("pause".equals(command))
            return new PauseRequest(json);
        
        if ("stackTrace".equals(command))
            return new StackTraceRequest(json);

        if ("scopes".equals(command))
            return new ScopesRequest(json);

        if ("variables".equals(command))
            return new VariablesRequest(json);

        if ("source".equals(command))
            return new SourceRequest(json);

        if ("threads".equals(command))
            return new ThreadsRequest(json);

        if ("evaluate".equals(command))
            return new EvaluateRequest(json);

        // Any other command, such as one with different letter case, throws, and the message is
        // not handled.
        throw new IllegalArgumentException("Unhandled request: " + command);
    }
}
