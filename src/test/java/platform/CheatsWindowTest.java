/*
 * Opens the cheats window on the Swing event thread, finds its table and edits cells through
 * setValueAt as a user would. It checks that an empty code or value neither fails nor adds a
 * cheat.
 */
package platform;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;

import javax.swing.JFrame;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** The cheats window's table (needs a display: xvfb-run). */
class CheatsWindowTest {

	/**
	 * Searches depth-first and returns the first JTable found, or null if the container holds
	 * none.
	 */
	private static JTable findTable(Container container) {
		for (Component c : container.getComponents()) {
			final JTable found = c instanceof JTable ? (JTable) c : c instanceof Container ? findTable((Container) c) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@Test
	void emptyCodeAndValueCellsAreCommittedWithoutError() throws Exception {
		final Object[] value = new Object[1];
		// The window and the table must be created and edited on the event dispatch thread;
		// invokeAndWait also makes the result visible to the assertion below.
		SwingUtilities.invokeAndWait(() -> {
			CheatsWindow.open(new JFrame(), false);
			JTable table = null;
			// Every open window is searched, but only until a table is found.
			for (Window w : Window.getWindows()) {
				if (table == null) {
					table = findTable(w);
				}
			}
			// The last row adds a cheat: an empty code adds none, a code adds one.
			table.setValueAt("", table.getRowCount() - 1, 2);
			table.setValueAt("00C0 0012", table.getRowCount() - 1, 2);
			// Emptying the value cell of the new cheat must not throw, and the test expects it to
			// still read 12 afterwards.
			table.setValueAt("", 0, 4);
			value[0] = table.getValueAt(0, 4);
		});
		assertEquals("12", value[0]);
	}
}
