/*
 * Tracks which MIDI notes are currently held by recording noteOn and noteOff events from
 * MidiUtilities in a BitSet indexed by note number, ignoring channel and velocity. A single
 * instance is created lazily and registers its listener once, in its constructor.
 */
package platform;

import components.input.NoteInputProvider;

import java.util.BitSet;

import midi.MidiCommandListener;
import midi.MidiUtilities;

public final class MidiNoteInputProvider implements NoteInputProvider {
	private static MidiNoteInputProvider instance;
	
	final BitSet noteOn = new BitSet();
	
	private final MidiCommandListener listener = new MidiCommandListener() {
		@Override
		public void programChange(int channel, int program) {
		}
		
		@Override
		public void noteOn(int channel, int note, int velocity) {
			// A noteOn with velocity 0 still marks the note as held.
			noteOn.set(note);
		}
		
		@Override
		public void noteOff(int channel, int note) {
			noteOn.clear(note);
		}
		
		@Override
		public void controlChange(int channel, int controller, int value) {
		}
	};

	private MidiNoteInputProvider() {
		MidiUtilities.addListener(listener);
	}
	
	public static MidiNoteInputProvider getInstance() {
		if (instance == null) {
			instance = new MidiNoteInputProvider();
		}
		return instance;
	}
	
	/**
	 * Does nothing if no instance was ever created; the instance field is left set.
	 */
	public static void close() {
		if (instance != null) {
			MidiUtilities.close();
		}
	}

	@Override
	public boolean isNoteOn(int note) {
		// The check rejects negative notes, for which BitSet.get would throw.
		if (note >= 0 && noteOn.get(note)) return true;
		return false;
	}

}
