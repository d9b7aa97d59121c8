// Stand-in for the outside library de.obvara.tools: only the members this project calls.
package de.obvara.tools.functor;

/** Base of named declaration elements. */
public abstract class DeclarationElement implements IDeclarationElement {
	/** A name is one or more letters, digits or '_'. */
	public static boolean validateName(String name) {
		return name != null && name.matches("[\\p{L}\\p{Nd}_]+");
	}
}
