/*
 * Declares the contract for a map from int keys to int values, with an entry set and a key bitset.
 */
package util.map;

import java.util.BitSet;
import java.util.Set;

public interface IntMap {
	public int size();
	public boolean isEmpty();
	public boolean containsKey(int key);
	public boolean containsValue(int value);
	public int get(int key);
	public int put(int key, int value);
	public int remove(int key);
	public void clear();
	public Set<Entry> entrySet();
	public BitSet keyBitSet();
	
	/**
	 * Each entry exposes its int key and int value through getters.
	 */
	public interface Entry {
		public int getKey();
		public int getValue();
	}
}
