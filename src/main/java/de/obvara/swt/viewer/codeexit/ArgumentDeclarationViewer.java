/*
 * Edits a single ArgumentDeclaration through a form with name, type, language, default value and a
 * nested block viewer. basicUpdateView fills the widgets from the declaration and chooses which
 * are enabled from the kind of default functor it holds. basicUpdateModel reads the widgets back,
 * checks the name and type, parses the default in the chosen language through DeclarationIO,
 * reports problems through Reporter and records the outcome in isValid. getValue runs updateModel
 * first, so callers receive the edited declaration. The type and language lists are static, so
 * every instance shares them.
 */
package de.obvara.swt.viewer.codeexit;

import de.obvara.swt.viewer.common.TextViewer;
import de.obvara.swt.viewer.common.Viewer;
import de.obvara.tools.codeexit.CodeExit;
import de.obvara.tools.functor.ArgumentDeclaration;
import de.obvara.tools.functor.ConstantFunctor;
import de.obvara.tools.functor.DeclarationElement;
import de.obvara.tools.functor.IArgs;
import de.obvara.tools.functor.IFunctor;
import de.obvara.tools.functor.common.DeclarationIO;
import de.obvara.tools.locator.ILocator;
import de.obvara.tools.reflect.ClassTools;
import de.obvara.tools.reflect.ObjectCreationException;
import de.obvara.tools.reporter.Reporter;
import de.obvara.tools.string.StringTools;
import de.obvara.tools.swt.SWTTools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

public class ArgumentDeclarationViewer extends Viewer<ArgumentDeclaration> {

	/**
	 * Shared by all instances and sorted once at class load. basicUpdateView appends any type name
	 * it has not seen before, so entries added later are not in sorted order.
	 */
	private static List<String> types = new ArrayList<String>();

	static {
		types.add(IArgs.class.getName());
		types.add(Object.class.getName());
		types.add(Integer.class.getName());
		types.add(String.class.getName());
		types.add(Float.class.getName());
		types.add(Boolean.class.getName());
		types.add(ILocator.class.getName());
		Collections.sort(types);
	}

	/**
	 * Filled once at class load from the functor factory names DeclarationIO reports, then sorted.
	 */
	private static List<String> languages;

	static {
		languages = new ArrayList<String>(DeclarationIO.lookupFunctorFactoryNames());
		Collections.sort(languages);
	}

	private TextViewer cDefault;
	private TextViewer cName;
	private ArgumentDeclarationBlockViewer cArgumentDeclarationBlock;
	private ComboViewer cType;

	private ComboViewer cLanguage;

	/**
	 * Used when no language is selected during a model update. It is also the one preselected when
	 * the declaration has neither a default functor nor nested arguments.
	 */
	private String language = "String";

	/**
	 * Reset to true at the start of each basicUpdateModel and set to false after any reported
	 * error. Errors are reported and never thrown.
	 */
	private boolean isValid = true;

	public ArgumentDeclarationViewer(Composite parent, int style) {
		super(parent, style);
	}

	public ArgumentDeclarationViewer(Composite parent, int style, Object... args) {
		super(parent, style, args);
	}

