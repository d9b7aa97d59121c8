// Stand-in for the outside library de.obvara.tools: only the members this project calls.
package de.obvara.tools.functor;

/** Named arguments; none are put by this project. */
public class Args implements IArgs {
	public static IArgs create() {
		return new Args();
	}
}
