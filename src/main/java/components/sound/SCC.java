/*
 * Emulates a five-channel wavetable sound chip mapped into memory. writeByte stores waveform bytes
 * and the period, volume and enable registers. advanceChannels then integrates each channel's
 * 32-step waveform over the elapsed cycles and scales it by volume into samples. getSamples
 * returns 0 for channels whose enable bit is clear, and listeners get an UPDATE event before each
 * write that lands in the chip's range.
 */
package components.sound;

import components.OutputListener;

import java.util.Arrays;
import java.util.LinkedList;

/**
 * Emulates an SCC sound chip
 */
public class SCC {

  public static final int SIGNATURE = 0x550000;

  /** Reg write call */
  public static final int REGISTER_WRITE = SIGNATURE;

  /** Updated regs */
  public static final int UPDATE = SIGNATURE | 0x7f;

  private final int CYCLES_PER_SECOND;

  private final LinkedList<OutputListener> listenerList = new LinkedList<OutputListener>();
  private OutputListener[] listeners = new OutputListener[0];

  /** Four 32-byte waveforms; channels 4 and 5 share the last one */
  private final byte[] waveforms = new byte[128];

  /**
   * Cycles per waveform step; 0 acts as 1.
   */
  private final int[] frequencies = new int[5];
  private final int[] volumes = new int[5];

  /**
   * Bits 0-4 enable channels 0-4.
   */
  private int channelsEnabled;

  /**
   * Current waveform step, 0 to 31, per channel.
   */
  private final int[] index = new int[5];

  /** One cycle counter for each of the 5 channels */
  private final int[] counter = new int[5];

  /** Level volume output samples of each of the 5 channels */
  private final int[] samples = new int[5];

  public SCC(final int cyclesPerSecond) {
    this.CYCLES_PER_SECOND = cyclesPerSecond;
  }

  public int getCyclesPerSecond() {
    return CYCLES_PER_SECOND;
  }

  private int getVolume(final int channel) {
    // Channel 3 plays one step louder, capped at 15, so 14 and 15 both give 15.
    return channel == 0x03 ? Math.min(15, volumes[channel] + 1) : volumes[channel];
  }

  private int getCyclesPerSample(final int channel) {
    return Math.max(1, frequencies[channel]);
  }

  /**
   * Address bits 8-10 are masked off, so 0x9a05 acts as 0x9805; anything outside 0x9800-0x98ff
   * after masking is dropped without an event.
   */
  public void writeByte(final int address, final int value, final int updateValue) {
    // Mirrored on all pages of the SLOT
    final int masked = address & 0xf8ff;

    if (masked < 0x9800 || masked > 0x98ff)
      return;

    fireOutputAvailable(UPDATE, updateValue);

    // Waveform bytes at 0x9800-0x987f map straight onto the 128-byte table.
    if (masked < 0x9880) {
      waveforms[masked & 0x7f] = (byte) value;
    }
    else {
      /* 0x9890-0x989f mirror the registers at 0x9880-0x988f */
      final int register = masked & ~0x10;
      // Registers 0x9880-0x9889 hold each channel's period as two bytes, low byte at the even
      // address; writing 0x10 to 0x9882 and 0x01 to 0x9883 gives channel 1 a period of 0x110.
      // Masked registers from 0x98a0 up match no branch.
      if (register < 0x988a)
        frequencies[(register & 0x0f) >> 1] = (frequencies[(register & 0x0f) >> 1] & ~(0x0ff << ((register & 0x01) * 8))) | (value << ((register & 0x01) * 8));
      else if (register < 0x988f)
        volumes[register - 0x988a] = value;
      else if (register == 0x988f)
        channelsEnabled = value;
    }
  }

  /**
   * Only waveform bytes read back, as unsigned values; every other address reads 0xff.
   */
  public int readByte(final int address, final int updateValue) {
    // Mirrored on all pages
    final int masked = address & 0xf8ff;

    if (masked >= 0x9800 && masked < 0x9880)
      return waveforms[masked & 0x7f] & 0xff;

    return 0xff;
  }

  public boolean isChannelEnabled(final int channel) {
    if ((channelsEnabled & (1 << channel)) != 0) {
      return true;
    }

    return false;
  }

  public int getSamples(final int channel) {
    return isChannelEnabled(channel) ? samples[channel] : 0;
  }

  public void advanceChannels(final int cycles) {
    if (cycles <= 0)
      return;

    for (int channel = 0; channel < counter.length; channel++) {
      advanceChannel(channel, cycles);
    }
  }

  /**
   * Channels 3 and 4 both read the waveform at 0x60. The sum weights each signed waveform byte by
   * the cycles it was current. For example, value 10 at counter 2, period 4, next value -20 and 4
   * cycles give 20, then -60 with counter 2, then -60 + 40 = -20, which is 2×10 + 2×(-20).
   */
  private void advanceChannel(final int channel, final int cycles) {
    final int previousCounter = counter[channel];
    final int base = Math.min(3, channel) * 0x20;
    final int cyclesPerSample = getCyclesPerSample(channel);
    int accumulated = waveforms[base + index[channel]] * previousCounter;
    counter[channel] -= cycles;
    while (counter[channel] <= 0) {
      counter[channel] += cyclesPerSample;

      index[channel] = (index[channel] + 1) & 0x1f;

      accumulated += waveforms[base + index[channel]] * cyclesPerSample;
    }
    // Final bit
    final int sample = accumulated - waveforms[base + index[channel]] * counter[channel];
    samples[channel] = sample * getVolume(channel);
  }

  /**
   * Waveforms, the enable mask, indexes and counters keep their values.
   */
  public void reset() {
    Arrays.fill(volumes, 15);
    Arrays.fill(frequencies, 0);
  }

  public void setReg(final int register, final int value) {
    // The chip is written only through writeByte.
    throw new UnsupportedOperationException();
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

  /**
   * Returns a live view of volumes, periods and the enable mask, which clone() freezes; waveform
   * RAM is not part of the state.
   */
  public State getState() {
    return new SCC.State() {
      @Override
      public State clone() {
        return new SCC.StateClone(this);
      }

      @Override
      public int getRegVolume(final int register) {
        return volumes[register];
      }

      @Override
      public int getRegTone(final int register) {
        return frequencies[register];
      }

      @Override
      public int getRegStereo() {
        return channelsEnabled;
      }
    };
  }

  public void setState(final State state) {
    for (int index = 0; index < volumes.length; index++) {
      this.volumes[index] = state.getRegVolume(index);
    }
    for (int index = 0; index < frequencies.length; index++) {
      this.frequencies[index] = state.getRegTone(index);
    }
    this.channelsEnabled = state.getRegStereo();
  }

  public interface State {
    State clone();

    int getRegVolume(int register);

    int getRegTone(int register);

    int getRegStereo();
  }

  private static class StateClone implements State {
    private final int[] regVolume = new int[5];
    private final int[] regTone = new int[5];
    private final int regStereo;

    public StateClone(final State state) {
      for (int index = 0; index < regVolume.length; index++) {
        regVolume[index] = state.getRegVolume(index);
      }
      for (int index = 0; index < regTone.length; index++) {
        regTone[index] = state.getRegTone(index);
      }
      this.regStereo = state.getRegStereo();
    }

    @Override
    public State clone() {
      return new StateClone(this);
    }

    @Override
    public int getRegVolume(final int register) {
      return regVolume[register];
    }

    @Override
    public int getRegTone(final int register) {
      return regTone[register];
    }

    @Override
    public int getRegStereo() {
      return regStereo;
    }
  }
}
