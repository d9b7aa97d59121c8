// Stand-in for the outside library de.obvara.tools: only the members this project calls.
package de.obvara.tools.attribute;

/** A named key of an object's attribute, compared by identity. */
public class Attribute {
	private final String name;

	public Attribute(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
