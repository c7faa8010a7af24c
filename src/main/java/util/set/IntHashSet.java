package util.set;

import util.map.HashIntMap;
import util.map.IntMap;

/**
 * Hash set of int values, kept as the keys of a HashIntMap.
 */
public class IntHashSet implements IntSet {
	private final HashIntMap map = new HashIntMap();
	
	/**
	 * @return {@code true} if the value was not in the set yet
	 */
	@Override
	public boolean add(int value) {
		// Every stored value is 0, so only a new key gets the missing-key answer back.
		return map.put(value, 0) == Integer.MIN_VALUE;
	}
	
	@Override
	public boolean contains(int value) {
		// This works because every stored value is 0, never the missing-key value.
		return map.containsKey(value);
	}
	
	@Override
	public boolean isEmpty() {
		return map.isEmpty();
	}
	
	@Override
	public int size() {
		return map.size();
	}
	
	/**
	 * @return the values of the set, in no particular order
	 */
	@Override
	public int[] keys() {
		// The entry set puts key 0 first when it is present.
		int[] keys = new int[map.size()];
		int i = 0;
		for (IntMap.Entry entry : map.entrySet())
			keys[i++] = entry.getKey();
		return keys;
	}
}
