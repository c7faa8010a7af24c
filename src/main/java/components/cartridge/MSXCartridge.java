/*
 * Emulates an MSX ROM cartridge: it holds the ROM image and picks a bank-switching scheme from the
 * image's size, header position, a start signature or its CRC32, or else works the scheme out at
 * run time from the first register writes and reads. Each scheme is an inner Mapper class that
 * works on the outer class's shared frame bank numbers, ram array and SRAM flags. A mapper may
 * replace the outer mapper field, after which every readByte and processWrite goes to the new one.
 * Save RAM is loaded from a file in the file constructor and written back on reset, on shutdown
 * and, throttled, when ASCII16 SRAM is switched out. getState and setState move bank numbers,
 * flags and RAM in and out through the State interface.
 */
package components.cartridge;

import components.sound.SCC;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import msx.MSXDevice;

import patching.IPS;

import util.io.IOUtilities;

public class MSXCartridge extends Cartridge implements MSXDevice {
	private int[] ram=new int[0];
	/**
	 * Bank register values are ANDed with this all-ones mask, so 8KB bank numbers wrap into
	 * 0..MASK_BANK; the ASCII16 mapper uses MASK_BANK>>1 for its 16KB banks.
	 */
	private final int MASK_BANK;
	
	/**
	 * Bank numbers for the four switchable frames. Every mapper inner class reads and writes these
	 * same outer fields, so values survive a mapper switch during auto-detection. Their unit, 8KB
	 * or 16KB, depends on the active mapper.
	 */
	private int frame3ROMPageNumber;
	private int frame2ROMPageNumber;
	private int frame1ROMPageNumber;
	private int frame0ROMPageNumber;
	/**
	 * SRAM page reported through getSRAMbank and State; setState sizes the RAM array from it.
	 */
	private int ramPageNumber;
	private boolean ramWriteProtect;
	private boolean ramEnabled;
	/**
	 * Set by ASCII16 writes that actually change a RAM byte; writeRAMtoFile does nothing while it
	 * is false.
	 */
	private boolean ramChanged;
	/**
	 * Time of the last throttled save made when ASCII16 SRAM is switched out; it starts at 0, so
	 * the first such save is not delayed.
	 */
	protected long lastWriteMillis;
	
	/**
	 * Sound chip for the Konami SCC mapper; while null, reads of its area give 0xff and writes to
	 * it are dropped.
	 */
	private SCC scc;
	
	/**
	 * Reads save RAM, normalizes the ROM to whole 8KB banks, then picks a mapper; later checks
	 * override earlier ones, and if none match, the AutoDetectMapper built by the field
	 * initializer stays.
	 */
	public MSXCartridge(String filename, IPS ipsFile)throws IOException {
		super(filename, ipsFile);
		readRAMfromFile();
		// mirror small ROMs to fill 8KB
		if (rom.length<8192) {
			// size becomes the smallest power of two not below the ROM length, and a copy is
			// placed every size bytes. Example: a 3000-byte ROM gives size 4096, copies at 0 and
			// 4096, and bytes 3000-4095 of each copy stay 0xFF.
			int size = 1;
			int[] newRom=new int[8192];
			Arrays.fill(newRom,255);
			while (size<rom.length) size<<=1;
			for (int i=0;i+size<=newRom.length;i+=size) System.arraycopy(rom,0,newRom,i,rom.length);
			rom = newRom;
		} else if ((rom.length & 8191)!=0) {
			// pad last bank
			int[] newRom=new int[rom.length + (8192-(rom.length & 8191))];
			// Example: 20000 bytes leaves 3616 in the last bank, so the array grows by 4576 to
			// 24576 and the tail reads as 0xFF.
			Arrays.fill(newRom,255);
			System.arraycopy(rom,0,newRom,0,rom.length);
			rom = newRom;
		}
		// Size gives the first guess: NoMapper up to 32KB, NoMapper64 up to 48KB, and RtypeMapper
		// for larger images with the header at 0x5c000; anything else keeps auto-detection.
		if (rom.length<=32768) mapper = new NoMapper();
		else if (rom.length<=49152) mapper = new NoMapper64();
		else if (this.getHeaderAddress()==0x5c000) mapper = new RtypeMapper();
		
		if (rom.length>10) {
			// An exact 11-byte match at the start of the image selects Total128mapper whatever the
			// size; the length check above keeps these indexes in range.
			if (rom[0]==0x41 && rom[1]==0x42 && rom[2]==0x34 && rom[3]==0x46 && rom[4]==0 && rom[5]==0x1c &&
	         	rom[6]==0xbe && rom[7]==0xbe && rom[8]==0xc3 && rom[9]==0x62 && rom[10]==0x06) {
				mapper = new Total128mapper();
			}
		}
		// known ASCII 16KB cartridges
		int CRC32 = calcCRC32();
		// A checksum in this list forces Ascii16Mapper, overriding every earlier choice.
		if (CRC32==0xa9a66075) {
			mapper = new Ascii16Mapper();
		} else if(CRC32==0x5f354e65) {
			mapper = new Ascii16Mapper();
		} else if (CRC32==0xf35df283 || CRC32==0x4708bdd1) {
			mapper = new Ascii16Mapper();
		}	

		// Example: a 96KB image gives 0x17FFF/0x2000 = 11, and the loop climbs 11, 12, 13, 14 to
		// 15, the first value of the form 2^k-1. A 128KB image starts at 15 and keeps it, and an
		// 8KB image gives 0.
		int j = (rom.length-1)/0x2000;
		while ( (j & (j+1))!=0 ) j++;	// round to power of two
		MASK_BANK=j;
		
		// No RAM has changed yet, so the flush inside reset writes nothing; the call lets the
		// chosen mapper set its start banks.
		reset();
	}
	
