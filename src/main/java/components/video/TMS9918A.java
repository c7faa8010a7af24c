/*
 * Emulates a video display processor whose time advances by the cycle counts passed to readByte,
 * processInput and update. Time is kept as a per-line countdown in timer. update renders each
 * finished line, raises the frame interrupt at the end of the visible area, and latches
 * register-derived values for the next line. Port 1 takes a two-byte address or register command,
 * and port 0 reads or writes VRAM or CRAM through a one-byte read-ahead buffer. Address increments
 * and read-aheads are queued as flags and carried out by handleIncreaseAddress at access slots.
 * Every change is reported through fireOutputAvailable as a typed event, and getState/setState
 * capture and restore the whole state.
 */
package components.video;

import components.OutputListener;

import java.util.Arrays;
import java.util.LinkedList;

public class TMS9918A
{
	/** base value of the event types */
	public static final int SIGNATURE              = 0x110000;
	/** event occurs at completion of rendering of a line of the screen */
	public static final int RENDER_LINE            = 0x110000;
	/** event occurs when the mode bits change */
	public static final int SET_MODE               = 0x110001;
	/** new value for color memory written */
	public static final int CRAM_WRITE             = 0x110002;
	/** event occurs at completion of writing a new color */
	public static final int CRAM_WRITTEN           = 0x110003;
	/** VRAM write*/
	public static final int VRAM_WRITE             = 0x110004;
	/** VRAM read */
	public static final int VRAM_READ              = 0x110005;
	/** status register read */
	public static final int STATUS_READ            = 0x110006;
	/** event occurs after completion of line numbered by data ready to prepare for next line */
	public static final int PREPARE_SPRITES        = 0x110007;
	/** Address was written into the VDP */
	public static final int ADDRESS_WRITE          = 0x110010;
	/** register was written into the VDP */
	public static final int REGISTER_WRITE         = 0x110011;
	/** event occurs at the end of a writing value into register*/
	public static final int REGISTER_WRITTEN       = 0x110012;
	/** the address write was cancelled */
	public static final int ADDRESS_WRITE_CANCELLED= 0x110013;
	/** interrupt signal */
	public static final int INTERRUPT              = 0x1100BF;
	/** invalid VDP access may occur */
	public static final int INVALID_VDP_ACCESS 	   = 0x1100FF;

	/** PAL scanlines per frame */
	public static final int SCANLINES_PAL = 313;
	/** NTSC scanlines per frame */
	public static final int SCANLINES_NTSC = 262;

	/** indicate which address was changed --- used for VRAM only */
	public static final int VRAM_CHANGE_MASK = 0x20000;

	/** mask for VRAM address */
	public static final int ADDRESS_MASK = VRAM_CHANGE_MASK - 1;

	/** used to encode address if data was also changed*/
	public static final int DATA_OFFSET = 20;
	/** mask for the data */
	public static final int DATA_MASK = 0xFF << DATA_OFFSET;

	/**
	 * Length of one line in cycles; timer counts down from this value, so CYCLES_PER_LINE - timer
	 * is the number of cycles already elapsed in the current line.
	 */
	public static final int CYCLES_PER_LINE = 228;
	protected static final int PIXELS_PER_LINE = 342;


	/**
	 * Width in cycles of one VRAM access slot; handleIncreaseAddress, requestIncrease and
	 * fireInvalidVDPaccess all divide the elapsed cycles by it.
	 */
	private static final int CYCLES_PER_INCREASE = 26;

	/** mask for the vram address */
	protected final int VRAM_ADDRESS_MASK = (1 << 14) - 1; // 14 bit address

	private final int SCANLINES;

	private static final int LINES_VERTICAL_BLANKING = 3;
	private static final int LINES_TOP_BLANKING = 13;
	protected static final int LINES_BOTTOM_BLANKING = 3;
	/**
	 * 13 + 3 + 3 = 19 lines that belong to neither the active area nor a border.
	 */
	private static final int LINES_BLANKING = LINES_TOP_BLANKING + LINES_BOTTOM_BLANKING + LINES_VERTICAL_BLANKING;

	/**
	 * Register numbers are ANDed with this mask before the bounds check; 8 registers give 7, and
	 * 11 registers give 15.
	 */
	private final int REGS_MASK;


	/** list of registered output listeners */
	private final LinkedList<OutputListener> listenerList = new LinkedList<OutputListener>();

	/**
	 * Array snapshot of listenerList, rebuilt on each add or remove so that firing an event does
	 * not iterate the linked list.
	 */
	private OutputListener[] listeners = new OutputListener[0];


	protected final int[] vram;
	protected final int[] cram;
	protected final int[] regs;

	protected int regStatus;

	private int regCode;
	protected int regAddress;

	/**
	 * Holds the byte last written to port 0 or fetched by the read-ahead; port 0 reads return it.
	 */
	private int buffer;

	/**
	 * True after the first byte of a port 1 pair has arrived; any port 0 access or any read clears
	 * it.
	 */
	protected boolean hiByteNext;

	protected int height, line, counter;

