/*
 * Checks that PasswordDialog passes each OK to its verifier, stays open after a rejected or
 * failing check, and hands out only the accepted password.
 */
package de.obvara.swt.dialog;

import static de.obvara.swt.dialog.Driver.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;

public class PasswordDialogTest {
	@Test
	public void aRejectedPasswordIsReportedAndTheDialogStaysUntilOneIsAccepted() {
		PasswordDialog dialog = new PasswordDialog(null);
		List<String> checked = new ArrayList<String>();
		// Records every attempt and accepts only "secret".
		dialog.setVerifier(password -> {
			checked.add(new String(password));
			return "secret".equals(new String(password));
		});
		String[] seen = new String[4];
		later(dialog, () -> ui(() -> {
			Text field = find(dialog.getPwControl(), Text.class, null);
			Button ok = find(dialog.getShell(), Button.class, IDialogConstants.OK_LABEL);
			field.setText("no");
			select(ok);
			// These are read while the dialog is still open after the rejection: the title, the
			// message in child 2, the cleared field and the focus on child 1.
			seen[0] = dialog.getShell().getText();
			seen[1] = ((Label) dialog.getPwControl().getChildren()[2]).getText();
			seen[2] = field.getText();
			seen[3] = String.valueOf(dialog.getPwControl().getChildren()[1].isFocusControl());
			field.setText("secret");
			select(ok);
		}));
		assertEquals(Window.OK, dialog.open());
		// Both attempts reach the verifier in order, and the dialog closes only on the second.
		assertEquals("[no, secret]", checked.toString());
		assertEquals("Password", seen[0]);
		assertEquals("Wrong password, please try again.", seen[1]);
		assertEquals("", seen[2]);
		assertEquals("true", seen[3]);
		assertArrayEquals("secret".toCharArray(), dialog.getPassword());
		// The password is handed out once; a second call gives null.
		assertNull(dialog.getPassword());
	}

	@Test
	public void aFailingValidatorKeepsTheDialogOpenAndCancelGivesNoPassword() {
		PasswordDialog dialog = new PasswordDialog(null);
		dialog.setVerifier(password -> {
			// A throwing verifier must not close the dialog; the check below finds it still open.
			throw new IOException("no key store");
		});
		boolean[] open = new boolean[1];
		later(dialog, () -> ui(() -> {
			find(dialog.getPwControl(), Text.class, null).setText("any");
			select(find(dialog.getShell(), Button.class, IDialogConstants.OK_LABEL));
			open[0] = !dialog.getShell().isDisposed();
			find(dialog.getPwControl(), Text.class, null).setText("typed");
			select(find(dialog.getShell(), Button.class, IDialogConstants.CANCEL_LABEL));
		}));
		assertEquals(Window.CANCEL, dialog.open());
		assertTrue(open[0]);
		// Cancel leaves no password, even after text was typed.
		assertNull(dialog.getPassword());
	}
}
