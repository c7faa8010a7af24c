/*
 * Checks two V9938 extended-mode port paths: palette writes through port 2, and indirect register
 * writes through port 3. JUnit makes a new instance for each test, so every test gets a fresh VDP
 * switched to V9938 mode before it runs.
 */
package components.video;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class V9938Test {

	private final V9938 vdp = new V9938(false);

	@BeforeEach
	void extendedMode() {
		vdp.setV9938mode(true);
	}

	/** Writes a register through port 1: the value, then 0x80 with the register number. */
	private void writeRegister(int register, int value) {
		vdp.processInput(1, value, 0);
		vdp.processInput(1, 0x80 | register, 0);
	}

	@Test
	void paletteBytesGoToTheEntryChosenInRegister16() {
		// Register 16 selects palette entry 5. The first byte becomes the low byte and the second
		// the high byte, giving 0x0312, while entry 0 stays untouched.
		writeRegister(16, 5);
		vdp.processInput(2, 0x12, 0);
		vdp.processInput(2, 0x03, 0);
		assertEquals(0x0312, vdp.getCRAM()[5]);
		assertEquals(0, vdp.getCRAM()[0]);
	}

	@Test
	void port3WritesGoToTheRegisterChosenInRegister17() {
		// Register 17 selects register 36. Each port-3 write stores into the selected register and
		// moves on to the next one, so the two writes fill 36 and 37.
		writeRegister(17, 36);
		vdp.processInput(3, 0x10, 0);
		vdp.processInput(3, 0x01, 0);
		assertEquals(0x10, vdp.regs[36]);
		assertEquals(0x01, vdp.regs[37]);
		assertEquals(0, vdp.regs[0]);
	}
}
