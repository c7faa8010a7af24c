package util.map;

/**
 * HashIntMap that also keeps the inverse map from values to keys. Several keys may share a value
 * (RAM addresses holding copies of the same ROM byte); the inverse then keeps the key written last,
 * and loses the value once that key is removed or remapped. A missing key or value reads as
 * Integer.MIN_VALUE.
 */
public class HashIntBiMap extends HashIntMap implements IntBiMap {
	private final HashIntMap inverse = new HashIntMap();
	
	@Override
	public int put(int key, int value) {
		int old = super.put(key, value);
		// Remapping to a new value frees the old value's inverse entry; rewriting the same value
		// keeps it.
		if (old != NULL_VALUE && old != value)
			removeInverse(old, key);
		// The inverse always points at the latest key written for this value.
		inverse.put(value, key);
		return old;
	}
	
	@Override
	public int remove(int key) {
		int old = super.remove(key);
		if (old != NULL_VALUE)
			removeInverse(old, key);
		return old;
	}
	
	/**
	 * Drops the inverse entry of the value only while it still points at the key.
	 */
	private void removeInverse(int value, int key) {
		if (inverse.get(value) == key)
			inverse.remove(value);
	}
	
	@Override
	public void clear() {
		super.clear();
		inverse.clear();
	}
	
	@Override
	public int getKey(int value) {
		return inverse.get(value);
	}
	
	/**
	 * Removes the entry of the key the value reads back to, and returns that key.
	 */
	@Override
	public int removeValue(int value) {
		// Only the key held in the inverse is removed; other keys sharing the value stay mapped.
		int key = inverse.remove(value);
		if (key != NULL_VALUE)
			super.remove(key);
		return key;
	}
}
