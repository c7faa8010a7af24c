/*
 * Holds one snapshot of a Master System or Game Gear machine and converts it between live emulator
 * state and the savestate file format described in the block comment below. A snapshot is built
 * either from a running system, by pulling the state of the CPU, video chip, sound chips and
 * cartridge, or by parsing a file, where version checks decide which fields are present.
 * writeToFile then emits the current version of the layout, and getState serves the same fields
 * back as nested state views so a system can restore itself. The fields use the file's units and
 * bit packings, so both directions share them.
 */
package ralnovio;

import components.cartridge.SMSCartridge;
import components.cpu.Z80;
import components.sound.SN76489;
import components.sound.YM2413;
import components.video.TMS9918A;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import system.EmulatableSystem;
import system.GameGear;
import system.MasterSystem;

/*
 * Meka savestate file layout
 *
 * Header:
 * - signature + EOF char + version + driver index (SMS/GG)
 * Little-endian state data:
 * - CRC (v12+)
 * - Z80: regs, interrupt flip-flops, I, R, iPeriod, iCount, iBackup, iRequest
 * - VDP: regs, status, address, hi byte next, access first, read latch, PAL flag, country, counter,
 *   line interrupt pending, NMI pending
 * - 3D glasses register, cartridge SRAM pages count, SRAM mapper register, FM flags, FM latched register,
 *   input mode
 * - mapper registers, VDP line (v13+)
 * - RAM: 8K
 * - VRAM: 16K
 * - CRAM: 32 bytes (SMS), 32 words + gear-to-gear bytes (GameGear)
 * - PSG: regs, latch, stereo, noise shift register
 * - FM: regs
 * - port 3F
 * - cartridge SRAM
 * Trailer:
 * - 'EOF'
 */
public class MekaSaveState implements SaveState {

  private static final String signature = "MEKA";
  private static final int MEKA_SAVESTATE_MIN_VERSION = 5;
  private static final int MEKA_SAVESTATE_VERSION = 14;

  /**
   * Selects the console variant; it decides the driver byte in the header and whether CRAM is
   * stored as 32 bytes or 32 words plus the gear-to-gear bytes.
   */
  private enum Driver {
    SMS, GG;
  }

  /**
   * Null until a constructor sets it; the file constructor recognises only driver bytes 0 (SMS)
   * and 1 (GG).
   */
  private Driver driver;
  private int crc;

  protected final int regs[] = new int[14];

  /**
   * Packed CPU flags: bit 0 is IFF1, bits 1 to 2 the interrupt mode, bit 3 IFF2, bit 5 the
   * after-EI state and bit 7 halted.
   */
  protected int interruptFlipFlops;

  /**
   * iPeriod, iBackup and iRequest are never set from a live system, so a snapshot built from one
   * writes these initial values.
   */
  protected int iPeriod = 228;
  protected int iCount;
  protected int iBackup;
  protected short iRequest = -1;

  /**
   * The 16 VDP registers, stored as unsigned bytes.
   */
  protected final int vdpRegs[] = new int[16];
  protected int vdpRegStatus;
  protected int vdpRegAddress;
  protected int vdpHiByteNext;
  protected int vdpAccessFirst;
  protected int vdpReadLatch;
  protected int vdpPal;
  protected int country;
  protected int vdpCounter;
  protected int lineInterruptPending;
  protected int nmiPending;

  /**
   * These three bytes, the two FM fields and inputMode are read and written together in the block
   * that follows the VDP fields in readSMS and writeSMS.
   */
  protected int regGlasses;
  protected int sramPages;
  protected int regSramMapper;

  /**
   * Bit 0 means FM is enabled, and bit 1 is set when the FM and PSG enabled flags are equal;
   * isPsgEnabled and isFmEnabled decode this packing.
   */
  protected int fmMagic;
  protected int fmReg;

  /**
   * ROM page numbers for frames 0 to 3, one byte each in the file.
   */
  protected final int mapperRegs[] = new int[4];
  protected int inputMode = 0x7;

  protected int vdpLine;

  /**
   * Sizes fix the file layout: 8K of work RAM, 16K of VRAM and 32 CRAM entries, read and written
   * in full.
   */
  protected final int ram[] = new int[0x2000];
  protected final int vram[] = new int[0x4000];
  protected final int cram[] = new int[0x20];

  /**
   * Starts as three 0xff bytes and only GG files carry it, so an SMS snapshot keeps these values.
   */
  protected final int gearToGear[] = new int[] { 0xff, 0xff, 0xff };

