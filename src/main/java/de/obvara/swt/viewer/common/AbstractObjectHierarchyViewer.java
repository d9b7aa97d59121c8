/*
 * Shows an object graph as an SWT tree, beside a column of buttons chosen by bit flags; the parent
 * and child links come from a pluggable IRelationHandler. createControl builds a two-column panel
 * holding the tree and the buttons, and init installs a content provider that asks the handler for
 * roots, children, owners and child counts. Add, copy, edit and delete first call overridable
 * element hooks, then the relation methods, which change the model through the handler and refresh
 * the tree. Listeners on the input and on its top-level items re-render the tree on
 * AttributeChangedEvent, running the refresh on the UI thread.
 */
package de.obvara.swt.viewer.common;

import de.obvara.tools.action.IAction;
import de.obvara.tools.enumeration.common.EnumIconSize;
import de.obvara.tools.event.AttributeChangedEvent;
import de.obvara.tools.event.Event;
import de.obvara.tools.event.INotificationListener;
import de.obvara.tools.event.INotificationSupport;
import de.obvara.tools.functor.FunctorCall;
import de.obvara.tools.functor.FunctorInvocationException;
import de.obvara.tools.message.MessageBundle;
import de.obvara.tools.presentation.IPresentationSupport;
import de.obvara.tools.reflect.IRelationHandler;
import de.obvara.tools.reflect.ObjectTools;
import de.obvara.tools.string.StringTools;
import de.obvara.tools.swt.SWTTools;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.OpenEvent;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.viewers.ViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * E is the type that getSingleSelection casts the selected tree element to, so the tree is
 * expected to hold elements of type E.
 */
abstract public class AbstractObjectHierarchyViewer<E> extends Viewer<Object> {

	/**
	 * Renders one cell either from the row element itself (when name is null) or from the
	 * element's property called name, read via ObjectTools.get; text and image can each be
	 * switched off.
	 */
	private class StandardColumnLabelProvider extends ColumnLabelProvider {

		/**
		 * With these defaults the no-argument constructor gives a text-only column that labels the
		 * element itself.
		 */
		private boolean image = false;

		private String name;

		private boolean text = true;

		public StandardColumnLabelProvider() {
			super();
			name = null;
		}

		public StandardColumnLabelProvider(String name, boolean text,
				boolean image) {
			super();
			this.name = name;
			this.text = text;
			this.image = image;
		}

		/**
		 * An IPresentationSupport supplies its own icon name, while a String is itself used as the
		 * icon name; any other value gets no icon. The lookup uses the outer viewer's display, so
		 * the control must already exist.
		 */
		protected Image getIcon(Object element) {
			if (element instanceof IPresentationSupport) {
				String iconName = ((IPresentationSupport) element).getIconName();
				if (iconName == null) {
					return null;
				} else {
					return SWTTools.getImage(iconName, element.getClass(),
							null, EnumIconSize.SMALL, getControl()
									.getDisplay(), true);
				}
			} else if (element instanceof String) {
				return SWTTools.getImage((String) element, element.getClass(),
						null, EnumIconSize.SMALL, getControl()
								.getDisplay(), true);
			} else {
				return null;
			}
		}

		/**
		 * When the property cannot be read, no image is shown; getText reports the failure
		 * instead.
		 */
		public Image getImage(Object element) {
			if (!image) {
				return null;
			}
			if (name == null) {
				return getIcon(element);
			} else {
				try {
					Object propertyValue = ObjectTools.get(element, name);
					return getIcon(propertyValue);
				} catch (Exception e) {
					// we show exception stuff in the text
					return null;
				}
			}
		}

		/**
		 * IPresentationSupport objects choose their own label; every other value goes through
		 * StringTools.safeString.
		 */
		protected String getLabel(Object element) {
			if (element instanceof IPresentationSupport) {
				return ((IPresentationSupport) element).getLabel();
			} else {
				return StringTools.safeString(element);
			}
		}

		public String getText(Object element) {
			if (!text) {
				return null;
			}
			if (name == null) {
				return getLabel(element);
			} else {
				try {
					Object propertyValue = ObjectTools.get(element, name);
					return getLabel(propertyValue);
				} catch (Exception e) {
					// The error text is taken from the message bundle, with the unreadable
					// property name as its argument.
					return Msg
							.getString("AbstractObjectListViewer.errorPropertyNotAvailable",
									name);
				}
			}
		}
	}

