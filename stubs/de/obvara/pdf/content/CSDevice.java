// Stand-in for the outside library de.obvara.pdf: only the members this project calls.
package de.obvara.pdf.content;

import java.awt.geom.AffineTransform;

import de.obvara.pdf.cos.COSName;
import de.obvara.pdf.font.PDFont;

/** A device the interpreter drives with the content of a page. */
public abstract class CSDevice {
	private AffineTransform deviceTransform = new AffineTransform();

	/**
	 * Processes the content onto this device; called with the document's lock held. An
	 * interruptible device stops when the thread's interrupt flag is set.
	 */
	protected void process(CSContent content, boolean interruptible) throws CSException {
	}

	/** Called on every Tf. */
	public void textSetFont(COSName name, PDFont font, float fontSize) {
	}

	/** Called on every Tm. */
	public void textSetTransform(float a, float b, float c, float d, float e, float f) {
	}

	/** The transform from user space to device space. */
	public AffineTransform getDeviceTransform() {
		return deviceTransform;
	}

	public void setDeviceTransform(AffineTransform transform) {
		deviceTransform = transform;
	}
}
