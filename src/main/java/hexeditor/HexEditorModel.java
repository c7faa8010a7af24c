package hexeditor;

/**
 * Grid of byte values, row by row, that a hex editor shows and edits.
 */
public interface HexEditorModel {

	/**
	 * Returns the number of rows in this hex editor model.
	 * 
	 * @return the number of rows in this hex editor model
	 */
	int getRowCount();

	/**
	 * Returns the number of columns in the specified row of this hex editor
	 * model. The model does not need to return the same number of columns for
	 * every row, so the specified row can be shorter than other rows.
	 * 
	 * @param row the row whose column count is to be queried
	 * @return the number of columns in a row of this hex editor model
	 */
	int getColumnCount(int row);

	/**
	 * Returns the byte value for the cell at column (position) and row of this
	 * hex editor model.
	 * 
	 * @param row the row whose value is to be queried
	 * @param col the column whose value is to be queried
	 * @return the value at the specified cell
	 */
	int getValueAt(int row, int col);

	/**
	 * Returns the character displayed for the cell at column (position) and
	 * row of this hex editor model.
	 * 
	 * @param row the row whose value is to be queried
	 * @param col the column whose value is to be queried
	 * @return the character displayed at the specified cell
	 */
	String getSymbolAt(int row, int col);

	/**
	 * Sets the value for the cell at the row and column (position) of this hex
	 * editor model.
	 * 
	 * @param row the row whose value is to be changed
	 * @param col the column whose value is to be changed
	 * @param newValue the new value
	 */
	void setValueAt(int row, int col, int newValue);

	/**
	 * Adds an HexEditorModelListener, which get informed whenever something
	 * changes in the model.
	 * 
	 * @param listener the listener to add
	 */
	void addHexEditorModelListener(HexEditorModelListener listener);

	/**
	 * Removes an HexEditorModelListener.
	 * 
	 * @param listener the listener to remove
	 */
	void removeHexEditorModelListener(HexEditorModelListener listener);
}
