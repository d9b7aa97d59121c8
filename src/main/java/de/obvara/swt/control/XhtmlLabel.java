package de.obvara.swt.control;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class XhtmlLabel extends Composite {
	/**
	 * Demo: opens a 400x300 modal dialog holding a label with sample markup and runs the event
	 * loop.
	 */
	public static void main(String[] args) {
		try {
			Display display = Display.getDefault();
			Shell shell = new Shell(display, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
			GridLayout gridLayout = new GridLayout();
			shell.setLayout(gridLayout);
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
			// Dispatches events until the dialog closes, sleeping when the queue is empty.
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

	/**
	 * A single-column grid lets the StyledText fill the whole composite.
	 */
	private void init() {
		setLayout(new GridLayout());
		cText = new StyledText(this, SWT.NONE);
		cText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
	}

	/**
	 * Only stores the content; getText returns it unchanged.
	 */
	public void setText(String content) {
		text = content;
	}

}
