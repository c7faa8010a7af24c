/*
 * Event named terminated that has no body; getBody returns null.
 */
package dap.messages.events;

import dap.messages.Event;

import json.JSONObject;

public class TerminatedEvent extends Event
{
    @Override
    public String getEvent()
    {
        return "terminated";
    }

    @Override
    public JSONObject getBody()
    {
        // No body
        return null;
    }
}
