package util.map;

import java.util.AbstractCollection;
import java.util.AbstractSet;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;

import util.set.IntHashSet;

/**
 * Open-addressing map keyed by int with linear probing; key 0 marks an empty slot, so it is stored
 * apart in hasFreeKey and freeValue.
 */
public class HashMap<T> implements Map<T> {
	private static final int DEFAULT_INITIAL_CAPACITY = 16;
	private static final int MAXIMUM_CAPACITY = 1 << 30;
	private static final float DEFAULT_LOAD_FACTOR = 0.75f;
	private static final int KEY_FREE = 0;
	int[] keys;
	T[] values;
	boolean hasFreeKey;
	T freeValue;
	int size;
	private int threshold;
	private int mask;
	private final T nullValue;
	private final float loadFactor;
	
	private Set<Entry<T>> entrySet;
	private Collection<T> valuesCollection;
	
	/**
	 * Construct an empty map with the specified capacity and load factor
	 * 
	 * @param initialCapacity The capacity of the map, will be dynamically increased
	 * if needed
	 * @param loadFactor The point at which the map will increase in size
	 * @param nullValue The value to be returned when a key is not present when
	 * using {@link #get(int)}
	 */
	public HashMap(int initialCapacity, float loadFactor, T nullValue) {
		if (initialCapacity < 0)
			throw new IllegalArgumentException("Illegal initial capacity: "
					+ initialCapacity);
		if (initialCapacity > MAXIMUM_CAPACITY)
			initialCapacity = MAXIMUM_CAPACITY;
		if (loadFactor <= 0 || loadFactor >= 1)
			throw new IllegalArgumentException("Illegal load factor: "
					+ loadFactor);
		// Rounds the capacity up to a power of two so that hash & mask is a valid index; 20
		// becomes 32, and 0 gives 1.
		int capacity = 1;
		while (capacity < initialCapacity)
			capacity <<= 1;
		this.mask = capacity - 1;
		this.loadFactor = loadFactor;
		this.nullValue = nullValue;
		this.threshold = (int)(capacity * loadFactor);
		keys = new int[capacity];
		values = (T[])new Object[capacity];
		clear();
	}
	
	/**
	 * Construct an empty map with the specified capacity and load factor
	 * 
	 * @param initialCapacity The capacity of the map, will be dynamically increased
	 * if needed
	 * @param loadFactor The point at which the map will increase in size
	 */
	public HashMap(int initialCapacity, float loadFactor) {
		this(initialCapacity, loadFactor, null);
	}
	
	/**
	 * Construct an empty map with the specified capacity
	 * 
	 * @param initialCapacity The capacity of the map, will be dynamically increased
	 * if needed
	 */
	public HashMap(int initialCapacity) {
		this(initialCapacity, DEFAULT_LOAD_FACTOR);
	}
	
	/**
	 * Construct a key/value equivalent copy of the passed in map
	 * 
	 * @param otherMap The map to be copied
	 */
	public HashMap(Map<T> otherMap) {
		// Sizes the table so the copied entries fit under the threshold: 30 entries give 30 / 0.75
		// + 1 = 41, rounded up to 64.
		this(Math.max((int)(otherMap.size() / DEFAULT_LOAD_FACTOR) + 1, DEFAULT_INITIAL_CAPACITY), DEFAULT_LOAD_FACTOR);
		for (Entry<T> entry : otherMap.entrySet())
			put(entry.getKey(), entry.getValue());
	}

	/**
	 * Construct an empty map
	 * 
	 * @param nullValue The value to be returned when a key is not present when
	 * using {@link #get(int)}
	 */
	public HashMap(T nullValue) {
		this(DEFAULT_INITIAL_CAPACITY, DEFAULT_LOAD_FACTOR, nullValue);
	}
	
	/**
	 * Construct an empty map
	 */
	public HashMap() {
		this(DEFAULT_INITIAL_CAPACITY, DEFAULT_LOAD_FACTOR);
	}
	
	private static final int hash(int key) {
		// Multiplies by a large odd constant and folds the high bits down, so keys that differ
		// only in high bits still spread over the low bits that the mask keeps.
		int h = key * 0x9E3779B9;
		return h ^ (h >> 16);
	}

	@Override
	public int size() {
		return size;
	}
	
	@Override
	public boolean isEmpty() {
		return (size == 0) ? true : false;
	}
	
	@Override
	public boolean containsKey(int key) {
		// Presence is judged against nullValue, so a key mapped to nullValue reads as absent.
		return (get(key) != nullValue) ? true : false;
	}

