/*
 * Event carrying text output for the client, with optional category, group, variables reference,
 * source and position. The one-argument constructor sets every optional field to null or -1.
 * getBody leaves category and group out when null and the three integers out when negative.
 */
package dap.messages.events;

import dap.messages.Event;
import dap.types.Source;

import json.JSONObject;

public class OutputEvent extends Event
{
    /**
     * Sent as the lowercase constant name, so STDERR becomes "stderr".
     */
    public static enum Category
        {
            CONSOLE,
            STDOUT,
            STDERR,
            TELEMETRY,
            ;
        };

    /**
     * START_COLLAPSED is mapped to "startCollapsed" in getBody, because lowercasing alone would
     * give "start_collapsed".
     */
    public static enum Group
        {
            START,
            START_COLLAPSED,
            END,
        };


    // Json body

    private final Category category;
    private final String output;
    private final Group group;
    private final int variablesReference;
    private final Source source;
    private final int line;
    private final int column;


    public OutputEvent(final String output)
    {
        this(null, output, null, -1, null, -1, -1);
    }
    
    public OutputEvent(final Category category, final String output,
            final Group group, final int variablesReference,
            final Source source, final int line, final int column)
    {
        this.category = category;
        this.output = output;
        this.group = group;
        this.variablesReference = variablesReference;
        this.source = source;
        this.line = line;
        this.column = column;
    }

    @Override
    public String getEvent()
    {
        return "output";
    }

    @Override
    public JSONObject getBody()
    {
        final JSONObject json = new JSONObject();
        if (category != null)
            json.put("category", category.toString().toLowerCase());
        json.put("output", output);
        if (group != null)
            json.put("group", group == Group.START_COLLAPSED ? "startCollapsed" : group.toString().toLowerCase());
        // -1 marks an absent value, so 0 is still written.
        if (variablesReference >= 0)
            json.put("variablesReference", variablesReference);
        // Put without a null check, unlike the other optional fields.
        json.put("source", source);
        if (line >= 0)
            json.put("line", line);
        if (column >= 0)
            json.put("column", column);
        return json;
    }

}
