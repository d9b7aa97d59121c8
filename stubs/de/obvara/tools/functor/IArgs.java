// Stand-in for the outside library de.obvara.tools: only the members this project calls.
package de.obvara.tools.functor;

/** A set of named arguments. */
public interface IArgs {
}