	/**
	 * Constructs a new Cartridge based on the given data.
	 * @param rom - data to use for this Cartridge
	 */
	public MSXCartridge(int[] rom) {
		// Unlike the file constructor, no save RAM is read and the array is neither mirrored nor
		// padded, so MASK_BANK and the mapper choice use its raw length.
		super(rom);
		if (rom.length<=32768) mapper = new NoMapper();
		else if (rom.length<=49152) mapper = new NoMapper64();
		else if (this.getHeaderAddress()==0x5c000) mapper = new RtypeMapper();
		
		if (rom.length>10) {
			if (rom[0]==0x41 && rom[1]==0x42 && rom[2]==0x34 && rom[3]==0x46 && rom[4]==0 && rom[5]==0x1c &&
	         	rom[6]==0xbe && rom[7]==0xbe && rom[8]==0xc3 && rom[9]==0x62 && rom[10]==0x06) {
				mapper = new Total128mapper();
			}
		}
		// known ASCII 16KB cartridges
		int CRC32=calcCRC32();
		if (CRC32==0xa9a66075) {
			mapper = new Ascii16Mapper();
		} else if(CRC32==0x5f354e65) {
			mapper = new Ascii16Mapper();
		} else if (CRC32==0xf35df283 || CRC32==0x4708bdd1) {
			mapper = new Ascii16Mapper();
		}

		int j = (rom.length-1)/0x2000;
		while ( (j & (j+1))!=0 ) j++;	// round to power of two
		MASK_BANK=j;
		
		reset();
	}
	/**
	 * Gets the first memory page (0-3) used by the entries of the cartridge header.
	 */
	public int getFirstPage() {
		// Takes the lowest non-zero header entry among init, statement, device and text, and
		// returns its 16KB page. Example: init 0x4010 with the others 0 gives page 1. Without a
		// header every entry is 0, giving page 0. A 32KB ROM whose lowest entry is in page 2 is
		// reported as page 1.
		int page = getInitAddress();
		if (page==0 || getStatementAddress()>0 && getStatementAddress()<page) page = getStatementAddress();
		if (page==0 || getDeviceAddress()>0 && getDeviceAddress()<page) page = getDeviceAddress();			
		if (page==0 || getTextAddress()>0 && getTextAddress()<page) page = getTextAddress();
		if (page>>14==2 && rom.length==0x8000) return 1;
		else return page>>14;
	}

	/**
	 * Looks for the 'AB' marker at ROM offset 0, then 0x4000, then 0x5c000, returning the first
	 * offset found or -1; each probe first checks that ten header bytes fit.
	 */
	public int getHeaderAddress() {
		if (rom.length<10) return -1;
		if (rom[0]=='A' && rom[1]=='B') return 0;
		if (rom.length<0x4000+10) return -1;
		if (rom[0x4000]=='A' && rom[0x4001]=='B') return 0x4000;
		if (rom.length<0x5c000+10) return -1;							//R-Type
		if (rom[0x5c000]=='A' && rom[0x5c001]=='B') return 0x5c000;
		return -1;
	}
	public String getID() {
		int hA = getHeaderAddress();
		if (hA<0) return "";
		return Character.toString((char)rom[hA])+Character.toString((char)rom[hA+1]);
	}
	/**
	 * Header words are little-endian: offset 2 is the low byte and offset 3 the high byte. Returns
	 * 0 without a header, the same value getFirstPage treats as an absent entry; the three getters
	 * below read offsets 4, 6 and 8 the same way.
	 */
	public int getInitAddress() {
		int hA = getHeaderAddress();
		if (hA<0) return 0;
		return (rom[hA+3]<<8) | rom[hA+2];
	}
	public int getStatementAddress() {
		int hA = getHeaderAddress();
		if (hA<0) return 0;
		return (rom[hA+5]<<8) | rom[hA+4];
	}
	public int getDeviceAddress() {
		int hA = getHeaderAddress();
		if (hA<0) return 0;
		return (rom[hA+7]<<8) | rom[hA+6];
	}
	public int getTextAddress() {
		int hA = getHeaderAddress();
		if (hA<0) return 0;
		return (rom[hA+9]<<8) | rom[hA+8];
	}

	/**
	 * Address queries delegate to whichever mapper is current, so their results change once
	 * auto-detection replaces it.
	 */
	@Override
	public boolean isROMaddress(int address) {
		return mapper.isROMaddress(address);	
	}

	@Override
	public boolean isSRAMaddress(int address) {
		return mapper.isSRAMaddress(address);		
	}

	@Override
	public int mapAddress(int address) {
		return mapper.mapAddress(address);
	}
	@Override
	public int mapAddress(int address,int bank) {
		return mapper.mapAddress(address, bank);
	}
	@Override
	public void setBank0(int newBank) {
		// Masking wraps the value into the banks that MASK_BANK allows.
		frame0ROMPageNumber = newBank & MASK_BANK;
	}
	@Override
	public void setBank1(int newBank) {
		frame1ROMPageNumber = newBank & MASK_BANK;
	}
	@Override
	public void setBank2(int newBank) {
		frame2ROMPageNumber = newBank & MASK_BANK;
	}
	@Override
	public void setBank3(int newBank) {
		frame3ROMPageNumber = newBank & MASK_BANK;
	}
	@Override
	public void setSRAMenabled(boolean enabled) {
		ramEnabled = enabled;
	}
	@Override
	public void setSRAMbank(int newBank) {
		ramPageNumber = newBank;
	}
	@Override
	public int getBank0() {
		return frame0ROMPageNumber;
	}
	@Override
	public int getBank1() {
		return frame1ROMPageNumber;
	}
	@Override
	public int getBank2() {
		return frame2ROMPageNumber;
	}
	@Override
	public int getBank3() {
		return frame3ROMPageNumber;
	}
	
