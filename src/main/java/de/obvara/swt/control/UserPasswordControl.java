/*
 * A two-column grid of labelled fields for a user name and a password, the password field masking
 * its input. The getters and setters read and write the two Text fields directly, and the setters
 * turn null into an empty string. init builds the fields from the constructor, so they exist
 * before any other method is called, and setEnabled passes the enabled state on to both fields.
 */
package de.obvara.swt.control;

import de.obvara.tools.message.MessageBundle;
import de.obvara.tools.swt.SWTTools;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class UserPasswordControl extends Composite {
	private static final MessageBundle Msg = PACKAGE.Messages;

	private Text passwordText;

	private Text userNameText;

	public UserPasswordControl(Composite parent, int style) {
		super(parent, style);
		init(style);
	}

	public String getPassword() {
		return passwordText.getText();
	}

	public String getUserName() {
		return userNameText.getText();
	}

	protected void init(int style) {
		final GridLayout layout = new GridLayout(2, false);
		SWTTools.configureLayout(layout, false);
		setLayout(layout);
		Label label = new Label(this, SWT.NONE);
		label.setText(Msg.getString("UserPasswordControl.LabelUserName")); //$NON-NLS-1$
		userNameText = new Text(this, SWT.BORDER);
		// Fills and grabs the spare width of the second column, while the label column keeps its
		// natural size.
		userNameText.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false));
		label = new Label(this, SWT.NONE);
		label.setText(Msg.getString("UserPasswordControl.LabelPassword")); //$NON-NLS-1$
		passwordText = new Text(this, SWT.BORDER | SWT.PASSWORD);
		passwordText.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false));
	}

	@Override
	public void setEnabled(boolean enabled) {
		// Disabling a Composite does not change its children's enabled state, so both fields are
		// set as well.
		super.setEnabled(enabled);
		userNameText.setEnabled(enabled);
		passwordText.setEnabled(enabled);
	}

	public void setPassword(String password) {
		String t = password;
		if (t == null) {
			t = ""; //$NON-NLS-1$
		}
		passwordText.setText(t);
	}

	public void setUserName(String userName) {
		String t = userName;
		if (t == null) {
			t = ""; //$NON-NLS-1$
		}
		userNameText.setText(t);
	}

}