  /**
   * psgStereo and port3F start at 0xff and stay there unless a source sets them.
   */
  protected int psgLatch;
  protected int psgStereo = 0xff;
  protected int psgNoiseShiftReg;
  /**
   * Even indexes 0, 2 and 4 hold the three tone registers and index 6 the noise register; odd
   * indexes 1, 3, 5 and 7 hold the four volumes.
   */
  protected final int psgRegs[] = new int[8];

  protected final int fmRegs[] = new int[0x40];

  protected int port3F = 0xff;

  /**
   * Sized sramPages times 0x2000 when read from a file, or copied at the cartridge RAM's own
   * length from a live system.
   */
  protected int cartRAM[];

  /**
   * The crc argument is stored unchanged and written as the first state field. Subsystem states
   * are copied one by one into the file-format fields.
   */
  public MekaSaveState(MasterSystem system, int crc) {
    this.crc = crc;

    if (system instanceof GameGear) {
      driver = Driver.GG;
    } else {
      driver = Driver.SMS;
    }

    // The same state object supplies every subsystem, so all copied fields come from one snapshot.
    MasterSystem.State state = system.getState();

    // Copies only the shorter length, so a larger system RAM is cut to 8K and a smaller one leaves
    // the rest zero.
    System.arraycopy(state.getRam(), 0, ram, 0, Math.min(state.getRam().length, ram.length));

    regGlasses = state.getReg3Dglasses();

    port3F = state.getPort3F();

    // Example: FM on and PSG on gives 2|1 = 3; FM off and PSG on gives 2; FM on and PSG off gives
    // 1; both off gives 2 as well.
    fmMagic = (state.isFmEnabled() == state.isPsgEnabled() ? 2 : 0) |
        (state.isFmEnabled() ? 1 : 0);

    setCartridgeState(state.getCartridgeState());

    setCPUstate(state.getCPUstate());

    setVDPstate(state.getVDPstate());

    setPSGstate(state.getPSGstate());

    setFMstate(state.getFMstate());
  }

