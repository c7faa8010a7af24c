/*
 * Reports per-cell font styling flags for a hex editor.
 */
package hexeditor;

public interface HexEditorStyleModel {

	boolean isBold(int row, int col);

	boolean isUnderlined(int row, int col);

	boolean isItalic(int row, int col);

	boolean isStrikedThrough(int row, int col);
}
