/*
 * Drives the argument declaration dialog and its list and tree viewers as a user would: filling
 * fields, pressing buttons and dismissing error reports. Dialogs and reports open modally, so each
 * action is scheduled with Widgets.later before the call that opens them and then runs inside that
 * call's event loop. closeReport records the message of any "Fehler" shell and closes it. names
 * flattens a block to its argument names for comparison. Each test gets a fresh parent shell that
 * is disposed afterwards.
 */
package de.obvara.swt.viewer.codeexit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import de.obvara.swt.dialog.ArgumentDeclarationDialog;
import de.obvara.tools.functor.ArgumentDeclaration;
import de.obvara.tools.functor.ConstantFunctor;
import de.obvara.tools.functor.DeclarationBlock;
import de.obvara.tools.functor.DeclarationElement;
import de.obvara.tools.functor.IArgs;
import de.obvara.tools.functor.IDeclarationBlock;
import de.obvara.tools.functor.IDeclarationElement;
import de.obvara.tools.functor.common.DeclarationIO;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ArgumentDeclarationViewersTest {
	private Shell shell;

	/**
	 * Messages of closed error reports; tests assert on how many arrived.
	 */
	private final List<String> reported = new ArrayList<>();

	@Before
	public void setUp() {
		shell = new Shell(Display.getDefault());
	}

	@After
	public void tearDown() {
		shell.dispose();
	}

	/** Fills the open "Argument" dialog: name, then optionally type, language and default; OK. */
	private void fill(String name, String type, String language, String defaultText) {
		// A null result here would make the next lines fail, so fill must run only while the
		// dialog is open.
		Shell dialog = Widgets.shell("Argument");
		List<Text> texts = Widgets.find(dialog, Text.class);
		List<Combo> combos = Widgets.find(dialog, Combo.class);
		// The first Text is the name and the second the default; the combos are type, then
		// language.
		texts.get(0).setText(name);
		if (type != null) {
			// indexOf gives -1 for an absent item, and Combo.select ignores out-of-range indices,
			// so a misspelt type leaves the selection unchanged.
			combos.get(0).select(combos.get(0).indexOf(type));
			combos.get(1).select(combos.get(1).indexOf(language));
			texts.get(1).setText(defaultText);
		}
		// Pressing the default button either closes the dialog or, for a bad entry, opens an error
		// report and keeps it open.
		Widgets.press(dialog.getDefaultButton());
	}

	private void closeReport() {
		// A null result means no report was opened, so nothing is recorded.
		Shell report = Widgets.shell("Fehler");
		if (report != null) {
			// The report's second label carries the message text.
			reported.add(Widgets.find(report, org.eclipse.swt.widgets.Label.class).get(1).getText());
			report.close();
		}
	}

	private static String names(IDeclarationBlock block) {
		StringBuilder names = new StringBuilder();
		for (IDeclarationElement element : block.getDeclarationElements()) {
			names.append(((ArgumentDeclaration) element).getName()).append(' ');
		}
		// trim drops the trailing space, so an empty block gives "".
		return names.toString().trim();
	}

	@Test
	public void dialogRefusesBadNameAndWritesBack() {
		ArgumentDeclaration declaration = new ArgumentDeclaration(null, "", null);
		ArgumentDeclarationDialog dialog = new ArgumentDeclarationDialog(shell, declaration);
		final boolean[] refused = new boolean[1];
		// The inner later is scheduled first, so closeReport runs 200 ms afterwards inside the
		// report's modal loop started by the first fill.
		Widgets.later(() -> {
			Widgets.later(this::closeReport);
			fill("bad name", null, null, null);
			// The dialog must still be open after the bad name was refused.
			refused[0] = Widgets.shell("Argument") != null;
			// Choosing the ArgLookup language turns the default text into a lookup path instead of
			// a constant.
			fill("count", "java.lang.Integer", "ArgLookup", "order/id");
		});
		// open returns only after the second fill presses OK.
		assertEquals(Window.OK, dialog.open());
		assertTrue(refused[0]);
		assertEquals(1, reported.size());
		assertEquals("count", declaration.getName());
		assertEquals(Integer.class, declaration.getType());
		assertEquals("order/id", ((DeclarationIO.ArgLookupFunctor) declaration.getDefaultFunctor()).getPath());
	}

	@Test
	public void dialogCancelAfterRefusedOkKeepsDeclaration() {
		// This declaration starts with the Integer constant 1 as its default.
		ArgumentDeclaration declaration = new ArgumentDeclaration(null, "count", null, 1, Integer.class);
		ArgumentDeclarationDialog dialog = new ArgumentDeclarationDialog(shell, declaration);
		Widgets.later(() -> {
			Widgets.later(this::closeReport);
			fill("bad-name", null, null, null);
			// Closing the dialog's shell counts as Cancel; the refused OK must not have written
			// "bad-name" back.
			Widgets.shell("Argument").close();
		});
		assertEquals(Window.CANCEL, dialog.open());
		assertEquals("count", declaration.getName());
		assertEquals(1, ((ConstantFunctor) declaration.getDefaultFunctor()).getConstant());
	}

	@Test
	public void viewerRefusesDefaultItCannotRead() {
		ArgumentDeclarationViewer viewer = new ArgumentDeclarationViewer(shell, SWT.NONE);
		viewer.setLanguage("Lisp");
		viewer.setValue(new ArgumentDeclaration(null, "count", null));
		// The second Text holds the default, which the Lisp language is expected to reject.
		Widgets.find(viewer.getControl(), Text.class).get(1).setText("(+ 1 2)");
		// Scheduled before getValue so the report that getValue is expected to raise can be
		// dismissed.
		Widgets.later(this::closeReport);
		viewer.getValue();
		assertFalse(viewer.isValid());
		assertEquals(1, reported.size());
	}

	@Test
	public void validNames() {
		assertTrue(DeclarationElement.validateName("a_1"));
		// Non-ASCII letters are accepted; the empty name, spaces and hyphens are refused.
		assertTrue(DeclarationElement.validateName("Größe"));
		assertFalse(DeclarationElement.validateName(""));
		assertFalse(DeclarationElement.validateName("a b"));
		assertFalse(DeclarationElement.validateName("a-b"));
	}

	@Test
	public void blockViewerAddEditDeleteUpDown() {
		DeclarationBlock block = new DeclarationBlock(null);
		ArgumentDeclarationBlockViewer viewer = new ArgumentDeclarationBlockViewer(shell, SWT.NONE);
		viewer.setValue(block);
		List<Button> buttons = Widgets.find(viewer.getControl(), Button.class);
		Tree tree = Widgets.find(viewer.getControl(), Tree.class).get(0);
		// add, edit, delete, up, down
		Widgets.later(() -> fill("a", "java.lang.String", "String", "1"));
		// With no type chosen, "b" is added by name only.
		Widgets.press(buttons.get(0));
		Widgets.later(() -> fill("b", null, null, null));
		Widgets.press(buttons.get(0));
		assertEquals("a b", names(block));
		tree.setSelection(tree.getItem(1));
		// Up moves the selected "b" above "a".
		Widgets.press(buttons.get(3));
		assertEquals("b a", names(block));
		// The selection follows "b" to row 0, so down swaps the pair back.
		Widgets.press(buttons.get(4));
		assertEquals("a b", names(block));
		tree.setSelection(tree.getItem(0));
		Widgets.later(() -> fill("a", "java.lang.String", "String", "2"));
		Widgets.press(buttons.get(1));
		ArgumentDeclaration a = (ArgumentDeclaration) block.getDeclarationElements()[0];
		assertEquals("2", ((ConstantFunctor) a.getDefaultFunctor()).getConstant());
		// The tree's third column shows the edited default.
		assertEquals("2", tree.getItem(0).getText(2));
		// a list: a declaration's nested args give no child rows
		a.getDeclarationBlock().addDeclarationElement(new ArgumentDeclaration(null, "x", null));
		// Setting the block again rebuilds the tree, so the nested argument would show here if the
		// list viewer showed children.
		viewer.setValue(block);
		assertEquals(0, tree.getItem(0).getItemCount());
		tree.setSelection(tree.getItem(0));
		// Deleting "a" also removes its nested argument "x" from the block.
		Widgets.press(buttons.get(2));
		assertEquals("b", names(block));
	}

	@Test
	public void hierarchyViewerDeletesNestedDeclaration() {
		DeclarationBlock block = new DeclarationBlock(null);
		ArgumentDeclaration y = new ArgumentDeclaration(null, "y", null);
		y.getDeclarationBlock().addDeclarationElement(new ArgumentDeclaration(null, "y2", null));
		block.addDeclarationElement(y);
		ArgumentDeclarationHierarchyViewer viewer = new ArgumentDeclarationHierarchyViewer(shell,
				SWT.NONE);
		viewer.setValue(block);
		Tree tree = Widgets.find(viewer.getControl(), Tree.class).get(0);
		// Firing SWT.Expand by hand gives y a child row, which getItem(0) on the next line needs.
		Event expand = new Event();
		expand.item = tree.getItem(0);
		tree.notifyListeners(SWT.Expand, expand);
		tree.setSelection(tree.getItem(0).getItem(0));
		// The third button deletes only the selected nested "y2"; "y" stays at the top level.
		Widgets.press(Widgets.find(viewer.getControl(), Button.class).get(2));
		assertEquals("", names(y.getDeclarationBlock()));
		assertEquals("y", names(block));
	}

	@Test
	public void hierarchyViewerAddsChildUnderSelection() {
		DeclarationBlock block = new DeclarationBlock(null);
		ArgumentDeclaration order = new ArgumentDeclaration(null, "order", null);
		block.addDeclarationElement(order);
		ArgumentDeclarationHierarchyViewer viewer = new ArgumentDeclarationHierarchyViewer(shell,
				SWT.NONE);
		viewer.setValue(block);
		Tree tree = Widgets.find(viewer.getControl(), Tree.class).get(0);
		tree.setSelection(tree.getItem(0));
		Display display = Display.getDefault();
		// the Add button pops up a menu of the add actions; pick "Add Child" once it shows
		Listener pick = event -> {
			if (!(event.widget instanceof Menu)) {
				return;
			}
			for (MenuItem item : ((Menu) event.widget).getItems()) {
				if ("Add Child".equals(item.getText())) {
					// The menu's Show event arrives while it is opening, so the menu is hidden and
					// the item fired from a later runnable; fill is scheduled first so it runs in
					// the dialog the item opens.
					display.asyncExec(() -> {
						((Menu) event.widget).setVisible(false);
						Widgets.later(() -> fill("id", null, null, null));
						item.notifyListeners(SWT.Selection, new Event());
					});
				}
			}
		};
		// The filter is added before the press and removed in finally, so no later test sees it.
		display.addFilter(SWT.Show, pick);
		try {
			// The shell is opened so the Add button's popup menu can actually show.
			shell.open();
			Widgets.press(Widgets.find(viewer.getControl(), Button.class).get(0));
			long end = System.currentTimeMillis() + 5000;
			// The loop waits until the child arrives or 5 seconds pass; the assertions below
			// report a timeout.
			while (order.getDeclarationBlock().size() == 0 && System.currentTimeMillis() < end) {
				if (!display.readAndDispatch()) {
					display.sleep();
				}
			}
		} finally {
			display.removeFilter(SWT.Show, pick);
		}
		assertEquals("id", names(order.getDeclarationBlock()));
		// The child was added without a type chosen, yet it is expected to get IArgs.
		assertEquals(IArgs.class, ((ArgumentDeclaration) order.getDeclarationBlock().getDeclarationElements()[0]).getType());
		assertEquals("order", names(block));
		assertNotNull(tree.getItem(0).getItem(0));
	}
}
