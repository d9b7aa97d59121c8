// Stand-in for the outside library de.obvara.pdf: only the members this project calls.
package de.obvara.pdf.font;

/** A font of the document. */
public class PDFont {
	private final org.apache.pdfbox.pdmodel.font.PDFont font;

	public PDFont(org.apache.pdfbox.pdmodel.font.PDFont font) {
		this.font = font;
	}
}
