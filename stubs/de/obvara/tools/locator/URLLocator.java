// Stand-in for the outside library de.obvara.tools: only the members this project calls.
package de.obvara.tools.locator;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/** Locates a document by its URL; it is read once over the network and kept. */
public class URLLocator implements ILocator {
	private final URL url;
	private ByteRandomAccess data;

	public URLLocator(URL url) {
		this.url = url;
	}

	@Override
	public String getFullName() {
		return url.toString();
	}

	@Override
	public synchronized ByteRandomAccess getRandomAccess() throws IOException {
		if (data == null) {
			try (InputStream in = url.openStream()) {
				data = new ByteRandomAccess(in.readAllBytes());
			}
		}
		return data;
	}
}
