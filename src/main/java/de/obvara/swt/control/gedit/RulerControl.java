/*
 * Draws an editor ruler, horizontal or vertical, with gray areas outside the model rectangle, a
 * white area inside, unit ticks, integer labels and a red position marker, and adds a guide when a
 * mouse release ends beyond the ruler's depth. Paint code is written once along the ruler axis:
 * width is the length along the ruler, height the depth across it, and the my* helpers swap
 * coordinates for the vertical case. Changes from the attached RasterModel (ruler unit, ruler
 * delta, model rectangle) and from the editor model (transform, editor rectangle) refresh cached
 * pixel values through updateScale, updateRect and updatePosition, followed by a redraw. Those
 * cached values use the orientation current at update time, so setHorizontal alone does not
 * refresh them.
 */
package de.obvara.swt.control.gedit;

import de.obvara.swt.control.edget.EdgetAdapter;
import de.obvara.swt.control.edget.EdgetCanvas;
import de.obvara.swt.control.edget.EdgetEvent;
import de.obvara.tools.enumeration.common.EnumDistanceUnit;
import de.obvara.tools.event.AttributeChangedEvent;
import de.obvara.tools.event.Event;
import de.obvara.tools.event.INotificationListener;
import de.obvara.tools.geometry.GeometryTools;

import java.awt.geom.Point2D;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;

public class RulerControl extends EdgetCanvas {
	/**
	 * Edget added to layer 2 by initGUI; it paints the ruler and reacts to mouse releases.
	 */
	public class RulerEdget extends EdgetAdapter {

		/**
		 * A release deeper than the ruler (device coordinate across the axis larger than height)
		 * counts as a drag onto the canvas and adds a guide at the model coordinate of that axis.
		 */
		@Override
		protected void onMouseUp(EdgetEvent event) {
			super.onMouseUp(event);
			if (horizontal) {
				if (event.deviceY > height) {
					getRasterModel().addHorizontalGuide(event.y);
				}
			} else {
				if (event.deviceX > height) {
					getRasterModel().addVerticalGuide(event.x);
				}
			}
		}

		/**
		 * onPaintAlways reads rasterModel without a null check, so setRasterModel must have been
		 * called with a model before the first paint.
		 */
		@Override
		protected void onPaintAlways(EdgetEvent event) {
			if (RulerControl.this.isDisposed()) {
				return;
			}
			GC gc = event.gc;
			gc.setAdvanced(false);
			gc.setLineWidth(1);
			// In countDown mode the transform flips the axis (rectMin > rectMax), so fills start
			// at rectMax and use -delta as a positive width; e.g. rectMin 300, rectMax 100 gives
			// delta -200 and a white area from 100 that is 200 wide.
			if (countDown) {
				gc.setBackground(colorGray);
				myFillRectangle(gc, rectMin, BORDER, min - rectMin, height);
				myFillRectangle(gc, max, BORDER, rectMax - max, height);
				gc.setBackground(colorWhite);
				myFillRectangle(gc, rectMax, BORDER, -delta, height);
			} else {
				gc.setBackground(colorGray);
				myFillRectangle(gc, min, BORDER, rectMin, height);
				myFillRectangle(gc, rectMax, BORDER, max - rectMax, height);
				gc.setBackground(colorWhite);
				myFillRectangle(gc, rectMin, BORDER, delta, height);
			}
			gc.setForeground(colorBlack);
			myDrawLine(gc, BORDER, height - BORDER - 1, width, height - BORDER
					- 1);
			gc.setFont(font);
			// The walk starts at the model rectangle's pixel start with a label value taken from
			// its minimum X, and advances by one ruler step per loop.
			float x = rectMin;
			float xAbsolute = (float) rasterModel.getModelRect().getMinX();
			int xAbsoluteInt = (int) xAbsolute;
			// Starting one below the integer label guarantees that the first major tick always
			// gets a label.
			int xAbsoluteBefore = xAbsoluteInt - 1;
			// The loop stops once x reaches or passes rectMax in the direction the ruler counts.
			for (;;) {
				if (countDown) {
					if (x <= rectMax) {
						break;
					}
				} else {
					if (x >= rectMax) {
						break;
					}
				}
				myDrawLine(gc, (int) x, BORDER, (int) x, height);
				// A label is drawn only when the integer part changes; with rulerDelta 0.5
				// starting at 0, the values 0, 0.5, 1.0 give labels 0, none, 1.
				if (xAbsoluteBefore != xAbsoluteInt) {
					myDrawString(gc, String.valueOf(xAbsoluteInt),
							(int) x + MARKERDIST, BORDER);
					xAbsoluteBefore = xAbsoluteInt;
				}
				// A non-zero tenth means nine minor ticks fit at least 5 pixels apart; otherwise a
				// single longer tick marks the half step.
				if (scaledUnitTenth != 0) {
					float xTemp = x;
					for (int tick = 1; tick < 10; tick++) {
						xTemp += scaledUnitTenth;
						myDrawLine(gc, (int) xTemp, height - MARKERHEIGHT,
								(int) xTemp, height);
					}
				} else {
					int tmpX = (int) (x + scaledUnitHalf);
					myDrawLine(gc, tmpX, height - MARKERWIDTH_2, tmpX, height);
				}
				x += scaledUnit;
				xAbsolute += rasterModel.getRulerDelta();
				xAbsoluteInt = (int) xAbsolute;
			}
		}

