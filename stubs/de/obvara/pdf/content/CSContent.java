// Stand-in for the outside library de.obvara.pdf: only the members this project calls.
package de.obvara.pdf.content;

import de.obvara.pdf.pd.PDDocument;

/** The content of a page, held as its PDFBox page. */
public class CSContent {
	private final org.apache.pdfbox.pdmodel.PDPage page;
	private final PDDocument doc;

	public CSContent(org.apache.pdfbox.pdmodel.PDPage page, PDDocument doc) {
		this.page = page;
		this.doc = doc;
	}

	public org.apache.pdfbox.pdmodel.PDPage getPDFBoxPage() {
		return page;
	}

	public PDDocument getDoc() {
		return doc;
	}
}