  /**
   * Parses a savestate file: header checks first, then the little-endian state fields in the order
   * of the layout, with version numbers gating the fields newer versions added.
   */
  public MekaSaveState(File file) throws IOException {
    BufferedInputStream stream = new BufferedInputStream(new FileInputStream(file));

    // The signature is compared as raw bytes against "MEKA"; any mismatch closes the stream and
    // throws before any field is touched.
    byte[] sigBytes = new byte[signature.length()];
    stream.read(sigBytes);

    if (!signature.equals(new String(sigBytes))) {
      stream.close();
      throw new UnsupportedOperationException("Invalid signature!");
    }

    // Skips the EOF marker byte that writeToFile puts after the signature.
    stream.read(); // EOF

    // Accepted versions run from 5 to 14; each check closes the stream before throwing, so a
    // rejected file leaves no open handle.
    int version = stream.read();
    if (version > MEKA_SAVESTATE_VERSION) {
      stream.close();
      throw new UnsupportedOperationException("Invalid version number!");
    }
    System.out.println("Loading savestate with version " + Integer.toHexString(version));
    if (version < MEKA_SAVESTATE_MIN_VERSION) {
      stream.close();
      throw new UnsupportedOperationException("Invalid version number!");
    }

    // Any driver byte other than 0 or 1 matches neither case, and driver keeps its prior value.
    switch (stream.read()) {
      case 0:
        driver = Driver.SMS;
        break;
      case 1:
        driver = Driver.GG;
        break;
    }

    // Everything after the header is loaded at once, and all later fields are decoded from this
    // array rather than the stream.
    byte[] stateBytes = new byte[(int) file.length() - sigBytes.length - 2];
    stream.read(stateBytes);
    stream.close();

    ByteBuffer buffer = ByteBuffer.wrap(stateBytes).order(ByteOrder.LITTLE_ENDIAN);

    // Files older than version 12 have no CRC field, so crc stays 0.
    if (version >= 12) {
      crc = buffer.getInt();
    }

    readSMS(buffer);

    // All four mapper bytes are always present; a file older than version 14 still stores the
    // fourth one, but it is then forced to 0.
    for (int i = 0; i < mapperRegs.length; ++i) {
      mapperRegs[i] = buffer.get() & 0xff;
    }
    if (version < 14) { // older versions: 4th mapper register is reset to 0
      mapperRegs[3] = 0;
    }

    // Before version 13 there is no line field, so vdpLine stays 0.
    if (version >= 13) {
      vdpLine = buffer.getShort() & 0xffff;
    }

    byte[] ramBytes = new byte[ram.length];
    buffer.get(ramBytes);
    for (int i = 0; i < ram.length; ++i) {
      ram[i] = ramBytes[i] & 0xff;
    }

    byte[] vramBytes = new byte[vram.length];
    buffer.get(vramBytes);
    for (int i = 0; i < vram.length; ++i) {
      vram[i] = vramBytes[i] & 0xff;
    }

    // Example for GG: the byte pair 0x34, 0x12 becomes the word 0x1234, low byte first, followed
    // by the three gear-to-gear bytes; SMS files hold one byte per entry.
    switch (driver) {
      case SMS: {
        byte[] cramBytes = new byte[cram.length];
        buffer.get(cramBytes);
        for (int i = 0; i < cram.length; ++i) {
          cram[i] = cramBytes[i] & 0xff;
        }
        break;
      }
      case GG: {
        byte[] cramBytes = new byte[cram.length * 2];
        buffer.get(cramBytes);
        for (int i = 0; i < cram.length; ++i) {
          cram[i] = (cramBytes[2 * i + 1] & 0xff) << 8 | (cramBytes[2 * i] & 0xff);
        }
        for (int i = 0; i < gearToGear.length; ++i) {
          gearToGear[i] = buffer.get() & 0xff;
        }
        break;
      }
    }

    // The PSG block comes after CRAM, so the GG-only gear-to-gear bytes must be consumed first to
    // keep the offsets aligned.
    readPSG(buffer);

    if (version >= 3) {
      for (int i = 0; i < fmRegs.length; ++i) {
        fmRegs[i] = buffer.get() & 0xff;
      }
    }

    if (version >= 4) {
      port3F = buffer.get() & 0xff;
    }

    // Before version 7 the page count is doubled. Example: a stored count of 2 becomes 4, giving 4
    // * 0x2000 = 0x8000 bytes of cartridge RAM.
    if (version < 7) {
      sramPages *= 2;
    }
    cartRAM = new int[sramPages * 0x2000];

    byte[] cartRamBytes = new byte[cartRAM.length];
    buffer.get(cartRamBytes);
    for (int i = 0; i < cartRAM.length; ++i) {
      cartRAM[i] = cartRamBytes[i] & 0xff;
    }

    // Older files keep IFF2 in bit 6; the mask 0xb7 clears bits 6 and 3, and bit 3 is then set if
    // bit 6 was. Example: 0x41 becomes 0x01 | 8 = 0x09.
    if (version < 10) {
      interruptFlipFlops = (interruptFlipFlops & 0xb7) | ((interruptFlipFlops & 0x40) != 0 ? 8 : 0);
    }
  }

