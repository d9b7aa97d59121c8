/*
 * Checks that a Tooltip looks for the cursor only after its delay, and only finds it over its own
 * control. Probe counts the isEqualOrParent calls, and a posted OS mouse move puts the real cursor
 * over the first of two labels.
 */
package de.obvara.swt.control;

import static org.junit.Assert.assertEquals;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

public class TooltipTest {
	/** Counts the cursor checks of show() and those that find the cursor over the control. */
	private static class Probe extends Tooltip {
		int checks;

		int over;

		Probe(Control control) {
			super(control, "hello", 100);
		}

		@Override
		protected boolean isEqualOrParent(Control ancestor, Control control) {
			boolean result = super.isEqualOrParent(ancestor, control);
			checks++;
			over += result ? 1 : 0;
			return result;
		}
	}

	/**
	 * Keeps dispatching events for the given time so that timers can fire, and yields whenever the
	 * queue is empty.
	 */
	private static void wait(Display display, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			if (!display.readAndDispatch()) {
				Thread.yield();
			}
		}
	}

	@Test
	public void showsAfterTheDelayOnlyWhileTheCursorIsOverTheControl() {
		Display display = Display.getDefault();
		Shell shell = new Shell(display);
		shell.setLayout(new FillLayout());
		Label over = new Label(shell, SWT.NONE);
		over.setText("over");
		Label away = new Label(shell, SWT.NONE);
		away.setText("away");
		shell.setBounds(0, 0, 300, 100);
		shell.open();
		try {
			wait(display, 300);
			Point center = over.toDisplay(over.getSize().x / 2, over.getSize().y / 2);
			Event move = new Event();
			move.type = SWT.MouseMove;
			move.x = center.x;
			move.y = center.y;
			// Display.post sends a real OS mouse move, so the cursor itself sits at the centre of
			// the first label.
			display.post(move);
			wait(display, 300);
			Probe shown = new Probe(over);
			Probe hidden = new Probe(away);
			wait(display, 30);
			// After 30 ms neither probe has checked the cursor yet.
			assertEquals(0, shown.checks);
			wait(display, 600);
			// By about 630 ms the first probe has found the cursor over its label once, and the
			// second has checked once without finding it.
			assertEquals(1, shown.over);
			assertEquals(1, hidden.checks);
			assertEquals(0, hidden.over);
			shown.close();
			// A second close() is expected to pass without an exception.
			shown.close();
		} finally {
			shell.dispose();
		}
	}
}
