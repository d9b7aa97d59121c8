/*
 * Maps accelerator codes to Shortcut objects and triggers the matching one when a key is pressed.
 * Keys arrive by one of three routes: a KeyDown filter on a Display (used for a display or a
 * Shell), key listeners on a control and its descendants, or an edget on layer 4 of an
 * EdgetCanvas. Each route passes the key to onKey and cancels the event when a shortcut matched. A
 * manager is stored as widget data on its Display or Control, so get(Object) returns the same
 * instance for that context, and one built for a Display also becomes the static instance that
 * get() returns.
 */
package de.obvara.swt.control;

import de.obvara.swt.control.edget.EdgetAdapter;
import de.obvara.swt.control.edget.EdgetCanvas;
import de.obvara.swt.control.edget.EdgetEvent;
import de.obvara.tools.component.IExceptionHandler;
import de.obvara.tools.swt.SWTTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

public class ShortcutManager {
	/**
	 * Set only by the Display constructor, so get() returns null until such a manager exists.
	 */
	private static ShortcutManager ACTIVE;

	public static ShortcutManager get() {
		return ACTIVE;
	}

	/**
	 * Returns the manager already stored on a Display or Control, or creates one, which attaches
	 * itself; any other context, null included, yields null.
	 */
	public static ShortcutManager get(Object context) {
		ShortcutManager result = null;
		if (context instanceof Display) {
			result = (ShortcutManager) ((Display) context).getData(ATTR_SHORTCUTMANAGER);
			if (result == null) {
				result = new ShortcutManager((Display) context);
			}
		} else if (context instanceof Control) {
			result = (ShortcutManager) ((Control) context).getData(ATTR_SHORTCUTMANAGER);
			if (result == null) {
				result = new ShortcutManager((Control) context);
			}
		}
		return result;
	}

	protected static void set(ShortcutManager manager) {
		ACTIVE = manager;
	}

	private IExceptionHandler exceptionHandler;
	private static final String ATTR_SHORTCUTMANAGER = "shortcutManager"; //$NON-NLS-1$
	private EdgetAdapter listenEdget = new EdgetAdapter() {

		@Override
		protected void onKeyDown(EdgetEvent event) {
			onKeyEdget(event);
		}

	};
	private KeyListener listenKey = new KeyListener() {

		public void keyPressed(KeyEvent e) {
			onKeyControl(e);
		}

		public void keyReleased(KeyEvent e) {
		}

	};
	private Map<Integer, Shortcut> shortcuts = new HashMap<Integer, Shortcut>();
	private Listener listenKeyDown = new Listener() {

		public void handleEvent(Event event) {
			onKeyDisplay(event);
		}

	};
	private DisposeListener listenDispose = new DisposeListener() {

		public void widgetDisposed(DisposeEvent e) {
			onDispose();
		}

	};

	/**
	 * A Shell is served through the display filter, so keys reach the shortcuts whichever child
	 * has focus. The filter is removed when the shell is disposed.
	 */
	public ShortcutManager(Control control) {
		super();
		control.setData(ATTR_SHORTCUTMANAGER, this);
		if (control instanceof Shell) {
			mountDisplay(control.getDisplay());
			control.addDisposeListener(new DisposeListener() {

				public void widgetDisposed(DisposeEvent e) {
					unmountDisplay(e.display);
				}

			});
		} else {
			mountControl(control);
		}
	}

	public ShortcutManager(Display display) {
		super();
		set(this);
		display.setData(ATTR_SHORTCUTMANAGER, this);
		mountDisplay(display);
	}

	public IExceptionHandler getExceptionHandler() {
		return exceptionHandler;
	}

	/**
	 * Recurses only into children present now, so controls added later get no listener; an
	 * EdgetCanvas receives the edget instead of a key listener and its children are not visited.
	 */
	protected void mountControl(Control control) {
		control.addDisposeListener(listenDispose);
		if (control instanceof EdgetCanvas) {
			((EdgetCanvas) control).getLayer(4).addEdget(listenEdget);
		} else {
			control.addKeyListener(listenKey);
			if (control instanceof Composite) {
				Control[] children = ((Composite) control).getChildren();
				for (int i = 0; i < children.length; i++) {
					mountControl(children[i]);
				}
				return;
			}
		}
	}