	/**
	 * Per 8-pixel column of the current line, the screen map base in force, so a mid-line write to
	 * register 2 only affects later columns.
	 */
	private final int[] screenMapBaseAddress = new int[32];
	/**
	 * Sprite attribute table base per sub-position of the current line; latchValues swaps it with
	 * prevSpriteAttributeTableAddress at each line end.
	 */
	private int[] spriteAttributeTableAddress = new int[12];
	private int[] prevSpriteAttributeTableAddress = new int[12];

	/** should preform sprite attribute table latching */
	private boolean nextSATprepared;

	/** is the background changed? */
	private boolean backDropColorChanged;
	/** back drop color value latching */
	private int[] backDropColor = new int[288];

	/**
	 * Display-enable state per horizontal position; isDisplayOn(index) reads it with an offset of
	 * 11.
	 */
	private boolean[] displayOn = new boolean[299];
	private boolean displayOnChanged;

	/** horizontal scroll latching */
	private int latchedHScroll;
	/** horizontal scroll value */
	private int hScroll;
	/** vertical scroll value */
	private int vScroll;

	/** raw mode bits */
	private int modeBits;

	/**
	 * Earliest and latest cycle of a sprite collision reported in the current line; Min equal to
	 * CYCLES_PER_LINE means none was reported.
	 */
	private int spriteCollisionCycleMin = CYCLES_PER_LINE;
	private int spriteCollisionCycleMax;
	private int overflowSprite;

	protected boolean lineInterruptPending, lineInterruptDelayed;

	/**
	 * Cycles left in the current line; it only reaches zero or below inside update.
	 */
	protected int timer = CYCLES_PER_LINE;

	/**
	 * Access slot seen by the previous handleIncreaseAddress call; setState sets it to -1 so that
	 * the next slot always counts as new.
	 */
	private int slot;
	// pending address increase and pending VRAM read-ahead
	private boolean shouldIncrease, shouldRead;

	public TMS9918A(final int scanlines)
	{
		this(scanlines, new int[16 * 1024], new int[16], new int[8]);
	}

	protected TMS9918A(int scanlines, int[] vram, int[] cram, int[] regs)
	{
		this.SCANLINES = scanlines;

		this.vram = vram;
		this.cram = cram;
		this.regs = regs;

		// smallest power of two not below the register count
		int power;
		// Example: 8 registers stop the loop at power 8, and 11 registers stop it at power 16.
		for (power = 1; power < regs.length; power <<= 1) {
		}
		REGS_MASK = power - 1;
	}

	public int[] getVRAM() { return vram; }

	public int[] getCRAM() { return cram; }

	/**
	 * Each CRAM entry packs 2 bits per component, blue in bits 4-5, green in 2-3 and red in 0-1,
	 * which is why the maximum intensity is 3.
	 */
	public int getColorBlue(final int index) { return ((cram[index] & 0x30) >> 4); }

	public int getColorGreen(final int index) { return ((cram[index] & 0x0C) >> 2); }

	public int getColorRed(final int index) { return (cram[index] & 0x03); }

	public int getColor(final int index) { return cram[index]; }

	public int getColorMaxIntensity() { return 3; }

	public int getAddress() { return regAddress; }

	public int getRegStatus(final int index) { return regStatus; }

	public int getLine() { return line; }

	public int getCyclesPerFrame() { return getScanlines() * CYCLES_PER_LINE; }

	public int getScanlines() { return SCANLINES; }

	public int getLinesTopBorder() { return getScanlines() - getScreenHeight() - LINES_BLANKING - getLinesBottomBorder(); }

	/**
	 * Half of the lines left outside the screen and blanking, rounded down to a multiple of 4.
	 * NTSC: 262 - 192 - 19 = 51, 51 >> 3 = 6, 6 << 2 = 24, which leaves 27 for the top border; PAL
	 * gives 48 and 54.
	 */
	public int getLinesBottomBorder() { return ((getScanlines() - getScreenHeight() - LINES_BLANKING) >> 3 ) << 2; }

 	public int getModeBits() { return modeBits; }

	public String getModeName(final int mode) {
		switch (mode) {
			case 0: // MODE_0
				return "M0";
			case 1: // MODE_1
				return "M1";
			case 2: // MODE_2
				return "M2";
			case 3: // MODE_1_EXTENDED
				return "M1 extended";
			case 4: // MODE_3
				return "M3";
			case 5: // MODE_5
			case 7: // MODE_7
				return "Invalid mode";
			case 6: // MODE_3_EXTENDED
				return "M3 extended";
			default:
				return "Invalid: " + mode;
		}
	}

	/**
	 * Acts only on visible lines. The sprite number is stored only when bit 0x40 is not yet set,
	 * so the first overflow of a frame wins until a status read clears the bit.
	 */
	public void setSpriteOverflowFlag(final int overflowSprite) {
		if (getLine() < getScreenHeight()) {
			if ((regStatus & 0x40) == 0) {
				this.overflowSprite = overflowSprite;
			}
			regStatus |= 0x40;
		}
	}

