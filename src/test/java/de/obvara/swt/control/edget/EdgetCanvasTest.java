/*
 * Checks how EdgetCanvas hands SWT input to edgets on numbered layers. The highest layer gets each
 * event first, and lower layers get it only while no edget has consumed it. Mouse coordinates
 * arrive converted by the model transform.
 */
package de.obvara.swt.control.edget;

import static org.junit.Assert.assertEquals;

import de.obvara.tools.event.EventType;
import de.obvara.tools.event.INotificationListener;

import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

public class EdgetCanvasTest {
	@Test
	public void inputGoesFromTheTopLayerDownUntilConsumedInModelSpace() {
		Shell shell = new Shell(Display.getDefault());
		try {
			EdgetCanvas canvas = new EdgetCanvas(shell, SWT.NONE, new IEdgetModel() {
				public AffineTransform getTransform() {
					// Model to device is x' = 2x + 10 and y' = 2y + 20.
					return new AffineTransform(2, 0, 0, 2, 10, 20);
				}

				public void addNotificationListener(EventType type, INotificationListener listener) {
				}

				public void removeNotificationListener(EventType type, INotificationListener listener) {
				}
			});
			List<String> seen = new ArrayList<String>();
			canvas.getLayer(0).addEdget(new EdgetAdapter() {
				@Override
				protected void onKeyDown(EdgetEvent event) {
					seen.add("key 0");
				}

				@Override
				protected void onMouseUp(EdgetEvent event) {
					seen.add("up 0 " + event.x + "," + event.y + " " + event.deviceX + "," + event.deviceY);
				}
			});
			canvas.getLayer(3).addEdget(new EdgetAdapter() {
				@Override
				protected void onKeyDown(EdgetEvent event) {
					seen.add("key 3");
					event.consume();
				}

				@Override
				protected void onMouseUp(EdgetEvent event) {
					seen.add("up 3");
				}
			});
			Event event = new Event();
			// Device point (30, 60) maps back to model ((30 - 10) / 2, (60 - 20) / 2) = (10, 20),
			// which layer 0 logs beside the raw device values.
			event.x = 30;
			event.y = 60;
			canvas.notifyListeners(SWT.MouseUp, event);
			canvas.notifyListeners(SWT.KeyDown, new Event());
			// Mouse-up is not consumed, so layer 0 sees it after layer 3; key-down is consumed on
			// layer 3, so layer 0 never logs it.
			assertEquals(List.of("up 3", "up 0 10.0,20.0 30,60", "key 3"), seen);
		} finally {
			shell.dispose();
		}
	}
}
