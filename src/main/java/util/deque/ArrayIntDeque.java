/*
 * Keeps the elements in a circular int array where head is the slot of the first element and size
 * is the count. Element i lives at (head + i) masked by length - 1, which works because the length
 * stays a power of two. Both ends add in constant time, growing first when full; removals only
 * move head or shrink size. Empty polls and peeks answer Integer.MIN_VALUE, the same as a stored
 * MIN_VALUE.
 */
package util.deque;

import java.util.NoSuchElementException;

import util.IntIterator;

/**
 * IntDeque in a ring array whose length is a power of two, doubled when it fills. Not
 * synchronised; callers that share one lock it themselves.
 */
public class ArrayIntDeque implements IntDeque {
	private int[] elements = new int[16];
	private int head;
	private int size;
	
	private void grow() {
		int[] grown = new int[elements.length << 1];
		// Unwraps the ring: with length 16, head 14 and size 16, slots 14..15 go to 0..1, then
		// slots 0..13 go to 2..15, keeping the order with head at 0.
		int firstPart = Math.min(size, elements.length - head);
		System.arraycopy(elements, head, grown, 0, firstPart);
		System.arraycopy(elements, 0, grown, firstPart, size - firstPart);
		elements = grown;
		head = 0;
	}
	
	private int slot(int index) {
		return (head + index) & (elements.length - 1);
	}

	@Override
	public void addFirst(int e) {
		if (size == elements.length)
			grow();
		// Stepping back from slot 0 wraps through the mask, e.g. (0 - 1) & 15 = 15.
		head = (head - 1) & (elements.length - 1);
		elements[head] = e;
		size++;
	}

	@Override
	public void addLast(int e) {
		if (size == elements.length)
			grow();
		elements[slot(size)] = e;
		size++;
	}

	@Override
	public void add(int e) {
		addLast(e);
	}

	@Override
	public void push(int e) {
		addFirst(e);
	}

	@Override
	public int pop() {
		if (size == 0)
			throw new NoSuchElementException();
		return pollFirst();
	}

	@Override
	public int pollFirst() {
		if (size == 0)
			return Integer.MIN_VALUE;
		int e = elements[head];
		head = slot(1);
		size--;
		return e;
	}

	@Override
	public int pollLast() {
		if (size == 0)
			return Integer.MIN_VALUE;
		// Decrementing size first turns slot(size) into the index of the last element.
		return elements[slot(--size)];
	}

	@Override
	public int peekFirst() {
		return size == 0 ? Integer.MIN_VALUE : elements[head];
	}

	@Override
	public int peekLast() {
		return size == 0 ? Integer.MIN_VALUE : elements[slot(size - 1)];
	}

	@Override
	public int size() {
		return size;
	}

	@Override
	public boolean isEmpty() {
		return size == 0;
	}

	@Override
	public void clear() {
		head = 0;
		size = 0;
	}

	@Override
	public IntIterator intIterator() {
		return new IntIterator() {
			private int index;
			
			@Override
			public boolean hasNext() {
				// The iterator reads the live head and size, so adding or removing while iterating
				// changes what it returns; nothing detects such changes.
				return index < size;
			}
			
			@Override
			public int next() {
				if (index >= size)
					throw new NoSuchElementException();
				return elements[slot(index++)];
			}
		};
	}
}
