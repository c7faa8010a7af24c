/*
 * Exposes a note keyboard as an 8×8 key matrix through two ports: port 0 latches a register number
 * and port 1 writes it. Reading port 1 while register 5 is latched scans the rows selected in
 * register 6.
 */
package components.sound;

import platform.MidiNoteInputProvider;

public class MSXAudioMidiInterface {

  private final MidiNoteInputProvider inputProvider;

  private int latchedRegister;

  private final int[] regs = new int[256];

  public MSXAudioMidiInterface(final MidiNoteInputProvider inputProvider) {
    this.inputProvider = inputProvider;
  }

  public void processInput(final int port, final int value, final int updateValue) {
    switch (port) {
      case 0:
        latchedRegister = value;
        break;
      case 1:
        regs[latchedRegister] = value;
        break;
    }
  }

  public int readByte(final int port) {
    if (port == 1 && latchedRegister == 5) {
      return readMidi();
    }

    return 0xff;
  }

  /**
   * Selected rows combine, and a pressed note clears its column bit, so 0xff means no key down.
   */
  private int readMidi() {
    int keys = 0xff;
    for (int row = 0; row < 8; row++) {
      if ((regs[6] & (1 << row)) != 0) {
        for (int column = 0; column < 8; column++) {
          if (inputProvider.isNoteOn(mapNoteNumber(row * 8 + column))) {
            // Key pressed
            keys &= ~(1 << column);
          }
        }
      }
    }
    return keys;
  }

  /**
   * Adds 39 and rotates within the octave: note 0 gives 39, then 36 + (48 % 12) = 36.
   */
  public static int mapNoteNumber(final int noteNumber) {
    final int translated = noteNumber + 39;
    return (translated / 12) * 12 + ((translated + 9) % 12);
  }

}