  /**
   * Writes the full layout in the same field order the file constructor reads, always with the
   * current version number, so every optional field is included.
   */
  public void writeToFile(File file) throws IOException {
    System.out.println("Saving savestate with version d");

    BufferedOutputStream stream = new BufferedOutputStream(new FileOutputStream(file));

    stream.write(signature.getBytes());
    stream.write(0x1a); // EOF
    // The version byte written is the current version, so a file read back keeps the fourth
    // mapper register instead of forcing it to 0.
    stream.write(MEKA_SAVESTATE_VERSION);

    switch (driver) {
      case SMS:
        stream.write(0);
        break;
      case GG:
        stream.write(1);
        break;
    }

    // 512 bytes is enough for the header part and later for the CRAM, PSG, FM and port block; RAM,
    // VRAM, SMS CRAM and cartridge RAM go straight to the stream.
    ByteBuffer buffer = ByteBuffer.allocate(512).order(ByteOrder.LITTLE_ENDIAN);

    buffer.putInt(crc);

    writeSMS(buffer);

    for (int i = 0; i < 4; ++i) {
      buffer.put((byte) mapperRegs[i]);
    }
    buffer.putShort((short) vdpLine);

    // The header fields are flushed before RAM and VRAM are written directly, which keeps the byte
    // order the reader expects; clear then resets the position so the buffer can be reused.
    stream.write(buffer.array(), 0, buffer.position());
    buffer.clear();

    byte[] ramBytes = new byte[ram.length];
    for (int i = 0; i < ram.length; ++i) {
      ramBytes[i] = (byte) ram[i];
    }
    stream.write(ramBytes);

    byte[] vramBytes = new byte[vram.length];
    for (int i = 0; i < vram.length; ++i) {
      vramBytes[i] = (byte) vram[i];
    }
    stream.write(vramBytes);

    // For SMS the CRAM bytes are written straight to the stream, before the buffered PSG block.
    // For GG, the CRAM words and gear-to-gear bytes go into the buffer ahead of the PSG fields,
    // which keeps the same order.
    switch (driver) {
      case SMS: {
        byte[] cramBytes = new byte[cram.length];
        for (int i = 0; i < cram.length; ++i) {
          cramBytes[i] = (byte) cram[i];
        }
        stream.write(cramBytes);
        break;
      }
      case GG: {
        for (int i = 0; i < cram.length; ++i) {
          buffer.putShort((short) cram[i]);
        }
        for (int i = 0; i < gearToGear.length; ++i) {
          buffer.put((byte) gearToGear[i]);
        }
        break;
      }
    }

    // Only buffer.position() bytes are flushed at the end, so the skipped padding inside writePSG
    // is included but unused capacity is not.
    writePSG(buffer);

    for (int i = 0; i < fmRegs.length; ++i) {
      buffer.put((byte) fmRegs[i]);
    }

    buffer.put((byte) port3F);

    stream.write(buffer.array(), 0, buffer.position());

    byte[] cartRamBytes = new byte[cartRAM.length];
    for (int i = 0; i < cartRAM.length; ++i) {
      cartRamBytes[i] = (byte) cartRAM[i];
    }
    stream.write(cartRamBytes);

    // The three-byte trailer closes the layout; the reader does not check it.
    stream.write("EOF".getBytes());

    stream.close();
  }

  /**
   * Reads the CPU block, then the VDP fields, glasses, SRAM and FM bytes and input mode, in
   * exactly the order writeSMS puts them.
   */
  private void readSMS(ByteBuffer buffer) {
    readZ80(buffer);

    for (int i = 0; i < vdpRegs.length; ++i) {
      vdpRegs[i] = buffer.get() & 0xff;
    }
    // An unused byte between the VDP registers and the status byte; writeSMS fills it with 0.
    buffer.get();
    vdpRegStatus = buffer.get() & 0xff;
    vdpRegAddress = buffer.getShort() & 0xffff;
    vdpHiByteNext = buffer.get() & 0xff;
    vdpAccessFirst = buffer.get() & 0xff;
    vdpReadLatch = buffer.get() & 0xff;
    vdpPal = buffer.get() & 0xff;
    country = buffer.get() & 0xff;
    vdpCounter = buffer.getInt();
    // Skips three bytes of the layout that this class does not keep.
    buffer.position(buffer.position() + 3);
    lineInterruptPending = buffer.get() & 0xff;
    nmiPending = buffer.get() & 0xff;

    regGlasses = buffer.get() & 0xff;
    sramPages = buffer.get() & 0xff;
    regSramMapper = buffer.get() & 0xff;

    fmMagic = buffer.get() & 0xff;
    fmReg = buffer.get() & 0xff;

    inputMode = buffer.get() & 0xff;
  }

  /**
   * Mirrors readSMS byte for byte; a change to either must be made to both, or every later field
   * in the file shifts.
   */
  private void writeSMS(ByteBuffer buffer) {
    writeZ80(buffer);

    for (int i = 0; i < vdpRegs.length; ++i) {
      buffer.put((byte) vdpRegs[i]);
    }
    buffer.put((byte) 0);
    buffer.put((byte) vdpRegStatus);
    buffer.putShort((short) vdpRegAddress);
    buffer.put((byte) vdpHiByteNext);
    buffer.put((byte) vdpAccessFirst);
    buffer.put((byte) vdpReadLatch);
    buffer.put((byte) vdpPal);
    buffer.put((byte) country);
    buffer.putInt(vdpCounter);
    buffer.position(buffer.position() + 3);
    buffer.put((byte) lineInterruptPending);
    buffer.put((byte) nmiPending);

    buffer.put((byte) regGlasses);
    buffer.put((byte) sramPages);
    buffer.put((byte) regSramMapper);

    buffer.put((byte) fmMagic);
    buffer.put((byte) fmReg);

    buffer.put((byte) inputMode);
  }

