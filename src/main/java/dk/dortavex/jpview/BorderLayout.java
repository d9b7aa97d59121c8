package dk.dortavex.jpview;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Border layout with the regions "North" and "Center"; any other layout data means Center.
 * North takes the full width at its preferred height, Center the rest below the vertical gap.
 */
public class BorderLayout extends AWTLayout {
	private final int vgap;

	/** hgap separates West, Center and East, which this layout does not have. */
	public BorderLayout(int hgap, int vgap) {
		this.vgap = vgap;
	}

	@Override
	protected Point computeSize(Composite composite, int wHint, int hHint, boolean flushCache) {
		Point size = new Point(0, 0);
		for (Control child : composite.getChildren()) {
			Point p = getPreferredSize(child, wHint, SWT.DEFAULT, flushCache);
			size.x = Math.max(size.x, p.x);
			size.y += p.y;
		}
		if (composite.getChildren().length > 1) size.y += vgap;
		return size;
	}

	@Override
	protected void layout(Composite composite, boolean flushCache) {
		Rectangle area = composite.getClientArea();
		int top = area.y;
		for (Control child : composite.getChildren()) {
			if ("North".equals(child.getLayoutData())) {
				int h = getPreferredSize(child, area.width, SWT.DEFAULT, flushCache).y;
				child.setBounds(area.x, top, area.width, h);
				top += h + vgap;
			}
		}
		for (Control child : composite.getChildren()) {
			if (!"North".equals(child.getLayoutData())) {
				child.setBounds(area.x, top, area.width, Math.max(0, area.y + area.height - top));
			}
		}
	}
}
