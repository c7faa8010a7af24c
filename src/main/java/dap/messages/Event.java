/*
 * Base for outgoing events that adds the event name and body to the seq and type fields. Parsing a
 * received event always fails, because from throws after reading the event name.
 */
package dap.messages;

import json.JSONObject;

public abstract class Event extends ProtocolMessage
{
    @Override
    public String getType()
    {
        return "event";
    }

    public abstract String getEvent();
    public abstract JSONObject getBody();
    
    protected static Event from(final int seq, final JSONObject json)
    {
        final String event = json.getString("event");
        throw new IllegalArgumentException("Unhandled event: " + event);
    }

    @Override
    public JSONObject toJSON()
    {
        final JSONObject json = super.toJSON();
        json.put("event", getEvent());
        json.put("body", getBody());
        return json;
    }
}
