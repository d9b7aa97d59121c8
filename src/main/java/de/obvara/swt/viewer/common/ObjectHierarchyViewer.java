package de.obvara.swt.viewer.common;

import org.eclipse.swt.widgets.Composite;

/**
 * A tree of objects; the relation provider gives each node's children.
 */
public class ObjectHierarchyViewer extends AbstractObjectHierarchyViewer<Object> {

	public ObjectHierarchyViewer(Composite parent, int style) {
		super(parent, style);
	}

	public ObjectHierarchyViewer(Composite parent, int style, int buttonFlags) {
		super(parent, style, buttonFlags);
	}

}
