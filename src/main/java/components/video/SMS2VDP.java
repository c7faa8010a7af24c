package components.video;

import java.util.BitSet;

/**
 * Emulation of the SMS2 VDP (mode 4).
 */
public class SMS2VDP extends TMS9918A {

    private int hCounter;

    // Cycles within the current line (0..227) at which hCounter gets latched.
    private final BitSet updateHcounterCycle = new BitSet(CYCLES_PER_LINE);

    // TH latch signals: low from the falling edge cycle until the rising edge cycle.
    // Reset to (228, 0) at the start of every line.
    private int th0fallingCycle, th0risingCycle;
    private int th1fallingCycle, th1risingCycle;

    public SMS2VDP(int mode) {
        super(mode, 
                new int[0x4000],  // vram
                new int[0x20],    // cram
                new int[0x0B]);   // regs
    }

    @Override
    protected int makeModeBits() {
        // Register 0 bit 2 becomes mode bit 3 (value 0x08), which marks mode 4 in every check
        // below.
        return (regs[0x00] & 0x04) << 1 | super.makeModeBits();
    }

    @Override
    public String getModeName(int index) {
        switch (index) {
        case 0x08:
        case 0x0A:
        case 0x0C:
        case 0x0F:
            return "M4";
        case 0x0B:
            return "M4 (224 lines)";
        case 0x0E:
            return "M4 (240 lines)";
        case 0x09:
        case 0x0D:
            return "Invalid text mode";
        default:
            return super.getModeName(index);
        }
    }

    public boolean isVertScrollInhibited() {
        return (regs[0x00] & 0x80) != 0;
    }

    public boolean isHorizScrollInhibited() {
        return (regs[0x00] & 0x40) != 0;
    }

    public boolean isLeftColumnBlank() {
        return (regs[0x00] & 0x20) != 0;
    }

    // SMS2 specific access

    private int getHCounter() {
        return hCounter;
    }

    private int getVCounter(int cycle) {
        // the counter depends on the current line, so bring the state up to date first
        update(cycle);
        timer += cycle;
        // Lines past the visible height, bottom border and 3 more fold back by (scanlines - 256),
        // so the 8-bit counter jumps instead of running past 0xFF.
        int vCount = getLine()
                >= getScreenHeight() + getLinesBottomBorder() + 3
                        ? getLine() - (getScanlines() - 256)
                        : getLine();
        return vCount & 0xFF;
    }

    public int readCounter(int port, int cycle) {
        switch (port & 0x01) {
        case 0x00:
            return getVCounter(cycle);
        case 0x01:
            update(cycle);
            // SMS2 hCounter: take the last latch event that already happened in this line
            for (int cycle228 =
                    updateHcounterCycle.nextSetBit(0); cycle228 >= 0; cycle228 =
                            updateHcounterCycle.nextSetBit(cycle228 + 1)) {
                // The list is in ascending cycle order, so the last latch at or before the current
                // line cycle (228 - timer) wins and later ones stop the scan.
                if (CYCLES_PER_LINE - timer >= cycle228)
                    hCounter = calcHcounter(cycle228);
                else
                    break;
            }
            // Restores timer after update() shifted it, so the caller's cycle bookkeeping stays as
            // it was; every timed accessor here pairs update(cycle) with timer += cycle.
            timer += cycle;
            // In console, hCounter will be in [0,255]
            return getHCounter() >> 1;
        default:
            return 0xFF;
        }
    }

    /**
     * Maps a line cycle (0..227) onto the 342-pixel line and wraps to 9 bits. Example: cycle 100
     * gives 100*342/228 = 150, minus 23 = 127; cycle 220 gives 330 + 147 = 477. Cycles above 0xD4
     * take the other offset.
     */
    private static final int calcHcounter(int cycle228) {
        if (cycle228 > 0xD4) {
            return ((cycle228 * PIXELS_PER_LINE / CYCLES_PER_LINE) + 147) & 0x1FF;
        }
        return ((cycle228 * PIXELS_PER_LINE / CYCLES_PER_LINE) - 23) & 0x1FF;
    }

