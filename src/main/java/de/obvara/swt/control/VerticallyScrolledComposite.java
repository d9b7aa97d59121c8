/*
 * A ScrolledComposite with only a vertical bar, whose content is kept as wide as the visible area.
 * On each resize the content size is computed at the inner width; if it is taller than the view,
 * it is computed again with the scroll bar width taken off, otherwise its height is stretched to
 * the view. Only resize events trigger this, so resizeContent must be called after the content is
 * set or changed.
 */
package de.obvara.swt.control;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

public class VerticallyScrolledComposite extends ScrolledComposite {
	private Listener resizeListener = new Listener() {

		public void handleEvent(Event event) {
			resizeContent();
		}
	};

	/**
	 * Create a new {@link VerticallyScrolledComposite} instance.
	 */
	public VerticallyScrolledComposite(Composite parent, int style) {
		super(parent, style | SWT.V_SCROLL);
		addListener(SWT.Resize, resizeListener);
	}

	public void resizeContent() {
		if (getContent() == null) {
			return;
		}
		// With a 300x200 size and a 1-pixel border, width is 298 and height 198; content needing
		// 350 in height is then laid out at 298 minus the bar width.
		int width = getSize().x - getBorderWidth() * 2;
		int height = getSize().y - getBorderWidth() * 2;
		Point size = getContent().computeSize(width, SWT.DEFAULT);
		if (size.y > height) {
			size = getContent().computeSize(width - getVerticalBar().getSize().x, SWT.DEFAULT);
		} else {
			size.y = height;
		}
		getContent().setSize(size);
	}

}
