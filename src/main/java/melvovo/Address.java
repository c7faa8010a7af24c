package melvovo;

/** An address in a bank; bank -1 means the address is not bound to a bank. */
public class Address {
	/**
	 * A negative bank prints without a bank: bank 2, address 0x1A gives "$2:$001A", and bank -1
	 * gives "$001A".
	 */
	private final int bank;
	private final int address;
	
	public Address (int bank, int address) {
		this.bank = bank;
		this.address = address;
	}
	
	public int getBank () {
		return bank;
	}
	
	public int getAddress () {
		return address;
	}
	
	@Override
	public String toString () {
		// The bank comes first and is separated by ':', so that it can be cut off for display.
		return bank >= 0 ? String.format ("$%X:$%04X", bank, address) : String.format ("$%04X", address);
	}
}
