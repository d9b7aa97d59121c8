// Stand-in for the outside library de.obvara.pdf: only the members this project calls.
package de.obvara.pdf.cos;

/** The document's file level: stGetDoc().getDocType().getVersion() gives the document's PDF version, the higher of header and catalog. */
public class COSDocument {
	private final String version;

	public COSDocument(String version) {
		this.version = version;
	}

	public COSDocument stGetDoc() {
		return this;
	}

	public COSDocument getDocType() {
		return this;
	}

	public String getVersion() {
		return version;
	}
}
