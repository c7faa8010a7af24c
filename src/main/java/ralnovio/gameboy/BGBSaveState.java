/*
 * Converts Game Boy emulator state to and from the block-based BGB save format, where each block
 * is a NUL-terminated name, a little-endian four-byte size and a payload. The public constructor
 * snapshots a live GameBoy into plain fields through setCPUstate, setLCDstate, setSoundState and
 * setCartridgeState, while parse fills the same fields from a file through the protected
 * no-argument constructor. writeToFile emits the fields as blocks in a fixed order and tracks the
 * absolute file offset as it goes. It then appends a final "BESS" block whose payload repeats the
 * core registers and points back, by file offset, at the OAM, HRAM, palette, WRAM, VRAM, SRAM and
 * SGB payloads. getState and makeCartridgeState go the other way: they wrap the fields in
 * anonymous state objects that read them live when an emulator loads them.
 */
package ralnovio.gameboy;

import components.cartridge.GBCartridge;
import components.cpu.LR35902;
import components.sound.GBSoundController;
import components.video.GBLCDController;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Date;

import platform.Emulicious;

import system.GameBoy;
import system.GameBoyColor;

/**
 * Loads and writes save states in the BGB format. Written states also carry a BESS footer.
 */
public class BGBSaveState extends GBSaveState {
	/**
	 * Name of the block that must come first. parse returns null when the first block name
	 * differs, and writeToFile emits this block with a size of zero.
	 */
	private static final String BGB_SIGNATURE = "BGB1.0";
	private static final boolean PRINT_UNSUPPORTED_BLOCKS = false;
	/**
	 * Cycle lengths indexed by the LCD mode in the low two bits of STAT, as setLCDstate uses them.
	 * The mode 1 entry, 114 * 4 = 456, doubles as the length of one whole line.
	 */
	private static final int[] LCD_MODE_CYCLES = { 51 * 4, 114 * 4, 20 * 4, 43 * 4 };
	private static final int CYCLES_PER_LINE = LCD_MODE_CYCLES[1];
	/**
	 * Version pair written as two little-endian shorts at the very start of the BESS CORE block.
	 */
	private static final short BESS_VERSION_MAJOR = 1;
	private static final short BESS_VERSION_MINOR = 1;
	/**
	 * Four-byte model identifiers for the BESS CORE block. The GBC one is chosen when gbchw is
	 * set, otherwise the SGB one when sgbMode is set, otherwise the DMG one.
	 */
	private static final String BESS_MODEL_IDENTIFIER_DMG = "GDC ";
	private static final String BESS_MODEL_IDENTIFIER_GBC = "CCE ";
	private static final String BESS_MODEL_IDENTIFIER_SGB = "S   ";

	/**
	 * Raw payload of the rommd5 block. writeToFile writes it unchanged and uses its length as the
	 * block size, so it must be non-null before writing.
	 */
	private byte[] md5;
	/**
	 * ROM that makeCartridgeState reopens to rebuild cartridge banking. Only its file name is
	 * written. parse falls back to the caller's expected ROM when the stored one is absent or does
	 * not exist.
	 */
	protected File romFile;

	/**
	 * Payload of the version block. writeToFile uses its char count as the block size.
	 */
	private String version;
	protected boolean gbcMode;
	protected boolean gbaMode;
	protected boolean gbchw;
	protected boolean sgbMode;
	protected boolean sgbBootValues;
	protected int af;
	protected int bc;
	protected int de;
	protected int hl;
	protected int pc;
	protected int sp;
	protected boolean ime;
	protected boolean ima;
	protected boolean halted;
	protected boolean stopped;
	protected boolean stopNoBlank;
	protected boolean prevIme;
	protected int lastOpCode;
	protected int clkOpc2;
	protected int clkOpc;
	protected int memTimeReg;
	protected int rjoy;
	protected int sb;
	protected int sc;
	protected int linkStatus;
	protected int div;
	protected int tima;
	protected int tma;
	protected int tac;
	protected int _if;
	protected int ie;
	protected int lcdc;
	protected int stat;
	protected int scy;
	protected int scx;
	protected int ly;
	protected int lyc;
	protected int winy;
	protected int winx;
	protected int dma;
	protected int oamDmaLeft;
	/**
	 * Timer counter in the saved unit. The constructor stores half the emulator counter, halved
	 * again in double speed, and getCounter reverses both shifts.
	 */
	protected int divider;
	protected long totalClks;
	protected int vidTime;
	protected int iLines;
	protected int vidStatus;
	protected int lcdPos;
	protected boolean lcdInt;
	protected boolean delayedLcdInt;
	protected int vidInAcc;
	protected int spriteDuration;
	protected int spriteDuration2;
	protected boolean cpuQuirk;
	protected int[] oam;
	/**
	 * Bytes taken from index 0x80 onward of the emulator's 0x100-entry high memory image. The
	 * interrupt-enable byte at 0xFF is kept apart in ie.
	 */
	protected int[] hram;
	protected int bgp;
	protected int obp0;
	protected int obp1;
	protected int key1;
	protected int vbk;
	protected int hdma1;
	protected int hdma2;
	protected int hdma3;
	protected int hdma4;
	protected int hdma5;
	protected int ir;
	protected int bcps;
	protected int ocps;
	protected int svbk;
	/**
	 * Colour palette bytes: 64 background palette bytes, then 64 object palette bytes, eight per
	 * palette with the low byte first. It stays null when no CGB palettes are known, and every
	 * reader checks for that.
	 */
	protected int[] cpal;
	protected boolean dmgBootRomPal;
	/**
	 * Work RAM bytes as unsigned values. writeToFile records the offset of their payload for the
	 * BESS CORE block.
	 */
	protected int[] wram;
	protected int[] vram;
	protected boolean oddMode;
	protected int speedSwitchLeft;
	protected boolean hadBootrom;
	protected int readEolQuirkCount;
	protected boolean speedSwitchLastWasHalt;
	protected int regFF72;
	protected int regFF73;
	protected int regFF74;
	protected int regFF75;
	/**
	 * Sound register slots. setSoundState, collectMemoryMapped and the sound view in getState
	 * share one index mapping into s_st1, s_st2 and s_ch1, so a change to any slot must be made in
	 * all three places.
	 */
	protected int[] s_st1;
	protected int[] s_st2;
	protected int[] s_ch1;
	protected int[] ch3regs;
	protected int[] ch3wave;
	protected int ch3StartTs;
	protected int ch3startSample;
	protected boolean ch3firstSample;
	protected int[] s_st3;
	protected int sgb_xfer_startbit;
	protected int sgb_xfer_busy;
	protected int sgb_xfer_offset;
	protected int[] sgb_xfer_data;
	protected int sgb_joypad_max;
	protected int sgb_joypad_current;
	protected int sgb_joypad_done;
	protected int sgb_screen_frozen;
	/**
	 * Whether this array is non-null decides whether writeToFile emits the SGB blocks and the BESS
	 * SGB block.
	 */
	protected int[] sgb_chardata;
	protected int[] sgb_pct_map;
	protected int[] sgb_pal2;
	protected int[] sgb_pal;
	protected int[] sgb_rampal;
	protected int sgb_trn_status;
	protected int sgb_trn_select;
	protected int sgb_chr_trn_select;
	protected boolean sgb_hasborder;
	protected int[] sgb_atf;
	protected int[] sgb_attr2;
	protected int[] sgb_attr;
	protected boolean sgb_mltreq_done;
	protected int sgb_packet_max;
	protected int sgb_packet_current;
	protected int[] sgb_packet_data;
	protected boolean sgb_hidden;
	protected boolean sgb_initialBorder;
	protected boolean sgb_palset;
	protected int sgb_pct_prn_time;
	protected int rombank0;
	protected boolean mbcbank0_lockedmode;
	protected int mbc3l;
	protected int[] mbc3t;
	protected int[] mbc3tl;
	protected int romb;
	protected int irombank;
	protected int srmb;
	protected int isrambank;
	protected boolean sramEnable;
	/**
	 * Starts as an empty array rather than null, so a state parsed without an SRAM block still has
	 * a length of zero.
	 */
	protected int[] sram = new int[0];
	protected boolean mbc1mode;
	protected int rtc_interval;
	protected int rtc_fraction;

	/**
	 * Used by parse, which fills the fields one block at a time. Any field whose block is missing
	 * keeps its Java default.
	 */
	protected BGBSaveState() {
	}

	/**
	 * Snapshots a running GameBoy. romFile and md5 must be non-null: writeToFile writes the md5
	 * bytes and the ROM name, and makeCartridgeState reopens the ROM.
	 */
	public BGBSaveState(GameBoy gameboy, File romFile, byte[] md5) {
		if (romFile == null) {
			throw new IllegalArgumentException("romFile must not be null");
		}
		if (md5 == null) {
			throw new IllegalArgumentException("md5 must not be null");
		}

		this.romFile = romFile;
		this.md5 = md5;
		this.version = "BGB1.5.x";

		// gbchw reflects the hardware, while gbcMode below reflects whether that hardware runs a
		// colour game.
		this.gbchw = (gameboy instanceof GameBoyColor);
		GameBoy.State state = gameboy.getState();
		setCPUstate(state.getCPUstate());
		// IF and IE come from the high memory image at 0x0F and 0xFF. The rest of that image is
		// split between the named register fields and hram.
		this._if = state.getHRam()[0x0F];
		this.ie = state.getHRam()[0xFF];
		this.wram = new int[state.getWRam().length];
		System.arraycopy(state.getWRam(), 0, this.wram, 0, this.wram.length);
		this.rjoy = state.getHRam()[0x00];
		// The saved divider is half the emulator counter. For example, 0x1000 becomes 0x800, and
		// getCounter shifts it back.
		this.divider = state.getCounter() >> 1;
		this.div = state.getHRam()[0x04];
		this.hram = new int[0x7F];
		// Copies 0x7F entries starting at index 0x80, which stops just before IE at 0xFF.
		System.arraycopy(state.getHRam(), 0x80, this.hram, 0, this.hram.length);
		setLCDstate(state.getLCDstate());
		this.ch3regs = new int[state.getSoundState().getWavePatternRAM().length];
		System.arraycopy(state.getHRam(), 0x30, this.ch3regs, 0, this.ch3regs.length);
		setSoundState(state.getSoundState());
		setCartridgeState(state.getCartridgeState());
		if (gameboy instanceof GameBoyColor) {
			this.gbcMode = !state.isDmgMode();
			if (this.gbcMode) {
				// Only bit 7 of KEY1 is kept. isDoubleSpeed and getCounter read nothing else from
				// key1.
				this.svbk = state.getRegSVBK();
				this.key1 = state.isDoubleSpeed() ? 0x80 : 0;
				// In double speed the divider is halved once more, so 0x1000 becomes 0x800 and
				// then 0x400. This matches the shift by 2 that getCounter applies when KEY1 bit 7
				// is set.
				if (state.isDoubleSpeed()) {
					this.divider >>= 1;
				}
			}
			else {
				// Pad WRAM and VRAM to 8 KiB
				this.wram = Arrays.copyOf(this.wram, 0x2000);
				this.vram = Arrays.copyOf(this.vram, 0x2000);

				// Set only on colour hardware running in DMG mode. Every other case keeps the
				// default of false.
				this.dmgBootRomPal = true;
			}
		}
		// totalClks is seeded from the divider after any double-speed halving.
		this.totalClks = this.divider;
		this.stopped = state.isStopped();
	}

