/*
 * A modal dialog that asks for a page number and moves the PdfCanvas to that page. The page count
 * and the current page are read from the canvas once, in the constructor. The dialog shows and
 * accepts 1-based numbers, while the canvas takes 0-based ones. open() builds the widgets, centres
 * the shell on the viewer's shell and runs its own event loop, so it returns only after the shell
 * is disposed. Enter in the text field and the OK button run the same check: a valid number
 * selects the page and closes, and anything else shows a message and restores the current page
 * number.
 */
package dk.dortavex.jpview.gui;

import dk.dortavex.jpview.PdfCanvas;
import dk.dortavex.jpview.PdfViewer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public final class SWTGoToDialog extends Dialog {
	/**
	 * Copied from PdfViewer.SHELL when this class is initialised; the dialog shell, the centring
	 * and the event loop all use it.
	 */
	private final static Shell PARENT = PdfViewer.SHELL;

	private final PdfCanvas pdfCanvas;
	private final Shell shell;
	private Button buttonOK;
	private Text text;
	
	/**
	 * Both values are fixed at construction, so a dialog kept across page changes would still
	 * reset the field to the old current page.
	 */
	private final int numPages;
	private final int currentPage;

	/**
	 * Whether shell is open
	 */
	private boolean isOpen;

	
	/**
	 * Constructor for modal dialog
	 *
	 * @param pdfViewer
	 * @param pdfCanvas
	 */
	public SWTGoToDialog(final PdfViewer pdfViewer, final PdfCanvas pdfCanvas) {
		super(PARENT, SWT.NONE);
		this.pdfCanvas = pdfCanvas;
		
		numPages = pdfCanvas.getNumPages();
		// The canvas numbers pages from zero; adding one gives the number shown to the user, e.g.
		// canvas page 0 is shown as 1.
		currentPage = pdfCanvas.getCurrentPage() + 1;
		
		// The shell is made here, not in open(), so dispose() works even if open() was never
		// called.
		shell = new Shell(PARENT, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
	}

	/**
	 * Open this dialog
	 */
	public Object open() {
		// Set before any widget exists; only the Dispose listener clears it again.
		isOpen = true;

		// Text
		shell.setText("Go To Page");


		// Add listeners
		shell.addListener(SWT.Close, new Listener(){
			public void handleEvent(final Event event) {
				pdfCanvas.setFocus();
			}
		});
		shell.addListener(SWT.Dispose, new Listener(){
			public void handleEvent(final Event event) {
				// Runs when the shell is disposed, also after close(), so isOpen is false and the
				// canvas has focus once open() returns.
				buttonOK.dispose();
				text.dispose();
				isOpen = false;
				pdfCanvas.setFocus();
			}
		});

		// Layout
		final GridLayout gridLayoutShell = new GridLayout(1, false);
		gridLayoutShell.marginWidth = 0;
		gridLayoutShell.marginHeight = 0;
		gridLayoutShell.marginBottom = 20;
		gridLayoutShell.marginTop = 20;
		gridLayoutShell.marginLeft = 30;
		gridLayoutShell.marginRight = 30;
		gridLayoutShell.verticalSpacing = 12;
		gridLayoutShell.horizontalSpacing = 0;
		shell.setLayout(gridLayoutShell);
		GridData gridData = new GridData();
		gridData.grabExcessHorizontalSpace = false;
		gridData.grabExcessVerticalSpace = false;
		gridData.horizontalAlignment = SWT.BEGINNING;
		gridData.verticalAlignment = SWT.BEGINNING;	


		// LABEL1: "Page:"
		final Composite pageComposite = new Composite(shell, SWT.NONE);
		GridData gridDataLabel = new GridData();
		gridDataLabel.grabExcessHorizontalSpace = false;
		gridDataLabel.grabExcessVerticalSpace = false;
		gridDataLabel.horizontalAlignment = SWT.BEGINNING;
		gridDataLabel.verticalAlignment = SWT.BEGINNING;
		pageComposite.setLayoutData(gridDataLabel);

		GridLayout gridLayout = new GridLayout(3, false);
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		gridLayout.marginBottom = 0;
		gridLayout.marginTop = 0;
		gridLayout.marginLeft = 0;
		gridLayout.marginRight = 0;
		gridLayout.verticalSpacing = 0;
		gridLayout.horizontalSpacing = 12;
		pageComposite.setLayout(gridLayout);

		final Label label = new Label(pageComposite, SWT.NONE);
		label.setText("Page:");
		GridData gridDataLabel1 = new GridData();
		gridDataLabel1.grabExcessHorizontalSpace = false;
		gridDataLabel1.grabExcessVerticalSpace = false;
		gridDataLabel1.horizontalAlignment = SWT.BEGINNING;
		gridDataLabel1.verticalAlignment = SWT.CENTER;
		label.setLayoutData(gridDataLabel1);
		label.pack();

		// TEXT: page number
		text = new Text(pageComposite, SWT.BORDER | SWT.SEARCH);
		GridData gridDataText = new GridData();
		gridDataText.grabExcessHorizontalSpace = false;
		gridDataText.grabExcessVerticalSpace = false;
		gridDataText.horizontalAlignment = SWT.BEGINNING;
		gridDataText.verticalAlignment = SWT.CENTER;
		gridDataText.widthHint = 72;
		text.setLayoutData(gridDataText);
		// Add listeners
		text.setText(Integer.toString(currentPage));
		// The field is filled before the modify listener is added, so this setText does not reach
		// that listener while buttonOK is still null.
		text.pack();
		text.addListener(SWT.Traverse, new Listener(){
			public void handleEvent(final Event event) {
				// Only Enter is handled; other traversal keys such as Tab keep their normal
				// behaviour.
				if (event.detail == SWT.TRAVERSE_RETURN) {
					final String s = text.getText().trim();
					int page = 0; 
					try { 
						// A non-numeric or empty entry, or one too large for an int, throws here
						// and is reported as a missing page.
						page = Integer.parseInt(s);
					} catch (final Exception e) {
						msgNoPageNumbered(s);
						text.setText(Integer.toString(currentPage));
						text.setFocus();
						text.selectAll();
						return;
					}
					// Example with numPages 10: "0" and "11" are rejected and the field is reset
					// to the current page, while "3" selects canvas page 2 and closes the dialog.
					if (page < 1 || page > numPages) {
						msgNoPageNumbered(s);
						text.setText(Integer.toString(currentPage));
						text.setFocus();
						text.selectAll();
					} else {
						pdfCanvas.selectPage(page - 1);
						pdfCanvas.setFocus();
						shell.close();
					}
				}
			}
		} );
		text.addModifyListener(new ModifyListener() {
			public void modifyText(final ModifyEvent event) {
				final String s = ((Text)event.widget).getText();
				// OK is disabled while the field is empty. An entry of only spaces still enables
				// it and is then rejected on parsing.
				buttonOK.setEnabled(s.length() > 0);
			}
		});
		// Focus and full selection let a typed number replace the shown one at once.
		text.setFocus();
		text.selectAll();

		// LABEL2: "of ??"
		final Label label2 = new Label(pageComposite, SWT.NONE);
		label2.setText("of " + numPages);
		GridData gridDataLabel2 = new GridData();
		gridDataLabel2.grabExcessHorizontalSpace = false;
		gridDataLabel2.grabExcessVerticalSpace = false;
		gridDataLabel2.horizontalAlignment = SWT.BEGINNING;
		gridDataLabel2.verticalAlignment = SWT.CENTER;
		label2.setLayoutData(gridDataLabel2);
		label2.pack();

		pageComposite.pack();


		// --------------------

		final Composite buttonComposite = new Composite(shell, SWT.NONE);
		GridData gridDataButtons = new GridData();
		gridDataButtons.grabExcessHorizontalSpace = false;
		gridDataButtons.grabExcessVerticalSpace = false;
		gridDataButtons.horizontalAlignment = SWT.BEGINNING;
		gridDataButtons.verticalAlignment = SWT.BEGINNING;
		buttonComposite.setLayoutData(gridDataButtons);

		GridLayout gridLayout2 = new GridLayout(2, false);
		gridLayout2.marginWidth = 0;
		gridLayout2.marginHeight = 0;
		gridLayout2.marginBottom = 0;
		gridLayout2.marginTop = 0;
		gridLayout2.marginLeft = 0;
		gridLayout2.marginRight = 0;
		gridLayout2.verticalSpacing = 0;
		gridLayout2.horizontalSpacing = 12;
		buttonComposite.setLayout(gridLayout2);


		// BUTTON: OK
		buttonOK = new Button(buttonComposite, SWT.PUSH);
		buttonOK.setText("OK");			
		// Compute widths and heights of buttons	  
		final GC gc = new GC(buttonOK);
		// The width of seven digits in the button's font gives one size for OK and Cancel, so both
		// buttons scale with the system font; the GC is released straight after.
		final Point pt = gc.textExtent("0123456");
		gc.dispose();
		final GridData gridDataOK = new GridData();
		gridDataOK.grabExcessHorizontalSpace = false;
		gridDataOK.grabExcessVerticalSpace = false;
		gridDataOK.heightHint = pt.y + 8;
		gridDataOK.widthHint = pt.x + 33;
		gridDataOK.horizontalAlignment = SWT.CENTER;
		gridDataOK.verticalAlignment = SWT.BEGINNING;
		buttonOK.setLayoutData(gridDataOK);
		// Add listeners
		buttonOK.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent event) {
				// Same check as the Enter handler above; a change to one should be made to both.
				final String s = text.getText().trim();
				int page = 0; 
				try { 
					page = Integer.parseInt(s);
				} catch (final Exception e) {
					msgNoPageNumbered(s);
					text.setText(Integer.toString(currentPage));
					text.setFocus();
					text.selectAll();
					return;
				}
				if (page < 1 || page > numPages) {
					msgNoPageNumbered(s);
					text.setText(Integer.toString(currentPage));
					text.setFocus();
					text.selectAll();
				} else {
					pdfCanvas.selectPage(page - 1);
					pdfCanvas.setFocus();
					shell.close();
				}
			}
		});

		// BUTTON: Cancel
		final Button button = new Button(buttonComposite, SWT.PUSH);
		button.setText("Cancel");
		final GridData gridDataCancel = new GridData();
		gridDataCancel.grabExcessHorizontalSpace = false;
		gridDataCancel.grabExcessVerticalSpace = false;
		gridDataCancel.heightHint = pt.y + 8;
		gridDataCancel.widthHint = pt.x + 33;
		gridDataCancel.horizontalAlignment = SWT.CENTER;
		gridDataCancel.verticalAlignment = SWT.BEGINNING;
		button.setLayoutData(gridDataCancel);
		// Add listeners
		button.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent event) {
				shell.close();
			}
		});

		buttonComposite.pack();


		// --------------------

		// Shrink to size of contents
		shell.pack();


		// Center on parent
		final Rectangle r1 = PARENT.getBounds();
		final Point p = shell.getSize();
		// Centring example: a parent at x 100 with width 800 and a dialog 200 wide gives x 100 +
		// (800 - 200) / 2 = 400; y is worked out the same way.
		shell.setLocation(r1.x + (r1.width - p.x)/2, r1.y + (r1.height - p.y)/2);

		// Open
		shell.open();
		Display display = PARENT.getDisplay();
		// Blocks the caller until the shell is disposed, by Cancel, OK, a valid Enter or the
		// window's close box.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		// There is no result value; the page change has already been applied to the canvas.
		return null;
	}

	private void msgNoPageNumbered(final String s) {
		final MessageBox msgb = new MessageBox(shell, SWT.OK | SWT.ICON_INFORMATION);
		msgb.setText("JPview");
		// The trimmed text is echoed as typed, so the message can also name non-numeric input.
		msgb.setMessage("There is no page numbered '" + s + "' in this document. ");
		msgb.open();
	}

	/**
	 * Dispose of the operating system resources
	 */
	public void dispose() {
		// Once open() has run, disposing the shell fires the Dispose listener, which disposes the
		// field and the OK button and clears isOpen.
		shell.dispose();
	}

	public boolean isOpen() {
		return isOpen;
	}

}
