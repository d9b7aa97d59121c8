package dk.dortavex.jpview;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.file.Files;

/**
 * Reads the target of a Windows shortcut (.lnk, MS-SHLLINK): the LinkInfo's local base path
 * followed by its common path suffix.
 */
public class WindowsShortcut {
	private static final int HAS_LINK_TARGET_ID_LIST = 0x1;
	private static final int HAS_LINK_INFO = 0x2;
	private static final int VOLUME_ID_AND_LOCAL_BASE_PATH = 0x1;

	private final String realFilename;

	public WindowsShortcut(File file) throws IOException {
		ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
		if (b.getInt(0) != 0x4C) throw new IOException("not a shortcut: " + file);
		int flags = b.getInt(0x14);
		int pos = 0x4C;
		if ((flags & HAS_LINK_TARGET_ID_LIST) != 0) pos += 2 + (b.getShort(pos) & 0xFFFF);
		if ((flags & HAS_LINK_INFO) == 0 || (b.getInt(pos + 8) & VOLUME_ID_AND_LOCAL_BASE_PATH) == 0) {
			throw new IOException("no local path in shortcut: " + file);
		}
		realFilename = string(b, pos + b.getInt(pos + 16)) + string(b, pos + b.getInt(pos + 24));
	}

	/** The null-terminated string in the system code page at offset. */
	private static String string(ByteBuffer b, int offset) {
		int end = offset;
		while (b.get(end) != 0) end++;
		return new String(b.array(), offset, end - offset, Charset.forName("windows-1252"));
	}

	public String getRealFilename() {
		return realFilename;
	}
}
