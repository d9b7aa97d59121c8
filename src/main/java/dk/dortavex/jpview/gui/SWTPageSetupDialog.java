/*
 * A modal Page Setup dialog for choosing print orientation and page sizing, stored through the
 * viewer's shared PdfViewerProperties. The constructor seeds two int fields from the stored
 * properties. open() builds one "Printing" tab with a radio group for each setting, and each radio
 * button's listener writes straight into the matching field. The OK button copies both fields back
 * to the properties before closing; Cancel and the window's close box discard the choices, since
 * nothing else writes the properties. open() runs its own event loop and returns only after the
 * shell is disposed.
 */
package dk.dortavex.jpview.gui;

import dk.dortavex.jpview.PdfViewer;
import dk.dortavex.jpview.PdfViewerProperties;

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
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;

public final class SWTPageSetupDialog extends Dialog {
	/**
	 * Copied from the viewer's static fields when this class is initialised; every dialog shares
	 * these two instances.
	 */
	private final static Shell PARENT = PdfViewer.SHELL;
	private final static PdfViewerProperties PROPERTIES = PdfViewer.PROPERTIES;

	private final Shell shell;

	/**
	 * Orientation code matching the radio buttons: 0 auto portrait/landscape, 1 portrait, 2
	 * landscape; 0 is used when nothing is stored.
	 */
	private int orientation = 0;
	/**
	 * Page sizing code: 0 fit, 1 actual size, 2 shrink oversized pages; 2 is the default when
	 * nothing is stored.
	 */
	private int pageSizing = 2;

