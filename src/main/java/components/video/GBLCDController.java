package components.video;

import components.OutputListener;
import components.cpu.LR35902;

import java.util.Arrays;
import java.util.LinkedList;

/**
 * Provides VRAM and OAM memory, registers and logic related to LCD timings and display.
 */
public class GBLCDController
{
    /**
     * Event type codes passed as the first listener argument: SIGNATURE through OAM_BUG tag
     * special conditions, VRAM_WRITE through RENDER_FRAME tag memory and frame events.
     */
    public static final int SIGNATURE = 0x00110000;
    public static final int INACCESSIBLE_VRAM = 0x00110100;
    public static final int INACCESSIBLE_PALETTE = 0x00110101;
    public static final int INACCESSIBLE_OAM = 0x00110102;
    public static final int TURN_OFF_LCD_OUTSIDE_VBLANK = 0x00110103;
    public static final int OAM_BUG = 0x00110104;

    public static final int VRAM_WRITE = 0x00110000;
    public static final int VRAM_READ = 0x00110001;
    public static final int OAM_WRITE = 0x00110002;
    public static final int OAM_READ = 0x00110003;
    public static final int RENDER_FRAME = 0x00110010;

    /**
     * Packing of the value sent with VRAM_WRITE and OAM_WRITE events: the written byte in bits
     * 16-23, bit 15 for a DMA write, bit 14 when the written byte differs from the stored one, and
     * the index in the low 14 bits. Example: a CPU write of 0x3C to VRAM index 0x0010 that held
     * 0x00 sends 0x3C0000 | 0x4000 | 0x0010 = 0x3C4010.
     */
    public static final int DMA_MASK = 0x8000;
    public static final int VRAM_CHANGE_MASK = 0x4000;
    public static final int ADDRESS_MASK = 0x3FFF;
    public static final int DATA_OFFSET = 16;
    public static final int DATA_MASK = 0xFF << 16;

    /** Number of clocks for modes. */
    protected static final int[] CYCLES = {204, 456, 80, 172};

    /**
     * Listeners live in the list for add and remove, and are mirrored into the array that
     * fireOutputAvailable walks. The array is rebuilt on every change rather than edited, so an
     * ongoing iteration keeps the old array.
     */
    private final LinkedList<OutputListener> listenerList = new LinkedList<OutputListener>();
    private OutputListener[] listeners = new OutputListener[0];

    /** 0x8000-0x9FFF memory for presenting tiles and background/window maps. */
    protected int[] vram;
    /** 0xFE00-0xFE9F sprite attribute memory. */
    protected final int[] oam = new int[0xA0];
    /** 0xFF40 LCD Control. */
    private int regLCDC;
    /**
     * 0xFF41 LCD Status.<br>
     * Value is a combination of flags and the current mode.
     */
    private int regSTAT;
    /** 0xFF42 Scroll Y. */
    private int regSCY;
    /** 0xFF43 Scroll X. */
    private int regSCX;
    /** 0xFF44 LCDC Y-Coordinate. */
    private int regLY;
    /** 0xFF45 LY Compare. */
    private int regLYC;
    /** 0xFF46 DMA transfer and start address. */
    private int regDMA;
    /** 0xFF47 Background palette data. */
    private int regBGP;
    /** 0xFF48 Object palette 0 data. */
    private int regOBP0;
    /** 0xFF49 Object palette 1 data.*/
    private int regOBP1;
    /** 0xFF4A Window Y position. */
    private int regWY;
    /** 0xFF4B Window X position - 7. */
    private int regWX;

    /** Number of cycles left until the next state change. */
    protected int timerMode;
    /** Number of additional cycles to process all sprites. */
    private int mode3additionalTime;
    /** Number of cycles within LY=153 line, (including its first 4-cycles [Mode 1] part). */
    protected int line153cycles;
    /** Indicates the first frame after the LCD was turned on. */
    private boolean firstFrame;
    /** Is it the main part of a display line */
    private boolean lineMainPart;
    /** The last (extra) cycle of a display line (together with regLY change) */
    protected boolean lineLastCycle;
    /** Whether the remaining (below 4) cycles of mode 3 are running. */
    private boolean mode3lastCycles;
    /** If last known state of WY == LY. */
    private boolean wySatisfied;

    /** Indicates whether an HDMA transfer can proceed. */
    protected boolean hdmaReady;

    /**
     * Sprites found on the current line.<br>
     * Each entry stores Y << 16 | X << 8 | OAM index.
     */
    private final int[] spriteBuffer = new int[10];
    /** Number of sprites in the current sprite buffer. */
    private int spriteCount;

    /** OAM indices written by DMA during mode 2, per sprite slot. */
    private final int[] dmaWritesDuringMode2 = new int[40];
    /**
     * Range of mode 2 timing slots that received DMA writes. fillSpriteBuffer redirects reads for
     * slots from first to last. first is reset to Integer.MAX_VALUE when mode 0 starts, so no slot
     * matches until DMA writes again during mode 2.
     */
    private int firstDmaWriteDuringMode2;
    private int lastDmaWriteDuringMode2;

    /** Per line, additional mode 3 cycles spent at each dot position. */
    private final int[][] cycleOffsets = new int[154][176];

    /**
     * Total mode 3 length of each line (172 plus that line's extra time), stored when the line
     * enters mode 3 and read by getMode3cycles.
     */
    private final int[] mode3cycles = new int[154];

    /**
     * One entry per 8-pixel group of sprite X + scxLow ((168 >> 3) + 1 = 22 groups). Each holds
     * the largest fine-alignment penalty among that group's sprites, so only one penalty per group
     * is added.
     */
    private final int[] mode3buckets = new int[(168 >> 3) + 1];

    /**
     * Row of cycleOffsets for the line now in mode 3, switched in calcAdditionalMode3time. Its
     * length of 176 also sizes the lcdc, scy, scx and bgp slot arrays.
     */
    private int[] currentCycleOffsets = cycleOffsets[0];

    /** The last known state of LCDC. */
    private final int[] lcdc = new int[currentCycleOffsets.length];


    /** The last known state of SCY. */
    private final int[] scy = new int[currentCycleOffsets.length];

    /**
     * The last known state of SCX per mode 3 slot, refilled like scy.
     */
    private final int[] scx = new int[currentCycleOffsets.length];

    /**
     * Low three bits of SCX used for the line's fine scroll. Set by propagateState when mode 3
     * starts. An SCX write updates it outside mode 3, or in mode 3 only while CYCLES[3] +
     * mode3additionalTime - timerMode is 0. It is added to mode 3 length and to the slot walk.
     */
    private int scxLow;


    /** The last known state of BGP. */
    protected final int[] bgp = new int[currentCycleOffsets.length];

    /**
     * Allocates 0x2000 VRAM bytes, one per int. The field is not final, so subclasses may replace
     * the array.
     */
    public GBLCDController()
    {
        vram = new int[0x2000];
    }

    /**
     * Returns the live array, so writes through it skip the access rules and produce no events.
     */
    public int[] getVRAM()
    {
        return vram;
    }

    public int[] getOAM()
    {
        return oam;
    }

    /**
     * Decodes a spriteBuffer entry (Y << 16 | X << 8 | OAM index). The argument is a buffer
     * position, valid from 0 to getSpriteCount() - 1.
     */
    public int getSpriteBufferX(int index)
    {
        return (spriteBuffer[index] >> 8) & 0xFF;
    }

    public int getSpriteBufferY(int index)
    {
        return (spriteBuffer[index] >> 16) & 0xFF;
    }

    public int getSpriteBufferIndex(int index)
    {
        return spriteBuffer[index] & 0xFF;
    }

    public int getSpriteCount()
    {
        return spriteCount;
    }

    /**
     * The mode reported here is always 0.
     */
    public int getMode()
    {
        return 0;
    }

    /**
     * Compares the tile-data select bit (0x10) in lcdc slots index+7 and index+8. Only when it
     * falls from set to clear between them is bitHigh shifted in above bitLow's lowest bit.
     * Example: slot 7 = 0x10 and slot 8 = 0x00 give (bitHigh << 1) | (bitLow & 1). Callers must
     * keep index+8 below 176.
     */
    public int mixWithTileSelReset(int index, int bitHigh, int bitLow)
    {
        if ((lcdc[index + 8] & 0x10) < (lcdc[index + 7] & 0x10))
            return (bitHigh << 1) | (bitLow & 1);
        return bitLow;
    }

