package components.sound;

/**
 * GB Sound Controller with MGB/GBC extensions
 */
public class GBCSoundController extends GBSoundController {

  public GBCSoundController() {
    // Seeds wave RAM with alternating 0x00 and 0xff bytes.
    for (int index = 0; index < wavePatternRAM.length; index++) {
      wavePatternRAM[index] = (index & 1) != 0 ? 0xff : 0;
    }
  }

  @Override
  public void processInput(final int port, final int value, final int updateValue) {
    // Ports 0x26 and above stay writable, so sound can be switched back on.
    if (!isSoundEnabled() && port < 0x26) {
      // Ignore writes below NR52 while sound is off
      return;
    }

    super.processInput(port, value, updateValue);
  }

  @Override
  public void reset() {
    super.reset();
    // Lengths are reset as well as the base reset.
    super.resetLengths();
  }
}
