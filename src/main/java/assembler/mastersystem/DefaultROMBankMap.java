package assembler.mastersystem;

import assembler.AbstractROMBankMap;

public class DefaultROMBankMap extends AbstractROMBankMap {

	private final int banks;

	public DefaultROMBankMap(final int banks) {
		this.banks = banks;
	}

	@Override
	public int getNumberOfROMBanks() {
		return banks;
	}

	/**
	 * Returns the size of the ROM bank in bytes.
	 * @param n the bank number.
	 * @return the size in bytes.
	 */
	@Override
	public int getBankSize( final int n ) {
		return 16384;
	}

	/**
	 * Returns the address within the ROM where the bank with the given number
	 * is mapped to.
	 * @param n the bank number.
	 * @return the address of the ROM.
	 */
	@Override
	public int getBankAddress(final int n) {
		// With fixed 16384-byte banks, bank 3 starts at 49152.
		return getBankSize( n ) * n;
	}

}
