package components.cartridge;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Date;

import patching.IPS;

public class GBCartridge extends Cartridge {
	private final int MASK_ROM_BANK; // mask for ROM bank numbers
	
	// cartridge info
	private final int mbc, huc; // MBC/HuC type, -1 if not present
	private final boolean wisdomTree; // is this a Wisdom Tree game?
	private final boolean
		hasBattery, // cartridge has battery (for SRAM saving)
		hasTimer, // cartridge has real-time clock
		hasRumble; // cartridge has rumble motor
	
	// Save file/SRAM related
	private final int[] ram; // external RAM
	private final int
		ramMask, // 0xFF for bytes, 0x0F for nybbles (i.e. MBC2 RAM)
		mbc1bankMask,
		mbc1bankShift;
	
	// HuC registers
	private int 
		huc3mode, // HuC-3 mode
		huc3accessIndex, // HuC-3 RTC access index
		huc3accessFlags, // HuC-3 RTC access flags
		huc3read; // HuC-3 RTC value last read
	
	// Memory bank-controlling registers/memory
	private int
		regROMBankNumber, // ROM bank number register
		regRAMBankNumber, // RAM bank number / RTC register select
		romBankOffset, // ROM bank offset
		ramBankOffset = 0xA000 * -1; // RAM bank offset
	private boolean
		modeRAM, // ROM or RAM access mode for banking (false: ROM, true: RAM)
		ramEnabled; // is external RAM as SRAM enabled?
	
	// Cartridge clock
	private int 
		clockSeconds, clockMinutes, clockHours, clockDays, clockControl,
		clockLatchedSeconds, clockLatchedMinutes, clockLatchedHours, clockLatchedDays, clockLatchedControl;
	private Date clockLastTime = new Date(); // last update of clock to keep it running, when not emulating
	
	// internal things
	private boolean ramChanged; // has RAM changed since last save/load?
	private long lastWriteMillis; // time at last save/load
	private int cycles, prevCycles; // for keeping track of RTC
	
	/** Constructs GBCartridge from the given raw ROM data (and sets up internal structures and memory writes). */
	public GBCartridge(int[] romData) {
		super(romData);
		int mbcType = -1, hucType = -1;
		boolean hasRumble = false;
		
		switch (this.getType()) {
		case 0x00: // ROM only
			mbcType = 0; break;
		case 0x01: case 0x02: case 0x03: // MBC1 variants
			mbcType = 1; break;
		case 0x05: case 0x06: // MBC2 variants
			mbcType = 2; break;
		case 0x0F: case 0x10: case 0x11: case 0x12: case 0x13: // MBC3 variants
			mbcType = 3; break;
		case 0x15: case 0x16: case 0x17: // MBC4 variants
			mbcType = 4; break;
		case 0x1C: case 0x1D: case 0x1E: // MBC5 Rumble variants
			hasRumble = true;
		case 0x19: case 0x1A: case 0x1B: // MBC5 variants
			mbcType = 5; break;
		case 0xFE: // HuC-3
			mbcType = -1; hucType = 3; break;
		case 0xFF: // HuC-1
			// HuC-1 starts with RAM enabled, because its RAM is disabled only when IR mode (0x0E)
			// is selected.
			mbcType = -1; hucType = 1; ramEnabled = true; break;
		default: System.err.println("Unknown type: "+Integer.toHexString(this.getType())); break;
		}
		
		this.mbc = mbcType; this.huc = hucType;
		this.hasTimer = false; this.hasBattery = false;
		this.hasRumble = hasRumble;
		
		if (mbcType == 2) {
			this.ram = new int[512];
			this.ramMask = 0x0F;
		} else {
			this.ram = new int[getRAMSize()];
			this.ramMask = 0xFF;
		}
		Arrays.fill(this.ram, 0xFF);
		
		this.mbc1bankShift = isMBC1multicart() ? 4 : 5;
		this.mbc1bankMask = (1 << this.mbc1bankShift) - 1;
		
		this.wisdomTree = detectIsWisdomTree();
		
		int mask = (romData.length - 1) / 0x4000;
		// Rounds the highest bank index up to an all-ones mask, so "bank & MASK_ROM_BANK" wraps
		// out-of-range bank numbers onto existing banks. Example: a 0x50000-byte ROM gives
		// (0x4FFFF)/0x4000 = 19, which climbs to 31 (0b11111); a 0x8000 ROM gives 1.
		while ( (mask & (mask+1)) != 0 ) { mask++; } // ensure all 1's until MSB reached
		MASK_ROM_BANK = mask;
		
		this.reset();
	}
	
	
	/** Constructs GBCartridge using the cartridge file and IPS patch specified by the filenames given, initialised and ready to run. */
	public GBCartridge(String cartFilepath, IPS romPatch) throws IOException {
		super(cartFilepath, romPatch);
		// ROMs smaller than one bank are repeated at the next power-of-two stride. Example: a
		// 0x1800-byte ROM uses a stride of 0x2000 and is copied at 0 and 0x2000. The rest of the
		// bank stays 0xFF.
		if (rom.length<0x4000) {
			int[] mirroredRom = new int[0x4000];
			Arrays.fill(mirroredRom, 0xFF);
			// small roms are mirrored to fill the first bank
			int romMirror = 1;
			while (romMirror < rom.length) { romMirror <<= 1; }
			
			// mirror rom
			for (int i=0; i+romMirror<=mirroredRom.length; i+=romMirror) {
				System.arraycopy(rom, 0, mirroredRom, i, rom.length);
			}
			
			rom = mirroredRom;
		} else if ((rom.length&0x3FFF)!=0) { // padding rom (for mapping each 0x4000 bank)
			int[] oldrom = rom;
			// Pads the ROM up to the next 0x4000 boundary with 0xFF. Example: 0x9000 bytes becomes
			// 0xC000.
			rom = new int[oldrom.length + (0x4000-(oldrom.length&0x3FFF))];
			Arrays.fill(rom, 0xFF);
			System.arraycopy(oldrom, 0, rom, 0, oldrom.length);
		}
	
		int mbcType = -1, hucType = -1;
		boolean
			hasTimer = false, hasBattery = false, hasRumble = false;
		
		// determine cartridge hardware
		switch (this.getType()) {
		case 0x00: // ROM only
			mbcType = 0; break;
		case 0x01: case 0x02: case 0x03: // MBC1 variants
			mbcType = 1; break;
		case 0x05: case 0x06: // MBC2 variants
			mbcType = 2; break;
		case 0x0F: case 0x10: hasTimer = true;
		case 0x11: case 0x12: case 0x13: // MBC3 variants
			mbcType = 3; break;
		case 0x15: case 0x16: case 0x17: // MBC4 variants
			mbcType = 4; break;
		case 0x1C: case 0x1D: case 0x1E: // MBC5 Rumble variants
			hasRumble = true;
		case 0x19: case 0x1A: case 0x1B: // MBC5 variants
			mbcType = 5; break;
		case 0xFE: // HuC-3
			mbcType = -1; hucType = 3; break;
		case 0xFF: // HuC-1
			mbcType = -1; hucType = 1; ramEnabled = true; break;
		default: System.err.println("Unknown type: "+Integer.toHexString(this.getType())); break;
		}
		
		// determine battery + external ram (SRAM) use
		switch (this.getType()) {
		case 0x03: case 0x06: case 0x09: case 0x0D: // MBC1, MBC2, ROM only, MMM01
		case 0x0F: case 0x10: case 0x13: // MBC3
		case 0x17: case 0x1B: case 0x1E: // MBC4, MBC5
		case 0xFF: // HuC-1
			hasBattery = true;
		}
		
		this.mbc = mbcType; this.huc = hucType;
		this.hasTimer = hasTimer; this.hasBattery = hasBattery;
		this.hasRumble = hasRumble;
		
		// initialise external RAM
		if (mbcType == 2) {
			this.ram = new int[512]; // built in
			this.ramMask = 0x0F; // lower 4 bits only
		} else {
			this.ram = new int[getRAMSize()];
			this.ramMask = 0xFF; // all bits
		}
		Arrays.fill(ram, 0xFF);
		
		// load data from SRAM file (if applicable)
		if (hasBattery) {
			readRAMfromFile();
			// This must follow readRAMfromFile so that the saved RAM is loaded before any shutdown
			// save could overwrite the file.
			this.enableShutdownHook();
		}
		
		// initialise various things
		this.mbc1bankShift = isMBC1multicart() ? 4 : 5;
		this.mbc1bankMask = (1 << this.mbc1bankShift) - 1;
		
		this.wisdomTree = detectIsWisdomTree();
		int mask = (rom.length - 1) / 0x4000;
		while ( (mask & (mask+1)) != 0 ) { mask++; } // ensure all 1's until MSB reached
		MASK_ROM_BANK = mask;
	
		this.reset();
	}
	
