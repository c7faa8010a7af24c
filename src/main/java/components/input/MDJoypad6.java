/*
 * Adds a six-button mode on top of MDJoypad3. A counter advanced on each rising TH edge and reset
 * to 0 by frameFinished chooses what readData returns, so the reading depends on how many TH
 * pulses have occurred since the last frame end.
 */
package components.input;

public class MDJoypad6 extends MDJoypad3
{
  private static final int[][] BUTTON_IDENTIFIERS = {
      { SMSButtons.MDKEY_A_Z, SMSButtons.MDKEY_A_Y, SMSButtons.MDKEY_A_X,
          SMSButtons.MDKEY_A_MODE, SMSButtons.SMSKEY_A_1,
          SMSButtons.SMSKEY_A_2 },
      { SMSButtons.MDKEY_B_Z, SMSButtons.MDKEY_B_Y, SMSButtons.MDKEY_B_X,
          SMSButtons.MDKEY_B_MODE, SMSButtons.SMSKEY_B_1,
          SMSButtons.SMSKEY_B_2 } };
  private final int[] buttonIdentifiers;
  private int state;

  public MDJoypad6(int joypadNumber, ButtonInputProvider buttonInputProvider)
  {
    super(joypadNumber, buttonInputProvider);
    buttonIdentifiers = BUTTON_IDENTIFIERS[joypadNumber & 1];
  }

  @Override
  public int readData(int cycles)
  {
    // State 2 with TH low keeps only bits 4 and 5 of the three-button reading. State 3 with TH
    // high reports Z, Y, X, Mode, 1 and 2 in bits 0 to 5. State 3 with TH low forces bits 0 to 3
    // high. Every other state returns the three-button reading.
    if (state == 2 && !isTHhigh())
      return super.readData(cycles) & 0x30;
    else if (state != 3)
      return super.readData(cycles);
    else if (isTHhigh())
    {
      int data = 0xC0;
      for (int i = 0; i < buttonIdentifiers.length; i++)
      {
        if (!buttonInputProvider.isButtonDown(buttonIdentifiers[i]))
          data |= 1 << i;
      }
      return data;
    }
    else
      return super.readData(cycles) | 0x0F;
  }

  @Override
  public void frameFinished()
  {
    state = 0;
  }

  @Override
  protected void handleRisingEdgeTH(int cycles)
  {
    state++;
  }
}
