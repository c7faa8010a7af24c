/*
 * Extends the per-frame input device with TR/TH pin control and a cycle update, and supplies
 * NULL_DEVICE for a port with no device on it.
 */
package components.input;

public interface SMSInputDevice extends FrameInputDevice
{
  void setPins(boolean pinTR, boolean pinTH, int cycles);

  void setTH(boolean pinTH, int cycles);
  
  void update(int cycles);

  public static final SMSInputDevice NULL_DEVICE = new SMSInputDevice()
  {

    @Override
    public int readData(int cycles)
    {
      // Reads as 0xFF, which matches all bits set (released) in the other devices, and ignores
      // every pin change, update and frame end.
      return 0xFF;
    }

    @Override
    public void setPins(boolean pinTR, boolean pinTH, int cycles)
    {
    }

    @Override
    public void setTH(boolean pinTH, int cycles)
    {
    }
    
    @Override
    public void update(int cycles)
    {
    }

    @Override
    public void frameFinished()
    {
    }
  };
}