	private boolean detectIsWisdomTree() {
		// check ROM is MBC0 (ROM only-no banking)
		if (mbc>0 || huc>0) return false;
			
		// look for the "WISDOM TREE" string in any position of the ROM
		final int idx = "WISDOM TREE".indexOf(' ');
		int j = 0; // marks index of string to find
		// simple sequential matching; the space may also be a zero byte
		for (int i=0; i<rom.length; i++) {
			// The full length is checked at the start of the next pass, so a match that ends on
			// the last ROM byte is not reported.
			if (j == "WISDOM TREE".length()) return true; // found it
			// In the space position, either a space or a zero byte counts as a match. On a
			// mismatch the search restarts at index 0 without rechecking the current byte.
			if (j == idx && (rom[i] == 0x00 || (char)rom[i] == ' ')) j++;
			else if (j < "WISDOM TREE".length() && rom[i] == "WISDOM TREE".charAt(j)) j++;
			else j = 0;
		}
		return false;
	}
	
	@Override
	public int mapAddress(int address) {
		if (address < 0x4000) {
			// For Wisdom Tree carts, the whole 32 KiB is switched as one unit, so the low half
			// also uses romBankOffset.
			if (this.wisdomTree) return address + this.romBankOffset; // wisdom tree has no 0000-3FFF mapping
			// In RAM banking mode, the 0000-3FFF region maps to the bank formed by the high bits
			// alone. Example: regROMBankNumber 0x22 with mask 0x1F gives bank 0x20, which is ROM
			// offset 0x80000.
			if (modeRAM) return ((regROMBankNumber & ~mbc1bankMask & MASK_ROM_BANK) * 0x4000) | address;
			return address;
		}
		if (address < 0x8000) return address + romBankOffset;
		if (isSRAMaddress(address)) // external RAM
			return address + this.ramBankOffset;
		return address;
	}

	@Override
	public int mapAddress(int address, int byBank) {
		if (address < 0x4000) return address;
		byBank = Math.max(1, byBank);
		return (byBank * 0x4000) | (address & 0x3FFF);
	}
	
	@Override
	public boolean isROMaddress(int address) { return (address < 0x8000); }
	@Override
	public boolean isSRAMaddress(int address) {
		return (hasSRAM() && (address >= 0xA000 && address < 0xC000));
	}
	public boolean isTimerAddress(int address) {
		return (hasTimer && (address >= 0xA000 && address < 0xC000));
	}
	public int getTimerByte(int address, int register) {
		if (!isTimerAddress(address) || mbc!=3) return 0xFF;
		switch (register) {
		case 0x4: return 0xFF;
		case 0x5: return 0xFF;
		case 0x6: return 0xFF;
		case 0x7: return 0xFF;
		case 0xD: return 0xFF;
		case 0xE: return 0xFF;
		case 0xF: return 0xFF;
		case 0x8: return clockLatchedSeconds;
		case 0x9: return clockLatchedMinutes;
		case 0xA: return clockLatchedHours;
		case 0xB: return clockLatchedDays;
		case 0xC: return clockLatchedControl;
		}
		return 0xFF;
	}
	public void setTimerByte(int address, int register, int value) {
		if (!isTimerAddress(address) || mbc!=3) return;
		switch (register) {
		case 0x8: this.cycles = this.prevCycles; this.clockSeconds = value & 63; break;
		case 0x9: this.clockMinutes = value & 63; break;
		case 0xA: this.clockHours = value & 31; break;
		case 0xB: this.clockDays = value; break;
		case 0xC: this.clockControl = value; break;
		}
		this.ramChanged = true;
	}
	
