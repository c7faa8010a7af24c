package components.sound;

import components.OutputListener;

import java.util.Arrays;
import java.util.LinkedList;

public class GBSoundController {

	/**
	 * The address to specify for {@link OutputListener outputs} when the wave pattern RAM
	 * is accessed while the wave channel is playing.
	 */
	public static final int WAVE_RAM_CORRUPTION = 0x28;
	
	/** The number of cycles in one step of the frame sequencer. */
	private static final int PHASE_CYCLES = 0x2000;
	
	/**
	 * The duty patterns used for the square wave generators. Use
	 * {@link #getDutyPattern(int) getDutyPattern} to get the correct
	 * pattern for a channel (or null if channel does not use this).
	 */
	private static final int[][] DUTY_PATTERN = {
		/* 12.5% */ {0,0,0,0,0,0,0,1},
		/* 25%   */ {1,0,0,0,0,0,0,1},
		/* 50%   */ {1,0,0,0,0,1,1,1},
		/* 75%   */ {0,1,1,1,1,1,1,0}
	};

	/** The list of all output listeners registered with this sound controller. */
	private final LinkedList<OutputListener> listenerList = new LinkedList<OutputListener>();
	
	/**
	 * The array of all the output listeners currently registered with
	 * this controller. Used to improve performance (avoiding the requirement
	 * for a sub-iterator).
	 */
	private OutputListener[] listeners = new OutputListener[0];
	
	/** The object that provides where the input to the GB sound controller is coming from. */
	private VinProvider vinProvider;
	
	/** The current step of the frame sequencer (0-7). */
	private int phase;
	
	/**
	 * The 14-bit counter used for the noise channel. The LFSR is clocked when the bit
	 * selected by the shift in {@link #regNR43} changes from 0 to 1.
	 */
	private int noiseCounter;
	
	/** Extra cycles added to the noise channel counter on its next reload. */
	private int noiseCounterOffset;
	
	/** Set when the noise channel counter was reloaded from exactly zero during the last advance. */
	private boolean noiseCounterJustReloaded;
	
	/** The linear feedback shift register of the noise channel. */
	private int regLinearFeedbackShift = 1;
	
	/** The value of the internal frequency register used by Channel 1 for sweep. */
	private int sweepFrequency;
	
	/** The addend used to update the internal sweep frequency register of Channel 1. */
	private int sweepAddend;
	
	/** The counter for Channel 1's sweep. A sweep update occurs when it reaches 7. */
	private int sweepCounter;
	
	/**
	 * The cycles after a Channel 1 trigger during which the sweep frequency and addend
	 * are not reloaded from the frequency registers.
	 */
	private int sweepRestartHold;
	
	/** Whether the sweep shift was zero at the last sweep update. */
	private boolean sweepUnshifted;
	
	/** Whether a delayed sweep calculation is pending (as well as for how long). */
	private int delaySweepCalc;
	
	/** Whether the envelope of each channel is enabled. */
	private final boolean[] envelopeEnabled = new boolean[4];
	
	/**
	 * The envelope countdown for each sound channel. The array is
	 * associated with {channel1, channel2, unused, channel4}.
	 */
	private final int[] delayEnvelope = new int[4];
	
	/**
	 * The relative volume of each sound channel (between 0 and 15). The array is
	 * associated with {channel1, channel2, unused, channel4}.
	 */
	private final int[] volume = new int[4];
	
	/** Set when the wave channel has been triggered and has not yet stepped to its next sample. */
	private boolean waveChannelJustEnabled;
	
	/**
	 * The output of each sound generator, 0-1 for the square and noise
	 * generators and 0-15 for the wave channel.
	 */
	private final int[] output = new int[4];
	
	/** The cycles remaining until the next generator step of each channel. */
	private final int[] counter = new int[4];
	
	/**
	 * The phase of each channel within its waveform. This is used as the
	 * index into the duty pattern for the square wave generators and into
	 * the wave pattern RAM for the wave channel. The final entry is not used.
	 */
	private final int[] generatorPhase = new int[4];
	
	/** The current amplitude of each channel. */
	private final int[] sample = new int[4];
	
	/** The amplitude of each channel summed over the cycles of the last advance. */
	private final int[] samples = new int[4];
	
	/** The cycle within the sequencer step at which sound was last switched on or off. */
	private int cycleOffset;
	
	/** NR10 (FF10h): Channel 1 sweep period (bits 6-4), negate (bit 3) and shift (bits 2-0). */
	private int regNR10;
	
	/** NR11 (FF11h): Channel 1 duty (bits 7-6) and length counter (bits 5-0). */
	private int regNR11;
	
	/** NR12 (FF12h): Channel 1 initial volume (bits 7-4), envelope increase (bit 3) and period (bits 2-0). */
	private int regNR12;
	
	/** NR13 (FF13h): Channel 1 frequency, low 8 bits. */
	private int regNR13;
	
	/** NR14 (FF14h): Channel 1 trigger (bit 7), length enable (bit 6) and frequency high bits (bits 2-0). */
	private int regNR14;

	/** NR21 (FF16h): Channel 2 duty (bits 7-6) and length counter (bits 5-0). */
	private int regNR21;
	
	/** NR22 (FF17h): Channel 2 initial volume (bits 7-4), envelope increase (bit 3) and period (bits 2-0). */
	private int regNR22;
	
	/** NR23 (FF18h): Channel 2 frequency, low 8 bits. */
	private int regNR23;
	
	/** NR24 (FF19h): Channel 2 trigger (bit 7), length enable (bit 6) and frequency high bits (bits 2-0). */
	private int regNR24;
	
	/** NR30 (FF1Ah): Channel 3 DAC enable (bit 7). */
	private int regNR30;
	
	/** NR31 (FF1Bh): Channel 3 length counter (8 bits). */
	private int regNR31;
	
	/** NR32 (FF1Ch): Channel 3 output level (bits 6-5): 0 mute, 1 full, 2 half, 3 quarter. */
	private int regNR32;
	
	/** NR33 (FF1Dh): Channel 3 frequency, low 8 bits. */
	private int regNR33;
	
	/** NR34 (FF1Eh): Channel 3 trigger (bit 7), length enable (bit 6) and frequency high bits (bits 2-0). */
	private int regNR34;
	
	/**
	 * The wave pattern RAM (FF30h-FF3Fh): 16 bytes holding 32 4-bit samples,
	 * the high nibble of each byte being played first.
	 */
	protected final int[] wavePatternRAM = {
		0xAC, 0xDD, 0xDA, 0x48,
		0x36, 0x02, 0xCF, 0x16,
		0x2C, 0x04, 0xE5, 0x2C,
		0xAC, 0xDD, 0xDA, 0x48	};
	
	/** NR41 (FF20h): Channel 4 length counter (bits 5-0). */
	private int regNR41;
	
	/** NR42 (FF21h): Channel 4 initial volume (bits 7-4), envelope increase (bit 3) and period (bits 2-0). */
	private int regNR42;
	
	/** NR43 (FF22h): Channel 4 shift (bits 7-4), 7-bit width (bit 3) and divisor (bits 2-0). */
	private int regNR43;
	
	/** NR44 (FF23h): Channel 4 trigger (bit 7) and length enable (bit 6). */
	private int regNR44;
	
	/** NR50 (FF24h): Vin to SO2 (bit 7), SO2 volume (bits 6-4), Vin to SO1 (bit 3), SO1 volume (bits 2-0). */
	private int regNR50;
	
	/** NR51 (FF25h): channel routing to SO1 (bits 3-0) and SO2 (bits 7-4). */
	private int regNR51;
	
	/** NR52 (FF26h): master sound enable (bit 7) and channel status flags (bits 3-0). */
	private int regNR52;
	
	/** The current state of the algorithm for enabling the sound system. */
	private EnableState enableState;
	
	/** Clock the sweep counter and update the sweep. */
	private void clockSweep() {
		// Wraps at 8 so the counter always stays in 0-7.
		this.sweepCounter = (this.sweepCounter+1)&0x7;
		this.calculateSweep(true);
	}
	
