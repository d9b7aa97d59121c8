// Stand-in for the outside library de.obvara.pdf: only the members this project calls.
package de.obvara.pdf.pd;

import java.util.ArrayList;
import java.util.List;

import de.obvara.pdf.cos.COSRectangle;

/** An annotation of a page. */
public class PDAnnotation {
	/** The annotations of the page. */
	static List<PDAnnotation> getAnnotations(PDPage page) {
		return new ArrayList<PDAnnotation>();
	}

	/** The /Rect in user space. */
	public COSRectangle getNormalizedRectangle() {
		return null;
	}

	/** The action of the annotation, or null. */
	public Object getAction() {
		return null;
	}
}