    /**
     * Reads LCDC bit 0 from lcdc slot index+11, not from regLCDC.
     */
    public boolean isBGDisplayEnabled(int index)
    {
        if ((lcdc[index + 11] & 0x01) != 0)
            return true;
        return false;
    }
    /**
     * Exact inverse of isBGDisplayEnabled for the same slot.
     */
    public boolean isBGPriorityOverride(int index)
    {
        if ((lcdc[index + 11] & 0x01) == 0)
            return true;
        return false;
    }
    /** Gets LCDC Bit 1 - OBJ (Sprite) Display Enable. */
    public boolean isOBJDisplayEnabled()
    {
        if ((regLCDC & 0x02) != 0)
            return true;
        return false;
    }
    /** Gets LCDC Bit 2 - OBJ (Sprite) Size (0=8*8, 1=8*16). */
    public int getOBJHeight()
    {
        if ((regLCDC & 0x04) != 0)
            return 16;
        return 8;
    }
    /** Gets LCDC Bit 3 - BG Tile Map Display Select (0=9800-9BFF, 1=9C00-9FFF). */
    public int getBGTileMapDisplayAddress()
    {
        // The result is a VRAM offset: 0x1C00 is 0x9C00 - 0x8000, and 0x1800 is 0x9800 - 0x8000.
        return (regLCDC & 0x08) != 0 ? 0x1C00 : 0x1800;
    }
    /** Gets LCDC Bit 3 - BG Tile Map Display Select (0=9800-9BFF, 1=9C00-9FFF). */
    public int getBGTileMapDisplayAddress(int line)
    {
        // Reads slot line << 3 of the lcdc slot array, not regLCDC. For example, 2 reads slot 16.
        if ((lcdc[line << 3] & 0x08) != 0)
            return 0x1C00;
        return 0x1800;
    }
    /** Gets LCDC Bit 4 - BG & Window Tile Data Select (0=8800-97FF, 1=8000-8FFF). */
    public int getBGandWindowDataAddress()
    {
        // Offsets 0x0000 and 0x0800 correspond to addresses 0x8000 and 0x8800.
        return (regLCDC & 0x10) != 0 ? 0x0000 : 0x0800;
    }
    /** Gets LCDC Bit 4 - BG & Window Tile Data Select (0=8800-97FF, 1=8000-8FFF). */
    public int getBGandWindowDataAddress(int line)
    {
        if ((lcdc[line << 3] & 0x10) != 0)
            return 0x0000;
        return 0x0800;
    }
    /** Gets LCDC Bit 5 - Window Display Enable (0=Off, 1=On). */
    public boolean isWindowDisplayEnabled(int line)
    {
        if ((lcdc[line << 3] & 0x20) != 0)
            return true;
        return false;
    }
    /** Gets LCDC Bit 6 - Window Tile Map Display Select (0=9800-9BFF, 1=9C00-9FFF). */
    public int getWindowTileMapDisplayAddress()
    {
        return (regLCDC & 0x40) != 0 ? 0x1C00 : 0x1800;
    }
    /** Gets LCDC Bit 6 - Window Tile Map Display Select (0=9800-9BFF, 1=9C00-9FFF). */
    public int getWindowTileMapDisplayAddress(int line)
    {
        if ((lcdc[line << 3] & 0x40) != 0)
            return 0x1C00;
        return 0x1800;
    }
    /** Gets LCDC Bit 7 - LCD Display Enable (0=Stop, 1=Operation). */
    public boolean isLCDDisplayEnabled()
    {
        if ((regLCDC & 0x80) != 0)
            return true;
        return false;
    }

    /**
     * Only ever sets the latch, when WY equals the given line and the window bit is on. It is
     * cleared only when the LCD turns on or LY reaches 153.
     */
    public void updateWySatisfied(int line)
    {
        if (regWY == line && (regLCDC & 0x20) != 0)
            wySatisfied = true;
    }

    public boolean isWySatisfied()
    {
        return wySatisfied;
    }

    public boolean isFirstFrame()
    {
        return firstFrame;
    }

    /**
     * Always x-based in this class.
     */
    public boolean isOBJxBasedPriority()
    {
        return true;
    }

    public int getRegLCDC()
    {
        return regLCDC;
    }

    public int getRegSTAT()
    {
        return regSTAT;
    }

    public int getSCY(int line)
    {
        // SCY for a line comes from slot (line << 3) | 5, whereas getSCX reads slot line << 3.
        return scy[(line << 3) | 5];
    }

    public int getRegSCY()
    {
        return regSCY;
    }

    public int getSCX(int line)
    {
        return scx[line << 3];
    }

    public int getSCXlow()
    {
        return scxLow;
    }

    public int getRegSCX()
    {
        return regSCX;
    }

    public int getRegLY()
    {
        return regLY;
    }

    public int getRegLYC()
    {
        return regLYC;
    }

    public int getRegWY()
    {
        return regWY;
    }

    public int getRegWX()
    {
        return regWX;
    }

    public int getRegBGP()
    {
        return regBGP;
    }

    public int getRegBGP(int index)
    {
        // When slots index+10 and index+11 differ, the two palettes are ORed, e.g. 0xE4 | 0x1B =
        // 0xFF. Otherwise slot index+11 is returned.
        if (bgp[index + 11] != bgp[index + 10])
            return bgp[index + 10] | bgp[index + 11];
        return bgp[index + 11];
    }

    public int getRegOBP0()
    {
        return regOBP0;
    }

    public int getRegOBP1()
    {
        return regOBP1;
    }

    public int getRegDMA()
    {
        return regDMA;
    }

    /**
     * Gets internal BGP.
     * Gets DMG BGP value for compatibility purposes. Derrived classes should implement returning CGB value. For DMG it
     * should return same result like {@link #getRegBGP()}.
     * @param index palette index to obtain.
     */
    public long getBGP(int index, int subIndex)
    {
        // subIndex is ignored and index selects a slot through getRegBGP(int).
        return getRegBGP(index);
    }
    /**
     * Gets CGB OBP0 value for compatibility purposes. Derrived classes should implement returning CGB value. For DMG
     * it should return same result like {@link #getRegOBP0()} or {@link #getRegOBP1()}.
     * @param index palette index to obtain.
     */
    public long getOBP(int index)
    {
        // Any index other than 1 selects OBP0.
        if (index == 1)
            return regOBP1;
        else
            return regOBP0;
    }

    /**
     * Sets CGB BGP value for compatibility purposes.
     * Derrived classes should implement setting the CGB palette.
     * @param index palette index.
     * @param value new palette value.
     */
    public void setBGP(@SuppressWarnings("unused") int index, long value) {
        // index is ignored and the value is truncated to int.
        regBGP = (int)value;
    }

    /**
     * Sets GBC OBP0/OBP1 value for compatibility purposes.
     * Derrived classes should implement setting the CGB palette.
     * @param index palette index.
     * @param value new palette value.
     */
    public void setOBP(int index, long value)
    {
        if (index == 1)
            regOBP1 = (int)value;
        else
            regOBP0 = (int)value;
    }

    /**
     * Reads an LCD register given by the low byte of its address.
     * @param address requested LCD register.
     * @param cycles number of CPU cycles not yet updated since the last read/write operation.
     * @return 0xFF.
     */
    public int readPort(int address, int cycles)
    {
        // Catch the mode state machine up to the access time before deciding what the read sees.
        update(cycles);
        if (address == 0x41) // STAT
        {
            if (regLY == 153)
            {
                if (line153cycles > 4 && timerMode <= 4 && !(this instanceof GBCLCDController))
                    fireOutputAvailable(0x41, regSTAT & 0xFFFFFFFC, cycles);
            }
            else if ((regSTAT & 0x03) == 0x03 && mode3lastCycles)
                fireOutputAvailable(0x41, regSTAT & 0xFFFFFFFC, cycles);
        }
        else if (address == 0x44) // LY
        {
            if (regLY == 153)
            {
                if (line153cycles > 0 || !(this instanceof GBCLCDController))
                    fireOutputAvailable(address, 0, cycles);
            }
            else if (lineLastCycle)
                fireOutputAvailable(address, regLY + 1, cycles);
        }
        // Undo the plain subtraction update made, while keeping any transitions it took. Every
        // timed access ends this way.
        timerMode += cycles;
        return 0xFF;
    }

