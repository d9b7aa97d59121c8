package de.obvara.swt.example;

import de.obvara.swt.control.Shortcut;
import de.obvara.swt.control.ShortcutManager;
import de.obvara.swt.control.Tooltip;
import de.obvara.swt.control.UserPasswordControl;
import de.obvara.swt.control.VerticallyScrolledComposite;
import de.obvara.swt.control.XhtmlLabel;
import de.obvara.swt.control.gedit.IGEditModel;
import de.obvara.swt.control.gedit.RasterModel;
import de.obvara.swt.control.gedit.RulerControl;
import de.obvara.swt.dialog.ExtendedPINDialog;
import de.obvara.swt.dialog.InputDialog;
import de.obvara.swt.dialog.PasswordDialog;
import de.obvara.swt.dialog.ProgressDialog;
import de.obvara.swt.viewer.codeexit.CodeExitViewer;
import de.obvara.tools.codeexit.CodeExit;
import de.obvara.tools.codeexit.CodeExitHandlerRegistry;
import de.obvara.tools.event.AttributeChangedEvent;
import de.obvara.tools.event.EventDispatcher;
import de.obvara.tools.event.EventType;
import de.obvara.tools.event.INotificationListener;

import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;

/**
 * The library's example: one window, one tab per part of the library.
 */
public class Example {
	public static void main(String[] args) {
		Display display = Display.getDefault();
		Shell shell = new Shell(display);
		shell.setText("de.obvara.swt example"); //$NON-NLS-1$
		shell.setLayout(new FillLayout());
		TabFolder tabs = new TabFolder(shell, SWT.TOP);
		addTab(tabs, "Dialogs", createDialogs(tabs)); //$NON-NLS-1$
		addTab(tabs, "Controls", createControls(tabs)); //$NON-NLS-1$
		// an application registers the handler types its code exits can be written for
		CodeExitHandlerRegistry.get().registerCodeExitHandlerType("Validation"); //$NON-NLS-1$
		addTab(tabs, "Code exit", createCodeExit(tabs)); //$NON-NLS-1$
		addTab(tabs, "Rulers", createRulers(tabs)); //$NON-NLS-1$
		shell.setSize(600, 450);
		shell.open();
		// readAndDispatch returns false when no event is waiting, so the thread sleeps until the
		// next one. The loop ends once the shell is disposed, and only then is the display
		// released.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		display.dispose();
	}

	/** Adds one part of the library as a tab. */
	public static void addTab(TabFolder tabs, String title, Composite content) {
		TabItem item = new TabItem(tabs, SWT.NONE);
		item.setText(title);
		item.setControl(content);
	}

	/**
	 * The action runs on each Selection event. The button gets no layout data, so it takes the
	 * GridLayout defaults of its panel.
	 */
	private static Button button(Composite parent, String text, Runnable action) {
		Button button = new Button(parent, SWT.PUSH);
		button.setText(text);
		button.addListener(SWT.Selection, e -> action.run());
		return button;
	}

