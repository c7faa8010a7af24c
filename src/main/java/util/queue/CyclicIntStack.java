/*
 * Fixed-size ring of ints where each add writes one slot before head, so offset 0 is the newest
 * value and higher offsets reach older ones; once every slot is written, adds overwrite the
 * oldest.
 */
package util.queue;

import java.util.Arrays;

public class CyclicIntStack {
    private final int[] elements;
    private final int MASK;
    private int head;
	
	public CyclicIntStack(int capacity) {
        // Rounds capacity up to a power of two, capped at 2^30, so MASK wraps indexes.
        --capacity;
        capacity |= (capacity >>> 1);
        capacity |= (capacity >>> 2);
        capacity |= (capacity >>> 4);
        capacity |= (capacity >>> 8);
        capacity |= (capacity >>> 16);
        ++capacity;
        if (capacity < 0)
            capacity >>>= 1;
        
        this.elements = new int[capacity];
        this.MASK = elements.length - 1;
	}
	
	public void fill(int e) {
		Arrays.fill(elements, e);
	}
	
	public void add(int e) {
		elements[head = (head - 1) & MASK] = e;
	}
	
	/**
	 * Scans toward older values until the index wraps back to head, returning the first match's
	 * offset or -1.
	 */
	public int indexOf(int e, int offset) {
		int i = (head + offset) & MASK;

		do {
			if (elements[i] == e)
				return (i - head) & MASK;
			
			i = (i + 1) & MASK;
		} while (i != head);
		
		return -1;
	}
	
	public int indexOf(int e) {
		return indexOf(e, 0);
	}
	
	public int get(int offset) {
		return elements[(head + offset) & MASK];
	}
	
	/**
	 * Returns capacity, not how many values were added; unwritten slots hold 0 or the fill value.
	 */
	public int size() {
		return elements.length;
	}
}
