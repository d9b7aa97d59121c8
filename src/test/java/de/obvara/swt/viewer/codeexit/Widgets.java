/*
 * Finds widgets by type or by shell title and acts on them for SWT tests without real mouse input.
 * press fires Selection directly, and later defers a runnable so it runs once a modal loop has
 * started.
 */
package de.obvara.swt.viewer.codeexit;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;

/** Finds and presses widgets as a user would. */
class Widgets {
	/**
	 * The search is pre-order, parent before children, so get(0) is the first match in creation
	 * order.
	 */
	static <W extends Control> List<W> find(Control control, Class<W> type) {
		List<W> result = new ArrayList<>();
		if (type.isInstance(control)) {
			result.add(type.cast(control));
		}
		if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				result.addAll(find(child, type));
			}
		}
		return result;
	}

	static void press(Button button) {
		// The Selection listeners are called straight away, with no mouse event, so the button
		// need not be visible on screen.
		button.notifyListeners(SWT.Selection, new Event());
	}

	static Shell shell(String title) {
		for (Shell shell : Display.getDefault().getShells()) {
			// Disposed shells are skipped; the first shell whose title matches is returned, or
			// null if none does.
			if (!shell.isDisposed() && title.equals(shell.getText())) {
				return shell;
			}
		}
		return null;
	}

	/** Runs r from the event loop of the dialog that is about to open. */
	static void later(Runnable r) {
		// The 200 ms delay lets the caller enter the dialog's blocking open before r runs on the
		// UI thread.
		Display.getDefault().timerExec(200, r);
	}
}
