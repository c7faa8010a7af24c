package components.sound;

import components.OutputListener;

import java.util.Arrays;
import java.util.LinkedList;

/**
 * FM sound chip (OPLL): nine two-operator channels, or six channels plus five rhythm sounds in
 * rhythm mode. Register writes come in through processInput and are echoed to output listeners;
 * generateChannels produces one sample per 72 clock cycles.
 */
public class YM2413 {

	/**
	 * Register in bits 0-5, value in bits 6-13: register 0x10 with value 0xAB gives 0x10 | 0x2AC0
	 * = 0x2AD0.
	 */
	public static final int REGISTER_WRITE = 0x330000; // data = reg | value << 6, fired before the write
	public static final int UPDATE         = 0x33007f; // data = time

	/**
	 * Instrument patches 1-15 and the bass drum, snare/hi-hat and tom/cymbal patches (16-18), as
	 * documented for the chip's ROM. Patch 0 is the user patch in registers 0-7.
	 */
	private static final int[][] PATCHES = {
		{ 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 },
		{ 0x71, 0x61, 0x1e, 0x17, 0xd0, 0x78, 0x00, 0x17 }, // violin
		{ 0x13, 0x41, 0x1a, 0x0d, 0xd8, 0xf7, 0x23, 0x13 }, // guitar
		{ 0x13, 0x01, 0x99, 0x00, 0xf2, 0xc4, 0x21, 0x23 }, // piano
		{ 0x11, 0x61, 0x0e, 0x07, 0x8d, 0x64, 0x70, 0x27 }, // flute
		{ 0x32, 0x21, 0x1e, 0x06, 0xe1, 0x76, 0x01, 0x28 }, // clarinet
		{ 0x31, 0x22, 0x16, 0x05, 0xe0, 0x71, 0x00, 0x18 }, // oboe
		{ 0x21, 0x61, 0x1d, 0x07, 0x82, 0x81, 0x11, 0x07 }, // trumpet
		{ 0x33, 0x21, 0x2d, 0x13, 0xb0, 0x70, 0x00, 0x07 }, // organ
		{ 0x61, 0x61, 0x1b, 0x06, 0x64, 0x65, 0x10, 0x17 }, // horn
		{ 0x41, 0x61, 0x0b, 0x18, 0x85, 0xf0, 0x81, 0x07 }, // synthesizer
		{ 0x33, 0x01, 0x83, 0x11, 0xea, 0xef, 0x10, 0x04 }, // harpsichord
		{ 0x17, 0xc1, 0x24, 0x07, 0xf8, 0xf8, 0x22, 0x12 }, // vibraphone
		{ 0x61, 0x50, 0x0c, 0x05, 0xd2, 0xf5, 0x40, 0x42 }, // synth bass
		{ 0x01, 0x01, 0x55, 0x03, 0xe9, 0x90, 0x03, 0x02 }, // acoustic bass
		{ 0x41, 0x41, 0x89, 0x03, 0xf1, 0xe4, 0xc0, 0x13 }, // electric guitar
		{ 0x01, 0x01, 0x18, 0x0f, 0xdf, 0xf8, 0x6a, 0x6d }, // bass drum
		{ 0x01, 0x01, 0x00, 0x00, 0xc8, 0xd8, 0xa7, 0x68 }, // hi-hat / snare drum
		{ 0x05, 0x01, 0x00, 0x00, 0xf8, 0xaa, 0x59, 0x55 }, // tom / top cymbal
	};

	/** Frequency multiplier times two (MULT 0 is one half). */
	private static final int[] MULTIPLIERS = { 1, 2, 4, 6, 8, 10, 12, 14, 16, 18, 20, 20, 24, 24, 30, 30 };

	/** Key scale level at block 7 by the top four F-number bits, in 0.375 dB steps. */
	private static final int[] KEY_SCALE_LEVELS = { 0, 48, 64, 74, 80, 86, 90, 94, 96, 100, 102, 104, 106, 108, 110, 112 };

	/** Rhythm key bits of register 0x0E for slots 12-17: BD, BD, HH, SD, TOM, TCY. */
	private static final int[] RHYTHM_KEYS = { 0x10, 0x10, 0x01, 0x08, 0x04, 0x02 };

	/** Envelope attenuation is counted in 0.375 dB steps; 128 steps (48 dB) end the sound. */
	private static final int EG_MAX = 128;
	/**
	 * EG_OFF slots produce no output until their key goes on again.
	 */
	private static final int EG_OFF = 0, EG_ATTACK = 1, EG_DECAY = 2, EG_SUSTAIN = 3, EG_RELEASE = 4;

