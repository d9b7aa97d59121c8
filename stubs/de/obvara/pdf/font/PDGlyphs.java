// Stand-in for the outside library de.obvara.pdf: only the members this project calls.
package de.obvara.pdf.font;

/** One shown glyph and the text it stands for. */
public class PDGlyphs {
	/** The Unicode text, or null to skip the glyph; never empty. */
	public char[] getChars() {
		return null;
	}

	/** The first code point. */
	public int getUnicode() {
		return 0;
	}

	/** The glyph name, "" when unknown. */
	public String getGlyphName() {
		return "";
	}
}
