/*
 * Runs a backward search from the find dialog when its previous action fires, and writes the
 * editor's returned message into the status label. The text radio button chooses between findPrev
 * for text and findPrevHex for hex. The search string and the case/endian, whole-word,
 * regular-expression and wrap checkboxes are read at each click, so option changes take effect on
 * the next search.
 */
package platform;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JRadioButton;

class MemoryEditorFindPreviousListener implements ActionListener {
    final MemoryEditor.FindDialog dialog;
    private final JRadioButton text;
    private final JLabel status;

    MemoryEditorFindPreviousListener(MemoryEditor.FindDialog dialog, JRadioButton text, JLabel status) {
        super();
        this.dialog = dialog;
        this.text = text;
        this.status = status;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (text.isSelected()) {
            status.setText(this.dialog.editor.findPrev(
                    this.dialog.find.getText(),
                    this.dialog.checkBoxCSorLE.isSelected(),
                    true,
                    this.dialog.checkBoxWholeWord
                            .isSelected(),
                    this.dialog.checkBoxRegularExpression
                            .isSelected(),
                    this.dialog.checkBoxWrapSearch
                            .isSelected()));
        } else {
            status.setText(this.dialog.editor.findPrevHex(
                    this.dialog.find.getText(),
                    this.dialog.checkBoxCSorLE.isSelected(),
                    this.dialog.checkBoxWholeWord
                            .isSelected(),
                    this.dialog.checkBoxRegularExpression
                            .isSelected(),
                    this.dialog.checkBoxWrapSearch
                            .isSelected()));
        }
        // The typed text goes to rememberCurrentText after either search, whatever its result.
        this.dialog.find.rememberCurrentText();
    }
}
