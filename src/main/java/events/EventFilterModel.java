package events;

/**
 * Filter controls which event types are displayed and whether reads are shown.
 */
@SuppressWarnings("javadoc")
public interface EventFilterModel {
	/**
	 * True means events of this type are displayed.
	 */
	boolean isEventTypeFilterEnabled(int eventType);

	void setEventTypeFilterEnabled(int eventType, boolean enabled);

	boolean isShowReads();

	void setShowReads(boolean b);

	void addEventFilterListener(EventFilterListener listener);

	void removeEventFilterListener(EventFilterListener listener);

	/**
	 * True means the event is displayed: its type is, and it is no read or reads are shown.
	 */
	default boolean isEventShown(EventModel model, int frame, int event) {
		return isEventTypeFilterEnabled(model.getEventType(frame, event))
				&& (isShowReads() || !model.isRead(frame, event));
	}
}
