/*
 * Describes a changed range of a HexEditorModel as a row-major span from (firstRow, firstColumn)
 * to (lastRow, lastColumn). The source-only constructor spans from (0,0) up to Integer.MAX_VALUE
 * for both row and column.
 */
package hexeditor;

import java.util.EventObject;

public class HexEditorModelEvent extends EventObject {

	protected final int firstRow;
	protected final int firstColumn;
	protected final int lastRow;
	protected final int lastColumn;

	public HexEditorModelEvent(final HexEditorModel source) {
		this(source, 0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE);
	}

	public HexEditorModelEvent(final HexEditorModel source, final int row, final int col) {
		this(source, row, col, row, col);
	}

	public HexEditorModelEvent(final HexEditorModel source, final int firstRow, final int firstColumn,
			final int lastRow, final int lastColumn) {
		super(source);
		if (lastRow < firstRow) {
			throw new IllegalArgumentException("lastRow less than firstRow");
		}
		// Columns are compared only within one row, so (1,9) to (2,0) is accepted while (2,5) to
		// (2,4) throws.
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
