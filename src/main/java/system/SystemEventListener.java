package system;

/**
 * Generic interface for system activity.
 *
 * Example actions include memory changes, errors that occur, or that a message was sent.
 */
public interface SystemEventListener {

    /**
     * Fired when memory is changed.
     */
    void memoryChanged(int address);

    /**
     * Fired when an error occurs.
     */
    void errorOccurred(int type, int time);

    /**
     * Fired when a message is sent.
     */
    void messageSent(String message);

    /**
     * Listener for VRAM read in the debugger.
     */
    void vramRead(int data, int time);

    /**
     * Listener for VRAM write in the debugger.
     */
    void vramWrite(int data, int time, int address);

    /**
     * Listener for memory registers read from in the debugger.
     */
    void memoryLocationRead(String location, int data, int time);

    /**
     * Listener for memory registers written to in the debugger.
     */
    void memoryLocationWrite(String location, int data, int time, int address);

    /**
     * Listener for VRAM address writes in the debugger.
     */
    void vramAddressWritten();

    /**
     * Listener for cancelled VRAM address writes in the debugger.
     */
    void vramAddressWriteCancelled();
}