    /**
     * Writes an LCD register given by the low byte of its address (0x40-0x4B). Other values are ignored.
     * @param address requested LCD register.
     * @param value new value of LCD register.
     * @param cycles number of CPU cycles not yet updated since the last read/write operation.
     */
    public void processInput(int address, int value, int cycles)
    {
        update(cycles);
        switch (address)
        {
        // The written value is discarded; the current LY is re-reported instead.
        case 0x44: // LY
            fireOutputAvailable(address, regLY, cycles);
            break;

        case 0x45: // LYC
            // Writing the same LYC value changes nothing, including no coincidence re-evaluation.
            if (regLYC != value)
            {
                if ((lineLastCycle || regLY == 153 && line153cycles == 4) && this instanceof GBCLCDController)
                {
                    regLY = (regLY + 1) % 154;

                    if (regLY == 153)
                        line153cycles = 0;

                    updateCoincidenceFlag();

                    regLY = (regLY + 153) % 154;
                }

                regLYC = value;

                if ((regSTAT & 0x03) > 1
                    || timerMode > 4
                    || lineMainPart && (timerMode > 4 || !(this instanceof GBCLCDController))
                    || regLY == 153 && line153cycles == 0 && timerMode == 4 && !(this instanceof GBCLCDController)
                    )
                    updateCoincidenceFlag();
                if (regLY == 153 && line153cycles == 0)
                {
                    line153cycles += 4;
                    timerMode += 4;
                }
            }
            break;

        case 0x40: // LCDC
            // Only a change of the enable bit restarts timing. Other LCDC bits are simply stored
            // below.
            if (((value ^ regLCDC) & 0x80) != 0) // if the LCD enable bit changed
            {
                // The old enable bit is moved to bit 8 of the event value. Turning off from 0x91
                // to 0x11 sends 0x111; turning on from 0x11 to 0x91 sends 0x091.
                int previousLcdc = (regLCDC & 0x80) << 1;
                regLCDC = value;
                fireOutputAvailable(address, previousLcdc | value, cycles);
                if ((value & 0x80) != 0) // if now it's turned on
                {
                    wySatisfied = false;
                    firstFrame = true;
                    setRegSTAT(regSTAT | 0x02, false, cycles); // Mode 2 and switch to line 0 and first line cycle
                    timerMode = CYCLES[2];
                }
                else // if now it's turned off
                {
                    // Turning off outside mode 1 with nonzero cycles raises
                    // TURN_OFF_LCD_OUTSIDE_VBLANK before the mode is forced to 0.
                    if ((regSTAT & 0x03) != 0x01 && cycles != 0)
                        fireTurnOffLcdOutsideVblank();
                    setRegSTAT(regSTAT & 0xFFFFFFFC, false, cycles); // Mode 0
                    hdmaReady = true;
                    // While the LCD is off, update never lets timerMode drop below CYCLES[2].
                    timerMode = CYCLES[0];
                }
                // LY returns to 0 on either toggle and listeners are told.
                regLY = 0;
                fireOutputAvailable(0x44, 0, cycles);
            }
            regLCDC = value;

            // Latches the window start when the enable bit is written while LY already equals WY.
            if ((value & 0x20) != 0 && regLY == regWY)
                wySatisfied = true;
            // In mode 3 the new value applies from the current slot to the end of the line, so
            // slots already drawn keep the old value.
            if ((regSTAT & 0x03) == 3)
                Arrays.fill(lcdc, calcCurrentMode3slot(), lcdc.length, regLCDC);
            break;

        case 0x42: // SCY
            regSCY = value;
            if ((regSTAT & 0x03) == 3)
                Arrays.fill(scy, calcCurrentMode3slot(), scy.length, regSCY);
            break;

        case 0x43: // SCX
            regSCX = value;
            // Outside mode 3 the fine-scroll bits follow the write immediately. In mode 3 they
            // change only at the moment when no mode 3 time has elapsed by this formula.
            if ((regSTAT & 0x03) != 3 || CYCLES[3] + mode3additionalTime - timerMode == 0)
                scxLow = value & 7;
            if ((regSTAT & 0x03) == 3)
                Arrays.fill(scx, calcCurrentMode3slot(), scx.length, regSCX);
            break;

        case 0x47: // BGP
            regBGP = value;
            if ((regSTAT & 0x03) == 3)
                Arrays.fill(bgp, calcCurrentMode3slot(), bgp.length, regBGP);
            // BGP changes are always reported, besides being placed into the slot array in mode 3.
            fireOutputAvailable(address, value, cycles);
            break;

        case 0x48: // OBP0
            regOBP0 = value;
            fireOutputAvailable(address, value, cycles);
            break;

        case 0x49: // OBP1
            regOBP1 = value;
            fireOutputAvailable(address, value, cycles);
            break;

        case 0x4A: // WY
            regWY = value;
            break;

        case 0x4B: // WX
            regWX = value;
            break;

        case 0x41: // STAT
            //bit 7 not writable
            setRegSTAT(value & 0x78 | regSTAT & 0x3, true, cycles);
            break;

        case 0x46: // DMA
            // Nothing is copied here; processWrite accepts writes flagged as DMA and treats them
            // specially.
            regDMA = value;
            fireOutputAvailable(address, regDMA, cycles);
            break;

        default:
            break;
        }
        timerMode += cycles;
    }

    /**
     * Addresses below 0xA000 are VRAM masked to 13 bits (0x9C05 becomes 0x1C05). Any other address
     * is taken as OAM by its low byte (0xFE10 becomes 0x10).
     */
    public final int readByte(int address, int cycles)
    {
        update(cycles);
        if (address < 0xA000)
        {
            final int value = readVRAM(address & 0x1FFF);
            timerMode += cycles;
            return value;
        }
        final int index = address & 0xFF;
        // Blocking is decided before the event. OAM_READ is sent for indices below 0xA0 even when
        // the read is blocked.
        final boolean inaccessible = isOamReadInaccessible();
        if (index < oam.length)
            fireOutputAvailable(OAM_READ, index);
        if (inaccessible)
        {
            // A blocked OAM read corrupts OAM through the read bug before returning 0xFF.
            handleOamReadBug(index);
            fireInaccessibleOam(index);
            timerMode += cycles;
            return 0xFF;
        }
        timerMode += cycles;
        return readOAM(index);
    }

    private boolean isOamReadInaccessible()
    {
        if (!isFirstLine0() && (regSTAT & 0x03) == 2
        || (regSTAT & 0x03) == 3 && timerMode >= 4
        || (regSTAT & 0x03) == 0 && lineLastCycle)
            return true;
        return false;
    }

    private boolean isVramReadInaccessible()
    {
        if ((regSTAT & 0x03) == 3 && timerMode > 2
        || (regSTAT & 0x03) == 2 && timerMode <= 4 && !isFirstLine0())
            return true;
        return false;
    }

    protected int readOAM(int index)
    {
        // Indices 0xA0-0xFF read as 0.
        if (index >= oam.length)
            return 0;
        return oam[index];
    }

    protected int readVRAM(int index)
    {
        boolean inaccessible = isVramReadInaccessible();
        // The read event is sent even when the value is hidden as 0xFF.
        fireOutputAvailable(VRAM_READ, index);
        if (inaccessible)
        {
            fireInaccessibleVram(index);
            return 0xFF;
        }
        return vram[index];
    }

    private boolean isFirstLine0()
    {
        if (firstFrame && regLY == 0)
            return true;
        return false;
    }

    /** Returns true during mode 2 of line 0 in the first frame after the LCD was turned on. */
    public boolean isOddMode0()
    {
        if (isFirstLine0() && (regSTAT & 0x03) == 0x02)
            return true;
        return false;
    }

