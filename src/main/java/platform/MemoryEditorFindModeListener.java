/*
 * Relabels the find dialog's shared checkBoxCSorLE when the search mode changes: it shows "Case
 * sensitive" while the text radio button is selected and "Little endian" otherwise, so one
 * checkbox serves both modes.
 */
package platform;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JRadioButton;

class MemoryEditorFindModeListener implements ActionListener {
    final MemoryEditor.FindDialog dialog;
    private final JRadioButton text;

    MemoryEditorFindModeListener(MemoryEditor.FindDialog dialog, JRadioButton text) {
        super();
        this.dialog = dialog;
        this.text = text;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (text.isSelected()) {
            this.dialog.checkBoxCSorLE.setText("Case sensitive");
        } else {
            this.dialog.checkBoxCSorLE.setText("Little endian");
        }
    }
}
