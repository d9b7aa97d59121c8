// Stand-in for the outside library de.obvara.tools: only the members this project calls.
package de.obvara.tools.event;

/** The kind of an event, the key under which listeners register. */
public class EventType {
	private final String name;

	public EventType(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
