package events;

/**
 * 
 * Interface typically implemented by an enum defining the event types.
 *
 */
public interface EventType {
	/**
	 * @return the index of the event as an integer
	 */
	int ordinal();

	/**
	 * @return the name of the event group to which this event belongs
	 */
	String getGroup();
}
