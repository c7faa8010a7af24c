package assembler.rgbds;

import assembler.AbstractROMBankMap;

/**
 * Represents a ROM made of some number of 16k banks.
 */
public class RGBDSROMBankMap extends AbstractROMBankMap {

	private final int banks;

	public RGBDSROMBankMap(final int banks) {
		this.banks = banks;
	}

	@Override
	public int getNumberOfROMBanks() {
		return banks;
	}

	@Override
	public int getBankSize(final int bank) {
		// Every bank is 16k (0x4000 bytes), whatever its number.
		return 0x4000;
	}

	@Override
	public int getBankAddress(final int bank) {
		// Bank n starts at file offset n * 0x4000, e.g. bank 3 at 0xc000.
		return 0x4000 * bank;
	}

	@Override
	public int resolveAddress(final int bank, final int address) {
		// always use bank 0 for the first 16k
		if (address < 0x4000) {
			return address;
		}
		// for bankable addresses, always use bank 1 or higher
		return super.resolveAddress(Math.max(1, bank), address);
	}

}
