/*
 * Emulates an extended video chip on top of the TMS9918A base class. When v9938mode is set, it
 * widens VRAM addressing to 17 bits, handles registers 8 to 46, and adds a 16-entry palette, line
 * interrupts, display adjust and the pixel-addressed modes whose mode bits are 8 or more. Writes
 * arrive in processInput: ports 0 and 1 go to the base class, with the two-byte address latch in
 * processInputPort1, port 2 feeds the palette, and port 3 feeds indirect register writes into
 * regWrite. Writing register 46 runs a drawing command through executeCommand, whose helpers all
 * end in setPixel and getPixel. readByte serves status registers chosen by register 15, and
 * renderLine latches line interrupts and display adjust on each visible line.
 */
package components.video;

public class V9938 extends TMS9918A {
    /**
     * Event code sent through fireOutputAvailable by renderLine, with the raw register 18 value as
     * payload, whenever the horizontal or vertical display adjust changes.
     */
    public static final int DISPLAY_ADJUST_UPDATED = 0x110008;
    /**
     * Holds the first (low) byte of a two-byte control-port write until the second byte arrives in
     * processInputPort1.
     */
    private int addressLatch;
    /**
     * Bits 14 to 16 of the VRAM address (0 to 7), set from register 14 and carried into by
     * handleIncreaseAddress; readVRAM, writeVRAM and getAddress OR it in above the 14-bit base
     * address.
     */
    private int addressUpperBits;
    /**
     * Palette entry (0 to 15) that the next port 2 byte goes to; set by register 16 and advanced
     * after each high byte.
     */
    private int paletteIndex;
    /**
     * Target register (0 to 63) for port 3 writes; set by register 17 and auto-incremented unless
     * bit 7 of register 17 is set.
     */
    private int registerPointer;
    /**
     * Signed display adjust values in the range -8 to 7, decoded from the nibbles of register 18
     * in renderLine.
     */
    private int displayAdjustH;
    private int displayAdjustV;
    /**
     * False while the next palette byte is the low byte of an entry, true while it is the high
     * byte; register 16 resets it to false.
     */
    private boolean paletteHiByteNext;
    /**
     * Selects extended behaviour; when false, most overrides fall back to the base class and ports
     * 2 and 3 fold onto 0 and 1.
     */
    private boolean v9938mode;
    /**
     * Chooses the PAL or NTSC scanline count; set in the constructor and again by bit 1 of
     * register 9.
     */
    private boolean pal;
    /**
     * Set when the current line matches the interrupt line in register 19, even if line interrupts
     * are off; reported in bit 0 of status register 1 and cleared by reading it.
     */
    protected boolean lineInterruptPending;

    public V9938(boolean pal) {
        // Passes the scanline count and three arrays of 0x20000, 16 and 47 entries to the base.
        // The code below masks VRAM addresses with vram.length - 1, so the 0x20000 size (a power
        // of two) matches the 17 address bits from addressUpperBits plus 14 low bits.
        super(pal ? SCANLINES_PAL : SCANLINES_NTSC, new int[0x20000], new int[16], new int[47]);
        this.pal = pal;
    }

    public void setV9938mode(boolean v9938mode) {
        this.v9938mode = v9938mode;
    }

    public boolean isV9938mode() {
        return v9938mode;
    }

    @Override
    protected boolean isEmulateVdpConstraints() {
        // The base class constraint emulation stays on only outside v9938mode.
        return !isV9938mode();
    }

    @Override
    protected int makeModeBits() {
        if (!isV9938mode()) {
            return super.makeModeBits();
        }
        // Moves bits 2 and 3 of register 0 up to bits 3 and 4 of the mode bits, so any extended
        // mode has mode bits of 8 or more; the thresholds 8 and 10 used throughout this class rely
        // on that.
        return (regs[0] & 0x0c) << 1 | super.makeModeBits();
    }

    @Override
    public String getModeName(int modeBits) {
        if (modeBits >= 8) {
            //swap bits 1 and 2 of the mode bits
            int mode = modeBits & ~0x06 | (modeBits & 0x02) << 1 | (modeBits & 0x04) >> 1;
            switch (mode) {
                case 8:
                    return "SCREEN 4";
                case 9:
                    return "M1-80";
                case 12:
                    return "SCREEN 5";
                case 16:
                    return "SCREEN 6";
                case 20:
                    return "SCREEN 7";
                case 28:
                    return "SCREEN 8";
                default:
                    return "Unsupported Mode: " + mode;
            }
        }
        return super.getModeName(modeBits);
    }

    @Override
    protected int makeSATaddress() {
        if (getModeBits() >= 8) {
            // The table address is built from 2 bits of register 11 and 8 bits of register 5,
            // shifted left by 7. In extended modes the low 9 bits are cleared: for example
            // register 11 = 1 and register 5 = 0xff give 0x1ff << 7 = 0xff80, which becomes
            // 0xfe00.
            return ((regs[11] & 0x03) << 8 | regs[5]) << 7 & ~0x1ff;
        }
        return ((regs[11] & 0x03) << 8 | regs[5]) << 7;
    }

    public int getSpriteAttributeIndexMask() {
        if (getModeBits() >= 8) {
            // In extended modes, bits 0 and 1 of register 5 become bits 3 and 4 of the mask, so
            // the mask ranges from 7 to 31. In the other modes -1 keeps every index bit.
            return (regs[5] & 0x03) << 3 | 0x07;
        }
        return -1;
    }

    @Override
    protected int readVRAM(final int address) {
        // The base class gets a 17-bit address: for example addressUpperBits 2 and address 0x0123
        // give 0x8123.
        return super.readVRAM(addressUpperBits << 14 | address);
    }

    @Override
    protected void writeVRAM(final int address, final int value) {
        super.writeVRAM(addressUpperBits << 14 | address, value);
    }

    @Override
    protected void cramWrite(int address, final int value) {
        // Only the low 4 bits select a palette entry, matching the 16-entry palette.
        super.cramWrite(address & 0x0f, value);
    }

    @Override
    public int getAddress() {
        // Reports the full 17-bit address, which handleIncreaseAddress compares before and after
        // an increment to detect a wrap.
        return addressUpperBits << 14 | super.getAddress();
    }

