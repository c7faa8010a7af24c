/*
 * Event reporting that execution stopped, with a reason and optional thread and detail fields.
 * getBody turns the reason constant into text by lowercasing it and replacing underscores with
 * spaces. It leaves threadId out when it is negative.
 */
package dap.messages.events;

import dap.messages.Event;

import json.JSONObject;

public class StoppedEvent extends Event
{
    /**
     * Each constant becomes reason text in getBody, for example FUNCTION_BREAKPOINT becomes
     * "function breakpoint".
     */
    public static enum Reason
        {
            STEP,
            BREAKPOINT,
            EXCEPTION,
            PAUSE,
            ENTRY,
            GOTO,
            FUNCTION_BREAKPOINT,
            DATA_BREAKPOINT,
            INSTRUCTION_BREAKPOINT,
        };


    // Json body

    private final Reason reason;
    private final String description;
    private final int threadId;
    private final Boolean preserveFocusHint;
    private final String text;
    private final Boolean allThreadsStopped;

    /**
     * Leaves description, text and both Boolean hints null.
     */
    public StoppedEvent(final  Reason reason, final int threadId)
    {
        this(reason, null, threadId, null, null, null);
    }
    
    public StoppedEvent(final Reason reason,
            final String description, final int threadId,
            final Boolean preserveFocusHint, final String text,
            final Boolean allThreadsStopped)
    {
        // Reason is required because getBody dereferences it, while every other field may be null.
        if (reason == null)
            throw new IllegalArgumentException("reason must not be null");

        this.reason = reason;
        this.description = description;
        this.threadId = threadId;
        this.preserveFocusHint = preserveFocusHint;
        this.text = text;
        this.allThreadsStopped = allThreadsStopped;
    }


    @Override
    public String getEvent()
    {
        return "stopped";
    }

    @Override
    public JSONObject getBody()
    {
        final JSONObject json = new JSONObject();
        json.put("reason", reason.toString().toLowerCase().replace("_", " "));
        json.put("description", description);
        // Pass a negative id such as -1 for a stop not tied to one thread; 0 is still written.
        if (threadId >= 0)
            json.put("threadId", threadId);
        json.put("preserveFocusHint", preserveFocusHint);
        json.put("text", text);
        json.put("allThreadsStopped", allThreadsStopped);
        return json;
    }
}
