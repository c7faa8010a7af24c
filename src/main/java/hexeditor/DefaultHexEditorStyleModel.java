package hexeditor;

/**
 * Default style model; no cell is bold, underlined, italic or struck through.
 */
public class DefaultHexEditorStyleModel implements HexEditorStyleModel {

	/*
	 * (non-Javadoc)
	 * 
	 * @see hexeditor.HexEditorStyleModel#isBold(int, int)
	 */
	@Override
	public boolean isBold(final int row, final int col) {
		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see hexeditor.HexEditorStyleModel#isUnderlined(int, int)
	 */
	@Override
	public boolean isUnderlined(final int row, final int col) {
		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see hexeditor.HexEditorStyleModel#isItalic(int, int)
	 */
	@Override
	public boolean isItalic(final int row, final int col) {
		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see hexeditor.HexEditorStyleModel#isStrikedThrough(int, int)
	 */
	@Override
	public boolean isStrikedThrough(final int row, final int col) {
		return false;
	}
}
