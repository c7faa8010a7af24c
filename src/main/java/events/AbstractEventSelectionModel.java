/*
 * Keeps the selection listeners for selection models and notifies them in the order they
 * registered. Subclasses change their own selection state and then call fireEventSelectionChanged.
 */
package events;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Base class for classes that implement {@link EventSelectionModel}.
 *
 */
@SuppressWarnings("javadoc")
public abstract class AbstractEventSelectionModel implements EventSelectionModel {
	private final List<EventSelectionListener> eventSelectionListeners = new ArrayList<EventSelectionListener>();

	protected void fireEventSelectionChanged(int oldIndex, boolean selected) {
		for (EventSelectionListener listener : eventSelectionListeners) {
			listener.selectionChanged(oldIndex, selected);
		}
	}

	@Override
	public void addEventSelectionListener(EventSelectionListener listener) {
		// A listener added twice is stored once, so it hears each change only once.
		if (!eventSelectionListeners.contains(listener)) {
			eventSelectionListeners.add(listener);
		}
	}

	@Override
	public void removeEventSelectionListener(EventSelectionListener listener) {
		eventSelectionListeners.remove(listener);
	}
}
