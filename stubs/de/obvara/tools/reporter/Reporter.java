// Stand-in for the outside library de.obvara.tools: only the members this project calls.
package de.obvara.tools.reporter;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;

/** Tells the user about errors: a message box on the UI thread, the log elsewhere. */
public class Reporter {
	private static final Reporter INSTANCE = new Reporter();

	public static Reporter get() {
		return INSTANCE;
	}

	/** style: SWT style bits of the message box, e.g. SWT.NONE. */
	public void reportError(String title, String message, Throwable t, int style) {
		Logger.getLogger(Reporter.class.getName()).log(Level.WARNING, title + ": " + message, t);
		Display display = Display.getCurrent();
		if (display != null) {
			MessageDialog.open(MessageDialog.ERROR, display.getActiveShell(), title, message, style);
		}
	}
}
