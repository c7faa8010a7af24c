/*
 * Bank 0 spans 0x7FF0 bytes and bank 1 is the 0x10 bytes right after it at 0x7FF0. Banks 2 and up
 * keep 16384 bytes at n*16384, so bank 2 starts at 0x8000.
 */
package assembler.mastersystem;

public class LargeSlot0ROMBankMap extends DefaultROMBankMap {

	public LargeSlot0ROMBankMap(final int n) {
		super( n );
	}

	@Override
	public int getBankSize( final int n ) {
		if (n <= 1) {
			if (n == 0)
				return 0x7FF0;
			else
				return 0x10;
		}
		return super.getBankSize( n );
	}

	@Override
	public int getBankAddress( final int n ) {
		if (n == 1)
			return 0x7FF0;
		return super.getBankAddress( n );
	}

}
