/*
 * Edits the declaration elements of one declaration block in an editable, sortable table.
 * createControl builds an ObjectListViewer whose create, copy, edit and move hooks call back into
 * this viewer's protected on-methods. The table's rows come from the relation handler built in
 * initMemberVariables. That handler and the move hooks both accept either a block or an object
 * that supports declarations, resolved by unwrapDeclarationBlock. basicUpdateView hands the
 * current value to the table, and the language string goes to the edit dialog.
 */
package de.obvara.swt.viewer.codeexit;

import de.obvara.swt.dialog.ArgumentDeclarationDialog;
import de.obvara.swt.viewer.common.ObjectListViewer;
import de.obvara.swt.viewer.common.Viewer;
import de.obvara.tools.functor.ArgumentDeclaration;
import de.obvara.tools.functor.IDeclarationBlock;
import de.obvara.tools.functor.IDeclarationElement;
import de.obvara.tools.functor.IDeclarationSupport;
import de.obvara.tools.reflect.IRelationHandler;
import de.obvara.tools.reflect.RelationHandlerAdapter;
import de.obvara.tools.swt.SWTTools;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class ArgumentDeclarationBlockViewer extends Viewer<IDeclarationBlock> {

	/**
	 * The table of declarations. It stays null until createControl runs, which is why
	 * basicUpdateView checks it before use.
	 */
	private ObjectListViewer cArguments;

	/**
	 * Supplies the table's rows and applies inserts and removals to the block taken from the
	 * owner. It is created in initMemberVariables and read in createControl, so it is set on the
	 * table only if that method ran first.
	 */
	private IRelationHandler declarationElementsProvider;

	/**
	 * Passed to the ArgumentDeclarationDialog on every edit. It defaults to "String" until
	 * setLanguage changes it.
	 */
	private String language = "String";

	public ArgumentDeclarationBlockViewer(Composite parent, int style) {
		super(parent, style);
	}

	public ArgumentDeclarationBlockViewer(Composite parent, int style, String staticType,
			boolean showArgs) {
		super(parent, style, staticType, showArgs);
	}

	@Override
	protected void basicUpdateView() {
		super.basicUpdateView();
		// With no value, the table keeps whatever it showed before.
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

		int flags = ObjectListViewer.EDITABLE | ObjectListViewer.DELETEABLE
				| ObjectListViewer.INSERTABLE | ObjectListViewer.SORTABLE;
		cArguments = new ObjectListViewer(panel, SWT.NONE, flags) {

			@Override
			protected Object elementCreate() {
				return onArgumentDeclarationCreate();
			}

			@Override
			protected Object elementCreateCopy(Object selection) {
				return onArgumentDeclarationCopy((ArgumentDeclaration) selection);
			}

			// Moves the selected element one place down inside the block itself, then calls
			// onValueChange with the same block reference so the change is reported.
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
		// The property names "name", "typeLabel" and "defaultLabel" are the values the table shows
		// for each declaration row.
		cArguments.addColumnText("Name", "name", 100, SWT.NONE);
		cArguments.addColumnText("Type", "typeLabel", 150, SWT.NONE);
		cArguments.addColumnText("Default", "defaultLabel", 150, SWT.NONE);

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
				// For an owner that cannot be unwrapped, get returns null rather than an empty
				// array.
				if (block == null) {
					return null;
				}
				return block.getDeclarationElements();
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

			// Returns newValue without touching the block, so an edit changes only the declaration
			// object and not its position.
			@Override
			public Object update(Object owner, Object value, Object newValue) {
				return newValue;
			}
		};
	}

	/**
	 * Returns null here; subclasses can override it to supply a copy of the selection.
	 */
	protected Object onArgumentDeclarationCopy(ArgumentDeclaration selection) {
		return null;
	}

	/**
	 * Builds a declaration with an empty name inside the current block's context. It needs a
	 * non-null value, or it throws a NullPointerException.
	 */
	protected Object onArgumentDeclarationCreate() {
		return new ArgumentDeclaration(basicGetValue().getDeclarationContext(), "", null);
	}

	/**
	 * Opens the dialog on the selection. Cancelling a new element returns null so no element is
	 * produced. For an existing element the selection is returned whatever the dialog result.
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
	 * getDeclarationBlock() and not itself.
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
		// Mirrors this viewer's enabled state onto the table. The table must already exist, or
		// this throws.
		cArguments.setEnabled(isEnabled());
	}

}
