/*
 * Synthesises YM2413 output, writing each register through port 0 (address) and then port 1
 * (data), and reads 14 output arrays per generateChannels call. One test keys a sine-like user
 * patch on channel 2 and checks its pitch, peak and fade-out. The other enables rhythm mode and
 * checks that only outputs 9 to 13 carry sound.
 */
package components.sound;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class YM2413Test {

	private static final int CLOCK = 3579545;

	private static void write(YM2413 fm, int reg, int value) {
		// The address write must come before the data write for the data to land in that register.
		fm.processInput(0, reg, 0);
		fm.processInput(1, value, 0);
	}

	private static float[][] generate(YM2413 fm, int n) {
		float[][] out = new float[14][n];
		fm.generateChannels(out, n);
		return out;
	}

	/** A near-pure sine user patch (modulator fully attenuated), keyed at F-number 290, block 4. */
	private static YM2413 keyedSine() {
		YM2413 fm = new YM2413(CLOCK);
		int[] patch = { 0x21, 0x21, 0x3F, 0x00, 0xF0, 0xF0, 0x0F, 0x0F };
		for (int i = 0; i < patch.length; i++) {
			write(fm, i, patch[i]);
		}
		write(fm, 0x32, 0x00); // user instrument, full volume
		write(fm, 0x12, 290 & 0xFF);
		// 0x10 is the key-on bit, the block goes in bits 1 to 3, and F-number bit 8 goes in bit 0.
		// Here that gives 0x10 | 0x08 | 0x01 = 0x19.
		write(fm, 0x22, 0x10 | 4 << 1 | 290 >> 8); // key on
		return fm;
	}

	@Test
	void keyOnPlaysAtThePitchAndKeyOffFadesOut() {
		YM2413 fm = keyedSine();
		// CLOCK / 72 is the sample rate of about 49716 Hz, so dividing by 10 gives about 4971
		// samples. Index 2 is the channel written through 0x12, 0x22 and 0x32.
		float[] ch = generate(fm, CLOCK / 72 / 10)[2]; // 0.1 s
		int crossings = 0;
		float peak = 0;
		for (int i = 1; i < ch.length; i++) {
			if ((ch[i - 1] < 0) != (ch[i] < 0)) {
				crossings++;
			}
			peak = Math.max(peak, Math.abs(ch[i]));
		}
		// 290 * 49716 * 2^3 / 2^18 = 440 Hz: 88 crossings in 0.1 s
		assertTrue(Math.abs(crossings - 88) <= 2, "crossings " + crossings);
		// The peak must exceed 200 and stay at or below 3072 / 11, about 279.3.
		assertTrue(peak > 200 && peak <= 3072f / 11, "peak " + peak);

		// The same value without 0x10 keys the channel off while keeping its pitch, and after 2000
		// samples the last one must be exactly 0.
		write(fm, 0x22, 4 << 1 | 290 >> 8); // key off
		float[] tail = generate(fm, 2000)[2];
		assertEquals(0, tail[tail.length - 1]);
	}

	@Test
	void rhythmModeDrivesTheRhythmOutputs() {
		YM2413 fm = new YM2413(CLOCK);
		for (int ch = 6; ch < 9; ch++) {
			// Channels 6 to 8 get F-number 0x80 and block 3 but no key-on bit, so only the rhythm
			// key bits in 0x0E can make them sound.
			write(fm, 0x10 + ch, 0x80);
			write(fm, 0x20 + ch, 3 << 1);
		}
		write(fm, 0x0E, 0x3F); // rhythm mode, all five sounds keyed
		float[][] out = generate(fm, 500);
		for (int i = 0; i < 14; i++) {
			float sum = 0;
			for (float v : out[i]) {
				sum += Math.abs(v);
			}
			// Outputs 0 to 8 must stay silent, and outputs 9 to 13, one per rhythm sound, must all
			// be non-zero.
			assertEquals(i >= 9, sum > 0, "output " + i);
		}
	}
}
