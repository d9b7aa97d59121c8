// Stand-in for the outside library de.obvara.pdf: only the members this project calls.
package de.obvara.pdf.crypt;

/** The document cannot be opened with the password given. */
public class COSSecurityException extends Exception {
	private static final long serialVersionUID = 1L;

	public COSSecurityException(String message) {
		super(message);
	}
}
