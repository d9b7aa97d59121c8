// Stand-in for the outside library de.obvara.tools: only the members this project calls.
package de.obvara.tools.action;

import de.obvara.tools.functor.FunctorInvocationException;
import de.obvara.tools.functor.IFunctorCall;

/** A user action with its presentation. */
public interface IAction {
	String getLabel();

	String getTip();

	/** Icon name without size and extension, or null. */
	String getIconName();

	Object perform(IFunctorCall call) throws FunctorInvocationException;
}
