// Stand-in for the outside library de.obvara.tools: only the members this project calls.
package de.obvara.tools.component;

/** Takes care of an exception that the code which caught it cannot handle. */
public interface IExceptionHandler {
	void handleException(Throwable e);
}