	@Override
	public int getBank(int addr) {	// addresses outside 0x4000-0xbfff return bank 0
		// Which frame an address falls in depends on the bank size: 0x9000 is frame 2 with 8KB
		// banks ((0x9000-0x4000)/0x2000) but frame 1 with 16KB banks, where frames 2 and 3 are
		// never reached.
		if (addr<0x4000) return 0;
		if (addr<0xc000) {
			switch ((addr-0x4000)/getBankSize()) {
			case 0: return frame0ROMPageNumber;
			case 1: return frame1ROMPageNumber;
			case 2: return frame2ROMPageNumber;
			case 3: return frame3ROMPageNumber;
			}
		}
		return 0;
	}
	@Override
	public void setBank(int addr, int bank) {
		// Uses the same frame selection as getBank; addresses outside 0x4000-0xbfff are ignored.
		if (addr<0x4000) return;
		if (addr<0xc000) {
			switch ((addr-0x4000)/getBankSize()) {
			case 0: frame0ROMPageNumber = bank; break;
			case 1: frame1ROMPageNumber = bank; break;
			case 2: frame2ROMPageNumber = bank; break;
			case 3: frame3ROMPageNumber = bank; break;
			}
		}
	}
	@Override
	public int getBankSize() {
		// 16KB only for Ascii16Mapper; every other mapper, including the R-Type one that pages in
		// 16KB blocks, is reported as 8KB.
		return mapper instanceof Ascii16Mapper ? 16384 : 8192;
	}
	@Override
	public boolean isSRAMenabled() {
		return ramEnabled;
	}
	@Override
	public int getSRAMbank() {
		return ramPageNumber;
	}
	@Override
	public void shutdown() {
		// Flushes changed save RAM to disk.
		writeRAMtoFile();
	}
	
	public void setSCC(SCC scc) {
		this.scc = scc;
	}
	
	public int getMapper() {
		// Returns a numeric code for the mapper type; for NoMapper the code depends on where the
		// ROM starts. An AutoDetectMapper that has not decided yet, and any type not listed, give
		// 0.
		if (mapper instanceof NoMapper64) return 13;
		if (mapper instanceof NoMapper) {
			if (((NoMapper)mapper).offset8000) return 11;
			else if (((NoMapper)mapper).offset0) return 12;
			else return 10;
		}
		if (mapper instanceof Total128mapper) return 9;
		if (mapper instanceof RtypeMapper) return 7;
		if (mapper instanceof Konami8Mapper) return 1;
		if (mapper instanceof Konami8sccMapper) return 2;
		if (mapper instanceof Ascii16Mapper) return 3;
		if (mapper instanceof Ascii8Mapper) return 4;
		return 0;
	}
	
	/**
	 * Instance field initializers run after the superclass constructor but before either
	 * constructor body, so this AutoDetectMapper computes its offset from the ROM as loaded,
	 * before any padding; the constructors may then replace it.
	 */
	protected Mapper mapper = new AutoDetectMapper();

	/**
	 * Tries to auto-detect the mapper (No Mapper/ASCII 8kB/ASCII 16kB/Konami 8kB).
	 * This uses heuristics, so it is not 100% reliable.
	 * Write accesses to addresses can be used as an indication what kind
	 * of mapper is used:
	 * - 0x6000 => ASCII16 or Konami 8kB
	 * - 0x7000 => ASCII16 when 0x10 is written, otherwise the second frame is changed
	 * - 0x6800, 0x7800 => ASCII 8kB
	 * - 0x5000, 0x9000, 0xB000 => Konami 8kB with SCC
	 * - 0x8000 and 0xA000 => Konami 8kB without SCC, unless a write to 0x8000
	 *                         looks like a RAM test
	 */
	public class AutoDetectMapper implements Mapper {
		/**
		 * Amount subtracted from a CPU address to get the ROM index. Example: a header at 0 gives
		 * 0x4000, so ROM byte 0 appears at 0x4000; a header at 0x4000 gives 0; no header (-1)
		 * gives 0x4001, rounded down to 0x4000.
		 */
		private final int offset;
		/**
		 * Set by writes to the 0x6000 and 0x7000 register areas and by a read of 0x8000; readByte
		 * and processWrite combine them to choose the mapper.
		 */
		private boolean pageRegisterAt6000written;
		private boolean pageRegisterAt7000written;
		private boolean address8000read;
		/**
		 * Last write to 0x8000 that was taken as part of a RAM test; -1 after reset.
		 */
		private int prev8000write;

		public AutoDetectMapper() {
			offset = (0x4000 - getHeaderAddress()) & ~0x3fff;
		}

		public boolean isROMaddress(int address) {
			return address - offset >= 0 && address < 0xc000;
		}

		public boolean isSRAMaddress(int address) {
			return false;
		}

		public int mapAddress(int address) {
			return address - offset;
		}
		public int mapAddress(int address,int bank) {
			// Bank 0 at or above 0x4000 uses the flat mapping; otherwise the address is read as an
			// 8KB bank window, e.g. bank 3 at 0x6123 gives 0x6000 + 0x0123 = 0x6123.
			if ((address>=0x4000)&&(bank==0)) return address - offset;
			else return (8192*bank) + (address&0x1fff);
		}
		
		public void reset() {
			// Frames start at 0, 1 and 2 to match the flat layout; frames 1 and 2 are set only
			// when the ROM reaches them, otherwise they keep their earlier values.
			if (rom.length>0x8000) frame2ROMPageNumber = 2;
			if (rom.length>0x4000) frame1ROMPageNumber = 1;
			frame0ROMPageNumber = 0;
			ramPageNumber = 0;
			pageRegisterAt6000written = false;
			pageRegisterAt7000written = false;
			prev8000write = -1;
		}

		public int readByte(int address) {
			// Dispatches on the 16KB page. Page 0 with offset 0 switches to NoMapper64 and falls
			// through; page 3 continues only for offset 0, so page 0 or 3 with a non-zero offset
			// reads 0xff. This call still ends in the auto-detect logic even after the switch.
			switch (address / 0x4000) {
			case 0:
				// No Mapper64
				if (offset==0) {
					System.out.println("No Mapper 64K detected");
					mapper = new NoMapper64();
				}
				// continue in next case
			case 3:
				if (offset!=0) break;	// only for no-mapper without offset
				
			case 1:
			case 2:
				if (address == 0x8000) address8000read = true;
				// A read of 0x8000-0xbfff after a 0x7000 write, with frame 1 below MASK_BANK>>1,
				// is taken as ASCII16; a read of 0x6000-0x7fff after only a 0x6000 write is taken
				// as Konami 8K. The new mapper then serves this read; otherwise the flat ROM index
				// is used, with 0xff past its end.
				if (pageRegisterAt7000written
				 && address >= 0x8000 && address < 0xc000
				 && frame1ROMPageNumber < MASK_BANK>>1 ) {
					System.out.println("ASCII 16KB detected");
					mapper = new Ascii16Mapper();
					return mapper.readByte(address);
				} else if (pageRegisterAt6000written
				 && !pageRegisterAt7000written
				 && address >= 0x6000 && address < 0x8000 ) {
					System.out.println("Konami 8K without SCC detected");
					mapper = new Konami8Mapper();
					return mapper.readByte(address);
				} else if (address - offset < rom.length) {
					return rom[address - offset];
				}

				break;
			}
			return 0xff;
		}

