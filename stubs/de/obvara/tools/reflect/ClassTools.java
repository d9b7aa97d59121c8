// Stand-in for the outside library de.obvara.tools: only the members this project calls.
package de.obvara.tools.reflect;

public class ClassTools {
	/**
	 * The class named name, loaded by loader (this library's loader if null); it must be
	 * expectedSuper or a subtype of it.
	 */
	public static Class createClass(String name, Class expectedSuper, ClassLoader loader)
			throws ObjectCreationException {
		Class clazz;
		try {
			clazz = Class.forName(name, true, loader == null ? ClassTools.class.getClassLoader() : loader);
		} catch (ClassNotFoundException e) {
			throw new ObjectCreationException("class " + name + " not found", e);
		}
		if (!expectedSuper.isAssignableFrom(clazz)) {
			throw new ObjectCreationException(name + " is no " + expectedSuper.getName(), null);
		}
		return clazz;
	}
}