    @Override
    protected void renderLine() {
        // Line interrupt and display adjust are evaluated only for lines inside the active
        // display; border lines go straight to the base renderer.
        if (getLine() < getScreenHeight()) {
            if ((getLine() + getDisplayOffset() & 0xff) == getInterruptLine()) {
                lineInterruptPending = true;
                if (isLineInterruptEnabled()) {
                    //line interrupt
                    fireOutputAvailable(INTERRUPT, 1);
                }
            } else if (!isLineInterruptEnabled()) {
                // When line interrupts are disabled, the pending flag only survives for the
                // matching line itself and is cleared on the next one.
                lineInterruptPending = false;
            }

            final int adjust = regs[18];
            final int newV = getLine() == 0 ? -((adjust >> 4) & 8) | ((adjust >> 4) & 7) : displayAdjustV;
            final int newH = -(adjust & 8) | (adjust & 7);
            final boolean adjustChanged = newV != displayAdjustV || newH != displayAdjustH;
            displayAdjustV = newV;
            displayAdjustH = newH;
            if (adjustChanged) {
                // The listener gets the raw register value, not the decoded numbers.
                fireOutputAvailable(DISPLAY_ADJUST_UPDATED, adjust);
            }
        }
        super.renderLine();
    }

    @Override
    protected boolean isLineInterruptEnabled() {
        // Bit 4 of register 0 enables line interrupts.
        if ((regs[0] & 0x10) != 0) {
            return true;
        }
        return false;
    }

    @Override
    protected void handleIncreaseAddress() {
        // Below mode 8 the address stays within the base class range and never carries into the
        // upper bits.
        if (getModeBits() < 8) {
            super.handleIncreaseAddress();
        } else {
            int currentAddress = getAddress();
            super.handleIncreaseAddress();
            // A smaller combined address means the low part wrapped to zero, so the carry goes
            // into addressUpperBits, which wraps from 7 back to 0. Example: upper bits 1 at 0x7fff
            // rising to 0x4000 become upper bits 2, giving 0x8000.
            if (getAddress() < currentAddress) {
                addressUpperBits = addressUpperBits + 1 & 0x07;
            }
        }
    }

    @Override
    public int getTextColor(int x, int baseColorTableAddress) {
        // Mode bits 0x09 select the 80-column text mode, the only one that uses the blink table.
        if (getModeBits() == 0x09) {
            int line = getLine();
            if (line >= getScreenHeight()) {
                return super.getTextColor(x, baseColorTableAddress);
            }
            if (!isBlinkOn()) {
                return super.getTextColor(x, baseColorTableAddress);
            }
            //blink table: one bit per character
            int blinkAddress = baseColorTableAddress + 10 * (line / 8) + x / 8;
            if ((vram[blinkAddress] & 1 << (x & 0x07 ^ 7)) != 0) {
                // For blinking characters the foreground comes from the high nibble of register
                // 12.
                return getBlinkColor() >> 4;
            }
        }
        return super.getTextColor(x, baseColorTableAddress);
    }

    @Override
    public int getBackDropColor(int x, int baseColorTableAddress) {
        if (getModeBits() == 0x09) {
            // Column 0 and everything past column 79 use the plain backdrop colour passed as
            // column 0.
            if (x == 0) {
                return super.getBackDropColor(0, baseColorTableAddress);
            }
            // x arrives in pixels here and is turned into a character column, because characters
            // in this mode are 6 pixels wide (480 / 6 = 80).
            x = x / 6;
            if (x >= 80) {
                return super.getBackDropColor(0, baseColorTableAddress);
            }
            //hires text mode - 6 pixel wide characters
            if (!isBlinkOn()) {
                return super.getBackDropColor(0, baseColorTableAddress);
            }
            int blinkAddress = baseColorTableAddress + 10 * (getLine() / 8) + x / 8;
            //probably not entirely accurate
            if ((vram[blinkAddress] & 1 << (x & 0x07 ^ 7)) != 0) {
                // For blinking characters the background comes from the low nibble of register 12.
                return getBlinkColor() & 0x0f;
            }
            return super.getBackDropColor(0, baseColorTableAddress);
        }
        return super.getBackDropColor(x, baseColorTableAddress);
    }

    private boolean isBlinkOn() {
        // Blinking is on when the high nibble of register 13 is non-zero.
        if ((getBlinkPeriod() >> 4) > 0) {
            return true;
        }
        return false;
    }

    @Override
    public int getColorTableAddress() {
        if (getModeBits() == 0x08) {
            // In mode 8 the low 3 bits of register 10 become address bits 14 to 16, and the base
            // address has its low 13 bits cleared. In mode 9 only its low 9 bits are cleared, so
            // the blink table can start on a 512-byte boundary.
            return (regs[10] & 0x07) << 14 | super.getColorTableAddress() & ~0x1fff;
        }
        if (getModeBits() == 0x09) {
            return (regs[10] & 0x07) << 14 | super.getColorTableAddress() & ~0x01ff;
        }
        return super.getColorTableAddress();
    }

    @Override
    public int getColorTableMask() {
        if (getModeBits() == 0x08) {
            // The mask keeps the fixed bits 0xffc07f and opens bits 6 and up according to register
            // 3, so a bit cleared in register 3 forces that address bit to 0 when the mask is
            // applied.
            return 0xffc07f | (regs[3] << 6);
        }
        return super.getColorTableMask();
    }

    @Override
    public int getPatternGeneratorTableAddress() {
        if (getModeBits() == 0x08) {
            // Bits 0 to 5 of register 4 select a 2K block. Mode 8 also clears bits 11 and 12,
            // giving an 8K-aligned address, while mode 9 keeps the 2K granularity.
            return (regs[4] & 0x3f) << 11 & ~0x1fff;
        }
        if (getModeBits() == 0x09) {
            return (regs[4] & 0x3f) << 11;
        }
        return super.getPatternGeneratorTableAddress();
    }

    @Override
    public int getPatternGeneratorTableMask() {
        if (getModeBits() == 0x08) {
            // Bits 0 to 2 of register 4 open address bits 11 to 13 in the mask; the other bits in
            // 0xffc7ff stay set.
            return 0xffc7ff | (regs[4] & 0x07) << 11;
        }
        return super.getPatternGeneratorTableMask();
    }

    @Override
    public int getScreenMapBaseAddress() {
        if (getModeBits() >= 10) {
            // From mode bits 10 upward, only bits 5 and 6 of register 2 count, giving one of four
            // 32K pages (for example 0x60 gives 0x18000). Lower modes use 7 bits in 1K steps.
            return (regs[2] & 0x60) << 10;
        }
        return (regs[2] & 0x7f) << 10;
    }

    @Override
    public int getScreenMapBaseAddress(final int y) {
        if (getModeBits() == 0x09) {
            // In the 80-column text mode the per-line base is rounded down to a 4K boundary.
            return super.getScreenMapBaseAddress(y) & ~0x0fff;
        }
        return super.getScreenMapBaseAddress(y);
    }

    @Override
    public int getSpritePatternAddress() {
        // Six bits of register 6 in 2K steps, so the highest value is 0x1f800.
        return (regs[6] & 0x3f) << 11;
    }

