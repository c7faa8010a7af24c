/*
 * Emulates a flash cartridge for the 8-bit console with two images: a menu firmware image and a
 * rewritable game ROM that is saved to a file for each device variant. It also holds 32 KB of
 * cartridge RAM and an SD-card-style SPI interface that serves a FAT image built from the
 * cartridge, the selectable ROMs and their save files. The constructor builds the FAT tree, loads
 * the saved game ROM, loads and patches the firmware, and prepares a font and an information page.
 * readByte and processWrite then send accesses through three 16 KB frames, whose behaviour depends
 * on per-frame bank configuration registers that only open after a three-byte key sequence.
 * Flash-style command sequences in frame 2 program and erase the game ROM, and changed ROM, RAM
 * and save files are written back on reset and shutdown.
 */
package components.cartridge;

import filesystem.FAT1632;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;

import patching.IPS;

import util.io.IOUtilities;

/**
 * super.rom is the game ROM that the frames page through and that flash commands rewrite; the rom
 * field is the menu firmware, served wherever no frame maps ROM or RAM.
 */
public class MasterEverdrive extends SMSCartridge {

    // Management port interface
    private static final int CFG_REG = 0xFFF8;  // CFG
    /**
     * Writing the three key bytes here in order unlocks the bank configuration registers and the
     * ports at 0x7F00-0x7F03; one more write to this register locks them again.
     */
    private static final int KEY_REG = 0xFFF9;  // KEY
    /**
     * Bank configuration registers for the frames at 0x0000, 0x4000 and 0x8000 respectively.
     */
    private static final int BANK_CFG0_REG = 0xFFFA;
    private static final int BANK_CFG1_REG = 0xFFFB;
    /**
     * Once unlocked, BANK_CFG2 shares 0xFFFC with the RAM control register and takes the write
     * instead of it.
     */
    private static final int BANK_CFG2_REG = 0xFFFC;
    /**
     * Port reads are only decoded once the key sequence is complete, but writes to 0x7F00 reach
     * the SPI interface whether or not the key was written.
     */
    private static final int SPI_PORT = 0x7F00;
    private static final int STATE_PORT = 0x7F01;
    private static final int FIFO_PORT = 0x7F02;
    private static final int FIRM_VERSION = 0x7F03;

    /**
     * Bit positions inside each bank configuration register: ROM maps a paged game ROM page into
     * the frame, NROM maps cartridge RAM instead, and RAM picks the upper 16 KB half of that RAM.
     */
    private static final int _BCFG_ROM_BANK = 1;
    private static final int _BCFG_RAM_BANK = 2;
    private static final int _BCFG_RAM_NROM = 3;

    /**
     * Bit positions inside regCFG; only CDM_MAP and ROM_WE_OFF change behaviour here, the others
     * are only printed in debug mode.
     */
    private static final int _CFG_ROM_REGS_ON = 0;
    private static final int _CFG_SPI_SS = 1;
    private static final int _CFG_SPI_FULL_SPEED = 2;
    private static final int _CFG_CDM_MAP = 3;
    private static final int _CFG_AUTO_BUSY = 4;
    private static final int _CFG_ROM_WE_OFF = 5;
    private static final int _CFG_SMS_MODE = 6;

    /**
     * Bit positions in the state port value; bit 3 reports whether the everdriveGG flag was passed
     * to the constructor.
     */
    private static final int _ST_SPI_BUSY = 7;
    private static final int _ST_ROM_BUSY = 6;
    private static final int _ST_FIFO_RD_BUSY = 5;
    private static final int _ST_FIFO_WR_BUSY = 4;
    private static final int _ST_DEV_GG = 3;

    /**
     * Last value written to CFG_REG; reset leaves it unchanged.
     */
    private int regCFG;
    private int regBankCFG0;
    private int regBankCFG1;
    private int regBankCFG2;

    /**
     * Number of correct key bytes written so far, 0 to 3; 3 means the bank registers and ports are
     * unlocked.
     */
    private int ramRegsMagicSequence;
    /**
     * Progress through the frame 2 flash command sequence: 1 and 2 after the two unlock writes, 3
     * to 5 through the erase setup, 6 after the first 0x30 write at offset 0.
     */
    private int rom2eraseMagicSequence;
    /**
     * Set by the unlock sequence followed by 0x20; while set, frame 2 writes program the game ROM.
     */
    private boolean rom2writeEnabled;
    /**
     * Counts programming writes; the exit command is only honoured when it arrives on a multiple
     * of 512.
     */
    private int writeCounter;
    /**
     * Set by the first erase command, which is the only one that zeroes the whole game ROM.
     */
    private boolean romErased;
    /**
     * 1 KB glyph table, 8 bytes per glyph, served at 0xBC00-0xBFFF when frame 2 selects page 0.
     */
    private int[] font;
    /**
     * 256-byte information page, repeated every 256 bytes from 0xBC00 upward when frame 2 selects
     * page 3.
     */
    private int[] about;

    /**
     * Command index (low 6 bits of the command byte), 32-bit argument and CRC byte of the SPI
     * command being received.
     */
    private int spiCmd;
    private int spiArg;
    private int spiCrc;
    /**
     * Countdown through a command frame: 5 after the command byte, 0 at the CRC byte, -2 when the
     * command is executed.
     */
    private int spiCounter;
    /**
     * Bytes handed back to the host by SPI reads, indexed by spiResponseCounter, which each 0xFF
     * write advances.
     */
    private int[] spiResponse = new int[0];
    private int spiResponseCounter;
    /**
     * Byte address of the block being streamed by a multi-block read, or -1 when no stream is
     * active.
     */
    private int spiContinuousRead;
    /**
     * Next FAT byte address to receive write data, or -1 outside a write command.
     */
    private int spiWriteAddress;
    private boolean spiSingleBlockWrite;
    /**
     * Countdown through a written block: 515 waits for the token, 514 down to 3 are the data
     * bytes, 2 and 1 are CRC, 0 sends the data response.
     */
    private int spiBytesToWrite;

    /**
     * Menu firmware image, given a console header by the constructor.
     */
    private int[] rom;
    /**
     * 32 KB cartridge RAM, split into two 16 KB halves chosen by the bank configuration RAM bit or
     * by the RAM control page bit.
     */
    private int[] ram;
    private boolean ramWriteProtect;
    private boolean ramEnabled;
    /**
     * Dirty flags, so writeROMtoFile and writeRAMtoFile skip images that have not changed.
     */
    private boolean romChanged;
    private boolean ramChanged;
    /**
     * Full paths of save files whose FAT copy was written through the SPI interface since they
     * were last saved.
     */
    private HashSet<String> ramFileChanged = new HashSet<>();

    /**
     * Keeps six bits of a page number, allowing at most 64 pages of 16 KB; a value of 0x45 selects
     * page 5.
     */
    private final int MASK_BANK = 0x3F;