  /**
   * Reads twelve 16-bit register pairs, the flag byte, I, R and a padding byte, then the four
   * timing fields. Finally it skips 1+1+2+1+4+1 = 10 bytes the class does not keep.
   */
  private void readZ80(ByteBuffer buffer) {
    for (int i = 0; i < 12; ++i) {
      regs[i] = buffer.getShort() & 0xffff;
    }
    interruptFlipFlops = buffer.get() & 0xff;
    regs[12] = buffer.get() & 0xff;
    regs[13] = buffer.get() & 0xff;
    buffer.get();
    iPeriod = buffer.getInt();
    iCount = buffer.getInt();
    iBackup = buffer.getInt();
    iRequest = buffer.getShort();
    buffer.position(buffer.position() + 1 + 1 + 2 + 1 + 4 + 1);
  }

  /**
   * Mirrors readZ80, including the 10-byte skip, so both stay the same length.
   */
  private void writeZ80(ByteBuffer buffer) {
    for (int i = 0; i < 12; ++i) {
      buffer.putShort((short) regs[i]);
    }
    buffer.put((byte) interruptFlipFlops);
    buffer.put((byte) regs[12]);
    buffer.put((byte) regs[13]);
    buffer.put((byte) 0);
    buffer.putInt(iPeriod);
    buffer.putInt(iCount);
    buffer.putInt(iBackup);
    buffer.putShort(iRequest);
    buffer.position(buffer.position() + 1 + 1 + 2 + 1 + 4 + 1);
  }

  /**
   * Reads eight 16-bit words, then latch, stereo and noise shift register, then skips 8 / 2 * 7 =
   * 28 bytes of PSG data the class does not keep.
   */
  private void readPSG(ByteBuffer buffer) {
    for (int i = 0; i < psgRegs.length; ++i) {
      // Unlike the other fields, these words are not masked, so values of 0x8000 and above come
      // back negative.
      psgRegs[i] = buffer.getShort();
    }
    psgLatch = buffer.get() & 0xff;
    psgStereo = buffer.get() & 0xff;
    psgNoiseShiftReg = buffer.getShort() & 0xffff;
    buffer.position(buffer.position() + (psgRegs.length / 2 * 7));
  }

  /**
   * Writes the same 8 words, 4 bytes and 28-byte skip that readPSG expects.
   */
  private void writePSG(ByteBuffer buffer) {
    for (int i = 0; i < psgRegs.length; ++i) {
      buffer.putShort((short) psgRegs[i]);
    }
    buffer.put((byte) psgLatch);
    buffer.put((byte) psgStereo);
    buffer.putShort((short) psgNoiseShiftReg);
    buffer.position(buffer.position() + (psgRegs.length / 2 * 7));
  }

  /**
   * Copies the register pairs into regs in file order and packs the interrupt flags into the flag
   * byte that the CPU view in getState unpacks.
   */
  public void setCPUstate(Z80.State cpu) {
    regs[0] = cpu.getRegAF();
    regs[1] = cpu.getRegBC();
    regs[2] = cpu.getRegDE();
    regs[3] = cpu.getRegHL();
    regs[4] = cpu.getRegIX();
    regs[5] = cpu.getRegIY();
    regs[6] = cpu.getRegPC();
    regs[7] = cpu.getRegSP();
    regs[8] = cpu.getRegAFex();
    regs[9] = cpu.getRegBCex();
    regs[10] = cpu.getRegDEex();
    regs[11] = cpu.getRegHLex();
    regs[12] = cpu.getRegI();
    // Combines bit 7 from getRegRbit7 with the low seven bits of R. Example: bit 7 value 0x80 and
    // R 0x15 gives 0x95.
    regs[13] = cpu.getRegRbit7() | (cpu.getRegR() & 0x7f);

    // Only sets the flag, never clears it; a new snapshot starts with nmiPending at 0.
    if (cpu.isNmiPending()) {
      nmiPending = 1;
    }

    // Example: interrupt mode 1 with IFF1 and IFF2 set gives (1 << 1) | 1 | 8 = 0x0b.
    int flags = cpu.getInterruptMode() << 1;
    if (cpu.isInterruptFlipFlop1()) {
      flags |= 1;
    }
    if (cpu.isInterruptFlipFlop2()) {
      flags |= 8;
    }
    if (cpu.isAfterEI()) {
      flags |= 0x20;
    }
    if (cpu.isHalted()) {
      flags |= 0x80;
    }

    interruptFlipFlops = flags;
  }

