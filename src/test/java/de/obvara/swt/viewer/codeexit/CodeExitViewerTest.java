/*
 * Checks that CodeExitViewer returns no value until a code exit has both a type from the handler
 * registry and source text. It also checks that the viewer writes into the CodeExit it was given,
 * and that setValue with both filled shows them without losing the source. setUp registers
 * "Validation" so the type combo offers it.
 */
package de.obvara.swt.viewer.codeexit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import de.obvara.tools.codeexit.CodeExit;
import de.obvara.tools.codeexit.CodeExitHandlerRegistry;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class CodeExitViewerTest {
	private Shell shell;

	@Before
	public void setUp() {
		CodeExitHandlerRegistry.get().registerCodeExitHandlerType("Validation");
		shell = new Shell(Display.getDefault());
	}

	@After
	public void tearDown() {
		shell.dispose();
	}

	@Test
	public void typeFromRegistrySourceAndArgs() {
		CodeExitViewer viewer = new CodeExitViewer(shell, SWT.NONE);
		CodeExit codeExit = new CodeExit();
		viewer.setValue(codeExit);
		// A fresh CodeExit has neither type nor source, so getValue gives null.
		assertNull(viewer.getValue());
		// the Args block is shown without asking for it
		assertFalse(Widgets.find(viewer.getControl(), Tree.class).isEmpty());
		Combo type = Widgets.find(viewer.getControl(), Combo.class).get(0);
		type.select(type.indexOf("Validation"));
		// Combo.select fires no Selection event, so the listener is notified by hand.
		type.notifyListeners(SWT.Selection, new Event());
		// A type alone is still not enough for a value.
		assertNull(viewer.getValue());
		Widgets.find(viewer.getControl(), Text.class).get(0).setText("return 1;");
		assertEquals("Validation", viewer.getValue().getType());
		// The source typed into the viewer lands in the same CodeExit passed to setValue.
		assertEquals("return 1;", codeExit.getSource());
	}

	/** The type combo's listener updates model and view; the view sets the combo again. */
	@Test
	public void setValueWithTypeKeepsSource() {
		CodeExitViewer viewer = new CodeExitViewer(shell, SWT.NONE);
		CodeExit codeExit = new CodeExit();
		codeExit.setType("Validation");
		codeExit.setSource("return 2;");
		viewer.setValue(codeExit);
		assertEquals("return 2;", Widgets.find(viewer.getControl(), Text.class).get(0).getText());
		assertEquals("Validation", Widgets.find(viewer.getControl(), Combo.class).get(0).getText());
		// The source survives the combo listener updating the model while the view is set.
		assertEquals("return 2;", viewer.getValue().getSource());
	}
}
