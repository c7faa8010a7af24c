/*
 * Resolves a bank and offset to an absolute address, wrapping the offset at the bank's size.
 */
package assembler;

/** Basic implementation of ROMBankMap.
 */
public abstract class AbstractROMBankMap implements ROMBankMap {
	@Override
	public int resolveAddress(int bank, int offset) {
		return getBankAddress(bank)+(offset % getBankSize(bank));
	}
}
