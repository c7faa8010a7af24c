/*
 * Runs a forward search in the debugger using the find text and the case, wrap, whole-word and
 * regex boxes. It shows the returned string in the status label, then records the searched text in
 * the find box's history.
 */
package platform.debugger;

import common.HistoryBox;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JCheckBox;
import javax.swing.JLabel;

/**
 * Same as DebuggerFindPreviousAction but uses the other Debugger search entry. It passes false as
 * the last argument, where the typing listener passes true.
 */
class DebuggerFindNextAction extends AbstractAction {
	final Debugger.FindDialog            dialog;
	private final JLabel            status;
	private final HistoryBox        find;
	private final JCheckBox         checkBoxCS;
	private final JCheckBox         checkBoxWrapSearch;
	private final JCheckBox         checkBoxWholeWord;
	private final JCheckBox         checkBoxRegularExpression;

	DebuggerFindNextAction(Debugger.FindDialog dialog, String name, JLabel status, HistoryBox find, JCheckBox checkBoxCS, JCheckBox checkBoxWrapSearch, JCheckBox checkBoxWholeWord, JCheckBox checkBoxRegularExpression) {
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
		// The options are read at each trigger, so toggling a box affects the next search without
		// rebuilding the action. The text is added to the history only after the search and only
		// here, not by the typing listener.
		status.setText (Debugger.debugger.findNext (find.getText(), checkBoxCS.isSelected (), checkBoxWrapSearch.isSelected (), checkBoxWholeWord.isSelected (), checkBoxRegularExpression.isSelected (), false));
		find.rememberCurrentText ();
	}
}
