package dap.base;

import java.util.Map;

/**
 * One message as received over the base protocol: its header fields and its body.
 */
public class DebugAdapterProtocolMessage
{
    private final Map<String, String> headers;
    private final String content;
    
    /**
     * The map is kept as given; later changes to it by the caller show through getHeaders.
     */
    public DebugAdapterProtocolMessage(final Map<String, String> headers, final String content)
    {
        this.headers = headers;
        this.content = content;
    }
    
    public Map<String, String> getHeaders()
    {
        return this.headers;
    }
    
    public String getContent()
    {
        return this.content;
    }
}
