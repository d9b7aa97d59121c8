package de.obvara.swt.viewer.common;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

/**
 * A Text field over a String value; null is shown as an empty text.
 */
public class TextViewer extends Viewer<String> {

	public TextViewer(Composite parent, int style) {
		super(parent, style);
	}

	@Override
	protected void basicUpdateModel() {
		super.basicUpdateModel();
		basicSetValue(stringValue());
	}

	@Override
	protected void basicUpdateView() {
		super.basicUpdateView();
		String text = basicGetValue();
		((Text) getControl()).setText(text == null ? "" : text);
	}

	@Override
	protected Control createControl(Composite parent, int style) {
		return new Text(parent, style);
	}

	/**
	 * The text currently in the field.
	 */
	public String stringValue() {
		return ((Text) getControl()).getText();
	}

}
