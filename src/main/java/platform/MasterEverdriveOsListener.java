/*
 * Opens the OS file chooser over the main window when the menu item is chosen.
 */
package platform;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

	class MasterEverdriveOsListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			Emulicious.showMasterEverdriveOSfileChooser(Emulicious.window);
		}			
	}
