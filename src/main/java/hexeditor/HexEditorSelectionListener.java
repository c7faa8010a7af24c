/*
 * Receives a HexEditorSelectionEvent each time a selection model reports a change.
 */
package hexeditor;

import java.util.EventListener;

public interface HexEditorSelectionListener extends EventListener {

	public void valueChanged(HexEditorSelectionEvent e);
}
