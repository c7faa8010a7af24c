/*
 * Converts SN76489 output, plus an optional YM2413 FM stream, into 16-bit mono or stereo samples.
 * setAudioMixer must be called first: it wires the PSG, then the FM chip, and sizes the buffers.
 * Each updateBuffer call pre-generates the FM samples the stretch will need. It then splits the
 * cycles since the last call into sample periods, advancing every source through the overridable
 * advance and averaging getSamples over each period. finishFrame tops the buffer up to a full
 * frame, plays it and restarts cycle counting at zero.
 */
package output;

import components.sound.SMSAudioMixer;
import components.sound.SN76489;
import components.sound.YM2413;

import java.util.Arrays;

import platform.SoundOutput;

/**
 * Audio driver for the Master System's sound circuit.
 */
public class SMSSoundOutput extends SoundOutput {

    private static final String[] CHANNEL_NAMES =
            {"Square Wave Channel 1", "Square Wave Channel 2", "Square Wave Channel 3",
                    "Noise Channel", "FM Chip"};
    private static final int[] CHANNEL_MIN_VALUES = new int[5];
    private static final int[] CHANNEL_MAX_VALUES;

    static {
        CHANNEL_MIN_VALUES[4] = -3072;
        CHANNEL_MAX_VALUES = new int[]{2048, 2048, 2048, 2048, 3072};
    }

    private double CYCLES_PER_SAMPLE;

    private SN76489 psg;
    private YM2413 fm;
    private SMSAudioMixer audioMixer;
    private final int channels;

    private int prevCycles;

    /** Cycles of the sample period that have already been emulated. */
    private int subSampleCycles;

    /** Accumulated fractional error in {@link #subSampleCycles}. */
    private double sampleError;

    private float[] fmSampleBuffer;
    /**
     * Fourteen slots that all refer to fmSampleBuffer, so whatever generateChannels writes to any
     * slot lands in that one array.
     */
    private final float[][] fmSamples = new float[14][];

    /**
     * Cycles left until the next FM sample boundary; each FM sample spans 72 cycles.
     */
    private int fmSubCycles;
    private float fmSample;
    /**
     * FM total over the last advanced stretch, returned as channel 4 by getSamples.
     */
    private int fmAmplitude;
    private int fmPos;
    private int fmSamplesProduced;

    private boolean[] channelMuted;

    private int[] sample;

    public SMSSoundOutput(String name, int sampleRate, int samplesPerBuffer, int channels) {
        super(name, sampleRate, samplesPerBuffer, channels);
        this.channels = channels;
    }

    private void setPSG(SN76489 psg) {
        this.psg = psg;
        // getNumberOfChannels may be overridden. Here fm is still unset, so the count excludes FM,
        // and setFM reallocates these arrays.
        channelMuted = new boolean[getNumberOfChannels()];
        sample = new int[getNumberOfChannels()];

        CYCLES_PER_SAMPLE = (double) psg.getCyclesPerSecond() / sampleRate;
        // Holds one frame's worth of samples. For example, 44100 Hz at 60 frames per second gives
        // 735 sample frames, or 2940 bytes in stereo.
        buffer = new byte[(int) Math.ceil((double) sampleRate / psg.getFramesPerSecond()) * channels
                * 2];
    }

    private void setFM(YM2413 fm) {
        this.fm = fm;

        if (fm != null) {
            // One slot per 72-cycle FM sample in a frame, rounded up.
            fmSampleBuffer = new float[(int) Math.ceil(
                    (double) psg.getCyclesPerSecond() / psg.getFramesPerSecond() / 72)];
        }
        channelMuted = new boolean[getNumberOfChannels()];
        sample = new int[getNumberOfChannels()];
    }

    public void setAudioMixer(SMSAudioMixer audioMixer) {
        this.audioMixer = audioMixer;
        setPSG(audioMixer.getPSG());
        setFM(audioMixer.getFM());
    }

