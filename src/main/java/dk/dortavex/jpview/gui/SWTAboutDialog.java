/*
 * Builds a modal About window over the viewer's main shell and blocks until the user closes it.
 * The constructor only creates the empty shell. open() fills it with a row holding the logo and a
 * text column: the about text, plus a link that asks the desktop browser to show the license page.
 * Below that row sits a right-aligned Ok button that closes the shell. open() then centres the
 * window on the parent and runs a nested event loop until the shell is disposed.
 */
package dk.dortavex.jpview.gui;

import dk.dortavex.jpview.PdfViewer;

import java.awt.Desktop;
import java.net.URL;

import org.eclipse.swt.SWT;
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
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;

public final class SWTAboutDialog extends Dialog {
    /**
     * Both constants are copied from PdfViewer's static fields when this class is first
     * initialised, so PdfViewer must have set them before any About dialog is created.
     */
    private static final Shell PARENT = PdfViewer.SHELL;
    private static final Display DISPLAY = PdfViewer.DISPLAY;
    private final Shell shell;

    public SWTAboutDialog() {

        // The Dialog superclass only records the parent and style; the window actually shown is
        // the separate shell created below.
        super(PARENT, SWT.NONE);

        // APPLICATION_MODAL blocks input to the other windows of the application while the About
        // window is open; DIALOG_TRIM gives it a title bar and close box.
        shell = new Shell(PARENT, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
    }

    public Object open() {

        shell.setText("About JPview");

        // Layout for the dialog's shell.
        GridLayout shellLayout = new GridLayout(1, false);
        // The shell itself has no margins or spacing, so all visible padding comes from the
        // content and button composites' own margins.
        shellLayout.marginWidth = 0;
        shellLayout.marginHeight = 0;
        shellLayout.marginBottom = 0;
        shellLayout.marginTop = 0;
        shellLayout.marginLeft = 0;
        shellLayout.marginRight = 0;
        shellLayout.verticalSpacing = 0;
        shell.setLayout(shellLayout);

        GridData shellData = new GridData();
        shellData.grabExcessHorizontalSpace = false;
        shellData.grabExcessVerticalSpace = false;
        shellData.horizontalAlignment = GridData.BEGINNING;
        shellData.verticalAlignment = GridData.BEGINNING;
        shell.setLayoutData(shellData);

        // Composite for the content of the dialog.
        Composite contentComposite = new Composite(shell, SWT.NONE);
        GridData contentData = new GridData();
        contentData.grabExcessHorizontalSpace = false;
        contentData.grabExcessVerticalSpace = false;
        contentData.horizontalAlignment = GridData.BEGINNING;
        contentData.verticalAlignment = GridData.BEGINNING;
        contentComposite.setLayoutData(contentData);

        // Two columns put the logo in the first cell and the text composite beside it, 8 pixels
        // apart; the 15-pixel top and side margins frame the whole row.
        GridLayout contentLayout = new GridLayout(2, false);
        contentLayout.marginWidth = 0;
        contentLayout.marginHeight = 0;
        contentLayout.marginBottom = 5;
        contentLayout.marginTop = 15;
        contentLayout.marginLeft = 15;
        contentLayout.marginRight = 15;
        contentLayout.verticalSpacing = 0;
        contentLayout.horizontalSpacing = 8;
        contentComposite.setLayout(contentLayout);

        // Label for the dialog's logo.
        Label logoLabel = new Label(contentComposite, SWT.NONE);
        logoLabel.setImage(PdfViewer.IMG_LOGO);
        GridData logoData = new GridData();
        logoData.grabExcessHorizontalSpace = false;
        logoData.grabExcessVerticalSpace = false;
        logoData.horizontalAlignment = GridData.BEGINNING;
        logoData.verticalAlignment = GridData.BEGINNING;
        logoLabel.setLayoutData(logoData);
        logoLabel.pack();

        // Composite for the about text on the right hand side of the logo.
        GridLayout textLayout = new GridLayout(1, false);
        textLayout.marginWidth = 0;
        textLayout.marginHeight = 0;
        textLayout.marginBottom = 0;
        textLayout.marginTop = 0;
        textLayout.marginLeft = 0;
        textLayout.marginRight = 0;
        textLayout.verticalSpacing = 0;
        textLayout.horizontalSpacing = 0;
        Composite textComposite = new Composite(contentComposite, SWT.NONE);
        textComposite.setLayout(textLayout);

        // Label with the about text.
        Label licenseLabel = new Label(textComposite, SWT.WRAP);
        // Line breaks are written into the string explicitly, so the text layout does not depend
        // on how the label wraps.
        licenseLabel
                .setText("Version 1.2\nCopyright (C) 2013-2015 Alex Sample. All rights reserved.\nJPview is a free, open source, platform independent PDF reader\nreleased under the terms of the GNU General Public License,\nVersion 2.\n\nThis program is distributed in the hope that it will be useful, but\nWITHOUT ANY WARRANTY; without even the implied warranty\nof MERCHANTABILITY or FITNESS FOR A PARTICULAR PURPOSE.\n");
        licenseLabel.pack();

        // Link for opening the browser with the URL to the GPL.
        Link link = new Link(textComposite, SWT.NONE);
        link.setText("<a>See the GNU General Public License for more details.</a>\n ");
        link.pack();
        // Desktop.browse can fail, for example when browsing is unsupported on the platform; any
        // exception is swallowed, so a click then simply does nothing.
        link.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event) {
                try {
                    URL url = new URL("http://www.gnu.org/licenses/gpl-2.0.html");
                    Desktop.getDesktop().browse(url.toURI());
                } catch (Exception e) {
                    // Fall thru.
                }
            }
        });

        // Composite for the "Ok" button.
        Composite buttonComposite = new Composite(shell, SWT.NONE);
        GridLayout buttonLayout = new GridLayout(1, false);
        buttonLayout.marginWidth = 0;
        buttonLayout.marginHeight = 0;
        buttonLayout.marginBottom = 11;
        buttonLayout.marginTop = 5;
        buttonLayout.marginLeft = 9;
        buttonLayout.marginRight = 9;
        buttonLayout.verticalSpacing = 0;
        buttonComposite.setLayout(buttonLayout);
        GridData buttonCompositeData = new GridData();
        buttonCompositeData.grabExcessHorizontalSpace = false;
        buttonCompositeData.grabExcessVerticalSpace = false;
        // SWT.RIGHT pushes the button composite to the right edge of the shell's single column,
        // under the text rather than the logo.
        buttonCompositeData.horizontalAlignment = SWT.RIGHT;
        buttonCompositeData.verticalAlignment = SWT.CENTER;
        buttonComposite.setLayoutData(buttonCompositeData);

        Button okButton = new Button(buttonComposite, SWT.PUSH);
        okButton.setText("Ok");
        okButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event) {
                shell.close();
            }
        });

        // The button size is derived from the width and height of a seven-character string in the
        // button's font. For an extent of 49 by 15, the hints below give a button 82 wide and 23
        // high. The GC holds a native resource and is disposed right after measuring.
        GC gc = new GC(okButton);
        Point point = gc.textExtent("0123456");
        gc.dispose();
        GridData okButtonData = new GridData();
        okButtonData.grabExcessHorizontalSpace = false;
        okButtonData.grabExcessVerticalSpace = false;
        okButtonData.heightHint = point.y + 8;
        okButtonData.widthHint = point.x + 33;
        okButtonData.horizontalAlignment = SWT.CENTER;
        okButtonData.verticalAlignment = SWT.CENTER;
        okButton.setLayoutData(okButtonData);

        // Open the dialog.
        shell.pack();
        Rectangle bounds = PARENT.getBounds();
        Point size = shell.getSize();
        // Centres on the parent's bounds: with a parent at x=100 and width 800 and a shell 400
        // wide, x = 100 + (800 - 400) / 2 = 300.
        shell.setLocation(bounds.x + (bounds.width - size.x) / 2, bounds.y + (bounds.height - size.y) / 2);
        shell.open();

        // Run event loop.
        while (!shell.isDisposed()) {
            if (!DISPLAY.readAndDispatch()) {
                DISPLAY.sleep();
            }
        }

        // There is no dialog result; the return value is always null.
        return null;
    }
}
