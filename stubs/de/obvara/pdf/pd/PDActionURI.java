// Stand-in for the outside library de.obvara.pdf: only the members this project calls.
package de.obvara.pdf.pd;

/** A URI action. */
public class PDActionURI {
	private final String uri;

	PDActionURI(String uri) {
		this.uri = uri;
	}

	/** The URI, never null. */
	public String getURI() {
		return uri;
	}
}
