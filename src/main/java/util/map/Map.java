/*
 * Declares the contract for a map from int keys to values of type T, which HashMap implements.
 */
package util.map;

import java.util.BitSet;
import java.util.Collection;
import java.util.Set;

public interface Map<T> {
	public int size();
	public boolean isEmpty();
	public boolean containsKey(int key);
	public boolean containsValue(T value);
	public T get(int key);
	public T put(int key, T value);
	public T remove(int key);
	public void clear();
	/**
	 * Keys come back as a plain int array, while values and entries come back as collections.
	 */
	public int[] keySet();
	public BitSet keyBitSet();
	public Collection<T> values();
	public Set<Entry<T>> entrySet();
	
	interface Entry<T> {
		public int getKey();
		public T getValue();
	}
}
