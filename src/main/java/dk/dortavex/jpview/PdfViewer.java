/*
 * Runs a single-window SWT PDF viewer whose constructor builds the UI, opens an optional single
 * command-line file, and then stays in the event loop until the shell is disposed and the JVM
 * exits. Every way of opening a document (command line, drag and drop, file dialog, recent-files
 * menu) goes through open(), which picks openHttp or openFile by prefix or extension. Those
 * methods build a PDDocument, asking for a password in a loop when the library reports a
 * COSSecurityException, and hand it to the canvas. A load-monitor thread then waits for the canvas
 * and, back on the UI thread, restores the cursor and menus, starts the text worker and moves the
 * file to the front of the persisted recent-files list, which rebuilds the "More..." submenu. Full
 * screen reparents the canvas into a borderless shell with its own nested event loop, and every
 * dialog action leaves full screen first.
 */
package dk.dortavex.jpview;

import de.obvara.pdf.crypt.COSSecurityException;
import de.obvara.pdf.crypt.PasswordProvider;
import de.obvara.pdf.pd.PDDocument;
import de.obvara.tools.authenticate.IPasswordProvider;
import de.obvara.tools.locator.FileLocator;
import de.obvara.tools.locator.URLLocator;

import dk.dortavex.jpview.gui.SWTAboutDialog;
import dk.dortavex.jpview.gui.SWTFindDialog;
import dk.dortavex.jpview.gui.SWTGoToDialog;
import dk.dortavex.jpview.gui.SWTPageSetupDialog;
import dk.dortavex.jpview.gui.SWTPasswdDialog;
import dk.dortavex.jpview.gui.SWTPrintProgressBar;
import dk.dortavex.jpview.gui.SWTPropertiesDialog;
import dk.dortavex.jpview.print.PdfPrintWorker;

import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.printing.PrintDialog;
import org.eclipse.swt.printing.PrinterData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

/**
 * All static fields are created when the class loads, so the display, main shell, colors, cursors
 * and centre composite exist before the constructor body runs. The constructor never returns
 * normally, because it ends with System.exit.
 */
public final class PdfViewer {

    static {
        // This static block comes before the DISPLAY field, so the application name and version
        // are set before Display.getDefault() creates the display, which SWT requires for them to
        // take effect.
        Display.setAppName("JPview");
        Display.setAppVersion("1.2");
    }

    /**
     * OS dependent
     */
    public static final Display DISPLAY = Display.getDefault();

    /**
     * OS dependent
     */
    static final int SCREEN_WIDTH = DISPLAY.getBounds().width;

    /**
     * OS dependent
     */
    private static final int SCREEN_HEIGHT = DISPLAY.getBounds().height;

    /**
     * The one main window; message boxes, file dialogs and the print dialog here all use it as
     * their parent, and its dispose listener releases the shared resources.
     */
    public static final Shell SHELL = new Shell(DISPLAY);

    /**
     * Persisted settings read and written by this class: window size and location, Find dialog
     * location, print orientation and page sizing, last directory and the recent-files list. They
     * are written out by saveParams in the shell's dispose listener.
     */
    public static final PdfViewerProperties PROPERTIES = new PdfViewerProperties();

    /**
     * Public and static, so it is shared; it is disposed with the other static colors when the
     * main shell is disposed.
     */
    public static final Color COLOR_WHITE = new Color(DISPLAY, 255, 255, 255);

    static final Cursor CURSOR_DEFAULT = new Cursor(DISPLAY, SWT.CURSOR_ARROW);

    static final Cursor CURSOR_WAIT = new Cursor(DISPLAY, SWT.CURSOR_WAIT);

    /**
     * Only the ImageData is loaded, no image; the cursor hotspot is pixel (8, 8).
     */
    static final Cursor CURSOR_HAND = new Cursor(DISPLAY,
            new ImageData(PdfViewer.class.getResourceAsStream("/img/hand_cursor.png")),
            8, 8);

    /**
     * Built from a PNG resource with the same (8, 8) hotspot as the other hand cursors.
     */
    static final Cursor CURSOR_HAND_CLOSED = new Cursor(DISPLAY,
            new ImageData(PdfViewer.class.getResourceAsStream("/img/closedhand_cursor.png")),
            8, 8);

    static final Cursor CURSOR_HAND_POINTER = new Cursor(DISPLAY,
            new ImageData(PdfViewer.class.getResourceAsStream("/img/hand_pointer.png")),
            8, 8);

    /**
     * The window icon, set on the main shell in the constructor.
     */
    public static final Image IMG_LOGO = new Image(DISPLAY, PdfViewer.class.getResourceAsStream("/img/logo_32.png"));

    /**
     * Canvas background while in full screen; exitFullScreen puts COLOR_CANVAS_BACKGROUND back.
     */
    private static final Color COLOR_BLACK = new Color(DISPLAY, 0, 0, 0);

    private static final Color COLOR_CANVAS_BACKGROUND = new Color(DISPLAY, 128, 128, 128);

    /**
     * North composite background. With marginBottom 1 on its layout, a one-pixel strip of this
     * grey shows below the toolbar area.
     */
    private static final Color COLOR_TOOLBAR_BOTTOM_LINE0 = new Color(DISPLAY, 160, 160, 160);

    /**
     * Centre composite background. With marginTop 1 and marginLeft 1 on its layout, it shows as
     * one-pixel lines above and left of the canvas.
     */
    private static final Color COLOR_TOOLBAR_BOTTOM_LINE = new Color(DISPLAY, 105, 105, 105);

    private static final Color COLOR_STATUSBAR_LINE = new Color(DISPLAY, 215, 215, 215);

    /**
     * Static so it exists before the instance field pdfCanvas is initialised inside it; it is also
     * the parent the canvas returns to in exitFullScreen.
     */
    private final static Composite centerComposite = new Composite(SHELL, SWT.NONE);

    /**
     * The canvas receives this viewer as a back-reference; it is moved between centerComposite and
     * the full-screen shell with setParent.
     */
    private final PdfCanvas pdfCanvas = new PdfCanvas(centerComposite, this);
    /**
     * Taken from the canvas once; its setWaiting flag is switched together with the wait cursor in
     * startWaitCursor, stopWaitCursor and openFileFirst.
     */
    private final SWTInputListener inputListener = pdfCanvas.getInputListener();

    /**
     * Timer
     */
    private static final int WAIT_TIME = 256;

    /**
     * Number of tries
     */
    private static final int MAX_COUNT = 234;

    /**
     * Assigned near the end of the constructor, after the dispose listener that disposes it is
     * registered; the listener only runs once the event loop is going, so the field is set by
     * then.
     */
    private final Image imgSearchMark;

    /*
     * Menu items for the mouse's right-click context-menu.
     */
    private final Menu popupMenu;
    /**
     * Replaced on every buildSubMenu call, so it always refers to the submenu currently attached
     * to mntmMore.
     */
    private Menu subMenu;
    /**
     * Cascade item whose drop-down is subMenu; buildSubMenu detaches and reattaches it.
     */
    private MenuItem mntmMore;
    /**
     * These item fields are assigned in createPopupMenu or buildSubMenu and are switched together
     * by enableGUI and disableGUI, so neither may run before the menu exists.
     */
    private MenuItem mntmRotateClockwise;
    private MenuItem mntmRotateCounterclockwise;
    private MenuItem mntmFirstPage;
    private MenuItem mntmPreviousPage;
    private MenuItem mntmNextPage;
    private MenuItem mntmLastPage;
    private MenuItem mntmGotoPage;
    private MenuItem mntmZoomIn;
    private MenuItem mntmZoomOut;
    private MenuItem mntmFullScreen;
    private MenuItem mntmFind;
    private MenuItem mntmReload;
    private MenuItem mntmPrint;
    private MenuItem mntmProperties;


