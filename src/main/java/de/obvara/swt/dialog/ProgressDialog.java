/*
 * Shows a modal activity label, a 0-to-100 progress bar and a single Cancel button without
 * blocking the caller. open therefore returns at once, and the caller then drives the dialog
 * through setActivity and setProgress, which need the dialog area to exist. Cancel never closes
 * the dialog: it disables itself and calls each registered listener, leaving the close to the
 * caller.
 */
package de.obvara.swt.dialog;

import de.obvara.tools.swt.SWTTools;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;

public class ProgressDialog extends Dialog {

	static public interface IProgressDialogListener {
		public void cancel();
	}

	private Label activity;

	private ProgressBar progressBar;

	private Composite composite;

	/**
	 * Holds the IProgressDialogListener instances to notify; getListeners hands out this live
	 * list.
	 */
	private List listeners = new ArrayList();

	public ProgressDialog(Shell parentShell) {
		super(parentShell);
		// The shell style omits SWT.CLOSE and SWT.RESIZE.
		setShellStyle(SWT.BORDER | SWT.TITLE | SWT.APPLICATION_MODAL);
		setBlockOnOpen(false);
	}

	public void addListener(IProgressDialogListener listener) {
		listeners.add(listener);
	}

	/**
	 * Cancel disables its button and notifies the listeners instead of
	 * closing the dialog.
	 */
	@Override
	protected void buttonPressed(int buttonId) {
		if (buttonId == IDialogConstants.CANCEL_ID) {
			// Disabling first means a second press cannot notify the listeners again.
			getButton(buttonId).setEnabled(false);
			cancel();
		} else {
			super.buttonPressed(buttonId);
		}
	}

	protected void cancel() {
		// Listeners are called in the order they were added.
		for (Iterator i = getListeners().iterator(); i.hasNext();) {
			IProgressDialogListener listener = (IProgressDialogListener) i
					.next();
			listener.cancel();
		}
	}

	/**
	 * Configure the shell.
	 */
	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		SWTTools.configureShell(shell);
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.CANCEL_ID,
				IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		composite = (Composite) super.createDialogArea(parent);
		GridLayout gl = new GridLayout(1, false);
		SWTTools.configureLayout(gl, true);
		composite.setLayout(gl);
		activity = new Label(composite, SWT.WRAP);
		// The blank text gives the label initial content, and the 50-pixel height hint reserves
		// room for wrapped activity lines.
		activity.setText("     ");
		GridData gd = new GridData(SWT.FILL, SWT.NONE, true, false);
		gd.heightHint = 50;
		activity.setLayoutData(gd);
		progressBar = new ProgressBar(composite, SWT.SMOOTH | SWT.HORIZONTAL);
		progressBar.setMinimum(0);
		progressBar.setMaximum(100);
		progressBar.setSelection(0);
		gd = new GridData(SWT.FILL, SWT.NONE, true, false);
		progressBar.setLayoutData(gd);
		return composite;
	}

	public List getListeners() {
		return listeners;
	}

	public void setActivity(String text) {
		activity.setText(text);
		// Relayout lets the label take the size its new text needs.
		composite.layout();
	}

	public void setProgress(int percentage) {
		// The bar's range is set to 0 to 100 in createDialogArea, so the value is read as a
		// percentage.
		progressBar.setSelection(percentage);
	}

}
