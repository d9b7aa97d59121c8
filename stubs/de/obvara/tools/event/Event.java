// Stand-in for the outside library de.obvara.tools: only the members this project calls.
package de.obvara.tools.event;

/** Something that happened to a source object. */
public class Event {
	private final Object source;

	private final EventType type;

	public Event(Object source, EventType type) {
		this.source = source;
		this.type = type;
	}

	public Object getSource() {
		return source;
	}

	public EventType getType() {
		return type;
	}
}
