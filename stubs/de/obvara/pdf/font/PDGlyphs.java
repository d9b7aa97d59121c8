// Stand-in for the outside library de.obvara.pdf: only the members this project calls.
package de.obvara.pdf.font;

import org.apache.pdfbox.pdmodel.font.PDSimpleFont;

/** One shown glyph and the text it stands for. */
public class PDGlyphs {
	private final String text;
	private final String glyphName;

	/** The glyph of code in the PDFBox font. */
	public PDGlyphs(org.apache.pdfbox.pdmodel.font.PDFont font, int code) {
		text = font.toUnicode(code);
		String name = null;
		if (font instanceof PDSimpleFont && ((PDSimpleFont) font).getEncoding() != null) {
			name = ((PDSimpleFont) font).getEncoding().getName(code);
		}
		glyphName = name == null ? "" : name;
	}

	/** The Unicode text, or null to skip the glyph; never empty. */
	public char[] getChars() {
		return text == null || text.isEmpty() ? null : text.toCharArray();
	}

	/** The first code point. */
	public int getUnicode() {
		return text == null || text.isEmpty() ? 0 : text.codePointAt(0);
	}

	/** The glyph name, "" when unknown. */
	public String getGlyphName() {
		return glyphName;
	}
}
