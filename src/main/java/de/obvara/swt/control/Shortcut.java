package de.obvara.swt.control;

/**
 * An accelerator text (e.g. "Ctrl+R") and the action it runs. It registers itself with its
 * manager and leaves it again on dispose.
 */
public class Shortcut {
	private final ShortcutManager manager;
	private final String shortcut;
	private final Runnable action;

	public Shortcut(ShortcutManager manager, String shortcut, Runnable action) {
		super();
		this.manager = manager;
		this.shortcut = shortcut;
		this.action = action;
		manager.registerShortcut(this);
	}

	public void dispose() {
		manager.unregisterShortcut(this);
	}

	/**
	 * The accelerator text, or null for a shortcut that the manager ignores.
	 */
	public String getShortcut() {
		return shortcut;
	}

	public void trigger() {
		action.run();
	}
}
