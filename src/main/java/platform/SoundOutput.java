/*
 * Base class for sound generators that turns 16-bit samples into signed little-endian PCM and
 * plays them through a Java Sound SourceDataLine. The constructor opens the line on a named mixer
 * or on the system default. Subclasses append samples to buffer through writeSample16bit, which
 * advances length, then call play, which writes the pending bytes to the line and resets length.
 * flush and fillBuffer pad the line with silence, and writeWav and writeAiff wrap raw PCM files of
 * the same format in a WAVE or AIFF header. Amplitude listeners are held in a list and copied to
 * an array that the fire methods iterate.
 */
package platform;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;

import output.SoundAmplitudeListener;

public abstract class SoundOutput {

	/**
	 * Byte capacity of the opened line, or 0 when no line could be opened; play compares
	 * line.available() against it to detect that the line has played out completely.
	 */
	private final int BUFFER_SIZE;

	protected boolean soundEnabled;
	
	/**
	 * Static, so every instance shares one line; openLine closes the current one before opening a
	 * replacement.
	 */
	private static SourceDataLine line;
	protected final int sampleRate;
	private final int bufferSizeMillis;
	private final int channels;
	/**
	 * Percentage applied to each sample in writeSample16bit; 100 leaves samples unchanged.
	 */
	private int volume;
	private boolean audioSync;
	protected byte[] buffer;
	/**
	 * Number of bytes in buffer waiting for the next play, which resets it to 0.
	 */
	protected int length;
	
	/**
	 * The list decides membership; the array is rebuilt on every successful add or remove, so
	 * firing loops over a snapshot that later changes do not touch.
	 */
	private List<SoundAmplitudeListener> amplitudeListenerList = new LinkedList<SoundAmplitudeListener>();
	protected SoundAmplitudeListener[] amplitudeListeners = new SoundAmplitudeListener[0];
	
	public SoundOutput(String preferredDevice, int sampleRate, int bufferSizeMillis, int channels) {

		final AudioFormat format = new AudioFormat(sampleRate, 16, channels, true, false);
		final DataLine.Info info = new DataLine.Info(SourceDataLine.class, format);

		try {
			// A null or unmatched mixer falls back to the default line; if neither supports the
			// format, openLine returns null and sound can never be enabled.
			line = SoundOutput.openLine(getMixer(preferredDevice), format, info, bufferSizeMillis);
		} catch (final LineUnavailableException e) {
			// sound stays unavailable
		}

		BUFFER_SIZE = line != null ? line.getBufferSize() : 0;
		this.bufferSizeMillis = bufferSizeMillis;
		this.channels = channels;
		this.sampleRate = sampleRate;

	}

	private static SourceDataLine openLine(Mixer mixer, AudioFormat format, Line.Info info, int bufferSizeMillis) throws LineUnavailableException {
		if (line != null)
			line.close();
		// Gives up only when neither the named mixer nor the system default supports the line.
		if ((mixer == null || !mixer.isLineSupported(info)) && !AudioSystem.isLineSupported(info))
			return null;
		else {
			final SourceDataLine line = (SourceDataLine) ((mixer != null && mixer.isLineSupported(info)) ? mixer.getLine(info) : AudioSystem.getLine(info));
			// Buffer size in bytes is milliseconds times channels times bytes per sample times
			// rate / 1000, e.g. 100 ms stereo at 44100 Hz gives 100*2*2*44100/1000 = 17640.
			line.open(format, bufferSizeMillis * format.getChannels() * (format.getSampleSizeInBits() / 8) * (int) format.getSampleRate() / 1000);
			line.start();
			return line;
		}
	}
	
	public void setSoundEnabled(boolean enabled) {
		// Turning sound off sets the flag before flushing, so flush discards queued audio and
		// writes no silence.
		soundEnabled = line != null && enabled;
		if (!enabled)
			flush();
	}
	
	/** Selects an output device by name. Returns false if no line is open or the line
	 * cannot be opened. */
	public boolean setDevice(String deviceName) {
		try {
			if (line == null)
				return false;
			// Keeps the current format and line info, so only the device changes.
			line = openLine(getMixer(deviceName), line.getFormat(), line.getLineInfo(), bufferSizeMillis);
			if (line == null) {
				soundEnabled = false;
				return false;
			}
		} catch (final LineUnavailableException e) {
			return false;
		}
		return true;
	}
	
	private static Mixer getMixer(String name) {
		if (name == null)
			return null;
		for (final Mixer.Info info : AudioSystem.getMixerInfo())
			if (name.equals(info.getName()))
				return AudioSystem.getMixer(info);
		return null;
	}
	
