/*
 * Told of filter changes, where index is a type ordinal, or -1 for the show-reads flag.
 */
package events;

@SuppressWarnings("javadoc")
public interface EventFilterListener {
	void eventFilterChanged(int index, boolean value);
}