	/**
	 * Recalculate the sweep frequency.
	 * @param clocked whether the calculation is associated with a clock
	 */
	private void calculateSweep(boolean clocked) {
		if (!clocked) {
			if (this.sweepRestartHold <= 0) {
				// During the hold-off after a trigger the working frequency is not reloaded from
				// NR13/NR14.
				this.sweepFrequency = ((this.regNR14&0x7)<<8) | this.regNR13;
			}
			if ((this.regNR10&0x8) != 0) {
				// Inverting on every unclocked calculation flips the stored addend back and forth,
				// so this path must run exactly once per pending calculation.
				this.sweepAddend ^= 0x7FF;
			}
		}
		// The negate bit adds 1 because the addend has been inverted with XOR 0x7FF, making
		// frequency + ~addend + 1 an 11-bit subtraction.
		int newFrequency = this.sweepFrequency + this.sweepAddend + ((this.regNR10&0x8)>>3);
		
		// Turn off channel 1 when the new frequency overflows 11 bits
		if (!clocked && (this.regNR10&0x8) == 0 && newFrequency > 2047) {
			fireOutputAvailable(0x26, this.regNR52 &= ~0x01);
		}
		
		// A sweep update happens only when the counter reaches 7 and the sweep period in bits 6-4
		// is non-zero.
		if (clocked && this.sweepCounter == 0x7 && (this.regNR10&0x70) != 0) {
			if ((this.regNR10 & 0x07) != 0) {
				// With a zero shift the frequency registers keep their value; only the counter and
				// addend are reloaded.
				this.regNR13 = newFrequency & 0xFF;
				this.regNR14 = (this.regNR14&0xF8)|((newFrequency&0x700)>>8);

			}
			if (this.sweepRestartHold <= 0) {
				this.sweepAddend = (((this.regNR14&0x7)<<8) | this.regNR13)>>(this.regNR10&0x7);
			}
			this.sweepUnshifted = (this.regNR10&0x7) == 0;
			// The overflow check is scheduled 4 cycles per shift step plus 4; e.g. a shift of 3
			// gives 16 cycles.
			this.delaySweepCalc = (this.regNR10&0x7)*4+4;
			// The counter is reloaded as the period XOR 7, so it climbs to 7 after period steps;
			// e.g. period 2 starts at 5 and reaches 7 after 2 clocks.
			this.sweepCounter = ((this.regNR10 >> 4) & 0x7)^0x7;
		}
	}
	
	/**
	 * Check if the length counter is currently enabled.
	 * @param channel channel to check
	 * @return whether length has been enabled
	 */
	private boolean isLengthCounterEnabled(int channel) {
		switch (channel) {
		case 0: return (this.regNR14&0x40) != 0;
		case 1: return (this.regNR24&0x40) != 0;
		case 2: return (this.regNR34&0x40) != 0;
		case 3: return (this.regNR44&0x40) != 0;
		default: return false;
		}
	}
	
	/** 
	 * Advance the length counter of a channel. If the length counter
	 * expires, the sound channel is turned off.
	 * @param channel channel to update
	 */
	private void clockLengthCounter(int channel) {
		switch (channel) {
		case 0:
			if ((this.regNR11 & 0x3F) < 0x3F) {
				this.regNR11 += 1;
			} else {
				this.regNR11 &= 0xC0;
				fireOutputAvailable(0x26, this.regNR52 &= ~0x01);
			}
			break;
		case 1:
			if ((this.regNR21 & 0x3F) < 0x3F) {
				this.regNR21 += 1;
			} else {
				this.regNR21 &= 0xC0;
				fireOutputAvailable(0x26, this.regNR52 &= ~0x02);
			}
			break;
		case 2:
			if (this.regNR31 < 0xFF) {
				this.regNR31 += 1;
			} else {
				this.regNR31 = 0;
				fireOutputAvailable(0x26, this.regNR52 &= ~0x04);
			}
			break;
		case 3:
			if ((this.regNR41 & 0x3F) < 0x3F) {
				this.regNR41 += 1;
			} else {
				this.regNR41 &= 0xC0;
				fireOutputAvailable(0x26, this.regNR52 &= ~0x08);
			}
			break;
		}
	}
	
	/** Clock the length counters of all channels that have their length enabled. */
	private void clockLengthCounters() {
		if (isLengthCounterEnabled(0)) {
			clockLengthCounter(0);
		}
		if (isLengthCounterEnabled(1)) {
			clockLengthCounter(1);
		}
		if (isLengthCounterEnabled(2)) {
			clockLengthCounter(2);
		}
		if (isLengthCounterEnabled(3)) {
			clockLengthCounter(3);
		}
	}
	
	/**
	 * Clock a single envelope.
	 * @param chan the channel to update
	 * @param updates whether only an enabled channel with an expired countdown is clocked
	 */
	private void clockEnvelope(int chan, boolean updates) {
		int envReg = 0;
		switch (chan) {
		case 0: envReg = this.regNR12; break;
		case 1: envReg = this.regNR22; break;
		case 2: return;
		case 3: envReg = this.regNR42; break;
		}
		// A zero period with no countdown running leaves the envelope frozen.
		if ((envReg & 0x07) == 0 && this.delayEnvelope[chan] == 0) {
			return;
		}
		if (updates) {
			if (!isChannelEnabled(chan) || (envReg & 0x07) == 0 || this.delayEnvelope[chan] != 0) {
				return;
			}
		}
		// Clamped at 0 so a countdown already at 0 reloads from the period instead of going
		// negative.
		this.delayEnvelope[chan] = Math.max(0, this.delayEnvelope[chan] - 1);
		if (this.delayEnvelope[chan] == 0) {
			this.delayEnvelope[chan] = envReg & 0x07;
			int oldVolume = this.volume[chan];
			// If the envelope direction bit is up, one will be added to the current
			// volume. If down, one will be subtracted from the current volume.
			if ((envReg & 0x08) != 0) {
				if (this.volume[chan] < 0xF) {
					this.volume[chan]++;
				}
			} else if (this.volume[chan] > 0x0) {
				this.volume[chan]--;
			}
			// Rescale the current sample of an enabled channel to the new volume
			if (isChannelEnabled(chan) && oldVolume != 0) {
				// The sample is divided before multiplying, so it must be a whole multiple of the
				// old volume (output 0 or 1 times volume) for the rescale to stay exact.
				this.sample[chan] = this.sample[chan]/oldVolume * this.volume[chan];
			}
		}
	}

	/**
	 * Clock the envelopes of channels 1, 2 and 4.
	 * @param updates whether only enabled channels with an expired countdown are clocked
	 */
	private void clockEnvelope(boolean updates) {
		clockEnvelope(0, updates);
		clockEnvelope(1, updates);
		clockEnvelope(3, updates);
	}
	

	/**
	 * Apply the volume change caused by writing the NRx2 register
	 * while the channel is on.
	 * @param chan channel to update
	 * @param newVal the newly-written value for NRx2
	 */
	private void applyZombieVolume(int chan, int newVal) {
		int oldVal = 0;
		switch (chan) {
		case 0: oldVal = this.regNR12; break;
		case 1: oldVal = this.regNR22; break;
		case 2: return;
		case 3: oldVal = this.regNR42; break;
		}
		// An increasing envelope increments the volume
		if ((newVal & 0x08) != 0) {
			// The adjustments below run in order and may push the volume outside 0-15; the final
			// mask wraps it back, e.g. 15 plus 1 becomes 0.
			this.volume[chan]++;
		}
		// When the envelope direction changes, the volume becomes 16 minus the volume
		if (((oldVal^newVal)&0x08) != 0) {
			// e.g. a volume of 5 becomes 11 when the direction bit flips.
			this.volume[chan] = 0x10 - this.volume[chan];
		}
		// Setting a non-zero period from a zero period in decrease mode decrements the volume
		if ((newVal&0x7) != 0 && (oldVal&0x7) == 0 && this.volume[chan] > 0 && (newVal&0x8) == 0) {
			this.volume[chan]--;
		}
		// With a non-zero old period, an increasing envelope decrements the volume
		if ((oldVal&0x7) != 0 && (newVal&0x8) != 0) {
			this.volume[chan]--;
		}
		this.volume[chan] &= 0xF;
	}
	
	/**
	 * Advances the LFSR and returns its lowest bit.
	 * @return the lowest bit of the next LFSR number
	 */
	private int calcNextLFSRNumber() {
		// Feedback is the inverted XOR of bits 0 and 1; with the register cleared to 0 on trigger
		// the first steps feed in ones.
		boolean feedback = (((this.regLinearFeedbackShift ^ (this.regLinearFeedbackShift>>1)) ^ 0x1) & 0x01) != 0;
		
		// The linear feedback shift register is 7/15-bit (depending on bit 3 of Sound Channel 4's Polynomial value)
		this.regLinearFeedbackShift >>= 1;
		
		// The feedback bit is written to bit 14 (always) and bit 6 (in 7-bit mode).
		if (feedback) {
			// In 7-bit mode the feedback is also copied into bit 6 so the low 7 bits repeat on
			// their own short cycle.
			this.regLinearFeedbackShift |= (this.regNR43 & 0x08) != 0 ? 0x4040 : 0x4000;
		} else {
			this.regLinearFeedbackShift &= ~((this.regNR43 & 0x08) != 0 ? 0x4040 : 0x4000);
		}
		
		return this.regLinearFeedbackShift&0x1;
	}
	
	/**
	 * Returns whether the DAC for a channel is enabled.
	 * @param chan the channel to query
	 * @return DAC state
	 */
	public boolean isDACEnabled(int chan) {
		switch (chan) {
		case 0: return (this.regNR12&0xF8) != 0;
		case 1: return (this.regNR22&0xF8) != 0;
		case 2: return (this.regNR30&0x80) != 0;
		case 3: return (this.regNR42&0xF8) != 0;
		default: return false;
		}
	}
	
