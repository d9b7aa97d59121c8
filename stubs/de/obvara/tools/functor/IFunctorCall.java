// Stand-in for the outside library de.obvara.tools: only the members this project calls.
package de.obvara.tools.functor;

/** The receiver and arguments of one functor invocation. */
public interface IFunctorCall {
}