    /**
     * Update hCount when horizontal counter should be latched (TH falling edge)
     * 
     * @param cycle
     */
    public void updateHcounter(int cycle) {
        update(cycle);
        // 228 - timer is the current cycle within the line, the same coordinate used by
        // pixelToCycles and the TH windows.
        updateHcounterAt(CYCLES_PER_LINE - timer);
        timer += cycle;
    }

    /**
     * Check if TH0 is low at the current cycle of the line.
     * 
     * @param cycle
     * @return true if low
     */
    public boolean isTH0low(int cycle) {
        update(cycle);
        // Low only inside [falling, rising); with the per-line reset of (228, 0) no cycle matches
        // until a setTH0cycles call widens the window.
        boolean thLow =
                CYCLES_PER_LINE - timer >= th0fallingCycle && CYCLES_PER_LINE - timer < th0risingCycle;
        timer += cycle;
        return thLow;
    }

    /**
     * Check if TH1 is low at the current cycle of the line.
     * 
     * @param cycle
     * @return true if low
     */
    public boolean isTH1low(int cycle) {
        update(cycle);
        boolean thLow =
                CYCLES_PER_LINE - timer >= th1fallingCycle && CYCLES_PER_LINE - timer < th1risingCycle;
        timer += cycle;
        return thLow;
    }

    /**
     * Saves fallingCycle and risingCycle of TH0 for the current line.
     * 
     * @param pixel
     * @param pixel0
     */
    public void setTH0cycles(int pixel, int pixel0) {
        // update hCount (last event)
        updateHcounterAtX(pixel);
        // set latch falling (keep the earliest)
        int cycle = pixelToCycles(pixel);
        // Several edges on one line merge into one window from the earliest fall to the latest
        // rise.
        if (cycle < th0fallingCycle)
            th0fallingCycle = cycle;
        // set latch rising (keep the latest)
        cycle = pixelToCycles(pixel0);
        if (cycle > th0risingCycle)
            th0risingCycle = cycle;
    }

    public void setTH1cycles(int pixel, int pixel0) {
        // update hCount (last event)
        updateHcounterAtX(pixel);
        // set latch falling (keep the earliest)
        int cycle = pixelToCycles(pixel);
        if (cycle < th1fallingCycle)
            th1fallingCycle = cycle;
        // set latch rising (keep the latest)
        cycle = pixelToCycles(pixel0);
        if (cycle > th1risingCycle)
            th1risingCycle = cycle;
    }

    /**
     * Records an hCounter update at x in the current line.
     * 
     * @param x
     */
    private void updateHcounterAtX(int x) {
        updateHcounterAt(pixelToCycles(x));
    }

    private void updateHcounterAt(int cycle) {
        updateHcounterCycle.set(cycle);
    }

    /**
     * Reset TH and hCount
     */
    private void resetTHlines() {
        // Shadowed by the line counter field used in latchValues; this local holds only a cycle
        // index.
        int counter;

        // reset lines
        th0fallingCycle = 228;
        th0risingCycle = 0;
        th1fallingCycle = 228;
        th1risingCycle = 0;

        // hCount
        if (!updateHcounterCycle.isEmpty()) {
            // hCount = max("hCount changes")
            counter = updateHcounterCycle.length() - 1;
            hCounter = calcHcounter(counter);
        }
        // clear events
        updateHcounterCycle.clear();
    }

    @Override
    protected void latchValues() {
        super.latchValues();
        // ScanLine Counter
        if (line <= height) {
            // Counts down once per active line; underflow reloads from register 0x0A and raises
            // the line interrupt.
            if (--counter < 0) {
                // reset line counter
                counter = regs[0x0A];
                // set next pending
                lineInterruptPending = true;
                // int happens?
                if (isLineInterruptEnabled()) {
                    // A negative timer lets the interrupt fire now; otherwise it is flagged as
                    // delayed for later delivery.
                    if (timer < 0)
                        fireOutputAvailable(INTERRUPT, 1);
                    else
                        lineInterruptDelayed = true;
                }
            }
        } else {
            // reset line counter outside the active display
            counter = regs[0x0A];
        }
    }

