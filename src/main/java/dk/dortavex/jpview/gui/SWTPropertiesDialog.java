/*
 * Shows a modal window of read-only facts about the PDF open in a PdfCanvas: its info-dictionary
 * text, where it is stored, its file size, the current page's size in millimetres, the page count
 * and seven permission flags. The constructor only stores the canvas and the security flag and
 * creates the shell. open() reads every value into strings first, then builds three tabs and an
 * Ok/Cancel row, centres the shell over the viewer's main shell and blocks in its own event loop
 * until the shell is disposed. The two private helpers turn PDF points into millimetres for the
 * page-size line.
 */
package dk.dortavex.jpview.gui;

import de.obvara.pdf.cos.COSInfoDict;
import de.obvara.pdf.crypt.IAccessPermissions;
import de.obvara.pdf.pd.PDDocument;

import dk.dortavex.jpview.PdfCanvas;
import dk.dortavex.jpview.PdfViewer;

import java.text.DecimalFormat;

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
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;

/**
 * Modal SWT dialog showing the description, technical details and security
 * permissions of the currently opened PDF document.
 */
public final class SWTPropertiesDialog extends Dialog {
    /**
     * Read once, when the class is initialised. It is the owner of every dialog shell, the
     * rectangle the dialog is centred on, and the source of the Display whose event loop open()
     * runs.
     */
    private static final Shell PARENT = PdfViewer.SHELL;
    /**
     * Background set on the read-only Text fields so they look like value boxes. As written, a
     * read-only Text field would otherwise take its platform's usual read-only look.
     */
    private static final Color COLOR_WHITE = PdfViewer.COLOR_WHITE;
    /**
     * Millimetres per inch. It is the second factor in the points-to-millimetres conversion used
     * for the page size.
     */
    private static final double INCH_MM = 25.4;
    /**
     * Points per inch. It is passed as the divisor in pixelsToMillis, so a page width in points
     * becomes inches and then millimetres.
     */
    private static final double POINT_POSTSCRIPT = 72;

    /**
     * Source of the document, the current page index, the page count and the per-page base sizes.
     */
    private final PdfCanvas pdfCanvas;
    /**
     * Supplied by the caller and not read from the document. It decides only the "Security Method"
     * text; the permission rows come from the document itself.
     */
    private final boolean passwordSecurity;
    /**
     * Created in the constructor and disposed by open() on every path: on early exit, or when
     * either button or the window trim closes it. That disposal ends the event loop.
     */
    private final Shell shell;

