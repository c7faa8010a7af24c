/*
 * Carries the bounds of a changed selection as a row-major span from (firstRow, firstColumn) to
 * (lastRow, lastColumn). It applies the same checks and defaults as HexEditorModelEvent but takes
 * a HexEditorSelectionModel as its source.
 */
package hexeditor;

import java.util.EventObject;

public class HexEditorSelectionEvent extends EventObject {

	protected final int firstRow;
	protected final int firstColumn;
	protected final int lastRow;
	protected final int lastColumn;

	public HexEditorSelectionEvent(final HexEditorSelectionModel source) {
		this(source, 0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE);
	}

	public HexEditorSelectionEvent(final HexEditorSelectionModel source, final int row, final int col) {
		this(source, row, col, row, col);
	}

	public HexEditorSelectionEvent(final HexEditorSelectionModel source, final int firstRow, final int firstColumn,
			final int lastRow, final int lastColumn) {
		super(source);
		// A reversed span throws IllegalArgumentException. An equal start and end passes, such as
		// a single cell or the all -1 span that clearSelection sends.
		if (lastRow < firstRow) {
			throw new IllegalArgumentException("lastRow less than firstRow");
		}
		if (lastRow == firstRow && lastColumn < firstColumn) {
			throw new IllegalArgumentException("lastColumn less than firstColumn");
		}
		this.firstRow = firstRow;
		this.firstColumn = firstColumn;
		this.lastRow = lastRow;
		this.lastColumn = lastColumn;
	}

	public int getFirstRow() {
		return firstRow;
	}

	public int getFirstColumn() {
		return firstColumn;
	}

	public int getLastRow() {
		return lastRow;
	}

	public int getLastColumn() {
		return lastColumn;
	}
}
