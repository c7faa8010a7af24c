/*
 * Singleton amplitude listener that records channel samples from the current SoundOutput into raw
 * 16-bit little-endian files and converts them on stop. startRecording registers with the output,
 * picks a file-name suffix that matches no existing file, and opens one stream per selected
 * channel plus an optional stream for the sum of all channels. amplitude scales each incoming
 * sample into the 16-bit range and writes it, accumulating the sum across channels. stopRecording
 * unregisters, closes the streams, converts each file to WAV and/or AIFF through SoundOutput, and
 * deletes the raw file unless keepRaw is set. setSoundOutput must be called before startRecording,
 * which reads channel names and bounds from that output.
 */
package platform;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import output.SoundAmplitudeListener;

public final class SoundRecorder implements SoundAmplitudeListener {

	private static final OutputStream[] NO_OUTPUT = new OutputStream[0];
	
	private static final int SIGNED_RANGE = 32768 * 2 - 1;
	private static final int UNSIGNED_RANGE = 32768 - 1;

	/**
	 * Shared by the singleton; replacing it stops any recording in progress.
	 */
	private static SoundOutput soundOutput;

	private int[] channelMin;
	private int[] channelMax;

	private File[] rawFiles = new File[0];
	private File rawFileSum;

	/**
	 * NO_OUTPUT means not recording; isRecording tests out.length > 0.
	 */
	private OutputStream[] out = NO_OUTPUT;
	private OutputStream outSum;
	
	/**
	 * Per-side sums of the samples of one round, where a round runs from one channel 0 sample to
	 * the next.
	 */
	private int sampleSumLeft;
	private int sampleSumRight;
	private boolean firstSample;
	
	private boolean keepRaw;
	private boolean writeWav = true;
	private boolean writeAiff;
	
	private static SoundRecorder instance;

	private SoundRecorder() {
		// use getInstance() instead
	}
	
	public static SoundRecorder getInstance() {
		if (instance == null)
			instance = new SoundRecorder();
		return instance;
	}

	public static boolean isRecording() {
		if (instance != null && instance.out.length > 0)
			return true;
		else
			return false;
	}
	
	/* (non-Javadoc)
	 * @see output.SoundAmplitudeListener#amplitude(int, boolean, int)
	 */
	public void amplitude(int channel, boolean right, int amp) {

		if (out.length <= 0 && outSum == null)
			return;

		// Sum of samples
		if (!firstSample && outSum != null && channel == 0) {
			// Channel 0 opens a new round, so the previous round's sum for this side is written
			// now, using the summed channel bounds, e.g. two channels of 0..15 give 0..30;
			// firstSample skips this before any round is collected.
			int last = 0;
			int min = channelMin[last];
			int max = channelMax[last];
			for (int i = 1; i < channelMin.length; i++) {
				min += channelMin[i];
				max += channelMax[i];
			}
			if (right) {
				writeSample(outSum, sampleSumRight, min, max);
				sampleSumRight = 0;
			} else {
				writeSample(outSum, sampleSumLeft, min, max);
				sampleSumLeft = 0;
			}
		}

		// Channel 0's own sample then starts the new sum.
		firstSample = false;
		if (right)
			sampleSumRight += amp;
		else
			sampleSumLeft += amp;


		// Individual channels
		if (channel < out.length && out[channel] != null) {
			// Unselected channels have null streams, and indices past the array are skipped.
			writeSample(out[channel], amp, channelMin[channel], channelMax[channel]);
		}
	}
	
