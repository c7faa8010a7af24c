package util.map;

import java.util.AbstractSet;
import java.util.Arrays;
import java.util.BitSet;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * Open-addressing map from int keys to int values with linear probing, built like HashMap: key 0
 * marks an empty slot, so it is stored apart in hasFreeKey and freeValue. A missing key reads as
 * Integer.MIN_VALUE, so every other value, -1 included, is a real value.
 */
public class HashIntMap implements IntMap {
	private static final int DEFAULT_INITIAL_CAPACITY = 16;
	private static final int MAXIMUM_CAPACITY = 1 << 30;
	private static final float LOAD_FACTOR = 0.75f;
	private static final int KEY_FREE = 0;
	/**
	 * Answer for a missing key; a stored value equal to it can't be told apart from absence.
	 */
	static final int NULL_VALUE = Integer.MIN_VALUE;
	private int[] keys;
	private int[] values;
	private boolean hasFreeKey;
	private int freeValue;
	private int size;
	private int threshold;
	private int mask;
	
	private Set<Entry> entrySet;
	
	/**
	 * Construct an empty map with the specified capacity
	 * 
	 * @param initialCapacity The capacity of the map, will be dynamically increased
	 * if needed
	 */
	public HashIntMap(int initialCapacity) {
		if (initialCapacity < 0)
			throw new IllegalArgumentException("Illegal initial capacity: "
					+ initialCapacity);
		if (initialCapacity > MAXIMUM_CAPACITY)
			initialCapacity = MAXIMUM_CAPACITY;
		// At least 2 slots, so a table below its threshold always keeps a free slot that ends a probe.
		int capacity = 2;
		// Rounds up to a power of two so that mask can replace modulo: 20 gives 32, and 0 gives 2.
		while (capacity < initialCapacity)
			capacity <<= 1;
		allocate(capacity);
	}
	
	/**
	 * Construct an empty map
	 */
	public HashIntMap() {
		this(DEFAULT_INITIAL_CAPACITY);
	}
	
	private void allocate(int capacity) {
		keys = new int[capacity];
		values = new int[capacity];
		mask = capacity - 1;
		// 16 slots give a threshold of 12.
		threshold = (int)(capacity * LOAD_FACTOR);
	}
	
