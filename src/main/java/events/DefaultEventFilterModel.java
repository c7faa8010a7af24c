/*
 * Holds one enabled flag per event type and a show-reads flag, and notifies listeners after each
 * setter call. The settings can be saved as a comma-separated list of disabled type names, plus
 * READS when reads are shown, and read back from that list.
 */
package events;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Default implementation of {@link EventFilterModel}.
 */
@SuppressWarnings("javadoc")
public class DefaultEventFilterModel implements EventFilterModel {
	private final List<EventFilterListener> eventFilterListeners = new ArrayList<EventFilterListener>();
	private final boolean filters[];
	private boolean showReads;

	/**
	 * Constructor.
	 * 
	 * @param eventModel
	 *            {@link EventModel}
	 */
	public DefaultEventFilterModel(EventModel eventModel) {
		// Sums the types over all groups, which assumes their ordinals cover 0..count-1.
		int count = 0;
		for (int group = 0; group < eventModel.getNumberOfEventGroups(); group++) {
			count += eventModel.getEventTypes(group).length;
		}
		filters = new boolean[count];
		// All types start enabled. showReads starts false.
		Arrays.fill(filters, true);
	}

	@Override
	public boolean isEventTypeFilterEnabled(int eventType) {
		// An index equal to filters.length is the "Curr" pseudo-type, so it is always enabled and
		// never indexes the array.
		return eventType == filters.length || filters[eventType];
	}

	@Override
	public void setEventTypeFilterEnabled(int eventType, boolean enabled) {
		filters[eventType] = enabled;
		// Listeners are told even when the value did not change.
		fireEventFilterChanged(eventType, enabled);
	}

	@Override
	public boolean isShowReads() {
		return showReads;
	}

	@Override
	public void setShowReads(boolean b) {
		showReads = b;
		fireShowReadsChanged(b);
	}

	protected void fireEventFilterChanged(int eventType, boolean enabled) {
		for (EventFilterListener listener : eventFilterListeners) {
			listener.eventFilterChanged(eventType, enabled);
		}
	}

	protected void fireShowReadsChanged(boolean enabled) {
		for (EventFilterListener listener : eventFilterListeners) {
			// Index -1 tells listeners that the show-reads flag changed rather than a type.
			listener.eventFilterChanged(-1, enabled);
		}
	}

	@Override
	public void addEventFilterListener(EventFilterListener listener) {
		if (!eventFilterListeners.contains(listener)) {
			eventFilterListeners.add(listener);
		}
	}

	@Override
	public void removeEventFilterListener(EventFilterListener listener) {
		eventFilterListeners.remove(listener);
	}

	/**
	 * @param eventModel {@link EventModel}
	 * @return String suitable for serialisation
	 */
	public String toString(EventModel eventModel) {
		// For example, with types A, B and C, only B disabled and reads shown, the result is
		// "B,READS".
		StringBuilder sb = new StringBuilder();
		for (int group = 0; group < eventModel.getNumberOfEventGroups(); group++) {
			for (int eventType : eventModel.getEventTypes(group)) {
				if (!isEventTypeFilterEnabled(eventType)) {
					if (sb.length() > 0) {
						sb.append(',');
					}
					sb.append(eventModel.getEventTypeName(eventType));
				}
			}
		}
		if (isShowReads()) {
			if (sb.length() > 0) {
				sb.append(',');
			}
			sb.append("READS");
		}
		return sb.toString();
	}

	/**
	 * @param specification string deserialised from {@link #toString(EventModel)}.
	 * @param eventModel {@link EventModel}
	 */
	public void updateFromString(String specification, EventModel eventModel) {
		// Null or empty input leaves the current settings untouched.
		if (specification == null || specification.isEmpty()) {
			return;
		}
		Map<String, Integer> eventTypeMap = new HashMap<String, Integer>();
		for (int group = 0; group < eventModel.getNumberOfEventGroups(); group++) {
			for (int eventType : eventModel.getEventTypes(group)) {
				eventTypeMap.put(eventModel.getEventTypeName(eventType), eventType);
			}
		}
		// It only disables types or turns reads on. Types that are not named keep their state.
		// Unknown names are reported on stderr and skipped.
		for (String name : specification.split(",")) {
			if ("READS".equals(name)) {
				setShowReads(true);
			} else {
				Integer eventType = eventTypeMap.get(name);
				if (eventType == null) {
					System.err.println("Unknown event type filter: " + name);
				} else {
					setEventTypeFilterEnabled(eventType, false);
				}
			}
		}
	}
}
