package platform.debugger;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Component;
import java.awt.Window;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.Timer;

import org.junit.jupiter.api.Test;

import common.Properties;
import platform.Emulicious;
import platform.MemoryEditor;

/** The tools on the program's own defaults, as on a fresh settings.ini (needs xvfb-run). */
class SettingsDefaultsTest {

	@Test
	void viewTogglesAreTickedAndLabelFormatsKeptOnTheDefaults() {
		// Memory Editor > View: Show Registers, Show Labels and Show Debugger Highlighting are ticked.
		final JMenu view = MemoryEditor.create(Emulicious.memoryEditorModel).makeMenuView();
		view.setSelected(true);
		int ticked = 0;
		for (Component item : view.getMenuComponents()) {
			if (item instanceof JCheckBoxMenuItem && ((JCheckBoxMenuItem) item).getText().startsWith("Show ")) {
				ticked += ((JCheckBoxMenuItem) item).isSelected() ? 1 : 0;
			}
		}
		assertEquals(3, ticked);

		// Tools > Disassembler Settings, OK: the label formats are the ones the disassembler falls back on.
		final Timer ok = new Timer(50, e -> {
			for (Window window : Window.getWindows()) {
				// isShowing skips dialogs that are already closed.
				if (window instanceof DisassemblerSettingsDialog && window.isShowing()) {
					((DisassemblerSettingsDialog) window).getRootPane().getDefaultButton().doClick();
				}
			}
		});
		ok.start();
		new DisassemblerSettingsDialog(new JFrame());
		ok.stop();
		// The properties are read after OK has stored them.
		final Properties properties = Emulicious.getProperties();
		assertEquals("_LABEL_%X_ _DATA_%X_ _RAM_%X_ _SRAM_%X_ _PORT_%X_", String.join(" ",
				properties.getProperty("DisassemblerFormatCodeLabel"), properties.getProperty("DisassemblerFormatDataLabel"),
				properties.getProperty("DisassemblerFormatRAMlabel"), properties.getProperty("DisassemblerFormatSRAMlabel"),
				properties.getProperty("DisassemblerFormatPortLabel")));
	}
}
