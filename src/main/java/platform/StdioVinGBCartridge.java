/*
 * Loads a Game Boy cartridge through the superclass and couples an external process to it, which
 * sees every mapper-register write and supplies the Vin audio samples. Writes are applied locally
 * first, then forwarded as a "w" line and confirmed by a one-character acknowledgement. For sound,
 * preAdvance sends an "a" line with the cycles to run, and advance collects the 4-hex-digit sample
 * that answers it for getSamples. Once the background thread sees the process exit it clears
 * running, after which nothing is forwarded and samples read as 0.
 */
package platform;

import components.cartridge.GBCartridge;
import components.sound.GBSoundController;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;

import patching.IPS;

/**
 * Gameboy cartridge Vin extension implementation using an external process
 * via piped standard IO.
 *
 * The external process needs to handle the following messages on its standard
 * input:
 * <ul>
 * <li><p><code>a<i>aaaa</i></code></p>
 *     <p>Advance the external process by the given amount of CPU cycles
 *     <i>0xaaaa</i> (4 hex digits). The external process shall answer with a
 *     sample, which is sent to standard output as a 16 bit value in hex
 *     characters matching <code>[0-9a-fA-F]{4}</code>.</p>
 * <li><p><code>w<i>aaaa</i><i>dd</i></code></p>
 *     <p>Record write of <i>0xdd</i> to memory mapper register at GB memory
 *     location <i>0xaaaa</i>. The external process shall acknowledge the
 *     write with a single character on its standard output.</p>
 */

public class StdioVinGBCartridge extends GBCartridge
        implements GBSoundController.VinProvider {

    /**
     * Entry i of A_HEX_STRINGS is a whole advance command, e.g. 0x3F gives "a003F"; HEX_STRINGS
     * drops the "a" ("003F") and HEX_BYTE_STRINGS keeps the last two digits ("3F").
     */
    private static final String[] A_HEX_STRINGS = new String[0x10000];
    private static final String[] HEX_STRINGS = new String[0x10000];
    private static final String[] HEX_BYTE_STRINGS = new String[0x100];
    static {
        for (int i = 0; i < HEX_STRINGS.length; i++) {
            A_HEX_STRINGS[i] = String.format("a%04X", i);
            HEX_STRINGS[i] = A_HEX_STRINGS[i].substring(1);
        }
        for (int i = 0; i < HEX_BYTE_STRINGS.length; i++) {
            HEX_BYTE_STRINGS[i] = HEX_STRINGS[i].substring(2);
        }
    }

    private final Process process;
    private final PrintStream out;
    private final InputStream in;
    final PrintStream errorStream;
    /**
     * Cleared by the stderr reader thread after the process exits; processWrite, preAdvance and
     * advance check it first.
     */
    private boolean running;

    private final byte[] wordBuffer = new byte[4];
    /**
     * Cycles requested by preAdvance whose sample advance has not yet taken; zero means no reply
     * is outstanding.
     */
    private int advancedCycles;
    private int samples;

    public StdioVinGBCartridge(String filePath, IPS ips, Process process, PrintStream errorStream, Runnable exitHook)
            throws IOException {
        super(filePath, ips);
        this.process = process;
        out = new PrintStream(process.getOutputStream(), true);
        in = process.getInputStream();
        this.errorStream = errorStream != null ? errorStream : System.err;

        running = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(process.getErrorStream()));
                    String line = reader.readLine();
                    while (line != null) {
                        StdioVinGBCartridge.this.errorStream.println(line);
                        line = reader.readLine();
                    }
                    // The error stream ends when the process closes it; waitFor then blocks for
                    // the exit code before running is cleared.
                    StdioVinGBCartridge.this.errorStream.println(new StringBuilder().append("GBVinCartridgeProcess exited with exit code ").append(process.waitFor()).append(".").toString());
                    running = false;
                    if (exitHook != null) {
                        exitHook.run();
                    }
                } catch (IOException | InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }, "GBVinCartridgeProcess stderr reader").start();
    }

    @Override
    public void processWrite(int a15a0, int value, int cycles) {
        // The superclass sees the write first, so local mapping still follows writes after the
        // process is gone.
        super.processWrite(a15a0, value, cycles);
        if (running) {
            out.println(new StringBuilder().append("w").append(HEX_STRINGS[a15a0]).append(HEX_BYTE_STRINGS[value]).toString());
            try {
                readAck();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void shutdown() {
        process.destroy();
    }

    private void readAck() throws IOException {
        long start = System.currentTimeMillis();
        // Polls with yields instead of blocking, giving up after 1000 ms; the write then completes
        // with only a logged message.
        while (in.available() <= 0 && System.currentTimeMillis() - start < 1000) {
            Thread.yield();
        }
        if (in.available() > 0) {
            in.read();
        } else {
            errorStream.println("GBVinCartridgeProcess failed to send ACK within 1 second after write request.");
        }
    }

    private int readWord() throws IOException {
        long start = System.currentTimeMillis();
        int index = 0;
        // Gathers bytes that are already available for at most 16 ms; a reply arriving later stays
        // in the stream until flush discards it.
        while (System.currentTimeMillis() - start < 16 && index >= 0 && index < wordBuffer.length) {
            index += in.available() > 0 ? in.read(wordBuffer, index, wordBuffer.length - index) : 0;
            Thread.yield();
        }
        if (index < 0) {
            return 0x0000;
        }
        try {
            if (index != wordBuffer.length) {
                throw new NumberFormatException();
            }
            int res = 0;
            // Decodes hex by hand, shifting letters so 'a' and 'A' become 10 and rejecting values
            // outside 0 to 15; "1A2f" gives 0x1A2F, while "00G0" fails on 'G' (16).
            for (int i = 0; i < index; i++) {
                res <<= 4;
                byte c = wordBuffer[i];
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
            // Only the index characters actually received are shown, so a reply cut off after two
            // characters prints just those two.
            value = new StringBuilder().append(Character.toString((char) wordBuffer[0])).append((char) wordBuffer[1]).append((char) wordBuffer[2]).append((char) wordBuffer[3]).toString().substring(0, index);
            errorStream.println(new StringBuilder().append("GBVinCartridgeProcess failed to send requested word. Expected 4 hex characters but received: \"").append(value).append("\"").toString());
            return 0x0000;
        }
    }

    private void flush() {
        try {
            for (int available = in.available(); available > 0; --available) {
                in.read();
            }
        } catch (IOException e) {
        }
    }

    @Override
    public void preAdvance(int cycles) {
        if (running) {
            // Leftover bytes are discarded only while no reply is outstanding, so a pending sample
            // is never thrown away.
            if (advancedCycles == 0) {
                flush();
            }
            // cycles indexes the table directly, so it must lie within 0 to 0xFFFF; 456 is sent as
            // "a01C8".
            out.println(A_HEX_STRINGS[cycles]);
            advancedCycles += cycles;
        }
    }

    @Override
    public void advance(int cycles) {
        if (!running) {
            samples = 0;
            return;
        }
        // Only a positive count reads a reply: preAdvance(456) then advance(456) takes one sample
        // and returns advancedCycles to 0, so the next preAdvance flushes first. If readWord
        // throws, the previous sample stays but the cycles are still subtracted.
        if (cycles > 0) {
            try {
                samples = readWord();
            } catch (Exception e) {
                e.printStackTrace();
            }
            advancedCycles -= cycles;
        }
    }

    @Override
    public int getSamples() {
        return samples;
    }

}
