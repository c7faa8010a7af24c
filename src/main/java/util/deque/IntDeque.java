package util.deque;

import util.IntIterator;

/**
 * Double-ended queue of int values, the primitive counterpart of java.util.Deque. The poll and peek
 * methods answer Integer.MIN_VALUE when the deque is empty; pop throws.
 */
public interface IntDeque {
	public void addFirst(int e);
	public void addLast(int e);
	/** Same as addLast. */
	public void add(int e);
	/** Same as addFirst. */
	public void push(int e);
	/** Removes and returns the first element; throws NoSuchElementException when empty. */
	public int pop();
	/**
	 * A stored Integer.MIN_VALUE reads the same as empty; check isEmpty when that value can occur.
	 */
	public int pollFirst();
	public int pollLast();
	public int peekFirst();
	public int peekLast();
	public int size();
	public boolean isEmpty();
	public void clear();
	/** Iterates from the first to the last element. */
	public IntIterator intIterator();
}
