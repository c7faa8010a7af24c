/*
 * Returns no annotation, null, for every cell.
 */
package hexeditor;

public class DefaultHexEditorAnnotationModel implements HexEditorAnnotationModel {

	@Override
	public String getAnnotation(final int row, final int col) {
		return null;
	}
}
