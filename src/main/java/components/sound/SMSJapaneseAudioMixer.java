package components.sound;

public class SMSJapaneseAudioMixer implements SMSAudioMixer {

  private final SN76489 psg;
  private final YM2413 fm;

  private boolean psgEnabled;
  private boolean fmEnabled;

  public SMSJapaneseAudioMixer(final SN76489 psg, final YM2413 fm) {
    this.psg = psg;
    this.fm = fm;
    reset();
  }

  @Override
  public void reset() {
    psgEnabled = true;
    // Power-on state: PSG on, FM off.
    fmEnabled = false;
  }

  @Override
  public int readPort(final int port) {
    // Bit 0: FM on.
    // Bit 1: PSG is on if FM and bit 1 are the same.
    // Bits 5-7: random value.
    return (int) Math.round(Math.random() * 7) << 5 | (fmEnabled == psgEnabled ? 2 : 0) | (fmEnabled ? 1 : 0);
  }

  @Override
  public void writePort(final int port, final int value) {
    fmEnabled = (value & 1) != 0;

    // Bit 1 equal to bit 0 enables the PSG, matching the encoding in readPort.
    psgEnabled = fmEnabled == ((value & 2) != 0);
  }

  @Override
  public boolean isPsgEnabled() {
    // The PSG can only be switched off when an FM chip is present
    if (!psgEnabled && fm != null) {
      return false;
    }
    return true;
  }

  @Override
  public boolean isFmEnabled() {
    return fmEnabled;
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
  public void setState(final boolean psgEnabled, final boolean fmEnabled) {
    this.psgEnabled = psgEnabled;
    this.fmEnabled = fmEnabled;
  }
}