	public void setSpriteCollisionX(final int x) {
		int cyc = pixelToCycles(x);
		if (cyc < spriteCollisionCycleMin) spriteCollisionCycleMin = cyc;
		if (cyc > spriteCollisionCycleMax) spriteCollisionCycleMax = cyc;
	}

	/**
	 * Example: pixel 100 gives 23 + 22800 / 342 = 23 + 66 = 89.
	 */
	static final int pixelToCycles(final int pixel)
	{
		return 23 + pixel * CYCLES_PER_LINE / PIXELS_PER_LINE;
	}

	/**
	 * Example: 100 cycles give (34200 - 114) / 228 = 149; 0 cycles give 0, because the integer
	 * division truncates toward zero.
	 */
	static final int cyclesToPixel(final int cycles)
	{
		return (cycles * PIXELS_PER_LINE - 114) / CYCLES_PER_LINE;
	}

	public int getScreenHeight() { return 192; }

	public int getDisplayAdjustHorizontal() { return 0; }

	public int getDisplayAdjustVertical() { return 0; }

	public int getDisplayOffset() { return 0; }

	public boolean hasTransparency() { return true; }

	public boolean isSpritesDisabled() { return false; }

	protected boolean isLineInterruptEnabled() { return false; }

	public boolean isSyncEnabled()
	{
		if((regs[0] & 1) !=0) return true;
		return false;
	}

	public boolean isDisplayOn()
	{
		if((regs[1] & 0x40)!=0) return true;
		return false;
	}

	public boolean isDisplayOn(final int index)
	{
		// The array has 11 entries in front of index 0, and its fills in regWrite start at
		// cyclesToPixel minus 19.
		return displayOn[11 + index];
	}

	protected boolean isFrameInterruptEnabled()
	{
		if((regs[1] & 0x20)!=0) return true;
		return false;
	}

	public boolean isLargeSpritesEnabled()
	{
		if((regs[1] & 2)!=0) return true;
		return false;
	}

	public boolean isDoubledSpritesEnabled()
	{
		if((regs[1] & 1)!=0)
			return true;
		return false;
	}

	public int getScreenMapBaseAddress()
	{
		// Example: register 2 = 0x0E gives 0x0E << 10 = 0x3800.
		return (regs[2] & 0xF) << 10;
	}

	public int getScreenMapBaseAddress(final int index)
	{
		return screenMapBaseAddress[index];
	}

	public int getSpritesDoneY()
	{
		return 208;
	}

	public int getColorTableAddress()
	{
		// In mode 2 only bit 7 of register 3 counts, so the base is 0 or 0x2000. The lower bits
		// return as an address mask: register 3 = 0x9F gives base 0x2000 and mask 0x27FF.
		if(getModeBits() == 2)
	    	return (regs[3] & 0x80) << 6;
	    return regs[3] << 6;
	}

	public int getColorTableMask()
	{
		if(getModeBits() == 2)
			return (regs[3] << 6) | 0x7f;
		return vram.length-1;
	}

	public int getPatternGeneratorTableAddress()
	{
		// With mode bit 2 set, only bit 2 of register 4 selects base 0 or 0x2000, and
		// getPatternGeneratorTableMask supplies the remaining bits as a mask.
		if ((getModeBits() & 2)!=0)
			return (regs[4] & 0x04) << 11;
		return (regs[4] & 0x07) << 11;
	}

	public int getPatternGeneratorTableMask()
	{
		if((getModeBits() & 2) != 0)
			return ((regs[4] & 0x07) << 11) | 0x7ff;
		return vram.length - 1;
	}

	public int getSpriteAttributeTableAddress() { return makeSATaddress(); }

	public int getSpriteAttributeTableAddress(final int index)
	{
		// Indexes past the end are clamped to the last entry instead of throwing.
		return spriteAttributeTableAddress[Math.min(index, spriteAttributeTableAddress.length - 1)];
	}

	public int getPrevSpriteAttributeTableAddress(final int index)
	{
		return prevSpriteAttributeTableAddress[Math.min(index, prevSpriteAttributeTableAddress.length - 1)];
	}

	protected int makeSATaddress() { return (regs[5] & 0x7F) << 7; }

	public int getSpritePatternAddress()
	{
		return (regs[6] & 0x07) << 11;
	}

    public int getBackDropColor(final int index, final int baseColorTableAddress) { return backDropColor[index]; }

    public int getBackDropColor() { return getBackDropColor(0, 0); }

    public int getTextColor(final int x, final int baseColorTableAddress) { return (regs[7] >> 4); }

    public int getTextColor() { return getTextColor(0, 0); }

    public int getHorizontalScroll() { return hScroll; }

    public int getVerticalScroll() { return vScroll; }

	protected int readVRAM(final int address) { return vram[address]; }

	protected void writeVRAM(final int address, final int value) { vram[address] = value; }

