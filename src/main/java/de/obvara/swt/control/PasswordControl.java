package de.obvara.swt.control;

import de.obvara.tools.message.MessageBundle;
import de.obvara.tools.swt.SWTTools;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * A labelled password field with a line below it that reports a wrong password.
 */
public class PasswordControl extends Composite {
	private static final MessageBundle Msg = PACKAGE.Messages;

	private Text passwordText;

	private Label errorLabel;

	public PasswordControl(Composite parent, int style) {
		super(parent, style);
		GridLayout layout = new GridLayout(2, false);
		SWTTools.configureLayout(layout, false);
		setLayout(layout);
		Label label = new Label(this, SWT.NONE);
		label.setText(Msg.getString("PasswordControl.LabelPassword")); //$NON-NLS-1$
		passwordText = new Text(this, SWT.BORDER | SWT.PASSWORD);
		GridData gd = new GridData(SWT.FILL, SWT.NONE, true, false);
		gd.widthHint = 200;
		passwordText.setLayoutData(gd);
		errorLabel = new Label(this, SWT.NONE);
		errorLabel.setForeground(getDisplay().getSystemColor(SWT.COLOR_RED));
		errorLabel.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false, 2, 1));
		passwordText.setFocus();
	}

	/**
	 * Empties the field, so the typed password does not stay in the widget.
	 */
	public void clearPassword() {
		passwordText.setText(""); //$NON-NLS-1$
	}

	public char[] getPassword() {
		return passwordText.getTextChars();
	}

	/**
	 * Tells the user that the password was wrong, clears the field and puts the focus back into it.
	 */
	public void reportWrongPassword() {
		errorLabel.setText(Msg.getString("PasswordControl.WrongPassword")); //$NON-NLS-1$
		clearPassword();
		passwordText.setFocus();
	}
}
