/*
 * Opens ExtendedPINDialog three times through its blocking open(): once entering a PIN on the
 * pinpad, once in a numeric text field, and once cancelling. It checks that the entry mode chosen
 * is stored in the preferences node and used at the next open.
 */
package de.obvara.swt.dialog;

import static de.obvara.swt.dialog.Driver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import de.obvara.tools.preferences.IPreferences;
import de.obvara.tools.preferences.PreferencesFactory;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;

public class ExtendedPINDialogTest {
	/**
	 * The dialog reads the pinPad flag from this node when it opens and writes it when the mode is
	 * switched.
	 */
	private static final IPreferences PREFS = PreferencesFactory.get().getMain()
			.node("ui/" + ExtendedPINDialog.class.getName());

	/** A key typed while the control has the focus; returns whether it went on. */
	private static boolean key(Control control, int type, char character) {
		Event event = new Event();
		event.character = character;
		// Control characters carry empty text; the traverse detail is RETURN for '\r' and ESCAPE
		// for every other character.
		event.text = character < ' ' ? "" : String.valueOf(character);
		event.detail = character == '\r' ? SWT.TRAVERSE_RETURN : SWT.TRAVERSE_ESCAPE;
		event.doit = true;
		control.notifyListeners(type, event);
		return event.doit;
	}

	@Test
	public void pinTypedOnThePinpadOrTheKeyboardAndTheModeRemembered() {
		PREFS.put("pinPad", true);
		ExtendedPINDialog pinpad = new ExtendedPINDialog(null);
		boolean[] seen = new boolean[4];
		later(pinpad, () -> ui(() -> {
			Shell shell = pinpad.getShell();
			seen[0] = "PIN".equals(shell.getText()) && find(shell, Button.class, IDialogConstants.OK_LABEL).getImage() != null;
			select(find(shell, Button.class, "1"));
			select(find(shell, Button.class, "2"));
			Button five = find(shell, Button.class, "5");
			// Keys sent to a digit button still reach the PIN: after 1 and 2 from the buttons, 3,
			// a backspace that removes it, and then 4 give 124.
			key(five, SWT.KeyDown, '3');
			key(five, SWT.KeyDown, '\b');
			key(five, SWT.KeyDown, '4');
			// One X is shown for each digit entered, three here.
			seen[1] = find(shell, Label.class, "XXX") != null;
			// Return is vetoed as a traversal; its key-down then closes the dialog with OK.
			seen[2] = !key(five, SWT.Traverse, '\r');
			key(five, SWT.KeyDown, '\r');
		}));
		assertEquals(Window.OK, pinpad.open());
		assertTrue(seen[0]);
		assertTrue(seen[1]);
		assertTrue(seen[2]);
		assertEquals("124", new String(pinpad.getPassword()));

		ExtendedPINDialog keyboard = new ExtendedPINDialog(null);
		keyboard.setNumeric(true);
		later(keyboard, () -> ui(() -> {
			select(find(keyboard.getShell(), Button.class, "Keyboard"));
			Text text = find(keyboard.getShell(), Text.class, null);
			// In numeric mode a letter is vetoed, while digits and backspace pass.
			seen[3] = !key(text, SWT.Verify, 'a') && key(text, SWT.Verify, '5') && key(text, SWT.Verify, '\b');
			text.setText("56");
			select(find(keyboard.getShell(), Button.class, IDialogConstants.OK_LABEL));
		}));
		assertEquals(Window.OK, keyboard.open());
		assertTrue(seen[3]);
		assertEquals("56", new String(keyboard.getPassword()));
		assertFalse(PREFS.getBoolean("pinPad", true));

		ExtendedPINDialog again = new ExtendedPINDialog(null);
		Text[] entry = new Text[1];
		later(again, () -> ui(() -> {
			entry[0] = find(again.getShell(), Text.class, null);
			select(find(again.getShell(), Button.class, "Pinpad"));
			select(find(again.getShell(), Button.class, IDialogConstants.CANCEL_LABEL));
		}));
		// The dialog opens in keyboard mode because the stored flag is false; switching to the
		// pinpad is stored even though the dialog is cancelled, and the password is then empty.
		assertEquals(Window.CANCEL, again.open());
		assertNotNull(entry[0]);
		assertEquals(0, again.getPassword().length);
		assertTrue(PREFS.getBoolean("pinPad", false));
	}
}