	public int readByte(final int port, final int cycles)
	{
		// The cycles place the access inside the line; update renders any lines completed before
		// it.
		update(cycles);

		int result = -1;
		// A read between the two bytes of an address pair discards the first byte.
		if (hiByteNext) {
			fireOutputAvailable(ADDRESS_WRITE_CANCELLED, getAddress());
		}
		hiByteNext = false;

		switch (port) {
			case 0:
				result = buffer; // return the read-ahead buffer

				// A read-ahead still pending means the previous one had no access slot yet; this
				// is reported, and then a new read-ahead is queued for handleIncreaseAddress.
				if (shouldRead) {
					fireInvalidVDPaccess();
				}
				shouldRead = true;

				fireOutputAvailable(VRAM_READ, regAddress);
				break;

			case 1:
				// A collision reported at a cycle not later than the current one sets bit 0x20
				// now. Once the read is past the latest one, the range is cleared so that update
				// does not set the bit again at line end.
				if (CYCLES_PER_LINE - timer > spriteCollisionCycleMin) { // match by X was detected, collision flag is set
					regStatus |= 0x20;
					if (CYCLES_PER_LINE - timer > spriteCollisionCycleMax) {
						spriteCollisionCycleMin = CYCLES_PER_LINE;
						spriteCollisionCycleMax = 0;
					}
				}

				fireOutputAvailable(STATUS_READ, 0);
				// The status byte is combined with the overflow sprite number, and then all status
				// bits and the pending line interrupt are cleared. The -1 INTERRUPT event reports
				// the interrupt line as released.
				result = regStatus | overflowSprite;
				regStatus = 0;
				lineInterruptPending = false;
				fireOutputAvailable(INTERRUPT, -1);
				break;
		}

		// Undoes the subtraction made in update, so the timer keeps only the whole lines that
		// update added.
		timer += cycles;

		return result;
	}

	protected void regWrite(final int register, final int value)
	{
        regWrite(register, value, false);
	}

	protected void regWrite(int register, final int value, final boolean quiet)
	{
        register &= REGS_MASK;

        if (register >= regs.length) return;

        final int changed = regs[register] ^ value;

        if (!quiet) fireOutputAvailable(REGISTER_WRITE, (value << 8) | register);

        regs[register] = value;

        // value ^ changed equals the old register value, so this event carries new value, old
        // value and register number in bytes 2, 1 and 0.
        fireOutputAvailable(REGISTER_WRITTEN, (value << 16) | ((value ^ changed) << 8) | register);
        switch(register) {
            case 0 :
                // Bit 0x10 of register 0 gates the line interrupt, so the interrupt line is
                // re-evaluated against the pending flag.
                if ((changed & 0x10) != 0) {
                    fireOutputAvailable(INTERRUPT, (lineInterruptPending && isLineInterruptEnabled()) ? 1 : -1);
                }
                return;
            case 1 :
                // Bit 0x20 of register 1 gates the frame interrupt, which is asserted only if the
                // VBlank status bit 0x80 is already set.
                if ((changed & 0x20) != 0) {
                    fireOutputAvailable(INTERRUPT, ((regStatus & 0x80) != 0 && isFrameInterruptEnabled()) ? 1 : -1);
                }
                if ((changed & 0x40) != 0) {
                    // Display on/off takes effect from the current beam position. Example: 100
                    // elapsed cycles give 149 - 19 = 130, so entries 130..298 take the new state;
                    // the line end then refills the whole array.
                    final int pixel = cyclesToPixel(CYCLES_PER_LINE - timer) - (LINES_TOP_BLANKING + 6);
                    if (pixel < displayOn.length) Arrays.fill(displayOn, Math.max(0, pixel), displayOn.length, isDisplayOn());
                    displayOnChanged = true;
                }
                return;
            case 2 : // Base Address Of The Screen Map Table
                // Example: 100 elapsed cycles give cyclesToPixel(96) = 143, 143 / 8 = 17 and 17 -
                // 1 = 16, so columns 16..31 use the new base.
                final int pixel = (cyclesToPixel(CYCLES_PER_LINE - timer - 4) / 8) - 1;
                if (pixel < screenMapBaseAddress.length) Arrays.fill(screenMapBaseAddress, Math.max(0, pixel), screenMapBaseAddress.length, getScreenMapBaseAddress());
                return;
            case 5 : // Base Address Of The Sprite Attribute Table
                if (CYCLES_PER_LINE - timer <= 190) { // before sprite check
                    // Example: 10 elapsed cycles give (10 - 4 - 1) << 1 = 10, so entries 10 and 11
                    // take the new base; the result is clamped to 0..12.
                    Arrays.fill(spriteAttributeTableAddress, Math.min(spriteAttributeTableAddress.length, Math.max(0, (CYCLES_PER_LINE - timer - 4 - ((CYCLES_PER_LINE - timer) / 8)) << 1)), spriteAttributeTableAddress.length, makeSATaddress());
                }
                else {
                    // after sprite check, use previous scanline
                    Arrays.fill(prevSpriteAttributeTableAddress, Math.min(prevSpriteAttributeTableAddress.length, Math.max(0, (CYCLES_PER_LINE - timer - 187 - (CYCLES_PER_LINE - timer) / 211 * 3) / 4 - (CYCLES_PER_LINE - timer - 187) / 20 + (CYCLES_PER_LINE - timer - 187) / 40)), prevSpriteAttributeTableAddress.length, makeSATaddress());
                    // Late in the line the previous-line table is filled instead. Example: 200
                    // elapsed cycles give a start index of 13 / 4 = 3. The flag keeps latchValues
                    // from overwriting the swapped table, and update then fills both tables with
                    // the new base.
                    nextSATprepared = true;
                }
                return;
            case 7 : // FG/BG color
                // Backdrop color takes effect from the current pixel minus 20, and the changed
                // flag makes the next latch refill the whole line.
                final int pixel2 = cyclesToPixel(CYCLES_PER_LINE - timer) - (LINES_TOP_BLANKING + 7);
                if (pixel2 < backDropColor.length) Arrays.fill(backDropColor, Math.max(0, pixel2), backDropColor.length, regs[7] & 15);
                backDropColorChanged = true;
                return;
            case 8 : // scrollx
                // When timer is 1 or less, the latch is skipped, and latchValues loads register 8
                // one line later instead.
                if (timer > 1)
                    latchedHScroll = regs[8];

                return;
            default :
                return;
        }
	}

