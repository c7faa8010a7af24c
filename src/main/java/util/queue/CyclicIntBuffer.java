/*
 * Fixed-size ring of ints in which add advances tail and, once the ring is full, also advances
 * head so the oldest value is overwritten; get and indexOf take offsets measured from head.
 */
package util.queue;

import java.util.Arrays;

public class CyclicIntBuffer {
    private final int[] elements;
    private final int MASK;
    private int head;
    private int tail;
	
	public CyclicIntBuffer(int capacity) {
        // Rounds capacity up to a power of two so that MASK wraps indexes: 10 becomes 9, smears to
        // 15, then 16.
        --capacity;
        capacity |= (capacity >>> 1);
        capacity |= (capacity >>> 2);
        capacity |= (capacity >>> 4);
        capacity |= (capacity >>> 8);
        capacity |= (capacity >>> 16);
        ++capacity;
        // Requests above 2^30 overflow to Integer.MIN_VALUE, and the unsigned shift turns that
        // into 2^30.
        if (capacity < 0)
            capacity >>>= 1;
        
        this.elements = new int[capacity];
        this.MASK = elements.length - 1;
	}
	
	public void fill(int e) {
		Arrays.fill(elements, e);
		head = 0;
		// Puts tail one slot behind head, so isFull holds and size returns capacity.
		tail = elements.length - 1;
	}
	
	public void add(int e) {
		elements[tail = (tail + 1) & MASK] = e;
		
		// If tail catches up with head, head moves on so that the ring stays full.
		if (tail == head)
			head = (head + 1) & MASK;
	}
	
	public int indexOf(int e, int offset) {
		int i = (head + offset) & MASK;

		// Scans from offset up to and including the slot at tail.
		do {
			if (elements[i] == e)
				return (i - head) & MASK;
			
			i = (i + 1) & MASK;
		} while (i != ((tail + 1) & MASK));
		
		return -1;
	}
	
	public int indexOf(int e) {
		return indexOf(e, 0);
	}
	
	public int get(int offset) {
		return elements[(head + offset) & MASK];
	}
	
	public boolean isFull() {
		return ((head - tail) & MASK) == 1;
	}
	
	public int size() {
		// When full, the masked difference would be capacity - 1, so capacity is returned instead.
		return (isFull()) ? elements.length : (tail - head) & MASK;
	}
	
	public int capacity() {
		return elements.length;
	}
}