	/**
	 * Maps the tree structure onto the relation handler: get for children and roots, getOwner for
	 * parents, size for expandability. With no handler set, every query answers empty, null or
	 * false, so the tree shows nothing.
	 */
	private class StandardContentProvider implements ITreeContentProvider {

		@Override
		public void dispose() {
			// nothing to do
		}

		@Override
		public Object[] getChildren(Object parentElement) {
			if (parentElement == null) {
				return new Object[0];
			}
			if (getRelationProvider() == null) {
				return new Object[0];
			}
			return getRelationProvider().get(parentElement);
		}

		/**
		 * Runs on each new input. It first detaches the item listener from the previous roots,
		 * then attaches it to the new ones. Only top-level elements are armed, not deeper
		 * children. For example, an input with three roots ends with those three in the armed set.
		 */
		@Override
		public Object[] getElements(Object inputElement) {
			// disarm all items
			disarmItems();
			
			if (inputElement == null) {
				return new Object[0];
			}
			IRelationHandler relationProvider = getRelationProvider();
			if (relationProvider == null) {
				return new Object[0];
			}
			Object[] objects = relationProvider.get(inputElement);
			
			// arm all items
			for (Object object : objects) {
				armItem(object);
			}
			return objects;
		}

		@Override
		public Object getParent(Object element) {
			if (element == null) {
				return null;
			}
			if (getRelationProvider() == null) {
				return null;
			}
			return getRelationProvider().getOwner(element);
		}

		@Override
		public boolean hasChildren(Object parentElement) {
			if (parentElement == null) {
				return false;
			}
			if (getRelationProvider() == null) {
				return false;
			}
			// The child count is enough here, so the children themselves are not fetched just to
			// draw the expand marker.
			if (getRelationProvider().size(parentElement) > 0) {
				return true;
			}
			return false;
		}

		/**
		 * JFace calls this on setInput. It moves the value-change listener from the old input to
		 * the new one, so only the current input can trigger whole-tree refreshes.
		 */
		@Override
		public void inputChanged(org.eclipse.jface.viewers.Viewer viewer,
				Object oldInput, Object newInput) {
			if (oldInput instanceof INotificationSupport) {
				((INotificationSupport) oldInput)
						.removeNotificationListener(AttributeChangedEvent.ID,
								listenValueChange);
			}
			if (newInput instanceof INotificationSupport) {
				((INotificationSupport) newInput).addNotificationListener(
						AttributeChangedEvent.ID, listenValueChange);
			}
		}
	}

	private static final MessageBundle Msg = PACKAGE.Messages;

	private static final Logger Log = PACKAGE.Log;

	/**
	 * The flags are single bits combined with "|". For example, EDITABLE | INSERTABLE | DELETEABLE
	 * is 1 | 4 | 2 = 7.
	 */
	public static final int NONE = 0;

	/** the underlying value collection is editable */
	public static final int EDITABLE = 1 << 0;

	/** elements of the underlying value collection may be deleted */
	public static final int DELETEABLE = 1 << 1;

	/** the underlying value collection may be extended */
	public static final int INSERTABLE = 1 << 2;

	/** elements of the underlying value collection may be brought into order */
	public static final int SORTABLE = 1 << 3;

	/** elements of the underlying value collection may be copied */
	public static final int COPYABLE = 1 << 4;

	/**
	 * Top-level elements that currently carry listenItemChange. As a HashSet it relies on equals
	 * and hashCode, and equal elements are stored once.
	 */
	private Set<Object> armed;

	/**
	 * Attached to each armed item; it refreshes just that item when it reports an attribute
	 * change.
	 */
	private INotificationListener listenItemChange;

	/**
	 * Attached to the input; it refreshes the tree from the changed object down, labels included.
	 */
	private INotificationListener listenValueChange;

	private boolean buttonShowImage;

	private boolean buttonShowText;

	private int buttonFlags;

	private Composite panel;

	private Button btnAdd;

	private Button btnCopy;

	private Button btnEdit;

	private Button btnDelete;

	private Button btnUp;

	private Button btnDown;

