/*
 * Checks the memory editor's search helper directly. With the emulator started, it also checks
 * that opening an SRAM address brings up a showing window whose title ends in Memory Editor.
 */
package platform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** The memory editor's search and its opening at an address (needs a display: xvfb-run). */
class MemoryEditorTest {

	@Test
	void wholeWordSearchWithoutCaseSensitivityFindsOtherCase() {
		// The match starts at index 5, because L, D, space, A and comma come before Value.
		assertEquals(5, MemoryEditor.indexOfRegEx("LD A,Value", "value", false, true, false, 0));
	}

	@Test
	void opensAtAnSRAMAddressBeforeTheEditorWasEverOpen() throws Exception {
		Emulicious.main(new String[0]);
		final long end = System.currentTimeMillis() + 10000;
		while (!Emulicious.isReady() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		SwingUtilities.invokeAndWait(() -> MemoryEditor.openSRAMaddress(Emulicious.window, Emulicious.memoryEditorModel, 0, 0));
		boolean open = false;
		for (Window w : Window.getWindows()) {
			// Only Frame and Dialog carry titles, so any other window gets an empty title and
			// cannot match.
			final String title = w instanceof Frame ? ((Frame) w).getTitle() : w instanceof Dialog ? ((Dialog) w).getTitle() : "";
			// The OR keeps open true once any window has matched.
			open |= w.isShowing() && title.endsWith("Memory Editor");
		}
		assertTrue(open);
	}
}