	/**
	 * Initiate a sound channel for playing. This is initiated when the channel is triggered with bit 7 of
	 * its NRx4 register being set.
	 * @param channel the channel index
	 * @param dt the position within the phase
	 */
	private void initChannel(int channel, int dt) {
		boolean wasEnabled = isChannelEnabled(channel);
		
		// If DAC is turned on, then the channel is enabled
		if (isDACEnabled(channel)) {
			// The status bit follows the DAC, so triggering with the DAC off leaves the channel
			// off.
			fireOutputAvailable(0x26, this.regNR52 |= 1<<channel);
			
		// If DAC is turned off, then the channel is disabled
		} else {
			fireOutputAvailable(0x26, this.regNR52 &= ~(1<<channel));
		}
		
		int oldCounter = this.counter[channel];
		// The new period is loaded first and the channel-specific trigger delays below are added
		// to it.
		this.counter[channel] = getCyclesPerUpdate(channel);
		if (!wasEnabled) {
			// A channel that was off starts from silence; a retriggered one keeps its current
			// level until its next step.
			this.output[channel] = 0;
			this.sample[channel] = 0;
		}
		
		switch (channel) {
		case 0:
			this.volume[channel] = this.regNR12>>4;
			this.delayEnvelope[channel] = this.regNR12&0x7;
			
			// Restart the sweep counter from the sweep period
			this.sweepCounter = ((this.regNR10 >> 4) & 0x7)^0x7;
			
			this.sweepFrequency = 0;
			
			// The addend is only loaded when the sweep shift is non-zero
			this.sweepAddend = (this.regNR10&0x7) != 0 ? (((this.regNR14&0x7)<<8) | this.regNR13)>>(this.regNR10&0x7) : 0;
			// For 8 cycles after a trigger the sweep frequency and addend are not reloaded from
			// the registers.
			this.sweepRestartHold = 8;
			if ((this.regNR10&0x7) != 0) {
				this.sweepUnshifted = false;
			}
			// Schedule the initial overflow check when the sweep shift is non-zero
			if ((this.regNR10&0x7) != 0) {
				this.delaySweepCalc = (this.regNR10&0x7)*4+4;
				if (wasEnabled) {
					// A retrigger while playing pushes the first overflow check one cycle later.
					this.delaySweepCalc += 1;
				}
			}
			// The first step follows the period plus a delay depending on the cycle within the phase
			this.counter[channel] += 8 + (PHASE_CYCLES-dt&0x03);
			if (wasEnabled) {
				// Retriggering a channel that is already on starts its first step 4 cycles sooner.
				this.counter[channel] -= 4;
			}
			break;
			
		case 1:
			this.volume[channel] = this.regNR22>>4;
			this.delayEnvelope[channel] = this.regNR22&0x7;
			// The first step follows the period plus a delay depending on the cycle within the phase
			this.counter[channel] += 8 + (PHASE_CYCLES-dt&0x03);
			if (wasEnabled) {
				this.counter[channel] -= 4;
			}
			break;
			
		case 2:
			// On DMG, retriggering the channel just before it reads its next sample
			// overwrites the start of the wave pattern RAM
			if (wasEnabled && !(this instanceof GBCSoundController) && isDACEnabled(channel) && oldCounter == 1){
				// generatorPhase counts 4-bit samples, so halving it gives the byte index of the
				// next sample, e.g. phase 9 gives byte 5.
				int nextWaveIndex = ((this.generatorPhase[channel] + 1)>>1)&0xF;
				if (nextWaveIndex < 4) {
					this.wavePatternRAM[0] = this.wavePatternRAM[nextWaveIndex];
				} else {
					// For bytes 4-15 the whole aligned group of four holding the next byte is
					// copied to bytes 0-3; e.g. byte 5 copies bytes 4-7.
					System.arraycopy(this.wavePatternRAM, nextWaveIndex&~0x3, this.wavePatternRAM, 0, 4);
				}
			}
			
			this.waveChannelJustEnabled = true;
			
			this.generatorPhase[channel] = 0;
			
			// Delay before the first sample is read
			this.counter[channel] += 5;
			break;
			
		case 3:
			this.volume[channel] = this.regNR42>>4;
			this.delayEnvelope[channel] = this.regNR42&0x7;
			// Clearing the LFSR to 0 means its first steps put out 1s, since the feedback is
			// inverted.
			this.regLinearFeedbackShift = 0;
			
			if ((this.regNR43&0x07) == 0) {
				// With a divisor of 0, the first step depends on the cycle within the phase
				this.counter[channel] += (PHASE_CYCLES-dt&0x03)-2;
			} else {
				// Other divisors align the first step to the cycle within the phase
				this.counter[channel] -= ((PHASE_CYCLES-dt>>1&0x03)^0x03)*2;
				if ((this.regNR43&0x07) == 0x01 && (PHASE_CYCLES-dt>>1&0x03) < 0x02) {
					// For a divisor of 1, the current and the next step are delayed by 4 cycles
					this.noiseCounterOffset = 4;
					this.counter[channel] += 4;
				}
			}
			
			// Delay before the first step after the trigger
			this.counter[channel] += 10;
			break;
		}
	}
	
	/**
	 * Get the pattern associated with a generator. This method only supports channels
	 * for which the duty pattern is relevant (i.e. the square wave channels).
	 * @param chan channel to query
	 * @return requested duty pattern
	 */
	private int[] getDutyPattern(int chan) {
		switch (chan) {
		case 0: return DUTY_PATTERN[this.regNR11>>6];
		case 1: return DUTY_PATTERN[this.regNR21>>6];
		default: return null; // Operation is undefined for other channels
		}
	}
	
	/**
	 * Get the output of the wave generator from the current position within the wave pattern.
	 * @param phase the position within the current sequence (32 steps)
	 * @return requested wave pattern sample
	 */
	private int getWavePatternSample(int phase) {
		// Even positions read the high nibble of the byte, odd positions the low nibble
		return (this.wavePatternRAM[phase>>1]>>(((phase^0x1)&0x1)<<2))&0xF;
	}
	/**
	 * Get the output volume of a terminal.
	 * @param terminal true for SO1, false for SO2
	 * @return the volume for the terminal (1-8)
	 */
	public int getTerminalVolume(boolean terminal) {
		return ((this.regNR50>>(terminal ? 0 : 4))&0x7)+1;
	}
	/** @return whether Vin is output to the terminal (true for SO1, false for SO2) */
	public boolean isVinEnabled(boolean terminal) {
		return (this.regNR50&(1<<(terminal ? 3 : 7))) != 0;
	}
	/** @return whether the channel is output to the terminal (true for SO1, false for SO2) */
	public boolean isTerminalEnabled(boolean terminal, int channel) {
		return (this.regNR51&(1<<(terminal ? channel : 4+channel))) != 0;
	}
	/**
	 * @param chan the channel to query
	 * @return whether the channel is turned on
	 */
	public boolean isChannelEnabled(int chan) {
		return (this.regNR52&(1<<chan)) != 0;
	}
	
	/** 
	 * The number of cycles between generator steps, as specified below:
	 * <ul>
	 * 	<li>channels 1 and 2 - 4 cycles per frequency unit</li>
	 * 	<li>channel 3 - 2 cycles per frequency unit</li>
	 * 	<li>channel 4 - 8 times the divisor, or 4 for a divisor of 0</li>
	 * </ul>
	 * @param channel channel to query
	 * @return cycles per update
	 */
	private int getCyclesPerUpdate(int channel) {
		switch (channel) {
		case 0:	return 0x800-(((this.regNR14&0x07)<<8) | this.regNR13)<<2;
		case 1:	return 0x800-(((this.regNR24&0x07)<<8) | this.regNR23)<<2;
		case 2: return 0x800-(((this.regNR34&0x07)<<8) | this.regNR33)<<1;
		case 3:
			int period = this.regNR43&0x7;
			return (period != 0 ? 8*period : 4);
		default: return 0;
		}
	}
	
	/**
	 * Get the wave pattern RAM index that an access goes to, respecting
	 * the operation of the wave channel while it is playing.
	 * @param pos the addressed wave pattern RAM index
	 * @return the accessed index, or -1 if the wave pattern RAM is inaccessible
	 */
	protected int getWaveChannelIndex(int pos) {
		if (isChannelEnabled(2)) {
			// On DMG, the wave pattern RAM is inaccessible just after a trigger and at the edges of a sample step
			if (!(this instanceof GBCSoundController) &&
					(this.waveChannelJustEnabled || this.counter[2] == 1 || this.counter[2] == getCyclesPerUpdate(2))) {
				return -1;
			} else {
				// The access goes to the byte currently being played
				fireOutputAvailable(WAVE_RAM_CORRUPTION, pos);
				pos = this.generatorPhase[2]>>1;
			}
		}
		// Masked so any address maps to one of the 16 wave bytes.
		return pos&0xF; 
	}
	