	@Override
	public int getBank0() {
		// romBankOffset holds bytes, so dividing by 0x8000 gives back the 32 KiB bank index.
		if (this.wisdomTree) return this.romBankOffset / 0x8000;
		if (modeRAM) return (this.regROMBankNumber & ~mbc1bankMask & MASK_ROM_BANK);
		return 0;
	}
	@Override
	public int getBank1() { return regROMBankNumber; }
	@Override
	public int getBank2() { return 0; }
	@Override
	public int getBank3() { return 0; }
	@Override
	public int getBank(int address) {
		if (address < 0x4000) return getBank0();
		else if (address < 0x8000) return getBank1();
		else if (address < 0xA000) throw new ArrayIndexOutOfBoundsException(address);
		else if (address < 0xC000) return getSRAMbank();
		else throw new ArrayIndexOutOfBoundsException(address);
	}
	@Override
	public void setBank(int address, int newBank) {
		if (address < 0x4000) setBank0(newBank);
		else if (address < 0x8000) setBank1(newBank);
		else if (address >= 0xA000 && address < 0xC000) setSRAMbank(newBank);
	}
	
	@Override
	public int getBankSize() {
		return wisdomTree ? 0x8000 : 0x4000;
	}

	@Override
	public boolean isSRAMenabled() { return ramEnabled; }
	
	@Override
	public int getSRAMbank() { return regRAMBankNumber; }

	@Override
	public void setBank0(int newBank) {
		if (this.wisdomTree) {
			this.romBankOffset = newBank * 0x8000;
		}
	}
	@Override
	public void setBank1(int newBank) {
		if (mbc>=1 && mbc<=3 && newBank==0) newBank=1; // MBC1/2/3 0x0 banks are invalid, automatically mapped to 0x1.
		regROMBankNumber = newBank;
		setROMBank(regROMBankNumber);
	}
	@Override
	public void setBank2(int newBank) { /* not used */ }
	@Override
	public void setBank3(int newBank) { /* not used */ }
	
	@Override
	public void setSRAMenabled(boolean enable) {
		ramEnabled = enable;
	}
	
	@Override
	public void setSRAMbank(int newBank) {
		regRAMBankNumber = newBank;
		setRAMBank(regRAMBankNumber);
	}

	@Override
	public void shutdown() {
		// save data to SRAM file (if applicable)
		if (hasBattery) {
			writeRAMtoFile();
		}
	}
	
	// MBC1 multicarts repeat the header logo at the start of each 32-bank block
	private boolean isMBC1multicart() {
		// The check needs more than 32 banks (512 KiB) of ROM. Each later 32-bank block is
		// compared against the 0x30 header logo bytes at 0x104 in bank 0.
		if (mbc!=1 || (rom.length-1)/0x4000 < 32) return false;
		
		// duplicated header elements
		for (int bank = 1; bank*32*0x4000 < rom.length; bank++) {
			boolean match = true;
			for (int i=0; match && i< 0x30; i++) {
				int offset = bank*32*0x4000 + 0x104 + i;
				// "offset & 0x3FFF" folds the offset back to the same header position in bank 0.
				if (rom[offset] != rom[offset & 0x3FFF]) match = false;
			}
			if (match) return true;
		}
		
		return false;
	}
	
	// Header information
	public int[] getEntryPoint() { // 0100-0103
		int[] entryPoint = new int[4];
		System.arraycopy(rom, 0x100, entryPoint, 0, entryPoint.length);
		return entryPoint;
	}
	public int[] getNintendoLogo() { // 0104-0133
		int[] logo = new int[48];
		System.arraycopy(rom, 0x104, logo, 0, logo.length);
		return logo;
	}
	public String getTitle() { // 0134-0143
		String result = "";
		for (int i=0; i<16 && rom[i+0x134] != 0; i++) { result += (char) rom[i+0x134]; }
		return result;
	}
	public String getManufacturerCode() { // 013F-0142
		String result = "";
		for (int i=0; i<4 && rom[i+0x13F] != 0; i++) { result += (char) rom[i+0x13F]; }
		return result;
	}
	public boolean isDMGSupported() { // 0143
		if (rom[0x143]!=0xC0) return true;
		return false;
	}
	public boolean isCGBSupported() { // 0143
		if ((rom[0x143] & 0x80) != 0) return true;
		return false;
	}
	public boolean isSGBSupported() { // 0146
		if (rom[0x146] == 0x03) return true;
		return false;
	}
	public int getType() { // 0147
		if (rom.length>0x0147) return rom[0x147];
		return 0;
	}
	public int getROMSize() { // 0148
		if (rom[0x148] < 0x08) return 0x8000 << rom[0x148];
		if (rom[0x148] == 0x52) return 0x120000;
		if (rom[0x148] == 0x53) return 0x140000;
		if (rom[0x148] == 0x54) return 0x180000;
		return 0;
	}
	public int getRAMSize() { // 0149
		if (rom.length>0x149) {
			switch (rom[0x149]) {
			case 0x00: return 0;
			case 0x01: return 2*1024; // 2 KiB
			case 0x02: return 8*1024; // 8 KiB, 1 bank
			case 0x03: return 32*1024; // 32 KiB, 4 banks
			case 0x04: return 128*1024; // 128 KiB, 16 banks
			case 0x05: return 64*1024; // 64 KiB, 8 banks
			}
		}
		return 0;
	}
	public boolean isJapaneseRelease() { // 014A
		if (rom[0x14A]==0) return true;
		return false;
	}
	public String getLicenseeCode() { // 014B
		if (rom[0x14B]!=0x33) return Character.toString((char) rom[0x14B]);
		
		// NB, for ASCII digits: bit0-3 = digit, bit4-6 = 011
		String s = "";
		s += (char) rom[0x144]; // Licensee code (new)
		s += (char) rom[0x145];
		
		return s;
	}
	public int getGameVersion() { // 014C
		return rom[0x14C];
	}

	private void setROMBank(int bank) {
		// The offset is relative to address 0x4000, so the 0x4000-0x7FFF window adds it directly.
		// Example: bank 3 gives 3*0x4000-0x4000 = 0x8000, and address 0x4000 maps to ROM index
		// 0xC000.
		this.romBankOffset = ((bank & MASK_ROM_BANK) * 0x4000 - 0x4000);
	}
	private void setRAMBank(int bank) {
		if (bank < ram.length / (8*1024)) {
			// The offset is relative to 0xA000, so address 0xA000 with bank 2 maps to RAM index
			// 0x4000. Banks past the end of RAM are ignored and the previous offset stays in
			// effect.
			this.ramBankOffset = bank*(8*1024) - 0xA000;
		}
	}
	
