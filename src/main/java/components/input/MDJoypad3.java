/*
 * Adds a second reading to the SMS joypad, chosen by the TH pin. With TH high it returns the SMS
 * bits; with TH low it returns up, down, A and Start in bits 0, 1, 4 and 5.
 */
package components.input;

public class MDJoypad3 extends SMSJoypad
{
  private static final int[][] BUTTON_IDENTIFIERS = {
      { SMSButtons.SMSKEY_A_UP, SMSButtons.SMSKEY_A_DOWN, -1, -1,
          SMSButtons.MDKEY_A_A, SMSButtons.MDKEY_A_START },
      { SMSButtons.SMSKEY_B_UP, SMSButtons.SMSKEY_B_DOWN, -1, -1,
          SMSButtons.MDKEY_B_A, SMSButtons.MDKEY_B_START } };
  private final int[] buttonIdentifiers;

  public MDJoypad3(int joypadNumber, ButtonInputProvider buttonInputProvider)
  {
    super(joypadNumber, buttonInputProvider);
    buttonIdentifiers = BUTTON_IDENTIFIERS[joypadNumber & 1];
  }

  @Override
  public int readData(int cycles)
  {
    if (isTHhigh())
      return super.readData(cycles); // Read as SMS joypad
    else
    {
      int data = 0xC0;
      for (int i = 0; i < buttonIdentifiers.length; i++)
      {
        // Entries of -1 are skipped, so bits 2 and 3 stay 0 in the TH-low reading. A released
        // button sets its bit. Example: only Start down gives 0xC0 | 0x13 = 0xD3.
        if (buttonIdentifiers[i] >= 0
            && !buttonInputProvider.isButtonDown(buttonIdentifiers[i]))
          data |= 1 << i;
      }
      return data;
    }
  }
}
