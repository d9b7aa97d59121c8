/*
 * Checks UserPasswordControl's children and accessors: children 0 and 2 are the labels, child 3 is
 * a Text with SWT.PASSWORD, and the values set are read back.
 */
package de.obvara.swt.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;

public class UserPasswordControlTest {
	@Test
	public void labelledUserAndPasswordFields() {
		Shell shell = new Shell(Display.getDefault());
		try {
			UserPasswordControl control = new UserPasswordControl(shell, SWT.NONE);
			assertEquals("User name:", ((Label) control.getChildren()[0]).getText());
			assertEquals("Password:", ((Label) control.getChildren()[2]).getText());
			assertTrue((control.getChildren()[3].getStyle() & SWT.PASSWORD) != 0);
			control.setUserName("anna");
			control.setPassword("pa55");
			assertEquals("anna", control.getUserName());
			assertEquals("pa55", ((Text) control.getChildren()[3]).getText());
			assertEquals("pa55", control.getPassword());
			// A null password is read back as an empty string, not as null.
			control.setPassword(null);
			assertEquals("", control.getPassword());
		} finally {
			shell.dispose();
		}
	}
}