    @Override
    public int getScreenHeight() {
        if (isOverscan()) {
            // Bit 7 of register 9 switches to 212 visible lines. This also moves the point where
            // renderLine stops checking line interrupts and where status register 2 reports the
            // bottom border.
            return 212;
        }
        return super.getScreenHeight();
    }

    private boolean isOverscan() {
        if ((regs[9] & 0x80) != 0) {
            return true;
        }
        return false;
    }

    @Override
    public int getLinesBottomBorder() {
        // A negative vertical adjust shrinks the bottom border and a positive one grows it, by up
        // to 8 or 7 lines.
        return super.getLinesBottomBorder() + getDisplayAdjustVertical();
    }

    @Override
    public int getDisplayAdjustHorizontal() {
        return displayAdjustH;
    }

    @Override
    public int getDisplayAdjustVertical() {
        return displayAdjustV;
    }

    @Override
    public int getDisplayOffset() {
        // Register 23 is the vertical scroll offset used in the line interrupt compare.
        return regs[23];
    }

    private int getInterruptLine() {
        return regs[19];
    }

    private int getBlinkColor() {
        return regs[12];
    }

    private int getBlinkPeriod() {
        return regs[13];
    }

    private int getCommandSourceX() {
        // The X coordinates are rebuilt from two registers each time they are read: 8 low bits
        // plus 1 high bit, giving 0 to 511. The Y counterparts are kept in fields that regWrite
        // updates.
        return (regs[33] & 0x01) << 8 | regs[32];
    }

    private int getCommandDestinationX() {
        return (regs[37] & 0x01) << 8 | regs[36];
    }

    private int getCommandNumDotsX() {
        return (regs[41] & 0x01) << 8 | regs[40];
    }

    private int getCommandData() {
        return regs[44];
    }

    private int getCommandArgument() {
        return regs[45];
    }

    private int getCommandFlags() {
        // The low nibble of register 46 holds the logical operation and the transparency bit that
        // setPixel applies; the high nibble, the command, is only read at write time.
        return regs[46] & 0x0f;
    }

    private int getStatusRegisterIndex() {
        return regs[15] & 0x0f;
    }

    private boolean isAutoIncrementRegisterPointer() {
        // Auto-increment is active while bit 7 of register 17 is clear.
        return (regs[17] & 0x80) == 0;
    }

    @Override
    public boolean hasTransparency() {
        // Transparency is on while bit 5 of register 8 is clear; a set bit turns it off.
        return (regs[8] & 0x20) == 0;
    }

    @Override
    public boolean isSpritesDisabled() {
        return (regs[8] & 0x02) != 0;
    }

    @Override
    public int getScanlines() {
        // Follows the current pal flag, so a write to bit 1 of register 9 changes the scanline
        // count after construction.
        return pal ? SCANLINES_PAL : SCANLINES_NTSC;
    }

    @Override
    public void processInput(final int portAddress, final int input, final int finalCycle) {
        int portAddressInner = portAddress;
        if (!v9938mode) {
            // Outside v9938mode only bit 0 of the port counts, so writes to ports 2 and 3 behave
            // like writes to ports 0 and 1.
            portAddressInner = portAddressInner & 0x01;
        }
        if (portAddressInner >= 2) {
            // update is called before the write and timer is advanced after it, as readByte also
            // does around its own work.
            update(finalCycle);
            switch (portAddressInner) {
                case 2:
                    processInputPort2(input);
                    break;
                case 3:
                    // A port 3 write never changes register 17 itself, so the pointer can only be
                    // moved through a direct write to register 17.
                    if (registerPointer != 0x11) {
                        regWrite(registerPointer, input);
                    }
                    if (isAutoIncrementRegisterPointer()) {
                        // The pointer wraps from 63 back to 0; regWrite drops any number of 47 or
                        // more.
                        registerPointer = (registerPointer + 1) & 0x3f;
                    }
                    break;
                default:
                    break;
            }
            timer += finalCycle;
        } else {
            super.processInput(portAddressInner, input, finalCycle);
        }
    }

    @Override
    protected void processInputPort1(int input) {
        if (!v9938mode) {
            super.processInputPort1(input);
        } else {
            // hiByteNext is shared with the base class and with readByte, which clears it and so
            // cancels a half-written address.
            if (!hiByteNext) {
                //first (low) byte
                addressLatch = input;
                hiByteNext = !hiByteNext;
            } else {
                //second byte (high)
                hiByteNext = false;
                //pass both bytes on to the base implementation
                int oldRegAddress = regAddress;
                // Both bytes are replayed into the base implementation in order, so its own
                // two-byte logic produces the result.
                super.processInputPort1(addressLatch);
                super.processInputPort1(input);
                // Bit 7 of the second byte marks a register write. regAddress is restored so that
                // a register write between two data transfers leaves the VRAM address where it
                // was.
                if ((input & 0x80) != 0) {
                    //register write: keep the previous address
                    regAddress = oldRegAddress;
                }
            }
        }
    }

    private void processInputPort2(int input) {
        // Each palette entry is 16 bits built from two bytes: the first byte replaces bits 0 to 7
        // and the second replaces bits 8 to 15. Example: bytes 0x47 then 0x05 for entry 3 give
        // 0x0547, which the colour getters read as red 4, blue 7 and green 5.
        int newValue = paletteHiByteNext ? (input << 8 | (cram[paletteIndex] & 0xff)) : (cram[paletteIndex] & 0xff00 | input);
        boolean changed = cram[paletteIndex] != newValue;
        // The CRAM_WRITE payload puts the byte in bits 8 and up and a byte index (entry * 2, plus
        // 1 for the high byte) in the low bits. The CRAM_WRITTEN payload adds 0x10 to the entry
        // number only when the stored value changed.
        fireOutputAvailable(CRAM_WRITE, input << 8 | (paletteHiByteNext ? (paletteIndex << 1) | 1 : paletteIndex << 1));
        cram[paletteIndex] = newValue;
        fireOutputAvailable(CRAM_WRITTEN, changed ? 0x10 | paletteIndex : paletteIndex);

        paletteHiByteNext = !paletteHiByteNext;
        if (!paletteHiByteNext) {
            // The entry advances only after its high byte, wrapping from 15 to 0.
            paletteIndex = (paletteIndex + 1) & 0x0f;
        }
    }

    private boolean isBusy() {
        //probably not correct in most situations
        if (pixelsToPutX + pixelsToPutY > 0) {
            return true;
        }
        return false;
    }

    private boolean isDataReady() {
        //probably not correct in most situations
        return isBusy();
    }

    private boolean isSearchFound() {
        //probably not implemented right now;
        return !v9938mode;
    }

    @Override
    public int getSpritesDoneY() {
        // At 216 sprite processing ends at once in extended modes.
        if (v9938mode && getModeBits() >= 8) {
            //no spritesprocessing in modes >4
            return 216;
        }
        return super.getSpritesDoneY();
    }

