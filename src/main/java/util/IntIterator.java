package util;

/**
 * Iterator over primitive int values.
 */
public interface IntIterator {
	/**
	 * Values stay unboxed, and there is no remove.
	 */
	public boolean hasNext();
	public int next();
}
