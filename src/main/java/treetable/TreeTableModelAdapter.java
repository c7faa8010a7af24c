package treetable;

import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.tree.TreePath;

/**
 * A TreeTable model adapter.
 */
public class TreeTableModelAdapter extends AbstractTableModel implements TreeExpansionListener, TreeModelListener {
	/**
	 * Presents the tree's visible rows as table rows. Row count and row order follow the tree's
	 * expansion state.
	 */
	private final JTree tree;
	private final TreeTableModel treeTableModel;

	public TreeTableModelAdapter(TreeTableModel treeTableModel, JTree tree) {
		this.tree = tree;
		this.treeTableModel = treeTableModel;
	}

	public void installTreeListeners() {
		tree.addTreeExpansionListener(this);
		treeTableModel.addTreeModelListener(this);
	}

	public void uninstallTreeListeners() {
		tree.removeTreeExpansionListener(this);
		treeTableModel.removeTreeModelListener(this);
	}

	/**
	 * The rest of these are all implementation for TableModel
	 * and basic non-varying forwarding.
	 */
	public int getColumnCount() {
		return treeTableModel.getColumnCount();
	}

	public String getColumnName(int column) {
		return treeTableModel.getColumnName(column);
	}

	public Class<?> getColumnClass(int column) {
		if(column == 0) {
			// Column 0 reports TreeTableModel.class, which makes the table use the tree renderer
			// and editor for it.
			return TreeTableModel.class;
		} else {
			return treeTableModel.getColumnClass(column);
		}
	}

	public int getRowCount() {
		return tree.getRowCount();
	}

	protected Object nodeForRow(int row) {
		TreePath treePath = tree.getPathForRow(row);
		if(treePath == null) {
			return null;
		}
		return treePath.getLastPathComponent();
	}

	public Object getValueAt(int row, int column) {
		if(column == 0) {
			// Column 0 holds the node itself. The tree renderer turns it into text using
			// getValueAt(node, 0).
			return nodeForRow(row);
		} else {
			return treeTableModel.getValueAt(nodeForRow(row), column);
		}
	}

	public boolean isCellEditable(int row, int column) {
		if(column == 0) {
			// Column 0 is marked editable only so that the editor receives mouse events and
			// forwards them to the tree.
			return true;
		}
		return treeTableModel.isCellEditable(nodeForRow(row), column);
	}

	public void setValueAt(Object value, int row, int column) {
		treeTableModel.setValueAt(value, nodeForRow(row), column);
		fireTableCellUpdated(row, column);
	}

	/**
	 * Registered as a TreeExpansionListener with the tree.
	 */
	public void treeExpanded(TreeExpansionEvent event) {
		// Expanding or collapsing changes which rows exist, so the whole table is refreshed.
		fireTableDataChanged();
	}

	/**
	 * Registered as a TreeExpansionListener with the tree.
	 */
	public void treeCollapsed(TreeExpansionEvent event) {
		fireTableDataChanged();
	}

	/**
	 * Registered as a TreeModelListener with the tree table model.
	 */
	public void treeStructureChanged(TreeModelEvent event) {
		// Model changes under a collapsed node do not change the visible rows, so no refresh is
		// fired for them.
		if(tree.isExpanded(event.getTreePath())) {
			fireTableDataChanged();
		}
	}

	/**
	 * Registered as a TreeModelListener with the tree table model.
	 */
	public void treeNodesRemoved(TreeModelEvent event) {
		if(tree.isExpanded(event.getTreePath())) {
			fireTableDataChanged();
		}
	}

	/**
	 * Registered as a TreeModelListener with the tree table model.
	 */
	public void treeNodesInserted(TreeModelEvent event) {
		if(tree.isExpanded(event.getTreePath())) {
			fireTableDataChanged();
		}
	}
	
	/**
	 * Registered as a TreeModelListener with the tree table model.
	 */
	public void treeNodesChanged(TreeModelEvent event) {
		if(tree.isExpanded(event.getTreePath())) {
			fireTableDataChanged();
		}
	}
}