    @Override
    public int readByte(final int portAddress, final int finalCycle) {
        update(finalCycle);
        // The pending line interrupt flag is saved first because the base read of status register
        // 0 may touch it; it is put back afterwards so that only a read of status register 1
        // clears it.
        boolean line = lineInterruptPending;
        // Port 0, or status register index 0, go to the base class without extended handling.
        if (portAddress == 0 || getStatusRegisterIndex() == 0) {
            timer += finalCycle;
            int dataFromP0 = super.readByte(portAddress, finalCycle);
            lineInterruptPending = line;
            return dataFromP0;
        }

        if (hiByteNext) {
            // A status read cancels a two-byte address write that is half done; listeners are told
            // the address that was in use.
            fireOutputAvailable(ADDRESS_WRITE_CANCELLED, getAddress());
        }
        //not sure if this is correct
        hiByteNext = false;

        fireOutputAvailable(STATUS_READ, getStatusRegisterIndex());

        int value = -1;
        switch (getStatusRegisterIndex()) {
            case 1:
                // Reading status register 1 clears the line interrupt. The interrupt output stays
                // asserted only if the frame flag (bit 7 of regStatus) is set and frame interrupts
                // are enabled; otherwise -1 releases it.
                lineInterruptPending = false;
                if ((regStatus & 0x80) != 0 && isFrameInterruptEnabled()) {
                    //need to keep output for frameInterrupt
                } else {
                    fireOutputAvailable(INTERRUPT, -1);
                }
                // Bit 0 reports the line interrupt flag as it was before this read cleared it.
                value = line ? 1 : 0;
                break;
            case 2:
                int flag0x60 = 0;
                //real value between display window
                if (timer >= 20 && timer <= 212) {
                    flag0x60 = 0x20;
                }
                if (getLine() >= getScreenHeight()) {
                    //real value in bottom border area
                    flag0x60 = flag0x60 | 0x40;
                }
                // Example: during a CPU transfer in the display window of a non-bottom line, in
                // v9938mode, the value is 0x80 | 0x20 | 0x0c | 0x01 = 0xad.
                value = (isDataReady() ? 0x80 : 0x00)
                        | flag0x60
                        | (isSearchFound() ? 0x10 : 0x00)
                        //bits 2 and 3 are always set
                        | 0x0c
                        | (isBusy() ? 0x01 : 0x00)
                ;
                break;
            case 7:
                // Status register 7 returns the colour read by the most recent read-pixel command.
                value = commandColorCode;
                break;
            default:
                System.err.println("Reading unsupported VDP status register " + getStatusRegisterIndex());
                break;
        }
        timer += finalCycle;
        // Unknown indexes leave value at -1 and fall back to the base class read.
        if (value >= 0) {
            return value;
        } else {
            return super.readByte(portAddress, finalCycle);
        }
    }

    @Override
    protected void regWrite(final int regNum, final int val, final boolean checkChanged) {
        // In v9938mode 6 bits select the register; otherwise 3 bits limit it to registers 0 to 7.
        // Numbers 47 to 63 are ignored by the length check below.
        final int reg = regNum & (v9938mode ? 0x3f : 0x07);
        if (reg >= regs.length) {
            return;
        }
        // Registers 0 to 7, and every write outside v9938mode, are handled entirely by the base
        // class.
        if (!(v9938mode && reg >= 8)) {
            super.regWrite(reg, val, checkChanged);
            return;
        }

        // diff holds the changed bits; val ^ diff rebuilds the old value for the REGISTER_WRITTEN
        // event. Example: register 14 going from 0x02 to 0x05 sends 0x0e | 0x02 << 8 | 0x05 << 16
        // = 0x05020e.
        final int diff = regs[reg] ^ val;
        if (!checkChanged) {
            // REGISTER_WRITE is only fired when checkChanged is false.
            fireOutputAvailable(REGISTER_WRITE, reg | (val << 8));
        }
        regs[reg] = val;
        fireOutputAvailable(REGISTER_WRITTEN, reg | ((val ^ diff) << 8) | (val << 16));
        switch (reg) {
            case 8:
                // Bits 5, 3 and 1 of register 8 are the ones this class expects; other bits are
                // only logged.
                if ((val & ~(0x20 | 0x08 | 0x02)) != 0) {
                    System.err.println("Unhandled write of value " + Integer.toHexString(val)
                            + " to VDP register " + Integer.toHexString(reg));
                }
                break;
            case 9:
                final boolean newMode = (val & 0x02) != 0;
                boolean modeChanged = this.pal ^ newMode;
                this.pal = newMode;
                // A mode event is sent when the overscan bit (bit 7) toggles or the PAL bit
                // changes, since either one changes the line or scanline count.
                if ((diff & 0x80) != 0 || modeChanged) {
                    fireOutputAvailable(SET_MODE, getModeBits());
                }
                if ((val & ~0x82) != 0) {
                    System.err.println("Unhandled write of value " + Integer.toHexString(val)
                            + " to VDP register " + Integer.toHexString(reg));
                }
                break;
            case 10://3 low order bits -->   A16,A15,A14
                break;
            case 11://2 low order bits -->   A16,A15
                break;
            case 12://blink color txt2 mode
            case 13://blink time txt2 mode
                break;
            case 14://addressHigh
                // Register 14 sets address bits 14 to 16 directly; the carry in
                // handleIncreaseAddress can later move them.
                addressUpperBits = val & 0x07;
                break;
            case 15://status register index
                break;
            case 16://palette index
                paletteIndex = val & 0x0f;
                // Selecting a palette entry always restarts at its low byte.
                paletteHiByteNext = false;
                break;
            case 17://indirect register pointer
                registerPointer = val & 0x3f;
                break;
            case 18://display adjust
            case 19://interrupt line
            case 20:
            case 21:
            case 22:
            case 23://display offset
                break;
            case 24:
                break;
            case 32://      SX7 - SX0
            case 33://      SX8
                commandSourceXset = true;
                break;
            case 34://      SY7 - SY0
                // The Y registers are merged into 10-bit fields (0 to 1023): the low register
                // replaces bits 0 to 7 and the high register supplies bits 8 and 9, so they can be
                // written in either order.
                commandSourceY = commandSourceY & 0x300 | val;
                commandSourceYset = true;
                break;
            case 35://      SY9 - SY8
                commandSourceY = (val & 0x03) << 8 | commandSourceY & 0xff;
                commandSourceYset = true;
                break;
            case 36://      DX7 - DX0
            case 37://      DX8
                commandDestinationXset = true;
                break;
            case 38://      DY7 - DY0
                commandDestinationY = commandDestinationY & 0x300 | val;
                commandDestinationYset = true;
                break;
            case 39://      DY9 - DY8
                commandDestinationY = (val & 0x03) << 8 | commandDestinationY & 0xff;
                commandDestinationYset = true;
                break;
            case 40://      NX7 - NX0
            case 41://      NX8
                commandNumDotsXset = true;
                break;
            case 42://      NY7 - NY0
                commandNumDotsY = commandNumDotsY & 0x300 | val;
                commandNumDotsYset = true;
                break;
            case 43://      NY9 - NY8
                commandNumDotsY = (val & 0x03) << 8 | commandNumDotsY & 0xff;
                commandNumDotsYset = true;
                break;
            case 44://      CLR - COLOR
                // Each CPU write of the colour register feeds the next pixel of a transfer started
                // by command 0x0b or 0x0f; with no transfer pending putNextPixel does nothing.
                putNextPixel();
                break;
            case 45://      ARG - Argument
                break;
            case 46://CMR - command in the upper four bits
                // The low nibble of the same value stays in the register as the logical operation
                // that setPixel reads through getCommandFlags.
                executeCommand(val >> 4);
                break;
            default:
                System.err.println("Unhandled write of value " + Integer.toHexString(val)
                        + " to VDP register " + Integer.toHexString(reg));
        }
    }

