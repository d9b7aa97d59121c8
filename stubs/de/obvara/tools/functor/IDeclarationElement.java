// Stand-in for the outside library de.obvara.tools: only the members this project calls.
package de.obvara.tools.functor;

/** An element of a declaration block. */
public interface IDeclarationElement {
}
