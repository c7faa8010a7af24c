/*
 * Extends the Master System mixer with three AY38910 channels and five SCC channels, appended
 * after the SMS channels in index order. getSamples and isLeftEnabled route each index by
 * subtracting the SMS channel count, and advance drives all three sources. setPSGay and setSCC
 * must be called before updateBuffer, since neither source is checked for null. Output is always
 * two-channel, and each channel has the same left and right enable.
 */
package output;

import components.sound.AY38910;
import components.sound.SCC;

/**
 * Audio driver for the MSX sound circuit.
 */
public class MSXSoundOutput extends SMSSoundOutput {

    private static final String[] CHANNEL_NAMES =
            {"Square Wave Channel 1", "Square Wave Channel 2", "Square Wave Channel 3",
                    "Noise Channel", "FM Chip", "PSG Channel 1", "PSG Channel 2", "PSG Channel 3",
                    "SCC Channel 1", "SCC Channel 2", "SCC Channel 3", "SCC Channel 4",
                    "SCC Channel 5"};

    /**
     * Square, noise and PSG channels keep a minimum of 0; only the FM and SCC entries are
     * negative.
     */
    private static final int[] CHANNEL_MIN_VALUES = new int[13];
    private static final int[] CHANNEL_MAX_VALUES;

    static {
        CHANNEL_MIN_VALUES[4] = -3072;
        CHANNEL_MIN_VALUES[8] = -2048;
        CHANNEL_MIN_VALUES[9] = -2048;
        CHANNEL_MIN_VALUES[10] = -2048;
        CHANNEL_MIN_VALUES[11] = -2048;
        CHANNEL_MIN_VALUES[12] = -2048;
        CHANNEL_MAX_VALUES = new int[]{2048, 2048, 2048, 2048, 3072, 2048, 2048, 2048, 2048, 2048,
                                       2048, 2048, 2048};
    }

    private AY38910 psg;
    private SCC scc;

    public MSXSoundOutput(String name, int sampleRate, int samplesPerBuffer) {
        super(name, sampleRate, samplesPerBuffer, 2);
    }

    public void setPSGay(AY38910 psg) {
        this.psg = psg;
    }

    public void setSCC(SCC scc) {
        this.scc = scc;
    }

    @Override
    public String[] getChannelNames() {
        return CHANNEL_NAMES;
    }

    @Override
    public int[] getChannelMinValues() {
        return CHANNEL_MIN_VALUES;
    }

    @Override
    public int[] getChannelMaxValues() {
        return CHANNEL_MAX_VALUES;
    }

    @Override
    protected int getNumberOfChannels() {
        // Adds three PSG and five SCC channels, so with FM present the count is 5 + 8 = 13.
        return super.getNumberOfChannels() + 3 + 5;
    }

    @Override
    protected int getSamples(int channel) {
        final int countSMS = super.getNumberOfChannels();
        if (channel < countSMS) {
            return super.getSamples(channel);
        }
        // For example, with FM present, index 9 becomes 4; that is past the three PSG channels, so
        // it maps to SCC channel 1.
        channel -= countSMS;
        if (channel < 3) {
            return psg.getSamples(channel);
        }
        return scc.getSamples(channel - 3);
    }

    @Override
    protected void advance(int cycles) {
        super.advance(cycles);
        psg.advanceChannels(cycles);
        scc.advanceChannels(cycles);
    }

    @Override
    protected boolean isLeftEnabled(int channel) {
        final int countSMS = super.getNumberOfChannels();
        if (channel < countSMS) {
            return super.isLeftEnabled(channel);
        }
        channel -= countSMS;
        if (channel < 3) {
            // PSG channels are always mixed; SCC channels follow the chip's per-channel enable.
            return true;
        }
        return scc.isChannelEnabled(channel - 3);
    }

    @Override
    protected boolean isRightEnabled(int channel) {
        return isLeftEnabled(channel);
    }
}
