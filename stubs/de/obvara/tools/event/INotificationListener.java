// Stand-in for the outside library de.obvara.tools: only the members this project calls.
package de.obvara.tools.event;

public interface INotificationListener {
	void handleEvent(Event event);
}
