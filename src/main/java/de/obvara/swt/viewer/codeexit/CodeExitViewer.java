/*
 * Edits a CodeExit in a vertically scrolling SWT panel with a read-only type combo, a multi-line
 * source text and, optionally, an argument declaration block. The combo is left out when a static
 * type is given. basicUpdateView copies the value's type, source and declaration block into the
 * controls, and enables source and arguments only when a type is set. basicUpdateModel writes the
 * type and source back. Picking a type runs updateModel and then updateView, so the enabled state
 * follows the choice at once.
 */
package de.obvara.swt.viewer.codeexit;

import de.obvara.swt.dialog.ArgumentDeclarationDialog;
import de.obvara.swt.viewer.common.TextViewer;
import de.obvara.swt.viewer.common.Viewer;
import de.obvara.tools.codeexit.CodeExit;
import de.obvara.tools.codeexit.CodeExitHandlerRegistry;
import de.obvara.tools.functor.ArgumentDeclaration;
import de.obvara.tools.string.StringTools;
import de.obvara.tools.swt.SWTTools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

public class CodeExitViewer extends Viewer<CodeExit> {

	private TextViewer cSource;

	/**
	 * Stays null when a static type is set, because createControl then builds no combo.
	 */
	private ComboViewer cType;

	/**
	 * When non-empty, fixes the type: no combo is built and this string is written to the model
	 * instead of a selection.
	 */
	private String staticType;

	/**
	 * Decides whether createControl adds the Args block; defaults to true.
	 */
	private boolean showArgs;

	/**
	 * Null unless showArgs was true, hence the null checks before each use.
	 */
	private ArgumentDeclarationBlockViewer cArgumentDeclarationBlock;

	public CodeExitViewer(Composite parent, int style) {
		super(parent, style);
	}

	public CodeExitViewer(Composite parent, int style,
			String staticType, boolean showArgs) {
		super(parent, style, staticType, showArgs);
	}

	@Override
	protected void basicUpdateModel() {
		super.basicUpdateModel();
		final String sourceValue = cSource.stringValue();
		String typeValue;
		// With the combo, the first selected element is taken; the list holds an empty entry that
		// stands for no type.
		if (!isStaticType()) {
			typeValue = (String) ((IStructuredSelection) cType.getSelection())
					.getFirstElement();
		} else {
			typeValue = getStaticType();
		}
		CodeExit tempValue = basicGetValue();
		// The controls are read before this check, so with no value their contents are simply
		// dropped.
		if (tempValue == null) {
			return;
		}
		tempValue.setType(typeValue);
		tempValue.setSource(sourceValue);
	}

	@Override
	protected void basicUpdateView() {
		super.basicUpdateView();
		if (basicGetValue() == null) {
			return;
		}
		// No defined type and no static type: the combo shows the empty entry and the source and
		// arguments are disabled.
		if ((!basicGetValue().isDefinedType()) && (!isStaticType())) {
			if (cType != null) {
				cType.setSelection(new StructuredSelection(""));
				cSource.setEnabled(false);
				if (cArgumentDeclarationBlock != null) {
					cArgumentDeclarationBlock.setEnabled(false);
				}
			}
		} else {
			String typeValue;
			if (!isStaticType()) {
				typeValue = basicGetValue().getType();
			} else {
				typeValue = getStaticType();
			}
			// An empty type gets the same disabled state as an undefined one.
			if (StringTools.isEmpty(typeValue)) {
				if (cType != null) {
					cType.setSelection(new StructuredSelection(""));
					cSource.setEnabled(false);
					if (cArgumentDeclarationBlock != null) {
						cArgumentDeclarationBlock.setEnabled(false);
					}
				}
			} else {
				// With a static type cType is null, so none of these enable calls run and the
				// controls keep their initial state.
				if (cType != null) {
					cType.setSelection(new StructuredSelection(typeValue));
					cSource.setEnabled(true);
					if (cArgumentDeclarationBlock != null) {
						cArgumentDeclarationBlock.setEnabled(true);
					}
				}
			}
		}
		// Source and arguments are loaded in every branch, even when their controls are disabled.
		final String source = basicGetValue().getSource();
		cSource.setValue(source);
		if (cArgumentDeclarationBlock != null) {
			cArgumentDeclarationBlock.setValue(basicGetValue()
					.getDeclarationBlock());
		}
	}

