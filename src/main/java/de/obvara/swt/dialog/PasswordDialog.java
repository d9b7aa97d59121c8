package de.obvara.swt.dialog;

import de.obvara.swt.control.PasswordControl;
import de.obvara.tools.authenticate.IPasswordProvider;
import de.obvara.tools.authenticate.IPasswordValidator;
import de.obvara.tools.message.MessageBundle;
import de.obvara.tools.swt.SWTTools;

import java.io.IOException;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * An simple dialog to prompt for a password
 * 
 */
public class PasswordDialog extends Dialog implements IPasswordProvider {
	private static final MessageBundle Msg = PACKAGE.Messages;

	/**
	 * null until OK stores the value from the control. getPassword hands it out and resets it to
	 * null.
	 */
	private char[] password;

	private PasswordControl pwControl;

	private IPasswordValidator pwVerifier;

	public PasswordDialog(Shell parentShell) {
		super(parentShell);
	}

	/**
	 * Cancel removes the password.
	 * 
	 * @see Dialog#cancelPressed()
	 */
	@Override
	protected void cancelPressed() {
		// Clears the typed password from the control before the dialog closes.
		pwControl.clearPassword();
		setPassword(null);
		super.cancelPressed();
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(Msg.getString("PasswordDialog.ShellTitle"));
		SWTTools.configureShell(shell);
	}

	protected void createAdditionalInfo(Composite composite) {
		// subclass may add additional info ...
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		// The layout is replaced by two columns. Subclass info is added first, so it appears above
		// the password control, which spans both columns.
		Composite composite = (Composite) super.createDialogArea(parent);
		// create a 2 column layout ...
		composite.setLayout(new GridLayout(2, false));
		createAdditionalInfo(composite);
		// The password control
		pwControl = new PasswordControl(composite, SWT.NONE);
		GridData gd = new GridData(GridData.FILL, GridData.FILL, true, true);
		gd.horizontalSpan = 2;
		pwControl.setLayoutData(gd);
		return composite;
	}

	/**
	 * Returns the stored password and clears it.
	 * 
	 * @see de.obvara.tools.authenticate.IPasswordProvider#getPassword()
	 */
	@Override
	public char[] getPassword() {
		// A second call returns null, and so does a call without a confirmed OK.
		char[] result = password;
		password = null;
		return result;
	}

	/**
	 * The password control associated with the dialog. <code>null</code> before
	 * the dialog been called to <code>createDialogArea</code>
	 * 
	 * @return Returns the pwControl.
	 */
	protected PasswordControl getPwControl() {
		return pwControl;
	}

	/**
	 * The password verifier against which to match the dialogs password.
	 * <code>null</code> if no verification should take place.
	 * 
	 * @return Returns the verifier.
	 */
	public IPasswordValidator getVerifier() {
		return pwVerifier;
	}

	/**
	 * OK takes the value from the control and stores it into the password
	 * attribute. If an verifier is installed, it is used to check the password
	 * before the dialog returns.
	 * 
	 * @see Dialog#okPressed()
	 */
	@Override
	protected void okPressed() {
		// Stored before verification. A rejected password or an IOException from the validator
		// keeps the dialog open and reports a wrong password. Only a valid or unverified password
		// closes it.
		setPassword(pwControl.getPassword());
		try {
			if (getVerifier() != null && !getVerifier().isValid(password)) {
				pwControl.reportWrongPassword();
				return;
			}
		} catch (IOException e) {
			pwControl.reportWrongPassword();
			return;
		}
		super.okPressed();
	}

	/**
	 * @param password
	 *            The password to set.
	 */
	protected void setPassword(char[] password) {
		this.password = password;
	}

	/**
	 * Set a verifier against which to match the dialogs password. If set, the
	 * verifier is used to check if the typed password is valid. The dialog can
	 * only return successfully if a valid password has been typed.
	 * 
	 * @param pwVerifier
	 *            The verifier to set.
	 */
	public void setVerifier(IPasswordValidator pwVerifier) {
		this.pwVerifier = pwVerifier;
	}
}