	/** Tremolo depth in 0.375 dB steps (4.8 dB) and vibrato depth as a frequency ratio (about 13.5 cents). */
	private static final float AM_DEPTH = 12.8f;
	/**
	 * pmFactor swings the phase increment between 1 - 0.0078 and 1 + 0.0078.
	 */
	private static final double PM_DEPTH = 0.0078;

	/** Eleven outputs at full level (six melody channels plus five rhythm sounds) stay within ±3072. */
	private static final float AMPLITUDE = 3072f / 11;

	/**
	 * One sine period in 1024 steps; a slot's phase is indexed by its top 10 bits.
	 */
	private static final float[] SINE = new float[1024];
	/** Linear level by attenuation in 1/16 of a 0.375 dB step. */
	private static final float[] LEVELS = new float[384 * 16];

	static {
		for (int i = 0; i < SINE.length; i++) {
			SINE[i] = (float) Math.sin(2 * Math.PI * i / SINE.length);
		}
		for (int i = 0; i < LEVELS.length; i++) {
			// Index 16 is one 0.375 dB step; index 256 is 6 dB, giving about 0.501.
			LEVELS[i] = (float) Math.pow(10, -i * 0.375 / 16 / 20);
		}
	}

	private final double amStep;
	private final double pmStep;
	private final LinkedList<OutputListener> listenerList = new LinkedList<OutputListener>();
	private OutputListener[] listeners = new OutputListener[0];

	private final int[] regs = new int[0x40];
	private int latchedRegister;

	// Slot 2 * channel is the modulator and slot 2 * channel + 1 the carrier.
	private final int[] phase = new int[18];
	private final float[] envelope = new float[18];
	private final int[] envelopeState = new int[18];
	private final boolean[] keyOn = new boolean[18];
	private final float[][] feedback = new float[9][2];
	private int noise;
	private double amPhase;
	private double pmPhase;
	private float amLevel;
	private double pmFactor;

	/**
	 * amStep and pmStep are the share of an LFO period per sample; at 3579545 cycles per second
	 * the tremolo takes about 13,400 samples.
	 */
	public YM2413(int cyclesPerSecond) {
		// The tremolo (3.7 Hz) and vibrato (6.4 Hz) rates per sample, one sample being 72 cycles.
		amStep = 3.7 * 72 / cyclesPerSecond;
		pmStep = 6.4 * 72 / cyclesPerSecond;
		reset();
	}

	public void processInput(int port, int data, int time) {
		// Even ports latch the register number and odd ports write its data; a latched number of
		// 0x40 or above makes data writes do nothing.
		if ((port & 1) == 0) {
			latchedRegister = data & 0xFF;
		} else if (latchedRegister < regs.length) {
			// The sound output catches up to the time of the write; listeners then see the write
			// while the old value is still in place.
			fireOutputAvailable(UPDATE, time);
			// The register number is below 0x40 here, so it fits the six low bits of the event
			// data.
			fireOutputAvailable(REGISTER_WRITE, latchedRegister | (data & 0xFF) << 6);
			writeReg(latchedRegister, data);
		}
	}

	public void writeReg(int reg, int value) {
		// Direct calls are masked to the 64 registers and a byte value.
		regs[reg & 0x3F] = value & 0xFF;
		// Key bits take effect on every write, so a key on or off starts its envelope at once.
		updateKeys();
	}

	public void reset() {
		Arrays.fill(regs, 0);
		latchedRegister = 0;
		Arrays.fill(phase, 0);
		// EG_MAX is full attenuation, so every slot starts silent.
		Arrays.fill(envelope, EG_MAX);
		Arrays.fill(envelopeState, EG_OFF);
		Arrays.fill(keyOn, false);
		for (float[] f : feedback) {
			Arrays.fill(f, 0);
		}
		// The noise register must not be zero: a zero register would only ever shift in zero bits.
		noise = 1;
		amPhase = 0;
		pmPhase = 0;
	}

	private boolean isRhythm() {
		return (regs[0x0E] & 0x20) != 0;
	}

