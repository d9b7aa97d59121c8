// Stand-in for the outside library de.obvara.tools: only the members this project calls.
package de.obvara.tools.locator;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Locates a file by its path. */
public class FileLocator implements ILocator {
	private final File file;

	public FileLocator(String path) {
		file = new File(path);
	}

	public File getFile() {
		return file;
	}

	@Override
	public String getFullName() {
		return file.getAbsolutePath();
	}

	/** A stream, not a channel: an interrupt of the reading thread does not break it. */
	@Override
	public ByteRandomAccess getRandomAccess() throws IOException {
		try (InputStream in = new FileInputStream(file)) {
			return new ByteRandomAccess(in.readAllBytes());
		}
	}
}
