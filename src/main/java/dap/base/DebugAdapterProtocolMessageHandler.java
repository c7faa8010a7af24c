/*
 * Callback that receives each framed message, called on the listener thread.
 */
package dap.base;

public interface DebugAdapterProtocolMessageHandler
{
    void handleMessage(DebugAdapterProtocolMessage message);
}