	/** @return whether sound is currently enabled */
	protected boolean isSoundEnabled() {
		return (this.regNR52&0x80) != 0;
	}
	
	/**
	 * Get the contents of the corresponding output register in the audio controller.
	 * @param addr the emulated address being read
	 * @param dt the cycle within the phase
	 * @return the value of the emulated register
	 */
	public int readPort(int addr, int dt) {
		fireOutputAvailable(0x27, PHASE_CYCLES-dt);
		if (addr == 0x26) {
			return this.regNR52;
		}
		if (addr == 0x76) {
			return (this.sample[1]<<4)|this.sample[0];
		}
		if (addr == 0x77) {
			return (this.sample[3]<<4)|this.sample[2];
		}
		int waveIndex = getWaveChannelIndex(addr&0xF);
		if (waveIndex >= 0) {
			return this.wavePatternRAM[waveIndex];
		}
		return 0xFF;
	}
	
	/**
	 * Set a new value into an audio controller register.
	 * @param com the emulated address for the command being processed
	 * @param val the byte to be written
	 * @param dt the sub-cycle when the value is to be written
	 */
	public void processInput(int com, int val, int dt) {
		// While sound is off, only the length registers (except NR51's position) can be written
		if (!isSoundEnabled() && com < 0x26) {
			// (com-0x10)%5 == 1 picks NR11, NR21, NR31 and NR41 (0x11, 0x16, 0x1B, 0x20); 0x25
			// fits the same pattern but is NR51 and is excluded.
			if ((com-0x10)%0x05 != 0x01 || com == 0x25) {
				return;
			}
			// NR11 and NR21 only keep their length bits
			if (com <= 0x16) {
				val &= 0x3F;
			}
		}
		fireOutputAvailable(0x27, PHASE_CYCLES-dt);
		if (com != 0x26) {
			// Register writes are shifted by the cycle at which sound was last switched on or off,
			// so trigger timing stays aligned; NR52 itself uses the raw cycle.
			dt += this.cycleOffset;
		}
		switch (com) {
		// NR10 - Channel 1 sweep
		case 0x10:
			// Clearing the sweep negate mode bit in NR10 after a sweep calculation
			// using negate mode overflows disables sound channel 1 immediately.
			if ((val&0x08) == 0 && this.sweepFrequency + this.sweepAddend + ((this.regNR10&0x8)>>3) > 2047) {
				fireOutputAvailable(0x26, this.regNR52 &= ~0x01);
			}
			this.regNR10 = val;
			fireOutputAvailable(com, 0x80 | this.regNR10);
			// Called as a clock, but it only acts when the sweep counter already holds 7.
			calculateSweep(true); // Update all sweep values when NR10 is updated
			break;
		// NR11 - Channel 1 duty and length
		case 0x11:
			this.regNR11 = val;
			// The length bits read back as 1s, so listeners see only the duty bits.
			fireOutputAvailable(com, this.regNR11|0x3F);
			break;
		// NR12 - Channel 1 envelope
		case 0x12:
			// Setting a zero period over a non-zero period stops the envelope countdown
			if ((val&0x07) == 0 && (this.regNR12&0x07) != 0) {
				this.delayEnvelope[0] = 0;
			}
			// Turning off the DAC disables the channel; otherwise a write while playing changes the volume
			if ((val&0xF8) == 0) {
				fireOutputAvailable(0x26, this.regNR52 &= ~0x01);
			} else {
				if ((this.regNR52&0x01) != 0) {
					applyZombieVolume(0, val);
				}
			}
			this.regNR12 = val;
			fireOutputAvailable(com, val);
			break;
		// NR13 - Channel 1 frequency low
		case 0x13:
			this.regNR13 = val;
			fireOutputAvailable(com, 0xFF);
			break;
		// NR14 - Channel 1 trigger, length enable and frequency high
		case 0x14:
			// Enabling the length counter when the next sequencer step doesn't clock lengths clocks it an extra time
			if ((val&0x40) != 0 && (this.phase&0x1) != 0 && (this.regNR14&0x40) == 0 && ((this.regNR11&0x3f) > 0 || (this.regNR14&0x80) != 0)) {
				clockLengthCounter(0);
			}
			// Triggering with an expired length in the same situation clocks it again
			if ((val&0x40) != 0 && (val&0x80) != 0 && (this.regNR11&0x3F) == 0 && (this.phase&0x1) != 0) {
				clockLengthCounter(0);
			}
			this.regNR14 = val;
			// The length clocks run before the trigger so initChannel sees the updated length and
			// NR14 value.
			if ((this.regNR14&0x80) != 0) {
				initChannel(0, dt);
			}
			fireOutputAvailable(com, this.regNR14|0xBF);
			break;
		// NR21 - Channel 2 duty and length
		case 0x16:
			this.regNR21 = val;
			fireOutputAvailable(com, this.regNR21|0x3F);
			break;
		// NR22 - Channel 2 envelope
		case 0x17:
			// See explanation for the corresponding modification for sound 1
			if ((val&0x07) == 0 && (this.regNR22&0x07) != 0) {
				this.delayEnvelope[1] = 0;
			}
			if ((val&0xF8) == 0) {
				fireOutputAvailable(0x26, this.regNR52 &= ~0x02);
			} else {
				if ((this.regNR52&0x02) != 0) {
					applyZombieVolume(1, val);
				}
			}
			this.regNR22 = val;
			fireOutputAvailable(com, val);
			break;
		// NR23 - Channel 2 frequency low
		case 0x18:
			this.regNR23 = val;
			fireOutputAvailable(com, 0xFF);
			break;
		// NR24 - Channel 2 trigger, length enable and frequency high
		case 0x19:
			// See explanation for the corresponding modification for sound 1
			if ((val&0x40) != 0 && (this.phase&0x1) != 0 && (this.regNR24&0x40) == 0 && ((this.regNR21&0x3F) > 0 || (this.regNR24&0x80) != 0)) {
				clockLengthCounter(1);
			}
			if ((val&0x40) != 0 && (val&0x80) != 0 && (this.regNR21&0x3F) == 0 && (this.phase&0x1) != 0) {
				clockLengthCounter(1);
			}
			this.regNR24 = val;
			if ((this.regNR24&0x80) != 0) {
				initChannel(1, dt);
			}
			fireOutputAvailable(com, this.regNR24|0xBF);
			break;
		// NR30 - Channel 3 DAC enable
		case 0x1A:
			this.regNR30 = val;
			if (!isDACEnabled(2)) {
				fireOutputAvailable(0x26, this.regNR52 &= ~0x04);
			}
			fireOutputAvailable(com, this.regNR30|0x7F);
			break;
		// NR31 - Channel 3 length
		case 0x1B:
			this.regNR31 = val;
			fireOutputAvailable(com, 0xFF);
			break;
		// NR32 - Channel 3 output level
		case 0x1C:
			this.regNR32 = val;
			fireOutputAvailable(com, this.regNR32|0x9F);
			break;
		// NR33 - Channel 3 frequency low
		case 0x1D:
			this.regNR33 = val;
			fireOutputAvailable(com, 0xFF);
			break;
		// NR34 - Channel 3 trigger, length enable and frequency high
		case 0x1E:
			// See explanation for the corresponding instruction for sound channel 1
			if ((val&0x40) != 0 && (this.phase&0x1) != 0 && (this.regNR34&0x40) == 0 && (this.regNR31 > 0 || (this.regNR34&0x80) != 0)) {
				clockLengthCounter(2);
			}
			if ((val&0x40) != 0 && (val&0x80) != 0 && this.regNR31 == 0 && (this.phase&0x1) != 0) {
				clockLengthCounter(2);
			}
			this.regNR34 = val;
			if ((this.regNR34&0x80) != 0) {
				initChannel(2, dt);
			}
			fireOutputAvailable(com, this.regNR34|0xBF);
			break;
			
		// NR41 - Channel 4 length
		case 0x20:
			this.regNR41 = val;
			fireOutputAvailable(com, 0xFF);
			break;
		// NR42 - Channel 4 envelope
		case 0x21:
			if ((val&0x07) == 0 && (this.regNR42&0x07) != 0) {
				this.delayEnvelope[3] = 0;
			}
			if ((val&0xF8) == 0) {
				fireOutputAvailable(0x26, this.regNR52 &= ~0x08);
			} else {
				if ((this.regNR52&0x08) != 0) {
					applyZombieVolume(3, val);
				}
			}
			this.regNR42 = val;
			fireOutputAvailable(com, val);
			break;
		// NR43 - Channel 4 shift, width and divisor
		case 0x22:
			// A new shift that selects a set counter bit in place of a clear one clocks the LFSR
			if ((this.noiseCounter >> (this.regNR43>>4)&0x1) < (this.noiseCounter >> (val>>4)&0x1)) {
				this.output[3] = calcNextLFSRNumber();
				this.sample[3] = this.output[3]*this.volume[3];
			}
			
			this.regNR43 = val;
			
			// A counter that was just reloaded takes the new period, adjusted by the cycle within the phase
			if (this.noiseCounterJustReloaded) {
				this.counter[3] = getCyclesPerUpdate(3);
				if ((this.regNR43&0x07) > 0) {
					// Uses the same phase grouping as the trigger alignment in initChannel; a
					// group of 1 leaves the period unchanged.
					switch (PHASE_CYCLES-dt>>1&0x03) {
						case 0: this.counter[3] += 2; break;
						case 2: this.counter[3] -= 2; break;
						case 3: this.counter[3] -= 4; break;
					}
				}
				this.noiseCounterOffset = 0;
			}
			fireOutputAvailable(com, val);
			break;
		// NR44 - Channel 4 trigger and length enable
		case 0x23:
			// See corresponding output for sound channel 1
			if ((val&0x40) != 0 && (this.phase&0x1) != 0 && (this.regNR44&0x40) == 0 && ((this.regNR41&0x3F) > 0 || (this.regNR44&0x80) != 0)) {
				clockLengthCounter(3);
			}
			if ((val&0x40) != 0 && (val&0x80) != 0 && (this.regNR41&0x3F) == 0 && (this.phase&0x1) != 0) {
				clockLengthCounter(3);
			}
			this.regNR44 = val;
			if ((this.regNR44&0x80) != 0) {
				initChannel(3, dt);
			}
			fireOutputAvailable(com, this.regNR44|0xBF);
			break;
			
		// NR50 - Terminal volumes and Vin routing
		case 0x24:
			this.regNR50 = val;
			fireOutputAvailable(com, this.regNR50);
			break;
		// NR51 - Channel routing to the terminals
		case 0x25:
			this.regNR51 = val;
			fireOutputAvailable(com, this.regNR51);
			break;
		// NR52 - Master sound enable and channel status
		case 0x26:
			// Switching the master enable on or off resets the controller
			if (((this.regNR52^val)&0x80) != 0) {
				reset();
				// The low 3 bits of the switch cycle become the offset that later register writes
				// are shifted by.
				this.cycleOffset = dt&0x07;
			}
			// Bits 6-4 always read as 1, the channel flags in bits 3-0 cannot be written, and bit
			// 7 takes the written value.
			fireOutputAvailable(com, this.regNR52 = (val&0x80)|0x70|(this.regNR52&0xF));
			break;
			
		default:
			// Wave pattern RAM (FF30h-FF3Fh)
			int waveRAMIndex = getWaveChannelIndex(com&0xF);
			if (com >= 0x30 && com < 0x40 && waveRAMIndex >= 0) {
				this.wavePatternRAM[waveRAMIndex] = val;
			}
			fireOutputAvailable(com, val);
			break;
		}
	}
	
