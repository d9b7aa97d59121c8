// Stand-in for the outside library de.obvara.pdf: only the members this project calls.
package de.obvara.pdf.cos;

/** The document information dictionary; each getter returns null when the entry is absent. */
public class COSInfoDict {
	public String getTitle() {
		return null;
	}

	public String getSubject() {
		return null;
	}

	public String getAuthor() {
		return null;
	}

	public String getKeywords() {
		return null;
	}

	public String getCreationDateString() {
		return null;
	}

	public String getModDateString() {
		return null;
	}

	public String getCreator() {
		return null;
	}

	public String getProducer() {
		return null;
	}
}
