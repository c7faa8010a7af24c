/*
 * Event named initialized that has no body; getBody returns null.
 */
package dap.messages.events;

import dap.messages.Event;

import json.JSONObject;

public class InitializedEvent extends Event
{
    @Override
    public String getEvent()
    {
        return "initialized";
    }

    @Override
    public JSONObject getBody()
    {
        // No body
        return null;
    }
}
