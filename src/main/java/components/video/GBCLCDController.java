/*
 * Extends the monochrome LCD controller with the CGB registers: two VRAM banks selected by VBK,
 * eight background and eight object palettes written byte by byte through index/data register
 * pairs, an object priority register and an HDMA engine. processInput handles CPU register writes.
 * It updates the stored field and publishes the value the CPU will read back through
 * fireOutputAvailable, and palette changes also emit PALETTE_WRITE before and PALETTE_WRITTEN
 * after a byte changes. HDMA is driven by outside calls: initiateHDMA starts or cancels a transfer
 * from the value in otherRam[85], and continueHDMA copies one 16-byte block per call once
 * hdmaReady is set. When mode has bit 2 or 3 set, most CGB-only registers read as fixed values and
 * their writes are not stored.
 */
package components.video;

import components.cpu.LR35902;

import java.util.Random;

import system.GameBoyColor;

/**
 * a GB LCD Controller chip (GBC version)
 * 
 */
public class GBCLCDController extends GBLCDController {

    /**
     * Event id for a palette byte about to change; the payload is old byte << 16 | new byte << 8 |
     * byte index, with 0x40 added for object palettes.
     */
    public static final int PALETTE_WRITE = 0x110008;

    /**
     * Event id sent after a palette byte changes; the payload is new byte << 8 | byte index, with
     * 0x40 added for object palettes. setBGP and setOBP send it once per colour, carrying only the
     * index of that colour's first byte.
     */
    public static final int PALETTE_WRITTEN = 0x110009;

    /**
     * Background palette index: bits 3-5 pick the palette, bits 0-2 the byte within it (64 bytes
     * in all), and bit 7 makes each BGPD write advance the index.
     */
    private int regBGPI;

    /**
     * Object palette index, laid out like regBGPI and used with OBPD.
     */
    private int regOBPI;

    /**
     * Eight background palettes, each packing its four 2-byte colours into one long; byte k of a
     * palette sits at bits 8k to 8k+7, so index 0x0B is bits 24-31 of bgp[1].
     */
    private final long[] bgp = new long[8];

    private final long[] obp = new long[8]; // 8 palettes * 4 colors * (low/high)

    /**
     * VRAM bank selector, always 0 or 1; it becomes bit 13 of every VRAM array index.
     */
    private int regVBK;

    /**
     * Object priority register; bit 0 makes isOBJxBasedPriority return true.
     */
    private int regOPRI;

    /**
     * HDMA source (HDMA1 high, HDMA2 low) and destination (HDMA3 high, HDMA4 low), each advanced
     * by 16 after every copied block.
     */
    private int regHDMA1, regHDMA2, regHDMA3, regHDMA4;

    /**
     * Bit 7 set means no H-Blank transfer is running; while one runs, bit 7 is clear and the low
     * bits hold the number of blocks left minus one.
     */
    private int regHDMA5 = 0xFF;

    /**
     * Compatibility mode bits; bit 2 or 3 set puts the controller in DMG mode (see isDMGmode).
     */
    private int mode;

    /**
     * Creates a new LCDController with CGB features
     */
    public GBCLCDController() {
        super();
        // Two 8 KB banks, so 0x4000 entries; the VRAM accessors below place the bank in bit 13.
        vram = new int[0x4000];
    }

    @Override
    public void reset() {
        super.reset();
        // Publishes the read values the CGB registers have after reset; HDMA1-4 always read back
        // as 0xFF.
        fireOutputAvailable(81, 0xFF); // HDMA1
        fireOutputAvailable(82, 0xFF); // HDMA2
        fireOutputAvailable(83, 0xFF); // HDMA3
        fireOutputAvailable(84, 0xFF); // HDMA4
        regHDMA5 = 0xFF;
        fireOutputAvailable(108, 0xFE); // OPRI
        regOPRI = 0;
        mode = 0;
        fireOutputAvailable(79, 0xFE); // VBK
        regVBK = 0;
        // All-ones background palettes; setBGP also emits PALETTE_WRITTEN for each colour.
        for (int i = 0; i < bgp.length; i++) {
            setBGP(i, -1L); // what's the initial value of CGB palettes ?
        }
        // Object palettes start from random bits, so they differ from one reset to the next.
        Random r = new Random();
        for (int i = 0; i < obp.length; i++) {
            setOBP(i, r.nextLong()); // more random than 0
        }
    }

