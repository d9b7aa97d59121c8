// Stand-in for the outside library de.obvara.tools: only the members this project calls.
package de.obvara.tools.functor;

/** A functor that always gives the same value. */
public class ConstantFunctor implements IFunctor {
	private final Object constant;

	public ConstantFunctor(Object constant) {
		this.constant = constant;
	}

	public Object getConstant() {
		return constant;
	}

	@Override
	public String toString() {
		return String.valueOf(constant);
	}
}
