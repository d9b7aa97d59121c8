/*
 * Collects a PIN either through a password text field or through an on-screen 4x4 keypad, and lets
 * the user switch between the two with an extra button-bar button. The entered characters live in
 * the pin array. In keypad mode, onKeyPressed and onBackPressed edit the array and show one X per
 * character. In text mode, every edit of the Text replaces the array. updateEntry rebuilds the
 * entry panel whenever the mode changes, but only once createContents has built the panel. open
 * restores the chosen mode from preferences and close stores it again.
 */
package de.obvara.swt.dialog;

import de.obvara.tools.authenticate.IPasswordProvider;
import de.obvara.tools.enumeration.common.EnumIconSize;
import de.obvara.tools.message.MessageBundle;
import de.obvara.tools.preferences.IPreferences;
import de.obvara.tools.preferences.PreferencesFactory;
import de.obvara.tools.prompter.IPrompter;
import de.obvara.tools.swt.SWTTools;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * This class implements a PIN prompt dialog. It can be configured to show a
 * traditional <code>Text</code> control or an <code>PinPad</code> simulation to
 * enter the PIN.
 */
public class ExtendedPINDialog extends Dialog implements IPasswordProvider,
		IPrompter {
	private static final MessageBundle Msg = PACKAGE.Messages;

	/**
	 * Static, so the mode is shared by every instance in the JVM. preferencesRestore overwrites it
	 * on each open.
	 */
	private static boolean usePinPad = true;

	private Text pinText;

	private Button switchLayout;

	private Label cDisplay;

	private Composite entryPanel;

	/**
	 * Starts empty; cancelPressed and getPassword reset it to an empty array rather than null,
	 * although onKeyPressed still tolerates null.
	 */
	private char[] pin = new char[0];

	private SelectionListener backHandler = new SelectionAdapter() {
		@Override
		public void widgetSelected(SelectionEvent e) {
			onBackPressed();
		}
	};

	private SelectionListener cancelHandler = new SelectionAdapter() {
		@Override
		public void widgetSelected(SelectionEvent e) {
			cancelPressed();
		}
	};

	private Font font;

	/**
	 * Reads back the string that createKey stored as the button's data and appends its first
	 * character. It is attached only to the digit keys, so the data is always a one-digit string
	 * here.
	 */
	private SelectionListener keyHandler = new SelectionAdapter() {
		@Override
		public void widgetSelected(SelectionEvent e) {
			String newValue = (String) e.widget.getData();
			onKeyPressed(newValue.charAt(0));
		}
	};

	/**
	 * In keypad mode this listener sits on every control of the shell, so digits, Backspace,
	 * Escape and Enter edit the PIN or end the dialog whichever control has focus. Setting doit to
	 * false stops the focused control from also handling the key. Any other character falls
	 * through untouched.
	 */
	private KeyListener listenKey = new KeyListener() {
		@Override
		public void keyPressed(KeyEvent e) {
			if ((e.character >= '0') && (e.character <= '9')) {
				e.doit = false;
				onKeyPressed(e.character);
			} else if (e.character == '\b') {
				e.doit = false;
				onBackPressed();
			} else if (e.character == SWT.ESC) {
				e.doit = false;
				cancelPressed();
			} else if (e.character == '\r') {
				e.doit = false;
				okPressed();
			}
		}

		@Override
		public void keyReleased(KeyEvent e) {
			// ignore
		}
	};

	/**
	 * Return and Escape would otherwise traverse (press the focused pinpad key, close the shell)
	 * before listenKey sees them.
	 */
	private TraverseListener listenTraverse = new TraverseListener() {
		@Override
		public void keyTraversed(TraverseEvent e) {
			if ((e.detail == SWT.TRAVERSE_RETURN) || (e.detail == SWT.TRAVERSE_ESCAPE)) {
				e.doit = false;
			}
		}
	};

	private String title;

	private String message;

	private boolean numeric = false;

	private SelectionListener okHandler = new SelectionAdapter() {
		@Override
		public void widgetSelected(SelectionEvent e) {
			okPressed();
		}
	};

	/**
	 * Create the dialog.
	 * 
	 * @param parentShell
	 */
	public ExtendedPINDialog(Shell parentShell) {
		super(parentShell);
	}

	/**
	 * Walks the whole control tree depth-first, so listeners reach controls nested at any depth.
	 * updateEntry calls it on the shell after the keypad exists, so the new key buttons are
	 * included.
	 */
	protected void addKeyListener(Control control) {
		control.addKeyListener(listenKey);
		control.addTraverseListener(listenTraverse);
		if (control instanceof Composite) {
			Control[] children = ((Composite) control).getChildren();
			for (int i = 0; i < children.length; i++) {
				addKeyListener(children[i]);
			}
		}
	}

	@Override
	protected void buttonPressed(int buttonId) {
		// CLIENT_ID + 1 is the mode-switch button made in createButtonsForButtonBar. It toggles
		// the mode and rebuilds the panel instead of closing the dialog.
		if (IDialogConstants.CLIENT_ID + 1 == buttonId) {
			setUsePinPad(!isUsePinPad());
		} else {
			super.buttonPressed(buttonId);
		}
	}

	@Override
	protected void cancelPressed() {
		// pinText is null if text mode was never shown and disposed after a switch to the keypad.
		// Clearing it fires the modify listener before pin is reset explicitly.
		if ((pinText != null) && !pinText.isDisposed()) {
			pinText.setText("");
		}
		this.pin = new char[] {};
		super.cancelPressed();
	}

	@Override
	public boolean close() {
		// The font was created in createDialogArea and is owned by this dialog, so it is released
		// here. The current static mode is then saved for the next open.
		if (font != null) {
			font.dispose();
		}
		preferencesStore();
		return super.close();
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		SWTTools.configureShell(newShell);
		if (getTitle() != null) {
			newShell.setText(getTitle());
		} else {
			newShell.setText(Msg.getString("PINDialog.Title"));
		}
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// "..." is only a placeholder: updateEntry sets this button's text and image once the
		// contents exist. The image lookups rely on entryPanel, which createDialogArea has already
		// built.
		switchLayout = createButton(parent, IDialogConstants.CLIENT_ID + 1,
				"...", false);
		Button btn = createButton(parent, IDialogConstants.OK_ID,
				IDialogConstants.OK_LABEL, true);
		Image img = SWTTools.getImage("icons/pindialog/ok", this.getClass(),
				null, EnumIconSize.MEDIUM, entryPanel.getDisplay(), true);
		btn.setImage(img);
		btn = createButton(parent, IDialogConstants.CANCEL_ID,
				IDialogConstants.CANCEL_LABEL, false);
		img = SWTTools.getImage("icons/pindialog/cancel", this.getClass(),
				null, EnumIconSize.MEDIUM, entryPanel.getDisplay(), true);
		btn.setImage(img);
	}

	@Override
	protected Control createContents(Composite parent) {
		// updateEntry needs both entryPanel and switchLayout, so it can only do its work after the
		// superclass has built the dialog area and the button bar. The earlier call made from open
		// through preferencesRestore returns early.
		Control result = super.createContents(parent);
		updateEntry();
		return result;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(2, false);
		SWTTools.configureLayout(layout, true);
		composite.setLayout(layout);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		composite.setLayoutData(gd);
		// A new bold font is made for each dialog area and is shared by the text field, the keypad
		// display and every key.
		font = new Font(composite.getDisplay(), "Helvetica", 12, SWT.BOLD); //$NON-NLS-1$

		Label imageLabel = new Label(composite, SWT.NONE);
		Image img = SWTTools.getImage("icons/pindialog/key", this.getClass(),
				null, EnumIconSize.XLARGE, parent.getDisplay(), true);
		imageLabel.setImage(img);
		gd = new GridData(SWT.CENTER, SWT.CENTER, false, false);
		imageLabel.setLayoutData(gd);

		Label label = new Label(composite, SWT.WRAP);
		label.setText(getMessage());
		gd = new GridData(SWT.FILL, SWT.FILL, true, false);
		gd.horizontalIndent = 10;
		gd.widthHint = 400;
		label.setLayoutData(gd);

		// The entry panel spans both columns and is left empty here; updateEntry fills it with the
		// widgets for the current mode.
		entryPanel = new Composite(composite, SWT.NONE);
		GridLayout entryPanelLayout = new GridLayout(1, false);
		entryPanelLayout.marginHeight = 0;
		entryPanelLayout.marginWidth = 0;
		entryPanel.setLayout(entryPanelLayout);
		gd = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
		entryPanel.setLayoutData(gd);

		return composite;
	}

	/**
	 * Text mode: input is capped at 40 characters. The verify listener enforces numeric mode, and
	 * the modify listener copies every change into pin.
	 */
	protected void createEntryText(Composite composite) {
		pinText = new Text(composite,
				SWT.SINGLE | SWT.BORDER | SWT.PASSWORD | SWT.LEFT);
		pinText.setTextLimit(40);
		pinText.setFont(font);
		GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
		gd.verticalIndent = 20;
		pinText.setLayoutData(gd);
		pinText.setFocus();
		pinText.addVerifyListener(new VerifyListener() {
			@Override
			public void verifyText(VerifyEvent e) {
				onEntryTextVerify(e);
			}
		});
		pinText.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				onEntryTextModify();
			}
		});
	}

	/**
	 * The four-column grid reads 1 2 3 Cancel / 4 5 6 Back / 7 8 9 blank / blank 0 blank OK. The
	 * blank keys get no handler, so pressing them does nothing.
	 */
	protected void createEntryVirtualPinpad(Composite composite) {
		cDisplay = new Label(composite, SWT.BORDER);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, false);
		cDisplay.setLayoutData(gd);
		cDisplay.setFont(font);

		Composite keyPanel = new Composite(composite, SWT.NONE);
		gd = new GridData(SWT.CENTER, SWT.FILL, true, true);
		keyPanel.setLayoutData(gd);
		GridLayout keyLayout = new GridLayout(4, false);
		keyPanel.setLayout(keyLayout);

		createKey(keyPanel, "1", null, keyHandler);
		createKey(keyPanel, "2", null, keyHandler);
		createKey(keyPanel, "3", null, keyHandler);
		createKey(keyPanel, null, "icons/pindialog/cancel", cancelHandler);

		createKey(keyPanel, "4", null, keyHandler);
		createKey(keyPanel, "5", null, keyHandler);
		createKey(keyPanel, "6", null, keyHandler);
		createKey(keyPanel, null, "icons/pindialog/back", backHandler);

		createKey(keyPanel, "7", null, keyHandler);
		createKey(keyPanel, "8", null, keyHandler);
		createKey(keyPanel, "9", null, keyHandler);
		createKey(keyPanel, " ", null, null);

		createKey(keyPanel, " ", null, null);
		createKey(keyPanel, "0", null, keyHandler);
		createKey(keyPanel, " ", null, null);
		createKey(keyPanel, null, "icons/pindialog/ok", okHandler);
	}

	/**
	 * keyValue serves as both the visible label and the button data that keyHandler reads back.
	 * Keys are fixed at 50x50 pixels.
	 */
	protected Button createKey(Composite keyPanel, String keyValue,
			String iconName, SelectionListener handler) {
		Button key = new Button(keyPanel, SWT.PUSH | SWT.FLAT | SWT.CENTER);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, false, false);
		gd.widthHint = 50;
		gd.heightHint = 50;
		key.setLayoutData(gd);
		key.setFont(font);
		if (keyValue != null) {
			key.setText(keyValue);
			key.setData(keyValue);
		}
		if (iconName != null) {
			Image img = SWTTools.getImage(iconName, this.getClass(), null,
					EnumIconSize.MEDIUM, keyPanel.getDisplay(), true);
			key.setImage(img);
		}
		if (handler != null) {
			key.addSelectionListener(handler);
		}
		return key;
	}

	/**
	 * @return Returns the message.
	 */
	public String getMessage() {
		if (message == null) {
			return Msg.getString("PINDialog.Label");
		}
		return message;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.obvara.tools.authenticate.IPasswordProvider#getPassword()
	 */
	@Override
	public char[] getPassword() {
		// Hands out the current array and keeps an empty one, so a second call returns length 0.
		// The dialog does not wipe the returned array.
		char[] result = this.pin;
		this.pin = new char[] {};
		return result;
	}

	/**
	 * @return Returns the title.
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * @return Returns the numeric.
	 */
	public boolean isNumeric() {
		return numeric;
	}

	public boolean isUsePinPad() {
		return usePinPad;
	}

	/**
	 * Drops the last character by copying into a shorter array. For example, {'1','2','3'} becomes
	 * {'1','2'}. An empty PIN is left alone.
	 */
	protected void onBackPressed() {
		if (pin.length == 0) {
			return;
		}
		int newLength = pin.length - 1;
		char[] newPin = new char[newLength];
		System.arraycopy(pin, 0, newPin, 0, newLength);
		pin = newPin;
		updateEntryVirtualPinpad();
	}

	/**
	 * Replaces pin wholesale with the field's current content, so deletions and pastes are
	 * reflected too.
	 */
	protected void onEntryTextModify() {
		this.pin = pinText.getText().toCharArray();
	}

	/**
	 * In numeric mode, new text (typed, pasted or set) with characters outside 0-9 is rejected
	 * with a beep. Deletions, such as Backspace and Delete, insert no text and are let through.
	 */
	protected void onEntryTextVerify(VerifyEvent e) {
		if (isNumeric()) {
			if (!e.text.matches("[0-9]*")) {
				e.doit = false;
				e.display.beep();
			}
		}
	}

	/**
	 * Appends by copying into an array one longer. For example, {'4'} plus '7' becomes {'4','7'},
	 * and the display then shows "XX".
	 */
	protected void onKeyPressed(char key) {
		int newLength = (pin == null) ? 1 : pin.length + 1;
		char[] newPin = new char[newLength];
		if (pin != null) {
			System.arraycopy(pin, 0, newPin, 0, pin.length);
		}
		newPin[newLength - 1] = key;
		pin = newPin;
		updateEntryVirtualPinpad();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.window.Window#open()
	 */
	@Override
	public int open() {
		// Restores the saved mode before super.open creates the widgets, so the first build
		// already uses it.
		preferencesRestore();
		return super.open();
	}

	protected void preferencesRestore() {
		IPreferences prefsMain = PreferencesFactory.get().getMain();
		// The node is keyed by the runtime class name, so a subclass keeps its own setting. The
		// default is keypad mode.
		IPreferences prefs = prefsMain.node("ui/" + this.getClass().getName());
		setUsePinPad(prefs.getBoolean("pinPad", true));
	}

	protected void preferencesStore() {
		IPreferences prefsMain = PreferencesFactory.get().getMain();
		IPreferences prefs = prefsMain.node("ui/" + this.getClass().getName());
		prefs.put("pinPad", isUsePinPad());
	}

	/**
	 * Mirror of addKeyListener. updateEntry calls it on the whole shell before disposing the old
	 * entry widgets.
	 */
	protected void removeKeyListener(Control control) {
		control.removeKeyListener(listenKey);
		control.removeTraverseListener(listenTraverse);
		if (control instanceof Composite) {
			Control[] children = ((Composite) control).getChildren();
			for (int i = 0; i < children.length; i++) {
				removeKeyListener(children[i]);
			}
		}
	}

	@Override
	protected void setButtonLayoutData(Button button) {
		// Replaces JFace's default button layout data, so each button fills its cell horizontally
		// without extra sizing.
		button.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
	}

	/**
	 * @param message
	 *            The message to set.
	 */
	@Override
	public void setMessage(String message) {
		this.message = message;
	}

	/**
	 * @param numeric
	 *            The numeric to set.
	 */
	public void setNumeric(boolean numeric) {
		this.numeric = numeric;
	}

	/**
	 * @param title
	 *            The title to set.
	 */
	@Override
	public void setTitle(String title) {
		this.title = title;
		// Before the shell exists, the title is only stored; configureShell applies it when the
		// shell is created.
		if (getShell() == null) {
			// may be called while dialog is not initialized
			return;
		}
		getShell().setText(title);
	}

	/**
	 * Because the flag is static, this also changes the mode the next instance opens with. Widgets
	 * are rebuilt only if the panel exists.
	 */
	public void setUsePinPad(boolean virtualKeyboard) {
		usePinPad = virtualKeyboard;
		updateEntry();
	}

	/**
	 * Order matters: listeners come off the whole shell first, then the old widgets are disposed
	 * and the new mode is built. In keypad mode the listeners go back on the shell, including the
	 * OK, Cancel and switch buttons. Each build shows the PIN entered so far, so switching keeps
	 * the entry. The switch button then shows the mode it would switch to: the keyboard icon while
	 * the keypad is active.
	 */
	protected void updateEntry() {
		if ((entryPanel == null) || (entryPanel.isDisposed())) {
			return;
		}
		removeKeyListener(getShell());
		for (Control child : entryPanel.getChildren()) {
			child.dispose();
		}
		if (isUsePinPad()) {
			createEntryVirtualPinpad(entryPanel);
			updateEntryVirtualPinpad();
			addKeyListener(getShell());
		} else {
			createEntryText(entryPanel);
			updateEntryText();
		}
		if (isUsePinPad()) {
			Image img = SWTTools.getImage("icons/pindialog/keyboard",
					this.getClass(), null, EnumIconSize.MEDIUM,
					entryPanel.getDisplay(), true);
			switchLayout.setImage(img);
			switchLayout.setText(Msg
					.getString("ExtendedPINDialog.useKeyboard.label"));
			switchLayout.pack();
		} else {
			Image img = SWTTools.getImage("icons/pindialog/pinpad", this
					.getClass(), null, EnumIconSize.MEDIUM, entryPanel
					.getDisplay(), true);
			switchLayout.setImage(img);
			switchLayout.setText(Msg
					.getString("ExtendedPINDialog.usePinpad.label"));
			switchLayout.pack();
		}
		// The shell is packed because the two modes differ in size.
		getShell().pack();
		entryPanel.layout(true, true);
	}

	/**
	 * Setting the text fires the modify listener, which reloads pin with the same content. The
	 * caret is then placed after the last character.
	 */
	protected void updateEntryText() {
		if (pin == null) {
			pinText.setText("");
		} else {
			pinText.setText(new String(pin));
		}
		pinText.setSelection(pin.length, pin.length);
	}

	/**
	 * Masks the PIN as one X per character. For example, four digits show "XXXX", so the length is
	 * visible but the digits are not.
	 */
	protected void updateEntryVirtualPinpad() {
		StringBuilder sb = new StringBuilder();
		int length = (pin == null) ? 0 : pin.length;
		for (int i = 0; i < length; i++) {
			sb.append("X");
		}
		cDisplay.setText(sb.toString());
	}
}
