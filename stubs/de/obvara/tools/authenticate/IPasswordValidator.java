// Stand-in for the outside library de.obvara.tools: only the members this project calls.
package de.obvara.tools.authenticate;

import java.io.IOException;

/** Checks a password, e.g. against a key store. */
public interface IPasswordValidator {
	boolean isValid(char[] password) throws IOException;
}