    private int pixelsToPutX, pixelsToPutReloadX, pixelsToPutY, putPixelsX, putPixelsIncrementX, putPixelsIncrementY, commandDestinationY;
    private int commandSourceY;
    private int commandNumDotsY;
    private boolean putPixelsHighSpeed;
    private boolean commandSourceXset;
    private boolean commandSourceYset;
    private boolean commandDestinationXset;
    private boolean commandDestinationYset;
    private boolean commandNumDotsXset;
    private boolean commandNumDotsYset;
    private int commandColorCode;

    private void executeCommand(int cmr) {
        switch (cmr) {
            case 0x00://STOP
                System.out.println("Unhandled command STOP");
                break;
            case 0x04://read pixel into the colour code
                // Bit 5 of the argument register selects external VRAM, which every command here
                // rejects.
                if ((getCommandArgument() & 0x20) != 0) {
                    System.err.println("External VRAM not supported");
                    return;
                }
                // Below mode 8 the command does nothing, which also keeps getPixel from throwing.
                if (getModeBits() < 8) {
                    break;
                }
                commandColorCode = getPixel(getCommandSourceX(), commandSourceY, false);
                break;
            case 0x05://set pixel
                putPixel(getCommandDestinationX(), commandDestinationY,
                        getCommandData(),//color in COL
                        (getCommandArgument() & 0x20) != 0);
                break;
            case 0x06://Search Pixel
                System.out.println("Unhandled command Search Pixel");
                break;
            case 0x07://Line
                drawLine(getCommandDestinationX(), commandDestinationY,
                        -((getCommandArgument() & 0x04) >> 2) | 1,//-1 (left) if ARG bit2 set, else 1 (right)
                        -((getCommandArgument() & 0x08) >> 3) | 1,//-1 (up) if ARG bit3 set, else 1 (down)
                        getCommandNumDotsX(), commandNumDotsY,
                        getCommandData(),//color in COL
                        (getCommandArgument() & 0x01) != 0, //long-Y in ARG bit0
                        (getCommandArgument() & 0x20) != 0);
                break;
            case 0x08://fill rectangle
                fillRectangle(getCommandDestinationX(), commandDestinationY,
                        -((getCommandArgument() & 0x04) >> 2) | 1,//-1 (left) if ARG bit2 set, else 1 (right)
                        -((getCommandArgument() & 0x08) >> 3) | 1,//-1 (up) if ARG bit3 set, else 1 (down)
                        getCommandNumDotsX(), commandNumDotsY,
                        getCommandData(),//color in COL
                        (getCommandArgument() & 0x20) != 0, false);
                break;
            case 0x09://copy rectangle
                copyRectangle(getCommandSourceX(), commandSourceY, getCommandDestinationX(), commandDestinationY,
                        -((getCommandArgument() & 0x04) >> 2) | 1,//-1 (left) if ARG bit2 set, else 1 (right)
                        -((getCommandArgument() & 0x08) >> 3) | 1,//-1 (up) if ARG bit3 set, else 1 (down)
                        getCommandNumDotsX(), commandNumDotsY,
                        (getCommandArgument() & 0x10) != 0, (getCommandArgument() & 0x20) != 0, false);//MXS in ARG bit4, MXD in ARG bit5
                break;
            case 0x0a://Logical Get Pixels
                System.out.println("Unhandled command Logical Get Pixels");
                break;
            case 0x0b://put pixels sent by the CPU
                putPixels(getCommandDestinationX(), commandDestinationY,
                        -((getCommandArgument() & 0x04) >> 2) | 1,//-1 (left) if ARG bit2 set, else 1 (right)
                        -((getCommandArgument() & 0x08) >> 3) | 1,//-1 (up) if ARG bit3 set, else 1 (down)
                        getCommandNumDotsX(), commandNumDotsY,
                        (getCommandArgument() & 0x20) != 0,
                        false);
                break;
            case 0x0c://fill rectangle, high speed
                fillRectangle(getCommandDestinationX(), commandDestinationY,
                        -((getCommandArgument() & 0x04) >> 2) | 1,//-1 (left) if ARG bit2 set, else 1 (right)
                        -((getCommandArgument() & 0x08) >> 3) | 1,//-1 (up) if ARG bit3 set, else 1 (down)
                        getCommandNumDotsX(), commandNumDotsY,
                        getCommandData(),//color in COL
                        (getCommandArgument() & 0x20) != 0, true);
                break;
            case 0x0D://copy rectangle, high speed
                copyRectangle(getCommandSourceX(), commandSourceY, getCommandDestinationX(), commandDestinationY,
                        -((getCommandArgument() & 0x04) >> 2) | 1,//-1 (left) if ARG bit2 set, else 1 (right)
                        -((getCommandArgument() & 0x08) >> 3) | 1,//-1 (up) if ARG bit3 set, else 1 (down)
                        getCommandNumDotsX(), commandNumDotsY,
                        (getCommandArgument() & 0x10) != 0, (getCommandArgument() & 0x20) != 0, true);//MXS in ARG bit4, MXD in ARG bit5
                break;
            case 0x0E://copy vertically
                copyVertically(commandSourceY, getCommandDestinationX(), commandDestinationY,
                        -((getCommandArgument() & 0x04) >> 2) | 1,//-1 (left) if ARG bit2 set, else 1 (right)
                        -((getCommandArgument() & 0x08) >> 3) | 1,//-1 (up) if ARG bit3 set, else 1 (down)
                        commandNumDotsY,
                        (getCommandArgument() & 0x20) != 0);
                break;
            case 0x0F://put pixels sent by the CPU, high speed
                putPixels(getCommandDestinationX(), commandDestinationY,
                        -((getCommandArgument() & 0x04) >> 2) | 1,//-1 (left) if ARG bit2 set, else 1 (right)
                        -((getCommandArgument() & 0x08) >> 3) | 1,//-1 (up) if ARG bit3 set, else 1 (down)
                        getCommandNumDotsX(), commandNumDotsY,
                        (getCommandArgument() & 0x20) != 0,
                        true);
                break;
            default:
                System.err.println("Unhandled command " + Integer.toHexString(cmr));
        }

        // After any command except a single pixel set, the coordinate flags are cleared; a line
        // command keeps the count flags.
        if (cmr != 0x05) {
            commandSourceXset = false;
            commandSourceYset = false;
            commandDestinationXset = false;
            commandDestinationYset = false;
            if (cmr != 0x07) {
                commandNumDotsXset = false;
                commandNumDotsYset = false;
            }
        }
    }