	/**
	 * Get the output of a channel summed over the last advance.
	 * @param channel channel to query
	 * @return the summed output of the channel
	 */
	public int getSamples(int channel) {
		return this.samples[channel];
	}
	
	/**
	 * Clear the samples of a channel that is being disabled.
	 * @param channel the channel that is in the process of disabling
	 */
	public void channelDisabled(int channel) {
		this.sample[channel] = this.samples[channel] = 0;
	}
	
	/**
	 * Advance the generators of the sound channels by a
	 * number of cycles. This does not process the envelope,
	 * sweep or length functions.
	 * @param cycles number of cycles by which to shift
	 */
	public void advanceChannels(int cycles) {
		if (cycles <= 0) {
			return;
		}
		
		for (int channel = 0; channel < this.counter.length; channel++) {
			advanceChannel(channel, cycles);
		}
	}
	
	/**
	 * Advance the generator of a single channel.
	 * @param channel the index of the channel to advance
	 * @param cycles the number of cycles to advance
	 */
	private void advanceChannel(int channel, int cycles) {
		
		if (channel == 0) {
			// Count down the sweep reload hold-off and any pending sweep calculation
			if (this.sweepRestartHold > 0) {
				this.sweepRestartHold -= cycles;
			}
			
			// A pending calculation counts down only when the shift is non-zero, the last update
			// was unshifted, or 4 or fewer cycles remain.
			if (this.delaySweepCalc > 0 && ((this.regNR10&0x7) != 0 || this.sweepUnshifted || this.delaySweepCalc <= 4)) {
				this.delaySweepCalc -= cycles;
				if (this.delaySweepCalc <= 0) {
					calculateSweep(false);
				}
			}
		}
		
		if (!isChannelEnabled(channel)) {
			return;
		}

		// The output is summed over the advanced cycles, weighted by the cycles spent at each level
		int initialCounter = this.counter[channel];
		this.counter[channel] -= cycles;
		int integrated;
		int n = getCyclesPerUpdate(channel);
		
		switch (channel) {
		case 0:
		case 1:
			// Seed the sum with the level held before the advance over the cycles that remained on
			// the counter; e.g. counter 3 at level 1 with an advance of 10 and n = 8 sums 1*3 +
			// next*8, then subtracts next*1 for the cycle past the advance.
			int total = getDutyPattern(channel)[this.generatorPhase[channel]]*initialCounter;
			while (this.counter[channel] <= 0) {
				this.counter[channel] += n;
				
				// Step to the next position of the duty pattern
				this.generatorPhase[channel] = (this.generatorPhase[channel]+1)&0x7;
				this.output[channel] = getDutyPattern(channel)[this.generatorPhase[channel]];
				total += this.output[channel]*n;
			}
			// The loop counted every step as a full period n, so the part of the last period that
			// is still to come (counter cycles at the final level) is subtracted to leave only the
			// advanced cycles.
			integrated = total - getDutyPattern(channel)[this.generatorPhase[channel]]*this.counter[channel];
			this.samples[channel] = integrated*this.volume[channel];
			this.sample[channel] = this.output[channel]*this.volume[channel];
			break;
		case 2:
			total = getWavePatternSample(this.generatorPhase[channel])*initialCounter;
			while (this.counter[channel] <= 0) {
				this.waveChannelJustEnabled = false;
				this.counter[channel] += n;
				this.generatorPhase[channel] = (this.generatorPhase[channel]+1)&0x1F;
				this.output[channel] = getWavePatternSample(this.generatorPhase[channel]);
				total += this.output[channel]*n;
			}
			// An output level of 0 gives a shift of 31, muting the channel
			int r = (this.regNR32>>5&0x3)-1;
			integrated = total - getWavePatternSample(this.generatorPhase[channel])*this.counter[channel];
			// The shift r is (level-1): level 1 gives 0 (full), 2 gives 1 (half), 3 gives 2
			// (quarter); level 0 gives -1, which Java masks to 31 and so shifts any 4-bit value to
			// 0.
			this.samples[channel] = integrated>>r;
			this.sample[channel] = this.output[channel]>>r;
			break;
		case 3:
			total = this.output[channel]*initialCounter;
			// Cleared each advance so it tells only whether the last reload in this advance
			// started from exactly 0.
			this.noiseCounterJustReloaded = false;
			while (this.counter[channel] <= 0) {
				int oldCount = this.noiseCounter >> (this.regNR43>>4) & 0x1;
				// The 14-bit counter wraps at 0x4000, so shifts of 0xE and 0xF would select bits
				// that are always zero.
				this.noiseCounter = this.noiseCounter+1 & 0x3FFF; // Noise counter is 14-bit repeating counter
				// With a shift of 0xE or 0xF, the LFSR is never clocked
				if ((this.regNR43>>4) < 0xE && oldCount < (this.noiseCounter >> (this.regNR43>>4) & 0x1)) {
					this.output[channel] = calcNextLFSRNumber();
				}
				total += this.output[channel]*n;
				// Recorded before the reload so that an NR43 write just after an exact expiry can
				// replace the period that was loaded here.
				this.noiseCounterJustReloaded = this.counter[channel] == 0;
				// The offset set by a divisor-1 trigger is applied to this one reload only and
				// cleared straight after.
				this.counter[channel] += n + this.noiseCounterOffset;
				this.noiseCounterOffset = 0;
			}
			integrated = total - this.output[channel]*this.counter[channel];
			this.samples[channel] = integrated*this.volume[channel];
			this.sample[channel] = this.output[channel]*this.volume[channel];
			break;
		}
	}
	
