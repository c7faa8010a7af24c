/*
 * Tracks the TR and TH pin levels, both starting high, and turns each change passed to setPins
 * into a rising- or falling-edge callback that subclasses may override. How data is read is left
 * to subclasses.
 */
package components.input;

public abstract class AbstractSMSInputDevice implements SMSInputDevice
{
  private boolean pinTR = true;
  private boolean pinTH = true;

  @Override
  public abstract int readData(int cycles);

  protected void handleRisingEdgeTR(int cycles)
  {
  }

  protected void handleFallingEdgeTR(int cycles)
  {
  }

  protected void handleRisingEdgeTH(int cycles)
  {
  }

  protected void handleFallingEdgeTH(int cycles)
  {
  }

  protected boolean isTHhigh()
  {
    return pinTH;
  }

  protected boolean isTRhigh()
  {
    return pinTR;
  }

  @Override
  public void setPins(boolean tr, boolean th, int cycles)
  {
    // XOR detects a change. The stored level is updated before the callback, so a handler that
    // calls isTRhigh or isTHhigh already sees the new level.
    if (tr ^ pinTR)
    {
      pinTR = tr;
      if (tr)
        handleRisingEdgeTR(cycles);
      else
        handleFallingEdgeTR(cycles);
    }

    if (th ^ pinTH)
    {
      pinTH = th;
      if (th)
        handleRisingEdgeTH(cycles);
      else
        handleFallingEdgeTH(cycles);
    }
  }

  @Override
  public void setTH(boolean th, int cycles)
  {
    setPins(pinTR, th, cycles);
  }

  @Override
  public void update(int cycles)
  {
    // NOP
  }

  @Override
  public void frameFinished()
  {
    // NOP
  }
}
