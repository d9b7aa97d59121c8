/*
 * Abstract Viewer base for EnumItem subtypes that adds no behaviour and only forwards a parent and
 * style, or an existing control, to Viewer.
 */
package de.obvara.swt.viewer.common;

import de.obvara.tools.enumeration.EnumItem;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * A representation of a {@link EnumItem}.
 * 
 */
abstract public class AbstractEnumViewer<T extends EnumItem> extends Viewer<T> {

	protected AbstractEnumViewer(Composite parent, int style) {
		super(parent, style);
	}

	protected AbstractEnumViewer(Control control) {
		super(control);
	}

}