    /**
     * True between enterFullScreen and exitFullScreen; each action that opens a dialog or loads a
     * file checks it and leaves full screen first.
     */
    private boolean isFullScreenMode;
    /**
     * The canvas's scroll-page mode saved on entering full screen, which switches to single-page
     * mode, and restored in exitFullScreen.
     */
    private boolean isScrollPageMode;
    /**
     * Reset to false at the start of each open or reload and set to true only when a
     * password-protected open succeeds; passed to the properties dialog.
     */
    private boolean isPasswordSecurity;

    /**
     * Canvas scale saved on entering full screen and restored with scaleTo on exit.
     */
    private double tmpScale;
    /**
     * Base name of openFilePath, the text after the last backslash or else the last slash; used in
     * the window title and as the print job's file name.
     */
    private String fileName;
    /**
     * Path or URL of the loaded document, or null when none is loaded. It is set only after the
     * canvas accepts a document, is compared to skip reopening the same path, and is read by the
     * load monitors to update the recent-files list.
     */
    private String openFilePath;
    /**
     * Last size seen by the Resize listener; null if the shell was never resized, in which case
     * the stored size is left unchanged on exit.
     */
    private Point shellSize;
    private Point shellLocation;
    /**
     * Where the Find dialog is placed when opened; loaded from properties, updated by
     * setFindLocation, saved on exit.
     */
    private Point findLocation;

    /**
     * Set by enterFullScreen and closed by exitFullScreen, which ends the nested event loop.
     */
    private Shell fullScreenShell;

    /**
     * Kept so openFind can refocus an open dialog and openGoToPage avoids a second one.
     */
    private SWTFindDialog findDlg;
    private SWTGoToDialog gotoDlg;


