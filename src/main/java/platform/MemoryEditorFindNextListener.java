/*
 * Runs a forward search from the find dialog when its next action fires, showing the editor's
 * returned message in the status label. The text radio button picks a text search through findNext
 * or a hex search through findNextHex. Both paths read the search string and the case/endian,
 * wrap, whole-word and regular-expression checkboxes at the moment of the click, so changes made
 * between clicks apply to the next search.
 */
package platform;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JRadioButton;

class MemoryEditorFindNextListener implements ActionListener {
    final MemoryEditor.FindDialog dialog;
    private final JRadioButton text;
    private final JLabel status;

    MemoryEditorFindNextListener(MemoryEditor.FindDialog dialog, JRadioButton text, JLabel status) {
        super();
        this.dialog = dialog;
        this.text = text;
        this.status = status;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (text.isSelected()) {
            // The final flag is false here, where the search-while-typing listener passes true.
            status.setText(this.dialog.editor.findNext(
                    this.dialog.find.getText(),
                    this.dialog.checkBoxCSorLE.isSelected(),
                    true,
                    this.dialog.checkBoxWrapSearch
                            .isSelected(),
                    this.dialog.checkBoxWholeWord
                            .isSelected(),
                    this.dialog.checkBoxRegularExpression
                            .isSelected(),
                    false));
        } else {
            status.setText(this.dialog.editor.findNextHex(
                    this.dialog.find.getText(),
                    this.dialog.checkBoxCSorLE.isSelected(),
                    this.dialog.checkBoxWrapSearch
                            .isSelected(),
                    this.dialog.checkBoxWholeWord
                            .isSelected(),
                    this.dialog.checkBoxRegularExpression
                            .isSelected(),
                    false));
        }
        // The typed text is passed to rememberCurrentText after either search, whatever message
        // the search returned.
        this.dialog.find.rememberCurrentText();
    }
}
