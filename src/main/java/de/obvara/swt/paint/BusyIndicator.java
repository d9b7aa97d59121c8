/*
 * Paints an animated spinner over the center of an SWT control until it is released. One scheduler
 * thread, shared by every indicator, ticks on a fixed delay and only posts update() to the display
 * thread through asyncExec. update captures the 80x80 pixels under the spinner once, composes a
 * gray ring and a moving dot into an off-screen buffer, then copies that buffer onto the control.
 * release cancels the ticks, disposes both images and paints the captured pixels back; it runs on
 * dispose() or on the control's dispose event.
 */
package de.obvara.swt.paint;

import de.obvara.tools.concurrent.ThreadTools;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

/**
 * Shows a simple progress indicator for longer running processes. The
 * indicator is an animated circle that is painted over the center of the
 * control.
 * <p>
 * The indicator is released automatically after a dispose event of the
 * control, so for usual use there is no need to dispose of the indicator
 * directly.
 * 
 */
@SuppressWarnings("all")
public class BusyIndicator {
	/**
	 * Radius of the moving dot, which is drawn as a 16x16 oval.
	 */
	private static final int RADIUS2 = 8;

	private static final int SEGMENTS = 36;

	private static final int INITIAL_DELAY = 200;

	private static final int DELAY = 100;

	private static final int WIDTH = 80;

	private static final int HALF = WIDTH >> 1;

	private static final int RADIUS1 = HALF - 10;

	/**
	 * Shared by all instances; its tasks never touch SWT themselves and only enqueue work on the
	 * display thread.
	 */
	private static ScheduledExecutorService busyExecutor = Executors
			.newSingleThreadScheduledExecutor(ThreadTools
					.newThreadFactoryDaemon("BusyIndicator"));

	/**
	 * Dot centers relative to the spinner center: 36 points on a circle of radius 30, 10 degrees
	 * apart.
	 */
	private static Point[] circle = new Point[SEGMENTS];

	static {
		for (int i = 0; i < SEGMENTS; i++) {
			// For example, i = 9 gives alpha = 2/36 * 9 * pi = pi/2, so the point is (0, 30) after
			// truncation.
			double alpha = (float) 2 / SEGMENTS * i * Math.PI;
			circle[i] = new Point((int) (Math.cos(alpha) * RADIUS1),
					(int) (Math.sin(alpha) * RADIUS1));
		}
	}

	/**
	 * Class-wide override for createDefaultColor; while null, the system blue is used.
	 */
	private static Color defaultColor = null;

	public static Color getDefaultColor() {
		return defaultColor;
	}

	public static void setDefaultColor(Color defaultColor) {
		BusyIndicator.defaultColor = defaultColor;
	}

	final private Control control;

	final private Display display;

	/**
	 * Index into circle of the current dot; it wraps modulo 36.
	 */
	private int busyCounter = 0;

	/**
	 * Control pixels under the spinner, captured on the first update and painted back by release.
	 */
	private Image backImage;

	private int centerX;

	private int centerY;

	/**
	 * Top-left corner of the 80x80 spinner area, fixed at construction, so a later resize of the
	 * control does not move it.
	 */
	private int x;

	private int y;

	private Image bufferImage;

	/**
	 * Null means released: isDisposed reports true and update does nothing.
	 */
	private ScheduledFuture busyFuture;

	private Color color;

