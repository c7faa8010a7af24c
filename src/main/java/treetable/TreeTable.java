/*
 * Pairs a JTable with a JTree renderer. The tree draws column 0, and a TreeTableModelAdapter turns
 * the tree's visible rows into table rows. Clicks, arrow keys and attempts to edit column 0 are
 * routed to the tree, so expanding and navigating happen there. Expansion changes then refresh the
 * table through the adapter. Row height, root visibility, root handles and icon visibility are
 * pushed to the tree so the two components stay aligned row for row.
 */
package treetable;

import java.awt.AWTKeyStroke;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.table.TableModel;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreePath;

import sun.swing.UIAction;

/**
 * A TreeTable.
 * 
 * A JTable whose first column is rendered by a JTree sharing the table's row selection.
 */
public class TreeTable extends JTable {
	final TreeTableCellRenderer tree;

	/**
	 * The tree must exist before setModel(TreeTableModel) runs, because that method sets the
	 * tree's model and builds the adapter from the tree.
	 */
	public TreeTable(TreeTableModel treeTableModel) {
		// Create the tree. It will be used as a renderer and editor.
		tree = new TreeTableCellRenderer(this, treeTableModel);

		// Install a tableModel representing the visible rows in the tree.
		setModel(treeTableModel);

		// Force the JTable and JTree to share their row selection models.
		tree.setSelectionModel(new DefaultTreeSelectionModel() {
			// Extend the implementation of the constructor, as if:
			/* public this() */ {
				// This resolves to the table's setSelectionModel, so the table adopts this tree
				// selection model's internal list selection model and both select the same rows.
				setSelectionModel(listSelectionModel);
			}
		});

		addMouseListener(new MouseAdapter() {
			public void mouseReleased(MouseEvent event) {
				handleMouseEvent(event);
			}

			public void mousePressed(MouseEvent event) {
				handleMouseEvent(event);
			}

			public void mouseClicked(MouseEvent event) {
				handleMouseEvent(event);
			}

			private void handleMouseEvent(MouseEvent event) {
				// Only unmodified clicks copy the table's selected row into the tree. When Shift,
				// Ctrl or a similar key is held, the table's own multi-row selection is left
				// alone.
				if(!event.isShiftDown() && !event.isControlDown() && !event.isAltDown() && !event.isAltGraphDown() && !event.isMetaDown()) {
					tree.setSelectionRow(getSelectedRow());
				}
			}
		});
		
		passThroughKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0));
		passThroughKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0));
		passThroughKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0));
		passThroughKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0));
		restoreTraversalKeys(this);

		// Install the tree editor renderer and editor.
		setDefaultRenderer(TreeTableModel.class, tree);
		setDefaultEditor(TreeTableModel.class, new TreeTableCellEditor(tree));

		// Don't show the root.
		setRootVisible(false);

		// Show root handles.
		setShowsRootHandles(true);
	}
	
	private static void restoreTraversalKeys(JTable table) {
		// The returned set is unmodifiable, so it is copied before TAB is added. Tab and Shift+Tab
		// then move focus out of the table, in addition to the table's existing traversal keys.
		Set<AWTKeyStroke> forwardTraversalKeys = new HashSet<AWTKeyStroke>(table.getFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS));
	    forwardTraversalKeys.add(KeyStroke.getKeyStroke("TAB"));
	    table.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, forwardTraversalKeys);

	    Set<AWTKeyStroke> backwardTraversalKeys = new HashSet<AWTKeyStroke>(table.getFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS));
	    backwardTraversalKeys.add(KeyStroke.getKeyStroke("shift TAB"));
	    table.setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, backwardTraversalKeys);
	}
	
	/*
	 * Forwards the given key stroke from the table to the tree, e.g. to let the user navigate the tree with the arrow keys.
	 */
    public void passThroughKeyStroke(KeyStroke key) {
		// Binds the stroke in the table to the same action key the tree uses. The table action
		// registered below looks up the tree's action when the key is pressed and invokes it with
		// the tree as the event source.
		final Object actionMapKey = tree.getInputMap().get(key);
		final Action action = tree.getActionMap().get(actionMapKey);
		getInputMap().put(key, actionMapKey);
		
		try {
			// A UIAction subclass keeps the original action's name. If UIAction cannot be
			// accessed, the IllegalAccessError handler installs a plain AbstractAction that
			// forwards the same way.
			if(action instanceof UIAction) {
	    		getActionMap().put(actionMapKey, new UIAction(((UIAction)action).getName()) {
	    			public void actionPerformed(ActionEvent event) {
	    				tree.getActionMap().get(actionMapKey).actionPerformed(new ActionEvent(tree, event.getID(), event.getActionCommand(), event.getWhen(), event.getModifiers()));
	    			}
	    		});
			} else {
	    		getActionMap().put(actionMapKey, new AbstractAction() {
	    			public void actionPerformed(ActionEvent event) {
	    				tree.getActionMap().get(actionMapKey).actionPerformed(new ActionEvent(tree, event.getID(), event.getActionCommand(), event.getWhen(), event.getModifiers()));
	    			}
	    		});
			}
		} catch(IllegalAccessError e) {
    		getActionMap().put(actionMapKey, new AbstractAction() {
    			public void actionPerformed(ActionEvent event) {
    				tree.getActionMap().get(actionMapKey).actionPerformed(new ActionEvent(tree, event.getID(), event.getActionCommand(), event.getWhen(), event.getModifiers()));
    			}
    		});
		}
    }
    
    public List<TreePath> getExpandedPaths() {
    	List<TreePath> list = new ArrayList<TreePath>();
    	// Only visible rows are scanned, so an expanded node under a collapsed ancestor is not
    	// reported.
    	for(int i = 0; i < tree.getRowCount(); i++) {
    		if(tree.isExpanded(i)) {
    			list.add(tree.getPathForRow(i));
    		}
    	}
    	return list;
    }
   
    /**
     * Paths from getExpandedPaths restore expansion after a model change only if the new model's
     * nodes compare equal to the old ones.
     */
    public void expandPaths(List<TreePath> list) {
    	for(TreePath path : list) {
    		tree.expandPath(path);
    	}
    }

	/**
	 * Replaces the tree model and installs a new table model adapter for it.
	 */
	public void setModel(TreeTableModel treeTableModel) {
		TableModel m = getModel();
		// Detaches the previous adapter so the old model stops driving table updates.
		if(m instanceof TreeTableModelAdapter) {
			((TreeTableModelAdapter)m).uninstallTreeListeners();
		}
		// Order matters: the adapter reads its rows from the tree, so the tree gets the new model
		// first. super.setModel bypasses the override below, which rejects model changes.
		tree.setModel(treeTableModel);
		TreeTableModelAdapter treeTableModelAdapter = new TreeTableModelAdapter(treeTableModel, tree);
		treeTableModelAdapter.installTreeListeners();
		super.setModel(treeTableModelAdapter);
	}
	@Override
	public void setModel(TableModel tableModel) {
		// Calls made while no model is installed, such as from the JTable constructor, are
		// ignored. After that, the model can only be replaced through setModel(TreeTableModel).
		if(getModel() != null) {
			throw new UnsupportedOperationException("table model of tree table must not be changed.");
		}
	}

	@Override
	public void setRowHeight(int rowHeight) {
		super.setRowHeight(rowHeight);
		// The tree field is still null while the JTable constructor runs and calls this method.
		if(tree != null) {
			tree.setRowHeight(rowHeight);
		}
	}
	
	public void setSelectionEnabled(boolean enable) {
		setCellSelectionEnabled(enable);
		// Passing null makes JTree use an empty selection model, so rows can no longer be selected
		// in the tree.
		tree.setSelectionModel(enable ? new DefaultTreeSelectionModel() {
			// Extend the implementation of the constructor, as if:
			/* public this() */ {
				setSelectionModel(listSelectionModel);
			}
		} : null);
	}
	
	public void setRootVisible(boolean b) {
		tree.setRootVisible(b);
	}
	
	public void setHideIcons(boolean hide) {
		tree.setHideIcons(hide);
	}
	
	public void setShowsRootHandles(boolean newValue) {
		tree.setShowsRootHandles(newValue);
	}
	
	public void expandFirstLevel() {
		TreeTableModel treeTableModel = (TreeTableModel)tree.getModel();
		List<TreePath> paths = new ArrayList<TreePath>();
		Object treeRoot = treeTableModel.getRoot();
		int childCount = treeTableModel.getChildCount(treeRoot);
		// Builds a root-to-child path for each direct child of the root, so the first level opens
		// even while the root is hidden.
		for(int i = 0; i < childCount; i++) {
			paths.add(new TreePath(new Object[] {treeTableModel.getRoot(), treeTableModel.getChild(treeRoot, i)}));
		}
		expandPaths(paths);
	}
}