    /**
     * Creating the Shell here makes it a child of PARENT at once, so an instance that is never
     * opened still holds a native shell until the parent goes away.
     */
    public SWTPropertiesDialog(final PdfCanvas pdfCanvas, final boolean passwordSecurity) {
        // The Dialog superclass is given the same parent and no style; all of the actual window
        // styling goes on the separate shell field.
        super(PARENT, SWT.NONE);

        this.pdfCanvas = pdfCanvas;
        this.passwordSecurity = passwordSecurity;
        // DIALOG_TRIM gives the title bar and close box. APPLICATION_MODAL blocks input to the
        // viewer's other shells while this one is open.
        this.shell = new Shell(PARENT, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
    }

    /**
     * Gathers all values first, then builds three tabs, centres the shell on the parent and runs a
     * nested event loop until the shell is disposed. It blocks the calling thread, which must be
     * the display thread, and always returns null. If there is no document, or any step of
     * gathering values throws, it disposes the shell unopened and returns null at once.
     */
    public Object open() {
        // Every widget variable is declared up front, but each one is assigned only while its tab
        // is built below. None of them outlives this method.
        Label fileLabel = null;
        Label fileValue = null;
        Label titleLabel = null;
        Text titleText = null;
        Label authorLabel = null;
        Text authorText = null;
        Label subjectLabel = null;
        Text subjectText = null;
        Label keywordsLabel = null;
        Text keywordsText = null;
        Label createdLabel = null;
        Label createdValue = null;
        Label modifiedLabel = null;
        Label modifiedValue = null;
        Label applicationLabel = null;
        Label applicationValue = null;
        Label producerLabel = null;
        Label producerValue = null;
        Label pdfVersionLabel = null;
        Label pdfVersionValue = null;
        Label locationLabel = null;
        Label locationValue = null;
        String location = null;
        Label fileSizeLabel = null;
        Label fileSizeValue = null;
        Label pageSizeLabel = null;
        Label pageSizeValue = null;
        Label pageCountLabel = null;
        // This is evaluated before the try block. An exception from getNumPages therefore leaves
        // open() directly, without passing through the dispose-and-return-null path below.
        String pageCount = Integer.toString(pdfCanvas.getNumPages());
        Label pageCountValue = null;
        Label methodLabel = null;
        Label methodValue = null;
        Label printingLabel = null;
        Label printingValue = null;
        Label assemblyLabel = null;
        Label assemblyValue = null;
        Label copyingLabel = null;
        Label copyingValue = null;
        Label extractionLabel = null;
        Label extractionValue = null;
        Label modifyLabel = null;
        Label modifyValue = null;
        Label commentingLabel = null;
        Label commentingValue = null;
        Label formLabel = null;
        Label formValue = null;

        // Assigned inside the try block. The compiler accepts its later use because the only way
        // out of the try without assigning it is a return.
        PDDocument doc;

        String keywords;
        String producer;
        String creator;
        String modified;
        String created;
        String title;
        String author;
        String subject;

        String fileSize;
        String pdfVersion;
        String pageSize;

        // Every document read that could fail happens in this block, before any widget is created.
        // Any exception leaves an empty, unshown shell that is disposed right away.
        try {
            int currentPage = this.pdfCanvas.getCurrentPage();

            // These two locals are assigned but not read again. The page size is computed from
            // widthInPoints and heightInPoints further down.
            int pageWidth = 0;
            int pageHeight = 0;

            doc = this.pdfCanvas.getDoc();
            // A canvas with no loaded document gives no dialog at all. The shell is disposed so it
            // does not linger under the parent.
            if (doc == null) {
                this.shell.dispose();
                return null;
            }

            COSInfoDict info = doc.getInfoDict();
            // The full name is split into the folder part for "Location". The file name itself is
            // taken later from doc.getName().
            String fullName = doc.getLocator().getFullName();

            // The search tries a backslash first and only looks for a forward slash if no
            // backslash exists. For "C:\docs\a.pdf" that gives index 7, so location is "C:\docs\".
            // For "/home/u/a.pdf" it gives index 7, so location is "/home/u/".
            int lastSlash = fullName.lastIndexOf("\\");
            if (lastSlash < 0) {
                lastSlash = fullName.lastIndexOf("/");
            }
            // The separator is kept at the end of location because substring runs to lastSlash +
            // 1. Since lastSlash is a valid index, the end bound never exceeds the string's
            // length.
            if (lastSlash >= 0) {
                try {
                    location = fullName.substring(0, lastSlash + 1);
                } catch (Exception e) {
                }
            } else {
                // A bare name with no separator leaves "Location" blank rather than null.
                location = "";
            }
            // The version string comes from the document type reached through the COS and
            // syntax-tree layers. It is fetched twice: once for the null check and once for the
            // value.
            pdfVersion = (doc.cosGetDoc().stGetDoc().getDocType().getVersion() == null) ? ""
                    : doc.cosGetDoc().stGetDoc().getDocType().getVersion();
            // The length of the document's random-access source is used as the file size shown.
            long fileLength = doc.getLocator().getRandomAccess().getLength();
            // A length of zero or less shows an empty "File Size".
            if (fileLength > 0) {
                // Integer division truncates to whole kilobytes, and the result is narrowed to
                // int. For example, 1,536,500 bytes gives 1500 KB, shown as "1,500 KB (1,536,500
                // bytes)".
                int size = (int) (fileLength / 1024);
                // The pattern groups digits in threes and allows up to two decimals. The separator
                // characters follow the default locale.
                DecimalFormat decimalFormat = new DecimalFormat("###,###.##");
                fileSize = decimalFormat.format(size) + " KB (" + decimalFormat.format(fileLength) + " bytes)";
            } else {
                fileSize = "";
            }

            // With no info dictionary, every description field becomes an empty string. Within a
            // dictionary, each missing entry becomes "" on its own, so Text.setText never gets
            // null.
            if (info != null) {
                title = info.getTitle() == null ? "" : info.getTitle();
                subject = info.getSubject() == null ? "" : info.getSubject();
                author = info.getAuthor() == null ? "" : info.getAuthor();
                keywords = info.getKeywords() == null ? "" : info.getKeywords();
                // The date strings are shown exactly as the info dictionary returns them; no
                // parsing or reformatting is done here.
                created = info.getCreationDateString() == null ? "" : info.getCreationDateString();
                modified = info.getModDateString() == null ? "" : info.getModDateString();
                creator = info.getCreator() == null ? "" : info.getCreator();
                producer = info.getProducer() == null ? "" : info.getProducer();
            } else {
                title = "";
                subject = "";
                author = "";
                keywords = "";
                created = "";
                modified = "";
                creator = "";
                producer = "";
            }

            // currentPage indexes pdfPages directly. The base width and height are truncated to
            // whole points before conversion, so an A4 width of 595.28 becomes 595.
            int widthInPoints = (int) this.pdfCanvas.getPageArray().pdfPages[currentPage].basePageWidth;
            int heightInPoints = (int) this.pdfCanvas.getPageArray().pdfPages[currentPage].basePageHeight;
            // Trace for a 595 x 842 page: 595 / 72 * 25.4 = 209.90 mm and 842 / 72 * 25.4 = 297.04
            // mm.
            double widthInMillis = pixelsToMillis(widthInPoints, POINT_POSTSCRIPT);
            double heightInMillis = pixelsToMillis(heightInPoints, POINT_POSTSCRIPT);
            // The "#.#" pattern keeps at most one decimal and drops a trailing zero. The trace
            // above therefore reads "209.9 x 297 mm", and a 612 x 792 page reads "215.9 x 279.4
            // mm".
            DecimalFormat decimalFormat = new DecimalFormat("#.#");
            pageSize = decimalFormat.format(widthInMillis) + " x " + decimalFormat.format(heightInMillis) + " mm";
        } catch (Exception e) {
            this.shell.dispose();
            return null;
        }

        this.shell.setText("Document Properties");
        // The shell holds a single column: the tab folder on top and the button panel below it, in
        // the order they are created.
        GridLayout gridLayout = new GridLayout(1, false);
        gridLayout.marginWidth = 0;
        gridLayout.marginHeight = 0;
        gridLayout.marginBottom = 0;
        gridLayout.marginTop = 7;
        gridLayout.marginLeft = 6;
        gridLayout.marginRight = 6;
        gridLayout.verticalSpacing = 0;
        gridLayout.horizontalSpacing = 0;
        this.shell.setLayout(gridLayout);

        TabFolder tabFolder = new TabFolder(this.shell, SWT.NONE);
        GridData tabFolderGridData = new GridData();
        tabFolderGridData.grabExcessHorizontalSpace = false;
        tabFolderGridData.grabExcessVerticalSpace = false;
        tabFolderGridData.horizontalAlignment = SWT.BEGINNING;
        tabFolderGridData.verticalAlignment = SWT.BEGINNING;
        // The fixed 390-pixel width fixes the width of all three tabs together. Along with the
        // 260-pixel value widths, it makes long values wrap instead of widening the dialog.
        tabFolderGridData.widthHint = 390;
        tabFolder.setLayoutData(tabFolderGridData);

        // The tabs appear in the order created: Description here, then Advanced and Security
        // further down. The button panel is created between them but belongs to the shell, not to
        // the folder.
        TabItem descriptionTabItem = new TabItem(tabFolder, SWT.NONE);
        descriptionTabItem.setText("Description");
        // A TabItem shows whatever control is set on it, and that control must be a child of the
        // same TabFolder.
        Composite descriptionContainerPanel = new Composite(tabFolder, SWT.NONE);
        descriptionTabItem.setControl(descriptionContainerPanel);
        // This layout data is set on a direct child of the TabFolder. A TabFolder has no layout of
        // its own to read it, so it has no effect on placement.
        GridData compositeGridData = new GridData();
        compositeGridData.grabExcessHorizontalSpace = false;
        compositeGridData.grabExcessVerticalSpace = false;
        compositeGridData.horizontalAlignment = SWT.BEGINNING;
        compositeGridData.verticalAlignment = SWT.BEGINNING;
        descriptionContainerPanel.setLayoutData(compositeGridData);
        gridLayout = new GridLayout(1, false);
        gridLayout.marginWidth = 0;
        gridLayout.marginHeight = 0;
        gridLayout.marginTop = 10;
        gridLayout.marginBottom = 11;
        gridLayout.marginLeft = 11;
        gridLayout.marginRight = 11;
        gridLayout.verticalSpacing = 11;
        gridLayout.horizontalSpacing = 0;
        descriptionContainerPanel.setLayout(gridLayout);

        // The group fills its container, so the two-column label/value grid below takes the full
        // width of the tab.
        Group descriptionGroup = new Group(descriptionContainerPanel, SWT.SHADOW_ETCHED_IN);
        descriptionGroup.setText("Description");
        GridData groupGridData = new GridData();
        groupGridData.grabExcessHorizontalSpace = true;
        groupGridData.grabExcessVerticalSpace = true;
        groupGridData.horizontalAlignment = SWT.FILL;
        groupGridData.verticalAlignment = SWT.FILL;
        descriptionGroup.setLayoutData(groupGridData);
        // Two columns, so widgets are placed in pairs in creation order: each label lands in
        // column one and the value created right after it lands in column two.
        gridLayout = new GridLayout(2, false);
        gridLayout.marginWidth = 0;
        gridLayout.marginHeight = 0;
        gridLayout.marginBottom = 5;
        gridLayout.marginTop = 8;
        gridLayout.marginLeft = 6;
        gridLayout.marginRight = 8;
        gridLayout.verticalSpacing = 13;
        gridLayout.horizontalSpacing = 12;
        descriptionGroup.setLayout(gridLayout);

        // Each GridData is created fresh for each widget, because a layout-data object is owned by
        // one control and must not be shared.
        fileLabel = new Label(descriptionGroup, SWT.NONE);
        fileLabel.setText("File:");
        GridData labelGridData = new GridData();
        labelGridData.grabExcessHorizontalSpace = false;
        labelGridData.grabExcessVerticalSpace = false;
        labelGridData.horizontalAlignment = SWT.BEGINNING;
        labelGridData.verticalAlignment = SWT.CENTER;
        fileLabel.setLayoutData(labelGridData);

        // WRAP together with the 260-pixel width hint lets a long file name break onto more lines
        // instead of stretching the column.
        fileValue = new Label(descriptionGroup, SWT.WRAP);
        // The shown name is the document's name with ".pdf" appended as written, whatever the
        // file's real extension is.
        fileValue.setText(doc.getName() + ".pdf");
        GridData valueGridData = new GridData();
        valueGridData.grabExcessHorizontalSpace = true;
        valueGridData.grabExcessVerticalSpace = false;
        valueGridData.horizontalAlignment = SWT.BEGINNING;
        valueGridData.verticalAlignment = SWT.CENTER;
        valueGridData.widthHint = 260;
        fileValue.setLayoutData(valueGridData);

        titleLabel = new Label(descriptionGroup, SWT.NONE);
        titleLabel.setText("Title:");
        labelGridData = new GridData();
        labelGridData.grabExcessHorizontalSpace = false;
        labelGridData.grabExcessVerticalSpace = false;
        labelGridData.horizontalAlignment = SWT.BEGINNING;
        labelGridData.verticalAlignment = SWT.CENTER;
        titleLabel.setLayoutData(labelGridData);

        // READ_ONLY lets the user select and copy the title but not edit it. SINGLE keeps it to
        // one line.
        titleText = new Text(descriptionGroup, SWT.BORDER | SWT.SINGLE | SWT.READ_ONLY | SWT.SEARCH);
        titleText.setText(title);
        titleText.setBackground(COLOR_WHITE);
        valueGridData = new GridData();
        valueGridData.grabExcessHorizontalSpace = true;
        valueGridData.grabExcessVerticalSpace = false;
        valueGridData.horizontalAlignment = SWT.BEGINNING;
        valueGridData.verticalAlignment = SWT.CENTER;
        valueGridData.widthHint = 260;
        titleText.setLayoutData(valueGridData);

        authorLabel = new Label(descriptionGroup, SWT.NONE);
        authorLabel.setText("Author:");
        labelGridData = new GridData();
        labelGridData.grabExcessHorizontalSpace = false;
        labelGridData.grabExcessVerticalSpace = false;
        labelGridData.horizontalAlignment = SWT.BEGINNING;
        labelGridData.verticalAlignment = SWT.CENTER;
        authorLabel.setLayoutData(labelGridData);

        authorText = new Text(descriptionGroup, SWT.BORDER | SWT.SINGLE | SWT.READ_ONLY | SWT.SEARCH);
        authorText.setText(author);
        authorText.setBackground(COLOR_WHITE);
        valueGridData = new GridData();
        valueGridData.grabExcessHorizontalSpace = true;
        valueGridData.grabExcessVerticalSpace = false;
        valueGridData.horizontalAlignment = SWT.BEGINNING;
        valueGridData.verticalAlignment = SWT.CENTER;
        valueGridData.widthHint = 260;
        authorText.setLayoutData(valueGridData);

        subjectLabel = new Label(descriptionGroup, SWT.NONE);
        subjectLabel.setText("Subject:");
        labelGridData = new GridData();
        labelGridData.grabExcessHorizontalSpace = false;
        labelGridData.grabExcessVerticalSpace = false;
        labelGridData.horizontalAlignment = SWT.BEGINNING;
        labelGridData.verticalAlignment = SWT.CENTER;
        subjectLabel.setLayoutData(labelGridData);

        subjectText = new Text(descriptionGroup, SWT.BORDER | SWT.SINGLE | SWT.READ_ONLY | SWT.SEARCH);
        subjectText.setText(subject);
        subjectText.setBackground(COLOR_WHITE);
        valueGridData = new GridData();
        valueGridData.grabExcessHorizontalSpace = true;
        valueGridData.grabExcessVerticalSpace = false;
        valueGridData.horizontalAlignment = SWT.BEGINNING;
        valueGridData.verticalAlignment = SWT.CENTER;
        valueGridData.widthHint = 260;
        subjectText.setLayoutData(valueGridData);

        keywordsLabel = new Label(descriptionGroup, SWT.NONE);
        keywordsLabel.setText("Keywords:");
        labelGridData = new GridData();
        labelGridData.grabExcessHorizontalSpace = false;
        labelGridData.grabExcessVerticalSpace = false;
        labelGridData.horizontalAlignment = SWT.BEGINNING;
        // The label is aligned to the top of its row because the keywords box next to it is
        // several lines tall.
        labelGridData.verticalAlignment = SWT.BEGINNING;
        keywordsLabel.setLayoutData(labelGridData);

        // MULTI together with WRAP lets long keyword lists flow within the fixed 260 x 75 box.
        keywordsText = new Text(descriptionGroup,
                SWT.BORDER | SWT.MULTI | SWT.READ_ONLY | SWT.SEARCH | SWT.WRAP);
        keywordsText.setText(keywords);
        keywordsText.setBackground(COLOR_WHITE);
        valueGridData = new GridData();
        valueGridData.grabExcessHorizontalSpace = true;
        valueGridData.grabExcessVerticalSpace = false;
        valueGridData.horizontalAlignment = SWT.BEGINNING;
        valueGridData.verticalAlignment = SWT.BEGINNING;
        valueGridData.widthHint = 260;
        // The fixed height keeps the box the same size whether the keywords are empty or long.
        valueGridData.heightHint = 75;
        keywordsText.setLayoutData(valueGridData);

        createdLabel = new Label(descriptionGroup, SWT.NONE);
        createdLabel.setText("Created:");
        labelGridData = new GridData();
        labelGridData.grabExcessHorizontalSpace = false;
        labelGridData.grabExcessVerticalSpace = false;
        labelGridData.horizontalAlignment = SWT.BEGINNING;
        labelGridData.verticalAlignment = SWT.CENTER;
        createdLabel.setLayoutData(labelGridData);

        // There is no width hint and no WRAP, so a long date string widens the value column
        // instead of breaking.
        createdValue = new Label(descriptionGroup, SWT.NONE);
        createdValue.setText(created);
        valueGridData = new GridData();
        valueGridData.grabExcessHorizontalSpace = true;
        valueGridData.grabExcessVerticalSpace = false;
        valueGridData.horizontalAlignment = SWT.BEGINNING;
        valueGridData.verticalAlignment = SWT.CENTER;
        createdValue.setLayoutData(valueGridData);

        modifiedLabel = new Label(descriptionGroup, SWT.NONE);
        modifiedLabel.setText("Modified:");
        labelGridData = new GridData();
        labelGridData.grabExcessHorizontalSpace = false;
        labelGridData.grabExcessVerticalSpace = false;
        labelGridData.horizontalAlignment = SWT.BEGINNING;
        labelGridData.verticalAlignment = SWT.CENTER;
        modifiedLabel.setLayoutData(labelGridData);

        modifiedValue = new Label(descriptionGroup, SWT.NONE);
        modifiedValue.setText(modified);
        valueGridData = new GridData();
        valueGridData.grabExcessHorizontalSpace = true;
        valueGridData.grabExcessVerticalSpace = false;
        valueGridData.horizontalAlignment = SWT.BEGINNING;
        valueGridData.verticalAlignment = SWT.CENTER;
        modifiedValue.setLayoutData(valueGridData);

        applicationLabel = new Label(descriptionGroup, SWT.NONE);
        applicationLabel.setText("Application:");
        labelGridData = new GridData();
        labelGridData.grabExcessHorizontalSpace = false;
        labelGridData.grabExcessVerticalSpace = false;
        labelGridData.horizontalAlignment = SWT.BEGINNING;
        labelGridData.verticalAlignment = SWT.CENTER;
        applicationLabel.setLayoutData(labelGridData);

        // The "Application" row shows the info dictionary's creator entry; the producer entry
        // appears on the Advanced tab.
        applicationValue = new Label(descriptionGroup, SWT.WRAP);
        applicationValue.setText(creator);
        valueGridData = new GridData();
        valueGridData.grabExcessHorizontalSpace = true;
        valueGridData.grabExcessVerticalSpace = false;
        valueGridData.horizontalAlignment = SWT.BEGINNING;
        valueGridData.verticalAlignment = SWT.CENTER;
        valueGridData.widthHint = 260;
        applicationValue.setLayoutData(valueGridData);

        // pack description group
        descriptionGroup.pack();

        // pack descriptionContainerPanel
        descriptionContainerPanel.pack();

        // buttons
        Composite buttonPanel = new Composite(this.shell, SWT.NONE);
        // SWT.END with grabbed space pushes the two buttons to the right edge of the shell.
        GridData buttonPanelGridData = new GridData();
        buttonPanelGridData.grabExcessHorizontalSpace = true;
        buttonPanelGridData.grabExcessVerticalSpace = false;
        buttonPanelGridData.horizontalAlignment = SWT.END;
        buttonPanelGridData.verticalAlignment = SWT.CENTER;
        buttonPanel.setLayoutData(buttonPanelGridData);
        // Two columns, so Ok and Cancel sit side by side in one row.
        gridLayout = new GridLayout(2, false);
        gridLayout.marginWidth = 0;
        gridLayout.marginHeight = 0;
        gridLayout.marginBottom = 7;
        gridLayout.marginTop = 6;
        gridLayout.marginLeft = 0;
        gridLayout.marginRight = 0;
        gridLayout.verticalSpacing = 6;
        gridLayout.horizontalSpacing = 6;
        buttonPanel.setLayout(gridLayout);

        Button okButton = new Button(buttonPanel, SWT.PUSH);
        okButton.setText("Ok");
        // A temporary GC measures the sample text in the button's font, giving both buttons the
        // same size whatever their labels.
        GC gc = new GC(okButton);
        Point labelSize = gc.textExtent("0123456");
        // A GC holds a native resource, so it is disposed as soon as the single measurement is
        // taken.
        gc.dispose();
        GridData buttonGridData = new GridData();
        buttonGridData.grabExcessHorizontalSpace = false;
        buttonGridData.grabExcessVerticalSpace = false;
        // The padding added to the measured sample text sets the button size. If the sample
        // measures 49 x 15, each button gets a width hint of 82 and a height hint of 23.
        buttonGridData.heightHint = labelSize.y + 8;
        buttonGridData.widthHint = labelSize.x + 33;
        buttonGridData.horizontalAlignment = SWT.END;
        buttonGridData.verticalAlignment = SWT.CENTER;
        okButton.setLayoutData(buttonGridData);
        // Nothing can be changed in this dialog, so Ok only closes the shell. Closing disposes it,
        // which ends the event loop in open().
        okButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent e) {
                shell.close();
            }
        });

        Button cancelButton = new Button(buttonPanel, SWT.PUSH);
        cancelButton.setText("Cancel");
        buttonGridData = new GridData();
        buttonGridData.grabExcessHorizontalSpace = false;
        buttonGridData.grabExcessVerticalSpace = false;
        buttonGridData.heightHint = labelSize.y + 8;
        buttonGridData.widthHint = labelSize.x + 33;
        buttonGridData.horizontalAlignment = SWT.END;
        buttonGridData.verticalAlignment = SWT.CENTER;
        cancelButton.setLayoutData(buttonGridData);
        // Cancel does the same as Ok: it closes the shell.
        cancelButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent e) {
                shell.close();
            }
        });

        // -------------------------------------------------------------
        // TAB: Advanced
        TabItem advancedTabItem = new TabItem(tabFolder, SWT.NONE);
        advancedTabItem.setText("Advanced");
        // This panel repeats the Description tab's margins and spacing so that switching tabs does
        // not shift the content.
        Composite advancedContainerPanel = new Composite(tabFolder, SWT.NONE);
        advancedTabItem.setControl(advancedContainerPanel);
        gridLayout = new GridLayout(1, false);
        gridLayout.marginWidth = 0;
        gridLayout.marginHeight = 0;
        gridLayout.marginTop = 10;
        gridLayout.marginBottom = 11;
        gridLayout.marginLeft = 11;
        gridLayout.marginRight = 11;
        gridLayout.verticalSpacing = 11;
        gridLayout.horizontalSpacing = 0;
        advancedContainerPanel.setLayout(gridLayout);

        // Same two-column label/value group layout as the Description tab.
        Group advancedGroup = new Group(advancedContainerPanel, SWT.SHADOW_ETCHED_IN);
        advancedGroup.setText("Advanced");
        groupGridData = new GridData();
        groupGridData.grabExcessHorizontalSpace = true;
        groupGridData.grabExcessVerticalSpace = true;
        groupGridData.horizontalAlignment = SWT.FILL;
        groupGridData.verticalAlignment = SWT.FILL;
        advancedGroup.setLayoutData(groupGridData);
        gridLayout = new GridLayout(2, false);
        gridLayout.marginWidth = 0;
        gridLayout.marginHeight = 0;
        gridLayout.marginBottom = 5;
        gridLayout.marginTop = 8;
        gridLayout.marginLeft = 6;
        gridLayout.marginRight = 8;
        gridLayout.verticalSpacing = 13;
        gridLayout.horizontalSpacing = 12;
        advancedGroup.setLayout(gridLayout);

        // The producer line shows the info-dictionary producer, or an empty string when there is
        // none.
        producerLabel = new Label(advancedGroup, SWT.NONE);
        producerLabel.setText("PDF Producer:");
        labelGridData = new GridData();
        labelGridData.grabExcessHorizontalSpace = false;
        labelGridData.grabExcessVerticalSpace = false;
        labelGridData.horizontalAlignment = SWT.BEGINNING;
        labelGridData.verticalAlignment = SWT.CENTER;
        producerLabel.setLayoutData(labelGridData);

        producerValue = new Label(advancedGroup, SWT.WRAP);
        producerValue.setText(producer);
        valueGridData = new GridData();
        valueGridData.grabExcessHorizontalSpace = true;
        valueGridData.grabExcessVerticalSpace = false;
        valueGridData.horizontalAlignment = SWT.BEGINNING;
        valueGridData.verticalAlignment = SWT.CENTER;
        producerValue.setLayoutData(valueGridData);

        pdfVersionLabel = new Label(advancedGroup, SWT.NONE);
        pdfVersionLabel.setText("PDF Version:");
        labelGridData = new GridData();
        labelGridData.grabExcessHorizontalSpace = false;
        labelGridData.grabExcessVerticalSpace = false;
        labelGridData.horizontalAlignment = SWT.BEGINNING;
        labelGridData.verticalAlignment = SWT.CENTER;
        pdfVersionLabel.setLayoutData(labelGridData);

        pdfVersionValue = new Label(advancedGroup, SWT.WRAP);
        pdfVersionValue.setText(pdfVersion);
        valueGridData = new GridData();
        valueGridData.grabExcessHorizontalSpace = true;
        valueGridData.grabExcessVerticalSpace = false;
        valueGridData.horizontalAlignment = SWT.BEGINNING;
        valueGridData.verticalAlignment = SWT.CENTER;
        pdfVersionValue.setLayoutData(valueGridData);

        locationLabel = new Label(advancedGroup, SWT.NONE);
        locationLabel.setText("Location:");
        labelGridData = new GridData();
        labelGridData.grabExcessHorizontalSpace = false;
        labelGridData.grabExcessVerticalSpace = false;
        labelGridData.horizontalAlignment = SWT.BEGINNING;
        labelGridData.verticalAlignment = SWT.CENTER;
        locationLabel.setLayoutData(labelGridData);

        // Location is the folder part computed above, or empty when the full name had no
        // separator.
        locationValue = new Label(advancedGroup, SWT.WRAP);
        locationValue.setText(location);
        valueGridData = new GridData();
        valueGridData.grabExcessHorizontalSpace = true;
        valueGridData.grabExcessVerticalSpace = false;
        valueGridData.horizontalAlignment = SWT.BEGINNING;
        valueGridData.verticalAlignment = SWT.CENTER;
        locationValue.setLayoutData(valueGridData);

        fileSizeLabel = new Label(advancedGroup, SWT.NONE);
        fileSizeLabel.setText("File Size:");
        labelGridData = new GridData();
        labelGridData.grabExcessHorizontalSpace = false;
        labelGridData.grabExcessVerticalSpace = false;
        labelGridData.horizontalAlignment = SWT.BEGINNING;
        labelGridData.verticalAlignment = SWT.CENTER;
        fileSizeLabel.setLayoutData(labelGridData);

        // Shows the "KB (bytes)" string built above, or an empty string for a zero-length source.
        fileSizeValue = new Label(advancedGroup, SWT.NONE);
        fileSizeValue.setText(fileSize);
        valueGridData = new GridData();
        valueGridData.grabExcessHorizontalSpace = true;
        valueGridData.grabExcessVerticalSpace = false;
        valueGridData.horizontalAlignment = SWT.BEGINNING;
        valueGridData.verticalAlignment = SWT.CENTER;
        fileSizeValue.setLayoutData(valueGridData);

        pageSizeLabel = new Label(advancedGroup, SWT.NONE);
        pageSizeLabel.setText("Page Size:");
        labelGridData = new GridData();
        labelGridData.grabExcessHorizontalSpace = false;
        labelGridData.grabExcessVerticalSpace = false;
        labelGridData.horizontalAlignment = SWT.BEGINNING;
        labelGridData.verticalAlignment = SWT.CENTER;
        pageSizeLabel.setLayoutData(labelGridData);

        // The size shown is that of the page current when the dialog opened, not of every page.
        pageSizeValue = new Label(advancedGroup, SWT.NONE);
        pageSizeValue.setText(pageSize);
        valueGridData = new GridData();
        valueGridData.grabExcessHorizontalSpace = true;
        valueGridData.grabExcessVerticalSpace = false;
        valueGridData.horizontalAlignment = SWT.BEGINNING;
        valueGridData.verticalAlignment = SWT.CENTER;
        pageSizeValue.setLayoutData(valueGridData);

        pageCountLabel = new Label(advancedGroup, SWT.NONE);
        pageCountLabel.setText("Number of Pages:");
        labelGridData = new GridData();
        labelGridData.grabExcessHorizontalSpace = false;
        labelGridData.grabExcessVerticalSpace = false;
        labelGridData.horizontalAlignment = SWT.BEGINNING;
        labelGridData.verticalAlignment = SWT.CENTER;
        pageCountLabel.setLayoutData(labelGridData);

        // pageCount was formatted before the try block, so it is the canvas's page count as a
        // plain decimal.
        pageCountValue = new Label(advancedGroup, SWT.NONE);
        pageCountValue.setText(pageCount);
        valueGridData = new GridData();
        valueGridData.grabExcessHorizontalSpace = true;
        valueGridData.grabExcessVerticalSpace = false;
        valueGridData.horizontalAlignment = SWT.BEGINNING;
        valueGridData.verticalAlignment = SWT.CENTER;
        pageCountValue.setLayoutData(valueGridData);

        // pack advanced group
        advancedGroup.pack();

        // pack advancedContainerPanel
        advancedContainerPanel.pack();

        // -------------------------------------------------------------
        // TAB: Security
        TabItem securityTabItem = new TabItem(tabFolder, SWT.NONE);
        // The Security tab has two parts: a plain label/value panel for the method, then a framed
        // group with the seven permission rows.
        securityTabItem.setText("Security");
        Composite securityContainerPanel = new Composite(tabFolder, SWT.NONE);
        securityTabItem.setControl(securityContainerPanel);
        gridLayout = new GridLayout(1, false);
        gridLayout.marginWidth = 0;
        gridLayout.marginHeight = 0;
        gridLayout.marginTop = 10;
        gridLayout.marginBottom = 11;
        gridLayout.marginLeft = 11;
        gridLayout.marginRight = 11;
        gridLayout.verticalSpacing = 8;
        gridLayout.horizontalSpacing = 0;
        securityContainerPanel.setLayout(gridLayout);

        // The method row sits outside the permissions group, so it shows above the frame rather
        // than inside it.
        Composite methodPanel = new Composite(securityContainerPanel, SWT.NONE);
        GridData methodPanelGridData = new GridData();
        methodPanelGridData.grabExcessHorizontalSpace = true;
        methodPanelGridData.grabExcessVerticalSpace = false;
        methodPanelGridData.horizontalAlignment = SWT.FILL;
        methodPanelGridData.verticalAlignment = SWT.CENTER;
        methodPanel.setLayoutData(methodPanelGridData);
        // The right margin and the spacing match the groups' layout so that this panel's columns
        // line up visually with the rows below.
        gridLayout = new GridLayout(2, false);
        gridLayout.marginWidth = 0;
        gridLayout.marginHeight = 0;
        gridLayout.marginBottom = 7;
        gridLayout.marginTop = 0;
        gridLayout.marginLeft = 0;
        gridLayout.marginRight = 8;
        gridLayout.verticalSpacing = 13;
        gridLayout.horizontalSpacing = 12;
        methodPanel.setLayout(gridLayout);

        methodLabel = new Label(methodPanel, SWT.NONE);
        methodLabel.setText("Security Method:");
        labelGridData = new GridData();
        labelGridData.grabExcessHorizontalSpace = false;
        labelGridData.grabExcessVerticalSpace = false;
        labelGridData.horizontalAlignment = SWT.BEGINNING;
        labelGridData.verticalAlignment = SWT.CENTER;
        methodLabel.setLayoutData(labelGridData);

        methodValue = new Label(methodPanel, SWT.NONE);
        // This text depends only on the constructor flag; the document's encryption state is not
        // consulted here.
        methodValue.setText(this.passwordSecurity ? "Password Security" : "No Security");
        valueGridData = new GridData();
        valueGridData.grabExcessHorizontalSpace = true;
        valueGridData.grabExcessVerticalSpace = false;
        valueGridData.horizontalAlignment = SWT.BEGINNING;
        valueGridData.verticalAlignment = SWT.CENTER;
        methodValue.setLayoutData(valueGridData);

        // pack methodPanel
        methodPanel.pack();

        // The group takes the remaining space below the method panel in the container's single
        // column.
        Group securityGroup = new Group(securityContainerPanel, SWT.SHADOW_ETCHED_IN);
        securityGroup.setText("Document Permissions");
        groupGridData = new GridData();
        groupGridData.grabExcessHorizontalSpace = true;
        groupGridData.grabExcessVerticalSpace = true;
        groupGridData.horizontalAlignment = SWT.FILL;
        groupGridData.verticalAlignment = SWT.FILL;
        securityGroup.setLayoutData(groupGridData);
        gridLayout = new GridLayout(2, false);
        gridLayout.marginWidth = 0;
        gridLayout.marginHeight = 0;
        gridLayout.marginBottom = 5;
        gridLayout.marginTop = 8;
        gridLayout.marginLeft = 6;
        gridLayout.marginRight = 8;
        gridLayout.verticalSpacing = 13;
        gridLayout.horizontalSpacing = 12;
        securityGroup.setLayout(gridLayout);

        // Read outside the try block, so an exception here is not caught by the early-exit path.
        // Each row below maps one boolean query on this object to "Allowed" or "Not Allowed".
        IAccessPermissions accessPermissions = doc.getAccessPermissions();

        printingLabel = new Label(securityGroup, SWT.NONE);
        printingLabel.setText("Printing:");
        labelGridData = new GridData();
        labelGridData.grabExcessHorizontalSpace = false;
        labelGridData.grabExcessVerticalSpace = false;
        labelGridData.horizontalAlignment = SWT.BEGINNING;
        labelGridData.verticalAlignment = SWT.CENTER;
        printingLabel.setLayoutData(labelGridData);

        printingValue = new Label(securityGroup, SWT.NONE);
        // Each permission row uses the same pattern: a left-aligned label, then a value chosen by
        // a single boolean query.
        printingValue.setText(accessPermissions.mayPrint() ? "Allowed" : "Not Allowed");
        valueGridData = new GridData();
        valueGridData.grabExcessHorizontalSpace = true;
        valueGridData.grabExcessVerticalSpace = false;
        valueGridData.horizontalAlignment = SWT.BEGINNING;
        valueGridData.verticalAlignment = SWT.CENTER;
        printingValue.setLayoutData(valueGridData);

        assemblyLabel = new Label(securityGroup, SWT.NONE);
        assemblyLabel.setText("Document Assembly:");
        labelGridData = new GridData();
        labelGridData.grabExcessHorizontalSpace = false;
        labelGridData.grabExcessVerticalSpace = false;
        labelGridData.horizontalAlignment = SWT.BEGINNING;
        labelGridData.verticalAlignment = SWT.CENTER;
        assemblyLabel.setLayoutData(labelGridData);

        assemblyValue = new Label(securityGroup, SWT.NONE);
        assemblyValue.setText(accessPermissions.mayAssemble() ? "Allowed" : "Not Allowed");
        valueGridData = new GridData();
        valueGridData.grabExcessHorizontalSpace = true;
        valueGridData.grabExcessVerticalSpace = false;
        valueGridData.horizontalAlignment = SWT.BEGINNING;
        valueGridData.verticalAlignment = SWT.CENTER;
        assemblyValue.setLayoutData(valueGridData);

        copyingLabel = new Label(securityGroup, SWT.NONE);
        copyingLabel.setText("Content Copying:");
        labelGridData = new GridData();
        labelGridData.grabExcessHorizontalSpace = false;
        labelGridData.grabExcessVerticalSpace = false;
        labelGridData.horizontalAlignment = SWT.BEGINNING;
        labelGridData.verticalAlignment = SWT.CENTER;
        copyingLabel.setLayoutData(labelGridData);

        copyingValue = new Label(securityGroup, SWT.NONE);
        copyingValue.setText(accessPermissions.mayCopy() ? "Allowed" : "Not Allowed");
        valueGridData = new GridData();
        valueGridData.grabExcessHorizontalSpace = true;
        valueGridData.grabExcessVerticalSpace = false;
        valueGridData.horizontalAlignment = SWT.BEGINNING;
        valueGridData.verticalAlignment = SWT.CENTER;
        copyingValue.setLayoutData(valueGridData);

        extractionLabel = new Label(securityGroup, SWT.NONE);
        extractionLabel.setText("Page Extraction:");
        labelGridData = new GridData();
        labelGridData.grabExcessHorizontalSpace = false;
        labelGridData.grabExcessVerticalSpace = false;
        labelGridData.horizontalAlignment = SWT.BEGINNING;
        labelGridData.verticalAlignment = SWT.CENTER;
        extractionLabel.setLayoutData(labelGridData);

        extractionValue = new Label(securityGroup, SWT.NONE);
        extractionValue.setText(accessPermissions.mayExtract() ? "Allowed" : "Not Allowed");
        valueGridData = new GridData();
        valueGridData.grabExcessHorizontalSpace = true;
        valueGridData.grabExcessVerticalSpace = false;
        valueGridData.horizontalAlignment = SWT.BEGINNING;
        valueGridData.verticalAlignment = SWT.CENTER;
        extractionValue.setLayoutData(valueGridData);

        modifyLabel = new Label(securityGroup, SWT.NONE);
        modifyLabel.setText("Modify Content:");
        labelGridData = new GridData();
        labelGridData.grabExcessHorizontalSpace = false;
        labelGridData.grabExcessVerticalSpace = false;
        labelGridData.horizontalAlignment = SWT.BEGINNING;
        labelGridData.verticalAlignment = SWT.CENTER;
        modifyLabel.setLayoutData(labelGridData);

        modifyValue = new Label(securityGroup, SWT.NONE);
        modifyValue.setText(accessPermissions.mayModify() ? "Allowed" : "Not Allowed");
        valueGridData = new GridData();
        valueGridData.grabExcessHorizontalSpace = true;
        valueGridData.grabExcessVerticalSpace = false;
        valueGridData.horizontalAlignment = SWT.BEGINNING;
        valueGridData.verticalAlignment = SWT.CENTER;
        modifyValue.setLayoutData(valueGridData);

        commentingLabel = new Label(securityGroup, SWT.NONE);
        commentingLabel.setText("Commenting:");
        labelGridData = new GridData();
        labelGridData.grabExcessHorizontalSpace = false;
        labelGridData.grabExcessVerticalSpace = false;
        labelGridData.horizontalAlignment = SWT.BEGINNING;
        labelGridData.verticalAlignment = SWT.CENTER;
        commentingLabel.setLayoutData(labelGridData);

        commentingValue = new Label(securityGroup, SWT.NONE);
        // The "Commenting" row is driven by the annotation-modification permission.
        commentingValue.setText(accessPermissions.mayModifyAnnotation() ? "Allowed" : "Not Allowed");
        valueGridData = new GridData();
        valueGridData.grabExcessHorizontalSpace = true;
        valueGridData.grabExcessVerticalSpace = false;
        valueGridData.horizontalAlignment = SWT.BEGINNING;
        valueGridData.verticalAlignment = SWT.CENTER;
        commentingValue.setLayoutData(valueGridData);

        formLabel = new Label(securityGroup, SWT.NONE);
        formLabel.setText("Filling of form fields:");
        labelGridData = new GridData();
        labelGridData.grabExcessHorizontalSpace = false;
        labelGridData.grabExcessVerticalSpace = false;
        labelGridData.horizontalAlignment = SWT.BEGINNING;
        labelGridData.verticalAlignment = SWT.CENTER;
        formLabel.setLayoutData(labelGridData);

        formValue = new Label(securityGroup, SWT.NONE);
        // The "Filling of form fields" row is driven by the form-fill permission. It is the
        // seventh and last permission row.
        formValue.setText(accessPermissions.mayFillForm() ? "Allowed" : "Not Allowed");
        valueGridData = new GridData();
        valueGridData.grabExcessHorizontalSpace = true;
        valueGridData.grabExcessVerticalSpace = false;
        valueGridData.horizontalAlignment = SWT.BEGINNING;
        valueGridData.verticalAlignment = SWT.CENTER;
        formValue.setLayoutData(valueGridData);

        // pack Security group
        securityGroup.pack();

        // pack securityContainerPanel
        securityContainerPanel.pack();

        // Packing the shell sizes it to the tab folder and the button row after the inner
        // containers have been packed. The size read just below depends on this running first.
        this.shell.pack();

        // put the dialog at the center of the parent BEFORE it is opened
        Rectangle parentBounds = PARENT.getBounds();
        // Trace: with parent bounds (100, 50, 800, 600) and a 420 x 500 dialog, the location is
        // (100 + 190, 50 + 50) = (290, 100). A dialog larger than the parent gets a negative
        // offset and overhangs it.
        Point dialogSize = this.shell.getSize();
        this.shell.setLocation(parentBounds.x + (parentBounds.width - dialogSize.x) / 2,
                parentBounds.y + (parentBounds.height - dialogSize.y) / 2);

        // open() makes the shell visible and active. Because the shell is APPLICATION_MODAL, the
        // viewer stops taking input from here on.
        this.shell.open();

        // The loop runs on the parent's Display, so this method must be called on that display's
        // thread and does not return while the dialog is open.
        Display display = PARENT.getDisplay();
        while (!this.shell.isDisposed()) {
            // readAndDispatch returns false when no event is pending. The thread then sleeps until
            // the next event wakes it, instead of spinning.
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
        // The dialog collects no input, so there is no result to hand back.
        return null;
    }

    /**
     * Divides a length by a per-inch density to get inches. With the points density of 72, 612
     * gives 8.5.
     */
    private double pixelsToInch(final int pixels, final double dpi) {
        return pixels / dpi;
    }

    /**
     * Inches times 25.4 gives millimetres. For example, 842 at 72 per inch gives 11.694 inches,
     * which is 297.04 mm.
     */
    private double pixelsToMillis(final int pixels, final double dpi) {
        return pixelsToInch(pixels, dpi) * INCH_MM;
    }
}
