/*
 * Edits nested argument declarations as a tree: each element may carry its own declaration block,
 * and that block can hold further elements. createControl builds an ObjectHierarchyViewer whose
 * create, copy, edit and move hooks call this viewer's protected on-methods, and it adds two
 * actions: one inserts a container declaration, the other a plain one. The relation handler from
 * initMemberVariables gives the children of any node by unwrapping its block, and it finds a
 * node's parent by searching down from the viewer's value. basicUpdateView hands the current value
 * to the tree, and the language string goes to the edit dialog.
 */
package de.obvara.swt.viewer.codeexit;

import de.obvara.swt.dialog.ArgumentDeclarationDialog;
import de.obvara.swt.viewer.common.ObjectHierarchyViewer;
import de.obvara.swt.viewer.common.Viewer;
import de.obvara.tools.action.ActionAdapter;
import de.obvara.tools.functor.Args;
import de.obvara.tools.functor.ArgumentDeclaration;
import de.obvara.tools.functor.FunctorInvocationException;
import de.obvara.tools.functor.IArgs;
import de.obvara.tools.functor.IDeclarationBlock;
import de.obvara.tools.functor.IDeclarationElement;
import de.obvara.tools.functor.IDeclarationSupport;
import de.obvara.tools.functor.IFunctorCall;
import de.obvara.tools.reflect.IRelationHandler;
import de.obvara.tools.reflect.RelationHandlerAdapter;
import de.obvara.tools.swt.SWTTools;