    /**
     * Builds the whole UI and runs the application: layout, restored geometry, popup menu,
     * optional document, drop target, listeners, then the main event loop, followed by
     * System.exit.
     */
    private PdfViewer(final String[] files) {
        // Default window size is six sevenths of the screen height and half its width, but at
        // least 800 wide. A 1920x1080 screen gives 960x925; a 1280-wide screen gives 640, raised
        // to 800.
        final int height = 6 * SCREEN_HEIGHT / 7;
        int width = 2 * SCREEN_WIDTH / 4;
        if (width < 800) {
            width = 800;
        }

        boolean isDocumentLoaded = false;
        // Only exactly one argument opens a document; with none or several the viewer starts
        // empty.
        if (files.length == 1) {
            // Tried before the shell is built or shown; openFirst shows no messages and does not
            // prompt for passwords, so anything it cannot handle is retried further down.
            isDocumentLoaded = openFirst(files[0]);
        }

        /**
         * SHELL
         */
        if (!isDocumentLoaded) {
            // When a document did load, openFileFirst has already set the title to "<name> -
            // JPview".
            SHELL.setText("JPview");
        }

        SHELL.setSize(width, height);
        // BorderLayout takes the strings "North" and "Center" as layout data on the child
        // composites below.
        SHELL.setLayout(new BorderLayout(0, 0));

        SHELL.setImage(IMG_LOGO);

        /**
         * NORTH
         */
        final Composite northComposite = new Composite(SHELL, SWT.NONE);

        final GridLayout gl_northComposite = new GridLayout(1, false);
        gl_northComposite.marginWidth = 0;
        gl_northComposite.marginHeight = 0;
        gl_northComposite.marginBottom = 1;
        gl_northComposite.marginTop = 0;
        gl_northComposite.marginLeft = 0;
        gl_northComposite.marginRight = 0;
        gl_northComposite.verticalSpacing = 0;
        gl_northComposite.horizontalSpacing = 0;
        northComposite.setLayoutData("North");
        northComposite.setLayout(gl_northComposite);
        northComposite.setBackground(COLOR_TOOLBAR_BOTTOM_LINE0);

        /**
         * CENTER
         */
        centerComposite.setLayoutData("Center");
        final GridLayout gl_centerComposite = new GridLayout(1, false);
        gl_centerComposite.marginWidth = 0;
        gl_centerComposite.marginHeight = 0;
        gl_centerComposite.marginBottom = 0;
        // The one-pixel top and left margins let the darker centre background show as a border
        // around the canvas.
        gl_centerComposite.marginTop = 1;
        gl_centerComposite.marginLeft = 1;
        gl_centerComposite.marginRight = 0;
        gl_centerComposite.verticalSpacing = 0;
        gl_centerComposite.horizontalSpacing = 0;
        centerComposite.setLayout(gl_centerComposite);
        centerComposite.setBackground(COLOR_TOOLBAR_BOTTOM_LINE);

        /**
         * CANVAS
         */
        final GridData gd_pdfCanvas = new GridData();
        gd_pdfCanvas.grabExcessHorizontalSpace = true;
        gd_pdfCanvas.grabExcessVerticalSpace = true;
        gd_pdfCanvas.horizontalAlignment = SWT.FILL;
        gd_pdfCanvas.verticalAlignment = SWT.FILL;
        pdfCanvas.setLayoutData(gd_pdfCanvas);
        pdfCanvas.setBackground(COLOR_CANVAS_BACKGROUND);

        /*
         * Default mode
         */
        pdfCanvas.selectScrollingMode();

        /**
         * Parameters
         */
        String arg = PROPERTIES.getShellLocation();
        // The stored location has the form "x,y", for example "120,80", which places the shell at
        // (120, 80). A string without a comma, or with a negative coordinate, is ignored.
        if (arg != null) {
            final int i = arg.indexOf(',');
            if (i > -1) {
                final int x = Integer.parseInt(arg.substring(0, i));
                final int y = Integer.parseInt(arg.substring(i + 1));
                if (x >= 0 && y >= 0) {
                    SHELL.setLocation(new Point(x, y));
                }
            }
        }

        arg = PROPERTIES.getShellSize();
        if (arg != null) {
            // The stored size has the form "WxH", for example "1024x768". A width at or beyond the
            // screen width maximises the shell at (0, 0) instead of applying the size.
            final int i = arg.indexOf('x');
            if (i > -1) {
                final int x = Integer.parseInt(arg.substring(0, i));
                final int y = Integer.parseInt(arg.substring(i + 1));
                if (x >= 0 && y >= 0) {
                    if (x < SCREEN_WIDTH) {
                        SHELL.setSize(new Point(x, y));
                    } else {
                        SHELL.setLocation(new Point(0, 0));
                        SHELL.setMaximized(true);
                    }
                }
            }
        }

        // Opened only after its size and location are settled, so it first appears with the final
        // geometry.
        SHELL.open();

        // Read after the shell opens and only kept in the field; openFind applies it when the
        // dialog is created.
        arg = PROPERTIES.getFindLocation();
        if (arg != null) {
            final int i = arg.indexOf(',');
            if (i > -1) {
                final int x = Integer.parseInt(arg.substring(0, i));
                final int y = Integer.parseInt(arg.substring(i + 1));
                if (x >= 0 && y >= 0) {
                    findLocation = new Point(x, y);
                }
            }
        }

        /*
         * Default settings for PDF document printing.
         */
        if (PROPERTIES.getOrientation() == null) {
            PROPERTIES.setOrientation(0);
        }
        if (PROPERTIES.getPageSizing() == null) {
            PROPERTIES.setPageSizing(2);
        }

        /**
         * Right-click popup menu
         */
        popupMenu = createPopupMenu(pdfCanvas, PROPERTIES.getMRUFiles());
        pdfCanvas.setMenu(popupMenu);

        // Second attempt through open(), which also handles URLs and .url files, asks for
        // passwords and shows error messages now that the shell is visible.
        if (!isDocumentLoaded && files.length == 1) {
            isDocumentLoaded = open(files[0]);
        }

        // With nothing loaded, the document actions are disabled; Open, Page Setup, Help and the
        // recent files stay available.
        if (!isDocumentLoaded) {
            disableGUI();
        }

        // Accepts file drops on the canvas only; FileTransfer delivers the dropped paths as a
        // String array.
        final DropTarget dropTarget = new DropTarget(pdfCanvas, DND.DROP_MOVE | DND.DROP_DEFAULT);
        dropTarget.setTransfer(new Transfer[] { FileTransfer.getInstance() });

        dropTarget.addDropListener(new DropTargetAdapter() {
            @Override
            public void dragEnter(final DropTargetEvent e) {
                // Activates the main shell as soon as a drag enters, so the window comes to the
                // front before the drop.
                SHELL.setActive();
            }

            @Override
            public void drop(final DropTargetEvent event) {
                if (FileTransfer.getInstance().isSupportedType(event.currentDataType)) {
                    final String[] paths = (String[]) event.data;
                    if (paths != null) {
                        // Only the first dropped path is opened; any others are ignored.
                        final String path = paths[0];
                        open(path);
                    }
                }
            }
        });

        SHELL.addListener(SWT.Resize, new Listener() {
            @Override
            public void handleEvent(final Event event) {
                // Resize and Move only record the latest values; they are written to the
                // properties once, in the dispose listener.
                shellSize = SHELL.getSize();
            }
        });

        SHELL.addListener(SWT.Move, new Listener() {
            @Override
            public void handleEvent(final Event event) {
                shellLocation = SHELL.getLocation();
            }
        });

        // Runs once when the main shell is disposed: it saves the window state first, then
        // disposes dialogs, widgets, menu items and the static graphics resources.
        SHELL.addListener(SWT.Dispose, new Listener() {
            @Override
            public void handleEvent(final Event event) {
                if (shellSize != null) {
                    PROPERTIES.setShellSize(shellSize);
                }
                if (shellLocation != null) {
                    PROPERTIES.setShellLocation(shellLocation);
                }
                if (findLocation != null) {
                    PROPERTIES.setFindLocation(findLocation);
                }

                // Called after the three setters so the values just set are written out.
                PROPERTIES.saveParams();

                if (findDlg != null) {
                    findDlg.dispose();
                }

                if (gotoDlg != null) {
                    gotoDlg.dispose();
                }

                pdfCanvas.dispose();
                centerComposite.dispose();

                if (fullScreenShell != null) {
                    fullScreenShell.dispose();
                }

                popupMenu.dispose();

                subMenu.dispose();
                mntmMore.dispose();

                mntmReload.dispose();
                mntmProperties.dispose();

                mntmRotateClockwise.dispose();
                mntmRotateCounterclockwise.dispose();

                mntmFirstPage.dispose();
                mntmPreviousPage.dispose();
                mntmNextPage.dispose();
                mntmLastPage.dispose();
                mntmGotoPage.dispose();
                mntmZoomIn.dispose();
                mntmZoomOut.dispose();
                mntmFullScreen.dispose();
                mntmFind.dispose();
                mntmPrint.dispose();

                centerComposite.dispose();

                // Colors, images and cursors are operating-system resources that are not owned by
                // a widget, so they are released here explicitly.
                COLOR_BLACK.dispose();
                COLOR_WHITE.dispose();
                COLOR_CANVAS_BACKGROUND.dispose();
                COLOR_TOOLBAR_BOTTOM_LINE0.dispose();
                COLOR_TOOLBAR_BOTTOM_LINE.dispose();
                COLOR_STATUSBAR_LINE.dispose();
                IMG_LOGO.dispose();

                imgSearchMark.dispose();

                CURSOR_DEFAULT.dispose();
                CURSOR_HAND.dispose();
                CURSOR_HAND_CLOSED.dispose();
                CURSOR_HAND_POINTER.dispose();
                CURSOR_WAIT.dispose();
            }
        });

        // The search mark is a 1x1 image with 1-bit depth and a one-entry palette, so its only
        // pixel has the color (0, 99, 135). An alpha of 75 out of 255 makes it about 29% opaque.
        final Color fgColor = new Color(DISPLAY, 0, 99, 135);
        final PaletteData palette = new PaletteData(new RGB[] { fgColor.getRGB() });

        final ImageData id = new ImageData(1, 1, 1, palette);
        id.alpha = 75;

        imgSearchMark = new Image(DISPLAY, id);
        // The palette holds only the RGB value, so the Color can be disposed once the image
        // exists.
        fgColor.dispose();
        // Given to the canvas here only, after the canvas and any command-line document already
        // exist.
        pdfCanvas.setImgSearchMark(imgSearchMark);

        /*
         * Main event loop
         */
        while (!SHELL.isDisposed()) {
            if (!DISPLAY.readAndDispatch()) {
                DISPLAY.sleep();
            }
        }

        // Reached only after the dispose listener has run; System.exit then also ends any
        // load-monitor thread that is still sleeping.
        DISPLAY.dispose();

        System.exit(0);
    }