	@Override
	protected Control createControl(
			Composite parent, int style) {
		final ScrolledComposite scroller = new ScrolledComposite(parent,
				SWT.V_SCROLL);
		scroller.setAlwaysShowScrollBars(false);
		scroller.setExpandHorizontal(true);
		scroller.setExpandVertical(true);
		final Composite panel = new Composite(scroller, SWT.NONE);
		scroller.setContent(panel);
		// On each resize the minimum size is recomputed for the current client width, so the
		// vertical scroll bar appears only when the content is taller than the area.
		scroller.addControlListener(new ControlAdapter() {

			@Override
			public void controlResized(ControlEvent e) {
				scroller.setMinSize(panel.computeSize(
						scroller.getClientArea().width, SWT.DEFAULT));
			}

		});
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		scroller.setLayoutData(gd);
		GridLayout layout = new GridLayout(2, false);
		SWTTools.configureLayout(layout, false);
		panel.setLayout(layout);
		if (!isStaticType()) {
			Label label = new Label(panel, SWT.NONE);
			gd = new GridData(SWT.LEFT, SWT.CENTER, false, false);
			label.setLayoutData(gd);
			label.setText("Type");
			cType = new ComboViewer(panel, SWT.DROP_DOWN | SWT.READ_ONLY);
			gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
			cType.getControl().setLayoutData(gd);
			cType.setContentProvider(new ArrayContentProvider());
			cType.setInput(getCodeExitHandlerTypes());
			cType.addSelectionChangedListener(new ISelectionChangedListener() {
				@Override
				public void selectionChanged(
						SelectionChangedEvent event) {
					// Writing the model before refreshing the view lets basicUpdateView read the
					// newly chosen type and toggle the controls.
					updateModel();
					updateView();
				}
			});
		}
		Label label = new Label(panel, SWT.NONE);
		gd = new GridData(SWT.LEFT, SWT.TOP, false, false);
		label.setLayoutData(gd);
		label.setText("Source");
		cSource = new TextViewer(panel, SWT.MULTI | SWT.BORDER | SWT.H_SCROLL
				| SWT.V_SCROLL);
		gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		cSource.getControl().setLayoutData(gd);
		if (isShowArgs()) {
			label = new Label(panel, SWT.NONE);
			gd = new GridData(SWT.LEFT, SWT.TOP, false, false);
			label.setLayoutData(gd);
			label.setText("Args");
			cArgumentDeclarationBlock = new ArgumentDeclarationBlockViewer(
					panel, SWT.NONE);
			cArgumentDeclarationBlock.getControl().setLayoutData(
					new GridData(SWT.FILL, SWT.FILL, true, true));
		}
		return panel;
	}

	protected List<String> getCodeExitHandlerTypes() {
		// The empty string sorts before any non-empty one, so the blank "no type" entry always
		// comes first in the combo.
		List<String> result = new ArrayList(Arrays.asList(CodeExitHandlerRegistry
				.get().getCodeExitHandlerTypes()));
		result.add("");
		Collections.sort(result);
		return result;
	}

	public Object getCodeExitOwner() {
		// Relies on a value being set; setValue never stores null.
		return basicGetValue().getOwner();
	}

	public String getStaticType() {
		return staticType;
	}

	@Override
	public CodeExit getValue() {
		// The controls are flushed into the model first; an exit lacking a defined type or source
		// comes back as null.
		updateModel();
		CodeExit tempValue = super.getValue();
		if (tempValue.isDefinedType() && tempValue.isDefinedSource()) {
			return tempValue;
		}
		return null;
	}

	/**
	 * Optional args: the static type (String) and whether to show the
	 * argument declarations (Boolean).
	 */
	@Override
	protected void initMemberVariables(Object... args) {
		super.initMemberVariables(args);
		// Set here, not in the field initializer, which would only run after createControl.
		showArgs = true;
		// args[0] must be a String and args[1] a Boolean. A missing entry leaves staticType null
		// or showArgs true, and a wrong type throws ClassCastException.
		if (args.length > 0) {
			staticType = (String) args[0];
		}
		if (args.length > 1) {
			showArgs = (Boolean) args[1];
		}
	}

	public boolean isShowArgs() {
		return showArgs;
	}

	public boolean isStaticType() {
		return !StringTools.isEmpty(getStaticType());
	}

	protected Object onArgumentDeclarationCopy(ArgumentDeclaration selection) {
		return null;
	}

	protected Object onArgumentDeclarationCreate() {
		// The new declaration takes the context of the current value's declaration block, with an
		// empty string and null as its other arguments.
		return new ArgumentDeclaration(basicGetValue().getDeclarationBlock()
				.getDeclarationContext(), "", null);
	}

	protected Object onArgumentDeclarationEdit(
			ArgumentDeclaration selection, boolean isNew) {
		ArgumentDeclarationDialog dialog = new ArgumentDeclarationDialog(
				getControl().getShell(), selection);
		int result = dialog.open();
		// An existing declaration is returned whichever button closed the dialog; a new one is
		// returned only on OK, otherwise null.
		if ((result == Dialog.OK) || (!isNew)) {
			return selection;
		}
		return null;
	}

	public void setCodeExitOwner(Object owner) {
		basicGetValue().setOwner(owner);
	}

	@Override
	public void setValue(CodeExit value) {
		// Null becomes a fresh CodeExit, so basicGetValue() can be used without null checks
		// elsewhere.
		if (value == null) {
			super.setValue(new CodeExit());
		} else {
			super.setValue(value);
		}
	}

}
