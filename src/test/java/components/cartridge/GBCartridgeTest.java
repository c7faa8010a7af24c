/*
 * Writes a 32 KB ROM with an MBC3-with-clock header byte to a temporary file and loads it as a
 * GBCartridge. The subclass overrides the shutdown hook and the RAM file methods so no battery
 * file is read or written, then the test checks that a clock latch carries seconds into minutes.
 */
package components.cartridge;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GBCartridgeTest {

	@TempDir
	File dir;

	@Test
	void clockLatchCarriesSecondsIntoMinutes() throws IOException {
		final byte[] rom = new byte[0x8000];
		rom[0x147] = 0x0F; // MBC3 with clock and battery
		final File file = new File(dir, "clock.gb");
		Files.write(file.toPath(), rom);
		final GBCartridge cartridge = new GBCartridge(file.getPath(), null) {
			@Override
			protected void enableShutdownHook() {
			}

			@Override
			protected void writeRAMtoFile() {
			}

			@Override
			protected boolean readRAMfromFile() {
				return false;
			}
		};
		// The seconds register, 0x08, starts at 59.
		cartridge.setTimerByte(0xA000, 0x08, 59);
		// At 4194304 cycles per second, this advances the clock by 61 seconds. 59 + 61 = 120 s,
		// which is 2 min 0 s.
		cartridge.update(61 * 4194304); // 61 seconds
		cartridge.processWrite(0x6000, 0x01, 0); // latch

		// After the latch, seconds read 0 and minutes (0x09) read 2.
		assertEquals(0, cartridge.getTimerByte(0xA000, 0x08));
		assertEquals(2, cartridge.getTimerByte(0xA000, 0x09));
	}
}
