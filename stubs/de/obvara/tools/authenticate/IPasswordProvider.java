// Stand-in for the outside library de.obvara.tools: only the members this project calls.
package de.obvara.tools.authenticate;

/** Supplies a password on request. */
public interface IPasswordProvider {
	char[] getPassword();
}