    /**
     * 16 KB page currently mapped into frames 2, 1 and 0; a page past the end of the game ROM
     * reads as random bytes.
     */
    private int frame2ROMPageNumber;
    private int frame1ROMPageNumber;
    private int frame0ROMPageNumber;
    /**
     * Which 16 KB half of ram frame 2 shows while the RAM control register enables cartridge RAM.
     */
    private int ramPageNumber;

    private boolean debug = false;
    private final boolean deviceGG;
    private boolean spiBusy;
    private boolean fifoRdBusy;
    private boolean fifoWrBusy;
    private int fifoPort;
    private boolean romBusy;
    private int firmVersion = 0x3a;

    /**
     * ROM files offered through the FAT image; the first entry is left out of the RECENT
     * directory, and shutdown searches all of them to map save names back to paths.
     */
    private final Iterable<File> selectableFiles;

    /**
     * Source of the random bytes returned for pages beyond the end of the game ROM.
     */
    private final Random random = new Random();

    private final FAT1632 fat = new FAT1632();

    /**
     * Builds the FAT image first, then loads the saved game ROM, then the firmware. The firmware
     * must be at least 32 KB because the header is written at 0x7FF0-0x7FFF. A null font path
     * makes the constructor render its own font.
     */
    public MasterEverdrive(String firmware, String font, String cartridge, Iterable<File> roms, IPS ips, boolean everdriveGG) throws IOException {
        super(cartridge, ips);
        deviceGG = everdriveGG;
        selectableFiles = roms;

        // The current cartridge becomes a root entry read from its file on disk, so later flash
        // writes to the game ROM do not show up in it.
        fat.addFile(createFile(cartridge));

        List<FAT1632.File> files = new ArrayList<>();
        List<FAT1632.File> ramFiles = new ArrayList<>();

        // Running byte total of everything placed in the image, starting with the cartridge
        // itself, used for the 5 MiB budget below.
        int consumed = super.rom.length;
        boolean skipped = false;

        // check if cartridge has its own ram file
        if (new File(ramFilename).exists()) {
            FAT1632.File file = createRAMfile(ramFilename);
            ramFiles.add(file);
            consumed += file.getSize();
        }

        // The first selectable file is skipped, and each later existing file is added while the
        // running total plus its size stays under 5 MiB; with 4.5 MiB used, a 512 KB ROM reaches
        // exactly 5 MiB and is left out.
        for (File selectableFile : selectableFiles) {
            if (!skipped) {
                skipped = true;
                continue;
            }
            if (selectableFile.exists()) {
                FAT1632.File file = createFile(selectableFile.getAbsolutePath());
                if (consumed + file.getSize() < 5 * 1024 * 1024) {
                    String ramFile = makeRamFilename(selectableFile.getAbsolutePath());
                    // Only the ROM itself is tested against the budget; its save file is added
                    // afterwards whatever its size, so the total can end up above 5 MiB.
                    if (new File(ramFile).exists()) {
                        FAT1632.File saveFile = createRAMfile(ramFile);
                        ramFiles.add(saveFile);
                        consumed += saveFile.getSize();
                    }
                    files.add(file);
                    consumed += file.getSize();
                }
            }
        }

        // Directories are only created when they would have entries, so an empty RECENT or SAVE is
        // never listed.
        if (!files.isEmpty()) {
            fat.addFile(createDirectory("RECENT", files.toArray(new FAT1632.File[files.size()])));
        }
        if (!ramFiles.isEmpty()) {
            fat.addFile(createDirectory("SAVE", ramFiles.toArray(new FAT1632.File[ramFiles.size()])));
        }

        // Replaces the cartridge bytes with the saved flash image when that file exists; the FAT
        // copy made above stays the original file.
        readROMfromFile();

        // Signed bytes are masked to 0-255 so they compare directly with the int values the CPU
        // writes.
        byte[] binData = IOUtilities.toByteArray(new FileInputStream(firmware));
        this.rom = new int[binData.length];
        for (int i = 0; i < binData.length; i++) {
            this.rom[i] = binData[i] & 0xff;
        }

        // about
        String date = "11.05.2013";

        String authorString = "Cartdev";
        String urlString = "https://www.cartdev.example";

        // Information page: three text fields at offsets 0x10, 0x20 and 0x40, with every other
        // byte zero.
        about = new int[256];
        for (int i = 0; i < date.length(); i++) {
            about[0x10 + i] = date.charAt(i);
        }
        for (int i = 0; i < authorString.length(); i++) {
            about[0x20 + i] = authorString.charAt(i);
        }
        for (int i = 0; i < urlString.length(); i++) {
            about[0x40 + i] = urlString.charAt(i);
        }

        // HACK to enable booting
        String sms_header = "TMR SEGA  ";
        // Places the header signature in the last 16 bytes of the first 32 KB, so the firmware
        // image carries a console header.
        for (int i = 0; i < sms_header.length(); i++) {
            this.rom[0x7FF0 + i] = sms_header.charAt(i);
        }

        // Header checksum is the plain sum of bytes 0x0000-0x7FEF, stored low byte at 0x7FFA and
        // high byte at 0x7FFB, so a sum of 0x1234 stores 0x34 then 0x12.
        int checksum = 0;
        for (int i = 0; i < 0x7FF0; i++) {
            checksum = checksum + this.rom[i];
        }

        this.rom[0x7FFA] = checksum & 0xff;
        this.rom[0x7FFB] = (checksum >> 8) & 0xff;

        // product code, version, region and rom size
        for (int i = 0x7FFC; i < (0x8000 - 1); i++) {
            this.rom[i] = 0x00;
        }
        // Bytes 0x7FFC-0x7FFE are cleared by the loop above, and the last byte holds the combined
        // region and size code.
        this.rom[0x7FFF] = 0x4C;

        // A supplied font file is used as is, whatever its length; reads mask addresses with
        // 0x3FF, so it needs at least 1 KB.
        if (font != null) {
            binData = IOUtilities.toByteArray(new FileInputStream(font));
            this.font = new int[binData.length];
            for (int i = 0; i < binData.length; i++) {
                this.font[i] = binData[i] & 0xff;
            }
        } else {
            // font
            this.font = new int[256 * 4];
            int idx = 0;
            // Renders each glyph into an 8x8 transparent image and packs each row into one byte
            // with the leftmost pixel in bit 7, giving 128 glyphs x 8 rows = 1024 bytes.
            BufferedImage gfx = new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2 = gfx.createGraphics();
            g2.setFont(g2.getFont().deriveFont(9f));
            // Glyphs cover codes 32-159, and codes from 'a' upward lose bits 5 and 7, so 'a'
            // (0x61) is drawn as 'A' (0x41).
            for (int c = 0; c < 128; c++) {
                int code = 32 + c;
                code = (code >= 'a' ? code & 0x5F : code);
                String str = Character.toString((char) code);
                // Drawing with AlphaComposite.Clear resets every pixel to transparent before the
                // next glyph; the saved composite is restored for drawing the text.
                Composite composite = g2.getComposite();
                g2.setComposite(AlphaComposite.Clear);
                g2.fillRect(0, 0, gfx.getWidth(), gfx.getHeight());
                g2.setComposite(composite);
                // Centres the glyph horizontally using its measured width, with the baseline at
                // y=7.
                g2.drawString(str, (8f - (float) g2.getFontMetrics().getStringBounds(str, g2).getWidth()) / 2f, 7f);
                for (int y = 0; y < 8; y++) {
                    int val = 0;
                    for (int x = 0; x < 8; x++) {
                        val <<= 1;
                        // ARGB pixels with alpha 0x80 or more are negative ints, so only
                        // well-covered pixels become set bits.
                        if (gfx.getRGB(x, y) < 0) {
                            val |= 1;
                        }
                    }
                    this.font[idx++] = val;
                }
            }
            g2.dispose();
        }

        // Falls back to an empty 32 KB RAM when nothing has allocated one by this point.
        if (this.ram == null) {
            this.ram = new int[0x8000];
        }

        enableShutdownHook();
    }

