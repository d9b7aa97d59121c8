package de.obvara.swt.control.edget;

/**
 * A part of an EdgetCanvas that paints and handles input. All hooks do nothing here.
 */
public class EdgetAdapter {

	protected void onKeyDown(EdgetEvent event) {
	}

	protected void onMouseUp(EdgetEvent event) {
	}

	/**
	 * Draws the persistent content; it may run on the repaint thread.
	 */
	protected void onPaintAlways(EdgetEvent event) {
	}

	/**
	 * Draws an overlay on every paint, on the UI thread.
	 */
	protected void onPaintTransient(EdgetEvent event) {
	}
}
