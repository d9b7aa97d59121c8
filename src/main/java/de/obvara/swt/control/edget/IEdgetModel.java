package de.obvara.swt.control.edget;

import de.obvara.tools.attribute.Attribute;
import de.obvara.tools.event.INotificationSupport;

import java.awt.geom.AffineTransform;

/**
 * The model behind an EdgetCanvas. A change of the transform is reported as an
 * AttributeChangedEvent for ATTR_EDGETMODELTRANSFORM.
 */
public interface IEdgetModel extends INotificationSupport {
	public static final Attribute ATTR_EDGETMODELTRANSFORM = new Attribute("edgetModelTransform");

	/**
	 * Maps model space to device space.
	 */
	public AffineTransform getTransform();
}