	@Override
	public boolean containsValue(T value) {
		// Key 0 lives outside the arrays, so its value is checked first.
		if (hasFreeKey && (value == null ? freeValue == null : value.equals(freeValue)))
			return true;
		
		if (value == null) {
			for (int i = 0; i < keys.length; i++)
				if (keys[i] != KEY_FREE && values[i] == null)
					return true;
			
			return false;
		}
		
		for (int i = 0; i < values.length; i++)
			if (keys[i] != KEY_FREE && value.equals(values[i]))
				return true;

		return false;
	}
	
	@Override
	public T get(int key) {
		if (key == KEY_FREE)
			return (hasFreeKey) ? freeValue : nullValue;

		int ptr = hash(key) & mask;
		int k = keys[ptr];
		
		if (k == KEY_FREE)
			return nullValue;
		
		if (k == key)
			return values[ptr];
		
		// Ends only on a free slot or a match; this relies on addEntry resizing before the table
		// can fill, which stops no longer once the maximum capacity is reached.
		while (true) {
			ptr = (ptr + 1) & mask;
			k = keys[ptr];
			
			if (k == KEY_FREE)
				return nullValue;
			
			if (k == key)
				return values[ptr];
		}
	}
	
	@Override
	public T put(int key, T value) {
		if (key == KEY_FREE)
			return putFreeKey(value);

		int ptr = hash(key) & mask;
		int k = keys[ptr];
		
		if (k == KEY_FREE) {
			addEntry(key, value, ptr);
			// A new key returns null, not nullValue.
			return null;
		}
		
		else if (k == key) {
			T old = values[ptr];
			values[ptr] = value;
			return old;
		}
		
		while (true) {
			ptr = (ptr + 1) & mask;
			k = keys[ptr];
			
			if (k == KEY_FREE) {
				addEntry(key, value, ptr);
				return null;
			}
			
			else if (k == key) {
				T old = values[ptr];
				values[ptr] = value;
				return old;
			}
		}
	}
	
	private final void addEntry(int key, T value, int index) {
		keys[index] = key;
		values[index] = value;
		
		// size++ returns old size
		if (size++ >= threshold)
			resize(keys.length << 1);
	}

	private final T putFreeKey(T value) {
		T old = hasFreeKey ? freeValue : null;
		
		if (!hasFreeKey)
			size++;
		
		hasFreeKey = true;
		freeValue = value;
		
		return old;
	}
	
	/**
	 * Rehashes every stored key into a new table; put recounts size, so it starts at 1 when key 0
	 * is held apart.
	 */
	private final synchronized void resize(int newCapacity) {
		// At the maximum capacity the table stops growing and keeps filling.
		if (keys.length == MAXIMUM_CAPACITY)
			return;

		int oldKeys[] = keys;
		T[] oldValues = values;
		keys = new int[newCapacity];
		values = (T[])new Object[newCapacity];
		threshold = (int)(newCapacity * loadFactor);
		mask = newCapacity - 1;
		size = (hasFreeKey) ? 1 : 0;
		
		for (int i = 0; i < oldKeys.length; i++) {
			int key = oldKeys[i];
			
			if (key != KEY_FREE)
				put(key, oldValues[i]);
		}
	}
	
	@Override
	public T remove(int key) {
		if (key == KEY_FREE)
			return removeFreeKey();

		int ptr = hash(key) & mask;
		
		for (int k = keys[ptr]; k != KEY_FREE; k = keys[ptr]) {
			if (k == key) {
				T old = values[ptr];
				
				// Shift following entries of the probe chain back into the hole
				int next = (ptr + 1) & mask;
				for (int nextKey = keys[next]; k != KEY_FREE && nextKey != KEY_FREE; nextKey = keys[next = (next + 1) & mask]) {
					int slot = hash(nextKey) & mask;
					
					if (((next - slot) & mask) >= ((next - ptr) & mask)) {
						keys[ptr] = nextKey;
						values[ptr] = values[next];
						ptr = next;
						k = nextKey;
					}
				}
				
				// Frees the last slot vacated by the shift.
				keys[ptr] = KEY_FREE;
				size--;
				return old;
			}
			
			ptr = (ptr + 1) & mask;
		}
		
		return null;
	}
	
	private final T removeFreeKey() {
		if (!hasFreeKey)
			return null;
		
		hasFreeKey = false;
		size--;
		
		return freeValue;
	}

	@Override
	public void clear() {
		// Only the keys are reset; old values stay in the array but cannot be reached, because
		// slots with key 0 are skipped.
		Arrays.fill(keys, KEY_FREE);
		hasFreeKey = false;
		size = 0;
	}

	@Override
	public int[] keySet() {
		// Key 0 comes first, then the table keys in slot order.
		int[] set = new int[size];
		
		int pos = 0;
		if (hasFreeKey)
			set[pos++] = KEY_FREE;
		
		for (int k : keys)
			if (k != KEY_FREE)
				set[pos++] = k;
		
		return set;
	}
	
