// Stand-in for the outside library de.obvara.tools: only the members this project calls.
package de.obvara.tools.locator;

import java.io.IOException;

/** Names a readable resource such as a file or a URL. */
public interface ILocator {
	/** The full path or URL. */
	String getFullName();

	/** The whole content of the resource, read now. */
	ByteRandomAccess getRandomAccess() throws IOException;
}