	protected void cramWrite(final int address, final int value)
	{
		// The 0x20 flag in CRAM_WRITTEN tells listeners that the stored value really changed.
		final int changed = cram[address & 0x1f] != value ? 0x20 : 0;
		fireOutputAvailable(CRAM_WRITE, (value << 8) | (address & 0x1f));

		cram[address & 0x1f] = value;

		fireOutputAvailable(CRAM_WRITTEN, changed | (address & 0x1f));
		requestIncrease();
	}

    public void processInput(final int port, final int value, final int cycles)
	{
		update(cycles);

		switch (port) {
			case 0:
				processInputPort0(value);
				break;
			case 1:
				processInputPort1(value);
				break;
			default:
				break;
		}

		timer += cycles;
	}

	private final void processInputPort0(final int buffer)
	{
		this.buffer = buffer;

		// Code 3 from the last address command selects CRAM, and any other code writes VRAM.
		if (regCode == 0x3) {
			cramWrite(regAddress, this.buffer);
		}
		else {
			// Encodes data << 20 | change flag | address. Example: writing 0x5A over a different
			// value at 0x1234 gives 0x5A00000 | 0x20000 | 0x1234.
			fireOutputAvailable(VRAM_WRITE, (this.buffer << DATA_OFFSET) | (vram[getAddress()] != this.buffer ? VRAM_CHANGE_MASK | getAddress() : getAddress()));
			writeVRAM(regAddress, this.buffer);
			requestIncrease();
		}

		// A data write also discards a half-written address pair, without a cancel event.
		hiByteNext = false;
	}

	protected void processInputPort1(final int value)
	{
		if (hiByteNext) { // least significant byte already received
			// The top two bits of the second byte form the command code and the low six bits form
			// the address high byte. Example: 0x0F then 0x87 gives code 2 and address 0x070F.
			regCode = value >> 6;
			regAddress = ((value & 0x3F) << 8) | (regAddress & 0x00FF);

			fireOutputAvailable(ADDRESS_WRITE, regAddress);

			if (shouldRead) {
				fireInvalidVDPaccess();
			}
			shouldRead = false;

			switch(regCode) {
				// Code 0 queues a read-ahead from the new address, for handleIncreaseAddress to
				// perform.
				case 0x0 : // preread
					shouldRead = true;
					break;
				case 0x2 : // write into register
					// For code 2 the first byte is the data and the low bits of the second byte
					// are the register number, so 0x0F then 0x87 writes 0x0F into register 7.
					regWrite(value & 0x7f, regAddress & 0x00ff);
					break;
			}
		}
		else { // least significant byte
			regAddress = (regAddress & 0xFF00) | value;
			fireOutputAvailable(ADDRESS_WRITE, regAddress);

			// A first byte arriving while an increase or read is still queued is reported as an
			// invalid access; the queued operation stays pending.
			if (shouldIncrease || shouldRead) {
				fireInvalidVDPaccess();
			}
		}
		hiByteNext = ! hiByteNext;

		// pending increase that would wrap the low 7 address bits carries into the high byte instead
		if (regCode > 0
				&& shouldIncrease
				&& ((regAddress + 1) & 0x7f) < (regAddress & 0x7f)) {
			// Example: with the low 7 bits at 0x7F, 0x127F becomes 0x137F rather than 0x1280.
			regAddress = (regAddress + 0x100) & VRAM_ADDRESS_MASK;
			shouldIncrease = false;
			fireInvalidVDPaccess();
		}
	}

	public void reset()
	{
		spriteCollisionCycleMin = CYCLES_PER_LINE;

		lineInterruptPending = false;
		lineInterruptDelayed = false;
		hiByteNext = false;

		Arrays.fill(regs, 0);
		backDropColorChanged = true;
		displayOnChanged = true;
		nextSATprepared = false;
		latchedHScroll = 0;
		// -1 matches no real mode, so latchValues always fires SET_MODE after a reset. VRAM, CRAM,
		// line, timer and status are left unchanged.
		modeBits = -1;
		latchValues();
		shouldIncrease = false;
		shouldRead = false;
	}