    /**
     * Uses the same blocking rules as readByte but without update, events or OAM corruption. It
     * reflects the state as of the last update.
     */
    public int peekByte(int address)
    {
        if (address < 0xA000)
            return peekVRAM(address & 0x1FFF);

        return isOamReadInaccessible() ? 0xFF : readOAM(address & 0xFF);
    }
    protected int peekVRAM(int index)
    {
        return isVramReadInaccessible() ? 0xFF : vram[index];
    }

    /**
     * Applies the write blocking rules without timing, events or bugs. OAM indices at or above
     * 0xA0 are ignored.
     */
    public void pokeByte(int address, int value)
    {
        if (address < 0xA000)
            pokeVRAM(address & 0x1FFF, value);
        else if ((address & 0xFF) < oam.length && !isOamWriteInaccessible())
            oam[address & 0xFF] = value;
    }

    private boolean isVramWriteInaccessible()
    {
        // VRAM writes are blocked for the whole of mode 3, unlike reads.
        if ((regSTAT & 0x03) == 3)
            return true;
        return false;
    }

    private boolean isOamWriteInaccessible()
    {
        if (!isFirstLine0() && (regSTAT & 0x03) == 2 && (timerMode > 4 || this instanceof GBCLCDController)
             || (regSTAT & 0x03) == 3 && timerMode >= 4
             || lineLastCycle && (regSTAT & 0x03) == 0 && this instanceof GBCLCDController)
            return true;
        return false;
    }

    protected void pokeVRAM(int index, int value)
    {
        if (!isVramWriteInaccessible())
            vram[index] = value;
    }

    public final void processWrite(int address, int value, int cycles, boolean dma)
    {
        update(cycles);
        if (address < 0xA000)
        {
            writeVRAM(address & 0x1FFF, value, dma);
        }
        else
        {
            final int index = address & 0xFF;
            // A DMA write during mode 2 is recorded against the timing slot (80 - timerMode) / 2,
            // two cycles per slot. Example: timerMode 60 gives slot 10, which then stores this OAM
            // index.
            if (dma && (regSTAT & 0x03) == 2)
            {
                int candidateTimerSlot = (CYCLES[2] - timerMode) / 2;
                if (candidateTimerSlot < firstDmaWriteDuringMode2)
                    firstDmaWriteDuringMode2 = candidateTimerSlot;
                dmaWritesDuringMode2[candidateTimerSlot] = index;
                lastDmaWriteDuringMode2 = candidateTimerSlot;
            }
            // DMA writes bypass both blocking and the OAM write bug.
            final boolean inaccessible = !dma && isOamWriteInaccessible();
            if (inaccessible)
                handleOamWriteBug(index);

            if (index < oam.length)
            {
                // The event is sent even when the write is then blocked, with the change bit
                // showing whether the byte differs.
                fireOutputAvailable(OAM_WRITE, (value << DATA_OFFSET)
                    | (dma ? DMA_MASK : 0)
                    | (oam[index] != value ? VRAM_CHANGE_MASK | index : index));
                if (!inaccessible)
                    oam[index] = value;
                else
                    fireInaccessibleOam(index);
            }
        }
        timerMode += cycles;
    }

    protected void writeVRAM(int index, int value, boolean dma)
    {
        // Same pattern as the OAM path: DMA ignores the mode 3 block, and the event always
        // precedes the store.
        final boolean inaccessible = !dma && isVramWriteInaccessible();
        fireOutputAvailable(VRAM_WRITE, (value << DATA_OFFSET)
            | (dma ? DMA_MASK : 0)
            | (vram[index] != value ? VRAM_CHANGE_MASK | index : index));
        if (!inaccessible)
            vram[index] = value;
        else
            fireInaccessibleVram(index);
    }

    /** Resets LCD to default values. */
    public void reset()
    {
        // Events are sent for every reset register. Clearing VRAM sends one change event per byte
        // (0x2000 events). OAM, DMA, line153cycles and wySatisfied are left as they were.
        regLCDC = 0;
        fireOutputAvailable(0x40, 0);
        Arrays.fill(vram, 0);
        // notify listeners of the cleared VRAM
        for (int i = 0; i < vram.length; i++)
            fireOutputAvailable(VRAM_WRITE, (vram[i] << DATA_OFFSET)
                | VRAM_CHANGE_MASK | i);
        // Bit 7 set, coincidence set (LY and LYC are both 0), mode 0.
        regSTAT = 0x84;
        timerMode = CYCLES[1];
        mode3additionalTime = 0;
        firstFrame = false;
        lineMainPart = false;
        lineLastCycle = false;
        mode3lastCycles = false;
        regSCY = 0;
        fireOutputAvailable(0x42, 0);
        regSCX = 0;
        fireOutputAvailable(0x43, 0);
        regLY = 0;
        fireOutputAvailable(0x44, 0);
        regLYC = 0;
        fireOutputAvailable(0x45, 0);
        regBGP = 0xFC;
        fireOutputAvailable(0x47, 0xFC);
        regOBP0 = 0xFF;
        fireOutputAvailable(0x48, 0xFF);
        regOBP1 = 0xFF;
        fireOutputAvailable(0x49, 0xFF);
        regWY = 0;
        fireOutputAvailable(0x4A, 0);
        regWX = 0;
        fireOutputAvailable(0x4B, 0);
    }

    /**
     * Updates the LCD Controller state to the actual time.
     * @param cycles number of cycles from the last update or a write/read access.
     */
    public void update(int cycles)
    {
        // With the LCD off the timer counts down but is floored at CYCLES[2], and no transitions
        // run.
        if (!isLCDDisplayEnabled())
        {
            timerMode = Math.max(CYCLES[2], timerMode - cycles);
        }
        else {
        // Each pass handles one expired phase. A negative timerMode is overshoot that carries into
        // the next phase, because each phase adds its length to it.
        timerMode -= cycles;
        while (timerMode <= 0)
        {
            final int mode = (regSTAT & 0x03);
            // In modes 0 and 1 a line ends in three parts: the main part, then 3 cycles, then 1
            // last cycle, then the LY step. Entering mode 0 gives 204 - 4 = 200 main cycles, so
            // 200 + 3 + 1 = 204.
            if (mode <= 1)
            {
                if (lineLastCycle)
                {
                    lineLastCycle = false;
                    timerMode++;
                    continue;
                }
                else if (lineMainPart)
                {
                    // When the main part ends exactly at 0, the coincidence bit is cleared for the
                    // line's tail.
                    if (timerMode == 0)
                        clearCoincidenceFlagOnLineLastCycles();
                    // For lines up to 143, STAT is reported with mode 2 ahead of the next line.
                    // Bit 9 is added except when the overshoot is 2 or more cycles on a line other
                    // than 143.
                    if (regLY <= 143)
                        fireOutputAvailable(0x41,
                            (regLY != 143 && timerMode <= -2 ? 0 : 0x200) |
                                regSTAT | 0x0002, cycles);

                    timerMode += 3;
                    lineMainPart = false;
                    // HDMA stays unavailable for the rest of the line.
                    hdmaReady = false;
                    lineLastCycle = true;
                    continue;
                }
                else if (regLY == 153 && line153cycles <= 4)
                {
                    line153cycles += 4;
                    updateCoincidenceFlag();
                    timerMode += line153cycles == 8 ? CYCLES[mode] - line153cycles : 4;
                    continue;
                }
                // Step to the next line; 153 wraps to 0, which is then set to mode 2.
                regLY = (regLY + 1) % 154;
                if (regLY == 153)
                {
                    // Reaching 153 ends the first frame and releases the window latch.
                    wySatisfied = false;
                    firstFrame = false;

                    fireOutputAvailable(0x44, regLY, cycles);
                    line153cycles = 0;
                    updateCoincidenceFlag();
                    timerMode += 4;
                    continue;
                }
                if (regLY >= 144)
                {
                    setRegSTAT((regSTAT & 0xF8) | 1, false, cycles); // Mode 1 (VBlank)
                    lineMainPart = true;
                    timerMode -= 4;
                }
                else
                    setRegSTAT((regSTAT & 0xF8) | 2, false, cycles); // Mode 2
                fireOutputAvailable(0x44, regLY, cycles);
            }
            else
            {
                if (mode == 3)
                {
                    // Mode 3 runs its multiple-of-4 part first, then the remainder
                    // (mode3additionalTime & 3) as trailing cycles. STAT with mode 0 is reported
                    // early unless the remainder is 3, and HDMA is ready early only for a
                    // remainder of 1.
                    if (!mode3lastCycles && (mode3additionalTime & 3) != 0)
                    {
                        if ((mode3additionalTime & 3) != 3)
                            fireOutputAvailable(0x41, regSTAT & 0xFFFFFFFC, cycles);
                        hdmaReady = (mode3additionalTime & 3) == 1;
                        timerMode += mode3additionalTime & 3;
                        mode3lastCycles = true;
                        continue;
                    }
                    // Mode 0 is shortened by the whole extra time, so the line stays at 456.
                    // Example: extra 14 gives mode 3 = 172 + 14 = 186 and mode 0 = 204 - 14 = 190.
                    timerMode -= mode3additionalTime;
                    mode3lastCycles = false;
                }
                // (mode + 1) & 3 moves 2 to 3 and 3 to 0.
                setRegSTAT((regSTAT & 0xFC) | (mode + 1) & 3, false, cycles); // (2 to 3) or (3 to 0)
                if ((regSTAT & 0x03) == 3)
                {
                    // Order matters: the sprite buffer and scxLow (set by propagateState) and the
                    // window latch must be current before calcAdditionalMode3time reads them.
                    fillSpriteBuffer();
                    propagateState();
                    updateWySatisfied(regLY);
                    mode3additionalTime = calcAdditionalMode3time();
                    mode3cycles[regLY] = CYCLES[3] + mode3additionalTime;
                    // Only the multiple-of-4 part of the extra time is added now; the remainder
                    // runs as mode3lastCycles.
                    timerMode += mode3additionalTime & 0xFFFFFFFC;
                }
                else if ((regSTAT & 0x03) == 0)
                {
                    // Clears the DMA redirect range so the next line's sprite scan reads OAM
                    // directly.
                    firstDmaWriteDuringMode2 = Integer.MAX_VALUE;
                    hdmaReady = true;
                    lineMainPart = true;
                    timerMode -= 4;
                }
            }
            timerMode += CYCLES[regSTAT & 0x03];
        }
        }
    }

