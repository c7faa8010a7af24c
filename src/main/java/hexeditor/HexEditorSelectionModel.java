/*
 * Describes a hex editor selection as one span from a first cell to a last cell, with queries,
 * setters and listener registration for changes.
 */
package hexeditor;

public interface HexEditorSelectionModel {

	void clearSelection();

	public int getFirstSelectedRow();

	int getFirstSelectedColumn();

	int getLastSelectedRow();

	int getLastSelectedColumn();

	public boolean isSelected(int row, int column);

	public boolean isSelectionEmpty();

	public void setSelection(int row, int column);

	void setSelection(int firstRow, int firstColumn, int lastRow, int lastColumn);

	void addHexEditorSelectionListener(HexEditorSelectionListener listener);

	void removeHexEditorSelectionListener(HexEditorSelectionListener listener);
}
