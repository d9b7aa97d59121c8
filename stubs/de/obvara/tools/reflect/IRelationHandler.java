// Stand-in for the outside library de.obvara.tools: only the members this project calls.
package de.obvara.tools.reflect;

/** Reads and changes the objects related to an owner, e.g. the elements of a list. */
public interface IRelationHandler {
	Object[] get(Object owner);

	Object getOwner(Object value);

	int size(Object owner);

	Object insert(Object owner, Object value);

	Object remove(Object owner, Object value);

	Object update(Object owner, Object oldValue, Object newValue);
}