		/**
		 * The marker is painted on its own transient pass, so it can move without repainting the
		 * scale.
		 */
		@Override
		protected void onPaintTransient(EdgetEvent event) {
			GC gc = event.gc;
			gc.setAdvanced(false);
			gc.setForeground(colorRed);
			myDrawMarker(gc, current);
		}
	}

	/**
	 * Offset of the drawing from the ruler edges; with 0 the fills and lines touch the edges.
	 */
	public static final int BORDER = 0;

	private static final int MARKERWIDTH = 5;

	private static final int MARKERWIDTH_2 = MARKERWIDTH * 2;

	private static final int MARKERHEIGHT = 6;

	private static final int MARKERDIST = 2;

	/**
	 * Marker position in pixels along the ruler, set by updatePosition.
	 */
	private int current = 0;

	private Font font;

	private boolean horizontal = true;

	/**
	 * Pixel length of one ruler step (one rulerUnit times rulerDelta), negative when the transform
	 * flips the axis; half and tenth drive the minor ticks.
	 */
	private float scaledUnit;

	private float scaledUnitHalf;

	private float scaledUnitTenth;

	private Color colorGreen;

	private Color colorWhite;

	private Color colorRed;

	private Color colorBlack;

	private Color colorGray;

	protected int width;

	private RasterModel rasterModel;

	protected int height;

	/**
	 * Scratch buffers reused for the in-place transforms in updateRect and updatePosition.
	 */
	private float[] transformedRect = new float[4];

	private float[] transformedPosition = new float[2];

	private Point2D position;

	/**
	 * Pixel ends of the ruler, swapped when countDown so the gray fills are computed with the same
	 * signs as the scale.
	 */
	protected int min;

	protected int max;

	protected int rectMin;

	protected int rectMax;

	protected boolean countDown;

	protected int delta;

	/**
	 * Registered only for AttributeChangedEvent.ID in setRasterModel, which makes the cast valid.
	 */
	private INotificationListener listenRasterChange = new INotificationListener() {
		public void handleEvent(Event event) {
			onRasterChange((AttributeChangedEvent) event);
		}
	};

	public RulerControl(Composite parent, int style, IGEditModel model) {
		super(parent, style, model);
		initGUI();
	}

	public Point2D getPosition() {
		return position;
	}

	public RasterModel getRasterModel() {
		return rasterModel;
	}