	protected void mountDisplay(Display display) {
		display.addFilter(SWT.KeyDown, listenKeyDown);
	}

	protected void onDispose() {
		// Loops over a copy so that changes to the map during dispose cannot disturb the
		// iteration.
		List<Shortcut> tempShortcuts = new ArrayList<Shortcut>(shortcuts.values());
		for (Shortcut shortcut : tempShortcuts) {
			shortcut.dispose();
		}
	}

	/**
	 * Folds key and modifiers into one int and looks it up in the map; returns true when a
	 * shortcut matched, which tells the caller to cancel the event.
	 */
	protected boolean onKey(int keyCode, int stateMask) {
		int key = stateMask + keyCode;
		// No key and no modifier at all, so nothing can match.
		if (key == 0) {
			return false;
		}
		// Lower-case letters are mapped to upper case, e.g. 's' (115) becomes 115 - 97 + 65 = 83,
		// 'S', so Ctrl+s and Ctrl+S hit the same entry.
		if ((keyCode >= 'a') && (keyCode <= 'z')) {
			key = key - 'a' + 'A';
		}
		Shortcut shortcut = shortcuts.get(key);
		if (shortcut != null) {
			try {
				shortcut.trigger();
			} catch (Exception e) {
				if (getExceptionHandler() != null) {
					getExceptionHandler().handleException(e);
				} else {
					PACKAGE.Log.log(Level.WARNING, e.getMessage(), e);
				}
			}
			// A match consumes the key even if trigger threw; without a handler the exception is
			// logged.
			return true;
		}
		return false;
	}

	protected void onKeyControl(KeyEvent e) {
		if (onKey(e.keyCode, e.stateMask)) {
			e.doit = false;
		}
	}

	/**
	 * Does nothing while the active shell has any of the three modal styles, so a dialog keeps its
	 * keys.
	 */
	protected void onKeyDisplay(Event event) {
		Shell shell = event.display.getActiveShell();
		if (shell != null) {
			int style = shell.getStyle();
			if ((style & SWT.PRIMARY_MODAL) != 0) {
				return;
			}
			if ((style & SWT.APPLICATION_MODAL) != 0) {
				return;
			}
			if ((style & SWT.SYSTEM_MODAL) != 0) {
				return;
			}
		}
		if (onKey(event.keyCode, event.stateMask)) {
			// In a display filter, setting the type to SWT.None stops the event from reaching the
			// focused widget.
			event.type = SWT.None;
			event.doit = false;
		}
	}

	protected void onKeyEdget(EdgetEvent e) {
		if (onKey(e.keyCode, e.stateMask)) {
			e.consume();
		}
	}

	/**
	 * A shortcut without an accelerator string is ignored; each accelerator holds one shortcut,
	 * and the previous holder is disposed before the new one is put in.
	 */
	public void registerShortcut(Shortcut shortcut) {
		String shortcutString = shortcut.getShortcut();
		if (shortcutString == null) {
			return;
		}
		int acc = SWTTools.convertAccelerator(shortcutString);
		Shortcut old = shortcuts.get(acc);
		if (old != null) {
			old.dispose();
		}
		shortcuts.put(acc, shortcut);
	}

	public void setExceptionHandler(IExceptionHandler exceptionHandler) {
		this.exceptionHandler = exceptionHandler;
	}

	protected void unmountControl(Control control) {
		if (control instanceof EdgetCanvas) {
			((EdgetCanvas) control).getLayer(4).removeEdget(listenEdget);
		} else {
			control.removeKeyListener(listenKey);
			if (control instanceof Composite) {
				Control[] children = ((Composite) control).getChildren();
				for (int i = 0; i < children.length; i++) {
					unmountControl(children[i]);
				}
				return;
			}
		}
	}

	protected void unmountDisplay(Display display) {
		display.removeFilter(SWT.KeyDown, listenKeyDown);
	}

	/**
	 * Removes by accelerator, so whatever is registered under that key is dropped, even a
	 * different Shortcut object.
	 */
	public void unregisterShortcut(Shortcut shortcut) {
		String shortcutString = shortcut.getShortcut();
		if (shortcutString == null) {
			return;
		}
		int acc = SWTTools.convertAccelerator(shortcutString);
		shortcuts.remove(acc);
	}
}