    @Override
    protected void renderLine() {
        // Update TH position for the line
        resetTHlines();
        super.renderLine();
    }

    @Override
    protected boolean isLineInterruptEnabled() {
        return (regs[0x00] & 0x10) != 0;
    }
    
    public boolean isSpriteShiftEnabled() {
        return (regs[0x00] & 0x08) != 0;
    }

    // horizontal scrolling

    @Override
    public int getHorizontalScroll() {
        // With the inhibit bit set, the top 16 lines ignore horizontal scroll.
        if (getLine() < 16 && isHorizScrollInhibited())
            return 0;
        return super.getHorizontalScroll();
    }

    @Override
    public int getVerticalScroll() {
        return super.getVerticalScroll();
    }

    @Override
    public void setSpriteCollisionX(int x) {
        // A blanked left column hides sprite collisions in the first 8 pixels.
        if (x < 8 && isLeftColumnBlank())
            return;
        super.setSpriteCollisionX(x);
    }

    @Override
    public int getSpritePatternAddress() {
        if ((getModeBits() & 0x08) != 0)
            // mode 4 => bit 2 is sprite pattern base address (add 0x2000)
            return (regs[0x06] & 0x04) << 11;
        return super.getSpritePatternAddress();
    }

    @Override
    protected int makeSATaddress() {
        if ((getModeBits() & 0x08) != 0)
            // mode 4
            return (regs[0x05] & 0x7E) << 7;
        // mode 0, 1, 2
        return super.makeSATaddress();
    }

    @Override
    public int getSpritesDoneY() {
        // sprite processing stops 16 lines below the screen height
        return getScreenHeight() + 16;
    }

    public int getBackDropColor(int index) {
        return super.getBackDropColor(index, 0);
    }

    @Override
    public int getColorTableMask() {
        return 0x3FFF;
    }

    @Override
    public int getPatternGeneratorTableAddress() {
        switch (getModeBits()) {
        case 0x08:
        case 0x0A:
        case 0x0B:
        case 0x0C:
        case 0x0E:
        case 0x0F:
            return 0;
        default:
            return super.getPatternGeneratorTableAddress();
        }
    }

    @Override
    public int getPatternGeneratorTableMask() {
        return 0x3FFF;
    }

    @Override
    public int getScreenHeight() {
        switch (getModeBits()) {
        // M4 224 lines
        case 0x0B:
            return 224;
        // M4 240 lines
        case 0x0E:
            return 240;
        default:
            return super.getScreenHeight();
        }
    }

    @Override
    public int getScreenMapBaseAddress() {
        // in modes 240 and 224 the low bits of screen map base address are always 0x700
        if (getScreenHeight() > 192)
            return (super.getScreenMapBaseAddress() & 0x3000) | 0x0700;

        // in mode 192 only bits 11-13 of screen map base address are used
        if ((makeModeBits() & 0x08) != 0)
            return super.getScreenMapBaseAddress() & 0x3800;

        return super.getScreenMapBaseAddress();
    }
    
    @Override
    public int getScreenMapBaseAddress(int line) {
        // in modes 240 and 224 the low bits of screen map base address are always 0x700
        if (getScreenHeight() > 192)
            return (super.getScreenMapBaseAddress(line) & 0x3000) | 0x0700;

        // in mode 192 only bits 11-13 of screen map base address are used
        if ((getModeBits() & 0x08) != 0)
            return super.getScreenMapBaseAddress(line) & 0x3800;

        return super.getScreenMapBaseAddress(line);
    }

    @Override
    public void reset() {
        hCounter = 0;
        // Drops pending latch events so none carry over from before the reset.
        updateHcounterCycle.clear();
        super.reset();
    }

}
