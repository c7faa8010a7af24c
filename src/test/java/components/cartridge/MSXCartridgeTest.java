package components.cartridge;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.junit.jupiter.api.Test;

class MSXCartridgeTest {

	@Test
	void total128MapsFourBanksFromSelectedPageWithinRom() {
		// 128 KB whose 8 KB banks hold their own number, starting with the Total128 signature
		final int[] rom = new int[0x20000];
		for (int i = 0; i < rom.length; i++) {
			// i >> 13 is the 8 KB bank number: 0x20000 / 0x2000 gives banks 0 to 15.
			rom[i] = i >> 13;
		}
		final int[] signature = { 0x41, 0x42, 0x34, 0x46, 0x00, 0x1C, 0xBE, 0xBE, 0xC3, 0x62, 0x06 };
		System.arraycopy(signature, 0, rom, 0, signature.length);
		final MSXCartridge cartridge = new MSXCartridge(rom);

		cartridge.writeByte(0x6000, 17, 0); // page 17 of 16 wraps to bank 1
		final int[] banks = new int[4];
		for (int i = 0; i < banks.length; i++) {
			// Offset 0x100 in each bank stays clear of the signature written over the start of
			// bank 0.
			banks[i] = cartridge.readByte(0x4000 + i * 0x2000 + 0x100, 0);
		}
		assertArrayEquals(new int[] { 1, 2, 3, 4 }, banks);
	}
}
