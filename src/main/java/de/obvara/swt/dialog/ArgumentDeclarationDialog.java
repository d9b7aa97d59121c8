package de.obvara.swt.dialog;

import de.obvara.swt.viewer.codeexit.ArgumentDeclarationViewer;
import de.obvara.tools.functor.ArgumentDeclaration;
import de.obvara.tools.functor.IFunctor;
import de.obvara.tools.swt.SWTTools;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * Edits one argument declaration in an ArgumentDeclarationViewer. OK writes name, type and default
 * into the declaration and is refused while they are not valid; closing without OK puts back the
 * name, type and default the declaration had when the dialog opened (edits of the nested
 * declarations are applied at once).
 */
public class ArgumentDeclarationDialog extends Dialog {

	private ArgumentDeclaration declaration;

	private String language = "String";

	private ArgumentDeclarationViewer viewer;

	private String name;

	private Class type;

	private IFunctor defaultFunctor;

	public ArgumentDeclarationDialog(Shell parentShell, ArgumentDeclaration declaration) {
		super(parentShell);
		this.declaration = declaration;
	}

	/**
	 * A refused OK has already written into the declaration, so Cancel, Escape and the window's
	 * close button put back what it held when the dialog opened.
	 */
	@Override
	public boolean close() {
		if (getReturnCode() != OK) {
			declaration.setName(name);
			declaration.setType(type);
			declaration.setDefaultFunctor(defaultFunctor);
		}
		return super.close();
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Argument");
		SWTTools.configureShell(newShell);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		viewer = new ArgumentDeclarationViewer(area, SWT.NONE);
		// The language is the one offered for a declaration without a default.
		viewer.setLanguage(language);
		name = declaration.getName();
		type = declaration.getType();
		defaultFunctor = declaration.getDefaultFunctor();
		viewer.setValue(declaration);
		return area;
	}

	@Override
	protected void okPressed() {
		viewer.getValue();
		if (!viewer.isValid()) {
			return;
		}
		super.okPressed();
	}

	public void setLanguage(String language) {
		this.language = language;
	}

}
