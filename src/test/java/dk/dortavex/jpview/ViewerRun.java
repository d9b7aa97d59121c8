/*
 * Test helper shared by the viewer tests. Its static initializer creates a temporary directory and
 * points user.home at it. start runs PdfViewer.main on the test thread and leaves its event loop
 * by throwing from a timer. waitFor pumps events until a condition holds. The widget helpers find
 * the canvas and menu items and fire events straight at their listeners, and pdf builds test
 * documents with PDFBox.
 */
package dk.dortavex.jpview;

import static org.junit.Assert.fail;

import java.awt.Color;
import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

/** Runs the viewer's main in the test: main returns once ready() holds, the windows stay. */
final class ViewerRun {
	static final File DIR;
	static {
		try {
			DIR = Files.createTempDirectory("jpview").toFile();
		} catch (Exception e) {
			// A static initializer cannot throw a checked exception, so the failure is wrapped and
			// the class fails to load.
			throw new IllegalStateException(e);
		}
		System.setProperty("user.home", DIR.getPath()); // settings go to DIR/.jpview
	}

	/**
	 * An Error rather than an Exception, so catch (Exception) blocks between the timer and start
	 * do not stop it on its way out of main.
	 */
	private static final class Ready extends Error {
		private static final long serialVersionUID = 1L;
	}

	static void start(final BooleanSupplier ready, String... args) {
		final Display display = Display.getDefault();
		final long end = System.currentTimeMillis() + 30000;
		display.timerExec(200, new Runnable() {
			public void run() {
				// Reaching the 30 s deadline also throws Ready instead of failing, so start
				// returns and the test's own assertions must report the problem.
				if (ready.getAsBoolean() || System.currentTimeMillis() > end) throw new Ready();
				display.timerExec(100, this);
			}
		});
		try {
			PdfViewer.main(args);
			fail("main returned");
		} catch (Ready r) {
		}
	}

	/** Dispatches events until the condition holds. */
	static void waitFor(BooleanSupplier condition) {
		Display display = Display.getDefault();
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) fail("timed out");
			// readAndDispatch returns false when no event is waiting. The empty 20 ms timer wakes
			// sleep, so changes made by other threads are checked again within about 20 ms.
			if (!display.readAndDispatch()) {
				display.timerExec(20, () -> { });
				display.sleep();
			}
		}
	}

	private static PdfCanvas canvas;

	/** The viewer's canvas, found in the main window once (full screen moves it). */
	static PdfCanvas canvas() {
		// Once a canvas is cached the loop runs over an empty array. Every child of the shell is
		// cast to Composite. A null result is searched for again on the next call.
		for (Control c : canvas != null ? new Control[0] : PdfViewer.SHELL.getChildren()) {
			for (Control k : ((org.eclipse.swt.widgets.Composite) c).getChildren()) {
				if (k instanceof PdfCanvas) canvas = (PdfCanvas) k;
			}
		}
		return canvas;
	}

	static MenuItem item(Menu menu, String text) {
		for (MenuItem i : menu.getItems()) {
			// Mnemonic '&' is stripped and a substring is enough, so "gone.pdf" matches "&1
			// gone.pdf". Submenus are searched depth first, and the first match wins.
			if (i.getText().replace("&", "").contains(text)) return i;
			if (i.getMenu() != null && item(i.getMenu(), text) != null) return item(i.getMenu(), text);
		}
		return null;
	}

	static void select(String text) {
		waitFor(() -> canvas().getCursor() == PdfViewer.CURSOR_HAND || canvas().getPageArray() == null);
		item(canvas().getMenu(), text).notifyListeners(org.eclipse.swt.SWT.Selection, new Event());
	}

	static void key(int keyCode, int stateMask) {
		Event e = new Event();
		e.keyCode = keyCode;
		// For a typed key such as '+' the character equals the key code; for keys such as SWT.END
		// the character is meaningless.
		e.character = (char) keyCode;
		e.stateMask = stateMask;
		waitFor(() -> canvas().getCursor() == PdfViewer.CURSOR_HAND); // keys are ignored while busy
		try {
			Thread.sleep(130); // the canvas ignores keys within 20 ms and page flips within 128 ms
		} catch (InterruptedException ie) {
		}
		canvas().notifyListeners(org.eclipse.swt.SWT.KeyDown, e);
	}

	/** Three letter pages with a coloured box each; page 2 has /Rotate 90. */
	static File pdf(String name, String userPassword) throws Exception {
		File f = new File(DIR, name);
		try (PDDocument d = new PDDocument()) {
			Color[] colors = { Color.RED, Color.BLUE, Color.GREEN };
			for (Color c : colors) {
				PDPage p = new PDPage(PDRectangle.LETTER);
				if (c == Color.BLUE) p.setRotation(90);
				d.addPage(p);
				try (PDPageContentStream cs = new PDPageContentStream(d, p)) {
					cs.setNonStrokingColor(c);
					// Letter is 612 by 792 points, so y 692 to 792 is the top 100 points.
					cs.addRect(0, 692, 100, 100); // top left corner of the unrotated page
					cs.fill();
				}
			}
			// Without a user password the file is saved unencrypted.
			if (userPassword != null) d.protect(new StandardProtectionPolicy("owner", userPassword, new AccessPermission()));
			d.save(f);
		}
		return f;
	}
}
