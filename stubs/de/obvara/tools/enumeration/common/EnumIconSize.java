// Stand-in for the outside library de.obvara.tools: only the members this project calls.
package de.obvara.tools.enumeration.common;

/** Icon sizes; the file name of an icon ends in the size in pixels. */
public enum EnumIconSize {
	SMALL(16), MEDIUM(24), XLARGE(48);

	private final int pixels;

	EnumIconSize(int pixels) {
		this.pixels = pixels;
	}

	public int getPixels() {
		return pixels;
	}
}