    private void fillSpriteBuffer()
    {
        fillSpriteBuffer(regLY);
    }

    /**
     * Collects up to 10 sprites visible on the given display line into the internal sprite buffer.
     * @param line an index of a display line.
     */
    public void fillSpriteBuffer(int line)
    {
        int spriteCounter = 0;
        final int[] oam = this.oam;
        final int objHeight = getOBJHeight();
        for (int id = 0; id < 40; id++)
        {
            // Slots written by DMA during mode 2 read the entry at the recorded OAM byte index / 4
            // instead.
            int modOAMreadIndex = (id >= firstDmaWriteDuringMode2 && id <= lastDmaWriteDuringMode2
                ? dmaWritesDuringMode2[id] / 4 : id);
            int spriteY = oam[modOAMreadIndex << 2];
            // Only slot 0 takes its X from the redirected entry; the other slots read X from their
            // own entry.
            int spriteX = oam[(id == 0 ? modOAMreadIndex : id) << 2 | 1];
            int startAt = line - (spriteY - 16);
            if (startAt >= 0 && startAt < objHeight)
            {
                spriteBuffer[spriteCounter] = (spriteY << 16) | (spriteX << 8) | modOAMreadIndex;
                if (++spriteCounter == spriteBuffer.length)
                    break;
            }
        }
        // spriteCount is always 0 to 10.
        spriteCount = spriteCounter;
    }

    private int calcCurrentMode3slot()
    {
        // Elapsed mode 3 time, CYCLES[3] + mode3additionalTime - timerMode. Every caller checks
        // for mode 3 first, so CYCLES[3] is the entry used.
        int timeToEndOfMode3 = CYCLES[regSTAT & 0x03] + mode3additionalTime - timerMode;
        if (timeToEndOfMode3 <= 0)
            return 0;
        // Walks slots, each costing one cycle plus its penalty, with scxLow added. Example:
        // elapsed 5, scxLow 0, no penalties ends on slot 5. The result is capped at 175.
        int timeBackwards = timeToEndOfMode3 + scxLow;
        int timeIndex = -1;
        while (timeBackwards >= 0 && timeIndex + 1 < currentCycleOffsets.length)
            timeBackwards -= currentCycleOffsets[++timeIndex] + 1;
        return timeIndex;
    }

    private int calcAdditionalMode3time()
    {
        // Rebuilds this line's penalty row from zero. Rows persist for toScreenDot until the same
        // line is reached again.
        currentCycleOffsets = cycleOffsets[regLY];
        Arrays.fill(currentCycleOffsets, 0);
        int addTime = scxLow;
        int xpos;
        int[] mode3cycles = this.mode3buckets;
        Arrays.fill(mode3cycles, 0);
        currentCycleOffsets[0] = scxLow;
        // An active window costs 6 cycles at slot WX, when the latch is set and WX <= 166. The
        // window bit is read from lcdc slot 0.
        if (wySatisfied && isWindowDisplayEnabled(0) && regWX <= 166)
        {
            currentCycleOffsets[regWX] += 6; // window fetch penalty
            xpos = (regWX - 7) & 7;
            addTime += 6;
        }
        else
            xpos = 0;
        if (!isFirstLine0() && (this instanceof GBCLCDController || isOBJDisplayEnabled()))
        {
            boolean containsZeroX = false;
            for (int spriteid = 0; spriteid < spriteCount; spriteid++)
            {
                int oamid = getSpriteBufferIndex(spriteid);
                // X is read from OAM through the buffer's index, not from the X stored in the
                // buffer.
                int spritex = oam[(oamid << 2) | 1];
                if (spritex < 168)
                {
                    if (spritex == 0)
                        containsZeroX = true;
                    // Sprites right of WX are aligned against the window's fine offset (WX - 7) &
                    // 7.
                    int subPixel = spritex > regWX ? -xpos : 0;
                    int timeIndex = (spritex + scxLow) >> 3;
                    // Each 8-pixel group keeps its largest alignment penalty, 5 - ((X + scxLow +
                    // subPixel) & 7). Example: scxLow 0, X = 8 gives group 1, penalty 5, plus 6,
                    // so 11 cycles at slot 8.
                    mode3cycles[timeIndex] = Math.max(mode3cycles[timeIndex], 5 - ((spritex + scxLow + subPixel) & 7));
                    currentCycleOffsets[timeIndex << 3] += 6; // sprite fetch penalty
                    addTime += 6;
                }
            }
            // Any sprite at X = 0 adds min(5, scxLow) once.
            if (containsZeroX)
            {
                int aboveCycles = Math.min(5, scxLow);
                currentCycleOffsets[0] += aboveCycles;
                addTime += aboveCycles;
            }
            for (int i = 0; i < mode3cycles.length; i++)
            {
                addTime += mode3cycles[i];
                currentCycleOffsets[i << 3] += mode3cycles[i];
            }
        }
        return addTime;
    }

    private void setRegSTAT(int value, boolean fromCpu, int cycles)
    {
        // Bit 7 is always set, and bit 2 always comes from isCoincidenceFlag rather than from
        // value. CPU writes are tagged 0x100; on non-GBC an extra event tagged 0x300 carrying 0xF8
        // | coincidence | mode goes first.
        if (fromCpu)
        {
            if (!(this instanceof GBCLCDController))
                fireOutputAvailable(0x41,
                    0x300 | (0xF8 | (isCoincidenceFlag() ? 4 : 0) | value & 3), cycles);
            fireOutputAvailable(0x41, 0x100 | (
                regSTAT = 0x80 |
                    (isCoincidenceFlag() ? value | 4 : value & ~4))
               , cycles);
        }
        else
            fireOutputAvailable(0x41, regSTAT =
                0x80 | (isCoincidenceFlag() ? value | 4 : value & ~4), cycles);
    }

