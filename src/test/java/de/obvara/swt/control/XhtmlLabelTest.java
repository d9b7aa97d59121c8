/*
 * Checks that XhtmlLabel shows its markup as plain text in a read-only StyledText, with br turned
 * into a line break and b into bold style ranges.
 */
package de.obvara.swt.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

public class XhtmlLabelTest {
	@Test
	public void showsTextWithoutTagsWithLineBreaksAndBold() {
		Shell shell = new Shell(Display.getDefault());
		try {
			XhtmlLabel label = new XhtmlLabel(shell, SWT.NONE);
			String xhtml = "<html>one <b style=\"x\">two</b><br/>three <a href=\"u\">f<b>ou</b>r</a></html>";
			label.setText(xhtml);
			StyledText text = (StyledText) label.getChildren()[0];
			// getText returns the markup exactly as set, not the text shown.
			assertEquals(xhtml, label.getText());
			assertEquals("one two\nthree four", text.getText());
			assertFalse(text.getEditable());
			StyleRange[] ranges = text.getStyleRanges();
			assertEquals(2, ranges.length);
			// "one " is 4 characters, so the bold "two" starts at 4 with length 3; "ou" starts at
			// 7 + 1 + 6 + 1 = 15 with length 2.
			assertEquals(4, ranges[0].start);
			assertEquals(3, ranges[0].length);
			assertEquals(SWT.BOLD, ranges[0].fontStyle);
			assertEquals(15, ranges[1].start);
			assertEquals(2, ranges[1].length);
			// nested bold is one range, an unclosed one none, a stray end tag is ignored
			label.setText("<b>a<b>b</b>c</b></b>d<b>e");
			assertEquals("abcde", text.getText());
			assertEquals(1, text.getStyleRanges().length);
			// The single range covers "abc", length 3, so "d" and "e" stay plain.
			assertEquals(3, text.getStyleRanges()[0].length);
		} finally {
			shell.dispose();
		}
	}
}
