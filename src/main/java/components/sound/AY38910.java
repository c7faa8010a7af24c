/*
 * Emulates three square-wave tone channels, a noise channel and a shared volume envelope. Port 0
 * of processInput latches a register number and port 1 stores a value there. advanceChannels then
 * takes elapsed clock cycles, steps the envelope, and integrates tone channels 0-2 and then noise
 * channel 3, so each tone result, mixed with noise and scaled by a logarithmic volume, can be read
 * with getSamples. Listeners get an UPDATE event before each port access and a REGISTER_WRITE
 * event after each register store.
 */
package components.sound;

import components.OutputListener;

import java.util.Arrays;
import java.util.LinkedList;

/**
 * Emulates an AY-3-8910 PSG
 */
public class AY38910 {

  public static final int SIGNATURE = 0x440000;

  /** Reg write call */
  public static final int REGISTER_WRITE = SIGNATURE;

  /** Updated regs */
  public static final int UPDATE = SIGNATURE | 0x7f;

  private final int CYCLES_PER_SECOND;

  private final LinkedList<OutputListener> listenerList = new LinkedList<OutputListener>();
  /**
   * Rebuilt on every add or remove, so fireOutputAvailable loops over a fixed array even if
   * listeners change during dispatch.
   */
  private OutputListener[] listeners = new OutputListener[0];

  private final int[] regs = new int[16];
  private int regLinearFeedbackShift = 0x1FFFE;

  /** One counter for each of the 3 square wave tone channels and the noise channel */
  private final int[] counter = new int[4];

  /** Level volume output samples of each of the 3 square wave channels */
  private final int[] samples = new int[3];

  private final int[] direction = new int[3];

  /**
   * High-cycle count of channel 3 from its last advance, read by tone channels for mixing.
   */
  private int noiseChannelSamples;

  private int randomNumber;

  private int frequencyCounterEnvelope;

  private int envelopeCounter;

  private int envelopeVolume;
  /**
   * Either 0 or 0xf: with 0 the volume falls with the counter, with 0xf it rises from 0 to 15.
   */
  private int envelopeAttack;

  /**
   * Set when a stopping shape finishes; the envelope then freezes until register 13 is written
   * through processInput.
   */
  private boolean envelopeHolding;

  private int latchedRegister;

  /** Logarithmic volumes */
  private final int[] VOLUMES = { 2827, 2001, 1417, 1003, 710, 502, 356, 252, 178, 126, 89, 63, 45, 32, 22, 0 };

  public AY38910(int cyclesPerSecond) {
    this.CYCLES_PER_SECOND = cyclesPerSecond;
  }

  public int getCyclesPerSecond() {
    return CYCLES_PER_SECOND;
  }

  /**
   * Shifts right one bit and feeds bit 0 XOR bit 2 into bit 16, returning the new low bit; from
   * 0x1FFFE the first call gives 0x1FFFF and returns 1.
   */
  public int calcNextLFSRNumber() {
    this.regLinearFeedbackShift = (((regLinearFeedbackShift >> 2) ^ regLinearFeedbackShift) & 1) << 16 | (regLinearFeedbackShift >> 1);
    return regLinearFeedbackShift & 1;
  }

  public int getVolume(final int channel) {
    return regs[8 + channel];
  }

  /**
   * Noise uses the low 5 bits of register 6 times 16. Tone channel c uses a 12-bit period from the
   * low nibble of register 2c+1 and register 2c, times 16; for example 0x01 and 0x10 give 0x110 ×
   * 16 = 4352 cycles. A zero period becomes 1 so the advance loop ends.
   */
  private int getCyclesPerSample(final int channel) {
    if (channel == 3) {
      return Math.max(1, 16 * (regs[0x06] & 0x1f));
    }

    return Math.max(1, 16 * ((regs[1 | (channel << 1)] & 0xf) << 8 | regs[channel << 1]));
  }

  private int getCyclesPerEnvelopeUpdate() {
    return Math.max(1, 0x20 * ((regs[0x0c] << 8) | regs[0x0b]));
  }

  public int getEnvelopeShape() {
    return regs[0x0d] & 0xf;
  }

  public boolean isEnvelopeAttack() {
    if ((regs[0x0d] & 4) != 0) {
      return true;
    }

    return false;
  }

