/*
 * Emulates a cartridge that combines a banked ROM, an 8 KB battery-backed RAM saved to a file, and
 * a YM2413 sound chip, decoding addresses within a 16 KB window. The registers at 0x3FF4-0x3FF7
 * drive the chip, the enable flags and the ROM bank; other addresses read ROM in the current bank
 * or, once unlocked, the RAM. shutdown saves the RAM only if a write changed it.
 */
package msx;

import components.sound.YM2413;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import util.io.IOUtilities;

public class MSXFmPac implements MSXDevice {
	private final byte[] rom;
	private final String ramFilename;
	private final YM2413 fm;
	private int[] ram = new int[0x2000];
	private int bank;
	private int enable;
	private boolean ramChanged;

	public MSXFmPac(File filename, YM2413 fm, String ramFilename) throws FileNotFoundException, IOException {
		rom = IOUtilities.toByteArray(new FileInputStream(filename));
		this.ramFilename = ramFilename;
		this.fm = fm;
		readRAMfromFile();
	}
	
	@Override
	public int readByte(int address, int cycles) {
		int a = address & 0x3FFF;
		switch (a) {
		case 0x3FF6: // enable register
			return enable;
		case 0x3FF7: // bank register
			return bank;
		default:
			if (isRamEnabled()) {
				if (a < ram.length) {
					return ram[a];
				} else {
					return 0xFF;
				}
			} else {
				// Bank 0-3 selects a 16 KB ROM block; bank 2 reads address 0x0010 from offset
				// 0x8010, so the ROM must be long enough for each bank used.
				return rom[(bank * 0x4000) | a] & 0xFF;
			}
		}
	}

	@Override
	public void writeByte(int address, int data, int cycles) {
		int a = address & 0x3FFF;
		switch (a) {
		case 0x3FF4: // opll reg
		case 0x3FF5: // opll data
			if ((enable & 0x01) != 0) {
				// Port 0x3FF4 passes 0 and 0x3FF5 passes 1, and both are ignored unless bit 0 of
				// the enable register is set.
				fm.processInput(a & 1, data, cycles);
			}
			break;
		case 0x3FF6: // enable register
			enable = data & 0x11;
			if ((data & 0x10) != 0) {
				// Setting bit 4 clears both unlock bytes, so RAM mapping turns off until they are
				// written again.
				ram[0x1FFF] = 0;
				ram[0x1FFE] = 0;
			}
			break;
		case 0x3FF7: // bank register
			bank = data & 0x03;
			break;
		default:
			// Battery backed ram
			if (a < ram.length) {
				// The two unlock bytes stay writable while RAM is locked, which is how mapping is
				// turned on.
				if (isRamEnabled() || a >= 0x1FFE) {
					if (ram[a] != data) {
						ramChanged = true;
					}
					ram[a] = data;
				}
			}
		}
	}

	@Override
	public void reset() {
		enable = 0;
		bank = 0;
		ram[0x1FFF] = 0;
		ram[0x1FFE] = 0;
	}

	public int[] getRAM() {
		return ram;
	}

	private boolean isRamEnabled() {
		// RAM is mapped only while the last two bytes hold 'M' and 'i'.
		if (!(ram[0x1FFE] == 'M' && ram[0x1FFF] == 'i'))
			return false;
		return true;
	}
	@Override
	public int getByte(int address) {
		return readByte(address, 0);
	}

	public void shutdown() {
		writeRAMtoFile();
	}

	private boolean readRAMfromFile() {
		try {
			byte[] newRam = IOUtilities.toByteArray(new FileInputStream(ramFilename));
			// The array takes the file's length in place of the default 8 KB.
			ram = new int[newRam.length];
			for (int i = 0; i < ram.length; i++) {
				ram[i] = newRam[i] & 0xFF;
			}
			return true;
		} catch (FileNotFoundException e) {
			return false; // no file found!
		} catch (IOException e) {
			e.printStackTrace();
		}
		return true;
	}
	
	private void writeRAMtoFile() {
		if (!ramChanged) {
			return;
		}
		if (ramFilename != null) {
			try {
				File f = new File(ramFilename);
				if (!f.exists() && f.getParentFile() != null) {
					f.getParentFile().mkdirs();
				}
				FileOutputStream out = new FileOutputStream(f);
				byte[] b = new byte[ram.length];
				for (int i = 0; i < b.length; i++) {
					b[i] = (byte) ram[i];
				}
				out.write(b);
				out.close();
			} catch (FileNotFoundException e) {
				System.err.println(e.getMessage());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// The flag is cleared even when there is no file name or the save failed.
		ramChanged = false;
	}
}
