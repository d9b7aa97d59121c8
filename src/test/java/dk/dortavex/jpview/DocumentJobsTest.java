package dk.dortavex.jpview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.obvara.pdf.pd.PDDocument;
import de.obvara.tools.locator.FileLocator;

import dk.dortavex.jpview.gui.SWTAboutDialog;
import dk.dortavex.jpview.gui.SWTPageSetupDialog;
import dk.dortavex.jpview.gui.SWTPrintProgressBar;
import dk.dortavex.jpview.gui.SWTPropertiesDialog;
import dk.dortavex.jpview.print.PdfPrintWorker;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.printing.Printer;
import org.eclipse.swt.printing.PrinterData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Document properties, printing to GTK's "Print to File", page setup and About, run through the
 * viewer's canvas, dialogs and print worker.
 */
public class DocumentJobsTest {
	/** Page i of a test document is filled with COLORS[i]; white is what no page shows. */
	private static final Color[] COLORS = { Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW, Color.WHITE };
	private static PdfCanvas canvas;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void createCanvas() {
		canvas = new PdfCanvas(PdfViewer.SHELL, null);
		canvas.setSize(600, 800);
	}

	/** The page setup the viewer stores when there is none. */
	@Before
	public void defaultPageSetup() {
		PdfViewer.PROPERTIES.setOrientation(0);
		PdfViewer.PROPERTIES.setPageSizing(2);
	}

	/**
	 * Opens a four-page document of the given page size, header version 1.6, catalog version 1.7.
	 * With locked it has no info dictionary and only an owner password that forbids printing and modifying.
	 */
	private void open(PDRectangle size, boolean locked) throws Exception {
		File file = new File(folder.getRoot(), "doc.pdf");
		try (org.apache.pdfbox.pdmodel.PDDocument doc = new org.apache.pdfbox.pdmodel.PDDocument()) {
			doc.getDocument().setVersion(1.6f);
			doc.getDocumentCatalog().setVersion("1.7");
			for (int i = 0; i < 4; i++) {
				PDPage page = new PDPage(size);
				doc.addPage(page);
				try (PDPageContentStream content = new PDPageContentStream(doc, page)) {
					content.setNonStrokingColor(COLORS[i]);
					content.addRect(50, 50, size.getWidth() - 100, size.getHeight() - 100);
					content.fill();
				}
			}
			if (locked) {
				AccessPermission permission = new AccessPermission();
				permission.setCanPrint(false);
				permission.setCanModify(false);
				doc.protect(new StandardProtectionPolicy("owner", "", permission));
			} else {
				doc.getDocumentInformation().setTitle("A title");
				doc.getDocumentInformation().setProducer("A producer");
				doc.getDocumentInformation().getCOSObject().setString("CreationDate", "D:20240102030405+01'00'");
			}
			doc.save(file);
		}
		canvas.openDocFirst(PDDocument.createFromLocator(new FileLocator(file.getPath())));
	}

	/** Runs action on the dialog that open shows, then returns when the dialog is closed. */
	private static void whenShown(Runnable open, Consumer<Shell> action) {
		PdfViewer.DISPLAY.timerExec(200, () -> {
			for (Shell shell : PdfViewer.SHELL.getShells()) {
				if (shell.isVisible()) {
					action.accept(shell);
				}
			}
		});
		open.run();
	}

