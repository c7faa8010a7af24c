/*
 * Relays an SMS controller port to an external process over its standard IO, with each read or pin
 * change sent as one text line stamped with a cycle count. update accumulates that count, and
 * readData and setPins add their offset to it without storing the sum. After each line the caller
 * blocks on the process's output, reading two hex characters for a read or one acknowledging
 * character for a pin write. A background thread copies the process's error output to System.err.
 */
package platform;

import components.input.AbstractSMSInputDevice;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;

/**
 * SMS input device implementation using an external process for communication
 * via piped standard IO.
 *
 * The external process needs to handle the following messages on its standard
 * input:
 * <ul>
 * <li><p><code>r<i>p</i><i>cccccccc</i></code></p>
 *     <p>Return read <i>0xdd</i> from port <i>p</i> at cycle count
 *     <i>0xcccccccc</i>, expressed as two hex characters.</p>
 * <li><p><code>w<i>p</i><i>s</i><i>cccccccc</i></code></p>
 *     <p>Set the pins of port <i>p</i> at cycle count <i>0xcccccccc</i>, with
 *     <i>s</i> = TR * 2 + TH.</p>
 * <li><p><code>x</code></p>
 *     <p>Exit.
 */
public class StdioSMSInputDevice extends AbstractSMSInputDevice {

    /**
     * Four-digit uppercase hex text for every 16-bit value, so a 32-bit cycle count is written as
     * two lookups; 0x12345 becomes "0001" + "2345".
     */
    private static final String[] HEX_STRINGS = new String[0x10000];
    private static final String[] HEX_BYTE_STRINGS = new String[0x100];
    static {
        for (int i = 0; i < HEX_STRINGS.length; i++) {
            HEX_STRINGS[i] = String.format("%04X", i);
        }
        for (int i = 0; i < HEX_BYTE_STRINGS.length; i++) {
            HEX_BYTE_STRINGS[i] = HEX_STRINGS[i].substring(2);
        }
    }

    /**
     * Written in decimal right after the command letter, so port 1 gives "r1…" and "w1…".
     */
    private final int port;
    private final Process process;
    private final PrintStream out;
    private final InputStream in;

    private int cycleCount;

    public StdioSMSInputDevice(int port, Process process) {
        this.port = port;
        this.process = process;
        this.out = new PrintStream(process.getOutputStream(), true);
        this.in = process.getInputStream();

        // Echoes the process's error output line by line to System.err until that stream ends.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(process.getErrorStream()));
                    String line = reader.readLine();
                    while (line != null) {
                        System.err.println(line);
                        line = reader.readLine();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }, "SMSInputDeviceProcess stderr reader").start();
    }

    @Override
    public int readData(int offset) {
        int cycles = cycleCount + offset;
        // The unsigned shift keeps the upper index within 0 to 0xFFFF even when the sum has
        // wrapped negative, and the trailing newline makes the auto-flushing stream pass the line
        // on at once.
        out.print(new StringBuilder().append("r").append(port).append(HEX_STRINGS[cycles >>> 16]).append(HEX_STRINGS[cycles & 0xFFFF]).append("\n").toString());
        // A non-hex reply makes parseInt throw, which is caught below and gives 0xFF, as a closed
        // stream does.
        try {
            return readByte();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0xFF;
    }

    @Override
    public void setPins(boolean tr, boolean th, int offset) {
        int cycles = cycleCount + offset;
        // The pin state is a single decimal digit from 0 to 3; with TR high and TH low on port 0
        // at cycle 0x10, the line is "w0200000010".
        out.print(new StringBuilder().append("w").append(port).append((tr ? 2 : 0) | (th ? 1 : 0)).append(HEX_STRINGS[cycles >>> 16]).append(HEX_STRINGS[cycles & 0xFFFF]).append("\n").toString());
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

    private void readAck() throws IOException {
        // Consumes exactly one byte of any value, blocking until the process sends it.
        in.read();
    }

    private int readByte() throws IOException {
        // Both characters skip leading filler, so a newline left from the previous reply doesn't
        // shift the pair; end of stream on either gives 0xFF.
        int c1 = read();
        if (c1 < 0) {
            return 0xFF;
        }
        int c2 = read();
        if (c2 < 0) {
            return 0xFF;
        }
        return Integer.parseInt(new StringBuilder().append(Character.toString((char) c1)).append((char) c2).toString(), 16);
    }

    // Skips whitespace and control characters.
    private int read() throws IOException {
        int c = in.read();
        // Every code from 0 up to space counts as filler, while -1 from a closed stream ends the
        // loop and is returned.
        while (c >= 0 && c <= ' ') {
            c = in.read();
        }
        return c;
    }

    public void shutdown() {
        // Sends the exit command before ending the process.
        out.print("x ");
        process.destroy();
    }
}
