/*
 * Holds one contiguous selection in row-major order, from (firstRow, firstColumn) to (lastRow,
 * lastColumn), and tells each HexEditorSelectionListener when a setSelection call changes any
 * bound. A negative bound anywhere means the selection is empty, and the getters then return -1.
 * clearSelection is setSelection(-1, -1), which empties the selection and fires an event if
 * something was selected.
 */
package hexeditor;

import javax.swing.event.EventListenerList;

public class DefaultHexEditorSelectionModel implements HexEditorSelectionModel {

	protected EventListenerList listenerList = new EventListenerList();
	/**
	 * Bounds are inclusive; the first pair is the start cell and the last pair is the end cell.
	 */
	protected int firstRow, firstColumn;
	protected int lastRow, lastColumn;

	/**
	 * All four bounds start at -1, so a new model is empty.
	 */
	public DefaultHexEditorSelectionModel() {
		firstRow = -1;
		firstColumn = -1;
		lastRow = -1;
		lastColumn = -1;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see hexeditor.HexEditorSelectionModel#clearSelection()
	 */
	@Override
	public void clearSelection() {
		setSelection(-1, -1);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see hexeditor.HexEditorSelectionModel#getFirstSelectedRow()
	 */
	@Override
	public int getFirstSelectedRow() {
		if (isSelectionEmpty()) {
			return -1;
		} else {
			return firstRow;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see hexeditor.HexEditorSelectionModel#getFirstSelectedColumn()
	 */
	@Override
	public int getFirstSelectedColumn() {
		if (isSelectionEmpty()) {
			return -1;
		} else {
			return firstColumn;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see hexeditor.HexEditorSelectionModel#getLastSelectedRow()
	 */
	@Override
	public int getLastSelectedRow() {
		if (isSelectionEmpty()) {
			return -1;
		} else {
			return lastRow;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see hexeditor.HexEditorSelectionModel#getLastSelectedColumn()
	 */
	@Override
	public int getLastSelectedColumn() {
		if (isSelectionEmpty()) {
			return -1;
		} else {
			return lastColumn;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see hexeditor.HexEditorSelectionModel#isSelected(int, int)
	 */
	@Override
	public boolean isSelected(final int row, final int column) {
		// Rows strictly between the first and last are fully selected; only the edge rows are cut
		// by column. Example: for (2,5) to (4,3), (3,0) is selected, (2,4) is not, (4,3) is, and
		// (4,4) is not.
		if (row < firstRow || row > lastRow) {
			return false;
		}
		if (row == firstRow && column < firstColumn) {
			return false;
		}
		if (row == lastRow && column > lastColumn) {
			return false;
		}
		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see hexeditor.HexEditorSelectionModel#isSelectionEmpty()
	 */
	@Override
	public boolean isSelectionEmpty() {
		return !(firstRow >= 0 && firstColumn >= 0 && lastRow >= 0 && lastColumn >= 0);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see hexeditor.HexEditorSelectionModel#setSelection(int, int)
	 */
	@Override
	public void setSelection(final int row, final int column) {
		// Events fire only on an actual change, so repeating the current selection sends nothing.
		if (firstRow != row || firstColumn != column || lastRow != row || lastColumn != column) {
			firstRow = row;
			firstColumn = column;
			lastRow = row;
			lastColumn = column;
			fireValueChanged(row, column);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see hexeditor.HexEditorSelectionModel#setSelection(int, int, int, int)
	 */
	@Override
	public void setSelection(final int firstRow, final int firstColumn, final int lastRow, final int lastColumn) {
		// Bounds must be in order: HexEditorSelectionEvent throws IllegalArgumentException when
		// the end precedes the start, such as (3,0) to (2,9).
		if (this.firstRow != firstRow || this.firstColumn != firstColumn || this.lastRow != lastRow
				|| this.lastColumn != lastColumn) {
			this.firstRow = firstRow;
			this.firstColumn = firstColumn;
			this.lastRow = lastRow;
			this.lastColumn = lastColumn;
			fireValueChanged(firstRow, firstColumn, lastRow, lastColumn);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * hexeditor.HexEditorSelectionModel#addHexEditorSelectionListener(hexeditor.HexEditorSelectionListener
	 * )
	 */
	@Override
	public void addHexEditorSelectionListener(final HexEditorSelectionListener listener) {
		listenerList.add(HexEditorSelectionListener.class, listener);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * hexeditor.HexEditorSelectionModel#removeHexEditorSelectionListener(hexeditor.HexEditorSelectionListener
	 * )
	 */
	@Override
	public void removeHexEditorSelectionListener(final HexEditorSelectionListener l) {
		listenerList.remove(HexEditorSelectionListener.class, l);
	}

	public HexEditorSelectionListener[] getHexEditorSelectionListeners() {
		return listenerList.getListeners(HexEditorSelectionListener.class);
	}

	public void fireValueChanged(final int row, final int col) {
		fireValueChanged(new HexEditorSelectionEvent(this, row, col));
	}

	public void fireValueChanged(final int firstRow, final int firstColumn, final int lastRow, final int lastColumn) {
		fireValueChanged(new HexEditorSelectionEvent(this, firstRow, firstColumn, lastRow, lastColumn));
	}

	public void fireValueChanged(final HexEditorSelectionEvent event) {
		// The listener array is a snapshot, so changes to the list during delivery take effect
		// from the next event.
		for (final HexEditorSelectionListener listener : getHexEditorSelectionListeners()) {
			listener.valueChanged(event);
		}
	}
}
