/*
 * Reports one joypad as a byte. Bits 0 to 5 hold up, down, left, right, button 1 and button 2;
 * each is set when released and cleared when pressed. Bits 6 and 7 are always set.
 */
package components.input;

public class SMSJoypad extends AbstractSMSInputDevice
{
  private static final int[][] BUTTON_IDENTIFIERS = {
      { SMSButtons.SMSKEY_A_UP, SMSButtons.SMSKEY_A_DOWN,
          SMSButtons.SMSKEY_A_LEFT, SMSButtons.SMSKEY_A_RIGHT,
          SMSButtons.SMSKEY_A_1, SMSButtons.SMSKEY_A_2 },
      { SMSButtons.SMSKEY_B_UP, SMSButtons.SMSKEY_B_DOWN,
          SMSButtons.SMSKEY_B_LEFT, SMSButtons.SMSKEY_B_RIGHT,
          SMSButtons.SMSKEY_B_1, SMSButtons.SMSKEY_B_2 } };
  protected ButtonInputProvider buttonInputProvider;
  private final int[] buttonIdentifiers;

  public SMSJoypad(int joypadNumber, ButtonInputProvider buttonInputProvider)
  {
    if (buttonInputProvider == null)
      throw new IllegalArgumentException("buttonInputProvider must not be null");
    this.buttonInputProvider = buttonInputProvider;
    // joypadNumber & 1 picks the first or second table, so any odd number selects the second pad's
    // buttons.
    buttonIdentifiers = BUTTON_IDENTIFIERS[joypadNumber & 1];
  }

  @Override
  public int readData(int cycles)
  {
    int data = 0xC0;
    for (int i = 0; i < buttonIdentifiers.length; i++)
    {
      if (!buttonInputProvider.isButtonDown(buttonIdentifiers[i]))
        data |= 1 << i;
    }
    return data;
  }
}