	private static Composite createDialogs(TabFolder tabs) {
		Composite panel = new Composite(tabs, SWT.NONE);
		panel.setLayout(new GridLayout(1, false));
		Shell shell = tabs.getShell();
		Label result = new Label(panel, SWT.WRAP);
		result.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false));
		result.setText("Result: -"); //$NON-NLS-1$
		button(panel, "Input...", () -> { //$NON-NLS-1$
			InputDialog dialog = new InputDialog(shell, "Input", "Type a name.", "Name:", "Anna", false); //$NON-NLS-1$
			dialog.open();
			// The result shows getValue whatever way the dialog was closed.
			result.setText("Result: input " + dialog.getValue()); //$NON-NLS-1$
		});
		button(panel, "Multi-line input...", () -> { //$NON-NLS-1$
			InputDialog dialog = new InputDialog(shell, "Input", "Type some lines.", null, null, false); //$NON-NLS-1$
			dialog.setMultiline(true);
			dialog.open();
			result.setText("Result: input " + dialog.getValue()); //$NON-NLS-1$
		});
		button(panel, "Password (\"secret\")...", () -> { //$NON-NLS-1$
			PasswordDialog dialog = new PasswordDialog(shell);
			// The verifier accepts only the exact text "secret", compared after turning the char
			// array into a String.
			dialog.setVerifier(password -> "secret".equals(new String(password))); //$NON-NLS-1$
			int code = dialog.open();
			char[] password = dialog.getPassword();
			// Any return code other than Window.OK is shown as "cancelled".
			result.setText("Result: password " + (code == Window.OK ? new String(password) : "cancelled")); //$NON-NLS-1$
		});
		button(panel, "PIN...", () -> { //$NON-NLS-1$
			ExtendedPINDialog dialog = new ExtendedPINDialog(shell);
			dialog.setNumeric(true);
			int code = dialog.open();
			char[] pin = dialog.getPassword();
			result.setText("Result: PIN " + (code == Window.OK ? new String(pin) : "cancelled")); //$NON-NLS-1$
		});
		button(panel, "Progress...", () -> { //$NON-NLS-1$
			ProgressDialog dialog = new ProgressDialog(shell);
			dialog.open();
			// A one-element array, because the lambda and the anonymous Runnable cannot assign a
			// captured local but can change an array slot.
			int[] percent = { 0 };
			dialog.addListener(() -> {
				dialog.close();
				result.setText("Result: progress cancelled at " + percent[0] + " %"); //$NON-NLS-1$
			});
			Runnable step = new Runnable() {
				public void run() {
					// This ends the timer chain once the dialog's shell is gone or disposed, for
					// instance after the cancel listener closed it.
					if (dialog.getShell() == null || dialog.getShell().isDisposed())
						return;
					// Each step adds 5, so the 21st call finds 100 and closes. At 300 ms between
					// calls the run takes about six seconds.
					if (percent[0] == 100) {
						dialog.close();
						result.setText("Result: progress done"); //$NON-NLS-1$
						return;
					}
					percent[0] += 5;
					// The integer division gives the step number, e.g. 15 percent shows "step 3 of
					// 20".
					dialog.setActivity("Working on step " + percent[0] / 5 + " of 20"); //$NON-NLS-1$
					dialog.setProgress(percent[0]);
					// timerExec runs this again on the UI thread, so the dialog and label are
					// touched only there.
					shell.getDisplay().timerExec(300, this);
				}
			};
			// The first step runs at once, so 5 percent shows right after the dialog opens.
			step.run();
		});
		return panel;
	}

	private static Composite createControls(TabFolder tabs) {
		VerticallyScrolledComposite scrolled = new VerticallyScrolledComposite(tabs, SWT.NONE);
		// The panel is a child of the scrolled composite and is handed to it as content only after
		// all its children exist.
		Composite panel = new Composite(scrolled, SWT.NONE);
		panel.setLayout(new GridLayout(1, false));
		UserPasswordControl login = new UserPasswordControl(panel, SWT.NONE);
		login.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false));
		login.setUserName("anna"); //$NON-NLS-1$
		Label result = new Label(panel, SWT.NONE);
		result.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false));
		button(panel, "Show user and password", () -> result //$NON-NLS-1$
				.setText(login.getUserName() + " / " + login.getPassword())); //$NON-NLS-1$
		Label hover = new Label(panel, SWT.BORDER);
		hover.setText("Rest the mouse here for a tooltip"); //$NON-NLS-1$
		hover.addMouseTrackListener(new MouseTrackAdapter() {
			private Tooltip tooltip;

			@Override
			public void mouseEnter(MouseEvent e) {
				// A new Tooltip on each entry. The field keeps the latest one so that the next
				// exit closes it.
				tooltip = new Tooltip(hover, "A balloon from de.obvara.swt.control.Tooltip", true, 500); //$NON-NLS-1$
			}

			@Override
			public void mouseExit(MouseEvent e) {
				tooltip.close();
			}
		});
		XhtmlLabel xhtml = new XhtmlLabel(panel, SWT.NONE);
		xhtml.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false));
		xhtml.setText("<html>An <b>XhtmlLabel</b> shows markup:<br/>tags removed, line breaks and "
				+ "<b>bold</b> text.<br/>This tab scrolls vertically when the window is small.</html>"); //$NON-NLS-1$
		scrolled.setContent(panel);
		return scrolled;
	}

	private static Composite createCodeExit(TabFolder tabs) {
		Composite panel = new Composite(tabs, SWT.NONE);
		panel.setLayout(new GridLayout(1, false));
		CodeExitViewer viewer = new CodeExitViewer(panel, SWT.NONE);
		viewer.setValue(new CodeExit());
		Label result = new Label(panel, SWT.WRAP);
		result.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false));
		button(panel, "Read", () -> { //$NON-NLS-1$
			CodeExit codeExit = viewer.getValue();
			// A null from the viewer is reported as "no type or source". Otherwise the type, the
			// source and the number of declared arguments are shown.
			result.setText(codeExit == null ? "Result: no type or source" : "Result: " //$NON-NLS-1$
					+ codeExit.getType() + ", " + codeExit.getSource() + ", " //$NON-NLS-1$
					+ codeExit.getDeclarationBlock().size() + " args"); //$NON-NLS-1$
		});
		return panel;
	}

	/** The example's own model of the rulers: model points shown at a zoom, 10 pixels in. */
	private static class RulerModel implements IGEditModel {
		/**
		 * The transform starts as a shift of 10 pixels in both directions, so model point (0,0)
		 * sits at pixel (10,10).
		 */
		private final AffineTransform transform = AffineTransform.getTranslateInstance(10, 10);
		private final EventDispatcher dispatcher = new EventDispatcher(this);

		public AffineTransform getTransform() {
			return transform;
		}

		public void addNotificationListener(EventType type, INotificationListener listener) {
			dispatcher.addNotificationListener(type, listener);
		}

		public void removeNotificationListener(EventType type, INotificationListener listener) {
			dispatcher.removeNotificationListener(type, listener);
		}

		void zoom(double factor) {
			// The old transform is copied before scaling, because scale changes the very object
			// getTransform hands out, and the event must carry both states.
			AffineTransform old = new AffineTransform(transform);
			// scale is applied after the translation, so the shift stays 10 pixels and only the
			// distances grow. After zoom(2), model point (100,0) lands at (210,10), and zoom(0.5)
			// brings it back to (110,10).
			transform.scale(factor, factor);
			dispatcher.triggerEvent(new AttributeChangedEvent(this, ATTR_EDGETMODELTRANSFORM, old, transform));
		}
	}

	private static Composite createRulers(TabFolder tabs) {
		Composite panel = new Composite(tabs, SWT.NONE);
		// With two columns the cells fill row by row: an empty corner label and the horizontal
		// ruler, then the vertical ruler and the area.
		panel.setLayout(new GridLayout(2, false));
		RulerModel model = new RulerModel();
		RasterModel raster = new RasterModel(); // rulers in cm over a model in points
		raster.setModelRect(new Rectangle2D.Float(0, 0, 595, 842));
		new Label(panel, SWT.NONE);
		RulerControl horizontal = new RulerControl(panel, SWT.NONE, model);
		horizontal.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false, 1, 1));
		((GridData) horizontal.getLayoutData()).heightHint = 24;
		RulerControl vertical = new RulerControl(panel, SWT.NONE, model);
		vertical.setHorizontal(false);
		vertical.setLayoutData(new GridData(SWT.NONE, SWT.FILL, false, true));
		((GridData) vertical.getLayoutData()).widthHint = 24;
		Label area = new Label(panel, SWT.BORDER | SWT.WRAP);
		area.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		area.setText("Move the mouse here, drag a guide out of a ruler, zoom with Ctrl+I and Ctrl+O."); //$NON-NLS-1$
		horizontal.setRasterModel(raster);
		vertical.setRasterModel(raster);
		// Any attribute change of the raster, such as a guide dragged out of a ruler, rewrites the
		// area text with the current guide counts.
		raster.addNotificationListener(AttributeChangedEvent.ID, e -> area.setText("Guides: " //$NON-NLS-1$
				+ raster.getHorizontalGuides().length + " horizontal, " //$NON-NLS-1$
				+ raster.getVerticalGuides().length + " vertical")); //$NON-NLS-1$
		area.addListener(SWT.MouseMove, e -> {
			Point point = area.toDisplay(e.x, e.y);
			// The point goes through display coordinates to take x relative to the horizontal
			// ruler and y relative to the vertical one, which are the device pixels the transform
			// describes.
			Point2D position = new Point2D.Float(horizontal.toControl(point).x, vertical.toControl(point).y);
			try {
				// Inverting the transform gives model space. With the starting shift, ruler pixel
				// x 110 becomes model x 100.
				model.getTransform().inverseTransform(position, position);
			} catch (NoninvertibleTransformException ex) {
				// If the transform cannot be inverted, the rulers keep their last position.
				return;
			}
			horizontal.setPositionModel(position);
			vertical.setPositionModel(position);
		});
		ShortcutManager shortcuts = ShortcutManager.get(panel.getDisplay());
		// Each Shortcut registers itself in its constructor, so no reference is kept. The example
		// never disposes these two.
		new Shortcut(shortcuts, "Ctrl+I", () -> model.zoom(2)); //$NON-NLS-1$
		new Shortcut(shortcuts, "Ctrl+O", () -> model.zoom(0.5)); //$NON-NLS-1$
		return panel;
	}
}
