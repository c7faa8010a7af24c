package platform;

import components.cartridge.SMSCartridge;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;

/**
 * SMSCartridge implementation using an external process for ROM mapping via
 * piped standard IO.
 *
 * The external process needs to handle the following messages on its standard
 * input:
 * <ul>
 * <li><p><code>t</code></p>
 *     <p>Read ROM file data and answer with the ROM size in number of bytes, as
 *     6 hex characters: <code>dddddd</code>. If the value is not the same as
 *     the current ROM size, the ROM will be re-read by calling
 *     {@link #recvByteAbsolute(int)} for each byte.</p>
 * <li><p><code>m <i>aaaa</i></code></p>
 *     <p>Return mapped <i>0xbbbbbb</i>, expressed as six hex characters
 *     <code><i>bb</i><i>bb</i><i>bb</i></code>, for the ROM location
 *     corresponding to the mapped cartridge location denoted by
 *     <i>0xaaaa</i>.
 * <li><p><code>r <i>aaaa</i></code></p>
 *     <p>Return mapped <i>0xdd</i>, expressed as two hex characters, for the
 *     ROM location corresponding to the mapped cartridge location denoted by
 *     <i>0xaaaa</i>.
 * <li><p><code>R <i>aaaaaa</i></code></p>
 *     <p>Return <i>0xdd</i>, expressed as two hex characters, for the location
 *     denoted by <i>0xaaaaaa</i> in the original ROM.
 * <li><p><code>w <i>aaaa</i> <i>dd</i></code></p>
 *     <p>Write <i>0xdd</i>, expressed as two hex characters, for the
 *     memory-mapped cartridge address denoted by <i>0xaaaa</i>.
 * <li><p><code>x</code></p>
 *     <p>Exit.
 */
public class StdioSMSCartridge extends SMSCartridge {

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

    private final Process process;
    private final PrintStream out;
    private final InputStream in;

    public StdioSMSCartridge(Process process) {
        // Starts with an empty ROM so the first reset always differs in size and loads it from the
        // child.
        super(new int[0]);
        this.process = process;
        this.out = new PrintStream(process.getOutputStream(), true);
        this.in = process.getInputStream();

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
        }, "SMSCartridgeProcess stderr reader").start();
    }

    @Override
    public void reset() {
        // Guards against reset running from the superclass constructor before out is assigned.
        if (this.out != null) {
            // Commands are sent with print, which adds no terminator, so the child must recognise
            // message ends by length or trailing space; the autoflush stream sends only on
            // newlines or byte arrays.
            this.out.print("t ");

            try {
                int length = read3Bytes();
                // ROM contents are re-read one byte at a time only when the size changes;
                // same-size content changes are not picked up.
                if (rom.length != length) {
                    rom = new int[length];

                    for (int i = 0; i < length; i++) {
                        rom[i] = recvByteAbsolute(i);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean isROMaddress(int address) {
        // The inherited no-mapper check counts every address below the ROM size, which for ROMs
        // over 48 KiB would take RAM at 0xC000 and up for ROM.
        return address < 0xC000 && super.isROMaddress(address);
    }

    @Override
    public int mapAddress(int a15a0) {
        // Replies are six hex characters, up to 0xFFFFFF; the 0xFF on error looks like a valid
        // mapped address.
        out.print(new StringBuilder().append("m ").append(HEX_STRINGS[a15a0]).toString());
        try {
            return read3Bytes();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0xFF;
    }

    @Override
    public int readByte(int a15a0, int cycles) {
        out.print(new StringBuilder().append("r ").append(HEX_STRINGS[a15a0]).toString());
        try {
            return readByte();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0xFF;
    }

    @Override
    public void processWrite(int a15a0, int value, int cycles) {
        out.print(new StringBuilder().append("w ").append(HEX_STRINGS[a15a0]).append(" ").append(HEX_BYTE_STRINGS[value]).toString());
        try {
            readAck();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private int recvByteAbsolute(int address) throws IOException {
        // Sends the address as six hex digits: 0x12345 becomes "012345". Addresses of 0x1000000 or
        // more overflow the table index.
        out.print(new StringBuilder().append("R ").append(HEX_STRINGS[address >> 8]).append(HEX_BYTE_STRINGS[address & 0xFF]).toString());
        return readByte();
    }

    private void readAck() throws IOException {
        // Blocking read with no timeout; the reply character is discarded and its value is not
        // checked.
        in.read();
    }

    private int readByte() throws IOException {
        // Blocking reads; end of stream gives (char) -1, which parseInt rejects with
        // NumberFormatException, caught by the callers.
        return Integer.parseInt(new StringBuilder().append(Character.toString(
                (char) in.read())).append((char) in.read()).toString(), 16);
    }

    private int read3Bytes() throws IOException {
        return Integer.parseInt(new StringBuilder().append(Character.toString(
                (char) in.read())).append((char) in.read()).append(
                (char) in.read()).append((char) in.read()).append(
                (char) in.read()).append((char) in.read()).toString(), 16);
    }

    @Override
    public void shutdown() {
        // Sends the exit request before killing the process, though it may not be flushed before
        // destroy.
        out.print("x ");
        process.destroy();
    }

}