	/** Reset the state of the sound controller. */
	public void reset() {
		// The length counters are kept (see resetLengths)
		this.phase = 0;
		
		// reset keeps NR11, NR21, NR31 and NR41; listeners still get those registers' read values.
		this.regNR10 = 0x80;
		fireOutputAvailable(0x10, 0x80);
		fireOutputAvailable(0x11, 0x3F);
		this.regNR12 = 0x00;
		fireOutputAvailable(0x12, 0x00);
		this.regNR13 = 0x00;
		fireOutputAvailable(0x13, 0xFF);
		this.regNR14 = 0xBF;
		fireOutputAvailable(0x14, 0xBF);
		
		fireOutputAvailable(0x16, 0x3F);
		this.regNR22 = 0x00;
		fireOutputAvailable(0x17, 0x00);
		this.regNR23 = 0x00;
		fireOutputAvailable(0x18, 0xFF);
		this.regNR24 = 0xBF;
		fireOutputAvailable(0x19, 0xBF);
		
		this.regNR30 = 0x7F;
		fireOutputAvailable(0x1A, 0x7F);
		fireOutputAvailable(0x1B, 0xFF);
		this.regNR32 = 0x9F;
		fireOutputAvailable(0x1C, 0x9F);
		this.regNR33 = 0x00;
		fireOutputAvailable(0x1D, 0xFF);
		this.regNR34 = 0xBF;
		fireOutputAvailable(0x1E, 0xBF);
		
		fireOutputAvailable(0x20, 0xFF);
		this.regNR42 = 0x00;
		fireOutputAvailable(0x21, 0x00);
		this.regNR43 = 0x00;
		fireOutputAvailable(0x22, 0x00);
		this.regNR44 = 0xBF;
		fireOutputAvailable(0x23, 0xBF);

		this.regNR50 = 0x00;
		fireOutputAvailable(0x24, 0x00);
		this.regNR51 = 0x00;
		fireOutputAvailable(0x25, 0x00);
		
		this.regNR52 = 0x00;
		fireOutputAvailable(0x26, 0x00);
		
		Arrays.fill(this.envelopeEnabled, false);
		Arrays.fill(this.volume, 0);
		Arrays.fill(this.generatorPhase, 0);
		
		// The LFSR, counters, samples, sweep state and wave RAM are not cleared here.
		this.noiseCounter = 0;
	}
	
	/** Reset the length counters of all channels. */
	protected void resetLengths() {
		this.regNR11 = 0x00;
		this.regNR21 = 0x00;
		this.regNR31 = 0x00;
		this.regNR41 = 0x00;
	}
	
	/**
	 * Delay the frame sequencer after sound is enabled: the next clock is skipped and
	 * the one after runs the current step without advancing it.
	 */
	public void delayEnable() {
		this.enableState = EnableState.DELAYED;
		// Set to 1 so that the repeated step is one that clocks the length counters.
		this.phase = 1;
	}
	
	/**
	 * Report the current timing to the listeners if sound is enabled.
	 * @param dt the time within the update
	 */
	public void resync(int dt) {
		if (isSoundEnabled()) {
			fireOutputAvailable(0x27, PHASE_CYCLES-dt);
			fireOutputAvailable(0x27, -1);
		}
	}
	
	/**
	 * Clock the frame sequencer by one step, updating the envelopes,
	 * length counters and sweep as appropriate for the step.
	 * @param onSpeedChange if the clocking is occurring on speed change
	 */
	public void clock(boolean onSpeedChange) {
		if (isSoundEnabled()) {
			if (!onSpeedChange) {
				// Listeners get the cycle just before the step boundary, then PHASE_CYCLES and -1
				// once the step is done; a clock on a speed change sends neither.
				fireOutputAvailable(0x27, PHASE_CYCLES-2);
			}
			// After delayEnable the first clock does nothing and the second repeats step 1 without
			// advancing.
			if (this.enableState == EnableState.DELAYED) {
				this.enableState = EnableState.ENABLING;
			} else {
				// The first step after enabling runs without advancing the sequencer
				if (this.enableState == EnableState.ENABLING) {
					this.enableState = EnableState.ENABLED;
				} else {
					// The sequencer runs steps 0-7: lengths on even-numbered clocks (1, 3, 5, 7),
					// sweep on 3 and 7, envelope on 0, and the update-only envelope path on 2, 4
					// and 6.
					this.phase = (this.phase+1)&0x7;
				}
				switch (this.phase) {
				case 0:
					clockEnvelope(false);
					break;
				case 1:
				case 5:
					clockLengthCounters();
					break;
				case 2:
				case 4:
				case 6:
					clockEnvelope(true);
					break;
				case 3:
				case 7:
					clockSweep();
					clockLengthCounters();
					break;
				}
			}
			if (!onSpeedChange) {
				fireOutputAvailable(0x27, PHASE_CYCLES);
				fireOutputAvailable(0x27, -1);
			}
		}
	}
	
	/**
	 * Set the object that provides the input to this unit.
	 * @param vinProvider the new provider for input into this unit
	 */
	public void setVinProvider(VinProvider vinProvider) {
		this.vinProvider = vinProvider;
	}
	
	/** @return the input provider or <b>null</b> if none set */
	public VinProvider getVinProvider() {
		return this.vinProvider;
	}
	
	/**
	 * Fire an output command to all registered listeners. 
	 * @param addr the target address within the sound
	 * @param val the changed byte value for the emulated address
	 */
	protected void fireOutputAvailable(int addr, int val) {
		// A listener added or removed while firing does not change the loop, which runs over the
		// array that was current when it started.
		for (OutputListener listener : this.listeners) {
			listener.outputAvailable(addr, val, 0);
		}
	}
	
	/**
	 * Add an output listener to this sound controller as the first element of the listeners,
	 * if the listener is not already registered for this controller.
	 * @param listener the new listener to add
	 */
	public void addOutputListener(OutputListener listener) {
		if (!this.listenerList.contains(listener)) {
			this.listenerList.addFirst(listener);
			// The array is rebuilt on every change so firing can loop over a plain array; a
			// listener that is already registered is ignored.
			this.listeners = this.listenerList.toArray(new OutputListener[this.listenerList.size()]);
		}
	}
	
	/**
	 * Remove an output listener from this sound controller.
	 * @param listener the listener to remove
	 */
	public void removeOutputListener(OutputListener listener) {
		if (this.listenerList.remove(listener)) {
			this.listeners = this.listenerList.toArray(new OutputListener[this.listenerList.size()]);
		}
	}
	
	/** @return the mutable state data (where this controller is the source, not a clone) */
	public State getState() {
		// The returned view reads the live fields, so its values change as the controller runs;
		// clone() takes a fixed copy.
		return new State() {

			@Override
			public State clone() {
				return new CloneState(this);
			}
			
			@Override
			public int getPhase() {
				return GBSoundController.this.phase;
			}

			@Override
			public int getSweepCounter() {
				return GBSoundController.this.sweepCounter;
			}

			@Override
			public int getSweepFrequency() {
				return GBSoundController.this.sweepFrequency;
			}

			@Override
			public int getSweepAddend() {
				return GBSoundController.this.sweepAddend;
			}

			@Override
			public int getSweepRestartHold() {
				return GBSoundController.this.sweepRestartHold;
			}

			@Override
			public boolean isSweepUnshifted() {
				return GBSoundController.this.sweepUnshifted;
			}

			@Override
			public boolean isEnvelopeEnabled(int channel) {
				return GBSoundController.this.envelopeEnabled[channel];
			}
			
			@Override
			public int getDelayEnvelope(int channel) {
				return GBSoundController.this.delayEnvelope[channel];
			}
			
			@Override
			public int getVolume(int channel) {
				return GBSoundController.this.volume[channel];
			}

			@Override
			public int getRegNR10() {
				return GBSoundController.this.regNR10;
			}

			@Override
			public int getRegNR11() {
				return GBSoundController.this.regNR11;
			}

			@Override
			public int getRegNR12() {
				return GBSoundController.this.regNR12;
			}

			@Override
			public int getRegNR13() {
				return GBSoundController.this.regNR13;
			}

			@Override
			public int getRegNR14() {
				return GBSoundController.this.regNR14;
			}

			@Override
			public int getRegNR21() {
				return GBSoundController.this.regNR21;
			}

			@Override
			public int getRegNR22() {
				return GBSoundController.this.regNR22;
			}

			@Override
			public int getRegNR23() {
				return GBSoundController.this.regNR23;
			}

			@Override
			public int getRegNR24() {
				return GBSoundController.this.regNR24;
			}

			@Override
			public int getRegNR30() {
				return GBSoundController.this.regNR30;
			}

			@Override
			public int getRegNR31() {
				return GBSoundController.this.regNR31;
			}

			@Override
			public int getRegNR32() {
				return GBSoundController.this.regNR32;
			}

			@Override
			public int getRegNR33() {
				return GBSoundController.this.regNR33;
			}

			@Override
			public int getRegNR34() {
				return GBSoundController.this.regNR34;
			}

			@Override
			public int getRegNR41() {
				return GBSoundController.this.regNR41;
			}

			@Override
			public int getRegNR42() {
				return GBSoundController.this.regNR42;
			}

			@Override
			public int getRegNR43() {
				return GBSoundController.this.regNR43;
			}

			@Override
			public int getRegNR44() {
				return GBSoundController.this.regNR44;
			}

			@Override
			public int getRegNR50() {
				return GBSoundController.this.regNR50;
			}

			@Override
			public int getRegNR51() {
				return GBSoundController.this.regNR51;
			}

			@Override
			public int getRegNR52() {
				return GBSoundController.this.regNR52;
			}

			@Override
			public int[] getWavePatternRAM() {
				// Gives the live wave RAM array itself; changes to it change the controller.
				return GBSoundController.this.wavePatternRAM;
			}

			@Override
			public int getNoiseCounter() {
				return GBSoundController.this.noiseCounter;
			}

			@Override
			public int getNoiseCounterOffset() {
				return GBSoundController.this.noiseCounterOffset;
			}

			@Override
			public boolean isNoiseCounterJustReloaded() {
				return GBSoundController.this.noiseCounterJustReloaded;
			}

			@Override
			public int getRegLinearFeedbackShift() {
				return GBSoundController.this.regLinearFeedbackShift;
			}

			@Override
			public EnableState getEnableState() {
				return GBSoundController.this.enableState;
			}

			@Override
			public boolean isWaveChannelJustEnabled() {
				return GBSoundController.this.waveChannelJustEnabled;
			}

			@Override
			public int getOutput(int channel) {
				return GBSoundController.this.output[channel];
			}

			@Override
			public int getCounter(int channel) {
				return GBSoundController.this.counter[channel];
			}

			@Override
			public int getGeneratorPhase(int channel) {
				return GBSoundController.this.generatorPhase[channel];
			}

			@Override
			public int getSample(int channel) {
				return GBSoundController.this.sample[channel];
			}

			@Override
			public int getSamples(int channel) {
				return GBSoundController.this.samples[channel];
			}
		};
	}
	
