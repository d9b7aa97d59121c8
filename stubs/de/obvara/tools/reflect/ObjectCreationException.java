// Stand-in for the outside library de.obvara.tools: only the members this project calls.
package de.obvara.tools.reflect;

public class ObjectCreationException extends Exception {
	public ObjectCreationException(String message, Throwable cause) {
		super(message, cause);
	}
}
