/*
 * Starts the emulator, waits up to ten seconds for it to be ready, opens the key setup dialog on
 * the event thread and polls until it is showing. It edits the first binding in the dialog's
 * table, writes an empty scheme file into the key presets directory and opens the scheme list,
 * which reads the binding back. The test passes if the edit is still there. The scheme file is
 * deleted even on failure, and so is the presets directory if this test created it.
 */
package platform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** The key setup dialog (needs a display: xvfb-run). */
class KeySetupDialogTest {

	/**
	 * Pre-order depth-first search: each child is tested before its own subtree and before later
	 * siblings, and null comes back when nothing in the tree matches.
	 */
	private static <T extends Component> T find(Container container, Class<T> type) {
		for (Component c : container.getComponents()) {
			if (type.isInstance(c)) {
				return type.cast(c);
			}
			if (c instanceof Container) {
				final T found = find((Container) c, type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Null until the dialog shows, which keeps the wait loop below polling.
	 */
	private static KeySetupDialog dialog() {
		for (Window w : Window.getWindows()) {
			if (w instanceof KeySetupDialog && w.isShowing()) {
				return (KeySetupDialog) w;
			}
		}
		return null;
	}

	@Test
	void anEditedBindingSurvivesANewSchemeFileInTheList() throws Exception {
		Emulicious.main(new String[0]);
		long end = System.currentTimeMillis() + 10000;
		while (!Emulicious.isReady() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		final File presets = Emulicious.getKeyPresetsDir();
		// mkdirs is false if the directory already existed, so made tells the finally block
		// whether it may remove it.
		final boolean made = presets.mkdirs();
		final File scheme = new File(presets, "added-while-open.ini");
		SwingUtilities.invokeLater(() -> new KeySetupDialog(Emulicious.window));
		end = System.currentTimeMillis() + 10000;
		while (dialog() == null) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			Thread.sleep(20);
		}
		final KeyStroke edited = KeyStroke.getKeyStroke("ctrl shift pressed F9");
		final Object[] binding = new Object[1];
		try {
			// The cell gets the keystroke's text, while the assertion expects the KeyStroke object
			// itself, so it passes only if the table stores an equal KeyStroke.
			SwingUtilities.invokeAndWait(() -> find(dialog(), JTable.class).setValueAt(edited.toString(), 0, 1));
			Files.write(scheme.toPath(), new byte[0]);
			SwingUtilities.invokeAndWait(() -> {
				// Opening the scheme list refills it with the new file.
				find(dialog(), JComboBox.class).showPopup();
				// Read in the same event-thread task as showPopup, so no other queued event runs
				// between the refill and the read.
				binding[0] = find(dialog(), JTable.class).getValueAt(0, 1);
			});
			SwingUtilities.invokeAndWait(() -> dialog().dispose());
		} finally {
			scheme.delete();
			if (made) {
				presets.delete();
			}
		}
		assertEquals(edited, binding[0]);
	}
}
