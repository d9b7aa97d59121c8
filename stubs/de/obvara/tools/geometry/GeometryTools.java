// Stand-in for the outside library de.obvara.tools: only the members this project calls.
package de.obvara.tools.geometry;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

public class GeometryTools {
	/** Applies the transform without its translation to pt, in place. */
	public static Point2D deltaTransformPoint(AffineTransform transform, Point2D pt) {
		return transform.deltaTransform(pt, pt);
	}
}
