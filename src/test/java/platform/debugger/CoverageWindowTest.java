/*
 * Loads a 64 KiB ROM with debugging, opens the coverage window and reads its first table through
 * reflection, expecting 0x10000 rows. It then opens a 32 KiB ROM while the window stays open and
 * expects the same table to shrink to 0x8000 rows.
 */
package platform.debugger;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import platform.Emulicious;

/** The coverage window while ROMs are loaded with debugging (needs xvfb-run). */
class CoverageWindowTest {

	/** DI; JR $ */
	private static final int[] JR_SELF = { 0xF3, 0x18, 0xFE };

	@Test
	void theROMTableFollowsTheSizeOfTheLoadedROM(@TempDir File dir) throws Exception {
		// Only written to disk here; it is opened later, once the window is up.
		final File small = DebuggerTest.writeROM(dir, "small.sms", 0x8000, JR_SELF);
		DebuggerTest.openWithDebugging(DebuggerTest.writeROM(dir, "big.sms", 0x10000, JR_SELF));
		try {
			SwingUtilities.invokeAndWait(() -> CoverageWindow.open(Debugger.debugger.window, Debugger.debugger, false));
			final Object window = DebuggerTest.field(CoverageWindow.class, null, "coverageWindow");
			final JTable table = ((JTable[]) DebuggerTest.field(CoverageWindow.class, window, "tables"))[0];
			assertEquals(0x10000, table.getRowCount());
			SwingUtilities.invokeAndWait(() -> Emulicious.openFile(small, true, true));
			// The count is read on the event thread, after the task that opened the small ROM has
			// finished.
			SwingUtilities.invokeAndWait(() -> assertEquals(0x8000, table.getRowCount()));
		} finally {
			// The debugger is closed and the ROM unloaded so that later tests start without
			// either.
			SwingUtilities.invokeAndWait(Debugger::close);
			Emulicious.unloadROM();
		}
	}
}
