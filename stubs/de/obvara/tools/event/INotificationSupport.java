// Stand-in for the outside library de.obvara.tools: only the members this project calls.
package de.obvara.tools.event;

/** An object whose events can be listened to. */
public interface INotificationSupport {
	void addNotificationListener(EventType type, INotificationListener listener);

	void removeNotificationListener(EventType type, INotificationListener listener);
}