	/**
	 * Copies the six register pairs and the IME and halt flags. The other CPU fields, such as
	 * previme or cpuquirk, keep their defaults.
	 */
	private void setCPUstate(LR35902.State state) {
		this.pc = state.getRegPC();
		this.af = state.getRegAF();
		this.bc = state.getRegBC();
		this.de = state.getRegDE();
		this.hl = state.getRegHL();
		this.sp = state.getRegSP();
		this.ime = state.isFlagIME();
		this.halted = state.isHalted();
	}

	/**
	 * Copies VRAM, OAM and the LCD registers. It also converts the emulator's LCD timer into the
	 * halved vidTime and lcdPos values that the BGB blocks hold.
	 */
	private void setLCDstate(GBLCDController.State state) {
		this.vram = new int[state.getVram().length];
		System.arraycopy(state.getVram(), 0, this.vram, 0, this.vram.length);
		this.winy = state.getRegWY();
		this.winx = state.getRegWX();
		this.stat = state.getRegSTAT();
		this.scy = state.getRegSCY();
		this.scx = state.getRegSCX();
		this.obp1 = state.getRegOBP1();
		this.obp0 = state.getRegOBP0();
		this.lyc = state.getRegLYC();
		this.ly = state.getRegLY();
		this.lcdc = state.getRegLCDC();
		this.dma = state.getRegDMA();
		this.bgp = state.getRegBGP();
		this.lcdInt = true;
		// vidTime stores half the LCD timer and getTimer doubles it back, so an odd timer value
		// loses its low bit on the round trip.
		this.vidTime = state.getTimer() / 2;
		// lcdPos is the position within the frame in halved cycles: the whole lines elapsed plus
		// the part of the current mode already spent. For example, LY 10 in mode 2 (80 cycles)
		// with a timer of 30 gives (10 * 456 + 50) / 2 = 2305.
		this.lcdPos = (this.ly * CYCLES_PER_LINE + (LCD_MODE_CYCLES[this.stat & 3] - state.getTimer())) / 2;
		// The CGB register getters may throw UnsupportedOperationException. A throw skips the rest
		// of this group, leaving the later fields at their previous values and cpal null if it
		// happens before cpal is allocated.
		try {
			this.vbk = state.getRegVBK();
			this.hdma5 = state.getRegHDMA5();
			this.hdma4 = state.getRegHDMA4();
			this.hdma3 = state.getRegHDMA3();
			this.hdma2 = state.getRegHDMA2();
			this.hdma1 = state.getRegHDMA1();
			this.ocps = state.getRegOBPI();
			this.bcps = state.getRegBGPI();
			this.cpal = new int[128];
			// Each 64-bit palette value is spread over eight bytes, low byte first. A value ending
			// in 0x0201 gives cpal[i] = 0x01 and cpal[i + 1] = 0x02, and getBGP reassembles the
			// bytes in the same order.
			for (int i=0; i<64; i+=8) {
				long myBgp = state.getBGP(i/8);
				for (int j=0; j<8; j++) {
					cpal[i+j] = (int) (myBgp&0xff);
					myBgp >>= 8;
				}
			}
			// Object palettes fill the second half, cpal[64..127], which getOBP reaches by adding
			// 8 to the palette index.
			for (int i=0; i<64; i+=8) {
				long myObp = state.getOBP(i/8);
				for (int j=0; j<8; j++) {
					cpal[64+i+j] = (int) (myObp&0xff);
					myObp >>= 8;
				}
			}
		} catch (UnsupportedOperationException ignored) {}

		// OAM is copied outside the try, so it is kept even when the CGB getters throw.
		this.oam = new int[state.getOam().length];
		System.arraycopy(state.getOam(), 0, this.oam, 0, this.oam.length);
	}

	/**
	 * Spreads the NR10 to NR52 registers and the wave RAM over the BGB sound arrays, which are
	 * sized to 29, 88 and 3 entries here. Slots not assigned stay 0.
	 */
	private void setSoundState(GBSoundController.State state) {
		// The wave pattern RAM ends up in both ch3regs and ch3wave with identical contents.
		this.ch3regs = new int[state.getWavePatternRAM().length];
		System.arraycopy(state.getWavePatternRAM(), 0, this.ch3regs, 0, state.getWavePatternRAM().length);
		this.ch3wave = new int[this.ch3regs.length];
		System.arraycopy(this.ch3regs, 0, this.ch3wave, 0, this.ch3regs.length);
		this.s_st1 = new int[29];
		this.s_ch1 = new int[88];
		this.s_st2 = new int[3];

		this.s_st1[22] = state.getRegNR50();
		this.s_st1[23] = state.getRegNR51();
		this.s_st1[24] = state.getRegNR52();
		// Only bit 6 of NR44 is stored, shifted down to bit 0. getRegNR44 and collectMemoryMapped
		// shift it back, so the other bits of NR44 read as zero after a round trip.
		this.s_ch1[83] = (state.getRegNR44() >> 6) & 0x01;
		this.s_st1[21] = state.getRegNR43();
		this.s_ch1[85] = state.getRegNR42();
		this.s_ch1[84] = state.getRegNR41();
		this.s_ch1[57] = state.getRegNR34();
		this.s_ch1[56] = state.getRegNR33();
		this.s_ch1[75] = state.getRegNR32();
		this.s_ch1[74] = state.getRegNR31();
		// Likewise, only bit 7 of NR30 survives, stored as 0 or 1.
		this.s_st1[26] = (state.getRegNR30() >> 7) & 0x01;
		this.s_ch1[35] = state.getRegNR24();
		this.s_ch1[34] = state.getRegNR23();
		this.s_ch1[41] = state.getRegNR22();
		this.s_ch1[40] = state.getRegNR21();
		this.s_ch1[13] = state.getRegNR14();
		this.s_ch1[12] = state.getRegNR13();
		this.s_ch1[19] = state.getRegNR12();
		this.s_ch1[18] = state.getRegNR11();
		this.s_st1[20] = state.getRegNR10();

		// NR52 is stored three ways: whole in s_st1[24], its low nibble in s_st2[2], and bits 0, 1
		// and 3 as single-bit slots in s_ch1.
		this.s_st2[2] = state.getRegNR52() & 0x0F;
		this.s_ch1[16] = (state.getRegNR52() & 1);
		this.s_ch1[38] = (state.getRegNR52() >> 1) & 1;
		this.s_ch1[82] = (state.getRegNR52() >> 3) & 1;
	}

	/**
	 * Accepts only a GBCartridge.RegularState; any other state type makes the cast throw
	 * ClassCastException. The RAM is copied into a new array, so later emulator writes do not
	 * reach this snapshot.
	 */
	private void setCartridgeState(GBCartridge.State cartridgeState) {
		GBCartridge.RegularState cardState = (GBCartridge.RegularState) cartridgeState;
		this.romb = cardState.getROMBankNumber();
		this.srmb = cardState.getRAMBankNumber();
		this.sramEnable = cardState.isRamEnabled();
		this.mbc1mode = cardState.isModeRam();
		this.sram = new int[cartridgeState.getRAM().length];
		System.arraycopy(cartridgeState.getRAM(), 0, this.sram, 0, this.sram.length);
	}

	/**
	 * Widens each byte to an unsigned value from 0 to 255, so a byte of 0xFF reads as 255 rather
	 * than -1.
	 */
	private static int[] readArray(byte[] block) {
		int[] result = new int[block.length];

		for (int i=0; i<result.length; i++) {
			result[i] = block[i] & 0xFF;
		}

		return result;
	}

	/**
	 * Little-endian, with block[0] as the lowest byte. The block needs at least eight bytes, or
	 * indexing throws ArrayIndexOutOfBoundsException.
	 */
	private static long readLong(byte[] block) {
		return (block[7] & 0xFFL) << 56
				| (block[6] & 0xFFL) << 48
				| (block[5] & 0xFFL) << 40
				| (block[4] & 0xFFL) << 32
				| (block[3] & 0xFFL) << 24
				| (block[2] & 0xFFL) << 16
				| (block[1] & 0xFFL) << 8
				| (block[0] & 0xFFL);
	}

	/**
	 * Same little-endian order over four bytes. For example, the bytes 0x10 0x00 0x00 0x00 give
	 * 16.
	 */
	private static int readInt(byte[] block) {
		return (block[3] & 0xFF) << 24
				| (block[2] & 0xFF) << 16
				| (block[1] & 0xFF) << 8
				| (block[0] & 0xFF);
	}

	/**
	 * Two bytes, low byte first. The result lies between 0 and 0xFFFF and is never negative.
	 */
	private static int readShort(byte[] block) {
		return (block[1] & 0xFF) << 8
				| (block[0] & 0xFF);
	}

