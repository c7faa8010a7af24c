package events.systems;

import events.EventType;

/**
 * Common type of the MSX1 and MSX2 event types.
 */
public interface MSXEventType extends EventType {
}
