// Stand-in for the outside library de.obvara.tools: only the members this project calls.
package de.obvara.tools.message;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class MessageBundleTools {
	/** The bundle named like the given class, e.g. de/obvara/swt/dialog/PACKAGE.properties. */
	public static MessageBundle getMessageBundle(Class<?> clazz) {
		try {
			return new MessageBundle(ResourceBundle.getBundle(clazz.getName(), java.util.Locale.getDefault(),
					clazz.getClassLoader()));
		} catch (MissingResourceException e) {
			return new MessageBundle(null);
		}
	}
}
