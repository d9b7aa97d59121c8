/*
 * Abstract SWT layout base whose helper gives a control's preferred size, taking a
 * java.awt.Dimension stored on the control under KEY_PREFERRED_SIZE when present and otherwise the
 * control's own computed size.
 */
package dk.dortavex.jpview;

import java.awt.Dimension;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Layout;

public abstract class AWTLayout extends Layout {
	public static final String KEY_PREFERRED_SIZE = "preferredSize";

	protected Point getPreferredSize(Control content, int wHint, int hHint,
			boolean flushCache) {
		Point bestSize;	
		// When a Dimension is stored, the hints and flushCache are ignored; anything else stored
		// under this key fails the cast.
		Dimension d = (Dimension)content.getData(AWTLayout.KEY_PREFERRED_SIZE);
		if (d!=null) {
			bestSize = new Point(d.width, d.height);
		} else {
			bestSize = content.computeSize(wHint, hHint, flushCache);
		}
		return bestSize;
	}
}
