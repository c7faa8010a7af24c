/*
 * Swing action that hides the memory editor's find dialog; the dialog is only made invisible, so
 * its fields and checkbox settings remain for the next time it is shown.
 */
package platform;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class MemoryEditorFindCloseAction extends AbstractAction {
    final MemoryEditor.FindDialog dialog;

    MemoryEditorFindCloseAction(MemoryEditor.FindDialog dialog, String name) {
        super(name);
        this.dialog = dialog;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        this.dialog.setVisible(false);
    }
}
