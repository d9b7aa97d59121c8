/*
 * Tests shortcuts bound at three scopes: the whole display, one shell and one control. Each test
 * sends synthetic Ctrl+R key-down events straight to widgets and counts which actions ran. The
 * display test needs real window activation, so it pumps the event loop until the wanted shell is
 * active before each press.
 */
package de.obvara.swt.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import de.obvara.swt.control.edget.EdgetCanvas;
import de.obvara.swt.control.edget.IEdgetModel;
import de.obvara.tools.event.EventType;
import de.obvara.tools.event.INotificationListener;

import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;

public class ShortcutManagerTest {
	/**
	 * The event goes through notifyListeners, so no OS focus or keyboard is involved; only
	 * listeners already hooked on the control see it.
	 */
	private static void pressCtrlR(Control control) {
		Event event = new Event();
		event.keyCode = 'r';
		event.stateMask = SWT.CTRL;
		control.notifyListeners(SWT.KeyDown, event);
	}

	private static void dispatchUntilActive(Shell shell) {
		// The wait is capped at 3000 ms and returns even if the shell never becomes active, so the
		// assertion after it reports the failure.
		long end = System.currentTimeMillis() + 3000;
		while (shell.getDisplay().getActiveShell() != shell && System.currentTimeMillis() < end) {
			if (!shell.getDisplay().readAndDispatch()) {
				// The empty timer wakes sleep() within about 20 ms, so the deadline is checked
				// again even when no other event arrives.
				shell.getDisplay().timerExec(20, () -> {});
				shell.getDisplay().sleep();
			}
		}
	}

	@Test
	public void displayShortcutIsMutedWhileAModalShellIsUp() {
		Display display = Display.getDefault();
		Shell shell = new Shell(display);
		List<String> runs = new ArrayList<String>();
		Shortcut shortcut = new Shortcut(ShortcutManager.get(display), "Ctrl+R", () -> runs.add("run"));
		try {
			Text text = new Text(shell, SWT.NONE);
			shell.open();
			pressCtrlR(text);
			assertEquals(1, runs.size());
			// While this application-modal dialog is active, the display-wide shortcut is expected
			// not to run, so the count stays at 1.
			Shell dialog = new Shell(shell, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
			dialog.open();
			dispatchUntilActive(dialog);
			pressCtrlR(text);
			assertEquals(1, runs.size());
			dialog.dispose();
			dispatchUntilActive(shell);
			pressCtrlR(text);
			assertEquals(2, runs.size());
		} finally {
			shortcut.dispose();
			shell.dispose();
		}
	}

	@Test
	public void shellShortcutEndsWithTheShell() {
		Shell other = new Shell(Display.getDefault());
		Shell shell = new Shell(Display.getDefault());
		List<String> runs = new ArrayList<String>();
		// No reference is kept because disposing the shell must end this shortcut; the press in
		// the other shell then leaves the count at 1.
		new Shortcut(ShortcutManager.get(shell), "Ctrl+R", () -> runs.add("run"));
		try {
			pressCtrlR(new Text(shell, SWT.NONE));
			shell.dispose();
			pressCtrlR(new Text(other, SWT.NONE));
			assertEquals(1, runs.size());
		} finally {
			other.dispose();
		}
	}

	@Test
	public void controlShortcutReachesChildrenAndEdgetCanvas() {
		Shell shell = new Shell(Display.getDefault());
		try {
			Composite panel = new Composite(shell, SWT.NONE);
			Text text = new Text(panel, SWT.NONE);
			EdgetCanvas canvas = new EdgetCanvas(panel, SWT.NONE, new IEdgetModel() {
				public AffineTransform getTransform() {
					return new AffineTransform();
				}

				public void addNotificationListener(EventType type, INotificationListener listener) {
				}

				public void removeNotificationListener(EventType type, INotificationListener listener) {
				}
			});
			ShortcutManager manager = ShortcutManager.get(panel);
			assertSame(manager, ShortcutManager.get(panel));
			List<String> runs = new ArrayList<String>();
			new Shortcut(manager, "Ctrl+R", () -> runs.add("first"));
			// Two shortcuts share Ctrl+R on one manager, and only the later one runs, whether the
			// key comes from the Text or from the EdgetCanvas.
			Shortcut second = new Shortcut(manager, "Ctrl+R", () -> runs.add("second"));
			pressCtrlR(text);
			pressCtrlR(canvas);
			assertEquals(List.of("second", "second"), runs);
			second.dispose();
			// After the later shortcut is disposed, the earlier one is expected to stay silent
			// too, so the count stays at 2.
			pressCtrlR(text);
			assertEquals(2, runs.size());

			List<Throwable> handled = new ArrayList<Throwable>();
			// The action's exception goes to this handler instead of escaping from
			// notifyListeners, so the press below returns normally.
			manager.setExceptionHandler(handled::add);
			new Shortcut(manager, "Ctrl+R", () -> {
				throw new IllegalStateException();
			});
			pressCtrlR(text);
			assertEquals(IllegalStateException.class, handled.get(0).getClass());
		} finally {
			shell.dispose();
		}
	}
}
