/*
 * A non-modal Find window collects search text, a match-case flag and a direction, and passes them
 * to the PdfCanvas, which searches and highlights. open() builds the widgets and wires listeners
 * that keep the matchCase and direction fields in step with the check box and radio buttons. The
 * Find Next button is enabled only while the text field is non-empty. open() then runs a nested
 * event loop until the shell is disposed. The last position of the window is kept in location. On
 * closing, the canvas leaves search mode and the position is handed to PdfViewer.setFindLocation,
 * so a caller can pass it back through setLocation before opening again. isOpen is true from the
 * start of open() until the shell's Dispose event.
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
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/** Dialog for finding text in the current PDF document. */

public final class SWTFindDialog extends Dialog {

    /** Standard SWT parent shell. Is the same as the shell of {@link PdfViewer}. */
    private static final Shell PARENT = PdfViewer.SHELL;

    /** SWT dialog for searching for text in the current PDF document. */
    private final Shell shell;

    /** The {@code PdfViewer} object associated with this dialog. */
    private final PdfViewer pdfViewer;

    /** The {@code PdfCanvas} object where matching text is highlighted. */
    private final PdfCanvas pdfCanvas;

    /** Flag indicating the match case option. */
    private boolean matchCase;

    /** Flag indicating the search direction ({@code true} for down). */
    private boolean direction = true;

    /** Stores the location of the shell when moving. */
    private Point location;

    /** The text field in the dialog. */
    private Text text;

    /** The "Find Next" button in the dialog. */
    private Button buttonNext;

    /** Flag indicating whether the dialog is open. */
    private boolean isOpen;

    /**
     * Creates the dialog.
     * 
     * @param pdfViewer the PDF viewer associated with the dialog.
     * @param pdfCanvas the associated PDF canvas where search results are displayed.
     */
    public SWTFindDialog(PdfViewer pdfViewer, PdfCanvas pdfCanvas) {
        // The Dialog superclass only records the parent; all widgets live on the separate shell
        // created next.
        super(PARENT, SWT.NONE);
        this.pdfViewer = pdfViewer;
        this.pdfCanvas = pdfCanvas;
        // Only DIALOG_TRIM is given, with no modal style, so the viewer window stays usable while
        // the Find window is open.
        shell = new Shell(PARENT, SWT.DIALOG_TRIM);
    }