	public void update(final int cycles)
	{
		// The delayed interrupt needs timer at zero or below. If timer is positive, it is set to 0
		// and the call returns at once, and the interrupt fires on the next call.
		if (lineInterruptDelayed) { // interrupt pending
			// min. 1 cycle after interrupt, the delayed line interrupt is set
			if (timer > 0) {
				timer = 0; // forward enough cycles so update can continue
				return;
			}

			lineInterruptDelayed = false;
			fireOutputAvailable(INTERRUPT, 1);
			timer = CYCLES_PER_LINE;
		}

		// Each pass completes one line: VBlank check, render, line advance, latching, sprite
		// preparation, and then a refill of the timer.
		timer -= cycles;
		while (timer <= 0) {
			// check if its time to generate VBlank
			if (line == height) {
				regStatus |= 0x80;
				if (isFrameInterruptEnabled()) {
					fireOutputAvailable(INTERRUPT, 1);
				}
			}

			renderLine();

			line++;
			// On frame wrap the overflow sprite number is set back to 31, and vertical scroll is
			// latched once per frame, or 0 when there is no register 9.
			if (line >= getScanlines()) {
				// start of a new frame
				overflowSprite = 31;

				line = 0;
				vScroll = regs.length > 9 ? regs[9] : 0;
			}

			latchValues();

			if (line <= height) {
				// A collision reported during the finished line but never read sets bit 0x20 here;
				// the range is then reset for the next line.
				if (spriteCollisionCycleMin < CYCLES_PER_LINE) { // match by X was detected, collision flag is set
					regStatus |= 0x20;
				}

				spriteCollisionCycleMin = CYCLES_PER_LINE;
				spriteCollisionCycleMax = 0;
				fireOutputAvailable(PREPARE_SPRITES, line);
			}
			// After a late SAT write, both tables get the new base in full once latchValues has
			// swapped them.
			if (nextSATprepared) { // check if latched SAT should be processed
				Arrays.fill(spriteAttributeTableAddress, makeSATaddress());
				Arrays.fill(prevSpriteAttributeTableAddress, makeSATaddress());
			}
			nextSATprepared = false;

			// If lineInterruptDelayed became set during this pass, the loop stops with timer at or
			// below zero, so the next update fires the interrupt and restarts the line.
			if (lineInterruptDelayed) {
				break;
			}
			timer += CYCLES_PER_LINE;
		}

		handleIncreaseAddress();
	}

	protected void renderLine() { fireOutputAvailable(RENDER_LINE, line); }

	protected void latchValues()
	{
		// hScroll takes the value latched during the line just finished, and the latch is reloaded
		// from register 8 for the next one.
		hScroll = latchedHScroll;
		latchedHScroll = regs.length > 8 ? regs[8] : 0;

		if (backDropColorChanged) {
			Arrays.fill(backDropColor, regs[7] & 0xf);
			backDropColorChanged = false;
		}

		if (displayOnChanged) {
			Arrays.fill(displayOn, isDisplayOn());
			displayOnChanged = false;
		}

		Arrays.fill(screenMapBaseAddress, getScreenMapBaseAddress());

		// Swaps the two sprite table arrays, so the previous-line table always holds what the line
		// just finished used.
		int[] spriteAttributeTableAddress = this.spriteAttributeTableAddress;
		this.spriteAttributeTableAddress = prevSpriteAttributeTableAddress;
		prevSpriteAttributeTableAddress = spriteAttributeTableAddress;
		if (!nextSATprepared) Arrays.fill(this.spriteAttributeTableAddress, makeSATaddress());

		// Mode changes are reported only when the derived mode bits actually differ.
		final int newModeBits = makeModeBits();
		if (newModeBits != modeBits) {
			modeBits = newModeBits;
			fireOutputAvailable(SET_MODE, newModeBits);
		}
		height = getScreenHeight();
	}

	/**
	 * Bit 1 comes from register 0 bit 1, bit 2 from register 1 bit 3, and bit 0 from register 1
	 * bit 4. Example: register 1 = 0x08 gives mode 4, named M3.
	 */
	protected int makeModeBits() { return (regs[0] & 2) | ((regs[1] & 0x08) >> 1) | ((regs[1] & 0x10) >> 4); }

