/*
 * Opens the font file chooser over the main window when the menu item is chosen.
 */
package platform;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

	class MasterEverdriveFontListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			Emulicious.showMasterEverdriveFontFileChooser(Emulicious.window);
		}			
	}
