/*
 * Emulates a sound generator with three square-wave tone channels and one noise channel, driven by
 * byte writes and advanced by elapsed clock cycles. processInput decodes each write into the
 * latched register scheme, updates the registers and reports the write to listeners as encoded
 * events. advanceChannels then integrates each channel's waveform over the given cycles, scaled by
 * the volume table, and getSamples reads the results. Register contents can be read through a live
 * State view, snapshotted with clone and restored with setState.
 */
package components.sound;

import components.OutputListener;

import java.util.Arrays;
import java.util.LinkedList;

public class SN76489 {

	/**
	 * Event addresses passed to listeners; SIGNATURE and REGISTER_WRITE share one value.
	 */
	public static final int SIGNATURE      = 0x220000; // addr & sub=0
	public static final int REGISTER_WRITE = 0x220000; // addr != 6 && sub=0, data=reg/val
	public static final int STEREO_WRITE   = 0x220001; // addr = 6 && sub=1, data=stereo
	public static final int UPDATE         = 0x22007f; // sub=127, data=time

	/**
	 * Each row holds 16 amplitudes indexed by a 4-bit volume register, so larger register values
	 * are quieter and 15 gives silence.
	 */
	private static final int[][] VOLUME_LEVELS = {
		{ 2827, 2246, 1784, 1417, 1126, 894, 710, 564, 448, 356, 283, 225, 178, 142, 113, 0 },
		{ 1784, 1784, 1784, 1520, 1246, 994, 808, 646, 514, 396, 318, 246, 192, 150, 120, 0 },
	};
	private final int[] volumeLevels;
	private final int CYCLES_PER_SECOND;
	private final int FRAMES_PER_SECOND;
	private final LinkedList<OutputListener> listenerList = new LinkedList<OutputListener>();
	private OutputListener[] listeners = new OutputListener[0];

	public SN76489(int cyclesPerSecond, int framesPerSecond, int type) {
		this.CYCLES_PER_SECOND = cyclesPerSecond;
		this.FRAMES_PER_SECOND = framesPerSecond;
		// The row is picked by type modulo the row count, so type 2 selects row 0 and type 3
		// selects row 1.
		this.volumeLevels = VOLUME_LEVELS[type % VOLUME_LEVELS.length];
	}

	public int getCyclesPerSecond() {
		return CYCLES_PER_SECOND;
	}

	public int getFramesPerSecond() {
		return FRAMES_PER_SECOND;
	}

	private final int[] regVolume = new int[4];
	private final int[] regTone = new int[3];
	private int regNoise;
	/**
	 * Bit n enables tone channel n and bit 4+n enables noise for channel n, as tested by
	 * isChannelEnabled; 0xff enables all of them.
	 */
	private int regStereo = 0xff;

	private final int[] counter = new int[4];
	private final int[] samples = new int[4];
	private final int[] direction = new int[4];
	private int randomNumber;

	private int regLinearFeedbackShift;

	/**
	 * With bit 2 of regNoise set, the feedback bit is the parity of bits 0 and 3, folded down by
	 * the xor shifts; otherwise bit 0 is rotated into bit 15. For example, 0x8000 gives feedback
	 * 0, becomes 0x4000 and returns 0.
	 */
	private int calcNextLFSRNumber() {
		if ((regNoise & 0x04) != 0) {
			int a = regLinearFeedbackShift & 0x0009;
			a = a ^ (a >> 8);
			a = a ^ (a >> 4);
			a = a ^ (a >> 2);
			a = a ^ (a >> 1);
			a = a & 1;
			regLinearFeedbackShift = (a << 15) | (regLinearFeedbackShift >> 1);
		} else {
			regLinearFeedbackShift = ((regLinearFeedbackShift & 1) << 15) | (regLinearFeedbackShift >> 1);
		}
		return regLinearFeedbackShift & 1;
	}

	/**
	 * The noise channel plays one volume step quieter, capped at the silent entry 15.
	 */
	private int getVolume(int channel) {
		if (channel == 3) {
			return Math.min(15, regVolume[channel] + 1);
		} else {
			return regVolume[channel];
		}
	}

	/**
	 * Tone period is 16 times the tone register, so regTone 0x100 gives 4096 cycles; noise uses
	 * its low two bits, with 3 following tone channel 2.
	 */
	private int getCyclesPerSample(int channel) {
		if (channel == 3) {
			switch (regNoise & 3) {
				case 0: return 256;
				case 1: return 512;
				case 2: return 1024;
				case 3: return getCyclesPerSample(2);
			}
		}
		return 16 * regTone[channel];
	}

