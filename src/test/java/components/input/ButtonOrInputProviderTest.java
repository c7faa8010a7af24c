/*
 * Checks that ButtonOrInputProvider passes presses from both of its inner providers to a listener
 * added on the combined provider: one press fired on each Pad brings the count to 2.
 */
package components.input;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ButtonOrInputProviderTest {

	private static class Pad extends AbstractButtonInputProvider {
		@Override
		public boolean isButtonDown(int buttonIndex) {
			return false;
		}
	}

	@Test
	void aPressOnEitherInnerProviderReachesTheListener() {
		final Pad pad = new Pad();
		final Pad keys = new Pad();
		// A one-element array lets the lambda listener increment a count that the test can read
		// afterwards.
		final int[] presses = new int[1];
		new ButtonOrInputProvider(pad, keys).addButtonListener(() -> presses[0]++);
		pad.fireButtonPressed();
		keys.fireButtonPressed();
		assertEquals(2, presses[0]);
	}
}
