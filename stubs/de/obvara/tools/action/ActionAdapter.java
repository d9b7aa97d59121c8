// Stand-in for the outside library de.obvara.tools: only the members this project calls.
package de.obvara.tools.action;

import de.obvara.tools.functor.FunctorInvocationException;
import de.obvara.tools.functor.IFunctorCall;

/** An action without label, tip or icon that does nothing; subclasses override. */
public class ActionAdapter implements IAction {
	@Override
	public String getLabel() {
		return null;
	}

	@Override
	public String getTip() {
		return null;
	}

	@Override
	public String getIconName() {
		return null;
	}

	@Override
	public Object perform(IFunctorCall call) throws FunctorInvocationException {
		return null;
	}
}