	/** The texts of all labels, text fields and links in control. */
	private static List<String> texts(Control control, List<String> texts) {
		if (control instanceof Label) {
			texts.add(((Label) control).getText());
		} else if (control instanceof Text) {
			texts.add(((Text) control).getText());
		} else if (control instanceof Link) {
			texts.add(((Link) control).getText());
		} else if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				texts(child, texts);
			}
		}
		return texts;
	}

	/** Presses (or selects) the button with the given text in control. */
	private static boolean press(Control control, String text) {
		if (control instanceof Button && ((Button) control).getText().equals(text)) {
			((Button) control).setSelection(true);
			control.notifyListeners(SWT.Selection, new Event());
			return true;
		} else if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				if (press(child, text)) {
					return true;
				}
			}
		}
		return false;
	}

	/** The dialog's texts, from label to label: a label and the value that follows it. */
	private static List<String> properties() {
		List<String> texts = new ArrayList<>();
		whenShown(() -> new SWTPropertiesDialog(canvas, false).open(), shell -> {
			texts(shell, texts);
			shell.close();
		});
		return texts;
	}

	private static String valueOf(List<String> texts, String label) {
		return texts.get(texts.indexOf(label) + 1);
	}

	/** Starts the print worker on the progress bar as openPrint does, with the stored page setup. */
	private static PdfPrintWorker startPrint(File file, int first, int last, Consumer<Shell> whileShown) {
		PrinterData data = null;
		for (PrinterData printer : Printer.getPrinterList()) {
			if (printer.driver.equals("GtkPrintBackendFile")) {
				data = printer;
			}
		}
		data.printToFile = true;
		data.fileName = file.getPath();
		data.startPage = first;
		data.endPage = last;
		SWTPrintProgressBar bar = new SWTPrintProgressBar();
		PdfPrintWorker worker = new PdfPrintWorker(bar, canvas.getRotation(), data, "test",
				Integer.parseInt(PdfViewer.PROPERTIES.getOrientation()),
				Integer.parseInt(PdfViewer.PROPERTIES.getPageSizing()));
		bar.setPrintWorker(worker);
		whenShown(bar::open, whileShown);
		return worker;
	}

	/** Serves the worker's printer calls on the UI thread until it ends. */
	private static void finish(Thread worker) {
		while (worker.isAlive()) {
			if (!PdfViewer.DISPLAY.readAndDispatch()) {
				PdfViewer.DISPLAY.timerExec(20, () -> { });
				PdfViewer.DISPLAY.sleep();
			}
		}
	}

	/** Prints pages first to last and loads the file the printer wrote. */
	private org.apache.pdfbox.pdmodel.PDDocument print(int first, int last) throws Exception {
		File file = new File(folder.getRoot(), "printed.pdf");
		PdfPrintWorker worker = startPrint(file, first, last, shell -> { });
		finish(worker);
		return Loader.loadPDF(file);
	}

	/** The index in COLORS of the colour nearest to the printed page's pixel at (fx, fy). */
	private static int colorAt(org.apache.pdfbox.pdmodel.PDDocument printed, int page, double fx, double fy)
			throws Exception {
		BufferedImage image = new PDFRenderer(printed).renderImage(page, 0.2f);
		Color c = new Color(image.getRGB((int) (fx * image.getWidth()), (int) (fy * image.getHeight())));
		int best = 0;
		for (int i = 1; i < COLORS.length; i++) {
			if (distance(c, COLORS[i]) < distance(c, COLORS[best])) {
				best = i;
			}
		}
		return best;
	}

	private static int distance(Color a, Color b) {
		return Math.abs(a.getRed() - b.getRed()) + Math.abs(a.getGreen() - b.getGreen())
				+ Math.abs(a.getBlue() - b.getBlue());
	}

	@Test
	public void documentPropertiesShowInfoVersionAndPermissions() throws Exception {
		open(PDRectangle.A4, false);
		List<String> texts = properties();
		assertEquals("doc.pdf", valueOf(texts, "File:"));
		assertEquals("A title", valueOf(texts, "Title:"));
		assertEquals("", valueOf(texts, "Author:"));
		assertEquals("D:20240102030405+01'00'", valueOf(texts, "Created:"));
		assertEquals("A producer", valueOf(texts, "PDF Producer:"));
		assertEquals("1.7", valueOf(texts, "PDF Version:"));
		assertEquals("209.9 x 296.7 mm", valueOf(texts, "Page Size:"));
		assertEquals("4", valueOf(texts, "Number of Pages:"));
		assertEquals("Allowed", valueOf(texts, "Printing:"));

		open(PDRectangle.A4, true);
		texts = properties();
		assertEquals("", valueOf(texts, "Title:"));
		assertEquals("Not Allowed", valueOf(texts, "Printing:"));
		assertEquals("Allowed", valueOf(texts, "Document Assembly:"));
		assertEquals("Not Allowed", valueOf(texts, "Modify Content:"));
		assertEquals("Allowed", valueOf(texts, "Filling of form fields:"));
	}

	@Test
	public void printAllPagesAndAPageRangeToFile() throws Exception {
		open(PDRectangle.A4, false);
		try (org.apache.pdfbox.pdmodel.PDDocument printed = print(1, 4)) {
			assertEquals(4, printed.getNumberOfPages());
			assertEquals(3, colorAt(printed, 3, 0.5, 0.5));
		}
		try (org.apache.pdfbox.pdmodel.PDDocument printed = print(2, 3)) {
			assertEquals(2, printed.getNumberOfPages());
			assertEquals(1, colorAt(printed, 0, 0.5, 0.5));
			assertEquals(2, colorAt(printed, 1, 0.5, 0.5));
		}
	}

	@Test
	public void cancelStopsPrinting() throws Exception {
		open(PDRectangle.A4, false);
		File file = new File(folder.getRoot(), "cancelled.pdf");
		PdfPrintWorker worker = startPrint(file, 1, 4, shell -> press(shell, "Cancel"));
		finish(worker);
		assertFalse(file.exists());
		worker = startPrint(file, 1, 4, Shell::close); // the window's close control
		finish(worker);
		assertFalse(file.exists());
	}

	@Test
	public void pageSetupLandscapeActualSizeIsUsedByPrint() throws Exception {
		open(PDRectangle.A4, false);
		whenShown(() -> new SWTPageSetupDialog().open(), shell -> {
			press(shell, "&Landscape");
			press(shell, "&Actual size");
			press(shell, "Ok");
		});
		assertEquals("2", PdfViewer.PROPERTIES.getOrientation());
		assertEquals("1", PdfViewer.PROPERTIES.getPageSizing());
		try (org.apache.pdfbox.pdmodel.PDDocument printed = print(1, 1)) {
			PDRectangle paper = printed.getPage(0).getMediaBox();
			assertTrue(paper.getWidth() > paper.getHeight());
			// The A4 page at its own size reaches a quarter of the way across the landscape paper;
			// fitted or shrunk to the paper's height it would leave that strip white.
			assertEquals(0, colorAt(printed, 0, 0.25, 0.5));
		}
	}

	@Test
	public void autoOrientationFollowsMostPages() throws Exception {
		open(new PDRectangle(PDRectangle.A4.getHeight(), PDRectangle.A4.getWidth()), false);
		try (org.apache.pdfbox.pdmodel.PDDocument printed = print(1, 1)) {
			PDRectangle paper = printed.getPage(0).getMediaBox();
			assertTrue(paper.getWidth() > paper.getHeight());
		}
	}

	/** Closing while the first page renders: the worker ends first, so no closed page gets an image. */
	@Test
	public void closeWhileRenderingLeavesNoImage() throws Exception {
		open(PDRectangle.A4, false);
		PdfPage[] pages = canvas.getPageArray().pdfPages;
		canvas.closeDoc();
		Thread.sleep(1000);
		for (PdfPage page : pages) {
			assertNull(page.image);
		}
	}

	@Test
	public void aboutShowsLogoAndLicenceLink() {
		List<Shell> shown = new ArrayList<>();
		List<String> texts = new ArrayList<>();
		whenShown(() -> new SWTAboutDialog().open(), shell -> {
			shown.add(shell);
			texts(shell, texts);
			Label logo = (Label) ((Composite) shell.getChildren()[0]).getChildren()[0];
			assertEquals(PdfViewer.IMG_LOGO, logo.getImage());
			press(shell, "Ok");
		});
		assertTrue(shown.get(0).isDisposed());
		assertTrue(texts.contains("<a>See the GNU General Public License for more details.</a>\n "));
	}
}
