/*
 * Listens on a TCP port on its own thread, accepts one client at a time, and reads each message as
 * CR/LF header lines ending in a blank line, followed by a Content-Length body. Each UTF-8 body is
 * passed to the message handler in arrival order. Outgoing messages go through a synchronized send
 * that writes the same framing to the current connection's output stream. stop() ends only the
 * current connection so the loop can accept the next one, while close() ends the accept loop and
 * shuts the server socket. The outgoing sequence counter restarts on each accepted connection.
 */
package dap.base;

import dap.messages.ProtocolMessage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.BindException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

public class DebugAdapterBaseProtocol implements Runnable
{
    private final ServerSocket server;
    private final DebugAdapterProtocolMessageHandler messageHandler;
    private Socket socket;
    /**
     * Output stream of the most recently accepted connection, written by send under the object
     * lock.
     */
    private OutputStream out;
    // stopped vs. closed
    // If stopped, we just close the current connection
    // as we can accept new connections.
    // This is used to close existing connections without stopping the adapter.
    // If closed, we close the server connection and stop the thread listening
    // for connections.
    private volatile boolean stopped;
    private volatile boolean closed;
    
    public DebugAdapterBaseProtocol(final int port, final DebugAdapterProtocolMessageHandler messageHandler) throws IOException
    {
        // Binding happens here, so a port that cannot be opened fails the constructor with
        // IOException before any thread starts.
        this.server = new ServerSocket(port);
        this.messageHandler = messageHandler;
        // Starts run() on a new thread, so handleMessage is called on that thread and not on the
        // caller's.
        new Thread(this, "Debug Adapter").start();
    }
    
    @Override
    public void run()
    {
        InputStream in = null;
        while (! this.closed)
        {
            try
            {
                // Blocks until a client connects; close() closes the server socket, which makes
                // this throw, and the catch below lets the loop recheck closed and exit.
                this.socket = this.server.accept();
                this.out = this.socket.getOutputStream();
                in = this.socket.getInputStream();
                
                // Each new connection numbers its outgoing messages from 1 again.
                ProtocolMessage.resetCounter();
            }
            catch (final BindException ex)
            {
                ex.printStackTrace();
            }
            catch (final IOException ex)
            {
                // Other end might close connection
                // In that case, just continue
            }
            
            // Until a connection has been accepted there is no stream to read, so try accepting
            // again.
            if (in == null)
                continue;
            
            // Stays true only until the first header block of this connection has been read; an
            // IOException before that point is not printed.
            boolean cleanDisconnect = true;
            try
            {   
                // The body buffer starts at 8192 bytes and is replaced by a larger one when a
                // Content-Length exceeds it, so it grows to the largest body seen on this
                // connection.
                byte[] buf = new byte[8192];
                // Header lines are limited to this many characters; a longer line comes back from
                // readHeaderLine in pieces.
                final char[] hbuf = new char[128];
                // In case the previous run has been stopped,
                // clear the flag
                this.stopped = false;
                // The flags are checked only between messages, so a stop() takes effect once the
                // current blocking read and handler call return.
                while (! this.closed && ! this.stopped)
                {
                    final Map<String, String> headers = readHeader(in, hbuf);
                    cleanDisconnect = false;
                    final int length;
                    try
                    {
                        // A missing header makes get return null, and parseInt(null) throws
                        // NumberFormatException, which is reported as IOException.
                        length = Integer.parseInt(headers.get("Content-Length"));
                    }
                    catch (final NumberFormatException ex)
                    {
                        throw new IOException("Invalid Content-Length: " + headers.get("Content-Length"));
                    }
                    if (length < 0)
                        throw new IOException("Invalid Content-Length: " + length);
                    if (length > buf.length)
                        buf = new byte[length];
                    // A single read may return fewer bytes than asked, so loop until exactly
                    // length bytes are in; for Content-Length 100 this might be 60 bytes and then
                    // 40.
                    for (int read=0; read<length;)
                    {
                        final int count = in.read(buf, read, length - read);
                        if (count < 0)
                            throw new IOException("Connection closed");
                        read += count;
                    }
                    
                    // Handle one message at a time
                    final String content = new String(buf, 0, length, "UTF-8");
                    // The handler runs synchronously on this thread, so the next message is not
                    // read until it returns.
                    this.messageHandler.handleMessage(new DebugAdapterProtocolMessage(headers, content));
                }
                
                // Close the connection
                if (this.socket != null)
                {
                    // Reached after stop() or close(); clearing socket makes isConnected report
                    // false.
                    this.socket.close();
                    this.socket = null;
                }
            }
            catch (IOException ex)
            {
                // On a read or framing error the connection is dropped and the outer loop goes
                // back to accept.
                try
                {
                    if (this.socket != null)
                        this.socket.close();
                }
                catch (final IOException ex2)
                {
                    ex2.printStackTrace();
                }
                this.socket = null;
                
                // Ignore unexpected exceptions if we intentionally disconnected
                if (! cleanDisconnect && ! this.closed)
                    ex.printStackTrace();
            }
        }
    }