	private boolean readRTC(FileInputStream f) {
		try {
			byte[] data = new byte[48];
			
			// The RTC block is 48 bytes: ten little-endian ints followed by one long timestamp. If
			// fewer bytes are present, the clock is left untouched.
			if (f.read(data) < data.length) return false;
			
			ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);

			clockSeconds = buffer.getInt();
			clockMinutes = buffer.getInt();
			clockHours = buffer.getInt();
			clockDays = buffer.getInt();
			clockControl = buffer.getInt();
			clockLatchedSeconds = buffer.getInt();
			clockLatchedMinutes = buffer.getInt();
			clockLatchedHours = buffer.getInt();
			clockLatchedDays = buffer.getInt();
			clockLatchedControl = buffer.getInt();
			clockLastTime = new Date(buffer.getLong() * 1000);
			
			// Update clock value since last playing.
			int secondsElapsed = (int) ((new Date().getTime() - clockLastTime.getTime()) / 1000L);
			
			clockSeconds += secondsElapsed;
			clockMinutes += clockSeconds / 60;
			clockSeconds %= 60;
			clockHours += clockMinutes / 60;
			clockMinutes %= 60;
			clockDays += clockHours / 24;
			clockHours %= 24;
			// Days past 255 toggle day bit 8 in clockControl. When that bit wraps back to 0, the
			// carry flag 0x80 is set, so two overflows mean 512 days have passed. Only the low 8
			// bits stay in clockDays.
			if (clockDays >= 256) {
				clockControl ^= 0x01;
				if ((clockControl & 0x01) == 0) clockControl |= 0x80;
				clockDays &= 0xFF;
			}
		} catch (IOException e) {
			return false;
		}
		return true;
	}
	
	// Load RAM data from the save file.
	protected boolean readRAMfromFile() {
		try {
			FileInputStream inputFile = new FileInputStream(makeRAMfile());
			byte[] ramdata = new byte[ram.length];
			// A short or missing RAM section leaves zeros in ramdata, which then replace the 0xFF
			// fill. The RTC bytes are read right after the RAM bytes, so the offset depends on the
			// header's RAM size.
			inputFile.read(ramdata);
			if (hasTimer) readRTC(inputFile);
			
			inputFile.close();
			
			// convert sign-byte to positive integer byte
			for (int i=0; i<ram.length; i++) { ram[i] = ramdata[i] & 0xFF; }
		} catch (FileNotFoundException e) {
			return false;
		} catch (IOException ex) { ex.printStackTrace(); }
		
		return true;
	}

	// Save RAM data to the save file.
	protected void writeRAMtoFile() {
		// Skips the file write when nothing has changed since the last save or load. The flag is
		// cleared even when the write fails.
		if (!ramChanged) return;
		try {
			File saveFile = makeRAMfile();
			if (!saveFile.exists() && saveFile.getParentFile() != null) saveFile.getParentFile().mkdirs();
			FileOutputStream outputFile = new FileOutputStream(saveFile);
			byte[] ramdata = new byte[ram.length];
			for (int i=0; i<ramdata.length; i++) {
				ramdata[i] = (byte) ram[i]; // convert to signed byte
			}
			outputFile.write(ramdata);
			if (hasTimer) {
				// This must mirror the 48-byte layout that readRTC expects: 5*4*2 bytes of ints
				// plus 8 bytes for the timestamp, written after the RAM bytes.
				ByteBuffer buffer = ByteBuffer.allocate((5 * 4) * 2 + 8).order(ByteOrder.LITTLE_ENDIAN);
				buffer.putInt(clockSeconds);
				buffer.putInt(clockMinutes);
				buffer.putInt(clockHours);
				buffer.putInt(clockDays);
				buffer.putInt(clockControl);
				buffer.putInt(clockLatchedSeconds);
				buffer.putInt(clockLatchedMinutes);
				buffer.putInt(clockLatchedHours);
				buffer.putInt(clockLatchedDays);
				buffer.putInt(clockLatchedControl);
				buffer.putLong(clockLastTime.getTime()/1000); // as unix timestamp
				outputFile.write(buffer.array());
			}
			outputFile.close();
		} catch (IOException ex) { ex.printStackTrace(); }
		ramChanged = false;
	}
	
	@Override
	public boolean hasSRAM() {
		return (ram!=null && ram.length>0);
	}
	
	@Override
	public int[] getSRAM() {
		return ram;
	}
	
	@Override
	public void reset() {
		// save data (as appropriate)
		if (hasBattery) {
			writeRAMtoFile();
		}
		
		ramEnabled = false;
		romBankOffset = 0;
		// A ROM of one bank or less has no switchable bank, so the register starts at 0 there and
		// at 1 otherwise.
		regROMBankNumber = (rom.length > 0x4000) ? 1 : 0;
		ramBankOffset = 0xA000 * -1;
	}

	@Override
	public int readByte(int address, int cheatApplied) {
		if (cheatHandler != null && cheatApplied > 0) {
			if (address == 0x40) cheatHandler.applyCheats();
			int byteValue = doReadByte(address);
			int cheated = cheatHandler.readCheat(address, byteValue);
			if (cheated >= 0) return cheated;
			return byteValue;
		} else {
			return doReadByte(address);
		}
	}
	
	private int doReadByte(int address) {
		if (address < 0x4000) { // ROM bank 0
			if (this.wisdomTree) return this.rom[address + this.romBankOffset];
			if (modeRAM) return rom[((regROMBankNumber & ~mbc1bankMask & MASK_ROM_BANK) * 0x4000) | address];
			return rom[address];
		} else if (address < 0x8000) { // ROM bank (n)
			// Reads past the end of a ROM whose size is not a power of two return open-bus 0xFF.
			if (address + romBankOffset >= rom.length) return 0xFF; // beyond the end of the ROM
			return rom[address + romBankOffset];
		} else if (mbc == 3) {
			switch (this.regRAMBankNumber) {
			// A return value of -1 marks reads that no RTC register backs, just as it does for
			// disabled RAM at the end of this method.
			case 0x4: return -1;
			case 0x5: return -1;
			case 0x6: return -1;
			case 0x7: return -1;
			case 0xD: return -1;
			case 0xE: return -1;
			case 0xF: return -1;
			case 0x8: return clockLatchedSeconds;
			case 0x9: return clockLatchedMinutes;
			case 0xA: return clockLatchedHours;
			case 0xB: return clockLatchedDays;
			case 0xC: return clockLatchedControl;
			}
		} else if (huc == 3) {
			switch(huc3mode) {
			case 0x00: case 0x0A: { // RAM 
				break; 
			}
			case 0x0C: { // RTC read value, infrared
				if (huc3accessFlags == 0x2) return 1;
				else return huc3read;
			}
			case 0x0D: return 1; // RTC read/write mode
			case 0x0E: return 0xFF; // Infrared
			default: return 1;
			}
		}
		if (ramEnabled) {
			// The mask wrap assumes ram.length is a power of two. This holds for the 512-entry
			// MBC2 RAM and every size getRAMSize returns. It also keeps 2 KiB RAM in range for the
			// whole 8 KiB window. With zero-length RAM the mask is -1, and the index is not
			// wrapped.
			return ram[(address+ramBankOffset) & (ram.length-1)]; // wrap around within the RAM size
		}
		return -1;
	}
	
	@Override
	public void processWrite(int address, int newValue, int cycles) {
		if (address < 0x8000) {
			switch (mbc) {
			case 1: processWriteMBC1(address, newValue); break;
			case 2: processWriteMBC2(address, newValue); break;
			case 3: processWriteMBC3(address, newValue, cycles); break;
			case 5: processWriteMBC5(address, newValue); break;
			default:
				if (mbc==-1) {
					if (huc==1) processWriteHuC1(address, newValue);
					if (huc==3) processWriteHuC3(address, newValue);
				}
				else if (mbc==0 && this.wisdomTree) processWriteWisdomTree(address);
				else if (mbc==0) fireNonStandardAddressWrite(address);
			}
		} else if (address >= 0xA000 && address < 0xC000) {
			if (mbc == 3) {
				switch (this.regRAMBankNumber) {
				case 0x8: { // seconds
					this.cycles = prevCycles;
					clockSeconds = newValue & 0x3F;
					break;
				}
				case 0x9: clockMinutes = newValue & 0x3F; break;
				case 0xA: clockHours = newValue & 0x1F; break;
				case 0xB: clockDays = newValue; break;
				case 0xC: clockControl = newValue; break;
				}

				ramChanged = true; // flag RAM changed

				// timer registers are not backed by RAM
				if (regRAMBankNumber >= 0x8 && regRAMBankNumber <= 0xC) return;
			} else if (huc == 3) {
				switch (this.huc3mode) {
				case 0x00: break; // RAM 
				case 0x0B: {
						// The high nybble is the HuC-3 command and the low nybble is its data. The
						// access index walks 4-bit digits: 0-2 hold minutes and 3-6 hold days.
						switch (newValue >> 4) {
						case 0x1: { // RTC read command
							if (huc3accessIndex < 0x3) {
								huc3read = (clockMinutes >> (huc3accessIndex * 4)) & 0xf;
							} else if (huc3accessIndex < 0x7) {
								huc3read = (clockDays >> ((huc3accessIndex - 0x3) * 4)) & 0xf;
							}

							huc3accessIndex += 1;
							break;
						}
						case 0x3: case 0x2: { // RTC write command
							if (huc3accessIndex < 0x3) {
								clockMinutes &= ~(0xf << (huc3accessIndex * 4));
								clockMinutes |= (newValue & 0xf) << (huc3accessIndex * 4);
							} else if (huc3accessIndex < 0x7) {
								clockDays &= ~(0xf << ((huc3accessIndex - 0x3) * 4));
								clockDays |= (newValue & 0xf) << ((huc3accessIndex - 0x3) * 4);		
							}
							// Command 0x3 writes and advances the index. Command 0x2 writes
							// without advancing it.
							if ((newValue >> 4) == 0x3) huc3accessIndex += 1;
							break;
						}
						case 0x4: { // 0x4* : Set lower access index nybble
							huc3accessIndex = (huc3accessIndex & 0xF0) | (newValue & 0xF);
							break;
						}
						case 0x5: { // 0x5* : Set upper access index nybble
							huc3accessIndex = (newValue & 0xF0) | (huc3accessIndex & 0xF);
							break;
						}
						case 0x6: { // 0x6* : Set access flags
							huc3accessFlags = (newValue & 0xF);
							break;
						}
						}
					
						return;
					}
				case 0x0C: return; // RTC read value, infrared
				case 0x0D: return; // RTC read/write mode
				case 0x0E: return; // infrared
				}
			}
			if (ramEnabled) {
				// Only bits inside ramMask are stored. The other bits read back as 1, so MBC2
				// nybble RAM returns 0xF0 | value. ramChanged is raised only when the stored value
				// actually differs, which avoids needless save-file writes.
				if (ram[(address+ramBankOffset) & (ram.length-1)] != ((this.ramMask ^ 0xFF) | (newValue & this.ramMask))) this.ramChanged = true;
				ram[(address+ramBankOffset) & (ram.length-1)] = ((this.ramMask ^ 0xFF) | (newValue & this.ramMask));
			}
		}
	}
	
	@Override
	public void update(int cycles) {
		// update cycles for RTC
		if ((clockControl & 0x40) == 0) this.cycles += cycles; // run if halt flag is off
		// the clock time itself is advanced when the MBC3 latch register is written
	}
	
	// Generic MBC1 bank writes
	// Write 	Register						Mask	Address Range	Size
	// 1 		RAM Enable						0F		0000-1FFF		8 KB
	// 2 		ROM Bank Number				1F		2000-3FFF		8 KB
	// 3 		RAM Bank Number or ROM High 	03		4000-5FFF		8 KB
	//			Bank Number
	// 4 		Mode Select 					01		6000-7FFF		8 KB
	private void processWriteMBC1(int address, int newValue) {
		if ((address & 0x1EFF) != 0x0000) {
			fireNonStandardAddressWrite(address);
		}

		switch (address >> 13) {
		case 0x0: {  // 0000-1FFF		RAM enable
			// The flush happens before ramEnabled is cleared, because the condition checks that
			// RAM was enabled just before this write.
			if ((newValue & 0xF) != 0x0A && this.ramEnabled && hasBattery) { // flushing RAM at unset (disable)
				long t = System.currentTimeMillis();
				// Writing the save file on every RAM disable would hit the disk constantly.
				// Flushes are limited to one every 5 seconds. Changes that a skipped flush leaves
				// unwritten stay flagged for a later flush or shutdown.
				if (t - lastWriteMillis >= 5000) {
					writeRAMtoFile();
					lastWriteMillis = t;
				}
			}
			this.ramEnabled = ((newValue & 0xF) == 0x0A && this.ram.length > 0);
			return;
		}
		case 0x1:  	// 2000-3FFF		ROM bank (lower 5 bits)
		{
			newValue &= 0x1F;
			if (newValue == 0x00) newValue = 0x01; // disallow zero value for lower bits
			// Only the low bits selected by mbc1bankMask are replaced. The high bits set through
			// 4000-5FFF are kept. Example with shift 5: a high value of 1 and a low value of 2
			// give bank 0x22.
			regROMBankNumber = (regROMBankNumber & ~mbc1bankMask) | newValue;

			setROMBank(regROMBankNumber);
			return;
		}
		case 0x2: { // 4000-5FFF		RAM bank (hi bits) / ROM bank (if large ROM)
			regRAMBankNumber = (newValue & 0x03);
			// In multicart mode the shift is 4, so the two high bits select a 16-bank block
			// instead of a 32-bank block.
			regROMBankNumber = ((newValue & 0x03) << this.mbc1bankShift) | (regROMBankNumber & this.mbc1bankMask);
			// RAM bank only switches in RAM mode
			if (modeRAM) setRAMBank(regRAMBankNumber);
			
			setROMBank(regROMBankNumber);
			return;
		} case 0x3: { // 6000-7FFF 		RAM/ROM mode select
			// NB. re-aligns banks as appropriate
			if (modeRAM && (newValue & 1) == 0) {
				setRAMBank(0);
			} else if (!modeRAM && (newValue&1) != 0) {
				setRAMBank(regRAMBankNumber);
			}
			modeRAM = ((newValue & 0x1) != 0);
			return;
		}
		}
	}

	// Generic MBC2 bank writes
	private void processWriteMBC2(int address, int newValue) {
		if (address >> 14 != 0) return; // must be within bank 0
	
		// On MBC2 only address bit 8 chooses between RAM enable and the ROM bank. All other
		// address bits in 0000-3FFF are ignored.
		switch (address & 0x100) {
		case 0x00: {  // 0000-3FFF ... A8 == 0
			// bit 8 must be clear for RAM register write
			if ((newValue & 0xF) != 0x0A && this.ramEnabled && hasBattery) { // flushing RAM at unset (disable)
				long t = System.currentTimeMillis();
				if (t - lastWriteMillis >= 5000) {
					writeRAMtoFile();
					lastWriteMillis = t;
				}
			}
			this.ramEnabled = ((newValue & 0xF) == 0x0A);
			return;
		}
		case 0x100: {  // 0000-3FFF ... A8 == 1
			// bit 8 must be set for ROM register write
			// ROM bank (lower 4 bits)
			newValue &= 0xF;
			if (newValue == 0x0) newValue = 0x1; // disallow zero value for lower bits
			regROMBankNumber = newValue;
	
			setROMBank(regROMBankNumber);
			return;
		}
		}
	}

	// MBC3 bank writes, with real-time clock latching
	private void processWriteMBC3(int address, int newValue, int cycles) {
		if ((address & 0x1FFF) != 0x0000) {
			fireNonStandardAddressWrite(address);
		}
		
		switch (address >> 13) {
		case 0x0: {  // 0000-1FFF		RAM and timer enable
			if ((newValue & 0xF) != 0x0A && this.ramEnabled && hasBattery) { // flushing RAM at unset (disable)
				long t = System.currentTimeMillis();
				if (t - lastWriteMillis >= 5000) {
					writeRAMtoFile();
					lastWriteMillis = t;
				}
			}
			this.ramEnabled = ((newValue & 0xF) == 0x0A && this.ram.length > 0);
			return;
		}
		case 0x1: { // 2000-3FFF		ROM bank (lower 7 bits)
			// Unlike MBC1, the value is not masked, so MASK_ROM_BANK in setROMBank keeps it within
			// the ROM.
			if (newValue == 0x00) newValue = 0x01; // disallow zero value for lower bits
	
			regROMBankNumber = newValue;
			setROMBank(regROMBankNumber);
			return;
		}
		case 0x2: {  // 4000-5FFF		RAM bank/RTC reg
			regRAMBankNumber = (newValue & 0x0F);
	
			// Only the low two bits select a RAM bank. Values 0x8-0xC are kept in regRAMBankNumber
			// so that reads and writes can route to the RTC registers.
			setRAMBank(regRAMBankNumber & 0x3);
			return;
		}
		case 0x3: { // 6000-7FFF		Latch clock data
			if (hasTimer) {
				if ((this.clockControl & 0x40) == 0) update(cycles); // run if halt flag is off
				
				// one second is 4194304 cycles
				long secondsElapsed = (this.cycles - this.prevCycles) / 4194304;
				if (secondsElapsed > 0) {
					this.prevCycles = this.cycles;
					long total = this.clockSeconds + secondsElapsed;
					this.clockSeconds = (int) (total % 60);
					total = this.clockMinutes + total / 60;
					this.clockMinutes = (int) (total % 60);
					total = this.clockHours + total / 60;
					this.clockHours = (int) (total % 24);
					total = this.clockDays + ((this.clockControl & 0x01) << 8) + total / 24;
					if (total >= 512) this.clockControl |= 0x80;
					this.clockControl = (this.clockControl & ~0x01) | (int) ((total >> 8) & 0x01);
					this.clockDays = (int) (total & 0xFF);
				}
		
				// The cycles passed in were added by update() just above. Subtracting them here
				// keeps this.cycles from counting the same cycles twice when the frame's regular
				// update() call also adds them.
				this.cycles -= cycles;
				
				this.clockLastTime = new Date();
				this.clockLatchedSeconds = this.clockSeconds;
				this.clockLatchedMinutes = this.clockMinutes;
				this.clockLatchedHours = this.clockHours;
				this.clockLatchedDays = this.clockDays;
				// Only the halt bit (0x40), the day-counter carry (0x80) and day bit 8 (0x01) of
				// the control register are latched.
				this.clockLatchedControl = this.clockControl & 0xC1;
			}
			
			return;
		}
		}
	}
	
	
	private void processWriteMBC5(int address, int newValue) {
		switch (address >> 13) {
		case 0x0: {  // 0000-1FFF		RAM enable
			if ((address & 0x1FFF) != 0x0000) {
				fireNonStandardAddressWrite(address);
			}
			
			if ((newValue & 0xF) != 0x0A && this.ramEnabled && hasBattery) { // flushing RAM at unset (disable)
				long t = System.currentTimeMillis();
				if (t - lastWriteMillis >= 5000) {
					writeRAMtoFile();
					lastWriteMillis = t;
				}
			}
			this.ramEnabled = ((newValue & 0xF) == 0x0A && this.ram.length > 0);
			return;
		}
		case 0x1:  { // 2000-3FFF 		ROM bank
			if ((address&0x0FFF) != 0x0000) {
				fireNonStandardAddressWrite(address);
			}
			
			if ((address & 0x1000)!=0) { // 3xxx
				// MBC5 uses a 9-bit bank number. 3xxx sets bit 8 and 2xxx sets the low 8 bits.
				// Bank 0 is allowed here.
				this.regROMBankNumber = (regROMBankNumber & 0x00FF) | ((newValue & 0x01) << 8);
			} else { // 2xxx
				this.regROMBankNumber = (regROMBankNumber & 0x0100) | newValue;
			}
			
			setROMBank(regROMBankNumber);
			return;
		}
		case 0x2: { // 4000-5FFF 		RAM bank  (bit 3 = rumble for Rumble Pak, lower 3 bits for other)
			if ((address & 0x1FFF) != 0x0000) {
				fireNonStandardAddressWrite(address);
			}
			
			if (hasRumble) {
				// On rumble carts bit 3 drives the motor, so it is cleared before the value is
				// used as a RAM bank.
				newValue &= 0x07; // bit 3 is for rumble
			}

			this.regRAMBankNumber = (newValue & 0x0F);
			setRAMBank(regRAMBankNumber);
			return;
		}
		case 0x3: fireNonStandardAddressWrite(address); return; // unknown purpose
		}
	}

	// HuC-1 ROM/RAM mapper
	private void processWriteHuC1(int address, int newValue) {
		switch (address >> 13) {
		case 0x0: {  // 0000-1FFF		RAM enable/IR mode
			if ((newValue & 0xF) == 0x0E && this.ramEnabled && hasBattery) { // flushing RAM at unset (enable IR)
				long t = System.currentTimeMillis();
				if (t - lastWriteMillis >= 5000) {
					writeRAMtoFile();
					lastWriteMillis = t;
				}
			}
			this.ramEnabled = ((newValue & 0xF) != 0x0E);
			return;
		}
		case 0x1:  { // 2000-3FFF 		ROM bank
			regROMBankNumber = newValue;
			setROMBank(regROMBankNumber);
			return;
		}
		case 0x2: { // 4000-5FFF 		RAM bank/IR regs
			regRAMBankNumber = newValue;

			setRAMBank(regRAMBankNumber);
			return;
		}
		case 0x3: return; // 6000-7FFF		unused
		}
	}

	// HuC-3 RTC/ROM/RAM/IR mapper
	private void processWriteHuC3(int address, int newValue) {
		switch (address >> 13) {
		case 0x0: {  // 0000-1FFF		SRAM enable/flags
			if ((newValue & 0xF) != 0x0A && this.ramEnabled && hasBattery) { // flushing RAM at unset (disable)
				long t = System.currentTimeMillis();
				if (t - lastWriteMillis >= 5000) {
					writeRAMtoFile();
					lastWriteMillis = t;
				}
			}
			this.huc3mode = newValue & 0xF;
			this.ramEnabled = (this.huc3mode == 0x0A);
			return;
		}
		case 0x1:  { // 2000-3FFF 		ROM bank
			regROMBankNumber = newValue;
			setROMBank(regROMBankNumber);
			return;
		}
		case 0x2: { // 4000-5FFF 		RAM bank
			regRAMBankNumber = newValue;
			setRAMBank(regRAMBankNumber);
			return;
		}
		case 0x3: return; // 6000-7FFF		unused
		}
	}
	
	private void processWriteWisdomTree(int address) {
		// the written address selects the 32K bank
		this.romBankOffset = (address & this.MASK_ROM_BANK>>1)*0x8000;
	}


	private int[] getMBCwrites(int romBank, int ramBank, boolean modeRam, boolean ramOn) {
		switch (this.mbc) {
		case 1: {
			return new int[] { 
				0x0000, (ramOn ? 0x0A : 0x00),
				0x2000, romBank,
				0x4000, ramBank,
				0x6000, (modeRam ? 0x01 : 0x00)
			};
		}
		case 2: {
			return new int[] { 
				0x0000, (ramOn ? 0x0A : 0x00),
				0x0100, romBank
			};
		}
		case 3: {
			return new int[] { 
				0x0000, (ramOn ? 0x0A : 0x00),
				0x2000, romBank,
				0x4000, ramBank,
				0x6000, 0x00
			};
		}
		case 5: {
			return new int[] { 
					0x0000, (ramOn ? 0x0A : 0x00),
					0x2000, romBank&0xFF,
					0x3000, romBank>>8,
					0x4000, ramBank
				};
		}
		}
		return null;
	}

	
	/** Returns a set of methods for getting/applying a lightweight save-state for the cartridge **/
	public State getState() {
		return new RegularState() {
			@Override
			public State clone() { return new StateClone(this); }
			@Override
			public WriteBasedState toWriteBased() { return new WriteBasedStateClone(this); }

			@Override
			public int getROMBankNumber() { return regROMBankNumber; }
			@Override
			public int getRAMBankNumber() { return regRAMBankNumber; }
			@Override
			public boolean isModeRam() { return modeRAM; }
			@Override
			public boolean isRamEnabled() { return ramEnabled; }
			
			@Override
			public int[] getRAM() { return ram; }
			@Override
			public int getClockSeconds() { return clockSeconds; }
			@Override
			public int getClockMinutes() { return clockMinutes; }
			@Override
			public int getClockHours() { return clockHours; }
			@Override
			public int getClockDays() { return clockDays; }
			@Override
			public int getClockControl() { return clockControl; }
			@Override
			public int getClockLatchedSeconds() { return clockLatchedSeconds; }
			@Override
			public int getClockLatchedMinutes() { return clockLatchedMinutes; }
			@Override
			public int getClockLatchedHours() { return clockLatchedHours; }
			@Override
			public int getClockLatchedDays() { return clockLatchedDays; }
			@Override
			public int getClockLatchedControl() { return clockLatchedControl; }
			@Override
			public Date getClockLastTime() { return hasTimer ? clockLastTime : null; }
			
		};
	}
	
	/** Replaces the cartridge state with the state given.
	 * @param state			- state to use.
	 * @param skipRam	- if true, do not write <code>state</code>'s RAM to the cartridge's RAM. */
	public void setState(State state, boolean skipRam) {
		if (state instanceof WriteBasedState) {
			int[] stateData = ((WriteBasedState) state).getWrites();
			if (stateData != null) {
				for (int i=0; i<stateData.length; i+=2) {
					// Replays the saved register writes through processWrite, so banking goes
					// through each mapper's own rules. Passing 0 cycles means an MBC3 latch replay
					// does not move the clock.
					processWrite(stateData[i], stateData[i+1], 0);
				}
			}
		} else if (state instanceof RegularState) {
			RegularState r = (RegularState) state;
			// setBank1 maps bank 0 to 1 for MBC1-3 and recomputes romBankOffset. Setting
			// regROMBankNumber directly would leave the mapping stale.
			setBank1(r.getROMBankNumber());
			setSRAMbank(r.getRAMBankNumber());
			this.modeRAM = r.isModeRam();
			this.ramEnabled = r.isRamEnabled();
		}
		
		if (!skipRam && state.getRAM() != null) {
			// Copies only the shorter of the two arrays, so a state from a cart with a different
			// RAM size does not overflow.
			System.arraycopy(state.getRAM(), 0, this.ram, 0, Math.min(ram.length, state.getRAM().length));
		}
	}
	
	
	
	/** State object for storing a lightweight save-state for the cartridge.
	 * Provides the registers as writes to memory. */
	public interface WriteBasedState extends State {
		/** Returns address/value pairs of writes to apply to the cartridge. */
		public int[] getWrites();
	}
	
	/** State object for storing a lightweight save-state for the cartridge.
	 * Stores and retrieves register values as appropriate. */
	public interface RegularState extends State {
		public int getROMBankNumber();
		public int getRAMBankNumber();
		public boolean isModeRam();
		public boolean isRamEnabled();
	}
	
	/** State object for storing a lightweight save-state for the cartridge. */
	public interface State {
		/** Returns a clone of the state. */
		public State clone();
		/** Returns a write-based copy of the state. */
		public WriteBasedState toWriteBased();
		
		public int[] getRAM();
		/** RTC: Returns the 6-bit clock seconds counter value. */
		public int getClockSeconds();
		/** RTC: Returns the 6-bit clock minutes counter value. */
		public int getClockMinutes();
		/** RTC: Returns the 5-bit clock hours counter value. */
		public int getClockHours();
		/** RTC: Returns the clock days counter value. */
		public int getClockDays();
		/** RTC: Returns the RTC control flags/day counter MSB. */
		public int getClockControl();
		/** RTC: Returns the latched 6-bit clock seconds counter value. */
		public int getClockLatchedSeconds();
		/** RTC: Returns the latched 6-bit clock minutes counter value. */
		public int getClockLatchedMinutes();
		/** RTC: Returns the latched 5-bit clock hours counter value. */
		public int getClockLatchedHours();
		/** RTC: Returns the latched clock days counter value. */
		public int getClockLatchedDays();
		/** RTC: Returns the latched RTC control flags/day counter MSB. */
		public int getClockLatchedControl();
		/** RTC: Returns the time the clock was last updated, or null without a clock. */
		public Date getClockLastTime();
	}
	
	/** State clone object for storing a lightweight save-state for the cartridge.
	 * Stores and retrieves register values as appropriate. */
	private class StateClone implements RegularState {
		private final int
			regROMBankNumber,
			regRAMBankNumber;
		private final boolean
			modeRAM,
			ramEnabled;
		private final int[] ram;
		private final int 
			clockSeconds, clockMinutes, clockHours, clockDays, clockControl,
			clockLatchedSeconds, clockLatchedMinutes, clockLatchedHours, clockLatchedDays, clockLatchedControl;
		private final Date clockLastTime;
		
		public StateClone(State s) {
			RegularState r = (RegularState) s;
			this.regROMBankNumber = r.getROMBankNumber();
			this.regRAMBankNumber = r.getRAMBankNumber();
			this.modeRAM = r.isModeRam();
			this.ramEnabled = r.isRamEnabled();
			
			// The RAM array reference is shared, not copied, so a clone taken from a live state
			// sees later RAM writes.
			this.ram = s.getRAM();
			this.clockSeconds = s.getClockSeconds();
			this.clockMinutes = s.getClockMinutes();
			this.clockHours = s.getClockHours();
			this.clockDays = s.getClockDays();
			this.clockControl = s.getClockControl();
			this.clockLatchedSeconds = s.getClockLatchedSeconds();
			this.clockLatchedMinutes = s.getClockLatchedMinutes();
			this.clockLatchedHours = s.getClockLatchedHours();
			this.clockLatchedDays = s.getClockLatchedDays();
			this.clockLatchedControl = s.getClockLatchedControl();
			this.clockLastTime = s.getClockLastTime();
		}
		
		@Override
		public State clone() { return new StateClone(this); }
		@Override
		public WriteBasedState toWriteBased() { return new WriteBasedStateClone(this); }

		@Override
		public int getROMBankNumber() { return regROMBankNumber; }
		@Override
		public int getRAMBankNumber() { return regRAMBankNumber; }
		@Override
		public boolean isModeRam() { return modeRAM; }
		@Override
		public boolean isRamEnabled() { return ramEnabled; }
		
		@Override
		public int[] getRAM() { return ram; }
		@Override
		public int getClockSeconds() { return clockSeconds; }
		@Override
		public int getClockMinutes() { return clockMinutes; }
		@Override
		public int getClockHours() { return clockHours; }
		@Override
		public int getClockDays() { return clockDays; }
		@Override
		public int getClockControl() { return clockControl; }
		@Override
		public int getClockLatchedSeconds() { return clockLatchedSeconds; }
		@Override
		public int getClockLatchedMinutes() { return clockLatchedMinutes; }
		@Override
		public int getClockLatchedHours() { return clockLatchedHours; }
		@Override
		public int getClockLatchedDays() { return clockLatchedDays; }
		@Override
		public int getClockLatchedControl() { return clockLatchedControl; }
		@Override
		public Date getClockLastTime() { return clockLastTime; }
	}
	
	/** State clone object for storing a lightweight save-state for the cartridge.
	 * Meant to be used like a set of writes to the cartridge's register addresses. */
	private class WriteBasedStateClone extends StateClone implements WriteBasedState {
		private final int[] writes;
		
		public WriteBasedStateClone(State s) {
			super(s);
			// The writes come from the registers stored in s. A null result,
			// for unhandled mappers, makes setState skip register restore.
			this.writes = GBCartridge.this.getMBCwrites(getROMBankNumber(), getRAMBankNumber(), isModeRam(), isRamEnabled());
		}
		
		@Override
		public WriteBasedState toWriteBased() { return this; }
		
		@Override
		public int[] getWrites() { return this.writes; }
	}
}