  /**
   * Copies the VDP registers and memories, and converts the chip's flags and code bits into the
   * file's single-byte fields.
   */
  public void setVDPstate(TMS9918A.State vdp) {
    for (int i = 0; i < vdpRegs.length; ++i) {
      vdpRegs[i] = vdp.getReg(i);
    }
    System.arraycopy(vdp.getCram(), 0, cram, 0, cram.length);
    System.arraycopy(vdp.getVram(), 0, vram, 0, vram.length);
    vdpHiByteNext = vdp.isHiByteNext() ? 1 : 0;
    vdpLine = vdp.getLine();
    vdpRegAddress = vdp.getRegAddress();
    vdpRegStatus = vdp.getRegStatus();
    // The PAL byte is 1 only when bits 0 and 1 of the code are both set. Example: code 3 gives 1 &
    // 1 = 1, code 2 gives 1 & 0 = 0; getRegCode turns 1 back into 3.
    vdpPal = vdp.getRegCode() >> 1 & (vdp.getRegCode() & 1);
    vdpReadLatch = vdp.getBuffer();
    // The access-first byte takes the low byte of the address register.
    vdpAccessFirst = vdp.getRegAddress() & 0xff;
    vdpCounter = vdp.getCounter();
    // The VDP timer is stored in the CPU block's iCount field; the VDP view in getState reads it
    // back from there.
    iCount = vdp.getTimer();
    lineInterruptPending = vdp.isLineInterruptPending() ? 1 : 0;
  }

  /**
   * Tone registers go to even indexes 0, 2 and 4 and the noise register to 6; the four volumes
   * fill odd indexes 1, 3, 5 and 7.
   */
  public void setPSGstate(SN76489.State psg) {
    for (int i = 0; i < 3; ++i) {
      psgRegs[i * 2] = psg.getRegTone(i);
    }
    psgRegs[6] = psg.getRegNoise();
    for (int i = 0; i < 4; ++i) {
      psgRegs[i * 2 + 1] = psg.getRegVolume(i);
    }
    psgStereo = psg.getRegStereo();
    psgLatch = psg.getLatchedRegister();
    psgNoiseShiftReg = psg.getRegLinearFeedbackShift();
  }

  /**
   * Copies all 0x40 FM registers and the latched register index.
   */
  public void setFMstate(YM2413.State fm) {
    for (int i = 0; i < fmRegs.length; ++i) {
      fmRegs[i] = fm.getReg(i);
    }
    fmReg = fm.getLatchedRegister();
  }

  /**
   * Copies the four frame page numbers and the cartridge RAM, and packs the RAM mapper state into
   * one byte. The RAM page number goes in from bit 2 up, write protect is 0x10 and RAM enabled is
   * 0x08.
   */
  public void setCartridgeState(SMSCartridge.State cart) {
    mapperRegs[3] = cart.getFrame3ROMPageNumber();
    mapperRegs[2] = cart.getFrame2ROMPageNumber();
    mapperRegs[1] = cart.getFrame1ROMPageNumber();
    mapperRegs[0] = cart.getFrame0ROMPageNumber();
    // Example: 0x8000 bytes of cartridge RAM gives 0x8000 / 0x2000 = 4 pages.
    sramPages = cart.getRAM().length / 0x2000;
    int[] cartridgeRam = cart.getRAM();
    cartRAM = new int[cartridgeRam.length];
    System.arraycopy(cartridgeRam, 0, cartRAM, 0, cartridgeRam.length);
    // Example: page 1, write-protected and enabled gives 4 | 0x10 | 0x08 = 0x1c; getRamPageNumber
    // reads back only bit 2.
    int ramMapper = cart.getRamPageNumber() << 2;
    if (cart.isRamWriteProtect()) {
      ramMapper |= 0x10;
    }
    if (cart.isRamEnabled()) {
      ramMapper |= 0x08;
    }
    regSramMapper = ramMapper;
  }

  public Driver getDriver() {
    return driver;
  }

  public int getCrc() {
    return crc;
  }

  public int getInterruptFlipFlops() {
    return interruptFlipFlops;
  }

  public int getICount() {
    return iCount;
  }

  public int getVdpRegStatus() {
    return vdpRegStatus;
  }

  public int getVdpRegAddress() {
    return vdpRegAddress;
  }

  public int getVdpHiByteNext() {
    return vdpHiByteNext;
  }

  public int getVdpAccessFirst() {
    return vdpAccessFirst;
  }

  public int getVdpReadLatch() {
    return vdpReadLatch;
  }