    /**
     * Clears the coincidence flag during the last cycles of a line.
     */
    protected void clearCoincidenceFlagOnLineLastCycles()
    {
        // The event is tagged 0x400 and carries STAT after bit 2 is cleared.
        fireOutputAvailable(0x41, 0x400 | (regSTAT &= ~4));
    }

    protected boolean isCoincidenceFlag()
    {
        // With the LCD off the flag keeps its last value.
        if (!isLCDDisplayEnabled())
        {
            if ((regSTAT & 4) != 0)
                return true;
            return false;
        }

        int transitionalLY = regLY;
        // on line 153 LY matches nothing for a while and then reads as 0
        if (transitionalLY == 153 && line153cycles > 0)
            transitionalLY = line153cycles >= 8 ? 0 : -1;

        if (transitionalLY == regLYC)
            return true;
        return false;
    }

    private void updateCoincidenceFlag()
    {
        // Does nothing while the LCD is off, matching isCoincidenceFlag's frozen value.
        if (isLCDDisplayEnabled())
            fireOutputAvailable(0x41, regSTAT = isCoincidenceFlag() ? regSTAT | 4 : regSTAT & ~4);
    }

    private void propagateState()
    {
        // Called when mode 3 starts. Resets every slot to the current registers so mid-line writes
        // from the previous line do not leak.
        scxLow = regSCX & 7;
        Arrays.fill(scx, regSCX);
        Arrays.fill(scy, regSCY);
        Arrays.fill(bgp, regBGP);
        Arrays.fill(lcdc, regLCDC);
    }

    /** Number of cycles left until the next state change. */
    public int getTimer()
    {
        return timerMode;
    }

    /**
     * Returns 0 for a line that has not entered mode 3 since construction.
     */
    public int getMode3cycles(int line)
    {
        return mode3cycles[line];
    }

    public int toScreenDot(int line, int dot)
    {
        // Maps a dot to a screen X, or 0xFF where there is no pixel. Dots below 12 return 0xFF.
        // Otherwise 4 is subtracted, then each penalty reached; a dot inside a penalty returns
        // 0xFF; finally 8 is subtracted. Example: no penalties, dot 20 gives 16, then 8.
        if (dot < 12)
            return 0xFF;
        dot -= 4;
        int[] currentDebugMode3slots = cycleOffsets[line];
        for (int i = 0; i <= dot && i < currentDebugMode3slots.length; i++)
            if (currentDebugMode3slots[i] > 0)
            {
                dot -= currentDebugMode3slots[i];
                if (i > dot && i - dot <= currentDebugMode3slots[i])
                    return 0xFF;
            }
        dot -= 8;
        return dot;
    }

    public int calcCurrentDot()
    {
        final int mode = regSTAT & 0x03;
        // Returns the dot position within the line, 0-455. In mode 1 timerMode is used directly,
        // or its negation once overdue.
        if (mode == 1)
            return timerMode <= 0 ? -timerMode : CYCLES[1] - timerMode;
        if (mode == 2)
            return CYCLES[2] - calcDotsInModeLeft();
        // Mode 3 ends at 456 - (204 - extra), the point where the shortened mode 0 starts.
        if (mode == 3)
            return 456 - (CYCLES[0] - mode3additionalTime) - calcDotsInModeLeft();
        return 456 - calcDotsInModeLeft();
    }

    public int calcDotsInModeLeft()
    {
        if (regLY == 153 && line153cycles < 8)
            return CYCLES[1] - line153cycles;
        final int mode = regSTAT & 0x03;
        if (mode == 3)
            return mode3lastCycles ? timerMode : timerMode + (mode3additionalTime & 3);
        if (mode == 1)
            return (153 - regLY) * CYCLES[1] + timerMode;
        if (mode == 0)
            return (regLCDC & 0x80) == 0 ? 456 : timerMode + (lineMainPart ? 4 : 1);

        return timerMode;
    }

    public int calcDotsUntilVBlank()
    {
        int dotsLeft = calcDotsInModeLeft();
        int mode = regSTAT & 0x03;
        int dots = dotsLeft;
        if (mode == 2)
            dots += CYCLES[3] + CYCLES[0];
        else if (mode == 3)
            dots += CYCLES[0];
        return regLY >= 144 ? dots + (144 * CYCLES[1]) : dots + (144 - (regLY + 1)) * CYCLES[1];
    }

    /**
     * Returns object responsible for handling OAM bug.
     * @return objects responsible for handling the OAM bug.
     */
    public LR35902.OamBugHandler createOamBugHandler()
    {
        // Each callback catches up with update, finds the row being scanned in mode 2, restores
        // timerMode, and corrupts OAM rows around it.
        return new LR35902.OamBugHandler()
        {
            @Override
            public void handleOamBugIncRead(int cycles)
            {
                update(cycles);
                int currentOamRow = getCurrentOamRow();
                // Rows are 8-byte offsets, so row + 8 is the next entry's row. Only results 32-151
                // are touched, which keeps row - 16 and row + 7 inside the 160 bytes.
                currentOamRow += 8;
                timerMode += cycles;
                if (currentOamRow >= 32 && currentOamRow < 152)
                {
                    oam[currentOamRow - 8] = getOamReadIncreasePattern(oam[currentOamRow - 16], oam[currentOamRow - 8],
                        oam[currentOamRow],  oam[currentOamRow - 4]);
                    oam[currentOamRow - 7] = getOamReadIncreasePattern(oam[currentOamRow - 15], oam[currentOamRow - 7],
                        oam[currentOamRow + 1],  oam[currentOamRow - 3]);
                    // After mixing the first two bytes, the middle row overwrites both the row
                    // before it and the row after it.
                    for (int i= 0; i < 8; i++)
                        oam[currentOamRow - 16 + i] = oam[currentOamRow + i] = oam[currentOamRow - 8 + i];
                    fireOamBugTriggered(currentOamRow);
                }
            }

            @Override
            public void handleOamBugInc(int cycles)
            {
                update(cycles);
                int currentOamRow = getCurrentOamRow();
                timerMode += cycles;
                // Row -1 (outside the mode 2 scan) and row 0 have no previous row and are left
                // alone.
                if (currentOamRow >= 8)
                {
                    oam[currentOamRow] = getOamBugPattern(oam[currentOamRow], oam[currentOamRow - 8], oam[currentOamRow - 4]);
                    oam[currentOamRow + 1] = getOamBugPattern(oam[currentOamRow + 1], oam[currentOamRow - 7], oam[currentOamRow - 3]);
                    for (int i= 2; i < 8; i++)
                        oam[currentOamRow + i] = oam[currentOamRow - 8 + i];
                    fireOamBugTriggered(currentOamRow);
                }
            }
        };
    }

    /**
     * @param oamIndex index into OAM.
     */
    protected void handleOamReadBug(int oamIndex)
    {
        handleOamBug();

        // special exception for reading from oam when it's at the end.
        if (oamIndex < oam.length && getCurrentOamRow() + 8 == 160)
        {
            oam[158] = getOamBugPattern(oam[156], oam[158], oam[oamIndex & 0xF8 | 6]);
            oam[159] = getOamBugPattern(oam[157], oam[159], oam[oamIndex & 0xF8 | 7]);
            for (int i = 0; i < 8; i++)
                oam[oamIndex & 0xF8 | i] = oam[0x98 | i];
            fireOamBugTriggered(152);
        }
    }

    /**
     * @param oamIndex index into OAM.
     */
    protected void handleOamWriteBug(@SuppressWarnings("unused") int oamIndex)
    {
        handleOamBug();
    }

    private void handleOamBug()
    {
        int currentOamRow = getCurrentOamRow();
        currentOamRow += 8;
        // The first two bytes of this row and the previous row both get the read pattern; bytes
        // 2-7 are copied from the previous row.
        if (currentOamRow >= 8 && currentOamRow < 160)
        {
            oam[currentOamRow] = oam[currentOamRow - 8] = getOamReadPattern(oam[currentOamRow], oam[currentOamRow - 8],
                oam[currentOamRow - 4]);
            oam[currentOamRow + 1] = oam[currentOamRow - 7] = getOamReadPattern(oam[currentOamRow + 1],
                oam[currentOamRow - 7], oam[currentOamRow - 3]);
            for (int i= 2; i < 8; i++)
                oam[currentOamRow + i] = oam[currentOamRow - 8 + i];
            fireOamBugTriggered(currentOamRow);
        }
    }