	/**
	 * Reads blocks until readString reports the end, dispatching each one by name into a fresh
	 * state. Names it does not know are read and dropped, and a repeated name overwrites the
	 * earlier value. Returns null when the file is empty or does not start with the signature
	 * block.
	 */
	public static BGBSaveState parse(File file, File expectedRomFile) throws IOException {
		InputStream stream = new BufferedInputStream(new FileInputStream(file));
		BGBSaveState result = new BGBSaveState();
		boolean first = true;
		String blockName;
		// Holds the four size bytes that follow each name, decoded with readInt.
		byte[] longBuffer = new byte[4];
		while ((blockName = readString(stream)) != null) {
			if (first && !BGB_SIGNATURE.equals(blockName)) {
				stream.close();
				return null;
			}
			first = false;
			stream.read(longBuffer);
			int currentSize = readInt(longBuffer);
			// The payload is capped at what the stream reports as available, so a stated size
			// larger than the rest of the file yields a shorter block. The whole payload is
			// consumed before dispatch, which is what lets unknown blocks be skipped without
			// losing position.
			byte[] currentBlock = new byte[Math.min(stream.available(), currentSize)];
			stream.read(currentBlock);
			if ("rommd5".equals(blockName)) {
				result.md5 = currentBlock;
			}
			else if ("romfile".equals(blockName)) {
				result.romFile = new File(new String(currentBlock));
			}
			else if ("version".equals(blockName)) {
				result.version = new String(currentBlock);
			}
			else if ("gbcmode".equals(blockName)) {
				// Flag blocks count as true for any nonzero first byte. They need a payload of at
				// least one byte, or currentBlock[0] throws.
				result.gbcMode = currentBlock[0] != 0;
			}
			else if ("gbamode".equals(blockName)) {
				result.gbaMode = currentBlock[0] != 0;
			}
			else if ("gbchw".equals(blockName)) {
				result.gbchw = currentBlock[0] != 0;
			}
			else if ("sgbmode".equals(blockName)) {
				result.sgbMode = currentBlock[0] != 0;
			}
			else if ("sgbbootvalues".equals(blockName)) {
				result.sgbBootValues = currentBlock[0] != 0;
			}
			else if ("AF".equals(blockName)) {
				// Register pairs are two little-endian bytes each, matching writeShortBlock.
				result.af = readShort(currentBlock);
			}
			else if ("BC".equals(blockName)) {
				result.bc = readShort(currentBlock);
			}
			else if ("DE".equals(blockName)) {
				result.de = readShort(currentBlock);
			}
			else if ("HL".equals(blockName)) {
				result.hl = readShort(currentBlock);
			}
			else if ("PC".equals(blockName)) {
				result.pc = readShort(currentBlock);
			}
			else if ("SP".equals(blockName)) {
				result.sp = readShort(currentBlock);
			}
			else if ("IME".equals(blockName)) {
				result.ime = currentBlock[0] != 0;
			}
			else if ("IMA".equals(blockName)) {
				result.ima = currentBlock[0] != 0;
			}
			else if ("HALT".equals(blockName)) {
				result.halted = currentBlock[0] != 0;
			}
			else if ("STOP".equals(blockName)) {
				result.stopped = currentBlock[0] != 0;
			}
			else if ("stopnoblank".equals(blockName)) {
				result.stopNoBlank = currentBlock[0] != 0;
			}
			else if ("previme".equals(blockName)) {
				result.prevIme = currentBlock[0] != 0;
			}
			else if ("lastopc".equals(blockName)) {
				// Single-byte values are read as unsigned 0 to 255, ignoring any bytes after the
				// first.
				result.lastOpCode = currentBlock[0] & 0xFF;
			}
			else if ("clkopc2".equals(blockName)) {
				result.clkOpc2 = currentBlock[0] & 0xFF;
			}
			else if ("clkopc".equals(blockName)) {
				result.clkOpc = currentBlock[0] & 0xFF;
			}
			else if ("memtimereg".equals(blockName)) {
				result.memTimeReg = currentBlock[0] & 0xFF;
			}
			else if ("RJOY".equals(blockName)) {
				result.rjoy = currentBlock[0] & 0xFF;
			}
			else if ("SB".equals(blockName)) {
				result.sb = currentBlock[0] & 0xFF;
			}
			else if ("SC".equals(blockName)) {
				result.sc = currentBlock[0] & 0xFF;
			}
			else if ("linkstatus".equals(blockName)) {
				result.linkStatus = currentBlock[0] & 0xFF;
			}
			else if ("DIV".equals(blockName)) {
				result.div = currentBlock[0] & 0xFF;
			}
			else if ("TIMA".equals(blockName)) {
				result.tima = currentBlock[0] & 0xFF;
			}
			else if ("TMA".equals(blockName)) {
				result.tma = currentBlock[0] & 0xFF;
			}
			else if ("TAC".equals(blockName)) {
				result.tac = currentBlock[0] & 0xFF;
			}
			else if ("IF".equals(blockName)) {
				result._if = currentBlock[0] & 0xFF;
			}
			else if ("IE".equals(blockName)) {
				result.ie = currentBlock[0] & 0xFF;
			}
			else if ("LCDC".equals(blockName)) {
				result.lcdc = currentBlock[0] & 0xFF;
			}
			else if ("STAT".equals(blockName)) {
				result.stat = currentBlock[0] & 0xFF;
			}
			else if ("SCY".equals(blockName)) {
				result.scy = currentBlock[0] & 0xFF;
			}
			else if ("SCX".equals(blockName)) {
				result.scx = currentBlock[0] & 0xFF;
			}
			else if ("LY".equals(blockName)) {
				result.ly = currentBlock[0] & 0xFF;
			}
			else if ("LYC".equals(blockName)) {
				result.lyc = currentBlock[0] & 0xFF;
			}
			else if ("WINY".equals(blockName)) {
				result.winy = currentBlock[0] & 0xFF;
			}
			else if ("WINX".equals(blockName)) {
				result.winx = currentBlock[0] & 0xFF;
			}
			else if ("DMA".equals(blockName)) {
				result.dma = currentBlock[0] & 0xFF;
			}
			else if ("oamdmaleft".equals(blockName)) {
				// Counters such as this one are four-byte little-endian values, matching
				// writeIntBlock.
				result.oamDmaLeft = readInt(currentBlock);
			}
			else if ("divider".equals(blockName)) {
				result.divider = readInt(currentBlock);
			}
			else if ("totalclks".equals(blockName)) {
				// totalclks is the only eight-byte value in the format.
				result.totalClks = readLong(currentBlock);
			}
			else if ("vidtime".equals(blockName)) {
				result.vidTime = readInt(currentBlock);
			}
			else if ("ilines".equals(blockName)) {
				result.iLines = readInt(currentBlock);
			}
			else if ("vidstatus".equals(blockName)) {
				result.vidStatus = readInt(currentBlock);
			}
			else if ("lcdpos".equals(blockName)) {
				result.lcdPos = readInt(currentBlock);
			}
			else if ("lcdint".equals(blockName)) {
				result.lcdInt = currentBlock[0] != 0;
			}
			else if ("delayedlcdint".equals(blockName)) {
				result.delayedLcdInt = currentBlock[0] != 0;
			}
			else if ("vidinacc".equals(blockName)) {
				result.vidInAcc = currentBlock[0] & 0xFF;
			}
			else if ("spriteduration".equals(blockName)) {
				result.spriteDuration = currentBlock[0] & 0xFF;
			}
			else if ("spriteduration2".equals(blockName)) {
				result.spriteDuration2 = currentBlock[0] & 0xFF;
			}
			else if ("cpuquirk".equals(blockName)) {
				result.cpuQuirk = currentBlock[0] != 0;
			}
			else if ("OAM".equals(blockName)) {
				result.oam = readArray(currentBlock);
			}
			else if ("HRAM".equals(blockName)) {
				result.hram = readArray(currentBlock);
			}
			else if ("BGP".equals(blockName)) {
				result.bgp = currentBlock[0] & 0xFF;
			}
			else if ("OBP".equals(blockName)) {
				// The OBP block carries both object palettes: the first byte is OBP0 and the
				// second OBP1, matching the short that writeToFile packs.
				result.obp0 = currentBlock[0] & 0xFF;
				result.obp1 = currentBlock[1] & 0xFF;
			}
			else if ("dmgbootrompal".equals(blockName)) {
				result.dmgBootRomPal = currentBlock[0] != 0;
			}
			else if ("KEY1".equals(blockName)) {
				result.key1 = currentBlock[0] & 0xFF;
			}
			else if ("VBK".equals(blockName)) {
				result.vbk = currentBlock[0] & 0xFF;
			}
			else if ("HDMA1".equals(blockName)) {
				result.hdma1 = currentBlock[0] & 0xFF;
			}
			else if ("HDMA2".equals(blockName)) {
				result.hdma2 = currentBlock[0] & 0xFF;
			}
			else if ("HDMA3".equals(blockName)) {
				result.hdma3 = currentBlock[0] & 0xFF;
			}
			else if ("HDMA4".equals(blockName)) {
				result.hdma4 = currentBlock[0] & 0xFF;
			}
			else if ("HDMA5".equals(blockName)) {
				result.hdma5 = currentBlock[0] & 0xFF;
			}
			else if ("IR".equals(blockName)) {
				result.ir = currentBlock[0] & 0xFF;
			}
			else if ("BCPS".equals(blockName)) {
				result.bcps = currentBlock[0] & 0xFF;
			}
			else if ("OCPS".equals(blockName)) {
				result.ocps = currentBlock[0] & 0xFF;
			}
			else if ("SVBK".equals(blockName)) {
				result.svbk = currentBlock[0] & 0xFF;
			}
			else if ("CPAL".equals(blockName)) {
				// Array blocks take the payload length as it is, so the array sizes follow the
				// file rather than any fixed hardware size.
				result.cpal = readArray(currentBlock);
			}
			else if ("WRAM".equals(blockName)) {
				result.wram = readArray(currentBlock);
			}
			else if ("VRAM".equals(blockName)) {
				result.vram = readArray(currentBlock);
			}
			else if ("oddmode".equals(blockName)) {
				result.oddMode = currentBlock[0] != 0;
			}
			else if ("speedswitchleft".equals(blockName)) {
				result.speedSwitchLeft = readInt(currentBlock);
			}
			else if ("readeolquirkcount".equals(blockName)) {
				result.readEolQuirkCount = currentBlock[0] & 0xFF;
			}
			else if ("speedswitchlastwashalt".equals(blockName)) {
				result.speedSwitchLastWasHalt = currentBlock[0] != 0;
			}
			else if ("hadbootrom".equals(blockName)) {
				result.hadBootrom = currentBlock[0] != 0;
			}
			else if ("regff72".equals(blockName)) {
				result.regFF72 = currentBlock[0] & 0xFF;
			}
			else if ("regff73".equals(blockName)) {
				result.regFF73 = currentBlock[0] & 0xFF;
			}
			else if ("regff74".equals(blockName)) {
				result.regFF74 = currentBlock[0] & 0xFF;
			}
			else if ("regff75".equals(blockName)) {
				result.regFF75 = currentBlock[0] & 0xFF;
			}
			else if ("s_st1".equals(blockName)) {
				result.s_st1 = readArray(currentBlock);
			}
			else if ("s_st2".equals(blockName)) {
				result.s_st2 = readArray(currentBlock);
			}
			else if ("s_ch1".equals(blockName)) {
				result.s_ch1 = readArray(currentBlock);
			}
			else if ("ch3regs".equals(blockName)) {
				result.ch3regs = readArray(currentBlock);
			}
			else if ("ch3wave".equals(blockName)) {
				result.ch3wave = readArray(currentBlock);
			}
			else if ("ch3startts".equals(blockName)) {
				result.ch3StartTs = readInt(currentBlock);
			}
			else if ("ch3startsample".equals(blockName)) {
				result.ch3startSample = readInt(currentBlock);
			}
			else if ("ch3firstsample".equals(blockName)) {
				result.ch3firstSample = currentBlock[0] != 0;
			}
			else if ("s_st3".equals(blockName)) {
				result.s_st3 = readArray(currentBlock);
			}
			else if ("sgb_xfer_startbit".equals(blockName)) {
				result.sgb_xfer_startbit = currentBlock[0] & 0xFF;
			}
			else if ("sgb_xfer_busy".equals(blockName)) {
				result.sgb_xfer_busy = currentBlock[0] & 0xFF;
			}
			else if ("sgb_xfer_offset".equals(blockName)) {
				result.sgb_xfer_offset = readInt(currentBlock);
			}
			else if ("sgb_xfer_data".equals(blockName)) {
				result.sgb_xfer_data = readArray(currentBlock);
			}
			else if ("sgb_joypad_max".equals(blockName)) {
				result.sgb_joypad_max = readInt(currentBlock);
			}
			else if ("sgb_joypad_current".equals(blockName)) {
				result.sgb_joypad_current = readInt(currentBlock);
			}
			else if ("sgb_joypad_done".equals(blockName)) {
				result.sgb_joypad_done = readInt(currentBlock);
			}
			else if ("sgb_screen_frozen".equals(blockName)) {
				result.sgb_screen_frozen = readInt(currentBlock);
			}
			else if ("sgb_chardata".equals(blockName)) {
				// The SGB blocks mirror writeToFile, which emits them only when sgb_chardata is
				// set.
				result.sgb_chardata = readArray(currentBlock);
			}
			else if ("sgb_pct_map".equals(blockName)) {
				result.sgb_pct_map = readArray(currentBlock);
			}
			else if ("sgb_pal2".equals(blockName)) {
				result.sgb_pal2 = readArray(currentBlock);
			}
			else if ("sgb_pal".equals(blockName)) {
				result.sgb_pal = readArray(currentBlock);
			}
			else if ("sgb_rampal".equals(blockName)) {
				result.sgb_rampal = readArray(currentBlock);
			}
			else if ("sgb_trn_status".equals(blockName)) {
				result.sgb_trn_status = readInt(currentBlock);
			}
			else if ("sgb_trn_select".equals(blockName)) {
				result.sgb_trn_select = readInt(currentBlock);
			}
			else if ("sgb_chr_trn_select".equals(blockName)) {
				result.sgb_chr_trn_select = readInt(currentBlock);
			}
			else if ("sgb_hasborder".equals(blockName)) {
				result.sgb_hasborder = currentBlock[0] != 0;
			}
			else if ("sgb_atf".equals(blockName)) {
				result.sgb_atf = readArray(currentBlock);
			}
			else if ("sgb_attr2".equals(blockName)) {
				result.sgb_attr2 = readArray(currentBlock);
			}
			else if ("sgb_attr".equals(blockName)) {
				result.sgb_attr = readArray(currentBlock);
			}
			else if ("sgb_mltreq_done".equals(blockName)) {
				result.sgb_mltreq_done = currentBlock[0] != 0;
			}
			else if ("sgb_packet_max".equals(blockName)) {
				result.sgb_packet_max = readInt(currentBlock);
			}
			else if ("sgb_packet_current".equals(blockName)) {
				result.sgb_packet_current = readInt(currentBlock);
			}
			else if ("sgb_packet_data".equals(blockName)) {
				result.sgb_packet_data = readArray(currentBlock);
			}
			else if ("sgb_hidden".equals(blockName)) {
				result.sgb_hidden = currentBlock[0] != 0;
			}
			else if ("sgb_initialborder".equals(blockName)) {
				result.sgb_initialBorder = currentBlock[0] != 0;
			}
			else if ("sgb_palset".equals(blockName)) {
				result.sgb_palset = currentBlock[0] != 0;
			}
			else if ("sgb_pct_prn_time".equals(blockName)) {
				result.sgb_pct_prn_time = readInt(currentBlock);
			}
			else if ("rombank0".equals(blockName)) {
				result.rombank0 = readInt(currentBlock);
			}
			else if ("mbcbank0_lockedmode".equals(blockName)) {
				result.mbcbank0_lockedmode = currentBlock[0] != 0;
			}
			else if ("mbc3l".equals(blockName)) {
				result.mbc3l = currentBlock[0] & 0xFF;
			}
			else if ("mbc3t".equals(blockName)) {
				result.mbc3t = readArray(currentBlock);
			}
			else if ("mbc3tl".equals(blockName)) {
				result.mbc3tl = readArray(currentBlock);
			}
			else if ("ROMB".equals(blockName)) {
				result.romb = readInt(currentBlock);
			}
			else if ("irombank".equals(blockName)) {
				result.irombank = readInt(currentBlock);
			}
			else if ("SRMB".equals(blockName)) {
				result.srmb = readInt(currentBlock);
			}
			else if ("isrambank".equals(blockName)) {
				result.isrambank = readInt(currentBlock);
			}
			else if ("sramenable".equals(blockName)) {
				result.sramEnable = currentBlock[0] != 0;
			}
			else if ("SRAM".equals(blockName)) {
				// SRAM replaces the empty default array, with its length taken from the block.
				result.sram = readArray(currentBlock);
			}
			else if ("mbc1mode".equals(blockName)) {
				result.mbc1mode = currentBlock[0] != 0;
			}
			else if ("rtc_interval".equals(blockName)) {
				result.rtc_interval = readInt(currentBlock);
			}
			else if ("rtc_fraction".equals(blockName)) {
				result.rtc_fraction = readInt(currentBlock);
			}
		}

		// Closed before the empty-file check, so a null result here does not leave the file open.
		stream.close();
		// No block at all (an empty file, or no name end within 256 bytes) means no signature either.
		if (first) {
			return null;
		}
		// A ROM path from the file is kept only if it names an existing file. Otherwise the
		// caller's expected ROM is used, which may itself be null.
		if (result.romFile == null || !result.romFile.exists()) {
			result.romFile = expectedRomFile;
		}
		return result;
	}

