package common;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JMenuItem;

/**
 * A variant of {@link JMenuItem} that clicks without a press delay and keeps its mnemonic when the action is set.
 * 
 */
public class MenuItem extends JMenuItem {

	public MenuItem() {
		super();
	}

	public MenuItem(Action a) {
		super(a);
	}

	public MenuItem(Icon icon) {
		super(icon);
	}

	public MenuItem(String text) {
		super(text);
	}

	public MenuItem(String text, Icon icon) {
		super(text, icon);
	}

	public MenuItem(String text, int mnemonic) {
		super(text, mnemonic);
	}

	@Override
	public void doClick(int pressTime) {
		// The requested press time is ignored, so the click fires with no visible delay.
		super.doClick(0);
	}
	
	@Override
	public void setAction(Action a) {
		// setAction can replace the mnemonic with the action's. Saving and restoring keeps the
		// mnemonic set earlier.
		int mnemonic=getMnemonic();
		super.setAction(a);
		setMnemonic(mnemonic);
	}
	
}
