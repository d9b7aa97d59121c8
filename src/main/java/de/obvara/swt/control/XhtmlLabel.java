/*
 * Displays a simple markup string in a read-only, wrapping StyledText. setText removes every tag
 * with a regular expression, turns br into a line break and records a bold range for each
 * outermost b element; all other tags and their attributes are dropped and only their text is
 * kept. main opens a window with a sample text.
 */
package de.obvara.swt.control;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class XhtmlLabel extends Composite {
	/**
	 * Builds a modal sample shell and runs the event loop until it is disposed.
	 */
	public static void main(String[] args) {
		try {
			Display display = Display.getDefault();
			Shell shell = new Shell(display, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
			shell.setLayout(new GridLayout());
			XhtmlLabel label = new XhtmlLabel(shell, SWT.NONE);
			GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
			data.widthHint = 400;
			data.heightHint = 300;
			label.setLayoutData(data);
			label.setText("<html>diedl <b style=\"font-family:serif;font-size:20;color:dasd\"> THasdk</b> aklsdask öls" +
					"kd<br/> asölk <a href=\"http://www.sample.example\"><b> asdasd </b> asdasdlka" +
					"lk </a>asdlkaslkjsa öljkd </html>");
			shell.pack();
			shell.open();
			while (!shell.isDisposed()) {
				if (!display.readAndDispatch())
					display.sleep();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private String text;

	private StyledText cText;

	public XhtmlLabel(Composite parent, int style) {
		super(parent, style);
		init();
	}

	public String getText() {
		return text;
	}

	private void init() {
		setLayout(new GridLayout());
		cText = new StyledText(this, SWT.READ_ONLY | SWT.WRAP);
		cText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
	}

	/**
	 * Stores the content, which getText returns unchanged, and shows it with the tags removed:
	 * <code>&lt;br/&gt;</code> breaks the line and the text of <code>&lt;b&gt;</code> is bold.
	 */
	public void setText(String content) {
		text = content;
		StringBuilder plain = new StringBuilder();
		List<StyleRange> ranges = new ArrayList<StyleRange>();
		// Counts the depth of open b tags, so nested ones give a single range.
		int bold = 0;
		int boldStart = 0;
		int pos = 0;
		// Group 1 is "/" for a closing tag, group 2 the tag name; a self-closing tag such as br
		// with a slash also matches, since the slash falls into the attribute part.
		Matcher tag = Pattern.compile("<(/?)(\\w+)[^>]*>").matcher(content); //$NON-NLS-1$
		while (tag.find()) {
			plain.append(content, pos, tag.start());
			pos = tag.end();
			String name = tag.group(2).toLowerCase();
			if (name.equals("br")) { //$NON-NLS-1$
				plain.append('\n');
			} else if (name.equals("b") && tag.group(1).isEmpty()) { //$NON-NLS-1$
				// Only the outermost opening tag records the start, e.g. for x, bold y, bolder z,
				// closed twice, one range covers "yz".
				if (bold++ == 0) {
					boldStart = plain.length();
				}
			} else if (name.equals("b") && bold > 0 && --bold == 0) { //$NON-NLS-1$
				ranges.add(new StyleRange(boldStart, plain.length() - boldStart, null, null, SWT.BOLD));
			}
		}
		// Appends the text after the last tag; a b that is never closed adds no range.
		plain.append(content.substring(pos));
		cText.setText(plain.toString());
		cText.setStyleRanges(ranges.toArray(new StyleRange[ranges.size()]));
	}

}
