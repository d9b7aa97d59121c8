// Stand-in for the outside library de.obvara.pdf: only the members this project calls.
package de.obvara.pdf.content;

import java.util.Map;

import org.apache.pdfbox.pdmodel.PDResources;

/** Interprets page content onto a device. */
public class CSDeviceBasedInterpreter {
	private final CSDevice device;
	private boolean interruptible;

	public CSDeviceBasedInterpreter(Map<?, ?> options, CSDevice device) {
		this.device = device;
	}

	/** Whether processing stops when the thread's interrupt flag is set (the flag is kept). */
	protected void setInterruptible(boolean interruptible) {
		this.interruptible = interruptible;
	}

	/** Processes the content (none when null) with the document's lock held. */
	public void process(CSContent content, PDResources resources) throws CSException {
		if (content == null) {
			return;
		}
		synchronized (content.getDoc().getLock()) {
			try {
				device.process(content, interruptible);
			} catch (RuntimeException e) {
				throw new CSException(e);
			}
		}
	}
}
