package de.obvara.swt.control.gedit;

import de.obvara.swt.control.edget.IEdgetModel;
import de.obvara.tools.attribute.Attribute;

/**
 * The model of the graphical editor, supplied by its user. A change of the model rectangle is
 * reported as an AttributeChangedEvent for ATTR_GEDITMODELRECT.
 */
public interface IGEditModel extends IEdgetModel {
	public static final Attribute ATTR_GEDITMODELRECT = new Attribute("geditModelRect");
}
