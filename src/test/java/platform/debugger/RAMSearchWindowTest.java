/*
 * Builds a Master System with a blank 32 KiB cartridge, apart from the emulator's main window. On
 * the event thread it opens the RAM search window, selects the table's last row, deletes it and
 * expects one row fewer.
 */
package platform.debugger;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import components.cartridge.SMSCartridge;
import output.SMSDisplayWindow;
import output.SMSSoundOutput;
import platform.DisplayWindow;
import system.MasterSystem;

/** The RAM search window on a Master System (needs xvfb-run). */
class RAMSearchWindowTest {

	@Test
	void deleteRemovesTheSelectedLastRow() throws Exception {
		final MasterSystem sms = new MasterSystem(false, new SMSDisplayWindow(new DisplayWindow(), 0, false), new SMSSoundOutput(null, 44100, 100, 1), 0, false);
		sms.insertCartridge(new SMSCartridge(new int[0x8000]));
		SwingUtilities.invokeAndWait(() -> {
			RAMSearchWindow.open(new JFrame(), sms, false);
			try {
				final RAMSearchWindow window = (RAMSearchWindow) DebuggerTest.field(RAMSearchWindow.class, null, "ramSearchWindow");
				// With N rows the last index is N-1, and after deleting it N-1 rows remain, so
				// this one value is both the selected index and the expected count.
				final int last = window.table.getRowCount() - 1;
				window.table.setRowSelectionInterval(last, last);
				window.deleteSelectedRows();
				assertEquals(last, window.table.getRowCount());
			} catch (ReflectiveOperationException e) {
				throw new AssertionError(e);
			} finally {
				// Runs in finally so the window is closed even when the assertion fails.
				RAMSearchWindow.close();
			}
		});
	}
}
