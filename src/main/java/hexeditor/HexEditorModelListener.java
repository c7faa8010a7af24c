/*
 * Receives a HexEditorModelEvent each time a hex editor model reports a change.
 */
package hexeditor;

import java.util.EventListener;

public interface HexEditorModelListener extends EventListener {

	public void modelChanged(HexEditorModelEvent e);
}
