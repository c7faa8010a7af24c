/*
 * Opens the MSX disk ROM file chooser on the main window when the "Select File..." item is chosen.
 */
package platform;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class MSXDiskROMSelectFileListener implements ActionListener {
    private final MSXDiskROMMenuListener menuListener;

    MSXDiskROMSelectFileListener(MSXDiskROMMenuListener menuListener) {
        this.menuListener = menuListener;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Emulicious.showMSXDiskROMfileChooser(Emulicious.window);
    }
}
