// Stand-in for the outside library de.obvara.tools: only the members this project calls.
package de.obvara.tools.enumeration;

/** An item of an enumeration of values. */
public interface EnumItem {
}
