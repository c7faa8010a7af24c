/*
 * Adds 0..9 at the tail and -1..-10 at the head, so iteration must give -10..9; then each end is
 * removed once, and an emptied deque answers Integer.MIN_VALUE.
 */
package util.deque;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import util.IntIterator;

class ArrayIntDequeTest {
	@Test
	void iteratesHeadToTailAcrossWrapAndGrowth() {
		ArrayIntDeque deque = new ArrayIntDeque();
		for (int i = 0; i < 10; i++)
			deque.add(i);
		for (int i = 1; i <= 10; i++)
			deque.addFirst(-i);
		int[] seen = new int[deque.size()];
		int index = 0;
		for (IntIterator it = deque.intIterator(); it.hasNext();)
			seen[index++] = it.next();
		int[] expected = new int[20];
		for (int i = 0; i < 20; i++)
			expected[i] = i - 10;
		assertArrayEquals(expected, seen);
		assertEquals(-10, deque.pop());
		assertEquals(9, deque.pollLast());
		deque.clear();
		assertEquals(Integer.MIN_VALUE, deque.pollFirst());
	}
}
