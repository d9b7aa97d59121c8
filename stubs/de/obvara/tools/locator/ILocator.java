// Stand-in for the outside library de.obvara.tools: only the members this project calls.
package de.obvara.tools.locator;

/** Names a readable resource such as a file or a URL. */
public interface ILocator {
}
