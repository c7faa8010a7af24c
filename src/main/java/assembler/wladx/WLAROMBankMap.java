/*
 * Assigns ROM banks consecutive start addresses as they are added, so each bank begins where the
 * previous one ended, starting from address zero.
 */
package assembler.wladx;

import assembler.AbstractROMBankMap;

public class WLAROMBankMap extends AbstractROMBankMap {

	/**
	 * Parallel arrays indexed by bank number, sized once by the constructor; calling addBank more
	 * times than that count throws ArrayIndexOutOfBoundsException.
	 */
	private final int[] sizes, addresses;
	
	private int address, banks;
	
	public WLAROMBankMap(int numberOfBanks) {
		sizes = new int[numberOfBanks];
		addresses = new int[numberOfBanks];
	}

	@Override
	public int getNumberOfROMBanks() {
		// Reports the capacity given to the constructor, not how many banks addBank has filled so
		// far.
		return addresses.length;
	}

	@Override
	public int getBankSize(int bankIndex) {
		return sizes[bankIndex];
	}

	@Override
	public int getBankAddress(int bankIndex) {
		return addresses[bankIndex];
	}
	
	/**
	 * For example, addBank(0x4000) twice records addresses 0 and 0x4000 and leaves the running
	 * address at 0x8000.
	 */
	public void addBank(int size) {
		sizes[banks] = size;
		addresses[banks++] = address;
		address += size;
	}

}
