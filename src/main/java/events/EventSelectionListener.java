/*
 * Told that the entry at index changed its selected state to value.
 */
package events;

@SuppressWarnings("javadoc")
public interface EventSelectionListener {
	void selectionChanged(int index, boolean value);
}
