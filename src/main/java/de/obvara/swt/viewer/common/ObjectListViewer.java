/*
 * Shows the relation provider's top-level elements as a flat list by wrapping the content provider
 * that super.init installs. Elements and input changes pass through to it, while every row reports
 * no parent and no children.
 */
package de.obvara.swt.viewer.common;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.swt.widgets.Composite;

/**
 * A list of objects: the relation provider's elements of the value, shown as rows without
 * children.
 */
public class ObjectListViewer extends AbstractObjectHierarchyViewer<Object> {

	public ObjectListViewer(Composite parent, int style) {
		super(parent, style);
	}

	public ObjectListViewer(Composite parent, int style, int buttonFlags) {
		super(parent, style, buttonFlags);
	}

	@Override
	protected void init() {
		// super.init must run first, because it sets the content provider that is captured and
		// wrapped here. The cast expects that provider to be an ITreeContentProvider.
		super.init();
		final ITreeContentProvider provider = (ITreeContentProvider) getTreeViewer()
				.getContentProvider();
		getTreeViewer().setContentProvider(new ITreeContentProvider() {
			@Override
			public Object[] getElements(Object inputElement) {
				return provider.getElements(inputElement);
			}

			@Override
			public Object[] getChildren(Object parentElement) {
				// Together with hasChildren returning false, this keeps the tree from showing
				// expand arrows, so each row stays a leaf.
				return new Object[0];
			}

			@Override
			public Object getParent(Object element) {
				return null;
			}

			@Override
			public boolean hasChildren(Object element) {
				return false;
			}

			@Override
			public void inputChanged(org.eclipse.jface.viewers.Viewer viewer, Object oldInput,
					Object newInput) {
				provider.inputChanged(viewer, oldInput, newInput);
			}
		});
	}

}
