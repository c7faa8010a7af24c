package midi;

/**
 * Callbacks arrive on whatever thread the Java Sound transmitter uses, and a note-on with velocity
 * 0 is delivered as noteOff instead, so noteOn always sees 1-127.
 */
public interface MidiCommandListener {
	/**
	 * A note-on command was received
	 * @param channel The MIDI channel
	 * @param note The note number
	 * @param velocity The velocity in the range 1-127
	 */
	public void noteOn(int channel, int note, int velocity);
	
	/**
	 * A note-off command was received
	 * @param channel The MIDI channel
	 * @param note The note number
	 */
	public void noteOff(int channel, int note);
	
	/**
	 * A MIDI control change command was received
	 * @param channel The MIDI channel
	 * @param data1 The first byte of the command.
	 * @param data2 The second byte of the command.
	 */
	public void controlChange(int channel, int data1, int data2);
	
	/**
	 * A MIDI instrument change command was received
	 * @param channel The MIDI channel
	 * @param program The instrument number
	 */
	public void programChange(int channel, int program);
}
