package de.obvara.swt.control.edget;

import de.obvara.swt.paint.IRepaintClient;
import de.obvara.swt.paint.RepaintTask;
import de.obvara.swt.paint.Repainter;
import de.obvara.tools.event.AttributeChangedEvent;
import de.obvara.tools.event.INotificationListener;

import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * A canvas of edgets in numbered layers over a model whose transform maps model to device space.
 * Mouse and key events reach the edgets from the top layer down until one consumes them; painting
 * goes through a Repainter from the bottom layer up.
 */
public class EdgetCanvas extends Canvas implements IRepaintClient {
	/**
	 * The edgets of one layer, in the order they were added.
	 */
	public static class Layer {
		private final List<EdgetAdapter> edgets = new CopyOnWriteArrayList<EdgetAdapter>();

		public void addEdget(EdgetAdapter edget) {
			edgets.add(edget);
		}

		public void removeEdget(EdgetAdapter edget) {
			edgets.remove(edget);
		}
	}

	private final IEdgetModel model;

	private final List<Layer> layers = new CopyOnWriteArrayList<Layer>();

	private Repainter repainter;

	private INotificationListener listenModel = new INotificationListener() {
		public void handleEvent(de.obvara.tools.event.Event event) {
			onModelChange((AttributeChangedEvent) event);
		}
	};

	private Listener listenInput = new Listener() {
		public void handleEvent(Event event) {
			onInput(event);
		}
	};

	public EdgetCanvas(Composite parent, int style, IEdgetModel model) {
		super(parent, style);
		this.model = model;
		model.addNotificationListener(AttributeChangedEvent.ID, listenModel);
		addListener(SWT.MouseUp, listenInput);
		addListener(SWT.KeyDown, listenInput);
		addListener(SWT.Dispose, listenInput);
		addListener(SWT.Resize, listenInput);
		repainter = new Repainter(this, this);
	}

	public RepaintTask createRepaintTask(Repainter pRepainter, Event event) {
		return new RepaintTask(pRepainter, event, 0, 0);
	}

	/**
	 * The layer of that number, created on first use.
	 */
	public Layer getLayer(int index) {
		synchronized (layers) {
			while (layers.size() <= index) {
				layers.add(new Layer());
			}
		}
		return layers.get(index);
	}

	public IEdgetModel getModel() {
		return model;
	}

	public Repainter getRepainter() {
		return repainter;
	}

	/**
	 * The Repainter's paint events go to the edgets at once, also from the repaint thread, which
	 * the SWT listeners may not be called from.
	 */
	@Override
	public void notifyListeners(int eventType, Event event) {
		if ((eventType == Repainter.EVT_REPAINTFAST) || (eventType == Repainter.EVT_REPAINTSLOW)) {
			paintEdgets(event.gc, false);
		} else if (eventType == Repainter.EVT_REPAINTTRANSIENT) {
			paintEdgets(event.gc, true);
		} else {
			super.notifyListeners(eventType, event);
		}
	}

	protected void onDispose(EdgetEvent event) {
		model.removeNotificationListener(AttributeChangedEvent.ID, listenModel);
	}

	protected void onInput(Event event) {
		if (event.type == SWT.Resize) {
			redraw();
			return;
		}
		EdgetEvent edgetEvent = new EdgetEvent();
		edgetEvent.deviceX = event.x;
		edgetEvent.deviceY = event.y;
		edgetEvent.keyCode = event.keyCode;
		edgetEvent.stateMask = event.stateMask;
		Point2D pt = new Point2D.Float(event.x, event.y);
		try {
			model.getTransform().inverseTransform(pt, pt);
		} catch (NoninvertibleTransformException e) {
			// the model coordinates stay those of the device
		}
		edgetEvent.x = (float) pt.getX();
		edgetEvent.y = (float) pt.getY();
		if (event.type == SWT.Dispose) {
			onDispose(edgetEvent);
			return;
		}
		List<Layer> tempLayers = new ArrayList<Layer>(layers);
		for (int i = tempLayers.size() - 1; i >= 0; i--) {
			for (EdgetAdapter edget : tempLayers.get(i).edgets) {
				if (event.type == SWT.MouseUp) {
					edget.onMouseUp(edgetEvent);
				} else {
					edget.onKeyDown(edgetEvent);
				}
				if (edgetEvent.isConsumed()) {
					event.doit = false;
					return;
				}
			}
		}
	}

	protected void onModelChange(AttributeChangedEvent event) {
	}

	protected void paintEdgets(GC gc, boolean overlay) {
		EdgetEvent edgetEvent = new EdgetEvent();
		edgetEvent.gc = gc;
		for (Layer layer : layers) {
			for (EdgetAdapter edget : layer.edgets) {
				if (overlay) {
					edget.onPaintTransient(edgetEvent);
				} else {
					edget.onPaintAlways(edgetEvent);
				}
			}
		}
	}

	/**
	 * Renders the whole canvas anew, not only what the Repainter keeps.
	 */
	@Override
	public void redraw() {
		if (repainter != null) {
			Rectangle rect = getClientArea();
			repainter.clear();
			repainter.invalidate(0, 0, rect.width, rect.height);
		}
		super.redraw();
	}

	public void repaintCancelled(RepaintTask task) {
	}

	public void repaintError(RepaintTask task, Throwable t) {
	}

	public void repaintFinished(RepaintTask task) {
	}
}