	private int latchedRegister;

	/**
	 * Every write first emits UPDATE with its time. Address 6 sets the stereo mask; otherwise a
	 * byte with bit 7 set latches register bits 4-6, where odd registers are volumes, register>>1
	 * is the channel and channel 3 is noise.
	 */
	public void processInput(int address, int data, int time) {
		fireOutputAvailable(UPDATE, time);
		if (address == 6) {
			regStereo = data;
			fireOutputAvailable(STEREO_WRITE, data);
		} else if ((data & 0x80) != 0) {
			latchedRegister = (data & 0x70) >> 4;
			// On this branch bit 7 is set, so the condition is false and only the low nibble is
			// sent: data 0x9F latches register 1 and emits 0xF81.
			fireOutputAvailable(REGISTER_WRITE, ((((data & 0x80) == 0) && ((latchedRegister & 1) == 0) && ((latchedRegister >> 1) != 3)) ? (data & 0x3F) : (data & 0x0F)) << 8 | (data & 0x80) | latchedRegister);
			if ((latchedRegister & 1) != 0) {
				regVolume[latchedRegister>>1] = data & 0x0f;
			} else {
				if ((latchedRegister >> 1) == 3) {
					regNoise = data & 0x0f;
					// Only a latch write to the noise register reloads the shift register.
					regLinearFeedbackShift = 0x8000;
				} else {
					// The low 4 bits are replaced and the upper 6 kept; the minimum of 1 keeps the
					// period nonzero so the loop in advanceChannel ends.
					regTone[latchedRegister>>1] = Math.max(1, (regTone[latchedRegister>>1] & 0x3f0) | (data & 0x00f));
				}
			}
		} else {
			// A data byte keeps six bits for tone registers and four for volume or noise.
			fireOutputAvailable(REGISTER_WRITE, ((((data & 0x80) == 0) && ((latchedRegister & 1) == 0) && ((latchedRegister >> 1) != 3)) ? (data & 0x3F) : (data & 0x0F)) << 8 | (data & 0x80) | latchedRegister);
			if ((latchedRegister & 1) != 0) {
				regVolume[latchedRegister>>1] = data & 0x0f;
			} else {
				if ((latchedRegister >> 1) == 3) {
					regNoise = data & 0x0f;
				} else {
					// For example, latch 0x85 followed by data 0x12 gives regTone[0] = (0x12 << 4)
					// | 5 = 0x125.
					regTone[latchedRegister>>1] = Math.max(1, ((data & 0x3f) << 4) | (regTone[latchedRegister>>1] & 0x00f));
				}
			}
		}
	}

	public boolean isChannelEnabled(boolean tone, int channel) {
		// The shift binds tighter than &, so a single mask bit is tested.
		return (regStereo & 1 << (tone ? channel : 4 + channel)) != 0;
	}

	public int getSamples(int channel) {
		return samples[channel];
	}

	public void advanceChannels(int cycles) {
		if (cycles <= 0) {
			return;
		}
		for (int channel = 0; channel < counter.length; channel++) {
			advanceChannel(channel, cycles);
		}
	}

	/**
	 * counter holds the cycles left in the current half-period, and sum becomes the number of
	 * elapsed cycles spent at level 1. With period 100, counter 30, direction 1 and 50 cycles, sum
	 * starts at 30; the counter drops to -20, direction flips to 0, 0 is added and the counter
	 * becomes 80; subtracting 80 * 0 leaves 30 high cycles out of 50.
	 */
	private void advanceChannel(int channel, int cycles) {
		int oldCounter = counter[channel];
		counter[channel] -= cycles;
		int cyclesPerSample = getCyclesPerSample(channel);

		int sum = oldCounter * (channel == 3 ? randomNumber : direction[channel]);
		while (counter[channel] <= 0) {
			// if number of cycles to advance counter by is so large that direction toggled multiple times, adjust sum accordingly
			direction[channel] ^= 1;
			if (channel == 3) { // noise
				// generate new random number on falling edge
				if (direction[channel] == 1) {
					randomNumber = calcNextLFSRNumber();
				}
				// use last random number even if rising edge is crossed multiple times
				sum += cyclesPerSample * randomNumber;
			} else {
				sum += cyclesPerSample * direction[channel];
			}

			// move forward one period for channel
			counter[channel] += cyclesPerSample;
		}
		// remove the part of the current period that has not elapsed yet
		sum -= counter[channel] * (channel == 3 ? randomNumber : direction[channel]);
		// The high-cycle count is scaled by the amplitude for the channel's volume.
		samples[channel] = sum * volumeLevels[getVolume(channel)];
	}