	/**
	 * Modal dialog, initialised from the stored viewer properties
	 */
	public SWTPageSetupDialog() {
		super(PARENT, SWT.NONE);
		shell = new Shell(PARENT, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		final String storedOrientation = PROPERTIES.getOrientation();
		// A stored value that is not a decimal integer makes parseInt throw NumberFormatException
		// out of the constructor, so no dialog is made.
		if (storedOrientation != null) orientation = Integer.parseInt(storedOrientation);
		final String storedPageSizing = PROPERTIES.getPageSizing();
		// A stored number outside 0 to 2 leaves every radio button in its group unselected. That
		// number is written back unchanged if OK is pressed without a choice.
		if (storedPageSizing != null) pageSizing = Integer.parseInt(storedPageSizing);
	}

	/**
	 * Open this dialog
	 */
	public Object open() {
		// Text
		shell.setText("Page Setup");

		// Layout
		final GridLayout gridLayoutShell = new GridLayout(1, false);
		gridLayoutShell.marginWidth = 0;
		gridLayoutShell.marginHeight = 0;
		// The shell has no bottom margin; the button row's own bottom margin spaces it from the
		// edge.
		gridLayoutShell.marginBottom = 0;
		gridLayoutShell.marginTop = 7;
		gridLayoutShell.marginLeft = 6;
		gridLayoutShell.marginRight = 6;
		gridLayoutShell.verticalSpacing = 0;
		gridLayoutShell.horizontalSpacing = 12;
		shell.setLayout(gridLayoutShell);


		/**
		 * Tab Folder
		 * 
		 */
		final TabFolder tabFolder = new TabFolder(shell, SWT.NONE);
		//	 Build tab folder grid data
		final GridData gridDataTab = new GridData();
		gridDataTab.grabExcessHorizontalSpace = false;
		gridDataTab.grabExcessVerticalSpace = false;
		gridDataTab.horizontalAlignment = SWT.BEGINNING;
		gridDataTab.verticalAlignment = SWT.BEGINNING;
		// Fixes the tab folder's width so the dialog's width does not depend on the label lengths;
		// the height still follows the contents.
		gridDataTab.widthHint = 390;
		tabFolder.setLayoutData(gridDataTab);

		// --------------------

		/*
		 * Printing Tab Item
		 */
		final TabItem printingTabItem = new TabItem(tabFolder, SWT.NONE);
		printingTabItem.setText("Printing");
		// Construct Printing Composite
		final Composite printingComposite = new Composite(tabFolder, SWT.NONE);
		// A TabItem shows nothing until a control is attached, and that control must be a child of
		// the tab folder.
		printingTabItem.setControl(printingComposite);
		// Layout
		final GridLayout gridLayoutPrinting = new GridLayout(1, false);
		gridLayoutPrinting.marginWidth = 0;
		gridLayoutPrinting.marginHeight = 0;
		gridLayoutPrinting.marginTop = 10;
		gridLayoutPrinting.marginBottom = 11;
		gridLayoutPrinting.marginLeft = 11;
		gridLayoutPrinting.marginRight = 11;
		gridLayoutPrinting.verticalSpacing = 11;
		gridLayoutPrinting.horizontalSpacing = 0;
		printingComposite.setLayout(gridLayoutPrinting);

		// --------------------

		// Orientation group
		final Group groupOrientation = new Group(printingComposite, SWT.SHADOW_ETCHED_IN);
		groupOrientation.setText("Orientation");
		GridData gridDataOrientation = new GridData();
		gridDataOrientation.grabExcessHorizontalSpace = true;
		gridDataOrientation.grabExcessVerticalSpace = false;
		// Both groups fill the tab's width, so their frames line up whatever the label widths.
		gridDataOrientation.horizontalAlignment = SWT.FILL;
		gridDataOrientation.verticalAlignment = SWT.END;
		groupOrientation.setLayoutData(gridDataOrientation);
		// Layout 
		final GridLayout gridLayoutOrientation = new GridLayout(1, false);
		gridLayoutOrientation.marginWidth = 0;
		gridLayoutOrientation.marginHeight = 0;
		gridLayoutOrientation.marginBottom = 5;
		gridLayoutOrientation.marginTop = 8;
		gridLayoutOrientation.marginLeft = 3;
		gridLayoutOrientation.marginRight = 4;
		gridLayoutOrientation.verticalSpacing = 6;
		gridLayoutOrientation.horizontalSpacing = 5;
		groupOrientation.setLayout(gridLayoutOrientation);

		// Auto portrait/landscape
		final Button autoButton = new Button(groupOrientation, SWT.RADIO);
		autoButton.setText("&Auto portrait/landscape");
		// Exactly one of the three buttons starts selected when orientation is 0, 1 or 2. Each
		// listener below sets the field to its own button's code when that button reports a
		// selection.
		autoButton.setSelection(orientation == 0);
		final GridData gridDataAuto = new GridData();
		gridDataAuto.grabExcessHorizontalSpace = false;
		gridDataAuto.grabExcessVerticalSpace = false;
		gridDataAuto.horizontalAlignment = SWT.BEGINNING;
		gridDataAuto.verticalAlignment = SWT.CENTER;
		autoButton.setLayoutData(gridDataAuto);
		// Add listeners
		autoButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent event) {
				// The field changes at once, but only updateProperties makes it visible outside
				// this dialog.
				orientation = 0;
			}
		});
		autoButton.pack();

		// Portrait
		final Button portraitButton = new Button(groupOrientation, SWT.RADIO);
		portraitButton.setText("&Portrait");
		portraitButton.setSelection(orientation == 1);
		final GridData gridDataPortrait = new GridData();
		gridDataPortrait.grabExcessHorizontalSpace = false;
		gridDataPortrait.grabExcessVerticalSpace = false;
		gridDataPortrait.horizontalAlignment = SWT.BEGINNING;
		gridDataPortrait.verticalAlignment = SWT.CENTER;
		portraitButton.setLayoutData(gridDataPortrait);
		// Add listeners
		portraitButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent event) {
				orientation = 1;
			}
		});
		portraitButton.pack();

		// Landscape
		final Button landscapeButton = new Button(groupOrientation, SWT.RADIO);
		landscapeButton.setText("&Landscape");
		landscapeButton.setSelection(orientation == 2);
		final GridData gridDataLandscape = new GridData();
		gridDataLandscape.grabExcessHorizontalSpace = false;
		gridDataLandscape.grabExcessVerticalSpace = false;
		gridDataLandscape.horizontalAlignment = SWT.BEGINNING;
		gridDataLandscape.verticalAlignment = SWT.CENTER;
		landscapeButton.setLayoutData(gridDataLandscape);
		// Add listeners
		landscapeButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent event) {
				orientation = 2;
			}
		});
		landscapeButton.pack();

		groupOrientation.pack();

		// --------------------

		// Page Sizing Group
		final Group groupPageSizing = new Group(printingComposite, SWT.SHADOW_ETCHED_IN);
		groupPageSizing.setText("Page Sizing");
		GridData gridDataPageSizing = new GridData();
		gridDataPageSizing.grabExcessHorizontalSpace = true;
		gridDataPageSizing.grabExcessVerticalSpace = false;
		gridDataPageSizing.horizontalAlignment = SWT.FILL;
		gridDataPageSizing.verticalAlignment = SWT.END;
		groupPageSizing.setLayoutData(gridDataPageSizing);
		// Layout 
		final GridLayout gridLayoutPageSizing = new GridLayout(1, false);
		gridLayoutPageSizing.marginWidth = 0;
		gridLayoutPageSizing.marginHeight = 0;
		gridLayoutPageSizing.marginBottom = 5;
		gridLayoutPageSizing.marginTop = 8;
		gridLayoutPageSizing.marginLeft = 3;
		gridLayoutPageSizing.marginRight = 4;
		gridLayoutPageSizing.verticalSpacing = 6;
		gridLayoutPageSizing.horizontalSpacing = 5;
		groupPageSizing.setLayout(gridLayoutPageSizing);

		// Fit
		final Button fitButton = new Button(groupPageSizing, SWT.RADIO);
		fitButton.setText("&Fit");
		// Same scheme as the orientation group: the initial selection comes from pageSizing, and
		// each button's listener sets its own code.
		fitButton.setSelection(pageSizing == 0);
		final GridData gridDataFit = new GridData();
		gridDataFit.grabExcessHorizontalSpace = false;
		gridDataFit.grabExcessVerticalSpace = false;
		gridDataFit.horizontalAlignment = SWT.BEGINNING;
		gridDataFit.verticalAlignment = SWT.CENTER;
		fitButton.setLayoutData(gridDataFit);
		// Add listeners
		fitButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent event) {
				pageSizing = 0;
			}
		});
		fitButton.pack();

		// Actual size
		final Button actualSizeButton = new Button(groupPageSizing, SWT.RADIO);
		actualSizeButton.setText("&Actual size");
		actualSizeButton.setSelection(pageSizing == 1);
		final GridData gridDataActualSize = new GridData();
		gridDataActualSize.grabExcessHorizontalSpace = false;
		gridDataActualSize.grabExcessVerticalSpace = false;
		gridDataActualSize.horizontalAlignment = SWT.BEGINNING;
		gridDataActualSize.verticalAlignment = SWT.CENTER;
		actualSizeButton.setLayoutData(gridDataActualSize);
		// Add listeners
		actualSizeButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent event) {
				pageSizing = 1;
			}
		});
		actualSizeButton.pack();

		// Shrink oversized pages.
		final Button shrinkButton = new Button(groupPageSizing, SWT.RADIO);
		shrinkButton.setText("&Shrink oversized pages");
		shrinkButton.setSelection(pageSizing == 2);
		final GridData gridDataShrink = new GridData();
		gridDataShrink.grabExcessHorizontalSpace = false;
		gridDataShrink.grabExcessVerticalSpace = false;
		gridDataShrink.horizontalAlignment = SWT.BEGINNING;
		gridDataShrink.verticalAlignment = SWT.CENTER;
		shrinkButton.setLayoutData(gridDataShrink);
		// Add listeners
		shrinkButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent event) {
				pageSizing = 2;
			}
		});
		shrinkButton.pack();

		groupPageSizing.pack();

		// --------------------

		// Finish printingComposite
		printingComposite.pack();

		// --------------------

		//  Build compositeGridData
		final Composite buttonComposite = new Composite(shell, SWT.NONE);
		final GridData gridDataComp = new GridData();
		gridDataComp.grabExcessHorizontalSpace = true;
		gridDataComp.grabExcessVerticalSpace = false;
		// Right-aligns OK and Cancel under the tab folder, since the composite takes the excess
		// width and places itself at the end.
		gridDataComp.horizontalAlignment = SWT.END;
		gridDataComp.verticalAlignment = SWT.CENTER;
		buttonComposite.setLayoutData(gridDataComp);


		// Composite Layout
		final GridLayout gridLayout = new GridLayout(2, false);
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		gridLayout.marginBottom = 7;
		gridLayout.marginTop = 6;
		gridLayout.marginLeft = 0;
		gridLayout.marginRight = 0;
		gridLayout.verticalSpacing = 6;
		gridLayout.horizontalSpacing = 6;
		buttonComposite.setLayout(gridLayout);

		// BUTTON: OK
		final Button buttonOK = new Button(buttonComposite, SWT.PUSH);
		buttonOK.setText("Ok");			
		// Compute widths and heights of buttons	  
		final GC gc = new GC(buttonOK);
		// Seven digits measured in the button's font give one size for both buttons: text width
		// plus 33 and text height plus 8 pixels. The GC is released straight after.
		final Point pt = gc.textExtent("0123456");
		gc.dispose();
		final GridData gridDataOK = new GridData();
		gridDataOK.grabExcessHorizontalSpace = false;
		gridDataOK.grabExcessVerticalSpace = false;
		gridDataOK.heightHint = pt.y + 8;
		gridDataOK.widthHint = pt.x + 33;
		gridDataOK.horizontalAlignment = SWT.END;
		gridDataOK.verticalAlignment = SWT.CENTER;
		buttonOK.setLayoutData(gridDataOK);
		// Add listener
		buttonOK.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent event) {
				// The properties are written before the shell is closed, so by the time the event
				// loop ends the choices are already stored.
				updateProperties();
			}
		});


		// BUTTON: Cancel
		final Button buttonCancel = new Button(buttonComposite, SWT.PUSH);
		buttonCancel.setText("Cancel");
		final GridData gridDataCancel = new GridData();
		gridDataCancel.grabExcessHorizontalSpace = false;
		gridDataCancel.grabExcessVerticalSpace = false;
		gridDataCancel.heightHint = pt.y + 8;
		gridDataCancel.widthHint = pt.x + 33;
		gridDataCancel.horizontalAlignment = SWT.END;
		gridDataCancel.verticalAlignment = SWT.CENTER;
		buttonCancel.setLayoutData(gridDataCancel);
		// Add listener
		buttonCancel.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent event) {
				// Closes without touching the properties, so the values read in the constructor
				// stay stored.
				shell.close();
			}
		});


		// --------------------

		// Shrink to size of contents
		shell.pack();

		// Center on parent
		final Rectangle r1 = PARENT.getBounds();
		final Point p1 = shell.getSize();
		// Centres on the viewer shell: with parent y 50, height 600 and a dialog 300 high, y = 50
		// + (600 - 300) / 2 = 200; x is worked out the same way.
		shell.setLocation(r1.x + (r1.width - p1.x)/2, r1.y + (r1.height - p1.y)/2);

		// Open
		shell.open();

		// Blocks the caller until the shell is disposed, which happens after OK, Cancel or the
		// close box.
		final Display display = PARENT.getDisplay();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}		
		// No result is returned; the chosen settings are available only through the shared
		// properties.
		return null;
	}

	/**
	 * updates viewer properties
	 */
	private void updateProperties() {
		// Both values are written as they stand, including any out-of-range code read in the
		// constructor.
		PROPERTIES.setOrientation(orientation);
		PROPERTIES.setPageSizing(pageSizing);
		// Closing disposes the shell, which ends the event loop in open().
		shell.close();
	}
}
