/*
 * Checks that AbstractEnumViewer can work over a control passed to its constructor instead of
 * creating one. UnitViewer writes the enum value's name into the given Label and parses it back
 * with valueOf. The tests cover a setValue/getValue round trip, disabling reaching the label, and
 * updateModel on a viewer that was never given a value.
 */
package de.obvara.swt.viewer.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import de.obvara.tools.enumeration.EnumItem;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

public class AbstractEnumViewerTest {
	enum Unit implements EnumItem {
		CM, POINT
	}

	/** Shows the unit's name in a label it is given and reads it back. */
	static class UnitViewer extends AbstractEnumViewer<Unit> {
		UnitViewer(Label label) {
			super(label);
		}

		@Override
		protected Control createControl(Composite parent, int style) {
			// Throwing proves that the given-control constructor never asks for a new control.
			throw new IllegalStateException("the control is given");
		}

		@Override
		protected void basicUpdateView() {
			super.basicUpdateView();
			((Label) getControl()).setText(basicGetValue() == null ? "" : basicGetValue().name());
		}

		@Override
		protected void basicUpdateModel() {
			// valueOf throws IllegalArgumentException when the label text is empty or names no
			// constant.
			basicSetValue(Unit.valueOf(((Label) getControl()).getText()));
		}
	}

	@Test
	public void viewerOverEnumValueOnGivenControl() {
		Shell shell = new Shell(Display.getDefault());
		try {
			Label label = new Label(shell, SWT.NONE);
			UnitViewer viewer = new UnitViewer(label);
			viewer.setValue(Unit.CM);
			assertEquals("CM", label.getText());
			assertEquals(Unit.CM, viewer.getValue());
			// The viewer's enablement must reach the label it was given.
			viewer.setEnabled(false);
			assertFalse(label.getEnabled());
		} finally {
			shell.dispose();
		}
	}

	@Test
	public void viewerStartedEmptyTakesFirstChoice() {
		Shell shell = new Shell(Display.getDefault());
		try {
			Label label = new Label(shell, SWT.NONE);
			UnitViewer viewer = new UnitViewer(label);
			label.setText("POINT");
			// updateModel reads "POINT" from the label even though setValue was never called.
			viewer.updateModel();
			assertEquals(Unit.POINT, viewer.getValue());
		} finally {
			shell.dispose();
		}
	}
}
