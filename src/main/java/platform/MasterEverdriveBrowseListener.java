/*
 * Opens a fixed web page in the system browser, through the Desktop passed in, when the menu item
 * is chosen.
 */
package platform;

import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;

	class MasterEverdriveBrowseListener implements ActionListener {
		
		private final Desktop desktop;
		
		MasterEverdriveBrowseListener(Desktop desktop) {
			this.desktop = desktop;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Any failure, from building the URI to launching the browser, is printed and
			// otherwise ignored.
			try {
				desktop.browse(new URL("https://krikzz.com/pub/support/master-everdrive/v1/os-bin/").toURI());
			} catch (Exception exception) {
				exception.printStackTrace();
			}
		}			
	}