    /**
     * Builds the context menu and assigns the item fields. buildSubMenu is called last because it
     * attaches its menu to mntmMore, which is created just before it.
     */
    private Menu createPopupMenu(final Composite parent, final String[] mruFiles) {

        final Menu popupMenu = new Menu(parent);

        final MenuItem mntmRotateView = new MenuItem(popupMenu, SWT.CASCADE);
        mntmRotateView.setText("&Rotate View");

        // Each submenu is a DROP_DOWN menu parented to SHELL and attached to its cascade item with
        // setMenu.
        final Menu mnRotateView = new Menu(SHELL, SWT.DROP_DOWN);
        mntmRotateView.setMenu(mnRotateView);

        mntmRotateClockwise = new MenuItem(mnRotateView, SWT.NONE);
        // Text after the tab is only a label; unlike Open and Reload in the submenu, no
        // accelerator is set for this item here.
        mntmRotateClockwise.setText("&Rotate Clockwise \tCtrl+Shift++");
        mntmRotateClockwise.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent e) {
                pdfCanvas.rotateClockwise();
            }
        });

        mntmRotateCounterclockwise = new MenuItem(mnRotateView, SWT.NONE);
        mntmRotateCounterclockwise.setText("&Rotate Counterclockwise\tCtrl+Shift+-");
        mntmRotateCounterclockwise.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent e) {
                pdfCanvas.rotateCounterclockwise();
            }
        });

        final MenuItem mntmPageNavigation = new MenuItem(popupMenu, SWT.CASCADE);
        mntmPageNavigation.setText("&Page Navigation");

        final Menu mnPageNavigation = new Menu(SHELL, SWT.DROP_DOWN);
        mntmPageNavigation.setMenu(mnPageNavigation);

        mntmFirstPage = new MenuItem(mnPageNavigation, SWT.NONE);
        mntmFirstPage.setText("&First Page\tHome");
        mntmFirstPage.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent e) {
                pdfCanvas.keyHome();
            }
        });

        mntmPreviousPage = new MenuItem(mnPageNavigation, SWT.NONE);
        mntmPreviousPage.setText("&Previous Page\tBackspace");
        mntmPreviousPage.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent e) {
                pdfCanvas.selectPreviousPage();
            }
        });

        mntmNextPage = new MenuItem(mnPageNavigation, SWT.NONE);
        mntmNextPage.setText("&Next Page\tEnter");
        mntmNextPage.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent e) {
                pdfCanvas.selectNextPage();
            }
        });

        mntmLastPage = new MenuItem(mnPageNavigation, SWT.NONE);
        mntmLastPage.setText("&Last Page\tEnd");
        mntmLastPage.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent e) {
                pdfCanvas.keyEnd();
            }
        });

        mntmGotoPage = new MenuItem(mnPageNavigation, SWT.NONE);
        mntmGotoPage.setText("&Go To...\tCtrl+G");
        mntmGotoPage.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent e) {
                openGoToPage();
            }
        });

        new MenuItem(popupMenu, SWT.SEPARATOR);

        mntmZoomIn = new MenuItem(popupMenu, SWT.NONE);
        mntmZoomIn.setText("&Zoom In\tCtrl++");
        mntmZoomIn.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent e) {
                pdfCanvas.zoomIn();
            }
        });

        mntmZoomOut = new MenuItem(popupMenu, SWT.NONE);
        mntmZoomOut.setText("&Zoom Out\tCtrl+-");
        mntmZoomOut.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent e) {
                pdfCanvas.zoomOut();
            }
        });

        mntmFullScreen = new MenuItem(popupMenu, SWT.NONE);
        mntmFullScreen.setText("&Full Screen\tCtrl+L");
        mntmFullScreen.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent e) {
                enterFullScreen();
            }
        });

        new MenuItem(popupMenu, SWT.SEPARATOR);

        // If the menu is built again, the earlier Properties item is disposed before the field is
        // replaced.
        if (mntmProperties != null) {
            mntmProperties.dispose();
        }

        mntmProperties = new MenuItem(popupMenu, SWT.NONE);
        mntmProperties.setText("Document Properties");
        mntmProperties.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent e) {
                showProperties();
            }
        });

        new MenuItem(popupMenu, SWT.SEPARATOR);

        mntmMore = new MenuItem(popupMenu, SWT.CASCADE);
        mntmMore.setText("&More...");

        final MenuItem mntmHelp = new MenuItem(popupMenu, SWT.CASCADE);
        mntmHelp.setText("&Help");

        final Menu mnHelp = new Menu(SHELL, SWT.DROP_DOWN);
        mntmHelp.setMenu(mnHelp);

        final MenuItem mntmHelpContents = new MenuItem(mnHelp, SWT.NONE);
        mntmHelpContents.setText("Contents\tF1");
        mntmHelpContents.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent e) {
                showHelp();
            }
        });

        final MenuItem mntmKeys = new MenuItem(mnHelp, SWT.NONE);
        mntmKeys.setText("&Keys Help\tCtrl+Shift+K");
        mntmKeys.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent e) {
                showKeysHelp();
            }
        });

        new MenuItem(mnHelp, SWT.SEPARATOR);

        final MenuItem mntmHelpAbout = new MenuItem(mnHelp, SWT.NONE);
        mntmHelpAbout.setText("About JPview");
        mntmHelpAbout.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent e) {
                // Like the other dialog actions, the About item leaves full screen first;
                // exitFullScreen closes the full-screen shell, which ends the nested loop in
                // enterFullScreen.
                if (isFullScreenMode) {
                    exitFullScreen();
                }
                new SWTAboutDialog().open();
            }
        });

        // Builds the "More..." submenu from the recent files passed in, which may be an empty
        // array.
        buildSubMenu(mruFiles);

        return popupMenu;
    }

    /**
     * Rebuilds the "More..." submenu from scratch: Open, Reload, Page Setup, Print and Find, then
     * one numbered item per recent file. It is called at startup, after each successful load
     * (putFile), and after a failed recent-file open.
     */
    private void buildSubMenu(final String[] mruFiles) {
        /*
         * Dispose of the former menu and create a new one
         */
        if (subMenu != null) {
            // Detaching the old menu before disposing it keeps mntmMore from holding a disposed
            // menu.
            mntmMore.setMenu(null);
            subMenu.dispose();
        }

        subMenu = new Menu(SHELL, SWT.DROP_DOWN);
        mntmMore.setMenu(subMenu);

        final MenuItem mntmOpen = new MenuItem(subMenu, SWT.NONE);
        mntmOpen.setText("&Open\tCtrl+O");
        // Ctrl+O as a real accelerator; the tab text on the label is only for display.
        mntmOpen.setAccelerator('o' | SWT.CTRL);
        mntmOpen.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent e) {
                openFileDialog();
            }
        });

        if (mntmReload != null) {
            mntmReload.dispose();
        }

        mntmReload = new MenuItem(subMenu, SWT.NONE);
        mntmReload.setText("&Reload\tF5");
        mntmReload.setAccelerator(SWT.F5);
        mntmReload.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent e) {
                reload();
            }
        });

        new MenuItem(subMenu, SWT.SEPARATOR);

        final MenuItem mntmPageSetup = new MenuItem(subMenu, SWT.NONE);
        mntmPageSetup.setText("Page Setup...");
        mntmPageSetup.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent e) {
                if (isFullScreenMode) {
                    exitFullScreen();
                }
                new SWTPageSetupDialog().open();
            }
        });

        if (mntmPrint != null) {
            mntmPrint.dispose();
        }

        mntmPrint = new MenuItem(subMenu, SWT.NONE);
        mntmPrint.setText("&Print...\tCtrl+P");
        mntmPrint.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent e) {
                openPrint();
            }
        });

        if (mntmFind != null) {
            mntmFind.dispose();
        }

        mntmFind = new MenuItem(subMenu, SWT.NONE);
        mntmFind.setText("&Find...\tCtrl+F");
        mntmFind.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent e) {
                openFind();
            }
        });

        // Recent files are listed only when there are any, after a separator.
        if (mruFiles.length > 0) {
            new MenuItem(subMenu, SWT.SEPARATOR);

            int n = 1;
            for (int i = 0; i < mruFiles.length; i++) {
                final String s = mruFiles[i];
                // Shows only the base name: "C:\docs\a.pdf" gives "a.pdf" and "/tmp/b.pdf" gives
                // "b.pdf". Without a separator, lastIndexOf returns -1 and the whole string is
                // used.
                int lastDblSlash = s.lastIndexOf("\\");
                if (lastDblSlash == -1) {
                    lastDblSlash = s.lastIndexOf('/');
                }
                final String baseName = s.substring(lastDblSlash + 1);

                final MenuItem mntmFile = new MenuItem(subMenu, SWT.NONE);
                // Labels start at 1 in list order, for example "1 a.pdf", "2 b.pdf".
                mntmFile.setText(n + " " + baseName);
                n++;

                mntmFile.addSelectionListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(final SelectionEvent e) {
                        if (isFullScreenMode) {
                            exitFullScreen();
                        }

                        // s is the full path captured for this item; open() returns true without
                        // reloading when it is already the loaded path.
                        final boolean isOpenSuccessful = open(s);
                        if (!isOpenSuccessful) {
                            /*
                             * Remove the invalid selection
                             */
                            PROPERTIES.updateMRUfiles(s);
                            final String[] files = PROPERTIES.getMRUFiles();
                            if (files != null && files.length > 0) {
                                buildSubMenu(files);
                                // If no document is loaded, the rebuild is followed by disabling
                                // the document actions again.
                                if (openFilePath == null) {
                                    disableGUI();
                                }
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Allows only one Go To dialog; if one is already open the call simply returns.
     */
    void openGoToPage() {
        if (isFullScreenMode) {
            exitFullScreen();
        }

        if (gotoDlg != null && gotoDlg.isOpen()) {
            return;
        }

        gotoDlg = new SWTGoToDialog(this, pdfCanvas);
        gotoDlg.open();
    }

    /**
     * If a Find dialog is already open it gets the focus; otherwise a new one is created at the
     * saved location, if there is one.
     */
    void openFind() {
        if (isFullScreenMode) {
            exitFullScreen();
        }

        if (findDlg != null && findDlg.isOpen()) {
            findDlg.setFocus();
            return;
        }

        findDlg = new SWTFindDialog(this, pdfCanvas);
        if (findLocation != null) {
            findDlg.setLocation(findLocation);
        }
        findDlg.open();
    }

    /**
     * Disposes the Find dialog, if one has been created.
     */
    public void closeFind() {
        if (findDlg != null) {
            findDlg.dispose();
        }
    }

    /**
     * Shows the platform print dialog with the range preset to the whole document, checks or
     * normalises the chosen scope into startPage and endPage, and hands the job to a
     * PdfPrintWorker shown through a progress bar.
     */
    void openPrint() {
        if (isFullScreenMode) {
            exitFullScreen();
        }

        final PrintDialog dialog = new PrintDialog(SHELL, SWT.NULL);

        final int pagesTotal = pdfCanvas.getNumPages();
        dialog.setStartPage(1);
        dialog.setEndPage(pagesTotal);

        final PrinterData printerData = dialog.open();
        // A null result means the user cancelled the print dialog.
        if (printerData == null) {
            return;
        }

        if (printerData.printToFile) {
            String pathFrom = PROPERTIES.getDirectory();
            // A stored directory that no longer exists is replaced by the user's home directory; a
            // null one is passed to the dialog unchanged.
            if (pathFrom != null && !(new File(pathFrom).exists())) {
                pathFrom = System.getProperty("user.home");
            }

            final String[] filterExt = { "*.prn", "*.*" };
            final String[] filterNames = { "Printer Files (*.prn)", "All files (*.*)" };

            final FileDialog fileDialog = new FileDialog(SHELL, SWT.SAVE);
            fileDialog.setFilterExtensions(filterExt);
            fileDialog.setFilterNames(filterNames);
            fileDialog.setFilterPath(pathFrom);
            fileDialog.setOverwrite(true);
            fileDialog.setText("Print to File");

            // Suggests the document name with ".prn" in place of a ".pdf" ending, matched
            // case-insensitively: "report.pdf" and "REPORT.PDF" become "report.prn" and
            // "REPORT.prn", and other names stay unchanged.
            String pathTo = fileName;
            if (pathTo.toLowerCase().endsWith(".pdf")) {
                pathTo = pathTo.substring(0, pathTo.length() - 4) + ".prn";
            }
            fileDialog.setFileName(pathTo);

            final String selected = fileDialog.open();
            if (selected == null) {
                return;
            }
            printerData.fileName = selected;
        }

        // Converts every scope into a concrete range starting at 1. ALL_PAGES uses 1 to
        // pagesTotal, SELECTION prints the current page only, and PAGE_RANGE is validated.
        switch (printerData.scope) {
            case PrinterData.ALL_PAGES:
                printerData.startPage = 1;
                printerData.endPage = pagesTotal;
                break;

            case PrinterData.PAGE_RANGE:
                // The range must satisfy 1 <= start <= end <= pagesTotal. In a 10-page document, 5
                // to 3 or 0 to 4 is rejected. After the message the dialog is opened again with a
                // recursive call, and the return stops this call from printing.
                if (printerData.startPage < 1 || printerData.startPage > pagesTotal
                        || printerData.endPage < 1
                        || printerData.endPage > pagesTotal
                        || printerData.startPage > printerData.endPage)
                {
                    final MessageBox mb = new MessageBox(SHELL, SWT.ICON_INFORMATION | SWT.OK);
                    mb.setText("JPview");
                    mb.setMessage("Please enter a valid page range.");
                    mb.open();
                    openPrint();
                    return;
                }
                break;

            case PrinterData.SELECTION:
                // Adds one to the canvas's current page value to get the printer's page number.
                printerData.startPage = pdfCanvas.getCurrentPage() + 1;
                printerData.endPage = printerData.startPage;
                break;
        }

        // A local copy so the worker keeps this name even if the field changes later.
        final String fileName = this.fileName;

        final SWTPrintProgressBar progressBar = new SWTPrintProgressBar();
        // Same defaults as the constructor stores, used when no value is stored.
        int orientation = 0;
        int pageSizing = 2;

        final String ori = PROPERTIES.getOrientation();
        if (ori != null) {
            orientation = Integer.parseInt(ori);
        }
        final String pSiz = PROPERTIES.getPageSizing();
        if (pSiz != null) {
            pageSizing = Integer.parseInt(pSiz);
        }

        final PdfPrintWorker printWorker =
                new PdfPrintWorker(progressBar, pdfCanvas.getRotation(),
                        printerData, fileName, orientation, pageSizing);

        // The worker is attached to the progress bar before the bar is opened.
        progressBar.setPrintWorker(printWorker);
        progressBar.open();
    }

    /**
     * Moves the canvas into a borderless always-on-top shell covering the primary monitor and runs
     * a nested event loop. The call returns only after that shell is disposed, normally through
     * exitFullScreen.
     */
    void enterFullScreen() {
        // Already in full screen: the shell shown stays the one exitFullScreen closes.
        if (isFullScreenMode) {
            return;
        }
        isFullScreenMode = true;
        // Mode and scale are saved before switching to single-page fit-height, so exitFullScreen
        // can restore them.
        isScrollPageMode = pdfCanvas.isScrollPageMode();

        pdfCanvas.setFullScreenMode(true);

        tmpScale = pdfCanvas.getScale();

        pdfCanvas.setBackground(COLOR_BLACK);

        try {
            // NO_TRIM removes the window decorations and ON_TOP keeps the shell above other
            // windows; its bounds are set to the full primary monitor.
            fullScreenShell = new Shell(SWT.NO_TRIM | SWT.ON_TOP);
            final Rectangle monitorBounds = DISPLAY.getPrimaryMonitor().getBounds();
            fullScreenShell.setBounds(monitorBounds);
            fullScreenShell.setLayout(new BorderLayout(0, 0));

            // setParent moves the existing canvas with its document and state instead of creating
            // a second canvas.
            pdfCanvas.setParent(fullScreenShell);
            fullScreenShell.layout();
            fullScreenShell.open();

            /*
             * Temporarily set to single-page mode if not already so.
             */
            pdfCanvas.selectSinglePageMode();
            // Fits the page height to the screen, in the single-page mode just selected.
            pdfCanvas.fitHeightSinglePageMode(true);
            pdfCanvas.setFocus();

            // Blocks the caller, usually a menu handler, while events keep being dispatched until
            // fullScreenShell is disposed.
            while (!fullScreenShell.isDisposed()) {
                if (!DISPLAY.readAndDispatch()) {
                    DISPLAY.sleep();
                }
            }
        } finally {
            // Disposes the shell even if setup threw; disposing a shell that is already disposed
            // has no effect in SWT.
            if (fullScreenShell != null) {
                fullScreenShell.dispose();
            }
        }
    }

    /**
     * Undoes enterFullScreen in order: canvas back into centerComposite, grey background,
     * relayout, saved mode, then saved scale. Closing fullScreenShell last ends the nested loop.
     * Every caller in this class checks isFullScreenMode first, so fullScreenShell is set when
     * this runs.
     */
    void exitFullScreen() {
        isFullScreenMode = false;

        pdfCanvas.setParent(centerComposite);
        pdfCanvas.setBackground(COLOR_CANVAS_BACKGROUND);
        centerComposite.layout();

        if (isScrollPageMode) {
            pdfCanvas.selectScrollingMode();
        } else {
            pdfCanvas.selectSinglePageMode();
        }

        pdfCanvas.setFullScreenMode(false);
        // The saved scale is applied after the saved mode has been selected.
        pdfCanvas.scaleTo(tmpScale);
        pdfCanvas.setFocus();

        fullScreenShell.close();
    }

    /**
     * Enables the 14 document-dependent items; Open, Page Setup, Help, About and the recent files
     * are never switched here.
     */
    private void enableGUI() {
        mntmPrint.setEnabled(true);
        mntmReload.setEnabled(true);
        mntmProperties.setEnabled(true);
        mntmFind.setEnabled(true);

        mntmRotateClockwise.setEnabled(true);
        mntmRotateCounterclockwise.setEnabled(true);

        mntmFirstPage.setEnabled(true);
        mntmPreviousPage.setEnabled(true);
        mntmNextPage.setEnabled(true);
        mntmLastPage.setEnabled(true);
        mntmGotoPage.setEnabled(true);
        mntmZoomIn.setEnabled(true);
        mntmZoomOut.setEnabled(true);
        mntmFullScreen.setEnabled(true);
    }

    /**
     * Counterpart of enableGUI for the same 14 items; it is called while a load is in progress and
     * whenever no document is loaded.
     */
    private void disableGUI() {
        mntmPrint.setEnabled(false);
        mntmReload.setEnabled(false);
        mntmProperties.setEnabled(false);
        mntmFind.setEnabled(false);

        mntmRotateClockwise.setEnabled(false);
        mntmRotateCounterclockwise.setEnabled(false);

        mntmFirstPage.setEnabled(false);
        mntmPreviousPage.setEnabled(false);
        mntmNextPage.setEnabled(false);
        mntmLastPage.setEnabled(false);
        mntmGotoPage.setEnabled(false);
        mntmZoomIn.setEnabled(false);
        mntmZoomOut.setEnabled(false);
        mntmFullScreen.setEnabled(false);
    }

    public boolean isFullScreenMode() {
        return isFullScreenMode;
    }

    /**
     * Passes whether the current document was opened with a password to the properties dialog.
     */
    private void showProperties() {
        if (isFullScreenMode) {
            exitFullScreen();
        }
        new SWTPropertiesDialog(pdfCanvas, isPasswordSecurity).open();
    }

    /**
     * Stored only; it is written to the properties when the main shell is disposed.
     */
    public void setFindLocation(final Point findLocation) {
        this.findLocation = findLocation;
    }

    /**
     * Opens the project's help page in the default browser through java.awt.Desktop. Without
     * desktop support nothing happens, and any failure is silently ignored.
     */
    void showHelp() {
        if (isFullScreenMode) {
            exitFullScreen();
        }

        if (Desktop.isDesktopSupported()) {
            URI uri;
            try {
                uri = new URI("http://sourceforge.net/p/jpview/wiki/Home/");
                Desktop.getDesktop().browse(uri);
            }
            catch (final Exception e1) {
                return;
            }
        }
    }

    /**
     * Same as showHelp, but opens the key help page.
     */
    public void showKeysHelp() {
        if (isFullScreenMode) {
            exitFullScreen();
        }

        if (Desktop.isDesktopSupported()) {
            URI uri;
            try {
                uri = new URI("http://sourceforge.net/p/jpview/wiki/Keys%20Help/");
                Desktop.getDesktop().browse(uri);
            }
            catch (final Exception e) {
                return;
            }
        }
    }

    /**
     * Clearing openFilePath makes the next open of the same path load it again instead of
     * returning early, and makes reload do nothing.
     */
    public void closeDoc() {
        fileName = null;
        openFilePath = null;
    }

    /**
     * Starts the file dialog in the last directory, or in the user's home directory when none is
     * stored or it no longer exists. A selected path goes through open(), so shortcuts and .url
     * files work as well.
     */
    void openFileDialog() {
        if (isFullScreenMode) {
            exitFullScreen();
        }

        String pathFrom = PROPERTIES.getDirectory();
        if (pathFrom != null) {
            if (!(new File(pathFrom).exists())) {
                pathFrom = System.getProperty("user.home");
            }
        } else {
            pathFrom = System.getProperty("user.home");
        }

        final String[] filterExt = { "*.pdf", "*.*" };
        final String[] filterNames = { "PDF-files (*.pdf)", "All files (*.*)" };

        final FileDialog fileDialog = new FileDialog(SHELL, SWT.OPEN);
        fileDialog.setFilterExtensions(filterExt);
        fileDialog.setFilterNames(filterNames);
        fileDialog.setFilterPath(pathFrom);

        final String selected = fileDialog.open();
        if (selected != null) {
            open(selected);
        }
    }

    /**
     * Loads the current local file again into the canvas. URLs (paths starting with "http") and
     * the no-document case are skipped.
     */
    void reload() {
        if (isFullScreenMode) {
            exitFullScreen();
        }

        if (openFilePath == null || openFilePath.startsWith("http")) {
            return;
        }

        final String path = openFilePath;

        // Disables the GUI; every path below ends either in stopWaitCursor or in a LoadMonitor
        // that stops it later.
        startWaitCursor();

        FileLocator fl = null;
        PDDocument doc;
        isPasswordSecurity = false;

        /*
         * First check whether the document is password protected
         */
        try {
            fl = new FileLocator(path);
            doc = PDDocument.createFromLocator(fl);

        } catch (final Exception e) {
            // Only a COSSecurityException as the cause leads to the password prompt. The loop
            // repeats until a document opens or the dialog returns null; a wrong password shows a
            // message and asks again.
            if (e.getCause() instanceof COSSecurityException) {
                String password = null;
                PDDocument openPdfDoc = null;

                while (openPdfDoc == null) {
                    password = (String) new SWTPasswdDialog(path).open();

                    if (password == null) {
                        // Re-enables the GUI on cancel, because reload only runs while a document
                        // is loaded.
                        stopWaitCursor(true); // user cancelled
                        return;
                    }
                    openPdfDoc = openPasswordProtected(fl, password);
                }
                doc = openPdfDoc;

            } else {
                stopWaitCursor(true);
                msgCouldNotOpen(path);
                return;
            }
        }

        // reloadDoc is used here where the open methods call openDoc.
        pdfCanvas.reloadDoc(doc);

        final LoadMonitor loadMonitor = new LoadMonitor();
        loadMonitor.start();
    }

    /**
     * Only .pdf and .lnk are handled here; other paths and failures return false without a message
     * so the constructor can retry them with open(), which shows it, after the shell is shown.
     */
    private boolean openFirst(final String path) {
        // Lowercasing is used only for the extension test, so "Doc.PDF" matches while the original
        // path is passed on.
        final String _path = path.toLowerCase();
        if (_path.endsWith(".pdf")) {
            return openFileFirst(path);

        } else if (_path.endsWith(".lnk")) {
            try {
                // The .lnk file is resolved to its target with getRealFilename; any failure
                // returns false without a message.
                return openFileFirst(new WindowsShortcut(new File(path)).getRealFilename());

            } catch (final Exception e) {
                return false;
            }
        }

        return false;
    }

    /**
     * Opens a local file before the menu exists. It does not prompt for a password, so an
     * encrypted file fails here and is retried by open() in the constructor.
     */
    private boolean openFileFirst(final String path) {
        SHELL.setCursor(CURSOR_WAIT);
        inputListener.setWaiting(true);

        PDDocument openPdfDoc = null;
        isPasswordSecurity = false;

        try {
            final FileLocator fl = new FileLocator(path);
            openPdfDoc = PDDocument.createFromLocator(fl);

        } catch (final Exception e) {
            // false keeps stopWaitCursor from calling enableGUI, whose menu item fields are still
            // null at this point.
            stopWaitCursor(false);
            return false;
        }

        // openDocFirst is used for this startup path; the other opens use openDoc.
        pdfCanvas.openDocFirst(openPdfDoc);

        openFilePath = path;

        // Same base-name rule as in the recent-files menu: text after the last backslash, or else
        // after the last slash.
        int lastDblSlash = openFilePath.lastIndexOf("\\");
        if (lastDblSlash == -1) {
            lastDblSlash = openFilePath.lastIndexOf('/');
        }
        fileName = openFilePath.substring(lastDblSlash + 1);

        SHELL.setText(fileName + " - JPview");

        // The monitor later calls enableGUI and buildSubMenu on the UI thread; by then the
        // constructor has created the menu.
        final LoadMonitor loadMonitor = new LoadMonitor();
        loadMonitor.start();

        // Remembers the file's parent directory as the start folder for later file dialogs; any
        // failure, such as a path without a parent, is ignored.
        try {
            final FileLocator fl = new FileLocator(path);
            PROPERTIES.setDirectory(fl.getFile().getParentFile().getCanonicalPath());

        } catch (final Exception e) {
            // Ignore any exception
        }
        return true;
    }

    private boolean open(final String path) {
        final String _path = path.toLowerCase();

        if (_path.startsWith("http")) {
            return openHttp(path);

        } else if (_path.endsWith(".pdf")) {
            return openFile(path);

        } else if (_path.endsWith(".lnk")) {
            try {
                return openFile(new WindowsShortcut(new File(path)).getRealFilename());

            } catch (final Exception e) {
                msgCouldNotOpen(path);
                return false;
            }

        } else if (_path.endsWith(".url")) {
            // The first line of the .url file is skipped and the second is taken to hold the
            // address after its first four characters.
            try (final FileInputStream fstream = new FileInputStream(path)) {
                final DataInputStream in = new DataInputStream(fstream);
                final BufferedReader br = new BufferedReader(new InputStreamReader(in));

                @SuppressWarnings("unused")
                final String line0 = br.readLine();

                final String line1 = br.readLine();
                if (line1 == null) {
                    in.close();
                    msgCouldNotOpen(path);
                    return false;
                }
                // Drops the first four characters; a second line shorter than four characters
                // throws and is reported by the catch below.
                final String _line1 = line1.substring(4, line1.length());

                in.close();
                return openHttp(_line1);

            } catch (final Exception e) {
                msgCouldNotOpen(path);
                return false;
            }
        }

        msgCouldNotOpen(path);
        return false;
    }

    /**
     * Opens a document by URL. Cancelling or failing leaves the previous document and openFilePath
     * untouched, and the GUI is re-enabled only if a document is still loaded.
     */
    private boolean openHttp(final String path) {
        // Asking for the already loaded URL counts as success without reloading.
        if (path.equals(openFilePath)) {
            return true;
        }

        startWaitCursor();

        URLLocator loc = null;
        PDDocument doc;
        isPasswordSecurity = false;

        /*
         * First check whether the document is password protected
         */
        try {
            loc = new URLLocator(new URL(path));
            doc = PDDocument.createFromLocator(loc);
        } catch (final Exception e) {
            if (e.getCause() instanceof COSSecurityException) {
                String password = null;
                PDDocument openPdfDoc = null;

                while (openPdfDoc == null) {
                    password = (String) new SWTPasswdDialog(path).open();
                    if (password == null) {
                        /*
                         * User has cancelled
                         */
                        stopWaitCursor(openFilePath != null);
                        return false;
                    }
                    openPdfDoc = openHttpPasswordProtected(loc, password);
                }
                doc = openPdfDoc;
            } else {
                stopWaitCursor(openFilePath != null);
                msgCouldNotOpen(path);
                return false;
            }
        }
        // The canvas gets the new document before openFilePath changes, so the fields only ever
        // describe a document the canvas has accepted.
        pdfCanvas.openDoc(doc);

        /*
         * close and open operations are successful
         */
        openFilePath = path;

        int lastDblSlash = openFilePath.lastIndexOf("\\");
        if (lastDblSlash == -1) {
            lastDblSlash = openFilePath.lastIndexOf('/');
        }
        fileName = openFilePath.substring(lastDblSlash + 1);

        SHELL.setText(fileName + " - JPview");

        // No directory is recorded for URLs, unlike openFile.
        final HttpLoadMonitor httpLoadMonitor = new HttpLoadMonitor();
        httpLoadMonitor.start();
        return true;
    }

    /**
     * Same flow as openHttp but for a local path; it also records the file's directory for the
     * next file dialog.
     */
    private boolean openFile(final String path) {
        if (path.equals(openFilePath)) {
            return true;
        }

        startWaitCursor();

        FileLocator fl = null;
        PDDocument doc;
        isPasswordSecurity = false;

        /*
         * First check whether the document is password protected
         */
        try {
            // fl is kept outside the try so the password retry below can reuse the same locator.
            fl = new FileLocator(path);
            doc = PDDocument.createFromLocator(fl);
        } catch (final Exception e) {
            if (e.getCause() instanceof COSSecurityException) {
                String password = null;
                PDDocument openPdfDoc = null;

                while (openPdfDoc == null) {
                    password = (String) new SWTPasswdDialog(path).open();
                    if (password == null) {
                        /*
                         * User has cancelled
                         */
                        stopWaitCursor(openFilePath != null);
                        return false;
                    }
                    openPdfDoc = openPasswordProtected(fl, password);
                }
                doc = openPdfDoc;
            } else {
                stopWaitCursor(openFilePath != null);
                msgCouldNotOpen(path);
                return false;
            }
        }
        pdfCanvas.openDoc(doc);

        /*
         * close and open operations are successful
         */
        openFilePath = path;

        int lastDblSlash = openFilePath.lastIndexOf("\\");
        if (lastDblSlash == -1) {
            lastDblSlash = openFilePath.lastIndexOf('/');
        }
        fileName = openFilePath.substring(lastDblSlash + 1);

        SHELL.setText(fileName + " - JPview");

        final LoadMonitor loadMonitor = new LoadMonitor();
        loadMonitor.start();

        try {
            // A fresh locator is used only to find the canonical parent directory.
            final FileLocator fl0 = new FileLocator(path);
            PROPERTIES.setDirectory(fl0.getFile().getParentFile().getCanonicalPath());

        } catch (final Exception e) {
            // Ignore any exception
        }
        return true;
    }

    /**
     * Tries the locator again with a map whose password provider returns the typed characters. Any
     * failure returns null so the caller's loop asks again, but only a security failure shows the
     * incorrect-password message. isPasswordSecurity is set only after success.
     */
    private PDDocument openPasswordProtected(final FileLocator loc, final String password) {
        PDDocument doc = null;
        if (password != null) {
            try {
                final Map<Object, Object> inMap = new HashMap<Object, Object>();
                final char[] pwd = password.toCharArray();
                PasswordProvider.setPasswordProvider(inMap, new IPasswordProvider() {
                    @Override
                    public char[] getPassword() {
                        return pwd;
                    }
                });
                doc = PDDocument.createFromLocator(loc, inMap);

            } catch (final Exception e) {
                if (e.getCause() instanceof COSSecurityException) {
                    msgPasswordIncorrect();
                }
                return null;
            }
            isPasswordSecurity = true;
        }
        return doc;
    }

    /**
     * Same as openPasswordProtected but for a URLLocator.
     */
    private PDDocument openHttpPasswordProtected(final URLLocator loc, final String password) {
        PDDocument doc = null;
        if (password != null) {
            try {
                final Map<Object, Object> inMap = new HashMap<Object, Object>();
                final char[] pwd = password.toCharArray();
                PasswordProvider.setPasswordProvider(inMap, new IPasswordProvider() {
                    @Override
                    public char[] getPassword() {
                        return pwd;
                    }
                });
                doc = PDDocument.createFromLocator(loc, inMap);

            } catch (final Exception e) {
                if (e.getCause() instanceof COSSecurityException) {
                    msgPasswordIncorrect();
                }
                return null;
            }
            isPasswordSecurity = true;
        }
        return doc;
    }

    /**
     * Polls the canvas every 256 ms until isRunning() is true or 234 polls have passed, at most
     * 234 x 256 = 59904 ms, about 60 s. It then does the UI work with asyncExec, because SWT
     * widgets may only be touched on the display thread.
     */
    private final class HttpLoadMonitor extends Thread {

        @Override
        public void run() {
            int n = 0;
            do {
                try {
                    Thread.sleep(WAIT_TIME);

                } catch (final InterruptedException e) {
                    // ignored
                }
                n++;

            } while (!pdfCanvas.isRunning() && n < MAX_COUNT);

            // After shutdown the display is disposed and asyncExec would throw, so the thread just
            // ends.
            if (DISPLAY.isDisposed()) {
                return;
            }

            DISPLAY.asyncExec(new Runnable() {

                @Override
                public void run() {
                    stopWaitCursor(true);

                    pdfCanvas.startTextWorker();

                    // openFilePath is read when the runnable runs, not when the thread started.
                    putFile(openFilePath);
                }
            });
        }
    }

    /**
     * Same waiting and follow-up as HttpLoadMonitor, used for local files and reload.
     */
    private final class LoadMonitor extends Thread {

        @Override
        public void run() {
            int n = 0;
            do {
                try {
                    Thread.sleep(WAIT_TIME);

                } catch (final InterruptedException e) {
                    // ignored
                }
                n++;

            } while (!pdfCanvas.isRunning() && n < MAX_COUNT);

            if (DISPLAY.isDisposed()) {
                return;
            }

            DISPLAY.asyncExec(new Runnable() {

                @Override
                public void run() {

                    stopWaitCursor(true);

                    pdfCanvas.startTextWorker();

                    putFile(openFilePath);
                }
            });
        }
    }

    /**
     * Moves filePath to the front of the recent-files list, which holds at most five entries,
     * matched by exact string equality. [a,b,c,d] plus e gives [e,a,b,c,d]; [a,b,c,d,e] plus f
     * gives [f,a,b,c,d]; [a,b,c] with c gives [c,a,b].
     */
    private void putFile(final String filePath) {
        final String[] files0 = PROPERTIES.getMRUFiles();
        int idx = -1;
        for (int i = 0; i < files0.length; i++) {
            if (files0[i].equals(filePath)) {
                idx = i;
                break;
            }
        }

        String[] newFiles;
        int k = 0;
        if (idx == -1) { /* new item */
            // From four existing entries on, the result has five slots and only the first four old
            // entries are kept, so the oldest falls off.
            if ((files0.length + 1) >= 5) {
                newFiles = new String[5];
                newFiles[0] = filePath;
                for (k = 0; k < 4; k++) {
                    newFiles[k + 1] = files0[k];
                }
            } else {
                newFiles = new String[files0.length + 1];
                newFiles[0] = filePath;
                for (k = 0; k < files0.length; k++) {
                    newFiles[k + 1] = files0[k];
                }
            }

        } else { /* item found */
            // A known path keeps the same length: it is placed first and the rest keep their
            // order, skipping its old position.
            newFiles = new String[files0.length];
            newFiles[0] = filePath;
            k = 1;
            for (int i = 0; i < files0.length; i++) {
                if (i == idx) {
                    continue;
                }
                newFiles[k] = files0[i];
                k++;
            }
        }

        // Stores the new list and rebuilds the submenu so its numbering follows the new order.
        PROPERTIES.setMRUFiles(newFiles);

        buildSubMenu(newFiles);
    }

    /**
     * Each call is paired with stopWaitCursor on every exit, either directly or through a load
     * monitor.
     */
    private void startWaitCursor() {
        disableGUI();
        SHELL.setCursor(CURSOR_WAIT);
        inputListener.setWaiting(true);
    }

    /**
     * The argument decides whether the document actions come back; callers pass false or
     * openFilePath != null when no document may be loaded.
     */
    private void stopWaitCursor(final boolean doEnableGUI) {
        if (doEnableGUI) {
            enableGUI();
        }
        SHELL.setCursor(CURSOR_DEFAULT);
        inputListener.setWaiting(false);
    }

    private void msgPasswordIncorrect() {
        final MessageBox mb = new MessageBox(SHELL, SWT.ICON_INFORMATION | SWT.OK);
        mb.setText("JPview");
        mb.setMessage("The password is incorrect. Please make sure that Caps Lock "
                + "is not on by mistake, and try again.");
        mb.open();
    }

    private void msgCouldNotOpen(final String path) {
        final MessageBox mb = new MessageBox(SHELL, SWT.ICON_INFORMATION | SWT.OK);
        mb.setText("JPview");
        mb.setMessage("JPview could not open '" + path
                + "' because it is either not a supported file type or "
                + "because the file has been damaged.");
        mb.open();
    }

    /*
     * Application start-up.
     */
    public static void main(final String[] args) {
        try {
            // Set before any other work, so Java Advanced Imaging, if it is used, skips its native
            // mediaLib library.
            System.setProperty("com.sun.media.jai.disableMediaLib", "true");
            // The constructor runs the whole session; an exception it throws is printed and main
            // returns.
            new PdfViewer(args);

        } catch (final Exception e) {
            e.printStackTrace();
        }
    }
}
