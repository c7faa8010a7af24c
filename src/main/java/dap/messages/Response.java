package dap.messages;

import json.JSONObject;

/**
 * An outgoing response tied to one request through request_seq and command.
 */
public abstract class Response extends ProtocolMessage
{
    private final int request_seq;
    private final String command;
    private final String message;

    
    
    /**
     * Takes the next outgoing seq. A null message means success.
     */
    public Response(final Request request, final String message)
    {
        this.request_seq = request.getSeq();
        this.command = request.getCommand();
        this.message = message;
    }
    
    @Override
    public String getType()
    {
        return "response";
    }

    public abstract JSONObject getBody();
    
    /** @return <code>true</code> when this is the response for a successful request */
    private boolean isSuccess()
    {
        // Success is signalled by the absence of an error message
        if (getMessage() == null)
            return true;
        return false;
    }

    /**
     * Message with error details.
     * @return Error message, or <code>null</code> on success
     */
    private String getMessage()
    {
        return message;
    }
    
    protected static Response from(final int seq, final JSONObject json)
    {
        final String command = json.getString("command");
        throw new IllegalArgumentException("Unhandled response: " + command);
    }
    

    @Override
    public JSONObject toJSON()
    {
        final JSONObject json = super.toJSON();
        json.put("request_seq", request_seq);
        // Derived: true exactly when message is null, so a failed response must carry a non-null
        // message.
        json.put("success", isSuccess());
        json.put("command", command);
        json.put("message", getMessage());
        json.put("body", getBody());
        return json;
    }
}
