/*
 * Mixes the four channels of a GBSoundController, plus an optional Vin input from its VinProvider,
 * into stereo 16-bit samples for the SoundOutput buffer. updateBuffer takes a cycle count measured
 * from the start of the frame, advances the controller one sample period at a time, averages each
 * channel over the period, passes it through a per-side high-pass stage and writes one left and
 * one right value. Cycles that do not complete a period are held in sample and subSampleCycles for
 * the next call. setController must be called before updateBuffer or channelDisabled, and
 * finishFrame plays the buffer and restarts cycle counting at zero.
 */
package output;

import components.sound.GBSoundController;

import java.util.Arrays;

import platform.SoundOutput;

/**
 * Audio driver for the Game Boy's sound circuit.
 */
public class GBSoundOutput extends SoundOutput {

    private static final String[] CHANNEL_NAMES =
            {"Channel 1", "Channel 2", "Wave Channel", "Noise Channel"};
    /**
     * The same four names followed by "Vin", returned by getChannelNames only while the controller
     * has a VinProvider.
     */
    private static final String[] CHANNEL_NAMES_WITH_VIN;

    static {
        CHANNEL_NAMES_WITH_VIN = new String[CHANNEL_NAMES.length + 1];
        System.arraycopy(CHANNEL_NAMES, 0, CHANNEL_NAMES_WITH_VIN, 0, CHANNEL_NAMES.length);
        CHANNEL_NAMES_WITH_VIN[CHANNEL_NAMES_WITH_VIN.length - 1] = "Vin";
    }

    /**
     * Index 4 is the Vin input. setHighPassCoefficient rescales only the first four entries, and
     * since the getters return these arrays themselves, callers see the rescaled values.
     */
    private final int[] CHANNEL_MIN_VALUES = {-120, -120, -120, -120, -480};
    private final int[] CHANNEL_MAX_VALUES = {120, 120, 120, 120, 480};

    /**
     * Emulated cycles per output sample. At 44100 Hz it is 4194304 / 44100, about 95.11: 95 whole
     * cycles per period, with the 0.11 fraction tracked in sampleError.
     */
    private final double CYCLES_PER_SAMPLE;

    /**
     * Capacitor retention factor for one sample period. At 1, the capacitors stay at zero and
     * values pass through unfiltered.
     */
    private double HIGH_PASS_RATE = 1;

    private int boundsMultiplier = 1;

    /**
     * Left shift applied to the mixed values before writing. The default of 5 matches a bounds
     * multiplier of 1; see setHighPassCoefficient.
     */
    private int valueShift = 5;

    private GBSoundController controller;

    /**
     * Last averaged value per channel. It is reused while a channel is disabled, so that channel's
     * output holds steady.
     */
    private final int[] amplitude = new int[5];

    /** High-pass capacitor values. */
    private final double[] capacitors = new double[8];

    /**
     * Cycle count passed to the previous updateBuffer call; finishFrame resets it to 0.
     */
    private int prevCycles;

    /** Cycles of the sample period that have already been emulated. */
    private int subSampleCycles;

    /** Accumulated fractional error in {@link #subSampleCycles}. */
    private double sampleError;

    /**
     * Indexed like the channel arrays, with Vin at 4. A muted channel still reports its amplitude
     * but is left out of the mix.
     */
    private final boolean[] channelMuted = new boolean[5];

    /**
     * Partial-period totals carried between updateBuffer calls. They are added to the next
     * getSamples value before averaging.
     */
    private final int[] sample = new int[5];

    public GBSoundOutput(String name, int sampleRate, int samplesPerBuffer) {
        super(name, sampleRate, samplesPerBuffer, 2);
        CYCLES_PER_SAMPLE = 4.194304E06 / sampleRate;
        // Room for ceil(sampleRate / 512) frames of a left and a right 16-bit value. At 44100 Hz
        // that is 87 frames, or 348 bytes.
        buffer = new byte[(int) Math.ceil(sampleRate / 512.0)
                * 2 * 2];
    }

