/*
 * Mirrors a check box menu item into the MasterEverdriveEnabled property whenever it is toggled.
 */
package platform;

import common.CheckBoxMenuItem;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

	class MasterEverdriveEnabledListener implements ActionListener {
		private final CheckBoxMenuItem enabled;
		
		MasterEverdriveEnabledListener(CheckBoxMenuItem enabled) {
			this.enabled = enabled;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Unchecking removes the key instead of storing false, so an absent key means
			// disabled; checking stores the string true.
			if (!enabled.isSelected()) Emulicious.properties.remove("MasterEverdriveEnabled"); else Emulicious.properties.setProperty("MasterEverdriveEnabled", enabled.isSelected() + "");
		}			
	}
