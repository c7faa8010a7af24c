package util.map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

class HashIntMapTest {
	@Test
	void missingKeyReadsAsMinValueAndRemovalKeepsOtherKeys() {
		IntMap map = new HashIntMap();
		assertEquals(Integer.MIN_VALUE, map.get(5));
		// Key 0 is absent at first, like any other key.
		assertEquals(Integer.MIN_VALUE, map.get(0));
		// put answers the previous value, or MIN_VALUE when there was none.
		assertEquals(Integer.MIN_VALUE, map.put(0, -1));
		assertEquals(-1, map.get(0));
		// Many keys force collisions and resizing; removing every other one must leave the rest reachable.
		for (int i = 1; i <= 1000; i++)
			map.put(i * 64, i);
		for (int i = 1; i <= 1000; i += 2)
			assertEquals(i, map.remove(i * 64));
		for (int i = 1; i <= 1000; i++)
			assertEquals(i % 2 == 0 ? i : Integer.MIN_VALUE, map.get(i * 64));
		// 500 even multiples of 64 plus key 0 give 501.
		assertEquals(501, map.size());
		// Key 64 was already removed above, so it answers MIN_VALUE.
		assertEquals(Integer.MIN_VALUE, map.remove(64));
	}

	@Test
	void biMapInverseFollowsOverwrites() {
		IntBiMap map = new HashIntBiMap();
		map.put(0xC000, 0x100);
		map.put(0xC000, 0x200);
		// Overwriting a key drops its old value from the inverse.
		assertEquals(Integer.MIN_VALUE, map.getKey(0x100));
		assertEquals(0xC000, map.getKey(0x200));
		// Two keys with one value: the inverse keeps the last, and removing the other leaves it.
		map.put(0xC001, 0x200);
		map.remove(0xC000);
		assertEquals(0xC001, map.getKey(0x200));
		// removeValue answers the key that held the value.
		assertEquals(0xC001, map.removeValue(0x200));
		assertFalse(map.containsKey(0xC001));
		assertEquals(Integer.MIN_VALUE, map.getKey(0x200));
	}
}