	/** A slot starts its attack when its key goes on and its release when the key goes off. */
	private void updateKeys() {
		for (int s = 0; s < 18; s++) {
			// Both slots of a channel share the key bit 4 of register 0x20 + channel.
			boolean on = (regs[0x20 + (s >> 1)] & 0x10) != 0;
			if (s >= 12 && isRhythm()) {
				// In rhythm mode slots 12-17 also sound while their rhythm bit in register 0x0E is
				// set.
				on |= (regs[0x0E] & RHYTHM_KEYS[s - 12]) != 0;
			}
			if (on && !keyOn[s]) {
				// The phase restarts but the envelope does not, so the attack starts from the
				// current level.
				phase[s] = 0;
				envelopeState[s] = EG_ATTACK;
			} else if (!on && keyOn[s] && envelopeState[s] != EG_OFF) {
				// A slot that has already died out stays off.
				envelopeState[s] = EG_RELEASE;
			}
			keyOn[s] = on;
		}
	}

	private int getPatchByte(int channel, int index) {
		// In rhythm mode channels 6-8 use the built-in patches 16-18; otherwise bits 4-7 of
		// register 0x30 + channel pick the patch.
		int instrument = channel >= 6 && isRhythm() ? 10 + channel : regs[0x30 + channel] >> 4;
		return instrument == 0 ? regs[index] : PATCHES[instrument][index];
	}

	private int getFNumber(int channel) {
		// Nine bits: register 0x10 + channel gives bits 0-7 and bit 0 of 0x20 + channel gives bit
		// 8, e.g. 0x81 with bit 8 set is 0x181.
		return regs[0x10 + channel] | (regs[0x20 + channel] & 1) << 8;
	}

	private int getBlock(int channel) {
		return (regs[0x20 + channel] >> 1) & 7;
	}

	/** Envelope steps per sample for a rate of 0 to 63. */
	private static float getSteps(int rate) {
		// Rate 4 gives 8/65536 steps per sample, rate 60 gives 2 and rate 63 gives 3.5.
		return rate == 0 ? 0 : (4 + (rate & 3)) * (float) (1 << (rate >> 2)) / 65536;
	}

	private void advanceSlot(int s) {
		int channel = s >> 1;
		int car = s & 1;
		int flags = getPatchByte(channel, car);
		int fnum = getFNumber(channel);
		int block = getBlock(channel);

		// The phase has 19 bits: F-number 256, block 4 and MULT 1 (factor 2) add 4096 per sample,
		// one period every 128 samples.
		int increment = ((fnum << block) * MULTIPLIERS[flags & 0x0F]) >> 1;
		if ((flags & 0x40) != 0) {
			// Bit 6 of the patch byte turns on vibrato.
			increment = (int) (increment * pmFactor);
		}
		// The top 10 bits of the masked phase index SINE.
		phase[s] = (phase[s] + increment) & 0x7FFFF;

		// keyCode is 0-15: the block times two plus F-number bit 8.
		int keyCode = block << 1 | fnum >> 8;
		// With bit 4 (KSR) set the full key code speeds up the rates, otherwise only its top two
		// bits do.
		int rks = (flags & 0x10) != 0 ? keyCode : keyCode >> 2;
		int rates = getPatchByte(channel, 4 + car);
		int levels = getPatchByte(channel, 6 + car);
		boolean sustained = (flags & 0x20) != 0;
		int r;
		switch (envelopeState[s]) {
			case EG_ATTACK:
				r = getRate(rates >> 4, rks);
				// Rates 60-63 reach full level in a single sample.
				if (r >= 60) {
					envelope[s] = 0;
				} else {
					// The attack is exponential: the closer to full level, the smaller the step.
					envelope[s] -= getSteps(r) * (envelope[s] + 8) / 8;
				}
				if (envelope[s] <= 0) {
					envelope[s] = 0;
					envelopeState[s] = EG_DECAY;
				}
				break;
			case EG_DECAY:
				envelope[s] += getSteps(getRate(rates & 0x0F, rks));
				// The sustain level in bits 4-7 counts 8 steps (3 dB) per unit.
				if (envelope[s] >= (levels >> 4) * 8) {
					envelope[s] = (levels >> 4) * 8;
					envelopeState[s] = EG_SUSTAIN;
				}
				break;
			case EG_SUSTAIN:
				// Sustained tones hold their level; percussive tones keep decaying at the release rate.
				if (!sustained) {
					// For percussive tones this nibble is the release rate.
					envelope[s] += getSteps(getRate(levels & 0x0F, rks));
				}
				break;
			case EG_RELEASE:
				// The channel's sustain bit slows the release to rate 5; percussive tones release at 7.
				r = (regs[0x20 + channel] & 0x20) != 0 ? 5 : sustained ? levels & 0x0F : 7;
				envelope[s] += getSteps(getRate(r, rks));
				break;
		}
		// An attacking slot never ends here, since the attack only lowers the attenuation.
		if (envelope[s] >= EG_MAX && envelopeState[s] != EG_ATTACK) {
			envelope[s] = EG_MAX;
			envelopeState[s] = EG_OFF;
		}
	}

