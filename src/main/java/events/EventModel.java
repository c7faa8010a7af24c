package events;

/**
 * 
 * Interface for an ordered list of events.
 * 
 * The number of event types is fixed.
 *
 */
@SuppressWarnings("javadoc")
public interface EventModel {
	// The event groups, types and indices in this or similar interface
	// methods are for "raw" events, before any filtering.

	int getNumberOfEventGroups();

	String getEventGroupName(int group);

	/**
	 * Returns the type ordinals belonging to the group.
	 */
	int[] getEventTypes(int group);

	String getEventTypeName(int event);

	/**
	 * May include a trailing pseudo-event for the current position in group 0.
	 */
	int getNumberOfEvents(int group);

	int getEventType(int group, int event);

	int getPC(int group, int event);

	String getPCasString(int group, int event);

	int getScanline(int group, int event);

	int getDot(int group, int event);

	String getEventName(int group, int event);

	int getOldValue(int group, int event);

	int getNewValue(int group, int event);

	String getDetails(int group, int event);

	boolean isRead(int group, int event);

	int getBreakpointEventId();

	int getExceptionEventId();
}
