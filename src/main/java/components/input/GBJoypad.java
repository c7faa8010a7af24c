package components.input;

public class GBJoypad
{
  public static final int GBKEY_A = 0;
  public static final int GBKEY_B = 1;
  public static final int GBKEY_SELECT = 2;
  public static final int GBKEY_START = 3;
  public static final int GBKEY_RIGHT = 4;
  public static final int GBKEY_LEFT = 5;
  public static final int GBKEY_UP = 6;
  public static final int GBKEY_DOWN = 7;
  public static final int GBKEY_END = 8;

  private final ButtonInputProvider buttonInputProvider;
  private final int delay;
  /**
   * Indexed by GBKEY_A..GBKEY_DOWN. An override stays active until the real button is seen
   * pressed.
   */
  private final boolean[] buttonDownOverride = new boolean[8];

  public GBJoypad(ButtonInputProvider buttonInputProvider, int delay)
  {
    if (buttonInputProvider == null)
      throw new IllegalArgumentException("buttonInputProvider must not be null");
    this.buttonInputProvider = buttonInputProvider;
    this.delay = delay;
  }

  public ButtonInputProvider getInputProvider()
  {
    return buttonInputProvider;
  }

  public void setButtonDownOverride(int keyIndex, boolean buttonDown)
  {
    if (keyIndex >= 0 && keyIndex < buttonDownOverride.length)
      buttonDownOverride[keyIndex] = buttonDown;
  }

  /**
   * Returns the button states for the given select bits, treating them as
   * both the old and the new state with no delay applied.
   */
  public int getKeyStates(int keys)
  {
    return getKeyStates(keys, keys, 32);
  }

  /**
   * Bits 0x20 and 0x10 select the button and direction groups; a cleared bit means pressed. Until
   * keysDownDuration exceeds delay, a select bit counts only if it is low in both the old and the
   * new state.
   */
  public int getKeyStates(int oldStates, int newStates, int keysDownDuration)
  {
    int keystate = newStates;
    if (keysDownDuration > delay)
      newStates = keystate;
    else
      newStates &= oldStates;
    // Forces bits 7, 6 and the four key bits high, leaving only the select bits from the input.
    newStates |= 0xCF;

    if ((newStates & 0x20) == 0)
    {
      if (isButtonDown(GBJoypad.GBKEY_A))
        newStates &= ~0x01;
      if (isButtonDown(GBJoypad.GBKEY_B))
        newStates &= ~0x02;
      if ((keystate & 0x20) == 0)
      {
        if (isButtonDown(GBJoypad.GBKEY_SELECT))
          newStates &= ~0x04;
        if (isButtonDown(GBJoypad.GBKEY_START))
          newStates &= ~0x08;
      }
      else
      {
        // Report A/B as released after half the delay, or when both read as
        // pressed.
        if (keysDownDuration > delay / 2 || (newStates & 0x03) == 0x00)
          newStates |= 0x03;
      }
    }

    if ((newStates & 0x10) == 0)
    {
      // Opposite directions are exclusive: right wins over left and up wins over down.
      if (isButtonDown(GBJoypad.GBKEY_RIGHT))
        newStates &= ~0x01;
      else if (isButtonDown(GBJoypad.GBKEY_LEFT))
        newStates &= ~0x02;
      if (isButtonDown(GBJoypad.GBKEY_UP))
        newStates &= ~0x04;
      else if (isButtonDown(GBJoypad.GBKEY_DOWN))
        newStates &= ~0x08;

      // Deselect the direction keys again if they were not selected in the new
      // state and a horizontal and a vertical direction are both pressed.
      if ((keystate & 0x10) != 0 && (newStates & 0x03) != 0x03
          && (newStates & 0x0C) != 0x0C)
        newStates |= 0x10;
    }

    return newStates;
  }

  /**
   * button must be 0..7; otherwise the override array throws ArrayIndexOutOfBoundsException.
   */
  public boolean isButtonDown(int button)
  {
    boolean down = buttonInputProvider.isButtonDown(button);
    if (down)
      buttonDownOverride[button] = false;
    return down || buttonDownOverride[button];
  }
}
