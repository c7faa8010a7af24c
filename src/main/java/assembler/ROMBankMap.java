/*
 * Declares queries for the ROM bank count, each bank's size and address, and address resolution.
 */
package assembler;

public interface ROMBankMap
{
	public int getNumberOfROMBanks();
	public int getBankSize(int bankID);
	public int getBankAddress(int bankID);
	public int resolveAddress(int bankID, int address);
}