	/**
	 * Every button made by createButton, including those added through addButton.
	 */
	private List<Button> buttons;

	private Tree treeControl;

	private TreeViewer treeViewer;

	private IRelationHandler relationProvider;

	/**
	 * When non-empty, the Add button and the Insert key open a popup menu of these actions instead
	 * of adding directly.
	 */
	private List<IAction> addActions = new ArrayList<IAction>();

	/**
	 * The last popup built by createMenu, kept so the next call can dispose it.
	 */
	private Menu addMenu;

	protected AbstractObjectHierarchyViewer(Composite parent, int style) {
		// The default flags give Edit, Add and Delete buttons, but no Copy or sorting buttons.
		this(parent, style, EDITABLE | INSERTABLE | DELETEABLE);
	}

	protected AbstractObjectHierarchyViewer(Composite parent, int style,
			int buttonFlags) {
		super(parent, style, buttonFlags);
	}

	public void addAddAction(IAction action) {
		addActions.add(action);
	}

	/**
	 * Must be called after createControl, since createButton needs the panel and the button list.
	 * A failing action is logged as a warning and not rethrown.
	 */
	public Button addButton(final IAction action) {
		return createButton(action.getLabel(), action.getTip(),
				action.getIconName(), new SelectionListener() {

					@Override
					public void widgetDefaultSelected(SelectionEvent e) {
						// nothing to do
					}

					@Override
					public void widgetSelected(SelectionEvent e) {
						try {
							action.perform(FunctorCall.noargs(null));
						} catch (FunctorInvocationException e1) {
							Log.log(Level.WARNING, e1.getMessage(), e1);
						}
					}
				});
	}

	/**
	 * This column has no property name, so it shows the label of the row element itself, as text
	 * only.
	 */
	public ViewerColumn addColumn(String label, int width, int style) {
		TreeViewerColumn column = new TreeViewerColumn(getTreeViewer(), style);
		column.getColumn().setText(label);
		column.getColumn().setResizable(true);
		column.getColumn().setWidth(width);
		column.setLabelProvider(new StandardColumnLabelProvider());
		return column;
	}

	/**
	 * Shows both the text and the icon of the named property of each row element.
	 */
	public ViewerColumn addColumn(String label, String name, int width,
			int style) {
		TreeViewerColumn column = new TreeViewerColumn(getTreeViewer(), style);
		column.getColumn().setText(label);
		column.getColumn().setResizable(true);
		column.getColumn().setWidth(width);
		column.setLabelProvider(new StandardColumnLabelProvider(name, true,
				true));
		return column;
	}

	public ViewerColumn addColumnImage(String label, String name, int width,
			int style) {
		TreeViewerColumn column = new TreeViewerColumn(getTreeViewer(), style);
		column.getColumn().setText(label);
		column.getColumn().setResizable(true);
		column.getColumn().setWidth(width);
		column.setLabelProvider(new StandardColumnLabelProvider(name, false,
				true));
		return column;
	}

	public ViewerColumn addColumnText(String label, String name, int width,
			int style) {
		TreeViewerColumn column = new TreeViewerColumn(getTreeViewer(), style);
		column.getColumn().setText(label);
		column.getColumn().setResizable(true);
		column.getColumn().setWidth(width);
		column.setLabelProvider(new StandardColumnLabelProvider(name, true,
				false));
		return column;
	}

	/**
	 * Registers the item listener and records the object so disarmItems can detach it later.
	 */
	protected void armItem(Object object) {
		if (object instanceof INotificationSupport) {
			((INotificationSupport) object).addNotificationListener(
					AttributeChangedEvent.ID, listenItemChange);
		}
		armed.add(object);
	}

	/**
	 * setInput leads JFace to call inputChanged and getElements, which re-arm the roots. The
	 * button update follows because the previous selection may no longer exist.
	 */
	@Override
	protected void basicUpdateView() {
		super.basicUpdateView();
		treeViewer.setInput(basicGetValue());
		onSelectionChanged();
	}

