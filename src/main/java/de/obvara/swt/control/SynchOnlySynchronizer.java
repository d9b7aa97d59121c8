package de.obvara.swt.control;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Synchronizer;

/**
 * Synchronizer that holds back asyncExec runnables until {@link #release()}
 * hands them to the display.
 * 
 */
public class SynchOnlySynchronizer extends Synchronizer {

	private List<Runnable> runnables;
	private Display display;

	public SynchOnlySynchronizer(Display display) {
		super(display);
		this.runnables = new ArrayList<Runnable>();
		this.display = display;
	}

	/**
	 * Queued instead of posted; nothing runs until release().
	 */
	@Override
	protected void asyncExec(Runnable runnable) {
		synchronized (this.runnables) {
			this.runnables.add(runnable);
		}
	}

	/**
	 * Posts every queued runnable, in order, to the display's real queue. The list is emptied,
	 * so a later release() posts only runnables queued since.
	 */
	public void release() {
		// avoid concurrent modification
		List<Runnable> tempRunnables;
		synchronized (this.runnables) {
			tempRunnables = new ArrayList<Runnable>(this.runnables);
			this.runnables.clear();
		}
		for (Iterator<Runnable> it = tempRunnables.iterator(); it.hasNext();) {
			Runnable runnable = it.next();
			super.asyncExec(runnable);
		}
	}
}
