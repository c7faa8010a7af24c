/*
 * Converts an emulator snapshot to and from a block-based save-state file, and turns that file's
 * contents back into the state interfaces the emulator loads from. The public constructor copies a
 * live GameBoy's CPU, memory, LCD, sound and cartridge state into the fields. writeToFile emits
 * the raw data sections first, then a chain of tagged blocks ending in END, then an 8-byte footer
 * that points back to the first block. from() reads that footer, walks the blocks, and only then
 * reads the data sections at the offsets the CORE block gave. getState wraps the same fields in
 * anonymous read views, and the 128-entry memory array is shared by every register accessor.
 */
package ralnovio.gameboy;

import components.cartridge.GBCartridge;
import components.cpu.LR35902;
import components.sound.GBSoundController;
import components.video.GBLCDController;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Date;

import platform.Emulicious;

import system.GameBoy;
import system.GameBoyColor;

public class BESSSaveState extends GBSaveState {

	/**
	 * Four-character tag written as the file's last four bytes; readPointer accepts a file only
	 * when its last four bytes decode to this text.
	 */
	protected static final String FOOTER = "BESS";


	// NAME and INFO BLOCKS
	private String emulatorName;
	/**
	 * Set only when a file with an INFO block is read; writeToFile emits INFO only when this is
	 * non-null.
	 */
	private String romTitle;
	/**
	 * Unsigned 16-bit value read from bytes 16 and 17 of INFO, written back as a short after the
	 * title.
	 */
	private int globalChecksum;

	// CORE BLOCK
	private int versionMajor;
	/**
	 * Stored as an unsigned 16-bit value in CORE, like versionMajor.
	 */
	private int versionMinor;
	/**
	 * Written with getBytes straight into CORE, so it must encode to exactly four bytes or every
	 * later CORE field shifts; the constructor always picks a four-character code.
	 */
	private String modelIdentifier;
	/** regs are PC, AF, BC, DE, HL, SP */
	protected int[] regs = new int[6];
	/**
	 * Written and read as one byte, where any non-zero byte means true.
	 */
	protected boolean ime;
	/**
	 * Interrupt-enable value, which getHRam places back at index 0xff of the 256-entry register
	 * page.
	 */
	protected int ie;
	/**
	 * Its ordinal goes into CORE as one byte, so the order of the ExecutionState constants is part
	 * of the file format.
	 */
	protected ExecutionState executionState;
	/** The original contents are logically distributed over different fields in the State format. <br>
	* SVBK and double-speed flags are in here.<br>
	* Also has VBK, HDMA and some other LCD registers duplicated */
	protected int[] memory = new int[128];

	/**
	 * RAM, VRAM, cartridge RAM, OAM, HRAM and the two colour palette arrays are the data sections
	 * that sit before the blocks and that CORE records as size/offset pairs.
	 */
	protected int[] ram;
	protected int[] vram;
	protected int[] mbcRam;
	protected int[] oam;
	protected int[] hram;
	/**
	 * Eight palettes of eight bytes each, low byte of each palette long first; null when the LCD
	 * state had no colour support.
	 */
	protected int[] bgp; // CGB
	protected int[] obp; // CGB

	/**
	 * Only accepted from a file when exactly 96 bytes long.
	 */
	protected int[] xoam; // 96 bytes

	/** structure: pairs of 16-bit address + 8-bit value */
	protected int[] mbcWrites; // optional (only for write-based MBC)

	/** Optional for MBC3 Timer. 10 32-bit integers: RTC normal + latched; 1 64-bit timestamp of the last sav edit. */
	protected int[] rtc; // size: 10
	/**
	 * In seconds: the constructor divides milliseconds by 1000 and getClockLastTime multiplies
	 * back.
	 */
	protected long rtcTimestamp;

	/**
	 * HUC3 fields are filled only by from() and written back only when huc3 is non-null.
	 */
	protected long huc3Timestamp;
	protected int[] huc3;
	protected boolean huc3Alarm;

	/// Start optional block for SGB
	protected int[][] sgb;
	protected int sgbMultiplayer;
	/// End optional block for SGB


	private BESSSaveState() {
	}


	public BESSSaveState(GameBoy gameBoy) {
		// Version is always written as 1.1, and the model code follows whether the machine is a
		// GameBoyColor.
		emulatorName = Emulicious.TITLE;
		versionMajor = 1;
		versionMinor = 1;
		modelIdentifier = (gameBoy instanceof GameBoyColor) ? "CCE " : "GDC ";

		GameBoy.State gbState = gameBoy.getState();
		// setCPUstate sets executionState to HALTED or RUNNING, so the STOPPED check must come
		// after it or STOPPED would be overwritten.
		setCPUstate(gbState.getCPUstate());
		if (gbState.isStopped())
			this.executionState = ExecutionState.STOPPED;
		// IE sits at the last index of the 256-entry HRAM page, outside the 127 bytes copied into
		// hram below.
		ie = gbState.getHRam()[0xff];
		ram = new int[gbState.getWRam().length];
		System.arraycopy(gbState.getWRam(), 0, ram, 0, ram.length);
		// Only the high byte of the counter is kept, e.g. 0x1234 is stored as 0x12 and getCounter
		// returns 0x1200.
		memory[0x04] = gbState.getCounter() >> 8;

		if (gameBoy instanceof GameBoyColor) {
			// SVBK and the double-speed flag are stored only for colour machines; on other models
			// both slots stay 0.
			memory[0x70] = gbState.getRegSVBK();
			memory[0x4d] = (gbState.isDoubleSpeed()) ? 0x80 : 0x00;
		}
		// Stored inverted: 0 means the boot ROM is still mapped, which isBootROMenabled tests for.
		memory[0x50] = gbState.isBootROMenabled() ? 0x00 : 0x01;

		// Copies page indices 0x80 to 0xFE, so the 0x7f entries stop just before the IE byte.
		hram = new int[0x7f];
		System.arraycopy(gbState.getHRam(), 0x80, hram, 0, hram.length);

		setLCDstate(gbState.getLCDstate());
		setSoundState(gbState.getSoundState());
		// The cartridge state is first converted to its write-based form, so mapper state is
		// captured as a list of address/value writes plus RAM and clock values.
		setCartridgeState(gbState.getCartridgeState().toWriteBased());
	}

