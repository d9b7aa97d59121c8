/*
 * Checks that runnables passed to asyncExec are held while this synchronizer is installed, and run
 * in submission order after release().
 */
package de.obvara.swt.control;

import static org.junit.Assert.assertEquals;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Synchronizer;
import org.junit.Test;

public class SynchOnlySynchronizerTest {
	@Test
	public void holdsAsyncRunnablesUntilReleasedThenRunsThemInOrder() {
		Display display = Display.getDefault();
		SynchOnlySynchronizer synchronizer = new SynchOnlySynchronizer(display);
		display.setSynchronizer(synchronizer);
		StringBuilder log = new StringBuilder();
		try {
			display.asyncExec(() -> log.append('A'));
			display.asyncExec(() -> log.append('B'));
			while (display.readAndDispatch()) {
			}
			assertEquals("", log.toString());
			synchronizer.release();
			while (display.readAndDispatch()) {
			}
			assertEquals("AB", log.toString());
		} finally {
			// A plain Synchronizer is put back so that later tests on the shared default display
			// get normal asyncExec.
			display.setSynchronizer(new Synchronizer(display));
		}
	}
}