	/**
	 * The icon is resolved relative to getClass(), which is the concrete subclass, not this class.
	 * Each button fills its grid cell horizontally and sits at the top.
	 */
	protected Button createButton(String label, String tip, String iconName,
			SelectionListener listener) {
		Button btn = new Button(panel, SWT.NONE);
		buttons.add(btn);
		if (isButtonShowText()) {
			btn.setText(label);
		}
		if (isButtonShowImage()) {
			btn.setImage(SWTTools.getImage(iconName, getClass(), null,
					EnumIconSize.SMALL, panel.getDisplay(), true));
		}
		btn.setToolTipText(tip);
		btn.addSelectionListener(listener);
		btn.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
		return btn;
	}

	/**
	 * The order of these calls fixes the order of the buttons: Add, Copy, Edit, Delete, Up, Down.
	 * Buttons whose flag is not set stay null, which setButtonEnablement allows. buttonFlags must
	 * already be set here, otherwise no buttons appear.
	 */
	protected void createButtons() {
		buttons = new ArrayList<Button>();
		if (isInsertable()) {
			btnAdd = createButton(
					Msg.getString("AbstractObjectListViewer.btnAdd.label"),
					Msg.getString("AbstractObjectListViewer.btnAdd.tip"),
					"icons/object_viewer_add", new SelectionAdapter() {
						@Override
						public void widgetSelected(SelectionEvent e) {
							onPopupAdd();
						}
					});
		}
		if (isCopyable()) {
			btnCopy = createButton(
					Msg.getString("AbstractObjectListViewer.btnCopy.label"),
					Msg.getString("AbstractObjectListViewer.btnCopy.tip"),
					"icons/object_viewer_copy", new SelectionAdapter() {
						@Override
						public void widgetSelected(SelectionEvent e) {
							elementCopy();
						}
					});
		}
		if (isEditable()) {
			btnEdit = createButton(
					Msg.getString("AbstractObjectListViewer.btnEdit.label"),
					Msg.getString("AbstractObjectListViewer.btnEdit.tip"),
					"icons/object_viewer_edit", new SelectionAdapter() {
						@Override
						public void widgetSelected(SelectionEvent e) {
							elementEdit();
						}
					});
		}
		if (isDeleteable()) {
			btnDelete = createButton(
					Msg.getString("AbstractObjectListViewer.btnDelete.label"),
					Msg.getString("AbstractObjectListViewer.btnDelete.tip"),
					"icons/object_viewer_delete", new SelectionAdapter() {
						@Override
						public void widgetSelected(SelectionEvent e) {
							elementDelete();
						}
					});
		}
		if (isSortable()) {
			btnUp = createButton(
					Msg.getString("AbstractObjectListViewer.btnUp.label"),
					Msg.getString("AbstractObjectListViewer.btnUp.tip"),
					"icons/object_viewer_up", new SelectionAdapter() {
						@Override
						public void widgetSelected(SelectionEvent e) {
							elementUp();
						}
					});
			btnDown = createButton(
					Msg.getString("AbstractObjectListViewer.btnDown.label"),
					Msg.getString("AbstractObjectListViewer.btnDown.tip"),
					"icons/object_viewer_down", new SelectionAdapter() {
						@Override
						public void widgetSelected(SelectionEvent e) {
							elementDown();
						}
					});
		}
	}

	/**
	 * The grid has two columns. The tree fills column one across six rows, one per possible
	 * button, and the buttons stack in column two.
	 */
	@Override
	protected Control createControl(Composite parent, int style) {
		panel = new Composite(parent, style);
		GridLayout layout = new GridLayout(2, false);
		layout.verticalSpacing = 0;
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		panel.setLayout(layout);

		// SWT.SINGLE allows at most one selected item, which getSingleSelection relies on.
		treeControl = new Tree(panel, SWT.SINGLE | SWT.BORDER | SWT.V_SCROLL
				| SWT.H_SCROLL | SWT.FULL_SELECTION);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 6);
		treeControl.setLayoutData(gd);
		treeControl.setLinesVisible(true);
		treeControl.setHeaderVisible(isHeaderVisible());

