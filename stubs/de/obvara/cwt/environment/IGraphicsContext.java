// Stand-in for the outside library de.obvara.cwt: only the members this project calls.
package de.obvara.cwt.environment;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;

/** A drawing surface with a transform from user space to device pixels. */
public interface IGraphicsContext {
	void setRenderingHint(RenderingHints.Key key, Object value);

	/** The complete mapping from user space to device pixels. */
	void setTransform(AffineTransform transform);

	/** A graphics that draws onto this context, carrying its transform and hints. */
	Graphics2D createGraphics();

	/** Puts what was drawn onto the device; the underlying device stays open. */
	void dispose();
}