	/**
	 * Change the value of this controller's mutable state data.
	 * @param state the mutable state element
	 */
	public void setState(State state) {
		this.phase = state.getPhase();
		this.sweepCounter = state.getSweepCounter();
		this.sweepFrequency = state.getSweepFrequency();
		this.sweepAddend = state.getSweepAddend();
		this.sweepRestartHold = state.getSweepRestartHold();
		for (int i = 0; i < this.envelopeEnabled.length; i++) {
			this.envelopeEnabled[i] = state.isEnvelopeEnabled(i);
		}
		for (int i = 0; i < this.delayEnvelope.length; i++) {
			this.delayEnvelope[i] = state.getDelayEnvelope(i);
		}
		for (int i = 0; i < this.volume.length; i++) {
			this.volume[i] = state.getVolume(i);
		}
		this.regNR10 = state.getRegNR10();
		this.regNR11 = state.getRegNR11();
		this.regNR12 = state.getRegNR12();
		this.regNR13 = state.getRegNR13();
		this.regNR14 = state.getRegNR14();
		this.regNR21 = state.getRegNR21();
		this.regNR22 = state.getRegNR22();
		this.regNR23 = state.getRegNR23();
		this.regNR24 = state.getRegNR24();
		this.regNR30 = state.getRegNR30();
		this.regNR31 = state.getRegNR31();
		this.regNR32 = state.getRegNR32();
		this.regNR33 = state.getRegNR33();
		this.regNR34 = state.getRegNR34();
		this.regNR41 = state.getRegNR41();
		this.regNR42 = state.getRegNR42();
		this.regNR43 = state.getRegNR43();
		this.regNR44 = state.getRegNR44();
		this.regNR50 = state.getRegNR50();
		this.regNR51 = state.getRegNR51();
		this.regNR52 = state.getRegNR52();
		// The wave RAM is copied by element, so later changes to the given state do not reach this
		// controller.
		System.arraycopy(state.getWavePatternRAM(), 0, this.wavePatternRAM, 0, this.wavePatternRAM.length);
		this.regLinearFeedbackShift = state.getRegLinearFeedbackShift();
		// Noise counter state, outputs, counters, generator phases, samples and the
		// sweep-unshifted flag are restored as well.
		this.noiseCounter = state.getNoiseCounter();
		this.noiseCounterOffset = state.getNoiseCounterOffset();
		this.noiseCounterJustReloaded = state.isNoiseCounterJustReloaded();
		this.sweepUnshifted = state.isSweepUnshifted();
		this.waveChannelJustEnabled = state.isWaveChannelJustEnabled();
		for (int i = 0; i < this.output.length; i++) {
			this.output[i] = state.getOutput(i);
			this.counter[i] = state.getCounter(i);
			this.generatorPhase[i] = state.getGeneratorPhase(i);
			this.sample[i] = state.getSample(i);
			this.samples[i] = state.getSamples(i);
		}
		this.enableState = state.getEnableState();
	}
	
	/**
	 * An enum specifying the state of the algorithm for enabling the sound system.
	 */
	public enum EnableState {
		/** the frame sequencer runs normally */
		ENABLED,
		/** the next clock runs the current sequencer step without advancing it */
		ENABLING,
		/** the next clock is skipped */
		DELAYED
	}
	
	/**
	 * The class representing the mutable state of a {@link GBSoundController}. This data is used primarily
	 * to save and restore the state of a controller.
	 */
	public interface State {
		/**
		 * Create a complete clone of all the mutable data for the associated controller.
		 * @return a clone of this state information
		 */
		State clone();
		
		/** @return the phase of the sound controller (0-7) */
		int getPhase();
		
		/** @return counter variable used for sweep calculation */
		int getSweepCounter();
		/** @return internal working frequency for sweep calculations */
		int getSweepFrequency();
		/** @return working sweep addend internal register */
		int getSweepAddend();
		/** @return remaining hold-off after a trigger before the sweep registers are reloaded */
		int getSweepRestartHold();
		/** @return whether the sweep shift was zero at the last sweep update */
		boolean isSweepUnshifted();
		/**
		 * Get whether a channel's envelope is enabled.
		 * @param channel the channel to query (0-3)
		 * @return whether the envelope is enabled
		 */
		boolean isEnvelopeEnabled(int channel);
		/**
		 * Get the envelope countdown of a channel.
		 * @param channel the channel to query (0-3)
		 * @return the envelope countdown
		 */
		int getDelayEnvelope(int channel);
		/**
		 * Get the volume of a sound channel.
		 * @param channel the channel to query (0-3)
		 * @return volume of sound channel
		 */
		int getVolume(int channel);

		/** @return unmasked value of NR10 */
		int getRegNR10();
		/** @return unmasked value of NR11 */
		int getRegNR11();
		/** @return unmasked value of NR12 */
		int getRegNR12();
		/** @return unmasked value of NR13 */
		int getRegNR13();
		/** @return unmasked value of NR14 */
		int getRegNR14();
		/** @return unmasked value of NR21 */
		int getRegNR21();
		/** @return unmasked value of NR22 */
		int getRegNR22();
		/** @return unmasked value of NR23 */
		int getRegNR23();
		/** @return unmasked value of NR24 */
		int getRegNR24();
		/** @return unmasked value of NR30 */
		int getRegNR30();
		/** @return unmasked value of NR31 */
		int getRegNR31();
		/** @return unmasked value of NR32 */
		int getRegNR32();
		/** @return unmasked value of NR33 */
		int getRegNR33();
		/** @return unmasked value of NR34 */
		int getRegNR34();
		/** @return unmasked value of NR41 */
		int getRegNR41();
		/** @return unmasked value of NR42 */
		int getRegNR42();
		/** @return unmasked value of NR43 */
		int getRegNR43();
		/** @return unmasked value of NR44 */
		int getRegNR44();
		/** @return unmasked value of NR50 */
		int getRegNR50();
		/** @return unmasked value of NR51 */
		int getRegNR51();
		/** @return unmasked value of NR52 */
		int getRegNR52();
		/** @return the contents of the wave pattern RAM */
		int[] getWavePatternRAM();
		
		/** @return counter variable used for updating noise channel */
		int getNoiseCounter();
		/** @return extra offset to apply to the noise counter on its next reload */
		int getNoiseCounterOffset();
		/** @return if the noise counter was reloaded from exactly zero during the last advance */
		boolean isNoiseCounterJustReloaded();
		/** @return the linear feedback shift register of the noise generator */
		int getRegLinearFeedbackShift();
		
		/** @return the current state of the algorithm for enabling the sound system */
		EnableState getEnableState();
		
		/** @return if the wave channel has been just enabled and has not yet completed an advance */
		boolean isWaveChannelJustEnabled();
		/** @return output of the generator of the channel */
		int getOutput(int channel);
		/** @return cycles remaining until the next generator step of the channel */
		int getCounter(int channel);
		/** @return current position of the channel within its waveform (not used for noise) */
		int getGeneratorPhase(int channel);
		/** @return current amplitude of the channel */
		int getSample(int channel);
		/** @return amplitude of the channel summed over the last advance */
		int getSamples(int channel);
	}
	