		treeViewer = new TreeViewer(treeControl);
		treeViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				onSelectionChanged();
			}
		});
		// An open event, such as a double-click, edits the selected element.
		treeViewer.addOpenListener(new IOpenListener() {
			@Override
			public void open(OpenEvent event) {
				elementEdit();
			}

		});
		treeControl.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				// del
				if (SWT.DEL == e.character) {
					elementDelete();
					e.doit = false;
				}
				// insert
				else if (SWT.INSERT == e.keyCode) {
					onPopupAdd();
					e.doit = false;
				}
			}
		});
		treeControl.addTraverseListener(new TraverseListener() {
			@Override
			public void keyTraversed(TraverseEvent e) {
				// enter
				if (SWT.TRAVERSE_RETURN == e.detail) {
					// doit = false stops Return from performing its traversal (e.g. a dialog's default
					// button); the key then reaches the tree, whose open event edits the element.
					e.doit = false;
				}
			}
		});

		createButtons();

		return panel;
	}

	/**
	 * Returns null when there are no add actions. A new menu is built on every call; the one
	 * built by the call before is disposed.
	 */
	protected Menu createMenu() {
		if (getAddActions().size() == 0)
			return null;
		if (addMenu != null) {
			addMenu.dispose();
		}
		// The menu belongs to the viewer's shell, so it is disposed together with the window if
		// not earlier.
		Menu menu = new Menu(getControl().getShell(), SWT.POP_UP);
		addMenu = menu;
		for (IAction action : getAddActions()) {
			createMenuItem(menu, action);
		}
		return menu;
	}

	protected MenuItem createMenuItem(Menu parent, final IAction action) {
		MenuItem item = new MenuItem(parent, SWT.CASCADE);
		item.setText(action.getLabel());
		item.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				try {
					action.perform(FunctorCall.noargs(null));
				} catch (FunctorInvocationException ex) {
					Log.log(Level.WARNING, ex.getMessage(), ex);
				}
			}
			});
		return item;
	}

	protected void disarmItem(Object object) {
		if (object instanceof INotificationSupport) {
			((INotificationSupport) object)
					.removeNotificationListener(AttributeChangedEvent.ID,
							listenItemChange);
		}
		armed.remove(object);
	}

	/**
	 * Iterates over a copy because disarmItem removes entries from armed; removing while looping
	 * over the set itself would fail.
	 */
	protected void disarmItems() {
		List armedCopy = new ArrayList(armed);
		for (Object object : armedCopy) {
			disarmItem(object);
		}
	}

	/**
	 * The new element goes under the current value, the root. With the default elementCreate
	 * returning null, nothing is added.
	 */
	public void elementAdd() {
		Object element = elementCreate();
		elementAddAfterEdit(getValue(), element);
	}

	/**
	 * The editor is called with isNew true; a null result means the edit was cancelled and nothing
	 * is inserted.
	 */
	public void elementAddAfterEdit(Object owner, Object element) {
		if (element == null) {
			return;
		}
		Object result = elementEdit(element, true);
		if (result != null) {
			relationInsert(owner, result);
		}
	}

	/**
	 * The cursor position is taken before the menu is built, so the popup opens where the pointer
	 * is.
	 */
	protected void onPopupAdd() {
		Point pt = Display.getCurrent().getCursorLocation();
		Menu menu = createMenu();
		if (menu == null) {
			// no actions -> just add
			elementAdd();
			return;
		}
		menu.setLocation(pt.x, pt.y);
		menu.setVisible(true);
	}

	/**
	 * The copy is offered for editing and then inserted under the same owner as the original.
	 */
	public void elementCopy() {
		E selection = getSingleSelection();
		if (selection == null) {
			return;
		}
		Object element = elementCreateCopy(selection);
		Object owner = getRelationProvider().getOwner(selection);
		elementAddAfterEdit(owner, element);
	}

	/**
	 * Hook for subclasses that can create elements; returning null makes the add a no-op.
	 */
	protected Object elementCreate() {
		return null;
	}

	/**
	 * Hook for subclasses that support copying; returning null makes the copy a no-op.
	 */
	protected Object elementCreateCopy(Object selection) {
		return null;
	}

	/**
	 * After the removal the tree selection is cleared and the buttons are re-evaluated, since
	 * nothing is selected any more.
	 */
	public void elementDelete() {
		E selection = getSingleSelection();
		if (selection == null) {
			return;
		}
		Object owner = getRelationProvider().getOwner(selection);
		relationDelete(owner, selection);
		getTreeControl().setSelection(new TreeItem[0]);
		onSelectionChanged();
	}

	public void elementDown() {
		// nothing to do
	}

	/**
	 * The editor's answer decides the outcome: null removes the element from its owner, anything
	 * else replaces it through relationUpdate.
	 */
	public void elementEdit() {
		if (getRelationProvider() == null) {
			return;
		}
		E selection = getSingleSelection();
		if (selection == null) {
			return;
		}
		Object owner = getRelationProvider().getOwner(selection);
		Object result = elementEdit(selection, false);
		if (result == null) {
			relationDelete(owner, selection);
		} else {
			relationUpdate(owner, selection, result);
		}
	}

	/**
	 * Returns the element unchanged, so a plain edit becomes an update with the same object.
	 */
	protected Object elementEdit(Object selection, boolean isNew) {
		return selection;
	}

	public void elementUp() {
		// nothing to do
	}

	protected List<IAction> getAddActions() {
		return addActions;
	}

	protected Button getBtnAdd() {
		return btnAdd;
	}

	protected Button getBtnCopy() {
		return btnCopy;
	}

	protected Button getBtnDelete() {
		return btnDelete;
	}

	protected Button getBtnDown() {
		return btnDown;
	}

	protected Button getBtnEdit() {
		return btnEdit;
	}

	protected Button getBtnUp() {
		return btnUp;
	}

	protected Composite getPanel() {
		return panel;
	}

	/**
	 * @return the relationProvider
	 */
	public IRelationHandler getRelationProvider() {
		return relationProvider;
	}

	/**
	 * Returns null when nothing is selected. The cast is unchecked, so the element is only checked
	 * against E when the caller uses it.
	 */
	@SuppressWarnings("unchecked")
	public E getSingleSelection() {
		return (E) ((IStructuredSelection) getTreeViewer().getSelection())
				.getFirstElement();
	}

	public Tree getTreeControl() {
		return treeControl;
	}

	public TreeViewer getTreeViewer() {
		return treeViewer;
	}

	/**
	 * The content provider is set here, on the tree viewer that createControl made.
	 */
	@Override
	protected void init() {
		super.init();
		getTreeViewer().setContentProvider(new StandardContentProvider());
	}

	/**
	 * Buttons default to icons without text. The two listeners are created here, before armItem or
	 * inputChanged can need them.
	 */
	@Override
	protected void initMemberVariables(Object... args) {
		super.initMemberVariables(args);
		buttonFlags = (Integer) args[0];
		setButtonShowImage(true);
		setButtonShowText(false);
		armed = new HashSet<Object>();
		listenItemChange = new INotificationListener() {
			@Override
			public void handleEvent(Event event) {
				onItemChange(event.getSource());
			}
		};
		listenValueChange = new INotificationListener() {
			@Override
			public void handleEvent(Event event) {
				onValueChange(event.getSource());
			}
		};
	}

	public boolean isButtonShowImage() {
		return buttonShowImage;
	}

	public boolean isButtonShowText() {
		return buttonShowText;
	}

	/**
	 * Each of these checks tests a single bit. With flags 7, for example, COPYABLE (16) gives 7 &
	 * 16 = 0, so this returns false.
	 */
	public boolean isCopyable() {
		if ((buttonFlags & COPYABLE) != 0) {
			return true;
		}
		return false;
	}

	public boolean isDeleteable() {
		if ((buttonFlags & DELETEABLE) != 0) {
			return true;
		}
		return false;
	}

	public boolean isEditable() {
		if ((buttonFlags & EDITABLE) != 0) {
			return true;
		}
		return false;
	}

	protected boolean isHeaderVisible() {
		return true;
	}

	public boolean isInsertable() {
		if ((buttonFlags & INSERTABLE) != 0) {
			return true;
		}
		return false;
	}

	public boolean isSortable() {
		if ((buttonFlags & SORTABLE) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Items are disarmed before the base disposal so the model objects stop calling back into this
	 * viewer.
	 */
	@Override
	protected void onDispose() {
		disarmItems();
		super.onDispose();
	}

	/**
	 * syncExec blocks the notifying thread until the UI thread has refreshed the item. The
	 * disposed check is repeated inside because the control may be disposed before the runnable
	 * runs.
	 */
	protected void onItemChange(final Object item) {
		if ((getControl() != null) && !getControl().isDisposed()) {
			getControl().getDisplay().syncExec(new Runnable() {
				@Override
				public void run() {
					if ((getControl() != null) && !getControl().isDisposed()) {
						getTreeViewer().refresh(item);
					}
				}
			});
		}
	}

	protected void onSelectionChanged() {
		updateButtons();
	}

	/**
	 * Works like onItemChange, but refresh(item, true) also updates the labels of elements already
	 * shown below item.
	 */
	protected void onValueChange(final Object item) {
		if ((getControl() != null) && !getControl().isDisposed()) {
			getControl().getDisplay().syncExec(new Runnable() {
				@Override
				public void run() {
					if ((getControl() != null) && !getControl().isDisposed()) {
						getTreeViewer().refresh(item, true);
					}
				}
			});
		}
	}

	/**
	 * A null owner means a top-level element, so the root value is used as the owner.
	 */
	protected void relationDelete(Object owner, Object selection) {
		if (getRelationProvider() == null) {
			return;
		}
		if (owner == null) {
			owner = getValue();
		}
		getRelationProvider().remove(owner, selection);
		onValueChange(getValue()); // refresh whole list
	}

	/**
	 * The owner defaults to the root before the null checks. The handler returns the object
	 * actually inserted, which may differ from element, and that object gets selected. A null
	 * return skips the refresh and the selection.
	 */
	public void relationInsert(Object owner, Object element) {
		if (owner == null) {
			owner = getValue();
		}
		if ((element == null) || (getRelationProvider() == null)) {
			return;
		}
		Object newObject = getRelationProvider().insert(owner, element);
		if (newObject != null) {
			onValueChange(getValue()); // refresh whole list
			setSingleSelection(newObject);
		}
	}

	/**
	 * Identity comparison: when the handler returns a different object than oldValue, the whole
	 * tree is refreshed; when it returns oldValue, only that element is redrawn.
	 */
	protected void relationUpdate(Object owner, Object oldValue, Object newValue) {
		if (getRelationProvider() == null) {
			return;
		}
		if (owner == null) {
			owner = getValue();
		}
		Object updatedValue = getRelationProvider().update(owner, oldValue,
				newValue);
		if (oldValue != updatedValue) {
			onValueChange(getValue()); // refresh whole list
		} else {
			// update element only
			getTreeViewer().refresh(oldValue);
		}
		onValueChange(getValue()); // refresh whole list
	}

	protected void setButtonEnablement(Button btn, boolean enabled) {
		if (btn != null) {
			btn.setEnabled(enabled);
		}
	}

	public void setButtonShowImage(boolean buttonShowImage) {
		this.buttonShowImage = buttonShowImage;
	}

	public void setButtonShowText(boolean buttonShowText) {
		this.buttonShowText = buttonShowText;
	}

	/**
	 * @param relationProvider
	 *            the relationProvider to set
	 */
	public void setRelationProvider(IRelationHandler relationProvider) {
		this.relationProvider = relationProvider;
	}

	/**
	 * Selects exactly one element, or passes null to the tree viewer when no element is given.
	 */
	public void setSingleSelection(Object element) {
		if (element == null ) {
			getTreeViewer().setSelection(null);
		} else {
			StructuredSelection selection = new StructuredSelection(element);
			getTreeViewer().setSelection(selection);
		}
	}

	/**
	 * Add depends only on whether the viewer is enabled; the other buttons also need a selected
	 * element.
	 */
	protected void updateButtons() {
		E selectedElement = getSingleSelection();
		setButtonEnablement(btnAdd, isEnabled());
		if (selectedElement == null) {
			setButtonEnablement(btnCopy, false);
			setButtonEnablement(btnEdit, false);
			setButtonEnablement(btnDelete, false);
			setButtonEnablement(btnUp, false);
			setButtonEnablement(btnDown, false);
		} else {
			setButtonEnablement(btnCopy, isEnabled());
			setButtonEnablement(btnEdit, isEnabled());
			setButtonEnablement(btnDelete, isEnabled());
			setButtonEnablement(btnUp, isEnabled());
			setButtonEnablement(btnDown, isEnabled());
		}
	}

	/**
	 * After the base enablement changes, the buttons are re-evaluated so they follow the viewer's
	 * enabled state.
	 */
	@Override
	protected void updateEnablement() {
		super.updateEnablement();
		updateButtons();
	}

}