  public int getVdpPal() {
    return vdpPal;
  }

  public int getCountry() {
    return country;
  }

  public void setCountry(int country) {
    this.country = country;
  }

  public int getVdpCounter() {
    return vdpCounter;
  }

  public int getLineInterruptPending() {
    return lineInterruptPending;
  }

  public int getNmiPending() {
    return nmiPending;
  }

  public int getRegGlasses() {
    return regGlasses;
  }

  public int getSramPages() {
    return sramPages;
  }

  public int getRegSramMapper() {
    return regSramMapper;
  }

  public int getFmMagic() {
    return fmMagic;
  }

  public void setFmMagic(int fmMagic) {
    this.fmMagic = fmMagic;
  }

  public int getFmReg() {
    return fmReg;
  }

  public void setFmReg(int fmReg) {
    this.fmReg = fmReg;
  }

  public int getInputMode() {
    return inputMode;
  }

  public void setInputMode(int inputMode) {
    this.inputMode = inputMode;
  }

  public int getVdpLine() {
    return vdpLine;
  }

  /**
   * Copies as many entries as the argument has; it must hold no more than three.
   */
  public void setGearToGear(int[] gearToGear) {
    System.arraycopy(gearToGear, 0, this.gearToGear, 0, gearToGear.length);
  }

  public int getPsgLatch() {
    return psgLatch;
  }

  public int getPsgStereo() {
    return psgStereo;
  }

  public int getPsgNoiseShiftReg() {
    return psgNoiseShiftReg;
  }

  public int getPort3F() {
    return port3F;
  }

