package dk.dortavex.jpview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.swt.graphics.Point;
import org.junit.Test;

/** The viewer started without a file, with the settings of an earlier run. */
public class PdfViewerStartTest {
	@Test
	public void startsEmptyWithStoredWindowSizeAndDisabledItems() throws Exception {
		Files.writeString(new File(ViewerRun.DIR, ".jpview").toPath(), "shellsize=620x410\nshellloc=15,25\n");
		ViewerRun.start(() -> ViewerRun.canvas() != null && ViewerRun.canvas().getMenu() != null); // SHELL.open() may dispatch
		assertEquals("JPview", PdfViewer.SHELL.getText());
		assertEquals(new Point(620, 410), PdfViewer.SHELL.getSize());
		assertEquals(0, ViewerRun.canvas().getNumPages());
		assertFalse(ViewerRun.item(ViewerRun.canvas().getMenu(), "Zoom In").isEnabled());
	}
}