	@Override
	protected void basicUpdateModel() {
		super.basicUpdateModel();
		isValid = true;
		String name = cName.stringValue();
		// Processing continues after a bad name: the error is reported and the field focused, but
		// the name and type are still written into the declaration below.
		if (!DeclarationElement.validateName(name)) {
			Reporter.get().reportError("Fehler",
					"Der Name darf nur aus Buchstaben, Ziffern und '_' bestehen.", null,
					SWT.NONE);
			cName.getControl().setFocus();
			isValid = false;
		}
		IStructuredSelection typeSelection =
				(IStructuredSelection) cType.getSelection();
		String typeName;
		// Text typed into the combo is used when nothing is selected, so a class name outside the
		// list can be entered.
		if (typeSelection != null && !typeSelection.isEmpty()) {
			typeName = (String) typeSelection.getFirstElement();
		} else {
			typeName = cType.getCombo().getText();
		}
		// If createClass fails, the assignment never happens and the declaration receives
		// Object.class.
		Class type = Object.class;
		try {
			type = ClassTools.createClass(typeName, Object.class, null);
		} catch (ObjectCreationException e) {
			Reporter.get().reportError("Fehler", "Der Typ ist nicht bekannt", null,
					SWT.NONE);
			isValid = false;
		}
		basicGetValue().setName(name);
		basicGetValue().setType(type);
		// The default is read only while its field is enabled. Otherwise the declaration's
		// existing default functor is left unchanged.
		if (cDefault.isEnabled()) {
			IStructuredSelection languageSelection =
					(IStructuredSelection) cLanguage.getSelection();
			// Takes the selected language if there is one, and otherwise falls back to this
			// viewer's language.
			String tempLanguage = getLanguage();
			if (languageSelection != null && !languageSelection.isEmpty()) {
				tempLanguage = (String) languageSelection.getFirstElement();
			}
			String defaultValue = cDefault.stringValue();
			// An empty default clears the functor. A default that cannot be parsed also clears it,
			// is reported and makes isValid false.
			if (!StringTools.isEmpty(defaultValue)) {
				try {
					IFunctor functor = DeclarationIO.createFunctor(tempLanguage,
							defaultValue);
					basicGetValue().setDefaultFunctor(functor);
				} catch (ObjectCreationException e) {
					basicGetValue().setDefaultFunctor(null);
					Reporter.get().reportError("Fehler", "Der Standardwert ist nicht lesbar", e,
							SWT.NONE);
					isValid = false;
				}
			} else {
				basicGetValue().setDefaultFunctor(null);
			}
		}
	}

	@Override
	protected void basicUpdateView() {
		super.basicUpdateView();
		// With no value, every input is disabled and keeps its old contents.
		if (basicGetValue() == null) {
			cType.getControl().setEnabled(false);
			cName.setEnabled(false);
			cLanguage.getControl().setEnabled(false);
			cDefault.setEnabled(false);
			cArgumentDeclarationBlock.setEnabled(false);
		} else {
			cName.setEnabled(true);
			String name = basicGetValue().getName();
			cName.setValue(name);
			cType.getControl().setEnabled(true);
			Class type = basicGetValue().getType();
			String typeName = type.getName();
			// An unknown type name is appended to the shared list and the combo input is reset, so
			// the selection below can find it.
			if (!getTypes().contains(typeName)) {
				getTypes().add(typeName);
				cType.setInput(getTypes());
			}
			ISelection selection = new StructuredSelection(typeName);
			cType.setSelection(selection);
			IFunctor defaultFunctor = basicGetValue().getDefaultFunctor();
			String tempLanguage = null;
			// The functor kind sets the shown language: a ConstantFunctor shows its constant under
			// "String", an ArgLookupFunctor shows its path under "ArgLookup", and a CodeExit shows
			// its source under "JavaScript". In all three cases nested arguments are disabled.
			if (defaultFunctor instanceof ConstantFunctor) {
				tempLanguage = "String";
				Object value =
						((ConstantFunctor) basicGetValue().getDefaultFunctor())
								.getConstant();
				cLanguage.getControl().setEnabled(true);
				cDefault.setValue(value.toString());
				cDefault.setEnabled(true);
				cArgumentDeclarationBlock.setEnabled(false);
			} else if (defaultFunctor instanceof DeclarationIO.ArgLookupFunctor) {
				tempLanguage = "ArgLookup";
				Object value =
						((DeclarationIO.ArgLookupFunctor) basicGetValue().getDefaultFunctor())
								.getPath();
				cLanguage.getControl().setEnabled(true);
				cDefault.setValue(value.toString());
				cDefault.setEnabled(true);
				cArgumentDeclarationBlock.setEnabled(false);
			} else if (defaultFunctor instanceof CodeExit) {
				tempLanguage = "JavaScript";
				cLanguage.getControl().setEnabled(true);
				cDefault.setValue(((CodeExit) defaultFunctor).getSource());
				cDefault.setEnabled(true);
				cArgumentDeclarationBlock.setEnabled(false);
			} else if (defaultFunctor == null) {
				if (basicGetValue().getDeclarationBlock().size() > 0) {
					cLanguage.getControl().setEnabled(false);
					cDefault.setValue("");
					cDefault.setEnabled(false);
				} else {
					tempLanguage = getLanguage();
					cLanguage.getControl().setEnabled(true);
					cDefault.setValue("");
					cDefault.setEnabled(true);
				}
				cArgumentDeclarationBlock.setEnabled(true);
			} else {
				cLanguage.getControl().setEnabled(false);
				cDefault.setValue("");
				cDefault.setEnabled(false);
				cArgumentDeclarationBlock.setEnabled(false);
			}
			// The language selection changes only when a branch chose one. Otherwise the previous
			// selection stays.
			if (tempLanguage != null) {
				ISelection languageSelection = new StructuredSelection(
						tempLanguage);
				cLanguage.setSelection(languageSelection);
			}
			cArgumentDeclarationBlock.setValue(basicGetValue()
					.getDeclarationBlock());
		}
	}

