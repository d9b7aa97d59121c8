/*
 * Carries out one repaint pass for a Repainter's editor in stages. doScroll shifts pixels from
 * sourceImage into fastImage and adds the uncovered strips to the invalid region and area. doFast
 * forwards a fast repaint event clipped to that region, and doPrepare picks resultImage: a copy
 * when Repainter.renderConcurrent is set, otherwise fastImage itself. run and doSlow forward the
 * slow event into resultImage and report finished, cancelled or failed to the repainter.
 * fastImage, sourceImage, invalidRegion and invalidArea are never assigned here and must be set
 * before these stages run.
 */
package de.obvara.swt.paint;

import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.util.logging.Level;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.Region;
import org.eclipse.swt.widgets.Event;

/**
 * The base class for a specific repaint task. The fast paint is done into the
 * fast image, the slow paint is executed "off line" into the result image.
 */
@SuppressWarnings("all")
public class RepaintTask<T> implements Runnable {

	private static final int CANCELLED = 2;

	private static final int FAILED = 4;

	private static final int FINISHED = 3;

	private static final int IDLE = 0;

	private static final int RUNNING = 1;

	public Color background;

	protected boolean clear = false;

	protected Rectangle drawRect;

	/**
	 * Original paint event; its bounds, state mask and widget are copied into every forwarded
	 * event.
	 */
	final Event event;

	protected Image fastImage;

	public Color foreground;

	public int hBorder;

	public final int height;

	protected Area invalidArea;

	protected Region invalidRegion;

	public T page;

	public int panelHeight;

	public int panelWidth;

	protected volatile boolean renderOffline = false;

	final Repainter repainter;

	public AffineTransform transform;

	protected Image resultImage;

	/**
	 * Strips that the shifted pixels do not cover; null until doScroll actually shifts.
	 */
	private Area scrollArea = null;

	private Region scrollRegion = null;

	protected Area sourceArea;

	protected Image sourceImage;

	protected Region sourceRegion;

	/**
	 * Guarded by this. run moves IDLE to RUNNING; cancel and doSlowCancelled set CANCELLED,
	 * doSlowError sets FAILED and setFinished sets FINISHED.
	 */
	private int state = IDLE;

	public int vBorder;

	public final int width;

	/**
	 * Scroll origin of this pass, compared with repainter.currentX and currentY to find the shift.
	 */
	public final int x;

	public final int y;

	public RepaintTask(Repainter repainter, Event e, int x, int y) {
		super();
		this.repainter = repainter;
		this.event = e;
		this.drawRect = new Rectangle(e.x, e.y, e.width, e.height);
		Rectangle rect = repainter.editor.getClientArea();
		this.x = x;
		this.y = y;
		this.width = rect.width;
		this.height = rect.height;
		// clone transform
		transform = (AffineTransform) repainter.editor.getModel().getTransform()
				.clone();
	}

	/**
	 * Spins on the clock without sleeping for at least millis milliseconds.
	 */
	protected void busyWait(int millis) {
		long start = System.currentTimeMillis();
		long stop = System.currentTimeMillis();
		while ((stop - start) < millis) {
			stop = System.currentTimeMillis();
		}
	}

	/**
	 * Returns true if the task is now or was already cancelled, and false once it has finished or
	 * failed. A RUNNING task is only flagged, and doSlow sees the flag at its next check.
	 */
	protected boolean cancel() {
		synchronized (this) {
			if ((state == CANCELLED) || (state == FINISHED) || (state == FAILED)) {
				return (state == CANCELLED);
			}
			state = CANCELLED;
			return true;
		}
	}