    /**
     * The message is serialized to its JSON text before framing.
     */
    public void sendMessage(final ProtocolMessage message)
    {
        this.send(message.toString());
    }
    
    /**
     * Synchronized so that header and body of one message are never interleaved with another
     * sender's output.
     */
    private synchronized void send(final String text)
    {
        // After close() sending is an error, whereas having no connection yet just drops the
        // message.
        if (this.closed)
            throw new IllegalStateException("Closed");
        // Might be sending a response when not connected
        if (out == null)
            return;

        byte[] jsondata;
        try
        {
            // Content-Length counts bytes, not characters: a 10-character text containing one
            // two-byte character such as é gives Content-Length 11.
            jsondata = text.getBytes("UTF-8");
        }
        catch (final UnsupportedEncodingException ex)
        {
            ex.printStackTrace();
            jsondata = text.getBytes();
        }

        try
        {
            // Framing is an ASCII header plus an empty line, then the body; write errors are
            // printed and not thrown to the caller.
            out.write(("Content-Length: " + jsondata.length + "\r\n\r\n").getBytes());
            out.write(jsondata);
        }
        catch (final IOException ex)
        {
            ex.printStackTrace();
        }        
    }
   

    public void stop()
    {
        // run notices this after the current message, closes the socket and returns to accept a
        // new client.
        this.stopped = true;
    }

    public void close()
    {
        // Set before closing the sockets, so the exceptions this causes in run are not printed and
        // its loops exit.
        this.closed = true;
        try
        {
            // Closing the server socket unblocks a pending accept in run.
            server.close();
        }
        catch (final IOException ex)
        {
            // Ignore
        }

        if (this.socket != null)
        {
            try
            {
                // Closing the socket unblocks a pending read in run.
                this.socket.close();
                this.socket = null;
            }
            catch (final IOException ex)
            {
                // Ignore
            }
        }
    }
    
    /** @return <code>true</code> if connected */
    public boolean isConnected()
    {
        // socket is cleared whenever a connection ends, so a non-null value means a client is
        // attached.
        if (this.socket != null)
            return true;
        return false;
    }


    /**
     * Reads lines until an empty one and splits each at its first colon, with leading blanks
     * removed from the value, so "Content-Length:  42" maps Content-Length to "42". A line without
     * a colon becomes a key with an empty value, keys are case-sensitive, and a repeated key keeps
     * its last value.
     */
    static Map<String, String> readHeader(final InputStream in, final char[] buf) throws IOException
    {
        final Map<String, String> headers = new HashMap<>();

        String line = readHeaderLine(in, buf);
        while (! line.isEmpty())
        {
            int sep = 0;
            // Leaves sep at the first colon, or at the line length if there is none.
            for (; sep < line.length()  &&  line.charAt(sep) != ':'; ++sep);

            final String key = line.substring(0, sep);

            if (sep < line.length())
                ++sep;
            // Skips spaces, tabs and other characters up to ' ' between the colon and the value.
            for (; sep < line.length()   &&   line.charAt(sep) <= ' '; ++sep);

            final String value = line.substring(sep);
            headers.put(key, value);

            line = readHeaderLine(in, buf);
        }

        return headers;
    }

    /**
     * Reads one byte per character, so header bytes are taken as single characters. A line ends at
     * CR, which must be followed by LF; a bare LF stays inside the line. End of stream throws.
     */
    private static String readHeaderLine(final InputStream in, final char[] buf) throws IOException
    {
        // Read until end of line
        int idx = 0;
        // If the buffer fills before a CR, the line is returned as is and the rest is read as the
        // next line.
        while (idx < buf.length)
        {
            final int ch = in.read();
            if (ch < 0)
                throw new IOException("Connection closed");

            // In headers, all lines are terminated by CR/LF
            if (ch == 13)
            {
                // Consumes the LF so the next read starts on the following line.
                if (in.read() != 10)
                    throw new IOException("Missing line feed after line: " + new String(buf, 0, idx));
                break;
            }

            buf[idx++] = (char) ch;
        }
        return new String(buf, 0, idx);
    }
}
