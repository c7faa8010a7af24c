/*
 * Adds getKey and removeValue, both taking a value, to the IntMap contract.
 */
package util.map;

public interface IntBiMap extends IntMap {
	public int getKey(int value);
	public int removeValue(int value);
}
