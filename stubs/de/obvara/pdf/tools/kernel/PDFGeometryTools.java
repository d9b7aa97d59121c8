// Stand-in for the outside library de.obvara.pdf: only the members this project calls.
package de.obvara.pdf.tools.kernel;

import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

import de.obvara.pdf.pd.PDPage;

/** Page geometry. */
public class PDFGeometryTools {
	/**
	 * Concatenates onto t the mapping of the rectangle onto (0, 0, w', h'), y up, turned clockwise
	 * by rotation (0, 90, 180 or 270), with exact quadrant matrices.
	 */
	public static void adjustTransform(AffineTransform t, int rotation, Rectangle2D rect) {
		double x0 = rect.getX();
		double y0 = rect.getY();
		double x1 = x0 + rect.getWidth();
		double y1 = y0 + rect.getHeight();
		switch (rotation) {
		case 90:
			t.concatenate(new AffineTransform(0, -1, 1, 0, -y0, x1));
			break;
		case 180:
			t.concatenate(new AffineTransform(-1, 0, 0, -1, x1, y1));
			break;
		case 270:
			t.concatenate(new AffineTransform(0, 1, -1, 0, y1, -x0));
			break;
		default:
			t.concatenate(new AffineTransform(1, 0, 0, 1, -x0, -y0));
		}
	}

	/** The same for the page's own rotation and crop box. */
	public static void adjustTransform(AffineTransform t, PDPage page) {
		adjustTransform(t, normalizeRotate(page.getRotate()), page.getCropBox().toNormalizedRectangle());
	}

	/** r reduced to 0, 90, 180 or 270; -90 gives 270. */
	public static int normalizeRotate(int r) {
		return ((r % 360) + 360) % 360 / 90 * 90;
	}
}