		public void processWrite(int address, int value) {
			// Decodes 2KB register areas, so any address from 0x6000 to 0x67ff counts as 0x6000.
			// Values go into the frame fields, so they are kept once a mapper is chosen.
			switch (address & 0xf800) {
			case 0x5000: // Konami with SCC
			case 0x9000:
			case 0xb000: // Konami SCC
				System.out.println("Konami 8K with SCC detected");
				mapper = new Konami8sccMapper();
				break;
			case 0x6000:
				// Konami without SCC and ASCII16
				frame0ROMPageNumber = value & MASK_BANK;
				pageRegisterAt6000written = true;
				if (pageRegisterAt7000written) {
					System.out.println("ASCII 16KB detected");
					mapper = new Ascii16Mapper();
				}
				break;
			case 0x6800:
			case 0x7800:
				// ASCII8
				System.out.println("ASCII 8KB detected");
				// ASCII8 has its third frame at the 0x7000 register, so a value written there
				// earlier and held in frame 1 moves to frame 2 before frame 1 is set to bank 1.
				if (pageRegisterAt7000written) {
					frame2ROMPageNumber = frame1ROMPageNumber;
				}
				mapper = new Ascii8Mapper();
				frame1ROMPageNumber = 1;
				break;
			case 0x7000:
				// ASCII16, or ASCII8 unmodified page 0
				if (value==0x10){
					System.out.println("ASCII 16KB detected");
					mapper = new Ascii16Mapper();
				} else {
					frame1ROMPageNumber = value & MASK_BANK;
				}
				pageRegisterAt7000written = true;
				break;
			case 0x8000:
			case 0xa000:
				// writing back the value read or its complement at 0x8000 looks like a RAM test
				if (address8000read && address == 0x8000) {
					// After 0x8000 has been read, writing the complement of the current byte is
					// ignored as a RAM test, and so is writing the current byte back right after
					// its complement. Example: reading 0x3c and then writing 0xc3 and 0x3c leaves
					// detection running; any other write picks Konami 8K.
					int current = getByte(address);
					if (value == current && prev8000write == (current ^ 0xff) || value == (current ^ 0xff)) {
						prev8000write = value;
						break;
					}
				}
				System.out.println("Konami 8K without SCC detected");
				mapper = new Konami8Mapper();
				break;
			}
			// The write that decided the mapper is replayed on it, so a 0x7000 write of 0x10 also
			// enables ASCII16 SRAM.
			if (!(mapper instanceof AutoDetectMapper)) {
				// no longer auto-detecting => forward write to actual mapper
				mapper.processWrite(address, value);
			}
		}
	}

	/**
	 * Fixed mapping for ROMs up to 32KB placed at 0x0000, 0x4000 or 0x8000. Indexes are folded
	 * with MASK = length-1, so a 16KB image at 0x4000 repeats in the 0x8000 page.
	 */
	public class NoMapper implements Mapper {
		
		private final boolean offset0;
		private final boolean offset8000;
		private final int MASK;
		
		public NoMapper() {
			// offset0 and offset8000 are fixed at construction from getFirstPage; when neither is
			// set, the ROM starts at 0x4000.
			offset0 = getFirstPage()==0;
			offset8000 = getFirstPage()==2;
			MASK = rom.length-1;
		}
	
		@Override
		public boolean isROMaddress(int address) {
			return address >= (offset0 ? 0x0 : 0x4000) && (address <= 0xbfff);
		}

		@Override
		public boolean isSRAMaddress(int address) {
			return false;
		}

		@Override
		public int mapAddress(int address) {
			// Same page rules as readByte, but unmapped addresses give index 0.
			switch (address/0x4000) {
				case 0: if (offset0) return address & MASK; break;
				case 1: if (offset8000) return 0;	// page 1 is empty when the ROM starts at 0x8000
				case 2: return (address - 0x4000) & MASK;
			}
			return 0;
					
		}
		public int mapAddress(int address,int bank) {
			switch (address/0x4000) {
				case 0: if (offset0) return address & MASK; break;
				case 1: if (offset8000) return 0;	// page 1 is empty when the ROM starts at 0x8000
				case 2: return (address - 0x4000) & MASK;
			}
			return 0;	
		}
		
		@Override
		public void reset() {
		}

		@Override
		public int readByte(int address) {
			// Page 1 falls through into page 2 unless the ROM starts at 0x8000, so both pages use
			// (address-0x4000)&MASK. Example with 16KB at 0x8000: 0x8000 gives 0x4000&0x3fff = 0.
			// Page 3, and page 0 without offset0, read 255.
			switch (address/0x4000) {
				case 0: if (offset0) {return rom[address & MASK];} break;
				case 1: if (offset8000) return 255;			// page 1 is empty when the ROM starts at 0x8000
				case 2: return rom[(address - 0x4000) & MASK];
			}
			return 255;
		}

		@Override
		public void processWrite(int address, int value) {
			// Only a ROM placed at 0x4000 can switch here; a write to an SCC register area
			// replaces the mapper and is replayed on the new one.
			if (!offset0 && !offset8000) {
			switch (address & 0xf800) {
			case 0x5000: // Konami with SCC
			case 0x9000:
			case 0xb000: // Konami SCC
				System.out.println("Konami 8K with SCC detected");
				mapper = new Konami8sccMapper();
				mapper.processWrite(address, value);
				break;
			}
			}
		}
			
	}
	