	private static void writeSample(OutputStream out, int sample, int min, int max) {
		if (out != null) {
			try {
				// Bounds centred on zero use the signed scale: min -8, max 8, sample 4 gives
				// 65535*4/16 = 16383; min 0, max 15, sample 15 gives 32767*15/15 = 32767.
				int signed = (min + max == 0) ? SIGNED_RANGE : UNSIGNED_RANGE ;
				sample = signed * sample / (max - min);
				if (sample > Short.MAX_VALUE)
					sample = Short.MAX_VALUE;
				else if (sample < Short.MIN_VALUE)
					sample = Short.MIN_VALUE;
				out.write(sample & 0xFF);         // LSB first
				// write uses only the low 8 bits of its argument, so this emits the high byte of
				// the clamped sample.
				out.write(sample >>> 8);    // MSB second
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
	}

	public void boundsChanged() {
		// ignore
	}

	public static void setSoundOutput(SoundOutput soundOutput) {
		// Finishes the recording against the old output before switching.
		if (instance != null && SoundRecorder.soundOutput != null)
			instance.stopRecording();
		SoundRecorder.soundOutput = soundOutput;
	}

	public void startRecording(File path, File rom, boolean[] channelToRecord) {

		// Ignored while a recording is active.
		if (out.length > 0)
			return;
		
		if (soundOutput != null)
			soundOutput.addAmplitudeListener(this);

		channelMin = soundOutput.getChannelMinValues();
		channelMax = soundOutput.getChannelMaxValues();
		
		File[] rawFiles = new File[soundOutput.getChannelNames().length];
		OutputStream[] out = new OutputStream[rawFiles.length];

		String suffix = "";
		int n = 0;
		
		// Tries no suffix, then _1, _2 and so on until no sum or channel file with a raw, wav or
		// aiff extension exists.
		while (hasNameCollision(path, rom, suffix))
			suffix = "_" + (++n);
		
		for (int i = 0; i < rawFiles.length; i++) {
			// Index 0 of channelToRecord is the sum and index i+1 is channel i; entries past the
			// array's end count as unselected.
			if (i + 1 >= channelToRecord.length || !channelToRecord[i + 1])
				continue;
			rawFiles[i] = new File(path, rom.getName() + suffix + "_ch" + (i + 1) + ".raw");
			try {
				out[i] = new BufferedOutputStream(new FileOutputStream(rawFiles[i]));
			} catch (final FileNotFoundException e) {
				e.printStackTrace();
			}
		}
		
		this.rawFiles = rawFiles;
		this.out = out;
		// Keeps amplitude from writing a sum before a round has been collected.
		firstSample = true;

		if (channelToRecord[0]) {
			try {
				rawFileSum = new File(path, rom.getName() + suffix + ".raw");
				outSum = new BufferedOutputStream(new FileOutputStream(rawFileSum));
			} catch (final FileNotFoundException e) {
				e.printStackTrace();
			}
		}
		
	}

	private static boolean hasNameCollision(File path, File rom, String suffix) {
		if (new File(path, rom.getName() + suffix + ".raw").exists())
			return true;
		if (new File(path, rom.getName() + suffix + ".wav").exists())
			return true;
		if (new File(path, rom.getName() + suffix + ".aiff").exists())
			return true;
		for (int i = 0; i < soundOutput.getChannelNames().length; i++) {
			if (new File(path, rom.getName() + suffix + "_ch" + (i + 1) + ".raw").exists())
				return true;
			if (new File(path, rom.getName() + suffix + "_ch" + (i + 1) + ".wav").exists())
				return true;
			if (new File(path, rom.getName() + suffix + "_ch" + (i + 1) + ".aiff").exists())
				return true;
		}
		return false;
	}

	public void stopRecording() {

		if (soundOutput != null)
			soundOutput.removeAmplitudeListener(this);
		
		for(int i = 0; i < out.length; i++) {
			OutputStream fos = out[i];
			if (fos != null) {
				try {
					fos.close();
					if (writeWav) {
						try {
							// Output name is the raw name with .raw replaced by .wav, in the same
							// folder.
							soundOutput.writeWav(rawFiles[i], new File(rawFiles[i].getParentFile(), rawFiles[i].getName().replace(".raw", ".wav")));
						} catch (IOException e) {
							e.printStackTrace();
						}	
					}
					if (writeAiff) {
						try {
							soundOutput.writeAiff(rawFiles[i], new File(rawFiles[i].getParentFile(), rawFiles[i].getName().replace(".raw", ".aiff")));
						} catch (IOException e) {
							e.printStackTrace();
						}	
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				// The raw file is deleted after conversion unless keepRaw is set.
				if (!keepRaw)
					rawFiles[i].delete();
			}
		}
		
		if (outSum != null) {
			try {
				outSum.close();
				if (writeWav) {
					try {
						soundOutput.writeWav(rawFileSum, new File(rawFileSum.getParentFile(), rawFileSum.getName().replace(".raw", ".wav")));
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (writeAiff) {
					try {
						soundOutput.writeAiff(rawFileSum, new File(rawFileSum.getParentFile(), rawFileSum.getName().replace(".raw", ".aiff")));
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			if (!keepRaw)
				rawFileSum.delete();
			outSum = null;
		}
			
		// With out empty and outSum null, isRecording returns false and amplitude ignores further
		// samples.
		out = NO_OUTPUT;
	}
}
