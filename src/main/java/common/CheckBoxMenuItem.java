/*
 * A JCheckBoxMenuItem whose constructors hand their arguments to the superclass unchanged, and
 * whose programmatic clicks finish at once instead of staying pressed for a time.
 */
package common;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JCheckBoxMenuItem;

public class CheckBoxMenuItem extends JCheckBoxMenuItem {
    public CheckBoxMenuItem() {
    }

    public CheckBoxMenuItem(Action a) {
	super(a);
    }

    public CheckBoxMenuItem(Icon icon) {
	super(icon);
    }

    public CheckBoxMenuItem(String text) {
	super(text);
    }

    public CheckBoxMenuItem(String text, Icon icon) {
	super(text, icon);
    }

    public CheckBoxMenuItem(String text, boolean b) {
	super(text, b);
    }

    public CheckBoxMenuItem(String text, Icon icon, boolean b) {
	super(text, icon, b);
    }

    /**
     * Clicks immediately, ignoring the given press time.
     */
    @Override
    public void doClick(int pressTime) {
	// Any requested delay, say 68 ms, becomes zero, so the superclass releases the press without
	// pausing the calling thread.
	super.doClick(0);
    }
}
