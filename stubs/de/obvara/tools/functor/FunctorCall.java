// Stand-in for the outside library de.obvara.tools: only the members this project calls.
package de.obvara.tools.functor;

public class FunctorCall implements IFunctorCall {
	/** A call on receiver without arguments. */
	public static IFunctorCall noargs(Object receiver) {
		return new FunctorCall();
	}
}
