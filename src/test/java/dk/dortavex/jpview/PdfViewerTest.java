package dk.dortavex.jpview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.obvara.tools.locator.FileLocator;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Properties;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitDestination;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.sun.net.httpserver.HttpServer;

/** The viewer started with a .url file naming a PDF on a local HTTP server, then driven. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PdfViewerTest {
	private static File locked;

	@BeforeClass
	public static void start() throws Exception {
		final byte[] pdf = Files.readAllBytes(ViewerRun.pdf("three.pdf", null).toPath());
		locked = ViewerRun.pdf("locked.pdf", "secret");
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/three.pdf", x -> {
			x.sendResponseHeaders(200, pdf.length);
			x.getResponseBody().write(pdf);
			x.close();
		});
		server.start();
		File url = new File(ViewerRun.DIR, "three.url");
		Files.writeString(url.toPath(), "[InternetShortcut]\r\nURL=http://127.0.0.1:"
				+ server.getAddress().getPort() + "/three.pdf\r\n");
		Files.write(new File(ViewerRun.DIR, "three.lnk").toPath(),
				WindowsShortcutTest.lnk(new File(ViewerRun.DIR, "three.pdf").getPath(), false));
		Files.writeString(new File(ViewerRun.DIR, ".jpview").toPath(),
				"mrufiles=" + ViewerRun.DIR + "/three.lnk|" + locked + "\n");
		ViewerRun.start(() -> PdfViewer.SHELL.getText().equals("three.pdf - JPview") && image(0) != null,
				url.getPath());
	}

	private static Image image(int page) {
		PdfCanvas c = ViewerRun.canvas();
		return c == null || c.getPageArray() == null ? null : c.getPageArray().pdfPages[page].image;
	}

	private static RGB pixel(Image image, int x, int y) {
		ImageData d = image.getImageData();
		return d.palette.getRGB(d.getPixel(x < 0 ? d.width + x : x, y));
	}

	@Test
	public void a_commandLineUrlOpensAndRendersPages() {
		assertEquals(3, ViewerRun.canvas().getNumPages());
		assertEquals(new RGB(255, 0, 0), pixel(image(0), 5, 5));
		assertEquals(new RGB(255, 255, 255), pixel(image(0), -5, 5));
	}

	@Test
	public void b_goToRotatedPage() {
		PdfCanvas c = ViewerRun.canvas();
		c.selectPage(1);
		ViewerRun.waitFor(() -> image(1) != null && c.getCurrentPage() == 1);
		// /Rotate 90: the page is landscape and its top left corner is at the top right.
		assertTrue(image(1).getBounds().width > image(1).getBounds().height);
		assertEquals(new RGB(0, 0, 255), pixel(image(1), -5, 5));
		// Keys: the page each leads to; each also scrolls (the pages are taller than the window).
		int[][] keys = { { SWT.END, 2 }, { SWT.HOME, 0 }, { SWT.CR, 1 }, { SWT.BS, 0 }, { SWT.PAGE_DOWN, 0 },
				{ SWT.PAGE_DOWN, 1 }, { SWT.PAGE_UP, 0 }, { SWT.ARROW_DOWN, 0 } };
		for (int[] k : keys) {
			int y = c.getVerticalBar().getSelection();
			ViewerRun.key(k[0], 0);
			ViewerRun.waitFor(() -> c.getCurrentPage() == k[1] && image(k[1]) != null && c.getVerticalBar().getSelection() != y);
		}
	}

	@Test
	public void c_zoomIn() {
		PdfCanvas c = ViewerRun.canvas();
		c.selectPage(1);
		double scale = c.getScale();
		ViewerRun.key('+', SWT.CONTROL);
		ViewerRun.waitFor(() -> c.getScale() > scale);
		// The page shown at the top stays current through the change of scale.
		assertEquals(1, c.getCurrentPage());
	}

	/** A job the worker has taken keeps its values while the queue fills up again. */
	@Test
	public void ca_takenJobIsNotOverwritten() {
		PdfQueue queue = new PdfQueue();
		queue.init(2);
		queue.add(0, true, 1.0, 0, 0, 0);
		PdfWork taken = queue.take();
		queue.add(1, false, 2.0, 0, 0, 0);
		queue.add(2, false, 3.0, 0, 0, 0);
		assertEquals(0, taken.page);
		assertEquals(1.0, taken.scale, 0);
	}

	@Test
	public void d_rotateClockwise() {
		ViewerRun.canvas().selectPage(0);
		ViewerRun.select("Rotate Clockwise");
		ViewerRun.waitFor(() -> ViewerRun.canvas().getRotation() == 90 && image(0) != null
				&& image(0).getBounds().width > image(0).getBounds().height);
		ViewerRun.waitFor(() -> new RGB(255, 0, 0).equals(pixel(image(0), -5, 5)));
		ViewerRun.select("Rotate Counterclockwise");
		ViewerRun.waitFor(() -> ViewerRun.canvas().getRotation() == 0);
	}

	@Test
	public void e_fullScreenAndBack() {
		final Shell[] full = { null };
		// Ctrl+L returns only when full screen ends, so Esc is pressed from a timer. Full Screen
		// chosen again while in full screen opens no second shell, so Esc closes the one shown.
		Display.getDefault().timerExec(500, () -> {
			full[0] = ViewerRun.canvas().getShell();
			Display.getDefault().timerExec(300, () -> ViewerRun.key(SWT.ESC, 0));
			ViewerRun.select("Full Screen");
		});
		ViewerRun.key('l', SWT.CONTROL);
		assertTrue(full[0] != PdfViewer.SHELL && full[0].isDisposed());
		assertEquals(PdfViewer.SHELL, ViewerRun.canvas().getShell());
	}

	@Test
	public void f_recentShortcutThenReload() {
		ViewerRun.select("2 three.lnk");
		ViewerRun.waitFor(() -> PdfViewer.SHELL.getText().equals("three.pdf - JPview") && image(0) != null);
		Object doc = ViewerRun.canvas().getDoc();
		ViewerRun.key(SWT.F5, 0);
		ViewerRun.waitFor(() -> ViewerRun.canvas().getDoc() != doc && image(0) != null);
	}

	/** A wrong password is refused and asked again; the right one opens the document. */
	@Test
	public void g_passwordAskedAgainAfterWrongOne() {
		final Display display = Display.getDefault();
		final String[] typed = { "wrong", "secret" };
		final int[] asked = { 0 };
		display.timerExec(300, new Runnable() {
			public void run() {
				Shell dialog = null;
				for (Shell s : display.getShells()) {
					if (s.isVisible() && "Password".equals(s.getText())) dialog = s;
				}
				if (dialog != null) {
					type(dialog, typed[asked[0]++]);
				} else if (asked[0] == 1) {
					// the native "password is incorrect" message box
					post(SWT.KeyDown);
					post(SWT.KeyUp);
				}
				if (asked[0] < 2) display.timerExec(500, this);
			}
		});
		ViewerRun.select(locked.getName());
		ViewerRun.waitFor(() -> PdfViewer.SHELL.getText().equals("locked.pdf - JPview"));
		assertEquals(2, asked[0]);
	}

	/** A file dropped on the canvas is opened. */
	@Test
	public void ga_droppedFileOpens() throws Exception {
		File f = new File(ViewerRun.DIR, "links.pdf");
		try (PDDocument d = new PDDocument()) {
			for (int i = 0; i < 2; i++) {
				PDPage p = new PDPage(PDRectangle.LETTER);
				d.addPage(p);
				try (PDPageContentStream cs = new PDPageContentStream(d, p)) {
					cs.beginText();
					cs.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 24);
					cs.newLineAtOffset(72, 720);
					cs.showText("see www.example.com");
					cs.endText();
				}
			}
			PDAnnotationLink link = new PDAnnotationLink();
			link.setRectangle(new PDRectangle(100, 300, 400, 200));
			PDPageFitDestination dest = new PDPageFitDestination();
			dest.setPage(d.getPage(1));
			link.setDestination(dest);
			d.getPage(0).getAnnotations().add(link);
			d.save(f);
		}
		// DropTarget passes its own event class (DNDEvent) to the listeners.
		Constructor<?> k = Class.forName("org.eclipse.swt.dnd.DNDEvent").getDeclaredConstructor();
		k.setAccessible(true);
		Event e = (Event) k.newInstance();
		Field type = e.getClass().getField("dataType");
		type.setAccessible(true);
		type.set(e, FileTransfer.getInstance().getSupportedTypes()[0]);
		e.data = new String[] { f.getPath() };
		((DropTarget) ViewerRun.canvas().getData(DND.DROP_TARGET_KEY)).notifyListeners(DND.Drop, e);
		ViewerRun.waitFor(() -> PdfViewer.SHELL.getText().equals("links.pdf - JPview") && image(0) != null);
	}

	/** Hovering a web address and an internal link, then clicking the internal one. */
	@Test
	public void gb_linksHoverAndJump() {
		PdfCanvas c = ViewerRun.canvas();
		ViewerRun.waitFor(() -> c.getText() != null && c.getCursor() == PdfViewer.CURSOR_HAND);
		double s = c.getScale(); // the page's top left corner is at (8, 4)
		mouse(SWT.MouseMove, 8 + 150 * s, 4 + 70 * s); // on "www"
		assertEquals(PdfViewer.CURSOR_HAND_POINTER, c.getCursor());
		assertEquals("http://www.example.com", c.getToolTipText());
		mouse(SWT.MouseMove, 8 + 300 * s, 4 + 500 * s); // off the links
		assertEquals(PdfViewer.CURSOR_HAND, c.getCursor());
		assertEquals(null, c.getToolTipText());
		mouse(SWT.MouseMove, 8 + 300 * s, 4 + 392 * s); // in the link annotation
		assertEquals(PdfViewer.CURSOR_HAND_POINTER, c.getCursor());
		mouse(SWT.MouseDown, 8 + 300 * s, 4 + 392 * s);
		mouse(SWT.MouseUp, 8 + 300 * s, 4 + 392 * s);
		ViewerRun.waitFor(() -> c.getCurrentPage() == 1 && image(1) != null);
	}

	/** A page whose content fails to render (a broken inline JPEG) gets no image, not a partial one. */
	@Test
	public void gc_pageThatFailsToRenderGetsNoImage() throws Exception {
		File f = new File(ViewerRun.DIR, "broken.pdf");
		try (PDDocument d = new PDDocument()) {
			for (String content : new String[] { "0 0 99 99 re f BI /W 1 /H 1 /CS /G /BPC 8 /F /DCT ID x EI", "0 0 99 99 re f" }) {
				PDPage p = new PDPage(PDRectangle.LETTER);
				p.setContents(new PDStream(d, new ByteArrayInputStream(content.getBytes())));
				d.addPage(p);
			}
			d.save(f);
		}
		ViewerRun.canvas().openDoc(de.obvara.pdf.pd.PDDocument.createFromLocator(new FileLocator(f.getPath())));
		ViewerRun.waitFor(() -> image(1) != null);
		assertNull(image(0));
	}

	private static void mouse(int type, double x, double y) {
		Event e = new Event();
		e.button = 1;
		e.x = (int) x;
		e.y = (int) y;
		ViewerRun.canvas().notifyListeners(type, e);
	}

	private static void post(int type) {
		Event e = new Event();
		e.type = type;
		e.keyCode = SWT.CR;
		e.character = SWT.CR;
		Display.getDefault().post(e);
	}

	private static void type(Control c, String password) {
		if (c instanceof Text) ((Text) c).setText(password);
		if (c instanceof Button && "OK".equals(((Button) c).getText())) {
			Display.getDefault().asyncExec(() -> c.notifyListeners(SWT.Selection, new Event()));
		}
		if (c instanceof org.eclipse.swt.widgets.Composite) {
			for (Control k : ((org.eclipse.swt.widgets.Composite) c).getChildren()) type(k, password);
		}
	}

	/** Closed with the Find dialog open: no "Widget is disposed" on the way out. */
	@Test
	public void h_settingsWrittenOnExit() throws Exception {
		PdfViewer.SHELL.setSize(640, 480);
		PdfViewer.SHELL.setLocation(20, 30);
		ViewerRun.waitFor(() -> true);
		// Ctrl+F returns only when the Find dialog is gone, so the window is closed from a timer.
		Display.getDefault().timerExec(500, () -> PdfViewer.SHELL.close());
		ViewerRun.key('f', SWT.CONTROL);
		assertTrue(PdfViewer.SHELL.isDisposed());
		Properties p = new Properties();
		try (FileReader r = new FileReader(new File(ViewerRun.DIR, ".jpview"))) {
			p.load(r);
		}
		assertEquals("640x480", p.getProperty("shellsize"));
		assertEquals("20,30", p.getProperty("shellloc"));
		assertTrue(p.getProperty("mrufiles").contains(locked.getPath()));
	}
}
