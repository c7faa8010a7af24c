/*
 * Starts channel 1 through the sound registers, saves a cloned state, and checks that restoring it
 * after further running reproduces the same sample.
 */
package components.sound;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class GBSoundControllerTest {

	@Test
	void restoredStateReplaysSameOutput() {
		GBSoundController apu = new GBSoundController();
		apu.processInput(0x26, 0x80, 0); // sound on
		apu.processInput(0x11, 0x80, 0); // duty 50%
		apu.processInput(0x12, 0xF0, 0); // volume 15
		apu.processInput(0x13, 0x00, 0);
		apu.processInput(0x14, 0x87, 0); // trigger, frequency 0x700
		apu.advanceChannels(1000);
		GBSoundController.State saved = apu.getState().clone();
		apu.advanceChannels(300);
		int expected = apu.getSamples(0);
		// The 777 extra cycles move the channel on before the restore. Running the same 300 cycles
		// after setState must give the sample first seen at that point.
		apu.advanceChannels(777);
		apu.setState(saved);
		apu.advanceChannels(300);
		assertEquals(expected, apu.getSamples(0));
	}
}
