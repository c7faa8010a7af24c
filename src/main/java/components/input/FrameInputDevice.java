package components.input;

/**
 * An input device that uses polling to read the input data. The frameFinished method is
 * called each frame which gives an opportunity for the implementation of this
 * interface to process/read the host input devices.
 */
public interface FrameInputDevice extends InputDevice
{
  /**
   * Called when a frame is finished. This method should be used for polling
   * the input from the host system.
   */
  void frameFinished();
}