    /**
     * Example with numX 4, numY 2, both directions +1, from (0,0) and long-X: the error starts at
     * 2, and the pixels set are (0,0), (1,0), (2,1), (3,1), (4,2). x moves whenever twice the
     * error exceeds -numY, and y moves whenever it is below numX.
     */
    private void drawLine(int x, int y, int directionX, int directionY, final int numX, final int numY, int colorCode, final boolean flagLongY, final boolean flagExternalVram) {
        if (flagExternalVram) {
            System.err.println("External VRAM not supported");
            return;
        }
        //Bresenham line from (x, y) to (maxX, maxY)
        int greaterLine = flagLongY ? numY : numX;
        int smallerLine = flagLongY ? numX : numY;
        int smallerDistance = -smallerLine;//will be negative
        int greaterDistance = greaterLine;
        //calculate final point based on direction;
        int maxX = x + greaterLine * directionX;
        int maxY = y + smallerLine * directionY;
        int distance = greaterLine+smallerDistance;
        for (;;) {
            // Line pixels always go through the per-pixel path, so the logical operation and
            // transparency apply.
            setPixel(x, y, colorCode, false);
            if (x == maxX && y == maxY) {
                break;
            }
            int distance2 = 2 * distance;
            if (distance2 > smallerDistance) {
                distance += smallerDistance;
                x += directionX;
            }
            if (distance2 < greaterDistance) {
                distance += greaterDistance;
                y += directionY;
            }
        }
    }

    private void putPixel(int x, int y, int colorCode, final boolean flagExternalVram) {
        if (flagExternalVram) {
            System.err.println("External VRAM not supported");
        } else {
            setPixel(x, y, colorCode, false);
        }
    }

    /**
     * The parameter names shadow fields: the fifth argument is the X count (NX), the sixth the row
     * count (NY), and the fourth the Y step. This method only sets up the transfer state;
     * putNextPixel draws one pixel now and one more per later write of the colour register.
     */
    private void putPixels(int putPixelsX, int commandDestinationY, final int directionX, final int putPixelsIncrementY, int pixelsToPutReloadX, final int pixelsToPutY, final boolean flagExternalVram, boolean putPixelsHighSpeed) {
        if (flagExternalVram) {
            System.err.println("External VRAM not supported");
            return;
        }
        int modeBits = getModeBits();
        if (modeBits >= 8) {
            int bitsPerPixel;
            int widthPixels;
            switch (modeBits & ~0x06 | (modeBits & 0x02) << 1 | (modeBits & 0x04) >> 1) {
                case 16:
                    bitsPerPixel = 2;
                    widthPixels = 512;
                    break;
                case 20:
                    bitsPerPixel = 4;
                    widthPixels = 512;
                    break;
                case 28:
                    bitsPerPixel = 8;
                    widthPixels = 256;
                    break;
                default:
                    bitsPerPixel = 4;
                    widthPixels = 256;
                    break;
            }
            // An X count of 0 means a full line of the current mode's width.
            if (pixelsToPutReloadX == 0) {
                pixelsToPutReloadX = widthPixels;
            }
            int bytesPerBlock = 8 / bitsPerPixel;
            // In high-speed mode each step covers a whole byte, for example 2 pixels at 4 bits per
            // pixel, and the start and count are rounded down to that block.
            putPixelsIncrementX = (putPixelsHighSpeed ? bytesPerBlock : 1) * directionX;
            this.putPixelsIncrementY = putPixelsIncrementY;

            if (putPixelsHighSpeed) {
                putPixelsX &= ~(bytesPerBlock - 1);
                pixelsToPutReloadX &= ~(bytesPerBlock - 1);
            }

            this.pixelsToPutReloadX = pixelsToPutReloadX;
            //clip the line to the screen width
            if (putPixelsX + pixelsToPutReloadX * directionX > widthPixels) {
                this.pixelsToPutReloadX = widthPixels - putPixelsX;
            } else if (putPixelsX + pixelsToPutReloadX * directionX < 0) {
                this.pixelsToPutReloadX = putPixelsX + 1;
            }
            this.pixelsToPutX = this.pixelsToPutReloadX;

            this.pixelsToPutY = pixelsToPutY;

            this.putPixelsX = putPixelsX;
            this.commandDestinationY = commandDestinationY;
            this.putPixelsHighSpeed = putPixelsHighSpeed;

            // The first pixel uses whatever is in the colour register at command time.
            putNextPixel();
        }
    }

    private void putNextPixel() {
        // Only advances while a transfer is pending; both counters reach zero or below at the end,
        // so extra colour writes then have no effect.
        if (pixelsToPutX + pixelsToPutY > 0) {
            setPixel(putPixelsX, commandDestinationY, getCommandData(), putPixelsHighSpeed);
            putPixelsX = putPixelsX + putPixelsIncrementX;
            // The count drops by the block size in high-speed mode, so it may go below zero on the
            // last step.
            pixelsToPutX -= Math.abs(putPixelsIncrementX);

            if (pixelsToPutX <= 0) {
                if (--pixelsToPutY > 0) {
                    // Each new row restarts at the X from the destination register, not from the
                    // clipped or aligned start used for the first row.
                    putPixelsX = getCommandDestinationX();
                    pixelsToPutX = pixelsToPutReloadX;
                    commandDestinationY += (putPixelsIncrementY);

                    if (commandDestinationY < 0 || commandDestinationY >= 1024) {
                        // end early at the edge of VRAM
                        pixelsToPutX = 0;
                        // The rows still left are stored back into the NY field, and both counters
                        // are zeroed to end the transfer.
                        this.commandNumDotsY = pixelsToPutY;
                        pixelsToPutY = 0;
                    }
                }
            }
        }
    }

