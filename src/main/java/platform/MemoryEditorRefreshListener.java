/*
 * Action listener whose every event calls update() on the memory editor window's editor; it holds
 * no state besides the window.
 */
package platform;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class MemoryEditorRefreshListener implements ActionListener {
    final MemoryEditor.MemoryEditorWindow window;

    MemoryEditorRefreshListener(MemoryEditor.MemoryEditorWindow window) {
        this.window = window;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        this.window.editor.update();
    }
}