    @Override
    public boolean isBGDisplayEnabled(int y) {
        // Returns false only when the inherited check fails and bit 2 of mode is set; in every
        // other case the background counts as enabled.
        if (!super.isBGDisplayEnabled(y)) {
            if ((mode & 4) != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true if OBJs priority is based on OBJ index
     */
    @Override
    public boolean isOBJxBasedPriority() {
        return (regOPRI & 1) != 0;
    }

    /**
     * Returns the OPRI register value
     */
    public int getRegOPRI() {
        return regOPRI;
    }

    /**
     * Returns the BGPI value
     */
    public int getRegBGPI() {
        return regBGPI;
    }

    /**
     * Returns the OBPI value
     */
    public int getRegOBPI() {
        return regOBPI;
    }

    /**
     * Returns the VBK value
     */
    public int getRegVBK() {
        return regVBK;
    }

    /**
     * Returns the HDMA1 value
     */
    public int getRegHDMA1() {
        return regHDMA1;
    }

    /**
     * Returns the HDMA2 value
     */
    public int getRegHDMA2() {
        return regHDMA2;
    }

    /**
     * Returns the HDMA3 value
     */
    public int getRegHDMA3() {
        return regHDMA3;
    }

    /**
     * Returns the HDMA4 value
     */
    public int getRegHDMA4() {
        return regHDMA4;
    }

    /**
     * Returns the HDMA5 value
     */
    public int getRegHDMA5() {
        return regHDMA5;
    }

    @Override
    public int getRegBGP(int i) {
        // Reads the inherited bgp array, which is hidden by this class's palette array of the same
        // name, at offset i + 0x0B.
        return super.bgp[i + 0x0B];
    }

    @Override
    public long getBGP(int palette, int index) {
        // Returns the packed long of a background palette: four colours of two bytes each.
        return bgp[index];
    }

    @Override
    public long getOBP(int i) {
        return obp[i];
    }

    /**
     * Sets the CGB palette
     * 
     * @param i
     *            index of palette
     * @param r
     *            value of palette
     */
    @Override
    public void setBGP(int i, long r) {
        // Replaces all four colours at once; the loop emits one PALETTE_WRITTEN per colour with
        // index i << 3 | color << 1, e.g. palette 2 colour 3 gives 0x16.
        bgp[i] = r;
        for (int color = 0; color < 4; color++) {
            fireOutputAvailable(PALETTE_WRITTEN, i << 3 | color << 1);
        }
    }

    /**
     * Sets the CGB palette
     * 
     * @param i
     *            index of palette
     * @param r
     *            value of palette
     */
    @Override
    public void setOBP(int i, long r) {
        // Same as setBGP, but the indices carry 0x40 so listeners can tell object palettes apart,
        // e.g. palette 2 colour 3 gives 0x56.
        obp[i] = r;
        for (int color = 0; color < 4; color++) {
            fireOutputAvailable(PALETTE_WRITTEN, 0x40 | i << 3 | color << 1);
        }
    }

    /**
     * Returns the current GB mode
     */
    @Override
    public int getMode() {
        return mode;
    }

    private boolean isDMGmode() {
        // Mask 12 tests bits 2 and 3 of mode; either one being set counts as DMG mode.
        return (mode & 12) != 0;
    }

    /**
     * Initiates the HDMA transfers
     */
    public boolean initiateHDMA(int[] otherRam, GameBoyColor cartridge) {
        if (isDMGmode()) {
            return false;
        }
        // otherRam[85] is taken as the written HDMA5 value. If an H-Blank transfer is running (bit
        // 7 of regHDMA5 clear) and the new value also has bit 7 clear, the transfer is cancelled
        // by setting bit 7 in both copies, and no block is copied.
        if ((regHDMA5 & 0x80) == 0 && (otherRam[85] & 0x80) == 0) {
            regHDMA5 = otherRam[85] |= 0x80;
            return false;
        }
        regHDMA5 = otherRam[85];
        // Addresses are rebuilt from the high/low register pairs; the copy masks off the low 4
        // bits, so each block starts on a 16-byte boundary.
        int src = (regHDMA1 << 8) | regHDMA2;
        int dst = (regHDMA3 << 8) | regHDMA4;
        if ((regHDMA5 & 0x80) == 0) {
            // "General DMA" mode
            for (int count = regHDMA5; count >= 0; count--) {
                cartridge.doHDMA(src & 0xFFF0, dst & 0xFFF0);
                src += 0x10;
                // A source that reaches 0x8000 jumps to 0xA000, skipping the 0x8000-0x9FFF range.
                if (src == 0x8000) {
                    src = 0xA000;
                }
                dst += 0x10;
                // The destination wraps from 0xA000 back to 0x8000, so it stays within
                // 0x8000-0x9FFF.
                if (dst == 0xA000) {
                    dst = 0x8000;
                }
            }
            // The advanced addresses are written back so a later transfer continues where this one
            // stopped; HDMA5 then reads 0xFF, meaning idle.
            regHDMA1 = src >> 8;
            regHDMA2 = src & 0xFF;
            regHDMA3 = dst >> 8;
            regHDMA4 = dst & 0xFF;
            regHDMA5 = 0xFF;
            otherRam[85] = 0xFF;
            return true;
        }
        else {
            // "H-Blank DMA" mode
            otherRam[85] = regHDMA5 &= 0x7F;
            // Evaluated as (STAT mode 0 and not the line's last cycle) or isOddMode0(). When the
            // controller is already in H-Blank, the first block is copied at once with start =
            // true instead of waiting for hdmaReady.
            if ((getRegSTAT() & 0x03) == 0 && !lineLastCycle || isOddMode0()) {
                return continueHDMA(otherRam, cartridge, true);
            }
            return false;
        }
    }

    /**
     * Continues the HDMA transfer
     */
    public boolean continueHDMA(int[] otherRam, GameBoyColor cartridge) {
        // Copies at most one block and only when hdmaReady is set; returns true when a block was
        // copied.
        return continueHDMA(otherRam, cartridge, false);
    }

    /**
     * Copies one H-Blank block when start is true or hdmaReady is set, provided bit 7 of regHDMA5
     * shows a running transfer. hdmaReady is cleared so each readiness signal yields one block.
     * The count is decremented and stored in both regHDMA5 and otherRam[85]; going from 0 to -1
     * stores 0xFF, which sets bit 7 and ends the transfer, so a transfer started with 0x02 copies
     * three blocks.
     */
    private boolean continueHDMA(int[] otherRam, GameBoyColor cartridge, boolean start) {
        if (isDMGmode()) {
            return false;
        }
        if (start
                || (isHDMAready())) {
            if ((regHDMA5 & 0x80) == 0) {
                hdmaReady = false;
                int src = (regHDMA1 << 8) | regHDMA2;
                int dst = (regHDMA3 << 8) | regHDMA4;
                int count = regHDMA5;
                cartridge.doHDMA(src & 0xFFF0, dst & 0xFFF0);
                src += 0x10;
                if (src == 0x8000) {
                    src = 0xA000;
                }
                regHDMA1 = src >> 8;
                regHDMA2 = src & 0xFF;
                dst += 0x10;
                if (dst == 0xA000) {
                    dst = 0x8000;
                }
                regHDMA3 = dst >> 8;
                regHDMA4 = dst & 0xFF;
                count--;
                otherRam[85] = regHDMA5 = (count & 0xFF);
                return true;
            }
        }
        return false;
    }

    private boolean isHDMAready() {
        return hdmaReady;
    }

    @Override
    public void processInput(int address, int data, int cycles) {
        update(cycles);
        switch (address) {
            case 79: // VBK
                // In DMG mode VBK reads 0xFF and the selected bank does not change.
                if (isDMGmode()) {
                    fireOutputAvailable(address, 0xFF);
                    break;
                }
                regVBK = data & 1;
                fireOutputAvailable(address, 0xFE | regVBK, cycles); // cpu gets this+FE
                break;
            case 81: // HDMA1
                // HDMA1-4 always read back as 0xFF; the written value is kept only in CGB mode.
                fireOutputAvailable(address, 0xFF);
                if (isDMGmode()) {
                    break;
                }
                regHDMA1 = data;
                break;
            case 82: // HDMA2
                fireOutputAvailable(address, 0xFF);
                if (isDMGmode()) {
                    break;
                }
                regHDMA2 = data;
                break;
            case 83: // HDMA3
                fireOutputAvailable(address, 0xFF);
                if (isDMGmode()) {
                    break;
                }
                regHDMA3 = data;
                break;
            case 84: // HDMA4
                fireOutputAvailable(address, 0xFF);
                if (isDMGmode()) {
                    break;
                }
                regHDMA4 = data;
                break;
            case 85: // HDMA5
                if (isDMGmode()) {
                    fireOutputAvailable(address, 0xFF);
                    break;
                }
                // Only publishes the written value; the transfer itself is started or cancelled in
                // initiateHDMA.
                fireOutputAvailable(address, data, cycles);
                break;
            case 104: // BGPI
                // The index is stored even in DMG mode, and bit 6 always reads as set.
                regBGPI = data;
                fireOutputAvailable(address, 0x40 | data, cycles); // cpu gets this+40
                if (isDMGmode()) {
                    fireInaccessiblePalette();
                    break;
                }
                // Publishes the byte BGPD will now read: index 0x8B selects palette 1, byte 3,
                // that is bits 24-31 of bgp[1].
                fireOutputAvailable(105, (int) (bgp[(regBGPI & 0x3F) >> 3] >> ((regBGPI & 7) << 3) & 0xFFL), cycles);
                break;
            case 105: // BGPD
                if (isDMGmode()) {
                    fireOutputAvailable(address, 0xFF);
                    fireInaccessiblePalette();
                    break;
                }
                // During STAT mode 3 the byte is not stored, but the index still moves to the next
                // byte, with bit 7 set and 0x3F wrapping to 0x00.
                if ((getRegSTAT() & 0x03) == 0x03) {
                    regBGPI = 0x80 | ((regBGPI + 1) & 0x3F);
                    fireOutputAvailable(104, 0x40 | regBGPI, cycles);
                    fireInaccessiblePalette();
                    break;
                }
                // PALETTE_WRITE goes out while the old byte is still in bgp, so its payload can
                // carry both the old and the new byte.
                fireOutputAvailable(PALETTE_WRITE, ((int) (bgp[(regBGPI & 0x3F) >> 3] >> ((regBGPI & 7) << 3) & 0xFFL) << 16)
                        | (data << 8) | (regBGPI & 0x3F)
                );
                // Replaces one byte in the packed long: the 0xFF mask at the byte's shift clears
                // it, then data is ORed in; for index 0x0B the shift is 24.
                bgp[(regBGPI & 0x3F) >> 3] = (bgp[(regBGPI & 0x3F) >> 3] & ~(0xFFL << ((regBGPI & 7) << 3))) | ((long) data << ((regBGPI & 7) << 3));
                fireOutputAvailable(PALETTE_WRITTEN, (data << 8) | (regBGPI & 0x3F));
                // With bit 7 set, the index advances, wrapping 0x3F to 0x00, and both the new BGPI
                // and the byte now under it are published.
                if ((regBGPI & 0x80) != 0) {
                    regBGPI = 0x80 | ((regBGPI + 1) & 0x3F);
                    fireOutputAvailable(104, 0x40 | regBGPI, cycles);
                    fireOutputAvailable(105, (int) (bgp[(regBGPI & 0x3F) >> 3] >> ((regBGPI & 7) << 3) & 0xFFL), cycles);
                }
                break;
            case 106: // OBPI
                regOBPI = data;
                // Same handling as BGPI, applied to the object palettes.
                fireOutputAvailable(address, 0x40 | data, cycles); // cpu gets this+40
                if (isDMGmode()) {
                    fireInaccessiblePalette();
                    break;
                }
                fireOutputAvailable(107, (int) (obp[(regOBPI & 0x3F) >> 3] >> ((regOBPI & 7) << 3) & 0xFFL), cycles);
                break;
            case 107: // OBPD
                if (isDMGmode()) {
                    fireOutputAvailable(address, 0xFF);
                    fireInaccessiblePalette();
                    break;
                }
                // Same flow as BGPD; the 0x40 in the event payloads marks an object palette byte.
                if ((getRegSTAT() & 0x03) == 0x03) {
                    regOBPI = 0x80 | ((regOBPI + 1) & 0x3F);
                    fireOutputAvailable(106, 0x40 | regOBPI, cycles);
                    fireInaccessiblePalette();
                    break;
                }
                fireOutputAvailable(PALETTE_WRITE, ((int) (obp[(regOBPI & 0x3F) >> 3] >> ((regOBPI & 7) << 3) & 0xFFL) << 16)
                        | (data << 8) | 0x40 | (regOBPI & 0x3F));
                obp[(regOBPI & 0x3F) >> 3] = (obp[(regOBPI & 0x3F) >> 3] & ~(0xFFL << ((regOBPI & 7) << 3))) | ((long) data << ((regOBPI & 7) << 3));
                fireOutputAvailable(PALETTE_WRITTEN, (data << 8) | 0x40 | (regOBPI & 0x3F));
                if ((regOBPI & 0x80) != 0) {
                    regOBPI = 0x80 | ((regOBPI + 1) & 0x3F);
                    fireOutputAvailable(106, 0x40 | regOBPI, cycles);
                    fireOutputAvailable(107, (int) (obp[(regOBPI & 0x3F) >> 3] >> ((regOBPI & 7) << 3) & 0xFFL), cycles);
                }
                break;
            case 108: // OPRI
                if (isDMGmode()) {
                    fireOutputAvailable(address, 0xFF);
                    break;
                }
                regOPRI = data;
                // OPRI reads back with bits 1-7 set and only bit 0 taken from the written value.
                fireOutputAvailable(address, 0xFE | (data & 1), cycles);
                break;
            default:
                // Registers not handled here go to the inherited controller with a cycle count of
                // zero.
                super.processInput(address, data, 0);
        }
        timerMode += cycles;
    }

    /**
     * Sets the GB mode
     */
    public void setMode(int mode) {
        this.mode = mode;
        // Entering DMG mode publishes fixed read values for the CGB-only registers; other modes
        // publish nothing here.
        if (isDMGmode()) {
            fireOutputAvailable(79, 0xFE); // VBK
            fireOutputAvailable(85, 0xFF); // HDMA5
            fireOutputAvailable(105, 0xFF); // BGPD
            fireOutputAvailable(107, 0xFF); // OBPD
            fireOutputAvailable(108, 0xFF); // OPRI
        }
    }

    @Override
    protected int readOAM(int address) {
        if (address >= oam.length) {
            // For an index past the OAM array, e.g. 0xA7, the result is 0xAA.
            return (address & 0xF0) | ((address >> 4) & 0x0F); // beyond OAM: high nibble mirrored on low nibble
        }
        return super.readOAM(address);
    }

    /**
     * Example: with VBK = 1, address 0x8010 maps to (1 << 13) | 0x0010 = 0x2010 in the 16 KB
     * array.
     */
    @Override
    protected int readVRAM(int address) {
        // VBK selects the 8 KB VRAM bank
        return super.readVRAM((regVBK << 13) | (address & 0x1FFF));
    }

    /**
     * peekVRAM, writeVRAM and pokeVRAM apply the same bank mapping as readVRAM.
     */
    @Override
    protected int peekVRAM(int address) {
        return super.peekVRAM((regVBK << 13) | (address & 0x1FFF));
    }

    @Override
    protected void writeVRAM(int address, int data, boolean cpu) {
        super.writeVRAM((regVBK << 13) | (address & 0x1FFF), data, cpu);
    }

    @Override
    protected void pokeVRAM(int address, int data) {
        super.pokeVRAM((regVBK << 13) | (address & 0x1FFF), data);
    }

    @Override
    protected void clearCoincidenceFlagOnLineLastCycles() {
        // No clearing here
    }

    @Override
    protected boolean isCoincidenceFlag() {
        // With the LCD off, the stored STAT coincidence bit is returned as it is.
        if (!isLCDDisplayEnabled()) {
            return (getRegSTAT() & 0x04) != 0;
        }
        int ly = getRegLY();
        if (ly == 153 && line153cycles > 4) {
            ly = 0; // line 153 compares as line 0 after its first cycles
        }
        return ly == getRegLYC();
    }

    @Override
    public LR35902.OamBugHandler createOamBugHandler() {
        return null; // not existent in CGB mode
    }

    @Override
    protected void handleOamReadBug(int address) {
        // not existent on CGB/AGB
    }

    @Override
    protected void handleOamWriteBug(int cycles) {
        // not existent on CGB/AGB
    }

    /**
     * Sent whenever a palette access is refused or dropped, in DMG mode or during STAT mode 3.
     */
    private void fireInaccessiblePalette() {
        fireOutputAvailable(INACCESSIBLE_PALETTE, 0);
    }

    @Override
    public State getState() {
        final State state = super.getState();

        // Inherited values are forwarded to the parent's state, but the CGB fields are read live
        // from this controller, so later changes show through; clone() copies everything into a
        // StateClone snapshot.
        return new State() {

            @Override
            public State clone() {
                return new StateClone(this);
            }

            @Override
            public int getTimer() {
                return state.getTimer();
            }

            @Override
            public int[] getVram() {
                return state.getVram();
            }

            @Override
            public int[] getOam() {
                return state.getOam();
            }

            @Override
            public int getRegLCDC() {
                return state.getRegLCDC();
            }

            @Override
            public int getRegSTAT() {
                return state.getRegSTAT();
            }

            @Override
            public int getRegSCY() {
                return state.getRegSCY();
            }

            @Override
            public int getRegSCX() {
                return state.getRegSCX();
            }

            @Override
            public int getRegLY() {
                return state.getRegLY();
            }

            @Override
            public int getRegLYC() {
                return state.getRegLYC();
            }

            @Override
            public int getRegWY() {
                return state.getRegWY();
            }

            @Override
            public int getRegWX() {
                return state.getRegWX();
            }

            @Override
            public int getRegBGP() {
                return state.getRegBGP();
            }

            @Override
            public int getRegOBP0() {
                return state.getRegOBP0();
            }

            @Override
            public int getRegOBP1() {
                return state.getRegOBP1();
            }

            @Override
            public int getRegDMA() {
                return state.getRegDMA();
            }

            @Override
            public int getMode3additionalTime() {
                return state.getMode3additionalTime();
            }

            @Override
            public int getLine153cycles() {
                return state.getLine153cycles();
            }

            @Override
            public boolean isFirstFrame() {
                return state.isFirstFrame();
            }

            @Override
            public boolean isLineMainPart() {
                return state.isLineMainPart();
            }

            @Override
            public boolean isLineLastCycle() {
                return state.isLineLastCycle();
            }

            @Override
            public boolean isMode3lastCycles() {
                return state.isMode3lastCycles();
            }

            @Override
            public boolean isHdmaReady() {
                return state.isHdmaReady();
            }

            @Override
            public int getRegBGPI() {
                return regBGPI;
            }

            @Override
            public int getRegOBPI() {
                return regOBPI;
            }

            @Override
            public int getRegOPRI() {
                return regOPRI;
            }

            @Override
            public boolean hasCGBpalettes() {
                return true;
            }

            @Override
            public long getBGP(int i) {
                return bgp[i];
            }

            @Override
            public long getOBP(int i) {
                return obp[i];
            }

            @Override
            public int getRegVBK() {
                return regVBK;
            }

            @Override
            public int getRegHDMA1() {
                return regHDMA1;
            }

            @Override
            public int getRegHDMA2() {
                return regHDMA2;
            }

            @Override
            public int getRegHDMA3() {
                return regHDMA3;
            }

            @Override
            public int getRegHDMA4() {
                return regHDMA4;
            }

            @Override
            public int getRegHDMA5() {
                return regHDMA5;
            }

            @Override
            public int getMode() {
                return mode;
            }

        };
    }

    @Override
    public void setState(State state) {
        super.setState(state);
        regBGPI = state.getRegBGPI();
        regOBPI = state.getRegOBPI();
        regOPRI = state.getRegOPRI();
        // Palettes are restored through setBGP and setOBP so that PALETTE_WRITTEN fires for every
        // colour; a state without CGB palettes leaves the current ones in place.
        if (state.hasCGBpalettes()) {
            for (int i = 0; i < bgp.length; i++) {
                setBGP(i, state.getBGP(i));
            }
            for (int i = 0; i < obp.length; i++) {
                setOBP(i, state.getOBP(i));
            }
        }
        // Masking keeps the bank number at 0 or 1 whatever the saved value.
        regVBK = state.getRegVBK() & 1;
        regHDMA1 = state.getRegHDMA1();
        regHDMA2 = state.getRegHDMA2();
        regHDMA3 = state.getRegHDMA3();
        regHDMA4 = state.getRegHDMA4();
        regHDMA5 = state.getRegHDMA5();
        mode = state.getMode();
        fireOutputAvailable(RENDER_FRAME, 0);
    }

    /**
     * Snapshot of a State's CGB fields taken at construction, on top of the inherited snapshot;
     * palettes stay all zero when the source has no CGB palettes.
     */
    private static class StateClone extends GBLCDController.StateClone {

        private final int regBGPI;

        private final int regOBPI;

        private final int regOPRI;

        private final boolean hasCGBpalettes;

        private final long[] bgp = new long[8];

        private final long[] obp = new long[8];

        private final int regVBK;

        private final int regHDMA1;

        private final int regHDMA2;

        private final int regHDMA3;

        private final int regHDMA4;

        private final int regHDMA5;

        private final int mode;

        public StateClone(State state) {
            super(state);
            regBGPI = state.getRegBGPI();
            regOBPI = state.getRegOBPI();
            regOPRI = state.getRegOPRI();
            hasCGBpalettes = state.hasCGBpalettes();
            if (hasCGBpalettes) {
                for (int i = 0; i < bgp.length; i++) {
                    bgp[i] = state.getBGP(i);
                }
                for (int i = 0; i < obp.length; i++) {
                    obp[i] = state.getOBP(i);
                }
            }
            regVBK = state.getRegVBK();
            regHDMA1 = state.getRegHDMA1();
            regHDMA2 = state.getRegHDMA2();
            regHDMA3 = state.getRegHDMA3();
            regHDMA4 = state.getRegHDMA4();
            regHDMA5 = state.getRegHDMA5();
            mode = state.getMode();
        }

        @Override
        public State clone() {
            return new StateClone(this);
        }

        @Override
        public int getRegBGPI() {
            return regBGPI;
        }

        @Override
        public int getRegOBPI() {
            return regOBPI;
        }

        @Override
        public int getRegOPRI() {
            return regOPRI;
        }

        @Override
        public boolean hasCGBpalettes() {
            return hasCGBpalettes;
        }

        @Override
        public long getBGP(int i) {
            return bgp[i];
        }

        @Override
        public long getOBP(int i) {
            return obp[i];
        }

        @Override
        public int getRegVBK() {
            return regVBK;
        }

        @Override
        public int getRegHDMA1() {
            return regHDMA1;
        }

        @Override
        public int getRegHDMA2() {
            return regHDMA2;
        }

        @Override
        public int getRegHDMA3() {
            return regHDMA3;
        }

        @Override
        public int getRegHDMA4() {
            return regHDMA4;
        }

        @Override
        public int getRegHDMA5() {
            return regHDMA5;
        }

        @Override
        public int getMode() {
            return mode;
        }

    }
}