    private void copyVertically(int sourceY, int destinationX, int destinationY, int directionX, int directionY, int number, boolean externalVram) {
        int modeBits = getModeBits();
        if (modeBits >= 8) {
            int widthPixels;
            switch (modeBits & ~0x06 | (modeBits & 0x02) << 1 | (modeBits & 0x04) >> 1) {
                case 16:
                    widthPixels = 512;
                    break;
                case 20:
                    widthPixels = 512;
                    break;
                case 28:
                    widthPixels = 256;
                    break;
                default:
                    widthPixels = 256;
                    break;
            }

            //copies from the destination column to the screen edge
            int sourceX = destinationX;
            boolean highSpeed = true;
            copyRectangle(sourceX, sourceY, destinationX, destinationY, directionX, directionY, directionX > 0 ? widthPixels - destinationX : destinationX, number, externalVram, externalVram, highSpeed);
        }
    }

    private void copyRectangle(int sourceX, int sourceY, int destinationX, int destinationY, int directionX, int directionY, int numberX, int numberY, boolean externalSource, boolean externalDestination, boolean highSpeed) {
        if (externalSource || externalDestination) {
            System.err.println("External VRAM not supported");
            return;
        }

        int modeBits = getModeBits();
        if (modeBits >= 8) {
            int bitsPerPixel;
            int widthPixels;
            switch (modeBits & ~0x06 | (modeBits & 0x02) << 1 | (modeBits & 0x04) >> 1) {
                case 16:
                    bitsPerPixel = 2;
                    widthPixels = 512;
                    break;
                case 20:
                    bitsPerPixel = 4;
                    widthPixels = 512;
                    break;
                case 28:
                    bitsPerPixel = 8;
                    widthPixels = 256;
                    break;
                default:
                    bitsPerPixel = 4;
                    widthPixels = 256;
                    break;
            }

            // An X count of 0 copies the full width; a Y count of 0 copies no rows, unlike
            // fillRectangle.
            int maxPixelsX = numberX == 0 ? widthPixels : numberX;
            int blockSize = highSpeed ? 8 / bitsPerPixel : 1;
            //highspeed works on full bytes
            if (highSpeed) {
                sourceX &= ~(blockSize - 1);
                destinationX &= ~(blockSize - 1);
                maxPixelsX &= ~(blockSize - 1);
            }

            for (int y = 0; y < numberY; y++) {
                int  inlineSourceY = sourceY +  (directionY * y);
                int  inlineDestinationY = destinationY + (directionY * y);

                for (int x = 0; x < maxPixelsX; x += blockSize) {
                    int inlineSourceX = sourceX + (directionX * x);
                    int inlineDestinationX = destinationX + (directionX * x);
                    // Each block is read and written before the next one, so when the areas
                    // overlap the direction bits decide whether the source is read before it is
                    // overwritten.
                    int colorValue = getPixel(inlineSourceX, inlineSourceY, highSpeed);
                    setPixel(inlineDestinationX, inlineDestinationY, colorValue, highSpeed);
                }
            }
        }
    }

    private void fillRectangle(int x, int y, int directionX, int directionY, int numberX, int numberY, int colorCode, boolean externalVram, boolean highSpeed) {
        if (externalVram) {
            System.err.println("External VRAM not supported");
            return;
        }

        int modeBits = getModeBits();
        if (modeBits >= 8) {
            int bitsPerPixel;
            int widthPixels;
            switch (modeBits & ~0x06 | (modeBits & 0x02) << 1 | (modeBits & 0x04) >> 1) {
                case 16:
                    bitsPerPixel = 2;
                    widthPixels = 512;
                    break;
                case 20:
                    bitsPerPixel = 4;
                    widthPixels = 512;
                    break;
                case 28:
                    bitsPerPixel = 8;
                    widthPixels = 256;
                    break;
                default:
                    bitsPerPixel = 4;
                    widthPixels = 256;
                    break;
            }

            // A count of 0 on either axis means the full width or the current screen height.
            int maxPixelsX = numberX == 0 ? widthPixels : numberX;
            int maxPixelsY = numberY == 0 ? getScreenHeight() : numberY;
            int blockSize = highSpeed ? 8 / bitsPerPixel : 1;
            if (highSpeed) {
                x &= ~(blockSize - 1);
                maxPixelsX &= ~(blockSize - 1);
            }

            for (int i = 0; i < maxPixelsY; i++) {
                int  inlineDestinationY = y +  (directionY * i);

                for (int j = 0; j < maxPixelsX; j += blockSize) {
                    int  inlineDestinationX = x + (directionX * j);
                    setPixel(inlineDestinationX, inlineDestinationY, colorCode, highSpeed);
                }
            }
        }
    }

