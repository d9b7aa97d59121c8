package de.obvara.swt.paint;

import org.eclipse.swt.widgets.Event;

/**
 * Supplies the repaint tasks of a Repainter and hears how they end. repaintFinished,
 * repaintCancelled and repaintError may be called on the repaint thread.
 */
public interface IRepaintClient {
	public RepaintTask createRepaintTask(Repainter repainter, Event event);

	public void repaintCancelled(RepaintTask task);

	public void repaintError(RepaintTask task, Throwable t);

	public void repaintFinished(RepaintTask task);
}
