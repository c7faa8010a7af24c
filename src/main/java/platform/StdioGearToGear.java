package platform;

import components.communication.GearToGear;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;

import system.GameGear;

/**
 * GearToGear implementation using an external process for communication via
 * piped standard IO.
 * <p>
 * The external process needs to handle the following messages on its standard
 * input:
 * <ul>
 * <li><p><code>w<i>p</i><i>dd</i><i>cccccccc</i></code></p>
 *     <p>Write <i>0xdd</i> to port <i>p</i>. The <i>0xcccccccc</i> at the end
 *     is the cycle count at which the port register is changed, accumulated
 *     over all calls to {@link #update(int)}.</p>
 *     <p>The external process needs to acknowledge the write with a single
 *     character on its standard output.</p>
 * <li><p><code>r<i>p</i><i>cccccccc</i></code></p>
 *     <p>Read from port <i>p</i>. The <i>0xcccccccc</i> at the end is the
 *     cycle count at which the port register is read, accumulated over all
 *     calls to {@link #update(int)}.</p>
 *     <p>The external process needs to respond with exactly 2 hex characters
 *     <i>dd</i> on its standard output, encoding the 8 bit read response.</p>
 * </ul>
 * <p>
 * The external process needs to write a message for every NMI that occurs on
 * its standard error output:<br>
 * <code>NMI</code>
 */
public class StdioGearToGear implements GearToGear {

    /**
     * Lookup tables avoid a String.format call per message; index 0x1234 gives "1234", and a
     * 32-bit cycle count is sent as two entries, high half first.
     */
    private static final String[] HEX_STRINGS = new String[0x10000];
    private static final String[] HEX_BYTE_STRINGS = new String[0x100];
    static {
        for (int i = 0; i < HEX_STRINGS.length; i++) {
            HEX_STRINGS[i] = String.format("%04X", i);
        }
        for (int i = 0; i < HEX_BYTE_STRINGS.length; i++) {
            // The byte table reuses the low two digits of the word table, so index 0x3F gives
            // "3F".
            HEX_BYTE_STRINGS[i] = HEX_STRINGS[i].substring(2);
        }
    }

    private final Process process;
    private final PrintStream out;
    private final InputStream in;
    final PrintStream errorStream;

    /**
     * Holds the two hex characters of a read response while they arrive in pieces.
     */
    private final byte[] byteBuffer = new byte[2];

    /**
     * Accumulates over all update calls and wraps silently on int overflow; the message still
     * carries its 32 bits as eight hex digits.
     */
    private int cycleCount;

    public StdioGearToGear(GameGear gameGear, Process process, PrintStream errorStream, Runnable exitHook) {
        this.process = process;
        out = new PrintStream(process.getOutputStream(), true);
        in = process.getInputStream();
        this.errorStream = errorStream != null ? errorStream : System.err;

        // Drains the child's stderr on its own thread so NMI lines are acted on while the
        // emulation thread is blocked waiting on stdout, and so a full stderr pipe cannot stall
        // the child.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
                    String line = reader.readLine();
                    while (line != null) {
                        if ("NMI".equals(line)) {
                            // assertNmi returns false while an earlier NMI is still pending; that
                            // NMI is then reported and not queued.
                            if (!gameGear.assertNmi()) {
                                StdioGearToGear.this.errorStream.println("Failed to assert NMI because an NMI is still pending.");
                            }
                        } else {
                            StdioGearToGear.this.errorStream.println(line);
                        }
                        line = reader.readLine();
                    }
                    // readLine returns null only at end of stream, so the process has closed
                    // stderr; waitFor waits until it has terminated as well.
                    StdioGearToGear.this.errorStream.println(new StringBuilder().append("GearToGearProcess exited with exit code ").append(process.waitFor()).append(".").toString());
                    if (exitHook != null) {
                        exitHook.run();
                    }
                } catch (IOException | InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }, "GearToGearProcess stderr reader").start();
    }

    @Override
    public int readPort(int port, int offset) {
        // The offset places the access inside the current update step without adding it to the
        // running count.
        int cycles = cycleCount + offset;
        // Discards stray bytes, such as a late ACK from an earlier timed-out write, so they are
        // not taken as this reply.
        flush();
        // println appends the line separator and the autoflushing stream pushes it to the child at
        // once.
        out.println(new StringBuilder().append("r").append(port).append(HEX_STRINGS[cycles >>> 16]).append(HEX_STRINGS[cycles & 0xFFFF]).toString());

        try {
            return readByte();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // 0xFF is returned on an exception, as it is for end of stream or a malformed reply.
        return 0xFF;
    }

    @Override
    public void writePort(int port, int value, int offset) {
        int cycles = cycleCount + offset;
        flush();
        // value must be within 0..255, or the table lookup throws ArrayIndexOutOfBoundsException.
        out.println(new StringBuilder().append("w").append(port).append(HEX_BYTE_STRINGS[value]).append(HEX_STRINGS[cycles >>> 16]).append(HEX_STRINGS[cycles & 0xFFFF]).toString());

        try {
            readAck();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void update(int cycles) {
        cycleCount += cycles;
    }

    @Override
    public void shutdown() {
        process.destroy();
    }

    /**
     * Polls for up to 1000 ms so a silent child cannot hang the emulator; on timeout the write is
     * only logged.
     */
    private void readAck() throws IOException {
        long start = System.currentTimeMillis();
        while (in.available() <= 0 && System.currentTimeMillis() - start < 1000) {
            Thread.yield();
        }
        if (in.available() > 0) {
            in.read();
        } else {
            errorStream.println("GearToGearProcess failed to send ACK within 1 second after write request.");
        }
    }

    private int readByte() throws IOException {
        long start = System.currentTimeMillis();
        int index = 0;
        // Allows only 16 ms for both characters, since a read blocks emulation; a read of -1 (end
        // of stream) makes index negative and ends the loop.
        while (System.currentTimeMillis() - start < 16 && index >= 0 && index < byteBuffer.length) {
            index += in.available() > 0 ? in.read(byteBuffer, index, byteBuffer.length - index) : 0;
            Thread.yield();
        }
        if (index < 0) {
            return 0xFF;
        }
        try {
            if (index != byteBuffer.length) {
                throw new NumberFormatException();
            }
            int res = 0;
            for (int i = 0; i < index; i++) {
                res <<= 4;
                byte c = byteBuffer[i];
                // Folds lowercase, uppercase and digits to 0..15; any other byte falls outside
                // that range and is rejected, e.g. 'G' becomes 16.
                if (c >= 'a') {
                    c -= 'a' - 10;
                } else if (c >= 'A') {
                    c -= 'A' - 10;
                } else {
                    c -= '0';
                }
                if (c < 0 || c >= 0x10) {
                    throw new NumberFormatException();
                }
                res |= c;
            }
            return res;
        } catch (NumberFormatException e) {
            String value;
            // substring keeps only the characters actually received, so a partial reply is shown
            // as it arrived.
            value = new StringBuilder().append(Character.toString((char) byteBuffer[0])).append((char) byteBuffer[1]).toString().substring(0, index);
            errorStream.println(new StringBuilder().append("GearToGearProcess failed to send requested byte. Expected 2 hex characters but received: \"").append(value).append("\"").toString());
            return 0xFF;
        }
    }

    private void flush() {
        try {
            int available = in.available();
            while (available-- > 0) {
                in.read();
            }
        } catch (IOException e) {
        }
    }

}