	/**
	 * All channels become silent with period 1; stereo, latch and shift register are left
	 * unchanged.
	 */
	public void reset() {
		Arrays.fill(regVolume, 15);
		Arrays.fill(regTone, 1);
		regNoise = 0;
	}

	/**
	 * Register numbering matches the latch scheme, but a tone takes the full 10-bit value in one
	 * call.
	 */
	public void setReg(int register, int value) {
		if ((register & 1) != 0) {
			regVolume[register >> 1] = value & 0x0F;
		} else if ((register >> 1) == 3) {
			regNoise = value & 0x0f;
		} else {
			regTone[register >> 1] = Math.max(1, (value & 0x3ff));
		}
	}

	protected void fireOutputAvailable(int address, int data) {
		for (OutputListener l: listeners) {
			l.outputAvailable(address, data, 0);
		}
	}

	/**
	 * Duplicates are ignored; the array snapshot is rebuilt so firing iterates a plain array.
	 */
	public void addOutputListener(OutputListener l) {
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
		int getRegVolume(int index);
		int getRegTone(int index);
		int getRegNoise();
		int getRegStereo();
		int getRegLinearFeedbackShift();
		int getLatchedRegister();
	}

	/**
	 * The returned view reads the live fields, so it changes as the chip runs; clone gives a fixed
	 * copy.
	 */
	public State getState() {
		return new State() {
			@Override
			public State clone() {
				return new StateClone(this);
			}
			@Override
			public int getRegVolume(int index) {
				return regVolume[index];
			}
			@Override
			public int getRegTone(int index) {
				return regTone[index];
			}
			@Override
			public int getRegNoise() {
				return regNoise;
			}
			@Override
			public int getRegStereo() {
				return regStereo;
			}
			@Override
			public int getRegLinearFeedbackShift() {
				return regLinearFeedbackShift;
			}
			@Override
			public int getLatchedRegister() {
				return latchedRegister;
			}
		};
	}

	/**
	 * Only registers are restored; counters, samples, direction and randomNumber keep their
	 * current values.
	 */
	public void setState(State state) {
		for (int i = 0; i < regVolume.length; i++) {
			regVolume[i] = state.getRegVolume(i);
		}
		for (int i = 0; i < regTone.length; i++) {
			regTone[i] = state.getRegTone(i);
		}
		regNoise = state.getRegNoise();
		regStereo = state.getRegStereo();
		regLinearFeedbackShift = state.getRegLinearFeedbackShift();
		latchedRegister = state.getLatchedRegister();
	}

	/**
	 * Copies every register value once in the constructor, so later chip writes do not affect it.
	 */
	private static class StateClone implements State {
		private final int[] regVolume = new int[4];
		private final int[] regTone = new int[3];
		private final int regNoise;
		private final int regStereo;
		private final int regLinearFeedbackShift;
		private final int latchedRegister;
		public StateClone(State original) {
			for (int i = 0; i < regVolume.length; i++) {
				regVolume[i] = original.getRegVolume(i);
			}
			for (int i = 0; i < regTone.length; i++) {
				regTone[i] = original.getRegTone(i);
			}
			regNoise = original.getRegNoise();
			regStereo = original.getRegStereo();
			regLinearFeedbackShift = original.getRegLinearFeedbackShift();
			latchedRegister = original.getLatchedRegister();
		}
		@Override
		public State clone() {
			return new StateClone(this);
		}
		@Override
		public int getRegVolume(int index) {
			return regVolume[index];
		}
		@Override
		public int getRegTone(int index) {
			return regTone[index];
		}
		@Override
		public int getRegNoise() {
			return regNoise;
		}
		@Override
		public int getRegStereo() {
			return regStereo;
		}
		@Override
		public int getRegLinearFeedbackShift() {
			return regLinearFeedbackShift;
		}
		@Override
		public int getLatchedRegister() {
			return latchedRegister;
		}
	}

}