	@Override
	protected Control createControl(Composite parent, int style) {
		Composite panel;
		GridData gd;

		panel = new Composite(parent, SWT.NONE);
		// Two columns: each label sits in the left column and its input in the right.
		GridLayout layout = new GridLayout(2, false);
		SWTTools.configureLayout(layout, true);
		panel.setLayout(layout);
		gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		panel.setLayoutData(gd);

		Label label = new Label(panel, SWT.NONE);
		gd = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		label.setLayoutData(gd);
		label.setText("Name");
		cName = new TextViewer(panel, SWT.BORDER);
		gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
		cName.getControl().setLayoutData(gd);

		label = new Label(panel, SWT.NONE);
		gd = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		label.setLayoutData(gd);
		label.setText("Type");
		cType = new ComboViewer(panel, SWT.DROP_DOWN);
		gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
		cType.getControl().setLayoutData(gd);
		cType.setContentProvider(new ArrayContentProvider());
		cType.setInput(getTypes());

		label = new Label(panel, SWT.NONE);
		gd = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		label.setLayoutData(gd);
		label.setText("Language");
		cLanguage = new ComboViewer(panel, SWT.DROP_DOWN);
		gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
		cLanguage.getControl().setLayoutData(gd);
		cLanguage.setContentProvider(new ArrayContentProvider());
		cLanguage.setInput(getLanguages());

		label = new Label(panel, SWT.NONE);
		gd = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		label.setLayoutData(gd);
		label.setText("Default");
		cDefault = new TextViewer(panel, SWT.BORDER);
		gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
		cDefault.getControl().setLayoutData(gd);

		label = new Label(panel, SWT.NONE);
		gd = new GridData(SWT.LEFT, SWT.TOP, false, false);
		label.setLayoutData(gd);
		label.setText("Nested Args");
		cArgumentDeclarationBlock = new ArgumentDeclarationBlockViewer(panel,
				SWT.BORDER);
		gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		cArgumentDeclarationBlock.getControl().setLayoutData(gd);
		// Runs only once every widget exists, because basicUpdateView dereferences all of them.
		updateView();

		return panel;
	}

	public String getLanguage() {
		return language;
	}

	protected List<String> getLanguages() {
		return languages;
	}

	protected List<String> getTypes() {
		return types;
	}

	@Override
	public ArgumentDeclaration getValue() {
		// Writes the widget contents into the declaration first. Callers should check isValid()
		// afterwards, because errors are only reported.
		updateModel();
		return super.getValue();
	}

	public boolean isValid() {
		return isValid;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

}