    static int getOamBugPattern(int currentFirstByte, int prevFirstByte, int prevThirdByte)
    {
        // Per bit the result takes currentFirstByte where prevFirstByte and prevThirdByte differ,
        // and prevThirdByte where they agree. Example: 0xF0, 0x0F, 0x00 gives 0x00.
        return ((currentFirstByte ^ prevThirdByte) & (prevFirstByte ^ prevThirdByte)) ^ prevThirdByte;
    }

    static int getOamReadPattern(int currentFirstByte, int prevFirstByte, int prevThirdByte)
    {
        // Per bit: set where prevFirstByte is set, or where both currentFirstByte and
        // prevThirdByte are set.
        return prevFirstByte | (currentFirstByte & prevThirdByte);
    }

    static int getOamReadIncreasePattern(int prevSecondByte, int prevFirstByte, int currentFirstByte, int prevThirdByte)
    {
        // Per bit: set when prevFirstByte and any other input are set, or when all three other
        // inputs are set.
        return (prevFirstByte & (prevSecondByte | currentFirstByte | prevThirdByte))
            | (prevSecondByte & currentFirstByte & prevThirdByte);
    }

    int getCurrentOamRow()
    {
        // Only in mode 2 with at least 4 cycles left; otherwise -1. Example: timerMode 60 gives
        // (20 & ~3) * 2 = 40, the fifth 8-byte row.
        if ((regSTAT & 0x03) == 0x02 && timerMode >= 4)
            return ((CYCLES[2] - timerMode) & 0xFFFFFFFC) * 2;
        return -1;
    }

    private final void fireInaccessibleVram(int index)
    {
        // Indices are reported as CPU addresses: VRAM index | 0x8000, OAM index | 0xFE00 (0x12
        // becomes 0xFE12).
        fireOutputAvailable(INACCESSIBLE_VRAM, 0x8000 | index);
    }

    private final void fireInaccessibleOam(int index)
    {
        fireOutputAvailable(INACCESSIBLE_OAM, 0xFE00 | index);
    }

    private final void fireTurnOffLcdOutsideVblank()
    {
        fireOutputAvailable(TURN_OFF_LCD_OUTSIDE_VBLANK, 0);
    }

    private final void fireOamBugTriggered(int currentOamRow)
    {
        fireOutputAvailable(OAM_BUG, 0xFE00 | currentOamRow);
    }

    protected final void fireOutputAvailable(int type, int value)
    {
        // Events sent without a cycles argument report 0.
        fireOutputAvailable(type, value, 0);
    }

    protected final void fireOutputAvailable(int type, int value, int cycles)
    {
        for (OutputListener listener : listeners)
            listener.outputAvailable(type, value, cycles);
    }

    public final void addOutputListener(OutputListener listener)
    {
        // Duplicates are ignored, and new listeners go first, so they are notified before earlier
        // ones.
        if (!listenerList.contains(listener))
        {
            listenerList.addFirst(listener);
            listeners = listenerList.toArray(new OutputListener[listenerList.size()]);
        }
    }

    public final void removeOutputListener(OutputListener listener)
    {
        // The array is rebuilt only if the listener was present.
        if (listenerList.remove(listener))
            listeners = listenerList.toArray(new OutputListener[listenerList.size()]);
    }

    /**
     * Gets current state of the LCDC.
     * @return Current state of LCDC.
     */
    public State getState()
    {
        // The returned view reads the live fields, so it changes as the controller runs. clone()
        // gives a StateClone copy, and the CGB-only getters throw.
        return new State()
        {
            @Override
            public State clone()
            {
                return new StateClone(this);
            }

            @Override
            public int getTimer()
            {
                return timerMode;
            }

            @Override
            public int[] getVram()
            {
                return vram;
            }

            @Override
            public int[] getOam()
            {
                return oam;
            }

            @Override
            public int getRegLCDC()
            {
                return regLCDC;
            }

            @Override
            public int getRegSTAT()
            {
                return regSTAT;
            }

            @Override
            public int getRegSCY()
            {
                return regSCY;
            }

            @Override
            public int getRegSCX()
            {
                return regSCX;
            }

            @Override
            public int getRegLY()
            {
                return regLY;
            }

            @Override
            public int getRegLYC()
            {
                return regLYC;
            }

            @Override
            public int getRegWY()
            {
                return regWY;
            }

            @Override
            public int getRegWX()
            {
                return regWX;
            }

            @Override
            public int getRegBGP()
            {
                return regBGP;
            }

            @Override
            public int getRegOBP0()
            {
                return regOBP0;
            }

            @Override
            public int getRegOBP1()
            {
                return regOBP1;
            }

            @Override
            public int getRegDMA()
            {
                return regDMA;
            }

            @Override
            public int getMode3additionalTime()
            {
                return mode3additionalTime;
            }

            @Override
            public int getLine153cycles()
            {
                return line153cycles;
            }

            @Override
            public boolean isFirstFrame()
            {
                return firstFrame;
            }

            @Override
            public boolean isLineMainPart()
            {
                return lineMainPart;
            }

            @Override
            public boolean isLineLastCycle()
            {
                return lineLastCycle;
            }

            @Override
            public boolean isMode3lastCycles()
            {
                return mode3lastCycles;
            }

            @Override
            public boolean isHdmaReady()
            {
                return hdmaReady;
            }

            @Override
            public int getRegBGPI()
            {
                throw new UnsupportedOperationException();
            }

            @Override
            public int getRegOBPI()
            {
                throw new UnsupportedOperationException();
            }

            @Override
            public int getRegOPRI()
            {
                throw new UnsupportedOperationException();
            }

            @Override
            public boolean hasCGBpalettes()
            {
                return false;
            }

            @Override
            public long getBGP(int index)
            {
                throw new UnsupportedOperationException();
            }

            @Override
            public long getOBP(int index)
            {
                throw new UnsupportedOperationException();
            }

            @Override
            public int getRegVBK()
            {
                throw new UnsupportedOperationException();
            }

            @Override
            public int getRegHDMA1()
            {
                throw new UnsupportedOperationException();
            }

            @Override
            public int getRegHDMA2()
            {
                throw new UnsupportedOperationException();
            }

            @Override
            public int getRegHDMA3()
            {
                throw new UnsupportedOperationException();
            }

            @Override
            public int getRegHDMA4()
            {
                throw new UnsupportedOperationException();
            }

            @Override
            public int getRegHDMA5()
            {
                throw new UnsupportedOperationException();
            }

            @Override
            public int getMode()
            {
                throw new UnsupportedOperationException();
            }
        };
    }

    /**
     * Restores the LCD controller state.
     * @param state new state to restore.
     */
    public void setState(State state)
    {
        // VRAM is copied up to the shorter length with the rest zeroed. OAM needs at least 160
        // entries in the state. Only lcdc and scy slot arrays are refilled here.
        timerMode = state.getTimer();
        Arrays.fill(vram, 0);
        System.arraycopy(state.getVram(), 0,
            vram, 0, Math.min(state.getVram().length, vram.length));
        if (state.getVram().length < vram.length)
            Arrays.fill(vram, state.getVram().length, vram.length, 0);
        System.arraycopy(state.getOam(), 0, oam, 0, oam.length);
        regLCDC = state.getRegLCDC();
        Arrays.fill(lcdc, regLCDC);
        regSTAT = state.getRegSTAT();
        regSCY = state.getRegSCY();
        Arrays.fill(scy, regSCY);
        regSCX = state.getRegSCX();
        regLY = state.getRegLY();
        regLYC = state.getRegLYC();
        regWY = state.getRegWY();
        regWX = state.getRegWX();
        regBGP = state.getRegBGP();
        regOBP0 = state.getRegOBP0();
        regOBP1 = state.getRegOBP1();
        regDMA = state.getRegDMA();
        mode3additionalTime = state.getMode3additionalTime();
        line153cycles = state.getLine153cycles();
        firstFrame = state.isFirstFrame();
        lineMainPart = state.isLineMainPart();
        lineLastCycle = state.isLineLastCycle();
        mode3lastCycles = state.isMode3lastCycles();

        // Tells listeners to redraw from the restored state.
        fireOutputAvailable(RENDER_FRAME, 0);
    }