    public void setHighPassCoefficient(double coefficient) {
        for (int i = 0; i < 4; i++) {
            // Divides out the previous multiplier first, so repeated calls do not compound the
            // scaling.
            CHANNEL_MIN_VALUES[i] /= boundsMultiplier;
            CHANNEL_MAX_VALUES[i] /= boundsMultiplier;
        }

        // Raising the coefficient to the power CYCLES_PER_SAMPLE gives the factor for one whole
        // output sample period.
        HIGH_PASS_RATE = Math.pow(coefficient, CYCLES_PER_SAMPLE);
        boundsMultiplier = coefficient >= 1 ? 1 : 2;

        for (int i = 0; i < 4; i++) {
            CHANNEL_MIN_VALUES[i] *= boundsMultiplier;
            CHANNEL_MAX_VALUES[i] *= boundsMultiplier;
        }

        int maxBufferValue = 0;
        for (int ch : CHANNEL_MAX_VALUES) {
            maxBufferValue += ch;
        }
        int shift = 0;
        // Finds the largest shift that keeps the sum of the max values below Short.MAX_VALUE. With
        // multiplier 1, the sum 960 reaches 30720 after five doublings, so the shift is 5. With
        // multiplier 2, the sum 1440 reaches 23040 after four, so the shift is 4.
        while ((maxBufferValue << 1) < Short.MAX_VALUE) {
            maxBufferValue <<= 1;
            shift++;
        }
        valueShift = shift;

        // Stored charges belong to the previous rate, so the filter restarts from zero.
        Arrays.fill(capacitors, 0.0);
        fireBoundsChanged();
    }

    public void setController(GBSoundController controller) {
        this.controller = controller;
    }

    @Override
    public void setChannelMuted(int channel, boolean mute) {
        // Indices outside 0 to 4 are ignored.
        if (channel >= 0 && channel < channelMuted.length) {
            channelMuted[channel] = mute;
        }
    }

    @Override
    public String[] getChannelNames() {
        return (controller != null && controller.getVinProvider() != null)
                ? CHANNEL_NAMES_WITH_VIN : CHANNEL_NAMES;
    }

    @Override
    public int[] getChannelMinValues() {
        return CHANNEL_MIN_VALUES;
    }

    @Override
    public int[] getChannelMaxValues() {
        return CHANNEL_MAX_VALUES;
    }

    /**
     * Resets the held amplitude to 0, which the mixing loop reuses while the channel stays
     * disabled, then forwards the call to the controller.
     */
    public void channelDisabled(int channel) {
        amplitude[channel] = 0;
        controller.channelDisabled(channel);
    }

