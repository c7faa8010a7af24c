/*
 * Reports which of a PSG and an FM chip are enabled and exposes a port to switch them.
 */
package components.sound;

public interface SMSAudioMixer {

  boolean isPsgEnabled();

  boolean isFmEnabled();

  SN76489 getPSG();

  YM2413 getFM();

  int readPort(int port);

  void writePort(int port, int value);

  void setState(boolean psgEnabled, boolean fmEnabled);

  void reset();
}