	/**
	 * Fills regs in the PC, AF, BC, DE, HL, SP order that CORE serialises, and reduces the CPU run
	 * state to halted or running.
	 */
	private void setCPUstate(LR35902.State cpuState) {
		regs[0] = cpuState.getRegPC();
		regs[1] = cpuState.getRegAF();
		regs[2] = cpuState.getRegBC();
		regs[3] = cpuState.getRegDE();
		regs[4] = cpuState.getRegHL();
		regs[5] = cpuState.getRegSP();

		ime = cpuState.isFlagIME();
		executionState = cpuState.isHalted() ? ExecutionState.HALTED : ExecutionState.RUNNING;
	}

	/**
	 * DMG registers are always copied into their memory slots; the colour-only getters are grouped
	 * in a try block.
	 */
	private void setLCDstate(GBLCDController.State lcdState) {
		vram = new int[lcdState.getVram().length];
		System.arraycopy(lcdState.getVram(), 0, vram, 0, vram.length);
		memory[0x4a] = lcdState.getRegWY();
		memory[0x4b] = lcdState.getRegWX();
		memory[0x41] = lcdState.getRegSTAT();
		memory[0x42] = lcdState.getRegSCY();
		memory[0x43] = lcdState.getRegSCX();
		memory[0x49] = lcdState.getRegOBP1();
		memory[0x48] = lcdState.getRegOBP0();
		memory[0x45] = lcdState.getRegLYC();
		memory[0x44] = lcdState.getRegLY();
		memory[0x40] = lcdState.getRegLCDC();
		memory[0x46] = lcdState.getRegDMA();
		memory[0x47] = lcdState.getRegBGP();

		// A state without colour support throws UnsupportedOperationException here, which ends the
		// block; any field assigned before the throw keeps its value, and bgp or obp stays null if
		// the throw comes before its allocation.
		try {
			// Slot 0x4C holds the mode value, and isDmgMode later tests bit 2 of it.
			memory[0x4C] = lcdState.getMode();
			memory[0x4F] = lcdState.getRegVBK();
			memory[0x55] = lcdState.getRegHDMA5();
			memory[0x54] = lcdState.getRegHDMA4();
			memory[0x53] = lcdState.getRegHDMA3();
			memory[0x52] = lcdState.getRegHDMA2();
			memory[0x51] = lcdState.getRegHDMA1();
			memory[0x6C] = lcdState.getRegOPRI();
			memory[0x6A] = lcdState.getRegOBPI();
			memory[0x68] = lcdState.getRegBGPI();

			// Each palette long is split low byte first into eight entries, e.g. a palette ending
			// in bytes 0x02 0x01 gives obp[i]=0x01 and obp[i+1]=0x02; getOBP reassembles it in the
			// same order.
			obp = new int[64];
			for (int i = 0; i < obp.length; i += 8) {
				long palette = lcdState.getOBP(i / 8);
				for (int c = 0; c < 8; c++) {
					obp[i + c] = (int) (palette & 0xff);
					palette >>= 8;
				}
			}

			bgp = new int[64];
			for (int i = 0; i < bgp.length; i += 8) {
				long palette = lcdState.getBGP(i / 8);
				for (int c = 0; c < 8; c++) {
					bgp[i + c] = (int) (palette & 0xff);
					palette >>= 8;
				}
			}
		} catch (UnsupportedOperationException e) {
			// no color
		}

		// OAM is copied last and outside the try, so it is kept for every model.
		oam = new int[lcdState.getOam().length];
		System.arraycopy(lcdState.getOam(), 0, oam, 0, oam.length);
	}

	private void setSoundState(GBSoundController.State soundState) {
		// Wave RAM lands at slot 0x30 onward, e.g. 16 bytes fill 0x30 to 0x3F, which
		// getWavePatternRAM reads back.
		System.arraycopy(soundState.getWavePatternRAM(), 0, memory, 0x30, soundState.getWavePatternRAM().length);
		// The NR registers go to slots 0x10 to 0x26; slots 0x15 and 0x1f are not set here and stay
		// 0.
		memory[0x26] = soundState.getRegNR52();
		memory[0x25] = soundState.getRegNR51();
		memory[0x24] = soundState.getRegNR50();
		memory[0x23] = soundState.getRegNR44();
		memory[0x22] = soundState.getRegNR43();
		memory[0x21] = soundState.getRegNR42();
		memory[0x20] = soundState.getRegNR41();
		memory[0x1e] = soundState.getRegNR34();
		memory[0x1d] = soundState.getRegNR33();
		memory[0x1c] = soundState.getRegNR32();
		memory[0x1b] = soundState.getRegNR31();
		memory[0x1a] = soundState.getRegNR30();
		memory[0x19] = soundState.getRegNR24();
		memory[0x18] = soundState.getRegNR23();
		memory[0x17] = soundState.getRegNR22();
		memory[0x16] = soundState.getRegNR21();
		memory[0x14] = soundState.getRegNR14();
		memory[0x13] = soundState.getRegNR13();
		memory[0x12] = soundState.getRegNR12();
		memory[0x11] = soundState.getRegNR11();
		memory[0x10] = soundState.getRegNR10();
	}

