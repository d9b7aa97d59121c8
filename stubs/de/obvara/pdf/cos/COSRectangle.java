// Stand-in for the outside library de.obvara.pdf: only the members this project calls.
package de.obvara.pdf.cos;

import java.awt.geom.Rectangle2D;

/** A PDF rectangle in user space points. */
public class COSRectangle {
	private final Rectangle2D rect;

	/** From PDFBox's rectangle, which is already normalised. */
	public COSRectangle(org.apache.pdfbox.pdmodel.common.PDRectangle r) {
		rect = new Rectangle2D.Double(r.getLowerLeftX(), r.getLowerLeftY(), r.getWidth(), r.getHeight());
	}

	/** x = llx, y = lly, positive width and height. */
	public Rectangle2D toNormalizedRectangle() {
		return (Rectangle2D) rect.clone();
	}
}
