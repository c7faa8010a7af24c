/*
 * Swing action that closes a memory editor window: it stops the window's refresh timer first, then
 * hides the window rather than disposing of it.
 */
package platform;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class MemoryEditorCloseAction extends AbstractAction {
    final MemoryEditor.MemoryEditorWindow window;

    MemoryEditorCloseAction(MemoryEditor.MemoryEditorWindow window, String name) {
        super(name);
        this.window = window;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        this.window.refreshTimer.stop();
        this.window.setVisible(false);
    }
}
