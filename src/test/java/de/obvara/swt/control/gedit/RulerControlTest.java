/*
 * Paints a horizontal and a vertical RulerControl into an image and checks single pixels for
 * centimetre lines, half-centimetre ticks and the red position marker, before and after a zoom. It
 * then checks that releasing the mouse outside a ruler adds a guide to the RasterModel.
 */
package de.obvara.swt.control.gedit;

import static org.junit.Assert.assertEquals;

import de.obvara.swt.paint.Repainter;
import de.obvara.tools.event.AttributeChangedEvent;
import de.obvara.tools.event.EventDispatcher;
import de.obvara.tools.event.EventType;
import de.obvara.tools.event.INotificationListener;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

public class RulerControlTest {
	private static final RGB BLACK = new RGB(0, 0, 0);
	private static final RGB WHITE = new RGB(255, 255, 255);
	private static final RGB RED = new RGB(255, 0, 0);

	/** Model to device: x' = 10 + zoom * x, y' = 5 + zoom * y. */
	static class Model implements IGEditModel {
		/**
		 * Starts as a pure translation by (10, 5); zoom scales after it, so the offset itself is
		 * never scaled.
		 */
		final AffineTransform transform = new AffineTransform(1, 0, 0, 1, 10, 5);
		final EventDispatcher dispatcher = new EventDispatcher(this);

		public AffineTransform getTransform() {
			return transform;
		}

		public void addNotificationListener(EventType type, INotificationListener listener) {
			dispatcher.addNotificationListener(type, listener);
		}

		public void removeNotificationListener(EventType type, INotificationListener listener) {
			dispatcher.removeNotificationListener(type, listener);
		}

		/**
		 * Scales the shared transform in place, so every holder of it sees the new zoom, and then
		 * tells listeners.
		 */
		void zoom(double factor) {
			transform.scale(factor, factor);
			dispatcher.triggerEvent(new AttributeChangedEvent(this, ATTR_EDGETMODELTRANSFORM, null, transform));
		}
	}

	/**
	 * Sends both repaint events with one GC on a 300 by 300 image, so both passes land in one
	 * picture, and returns its pixels.
	 */
	private static ImageData paint(RulerControl ruler) {
		Image image = new Image(ruler.getDisplay(), 300, 300);
		GC gc = new GC(image);
		Event event = new Event();
		event.gc = gc;
		ruler.notifyListeners(Repainter.EVT_REPAINTSLOW, event);
		ruler.notifyListeners(Repainter.EVT_REPAINTTRANSIENT, event);
		gc.dispose();
		ImageData data = image.getImageData();
		image.dispose();
		return data;
	}

	/**
	 * The pixel value is looked up in the palette, so colours compare as RGB whatever the image
	 * depth.
	 */
	private static RGB rgb(ImageData data, int x, int y) {
		return data.palette.getRGB(data.getPixel(x, y));
	}

	private static void mouseUp(RulerControl ruler, int x, int y) {
		Event event = new Event();
		event.x = x;
		event.y = y;
		ruler.notifyListeners(SWT.MouseUp, event);
	}

	@Test
	public void scaleMarkerZoomAndGuidesDraggedOut() {
		Shell shell = new Shell(Display.getDefault());
		try {
			Model model = new Model();
			RasterModel raster = new RasterModel();
			raster.setModelRect(new Rectangle2D.Float(0, 0, 500, 500));
			RulerControl horizontal = new RulerControl(shell, SWT.NONE, model);
			horizontal.setBounds(0, 0, 300, 24);
			horizontal.setRasterModel(raster);
			// Model x 100 maps to device 10 + 100 = 110, where the red marker is expected.
			horizontal.setPositionModel(new Point2D.Float(100, 0));
			RulerControl vertical = new RulerControl(shell, SWT.NONE, model);
			vertical.setHorizontal(false);
			vertical.setBounds(0, 30, 24, 300);
			vertical.setRasterModel(raster);
			shell.open();

			// cm lines at 10 and 38 (1 cm = 28.35 pt), a half-cm tick at 24, the marker at 110
			ImageData data = paint(horizontal);
			assertEquals(BLACK, rgb(data, 10, 5));
			assertEquals(BLACK, rgb(data, 38, 5));
			assertEquals(WHITE, rgb(data, 30, 5));
			assertEquals(BLACK, rgb(data, 24, 20));
			assertEquals(WHITE, rgb(data, 24, 5));
			assertEquals(RED, rgb(data, 110, 16));
			// The vertical ruler draws model 0 at device y 5, the transform's y offset.
			assertEquals(BLACK, rgb(paint(vertical), 20, 5));

			model.zoom(2);
			data = paint(horizontal);
			// At zoom 2 the 1 cm line moves to 10 + 2 × 28.35 = 66.7 (pixel 66), pixel 38 turns
			// white, and the marker moves to 10 + 2 × 100 = 210.
			assertEquals(BLACK, rgb(data, 66, 5));
			assertEquals(WHITE, rgb(data, 38, 5));
			assertEquals(RED, rgb(data, 210, 16));

			// Both releases fall inside the 24 pixel thickness of their ruler, so no guide is
			// made.
			mouseUp(horizontal, 50, 10);
			mouseUp(vertical, 10, 50);
			assertEquals(0, raster.getHorizontalGuides().length + raster.getVerticalGuides().length);
			// A release 105 pixels down, past the ruler, makes a guide at model y (105 - 5) / 2 =
			// 50; the vertical ruler's release at x 100 gives (100 - 10) / 2 = 45.
			mouseUp(horizontal, 50, 105);
			mouseUp(vertical, 100, 50);
			assertEquals(50f, raster.getHorizontalGuides()[0].getValue(), 0f);
			assertEquals(45f, raster.getVerticalGuides()[0].getValue(), 0f);
		} finally {
			shell.dispose();
		}
	}
}
