// Stand-in for the outside library de.obvara.tools: only the members this project calls.
package de.obvara.tools.functor;

/** The scope that declarations and their nested blocks belong to. */
public interface IDeclarationContext {
}
