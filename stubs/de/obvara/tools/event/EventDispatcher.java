// Stand-in for the outside library de.obvara.tools: only the members this project calls.
package de.obvara.tools.event;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** Delivers events synchronously to the listeners registered for their type. */
public class EventDispatcher implements INotificationSupport {
	private final Map<EventType, List<INotificationListener>> listeners = new ConcurrentHashMap<>();

	/** The source is the object whose events this dispatcher delivers. */
	public EventDispatcher(Object source) {
	}

	@Override
	public void addNotificationListener(EventType type, INotificationListener listener) {
		listeners.computeIfAbsent(type, t -> new CopyOnWriteArrayList<>()).add(listener);
	}

	@Override
	public void removeNotificationListener(EventType type, INotificationListener listener) {
		List<INotificationListener> list = listeners.get(type);
		if (list != null) {
			list.remove(listener);
		}
	}

	public void triggerEvent(Event event) {
		for (INotificationListener listener : listeners.getOrDefault(event.getType(), new ArrayList<>())) {
			listener.handleEvent(event);
		}
	}
}