	/**
	 * Identity mapping: CPU address equals ROM index across the 64KB space, and reads past the ROM
	 * end give 0xff.
	 */
	public class NoMapper64 implements Mapper {
		public NoMapper64() {}
	
		@Override
		public boolean isROMaddress(int address) {
			return address < rom.length; 
		}

		@Override
		public boolean isSRAMaddress(int address) {
			return false;
		}

		@Override
		public int mapAddress(int address) {
			return address;	
		}
		@Override
		public int mapAddress(int address,int bank) {
			return address;
		}
		
		@Override
		public void reset() {}

		@Override
		public int readByte(int address) {
			return address>=rom.length ? 0xff : rom[address];
		}

		@Override
		public void processWrite(int address, int value) {
			// As in NoMapper, a write to an SCC register area switches to Konami8sccMapper and is
			// replayed on it.
			switch (address & 0xf800) {
			case 0x5000: // Konami with SCC
			case 0x9000:
			case 0xb000: // Konami SCC
				System.out.println("Konami 8K with SCC detected");
				mapper = new Konami8sccMapper();
				mapper.processWrite(address, value);
				break;
			}	
		}
			
	}
	/**
	 * 0x4000-0x7fff always shows the 16KB block at ROM offset 0x5c000; 0x8000-0xbfff shows the
	 * 16KB bank in frame2ROMPageNumber, selected by any write to 0x4000-0x7fff.
	 */
	public class RtypeMapper implements Mapper {
		
		@Override
		public boolean isROMaddress(int address) {
			return address >= 0x4000 && address<0x0c000;
		}
	
		@Override
		public boolean isSRAMaddress(int address) {
			return false;
		}
	
		@Override
		public int mapAddress(int address) {
			switch (address>>14){
				case 1: return 0x5c000 | (address&0x3fff);
				case 2: return 0x4000 * frame2ROMPageNumber | (address&0x3fff);
				default: return 0;
			}
		}
		
		@Override
		public int mapAddress(int address,int bank) {
			switch (address>>14){
				case 1: return 0x5c000 | (address&0x3fff);
				case 2: return 0x4000 * bank | (address&0x3fff);
				default: return 0;
			}
		}

		@Override
		public void reset() {
			frame2ROMPageNumber = 0;
		}
	
		@Override
		public int readByte(int address) {
			switch (address>>14){
				case 1: return rom[0x5c000 | (address&0x3fff)];
				case 2: return rom[0x4000 * frame2ROMPageNumber | (address&0x3fff)];
				default: return 0xff;
			}
		}
	
		@Override
		public void processWrite(int address, int value) {
			switch (address>>14){
				// Shift binds tighter than ^, so the mask is 0x1f, or 0x17 when bit 4 of the value
				// is set. Example: 0x18 gives 0x18 & 0x17 = 0x10, while 0x0a stays 0x0a.
				case 1: frame2ROMPageNumber = value & (0x1f ^ (value&0x10)>>1);
			}
		}
	}

		
	/**
	 * Two 16KB frames, frame 0 at 0x4000-0x7fff and frame 1 at 0x8000-0xbfff, set through the
	 * 0x6000 and 0x7000 register areas; writing 0x10 at 0x7000 shows 2KB of SRAM in the upper
	 * frame instead.
	 */
	public class Ascii16Mapper implements Mapper {

		@Override
		public boolean isROMaddress(int address) {
			return address >= 0x4000 && address <= 0xbfff;
		}

		@Override
		public boolean isSRAMaddress(int address) {
			return address >= 0x8000 && address <= 0xbfff && ramEnabled;
		}

		@Override
		public int mapAddress(int address) {
			switch (address>>14){
				// 16KB bank times 0x4000 plus the offset within the page; e.g. frame 0 = 3 and
				// address 0x5123 give 0xc000 | 0x1123 = 0xd123.
				case 1: return 0x4000 * frame0ROMPageNumber | (address&0x3fff);
				case 2: return 0x4000 * frame1ROMPageNumber | (address&0x3fff);
				default: return 0;
			}
		}
		@Override
		public int mapAddress(int address,int bank) {
			return 0x4000 * bank | (address&0x3fff);
		}
		
		@Override
		public void reset() {
			frame0ROMPageNumber = 0;
			frame1ROMPageNumber = 0;
		}

		@Override
		public int readByte(int address) {
			switch (address>>14){
				case 1: return rom[0x4000 * frame0ROMPageNumber | (address&0x3fff)];
				case 2:
					if (ramEnabled) {
						// Only the low 11 bits are used, so 0x8000, 0x8800 and so on up to 0xb800
						// all reach the same 2KB.
						return ram[address & 0x07ff];
					} else {
						return rom[0x4000 * frame1ROMPageNumber | (address&0x3fff)];
					}
				default: return 0xff;
			}
		}

		@Override
		public void processWrite(int address, int value) {
			// A RAM write counts as a change only when the byte differs, so rewriting the same
			// value never marks RAM for saving.
			if (ramEnabled && (address>>14)==2) {
				if (ram[address & 0x07ff]!=value) ramChanged = true;	
				ram[address & 0x07ff] = value;
			}
			switch (address & 0xf800) {
			case 0x6000:
				// MASK_BANK counts 8KB banks, so it is halved for 16KB banks.
				frame0ROMPageNumber = value & MASK_BANK>>1;
				break;
			case 0x7000:
				// Frame 1 takes the value even when it enables SRAM; that ROM bank shows again
				// once SRAM is switched off.
				frame1ROMPageNumber = value & MASK_BANK>>1;
				// save previous RAM
				if (ramEnabled && value != 0x10) {
					// save at most once every 5 seconds
					long now = System.currentTimeMillis();
					// Switching SRAM out is the save point; within 5000 ms of the last save it is
					// skipped, but ramChanged stays set, so a later save, reset or shutdown still
					// writes the data.
					if (now - lastWriteMillis >= 5000) {
						writeRAMtoFile();
						lastWriteMillis = now;
					}
				}
				
				ramEnabled = value==0x10;
				if(ramEnabled) enableShutdownHook();
				// Empty RAM, or RAM from a save file shorter than 2KB, grows to 2KB with the old
				// bytes kept at the start and the rest 0xFF; a longer array is kept as it is.
				if(ramEnabled && ram.length<0x0800) {
					int[] oldRam=ram;
					ram=new int[0x0800];
					Arrays.fill(ram,0xff);
					System.arraycopy(oldRam,0,ram,0,oldRam.length); 
					if(oldRam.length>0) System.out.println(oldRam.length +" bytes of RAM copied.");
				}
				break;
			}	
		}
	}
	
