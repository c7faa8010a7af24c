/*
 * Removes the "MSXDiskROM" property when the "No Disk ROM" menu item is chosen.
 */
package platform;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class MSXDiskROMNoneListener implements ActionListener {
    private final MSXDiskROMMenuListener menuListener;

    MSXDiskROMNoneListener(MSXDiskROMMenuListener menuListener) {
        this.menuListener = menuListener;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Emulicious.properties.remove("MSXDiskROM");
    }
}
