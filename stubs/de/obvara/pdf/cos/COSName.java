// Stand-in for the outside library de.obvara.pdf: only the members this project calls.
package de.obvara.pdf.cos;

/** A PDF name, such as a font resource name. */
public class COSName {
	private final String name;

	public COSName(String name) {
		this.name = name;
	}
}
