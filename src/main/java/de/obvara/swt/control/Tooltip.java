/*
 * Shows a balloon tooltip for a control after a delay, but only if the mouse is then over that
 * control or one of its descendants. The constructor creates the ToolTip on the control's shell at
 * once and schedules show() on a single-thread executor shared by all instances. show() moves to
 * the UI thread with syncExec and places the balloon 30 pixels below the cursor. close() hides and
 * disposes the balloon and clears the field, after which a pending show() does nothing.
 */
package de.obvara.swt.control;

import de.obvara.tools.concurrent.ThreadTools;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.ToolTip;

public class Tooltip {
	private static ScheduledExecutorService daemon = Executors
			.newSingleThreadScheduledExecutor(ThreadTools
					.newThreadFactoryDaemon("Tooltip timer daemon"));

	private Control control;
	private ToolTip tooltip;

	public Tooltip(Control control, String text) {
		// Defaults: a 500 ms delay and, through the four-argument constructor, autoHide false.
		this(control, text, 500);
	}

	public Tooltip(Control control, String text, boolean autoHide) {
		this(control, text, autoHide, 500);
	}

	public Tooltip(Control control, String text, boolean autoHide, long delay) {
		super();
		this.control = control;
		this.tooltip = new ToolTip(control.getShell(), SWT.BALLOON | SWT.ICON_INFORMATION);
		this.tooltip.setAutoHide(autoHide);
		this.tooltip.setMessage(text);
		daemon.schedule(new Runnable() {

			public void run() {
				show();
			}
		}, delay, TimeUnit.MILLISECONDS);
	}

	public Tooltip(Control control, String text, long delay) {
		this(control, text, false, delay);
	}

	public void close() {
		if ((tooltip == null) || tooltip.isDisposed())
			return;
		tooltip.setVisible(false);
		tooltip.dispose();
		tooltip = null;
	}

	/**
	 * Walks the parent chain upward from control; a null control, such as when the cursor is over
	 * no control, gives false.
	 */
	protected boolean isEqualOrParent(Control ancestor, Control control) {
		Control currentControl = control;
		while (currentControl != null) {
			if (currentControl == ancestor) {
				return true;
			}
			currentControl = currentControl.getParent();
		}
		return false;
	}

	protected void show() {
		if ((tooltip == null) || tooltip.isDisposed())
			return;
		Display display = tooltip.getDisplay();
		// The scheduled call runs on the executor thread, so the widget work is done on the
		// display thread; the state is checked again there because close() may have run in
		// between.
		display.syncExec(new Runnable() {

			public void run() {
				if ((tooltip == null) || tooltip.isDisposed())
					return;
				Display display = tooltip.getDisplay();
				if (display == null)
					return;
				Control cursorControl = display.getCursorControl();
				if (isEqualOrParent(control, cursorControl)) {
					Point location = display.getCursorLocation();
					location.y += 30;
					tooltip.setLocation(location);
					tooltip.setVisible(true);
				}
			}
		});
	}

}