	/**
	 * Example: currentX 100, x 130, currentWidth 500 gives srcRect x 30 width 470 and destRect x 0
	 * width 470, so the content moves left by 30. Widths and heights clamp to 0 when the shift
	 * exceeds the old size.
	 */
	protected Rectangle[] computeRectangles() {
		Rectangle srcRect = new Rectangle(0, 0, repainter.currentWidth,
				repainter.currentHeight);
		Rectangle destRect = new Rectangle(0, 0, repainter.currentWidth,
				repainter.currentHeight);
		if (x > repainter.currentX) {
			// scroll left
			srcRect.x = x - repainter.currentX;
			srcRect.width = repainter.currentWidth - srcRect.x;
			if (srcRect.width < 0) {
				srcRect.width = 0;
			}
			destRect.width = srcRect.width;
		} else {
			// scroll right
			destRect.x = repainter.currentX - x;
			srcRect.width = repainter.currentWidth - destRect.x;
			if (srcRect.width < 0) {
				srcRect.width = 0;
			}
			destRect.width = srcRect.width;
		}
		if (y > repainter.currentY) {
			// scroll up
			srcRect.y = y - repainter.currentY;
			srcRect.height = repainter.currentHeight - srcRect.y;
			if (srcRect.height < 0) {
				srcRect.height = 0;
			}
			destRect.height = srcRect.height;
		} else {
			// scroll down
			destRect.y = repainter.currentY - y;
			srcRect.height = repainter.currentHeight - destRect.y;
			if (srcRect.height < 0) {
				srcRect.height = 0;
			}
			destRect.height = srcRect.height;
		}
		return new Rectangle[] { srcRect, destRect };
	}

	protected void doEmpty() {
		doEmptyFinished();
	}

	protected void doEmptyFinished() {
		repainter.emptyFinished(this);
	}

	protected void doFast() {
		// && binds tighter than ||, so this paints when clear is set or a non-empty scroll strip
		// exists.
		if (clear || (scrollRegion != null) && !scrollRegion.isEmpty()) {
			GC fastGC = null;
			try {
				fastGC = new GC(fastImage);
				fastGC.setClipping(invalidRegion);
				notifyListeners(fastGC, Repainter.EVT_REPAINTFAST);
			} catch (Throwable t) {
				PACKAGE.Log.log(Level.WARNING, "doFast exception", t); //$NON-NLS-1$
			} finally {
				if (fastGC != null) {
					fastGC.dispose();
				}
			}
		}
	}

	protected void doPrepare() {
		// use a separate copy of the fast image
		if (Repainter.renderConcurrent) {
			resultImage = new Image(repainter.getDisplay(), fastImage, SWT.NONE);
		} else {
			// not concurrent, the fast image is used for the result
			resultImage = fastImage;
		}
	}

	protected void doScroll() {
		if ((sourceImage == null) || clear) {
			return;
		}
		// Same origin and size as the previous image: there is nothing to shift, and scrollRegion
		// stays null.
		if ((x == repainter.currentX) && (y == repainter.currentY)
				&& (width == repainter.currentWidth)
				&& (height == repainter.currentHeight)) {
			return;
		}
		GC fastGC = null;
		try {
			fastGC = new GC(fastImage);
			scrollRegion = new Region(repainter.getDisplay());
			scrollRegion.add(0, 0, width, height);
			scrollArea = new Area(new Rectangle2D.Float(0, 0, width, height));
			Rectangle[] rects = computeRectangles();
			Rectangle srcRect = rects[0];
			Rectangle destRect = rects[1];
			// In the example above, dx = 0 - 30 = -30.
			int dx = destRect.x - srcRect.x;
			int dy = destRect.y - srcRect.y;
			// Pending invalid parts move with the pixels. The full area minus destRect, which is x
			// 470 to 500 in the example, is then added as newly invalid.
			invalidRegion.translate(dx, dy);
			invalidArea.transform(AffineTransform.getTranslateInstance(dx, dy));
			scrollRegion.subtract(destRect.x, destRect.y, destRect.width,
					destRect.height);
			scrollArea.subtract(new Area(new Rectangle2D.Float(destRect.x,
					destRect.y, destRect.width, destRect.height)));
			invalidRegion.add(scrollRegion);
			invalidArea.add(scrollArea);
			// A separate source image is drawn whole at the offset; the same image is copied onto
			// itself.
			if (sourceImage != fastImage) {
				fastGC.drawImage(sourceImage, dx, dy);
			} else {
				fastGC.copyArea(srcRect.x, srcRect.y, srcRect.width,
						srcRect.height, destRect.x, destRect.y, false);
			}
		} catch (Throwable t) {
			PACKAGE.Log.log(Level.WARNING, "doScroll exception", t); //$NON-NLS-1$
		} finally {
			if (fastGC != null) {
				fastGC.dispose();
			}
		}
	}

