// Stand-in for the outside library de.obvara.tools: only the members this project calls.
package de.obvara.tools.locator;

/** The bytes of a resource, held in memory. */
public final class ByteRandomAccess {
	private final byte[] bytes;

	public ByteRandomAccess(byte[] bytes) {
		this.bytes = bytes;
	}

	public long getLength() {
		return bytes.length;
	}

	public byte[] getBytes() {
		return bytes;
	}
}
