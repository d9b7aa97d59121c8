/*
 * Shows a modal window with a progress label, a progress bar and a Cancel button while a
 * PdfPrintWorker prints. A caller must hand over the worker with setPrintWorker before open().
 * open() builds and shows the window, starts the worker, and then runs an event loop until the
 * shell is disposed. The worker reports pages through setProgress, and isVisible tells whether the
 * window is still up. Cancel goes through close(), and the window's close control goes through the
 * dispose listener. Both clear the visible flag and call workDone on the worker.
 */
package dk.dortavex.jpview.gui;

import dk.dortavex.jpview.PdfViewer;
import dk.dortavex.jpview.print.PdfPrintWorker;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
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
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;

public final class SWTPrintProgressBar extends Dialog {

    /**
     * The shell the dialog is modal to and centered on; it is read once when the class loads.
     */
    private static final Shell PARENT = PdfViewer.SHELL;
    /**
     * Shared white color for the content panel and the label, so the label blends into the panel.
     */
    private static final Color COLOR_WHITE = PdfViewer.COLOR_WHITE;
    private final Shell shell;
    private Label label;
    private ProgressBar bar;
    private PdfPrintWorker printWorker;
    /**
     * True from the start of open() until close() runs or the shell is disposed.
     */
    private boolean isVisible;

