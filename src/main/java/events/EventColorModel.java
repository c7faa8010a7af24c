package events;

import java.awt.Color;

/**
 * 
 * Interface used to obtain event colours.
 *
 */
@SuppressWarnings("javadoc")
public interface EventColorModel {
	/**
	 * The argument is an event type index.
	 */
	Color getColor(int event);
}
