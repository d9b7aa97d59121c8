package de.obvara.swt.dialog;

import de.obvara.tools.swt.SWTTools;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Prompts for one text value. getValue returns the entered text after OK and null after any other
 * button.
 */
public class InputDialog extends Dialog {

	private String title;

	private String message;

	private String label;

	private boolean password;

	/**
	 * Never null until a button other than OK is pressed.
	 */
	private String value = "";

	private boolean multiline = false;

	private Button okButton;

	private Text text;

	private Text errorMessageText;

	/**
	 * Creates an input dialog with OK and Cancel buttons. Note that the dialog
	 * will have no visual representation (no widgets) until it is told to open.
	 * <p>
	 * Note that the <code>open</code> method blocks for input dialogs.
	 * </p>
	 * 
	 * @param parentShell
	 *            the parent shell
	 * @param dialogTitle
	 *            the dialog title, or <code>null</code> if none
	 * @param dialogMessage
	 *            the dialog message, or <code>null</code> if none
	 * @param label
	 *            the field label
	 * @param initialValue
	 *            the initial input value, or <code>null</code> if none (
	 *            equivalent to the empty string)
	 * @param password
	 *            whether the field displays asterisks as characters are typed
	 */
	public InputDialog(Shell parentShell, String dialogTitle,
			String dialogMessage, String label, String initialValue,
			boolean password) {
		super(parentShell);
		title = dialogTitle;
		message = dialogMessage;
		if (initialValue == null) {
			value = "";
		} else {
			value = initialValue;
		}
		this.label = label;
		this.password = password;
	}

	/**
	 * Stores the entered text as the value when OK is pressed, otherwise the
	 * value becomes <code>null</code>.
	 */
	@Override
	protected void buttonPressed(int buttonId) {
		if (buttonId == IDialogConstants.OK_ID) {
			// Read here, before super.buttonPressed closes the dialog and disposes the text
			// widget.
			value = text.getText();
		} else {
			value = null;
		}
		super.buttonPressed(buttonId);
	}

	/**
	 * The <code>InputDialog</code> implementation of this
	 * <code>Window</code> methods configs the shell.
	 */
	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		if (title != null) {
			shell.setText(title);
		}
		SWTTools.configureShell(shell);
	}

	/**
	 * Creates the OK and Cancel buttons and initializes the text field with
	 * the current value.
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		okButton = createButton(parent, IDialogConstants.OK_ID,
				IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID,
				IDialogConstants.CANCEL_LABEL, false);

		// Runs after createDialogArea, so text exists. The initial value is preselected so that
		// typing replaces it.
		text.setFocus();
		if (value != null) {
			text.setText(value);
			text.selectAll();
		}
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		// top level composite
		Composite area = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(2, false);
		layout.horizontalSpacing = 10;
		layout.verticalSpacing = 10;
		area.setLayout(layout);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		area.setLayoutData(gd);
		applyDialogFont(area);
		if (message != null) {
			Label cLabel = new Label(area, SWT.WRAP);
			cLabel.setText(message);
			gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
			gd.horizontalSpan = 2;
			gd.widthHint = convertHorizontalDLUsToPixels(300);
			cLabel.setLayoutData(gd);
			cLabel.setFont(parent.getFont());
		}
		// With no label the text field takes the whole row of 2 columns. With a label each takes 1
		// column.
		int textspan = 2;
		if (label != null) {
			Label cLabel = new Label(area, SWT.WRAP);
			cLabel.setText(label);
			gd = new GridData(SWT.LEFT, SWT.CENTER, false, false);
			textspan--;
			cLabel.setLayoutData(gd);
			cLabel.setFont(parent.getFont());
		}
		int textStyle = SWT.BORDER;
		gd = new GridData(SWT.FILL, SWT.FILL, true, true, textspan, 1);
		// Password wins over multiline: a password field never gets the multi-line style.
		// setMultiline must be called before open to have any effect.
		if (password) {
			textStyle = textStyle | SWT.PASSWORD;
		} else if (isMultiline()) {
			textStyle = textStyle | SWT.H_SCROLL | SWT.V_SCROLL | SWT.MULTI;
			gd.minimumHeight = 100;
			gd.heightHint = 100;
		} else {
			textStyle = textStyle | SWT.SINGLE;
		}
		text = new Text(area, textStyle);
		text.setLayoutData(gd);
		errorMessageText = new Text(area, SWT.READ_ONLY);
		gd = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
		errorMessageText.setLayoutData(gd);
		// errorMessage text widget has constant background color
		// same as the dialog's
		errorMessageText.setBackground(errorMessageText.getDisplay()
				.getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
		return area;
	}

	/**
	 * Returns the ok button.
	 * 
	 * @return the ok button
	 */
	protected Button getOkButton() {
		return okButton;
	}

	/**
	 * Returns the text area.
	 * 
	 * @return the text area
	 */
	protected Text getText() {
		return text;
	}

	/**
	 * Returns the string typed into this input dialog.
	 * 
	 * @return the input string
	 */
	public String getValue() {
		return value;
	}

	/**
	 * @return Returns the multiline.
	 */
	public boolean isMultiline() {
		return multiline;
	}

	/**
	 * @see Window#isResizable()
	 */
	@Override
	protected boolean isResizable() {
		return true;
	}

	/**
	 * Sets or clears the error message. If not <code>null</code>, the OK
	 * button is disabled.
	 * 
	 * @param errorMessage
	 *            the error message, or <code>null</code> to clear.
	 */
	public void setErrorMessage(String errorMessage) {
		// Needs the widgets, so it only works while the dialog is open. Any non-null message, even
		// "", disables OK.
		errorMessageText.setText(errorMessage == null ? "" : errorMessage); //$NON-NLS-1$
		okButton.setEnabled(errorMessage == null);
		errorMessageText.getParent().update();
	}

	/**
	 * @param multiline
	 *            The multiline to set.
	 */
	public void setMultiline(boolean multiline) {
		this.multiline = multiline;
	}

}