    /**
     * Mode bits below 8 make this a no-op. Columns outside the screen width are dropped, while
     * rows are not checked and the address wraps within VRAM instead.
     */
    private void setPixel(final int x, final int y, final int colorCode, boolean highSpeed) {
        final int modeBits = getModeBits();
        if (modeBits < 8) {
            return;
        }
        int screenWidth;
        int bitsPerPixel;

        switch (modeBits & ~0x06 | (modeBits & 0x02) << 1 | (modeBits & 0x04) >> 1) {
            case 16:
                screenWidth = 512;
                bitsPerPixel = 2;
                break;
            case 20:
                screenWidth = 512;
                bitsPerPixel = 4;
                break;
            case 28:
                screenWidth = 256;
                bitsPerPixel = 8;
                break;
            default:
                screenWidth = 256;
                bitsPerPixel = 4;
                break;
        }
        if (x < 0 || x >= screenWidth) {
            return;
        }
        int pixelsPerByte = 8 / bitsPerPixel;
        // Example, SCREEN 5 (256 wide, 4 bits per pixel), x 5 and y 2: 2 * 256 * 4 / 8 = 256, plus
        // 5 / 2 = 2, gives byte 258. Since x is odd, the pixel is the low nibble. The final mask
        // wraps the address into the 128K array.
        int vramAddressPp = y * screenWidth * bitsPerPixel / 8 + x / pixelsPerByte & (vram.length - 1);
        if (highSpeed) {
            //high speed writes full bytes
            vram[vramAddressPp] = colorCode;
            return;
        }
        // Only the low bits of the colour count: 2, 4 or all 8 depending on the mode.
        int pixelMask = (1 << bitsPerPixel) - 1;
        int color = colorCode & pixelMask;
        //bit3 from command flags - skip transparent color
        if ((getCommandFlags() & 0x08) != 0 && color == 0) {
            return;
        }
        switch (getCommandFlags() & 0x07) {
            case 0x00://IMP
                break;
            case 0x01://AND
                if (bitsPerPixel == 8) {
                    vram[vramAddressPp] &= color;
                    return;
                }
                if (bitsPerPixel == 4) {
                    // AND fills the bits of the neighbouring pixels with ones so that only the
                    // target pixel changes. The leftmost pixel of a byte sits in its highest bits,
                    // which the OR and XOR cases follow too.
                    vram[vramAddressPp] &= x % pixelsPerByte == 0 ? color << 4 | 0x0f : 0xf0 | color;
                    return;
                }
                if (bitsPerPixel == 2) {
                    switch (x % pixelsPerByte) {
                        case 0:
                            vram[vramAddressPp] &= color << 6 | 0x3f;
                            return;
                        case 1:
                            vram[vramAddressPp] &= color << 4 | 0xcf;
                            return;
                        case 2:
                            vram[vramAddressPp] &= color << 2 | 0xf3;
                            return;
                        case 3:
                            vram[vramAddressPp] &= 0xfc | color;
                            return;
                        default:
                            return;
                    }
                }
                return;
            case 0x02://OR
                if (bitsPerPixel == 8) {
                    vram[vramAddressPp] |= color;
                    return;
                }
                if (bitsPerPixel == 4) {
                    vram[vramAddressPp] |= x % pixelsPerByte == 0 ? color << 4 : color;
                    return;
                }
                if (bitsPerPixel == 2) {
                    switch (x % pixelsPerByte) {
                        case 0:
                            vram[vramAddressPp] |= color << 6;
                            return;
                        case 1:
                            vram[vramAddressPp] |= color << 4;
                            return;
                        case 2:
                            vram[vramAddressPp] |= color << 2;
                            return;
                        case 3:
                            vram[vramAddressPp] |= color;
                            return;
                        default:
                            return;
                    }
                }
                return;
            case 0x03://XOR
                if (bitsPerPixel == 8) {
                    vram[vramAddressPp] ^= color;
                    return;
                }
                if (bitsPerPixel == 4) {
                    vram[vramAddressPp] ^= x % pixelsPerByte == 0 ? color << 4 : color;
                    return;
                }
                if (bitsPerPixel == 2) {
                    switch (x % pixelsPerByte) {
                        case 0:
                            vram[vramAddressPp] ^= color << 6;
                            return;
                        case 1:
                            vram[vramAddressPp] ^= color << 4;
                            return;
                        case 2:
                            vram[vramAddressPp] ^= color << 2;
                            return;
                        case 3:
                            vram[vramAddressPp] ^= color;
                            return;
                        default:
                            return;
                    }
                }
                return;
            case 0x04://NOT
                // NOT inverts the colour within the pixel width, then stores it like IMP.
                color = ~color & pixelMask;
                break;
            default:
                // Operation codes 5 to 7 leave VRAM unchanged.
                return;
        }
        if (bitsPerPixel == 8) {
            vram[vramAddressPp] = color;
        } else if (bitsPerPixel == 4) {
            // IMP and NOT replace only the target pixel's bits and keep the other pixels in the
            // byte.
            vram[vramAddressPp] = x % pixelsPerByte == 0 ? (color << 4 | (vram[vramAddressPp] & 0x0f)) : ((vram[vramAddressPp] & 0xf0) | color);
        } else if (bitsPerPixel == 2) {
            switch (x % pixelsPerByte) {
                case 0:
                    vram[vramAddressPp] = (color << 6) | (vram[vramAddressPp] & 0x3f);
                    break;
                case 1:
                    vram[vramAddressPp] = (color << 4) | (vram[vramAddressPp] & 0xcf);
                    break;
                case 2:
                    vram[vramAddressPp] = (color << 2) | (vram[vramAddressPp] & 0xf3);
                    break;
                case 3:
                    vram[vramAddressPp] = (vram[vramAddressPp] & 0xfc) | color;
                    break;
                default:
                    break;
            }
        }
    }

    private int getPixel(final int x, final int y, boolean highSpeed) {
        final int modeBits = getModeBits();
        if (modeBits >= 8) {
            int bitsPerPixel;
            int screenWidth;
            switch (modeBits & ~0x06 | (modeBits & 0x02) << 1 | (modeBits & 0x04) >> 1) {
                case 16:
                    bitsPerPixel = 2;
                    screenWidth = 512;
                    break;
                case 20:
                    bitsPerPixel = 4;
                    screenWidth = 512;
                    break;
                case 28:
                    bitsPerPixel = 8;
                    screenWidth = 256;
                    break;
                default:
                    bitsPerPixel = 4;
                    screenWidth = 256;
            }
            //clipping
            if (x < 0 || x >= screenWidth) {
                return 0;
            }
            int pixelsPerByte = 8 / bitsPerPixel;
            int vramAddressPp = y * screenWidth * bitsPerPixel / 8 + x / pixelsPerByte & (vram.length - 1);
            // In high-speed mode, or at 8 bits per pixel, the whole byte is returned; this is the
            // value copyRectangle then writes back as a full byte.
            if (highSpeed || bitsPerPixel == 8) {
                return vram[vramAddressPp];
            }
            if (bitsPerPixel == 4) {
                // In 4-bit modes, even columns read the high nibble and odd columns the low
                // nibble.
                return x % pixelsPerByte == 0 ? vram[vramAddressPp] >> 4 : (vram[vramAddressPp] & 0xf);
            }
            if (bitsPerPixel == 2) {
                switch (x % pixelsPerByte) {
                    case 0:
                        return vram[vramAddressPp] >> 6;
                    case 1:
                        return (vram[vramAddressPp] >> 4 & 0x03);
                    case 2:
                        return (vram[vramAddressPp] >> 2 & 0x03);
                    case 3:
                        return (vram[vramAddressPp] & 0x03);
                    default:
                        break;
                }
            }
        }
        // Reached only when the mode bits are below 8; every caller in this class checks the mode
        // first.
        throw new IllegalStateException();
    }

    @Override
    public void reset() {
        // Resets the palette position, register pointer, address upper bits and any CPU transfer
        // before the base reset. v9938mode and pal keep their values.
        addressUpperBits = 0;
        paletteIndex = 0;
        registerPointer = 0;
        paletteHiByteNext = false;
        pixelsToPutX = 0;
        pixelsToPutY = 0;
        super.reset();
    }

    @Override
    public int getColorGreen(final int index) {
        // Each palette entry packs 3-bit green in bits 8 to 10, red in bits 4 to 6 and blue in
        // bits 0 to 2, so every channel ranges from 0 to 7.
        return (cram[index] & 0x700) >> 8;
    }

    @Override
    public int getColorRed(final int index) {
        return (cram[index] & 0x070) >> 4;
    }

    @Override
    public int getColorBlue(final int index) {
        return cram[index] & 0x007;
    }

    @Override
    public int getColorMaxIntensity() {
        // Matches the 3-bit channels that the colour getters extract.
        return 7;
    }

    private final static boolean debugCommands = false;
}
