/*
 * Supplies per-cell colors for a hex editor, separately for normal and selected cells.
 */
package hexeditor;

import java.awt.Color;

public interface HexEditorColorModel {

	Color getForegroundAt(int row, int col);

	Color getBackgroundAt(int row, int col);

	Color getSelectionForegroundAt(int row, int col);

	Color getSelectionBackgroundAt(int row, int col);
}
