// Stand-in for the outside library de.obvara.tools: only the members this project calls.
package de.obvara.tools.functor.common;

import de.obvara.tools.codeexit.CodeExit;
import de.obvara.tools.functor.ConstantFunctor;
import de.obvara.tools.functor.IFunctor;
import de.obvara.tools.reflect.ObjectCreationException;

import java.util.Arrays;
import java.util.Collection;

/**
 * Creates functors from text in one of the languages "String" (a constant), "ArgLookup" (the path
 * of an argument) and "JavaScript" (a code exit holding the source; it is not run here).
 */
public class DeclarationIO {
	/** Looks up an argument by its path. */
	public static class ArgLookupFunctor implements IFunctor {
		private final String path;

		public ArgLookupFunctor(String path) {
			this.path = path;
		}

		public Object getPath() {
			return path;
		}

		@Override
		public String toString() {
			return path;
		}
	}

	public static Collection<String> lookupFunctorFactoryNames() {
		return Arrays.asList("String", "ArgLookup", "JavaScript");
	}

	public static IFunctor createFunctor(String language, String text) throws ObjectCreationException {
		if ("String".equals(language)) {
			return new ConstantFunctor(text);
		}
		if ("ArgLookup".equals(language)) {
			return new ArgLookupFunctor(text);
		}
		if ("JavaScript".equals(language)) {
			CodeExit codeExit = new CodeExit();
			codeExit.setType(language);
			codeExit.setSource(text);
			return codeExit;
		}
		throw new ObjectCreationException("no functor factory for language " + language, null);
	}
}