	/**
	 * Performs a pending VRAM read-ahead and address increase, taking the
	 * VDP access slots of the current line into account.
	 */
	protected void handleIncreaseAddress()
	{
		if (isEmulateVdpConstraints()) {
		    int currentSlot;

		    // timer equals CYCLES_PER_LINE only at the very start of a line, which gets slot 8.
		    // Otherwise, for example, timer 100 gives 127 / 26 = 4, and timer 1 would give 8,
		    // which is folded into 7.
		    if (timer == CYCLES_PER_LINE) {
				currentSlot = 8;
            } else {
				currentSlot = (CYCLES_PER_LINE - 1 - timer) / CYCLES_PER_INCREASE;
				if (currentSlot == 8) {
					currentSlot = 7;
				}
			}

			// the access is only executed when a new slot is reached or outside of active display
			if (currentSlot != slot
					|| (line >= height && line != SCANLINES - 1)
					|| ! isDisplayOn()
					|| timer < 20 || timer > 212
			) {
				// The read-ahead queues an increase, which the block below carries out in the same
				// call.
				if (shouldRead) {
					buffer = readVRAM(regAddress);
					requestIncrease();
					shouldRead = false;
				}

				if (shouldIncrease) {
					regAddress = (regAddress + 1) & VRAM_ADDRESS_MASK;
					shouldIncrease = false;
				}
			}

			slot = currentSlot;
		}
		else {
			if (shouldRead) {
				buffer = readVRAM(regAddress);
				requestIncrease();
				shouldRead = false;
			}

			if (shouldIncrease) {
				regAddress = (regAddress + 1) & VRAM_ADDRESS_MASK;
				shouldIncrease = false;
			}
		}
	}

	protected boolean isEmulateVdpConstraints()
	{
		return true;
	}

	/**
	 * Requests an address increase; a request while another is still pending
	 * is reported as an invalid VDP access.
	 */
	private void requestIncrease()
	{
		// A second request while one is pending is applied immediately only on a slot boundary,
		// for example at 52 elapsed cycles (52 % 26 = 0); otherwise the two collapse into one
		// increase.
		if (shouldIncrease) {
			if (((CYCLES_PER_LINE - timer) % CYCLES_PER_INCREASE) == 0) {
				regAddress = (regAddress + 1) & VRAM_ADDRESS_MASK;
			}

			fireInvalidVDPaccess();
		}

		shouldIncrease = true;
	}

	public int getTimer() {
		return timer;
	}

	/**
	* Writes into the register without firing a REGISTER_WRITE event
    */
	public void setReg(final int register, final int value) {
		regWrite(register, value, true);
	}

	/** Reports an invalid VDP access with the cycle offset inside the access slot. */
	private final void fireInvalidVDPaccess()
	{
		// The event value is the cycle position inside the current 26-cycle slot.
		fireOutputAvailable(INVALID_VDP_ACCESS, ((CYCLES_PER_LINE - timer) % CYCLES_PER_INCREASE));
	}

	/** Notifies all listeners that an output event occurred. */
	protected final void fireOutputAvailable(final int type, final int value)
	{
		// Inside update's loop timer can be zero or negative, so a line is added back to keep the
		// position within the line. Example: timer -10 gives 218, so 10 elapsed cycles map to
		// pixel 14.
		final int time = cyclesToPixel(CYCLES_PER_LINE - (timer <= 0 ? timer + CYCLES_PER_LINE : timer));

		for (OutputListener outputListener : listeners) {
			outputListener.outputAvailable(type, value, time);
		}
	}

	/**
	 * Adds an output listener.
	 * A listener that is already registered is not added again.
	 * Listeners should be added and removed before the computer is started;
	 * results are undefined otherwise.
	 */
	public final void addOutputListener(final OutputListener outputListener)
	{
		if (!listenerList.contains(outputListener)) {
			// addFirst makes the listener added last the first one notified.
			listenerList.addFirst(outputListener);
			listeners = listenerList.toArray(new OutputListener[listenerList.size()]);
		}
	}


	/**
	 * Removes an output listener.
	 * To remove a listener, an identical reference must be passed as for
	 * add().
	 * Removing a listener for which no reference exists is possible and has
	 * no effect.
	 * Listeners should be added and removed before the computer is started;
	 * results are undefined otherwise.
	 */
	public final void removeOutputListener(final OutputListener outputListener)
	{
		if (listenerList.remove(outputListener)) {
			listeners = listenerList.toArray(new OutputListener[listenerList.size()]);
		}
	}

	/**
	 * Snapshot or live view of the processor state, used by getState and setState.
	 */
	public interface State
	{
		State clone();

		int getTimer();

		int getReg(int i);

		int[] getCram();

		int[] getVram();

		boolean isHiByteNext();

		int getLine();

		int getRegAddress();

		int getRegStatus();

		int getRegCode();

		int getBuffer();

		int getCounter();

		boolean isLineInterruptPending();

		int getCramLatch();
	}

	protected static class StateClone implements State
	{
		/**
		 * Holds registers 0..10, and getReg returns 0 for higher numbers. VRAM and CRAM are
		 * copied, so later changes do not affect the snapshot.
		 */
		private final int[] regs = new int[11];
		private final int[] vram;
		private final int[] cram;
		private final int timer;
		private final boolean hiByteNext;
		private final int line;
		private final int regAddress;
		private final int regStatus;
		private final int regCode;
		private final int buffer;
		private final int counter;
		private final boolean lineInterruptPending;

