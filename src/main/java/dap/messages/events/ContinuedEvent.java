/*
 * Event telling the client that a thread resumed, with an optional flag for all threads.
 */
package dap.messages.events;

import dap.messages.Event;

import json.JSONObject;

public class ContinuedEvent extends Event
{
    // Json body

    private final int threadId;
    /**
     * A Boolean, so null stands for unspecified; the one-argument constructor passes null.
     */
    private final Boolean allThreadsContinued;

    public ContinuedEvent(final int threadId)
    {
        this(threadId, null);
    }

    public ContinuedEvent(final int threadId, final Boolean allThreadsContinued)
    {
        this.threadId = threadId;
        this.allThreadsContinued = allThreadsContinued;
    }


    @Override
    public String getEvent()
    {
        return "continued";
    }

    @Override
    public JSONObject getBody()
    {
        final JSONObject json = new JSONObject();
        json.put("threadId", threadId);
        json.put("allThreadsContinued", allThreadsContinued);
        return json;
    }
}
