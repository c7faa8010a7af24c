package platform.debugger;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Hides the find dialog when triggered; setVisible(false) hides the dialog without disposing it,
 * so it can be shown again.
 */
class DebuggerFindCloseAction extends AbstractAction {
	final Debugger.FindDialog dialog;

	DebuggerFindCloseAction(Debugger.FindDialog dialog, String name) {
		super(name);
		this.dialog = dialog;
	}

	public void actionPerformed (ActionEvent actionEvent) {
		dialog.setVisible(false);
	}
}
