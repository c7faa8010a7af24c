/*
 * Reports a light phaser. readData starts at 0xFF, clears bit 6 while the VDP reports this port's
 * TH line low, and clears bit 4 while the trigger is pressed. frameFinished passes the frame end
 * on to the pointer provider.
 */
package components.input;

import components.video.SMS2VDP;

public class SMSLightPhaser extends AbstractSMSInputDevice
{
  private static final int[][] BUTTON_IDENTIFIERS = {
      { SMSButtons.SMSKEY_A_1 }, { SMSButtons.SMSKEY_B_1 } };
  private final int[] buttonIdentifiers;
  private final int port;
  private SMS2VDP vdp;
  private final ButtonInputProvider buttonInputProvider;
  private final PointerInputProvider pointerInputProvider;

  public SMSLightPhaser(int port, ButtonInputProvider buttonInputProvider,
      PointerInputProvider pointerInputProvider)
  {
    if (buttonInputProvider == null)
      throw new IllegalArgumentException("buttonInputProvider must not be null");
    if (pointerInputProvider == null)
      throw new IllegalArgumentException(
          "pointerInputProvider must not be null");
    this.port = port;
    this.buttonInputProvider = buttonInputProvider;
    this.pointerInputProvider = pointerInputProvider;
    // port & 1 picks button 1 of the first or second pad as the trigger.
    buttonIdentifiers = BUTTON_IDENTIFIERS[port & 1];
  }

  public PointerInputProvider getPointerInputProvider()
  {
    return pointerInputProvider;
  }

  public void setVDP(SMS2VDP vdp)
  {
    this.vdp = vdp;
  }

  @Override
  public void frameFinished()
  {
    pointerInputProvider.frameFinished();
  }

  @Override
  public int readData(int cycles)
  {
    int data = 0xFF;
    // Port 0 clears the sensor bit when the first line is low, port 1 when the second line is low. setVDP must be
    // called before reading, otherwise vdp is null.
    if ((port == 0 && vdp.isTH0low(cycles)) || (port != 0 && vdp.isTH1low(cycles)))
      data &= ~0x40;
    // Example: trigger down with the sensor line low gives 0xFF & ~0x40 & ~0x10 = 0xAF.
    if (buttonInputProvider.isButtonDown(buttonIdentifiers[0]))
      data &= ~0x10;
    return data;
  }
}