	private void setCartridgeState(GBCartridge.WriteBasedState cartState) {
		// A null write list skips the MBC block in writeToFile, because mbcWrites stays null.
		int[] writes = cartState.getWrites();
		if (writes != null) {
			mbcWrites = new int[writes.length];
			System.arraycopy(writes, 0, mbcWrites, 0, mbcWrites.length);
		}
		mbcRam = new int[cartState.getRAM().length];
		System.arraycopy(cartState.getRAM(), 0, mbcRam, 0, mbcRam.length);
		Date clockLastTime = cartState.getClockLastTime();
		// A clock is stored only when the cartridge reports a last-update time, and a non-null rtc
		// is what makes writeToFile emit the RTC block.
		if (clockLastTime != null) {
			rtc = new int[]{cartState.getClockSeconds(), cartState.getClockMinutes(), cartState.getClockHours(),
					cartState.getClockDays(), cartState.getClockControl(), cartState.getClockLatchedSeconds(),
					cartState.getClockLatchedMinutes(), cartState.getClockLatchedHours(),
					cartState.getClockLatchedDays(), cartState.getClockLatchedControl()};
			// Milliseconds to whole seconds, dropping the remainder, e.g. 1500 ms becomes 1.
			rtcTimestamp = clockLastTime.getTime() / 1000;
		}
	}


	/**
	 * @return the start address of the first block if valid footer exists, otherwise -1
	 */
	private static int readPointer(RandomAccessFile file) throws IOException {
		// The footer is 8 bytes: a 4-byte little-endian block offset followed by the tag; for a
		// file shorter than 8 bytes the seek position is negative and RandomAccessFile.seek throws
		// IOException.
		byte[] footer = new byte[4 + FOOTER.length()];
		file.seek(file.length() - footer.length);
		file.read(footer);
		// Bytes 4 to 7 are decoded with the platform default charset and compared with the tag.
		String footerStr = new String(footer, 4, 4);
		if (FOOTER.equals(footerStr))
			return readInt(footer, 0);
		return -1;
	}

	/**
	 * Little-endian, e.g. bytes 10 00 00 00 give 16, and 00 01 00 00 give 256.
	 */
	private static int readInt(byte[] array, int off) {
		return ((array[off + 3] & 0xFF) << 24) |
				((array[off + 2] & 0xFF) << 16) |
				((array[off + 1] & 0xFF) << 8) |
				((array[off] & 0xFF));
	}

	/**
	 * Stores each byte as an unsigned value from 0 to 255, filling buffer.length entries from
	 * offset off; if the file ends early, read returns fewer bytes and the remaining entries stay
	 * 0.
	 */
	private static void readBuffer(int[] buffer, int off, RandomAccessFile file) throws IOException {
		file.seek(off);
		byte[] array = new byte[buffer.length];
		file.read(array);
		for (int c = 0; c < array.length; c++) {
			buffer[c] = array[c] & 0xFF;
		}
	}

