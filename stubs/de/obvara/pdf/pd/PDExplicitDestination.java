// Stand-in for the outside library de.obvara.pdf: only the members this project calls.
package de.obvara.pdf.pd;

/** A destination naming a page of the document. */
public class PDExplicitDestination {
	private final int index;

	PDExplicitDestination(int index) {
		this.index = index;
	}

	/** The target page, never null. */
	public PDPage getPage(PDDocument doc) {
		return doc.getPageTree().getPageAt(index);
	}
}