	/**
	 * Four 8KB frames at 0x4000, 0x6000, 0x8000 and 0xa000, each set through its own 2KB register
	 * area at 0x6000, 0x6800, 0x7000 or 0x7800.
	 */
	public class Ascii8Mapper implements Mapper {

		@Override
		public boolean isROMaddress(int address) {
			return address >= 0x4000 && address <= 0xbfff;
		}

		@Override
		public boolean isSRAMaddress(int address) {
			return false;
		}

		@Override
		public int mapAddress(int address) {
			// address>>13 gives the 8KB slot, from 2 for 0x4000-0x5fff up to 5 for 0xa000-0xbfff.
			switch (address>>13){
				case 2: return 0x2000 * frame0ROMPageNumber | (address&0x1fff);
				case 3: return 0x2000 * frame1ROMPageNumber | (address&0x1fff);
				case 4: return 0x2000 * frame2ROMPageNumber | (address&0x1fff);
				case 5: return 0x2000 * frame3ROMPageNumber | (address&0x1fff);
				default: return 0;
			}
		}
		@Override
		public int mapAddress(int address,int bank) {
			return 0x2000 * bank | (address&0x1fff);
		}
		
		
		@Override
		public void reset() {
			frame0ROMPageNumber = 0;
			frame1ROMPageNumber = 0;
			frame2ROMPageNumber = 0;
			frame3ROMPageNumber = 0;
		}

		@Override
		public int readByte(int address) {
			switch (address>>13){
				case 2: return rom[0x2000 * frame0ROMPageNumber | (address&0x1fff)];
				case 3: return rom[0x2000 * frame1ROMPageNumber | (address&0x1fff)];
				case 4: return rom[0x2000 * frame2ROMPageNumber | (address&0x1fff)];
				case 5: return rom[0x2000 * frame3ROMPageNumber | (address&0x1fff)];
				default: return 0xff;
			}
		}

		@Override
		public void processWrite(int address, int value) {
			switch (address & 0xf800) {
			case 0x6000: frame0ROMPageNumber = value & MASK_BANK; break;
			case 0x6800: frame1ROMPageNumber = value & MASK_BANK; break;
			case 0x7000: frame2ROMPageNumber = value & MASK_BANK; break;
			case 0x7800: frame3ROMPageNumber = value & MASK_BANK; break;
			}
		}
	}

	/**
	 * The first 8KB at 0x4000-0x5fff is fixed to ROM bank 0; the other three frames follow writes
	 * to exactly 0x6000, 0x8000 and 0xa000, because the switch compares the full address.
	 */
	public class Konami8Mapper implements Mapper {
		@Override
		public boolean isROMaddress(int address) {
			return address >= 0x4000 && address <= 0xbfff;
		}

		@Override
		public boolean isSRAMaddress(int address) {
			return false;
		}

		@Override
		public int mapAddress(int address) {
			switch (address >> 13) {
			case 2: return address-0x4000;
			case 3: return 0x2000 * frame1ROMPageNumber | (address & 0x1fff);
			case 4: return 0x2000 * frame2ROMPageNumber | (address & 0x1fff);
			case 5: return 0x2000 * frame3ROMPageNumber | (address & 0x1fff);
			}
			return 0;
		}
		@Override
		public int mapAddress(int address,int bank) {
			return 0x2000 * bank | (address & 0x1fff);
			
		}
		
		
		@Override
		public void reset() {
			frame1ROMPageNumber = 0;
			frame2ROMPageNumber = 0;
			frame3ROMPageNumber = 0;
		}

		@Override
		public int readByte(int address) {
			switch (address >> 13) {
			case 2: return rom[address-0x4000];
			case 3: return rom[0x2000 * frame1ROMPageNumber | (address & 0x1fff)];
			case 4: return rom[0x2000 * frame2ROMPageNumber | (address & 0x1fff)];
			case 5: return rom[0x2000 * frame3ROMPageNumber | (address & 0x1fff)];
			default: return 0xff;
			}
		}
		
		@Override
		public void processWrite(int address, int value) {
			switch (address) {
			case 0x6000: frame1ROMPageNumber = value & MASK_BANK; break;
			case 0x8000: frame2ROMPageNumber = value & MASK_BANK; break;
			case 0xa000: frame3ROMPageNumber = value & MASK_BANK; break;
			}
		}
		
	}

	/**
	 * Four 8KB frames set through the 2KB areas at 0x5000, 0x7000, 0x9000 and 0xb000; while
	 * enabled, the sound chip appears at 0x9800-0x9fff.
	 */
	public class Konami8sccMapper implements Mapper {
		
		private boolean sccEnabled;
		
		@Override
		public boolean isROMaddress(int address) {
			return address >= 0x4000 && address <= 0xbfff;
		}

		@Override
		public boolean isSRAMaddress(int address) {
			return false;
		}

		@Override
		public int mapAddress(int address) {
			switch (address >> 13) {
			case 2: return 0x2000 * frame0ROMPageNumber | (address & 0x1fff);
			case 3: return 0x2000 * frame1ROMPageNumber | (address & 0x1fff);
			case 4: return 0x2000 * frame2ROMPageNumber | (address & 0x1fff);
			case 5: return 0x2000 * frame3ROMPageNumber | (address & 0x1fff);
			}
			return 0;
		}
		@Override
		public int mapAddress(int address,int bank) {
			return 0x2000 * bank | (address & 0x1fff);
		}
		
		
		@Override
		public void reset() {
			frame0ROMPageNumber = 0;
			frame1ROMPageNumber = 0;
			frame2ROMPageNumber = 0;
			frame3ROMPageNumber = 0;
		}