	/** Gets names of available (all) sound devices. */
	public static List<String> getDeviceNames() {
		final List<String> devices = new ArrayList<String>();
		for (final Mixer.Info info : AudioSystem.getMixerInfo()) {
			final Mixer mixer = AudioSystem.getMixer(info);
			// A mixer name is added once per source line that yields a SourceDataLine, so the same
			// name can appear more than once.
			for (final Line.Info info2 : mixer.getSourceLineInfo()) {
				try {
					if (mixer.getLine(info2) instanceof SourceDataLine)
						devices.add(info.getName());
				} catch (final LineUnavailableException e) {
					/* nothing to do */
				}
			}
		}
		return devices;
	}

	public abstract String[]	getChannelNames();
	public abstract int[]		getChannelMinValues();
	public abstract int[]		getChannelMaxValues();
	
	public abstract void 		setChannelMuted(int channel, boolean muted);
	
	public void setVolume(int volume) {
		this.volume = volume;
	}
	
	public void setAudioSync(boolean sync) {
		audioSync = sync;
	}
	
	public void flush() {
		flush(-1);
	}
	
	/** Flushes the line and refills it with silence. */
	private void flush(int bufferSize) {
		if (line != null) {
			line.flush();
			fillBuffer(bufferSize);	// Fill the audio output buffer so it doesn't miss play out
		}
	}
	
	public void fillBuffer() {
		fillBuffer(-1);
	}
	
	private void fillBuffer(int bufferSize) {
		if (soundEnabled) {
			// A negative size fills all free space in the line; otherwise it writes bufferSize
			// minus the pending length, clamped at 0, e.g. 17640 and 400 give 17240 zero bytes.
			final byte[] buffer = new byte[bufferSize < 0 ? line.available() : Math.max(0, bufferSize - length)];
			line.write(buffer, 0, buffer.length);	// write zeros
		}
	}

	protected void writeSample16bit(int sample) {
		// Volume is scaled before clamping: 30000 at volume 150 gives 45000, clipped to 32767.
		sample = sample * volume / 100;
		if (sample > Short.MAX_VALUE)
			sample = Short.MAX_VALUE;
		else if (sample < Short.MIN_VALUE)
			sample = Short.MIN_VALUE;
		
		/* write 16-bit LSB first */
		
		/* check if sample fits in buffer */
		if (length < buffer.length) {
			// Samples arriving while buffer is full are dropped.
			buffer[length++] = (byte) (sample & 0xFF);			// LSB first
			buffer[length++] = (byte) (sample >> 8);	// MSB second
		}
	}

	public void writeWav(File fileIn, File fileOut) throws IOException {
		writeFile(fileIn, fileOut, AudioFileFormat.Type.WAVE);
	}

	public void writeAiff(File fileIn, File fileOut) throws IOException {
		writeFile(fileIn, fileOut, AudioFileFormat.Type.AIFF);
	}

	private void writeFile(File fileIn, File fileOut, AudioFileFormat.Type fileType) throws IOException {
		// Matches the playback format, so the raw input must hold interleaved 16-bit signed
		// little-endian frames.
		final AudioFormat format = new AudioFormat(sampleRate, 16, channels, true, false);
		// the stream length is given in sample frames, not bytes
		final AudioInputStream is = new AudioInputStream(new FileInputStream(fileIn), format, fileIn.length() / Math.max(1, format.getFrameSize()));
		final FileOutputStream out = new FileOutputStream(fileOut);
		AudioSystem.write(is, fileType, out);
		is.close();
		out.close();
	}
	
	protected void play() {
		if (!soundEnabled)
			return;
		
		final int available = line.available();
		// Free space equal to the whole buffer means the line has starved; flush(available) pads
		// it with silence worth the buffer minus the pending bytes, so the new samples queue
		// behind that padding.
		if (available == BUFFER_SIZE)
			/* buffer underrun; resync */
			flush(available);
		
		// Without audio sync only as many bytes as are free get written, so write does not block
		// and the rest is discarded; with sync the whole length is written and write may block,
		// pacing the caller to playback.
		line.write(buffer, 0, audioSync ? length : Math.min(length, available));
		length = 0;
	}
	
	
	/* SoundAmplitudeListener support */
	
	public void addAmplitudeListener(SoundAmplitudeListener listener) {
		// Adding a listener that is already registered changes nothing.
		if (!amplitudeListenerList.contains(listener)) {
			amplitudeListenerList.add(listener);
			amplitudeListeners = amplitudeListenerList.toArray(new SoundAmplitudeListener[amplitudeListenerList.size()]);
		}
	}
	
	public void removeAmplitudeListener(SoundAmplitudeListener listener) {
		if (amplitudeListenerList.remove(listener))
			amplitudeListeners = amplitudeListenerList.toArray(new SoundAmplitudeListener[amplitudeListenerList.size()]);
	}

	protected final void fireBoundsChanged() {
		for (final SoundAmplitudeListener listener : amplitudeListeners)
			listener.boundsChanged();
	}
	protected final void fireAmplitude(int channel, boolean right, int sample) {
		for (final SoundAmplitudeListener listener : amplitudeListeners)
			listener.amplitude(channel, right, sample);
	}
}
