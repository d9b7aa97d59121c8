/*
 * Checks that an EdgetCanvas's Repainter fills its currentImage buffer from the layer's edgets.
 * With concurrent rendering on, it paints on a thread named "repaint thread"; with it off, on the
 * UI thread; once it is on again, on a daemon thread. The test edget records each thread that
 * calls its paint method, and dispatchUntil pumps the event loop until a condition holds or 5
 * seconds pass. The concurrency switch is static, so finally turns it back on for other tests.
 */
package de.obvara.swt.paint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.obvara.swt.control.edget.EdgetAdapter;
import de.obvara.swt.control.edget.EdgetCanvas;
import de.obvara.swt.control.edget.EdgetEvent;
import de.obvara.swt.control.edget.IEdgetModel;
import de.obvara.tools.event.EventType;
import de.obvara.tools.event.INotificationListener;

import java.awt.geom.AffineTransform;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

public class RepainterTest {
	private static RGB rgbAt(Repainter repainter, int x, int y) {
		// The palette maps the raw pixel value to an RGB, so this works for both direct and
		// indexed image data.
		ImageData data = repainter.currentImage.getImageData();
		return data.palette.getRGB(data.getPixel(x, y));
	}

	private static void dispatchUntil(Display display, BooleanSupplier done) {
		long end = System.currentTimeMillis() + 5000;
		while (System.currentTimeMillis() < end && !done.getAsBoolean()) {
			if (!display.readAndDispatch()) {
				// Rendering may finish on another thread without posting a UI event, so the empty
				// 20 ms timer wakes sleep and lets the condition be checked again.
				display.timerExec(20, () -> {});
				display.sleep();
			}
		}
	}

	@Test
	public void rendersIntoTheBufferOffTheUiThreadOrSynchronously() {
		Display display = Display.getDefault();
		Shell shell = new Shell(display);
		try {
			// A model with an identity transform and no-op listener registration is enough for the
			// canvas to paint.
			EdgetCanvas canvas = new EdgetCanvas(shell, SWT.NONE, new IEdgetModel() {
				public AffineTransform getTransform() {
					return new AffineTransform();
				}

				public void addNotificationListener(EventType type, INotificationListener listener) {
				}

				public void removeNotificationListener(EventType type, INotificationListener listener) {
				}
			});
			canvas.setBounds(0, 0, 100, 100);
			Color green = display.getSystemColor(SWT.COLOR_GREEN);
			// The paint thread adds entries while the UI thread streams and clears them, so the
			// list must tolerate concurrent access.
			List<Thread> threads = new CopyOnWriteArrayList<Thread>();
			canvas.getLayer(0).addEdget(new EdgetAdapter() {
				@Override
				protected void onPaintAlways(EdgetEvent event) {
					threads.add(Thread.currentThread());
					event.gc.setBackground(green);
					event.gc.fillRectangle(0, 0, 100, 100);
				}
			});
			shell.open();
			Repainter repainter = canvas.getRepainter();
			// All three conditions are needed: the buffer may exist before the green fill reaches
			// it, and an early paint may have run on the UI thread.
			dispatchUntil(display, () -> repainter.currentImage != null
					&& threads.stream().anyMatch(t -> t != Thread.currentThread())
					&& rgbAt(repainter, 50, 50).equals(green.getRGB()));
			assertEquals(green.getRGB(), rgbAt(repainter, 50, 50));
			assertTrue(threads.stream().anyMatch(t -> t.getName().equals("repaint thread")));

			Repainter.setRenderConcurrent(false);
			threads.clear();
			canvas.redraw();
			dispatchUntil(display, () -> !threads.isEmpty());
			// Exactly one entry is expected: the synchronous paint, on the test's own thread.
			assertEquals(List.of(Thread.currentThread()), threads);

			Repainter.setRenderConcurrent(true);
			threads.clear();
			canvas.redraw();
			dispatchUntil(display, () -> threads.stream().anyMatch(Thread::isDaemon));
			assertTrue(threads.stream().anyMatch(Thread::isDaemon));
		} finally {
			// The static switch is restored even when an assertion fails.
			Repainter.setRenderConcurrent(true);
			shell.dispose();
		}
	}
}
