package events;

/**
 * Selection handles what is selected in the notification model.
 * The interpretation of the index depends on the notification model.
 */
@SuppressWarnings("javadoc")
public interface EventSelectionModel {
	boolean isEventSelected(int index);

	/**
	 * Fires listeners when the selection changes.
	 */
	void setEventSelected(int index, boolean value);

	/**
	 * Convenience method, only needed for components with multiple selections
	 * enabled.
	 */
	void clearSelection();

	void addEventSelectionListener(EventSelectionListener listener);

	void removeEventSelectionListener(EventSelectionListener listener);
}
