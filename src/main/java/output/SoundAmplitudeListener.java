package output;

/**
 * Can be registered with a {@link platform.SoundOutput} to receive volume level information.
 *
 */
public interface SoundAmplitudeListener {

    /**
     * Called once per output sample for each channel side; right is false for the left side.
     */
    public void amplitude(int channel, boolean right, int amp);

    /**
     * Sent when the channel minimum or maximum values change, so listeners can rescale.
     */
    public void boundsChanged();
}
