// Stand-in for the outside library de.obvara.tools: only the members this project calls.
package de.obvara.tools.event;

/** An attribute of the source changed from oldValue to newValue. */
public class AttributeChangedEvent extends Event {
	public static final EventType ID = new EventType("attributeChanged");

	private final Object attribute;

	private final Object oldValue;

	private final Object newValue;

	public AttributeChangedEvent(Object source, Object attribute, Object oldValue, Object newValue) {
		super(source, ID);
		this.attribute = attribute;
		this.oldValue = oldValue;
		this.newValue = newValue;
	}

	public Object getAttribute() {
		return attribute;
	}

	public Object getOldValue() {
		return oldValue;
	}

	public Object getNewValue() {
		return newValue;
	}
}
