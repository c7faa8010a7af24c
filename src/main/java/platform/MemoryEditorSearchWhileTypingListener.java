/*
 * Reruns a forward search each time the find field's document changes, but only while the dialog's
 * search-while-typing checkbox is ticked. Insert, remove and change events all funnel into one
 * method. That method picks a text or hex search from the text radio button and writes the result
 * into the status label, like the find-next listener but passing true as the final flag instead of
 * false.
 */
package platform;

import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

class MemoryEditorSearchWhileTypingListener implements DocumentListener {
    final MemoryEditor.FindDialog dialog;
    private final JRadioButton text;
    private final JLabel status;

    MemoryEditorSearchWhileTypingListener(MemoryEditor.FindDialog dialog, JRadioButton text,
            JLabel status) {
        super();
        this.dialog = dialog;
        this.text = text;
        this.status = status;
    }

    @Override
    public void removeUpdate(DocumentEvent event) {
        textChanged();
    }

    @Override
    public void insertUpdate(DocumentEvent event) {
        textChanged();
    }

    @Override
    public void changedUpdate(DocumentEvent event) {
        // Attribute changes trigger a search too, so every kind of document event is handled
        // alike.
        textChanged();
    }

    /**
     * Option checkboxes are read on each document change, so toggling one alters only the search
     * run by the next edit.
     */
    private void textChanged() {
        if (this.dialog.checkBoxSearchWhileTyping.isSelected()) {
            if (text.isSelected()) {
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
                        true));
            } else {
                // Hex search only runs once complete bytes have been typed
                if ((this.dialog.find.getText().length() % 2) == 0) {
                    // For example, "1A2" has length 3, so nothing runs and the status keeps its
                    // previous text; typing "B" makes the length 4 and the search runs.
                    status.setText(this.dialog.editor.findNextHex(
                            this.dialog.find.getText(),
                            this.dialog.checkBoxCSorLE.isSelected(),
                            this.dialog.checkBoxWrapSearch
                                    .isSelected(),
                            this.dialog.checkBoxWholeWord
                                    .isSelected(),
                            this.dialog.checkBoxRegularExpression
                                    .isSelected(),
                            true));
                }
            }
        }
    }
}