	private static final int hash(int key) {
		int h = key * 0x9E3779B9;
		// Folding the high half into the low half matters because mask keeps only the low bits.
		return h ^ (h >> 16);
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
	public boolean containsKey(int key) {
		// Presence is judged against the missing-key value, so a key mapped to it reads as absent.
		return get(key) != NULL_VALUE;
	}

	@Override
	public boolean containsValue(int value) {
		if (hasFreeKey && freeValue == value)
			return true;
		
		// Full scan. Free slots may hold stale values after remove or clear, so only occupied
		// slots count.
		for (int i = 0; i < keys.length; i++)
			if (keys[i] != KEY_FREE && values[i] == value)
				return true;

		return false;
	}
	
	/**
	 * Returns the slot of the key, or -1 when it is not in the table. Key 0 is never in the table.
	 */
	private int indexOf(int key) {
		int ptr = hash(key) & mask;
		
		// Ends at the first free slot. The table always keeps one, and removal shifts entries back
		// so no chain has gaps.
		for (int k = keys[ptr]; k != KEY_FREE; k = keys[ptr = (ptr + 1) & mask])
			if (k == key)
				return ptr;
		
		return -1;
	}
	
	@Override
	public int get(int key) {
		if (key == KEY_FREE)
			return hasFreeKey ? freeValue : NULL_VALUE;

		int ptr = indexOf(key);
		return ptr < 0 ? NULL_VALUE : values[ptr];
	}
	
	@Override
	public int put(int key, int value) {
		if (key == KEY_FREE) {
			int old = hasFreeKey ? freeValue : NULL_VALUE;
			if (!hasFreeKey)
				size++;
			hasFreeKey = true;
			freeValue = value;
			return old;
		}

		int ptr = hash(key) & mask;
		
		for (int k = keys[ptr]; k != KEY_FREE; k = keys[ptr = (ptr + 1) & mask]) {
			if (k == key) {
				int old = values[ptr];
				values[ptr] = value;
				return old;
			}
		}
		
		keys[ptr] = key;
		values[ptr] = value;
		
		// size++ returns old size
		if (size++ >= threshold && keys.length < MAXIMUM_CAPACITY)
			resize(keys.length << 1);
		return NULL_VALUE;
	}
	
	/**
	 * Rehashes every stored key into a table of the new capacity.
	 */
	private void resize(int newCapacity) {
		int[] oldKeys = keys;
		int[] oldValues = values;
		allocate(newCapacity);
		
		// Keys are distinct, so each goes to the first free slot from its home without any
		// comparing.
		for (int i = 0; i < oldKeys.length; i++) {
			int key = oldKeys[i];
			
			if (key != KEY_FREE) {
				int ptr = hash(key) & mask;
				while (keys[ptr] != KEY_FREE)
					ptr = (ptr + 1) & mask;
				keys[ptr] = key;
				values[ptr] = oldValues[i];
			}
		}
	}
	
	@Override
	public int remove(int key) {
		if (key == KEY_FREE) {
			if (!hasFreeKey)
				return NULL_VALUE;
			hasFreeKey = false;
			size--;
			return freeValue;
		}

		int ptr = indexOf(key);
		if (ptr < 0)
			return NULL_VALUE;
		
		int old = values[ptr];
		
		// Shifts the following entries of the probe chain back into the hole, each one that its
		// home slot allows to move (its home slot is not cyclically within (hole, slot]).
		int next = (ptr + 1) & mask;
		for (int nextKey = keys[next]; nextKey != KEY_FREE; nextKey = keys[next = (next + 1) & mask]) {
			int home = hash(nextKey) & mask;
			
			if (((next - home) & mask) >= ((next - ptr) & mask)) {
				keys[ptr] = nextKey;
				values[ptr] = values[next];
				ptr = next;
			}
		}
		
		keys[ptr] = KEY_FREE;
		size--;
		return old;
	}

	@Override
	public void clear() {
		// Values are left in place; slots are judged by their keys alone.
		Arrays.fill(keys, KEY_FREE);
		hasFreeKey = false;
		size = 0;
	}

	@Override
	public BitSet keyBitSet() {
		BitSet bits = new BitSet();
		
		// BitSet.set throws on negative keys.
		if (hasFreeKey)
			bits.set(KEY_FREE);
		
		for (int k : keys)
			if (k != KEY_FREE)
				bits.set(k);
		
		return bits;
	}

	@Override
	public Set<Entry> entrySet() {
		// Created once and reused; the set reads the live map rather than a copy.
		if (entrySet == null) {
			entrySet = new AbstractSet<Entry>() {
				@Override
				public Iterator<Entry> iterator() {
					return new EntryIterator();
				}

				@Override
				public int size() {
					return size;
				}
			};
		}
		
		return entrySet;
	}
	
	@Override
	public String toString() {
		return entrySet().toString();
	}
	
	/**
	 * Returns key 0 first, then walks the slots in order, skipping free ones. A size change since
	 * creation throws ConcurrentModificationException.
	 */
	private final class EntryIterator implements Iterator<Entry> {
		private final int knownSize = size;
		private int cursor;
		private int counter;

		@Override
		public boolean hasNext() {
			return counter < knownSize;
		}

		@Override
		public Entry next() {
			if (size != knownSize)
				throw new ConcurrentModificationException();
			
			if (!hasNext())
				throw new NoSuchElementException();
			
			// Key 0 comes first because it lives outside the arrays.
			if (hasFreeKey && counter == 0) {
				counter++;
				return new IntEntry(KEY_FREE, freeValue);
			}
			
			// Cursor stays in range because counter ends the walk after knownSize entries, key 0
			// included.
			while (keys[cursor] == KEY_FREE)
				cursor++;

			counter++;
			Entry entry = new IntEntry(keys[cursor], values[cursor]);
			cursor++;
			return entry;
		}
	}

	/**
	 * Immutable snapshot of one key and value.
	 */
	private static final class IntEntry implements Entry {
		private final int key;
		private final int value;
		
		IntEntry(int key, int value) {
			this.key = key;
			this.value = value;
		}
		
		@Override
		public int getKey() {
			return key;
		}

		@Override
		public int getValue() {
			return value;
		}
		
		@Override
		public String toString() {
			return key + "=" + value;
		}
	}
}
