/*
 * Records events for one frame while keeping the previous frame readable. Events go into a list of
 * reused Event objects; finishFrame swaps that list with a second one. Group 0 reads the list
 * being filled, with a synthetic "current" entry after its last event, and any other group reads
 * the list swapped out by the last finishFrame. The constructor sorts the given event types into
 * named groups. Subclasses supply the live position and PC, PC formatting, fallback details and
 * read classification.
 */
package events;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * A base class for implementations using an array list of events.
 *
 */
@SuppressWarnings("javadoc")
public abstract class AbstractArrayListEventModel implements EventModel {
	/**
	 * Pseudo-event for the live position. Its type is eventNames.length, one past the last real
	 * type, which getEventTypeName shows as "Curr" and DefaultEventFilterModel always treats as
	 * enabled. Its old and new values are -1.
	 */
	private final Event CURRENT = new Event() {
		@Override
		public int getType() {
			return eventNames.length;
		}

		@Override
		public int getOldValue() {
			return -1;
		}

		@Override
		public int getNewValue() {
			return -1;
		}

		@Override
		public int getScanline() {
			return getCurrentScanline();
		}

		@Override
		public int getDot() {
			return getCurrentDot();
		}

		@Override
		public int getPC() {
			return getCurrentPC();
		}
	};

	final String[] eventGroupNames;
	final String[] eventNames;
	/**
	 * For group g, the ordinals of its types in input order.
	 */
	final int[][] eventTypes;

	/**
	 * Entries past numEvents are stale Event objects kept for reuse, so size() can exceed
	 * numEvents.
	 */
	List<Event> events = new ArrayList<Event>();
	int numEvents;
	List<Event> exEvents = new ArrayList<Event>();
	int exNumEvents;

	public AbstractArrayListEventModel(EventType[] eventTypes) {
		// LinkedHashMap keeps groups in order of first appearance. For example, A in "X", B in "Y"
		// and C in "X" give groups X:[0,2] and Y:[1].
		Map<String, List<EventType>> map = new LinkedHashMap<String, List<EventType>>();
		// Indexed by ordinal, so ordinals must be distinct and lie in 0..length-1, or this throws
		// or overwrites a name.
		eventNames = new String[eventTypes.length];
		for (EventType eventType : eventTypes) {
			List<EventType> list = map.get(eventType.getGroup());
			if (list == null) {
				list = new ArrayList<EventType>();
				map.put(eventType.getGroup(), list);
			}
			list.add(eventType);
			eventNames[eventType.ordinal()] = eventType.toString();
		}
		eventGroupNames = new String[map.size()];
		this.eventTypes = new int[map.size()][];
		int index = 0;
		for (Map.Entry<String, List<EventType>> pair : map.entrySet()) {
			List<EventType> list = pair.getValue();
			this.eventTypes[index] = new int[list.size()];
			for (int i = 0; i < this.eventTypes[index].length; i++) {
				this.eventTypes[index][i] = list.get(i).ordinal();
			}
			eventGroupNames[index++] = pair.getKey();
		}
	}

	@Override
	public int getNumberOfEventGroups() {
		return eventGroupNames.length;
	}

	@Override
	public String getEventGroupName(int group) {
		return eventGroupNames[group];
	}

	@Override
	public int[] getEventTypes(int group) {
		return eventTypes[group];
	}

	@Override
	public String getEventTypeName(int eventType) {
		// The index reported by CURRENT.getType().
		if (eventType == eventNames.length) {
			return "Curr";
		}
		return eventNames[eventType];
	}

	@Override
	public synchronized int getNumberOfEvents(int group) {
		// Group 0 counts one extra entry for the trailing current-position entry.
		return group == 0 ? numEvents + 1 : exNumEvents;
	}

	private synchronized Event getEvent(int group, int eventIndex) {
		List<Event> events = group == 0 ? this.events : exEvents;
		int numberOfEvents = this.numEvents;
		// In group 0, index numEvents is the current entry. Any index beyond the list also falls
		// through to CURRENT.
		if (group != 0 || eventIndex != numberOfEvents) {
			if (eventIndex < events.size()) {
				return events.get(eventIndex);
			}
		}
		return CURRENT;
	}

	@Override
	public int getEventType(int group, int eventIndex) {
		return getEvent(group, eventIndex).getType();
	}

	@Override
	public int getPC(int group, int eventIndex) {
		return getEvent(group, eventIndex).getPC();
	}

	@Override
	public String getPCasString(int group, int eventIndex) {
		int pc = getPC(group, eventIndex);
		return pcToString(pc);
	}

	protected abstract String pcToString(int pc);

	@Override
	public int getScanline(int group, int eventIndex) {
		return getEvent(group, eventIndex).getScanline();
	}

	@Override
	public int getDot(int group, int eventIndex) {
		return getEvent(group, eventIndex).getDot();
	}

	@Override
	public String getEventName(int group, int eventIndex) {
		return getEventTypeName(getEvent(group, eventIndex).getType());
	}

	@Override
	public int getOldValue(int group, int eventIndex) {
		return getEvent(group, eventIndex).getOldValue();
	}

	@Override
	public int getNewValue(int group, int eventIndex) {
		return getEvent(group, eventIndex).getNewValue();
	}

	@Override
	public String getDetails(int group, int eventIndex) {
		Event event = getEvent(group, eventIndex);
		// A details string stored with the event wins. Otherwise the subclass formats details from
		// the event.
		return event.getDetails() != null ? event.getDetails() : getDetails(event);
	}

	@Override
	public boolean isRead(int group, int eventIndex) {
		Event event = getEvent(group, eventIndex);
		return isRead(event);
	}

	protected abstract String getDetails(Event event);

	protected abstract int getCurrentScanline();

	protected abstract int getCurrentDot();

	protected abstract int getCurrentPC();

	protected abstract boolean isRead(Event event);

	public void addEvent(EventType type, int scanline, int dot, int oldValue, int newValue, int pc, int detailsData,
			String details) {
		// Allocates only when there is no spare Event past numEvents. Otherwise the stale one is
		// overwritten.
		if (events.size() <= numEvents) {
			events.add(new Event());
		}
		events.get(numEvents++).set(type.ordinal(), scanline, dot, oldValue, newValue, pc, detailsData, details);
	}

	/**
	 * Swapping moves the finished frame to group 1 and lets the next frame reuse the older list's
	 * Event objects, so no events are allocated or copied.
	 */
	public synchronized void finishFrame() {
		List<Event> t = events;
		events = exEvents;
		exEvents = t;
		exNumEvents = numEvents;
		numEvents = 0;
	}

}