	/**
	 * Create a busy indicator for control.
	 * 
	 * @param control
	 *            the control to display the indicator for.
	 */
	public BusyIndicator(Control control) {
		super();
		this.control = control;
		control.addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent e) {
				onDispose();
			}
		});
		display = control.getDisplay();
		// For a 400x300 control the center is (200,150) and the spinner area starts at (160,110).
		Point size = control.getSize();
		centerX = size.x >> 1;
		centerY = size.y >> 1;
		x = centerX - HALF;
		y = centerY - HALF;
		// defer into display's thread
		final Runnable updater = new Runnable() {
			@Override
			public void run() {
				update();
			}
		};
		// defer into a scheduler
		busyFuture = busyExecutor.scheduleWithFixedDelay(new Runnable() {
			@Override
			public void run() {
				if (!display.isDisposed()) {
					display.asyncExec(updater);
				}
			}
		}, getInitialDelay(), getDelay(), TimeUnit.MILLISECONDS);
	}

	protected Color createDefaultColor() {
		if (getDefaultColor() != null) {
			return getDefaultColor();
		}
		return display.getSystemColor(SWT.COLOR_BLUE);
	}

	public void dispose() {
		release();
	}

	public Color getColor() {
		return color;
	}

	protected int getDelay() {
		return DELAY;
	}

	protected int getInitialDelay() {
		return INITIAL_DELAY;
	}

	public boolean isDisposed() {
		if (busyFuture == null) {
			return true;
		}
		return false;
	}

	protected void onDispose() {
		release();
	}

	/**
	 * The future is cleared first, so an update already queued on the display thread returns at
	 * its guard. A second call finds every field null and does nothing.
	 */
	protected void release() {
		if (busyFuture != null) {
			busyFuture.cancel(false);
			busyFuture = null;
		}
		if (bufferImage != null) {
			bufferImage.dispose();
			bufferImage = null;
		}
		if (backImage != null) {
			if (!((control == null) || (control.isDisposed()))) {
				GC canvasGC = new GC(control);
				try {
					canvasGC.drawImage(backImage, 0, 0, WIDTH, WIDTH, x, y,
							WIDTH, WIDTH);
				} finally {
					canvasGC.dispose();
				}
			}
			backImage.dispose();
			backImage = null;
		}
	}

	public void setColor(Color color) {
		this.color = color;
	}

	protected void update() {
		// Guards updates that were queued before release or that arrive after the control is gone.
		if ((busyFuture == null) || (control == null) || (control.isDisposed())) {
			return;
		}
		if (bufferImage == null) {
			bufferImage = new Image(display, WIDTH, WIDTH);
		}
		// Captured only once, so later changes to the control under the spinner are painted over
		// by this old copy.
		if (backImage == null) {
			// save the visible client area
			backImage = new Image(display, WIDTH, WIDTH);
			GC canvasGC = new GC(control);
			try {
				canvasGC.copyArea(backImage, x, y);
			} finally {
				canvasGC.dispose();
			}
		}
		// draw popup in buffer
		if (color == null) {
			color = createDefaultColor();
		}
		GC imageGC = new GC(bufferImage);
		try {
			imageGC.setLineWidth(4);
			imageGC.setAntialias(SWT.ON);
			// Restoring the saved background first erases the previous ring and dot in the buffer.
			imageGC.drawImage(backImage, 0, 0, WIDTH, WIDTH, 0, 0, WIDTH, WIDTH);
			imageGC.setForeground(display.getSystemColor(SWT.COLOR_GRAY));
			busyCounter = (busyCounter + 1) % SEGMENTS;
			// Ring of diameter 60 at offset 10, centered at 40 with radius 30, the same path the
			// dot follows.
			imageGC.drawOval(10, 10, 60, 60);
			imageGC.setBackground(display.getSystemColor(SWT.COLOR_GRAY));
			int posX = circle[busyCounter].x;
			int posY = circle[busyCounter].y;
			imageGC.setBackground(color);
			// With busyCounter 9, the point (0,30) gives an oval at (32,62) of size 16.
			imageGC.fillOval(HALF + posX - RADIUS2, HALF + posY - RADIUS2,
					RADIUS2 * 2, RADIUS2 * 2);
			imageGC.setForeground(display
					.getSystemColor(SWT.COLOR_BLACK));
			imageGC.setLineWidth(1);
			imageGC.drawOval(HALF + posX - RADIUS2, HALF + posY - RADIUS2,
					RADIUS2 * 2, RADIUS2 * 2);
		} finally {
			imageGC.dispose();
		}
		// now paint
		GC canvasGC = new GC(control);
		try {
			canvasGC.drawImage(bufferImage, 0, 0, WIDTH, WIDTH, x, y, WIDTH,
					WIDTH);
		} finally {
			canvasGC.dispose();
		}
	}
}
