/*
 * Backward counterpart of the find-next action: it reads the find text and the four option boxes,
 * calls findPrev on the debugger, shows its result in the status label, and adds the text to the
 * find box history.
 */
package platform.debugger;

import common.HistoryBox;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JCheckBox;
import javax.swing.JLabel;

class DebuggerFindPreviousAction extends AbstractAction {
	final Debugger.FindDialog            dialog;
	private final JLabel            status;
	private final HistoryBox        find;
	private final JCheckBox         checkBoxCS;
	private final JCheckBox         checkBoxWrapSearch;
	private final JCheckBox         checkBoxWholeWord;
	private final JCheckBox         checkBoxRegularExpression;

	DebuggerFindPreviousAction(Debugger.FindDialog dialog, String name, JLabel status, HistoryBox find, JCheckBox checkBoxCS, JCheckBox checkBoxWrapSearch, JCheckBox checkBoxWholeWord, JCheckBox checkBoxRegularExpression) {
		super(name);
		this.dialog = dialog;
		this.status = status;
		this.find = find;
		this.checkBoxCS = checkBoxCS;
		this.checkBoxWrapSearch = checkBoxWrapSearch;
		this.checkBoxWholeWord = checkBoxWholeWord;
		this.checkBoxRegularExpression = checkBoxRegularExpression;
	}

	public void actionPerformed (ActionEvent actionEvent) {
		// Unlike findNext, findPrev takes no sixth flag; the box states are read fresh each time,
		// so changed options apply to this search.
		status.setText (Debugger.debugger.findPrev (find.getText(), checkBoxCS.isSelected (), checkBoxWrapSearch.isSelected (), checkBoxWholeWord.isSelected (), checkBoxRegularExpression.isSelected ()));
		find.rememberCurrentText ();
	}
}
