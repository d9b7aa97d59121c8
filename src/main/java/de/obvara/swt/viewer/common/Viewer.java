package de.obvara.swt.viewer.common;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * A control showing and editing a value. The constructor runs initMemberVariables, createControl,
 * init and updateView in this order, so subclass field initializers run only after them.
 * updateView and updateModel share one guard: while one of them runs, both return at once.
 */
abstract public class Viewer<T> {

	private Control control;

	private T value;

	private boolean enabled = true;

	private boolean updating = false;

	protected Viewer(Composite parent, int style, Object... args) {
		initMemberVariables(args);
		control = createControl(parent, style);
		start();
	}

	/**
	 * Wraps an existing control; createControl is not called.
	 */
	protected Viewer(Control control) {
		initMemberVariables();
		this.control = control;
		start();
	}

	private void start() {
		control.addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent e) {
				onDispose();
			}
		});
		init();
		updateView();
	}

	protected T basicGetValue() {
		return value;
	}

	protected void basicSetValue(T value) {
		this.value = value;
	}

	protected void basicUpdateModel() {
	}

	protected void basicUpdateView() {
	}

	abstract protected Control createControl(Composite parent, int style);

	public Control getControl() {
		return control;
	}

	/**
	 * The stored value; the model is not updated from the controls here.
	 */
	public T getValue() {
		return value;
	}

	protected void init() {
	}

	protected void initMemberVariables(Object... args) {
	}

	public boolean isEnabled() {
		return enabled;
	}

	protected void onDispose() {
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
		if (control != null) {
			updateEnablement();
		}
	}

	public void setValue(T value) {
		this.value = value;
		updateView();
	}

	protected void updateEnablement() {
		control.setEnabled(isEnabled());
	}

	/**
	 * Writes the controls' content into the value, also while it is null; subclasses check for
	 * null themselves.
	 */
	protected void updateModel() {
		if (control == null || control.isDisposed() || updating) {
			return;
		}
		updating = true;
		try {
			basicUpdateModel();
		} finally {
			updating = false;
		}
	}

	protected void updateView() {
		if (control == null || control.isDisposed() || updating) {
			return;
		}
		updating = true;
		try {
			basicUpdateView();
			updateEnablement();
		} finally {
			updating = false;
		}
	}

}