	private static int getRate(int rate, int rks) {
		// Rate 0 stays 0 whatever the key scaling; others are capped, e.g. rate 15 with rks 15
		// gives 75, then 63.
		return rate == 0 ? 0 : Math.min(63, 4 * rate + rks);
	}

	/** The slot's output from -1 to 1 at a phase of 0 to 1023. */
	private float getOutput(int s, int wavePhase) {
		if (envelopeState[s] == EG_OFF) {
			return 0;
		}
		int channel = s >> 1;
		int car = s & 1;
		int flags = getPatchByte(channel, car);
		int ksl = getPatchByte(channel, 2 + car) >> 6;
		// Bit 7 of the patch byte adds the tremolo depth of up to 12.8 steps.
		float attenuation = envelope[s] + amLevel * ((flags >> 7) & 1);
		if (ksl != 0) {
			int block = getBlock(channel);
			// F-number bits 5-8 pick the level, less 16 steps (6 dB) per block below 7; KSL 1-3
			// shifts it by 2, 1 or 0, e.g. index 15 at block 5 gives 80 steps, or 20 with KSL 1.
			attenuation += Math.max(0, KEY_SCALE_LEVELS[getFNumber(channel) >> 5] - 16 * (7 - block)) >> (3 - ksl);
		}
		if (car != 0) {
			// The carrier takes the channel volume, 0-15 in steps of 3 dB.
			attenuation += (regs[0x30 + channel] & 0x0F) * 8;
		} else if (channel >= 7 && isRhythm()) {
			// Hi-hat and tom take their volume from the instrument bits.
			attenuation += (regs[0x30 + channel] >> 4) * 8;
		} else {
			// The modulator takes the patch's total level, 0-63 in steps of 0.75 dB.
			attenuation += (getPatchByte(channel, 2) & 0x3F) * 2;
		}
		// Attenuation is kept in 1/16 steps; 384 steps (144 dB) and beyond give silence.
		int index = (int) (attenuation * 16);
		if (index >= LEVELS.length) {
			return 0;
		}
		// The phase may be negative or beyond 1023 after modulation; the mask wraps it into one
		// period.
		float wave = SINE[wavePhase & 1023];
		// Bit 4 (carrier) or bit 3 (modulator) of patch byte 3 cuts off the negative half-wave.
		if (wave < 0 && (getPatchByte(channel, 3) & (car != 0 ? 0x10 : 0x08)) != 0) {
			return 0;
		}
		return wave * LEVELS[index];
	}

	/** Two-operator output of a channel: the modulator, with its feedback, shifts the carrier's phase. */
	private float getChannelOutput(int channel) {
		int m = 2 * channel;
		int fb = getPatchByte(channel, 3) & 7;
		float[] history = feedback[channel];
		// Feedback 7 adds the sum of the last two outputs in periods, up to two at full level;
		// feedback 1 with both at full shifts by 32 of 1024.
		float modulation = fb == 0 ? 0 : (history[0] + history[1]) * (1 << fb) / 128;
		float mod = getOutput(m, (phase[m] >> 9) + (int) (modulation * 1024));
		// Keeps the last two modulator outputs, newest first.
		history[1] = history[0];
		history[0] = mod;
		// A full modulator output shifts the carrier by two periods.
		return getOutput(m + 1, (phase[m + 1] >> 9) + (int) (mod * 2048));
	}

