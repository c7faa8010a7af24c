/*
 * Stops the memory editor window's refresh timer as soon as a close of the window is requested, so
 * no timer-driven refreshes keep running for it.
 */
package platform;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class MemoryEditorWindowClosingListener extends WindowAdapter {
    final MemoryEditor.MemoryEditorWindow window;

    MemoryEditorWindowClosingListener(MemoryEditor.MemoryEditorWindow window) {
        super();
        this.window = window;
    }

    @Override
    public void windowClosing(WindowEvent e) {
        this.window.refreshTimer.stop();
    }
}
