// Stand-in for the outside library de.obvara.tools: only the members this project calls.
package de.obvara.tools.functor;

import java.util.LinkedHashMap;

/** Named arguments in the order they were put. */
public class Args extends LinkedHashMap<String, Object> implements IArgs {
	public static IArgs create() {
		return new Args();
	}
}