	/**
	 * Adds the 14 outputs into buffers[0..13]: the nine melody channels, then bass drum, snare
	 * drum, tom, top cymbal and hi-hat. In rhythm mode channels 6-8 play the rhythm sounds.
	 */
	public void generateChannels(float[][] buffers, int numSamples) {
		for (int n = 0; n < numSamples; n++) {
			// Both LFO phases stay in [0, 1).
			amPhase = (amPhase + amStep) % 1;
			pmPhase = (pmPhase + pmStep) % 1;
			// amLevel runs from 0 to 12.8 steps.
			amLevel = AM_DEPTH * (float) (1 - Math.cos(2 * Math.PI * amPhase)) / 2;
			pmFactor = 1 + PM_DEPTH * Math.sin(2 * Math.PI * pmPhase);
			// 23-bit noise register with taps at bits 0 and 14; the new bit enters at bit 22.
			int bit = ((noise >> 14) ^ noise) & 1;
			noise = (noise >> 1) | bit << 22;
			// All slots advance before any output, so every output of a sample sees the same phase
			// and envelope step.
			for (int s = 0; s < 18; s++) {
				advanceSlot(s);
			}
			// Rhythm mode is read once per sample, so one sample never mixes both modes.
			boolean rhythm = isRhythm();
			for (int channel = 0; channel < (rhythm ? 6 : 9); channel++) {
				// Outputs are added, not stored: the caller must clear the 14 buffers of at least
				// numSamples entries.
				buffers[channel][n] += getChannelOutput(channel) * AMPLITUDE;
			}
			if (rhythm) {
				// Hi-hat, snare and cymbal mix bits of the hi-hat and cymbal phases with noise.
				int hh = phase[14] >> 9;
				// Slot 14 is the hi-hat and slot 17 the top cymbal.
				int tc = phase[17] >> 9;
				int n1 = noise & 1;
				int x = ((hh >> 2) ^ (hh >> 7) | (hh >> 3) ^ (tc >> 5) | (tc >> 3) ^ (tc >> 5)) & 1;
				// Bit 8 of the hi-hat phase decides the snare's half-wave: a phase of 512 or more
				// lies in the negative half of SINE.
				int hh8 = (hh >> 8) & 1;
				buffers[9][n] += getChannelOutput(6) * AMPLITUDE;
				// Phase bit 8 is flipped by the noise bit.
				buffers[10][n] += getOutput(15, hh8 << 9 | (hh8 ^ n1) << 8) * AMPLITUDE;
				buffers[11][n] += getOutput(16, phase[16] >> 9) * AMPLITUDE;
				buffers[12][n] += getOutput(17, x << 9 | 0x80) * AMPLITUDE;
				// The hi-hat's phase depends only on x and the noise bit, not on its own phase.
				buffers[13][n] += getOutput(14, x << 9 | ((x ^ n1) != 0 ? 0xd0 : 0x34)) * AMPLITUDE;
			}
		}
	}

	protected void fireOutputAvailable(int address, int data) {
		for (OutputListener l: listeners) {
			// The listener array is a snapshot, so listeners may be added or removed during a
			// call.
			l.outputAvailable(address, data, 0);
		}
	}

	public void addOutputListener(OutputListener l) {
		// A listener is added only once, at the front, so the newest one is called first.
		if (!listenerList.contains(l)) {
			listenerList.addFirst(l);
			listeners = listenerList.toArray(new OutputListener[listenerList.size()]);
		}
	}

	public void removeOutputListener(OutputListener l) {
		if (listenerList.remove(l)) {
			listeners = listenerList.toArray(new OutputListener[listenerList.size()]);
		}
	}

	public interface State {
		State clone();
		int getReg(int i);
		int getLatchedRegister();
	}

	public State getState() {
		// This view reads live fields, so it changes as the chip runs; clone() takes a fixed copy.
		return new State() {
			// A clone of this view copies the 64 registers at that moment.
			@Override
			public State clone() {
				return new StateClone(this);
			}
			@Override
			public int getReg(int i) {
				return regs[i];
			}
			@Override
			public int getLatchedRegister() {
				return latchedRegister;
			}
		};
	}

	/**
	 * The state holds only registers: the chip restarts from silence and keys the channels whose
	 * key bits are set.
	 */
	public void setState(State state) {
		// The reset leaves every slot silent and off, so the keys set in the loaded registers
		// start an attack.
		reset();
		for (int i = 0; i < regs.length; i++) {
			regs[i] = state.getReg(i);
		}
		latchedRegister = state.getLatchedRegister();
		updateKeys();
	}

	private static class StateClone implements State {
		private final int[] regs = new int[0x40];
		private final int latchedRegister;
		public StateClone(State original) {
			// Reads through the interface, so cloning a live view or a clone gives the same copy.
			for (int i = 0; i < regs.length; i++) {
				regs[i] = original.getReg(i);
			}
			latchedRegister = original.getLatchedRegister();
		}
		@Override
		public State clone() {
			return new StateClone(this);
		}
		@Override
		public int getReg(int i) {
			return regs[i];
		}
		@Override
		public int getLatchedRegister() {
			return latchedRegister;
		}
	}

}
