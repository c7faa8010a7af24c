/*
 * A column-0 editor that passes mouse events to the tree renderer and never starts editing.
 */
package treetable;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.table.TableCellEditor;

/**
 * A TreeTable editor.
 * It never actually edits; mouse events are forwarded to the tree instead.
 */
public class TreeTableCellEditor extends AbstractCellEditor implements TableCellEditor {
	private final JTree tree;

	public TreeTableCellEditor(JTree tree) {
		this.tree = tree;
	}

	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		return tree;
	}

	/**
	 * Dispatching the event and then returning false lets clicks toggle tree handles and select in
	 * the tree, while the table never enters edit mode.
	 */
	public boolean isCellEditable(EventObject e) {
		if(e instanceof MouseEvent) {
			tree.dispatchEvent((MouseEvent)e);
		}
		return false;
	}

	@Override
	public Object getCellEditorValue() {
		return null;
	}
}
