/*
 * Compares the map against java.util.HashMap over 100 rounds of 200 random puts and removes on
 * keys 0-39, checking all 40 keys after every step.
 */
package util.map;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Random;

import org.junit.jupiter.api.Test;

class HashMapTest {

	/** Removing keys shifts the rest of their probe chains back, so every other key stays reachable. */
	@Test
	void keysStayReachableAfterRemovals() {
		// Seed 1 makes every run repeat the same sequence, so a failure can be reproduced.
		final Random random = new Random(1);
		for (int round = 0; round < 100; round++) {
			final HashMap<Integer> map = new HashMap<Integer>(2, 0.75f, null);
			final java.util.HashMap<Integer, Integer> expected = new java.util.HashMap<Integer, Integer>();
			for (int i = 0; i < 200; i++) {
				final int key = random.nextInt(40);
				if (random.nextBoolean()) {
					map.put(key, i);
					expected.put(key, i);
				} else {
					map.remove(key);
					expected.remove(key);
				}
				for (int k = 0; k < 40; k++) {
					assertEquals(expected.get(k), map.get(k));
				}
			}
		}
	}
}