		@Override
		public int readByte(int address) {
			switch (address >> 13) {
			case 2: return rom[0x2000 * frame0ROMPageNumber | (address & 0x1fff)];
			case 3: return rom[0x2000 * frame1ROMPageNumber | (address & 0x1fff)];
			case 4:
				// Case 4 covers 0x8000-0x9fff, so only its upper 2KB goes to the chip.
				if (sccEnabled && address >= 0x9800) {
					return scc==null? 0xff : scc.readByte(address,0);
				} else {
					return rom[0x2000 * frame2ROMPageNumber | (address & 0x1fff)];
				}
			case 5: return rom[0x2000 * frame3ROMPageNumber | (address & 0x1fff)];
			default: return 0xff;
			}
		}
		
		@Override
		public void processWrite(int address, int value) {
			// Forwarding happens before the register update, so the write that enables the chip is
			// not passed on, but the one that disables it is.
			if (sccEnabled && scc != null) {
				scc.writeByte(address, value,0);
			}
			switch (address & 0xf800) {
			case 0x5000: frame0ROMPageNumber = value & MASK_BANK; break;
			case 0x7000: frame1ROMPageNumber = value & MASK_BANK; break;
			case 0x9000: frame2ROMPageNumber = value & MASK_BANK;
				// Any value with its low six bits all set, such as 0x3f or 0x7f, enables the chip;
				// the bank still takes the masked value.
				sccEnabled = (value & 0x3f) == 0x3f; break;
			case 0xb000: frame3ROMPageNumber = value & MASK_BANK; break;
			}
		}
	}

	/**
	 * Page 0 shows the first 16KB of the ROM, and pages 1 and 2 show four consecutive 8KB banks
	 * starting at pageNumber. Writes to 0x2000-0x3fff set pageNumber with its low five bits
	 * inverted; writes to 0x6000-0x7fff set it directly.
	 */
	public class Total128mapper implements Mapper {
		private int pageNumber;
		
		@Override
		public boolean isROMaddress(int address) {
			return address < 0xc000;
		}

		@Override
		public boolean isSRAMaddress(int address) {
			return false;
		}

		@Override
		public int mapAddress(int address) {
			switch (address >> 14) {
			case 0: return address & 0x3fff;
			case 1: case 2: return mapBankedAddress(address);
			}
			return address;
		}

		private int mapBankedAddress(int address) {
			// Example: pageNumber 5 and address 0x8100 give (0x4100>>13) = 2, so bank 7 and ROM
			// index 0xe100; the bank wraps with MASK_BANK.
			return 0x2000 * ((pageNumber + ((address - 0x4000) >> 13)) & MASK_BANK) | (address & 0x1fff);
		}

		@Override
		public int mapAddress(int address,int bank) {
			switch (address >> 14) {
			case 0: return address & 0x3fff;
			case 1: case 2: return 0x2000 * bank | (address - 0x4000);
			}
			return address;
		}
		
		
		@Override
		public void reset() {
			frame0ROMPageNumber = 0;
			pageNumber = 0;
			// frame1 and frame2 only report pageNumber/2 and pageNumber/2+1; reads use pageNumber
			// itself.
			frame1ROMPageNumber = (pageNumber / 2) & MASK_BANK;
			frame2ROMPageNumber = (pageNumber / 2 + 1) & MASK_BANK;
		}

		@Override
		public int readByte(int address) {
			switch (address >> 14) {
			case 0: return rom[address];
			case 1: case 2: return rom[mapBankedAddress(address)];
			default: return 0;
			}
		}
		