	/**
	 * The font is created here and released in onDispose; the system colors belong to the display
	 * and are not disposed.
	 */
	private void initGUI() {
		font = new Font(getDisplay(), "arial", 6, SWT.NORMAL);
		colorWhite = getDisplay().getSystemColor(SWT.COLOR_WHITE);
		colorBlack = getDisplay().getSystemColor(SWT.COLOR_BLACK);
		colorGray = getDisplay().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND);
		colorRed = getDisplay().getSystemColor(SWT.COLOR_RED);
		colorGreen = getDisplay().getSystemColor(SWT.COLOR_GREEN);
		addControlListener(new ControlAdapter() {
			@Override
			public void controlResized(ControlEvent e) {
				// Width is always measured along the ruler and height across it, whatever the
				// orientation. The extents of the gray fills follow the new width.
				Point size = getSize();
				if (horizontal) {
					width = size.x;
					height = size.y;
				} else {
					width = size.y;
					height = size.x;
				}
				updateRect();
			}
		});
		getLayer(2).addEdget(new RulerEdget());
	}

	public boolean isHorizontal() {
		return horizontal;
	}

	/**
	 * For a vertical ruler the along-axis value becomes y and the across-axis value x.
	 */
	private void myDrawLine(GC gc, int x, int y, int x1, int y1) {
		if (horizontal) {
			gc.drawLine(x, y, x1, y1);
		} else {
			gc.drawLine(y, x, y1, x1);
		}
	}

	/**
	 * Draws a short stem from the edge next to the canvas, topped by a triangle whose tip sits on
	 * the stem and whose base spans current ± MARKERWIDTH.
	 */
	private void myDrawMarker(GC gc, int x) {
		if (horizontal) {
			int y = height;
			gc.drawLine(x, y - BORDER, x, y - BORDER - MARKERDIST);
			gc.drawLine(x, y - BORDER - MARKERDIST, x + MARKERWIDTH, y
					- MARKERHEIGHT - MARKERDIST);
			gc.drawLine(x + MARKERWIDTH, y - MARKERHEIGHT - MARKERDIST, x
					- MARKERWIDTH, y - MARKERHEIGHT - MARKERDIST);
			gc.drawLine(x - MARKERWIDTH, y - MARKERHEIGHT - MARKERDIST, x, y
					- BORDER - MARKERDIST);
		} else {
			int y = height;
			gc.drawLine(y - BORDER, x, y - BORDER - MARKERDIST, x);
			gc.drawLine(y - BORDER - MARKERDIST, x, y - BORDER - MARKERDIST
					- MARKERHEIGHT, x - MARKERWIDTH);
			gc.drawLine(y - BORDER - MARKERDIST - MARKERHEIGHT, x - MARKERWIDTH,
					y - BORDER - MARKERDIST - MARKERHEIGHT, x + MARKERWIDTH);
			gc.drawLine(y - BORDER - MARKERDIST - MARKERHEIGHT, x + MARKERWIDTH,
					y - BORDER - MARKERDIST, x);
		}
	}

	private void myDrawString(GC gc, String text, int x, int y) {
		if (horizontal) {
			gc.drawString(text, x, y);
		} else {
			gc.drawString(text, y, x);
		}
	}

	/**
	 * Width and height are swapped together with x and y, so lengths stay measured along and
	 * across the ruler.
	 */
	private void myFillRectangle(GC gc, int x, int y, int width, int height) {
		if (horizontal) {
			gc.fillRectangle(x, y, width, height);
		} else {
			gc.fillRectangle(y, x, height, width);
		}
	}

	/**
	 * Detaching the raster model first removes the listener so the disposed control gets no
	 * further raster events.
	 */
	@Override
	protected void onDispose(EdgetEvent event) {
		if (font != null) {
			font.dispose();
		}
		setRasterModel(null);
		super.onDispose(event);
	}

	/**
	 * Only transform and editor-rectangle changes alter pixel positions; other attributes go to
	 * the superclass and cause no repaint here. syncExec runs the refresh on the display thread
	 * and blocks the caller until it has finished.
	 */
	@Override
	protected void onModelChange(AttributeChangedEvent event) {
		boolean tempUpdate;
		if (event.getAttribute() == IGEditModel.ATTR_EDGETMODELTRANSFORM) {
			tempUpdate = true;
		} else if (event.getAttribute() == IGEditModel.ATTR_GEDITMODELRECT) {
			tempUpdate = true;
		} else {
			super.onModelChange(event);
			tempUpdate = false;
		}
		getDisplay().syncExec(new Runnable() {
			public void run() {
				if (isVisible() && tempUpdate) {
					updateScale();
					updateRect();
					updatePosition();
					redraw();
				}
			}
		});
	}

	/**
	 * Only ruler unit, ruler delta and model rectangle change the cached values; other raster
	 * changes such as guides just trigger a redraw. The recomputation runs on the calling thread;
	 * only the redraw is sent to the display thread.
	 */
	protected void onRasterChange(AttributeChangedEvent event) {
		if ((event.getAttribute() == RasterModel.ATTR_RULERDELTA)
				|| (event.getAttribute() == RasterModel.ATTR_RULERUNIT)
				|| (event.getAttribute() == RasterModel.ATTR_MODELRECT)) {
			updateScale();
			updateRect();
			updatePosition();
		}
		getDisplay().syncExec(new Runnable() {
			public void run() {
				if (isVisible()) {
					redraw();
				}
			}
		});
	}

	public void setHorizontal(boolean horizontal) {
		this.horizontal = horizontal;
	}

	/**
	 * Invalidates the area around the old marker, recomputes current, then invalidates the area
	 * around the new one, so only two strips MARKERWIDTH_2 + 1 (11) pixels wide are repainted.
	 */
	public void setPositionModel(Point2D newPosition) {
		if (horizontal) {
			redraw(current - MARKERWIDTH, BORDER, MARKERWIDTH_2 + 1,
					height - 2 * BORDER, false);
		} else {
			redraw(BORDER, current - MARKERWIDTH, height - 2 * BORDER,
					MARKERWIDTH_2 + 1, false);
		}
		position = newPosition;
		updatePosition();
		if (horizontal) {
			redraw(current - MARKERWIDTH, BORDER, MARKERWIDTH_2 + 1,
					height - 2 * BORDER, false);
		} else {
			redraw(BORDER, current - MARKERWIDTH, height - 2 * BORDER,
					MARKERWIDTH_2 + 1, false);
		}
	}

	/**
	 * Moves the listener from the old model to the new one, then refreshes every cached value and
	 * repaints; null detaches the control.
	 */
	public void setRasterModel(RasterModel model) {
		if (this.rasterModel != null) {
			this.rasterModel.removeNotificationListener(AttributeChangedEvent.ID,
					listenRasterChange);
		}
		this.rasterModel = model;
		if (model != null) {
			model.addNotificationListener(AttributeChangedEvent.ID,
					listenRasterChange);
		}
		updateScale();
		updateRect();
		updatePosition();
		redraw();
	}

	/**
	 * Maps the model point through the editor transform and keeps the coordinate along the ruler;
	 * without a position the marker stays where it was.
	 */
	protected void updatePosition() {
		if (position == null) {
			return;
		}
		transformedPosition[0] = (float) position.getX();
		transformedPosition[1] = (float) position.getY();
		getModel().getTransform().transform(transformedPosition, 0,
				transformedPosition, 0, 1);
		if (horizontal) {
			current = (int) transformedPosition[0];
		} else {
			current = (int) transformedPosition[1];
		}
	}

	/**
	 * Transforms the rectangle's min and max corners in place (two points in four floats) and
	 * keeps the along-axis coordinates.
	 */
	protected void updateRect() {
		if (rasterModel == null) {
			return;
		}
		transformedRect[0] = (float) rasterModel.getModelRect().getMinX();
		transformedRect[1] = (float) rasterModel.getModelRect().getMinY();
		transformedRect[2] = (float) rasterModel.getModelRect().getMaxX();
		transformedRect[3] = (float) rasterModel.getModelRect().getMaxY();
		getModel().getTransform().transform(transformedRect, 0, transformedRect,
				0, 2);
		if (horizontal) {
			rectMin = (int) transformedRect[0];
			rectMax = (int) transformedRect[2];
		} else {
			rectMin = (int) transformedRect[1];
			rectMax = (int) transformedRect[3];
		}
		// A transform that mirrors the axis yields a start beyond the end; countDown makes
		// painting walk backwards.
		countDown = rectMin > rectMax;
		if (countDown) {
			min = width - BORDER;
			max = 0;
		} else {
			min = 0;
			max = width - BORDER;
		}
		// Signed pixel extent of the model rectangle; negative in countDown mode.
		delta = rectMax - rectMin;
	}

	/**
	 * Converts one rulerUnit into points, applies the editor transform without translation to get
	 * pixels, and scales the result by rulerDelta. For example, 20 pixels gives a tenth of 2,
	 * below the 5-pixel threshold, so only half ticks are drawn; 100 pixels gives tenths of 10 and
	 * full minor ticks.
	 */
	protected void updateScale() {
		if (rasterModel == null) {
			return;
		}
		// length of one ruler unit in points
		scaledUnit = (float) rasterModel.getRulerUnit().convertTo(
				EnumDistanceUnit.POINT, 1);
		Point2D pt = new Point2D.Float(scaledUnit, scaledUnit);
		// the unit is scaled, we must transform it to the widget scale
		GeometryTools.deltaTransformPoint(getModel().getTransform(), pt);
		if (horizontal) {
			scaledUnit = (float) pt.getX();
		} else {
			scaledUnit = (float) pt.getY();
		}
		scaledUnit *= rasterModel.getRulerDelta();
		scaledUnitHalf = scaledUnit / 2.0f;
		scaledUnitTenth = scaledUnit / 10.0f;
		// Tenths closer than 5 pixels would crowd the scale, so zero switches painting to the
		// single half tick.
		if (Math.abs(scaledUnitTenth) < 5) {
			scaledUnitTenth = 0.0f;
		}
	}

}