  /**
   * Builds anonymous state views that read this object's fields directly. The arrays they return
   * are the same ones this object holds, so any change to either side is visible to the other.
   */
  public EmulatableSystem.State getState() {
    return new MasterSystem.State() {
      // clone returns the same view, so a cloned state still reads this savestate's fields.
      public MasterSystem.State clone() {
        return this;
      }

      public TMS9918A.State getVDPstate() {

        return new TMS9918A.State() {
          public TMS9918A.State clone() {
            return this;
          }

          public int getTimer() {
            return getICount();
          }

          public boolean isLineInterruptPending() {
            if (getLineInterruptPending() != 0) {
              return true;
            }
            return false;
          }

          public boolean isHiByteNext() {
            if (getVdpHiByteNext() != 0) {
              return true;
            }
            return false;
          }

          public int[] getVram() {
            return vram;
          }

          public int getReg(int index) {
            return vdpRegs[index];
          }

          public int getRegStatus() {
            return getVdpRegStatus();
          }

          // Reports code 3 for PAL and 0 otherwise, the two values setVDPstate decodes to 1 and 0.
          public int getRegCode() {
            return (getVdpPal() != 0) ? 3 : 0;
          }

          public int getRegAddress() {
            return getVdpRegAddress();
          }

          public int getLine() {
            return getVdpLine();
          }

          public int[] getCram() {
            return cram;
          }

          public int getCounter() {
            return getVdpCounter();
          }

          public int getBuffer() {
            return getVdpReadLatch();
          }

          // The single stored read latch serves as both the read buffer and the CRAM latch.
          public int getCramLatch() {
            return getVdpReadLatch();
          }
        };
      }

      // These enable flags are fixed, since no field here stores them.
      public boolean isCartridgeEnabled() {
        return true;
      }

      public boolean isCardEnabled() {
        return false;
      }

      public boolean isBiosEnabled() {
        return false;
      }

      public boolean isRamEnabled() {
        return true;
      }

      public boolean isIoEnabled() {
        return true;
      }

      // PSG is reported on when fmMagic bits 1 and 0 are equal. Example: 3 or 0 gives true, while
      // 1 or 2 gives false, matching how the constructor packed the flags.
      public boolean isPsgEnabled() {
        if (((getFmMagic() & 0x2) >> 1) == (getFmMagic() & 0x1)) {
          return true;
        } else
          return false;
      }

      public boolean isFmEnabled() {
        if ((getFmMagic() & 0x1) != 0) {
          return true;
        }
        return false;
      }

      public int getReg3Dglasses() {
        return regGlasses;
      }

      public int[] getRam() {
        return ram;
      }

      public int getPort3F() {
        return port3F;
      }

      public SN76489.State getPSGstate() {
        return new SN76489.State() {
          public SN76489.State clone() {
            return this;
          }

          // Channel i's volume is at odd index i * 2 + 1. Example: channel 3, the noise channel,
          // reads index 7.
          public int getRegVolume(int i) {
            return psgRegs[i * 2 + 1];
          }

          public int getRegTone(int i) {
            return psgRegs[i * 2];
          }

          public int getRegStereo() {
            return psgStereo;
          }

          public int getRegNoise() {
            return psgRegs[6];
          }

          public int getRegLinearFeedbackShift() {
            return psgNoiseShiftReg;
          }

          public int getLatchedRegister() {
            return psgLatch;
          }
        };
      }

      public YM2413.State getFMstate() {
        return new YM2413.State() {
          public YM2413.State clone() {
            return this;
          }

          public int getReg(int i) {
            return fmRegs[i];
          }

          public int getLatchedRegister() {
            return getFmReg();
          }
        };
      }

      // Serves the four mapper bytes and cartridge RAM, and unpacks the RAM mapper byte: bit 2 is
      // the page, 0x10 write protect and 0x08 enabled.
      public SMSCartridge.State getCartridgeState() {
        return new SMSCartridge.State() {
          public SMSCartridge.State clone() {
            return this;
          }

          public int getFrame3ROMPageNumber() {
            return mapperRegs[3];
          }

          public int getFrame2ROMPageNumber() {
            return mapperRegs[2];
          }

          public int getFrame1ROMPageNumber() {
            return mapperRegs[1];
          }

          public int getFrame0ROMPageNumber() {
            return mapperRegs[0];
          }

          public int getRamPageNumber() {
            return (regSramMapper & 0x4) >> 2;
          }

          public boolean isRamWriteProtect() {
            if ((regSramMapper & 0x10) != 0) {
              return true;
            }
            return false;
          }

          public boolean isRamEnabled() {
            if ((regSramMapper & 0x8) != 0) {
              return true;
            }
            return false;
          }

          public int[] getRAM() {
            return cartRAM;
          }
        };
      }

      // Unpacks regs and the flag byte in the same index and bit positions that setCPUstate used.
      public Z80.State getCPUstate() {
        return new Z80.State() {
          public Z80.State clone() {
            return this;
          }

          // The pin levels, WZ and cycle count have no field here, so fixed values are reported.
          public boolean isPinNMI() {
            return false;
          }

          public boolean isPinINT() {
            return false;
          }

          public boolean isNmiPending() {
            if (getNmiPending() != 0) {
              return true;
            }
            return false;
          }

          public boolean isInterruptFlipFlop2() {
            if ((getInterruptFlipFlops() & 0x8) != 0) {
              return true;
            }
            return false;
          }

          public boolean isInterruptFlipFlop1() {
            if ((getInterruptFlipFlops() & 0x1) != 0) {
              return true;
            }
            return false;
          }

          public boolean isHalted() {
            if ((getInterruptFlipFlops() & 0x80) != 0) {
              return true;
            }
            return false;
          }

          public boolean isAfterEI() {
            if ((getInterruptFlipFlops() & 0x20) != 0) {
              return true;
            }
            return false;
          }

          public int getRegWZ() {
            return 0;
          }

          public int getRegSP() {
            return regs[7];
          }

          // R is split back into its bit 7 and its low seven bits. Example: 0x95 gives 0x80 and
          // 0x15.
          public int getRegRbit7() {
            return regs[13] & 0x80;
          }

          public int getRegR() {
            return regs[13] & 0x7f;
          }

          public int getRegPC() {
            return regs[6];
          }

          public int getRegIY() {
            return regs[5];
          }

          public int getRegIX() {
            return regs[4];
          }

          public int getRegI() {
            return regs[12];
          }

          public int getRegHLex() {
            return regs[11];
          }

          public int getRegHL() {
            return regs[3];
          }

          public int getRegDEex() {
            return regs[10];
          }

          public int getRegDE() {
            return regs[2];
          }

          public int getRegBCex() {
            return regs[9];
          }

          public int getRegBC() {
            return regs[1];
          }

          public int getRegAFex() {
            return regs[8];
          }

          public int getRegAF() {
            return regs[0];
          }

          // Bits 1 to 2 hold the mode. Example: a flag byte of 0x0b gives (0x0b & 6) >> 1 = 1.
          public int getInterruptMode() {
            return (getInterruptFlipFlops() & 0x6) >> 1;
          }

          public int getCycleCount() {
            return 0;
          }
        };
      }
    };
  }
}