	@Override
	public BitSet keyBitSet() {
		BitSet bits = new BitSet();
		
		// Key 0 is added to the set when present; BitSet.set throws on negative keys.
		if (hasFreeKey)
			bits.set(KEY_FREE);
		
		for (int k : keys)
			if (k != KEY_FREE)
				bits.set(k);
		
		return bits;
	}

	@Override
	public Collection<T> values() {
		if (valuesCollection == null)
			valuesCollection = new Values();
		
		return valuesCollection;
	}

	@Override
	public Set<Entry<T>> entrySet() {
		if (entrySet == null)
			entrySet = new EntrySet();
		
		return entrySet;
	}
	
	@Override
	public String toString() {
		return entrySet().toString();
	}
	
	private int firstFreeSlot() {
		int slot = 0;
		while (slot < mask && keys[slot] != KEY_FREE)
			slot++;
		return slot;
	}
	
	private int sumOfKeys(int slots) {
		int sum = 0;
		for (int i = 0; i < slots; i++)
			sum += keys[i];
		return sum;
	}
	
	/**
	 * Returns key 0 first, then walks the slots in order, skipping free ones. A size change not
	 * made through the iterator throws ConcurrentModificationException.
	 */
	abstract class SlotIterator<E> implements Iterator<E> {
		private int knownSize = size;
		private int cursor;
		private int counter;
		private int lastKey;
		private boolean canRemove;
		private IntHashSet shiftedBack;

		@Override
		public boolean hasNext() {
			// Compares with the live size, not knownSize.
			return (counter < size) ? true : false;
		}

		/**
		 * Moves to the next entry and returns its slot, or -1 for key 0, whose value is freeValue.
		 */
		final int nextSlot() {
			if (size != knownSize)
				throw new ConcurrentModificationException();
			
			if (!hasNext())
				throw new NoSuchElementException();
			
			// counter is 0 only before the first call, so key 0 is returned just once.
			if (hasFreeKey && counter == 0) {
				counter++;
				lastKey = KEY_FREE;
				canRemove = true;
				return -1;
			}
			
			while (keys[cursor] == KEY_FREE || shiftedBack != null && shiftedBack.contains(keys[cursor]))
				cursor++;

			counter++;
			lastKey = keys[cursor];
			canRemove = true;
			return cursor++;
		}

		@Override
		public void remove() {
			if (size != knownSize)
				throw new ConcurrentModificationException();
			
			if (!canRemove)
				throw new IllegalStateException();

			int front = firstFreeSlot(), shifted = sumOfKeys(front);
			// When the last entry returned was key 0, removing it clears hasFreeKey instead of a
			// slot.
			HashMap.this.remove(lastKey);
			// A probe chain that runs across the end of the table can shift a key already returned
			// from the front slots to behind the cursor; it is skipped there.
			shifted -= sumOfKeys(front);
			if (shifted != KEY_FREE && shifted != lastKey) {
				if (shiftedBack == null)
					shiftedBack = new IntHashSet();
				shiftedBack.add(shifted);
			}
			if (lastKey != KEY_FREE && keys[cursor - 1] != KEY_FREE)
				cursor--;
			canRemove = false;
			knownSize = size;
			counter--;
		}
	}
	
	final class EntryIterator extends SlotIterator<Entry<T>> {
		@Override
		public Entry<T> next() {
			int slot = nextSlot();
			return slot < 0 ? new HashMapEntry<>(KEY_FREE, freeValue) : new HashMapEntry<>(keys[slot], values[slot]);
		}
	}
	
	final class EntrySet extends AbstractSet<Entry<T>> {
		
		@Override
		public Iterator<Entry<T>> iterator() {
			return new EntryIterator();
		}

		@Override
		public int size() {
			return size;
		}
		
		@Override
		public void clear() {
			HashMap.this.clear();
		}
	}

	/**
	 * Immutable snapshot of one key and value; later changes to the map do not show in it.
	 */
	public static class HashMapEntry<T> implements Entry<T> {
		private final int key;
		private final T value;
		
		public HashMapEntry(int key, T value) {
			this.key = key;
			this.value = value;
		}
		
		@Override
		public int getKey() {
			return key;
		}

		@Override
		public T getValue() {
			return value;
		}
		
		@Override
		public String toString() {
			return new StringBuilder(String.valueOf(key)).append("=").append(value).toString();
		}
	}
	
	final class Values extends AbstractCollection<T> {

		@Override
		public Iterator<T> iterator() {
			return new SlotIterator<T>() {
				@Override
				public T next() {
					int slot = nextSlot();
					return slot < 0 ? freeValue : values[slot];
				}
			};
		}

		@Override
		public int size() {
			return size;
		}
		
		@Override
		public boolean contains(Object o) {
			return containsValue((T)o);
		}
		
		@Override
		public void clear() {
			HashMap.this.clear();
		}
	}
}