    public SWTPrintProgressBar() {

        super(PARENT, SWT.NONE);
        isVisible = false;
        // The shell is created here, but its contents are built only in open(), so label and bar
        // stay null until then.
        shell = new Shell(PARENT, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
    }

    public Object open() {

        isVisible = true;
        shell.setText("Progress");
        shell.addListener(SWT.Dispose, new Listener() {
            public void handleEvent(Event e) {
                // Also reached through the window's close control, which bypasses close().
                isVisible = false;
                if (printWorker != null) {
                    printWorker.workDone();
                }
                label.dispose();
                bar.dispose();
            }
        });
        {
            final GridLayout gridLayout = new GridLayout(1, false);
            gridLayout.marginWidth = 0;
            gridLayout.marginHeight = 0;
            gridLayout.marginBottom = 0;
            gridLayout.marginTop = 0;
            gridLayout.marginLeft = 0;
            gridLayout.marginRight = 0;
            gridLayout.verticalSpacing = 0;
            shell.setLayout(gridLayout);
        }
        {
            final GridData gridData = new GridData();
            gridData.grabExcessHorizontalSpace = false;
            gridData.grabExcessVerticalSpace = false;
            gridData.horizontalAlignment = SWT.BEGINNING;
            gridData.verticalAlignment = SWT.BEGINNING;
            shell.setLayoutData(gridData);
        }
        {
            final Composite composite = new Composite(shell, SWT.NONE);
            // The label and bar sit on a white panel, while the Cancel row below keeps the shell's
            // default background.
            composite.setBackground(COLOR_WHITE);
            final GridData gridData = new GridData();
            gridData.grabExcessHorizontalSpace = false;
            gridData.grabExcessVerticalSpace = false;
            gridData.horizontalAlignment = SWT.BEGINNING;
            gridData.verticalAlignment = SWT.BEGINNING;
            composite.setLayoutData(gridData);
            final GridLayout gridLayout = new GridLayout(1, false);
            gridLayout.marginWidth = 0;
            gridLayout.marginHeight = 0;
            gridLayout.marginBottom = 20;
            gridLayout.marginTop = 20;
            gridLayout.marginLeft = 22;
            gridLayout.marginRight = 23;
            gridLayout.verticalSpacing = 13;
            gridLayout.horizontalSpacing = 0;
            composite.setLayout(gridLayout);
            label = new Label(composite, SWT.NONE);
            label.setBackground(COLOR_WHITE);
            {
                // Blank placeholder text so the label is laid out wide enough for the progress text
                String blanks = " ";
                // The counter starts at the length of the initial single space and runs from 1 to
                // 50, so the label ends up with 51 spaces.
                for (int i = blanks.length(); i <= 50; i += 1) {
                    blanks += " ";
                }
                label.setText(blanks);
            }
            bar = new ProgressBar(composite, SWT.SMOOTH);
            {
                final GridData barData = new GridData();
                barData.grabExcessHorizontalSpace = false;
                barData.grabExcessVerticalSpace = false;
                // A fixed 355-pixel bar sets the width of the content panel, which has 22 and 23
                // pixel side margins.
                barData.widthHint = 355;
                barData.horizontalAlignment = SWT.CENTER;
                barData.verticalAlignment = SWT.CENTER;
                bar.setLayoutData(barData);
            }
            // The bar starts empty. With SWT's default range of 0 to 100, the percent passed in
            // setProgress maps straight onto it.
            bar.setSelection(0);
        }
        {
            final Composite composite = new Composite(shell, SWT.NONE);
            final GridLayout gridLayout = new GridLayout(1, false);
            gridLayout.marginWidth = 0;
            gridLayout.marginHeight = 0;
            gridLayout.marginBottom = 7;
            gridLayout.marginTop = 8;
            gridLayout.marginLeft = 21;
            gridLayout.marginRight = 22;
            gridLayout.verticalSpacing = 0;
            composite.setLayout(gridLayout);
            final GridData gridData = new GridData();
            gridData.grabExcessHorizontalSpace = false;
            gridData.grabExcessVerticalSpace = false;
            // RIGHT places the Cancel button at the right edge of the window.
            gridData.horizontalAlignment = SWT.RIGHT;
            gridData.verticalAlignment = SWT.CENTER;
            composite.setLayoutData(gridData);
            {
                final Button button = new Button(composite, SWT.PUSH);
                button.setText("Cancel");
                final GC gc = new GC(button);
                // Button size follows the same rule as the password dialog: the extent of a
                // seven-digit string plus 33 pixels in width and 8 in height.
                final Point point = gc.textExtent("0123456");
                gc.dispose();
                button.addSelectionListener(new SelectionAdapter() {
                    public void widgetSelected(SelectionEvent e) {
						// Cancel goes through close(), so the worker is told to finish as well as
						// the window being closed.
						close();
                    }
                });
                final GridData buttonData = new GridData();
                buttonData.grabExcessHorizontalSpace = false;
                buttonData.grabExcessVerticalSpace = false;
                buttonData.heightHint = point.y + 8;
                buttonData.widthHint = point.x + 33;
                buttonData.horizontalAlignment = SWT.CENTER;
                buttonData.verticalAlignment = SWT.CENTER;
                button.setLayoutData(buttonData);
            }
        }
        shell.pack();
        final Rectangle bounds = PARENT.getBounds();
        final Point shellSize = shell.getSize();
        shell.setLocation(bounds.x + (bounds.width - shellSize.x) / 2,
            bounds.y + (bounds.height - shellSize.y) / 2);
        shell.open();
        // The worker starts only after the shell is open and label and bar exist, so progress
        // updates find live widgets.
        printWorker.start();
        final Display display = PARENT.getDisplay();
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
        // The dialog has no result; open() returns only once the window is gone.
        return null;
    }

    public boolean isVisible() {

        return isVisible;
    }

    public void setPrintWorker(final PdfPrintWorker worker) {

        printWorker = worker;
    }

    /**
     * Updates SWT widgets, so it must run on the display's UI thread; SWT rejects widget access
     * from other threads.
     */
    public void setProgress(final int currentPage, final int numberOfPages) {

        // Truncated percentage: page 3 of 8 gives 37.5, shown as 37%. With numberOfPages 0, the
        // double division yields Infinity (NaN for 0 of 0), which the cast turns into
        // Integer.MAX_VALUE or 0.
        final int percent = (int) (100.0 * currentPage / numberOfPages);
        final String progress = "Printing " + currentPage + " of " + numberOfPages + ": " + percent + "%";
        label.setText(progress);
        bar.setSelection(percent);
    }

    /**
     * Clears the visible flag before closing and disposing the shell, then notifies the worker if
     * one was set. The worker also calls it after the last page, when the user may already have
     * closed the shell.
     */
    public void close() {

        isVisible = false;
        // The guard lets this run after the user has already closed the window, when calling
        // close() on the disposed shell would fail.
        if (!shell.isDisposed()) {
            shell.close();
        }
        if (printWorker != null) {
            printWorker.workDone();
        }
    }
}
