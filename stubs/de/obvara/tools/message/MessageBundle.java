// Stand-in for the outside library de.obvara.tools: only the members this project calls.
package de.obvara.tools.message;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/** Localized texts of one package, read from its PACKAGE.properties. */
public class MessageBundle {
	private final ResourceBundle bundle;

	public MessageBundle(ResourceBundle bundle) {
		this.bundle = bundle;
	}

	public String getString(String key) {
		try {
			return bundle.getString(key);
		} catch (MissingResourceException | NullPointerException e) {
			return "!" + key + "!";
		}
	}

	public String getString(String key, Object... args) {
		return MessageFormat.format(getString(key), args);
	}
}
