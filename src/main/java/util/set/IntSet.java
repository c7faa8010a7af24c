package util.set;

/**
 * Set of int values.
 */
public interface IntSet {
	public boolean add(int value);
	public boolean contains(int value);
	public boolean isEmpty();
	public int size();
	/**
	 * Returns every value of the set as an array.
	 */
	public int[] keys();
}
