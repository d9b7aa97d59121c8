/*
 * Starts the viewer with no file but with a settings file from an earlier run, then checks the
 * empty window and its context menu. The tests run in name order and share one viewer. The first
 * writes the settings and starts main through ViewerRun.start. The second picks a recent file that
 * does not exist and checks the menu that is rebuilt afterwards.
 */
package dk.dortavex.jpview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The viewer started without a file, with the settings of an earlier run. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PdfViewerStartTest {
	@Test
	public void startsEmptyWithStoredWindowSizeAndDisabledItems() throws Exception {
		// Written before start so the viewer finds it on startup: ViewerRun points user.home at
		// DIR, and the recent files are separated by '|'.
		Files.writeString(new File(ViewerRun.DIR, ".jpview").toPath(), "shellsize=620x410\nshellloc=15,25\nmrufiles="
				+ ViewerRun.DIR + "/gone.pdf|" + ViewerRun.DIR + "/other.pdf\n");
		ViewerRun.start(() -> ViewerRun.canvas() != null && ViewerRun.canvas().getMenu() != null); // SHELL.open() may dispatch
		assertEquals("JPview", PdfViewer.SHELL.getText());
		assertEquals(new Point(620, 410), PdfViewer.SHELL.getSize());
		assertEquals(0, ViewerRun.canvas().getNumPages());
		// With no document open (zero pages above), Zoom In is disabled.
		assertFalse(ViewerRun.item(ViewerRun.canvas().getMenu(), "Zoom In").isEnabled());
	}

	/** A recent file that fails to open, with no document open: the rebuilt menu stays disabled. */
	@Test
	public void updatedMenuAfterAFailedRecentFileStaysDisabled() {
		final Display display = Display.getDefault();
		// The timer is set up first because the could-not-open message comes up while the
		// selection at the end is being handled.
		display.timerExec(500, new Runnable() { // closes the could-not-open message
			public void run() {
				for (int type : new int[] { SWT.KeyDown, SWT.KeyUp }) {
					Event e = new Event();
					e.type = type;
					e.keyCode = SWT.CR;
					display.post(e);
				}
				// The timer runs again while the failed entry is still listed, so an Enter sent
				// before the message appears is retried.
				if (ViewerRun.item(ViewerRun.canvas().getMenu(), "gone.pdf") != null) display.timerExec(500, this);
			}
		});
		ViewerRun.item(ViewerRun.canvas().getMenu(), "1 gone.pdf").notifyListeners(SWT.Selection, new Event());
		// Once gone.pdf is dropped, other.pdf moves up to number 1.
		assertEquals("1 other.pdf", ViewerRun.item(ViewerRun.canvas().getMenu(), "other.pdf").getText());
		for (String item : new String[] { "Reload", "Print...", "Find..." }) {
			assertFalse(item, ViewerRun.item(ViewerRun.canvas().getMenu(), item).isEnabled());
		}
	}
}
