/*
 * Leaves normal foreground and background unset by returning null for every cell. Every selected
 * cell gets white text on a black background, whatever its row or column.
 */
package hexeditor;

import java.awt.Color;

public class DefaultHexEditorColorModel implements HexEditorColorModel {

	/*
	 * (non-Javadoc)
	 * 
	 * @see hexeditor.HexEditorColorModel#getForegroundAt(int, int)
	 */
	@Override
	public Color getForegroundAt(final int row, final int col) {
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see hexeditor.HexEditorColorModel#getBackgroundAt(int, int)
	 */
	@Override
	public Color getBackgroundAt(final int row, final int col) {
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see hexeditor.HexEditorColorModel#getSelectionForegroundAt(int, int)
	 */
	@Override
	public Color getSelectionForegroundAt(final int row, final int col) {
		return Color.WHITE;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see hexeditor.HexEditorColorModel#getSelectionBackgroundAt(int, int)
	 */
	@Override
	public Color getSelectionBackgroundAt(final int row, final int col) {
		return Color.BLACK;
	}
}