		@Override
		public void processWrite(int address, int value) {
			switch (address & 0xe000) {
			// Example: writing 0x1b here gives pageNumber 4, reported as frames 2 and 3.
			case 0x2000: pageNumber = value ^ 0x1f; 
				frame1ROMPageNumber = (pageNumber / 2) & MASK_BANK;
				frame2ROMPageNumber = (pageNumber / 2 + 1) & MASK_BANK; break;
			case 0x6000: pageNumber = value;
				frame1ROMPageNumber = (pageNumber / 2) & MASK_BANK;
				frame2ROMPageNumber = (pageNumber / 2 + 1) & MASK_BANK; break;
			}
		}
	}
	/**
	 * Reads the cartridge RAM from its save file.
	 * Returns false if there is no save file.
	 */
	protected boolean readRAMfromFile() {
		// Replaces ram with an array of the file's length, each byte stored as 0-255. A read error
		// other than a missing file is printed and still returns true, and ram keeps its old value
		// if the failure came before the assignment.
		try {
			FileInputStream in = new FileInputStream(makeRAMfile());
			byte[] saveData = IOUtilities.toByteArray(in);
			
			ram=new int[saveData.length];
			for (int i=0; i<ram.length; i++) ram[i] = saveData[i] & 0xff;
			
		} catch (FileNotFoundException ex) {
			return false;
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return true;
	}
	
	/**
	 * Writes all cartridge RAM to disk.
	 * Only writes when the RAM has changed.
	 */
	protected void writeRAMtoFile() {
		// ramChanged is cleared even when no file name is set or writing fails, so the same data
		// is not tried again until RAM changes.
		if(!ramChanged) return;
		if(ramFilename!=null) {
			try {
				File ramfile = makeRAMfile();
				// Parent folders are created only for a file that does not exist yet.
				if (!ramfile.exists() && ramfile.getParentFile() != null) {
					ramfile.getParentFile().mkdirs();
				}
				FileOutputStream out = new FileOutputStream(ramfile);
				
				byte[] data = new byte[ram.length];
				// Each value is stored as its low 8 bits.
				for (int i=0; i<data.length; i++) data[i]=(byte)ram[i];
				out.write(data);
				out.close();

			} catch (FileNotFoundException ex) {
				System.err.println(ex.getMessage());
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		ramChanged=false;
	}
	
	@Override	
	public boolean hasSRAM(){
		// True once any RAM exists, e.g. from a save file, after ASCII16 enables SRAM or after
		// setState grows it.
		if ((ram==null)||(ram.length<1)) return false;
		return true;
	}
	@Override
	public int[] getSRAM(){
		return ram;
	}

	@Override
	public void reset() {
		// Saves changed RAM before SRAM is switched off; the mapper then restores its start banks
		// but keeps its type.
		writeRAMtoFile();
		ramEnabled = false;
		ramWriteProtect = false;
		mapper.reset();
	}

	@Override
	public int readByte(int address, int extra) {
		// Cheats apply only when a handler is set and extra is positive, and a read of 0x38
		// applies the pending cheats first; a negative result from readCheat keeps the mapped
		// byte.
		if (cheatHandler!=null && extra>0){
			if (address==0x38) {
				cheatHandler.applyCheats();
			}
			int prevStatus = mapper.readByte(address);
			int newStatus = cheatHandler.readCheat(address, prevStatus);
			return (newStatus>=0) ? newStatus : prevStatus;
		} else return mapper.readByte(address);
	}
	
	@Override
	public int getByte(int address) {
		// Passing extra as 0 skips the cheat path and reads the mapped byte, which can still drive
		// auto-detection.
		return readByte(address,0);
	}

	@Override
	public void processWrite(int address, int value, int extra) {
		// extra is ignored; every write goes to the current mapper, which may replace itself.
		mapper.processWrite(address, value);
	}
	@Override
	public void writeByte(int address, int value, int extra) {
		processWrite(address, value,extra);
	}
	
	public State getState() {
		// The returned State reads the fields when asked, and getRAM hands out the live array, so
		// it follows later changes; clone() copies everything into a StateClone to keep a fixed
		// snapshot.
		return new State() {

			public State clone() {
				return new StateClone(this);
			}

			public int getFrame3ROMPageNumber() {
				return frame3ROMPageNumber;
			}

			public int getFrame2ROMPageNumber() {
				return frame2ROMPageNumber;
			}

			public int getFrame1ROMPageNumber() {
				return frame1ROMPageNumber;
			}

			public int getFrame0ROMPageNumber() {
				return frame0ROMPageNumber;
			}

			public int getRamPageNumber() {
				return ramPageNumber;
			}

			public boolean isRamWriteProtect() {
				return ramWriteProtect;
			}

			public boolean isRamEnabled() {
				return ramEnabled;
			}

			public int[] getRAM() {
				return ram;
			}};
	}
	
	public void setState(State state, boolean skipRam) {
		frame3ROMPageNumber = state.getFrame3ROMPageNumber();
		frame2ROMPageNumber = state.getFrame2ROMPageNumber();
		frame1ROMPageNumber = state.getFrame1ROMPageNumber();
		frame0ROMPageNumber = state.getFrame0ROMPageNumber();
		ramPageNumber = state.getRamPageNumber();
		ramWriteProtect = state.isRamWriteProtect();
		ramEnabled = state.isRamEnabled();
		if(ramEnabled) enableShutdownHook();
		// Example: page 1 needs 0x8000 entries; old contents are kept and the new space is 0xFF.
		if(ramEnabled && ram.length<0x4000*(ramPageNumber+1)) {		// grow RAM to hold the selected page
			int[] oldRam=ram;
			ram=new int[0x4000*(ramPageNumber+1)];
			Arrays.fill(ram,0xff);
			System.arraycopy(oldRam,0,ram,0,oldRam.length); 
			if(oldRam.length>0) System.out.println(oldRam.length +" bytes of RAM copied.");
		}
		// Copies as many entries as both arrays hold; with skipRam only the bank numbers and flags
		// are restored.
		if (!skipRam) System.arraycopy(state.getRAM(),0,ram,0,Math.min(ram.length,state.getRAM().length));
	}

	/**
	 * Read-only view of the bank numbers, SRAM flags and RAM that getState produces and setState
	 * consumes.
	 */
	public interface State {
		public State clone();
		public int getFrame3ROMPageNumber();
		public int getFrame2ROMPageNumber();
		public int getFrame1ROMPageNumber();
		public int getFrame0ROMPageNumber();
		public int getRamPageNumber();
		public boolean isRamWriteProtect();
		public boolean isRamEnabled();
		public int[] getRAM();
	};
	
	private static class StateClone implements State {
		private final int frame3ROMPageNumber;
		private final int frame2ROMPageNumber;
		private final int frame1ROMPageNumber;
		private final int frame0ROMPageNumber;
		private final int ramPageNumber;
		private final boolean ramWriteProtect;
		private final boolean ramEnabled;
		private final int[] ram;
		public StateClone(State state) {
			this.frame3ROMPageNumber = state.getFrame3ROMPageNumber();
			this.frame2ROMPageNumber = state.getFrame2ROMPageNumber();
			this.frame1ROMPageNumber = state.getFrame1ROMPageNumber();
			this.frame0ROMPageNumber = state.getFrame0ROMPageNumber();
			this.ramPageNumber = state.getRamPageNumber();
			this.ramWriteProtect = state.isRamWriteProtect();
			this.ramEnabled = state.isRamEnabled();
			// The RAM array is copied, so this snapshot does not follow later cartridge RAM
			// changes; getRAM still returns this internal array.
			this.ram = new int[state.getRAM().length];
			System.arraycopy(state.getRAM(),0,ram,0,ram.length);
		}
		public State clone() {
			return new StateClone(this);
		}
		public int getFrame3ROMPageNumber() {
			return frame3ROMPageNumber;
		}
		public int getFrame2ROMPageNumber() {
			return frame2ROMPageNumber;
		}
		public int getFrame1ROMPageNumber() {
			return frame1ROMPageNumber;
		}
		public int getFrame0ROMPageNumber() {
			return frame0ROMPageNumber;
		}
		public int getRamPageNumber() {
			return ramPageNumber;
		}
		public boolean isRamWriteProtect() {
			return ramWriteProtect;
		}
		public boolean isRamEnabled() {
			return ramEnabled;
		}
		public int[] getRAM() {
			return ram;
		}
		}
}
