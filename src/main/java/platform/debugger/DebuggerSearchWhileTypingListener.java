/*
 * Repeats the forward search on every edit of the find box's document while the
 * search-while-typing box is checked, and writes each outcome to the status label.
 */
package platform.debugger;

import common.HistoryBox;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

class DebuggerSearchWhileTypingListener implements DocumentListener {
	final Debugger.FindDialog            dialog;
	private final JCheckBox         checkBoxSearchWhileTyping;
	private final JLabel            status;
	private final HistoryBox        find;
	private final JCheckBox         checkBoxCS;
	private final JCheckBox         checkBoxWrapSearch;
	private final JCheckBox         checkBoxWholeWord;
	private final JCheckBox         checkBoxRegularExpression;

	DebuggerSearchWhileTypingListener(Debugger.FindDialog dialog, JCheckBox checkBoxSearchWhileTyping, JLabel status, HistoryBox find, JCheckBox checkBoxCS, JCheckBox checkBoxWrapSearch, JCheckBox checkBoxWholeWord, JCheckBox checkBoxRegularExpression) {
		this.dialog = dialog;
		this.checkBoxSearchWhileTyping = checkBoxSearchWhileTyping;
		this.status = status;
		this.find = find;
		this.checkBoxCS = checkBoxCS;
		this.checkBoxWrapSearch = checkBoxWrapSearch;
		this.checkBoxWholeWord = checkBoxWholeWord;
		this.checkBoxRegularExpression = checkBoxRegularExpression;
	}

	/**
	 * All three document notifications go to one handler, so insertions, removals and attribute
	 * changes each trigger a search.
	 */
	public void removeUpdate (DocumentEvent e)   { textChanged(); }
	public void insertUpdate (DocumentEvent e)   { textChanged(); }
	public void changedUpdate (DocumentEvent e)  { textChanged(); }

	private void textChanged()
	{
		// The box is checked at each edit, so unticking it stops the searches at once. The final
		// true sets these calls apart from the explicit find-next action. No text is remembered
		// here, so the partial words typed along the way stay out of the history.
		if (checkBoxSearchWhileTyping.isSelected())
			status.setText (Debugger.debugger.findNext (find.getText(), checkBoxCS.isSelected (), checkBoxWrapSearch.isSelected (), checkBoxWholeWord.isSelected (), checkBoxRegularExpression.isSelected(), true));
	}
}
