/*
 * Checks InputDialog's value on OK and on Cancel, how an error message affects the OK button, and
 * the text style chosen from the password and multiline flags.
 */
package de.obvara.swt.dialog;

import static de.obvara.swt.dialog.Driver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.junit.Test;

public class InputDialogTest {
	@Test
	public void okGivesTheTypedTextCancelNullAndAnErrorDisablesOk() {
		InputDialog dialog = new InputDialog(null, "Input", "Type a name.", "Name:", "Anna", false);
		boolean[] okEnabled = new boolean[2];
		String[] shown = new String[2];
		later(dialog, () -> {
			ui(() -> {
				shown[0] = dialog.getShell().getText();
				// An error message disables OK, and clearing it with null enables OK again.
				dialog.setErrorMessage("Too short");
				okEnabled[0] = dialog.getOkButton().isEnabled();
				dialog.setErrorMessage(null);
				okEnabled[1] = dialog.getOkButton().isEnabled();
				dialog.getText().setText("Bo");
				select(dialog.getOkButton());
			});
		});
		assertEquals(Window.OK, dialog.open());
		assertEquals("Input", shown[0]);
		assertFalse(okEnabled[0]);
		assertTrue(okEnabled[1]);
		assertEquals("Bo", dialog.getValue());

		InputDialog cancelled = new InputDialog(null, "Input", null, null, null, false);
		later(cancelled, () -> ui(() -> {
			cancelled.getText().setText("typed");
			select(find(cancelled.getShell(), Button.class, IDialogConstants.CANCEL_LABEL));
		}));
		assertEquals(Window.CANCEL, cancelled.open());
		// Cancel gives a null value even though text was typed.
		assertNull(cancelled.getValue());
	}

	@Test
	public void passwordFieldsHideTheTextAndAreNeverMultiline() {
		int[] styles = new int[3];
		// Each pair holds the password flag and then the multiline flag.
		boolean[][] cases = { { true, false }, { false, true }, { true, true } };
		for (int i = 0; i < cases.length; i++) {
			InputDialog dialog = new InputDialog(null, null, null, null, null, cases[i][0]);
			dialog.setMultiline(cases[i][1]);
			// create() builds the shell without the blocking open, so the style can be read at
			// once.
			dialog.create();
			styles[i] = dialog.getText().getStyle();
			dialog.close();
		}
		assertTrue((styles[0] & SWT.PASSWORD) != 0);
		assertTrue((styles[1] & SWT.MULTI) != 0);
		assertTrue((styles[2] & SWT.PASSWORD) != 0);
		// With both flags set, the field is a password field and MULTI is dropped.
		assertTrue((styles[2] & SWT.MULTI) == 0);
	}
}
