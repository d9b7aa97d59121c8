// Stand-in for the outside library de.obvara.pdf: only the members this project calls.
package de.obvara.pdf.pd;

/** The pages of a document; one PDPage object per page. */
public class PDPageTree {
	private final PDPage[] pages;

	PDPageTree(PDDocument doc) {
		synchronized (doc.getLock()) {
			pages = new PDPage[doc.getPDFBoxDocument().getNumberOfPages()];
			for (int i = 0; i < pages.length; i++) {
				pages[i] = new PDPage(doc, doc.getPDFBoxDocument().getPage(i), i);
			}
		}
	}

	public int getCount() {
		return pages.length;
	}

	/** 0-based. */
	public PDPage getPageAt(int index) {
		return pages[index];
	}
}
