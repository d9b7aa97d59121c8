// Stand-in for the outside library de.obvara.tools: only the members this project calls.
package de.obvara.tools.reflect;

/** A relation without objects; subclasses override what they support. */
public class RelationHandlerAdapter implements IRelationHandler {
	@Override
	public Object[] get(Object owner) {
		return null;
	}

	@Override
	public Object getOwner(Object value) {
		return null;
	}

	/** The length of get(owner), 0 for null. */
	@Override
	public int size(Object owner) {
		Object[] values = get(owner);
		return values == null ? 0 : values.length;
	}

	@Override
	public Object insert(Object owner, Object value) {
		return null;
	}

	@Override
	public Object remove(Object owner, Object value) {
		return null;
	}

	@Override
	public Object update(Object owner, Object oldValue, Object newValue) {
		return null;
	}
}
