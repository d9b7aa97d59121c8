// Stand-in for the outside library de.obvara.pdf: only the members this project calls.
package de.obvara.pdf.pd;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;

import de.obvara.pdf.cos.COSRectangle;

/** An annotation of a page, read from PDFBox when the page's annotations are asked for. */
public class PDAnnotation {
	private final COSRectangle rect;
	private final Object action;

	PDAnnotation(COSRectangle rect, Object action) {
		this.rect = rect;
		this.action = action;
	}

	/** The annotations of the page that have a /Rect; link annotations as PDLinkAnnotation. */
	static List<PDAnnotation> getAnnotations(PDPage page) {
		List<PDAnnotation> list = new ArrayList<PDAnnotation>();
		synchronized (page.getDoc().getLock()) {
			try {
				for (org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation a : page.getPDFBoxPage().getAnnotations()) {
					if (a.getRectangle() == null) {
						continue;
					}
					COSRectangle rect = new COSRectangle(a.getRectangle());
					if (a instanceof PDAnnotationLink) {
						list.add(new PDLinkAnnotation(rect, (PDAnnotationLink) a, page.getDoc().getPDFBoxDocument()));
					} else {
						list.add(new PDAnnotation(rect, null));
					}
				}
			} catch (IOException e) {
				// The annotations read so far are kept.
			}
		}
		return list;
	}

	/** The /Rect in user space. */
	public COSRectangle getNormalizedRectangle() {
		return rect;
	}

	/** The action of the annotation: a PDActionURI, or null for any other. */
	public Object getAction() {
		return action;
	}
}