	/**
	 * A clone of the state information for a sound controller. This is functionally just a record
	 * holding a local copy of the data that won't change.
	 */
	private static class CloneState implements State {
		
		/**
		 * Every field is set once in the constructor; the arrays are filled there and only read
		 * after that.
		 */
		private final int phase;
		private final int sweepCounter;
		private final int sweepFrequency;
		private final int sweepAddend;
		private final int sweepRestartHold;
		private final boolean sweepUnshifted;
		private final boolean[] envelopeEnabled = new boolean[4];
		private final int[] delayEnvelope = new int[4];
		private final int[] volume = new int[4];
		
		private final int regNR10, regNR11, regNR12, regNR13, regNR14,
			regNR21, regNR22, regNR23, regNR24,
			regNR30, regNR31, regNR32, regNR33, regNR34,
			regNR41, regNR42, regNR43, regNR44,
			regNR50, regNR51, regNR52;
		private final int[] wavePatternRAM;
		private final int regLinearFeedbackShift;
		private final int noiseCounter;
		private final int noiseCounterOffset;
		private final boolean noiseCounterJustReloaded;

		private final EnableState enableState;
		private final boolean waveChannelJustEnabled;

		private final int[] output = new int[4];
		private final int[] counter = new int[4];
		private final int[] generatorPhase = new int[4];
		private final int[] sample = new int[4];
		private final int[] samples = new int[4];
		
		/**
		 * Create a new clone of the state information in <code>state</code>.
		 * @param state the state to clone
		 */
		public CloneState(State state) {
			this.phase = state.getPhase();
			this.sweepCounter = state.getSweepCounter();
			this.sweepFrequency = state.getSweepFrequency();
			this.sweepAddend = state.getSweepAddend();
			this.sweepRestartHold = state.getSweepRestartHold();
			this.sweepUnshifted = state.isSweepUnshifted();
			for (int i = 0; i < this.envelopeEnabled.length; i++) {
				this.envelopeEnabled[i] = state.isEnvelopeEnabled(i);
			}
			for (int i = 0; i < this.delayEnvelope.length; i++) {
				this.delayEnvelope[i] = state.getDelayEnvelope(i);
			}
			for (int i = 0; i < this.volume.length; i++) {
				this.volume[i] = state.getVolume(i);
			}
			this.regNR10 = state.getRegNR10();
			this.regNR11 = state.getRegNR11();
			this.regNR12 = state.getRegNR12();
			this.regNR13 = state.getRegNR13();
			this.regNR14 = state.getRegNR14();
			this.regNR21 = state.getRegNR21();
			this.regNR22 = state.getRegNR22();
			this.regNR23 = state.getRegNR23();
			this.regNR24 = state.getRegNR24();
			this.regNR30 = state.getRegNR30();
			this.regNR31 = state.getRegNR31();
			this.regNR32 = state.getRegNR32();
			this.regNR33 = state.getRegNR33();
			this.regNR34 = state.getRegNR34();
			this.regNR41 = state.getRegNR41();
			this.regNR42 = state.getRegNR42();
			this.regNR43 = state.getRegNR43();
			this.regNR44 = state.getRegNR44();
			this.regNR50 = state.getRegNR50();
			this.regNR51 = state.getRegNR51();
			this.regNR52 = state.getRegNR52();
			// The wave RAM is copied into a new array so the clone does not change as the source
			// controller runs.
			this.wavePatternRAM = new int[state.getWavePatternRAM().length];
			System.arraycopy(state.getWavePatternRAM(), 0, this.wavePatternRAM, 0, this.wavePatternRAM.length);
			this.regLinearFeedbackShift = state.getRegLinearFeedbackShift();
			this.noiseCounter = state.getNoiseCounter();
			this.noiseCounterOffset = state.getNoiseCounterOffset();
			this.noiseCounterJustReloaded = state.isNoiseCounterJustReloaded();
			this.enableState = state.getEnableState();
			this.waveChannelJustEnabled = state.isWaveChannelJustEnabled();
			for (int i = 0; i < this.output.length; i++) {
				this.output[i] = state.getOutput(i);
			}
			for (int i = 0; i < this.counter.length; i++) {
				this.counter[i] = state.getCounter(i);
			}
			for (int i = 0; i < this.generatorPhase.length; i++) {
				this.generatorPhase[i] = state.getGeneratorPhase(i);
			}
			for (int i = 0; i < this.sample.length; i++) {
				this.sample[i] = state.getSample(i);
			}
			for (int i = 0; i < this.samples.length; i++) {
				this.samples[i] = state.getSamples(i);
			}
		}

		@Override
		public State clone() {
			// A clone of a clone copies every value again, so the two never share arrays.
			return new CloneState(this);
		}

		@Override
		public int getPhase() {
			return this.phase;
		}

		@Override
		public int getSweepCounter() {
			return this.sweepCounter;
		}

		@Override
		public int getSweepFrequency() {
			return this.sweepFrequency;
		}

		@Override
		public int getSweepAddend() {
			return this.sweepAddend;
		}

		@Override
		public int getSweepRestartHold() {
			return this.sweepRestartHold;
		}

		@Override
		public boolean isSweepUnshifted() {
			return this.sweepUnshifted;
		}

		@Override
		public boolean isEnvelopeEnabled(int channel) {
			return this.envelopeEnabled[channel];
		}
		
		@Override
		public int getDelayEnvelope(int channel) {
			return this.delayEnvelope[channel];
		}
		
		@Override
		public int getVolume(int channel) {
			return this.volume[channel];
		}

		@Override
		public int getRegNR10() {
			return this.regNR10;
		}

		@Override
		public int getRegNR11() {
			return this.regNR11;
		}

		@Override
		public int getRegNR12() {
			return this.regNR12;
		}

		@Override
		public int getRegNR13() {
			return this.regNR13;
		}

		@Override
		public int getRegNR14() {
			return this.regNR14;
		}

		@Override
		public int getRegNR21() {
			return this.regNR21;
		}

		@Override
		public int getRegNR22() {
			return this.regNR22;
		}

		@Override
		public int getRegNR23() {
			return this.regNR23;
		}

		@Override
		public int getRegNR24() {
			return this.regNR24;
		}

		@Override
		public int getRegNR30() {
			return this.regNR30;
		}

		@Override
		public int getRegNR31() {
			return this.regNR31;
		}

		@Override
		public int getRegNR32() {
			return this.regNR32;
		}

		@Override
		public int getRegNR33() {
			return this.regNR33;
		}

		@Override
		public int getRegNR34() {
			return this.regNR34;
		}

		@Override
		public int getRegNR41() {
			return this.regNR41;
		}

		@Override
		public int getRegNR42() {
			return this.regNR42;
		}

		@Override
		public int getRegNR43() {
			return this.regNR43;
		}

		@Override
		public int getRegNR44() {
			return this.regNR44;
		}

		@Override
		public int getRegNR50() {
			return this.regNR50;
		}

		@Override
		public int getRegNR51() {
			return this.regNR51;
		}

		@Override
		public int getRegNR52() {
			return this.regNR52;
		}

		@Override
		public int[] getWavePatternRAM() {
			return this.wavePatternRAM;
		}

		@Override
		public int getNoiseCounter() {
			return this.noiseCounter;
		}

		@Override
		public int getNoiseCounterOffset() {
			return this.noiseCounterOffset;
		}

		@Override
		public boolean isNoiseCounterJustReloaded() {
			return this.noiseCounterJustReloaded;
		}

		@Override
		public int getRegLinearFeedbackShift() {
			return this.regLinearFeedbackShift;
		}

		@Override
		public EnableState getEnableState() {
			return this.enableState;
		}

		@Override
		public boolean isWaveChannelJustEnabled() {
			return this.waveChannelJustEnabled;
		}

		@Override
		public int getOutput(int channel) {
			return this.output[channel];
		}

		@Override
		public int getCounter(int channel) {
			return this.counter[channel];
		}

		@Override
		public int getGeneratorPhase(int channel) {
			return this.generatorPhase[channel];
		}

		@Override
		public int getSample(int channel) {
			return this.sample[channel];
		}

		@Override
		public int getSamples(int channel) {
			return this.samples[channel];
		}
		
	}
	
	/**
	 * The class used to provide the input <i>Vin</i> into the GB sound controller.
	 */
	public interface VinProvider {
		/**
		 * Called just before the GB Sound Controller has its state
		 * progressed.
		 * @param dt the time delta that is about to pass
		 */
		void preAdvance(int dt);
		/**
		 * Called when the GB Sound Controller has its state progressed.
		 * @param dt the time delta
		 */
		void advance(int dt);
		/**
		 * Get the current input sample.
		 * @return the current sample level, or zero if there is no input
		 */
		int getSamples();
	}
}