    public void updateBuffer(int cycle) {
        final int sampleCycles = (int) CYCLES_PER_SAMPLE;
        int numCycles = cycle - prevCycles;

        GBSoundController.VinProvider vinProvider = controller.getVinProvider();
        if (vinProvider != null) {
            {
                // Replays the main loop's period splitting on local copies of subSampleCycles and
                // sampleError. This way preAdvance receives the same period lengths that advance
                // gets afterwards, without changing the real state.
                int remaining = subSampleCycles;
                double error = sampleError;
                int cyclesLeft = numCycles;
                while (cyclesLeft >= sampleCycles - remaining) {
                    error += CYCLES_PER_SAMPLE - sampleCycles;
                    if (error >= 1) {
                        remaining--;
                        error -= 1;
                    }
                    final int periodCycles = Math.max(0, sampleCycles - remaining);
                    cyclesLeft -= periodCycles;
                    vinProvider.preAdvance(periodCycles);
                    remaining = 0;
                }
                if (cyclesLeft > 0) {
                    vinProvider.preAdvance(cyclesLeft);
                }
            }
        }

        // A period is complete once the new cycles plus those already gathered in subSampleCycles
        // reach sampleCycles.
        while (numCycles >= sampleCycles - subSampleCycles) {
            int left = 0;
            int right = 0;

            // The fractional part builds up each period; when it reaches 1, lowering
            // subSampleCycles makes this period one cycle longer. At 44100 Hz (fraction about
            // 0.109), roughly one period in nine or ten lasts 96 cycles instead of 95.
            sampleError += CYCLES_PER_SAMPLE - sampleCycles;
            if (sampleError >= 1) {
                subSampleCycles--;
                sampleError -= 1;
            }

            int periodCycles = Math.max(0, sampleCycles - subSampleCycles);
            // The partial total in sample plus the rest from getSamples is divided by the period
            // length, but never by less than sampleCycles.
            int divisor = Math.max(sampleCycles, periodCycles);

            controller.advanceChannels(periodCycles);
            numCycles -= periodCycles;

            for (int i = 0; i < 4; i++) {
                // A disabled channel keeps its last averaged value.
                final int amp = controller.isChannelEnabled(i)
                        ? ((sample[i] + controller.getSamples(i)) / divisor) : amplitude[i];
                sample[i] = 0;
                amplitude[i] = amp;

                final boolean chEnableLeft = controller.isTerminalEnabled(false, i);
                final boolean chEnableRight = controller.isTerminalEnabled(true, i);

                {
                    // Maps amp to 15 - 2 * amp scaled by the terminal volume, or to 0 when the
                    // channel is off for this side. For example, amp 0 at volume 7 gives 105.
                    final double middle = chEnableLeft
                            ? ((15 - amp * 2) * controller.getTerminalVolume(false))
                            : 0;
                    // One-pole high-pass: the output is the input minus the stored charge, and the
                    // new charge is the input minus output times HIGH_PASS_RATE. The left side
                    // uses slot 2i and the right side uses slot 2i + 1.
                    final double output = middle - capacitors[i << 1];
                    capacitors[i << 1] = middle - output * HIGH_PASS_RATE;

                    final int outAmp = (int) output;
                    fireAmplitude(i, false, outAmp);

                    if (!channelMuted[i]) {
                        left += outAmp;
                    }
                }

                {
                    final double middle = chEnableRight
                            ? ((15 - amp * 2) * controller.getTerminalVolume(true))
                            : 0;
                    final double output = middle - capacitors[(i << 1) | 1];
                    capacitors[(i << 1) | 1] = middle - output * HIGH_PASS_RATE;

                    final int outAmp = (int) output;
                    fireAmplitude(i, true, outAmp);
                    if (!channelMuted[i]) {
                        right += outAmp;
                    }
                }
            }

            // Vin is averaged like the other channels, centred by subtracting 60 and scaled by the
            // terminal volume, with no high-pass stage. Its amplitude is reported even when that
            // side is off.
            if (vinProvider != null) {
                vinProvider.advance(periodCycles);
                final int amp = (sample[4] + vinProvider.getSamples()) / divisor;
                sample[4] = 0;
                amplitude[4] = amp;

                final boolean chEnableLeft = controller.isVinEnabled(false);
                final boolean chEnableRight = controller.isVinEnabled(true);
                fireAmplitude(4, false, (amp - 60) * controller.getTerminalVolume(false));
                fireAmplitude(4, true, (amp - 60) * controller.getTerminalVolume(true));

                if (!channelMuted[4]) {
                    if (chEnableLeft) {
                        left += (amp - 60) * controller.getTerminalVolume(false);
                    }
                    if (chEnableRight) {
                        right += (amp - 60) * controller.getTerminalVolume(true);
                    }
                }
            }

            // Values are shifted by valueShift; at multiplier 1, the bound sum of 960 shifted by 5
            // is 30720.
            if (soundEnabled) {
                writeSample16bit(left << valueShift);
                writeSample16bit(right << valueShift);
            }

            // This period used up any gathered cycles, so the next one starts empty.
            subSampleCycles = 0;
        }
        // Leftover cycles are advanced now, and their totals are held in sample until a later call
        // completes the period.
        if (numCycles > 0) {
            controller.advanceChannels(numCycles);
            for (int i = 0; i < 4; i++) {
                sample[i] += controller.getSamples(i);
            }
            if (vinProvider != null) {
                vinProvider.advance(numCycles);
                sample[4] += vinProvider.getSamples();
            }
            subSampleCycles += numCycles;
        }
        prevCycles = cycle;
    }

    /**
     * Plays the buffer, then resets the cycle origin so the next frame's counts start at 0.
     */
    public void finishFrame() {
        play();
        prevCycles = 0;
    }
}
