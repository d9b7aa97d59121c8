// Stand-in for the outside library de.obvara.tools: only the members this project calls.
package de.obvara.tools.presentation;

/** An object that tells how it is shown. */
public interface IPresentationSupport {
	/** Icon name without size and extension, or null. */
	String getIconName();

	String getLabel();
}
