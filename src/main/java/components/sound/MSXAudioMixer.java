/*
 * Fixed mixer that always reports both the PSG and FM chip as enabled, ignores port writes and
 * state changes, and reads 0 from every port.
 */
package components.sound;

public class MSXAudioMixer implements SMSAudioMixer {

  private final SN76489 psg;
  private final YM2413 fm;

  public MSXAudioMixer(final SN76489 psg, final YM2413 fm) {
    this.psg = psg;
    this.fm = fm;
  }

  /**
   * Holds no switch state, so there is nothing to reset.
   */
  @Override
  public void reset() {
  }

  @Override
  public boolean isPsgEnabled() {
    return true;
  }

  @Override
  public boolean isFmEnabled() {
    return true;
  }

  @Override
  public SN76489 getPSG() {
    return psg;
  }

  @Override
  public YM2413 getFM() {
    return fm;
  }

  @Override
  public int readPort(final int port) {
    // Not supported
    return 0x00;
  }

  @Override
  public void writePort(final int port, final int value) {
    // Nothing to do
  }

  @Override
  public void setState(final boolean psgEnabled, final boolean fmEnabled) {
    // Nothing to do
  }
}
