/*
 * Asks the user for the password of a protected document in a modal window centered on the main
 * application shell, and blocks until that window is gone. open() builds three stacked rows on the
 * shell made in the constructor: a warning icon beside a message naming the file, a masked
 * password field, and OK and Cancel buttons. It then runs its own event loop until the shell is
 * disposed. OK, or Return in the field, stores the typed text and closes the window only when it
 * is non-empty. Cancel or the window's close control leaves the result null, so open() returns
 * either a non-empty string or null.
 */
package dk.dortavex.jpview.gui;

import dk.dortavex.jpview.PdfViewer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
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
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public final class SWTPasswdDialog extends Dialog {

    /**
     * Read once when the class loads; the dialog's shell is a child of this shell, and open()
     * centers on its bounds and runs the event loop of its display.
     */
    private static final Shell PARENT = PdfViewer.SHELL;
    /**
     * Shown verbatim between single quotes in the message, so a long path makes the message longer
     * and it wraps.
     */
    private final String filePath;
    /**
     * Created once in the constructor and disposed when the dialog closes, so each instance can be
     * opened only once.
     */
    private final Shell shell;
    private Button buttonOK;
    private Text text;
    /**
     * Stays null unless a non-empty entry has been accepted just before the shell closes.
     */
    private String password;

    public SWTPasswdDialog(final String pathToFile) {

        super(PARENT, SWT.NONE);
        filePath = pathToFile;
        // APPLICATION_MODAL blocks input to the application's other windows while this one is
        // open.
        shell = new Shell(PARENT, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
    }

    public Object open() {

        // Resetting here means closing through the title bar, which runs none of the handlers
        // below, makes open() return null.
        password = null;
        shell.setText("Password");
        shell.addListener(SWT.Dispose, new Listener() {
            public void handleEvent(Event e) {
                buttonOK.dispose();
                text.dispose();
            }
        });
        {
            final GridData gridData = new GridData();
            gridData.grabExcessHorizontalSpace = false;
            gridData.grabExcessVerticalSpace = false;
            gridData.horizontalAlignment = SWT.BEGINNING;
            gridData.verticalAlignment = SWT.BEGINNING;
            shell.setLayoutData(gridData);
        }
        {
            // One column holds the message row, the password row and the button row, with 20
            // pixels on the top and sides, 15 at the bottom and 12 between rows.
            final GridLayout gridLayout = new GridLayout(1, false);
            gridLayout.marginWidth = 0;
            gridLayout.marginHeight = 0;
            gridLayout.marginBottom = 15;
            gridLayout.marginTop = 20;
            gridLayout.marginLeft = 20;
            gridLayout.marginRight = 20;
            gridLayout.verticalSpacing = 12;
            gridLayout.horizontalSpacing = 0;
            shell.setLayout(gridLayout);
        }
        {
            final Composite composite = new Composite(shell, SWT.NONE);
            // Two columns: the warning icon on the left, the wrapping message on the right, 12
            // pixels apart.
            final GridLayout gridLayout = new GridLayout(2, false);
            gridLayout.marginWidth = 0;
            gridLayout.marginHeight = 0;
            gridLayout.marginBottom = 0;
            gridLayout.marginTop = 0;
            gridLayout.marginLeft = 0;
            gridLayout.marginRight = 0;
            gridLayout.verticalSpacing = 0;
            gridLayout.horizontalSpacing = 12;
            composite.setLayout(gridLayout);
            final GridData gridData = new GridData();
            gridData.grabExcessHorizontalSpace = false;
            gridData.grabExcessVerticalSpace = false;
            gridData.horizontalAlignment = SWT.BEGINNING;
            gridData.verticalAlignment = SWT.BEGINNING;
            // Fixes the row at 450 pixels, so a long path wraps inside the SWT.WRAP label rather
            // than widening the whole dialog.
            gridData.widthHint = 450;
            composite.setLayoutData(gridData);
            {
                final Image image = Display.getCurrent().getSystemImage(SWT.ICON_WARNING);
                final Label label = new Label(composite, SWT.NONE);
                label.setImage(image);
                final GridData imageData = new GridData();
                imageData.grabExcessHorizontalSpace = false;
                imageData.grabExcessVerticalSpace = false;
                imageData.horizontalAlignment = SWT.BEGINNING;
                imageData.verticalAlignment = SWT.BEGINNING;
                label.setLayoutData(imageData);
                label.pack();
            }
            {
                final Label label = new Label(composite, SWT.WRAP);
                label.setText("'" + filePath + "' is protected." +
                    " Please enter a password to open the document.");
                final GridData labelData = new GridData();
                labelData.grabExcessHorizontalSpace = true;
                labelData.grabExcessVerticalSpace = false;
                labelData.horizontalAlignment = SWT.BEGINNING;
                labelData.verticalAlignment = SWT.BEGINNING;
                label.setLayoutData(labelData);
                label.pack();
            }
            composite.pack();
        }
        {
            final Composite composite = new Composite(shell, SWT.NONE);
            final GridData gridData = new GridData();
            gridData.grabExcessHorizontalSpace = false;
            gridData.grabExcessVerticalSpace = false;
            // Centers the label and field pair under the message row.
            gridData.horizontalAlignment = SWT.CENTER;
            gridData.verticalAlignment = SWT.BEGINNING;
            composite.setLayoutData(gridData);
            final GridLayout gridLayout = new GridLayout(2, false);
            gridLayout.marginWidth = 0;
            gridLayout.marginHeight = 0;
            gridLayout.marginBottom = 0;
            gridLayout.marginTop = 0;
            gridLayout.marginLeft = 0;
            gridLayout.marginRight = 0;
            gridLayout.verticalSpacing = 0;
            gridLayout.horizontalSpacing = 12;
            composite.setLayout(gridLayout);
            {
                final Label label = new Label(composite, SWT.NONE);
                label.setText("Password: ");
                final GridData labelData = new GridData();
                labelData.grabExcessHorizontalSpace = true;
                labelData.grabExcessVerticalSpace = false;
                // END keeps the label flush against the field in its own column.
                labelData.horizontalAlignment = SWT.END;
                labelData.verticalAlignment = SWT.CENTER;
                label.setLayoutData(labelData);
                label.pack();
            }
            // SWT.PASSWORD masks the typed characters; SINGLE keeps the field to one line.
            text = new Text(composite, SWT.SINGLE | SWT.BORDER | SWT.PASSWORD);
            {
                final GridData textData = new GridData();
                textData.grabExcessHorizontalSpace = false;
                textData.grabExcessVerticalSpace = false;
                textData.horizontalAlignment = SWT.BEGINNING;
                textData.verticalAlignment = SWT.CENTER;
                textData.widthHint = 190;
                text.setLayoutData(textData);
                text.pack();
            }
            // Only Return is handled; other traversal details such as Tab fall through the switch
            // untouched and keep their default behavior.
            text.addListener(SWT.Traverse, new Listener() {
                public void handleEvent(Event event) {
                    switch (event.detail) {
                    case SWT.TRAVERSE_RETURN:
                        password = text.getText();
                        // An empty entry keeps the dialog open and sets the field back to null, so
                        // nothing is returned for it. Focus is already in the field, so unlike OK
                        // there is no setFocus call.
                        if (!password.isEmpty()) {
                            shell.close();
                        } else {
                            password = null;
                        }
                        break;
                    }
                }
            });
            composite.pack();
        }
        {
            final Composite composite = new Composite(shell, SWT.NONE);
            final GridData gridData = new GridData();
            gridData.grabExcessHorizontalSpace = false;
            gridData.grabExcessVerticalSpace = false;
            // END right-aligns the button row within the dialog's width.
            gridData.horizontalAlignment = SWT.END;
            gridData.verticalAlignment = SWT.BEGINNING;
            composite.setLayoutData(gridData);
            final GridLayout gridLayout = new GridLayout(2, false);
            gridLayout.marginWidth = 0;
            gridLayout.marginHeight = 0;
            gridLayout.marginBottom = 0;
            gridLayout.marginTop = 2;
            gridLayout.marginLeft = 0;
            gridLayout.marginRight = 0;
            gridLayout.verticalSpacing = 0;
            gridLayout.horizontalSpacing = 12;
            composite.setLayout(gridLayout);
            buttonOK = new Button(composite, SWT.PUSH);
            buttonOK.setText("OK");
            // The size measured on the OK button is used for both buttons
            final GC gc = new GC(buttonOK);
            // The pixel extent of a seven-digit string in the button's font sets the size of both
            // buttons. For an extent of 49 by 15, each button becomes 82 by 23 pixels (width plus
            // 33, height plus 8).
            final Point point = gc.textExtent("0123456");
            // The GC holds a native resource and is only needed for this measurement.
            gc.dispose();
            final GridData okData = new GridData();
            okData.grabExcessHorizontalSpace = false;
            okData.grabExcessVerticalSpace = false;
            okData.heightHint = point.y + 8;
            okData.widthHint = point.x + 33;
            okData.horizontalAlignment = SWT.BEGINNING;
            okData.verticalAlignment = SWT.CENTER;
            buttonOK.setLayoutData(okData);
            buttonOK.addSelectionListener(new SelectionAdapter() {
                public void widgetSelected(SelectionEvent e) {
                    // Same acceptance rule as Return in the field. On empty input, focus goes back
                    // to the field so the user can type straight away.
                    password = text.getText();
                    if (!password.isEmpty()) {
                        shell.close();
                    } else {
                        password = null;
                        text.setFocus();
                    }
                }
            });
            {
                final Button buttonCancel = new Button(composite, SWT.PUSH);
                buttonCancel.setText("Cancel");
                final GridData cancelData = new GridData();
                cancelData.grabExcessHorizontalSpace = false;
                cancelData.grabExcessVerticalSpace = false;
                cancelData.heightHint = point.y + 8;
                cancelData.widthHint = point.x + 33;
                cancelData.horizontalAlignment = SWT.BEGINNING;
                cancelData.verticalAlignment = SWT.CENTER;
                buttonCancel.setLayoutData(cancelData);
                buttonCancel.addSelectionListener(new SelectionAdapter() {
                    public void widgetSelected(SelectionEvent e) {
                        // Anything typed is discarded, so open() returns null even if the field
                        // holds text.
                        password = null;
                        shell.close();
                    }
                });
            }
            composite.pack();
        }
        // Packing first gives the shell its preferred size, which the centering below needs.
        shell.pack();
        final Rectangle bounds = PARENT.getBounds();
        final Point shellSize = shell.getSize();
        // Centers on the parent. For a parent at x=100 and 800 wide and a 500-wide dialog, x = 100
        // + (800 - 500) / 2 = 250. A dialog larger than the parent gets a negative offset and
        // extends past the parent's left or top edge.
        shell.setLocation(bounds.x + (bounds.width - shellSize.x) / 2,
            bounds.y + (bounds.height - shellSize.y) / 2);
        shell.open();
        final Display display = PARENT.getDisplay();
        // Nested event loop: open() does not return until shell.close() or the close control
        // disposes the shell. Meanwhile it keeps dispatching events for the whole display.
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
        return password;
    }
}
