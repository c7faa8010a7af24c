package components.input;

public class SegaGraphicBoard extends AbstractSMSInputDevice
{
  private static final int[][] BUTTON_IDENTIFIERS = {
      { SMSButtons.SMSKEY_A_UP, SMSButtons.SMSKEY_A_DOWN,
          SMSButtons.SMSKEY_A_LEFT },
      { SMSButtons.SMSKEY_B_UP, SMSButtons.SMSKEY_B_DOWN,
          SMSButtons.SMSKEY_B_LEFT } };
  private final int[] buttonIdentifiers;
  private final ButtonInputProvider buttonInputProvider;
  private final PointerInputProvider pointerInputProvider;
  private int state;

  public SegaGraphicBoard(int port, ButtonInputProvider buttonInputProvider,
      PointerInputProvider pointerInputProvider)
  {
    if (buttonInputProvider == null)
      throw new IllegalArgumentException("buttonInputProvider must not be null");
    if (pointerInputProvider == null)
      throw new IllegalArgumentException(
          "pointerInputProvider must not be null");
    this.buttonInputProvider = buttonInputProvider;
    this.pointerInputProvider = pointerInputProvider;
    buttonIdentifiers = BUTTON_IDENTIFIERS[port & 1];
  }

  private int getPressure()
  {
    // Fixed pressure 0xFD while the pointer is on screen, and 0 when it is off.
    return pointerInputProvider.isOnScreen() ? 0xFD : 0;
  }

  private int getX()
  {
    if (!pointerInputProvider.isOnScreen())
      return 0x00;
    // Pointer position shifted left by 4
    return pointerInputProvider.getX() - 4;
  }

  private int getY()
  {
    // Off-screen Y reads as 0x2A.
    if (!pointerInputProvider.isOnScreen())
      return 0x2A;

    // Pointer position shifted down by 32 + 4
    return pointerInputProvider.getY() + 32 + 4;
  }

  @Override
  public int readData(int cycles)
  {
    int data = 0xC0;
    if (!pointerInputProvider.isOnScreen())
    {
      data |= 0x10;
    }

    // With TR high, bit 0x20 is set and only the on-screen bit 0x10 changes.
    if (isTRhigh())
    {
      return 0x20 | data;
    }
    else if (state == 0)
    {
      // Bits 0-2 report up, down and left, active low, with bit 3 always high.
      data |= 0x08;
      for (int i = 0; i < buttonIdentifiers.length; i++)
      {
        if (!buttonInputProvider.isButtonDown(buttonIdentifiers[i]))
          data |= 1 << i;
      }
      return data;
    }
    else
    {
      // Each state returns one nibble of pressure, X or Y
      switch (state)
      {
      case 1:
        // Nibble states carry no 0xC0 or 0x10 bits; the high nibble comes before the low one.
        return getPressure() >> 4;
      case 2:
        return getPressure() & 0xF;
      case 3:
        // Off-screen X reads as zero. A pointer X below 4 makes this value negative.
        return getX() >> 4;
      case 4:
        return getX() & 0xF;
      case 5:
        return getY() >> 4;
      case 6:
        return getY() & 0xF;
      default:
        return data;
      }
    }
  }

  @Override
  protected void handleRisingEdgeTR(int cycles)
  {
    // Reset the state of the State Machine
    state = 0;
  }

  @Override
  protected void handleRisingEdgeTH(int cycles)
  {
    // Rising or falling edge of TH advances the state
    // State is not updated when TR is high!
    if (!isTRhigh() && state < 6)
      ++state;
  }

  @Override
  protected void handleFallingEdgeTH(int cycles)
  {
    // Rising or falling edge of TH advances the state
    // State is not updated when TR is high!
    if (!isTRhigh() && state < 6)
      ++state;
  }
}