  /**
   * False only for shapes 8, 10, 12 and 14 (bit 3 set, bit 0 clear), which repeat; every other
   * shape stops after one pass.
   */
  public boolean isEnvelopeHold() {
    if ((regs[0x0d] & 8) != 0) {
      // Continue bit...
      if ((regs[0x0d] & 1) == 0) {
        // ...and hold bit clear: the envelope keeps repeating
        return false;
      }
    }

    return true;
  }

  public boolean isEnvelopeAlternate() {
    if ((regs[0x0d] & 12) == 4 || (regs[0x0d] & 10) == 10) {
      return true;
    }

    return false;
  }

  private void advanceEnvelope(final int cycles) {
    if (!envelopeHolding) {
      final int cyclesPerEnvelopeUpdate = getCyclesPerEnvelopeUpdate();

      frequencyCounterEnvelope -= cycles;
      if (frequencyCounterEnvelope <= 0) {
        do {
          if (--envelopeCounter < 0) {
            // Alternate flips attack at the end, so shapes 11 and 13 hold volume 15 and the other
            // stopping shapes hold 0.
            if (isEnvelopeHold()) {
              if (isEnvelopeAlternate()) {
                // Toggle attack
                envelopeAttack ^= 0xf;
              }

              envelopeHolding = true;
              envelopeCounter = 0;
            }
            else {
              // The counter is -1 here, which has bit 5 set, so alternating shapes reverse at each
              // wrap; the mask then turns -1 into 15.
              if (isEnvelopeAlternate() && (envelopeCounter & 0x20) != 0) {
                // Toggle attack
                envelopeAttack ^= 0xf;
              }

              envelopeCounter &= 0xf;
            }
          }

          frequencyCounterEnvelope += cyclesPerEnvelopeUpdate;
        } while (frequencyCounterEnvelope <= 0);

        envelopeVolume = envelopeCounter ^ envelopeAttack;
      }
    }
  }

  public void processInput(final int port, final int value, final int updateValue) {
    fireOutputAvailable(UPDATE, updateValue);

    switch (port) {
      case 0x00:
        latchedRegister = value & 0xf;
        break;
      case 0x01:
        regs[latchedRegister] = value;
        // A shape write restarts at step 15 with a zero period counter, so the next advance steps
        // at once, for example volume 15 then 14 when attack is 0.
        if (latchedRegister == 0x0d) {
          envelopeAttack = isEnvelopeAttack() ? 0xf : 0;
          envelopeCounter = 0xf;
          envelopeVolume = envelopeCounter ^ envelopeAttack;
          envelopeHolding = false;
          frequencyCounterEnvelope = 0;
        }
        // For example, 0x3e written to register 7 gives 0x3e07.
        fireOutputAvailable(REGISTER_WRITE, (value << 8) | latchedRegister);
        break;
    }
  }

  /**
   * A clear bit in register 7 enables; bits 0-2 are tone and bits 3-5 are noise, hence callers
   * pass channel + 3.
   */
  public boolean isChannelEnabled(final int channel) {
    if ((regs[0x07] & (1 << channel)) == 0) {
      return true;
    }

    return false;
  }

  public int getSamples(final int channel) {
    return samples[channel];
  }

  public void advanceChannels(final int cycles) {
    if (cycles <= 0)
      return;

    advanceEnvelope(cycles);
    // Channel 3 runs last, so tone channels mix with the noise result from the previous call.
    for (int channel = 0; channel < counter.length; channel++) {
      advanceChannel(channel, cycles);
    }
  }

