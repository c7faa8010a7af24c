/*
 * Game Gear variant of the SMS2 VDP. Unless smsMode is set, it stores 12-bit colours in CRAM (red
 * bits 0-3, green 4-7, blue 8-11, each 0-15) and builds each from two byte writes: an even address
 * latches the low byte, and the next odd address adds the high byte and stores the entry. In SMS
 * mode every colour and CRAM call goes to the inherited behaviour. cramLatch is carried in saved
 * states, so a half-written colour survives a restore.
 */
package components.video;

/**
 * the Game Gear video display processor chip
 * 
 */
public class GGVDP extends SMS2VDP {

    /**
     * SMS compatibility mode
     */
    private boolean smsMode;

    /**
     * Pending colour: the low byte comes from an even-address write and is combined with the high
     * byte on the odd-address write.
     */
    private int cramLatch;

    /**
     * Creates a new Game Gear VDP
     */
    public GGVDP() {
        super(SCANLINES_NTSC);
    }

    /**
     * Sets whether this VDP operates in SMS mode
     */
    public void setSMSmode(boolean mode) {
        smsMode = mode;
    }

    /**
     * Returns true if this VDP operates in SMS mode
     */
    public boolean isSMSmode() {
        return smsMode;
    }

    @Override
    public int getColorBlue(int index) {
        if (smsMode) {
            return super.getColorBlue(index);
        }
        return (cram[index] & 0xF00) >> 8;
    }

    @Override
    public int getColorGreen(int index) {
        if (smsMode) {
            return super.getColorGreen(index);
        }
        return (cram[index] & 0x0F0) >> 4;
    }

    @Override
    public int getColorRed(int index) {
        if (smsMode) {
            return super.getColorRed(index);
        }
        return cram[index] & 0x00F;
    }

    @Override
    public int getColorMaxIntensity() {
        if (smsMode) {
            return super.getColorMaxIntensity();
        }
        // Four-bit channels give a range of 0-15.
        return 15;
    }

    @Override
    public boolean isSyncEnabled() {
        return false;
    }

    @Override
    protected void cramWrite(int address, int data) {
        if (smsMode) {
            super.cramWrite(address, data);
        }
        else {
            // Example: 0x5A written to address 0x02, then 0x0F to 0x03, stores 0x0F5A in cram[1]:
            // red 0xA, green 0x5, blue 0xF.
            if ((address & 1) != 0) {
                // high byte completes the latched 12-bit color
                cramLatch = (data << 8) | (cramLatch & 0xFF);
                // changed is computed before the store; CRAM_WRITTEN then carries the entry number
                // 0-31, plus 0x20 when the value actually changed.
                boolean changed = cram[(address & 0x3F) >> 1] != cramLatch;
                fireOutputAvailable(CRAM_WRITE, (data << 8) | (address & 0x3F));
                cram[(address & 0x3F) >> 1] = cramLatch;
                fireOutputAvailable(CRAM_WRITTEN, changed ? (0x20 | (address & 0x3F) >> 1) : ((address & 0x3F) >> 1));
                // Each byte write advances the VDP address, wrapping within 14 bits.
                regAddress = (regAddress + 1) & 0x3FFF;
            }
            else {
                fireOutputAvailable(CRAM_WRITE, (data << 8) | (address & 0x3F));
                cramLatch = (cramLatch & 0xFF00) | data;
                regAddress = (regAddress + 1) & 0x3FFF;
            }
        }
    }

    @Override
    public State getState() {
        final State state = super.getState();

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
            public int getReg(int i) {
                return state.getReg(i);
            }

            @Override
            public int[] getCram() {
                return state.getCram();
            }

            @Override
            public int[] getVram() {
                return state.getVram();
            }

            @Override
            public boolean isHiByteNext() {
                return state.isHiByteNext();
            }

            @Override
            public int getLine() {
                return state.getLine();
            }

            @Override
            public int getRegAddress() {
                return state.getRegAddress();
            }

            @Override
            public int getRegStatus() {
                return state.getRegStatus();
            }

            @Override
            public int getRegCode() {
                return state.getRegCode();
            }

            @Override
            public int getBuffer() {
                return state.getBuffer();
            }

            @Override
            public int getCounter() {
                return state.getCounter();
            }

            @Override
            public boolean isLineInterruptPending() {
                return state.isLineInterruptPending();
            }

            @Override
            public int getCramLatch() {
                return cramLatch;
            }

        };
    }

    @Override
    public void setState(State state) {
        super.setState(state);
        // Restoring the latch lets a colour that was half-written at save time complete with the
        // right low byte.
        cramLatch = state.getCramLatch();
    }

    /**
     * Snapshot that copies cramLatch alongside the inherited state fields.
     */
    private static class StateClone extends TMS9918A.StateClone {

        private final int cramLatch;

        public StateClone(TMS9918A.State state) {
            super(state);
            cramLatch = state.getCramLatch();
        }

        @Override
        public State clone() {
            return new StateClone(this);
        }

        @Override
        public int getCramLatch() {
            return cramLatch;
        }

    }
}