    /**
     * Creates and shows the "Find" dialog.
     */
    public Object open() {

        // Set before any widget exists; only the Dispose listener sets it back to false.
        isOpen = true;

        shell.setText("Find");

        // Update the location field when moving the shell.
        shell.addListener(SWT.Move, new Listener() {
            public void handleEvent(Event event) {
                location = shell.getLocation();
            }
        });

        // Leave search mode and store the location when the shell is closed.
        shell.addListener(SWT.Close, new Listener() {
            public void handleEvent(Event event) {
                close();
            }
        });

        // Clean up when the shell is disposed.
        shell.addListener(SWT.Dispose, new Listener() {
            public void handleEvent(Event event) {
                // close() also runs here, so a dispose() that skips the Close event still turns
                // off search mode and stores the location.
                close();
                buttonNext.dispose();
                text.dispose();
                isOpen = false;
                // Keyboard focus goes back to the canvas once the Find window is gone.
                pdfCanvas.setFocus();
            }
        });

        // Layout for the dialog's shell.
        GridLayout shellLayout = new GridLayout(2, false);
        shellLayout.marginWidth = 0;
        shellLayout.marginHeight = 0;
        shellLayout.marginBottom = 10;
        shellLayout.marginTop = 10;
        shellLayout.marginLeft = 6;
        shellLayout.marginRight = 6;
        shellLayout.verticalSpacing = 0;
        shellLayout.horizontalSpacing = 10;

        shell.setLayout(shellLayout);

        GridData shellData = new GridData();
        shellData.grabExcessHorizontalSpace = false;
        shellData.grabExcessVerticalSpace = false;
        shellData.horizontalAlignment = GridData.BEGINNING;
        shellData.verticalAlignment = GridData.BEGINNING;

        // Composite containing "Find what" text field, "Match case" checkbox,
        // and "Direction" group for "Up" and "Down" radio buttons.
        Composite optionsComposite = new Composite(shell, SWT.NONE);
        GridData optionsData = new GridData();
        optionsData.grabExcessHorizontalSpace = false;
        optionsData.grabExcessVerticalSpace = false;
        optionsData.horizontalAlignment = GridData.BEGINNING;
        optionsData.verticalAlignment = GridData.BEGINNING;
        optionsComposite.setLayoutData(optionsData);

        // Three columns give two rows. The first row holds the label and the text field, which
        // spans two columns. The second row holds the check box, spanning two columns, and the
        // Direction group in the last column.
        GridLayout optionsLayout = new GridLayout(3, false);
        optionsLayout.marginWidth = 0;
        optionsLayout.marginHeight = 0;
        optionsLayout.marginBottom = 0;
        optionsLayout.marginTop = 3;
        optionsLayout.marginLeft = 0;
        optionsLayout.marginRight = 0;
        optionsLayout.verticalSpacing = 10;
        optionsLayout.horizontalSpacing = 12;

        optionsComposite.setLayout(optionsLayout);

        // Label for the text field.
        Label findLabel = new Label(optionsComposite, SWT.NONE);
        // The ampersand marks the mnemonic letter, so Alt+N moves focus to the field that follows
        // the label.
        findLabel.setText("Fi&nd what:");
        GridData findLabelData = new GridData();
        findLabelData.grabExcessHorizontalSpace = false;
        findLabelData.grabExcessVerticalSpace = false;
        findLabelData.horizontalAlignment = GridData.BEGINNING;
        findLabelData.verticalAlignment = SWT.CENTER;
        findLabel.setLayoutData(findLabelData);
        findLabel.pack();

        // Text field for searching.
        text = new Text(optionsComposite, SWT.SEARCH | SWT.BORDER);
        GridData textData = new GridData();
        textData.grabExcessHorizontalSpace = false;
        textData.grabExcessVerticalSpace = false;
        textData.horizontalSpan = 2;
        textData.horizontalAlignment = SWT.END;
        textData.verticalAlignment = SWT.CENTER;
        // A fixed width of 186 pixels keeps the field from resizing with its contents when packed.
        textData.widthHint = 186;
        text.setLayoutData(textData);
        text.pack();
        // The check uses the untrimmed text, so a field holding only spaces enables the button,
        // but findNext() trims it to empty and searches nothing.
        text.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent event) {
                if (((Text)event.widget).getText().length() > 0) {
                    buttonNext.setEnabled(true);
                }
                else {
                    buttonNext.setEnabled(false);
                }
            }
        });
        // Pressing Enter in the field runs the same search as the Find Next button, but only when
        // the field is non-empty.
        text.addListener(SWT.Traverse, new Listener() {
            public void handleEvent(Event event) {
                if (event.detail == SWT.TRAVERSE_RETURN) {
                    if (text.getText().length() > 0) {
                        findNext();
                    }
                }
            }
        });

        // "Match case" checkbox.
        final Button check = new Button(optionsComposite, SWT.CHECK);
        check.setText("Match &case");
        GridData matchCaseData = new GridData();
        matchCaseData.grabExcessHorizontalSpace = false;
        matchCaseData.grabExcessVerticalSpace = false;
        matchCaseData.horizontalAlignment = GridData.BEGINNING;
        matchCaseData.horizontalSpan = 2;
        matchCaseData.verticalAlignment = SWT.END;
        check.setLayoutData(matchCaseData);

        check.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event) {
                // matchCase always mirrors the check box, so findNext() reads the field instead of
                // the widget.
                matchCase = check.getSelection();
            }
        });

        // Composite for the "Up" and "Down" radio buttons.
        Group directionGroup = new Group(optionsComposite, SWT.SHADOW_ETCHED_IN);
        directionGroup.setText("Direction");
        GridData directionData = new GridData();
        directionData.grabExcessHorizontalSpace = false;
        directionData.grabExcessVerticalSpace = false;
        directionData.horizontalAlignment = SWT.END;
        directionData.horizontalSpan = 1;
        directionData.verticalAlignment = SWT.END;
        directionGroup.setLayoutData(directionData);

        GridLayout directionLayout = new GridLayout(2, false);
        directionLayout.marginWidth = 0;
        directionLayout.marginHeight = 0;
        directionLayout.marginBottom = 5;
        directionLayout.marginTop = 8;
        directionLayout.marginLeft = 3;
        directionLayout.marginRight = 4;
        directionLayout.verticalSpacing = 0;
        directionLayout.horizontalSpacing = 5;

        directionGroup.setLayout(directionLayout);

        // "Up" radio button.
        Button upButton = new Button(directionGroup, SWT.RADIO);
        upButton.setText("&Up");
        GridData upButtonData = new GridData();
        upButtonData.grabExcessHorizontalSpace = false;
        upButtonData.grabExcessVerticalSpace = false;
        upButtonData.horizontalAlignment = GridData.BEGINNING;
        upButtonData.verticalAlignment = SWT.CENTER;
        upButton.setLayoutData(upButtonData);

        upButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event) {
                // Up means a backward search, stored as false in direction.
                direction = false;
            }
        });
        upButton.pack();

        // "Down" radio button.
        Button downButton = new Button(directionGroup, SWT.RADIO);
        downButton.setText("&Down");
        // Down starts selected to match the initial value true of direction.
        downButton.setSelection(true);
        GridData downButtonData = new GridData();
        downButtonData.grabExcessHorizontalSpace = false;
        downButtonData.grabExcessVerticalSpace = false;
        downButtonData.horizontalAlignment = SWT.END;
        downButtonData.verticalAlignment = SWT.CENTER;
        downButton.setLayoutData(downButtonData);
        downButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event) {
                direction = true;
            }
        });
        downButton.pack();

        directionGroup.pack();

        optionsComposite.pack();

        // Composite containing the "Find Next" and "Cancel" buttons.
        Composite buttonsComposite = new Composite(shell, SWT.NONE);
        GridData buttonsData = new GridData();
        buttonsData.grabExcessHorizontalSpace = false;
        buttonsData.grabExcessVerticalSpace = false;
        buttonsData.horizontalAlignment = GridData.BEGINNING;
        buttonsData.verticalAlignment = GridData.BEGINNING;
        buttonsComposite.setLayoutData(buttonsData);

        GridLayout buttonsLayout = new GridLayout(1, false);
        buttonsLayout.marginWidth = 0;
        buttonsLayout.marginHeight = 0;
        buttonsLayout.marginBottom = 0;
        buttonsLayout.marginTop = 0;
        buttonsLayout.marginLeft = 0;
        buttonsLayout.marginRight = 0;
        buttonsLayout.verticalSpacing = 6;
        buttonsLayout.horizontalSpacing = 0;
        buttonsComposite.setLayout(buttonsLayout);

        // "Find Next" button.
        buttonNext = new Button(buttonsComposite, SWT.PUSH);
        buttonNext.setText("&Find Next");
        // Both buttons are sized from the width and height of a seven-character string in the Find
        // Next button's font, plus padding. For an extent of 49 by 15, each button gets a width
        // hint of 82 and a height hint of 23.
        GC gc = new GC(buttonNext);
        Point point = gc.textExtent("0123456");
        gc.dispose();
        GridData nextButtonData = new GridData();
        nextButtonData.grabExcessHorizontalSpace = false;
        nextButtonData.grabExcessVerticalSpace = false;
        nextButtonData.heightHint = point.y + 8;
        nextButtonData.widthHint = point.x + 33;
        nextButtonData.horizontalAlignment = SWT.CENTER;
        nextButtonData.verticalAlignment = GridData.BEGINNING;
        buttonNext.setLayoutData(nextButtonData);
        // The field starts empty, so the button starts disabled until the modify listener enables
        // it.
        buttonNext.setEnabled(false);

        buttonNext.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event) {
                findNext();
            }
        });

        // "Cancel" button.
        Button cancelButton = new Button(buttonsComposite, SWT.PUSH);
        cancelButton.setText("Cancel");
        GridData cancelButtonData = new GridData();
        cancelButtonData.grabExcessHorizontalSpace = false;
        cancelButtonData.grabExcessVerticalSpace = false;
        // Reusing the same measured point gives Cancel exactly the same size as Find Next.
        cancelButtonData.heightHint = point.y + 8;
        cancelButtonData.widthHint = point.x + 33;
        cancelButtonData.horizontalAlignment = SWT.CENTER;
        cancelButtonData.verticalAlignment = GridData.BEGINNING;
        cancelButton.setLayoutData(cancelButtonData);

        cancelButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event) {
                // Closing fires the Close and then the Dispose listeners, which turn off search
                // mode, store the location and clear isOpen.
                shell.close();
            }
        });

        buttonsComposite.pack();

        // Open the dialog.
        shell.pack();
        // A known location reopens the window where it was last left. Otherwise the window is
        // centred on the parent: with a parent at y=50 and height 600 and a shell 180 high, y = 50
        // + (600 - 180) / 2 = 260.
        if (location != null) {
            shell.setLocation(location.x, location.y);
        }
        else {
            Rectangle bounds = PARENT.getBounds();
            Point size = shell.getSize();
            shell.setLocation(bounds.x + (bounds.width - size.x) / 2,
                              bounds.y + (bounds.height - size.y) / 2);
        }
        shell.open();

        // Run event loop.
        Display display = PARENT.getDisplay();
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }

        return null;
    }

    private void findNext() {
        // Leading and trailing blanks are removed: "  page " searches for "page", and a field of
        // only blanks triggers no search.
        String searchText = text.getText().trim();
        if (searchText.length() > 0) {
            // The canvas receives the current flags; direction true searches down and false
            // searches up.
            pdfCanvas.findNext(searchText, matchCase, direction);
        }
    }

    /**
     * Sets the location of the shell.
     * 
     * @param location the location of the shell.
     */
    public void setLocation(Point location) {
        // Only affects placement if called before open(), which reads location after packing;
        // later Move events overwrite it.
        this.location = location;
    }

    private void close() {
        // Turns off search mode on the canvas and hands the last known position to the viewer. It
        // runs from both the Close and the Dispose listeners.
        pdfCanvas.setSearchMode(false);
        pdfViewer.setFindLocation(location);
    }

    /**
     * Disposes the dialog.
     */
    public void dispose() {
        // Disposing the shell fires the Dispose listener, which also runs close() and clears
        // isOpen.
        shell.dispose();
    }

    /**
     * Returns whether the dialog is open.
     * 
     * @return {@code true} if the dialog is open, {@code false} otherwise.
     */
    public boolean isOpen() {
        return isOpen;
    }

    public void setFocus() {
        // Gives keyboard focus to the Find window's shell.
        shell.setFocus();
    }
}
