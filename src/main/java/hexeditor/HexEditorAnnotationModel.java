/*
 * Lets a hex editor look up an optional text annotation for a cell.
 */
package hexeditor;

public interface HexEditorAnnotationModel {

	String getAnnotation(int row, int col);
}
