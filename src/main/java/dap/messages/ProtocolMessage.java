/*
 * Common base for protocol messages that holds the sequence number and type and writes them to
 * JSON. It also dispatches a received message by its type field to the request, event or response
 * parsers. Locally created messages take the next number from a static counter, which the base
 * protocol resets to zero per connection.
 */
package dap.messages;

import dap.base.DebugAdapterProtocolMessage;

import json.JSONObject;
import json.JSONParser;

public abstract class ProtocolMessage
{
    private final int seq;
    private static int seqCounter;

    protected ProtocolMessage(final int seq)
    {
        this.seq = seq;
    }
    
    protected ProtocolMessage(final JSONObject json)
    {
        this(json.getInt("seq"));
    }
    
    protected ProtocolMessage()
    {
        // Pre-increment, so the first message after a reset gets seq 1.
        this(++seqCounter);
    }
    
    public int getSeq()
    {
        return seq;
    }
    
    public abstract String getType();
    
    
    public static void resetCounter()
    {
        seqCounter = 0;
    }
    
    public static ProtocolMessage from(final DebugAdapterProtocolMessage message)
    {
        return from(JSONParser.parse(message.getContent()));
    }
    
    private static ProtocolMessage from(final JSONObject json)
    {
        final int seq = json.getInt("seq");
        final String type = json.getString("type");
        
        if ("request".equals(type))
            return Request.from(json);

        if ("event".equals(type))
            return Event.from(seq, json);
        
        if ("response".equals(type))
            return Response.from(seq, json);
            
        // An unknown or missing type ends parsing with IllegalArgumentException, which propagates
        // to the caller of from.
        throw new IllegalArgumentException("Unhandled type: " + type);
    }

    
    public JSONObject toJSON()
    {
        final JSONObject json = new JSONObject();
        json.put("seq", getSeq());
        json.put("type", getType());
        return json;
    }
    
    @Override
    public String toString()
    {
        return toJSON().toString();
    }
}