    /**
     * Wraps a disk file as a read-only FAT entry: its bytes are loaded once when the entry is
     * created, writes through the image are dropped, and the name is the part after the last
     * separator.
     */
    private FAT1632.File createFile(final String filename) throws IOException {
        return fat.new AbstractFile() {
            private final String name = filename.substring(filename.lastIndexOf(File.separatorChar) + 1);
            private final int[] bytes;

            {
                byte[] data = IOUtilities.toByteArray(new FileInputStream(filename));
                bytes = new int[data.length];
                for (int i = 0; i < bytes.length; i++) {
                    bytes[i] = data[i] & 0xff;
                }
            }

            @Override
            public String getName() {
                return name;
            }

            @Override
            public int getSize() {
                return bytes.length;
            }

            @Override
            public int readByte(int address) {
                return bytes[address];
            }

            @Override
            public void writeByte(int address, int value) {
            }
        };
    }

    /**
     * The name a save file is listed under on the card: its file name with ".sav" renamed to
     * ".srm".
     */
    private static String listedRamName(final String filename) {
        // replace swaps every occurrence, and a name without ".sav" is listed unchanged; for
        // example /games/x.sav is listed as x.srm.
        return filename.substring(filename.lastIndexOf(File.separatorChar) + 1).replace(".sav", ".srm");
    }

