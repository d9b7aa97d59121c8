// Stand-in for the outside library de.obvara.pdf: only the members this project calls.
package de.obvara.pdf.crypt;

import java.util.Map;

import de.obvara.tools.authenticate.IPasswordProvider;

/** Puts a password provider into the options of PDDocument.createFromLocator. */
public class PasswordProvider {
	public static final String KEY = "passwordProvider";

	public static void setPasswordProvider(Map<Object, Object> options, IPasswordProvider provider) {
		options.put(KEY, provider);
	}
}
