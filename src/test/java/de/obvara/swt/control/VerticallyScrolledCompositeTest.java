/*
 * Checks that VerticallyScrolledComposite gives its content the visible width and lets tall
 * content grow past the viewport for vertical scrolling.
 */
package de.obvara.swt.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

public class VerticallyScrolledCompositeTest {
	/**
	 * Each label fills its row, so a narrower column wraps into more lines and makes the content
	 * taller.
	 */
	private static Composite content(Composite parent, int lines) {
		Composite content = new Composite(parent, SWT.NONE);
		content.setLayout(new GridLayout());
		for (int i = 0; i < lines; i++) {
			Label label = new Label(content, SWT.WRAP);
			label.setText("Line " + i + " is long enough to wrap in a narrow window, word after word.");
			label.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false));
		}
		return content;
	}

	@Test
	public void contentFitsTheWidthAndScrollsVertically() {
		Shell shell = new Shell(Display.getDefault());
		shell.setLayout(new FillLayout());
		try {
			VerticallyScrolledComposite scrolled = new VerticallyScrolledComposite(shell, SWT.NONE);
			Composite tall = content(scrolled, 30);
			scrolled.setContent(tall);
			shell.setSize(250, 200);
			shell.layout(true, true);
			int width = scrolled.getSize().x;
			// narrower by the scroll bar, which GTK may draw as an overlay
			assertTrue(tall.getSize().x < width && tall.getSize().x > width - 30);
			// Thirty wrapped lines in a 200 pixel high shell are taller than the viewport, so
			// vertical scrolling is needed.
			assertTrue(tall.getSize().y > scrolled.getSize().y);
			// short content is stretched to the full height
			Composite low = content(scrolled, 1);
			scrolled.setContent(low);
			// Sizes the new content now, since no shell layout runs after this setContent.
			scrolled.resizeContent();
			// With no scroll bar needed, the short content takes the whole width measured before.
			assertEquals(width, low.getSize().x);
			assertEquals(scrolled.getSize().y, low.getSize().y);
		} finally {
			shell.dispose();
		}
	}
}