    /**
     * Wraps a save file as a writable FAT entry. A missing or unreadable file gives a zeroed 32 KB
     * buffer, and otherwise the buffer has the file's exact length. Writes change only this buffer
     * and record the path in ramFileChanged for shutdown.
     */
    private FAT1632.File createRAMfile(final String filename) {

        return fat.new AbstractFile() {
            private final String name;
            private final int[] bytes;

            {
                name = listedRamName(filename);
                int[] fileBytes = new int[0x8000];
                try {
                    byte[] data = IOUtilities.toByteArray(new FileInputStream(filename));
                    fileBytes = new int[data.length];
                    for (int i = 0; i < fileBytes.length && i < data.length; i++) {
                        fileBytes[i] = data[i] & 0xff;
                    }

                } catch (FileNotFoundException ex) {
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                bytes = fileBytes;
            }

            @Override
            public String getName() {
                return name;
            }

            @Override
            public int getSize() {
                return bytes.length;
            }

            @Override
            public int readByte(int address) {
                return bytes[address];
            }

            @Override
            public void writeByte(int address, int value) {
                bytes[address] = value;
                ramFileChanged.add(filename);
            }
        };
    }

    /**
     * Directory whose listing puts the given files first, followed by whatever entries the base
     * directory itself holds.
     */
    private FAT1632.File createDirectory(final String directoryName, final FAT1632.File[] files) {
        return fat.new AbstractDirectory() {

            @Override
            public String getName() {
                return directoryName;
            }

            @Override
            public FAT1632.File[] listFiles() {
                FAT1632.File[] listFiles = super.listFiles();
                FAT1632.File[] result = new FAT1632.File[files.length + listFiles.length];
                System.arraycopy(files, 0, result, 0, files.length);
                System.arraycopy(listFiles, 0, result, files.length, listFiles.length);
                return result;
            }
        };
    }

    /**
     * True whenever ram is allocated, which the constructor ensures.
     */
    @Override
    public boolean hasSRAM() {
        if (this.ram != null && this.ram.length > 0) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public int[] getSRAM() {
        return this.ram;
    }

    /**
     * The debug flag switches which image is exposed: the firmware when set, the game ROM
     * otherwise.
     */
    @Override
    public int[] getRom() {
        if (debug) {
            return rom;
        } else {
            return super.rom;
        }
    }

    /**
     * Flushes a dirty game ROM and RAM first, then clears RAM control and bank configuration and
     * locks the registers. Page numbers, regCFG and romErased keep their values.
     */
    @Override
    public void reset() {
        writeROMtoFile();
        writeRAMtoFile();

        ramEnabled = false;
        ramWriteProtect = false;
        ramPageNumber = 0;

        regBankCFG0 = 0;
        regBankCFG1 = 0;
        regBankCFG2 = 0;

        ramRegsMagicSequence = 0;
        // -1 stops any multi-block read stream or pending block write.
        spiContinuousRead = -1;
        spiWriteAddress = -1;
    }

    /**
     * Resolves a read in this order: frame mapping by the bank configuration registers, then the
     * font and information overlays, then the firmware image or management ports. Only addresses
     * at 0xC000 or above, or inside a frame whose ROM and NROM bits are both clear, reach the
     * later stages.
     */
    @Override
    public int readByte(int address, int cycles) {
        if (address < 0x4000) {
            if (isBank0rom()) {
                // With the ROM bit set, frame 0 pages only its first 1 KB; 0x0400-0x3FFF reads the
                // start of the game ROM directly unless CDM mapping is on, which pages the whole
                // frame.
                if (address >= 0x0400 && !isCDMmap()) {
                    return super.rom[address];
                } else {
                    // Paged offsets are page*16 KB OR'ed with the in-frame offset: page 3 and
                    // offset 0x0123 give 0xC123. Any offset past the game ROM returns a random
                    // byte.
                    if ((frame0ROMPageNumber * 16 * 1024 | address) >= super.rom.length) {
                        return random.nextInt(256);
                    }
                    return super.rom[frame0ROMPageNumber * 16 * 1024 | address];
                }
            } else if (isBank0nrom()) {
                if (isBank0ram()) {
                    // NROM frames show one 16 KB half of ram, the upper half when the RAM bit is
                    // set.
                    return ram[0x4000 | address];
                } else {
                    return ram[address];
                }
            }
        } else if (address < 0x8000) {
            if (isBank1rom()) {
                if ((frame1ROMPageNumber * 16 * 1024 | (address & 0x3FFF)) >= super.rom.length) {
                    return random.nextInt(256);
                }
                return super.rom[frame1ROMPageNumber * 16 * 1024 | (address & 0x3FFF)];
            } else if (isBank1nrom()) {
                if (isBank1ram()) {
                    // & binds tighter than |, so this reads 0x4000 | (address & 0x3FFF).
                    return ram[0x4000 | address & 0x3FFF];
                } else {
                    return ram[address & 0x3FFF];
                }
            }
        } else if (address < 0xC000) {
            if (isBank2rom()) {
                // Enabled cartridge RAM overrides the frame 2 ROM page; ramPageNumber 1 reads from
                // ram offset 0x4000 upward.
                if (ramEnabled) {
                    return ram[16 * 1024 * ramPageNumber | (address & 0x3FFF)];
                }
                if ((frame2ROMPageNumber * 16 * 1024 | (address & 0x3FFF)) >= super.rom.length) {
                    return random.nextInt(256);
                }
                return super.rom[frame2ROMPageNumber * 16 * 1024 | (address & 0x3FFF)];
            } else if (isBank2nrom()) {
                if (isBank2ram()) {
                    return ram[0x4000 | address & 0x3FFF];
                } else {
                    return ram[address & 0x3FFF];
                }
            }
        }
        
        // Overlays for addresses not mapped above, from 0xBC00 upward: frame 2 page 0 shows the
        // font (1 KB, mask 0x3FF) and page 3 shows the information page (256 bytes, repeating).
        if (address >= 0xBC00) {
            if (frame2ROMPageNumber == 0) {
                return font[address & 0x03FF];
            } else if (frame2ROMPageNumber == 3) {
                return about[address & 0x00FF];
            }
        }

        // Until the key is complete, every other read comes from the firmware image, with 0xFF
        // past its end, so the ports stay hidden.
        if (ramRegsMagicSequence < 3) {
            return address < rom.length ? rom[address] : 0xFF;
        }

        // After unlocking, 0x7F00-0x7F03 read the ports, and other addresses still fall back to
        // the firmware image.
        switch (address) {
            case SPI_PORT:
                return readSPIport();
            case STATE_PORT:
                return readStatePort();
            case FIFO_PORT:
                return readFifoPort();
            case FIRM_VERSION:
                return readFirmVersion();
            default:
                if (address < rom.length) {
                    return rom[address];
                } else {
                    if (debug) {
                        System.out.println("Read from: " + Integer.toHexString(address));
                    }
                    return 0xFF;
                }
        }
    }

    /**
     * Handles one byte clocked out by the host. A 0xFF advances through the current response, and
     * when a multi-block read reaches the end of its block, it loads the next 512 bytes. The byte
     * is then used either as block write data or as part of a six-byte command frame.
     */
    private void writeSPIport(int value) {
        // Advancing stops at the last response byte, so repeated reads keep returning it until a
        // new response or stream block arrives.
        if (value == 0xFF) {
            if (spiResponseCounter < spiResponse.length - 1) {
                spiResponseCounter++;
            } else if (spiContinuousRead >= 0) {
                // pipeline next block
                spiContinuousRead += 0x200;
                // The next block starts at counter 1, the 0xFE start token, skipping the status
                // byte; a stream started at 0x400 continues with 0x600.
                spiResponse = readDataBlock(0, spiContinuousRead, 512);
                spiResponseCounter = 1;
            }
        }

        // While a write command is active, every byte comes here and command parsing is skipped.
        // The switch sees the count before the decrement, so the byte arriving at 515 is the token
        // and 514 down to 3 carry the 512 data bytes.
        if (spiWriteAddress >= 0) {
            switch (spiBytesToWrite--) {
                // After the two CRC bytes, the next byte triggers the data response 0xE5; a
                // single-block write ends here, while a multi-block write waits for the next
                // token.
                case 0:
                    spiResponse = createDataResponse(0x02);
                    spiResponseCounter = 0;
                    if (spiSingleBlockWrite) {
                        spiWriteAddress = -1;
                    } else {
                        spiBytesToWrite = 512 + 3;
                    }
                    break;
                // Token byte: low bits 01 end a multi-block write with a data response, low bits
                // 11 (such as an idle 0xFF) undo the decrement so the count stays at 515, and any
                // other low bits let the data begin.
                case 515:
                    if ((value & 0xFC) != 0xFC) {
                        System.out.println("WARNING: Invalid data token received.");
                    }
                    switch (value & 0x03) {
                        case 0x01:
                            spiWriteAddress = -1;
                            spiResponse = createDataResponse(0x02);
                            break;
                        case 0x03:
                            spiBytesToWrite++;
                            break;
                        default:
                            break;
                    }
                    break;
                case 1:
                case 2:
                    break;
                default:
                    // Data bytes go to the FAT image at consecutive byte addresses, continuing
                    // straight across blocks of a multi-block write.
                    writeFAT(spiWriteAddress++, value);
                    break;
            }
            return;
        }

        // In a command frame, the bytes received while the counter is above 1 are the four
        // argument bytes, most significant first.
        if (spiCounter > 1) {
            spiArg <<= 8;
            spiArg |= value;
        }

        // The command byte sets the counter to 5, four argument bytes bring it to 1, and the CRC
        // byte brings it to 0. The next byte gives -1, and the one after gives -2, which runs the
        // command. At any other count of -1 or below, a byte with top bits 01 starts a new frame.
        if (--spiCounter <= 0) {
            if (spiCounter == -2) {
                handleSPIcommand();
                spiArg = 0;
            } else if (spiCounter == 0) {
                spiCrc = value;
            } else if ((value & 0xC0) == 0x40) {
                spiCmd = value & 0x3F;
                spiArg = 0;
                spiCounter = 5;
            }
        }
    }

    /**
     * Builds the response for the SD-card SPI command just received and rewinds the response
     * counter, so the next read returns its first byte.
     */
    private void handleSPIcommand() {
        if (debug) {
            System.out.println("HANDLING SPI CMD" + spiCmd + " with ARG " + Integer.toHexString(spiArg));
        }
        switch (spiCmd) {
            case 0:
                // idle
                switch (spiCrc) {
                    // The reset command only answers when its CRC byte is 0x95; otherwise the
                    // previous response stays and is replayed from its start.
                    case 0x95:
                        spiResponse = createResponseR1(0x01);
                        break;
                }
                break;
            case 8:
                spiResponse = createResponseR7(0x00);
                break;
            // The app-command prefix answers idle (0x01), while any command not listed gets the
            // default 0x00 answer.
            case 55:
                spiResponse = createResponseR1(0x01);
                break;
            case 58:
                spiResponse = createResponseR3(0x00);
                break;
            // Block arguments are byte addresses into the FAT image, matching the 0x200 step of
            // streamed reads.
            case 17:
                // single block read
                spiContinuousRead = -1;
                spiResponse = readDataBlock(0x00, spiArg, 512);
                fat.setFAT16(true);
                break;
            case 18:
                // read multiple blocks
                spiContinuousRead = spiArg;
                // The stream continues from the argument address until command 12 sets it back to
                // -1.
                spiResponse = readDataBlock(0x00, spiContinuousRead, 512);
                break;
            // Single- and multi-block writes share their setup: an R1 of 0x00 and a countdown
            // starting at 515 for token, data and CRC.
            case 24:
                spiWriteAddress = spiArg;
                spiResponse = createResponseR1(0x00);
                spiBytesToWrite = 512 + 3;
                spiSingleBlockWrite = true;
                break;
            case 25:
                spiWriteAddress = spiArg;
                spiResponse = createResponseR1(0x00);
                spiBytesToWrite = 512 + 3;
                spiSingleBlockWrite = false;
                break;
            case 12:
                spiContinuousRead = -1;
                spiResponse = createResponseR1(0x01);
                break;
            default:
                spiResponse = createResponseR1(0x00);
                break;
        }

        spiResponseCounter = 0;
    }

    private static int[] createResponseR1(int status) {
        return new int[]{status};
    }

    /**
     * Five-byte reply: the status followed by the fixed bytes 0x80, 0xFF, 0x80, 0x00.
     */
    private static int[] createResponseR3(int status) {
        int[] response = new int[5];
        response[0] = status;
        response[1] = 0x80;
        response[2] = 0xFF;
        response[3] = 0x80;
        return response;
    }

    /**
     * Five-byte reply whose last two bytes are 0x01 and the check pattern 0xAA, with zeros in
     * between.
     */
    private static int[] createResponseR7(int status) {
        int[] response = new int[5];
        response[0] = status;
        response[3] = 0x01;
        response[4] = 0xAA;
        return response;
    }

    /**
     * Data response token 0xE0 | status<<1 | 1, so status 0x02 gives 0xE5, followed by an idle
     * 0xFF.
     */
    private static int[] createDataResponse(int status) {
        int response = 0xE0;
        response |= (status & 0x7) << 1;
        response |= 0x01;
        return new int[]{response, 0xFF};
    }

    /**
     * Block reply of length+4 bytes: status, the 0xFE start token, the data read from the FAT
     * image and two zero CRC bytes; 512 data bytes give 516.
     */
    private int[] readDataBlock(int status, int address, int length) {
        int[] readBlock = new int[2 + length + 2];
        readBlock[0] = status;
        readBlock[1] = 0xFE;
        for (int i = 0; i < length; i++) {
            readBlock[2 + i] = readFAT(address + i);
        }
        return readBlock;
    }

    private void writeFAT(int address, int value) {
        fat.writeByte(address, value);
    }

    private int readFAT(int address) {
        return fat.readByte(address);
    }

    /**
     * Reading never advances the response; past the end it returns 0 and, if the counter had
     * moved, pulls it back to the last byte.
     */
    private int readSPIport() {
        int value = 0;
        if (spiResponseCounter < spiResponse.length) {
            value = spiResponse[spiResponseCounter];
        }
        if (spiResponseCounter > 0) {
            if (spiResponseCounter >= spiResponse.length) {
                spiResponseCounter = spiResponse.length - 1;
            }
        }
        return value;
    }

    private boolean isSPIbusy() {
        return spiBusy;
    }

    private boolean isROMbusy() {
        return romBusy;
    }

    private boolean isFifoRdBusy() {
        return fifoRdBusy;
    }

    private boolean isFifoWrBusy() {
        return fifoWrBusy;
    }

    private boolean isDeviceGG() {
        return deviceGG;
    }

    /**
     * Packs the busy flags and the device variant into one byte at the _ST_ bit positions; with
     * only the device flag set, the result is 0x08.
     */
    private int readStatePort() {
        int value = 0;
        if (isSPIbusy()) {
            value |= (1 << _ST_SPI_BUSY);
        }
        if (isROMbusy()) {
            value |= (1 << _ST_ROM_BUSY);
        }
        if (isFifoRdBusy()) {
            value |= (1 << _ST_FIFO_RD_BUSY);
        }
        if (isFifoWrBusy()) {
            value |= (1 << _ST_FIFO_WR_BUSY);
        }
        if (isDeviceGG()) {
            value |= (1 << _ST_DEV_GG);
        }
        return value;
    }

    private int readFifoPort() {
        return fifoPort;
    }

    private int readFirmVersion() {
        return firmVersion;
    }

    private boolean isCDMmap() {
        if ((regCFG & (1 << _CFG_CDM_MAP)) != 0) {
            return true;
        } else {
            return false;
        }
    }

    private boolean isROMregsOn() {
        if ((regCFG & (1 << _CFG_ROM_REGS_ON)) != 0) {
            return true;
        } else {
            return false;
        }
    }

    private boolean isROMwriteEnableOff() {
        if ((regCFG & (1 << _CFG_ROM_WE_OFF)) != 0) {
            return true;
        } else {
            return false;
        }
    }    
    
    /**
     * Each helper tests one bit of its frame's register. readByte checks ROM before NROM, so a
     * frame with both bits set reads ROM, while processWrite still stores writes into the RAM.
     */
    private boolean isBank0rom() {
        if ((regBankCFG0 & (1 << _BCFG_ROM_BANK)) != 0) {
            return true;
        } else {
            return false;
        }
    }

    private boolean isBank1rom() {
        if ((regBankCFG1 & (1 << _BCFG_ROM_BANK)) != 0) {
            return true;
        } else {
            return false;
        }
    }

    private boolean isBank2rom() {
        if ((regBankCFG2 & (1 << _BCFG_ROM_BANK)) != 0) {
            return true;
        } else {
            return false;
        }
    }

    private boolean isBank0ram() {
        if ((regBankCFG0 & (1 << _BCFG_RAM_BANK)) != 0) {
            return true;
        } else {
            return false;
        }
    }

    private boolean isBank1ram() {
        if ((regBankCFG1 & (1 << _BCFG_RAM_BANK)) != 0) {
            return true;
        } else {
            return false;
        }
    }

    private boolean isBank2ram() {
        if ((regBankCFG2 & (1 << _BCFG_RAM_BANK)) != 0) {
            return true;
        } else {
            return false;
        }
    }

    private boolean isBank0nrom() {
        if ((regBankCFG0 & (1 << _BCFG_RAM_NROM)) != 0) {
            return true;
        } else {
            return false;
        }
    }

    private boolean isBank1nrom() {
        if ((regBankCFG1 & (1 << _BCFG_RAM_NROM)) != 0) {
            return true;
        } else {
            return false;
        }
    }

    private boolean isBank2nrom() {
        if ((regBankCFG2 & (1 << _BCFG_RAM_NROM)) != 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Handles a CPU write. The SPI port, the configuration and key registers, and the bank
     * configuration registers while unlocked use the write up. Any other address, including bank
     * configuration writes while locked, falls through to flash commands, RAM writes and mapper
     * paging.
     */
    @Override
    public void processWrite(int address, int value, int cycles) {
        switch (address) {
            case SPI_PORT:
                writeSPIport(value);
                break;

            case CFG_REG:
                regCFG = value;
                if (debug) {
                    System.out.print("CFG:");
                    if (isROMregsOn()) {
                        System.out.print(" ROM_REGS_ON");
                    }
                    if ((value & (1 << _CFG_SPI_SS)) != 0) {
                        System.out.print(" SPI_SLAVE_SELECT");
                    }
                    if ((value & (1 << _CFG_SPI_FULL_SPEED)) != 0) {
                        System.out.print(" SPI_FULL_SPEED");
                    }
                    if (isCDMmap()) {
                        System.out.print(" CDM_MAP");
                    }
                    if ((value & (1 << _CFG_AUTO_BUSY)) != 0) {
                        System.out.print(" AUTO_BUSY");
                    }
                    if ((value & (1 << _CFG_ROM_WE_OFF)) != 0) {
                        System.out.print(" ROM_WE_OFF");
                    }
                    if ((value & (1 << _CFG_SMS_MODE)) != 0) {
                        System.out.print(" SMS_MODE");
                    }
                    System.out.println();
                }

                // Printed on every CFG write that has the bit set, not only when the bit changes.
                if (isCDMmap()) {
                    System.out.println("Codemasters mapper enabled");
                }
                break;

            case KEY_REG:
                // Key state machine: each expected byte advances by one, any wrong byte restarts
                // from 0, and a write after completion locks the registers again.
                switch (ramRegsMagicSequence) {
                    case 0:
                        if (value == 0x52) {
                            ramRegsMagicSequence++;
                        } else {
                            if (debug) {
                                System.out.println("Magic sequence for RAM_REGS_ON interrupted at " + ramRegsMagicSequence + " with " + Integer.toHexString(value));
                            }
                            ramRegsMagicSequence = 0;
                        }
                        break;
                    case 1:
                        if (value == 0x45) {
                            ramRegsMagicSequence++;
                        } else {
                            if (debug) {
                                System.out.println("Magic sequence for RAM_REGS_ON interrupted at " + ramRegsMagicSequence + " with " + Integer.toHexString(value));
                            }
                            ramRegsMagicSequence = 0;
                        }
                        break;
                    case 2:
                        if (value == 0x4E) {
                            ramRegsMagicSequence++;
                            if (debug) {
                                System.out.println("RAM_REGS_ON (magic sequence)");
                            }
                        } else {
                            if (debug) {
                                System.out.println("Magic sequence for RAM_REGS_ON interrupted at " + ramRegsMagicSequence + " with " + Integer.toHexString(value));
                            }
                            ramRegsMagicSequence = 0;
                        }
                        break;
                    case 3:
                        // magic sequence complete
                        ramRegsMagicSequence = 0;
                        break;
                    default:
                        break;
                }
                break;

            case BANK_CFG0_REG:
                // Without the key no break is reached, so the write falls through the later cases
                // to default and acts as an ordinary memory write; 0xFFFC then reaches the RAM
                // control register.
                if (ramRegsMagicSequence >= 3) {
                    regBankCFG0 = value;
                    if (debug) {
                        System.out.print("BANK_CFG0_REG:");
                        if (isBank0rom()) {
                            System.out.print(" ROM");
                        }
                        if (isBank0ram()) {
                            System.out.print(" RAM");
                        }
                        if (isBank0nrom()) {
                            System.out.print(" NROM");
                        }
                        System.out.println();
                    }
                    break;
                }
            case BANK_CFG1_REG:
                if (ramRegsMagicSequence >= 3) {
                    regBankCFG1 = value;
                    if (debug) {
                        System.out.print("BANK_CFG1_REG:");
                        if (isBank1rom()) {
                            System.out.print(" ROM");
                        }
                        if (isBank1ram()) {
                            System.out.print(" RAM");
                        }
                        if (isBank1nrom()) {
                            System.out.print(" NROM");
                        }
                        System.out.println();
                    }
                    break;
                }
            case BANK_CFG2_REG:
                if (ramRegsMagicSequence >= 3) {
                    regBankCFG2 = value;
                    if (debug) {
                        System.out.print("BANK_CFG2_REG:");
                        if (isBank2rom()) {
                            System.out.print(" ROM");
                        }
                        if (isBank2ram()) {
                            System.out.print(" RAM");
                        }
                        if (isBank2nrom()) {
                            System.out.print(" NROM");
                        }
                        System.out.println();
                    }
                    break;
                }
            default:
                // no rom writing while rom writes are disabled
                if (!isROMwriteEnableOff()) {
                    // Flash emulation covers only frame 2 (0x8000-0xBFFF) and only while CFG's
                    // ROM_WE_OFF bit is clear; command offsets are the low 14 bits, so 0x8AAA is
                    // offset 0x0AAA.
                    switch (address / (16 * 1024)) {
                        case 2:
                            // rom write
                            if (rom2writeEnabled && (frame2ROMPageNumber * 16 * 1024 | (address & 0x3FFF)) < super.rom.length) {
                                // Exit from programming: a 0x90 write to 0x8000 only counts when
                                // writeCounter was a multiple of 512, as right after exactly 512
                                // data writes; otherwise it is stored as data.
                                if ((writeCounter++ & 0x1FF) == 0 && address == 0x8000 && value == 0x90) {
                                    // turn off writes
                                    rom2writeEnabled = false;
                                } else {
                                    // Programming stores the byte at the frame 2 page offset, and
                                    // only inside the game ROM; only a changed byte marks the ROM
                                    // dirty.
                                    if (super.rom[frame2ROMPageNumber * 16 * 1024 | (address & 0x3FFF)] != value) {
                                        romChanged = true;
                                    }
                                    super.rom[frame2ROMPageNumber * 16 * 1024 | (address & 0x3FFF)] = value;
                                }
                            }
                            // ROM erase magic sequence
                            switch (address & 0x3FFF) {
                                // Command sequence: 0xAA at 0x0AAA and 0x55 at 0x0555 reach state
                                // 2. Then 0x20 at 0x0AAA enables programming, while 0x80, 0xAA and
                                // 0x55 carry on to state 5 for erasing.
                                case 0x0AAA:
                                    if (value == 0xAA && (rom2eraseMagicSequence == 0 || rom2eraseMagicSequence == 3)
                                            || value == 0x80 && rom2eraseMagicSequence == 2) {
                                        rom2eraseMagicSequence++;
                                    } else {
                                        // After 0x20 the state also drops to 0, and a stray 0xAA
                                        // restarts at state 1 rather than 0.
                                        if (value == 0x20 && rom2eraseMagicSequence == 2) {
                                            rom2writeEnabled = true;
                                            writeCounter = 0;
                                        } else {
                                            if (debug && rom2eraseMagicSequence > 0) {
                                                System.out.println("Magic sequence for erase of slot 2 interrupted at " + rom2eraseMagicSequence + " with " + Integer.toHexString(value));
                                            }
                                        }

                                        if (value == 0xAA) {
                                            rom2eraseMagicSequence = 1;
                                        } else {
                                            rom2eraseMagicSequence = 0;
                                        }
                                    }
                                    break;
                                case 0x0555:
                                    if (value == 0x55 && (rom2eraseMagicSequence == 1 || rom2eraseMagicSequence == 4)) {
                                        rom2eraseMagicSequence++;
                                    } else {
                                        if (debug && rom2eraseMagicSequence > 0) {
                                            System.out.println("Magic sequence for erase of slot 2 interrupted at " + rom2eraseMagicSequence + " with " + Integer.toHexString(value));
                                        }
                                        rom2eraseMagicSequence = 0;
                                    }
                                    break;
                                // 0x30 at offset 0 moves state 5 to 6, then 0x30 at offset 0x2000
                                // erases the current frame 2 page and drops back to 5, so each
                                // further page needs only those two writes.
                                case 0x0000:
                                    if (rom2eraseMagicSequence == 5 && value == 0x30) {
                                        rom2eraseMagicSequence++;
                                    } else {
                                        if (debug && rom2eraseMagicSequence > 0) {
                                            System.out.println("Magic sequence for erase of slot 2 interrupted at " + rom2eraseMagicSequence + " with " + Integer.toHexString(value));
                                        }
                                        rom2eraseMagicSequence = 0;
                                    }
                                    break;
                                case 0x2000:
                                    if (rom2eraseMagicSequence == 6 && value == 0x30) {
                                        rom2eraseMagicSequence--;
                                        if (debug) {
                                            System.out.println("Erasing bank " + frame2ROMPageNumber);
                                        }
                                        // The first erase since construction zeroes the whole game
                                        // ROM; reset does not clear romErased, so later erases
                                        // only clear their own page.
                                        if (!romErased) {
                                            Arrays.fill(super.rom, 0);
                                            romChanged = true;
                                            romErased = true;
                                        }
                                        // Page bounds check: with a 256 KB ROM, pages 0-15 are
                                        // cleared and higher pages are ignored.
                                        if (frame2ROMPageNumber < (super.rom.length / (16 * 1024))) {
                                            Arrays.fill(super.rom, frame2ROMPageNumber * 16 * 1024, (frame2ROMPageNumber + 1) * 16 * 1024, 0);
                                        }
                                    } else {
                                        if (debug && rom2eraseMagicSequence > 0) {
                                            System.out.println("Magic sequence for erase of slot 2 interrupted at " + rom2eraseMagicSequence + " with " + Integer.toHexString(value));
                                        }
                                        rom2eraseMagicSequence = 0;
                                    }
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                }
                // Frames with the NROM bit take the write into ram, whatever their ROM bit, using
                // the same addressing as reads; only a changed byte marks the RAM dirty.
                if (address < 0x4000) {
                    if (isBank0nrom()) {
                        if (isBank0ram()) {
                            if (ram[0x4000 | address] != value) {
                                ramChanged = true;
                            }
                            ram[0x4000 | address] = value;
                        } else {
                            if (ram[address] != value) {
                                ramChanged = true;
                            }
                            ram[address] = value;
                        }
                    }
                } else if (address < 0x8000) {
                    if (isBank1nrom()) {
                        if (isBank1ram()) {
                            if (ram[0x4000 | (address & 0x3FFF)] != value) {
                                ramChanged = true;
                            }
                            ram[0x4000 | (address & 0x3FFF)] = value;
                        } else {
                            if (ram[address & 0x3FFF] != value) {
                                ramChanged = true;
                            }
                            ram[address & 0x3FFF] = value;
                        }
                    }
                } else if (address < 0xC000) {
                    if (isBank2nrom()) {
                        if (isBank2ram()) {
                            if (ram[0x4000 | (address & 0x3FFF)] != value) {
                                ramChanged = true;
                            }
                            ram[0x4000 | (address & 0x3FFF)] = value;
                        } else {
                            if (ram[address & 0x3FFF] != value) {
                                ramChanged = true;
                            }
                            ram[address & 0x3FFF] = value;
                        }
                    }
                }
                // Register ram writes only happens if enabled for slot 2
                if (ramEnabled && !ramWriteProtect && address >= 0x8000 && address < 0xC000) {
                    // ramPageNumber 1 writes from ram offset 0x4000 upward; this can happen in
                    // addition to an NROM write above for the same address.
                    if (ram[ramPageNumber * 16 * 1024 | (address & 0x3FFF)] != value) {
                        ramChanged = true;
                    }
                    ram[ramPageNumber * 16 * 1024 | (address & 0x3FFF)] = value;
                }
                // With CDM mapping, the page registers are the first byte of each frame (0x0000,
                // 0x4000, 0x8000), written through ROM space; otherwise they sit at 0xFFFC-0xFFFF.
                if (isCDMmap()) {
                    if (address <= 0x8000 && ((address & 0x3FFF) == 0)) {
                        // codemasters register write
                        switch (address) {
                            case 0x0000:
                                frame0ROMPageNumber = value & MASK_BANK;
                                break;
                            case 0x4000:
                                // Unlike the other registers, this unchanged check compares the
                                // unmasked value, and bit 7 is only reported, never mapped.
                                if (frame1ROMPageNumber == value) {
                                    break;
                                }
                                if ((value & 0x80) != 0) {
                                    System.out.println("Map external RAM to upper 8k of frame 2");
                                }
                                frame1ROMPageNumber = value & MASK_BANK;
                                break;
                            case 0x8000:
                                if (frame2ROMPageNumber == (value & MASK_BANK)) {
                                    break;
                                }
                                frame2ROMPageNumber = value & MASK_BANK;
                                break;
                        }
                    }
                } else if (address >= 0xFFFC) {
                    // Register write
                    switch (address & 0x03) {
                        // The low two address bits pick the register: 0xFFFF pages frame 2, 0xFFFE
                        // frame 1, 0xFFFD frame 0, and 0xFFFC controls cartridge RAM.
                        case 3:
                            if (frame2ROMPageNumber == (value & MASK_BANK)) {
                                break;
                            }
                            frame2ROMPageNumber = value & MASK_BANK;
                            break;
                        case 2:
                            if (frame1ROMPageNumber == (value & MASK_BANK)) {
                                break;
                            }
                            frame1ROMPageNumber = value & MASK_BANK;
                            break;
                        case 1:
                            if (frame0ROMPageNumber == (value & MASK_BANK)) {
                                break;
                            }
                            frame0ROMPageNumber = value & MASK_BANK;
                            break;
                        case 0:
                            // Disabling RAM that was enabled saves it, at most once per 5000 ms
                            // counted from the previous save made here.
                            if (ramEnabled && (value & 0x08) == 0) {
                                long currentTimeMillis = System.currentTimeMillis();
                                if (currentTimeMillis - lastWriteMillis >= 5000) {
                                    writeRAMtoFile();
                                    lastWriteMillis = currentTimeMillis;
                                }
                            }
                            // RAM control bits: 0x10 write-protects, 0x08 enables and 0x04 selects
                            // the upper 16 KB half; 0x0C enables writable page 1.
                            ramWriteProtect = ((value & 0x10) != 0);
                            ramEnabled = ((value & 0x08) != 0);
                            if (ramEnabled) {
                                enableShutdownHook();
                            }
                            ramPageNumber = (value & 0x04) >> 2;
                            // Any bit other than 0x80, 0x08 and 0x04 is logged, including the
                            // write-protect bit.
                            if ((value & ~(0x80 | 0x08 | 0x04)) != 0) {
                                System.out.println(Integer.toHexString(address) + " <-- " + Integer.toHexString(value));
                            }
                            break;
                        default:
                            System.out.println(Integer.toHexString(address) + " <-- " + Integer.toHexString(value));
                            break;
                    }
                }
                break;
        }
    }

    /**
     * Gives the index inside the game ROM, or inside ram when frame 2 shows cartridge RAM, that a
     * CPU address reads. It follows readByte's rules but has no bounds checks, and addresses that
     * no ROM frame covers give -2 unless debug mode defers to the base class.
     */
    @Override
    public int mapAddress(int address) {
        if (address < 0x4000) {
            if (isBank0rom()) {
                if (address >= 0x0400 && !isCDMmap()) {
                    return address;
                } else {
                    return frame0ROMPageNumber * 16 * 1024 | address;
                }
            }
        } else if (address < 0x8000) {
            if (isBank1rom()) {
                return frame1ROMPageNumber * 16 * 1024 | (address & 0x3FFF);
            }
        } else if (address < 0xC000) {
            if (isBank2rom()) {
                if (ramEnabled) {
                    return 16 * 1024 * ramPageNumber | (address & 0x3FFF);
                } else {
                    return frame2ROMPageNumber * 16 * 1024 | (address & 0x3FFF);
                }
            }
        }

        if (debug) {
            return super.mapAddress(address);
        } else {
            return -2;
        }
    }

    /**
     * The setters store the page exactly as given, without MASK_BANK, unlike the mapper register
     * writes.
     */
    @Override
    public void setBank0(int bank) {
        frame0ROMPageNumber = bank;
    }

    @Override
    public void setBank1(int bank) {
        frame1ROMPageNumber = bank;
    }

    @Override
    public void setBank2(int bank) {
        frame2ROMPageNumber = bank;
    }

    @Override
    public int getBank0() {
        return frame0ROMPageNumber;
    }

    @Override
    public int getBank1() {
        return frame1ROMPageNumber;
    }

    @Override
    public int getBank2() {
        return frame2ROMPageNumber;
    }

    /**
     * Flushes RAM and the game ROM, then writes each entry of the SAVE directory back to disk.
     */
    @Override
    public void shutdown() {
        writeRAMtoFile();
        writeROMtoFile();
        // The SAVE directory is only created when save files were found at construction.
        FAT1632.File directory = fat.findFile("SAVE");
        if (directory != null) {
            for (FAT1632.File file : directory.listFiles()) {
                String filename = file.getName();
                for (File romFile : selectableFiles) {
                    // Matches the ROM whose save file gets exactly this entry name when listed.
                    // Without a match, the listed name itself is used as the path.
                    String saveFilename = makeRamFilename(romFile.getAbsolutePath());
                    if (listedRamName(saveFilename).equals(filename)) {
                        filename = saveFilename;
                        break;
                    }
                }
                writeSavedRAMtoFile(filename, file);
            }
        }
    }

    /**
     * Entries created by this class are written only when ramFileChanged holds their path, while
     * entries of any other kind are always written. The path is removed afterwards even if the
     * write failed.
     */
    private void writeSavedRAMtoFile(String filename, FAT1632.File ramFile) {
        if (!(ramFile instanceof FAT1632.AbstractFile) || ramFileChanged.contains(filename)) {
            // Reads through the entry's own readByte, then narrows each value to a byte.
            int[] data = new int[ramFile.getSize()];
            for (int i = 0; i < data.length; i++) {
                data[i] = ramFile.readByte(i);
            }
            try {
                FileOutputStream fos = new FileOutputStream(filename);
                byte[] bytes = new byte[data.length];
                for (int i = 0; i < bytes.length; i++) {
                    bytes[i] = (byte) data[i];
                }
                fos.write(bytes);
                fos.close();
            } catch (FileNotFoundException ex) {
                System.err.println(ex.getMessage());
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            ramFileChanged.remove(filename);
        }
    }

    /**
     * Loads the device-specific RAM file into a fresh 32 KB buffer, cutting longer files and
     * zero-filling shorter ones. Returns false only when the file is missing; other read errors
     * return true and leave ram unchanged.
     */
    @Override
    protected boolean readRAMfromFile() {
        try {
            byte[] bin = IOUtilities.toByteArray(new FileInputStream(deviceGG ? "EverdriveRAM.gg" : "EverdriveRAM.sms"));
            ram = new int[0x8000];
            for (int i = 0; i < ram.length && i < bin.length; i++) {
                ram[i] = bin[i] & 0xFF;
            }

        } catch (FileNotFoundException ex) {
            return false;
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return true;
    }

    /**
     * Writes all of ram to the device-specific file when it is dirty; the dirty flag is cleared
     * even if the write failed.
     */
    @Override
    protected void writeRAMtoFile() {
        if (!ramChanged) {
            return;
        }
        try {
            FileOutputStream fos = new FileOutputStream(deviceGG ? "EverdriveRAM.gg" : "EverdriveRAM.sms");
            byte[] bytes = new byte[ram.length];
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = (byte) ram[i];
            }
            fos.write(bytes);
            fos.close();
        } catch (FileNotFoundException ex) {
            System.err.println(ex.getMessage());
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        ramChanged = false;
    }

    /**
     * Patches through the base class but always reports false.
     */
    @Override
    public boolean applyPatch(IPS patch, boolean externalPatch) {
        super.applyPatch(patch, externalPatch);
        return false;
    }

    /**
     * Replaces the game ROM with the saved flash file, sized to the larger of the two so every
     * page stays addressable. Positions past the file's end become zero rather than keeping the
     * cartridge bytes, and false is returned only when no file exists.
     */
    private boolean readROMfromFile() {
        try {
            byte[] bytes = IOUtilities.toByteArray(new FileInputStream(deviceGG ? "EverdriveROM.gg" : "EverdriveROM.sms"));
            super.rom = new int[Math.max(super.rom.length, bytes.length)];
            for (int i = 0; i < super.rom.length && i < bytes.length; i++) {
                super.rom[i] = bytes[i] & 0xFF;
            }
        } catch (FileNotFoundException ex) {
            return false;
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return true;
    }

    /**
     * Saves the whole game ROM once a flash write or erase has changed it; readROMfromFile loads
     * it back on the next construction.
     */
    private void writeROMtoFile() {
        if (!romChanged) {
            return;
        }
        try {
            FileOutputStream fos = new FileOutputStream(deviceGG ? "EverdriveROM.gg" : "EverdriveROM.sms");
            byte[] bytes = new byte[super.rom.length];
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = (byte) super.rom[i];
            }
            fos.write(bytes);
            fos.close();
        } catch (FileNotFoundException ex) {
            System.err.println(ex.getMessage());
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        romChanged = false;
    }

}