    @Override
    public void setChannelMuted(int channel, boolean mute) {
        if (channel >= 0 && channel < channelMuted.length) {
            channelMuted[channel] = mute;
        }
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

    public void updateBuffer(int cycle) {
        final int sampleCycles = (int) CYCLES_PER_SAMPLE;
        int numCycles = cycle - prevCycles;
        final int numChannels = getNumberOfChannels();

        if (fm != null) {
            fmPos = 0;
            // Counts the FM sample boundaries in this stretch. With 200 cycles and fmSubCycles at
            // 30, that is 2 whole spans plus one because 56 >= 30, so 3 (boundaries at 30, 102 and
            // 174). The count is capped at the buffer length, and advanceFm generates any beyond
            // that one at a time.
            final int numSamples = Math.min(fmSampleBuffer.length,
                    numCycles / 72 + ((numCycles % 72) >= fmSubCycles ? 1 : 0));
            if (numSamples > 0) {
                Arrays.fill(fmSampleBuffer, 0, numSamples, 0);
                Arrays.fill(fmSamples, fmSampleBuffer);
                fm.generateChannels(fmSamples, numSamples);
            }
            fmSamplesProduced = numSamples;
        }

        while (numCycles >= sampleCycles - subSampleCycles) {
            int left = 0;
            int right = 0;

            // The fractional part of CYCLES_PER_SAMPLE builds up; each time it reaches 1, this
            // period grows by one cycle.
            sampleError += CYCLES_PER_SAMPLE - sampleCycles;
            if (sampleError >= 1) {
                subSampleCycles--;
                sampleError -= 1;
            }

            int periodCycles = Math.max(0, sampleCycles - subSampleCycles);
            int divisor = Math.max(sampleCycles, periodCycles);

            advance(periodCycles);
            numCycles -= periodCycles;

            for (int i = 0; i < numChannels; i++) {
                // Average over the period of the partial total plus the new getSamples value; the
                // divisor is never below sampleCycles.
                final int amp = (sample[i] + getSamples(i)) / divisor;
                sample[i] = 0;

                fireAmplitude(i, false, amp);
                // Right-side amplitude is reported and written only for stereo output.
                if (channels > 1) {
                    fireAmplitude(i, true, amp);
                }

                if (!channelMuted[i]) {
                    if (isLeftEnabled(i)) {
                        left += amp;
                    }
                    if (isRightEnabled(i)) {
                        right += amp;
                    }
                }
            }

            if (soundEnabled) {
                writeSample16bit(left);
                if (channels > 1) {
                    writeSample16bit(right);
                }
            }

            subSampleCycles = 0;
        }
        if (numCycles > 0) {
            advance(numCycles);
            for (int i = 0; i < numChannels; i++) {
                sample[i] += getSamples(i);
            }
            subSampleCycles += numCycles;
        }
        prevCycles = cycle;
    }

    /**
     * MSXSoundOutput overrides this to drive its extra chips after these.
     */
    protected void advance(int cycle) {
        psg.advanceChannels(cycle);
        if (fm != null) {
            advanceFm(cycle);
        }
    }

    protected int getNumberOfChannels() {
        return fm != null ? 5 : 4;
    }

    protected int getSamples(int channel) {
        if (channel == 4) {
            return fmAmplitude;
        }
        return psg.getSamples(channel);
    }

    /**
     * Indices 4 and up follow the mixer's FM switch. Other indices need both the mixer's PSG
     * switch and the PSG's per-side enable.
     */
    protected boolean isLeftEnabled(int channel) {
        if ((channel >= 4 && audioMixer.isFmEnabled()) ||
                (audioMixer.isPsgEnabled() && psg.isChannelEnabled(false, channel))) {
            return true;
        }
        return false;
    }

    protected boolean isRightEnabled(int channel) {
        if ((channel >= 4 && audioMixer.isFmEnabled()) ||
                (audioMixer.isPsgEnabled() && psg.isChannelEnabled(true, channel))) {
            return true;
        }
        return false;
    }

    /**
     * Integrates the stepwise FM signal over the given cycles. It starts with the current sample
     * for the cycles before its boundary, adds 72 times each new sample crossed, then removes the
     * part of the last sample that lies beyond the stretch. For example, with fmSubCycles at 30
     * and an advance of 95: 30*s0 + 72*s1 - 7*s1 = 30*s0 + 65*s1.
     */
    private void advanceFm(int cycle) {
        float value = fmSample * fmSubCycles;
        fmSubCycles -= cycle;
        while (fmSubCycles <= 0) {
            if (fmPos < fmSamplesProduced) {
                fmSample = fmSampleBuffer[fmPos++];
            } else {
                fmSampleBuffer[0] = 0;
                Arrays.fill(fmSamples, fmSampleBuffer);
                fm.generateChannels(fmSamples, 1);
                fmSample = fmSampleBuffer[0];
            }

            value += fmSample * 72;
            fmSubCycles += 72;
        }
        value -= fmSample * fmSubCycles;
        fmAmplitude = (int) (value);
    }

    public void finishFrame() {
        // Advances to the cycle of the buffer's last sample frame plus half a period before
        // playing. For a 2940-byte stereo buffer that is (735 + 0.5) * CYCLES_PER_SAMPLE.
        updateBuffer((int) ((buffer.length / channels / 2 + 0.5F) *
                CYCLES_PER_SAMPLE));
        play();
        prevCycles = 0;
    }
}