		public StateClone(final State state)
		{
			for (int i = 0; i < regs.length; i++) regs[i] = state.getReg(i);
			vram = new int[state.getVram().length];
			System.arraycopy(state.getVram(), 0, vram, 0, vram.length);
			cram = new int[state.getCram().length];
			System.arraycopy(state.getCram(), 0, cram, 0, cram.length);
			timer = state.getTimer();
			hiByteNext = state.isHiByteNext();
			line = state.getLine();
			regAddress = state.getRegAddress();
			regStatus = state.getRegStatus();
			regCode = state.getRegCode();
			buffer = state.getBuffer();
			counter = state.getCounter();
			lineInterruptPending = state.isLineInterruptPending();
		}

		@Override
		public State clone()
		{
			return new StateClone(this);
		}

		@Override
		public int getTimer()
		{
			return timer;
		}

		@Override
		public int getReg(final int i)
		{
			if (i >= regs.length) return 0;
			return regs[i];
		}

		@Override
		public int[] getCram()
		{
			return cram;
		}

		@Override
		public int[] getVram()
		{
			return vram;
		}

		@Override
		public boolean isHiByteNext()
		{
			return hiByteNext;
		}

		@Override
		public int getLine()
		{
			return line;
		}

		@Override
		public int getRegAddress()
		{
			return regAddress;
		}

		@Override
		public int getRegStatus()
		{
			return regStatus;
		}

		@Override
		public int getRegCode()
		{
			return regCode;
		}

		@Override
		public int getBuffer()
		{
			return buffer;
		}

		@Override
		public int getCounter()
		{
			return counter;
		}

		@Override
		public boolean isLineInterruptPending()
		{
			return lineInterruptPending;
		}

		@Override
		public int getCramLatch()
		{
			// CRAM latch state is not supported by this state type.
			throw new UnsupportedOperationException();
		}
	}

	public State getState()
	{
		// Live view: every getter reads the current field, and the arrays are returned directly;
		// clone() takes a copying snapshot through StateClone.
		return new State() {
			@Override
			public State clone()
			{
				return new StateClone(this);
			}

			@Override
			public int getTimer()
			{
				return timer;
			}

			@Override
			public int getReg(final int i)
			{
				if (i >= regs.length) return 0;
				return regs[i];
			}

			@Override
			public int[] getCram()
			{
				return cram;
			}

			@Override
			public int[] getVram()
			{
				return vram;
			}

			@Override
			public boolean isHiByteNext()
			{
				return hiByteNext;
			}

			@Override
			public int getLine()
			{
				return line;
			}

			@Override
			public int getRegAddress()
			{
				return regAddress;
			}

			@Override
			public int getRegStatus()
			{
				return regStatus;
			}

			@Override
			public int getRegCode()
			{
				return regCode;
			}

			@Override
			public int getBuffer()
			{
				return buffer;
			}

			@Override
			public int getCounter()
			{
				return counter;
			}

			@Override
			public boolean isLineInterruptPending()
			{
				return lineInterruptPending;
			}

			@Override
			public int getCramLatch()
			{
				throw new UnsupportedOperationException();
			}
		};
	}

	public void setState(final State state)
	{
		// Registers are restored first, so latchValues derives the mode, table bases, scroll and
		// colors from the new values.
		for (int i = 0; i < regs.length; i++) {
			regs[i] = state.getReg(i);
		}
		vScroll = regs.length > 9 ? regs[9] : 0;
		backDropColorChanged = true;
		displayOnChanged = true;
		nextSATprepared = false;
		latchValues();
		hScroll = latchedHScroll; // instant latch of horizontal scroll
		System.arraycopy(state.getCram(), 0, cram, 0, cram.length);
		for (int i = 0; i < cram.length; i++) {
			// Every CRAM and VRAM entry is reported as changed, so listeners can rebuild all
			// derived data. Both state arrays must be at least as long as this processor's arrays.
			fireOutputAvailable(CRAM_WRITTEN, 0x20 | i);
		}
		System.arraycopy(state.getVram(), 0, vram, 0, vram.length);
		for (int i = 0; i < vram.length; i++) {
			fireOutputAvailable(VRAM_WRITE, (vram[i] << DATA_OFFSET) | VRAM_CHANGE_MASK | i);
		}
		// Replays a full frame through the line field, with PREPARE_SPRITES before RENDER_LINE;
		// line is then overwritten with the saved value.
		for (line = 0; line < getScanlines(); line++) {
			if (line <= height) {
				fireOutputAvailable(PREPARE_SPRITES, line); // must be before rendering
			}
			fireOutputAvailable(RENDER_LINE, line);
		}
		slot = -1;
		timer = state.getTimer();
		hiByteNext = state.isHiByteNext();
		line = state.getLine();
		// Masked to 14 bits, so a stored out-of-range address cannot index past VRAM.
		regAddress = state.getRegAddress() & VRAM_ADDRESS_MASK;
		regStatus = state.getRegStatus();
		regCode = state.getRegCode();
		buffer = state.getBuffer();
		counter = state.getCounter();
		lineInterruptPending = state.isLineInterruptPending();
	}

}
