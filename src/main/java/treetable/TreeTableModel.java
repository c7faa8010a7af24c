package treetable;

import javax.swing.tree.TreeModel;

/**
 * TreeTableModel is the model used by a TreeTable. It extends TreeModel.
 */
public interface TreeTableModel extends TreeModel {
	/**
	 * Returns the number of columns being displayed.
	 */
	public int getColumnCount();

	/**
	 * Returns the name of the column at the given index.
	 */
	public String getColumnName(int column);

	/**
	 * Returns the type of class for the column at the given index.
	 */
	public Class<?> getColumnClass(int column);

	/**
	 * Returns the value of the node for the column at the given index.
	 */
	public Object getValueAt(Object node, int column);

	/**
	 * Returns true if the cell at the specified position is editable.
	 * Otherwise, returns false.
	 */
	public boolean isCellEditable(Object node, int column);

	/**
	 * Sets the value for the node at the column specified.
	 */
	public void setValueAt(Object value, Object node, int column);
}