import java.util.Arrays;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class ArgumentDeclarationHierarchyViewer extends Viewer<IDeclarationBlock> {

	/**
	 * The tree of declarations. It stays null until createControl runs, which is why
	 * basicUpdateView checks it before use.
	 */
	private ObjectHierarchyViewer cArguments;

	/**
	 * Gives the children, parent, inserts and removals for tree nodes. It is created in
	 * initMemberVariables and read in createControl, so it is set on the tree only if that method
	 * ran first.
	 */
	private IRelationHandler declarationElementsProvider;

	/**
	 * Passed to the ArgumentDeclarationDialog on every edit. It defaults to "String".
	 */
	private String language = "String";

	public ArgumentDeclarationHierarchyViewer(Composite parent, int style) {
		super(parent, style);
	}

	public ArgumentDeclarationHierarchyViewer(Composite parent, int style, String staticType,
			boolean showArgs) {
		super(parent, style, staticType, showArgs);
	}

	@Override
	protected void basicUpdateView() {
		super.basicUpdateView();
		// With no value, the tree keeps whatever it showed before.
		if (basicGetValue() == null) {
			return;
		}
		if (cArguments != null) {
			cArguments.setValue(basicGetValue());
		}
	}

	@Override
	protected Control createControl(Composite parent, int style) {
		Composite panel;
		GridData gd;

		panel = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(1, false);
		SWTTools.configureLayout(layout, false);
		panel.setLayout(layout);

		int flags = ObjectHierarchyViewer.EDITABLE | ObjectHierarchyViewer.DELETEABLE
				| ObjectHierarchyViewer.INSERTABLE | ObjectHierarchyViewer.SORTABLE;
		cArguments = new ObjectHierarchyViewer(panel, SWT.NONE, flags) {

			@Override
			protected Object elementCreate() {
				// The tree's own create hook makes a plain element named "arg", the same kind the
				// "Add Element" action makes.
				return onArgumentDeclarationCreateElement();
			}

			@Override
			protected Object elementCreateCopy(Object selection) {
				return onArgumentDeclarationCopy((ArgumentDeclaration) selection);
			}

			// Moves the selection down within the top-level block only, because the block comes
			// from the viewer's value and not from the selection's parent.
			@Override
			public void elementDown() {
				IDeclarationElement tempElement =
						(IDeclarationElement) getSingleSelection();
				IDeclarationBlock block =
						unwrapDeclarationBlock(basicGetValue());
				// Returns quietly when the value is neither a block nor declaration support.
				if (block == null) {
					return;
				}
				block.moveDown(tempElement);
				onValueChange(basicGetValue());
			}

			@Override
			protected Object elementEdit(Object selection, boolean isNew) {
				return onArgumentDeclarationEdit((ArgumentDeclaration) selection, isNew);
			}

			// Like elementDown, this moves only within the top-level block, then reports the
			// unchanged block reference through onValueChange.
			@Override
			public void elementUp() {
				IDeclarationElement tempElement =
						(IDeclarationElement) getSingleSelection();
				IDeclarationBlock block =
						unwrapDeclarationBlock(basicGetValue());
				if (block == null) {
					return;
				}
				block.moveUp(tempElement);
				onValueChange(basicGetValue());
			}
		};
		gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		cArguments.getControl().setLayoutData(gd);
		cArguments.setRelationProvider(declarationElementsProvider);
		cArguments.addColumnText("Name", "name", 100, SWT.NONE);
		cArguments.addColumnText("Type", "typeLabel", 150, SWT.NONE);
		cArguments.addColumnText("Default", "defaultLabel", 150, SWT.NONE);
		// Adds a container declaration, built by onArgumentDeclarationCreateContainer, under the
		// current selection.
		cArguments.addAddAction(new ActionAdapter() {

			@Override
			public String getLabel() {
				return "Add Child";
			}

			@Override
			public Object perform(IFunctorCall call) throws FunctorInvocationException {
				// The new container is handed over with the current single selection as owner. Where
				// it lands depends on elementAddAfterEdit.
				Object element = onArgumentDeclarationCreateContainer();
				Object owner = cArguments.getSingleSelection();
				cArguments.elementAddAfterEdit(owner, element);
				return null;
			}
		});
		// Adds a plain declaration under the current selection. With nothing selected, the owner
		// passed on is whatever getSingleSelection returns.
		cArguments.addAddAction(new ActionAdapter() {

			@Override
			public String getLabel() {
				return "Add Element";
			}

			@Override
			public Object perform(IFunctorCall call) throws FunctorInvocationException {
				Object element = onArgumentDeclarationCreateElement();
				Object owner = cArguments.getSingleSelection();
				cArguments.elementAddAfterEdit(owner, element);
				return null;
			}
		});

		return panel;
	}

	public String getLanguage() {
		return language;
	}

	@Override
	protected void initMemberVariables(Object... args) {
		super.initMemberVariables(args);
		declarationElementsProvider = new RelationHandlerAdapter() {
			@Override
			public Object[] get(Object owner) {
				IDeclarationBlock block =
						unwrapDeclarationBlock(owner);
				// Nodes whose object is neither a block nor declaration support get null, which
				// the tree and findOwner both treat as having no children.
				if (block == null) {
					return null;
				}
				return block.getDeclarationElements();
			}

			/**
			 * The declaration whose block holds value, searched from the viewer's value down; null
			 * for a top-level element.
			 */
			@Override
			public Object getOwner(Object value) {
				return findOwner(basicGetValue(), value);
			}

			// Works depth-first. For each element it first checks the element's direct children
			// for value and only then recurses into it. Example: the root holds A, A's block holds
			// B, and B's block holds C. Calling findOwner(root, C) finds that A's children [B]
			// lack C, so it recurses. In findOwner(A, C), B's children [C] match, so it returns B.
			private Object findOwner(Object owner, Object value) {
				Object[] elements = get(owner);
				if (elements == null) {
					return null;
				}
				for (Object element : elements) {
					Object[] children = get(element);
					// The match uses equals through List.contains, so two equal declarations at
					// different places resolve to the first one found.
					if (children != null && Arrays.asList(children).contains(value)) {
						return element;
					}
					Object found = findOwner(element, value);
					if (found != null) {
						return found;
					}
				}
				return null;
			}

			@Override
			public Object insert(Object owner, Object value) {
				IDeclarationBlock block =
						unwrapDeclarationBlock(owner);
				if (block == null) {
					return null;
				}
				// A value that is not an ArgumentDeclaration fails this cast with a
				// ClassCastException.
				ArgumentDeclaration declaration = (ArgumentDeclaration) value;
				block.addDeclarationElement(declaration);
				return value;
			}

			@Override
			public Object remove(Object owner, Object value) {
				IDeclarationBlock block =
						unwrapDeclarationBlock(owner);
				if (block == null) {
					return null;
				}
				ArgumentDeclaration declaration = (ArgumentDeclaration) value;
				block.removeDeclarationElement(declaration);
				return value;
			}

			// Returns newValue without touching any block.
			@Override
			public Object update(Object owner, Object value, Object newValue) {
				return newValue;
			}
		};
	}

	/**
	 * Returns null here; subclasses can override it to supply a copy.
	 */
	protected Object onArgumentDeclarationCopy(ArgumentDeclaration selection) {
		return null;
	}

	/**
	 * Unlike onArgumentDeclarationCreateElement, this passes a fresh Args.create() and IArgs.class
	 * as well, with an empty name. It needs a non-null value.
	 */
	protected Object onArgumentDeclarationCreateContainer() {
		return new ArgumentDeclaration(basicGetValue().getDeclarationContext(), "",
				null, Args.create(), IArgs.class);
	}

	/**
	 * Makes an element named "arg" in the current value's declaration context. It throws if there
	 * is no value.
	 */
	protected Object onArgumentDeclarationCreateElement() {
		return new ArgumentDeclaration(basicGetValue().getDeclarationContext(), "arg", null);
	}

	/**
	 * Cancelling a new element returns null so nothing is added. For an existing element the
	 * selection is returned whatever the dialog result.
	 */
	protected Object onArgumentDeclarationEdit(ArgumentDeclaration selection, boolean isNew) {
		ArgumentDeclarationDialog dialog = new ArgumentDeclarationDialog(getControl().getShell(),
				selection);
		dialog.setLanguage(getLanguage());
		int result = dialog.open();
		if (result != Window.OK) {
			if (isNew) {
				return null;
			}
		}
		return selection;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	/**
	 * IDeclarationSupport is checked first, so an object that is both kinds yields its
	 * getDeclarationBlock().
	 */
	protected IDeclarationBlock unwrapDeclarationBlock(Object object) {
		if (object instanceof IDeclarationSupport) {
			return ((IDeclarationSupport) object).getDeclarationBlock();
		}
		if (object instanceof IDeclarationBlock) {
			return (IDeclarationBlock) object;
		}
		return null;
	}

	@Override
	protected void updateEnablement() {
		super.updateEnablement();
		// Mirrors this viewer's enabled state onto the tree. The tree must already exist.
		cArguments.setEnabled(isEnabled());
	}

}
