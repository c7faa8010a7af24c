/*
 * Selects register 13 through port 0, writes 1 through port 1 to switch to RAM block 1, then
 * selects register 14 and expects it to read 0x0F.
 */
package msx;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class MSXRTCTest {

	@Test
	void register14ReadsInRamBlockMode() {
		final MSXRTC rtc = new MSXRTC();
		rtc.writeByte(0, 13);
		rtc.writeByte(1, 1); // RAM block 1
		rtc.writeByte(0, 14);
		assertEquals(0x0F, rtc.readByte(1));
	}
}
