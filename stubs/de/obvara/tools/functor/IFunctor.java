// Stand-in for the outside library de.obvara.tools: only the members this project calls.
package de.obvara.tools.functor;

/** Something that computes a value, e.g. the default of an argument. */
public interface IFunctor {
}
