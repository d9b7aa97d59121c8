/*
 * Tests that a progress dialog shows the activity text and progress value it is given, and that
 * two real clicks on Cancel notify a listener exactly once. The clicks also disable the button and
 * leave the shell open. click posts mouse events at the button's centre, so the platform delivers
 * them as it would for a user.
 */
package de.obvara.swt.dialog;

import static de.obvara.swt.dialog.Driver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.junit.Test;

public class ProgressDialogTest {
	private static void click(Display display, Button button) {
		// Display.post expects screen coordinates, so the button-relative centre is mapped with
		// toDisplay; an 80 by 30 button, for example, gives local (40, 15).
		Point center = button.toDisplay(button.getSize().x / 2, button.getSize().y / 2);
		for (int type : new int[] { SWT.MouseMove, SWT.MouseDown, SWT.MouseUp }) {
			Event event = new Event();
			event.type = type;
			event.x = center.x;
			event.y = center.y;
			event.button = 1;
			display.post(event);
			// The loop pumps events for a fixed 150 ms rather than until idle, because the
			// platform may queue the posted event only after a short delay.
			long end = System.currentTimeMillis() + 150;
			while (System.currentTimeMillis() < end) {
				display.readAndDispatch();
			}
		}
	}

	@Test
	public void showsActivityAndProgressAndCancelNotifiesOnce() {
		Display display = display();
		ProgressDialog dialog = new ProgressDialog(null);
		// A one-element array lets the lambda below increment the count.
		int[] cancels = new int[1];
		dialog.addListener(() -> cancels[0]++);
		dialog.open();
		try {
			dialog.setActivity("Copying file 3 of 7");
			dialog.setProgress(40);
			assertEquals("Copying file 3 of 7", find(dialog.getShell(), Label.class, null).getText());
			assertEquals(40, find(dialog.getShell(), ProgressBar.class, null).getSelection());
			Button cancel = find(dialog.getShell(), Button.class, IDialogConstants.CANCEL_LABEL);
			// Posted events go to whichever window has focus, so the dialog is activated first.
			dialog.getShell().forceActive();
			click(display, cancel);
			// The second click must not raise the count above one.
			click(display, cancel);
			assertEquals(1, cancels[0]);
			assertFalse(cancel.isEnabled());
			assertFalse(dialog.getShell().isDisposed());
		} finally {
			// Closing in finally means a failed assertion does not leave the dialog open for later
			// tests.
			dialog.close();
		}
	}
}
