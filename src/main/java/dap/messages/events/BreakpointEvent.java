/*
 * Event reporting that a breakpoint was added, changed or removed, carrying the breakpoint in its
 * body.
 */
package dap.messages.events;

import dap.messages.Event;
import dap.types.Breakpoint;

import json.JSONObject;

public class BreakpointEvent extends Event
{
    /**
     * getBody sends the lowercase constant name, so NEW becomes "new".
     */
    public static enum Reason
        {
            CHANGED,
            NEW,
            REMOVED,
        };


    // Json body

    private final Reason reason;
    private final Breakpoint breakpoint;

    public BreakpointEvent(final Reason reason, final Breakpoint breakpoint)
    {
        // Both values are checked here, so getBody can rely on them being set.
        if (reason == null)
            throw new IllegalArgumentException("reason must not be null");
        if (breakpoint == null)
            throw new IllegalArgumentException("breakpoint must not be null");

        this.reason = reason;
        this.breakpoint = breakpoint;
    }


    @Override
    public String getEvent()
    {
        return "breakpoint";
    }

    @Override
    public JSONObject getBody()
    {
        final JSONObject json = new JSONObject();
        json.put("reason", reason.toString().toLowerCase());
        json.put("breakpoint", breakpoint);
        return json;
    }
}
