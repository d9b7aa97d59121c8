/*
 * Builds minimal Windows shortcut bytes and checks that WindowsShortcut joins the LinkInfo base
 * path and suffix, both with and without an ID list. Per the shell link format, flag 2 marks
 * LinkInfo and flag 1 an ID list, and the header is 0x4C bytes.
 */
package dk.dortavex.jpview;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.Test;

public class WindowsShortcutTest {
	/** A shortcut whose LinkInfo holds target minus its last 4 chars, and those as suffix. */
	static byte[] lnk(String target, boolean idList) {
		String base = target.substring(0, target.length() - 4);
		String suffix = target.substring(target.length() - 4);
		ByteBuffer b = ByteBuffer.allocate(512).order(ByteOrder.LITTLE_ENDIAN);
		b.putInt(0x4C).position(0x14);
		b.putInt(idList ? 3 : 2).position(0x4C);
		if (idList) b.putShort((short) 4).putInt(0); // an ID list of 4 bytes, skipped
		int li = b.position();
		// The offsets are counted from the start of LinkInfo. For "/tmp/some dir/file.pdf": vol
		// 28, path 45, the 18-character base plus NUL puts suf at 64, and LinkInfo size is 69.
		int vol = 0x1C, path = vol + 0x11, suf = path + base.length() + 1;
		b.putInt(suf + suffix.length() + 1).putInt(0x1C).putInt(1).putInt(vol).putInt(path).putInt(0).putInt(suf);
		b.putInt(0x11).putInt(3).putInt(0).putInt(0x10).put((byte) 0);
		b.put(base.getBytes()).put((byte) 0).put(suffix.getBytes()).put((byte) 0);
		// Trims the 512-byte buffer, keeping four zero bytes after LinkInfo.
		return java.util.Arrays.copyOf(b.array(), b.position() + 4);
	}

	@Test
	public void targetIsLocalBasePathPlusSuffixAfterIdList() throws Exception {
		for (boolean idList : new boolean[] { false, true }) {
			File f = File.createTempFile("link", ".lnk");
			Files.write(f.toPath(), lnk("/tmp/some dir/file.pdf", idList));
			assertEquals("/tmp/some dir/file.pdf", new WindowsShortcut(f).getRealFilename());
		}
	}
}
