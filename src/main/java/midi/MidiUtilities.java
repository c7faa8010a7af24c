package midi;

import java.util.ArrayList;
import java.util.List;

import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Receiver;
import javax.sound.midi.ShortMessage;

/**
 * Opens every MIDI input device once, on first use, and fans their short messages out to
 * registered listeners; all entry points are static.
 */
public final class MidiUtilities {
	/// Stores an array of note names. These are in the sequence used in
	/// Western music and are useful for identifying notes on a piano keyboard.
	private static final String[] NOTE_NAMES = {
		"C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B"
	};

	/// Singleton instance
	private static MidiUtilities instance;
	/// Receives events from the opened MIDI devices.
	private final Receiver RECEIVER = new Receiver() {
		@Override
		public void send(MidiMessage msg, long time) {
			if (msg instanceof ShortMessage) {
				ShortMessage m = (ShortMessage)msg;
				// getCommand strips the channel nibble, so 0x93 arrives here as 0x90 with channel
				// 3.
				switch (m.getCommand()) {
				case 0x80:
					fireNoteOff(m.getChannel(), m.getData1());
					break;
				case 0x90:
					// Running-status keyboards send note-on with velocity 0 to release a note, so
					// it is treated as note-off.
					if (m.getData2() == 0) {
						fireNoteOff(m.getChannel(), m.getData1());
					} else {
						fireNoteOn(m.getChannel(), m.getData1(), m.getData2());
					}
					break;
				case 0xB0:
					fireControlChange(m.getChannel(), m.getData1(), m.getData2());
					break;
				case 0xC0: {
					fireProgramChange(m.getChannel(), m.getData1());
					break;
				}
				// Every status from 0xF0 up reports 0xF0 here, so clock and active-sensing bytes
				// never reach the default branch.
				case 0xF0:
					// System commands are ignored
					break;
				default:
					System.err.println("Unknown command " + m.getCommand());
				}
			}
		}
	
		@Override
		public void close() {
		}
	};

	/**
	 * Creates a new MidiUtilities instance.
	 */
	private MidiUtilities() {
		List<MidiDevice> devices = new ArrayList<>();
		
		for (MidiDevice.Info info : MidiSystem.getMidiDeviceInfo()) {
			try {
				MidiDevice device = MidiSystem.getMidiDevice(info);
				// Zero transmitters means an output-only device such as a synthesizer; -1 means
				// unlimited and is kept.
				if (device.getMaxTransmitters() != 0) {
					device.open();
					devices.add(device);
					// The device is added before wiring so close() still releases it if
					// getTransmitter throws.
					device.getTransmitter().setReceiver(RECEIVER);
				}
			} catch (MidiUnavailableException x) { /* ignore */ }
		}
		openDevices = devices;
	}

	/// Keeps track of the open devices.
	private final List<MidiDevice> openDevices;
	/// An array of callbacks.
	private final List<MidiCommandListener> listeners = new ArrayList<MidiCommandListener>();
	
	/**
	 * Returns the instance
	 * @return The shared instance, created on first use
	 */
	private static MidiUtilities getInstance() {
		// Not synchronized; the first call must not race with another thread.
		if (instance == null) {
			instance = new MidiUtilities();
		}
		return instance;
	}
	
	/**
	 * Broadcasts a MIDI note-on event
	 * @param channel The MIDI channel
	 * @param note The note number
	 * @param velocity The velocity in the range 1-127
	 */
	protected void fireNoteOn(int channel, int note, int velocity) {
		// Listeners are iterated directly, so adding or removing one from inside a callback throws
		// ConcurrentModificationException.
		for (MidiCommandListener l : listeners) {
			l.noteOn(channel, note, velocity);
		}
	}

	/**
	 * Broadcasts a MIDI note-off event
	 * @param channel The MIDI channel
	 * @param note The note number
	 */
	protected void fireNoteOff(int channel, int note) {
		for (MidiCommandListener l : listeners) {
			l.noteOff(channel, note);
		}
	}

	/**
	 * Broadcasts a MIDI control change command
	 * @param channel The MIDI channel
	 * @param data1 The first byte of the command.
	 * @param data2 The second byte of the command.
	 */
	protected void fireControlChange(int channel, int data1, int data2) {
		for (MidiCommandListener l : listeners) {
			l.controlChange(channel, data1, data2);
		}
	}

	/**
	 * Broadcasts a MIDI program change command
	 * @param channel The MIDI channel
	 * @param program The instrument number
	 */
	protected void fireProgramChange(int channel, int program) {
		for (MidiCommandListener l : listeners) {
			l.programChange(channel, program);
		}
	}

	/**
	 * Adds a {@link MidiCommandListener}
	 * @param l The listener
	 */
	private void _addListener(MidiCommandListener l) {
		// Duplicates are ignored, so a listener receives each event once.
		if (!listeners.contains(l)) {
			listeners.add(l);
		}
	}

	/**
	 * Removes a {@link MidiCommandListener}
	 * @param l The listener
	 */
	private void _removeListener(MidiCommandListener l) {
		listeners.remove(l);
	}

	/**
	 * Closes the MIDI devices
	 */
	private void _close() {
		for (MidiDevice d : openDevices) {
			d.close();
		}
		// After close the instance stays cached with no devices, so later listeners receive
		// nothing.
		openDevices.clear();
	}

	/**
	 * Adds a {@link MidiCommandListener}
	 * @param l The listener
	 */
	public static void addListener(MidiCommandListener l) {
		getInstance()._addListener(l);
	}

	/**
	 * Removes a {@link MidiCommandListener}
	 * @param l The listener
	 */
	public static void removeListener(MidiCommandListener l) {
		// Does not create the instance, so removing before any add opens no devices.
		if (instance != null) {
			instance._removeListener(l);
		}
	}

	/**
	 * Closes the MIDI devices
	 */
	public static void close() {
		if (instance != null) {
			instance._close();
		}
	}

	/**
	 * Converts a note number to a note name
	 * @param n The note number
	 * @return The name of the note
	 */
	public static String noteToString(int n) {
		// Octave follows the convention where note 60 is C4: 60 % 12 = 0 gives C, 60 / 12 - 1 = 4.
		// Negative n throws.
		return "" + NOTE_NAMES[n % NOTE_NAMES.length] + (n / NOTE_NAMES.length - 1);
	}
}