	/**
	 * Returns null when the footer tag is absent, and throws IllegalArgumentException for
	 * malformed blocks after closing the file.
	 */
	public static BESSSaveState from(final File file) throws IOException {
		final RandomAccessFile reader = new RandomAccessFile(file, "r");
		int footerPointer = readPointer(reader);
		if (footerPointer < 0) {
			reader.close();
			return null; // not a BESS save state
		}
		long fileLength = reader.length();
		BESSSaveState saveState = new BESSSaveState();
		// Each block header is a 4-character tag followed by a 4-byte little-endian payload
		// length.
		byte[] blockInfo = new byte[8];
		reader.seek(footerPointer);
		// The offsets stay 0 until CORE sets them, and CORE is required, so every data section is
		// read at an offset it supplied.
		boolean coreBlock = false; // required
		int ramPointer = 0;
		int vramPointer = 0;
		int mbcRamPointer = 0;
		int oamPointer = 0;
		int hramPointer = 0;
		int bgpPointer = 0;
		int obpPointer = 0;
		int[] sgb = null; // optional
		try {
			boolean endBlock = false;
			while (!endBlock) {
				if (reader.read(blockInfo) != blockInfo.length)
					throw new IllegalArgumentException("Unexpected EOF encountered");
				// The declared length is clipped to the bytes left in the file, e.g. a length of
				// 1000 with 100 bytes remaining reads 100, and the length checks below then see
				// the clipped size.
				int toRead = Math.min((int) (fileLength - reader.getFilePointer()), readInt(blockInfo, 4));
				byte[] data = new byte[toRead];
				reader.read(data);

				// Errors are kept here and thrown after the inner try, because that try catches
				// every IllegalArgumentException so that an unknown tag is skipped.
				IllegalArgumentException exception = null;
				try {
					// trim removes the padding that Block.toString adds to three-letter tags, so
					// "MBC " maps back to MBC; any other tag makes valueOf throw and the block is
					// skipped.
					switch (Block.valueOf(new String(blockInfo, 0, 4).trim())) {
						case NAME -> saveState.emulatorName = new String(data);
						case INFO -> {
							saveState.romTitle = new String(data, 0, 16);
							// checksum follows the 16-byte title
							if (data.length >= 18)
								saveState.globalChecksum = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).getShort(16) & 0xFFFF;
						}
						case CORE -> {
							if (coreBlock) exception = new IllegalArgumentException("Duplicate CORE block");
							else {
								coreBlock = true;
								ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
								// Layout is version (2+2), model (4), six registers (12), IME, IE,
								// run state and a reserved byte (4), 128 register bytes, then
								// seven size/offset pairs (56), for 208 bytes in all.
								saveState.versionMajor = buffer.getShort() & 0xFFFF;
								saveState.versionMinor = buffer.getShort() & 0xFFFF;
								byte[] modelBytes = new byte[4];
								buffer.get(modelBytes);
								saveState.modelIdentifier = new String(modelBytes);
								// registers
								for (int i = 0; i < saveState.regs.length; i++)
									saveState.regs[i] = buffer.getShort() & 0xFFFF;
								saveState.ime = buffer.get() != 0;
								saveState.ie = buffer.get() & 0xFF;
								// The modulo maps any byte to a valid state, e.g. 4 % 3 = 1 gives
								// HALTED.
								saveState.executionState = ExecutionState.values()[(buffer.get() & 0xFF) % ExecutionState.values().length];
								buffer.get(); // reserved
								// memory-mapped registers
								byte[] memoryBytes = new byte[saveState.memory.length];
								buffer.get(memoryBytes);
								for (int c = 0; c < memoryBytes.length; c++) {
									saveState.memory[c] = memoryBytes[c] & 0xFF;
								}
								// sizes and offsets of the data sections
								int size = buffer.getInt();
								// A size must lie between 0 and the file length; on failure, break
								// leaves the switch with the remaining pairs unread, and the
								// stored exception is thrown after the inner try.
								if (size < 0 || size > fileLength) {
									exception = new IllegalArgumentException("Invalid size for RAM");
									break;
								}
								ramPointer = buffer.getInt();
								saveState.ram = new int[size];
								size = buffer.getInt();
								if (size < 0 || size > fileLength) {
									exception = new IllegalArgumentException("Invalid size for VRAM");
									break;
								}
								vramPointer = buffer.getInt();
								saveState.vram = new int[size];
								size = buffer.getInt();
								if (size < 0 || size > fileLength) {
									exception = new IllegalArgumentException("Invalid size for MBC RAM");
									break;
								}
								mbcRamPointer = buffer.getInt();
								saveState.mbcRam = new int[size];
								size = buffer.getInt();
								if (size < 0 || size > fileLength) {
									exception = new IllegalArgumentException("Invalid size for OAM");
									break;
								}
								oamPointer = buffer.getInt();
								saveState.oam = new int[size];
								size = buffer.getInt();
								if (size < 0 || size > fileLength) {
									exception = new IllegalArgumentException("Invalid size for HRAM");
									break;
								}
								hramPointer = buffer.getInt();
								saveState.hram = new int[size];
								size = buffer.getInt();
								if (size < 0 || size > fileLength) {
									exception = new IllegalArgumentException("Invalid size for BGP");
									break;
								}
								bgpPointer = buffer.getInt();
								saveState.bgp = new int[size];
								size = buffer.getInt();
								if (size < 0 || size > fileLength) {
									exception = new IllegalArgumentException("Invalid size for OBP");
									break;
								}
								obpPointer = buffer.getInt();
								saveState.obp = new int[size];
							}
						}
						case XOAM -> {
							// XOAM must be exactly 96 bytes; any other length is rejected rather
							// than skipped.
							if (data.length == 96) {
								ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
								saveState.xoam = new int[data.length];
								for (int c = 0; c < saveState.xoam.length; c++) {
									saveState.xoam[c] = buffer.get() & 0xFF;
								}
							} else exception = new IllegalArgumentException("Invalid length of XOAM: " + data.length);
						}
						case MBC -> {
							// Each 3-byte record is a little-endian 16-bit address and a value
							// byte, expanded into two ints, e.g. 6 bytes give 4 entries.
							if (data.length % 3 == 0) {
								ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
								saveState.mbcWrites = new int[(data.length / 3) * 2];
								for (int c = 0; c < saveState.mbcWrites.length; c += 2) {
									saveState.mbcWrites[c] = buffer.getShort() & 0xFFFF;
									saveState.mbcWrites[c + 1] = buffer.get() & 0xFF;
								}
							} else exception = new IllegalArgumentException("Invalid length of MBC (not a multiple of 3): " + data.length);
						}
						case RTC -> {
							// Ten 32-bit clock values (40 bytes) plus an 8-byte timestamp, so (48
							// - 8) / 4 = 10 entries.
							if (data.length == 48) {
								ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
								saveState.rtc = new int[(data.length - 8) / 4];
								for (int c = 0; c < saveState.rtc.length; c++) {
									saveState.rtc[c] = buffer.getInt();
								}
								saveState.rtcTimestamp = buffer.getLong();
							} else exception = new IllegalArgumentException("Invalid length of RTC: " + data.length);
						}
						case HUC3 -> {
							// An 8-byte timestamp, (17 - 9) / 2 = 4 16-bit values and one alarm
							// byte.
							if (data.length == 17) {
								ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
								saveState.huc3Timestamp = buffer.getLong();
								saveState.huc3 = new int[(data.length - 9) / 2];
								for (int c = 0; c < saveState.huc3.length; c++) {
									saveState.huc3[c] = buffer.getShort() & 0xFFFF;
								}
								saveState.huc3Alarm = buffer.get() != 0;
							} else exception = new IllegalArgumentException("Invalid length of HUC3: " + data.length);
						}
						case SGB -> {
							// 56 bytes form 14 ints, which are seven size/offset pairs, then a
							// multiplayer byte; they stay in a local until the block walk ends.
							if (data.length == 57) {
								ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
								sgb = new int[(data.length - 1) / 4];
								for (int c = 0; c < sgb.length; c++) {
									sgb[c] = buffer.getInt();
								}
								saveState.sgbMultiplayer = buffer.get() & 0xFF;
							} else exception = new IllegalArgumentException("Invalid length of SGB: " + data.length);
						}
						case END -> {
							// END stops the loop even when its length is wrong, but the stored
							// exception is still thrown.
							if (data.length != 0)
								exception = new IllegalArgumentException("END block with non-zero length: " + data.length);
							endBlock = true;
						}
					}
				} catch (IllegalArgumentException e) {
					// unknown block = ignore
				}
				// Thrown outside the inner try so the catch meant for unknown tags cannot swallow
				// it.
				if (exception != null)
					throw exception;
			}
			if (!coreBlock)
				throw new IllegalArgumentException("Missing CORE block");

			System.out.println("Loading BESS Savestate version " + saveState.versionMajor + "." + saveState.versionMinor +
					" for " + saveState.modelIdentifier + " from " + saveState.emulatorName);

			// Pairs are split into sections, e.g. sgb[4] and sgb[5] give section 2's size and
			// offset; each size gets the same bound as the CORE sizes.
			if (sgb != null) {
				saveState.sgb = new int[sgb.length / 2][];
				for (int a = 0; a < saveState.sgb.length; a++) {
					int sgbSize = sgb[a * 2];
					if (sgbSize < 0 || sgbSize > fileLength)
						throw new IllegalArgumentException("Invalid size for SGB data: " + sgbSize);
					saveState.sgb[a] = new int[sgbSize];
					readBuffer(saveState.sgb[a], sgb[a * 2 + 1], reader);
				}
			}
			// read data sections last
			readBuffer(saveState.ram, ramPointer, reader);
			readBuffer(saveState.vram, vramPointer, reader);
			readBuffer(saveState.mbcRam, mbcRamPointer, reader);
			readBuffer(saveState.oam, oamPointer, reader);
			readBuffer(saveState.hram, hramPointer, reader);
			readBuffer(saveState.bgp, bgpPointer, reader);
			readBuffer(saveState.obp, obpPointer, reader);
		} catch (IllegalArgumentException e) {
			reader.close();
			throw e;
		}
		reader.close();
		return saveState;
	}


	/**
	 * The order of the constants does not matter to the file; only their names are stored, as
	 * tags.
	 */
	protected enum Block {
		NAME, CORE, INFO, XOAM, MBC, RTC, HUC3, SGB, END;

		/**
		 * Pads the name with spaces to four characters so every tag is exactly four bytes, e.g.
		 * END becomes "END ".
		 */
		@Override
		public String toString() {
			String name = name();
			if (name.length() < 4) {
				StringBuilder builder = new StringBuilder(name);
				for (int i = 4 - name.length(); i > 0; i--) {
					builder.append(' ');
				}
				return builder.toString();
			}
			return name;
		}
	}

	/**
	 * Ordinals 0, 1 and 2 are the byte values stored in CORE.
	 */
	private enum ExecutionState {
		RUNNING, HALTED, STOPPED
	}


	@Override
	public void writeToFile(File file) throws IOException {
		final BufferedOutputStream writer = new BufferedOutputStream(new FileOutputStream(file));

		int pointer = 0;
		int ramPointer = pointer;
		pointer += writeBuffer(writer, ram);
		int vramPointer = pointer;
		pointer += writeBuffer(writer, vram);
		int mbcRamPointer = pointer;
		pointer += writeBuffer(writer, mbcRam);
		int oamPointer = pointer;
		pointer += writeBuffer(writer, oam);
		int hramPointer = pointer;
		pointer += writeBuffer(writer, hram);
		// An absent colour palette is recorded as offset 0 and size 0.
		int bgpPointer = 0;
		if (bgp != null) {
			bgpPointer = pointer;
			pointer += writeBuffer(writer, bgp);
		}
		int obpPointer = 0;
		if (obp != null) {
			obpPointer = pointer;
			pointer += writeBuffer(writer, obp);
		}
		final int[] sgbPointers;
		if (sgb != null) {
			sgbPointers = new int[sgb.length];
			for (int c = 0; c < sgbPointers.length; c++) {
				sgbPointers[c] = pointer;
				pointer += writeBuffer(writer, sgb[c]);
			}
		} else sgbPointers = null;

		// The first block starts right after the data sections, and this offset goes into the
		// footer for readPointer.
		int footerPointer = pointer;
		// One buffer is reused for every block and cleared after each flush; MBC records pass
		// through it, so at most 66 fit with their 8-byte header (8 + 66 * 3 = 206).
		ByteBuffer blockBuffer = ByteBuffer.allocate(208).order(ByteOrder.LITTLE_ENDIAN); // size of the CORE block
		putBlockHeader(Block.NAME, Emulicious.TITLE.length(), blockBuffer);
		blockBuffer.put(Emulicious.TITLE.getBytes());
		writeByteBuffer(writer, blockBuffer);
		if (romTitle != null) {
			// 16 title bytes plus a 2-byte checksum; romTitle must encode to 16 bytes to match the
			// 18-byte length.
			putBlockHeader(Block.INFO, 18, blockBuffer);
			blockBuffer.put(romTitle.getBytes());
			blockBuffer.putShort((short) globalChecksum);
			writeByteBuffer(writer, blockBuffer);
		}

		// Only the fixed 24-byte part of CORE goes through the buffer here, and it is flushed
		// before the register bytes so the file order matches what from() reads.
		putBlockHeader(Block.CORE, 208, blockBuffer);
		blockBuffer.putShort((short) versionMajor);
		blockBuffer.putShort((short) versionMinor);
		blockBuffer.put(modelIdentifier.getBytes());
		for (int c = 0; c < regs.length; c++)
			blockBuffer.putShort((short) regs[c]);
		blockBuffer.put((byte) (ime ? 1 : 0));
		blockBuffer.put((byte) ie);
		blockBuffer.put((byte) executionState.ordinal());
		blockBuffer.put((byte) 0); // reserved flags
		writeByteBuffer(writer, blockBuffer);
		//memory & data sizes
		writeBuffer(writer, memory);
		blockBuffer.putInt(ram.length);
		blockBuffer.putInt(ramPointer);
		blockBuffer.putInt(vram.length);
		blockBuffer.putInt(vramPointer);
		blockBuffer.putInt(mbcRam.length);
		blockBuffer.putInt(mbcRamPointer);
		blockBuffer.putInt(oam.length);
		blockBuffer.putInt(oamPointer);
		blockBuffer.putInt(hram.length);
		blockBuffer.putInt(hramPointer);
		blockBuffer.putInt(bgp != null ? bgp.length : 0);
		blockBuffer.putInt(bgpPointer);
		blockBuffer.putInt(obp != null ? obp.length : 0);
		blockBuffer.putInt(obpPointer);
		writeByteBuffer(writer, blockBuffer);

		if (xoam != null) {
			putBlockHeader(Block.XOAM, xoam.length, blockBuffer);
			writeByteBuffer(writer, blockBuffer);
			writeBuffer(writer, xoam);
		}

		if (mbcWrites != null) {
			// Two ints per write become 3 bytes, e.g. 4 entries give a 6-byte payload.
			putBlockHeader(Block.MBC, mbcWrites.length / 2 * 3, blockBuffer);
			for (int c = 0; c < mbcWrites.length; c += 2) {
				blockBuffer.putShort((short) mbcWrites[c]);
				blockBuffer.put((byte) mbcWrites[c + 1]);
			}
			writeByteBuffer(writer, blockBuffer);
		}

		if (rtc != null) {
			// 10 * 4 + 8 = 48 bytes, the only RTC length from() accepts.
			putBlockHeader(Block.RTC, rtc.length * 4 + 8, blockBuffer);
			for (int c = 0; c < rtc.length; c++) {
				blockBuffer.putInt(rtc[c]);
			}
			blockBuffer.putLong(rtcTimestamp);
			writeByteBuffer(writer, blockBuffer);
		}

		if (huc3 != null) {
			// 8 + 4 * 2 + 1 = 17 bytes for four values, the only HUC3 length from() accepts.
			putBlockHeader(Block.HUC3, 8 + huc3.length * 2 + 1, blockBuffer);
			blockBuffer.putLong(huc3Timestamp);
			for (int c = 0; c < huc3.length; c++) {
				blockBuffer.putShort((short) huc3[c]);
			}
			blockBuffer.put((byte) (huc3Alarm ? 1 : 0));
			writeByteBuffer(writer, blockBuffer);
		}

		if (sgbPointers != null) {
			// Seven sections give 7 * 8 + 1 = 57 bytes, the only SGB length from() accepts.
			putBlockHeader(Block.SGB, sgb.length * 2 * 4 + 1, blockBuffer);
			for (int c = 0; c < sgb.length; c++) {
				blockBuffer.putInt(sgb[c].length);
				blockBuffer.putInt(sgbPointers[c]);
			}
			blockBuffer.put((byte) sgbMultiplayer);
			writeByteBuffer(writer, blockBuffer);
		}

		putBlockHeader(Block.END, 0, blockBuffer);
		writeByteBuffer(writer, blockBuffer);
		// The footer is the first block's offset followed by the tag, exactly the 8 bytes
		// readPointer reads.
		blockBuffer.putInt(footerPointer);
		writeByteBuffer(writer, blockBuffer);
		writer.write(FOOTER.getBytes());
		writer.close();
	}

	private static void putBlockHeader(Block block, int expectedSize, ByteBuffer buffer) {
		// Four tag bytes, then the payload length in the buffer's little-endian order.
		buffer.put(block.toString().getBytes());
		buffer.putInt(expectedSize);
	}

	private static void writeByteBuffer(OutputStream writer, ByteBuffer blockBuffer) throws IOException {
		// Only the bytes up to the current position are written, then clear resets the buffer for
		// the next block.
		writer.write(blockBuffer.array(), 0, blockBuffer.position());
		blockBuffer.clear();
	}

	/**
	 * Keeps only the low 8 bits of each int, e.g. 0x1FF becomes 0xFF, and returns the byte count
	 * used to advance section offsets.
	 */
	private static int writeBuffer(OutputStream writer, int[] buffer) throws IOException {
		byte[] array = new byte[buffer.length];
		for (int c = 0; c < array.length; c++) {
			array[c] = (byte) buffer[c];
		}
		writer.write(array);
		return array.length;
	}


	/**
	 * Each view reads this object's fields when called, and the array getters return the field
	 * arrays themselves; every clone in these views returns the same instance.
	 */
	@Override
	public GameBoy.State getState() {
		// cycles per LCD mode (HBlank, VBlank line, OAM scan, transfer)
		final int[] LCD_MODE_CYCLES = new int[]{204, 456, 80, 172};

		return new GameBoy.State() {
			@Override
			public GBCartridge.State getCartridgeState() {
				return new GBCartridge.WriteBasedState() {
					@Override
					public GBCartridge.WriteBasedState toWriteBased() {
						return this;
					}

					@Override
					public int[] getWrites() {
						return mbcWrites;
					}

					@Override
					public int[] getRAM() {
						return mbcRam;
					}

					@Override
					public int getClockSeconds() {
						return rtc[0];
					}

					@Override
					public int getClockMinutes() {
						return rtc[1];
					}

					@Override
					public int getClockLatchedSeconds() {
						return rtc[5];
					}

					@Override
					public int getClockLatchedMinutes() {
						return rtc[6];
					}

					@Override
					public int getClockLatchedHours() {
						return rtc[7];
					}

					@Override
					public int getClockLatchedDays() {
						return rtc[8];
					}

					@Override
					public int getClockLatchedControl() {
						return rtc[9];
					}

					@Override
					public Date getClockLastTime() {
						// Seconds back to milliseconds, the reverse of the division in
						// setCartridgeState.
						return new Date(rtcTimestamp * 1000);
					}

					@Override
					public int getClockHours() {
						return rtc[2];
					}

					@Override
					public int getClockDays() {
						return rtc[3];
					}

					@Override
					public int getClockControl() {
						return rtc[4];
					}

					@Override
					public GBCartridge.State clone() {
						return this;
					}
				};
			}

			@Override
			public GBSoundController.State getSoundState() {
				// Only the registers and wave RAM come from the file; sound is always reported
				// enabled, and every internal counter, phase and flag reads as 0 or false.
				return new GBSoundController.State() {
					@Override
					public GBSoundController.EnableState getEnableState() {
						return GBSoundController.EnableState.ENABLED;
					}

					@Override
					public int[] getWavePatternRAM() {
						// Returns a new 16-entry copy of slots 0x30 to 0x3F on each call.
						int[] ram = new int[16];
						for (int c = 0; c < ram.length; c++) {
							ram[c] = memory[0x30 + c];
						}
						return ram;
					}

					@Override
					public int getRegNR52() {
						return memory[0x26];
					}

					@Override
					public int getRegNR51() {
						return memory[0x25];
					}

					@Override
					public int getRegNR50() {
						return memory[0x24];
					}

					@Override
					public int getRegNR44() {
						return memory[0x23];
					}

					@Override
					public int getRegNR43() {
						return memory[0x22];
					}

					@Override
					public int getRegNR42() {
						return memory[0x21];
					}

					@Override
					public int getRegNR41() {
						return memory[0x20];
					}

					@Override
					public int getRegNR34() {
						return memory[0x1e];
					}

					@Override
					public int getRegNR33() {
						return memory[0x1d];
					}

					@Override
					public int getRegNR32() {
						return memory[0x1c];
					}

					@Override
					public int getRegNR31() {
						return memory[0x1b];
					}

					@Override
					public int getRegNR30() {
						return memory[0x1a];
					}

					@Override
					public int getRegNR24() {
						return memory[0x19];
					}

					@Override
					public int getRegNR23() {
						return memory[0x18];
					}

					@Override
					public int getRegNR22() {
						return memory[0x17];
					}

					@Override
					public int getRegNR21() {
						return memory[0x16];
					}

					@Override
					public int getRegNR14() {
						return memory[0x14];
					}

					@Override
					public int getRegNR13() {
						return memory[0x13];
					}

					@Override
					public int getRegNR12() {
						return memory[0x12];
					}

					@Override
					public int getRegNR11() {
						return memory[0x11];
					}

					@Override
					public int getRegNR10() {
						return memory[0x10];
					}

					@Override
					public int getNoiseCounter() {
						return 0;
					}

					@Override
					public GBSoundController.State clone() {
						return this;
					}

					@Override
					public int getNoiseCounterOffset() {
						return 0;
					}

					@Override
					public int getSweepCounter() {
						return 0;
					}

					@Override
					public int getCounter(int channelNo) {
						return 0;
					}

					@Override
					public int getDelayEnvelope(int channelNo) {
						return 0;
					}

					@Override
					public int getOutput(int channelNo) {
						return 0;
					}

					@Override
					public int getSweepFrequency() {
						return 0;
					}

					@Override
					public int getSweepAddend() {
						return 0;
					}

					@Override
					public int getPhase() {
						return 0;
					}

					@Override
					public int getSweepRestartHold() {
						return 0;
					}

					@Override
					public boolean isSweepUnshifted() {
						return false;
					}

					@Override
					public int getSamples(int channelNo) {
						return 0;
					}

					@Override
					public int getSample(int channelNo) {
						return 0;
					}

					@Override
					public int getVolume(int channelNo) {
						return 0;
					}

					@Override
					public int getGeneratorPhase(int channelNo) {
						return 0;
					}

					@Override
					public boolean isEnvelopeEnabled(int channelNo) {
						return false;
					}

					@Override
					public int getRegLinearFeedbackShift() {
						return 0;
					}

					@Override
					public boolean isNoiseCounterJustReloaded() {
						return false;
					}

					@Override
					public boolean isWaveChannelJustEnabled() {
						return false;
					}
				};
			}

			@Override
			public GameBoy.TIMAState getTimaState() {
				// The timer state is always reported as regular because no timer sub-state is
				// stored.
				return GameBoy.TIMAState.REGULAR;
			}

			@Override
			public boolean isStopped() {
				return executionState == ExecutionState.STOPPED;
			}

			@Override
			public boolean isBootROMenabled() {
				// The reverse of the constructor: slot 0x50 equal to 0 means the boot ROM is
				// enabled.
				return memory[0x50] == 0;
			}

			@Override
			public boolean isDmgMode() {
				// Tests bit 2 of the value stored in slot 0x4C.
				return (memory[0x4c] & 4) != 0;
			}

			@Override
			public boolean isDoubleSpeed() {
				// Bit 7 of slot 0x4D, set by the constructor as 0x80 for double speed.
				return (memory[0x4d] & 0x80) != 0;
			}

			@Override
			public boolean isPrevSTATline() {
				return false;
			}

			@Override
			public GBLCDController.State getLCDstate() {
				return new GBLCDController.State() {
					@Override
					public int getRegDMA() {
						return memory[0x46];
					}

					@Override
					public int getRegBGP() {
						return memory[0x47];
					}

					@Override
					public int getRegOBP0() {
						return memory[0x48];
					}

					@Override
					public int getRegOBP1() {
						return memory[0x49];
					}

					@Override
					public int getRegLY() {
						return memory[0x44];
					}

					@Override
					public int getRegLYC() {
						return memory[0x45];
					}

					@Override
					public int getRegSCY() {
						return memory[0x42];
					}

					@Override
					public int getRegSCX() {
						return memory[0x43];
					}

					@Override
					public int getRegWY() {
						return memory[0x4a];
					}

					@Override
					public int getRegWX() {
						return memory[0x4b];
					}

					@Override
					public int getRegLCDC() {
						return memory[0x40];
					}

					@Override
					public int getRegSTAT() {
						return memory[0x41];
					}

					@Override
					public boolean hasCGBpalettes() {
						// Colour palettes count only when both arrays exist.
						return bgp != null && obp != null;
					}

					@Override
					public long getBGP(int idx) {
						// Rebuilds a palette from eight bytes, low byte first; returns 0 when the
						// array is absent or too short, e.g. index 8 of a 64-entry array needs
						// entry 71.
						if (bgp != null && (idx * 8 + 7) < bgp.length)
							return (((long) bgp[idx * 8 + 7]) << 56) | (((long) bgp[idx * 8 + 6]) << 48) |
									(((long) bgp[idx * 8 + 5]) << 40) | (((long) bgp[idx * 8 + 4]) << 32) |
									(((long) bgp[idx * 8 + 3]) << 24) | (((long) bgp[idx * 8 + 2]) << 16) |
									(((long) bgp[idx * 8 + 1]) << 8) | bgp[idx * 8];
						return 0;
					}

					@Override
					public long getOBP(int idx) {
						if (obp != null && (idx * 8 + 7) < obp.length)
							return (((long) obp[idx * 8 + 7]) << 56) | (((long) obp[idx * 8 + 6]) << 48) |
									(((long) obp[idx * 8 + 5]) << 40) | (((long) obp[idx * 8 + 4]) << 32) |
									(((long) obp[idx * 8 + 3]) << 24) | (((long) obp[idx * 8 + 2]) << 16) |
									(((long) obp[idx * 8 + 1]) << 8) | obp[idx * 8];
						return 0;
					}

					@Override
					public int getRegBGPI() {
						return memory[0x68];
					}

					@Override
					public int getRegOBPI() {
						return memory[0x6a];
					}

					@Override
					public int getRegOPRI() {
						return memory[0x6c];
					}

					@Override
					public int[] getOam() {
						return oam;
					}

					@Override
					public int getRegVBK() {
						return memory[0x4f];
					}

					@Override
					public int getRegHDMA1() {
						return memory[0x51];
					}

					@Override
					public int getRegHDMA2() {
						return memory[0x52];
					}

					@Override
					public int getRegHDMA3() {
						return memory[0x53];
					}

					@Override
					public int getRegHDMA4() {
						return memory[0x54];
					}

					@Override
					public int getRegHDMA5() {
						return memory[0x55];
					}

					@Override
					public int[] getVram() {
						return vram;
					}

					@Override
					public int getTimer() {
						// The timer is the full length of the current STAT mode, since no elapsed
						// time is stored.
						return LCD_MODE_CYCLES[getRegSTAT() & 3];
					}

					@Override
					public boolean isHdmaReady() {
						return false;
					}

					@Override
					public boolean isFirstFrame() {
						return false;
					}

					@Override
					public boolean isLineLastCycle() {
						return false;
					}

					@Override
					public boolean isLineMainPart() {
						// True only while STAT reports mode 0.
						return (getRegSTAT() & 3) == 0;
					}

					@Override
					public int getMode3additionalTime() {
						return 0;
					}

					@Override
					public int getMode() {
						return BESSSaveState.this.memory[0x4c];
					}

					@Override
					public boolean isMode3lastCycles() {
						return false;
					}

					@Override
					public int getLine153cycles() {
						return 0;
					}

					@Override
					public GBLCDController.State clone() {
						return this;
					}
				};
			}

			@Override
			public int getRegSVBK() {
				return memory[0x70];
			}

			@Override
			public int getSerialCounter() {
				return 0;
			}

			@Override
			public int getCounter() {
				// The low byte lost in the constructor comes back as 0.
				return memory[0x04] << 8;
			}

			@Override
			public int[] getWRam() {
				return ram;
			}

			@Override
			public int[] getHRam() {
				// Builds the 256-entry register page: entries 0x00 to 0x7F from memory, 0x80 to
				// 0xFE from hram, and 0xff from ie, mirroring the constructor's reads.
				int[] hram = new int[0x100];
				System.arraycopy(memory, 0, hram, 0, memory.length);
				System.arraycopy(BESSSaveState.this.hram, 0, hram, 0x80, BESSSaveState.this.hram.length);
				hram[0xff] = ie;
				return hram;
			}

			@Override
			public LR35902.State getCPUstate() {
				// Only the registers, IME and the halted state come from the file; the cycle count
				// and transient flags are always 0 or false.
				return new LR35902.State() {
					@Override
					public int getRegPC() {
						return regs[0];
					}

					@Override
					public int getRegAF() {
						return regs[1];
					}

					@Override
					public int getRegBC() {
						return regs[2];
					}

					@Override
					public int getRegDE() {
						return regs[3];
					}

					@Override
					public int getRegHL() {
						return regs[4];
					}

					@Override
					public int getRegSP() {
						return regs[5];
					}

					@Override
					public int getCycleCount() {
						return 0;
					}

					@Override
					public boolean isAfterEI() {
						return false;
					}

					@Override
					public boolean isFlagIME() {
						return ime;
					}

					@Override
					public boolean isLockedUp() {
						return false;
					}

					@Override
					public boolean isHalted() {
						return executionState == ExecutionState.HALTED;
					}

					@Override
					public boolean isJustHalted() {
						return false;
					}

					@Override
					public boolean isSkip() {
						return false;
					}

					@Override
					public LR35902.State clone() {
						return this;
					}
				};
			}

			// Returns the same view rather than a copy, as the nested states do.
			@Override
			public GameBoy.State clone() {
				return this;
			}
		};
	}
}
