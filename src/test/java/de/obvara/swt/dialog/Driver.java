package de.obvara.swt.dialog;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;

/** Drives a blocking dialog from a helper thread. */
class Driver {
	static Display display() {
		return Display.getDefault();
	}

	/** The first control of the given type (and text, for buttons and labels) in the tree. */
	static <T extends Control> T find(Control control, Class<T> type, String text) {
		String shown = control instanceof Button ? ((Button) control).getText()
				: control instanceof Label ? ((Label) control).getText() : null;
		if (type.isInstance(control) && (text == null || text.equals(shown))) {
			return type.cast(control);
		}
		if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				T found = find(child, type, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	static void select(Button button) {
		button.notifyListeners(SWT.Selection, new Event());
	}

	static void ui(Runnable runnable) {
		display().syncExec(runnable);
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Runs the steps on a helper thread once the window shows; closes it if still open after.
	 * The display is made here, on the test's thread, so that the helper never becomes its thread.
	 */
	static void later(Window window, Runnable steps) {
		Display display = display();
		new Thread(() -> {
			sleep(500);
			try {
				steps.run();
			} finally {
				sleep(300);
				display.asyncExec(() -> {
					if (window.getShell() != null && !window.getShell().isDisposed()) {
						window.getShell().close();
					}
				});
			}
		}).start();
	}
}
