// Stand-in for the outside library de.obvara.pdf: only the members this project calls.
package de.obvara.pdf.cos;

import org.apache.pdfbox.cos.COSDictionary;

/**
 * The document information dictionary. Each getter returns the entry as stored (dates in their
 * raw "D:..." form), or null when it is absent.
 */
public class COSInfoDict {
	private final COSDictionary dict;
	private final Object lock;

	/** Reads dict, a dictionary of the document guarded by lock. */
	public COSInfoDict(COSDictionary dict, Object lock) {
		this.dict = dict;
		this.lock = lock;
	}

	private String get(String key) {
		synchronized (lock) {
			return dict.getString(key);
		}
	}

	public String getTitle() {
		return get("Title");
	}

	public String getSubject() {
		return get("Subject");
	}

	public String getAuthor() {
		return get("Author");
	}

	public String getKeywords() {
		return get("Keywords");
	}

	public String getCreationDateString() {
		return get("CreationDate");
	}

	public String getModDateString() {
		return get("ModDate");
	}

	public String getCreator() {
		return get("Creator");
	}

	public String getProducer() {
		return get("Producer");
	}
}
