package de.obvara.swt.control.edget;

import org.eclipse.swt.graphics.GC;

/**
 * An input or paint event as an edget sees it. x and y are in model space, deviceX and deviceY in
 * widget pixels.
 */
public class EdgetEvent {
	public float x;

	public float y;

	public int deviceX;

	public int deviceY;

	public GC gc;

	public int keyCode;

	public int stateMask;

	private boolean consumed = false;

	/**
	 * Stops the event from reaching the edgets of lower layers.
	 */
	public void consume() {
		consumed = true;
	}

	public boolean isConsumed() {
		return consumed;
	}
}
