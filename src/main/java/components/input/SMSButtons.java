/*
 * Numbers the button indices used by the input device classes, running 8 to 37, with SMSKEY_END
 * one past the last. It also wraps a button provider to answer pause, start and reset queries.
 */
package components.input;

public class SMSButtons
{
  /**
   * These values are what SMSJoypad, MDJoypad3, MDJoypad6, SMSLightPhaser and SegaGraphicBoard
   * pass to isButtonDown, so changing one changes which provider button those devices read.
   */
  public static final int SMSKEY_A_UP = 8;
  public static final int SMSKEY_A_DOWN = 9;
  public static final int SMSKEY_A_LEFT = 10;
  public static final int SMSKEY_A_RIGHT = 11;
  public static final int SMSKEY_A_1 = 12;
  public static final int SMSKEY_A_2 = 13;
  public static final int SMSKEY_B_UP = 14;
  public static final int SMSKEY_B_DOWN = 15;
  public static final int SMSKEY_B_LEFT = 16;
  public static final int SMSKEY_B_RIGHT = 17;
  public static final int SMSKEY_B_1 = 18;
  public static final int SMSKEY_B_2 = 19;
  public static final int SMSKEY_RESET = 20;
  public static final int SMSKEY_A_TH = 21;
  public static final int SMSKEY_B_TH = 22;
  public static final int SMSKEY_PAUSE = 23;
  public static final int MDKEY_A_START = 24;
  public static final int MDKEY_A_A = 25;
  public static final int MDKEY_B_START = 26;
  public static final int MDKEY_B_A = 27;
  public static final int GGKEY_START = 28;
  public static final int MDKEY_A_MODE = 29;
  public static final int MDKEY_A_X = 30;
  public static final int MDKEY_A_Y = 31;
  public static final int MDKEY_A_Z = 32;
  public static final int MDKEY_B_MODE = 33;
  public static final int MDKEY_B_X = 34;
  public static final int MDKEY_B_Y = 35;
  public static final int MDKEY_B_Z = 36;
  public static final int GGKEY_XTERMINATOR_RESET = 37;
  public static final int SMSKEY_END = 38;

  private final ButtonInputProvider buttonInputProvider;

  public SMSButtons(ButtonInputProvider buttonInputProvider)
  {
    this.buttonInputProvider = buttonInputProvider;
  }

  public boolean isPauseButtonPressed()
  {
    return buttonInputProvider.isButtonDown(SMSKEY_PAUSE);
  }

  public boolean isStartButtonPressed()
  {
    return buttonInputProvider.isButtonDown(GGKEY_START);
  }

  public int getResetButtonState()
  {
    // Reset reads active-low: pressed gives 0 and released gives bit 4 (0x10).
    return buttonInputProvider.isButtonDown(SMSKEY_RESET) ? 0 : 0x10;
  }

}
