// Stand-in for the outside library de.obvara.tools: only the members this project calls.
package de.obvara.tools.codeexit;

import java.util.LinkedHashSet;
import java.util.Set;

/** The handler types code exits can be written for; the application registers them. */
public class CodeExitHandlerRegistry {
	private static final CodeExitHandlerRegistry INSTANCE = new CodeExitHandlerRegistry();

	private final Set<String> types = new LinkedHashSet<>();

	public static CodeExitHandlerRegistry get() {
		return INSTANCE;
	}

	public synchronized void registerCodeExitHandlerType(String type) {
		types.add(type);
	}

	public synchronized String[] getCodeExitHandlerTypes() {
		return types.toArray(new String[0]);
	}
}