	/**
	 * Reads bytes up to a NUL and decodes them with the platform charset. Returns null on end of
	 * stream before any byte, and throws IllegalArgumentException when the stream ends in the
	 * middle of a name.
	 */
	private static String readString(InputStream inputStream) throws IOException {
		byte[] buffer = new byte[256];
		int pos = 0;
		int current;
		while (pos < buffer.length) {
			current = inputStream.read();
			if (current >= 0) {
				if (current == 0) {
					return new String(buffer, 0, pos);
				}
				else {
					buffer[pos++] = (byte) current;
				}
			}
			else if (pos != 0) {
				throw new IllegalArgumentException("Unexpected EOF");
			}
			else {
				return null;
			}
		}
		// A name that reaches 256 bytes without a terminator also ends parsing, just as a clean
		// end of file does.
		return null;
	}

	@Override
	public void writeToFile(File file) throws IOException {
		OutputStream stream = new BufferedOutputStream(new FileOutputStream(file));
		int currentPos = 0;
		// 0x300 bytes must hold the whole BESS data assembled after the last BGB block, including
		// the 128-byte I/O image and the MBC and SGB blocks. Exceeding it makes ByteBuffer throw
		// BufferOverflowException.
		final int bufferSize = 0x300;
		ByteBuffer byteBuffer = ByteBuffer.allocate(bufferSize).order(ByteOrder.LITTLE_ENDIAN);
		// The signature goes first with size zero and shares one flush with the rommd5 header. Its
		// bytes are counted in currentPos through that shared flush.
		putBlockHeader(BGB_SIGNATURE, 0, byteBuffer);
		putBlockHeader("rommd5", md5.length, byteBuffer);
		currentPos += writeByteBuffer(stream, byteBuffer);
		stream.write(md5);
		currentPos += md5.length;
		// Only the file name is stored, not its directory. parse falls back to the expected ROM
		// when this name does not resolve to an existing file.
		byte[] romFileName = this.romFile.getName().getBytes();
		putBlockHeader("romfile", romFileName.length, byteBuffer);
		currentPos += writeByteBuffer(stream, byteBuffer);
		stream.write(romFileName);
		currentPos += romFileName.length;
		// The size is the char count while the payload is the encoded bytes. The two agree only
		// while the version string is plain ASCII.
		putBlockHeader("version", this.version.length(), byteBuffer);
		currentPos += writeByteBuffer(stream, byteBuffer);
		stream.write(this.version.getBytes());
		currentPos += this.version.length();
		currentPos += writeBooleanBlock("gbcmode", this.gbcMode, byteBuffer, stream);
		currentPos += writeBooleanBlock("gbamode", this.gbaMode, byteBuffer, stream);
		currentPos += writeBooleanBlock("gbchw", this.gbchw, byteBuffer, stream);
		currentPos += writeBooleanBlock("sgbmode", this.sgbMode, byteBuffer, stream);
		currentPos += writeBooleanBlock("sgbbootvalues", this.sgbBootValues, byteBuffer, stream);
		currentPos += writeShortBlock("AF", this.af, byteBuffer, stream);
		currentPos += writeShortBlock("BC", this.bc, byteBuffer, stream);
		currentPos += writeShortBlock("DE", this.de, byteBuffer, stream);
		currentPos += writeShortBlock("HL", this.hl, byteBuffer, stream);
		currentPos += writeShortBlock("PC", this.pc, byteBuffer, stream);
		currentPos += writeShortBlock("SP", this.sp, byteBuffer, stream);
		currentPos += writeBooleanBlock("IME", this.ime, byteBuffer, stream);
		currentPos += writeBooleanBlock("IMA", this.ima, byteBuffer, stream);
		currentPos += writeBooleanBlock("HALT", this.halted, byteBuffer, stream);
		currentPos += writeBooleanBlock("STOP", this.stopped, byteBuffer, stream);
		currentPos += writeBooleanBlock("stopnoblank", this.stopNoBlank, byteBuffer, stream);
		currentPos += writeBooleanBlock("previme", this.prevIme, byteBuffer, stream);
		currentPos += writeByteBlock("lastopc", this.lastOpCode, byteBuffer, stream);
		currentPos += writeByteBlock("clkopc2", this.clkOpc2, byteBuffer, stream);
		currentPos += writeByteBlock("clkopc", this.clkOpc, byteBuffer, stream);
		currentPos += writeByteBlock("memtimereg", this.memTimeReg, byteBuffer, stream);
		currentPos += writeByteBlock("RJOY", this.rjoy, byteBuffer, stream);
		currentPos += writeByteBlock("SB", this.sb, byteBuffer, stream);
		currentPos += writeByteBlock("SC", this.sc, byteBuffer, stream);
		currentPos += writeByteBlock("linkstatus", this.linkStatus, byteBuffer, stream);
		currentPos += writeByteBlock("DIV", this.div, byteBuffer, stream);
		currentPos += writeByteBlock("TIMA", this.tima, byteBuffer, stream);
		currentPos += writeByteBlock("TMA", this.tma, byteBuffer, stream);
		currentPos += writeByteBlock("TAC", this.tac, byteBuffer, stream);
		currentPos += writeByteBlock("IF", this._if, byteBuffer, stream);
		currentPos += writeByteBlock("IE", this.ie, byteBuffer, stream);
		currentPos += writeByteBlock("LCDC", this.lcdc, byteBuffer, stream);
		currentPos += writeByteBlock("STAT", this.stat, byteBuffer, stream);
		currentPos += writeByteBlock("SCY", this.scy, byteBuffer, stream);
		currentPos += writeByteBlock("SCX", this.scx, byteBuffer, stream);
		currentPos += writeByteBlock("LY", this.ly, byteBuffer, stream);
		currentPos += writeByteBlock("LYC", this.lyc, byteBuffer, stream);
		currentPos += writeByteBlock("WINY", this.winy, byteBuffer, stream);
		currentPos += writeByteBlock("WINX", this.winx, byteBuffer, stream);
		currentPos += writeByteBlock("DMA", this.dma, byteBuffer, stream);
		currentPos += writeIntBlock("oamdmaleft", this.oamDmaLeft, byteBuffer, stream);
		currentPos += writeIntBlock("divider", this.divider, byteBuffer, stream);
		currentPos += writeLongBlock("totalclks", this.totalClks, byteBuffer, stream);
		currentPos += writeIntBlock("vidtime", this.vidTime, byteBuffer, stream);
		currentPos += writeIntBlock("ilines", this.iLines, byteBuffer, stream);
		currentPos += writeIntBlock("vidstatus", this.vidStatus, byteBuffer, stream);
		currentPos += writeIntBlock("lcdpos", this.lcdPos, byteBuffer, stream);
		currentPos += writeBooleanBlock("lcdint", this.lcdInt, byteBuffer, stream);
		currentPos += writeBooleanBlock("delayedlcdint", this.delayedLcdInt, byteBuffer, stream);
		currentPos += writeByteBlock("vidinacc", this.vidInAcc, byteBuffer, stream);
		currentPos += writeByteBlock("spriteduration", this.spriteDuration, byteBuffer, stream);
		currentPos += writeByteBlock("spriteduration2", this.spriteDuration2, byteBuffer, stream);
		currentPos += writeBooleanBlock("cpuquirk", this.cpuQuirk, byteBuffer, stream);
		// A payload offset is the block's start plus the name, its NUL and four size bytes. For
		// OAM that is 3 + 1 + 4 = 8 bytes past currentPos. The offset must be taken before the
		// write advances currentPos.
		int oamIndex = currentPos + "OAM\0".length() + 4;
		currentPos += writeBlock("OAM", this.oam, byteBuffer, stream);
		int hramIndex = currentPos + "HRAM\0".length() + 4;
		currentPos += writeBlock("HRAM", this.hram, byteBuffer, stream);
		currentPos += writeByteBlock("BGP", this.bgp, byteBuffer, stream);
		// Packs OBP1 into the high byte and OBP0 into the low byte, which parse splits back
		// apart.
		currentPos += writeShortBlock("OBP", (this.obp1 << 8) | this.obp0, byteBuffer, stream);
		currentPos += writeBooleanBlock("dmgbootrompal", this.dmgBootRomPal, byteBuffer, stream);
		currentPos += writeByteBlock("KEY1", this.key1, byteBuffer, stream);
		currentPos += writeByteBlock("VBK", this.vbk, byteBuffer, stream);
		currentPos += writeByteBlock("HDMA1", this.hdma1, byteBuffer, stream);
		currentPos += writeByteBlock("HDMA2", this.hdma2, byteBuffer, stream);
		currentPos += writeByteBlock("HDMA3", this.hdma3, byteBuffer, stream);
		currentPos += writeByteBlock("HDMA4", this.hdma4, byteBuffer, stream);
		currentPos += writeByteBlock("HDMA5", this.hdma5, byteBuffer, stream);
		currentPos += writeByteBlock("IR", this.ir, byteBuffer, stream);
		currentPos += writeByteBlock("BCPS", this.bcps, byteBuffer, stream);
		currentPos += writeByteBlock("OCPS", this.ocps, byteBuffer, stream);
		currentPos += writeByteBlock("SVBK", this.svbk, byteBuffer, stream);
		// Without colour palettes the low offset is 0, and the sizes written later for both halves
		// are 0.
		int palIndexLo = this.cpal != null ? currentPos + "CPAL\0".length() + 4 : 0;
		// The high offset lies 64 bytes past the low one, at the start of the object palette half
		// of CPAL.
		int palIndexHi = palIndexLo >= 0 ? palIndexLo + 64 : 0;
		currentPos += writeBlock("CPAL", this.cpal, byteBuffer, stream);
		int wramIndex = currentPos + "WRAM\0".length() + 4;
		currentPos += writeBlock("WRAM", this.wram, byteBuffer, stream);
		int vramIndex = currentPos + "VRAM\0".length() + 4;
		currentPos += writeBlock("VRAM", this.vram, byteBuffer, stream);
		currentPos += writeBooleanBlock("oddmode", this.oddMode, byteBuffer, stream);
		currentPos += writeIntBlock("speedswitchleft", this.speedSwitchLeft, byteBuffer, stream);
		currentPos += writeByteBlock("readeolquirkcount", this.readEolQuirkCount, byteBuffer, stream);
		currentPos += writeBooleanBlock("speedswitchlastwashalt", this.speedSwitchLastWasHalt, byteBuffer, stream);
		currentPos += writeBooleanBlock("hadbootrom", this.hadBootrom, byteBuffer, stream);
		currentPos += writeByteBlock("regff72", this.regFF72, byteBuffer, stream);
		currentPos += writeByteBlock("regff73", this.regFF73, byteBuffer, stream);
		currentPos += writeByteBlock("regff74", this.regFF74, byteBuffer, stream);
		currentPos += writeByteBlock("regff75", this.regFF75, byteBuffer, stream);
		currentPos += writeBlock("s_st1", this.s_st1, byteBuffer, stream);
		currentPos += writeBlock("s_st2", this.s_st2, byteBuffer, stream);
		currentPos += writeBlock("s_ch1", this.s_ch1, byteBuffer, stream);
		currentPos += writeBlock("ch3regs", this.ch3regs, byteBuffer, stream);
		currentPos += writeBlock("ch3wave", this.ch3wave, byteBuffer, stream);
		currentPos += writeIntBlock("ch3startts", this.ch3StartTs, byteBuffer, stream);
		currentPos += writeIntBlock("ch3startsample", this.ch3startSample, byteBuffer, stream);
		currentPos += writeBooleanBlock("ch3firstsample", this.ch3firstSample, byteBuffer, stream);
		currentPos += writeBlock("s_st3", this.s_st3, byteBuffer, stream);

		// Payload offsets for the BESS SGB block, filled only when SGB data exists. The slot order
		// is fixed by that block rather than by the write order, which is why index 3 (sgb_pal2)
		// is set before index 2 (sgb_pal).
		int[] sgbOffsets = new int[7];

		if (this.sgb_chardata != null) {
			currentPos += writeByteBlock("sgb_xfer_startbit", this.sgb_xfer_startbit, byteBuffer, stream);
			currentPos += writeByteBlock("sgb_xfer_busy", this.sgb_xfer_busy, byteBuffer, stream);
			currentPos += writeIntBlock("sgb_xfer_offset", this.sgb_xfer_offset, byteBuffer, stream);
			currentPos += writeBlock("sgb_xfer_data", this.sgb_xfer_data, byteBuffer, stream);
			currentPos += writeIntBlock("sgb_joypad_max", this.sgb_joypad_max, byteBuffer, stream);
			currentPos += writeIntBlock("sgb_joypad_current", this.sgb_joypad_current, byteBuffer, stream);
			currentPos += writeIntBlock("sgb_joypad_done", this.sgb_joypad_done, byteBuffer, stream);
			currentPos += writeIntBlock("sgb_screen_frozen", this.sgb_screen_frozen, byteBuffer, stream);
			sgbOffsets[0] = currentPos + "sgb_chardata\0".length() + 4;
			currentPos += writeBlock("sgb_chardata", this.sgb_chardata, byteBuffer, stream);
			sgbOffsets[1] = currentPos + "sgb_pct_map\0".length() + 4;
			currentPos += writeBlock("sgb_pct_map", this.sgb_pct_map, byteBuffer, stream);
			sgbOffsets[3] = currentPos + "sgb_pal2\0".length() + 4;
			currentPos += writeBlock("sgb_pal2", this.sgb_pal2, byteBuffer, stream);
			// This offset skips the first 128 bytes of the sgb_pal payload. The matching size in
			// sgbSizes is reduced by 128 as well.
			sgbOffsets[2] = currentPos + "sgb_pal\0".length() + 4 + 128;
			currentPos += writeBlock("sgb_pal", this.sgb_pal, byteBuffer, stream);
			sgbOffsets[4] = currentPos + "sgb_rampal\0".length() + 4;
			currentPos += writeBlock("sgb_rampal", this.sgb_rampal, byteBuffer, stream);
			currentPos += writeIntBlock("sgb_trn_status", this.sgb_trn_status, byteBuffer, stream);
			currentPos += writeIntBlock("sgb_trn_select", this.sgb_trn_select, byteBuffer, stream);
			currentPos += writeIntBlock("sgb_chr_trn_select", this.sgb_chr_trn_select, byteBuffer, stream);
			currentPos += writeBooleanBlock("sgb_hasborder", this.sgb_hasborder, byteBuffer, stream);
			sgbOffsets[6] = currentPos + "sgb_atf\0".length() + 4;
			currentPos += writeBlock("sgb_atf", this.sgb_atf, byteBuffer, stream);
			sgbOffsets[5] = currentPos + "sgb_attr2\0".length() + 4;
			currentPos += writeBlock("sgb_attr2", this.sgb_attr2, byteBuffer, stream);
			currentPos += writeBlock("sgb_attr", this.sgb_attr, byteBuffer, stream);
			currentPos += writeBooleanBlock("sgb_mltreq_done", this.sgb_mltreq_done, byteBuffer, stream);
			currentPos += writeIntBlock("sgb_packet_max", this.sgb_packet_max, byteBuffer, stream);
			currentPos += writeIntBlock("sgb_packet_current", this.sgb_packet_current, byteBuffer, stream);
			currentPos += writeBlock("sgb_packet_data", this.sgb_packet_data, byteBuffer, stream);
			currentPos += writeBooleanBlock("sgb_hidden", this.sgb_hidden, byteBuffer, stream);
			currentPos += writeBooleanBlock("sgb_initialborder", this.sgb_initialBorder, byteBuffer, stream);
			currentPos += writeBooleanBlock("sgb_palset", this.sgb_palset, byteBuffer, stream);
			currentPos += writeIntBlock("sgb_pct_prn_time", this.sgb_pct_prn_time, byteBuffer, stream);
		}
		// From here on every block is written in every mode. Fields a snapshot never set go out
		// with their defaults.
		currentPos += writeIntBlock("rombank0", this.rombank0, byteBuffer, stream);
		currentPos += writeBooleanBlock("mbcbank0_lockedmode", this.mbcbank0_lockedmode, byteBuffer, stream);
		currentPos += writeByteBlock("mbc3l", this.mbc3l, byteBuffer, stream);
		currentPos += writeBlock("mbc3t", this.mbc3t, byteBuffer, stream);
		currentPos += writeBlock("mbc3tl", this.mbc3tl, byteBuffer, stream);
		currentPos += writeIntBlock("ROMB", this.romb, byteBuffer, stream);
		currentPos += writeIntBlock("irombank", this.irombank, byteBuffer, stream);
		currentPos += writeIntBlock("SRMB", this.srmb, byteBuffer, stream);
		currentPos += writeIntBlock("isrambank", this.isrambank, byteBuffer, stream);
		currentPos += writeBooleanBlock("sramenable", this.sramEnable, byteBuffer, stream);
		// An empty SRAM still gets a header of size 0, so this offset is valid but addresses no
		// bytes.
		int sramIndex = currentPos + "SRAM\0".length() + 4;
		currentPos += writeBlock("SRAM", this.sram, byteBuffer, stream);
		currentPos += writeBooleanBlock("mbc1mode", this.mbc1mode, byteBuffer, stream);
		currentPos += writeIntBlock("rtc_interval", this.rtc_interval, byteBuffer, stream);
		currentPos += writeIntBlock("rtc_fraction", this.rtc_fraction, byteBuffer, stream);

		// From here on byteBuffer is not flushed: the BESS NAME, CORE, MBC, SGB and END blocks
		// accumulate in it. Their headers use the other putBlockHeader overload, which writes no
		// NUL after the name.
		putBlockHeader(BESSSaveState.Block.NAME, Emulicious.TITLE.length(), byteBuffer);
		byteBuffer.put(Emulicious.TITLE.getBytes());

		// 0xD0 = 208 bytes: 4 version bytes, 4 model bytes, 12 register bytes, 4 flag bytes, the
		// 128-byte I/O image and seven size/offset pairs of 8 bytes. Adding a field here means
		// changing this size as well.
		putBlockHeader(BESSSaveState.Block.CORE, 0xD0, byteBuffer);
		byteBuffer.putShort(BESS_VERSION_MAJOR);
		byteBuffer.putShort(BESS_VERSION_MINOR);
		byteBuffer.put((this.gbchw ? BESS_MODEL_IDENTIFIER_GBC : this.sgbMode ? BESS_MODEL_IDENTIFIER_SGB : BESS_MODEL_IDENTIFIER_DMG).getBytes());
		byteBuffer.putShort((short) this.pc);
		byteBuffer.putShort((short) this.af);
		byteBuffer.putShort((short) this.bc);
		byteBuffer.putShort((short) this.de);
		byteBuffer.putShort((short) this.hl);
		byteBuffer.putShort((short) this.sp);
		// Four flag bytes follow the registers: IME, IE, the run state and a zero byte.
		byteBuffer.put((byte) (this.ime ? 1 : 0));
		byteBuffer.put((byte) this.ie);
		// The run state is 2 when stopped, else 1 when halted, else 0; stopped takes precedence
		// when both are set.
		byteBuffer.put((byte) (this.stopped ? 2 : this.halted ? 1 : 0));
		byteBuffer.put((byte) 0);
		// I/O register image built from the current fields into a zeroed array, so registers that
		// collectMemoryMapped does not set are written as 0.
		putBuffer(collectMemoryMapped(new int[128]), byteBuffer);
		// Each size is followed by the absolute payload offset recorded during the BGB pass above.
		byteBuffer.putInt(this.wram.length);
		byteBuffer.putInt(wramIndex);
		byteBuffer.putInt(this.vram.length);
		byteBuffer.putInt(vramIndex);
		byteBuffer.putInt(this.sram != null ? this.sram.length : 0);
		byteBuffer.putInt(sramIndex);
		byteBuffer.putInt(this.oam.length);
		byteBuffer.putInt(oamIndex);
		byteBuffer.putInt(this.hram.length);
		byteBuffer.putInt(hramIndex);
		byteBuffer.putInt(this.cpal != null ? 64 : 0);
		byteBuffer.putInt(palIndexLo);
		byteBuffer.putInt(this.cpal != null ? this.cpal.length - 64 : 0);
		byteBuffer.putInt(palIndexHi);
		// The cartridge is rebuilt from the ROM to obtain the register writes that recreate its
		// banking. Any exception is printed and the MBC block is left out, so the rest of the file
		// is still written.
		try {
			GBCartridge.WriteBasedState writeBasedState = makeCartridgeState().toWriteBased();
			if (writeBasedState != null) {
				final int[] writes = writeBasedState.getWrites();
				if (writes != null) {
					// writes holds address and value pairs; each becomes a two-byte address and
					// one value byte. That makes three bytes per pair, so 6 ints give 3 pairs and
					// 9 bytes.
					putBlockHeader(BESSSaveState.Block.MBC, writes.length / 2 * 3, byteBuffer);
					for (int i=0; i<writes.length; i+=2) {
						byteBuffer.putShort((short) writes[i]);
						byteBuffer.put((byte) writes[i+1]);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (this.sgb_chardata != null) {
			int[] sgbSizes = new int[sgbOffsets.length];
			sgbSizes[0] = this.sgb_chardata.length;
			sgbSizes[1] = this.sgb_pct_map != null ? this.sgb_pct_map.length : 0;
			sgbSizes[2] = this.sgb_pal != null ? this.sgb_pal.length - 128: 0;
			sgbSizes[3] = this.sgb_pal2 != null ? this.sgb_pal2.length : 0;
			sgbSizes[4] = this.sgb_rampal != null ? this.sgb_rampal.length : 0;
			sgbSizes[5] = this.sgb_attr2 != null ? this.sgb_attr2.length : 0;
			sgbSizes[6] = this.sgb_atf != null ? this.sgb_atf.length : 0;
			// Seven size/offset pairs of four-byte ints plus one byte: 7 * 2 * 4 + 1 = 57.
			putBlockHeader(BESSSaveState.Block.SGB, sgbOffsets.length * 2 * 4 + 1, byteBuffer);
			for (int i=0; i<sgbOffsets.length; i++) {
				byteBuffer.putInt(sgbSizes[i]);
				byteBuffer.putInt(sgbOffsets[i]);
			}
			// The last byte packs the joypad count, raised to at least 1, into the high nibble and
			// the current joypad into the low nibble. For example, max 4 and current 2 give 0x42.
			byteBuffer.put((byte) ((Math.max(1, this.sgb_joypad_max) << 4) | this.sgb_joypad_current));
		}
		
		putBlockHeader(BESSSaveState.Block.END, 0, byteBuffer);
		// The END block is followed by the file offset where this BESS data begins, which lies
		// past the "BESS" block's name, NUL and size (5 + 4 bytes), and then by the ASCII tag. The
		// file therefore ends with this offset and the tag.
		byteBuffer.putInt(currentPos + "BESS\0".length() + 4);
		byteBuffer.put("BESS".getBytes());
		byte[] array = byteBuffer.array();
		// Trims the array to the bytes actually put, then clears the buffer so it can carry the
		// header of the block that wraps them.
		array = Arrays.copyOf(array, byteBuffer.position());
		byteBuffer.clear();
		writeBlock("BESS", array, byteBuffer, stream);
		stream.close();
	}

	/**
	 * Booleans become single bytes, 1 or 0, which parse reads back as nonzero or zero.
	 */
	private static int writeBooleanBlock(String signature, boolean value, ByteBuffer byteBuffer, OutputStream stream)
			throws IOException {
		return writeByteBlock(signature, value ? 0x01 : 0x00, byteBuffer, stream);
	}

	/**
	 * These helpers write the header and the value in one flush and return name length + 1 + 4 +
	 * value width. For example, writeByteBlock("DIV", ...) returns 3 + 1 + 4 + 1 = 9.
	 */
	private static int writeByteBlock(String signature, int value, ByteBuffer byteBuffer, OutputStream stream)
			throws IOException {
		putBlockHeader(signature, 1, byteBuffer);
		byteBuffer.put((byte) value);
		return writeByteBuffer(stream, byteBuffer);
	}

	private static int writeShortBlock(String signature, int value, ByteBuffer byteBuffer, OutputStream stream)
			throws IOException {
		putBlockHeader(signature, 2, byteBuffer);
		byteBuffer.putShort((short) value);
		return writeByteBuffer(stream, byteBuffer);
	}

	private static int writeIntBlock(String signature, int value, ByteBuffer byteBuffer, OutputStream stream)
			throws IOException {
		putBlockHeader(signature, 4, byteBuffer);
		byteBuffer.putInt(value);
		return writeByteBuffer(stream, byteBuffer);
	}

	private static int writeLongBlock(String signature, long value, ByteBuffer byteBuffer, OutputStream stream)
			throws IOException {
		putBlockHeader(signature, 8, byteBuffer);
		byteBuffer.putLong(value);
		return writeByteBuffer(stream, byteBuffer);
	}

	/**
	 * A null array is left out entirely and counts as 0 bytes. Otherwise each int is narrowed to
	 * its low byte, and the returned count covers the header and payload together.
	 */
	private static int writeBlock(String signature, int[] value, ByteBuffer byteBuffer, OutputStream stream)
			throws IOException {
		int result = 0;
		if (value != null) {
			putBlockHeader(signature, value.length, byteBuffer);
			result += writeByteBuffer(stream, byteBuffer);
			result += writeBuffer(stream, value);
		}
		return result;
	}

	/**
	 * Same as writeBlock for raw bytes, but it returns nothing because it only writes the final
	 * BESS block, whose size no later offset needs.
	 */
	private static void writeBlock(String signature, byte[] value, ByteBuffer byteBuffer, OutputStream outputStream)
			throws IOException {
		if (value != null) {
			putBlockHeader(signature, value.length, byteBuffer);
			writeByteBuffer(outputStream, byteBuffer);
			outputStream.write(value);
		}
	}

	/**
	 * BGB header: the name, a NUL, then the size as four bytes in the buffer's byte order, which
	 * is little-endian here.
	 */
	private static void putBlockHeader(String signature, int size, ByteBuffer byteBuffer) {
		byteBuffer.put(signature.getBytes());
		byteBuffer.put((byte) 0);
		byteBuffer.putInt(size);
	}

	/**
	 * Flushes the filled part of the buffer and clears it, so the next block starts at position 0.
	 * Returns the byte count for offset tracking.
	 */
	private static int writeByteBuffer(OutputStream outputStream, ByteBuffer byteBuffer) throws IOException {
		int written = byteBuffer.position();
		outputStream.write(byteBuffer.array(), 0, byteBuffer.position());
		byteBuffer.clear();
		return written;
	}

	/**
	 * Narrows each int to a byte, so values above 255 keep only their low eight bits.
	 */
	private static int writeBuffer(OutputStream stream, int[] buffer) throws IOException {
		byte[] byteBuffer = new byte[buffer.length];
		for (int i=0; i<byteBuffer.length; i++) {
			byteBuffer[i] = (byte) buffer[i];
		}
		stream.write(byteBuffer);
		return byteBuffer.length;
	}

	/**
	 * Like writeBuffer, but puts the bytes into the buffer; it is used for the I/O image inside
	 * the BESS data.
	 */
	private static void putBuffer(int[] buffer, ByteBuffer byteBuffer) {
		for (int i=0; i<buffer.length; i++) {
			byteBuffer.put((byte) buffer[i]);
		}
	}

	/**
	 * BESS header: the block name from toString with no NUL, then the four-byte size.
	 */
	private static void putBlockHeader(BESSSaveState.Block name, int size, ByteBuffer byteBuffer) {
		byteBuffer.put(name.toString().getBytes());
		byteBuffer.putInt(size);
	}

	/**
	 * Fills an I/O register image in which index i stands for register 0xFF00 + i, as regFF72 to
	 * regFF75 at 0x72 to 0x75 show. Entries not listed keep whatever the caller passed in. It
	 * feeds both the BESS CORE block and getHRam, so its sound mapping must match setSoundState.
	 */
	protected int[] collectMemoryMapped(int[] memoryMapped) {
		memoryMapped[0x00] = this.rjoy;
		memoryMapped[0x01] = this.sb;
		memoryMapped[0x02] = this.sc;
		memoryMapped[0x04] = this.div;
		memoryMapped[0x05] = this.tima;
		memoryMapped[0x06] = this.tma;
		memoryMapped[0x07] = this.tac;
		memoryMapped[0x0F] = this._if;
		// Wave RAM goes from 0x30 on; with 16 entries it fills 0x30 to 0x3F.
		for (int i=0; i<this.ch3regs.length; i++) {
			memoryMapped[0x30+i] = this.ch3regs[i];
		}
		memoryMapped[0x4A] = this.winy;
		memoryMapped[0x4B] = this.winx;
		memoryMapped[0x4F] = this.vbk;
		memoryMapped[0x41] = this.stat;
		memoryMapped[0x42] = this.scy;
		memoryMapped[0x43] = this.scx;
		memoryMapped[0x6A] = this.ocps;
		// Fixed values chosen by gbcMode, the same ones getMode returns in the LCD view.
		memoryMapped[0x4C] = this.gbcMode ? 0x80 : 0x04;
		memoryMapped[0x49] = this.obp1;
		memoryMapped[0x48] = this.obp0;
		memoryMapped[0x45] = this.lyc;
		memoryMapped[0x44] = this.ly;
		memoryMapped[0x40] = this.lcdc;
		memoryMapped[0x55] = this.hdma5;
		memoryMapped[0x54] = this.hdma4;
		memoryMapped[0x53] = this.hdma3;
		memoryMapped[0x52] = this.hdma2;
		memoryMapped[0x51] = this.hdma1;
		// Always written as 0x01, whatever the saved state holds.
		memoryMapped[0x50] = 0x01;
		memoryMapped[0x46] = this.dma;
		memoryMapped[0x68] = this.bcps;
		memoryMapped[0x47] = this.bgp;
		memoryMapped[0x4D] = this.key1;
		memoryMapped[0x70] = this.svbk;
		memoryMapped[0x72] = this.regFF72;
		memoryMapped[0x73] = this.regFF73;
		memoryMapped[0x74] = this.regFF74;
		memoryMapped[0x75] = this.regFF75;
		// NR44 and NR30 are rebuilt from their single stored bit, so their other bits read as
		// zero.
		memoryMapped[0x23] = (this.s_ch1[83] & 1) << 6;
		memoryMapped[0x22] = this.s_st1[21];
		memoryMapped[0x21] = this.s_ch1[85];
		memoryMapped[0x20] = this.s_ch1[84];
		memoryMapped[0x1E] = this.s_ch1[57];
		memoryMapped[0x1D] = this.s_ch1[56];
		memoryMapped[0x1C] = this.s_ch1[75];
		memoryMapped[0x1B] = this.s_ch1[74];
		memoryMapped[0x1A] = (this.s_st1[26] & 1) << 7;
		memoryMapped[0x19] = this.s_ch1[35];
		memoryMapped[0x18] = this.s_ch1[34];
		memoryMapped[0x17] = this.s_ch1[41];
		memoryMapped[0x16] = this.s_ch1[40];
		memoryMapped[0x14] = this.s_ch1[13];
		memoryMapped[0x13] = this.s_ch1[12];
		memoryMapped[0x12] = this.s_ch1[19];
		memoryMapped[0x11] = this.s_ch1[18];
		memoryMapped[0x10] = this.s_st1[20];
		memoryMapped[0x24] = this.s_st1[22];
		memoryMapped[0x25] = this.s_st1[23];
		memoryMapped[0x26] = this.s_st1[24];
		return memoryMapped;
	}

	/**
	 * Builds a cartridge state view that reads bank numbers, mode, enable flag and RAM from the
	 * fields on every call. All clock values read as zero and the last clock time as null.
	 */
	GBCartridge.RegularState makeCartridgeState() {
		return new GBCartridge.RegularState() {

			@Override
			public GBCartridge.State clone() {
				// clone returns the same object, so a clone keeps following the fields instead of
				// freezing them.
				return this;
			}

			@Override
			public GBCartridge.WriteBasedState toWriteBased() {
				try {
					GBCartridge cartridge = new GBCartridge(BGBSaveState.this.romFile.getPath(), null) {

						@Override
						protected void enableShutdownHook() {
							// Disabled
						}

						@Override
						protected void writeRAMtoFile() {
							// Disabled
						}

						@Override
						protected boolean readRAMfromFile() {
							// Disabled
							return false;
						}

					};
					cartridge.setState(this, false);
					return cartridge.getState().toWriteBased();
				} catch (IOException e) {
					e.printStackTrace();
					return null;
				}
			}

			@Override
			public int getROMBankNumber() {
				return BGBSaveState.this.romb;
			}

			@Override
			public int getRAMBankNumber() {
				return BGBSaveState.this.srmb;
			}

			@Override
			public boolean isModeRam() {
				return BGBSaveState.this.mbc1mode;
			}

			@Override
			public boolean isRamEnabled() {
				return BGBSaveState.this.sramEnable;
			}

			@Override
			public int[] getRAM() {
				// Returns the field itself rather than a copy, so writes through it change this
				// save state.
				return BGBSaveState.this.sram;
			}

			@Override
			public int getClockSeconds() {
				return 0;
			}
			@Override
			public int getClockMinutes() {
				return 0;
			}
			@Override
			public int getClockLatchedSeconds() {
				return 0;
			}
			@Override
			public int getClockLatchedMinutes() {
				return 0;
			}
			@Override
			public int getClockLatchedHours() {
				return 0;
			}
			@Override
			public int getClockLatchedDays() {
				return 0;
			}
			@Override
			public int getClockLatchedControl() {
				return 0;
			}
			@Override
			public Date getClockLastTime() {
				return null;
			}
			@Override
			public int getClockHours() {
				return 0;
			}
			@Override
			public int getClockDays() {
				return 0;
			}
			@Override
			public int getClockControl() {
				return 0;
			}
		};
	}

	@Override
	public GameBoy.State getState() {
		return new GameBoy.State() {

			@Override
			public GameBoy.State clone() {
				return this;
			}

			@Override
			public boolean isPrevSTATline() {
				return BGBSaveState.this.lcdInt;
			}

			@Override
			public boolean isDoubleSpeed() {
				// Double speed is bit 7 of KEY1.
				if ((BGBSaveState.this.key1 & 0x80) != 0){
					return true;
				}
				return false;
			}

			@Override
			public boolean isDmgMode() {
				return !BGBSaveState.this.gbcMode;
			}

			@Override
			public boolean isBootROMenabled() {
				return false; // Always false
			}

			@Override
			public boolean isStopped() {
				return BGBSaveState.this.stopped;
			}

			@Override
			public int[] getWRam() {
				return BGBSaveState.this.wram;
			}

			@Override
			public GameBoy.TIMAState getTimaState() {
				return GameBoy.TIMAState.REGULAR;
			}

			@Override
			public GBSoundController.State getSoundState() {
				// Registers come from the s_st1 and s_ch1 slots that setSoundState fills.
				// Generator, envelope, sweep and noise internals all read as zero or false, and
				// the enable state as ENABLED.
				return new GBSoundController.State() {


					@Override
					public GBSoundController.State clone() {
						return this;
					}

					@Override
					public boolean isWaveChannelJustEnabled() {
						return false;
					}

					@Override
					public boolean isEnvelopeEnabled(int soundChannel) {
						return false;
					}

					@Override
					public int[] getWavePatternRAM() {
						// Returns a fresh 16-entry copy on each call, so ch3regs needs at least 16
						// entries.
						int[] result = new int[16];
						for (int i=0; i<result.length; i++) {
							result[i] = ch3regs[i];
						}
						return result;
					}

					@Override
					public int getVolume(int soundChannel) {
						return 0;
					}

					@Override
					public int getSample(int soundChannel) {
						return 0;
					}

					@Override
					public int getRegNR52() {
						return s_st1[24];
					}

					@Override
					public int getRegNR51() {
						return s_st1[23];
					}

					@Override
					public int getRegNR50() {
						return s_st1[22];
					}

					@Override
					public int getRegNR44() {
						// Uses the same single-bit mapping as collectMemoryMapped index 0x23.
						return (s_ch1[83] & 1) << 6;
					}

					@Override
					public int getRegNR43() {
						return s_st1[21];
					}

					@Override
					public int getRegNR42() {
						return s_ch1[85];
					}

					@Override
					public int getRegNR41() {
						return s_ch1[84];
					}

					@Override
					public int getRegNR34() {
						return s_ch1[57];
					}

					@Override
					public int getRegNR33() {
						return s_ch1[56];
					}

					@Override
					public int getRegNR32() {
						return s_ch1[75];
					}

					@Override
					public int getRegNR31() {
						return s_ch1[74];
					}

					@Override
					public int getRegNR30() {
						return (s_st1[26] & 1) << 7;
					}

					@Override
					public int getRegNR24() {
						return s_ch1[35];
					}

					@Override
					public int getRegNR23() {
						return s_ch1[34];
					}

					@Override
					public int getRegNR22() {
						return s_ch1[41];
					}

					@Override
					public int getRegNR21() {
						return s_ch1[40];
					}

					@Override
					public int getRegNR14() {
						return s_ch1[13];
					}

					@Override
					public int getRegNR13() {
						return s_ch1[12];
					}

					@Override
					public int getRegNR12() {
						return s_ch1[19];
					}

					@Override
					public int getRegNR11() {
						return s_ch1[18];
					}

					@Override
					public int getRegNR10() {
						return s_st1[20];
					}

					@Override
					public GBSoundController.EnableState getEnableState() {
						return GBSoundController.EnableState.ENABLED;
					}

					@Override
					public int getGeneratorPhase(int generatorId) {
						return 0;
					}

					@Override
					public int getDelayEnvelope(int waveChannel) {
						return 0;
					}

					@Override
					public int getCounter(int waveChannel) {
						return 0;
					}

					@Override
					public int getSamples(int soundChannel) {
						return 0;
					}

					@Override
					public int getSweepCounter() {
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
					public boolean isSweepUnshifted() {
						return false;
					}

					@Override
					public int getSweepRestartHold() {
						return 0;
					}

					@Override
					public int getRegLinearFeedbackShift() {
						return 0;
					}

					@Override
					public int getPhase() {
						return 0;
					}

					@Override
					public int getOutput(int waveChannel) {
						return 0;
					}

					@Override
					public int getNoiseCounter() {
						return 0;
					}

					@Override
					public int getNoiseCounterOffset() {
						return 0;
					}

					@Override
					public boolean isNoiseCounterJustReloaded() {
						return false;
					}
				};
			}

			@Override
			public int getSerialCounter() {
				return 0;
			}

			@Override
			public int getRegSVBK() {
				return BGBSaveState.this.svbk;
			}

			@Override
			public GBLCDController.State getLCDstate() {
				// LCD view over the fields setLCDstate fills. The timing details it has no fields
				// for read as false or 0.
				return new GBLCDController.State() {

					@Override
					public GBLCDController.State clone() {
						return this;
					}

					@Override
					public boolean isMode3lastCycles() {
						return false;
					}

					@Override
					public boolean isLineMainPart() {
						// Mode 0 in the low two bits of STAT counts as the main part of the line;
						// every other mode does not.
						if ((this.getRegSTAT() & 0x03) == 0){
							return true;
						}
						return false;
					}

					@Override
					public boolean isLineLastCycle() {
						return false;
					}

					@Override
					public boolean isFirstFrame() {
						return false;
					}

					@Override
					public boolean isHdmaReady() {
						return false;
					}

					@Override
					public int[] getVram() {
						return BGBSaveState.this.vram;
					}

					@Override
					public int getTimer() {
						// Doubles the halved timer that setLCDstate stored.
						return BGBSaveState.this.vidTime * 2;
					}

					@Override
					public int getRegWY() {
						return BGBSaveState.this.winy;
					}

					@Override
					public int getRegWX() {
						return BGBSaveState.this.winx;
					}

					@Override
					public int getRegVBK() {
						return BGBSaveState.this.vbk;
					}

					@Override
					public int getRegSTAT() {
						return BGBSaveState.this.stat;
					}

					@Override
					public int getRegSCY() {
						return BGBSaveState.this.scy;
					}

					@Override
					public int getRegSCX() {
						return BGBSaveState.this.scx;
					}

					@Override
					public int getRegOPRI() {
						return 0;
					}

					@Override
					public int getRegOBPI() {
						return BGBSaveState.this.ocps;
					}

					@Override
					public int getRegOBP1() {
						return BGBSaveState.this.obp1;
					}

					@Override
					public int getRegOBP0() {
						return BGBSaveState.this.obp0;
					}

					@Override
					public int getRegLYC() {
						return BGBSaveState.this.lyc;
					}

					@Override
					public int getRegLY() {
						return BGBSaveState.this.ly;
					}

					@Override
					public int getRegLCDC() {
						return BGBSaveState.this.lcdc;
					}

					@Override
					public int getRegHDMA5() {
						return BGBSaveState.this.hdma5;
					}

					@Override
					public int getRegHDMA4() {
						return BGBSaveState.this.hdma4;
					}

					@Override
					public int getRegHDMA3() {
						return BGBSaveState.this.hdma3;
					}

					@Override
					public int getRegHDMA2() {
						return BGBSaveState.this.hdma2;
					}

					@Override
					public int getRegHDMA1() {
						return BGBSaveState.this.hdma1;
					}

					@Override
					public int getRegDMA() {
						return BGBSaveState.this.dma;
					}

					@Override
					public int getRegBGPI() {
						return BGBSaveState.this.bcps;
					}

					@Override
					public int getRegBGP() {
						return BGBSaveState.this.bgp;
					}

					@Override
					public int[] getOam() {
						return BGBSaveState.this.oam;
					}

					@Override
					public boolean hasCGBpalettes() {
						if (BGBSaveState.this.cpal != null) {
							return true;
						}
						return false;
					}

					@Override
					public long getOBP(int index) {
						// Object palettes start at palette 8, which is byte 64, so index 2 reads
						// cpal[80..87]. Missing or out-of-range palettes read as 0.
						index += 0x08;
						if ((BGBSaveState.this.cpal != null) && (index*8+7)<BGBSaveState.this.cpal.length){
							long objectPalette =
							(((long) BGBSaveState.this.cpal[index*8+7])<<56) | (((long) BGBSaveState.this.cpal[index*8+6])<<48) |
							(((long) BGBSaveState.this.cpal[index*8+5])<<40) | (((long) BGBSaveState.this.cpal[index*8+4])<<32) |
							(((long) BGBSaveState.this.cpal[index*8+3])<<24) | (((long) BGBSaveState.this.cpal[index*8+2])<<16) |
							(((long) BGBSaveState.this.cpal[index*8+1])<<8) | (long) BGBSaveState.this.cpal[index*8];
							return objectPalette;
							}
							return 0L;
					}
			
					@Override
					public int getMode3additionalTime() {
						return 0;
					}
			
					@Override
					public int getMode() {
						// Same fixed values as index 0x4C in collectMemoryMapped.
						return BGBSaveState.this.gbcMode ? 0x80 : 0x04;
					}
			
					@Override
					public int getLine153cycles() {
						return 0;
					}
			
					@Override
					public long getBGP(int index) {
						// Background palette index reads cpal[index * 8] through cpal[index * 8 +
						// 7], low byte first, the reverse of the unpacking in setLCDstate.
						if ((BGBSaveState.this.cpal != null) && (index*8+7)<BGBSaveState.this.cpal.length){
							long backgroundPalette =
								(((long) BGBSaveState.this.cpal[index*8+7])<<56) | (((long) BGBSaveState.this.cpal[index*8+6])<<48) |
								(((long) BGBSaveState.this.cpal[index*8+5])<<40) | (((long) BGBSaveState.this.cpal[index*8+4])<<32) |
								(((long) BGBSaveState.this.cpal[index*8+3])<<24) | (((long) BGBSaveState.this.cpal[index*8+2])<<16) |
								(((long) BGBSaveState.this.cpal[index*8+1])<<8) | (long) BGBSaveState.this.cpal[index*8];
								return backgroundPalette;
						}
						return 0L;
					}
				};
			}

			@Override
			public int[] getHRam() {
				// Rebuilds the 0x100-entry high memory image: the I/O registers from the fields,
				// IE at 0xFF, and hram at 0x80 to 0xFE. The constructor takes the same layout
				// apart.
				int[] hram = new int[0x100];
				collectMemoryMapped(hram);
				hram[0xFF] = BGBSaveState.this.ie;
				System.arraycopy(BGBSaveState.this.hram, 0, hram, 0x80, BGBSaveState.this.hram.length);
				return hram;
			}

			@Override
			public int getCounter() {
				// Reverses the constructor's halving: shifts by 1 normally and by 2 in double
				// speed, masked to 16 bits. For example, divider 0x400 in double speed gives
				// 0x1000.
				return ((BGBSaveState.this.key1 & 0x80) != 0 ? BGBSaveState.this.divider << 2 : BGBSaveState.this.divider << 1) & 0xFFFF;
			}

			@Override
			public GBCartridge.State getCartridgeState() {
				// Returns a new view on every call, each reading the same fields.
				return makeCartridgeState();
			}

			@Override
			public LR35902.State getCPUstate() {
				// Only the registers, IME, halt and the skip flag come from fields. The EI delay,
				// lockup and cycle count are fixed.
				return new LR35902.State() {

					@Override
					public LR35902.State clone() {
						return this;
					}

					@Override
					public boolean isSkip() {
						// The cpuquirk block is reported as the CPU skip flag.
						return BGBSaveState.this.cpuQuirk;
					}

					@Override
					public boolean isJustHalted() {
						return false;
					}

					@Override
					public boolean isHalted() {
						return BGBSaveState.this.halted;
					}

					@Override
					public boolean isLockedUp() {
						return false;
					}

					@Override
					public boolean isFlagIME() {
						return BGBSaveState.this.ime;
					}

					@Override
					public boolean isAfterEI() {
						return false;
					}

					@Override
					public int getRegPC() {
						return BGBSaveState.this.pc;
					}

					@Override
					public int getRegAF() {
						return BGBSaveState.this.af;
					}

					@Override
					public int getRegBC() {
						return BGBSaveState.this.bc;
					}

					@Override
					public int getRegDE() {
						return BGBSaveState.this.de;
					}

					@Override
					public int getRegHL() {
						return BGBSaveState.this.hl;
					}

					@Override
					public int getRegSP() {
						return BGBSaveState.this.sp;
					}

					@Override
					public int getCycleCount() {
						return 0;
					}
				};
			}

		};
	}

	/**
	 * Returns null whenever parse rejects the file, so callers must check before use.
	 */
	public static GBSaveState from(File file, File romFile) throws IOException {
		return BGBSaveState.parse(file, romFile);
	}
}
