// Stand-in for the outside library de.obvara.tools: only the members this project calls.
package de.obvara.tools.functor;

public class FunctorInvocationException extends Exception {
	public FunctorInvocationException(String message, Throwable cause) {
		super(message, cause);
	}
}
