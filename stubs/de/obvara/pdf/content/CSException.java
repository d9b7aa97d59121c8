// Stand-in for the outside library de.obvara.pdf: only the members this project calls.
package de.obvara.pdf.content;

/** Processing a content stream failed. */
public class CSException extends Exception {
	private static final long serialVersionUID = 1L;

	public CSException(Throwable cause) {
		super(cause);
	}
}
