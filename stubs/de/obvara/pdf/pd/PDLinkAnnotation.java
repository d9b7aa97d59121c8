// Stand-in for the outside library de.obvara.pdf: only the members this project calls.
package de.obvara.pdf.pd;

/** A link annotation. */
public class PDLinkAnnotation extends PDAnnotation {
	/** The destination of the link, or null. */
	public Object getDestination() {
		return null;
	}
}
