// Stand-in for the outside library de.obvara.pdf: only the members this project calls.
package de.obvara.pdf.pd;

import java.util.List;

import org.apache.pdfbox.pdmodel.PDResources;

import de.obvara.pdf.content.CSContent;
import de.obvara.pdf.cos.COSRectangle;
import de.obvara.pdf.tools.kernel.PDFGeometryTools;

/** A page of a document. */
public class PDPage {
	private final PDDocument doc;
	private final org.apache.pdfbox.pdmodel.PDPage page;
	private final int index;

	PDPage(PDDocument doc, org.apache.pdfbox.pdmodel.PDPage page, int index) {
		this.doc = doc;
		this.page = page;
		this.index = index;
	}

	public org.apache.pdfbox.pdmodel.PDPage getPDFBoxPage() {
		return page;
	}

	public PDDocument getDoc() {
		return doc;
	}

	/** 0-based page index. */
	public int getNodeIndex() {
		return index;
	}

	/** The effective (inherited, else MediaBox) crop box. */
	public COSRectangle getCropBox() {
		synchronized (doc.getLock()) {
			return new COSRectangle(page.getCropBox());
		}
	}

	/** The inherited /Rotate, clockwise: 0, 90, 180 or 270. */
	public int getRotate() {
		synchronized (doc.getLock()) {
			return PDFGeometryTools.normalizeRotate(page.getRotation());
		}
	}

	/** Null when the page has no contents. */
	public CSContent getContentStream() {
		synchronized (doc.getLock()) {
			return page.hasContents() ? new CSContent(page, doc) : null;
		}
	}

	public PDResources getResources() {
		synchronized (doc.getLock()) {
			return page.getResources();
		}
	}

	public List<PDAnnotation> getAnnotations() {
		return PDAnnotation.getAnnotations(this);
	}
}