    /** Represents current state of the LCDC. */
    public interface State
    {

        public State clone();

        /** Number of cycles left until the next state change. */
        public int getTimer();

        /** 0x8000-0x9FFF memory for presenting tiles and background/window maps. */
        public int[] getVram();
        /** 0xFE00-0xFE9F sprite attribute memory. */
        public int[] getOam();
        /** 0xFF40 LCD Control. */
        public int getRegLCDC();
        /** 0xFF41 LCD Status. */
        public int getRegSTAT();
        /** 0xFF42 Scroll Y. */
        public int getRegSCY();
        /** 0xFF43 Scroll X. */
        public int getRegSCX();
        /** 0xFF44 LCDC Y-Coordinate. */
        public int getRegLY();
        /** 0xFF45 LY Compare. */
        public int getRegLYC();
        /** 0xFF46 DMA transfer and start address. */
        public int getRegDMA();
        /** 0xFF47 Background palette data. */
        public int getRegBGP();
        /** 0xFF48 Object palette 0 data. */
        public int getRegOBP0();
        /** 0xFF49 Object palette 1 data.*/
        public int getRegOBP1();
        /** 0xFF4A Window Y position. */
        public int getRegWY();
        /** 0xFF4B Window X position - 7. */
        public int getRegWX();
        /** 0xFF68 Background palette index. */
        public int getRegBGPI();
        /** 0xFF6A Object palette index. */
        public int getRegOBPI();
        /** 0xFF6C OPRI priority mode. */
        public int getRegOPRI();
        /** Returns true if CGB color palettes are used, false otherwise. */
        public boolean hasCGBpalettes();
        /** Gets the background palette at the given index. */
        public long getBGP(int index);
        /** Gets the object palette at the given index. */
        public long getOBP(int index);

        /** 0xFF4F CGB VRAM Bank. */
        public int getRegVBK();
        /** 0xFF51 New DMA source, High. */
        public int getRegHDMA1();
        /** 0xFF52 New DMA source, Low. */
        public int getRegHDMA2();
        /** 0xFF53 New DMA destination, High. */
        public int getRegHDMA3();
        /** 0xFF54 New DMA destination, Low. */
        public int getRegHDMA4();
        /** 0xFF55 New DMA length/mode/start. */
        public int getRegHDMA5();

        /**
         * Both implementations in this file throw UnsupportedOperationException for this.
         */
        public int getMode();

        /** Indicates whether an HDMA transfer can proceed. */
        public boolean isHdmaReady();

        /** Number of additional cycles to process all sprites. */
        public int getMode3additionalTime();

        /** Number of cycles within LY=153 line, (including its first 4-cycles (Mode 1) part). */
        public int getLine153cycles();

        /** Indicates the first frame after the LCD was turned on. */
        public boolean isFirstFrame();

        /** Is it the main part of a display line */
        public boolean isLineMainPart();

        /** The last (extra) cycle of a display line (together with regLY change) */
        public boolean isLineLastCycle();

        /** Whether the remaining (below 4) cycles of mode 3 are running. */
        public boolean isMode3lastCycles();
    }

    /** Represents current state of the LCDC. */
    protected static class StateClone
        implements State
    {
        private final int timerMode;
        private final int[] vram;
        private final int[] oam = new int[0xA0];
        private final int regLCDC;
        private final int regSTAT;
        private final int regSCY;
        private final int regSCX;
        private final int regLY;
        private final int regLYC;
        private final int regWY;
        private final int regWX;
        private final int regBGP;
        private final int regOBP0;
        private final int regOBP1;
        private final int regDMA;
        private final boolean hdmaReady;
        private final int mode3additionalTime;
        private final int line153cycles;
        private final boolean firstFrame;
        private final boolean lineMainPart;
        private final boolean lineLastCycle;
        private final boolean mode3lastCycles;

        /**
         * Copies the source VRAM (its own length) and the first 160 OAM bytes into new arrays. No
         * CGB-only getter is called, so any source with valid DMG getters can be copied.
         */
        public  StateClone(State state)
        {
            this.timerMode = state.getTimer();
            this.vram = new int[state.getVram().length];
            System.arraycopy(state.getVram(), 0, this.vram, 0, this.vram.length);
            System.arraycopy(state.getOam(), 0, this.oam, 0, this.oam.length);
            this.regLCDC = state.getRegLCDC();
            this.regSTAT = state.getRegSTAT();
            this.regSCY = state.getRegSCY();
            this.regSCX = state.getRegSCX();
            this.regLY = state.getRegLY();
            this.regLYC = state.getRegLYC();
            this.regWY = state.getRegWY();
            this.regWX = state.getRegWX();
            this.regBGP = state.getRegBGP();
            this.regOBP0 = state.getRegOBP0();
            this.regOBP1 = state.getRegOBP1();
            this.regDMA = state.getRegDMA();
            this.hdmaReady = state.isHdmaReady();
            this.mode3additionalTime = state.getMode3additionalTime();
            this.line153cycles = state.getLine153cycles();
            this.firstFrame = state.isFirstFrame();
            this.lineMainPart = state.isLineMainPart();
            this.lineLastCycle = state.isLineLastCycle();
            this.mode3lastCycles = state.isMode3lastCycles();
        }

        @Override
        public State clone()
        {
            // Cloning a clone copies the arrays again rather than sharing them.
            return new StateClone(this);
        }

        @Override
        public int getTimer()
        {
            return timerMode;
        }

        @Override
        public int[] getVram()
        {
            return vram;
        }

        @Override
        public int[] getOam()
        {
            return oam;
        }

        @Override
        public int getRegLCDC()
        {
            return regLCDC;
        }

        @Override
        public int getRegSTAT()
        {
            return regSTAT;
        }

        @Override
        public  int getRegSCY()
        {
            return regSCY;
        }

        @Override
        public int getRegSCX()
        {
            return regSCX;
        }

        @Override
        public int getRegLY()
        {
            return regLY;
        }

        @Override
        public int getRegLYC()
        {
            return regLYC;
        }

        @Override
        public int getRegWY()
        {
            return regWY;
        }

        @Override
        public int getRegWX()
        {
            return regWX;
        }


        @Override
        public int getRegBGP()
        {
            return regBGP;
        }

        @Override
        public int getRegOBP0()
        {
            return regOBP0;
        }

        @Override
        public int getRegOBP1()
        {
            return regOBP1;
        }

        @Override
        public int getRegDMA()
        {
            return regDMA;
        }

        @Override
        public int getMode3additionalTime()
        {
            return mode3additionalTime;
        }

        @Override
        public int getLine153cycles()
        {
            return line153cycles;
        }

        @Override
        public boolean isFirstFrame()
        {
            return firstFrame;
        }

        @Override
        public boolean isLineMainPart()
        {
            return lineMainPart;
        }

        @Override
        public boolean isLineLastCycle()
        {
            return lineLastCycle;
        }

        @Override
        public boolean isMode3lastCycles()
        {
            return mode3lastCycles;
        }

        @Override
        public boolean isHdmaReady()
        {
            return hdmaReady;
        }

        //region CGB-only state.
        @Override
        public int getRegBGPI()
        {
            // This and the other CGB-only getters below, except hasCGBpalettes, throw
            // UnsupportedOperationException; hasCGBpalettes returns false.
            throw new UnsupportedOperationException();
        }

        @Override
        public int getRegOBPI()
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public int getRegOPRI()
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean hasCGBpalettes()
        {
            return false;
        }

        @Override
        public long getBGP(int index)
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public long getOBP(int index)
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public int getRegVBK()
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public int getRegHDMA1()
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public int getRegHDMA2()
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public int getRegHDMA3()
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public int getRegHDMA4()
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public int getRegHDMA5()
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public int getMode()
        {
            throw new UnsupportedOperationException();
        }
        //endregion
    }

}