	protected void doSlow() {
		// Thread.interrupted clears the interrupt flag as it tests it.
		if (Thread.interrupted() || isCancelled()) {
			doSlowCancelled();
			return;
		}
		GC resultGC = null;
		try {
			resultGC = new GC(resultImage);
			resultGC.setAdvanced(true);
			if (Thread.interrupted() || isCancelled() || (repainter.editor == null)
					|| repainter.editor.isDisposed()) {
				doSlowCancelled();
				return;
			}
			resultGC.setClipping(invalidRegion);
			notifyListeners(resultGC, Repainter.EVT_REPAINTSLOW);
		} catch (Throwable t) {
			doSlowError(t);
			return;
		} finally {
			if (resultGC != null) {
				resultGC.dispose();
			}
		}
		doSlowFinished();
	}

	protected void doSlowCancelled() {
		synchronized (this) {
			state = CANCELLED;
		}
		repainter.slowCancelled(this);
	}

	protected void doSlowError(Throwable t) {
		synchronized (this) {
			state = FAILED;
		}
		repainter.slowError(this, t);
	}

	protected void doSlowFinished() {
		repainter.slowFinished(this);
	}

	/**
	 * Shows what the fast paint covered: only the scroll strips after a shift, otherwise the whole
	 * invalid area.
	 */
	public Area getFastArea() {
		if (!clear && (scrollArea != null)) {
			return scrollArea;
		}
		return invalidArea;
	}

	public Area getInvalidArea() {
		return invalidArea;
	}

	protected synchronized int getState() {
		return state;
	}

	protected synchronized boolean isCancelled() {
		if (state == CANCELLED) {
			return true;
		}
		return false;
	}

	protected synchronized boolean isFailed() {
		if (state == FAILED) {
			return true;
		}
		return false;
	}

	protected synchronized boolean isFinished() {
		if (state == FINISHED) {
			return true;
		}
		return false;
	}

	protected void notifyListeners(GC gc, int eventType) {
		if ((repainter.editor == null) || repainter.editor.isDisposed()) {
			return;
		}
		Event forwardEvent = new Event();
		forwardEvent.gc = gc;
		forwardEvent.type = eventType;
		forwardEvent.data = this;
		forwardEvent.x = this.event.x;
		forwardEvent.y = this.event.y;
		forwardEvent.width = this.event.width;
		forwardEvent.height = this.event.height;
		forwardEvent.stateMask = this.event.stateMask;
		forwardEvent.widget = this.event.widget;
		repainter.editor.notifyListeners(eventType, forwardEvent);
	}

	/**
	 * resultImage is disposed only when it is a separate copy; fastImage, sourceImage and
	 * invalidRegion are left alone.
	 */
	protected void release() {
		if ((resultImage != null) && (resultImage != fastImage)) {
			resultImage.dispose();
			resultImage = null;
		}
		if (scrollRegion != null) {
			scrollRegion.dispose();
			scrollRegion = null;
		}
	}

	@Override
	public void run() {
		synchronized (this) {
			// Only IDLE advances, so a task cancelled before it starts stays CANCELLED and doSlow
			// reports the cancellation.
			if (state == IDLE) {
				state = RUNNING;
			}
		}
		try {
			doSlow();
		} catch (Exception e) {
		}
		// Clears any interrupt set during the pass so it does not carry over to the thread's next
		// work.
		Thread.interrupted();
	}

	protected synchronized void setFinished() {
		state = FINISHED;
	}

}