  /**
   * Starts as if the remaining counter stays at the current level, adds a full period for each new
   * level, then subtracts what reaches past the span, giving the number of high cycles. For
   * example, level 1, counter 3, period 10 and 5 cycles give 3, then counter -2, level 0, counter
   * 8, and a result of 3.
   */
  private void advanceChannel(final int channel, final int cycles) {
    final int previousCounter = counter[channel];
    counter[channel] -= cycles;
    final int cyclesPerSample = getCyclesPerSample(channel);
    int accumulated = (channel == 3 ? randomNumber : direction[channel]) * previousCounter;
    while (counter[channel] <= 0) {
      if (channel == 3) {
        randomNumber = calcNextLFSRNumber();
        accumulated += randomNumber * cyclesPerSample;
      }
      else {
        direction[channel] ^= 1;
        accumulated += direction[channel] * cyclesPerSample;
      }

      counter[channel] += cyclesPerSample;
    }
    // Final bit
    int sample = accumulated - (channel == 3 ? randomNumber : direction[channel]) * counter[channel];
    // With both tone and noise on, the smaller high-cycle count approximates ANDing them. Noise
    // alone replaces the tone count, and with both off the whole span counts as high.
    if (channel == 3) {
      noiseChannelSamples = sample;
    }
    else {
      // Possible values are 0 to 0x1f
      final int volume = getVolume(channel);

      // Bit 4 selects the envelope volume instead of the fixed level
      final int volumeLevel = ((volume & 0x10) != 0 ? envelopeVolume : (volume & 0xf));

      // Check if both tone and noise are enabled...
      if ((isChannelEnabled(channel) && isChannelEnabled(channel + 3))) {
        // AND with noise (no new noise random number was generated yet)
        sample = Math.min(sample, noiseChannelSamples);
      }
      else
        // Check if tone is disabled...
        if (!isChannelEnabled(channel)) {
          if (isChannelEnabled(channel + 3)) {
            // Just take the noise samples
            sample = noiseChannelSamples;
          }
          else {
            // Constant output (bit always 1)
            sample = cycles;
          }
        }

      // Level 15 uses 2827 and level 0 gives silence; level 15 with 3 high cycles gives 8481.
      samples[channel] = VOLUMES[15 - volumeLevel] * sample;
    }
  }

  /**
   * Only the registers change; counters, envelope and shift register keep their values.
   */
  public void reset() {
    Arrays.fill(regs, 0);
    regs[0x07] = 0x3f; // All outputs disabled
  }

  /**
   * Stores with no envelope restart and no events, unlike a port 1 write.
   */
  public void setReg(final int register, final int value) {
    regs[register] = value;
  }

  protected void fireOutputAvailable(final int event, final int data) {
    for (OutputListener listener : listeners) {
      listener.outputAvailable(event, data, 0);
    }
  }

  public void addOutputListener(final OutputListener listener) {
    if (!listenerList.contains(listener)) {
      listenerList.addFirst(listener);
      listeners = listenerList.toArray(new OutputListener[listenerList.size()]);
    }
  }

  public void removeOutputListener(final OutputListener listener) {
    if (listenerList.remove(listener)) {
      listeners = listenerList.toArray(new OutputListener[listenerList.size()]);
    }
  }

  public State getState() {
    return new State() {
      @Override
      public State clone() {
        return new StateClone(this);
      }

      @Override
      public int getReg(final int register) {
        return regs[register];
      }

      @Override
      public int getRegLinearFeedbackShift() {
        return regLinearFeedbackShift;
      }

      @Override
      public int getLatchedRegister() {
        return latchedRegister;
      }
    };
  }

  /**
   * Envelope and channel counters are left as they are.
   */
  public void setState(final State state) {
    for (int index = 0; index < regs.length; index++) {
      regs[index] = state.getReg(index);
    }
    regLinearFeedbackShift = state.getRegLinearFeedbackShift();
    latchedRegister = state.getLatchedRegister();
  }

  public interface State {
    State clone();

    int getReg(int register);

    int getRegLinearFeedbackShift();

    int getLatchedRegister();
  }

  private static class StateClone implements State {
    private final int[] regs = new int[16];
    private final int regLinearFeedbackShift;
    private final int latchedRegister;

    public StateClone(final State state) {
      for (int index = 0; index < regs.length; index++) {
        regs[index] = state.getReg(index);
      }
      this.regLinearFeedbackShift = state.getRegLinearFeedbackShift();
      this.latchedRegister = state.getLatchedRegister();
    }

    @Override
    public State clone() {
      return new StateClone(this);
    }

    @Override
    public int getReg(final int register) {
      return regs[register];
    }

    @Override
    public int getRegLinearFeedbackShift() {
      return regLinearFeedbackShift;
    }

    @Override
    public int getLatchedRegister() {
      return latchedRegister;
    }
  }
}
