package components.input;

/**
 * An input device that uses polling to read the input data.
 */
public interface InputDevice
{
  /**
   * Returns the port value, with an active-low bit for each pressed button.
   */
  public int readData(int cycles);
}
