/*
 * Rebuilds the MSX disk ROM submenu on each opening. The submenu has a file picker, a "No Disk
 * ROM" choice that is selected while "MSXDiskROM" is unset, and the recent disk ROM files. The
 * picker and the no-ROM actions are handled by separate listener classes, each constructed with
 * this menu listener.
 */
package platform;

import common.MenuItem;

import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

class MSXDiskROMMenuListener implements MenuListener {

    private final JMenu menuDiskROM;

    MSXDiskROMMenuListener(JMenu menu) {
        this.menuDiskROM = menu;
    }

    @Override
    public void menuSelected(MenuEvent e) {
        // Without this, every opening would append another full set of items.
        menuDiskROM.removeAll();

        MenuItem itemSelectFile = new MenuItem("Select File...", 115);

        itemSelectFile.addActionListener(new MSXDiskROMSelectFileListener(this));

        menuDiskROM.add(itemSelectFile);
        menuDiskROM.addSeparator();

        // Preselected only when the MSXDiskROM property is absent.
        JRadioButtonMenuItem itemNoDiskROM = new JRadioButtonMenuItem("No Disk ROM (Does not support dsk images)", Emulicious.properties.getProperty("MSXDiskROM") == null);

        itemNoDiskROM.addActionListener(new MSXDiskROMNoneListener(this));

        menuDiskROM.add(itemNoDiskROM);

        // The recent items carry their actions from generateMenuItems.
        for (final JRadioButtonMenuItem item : Emulicious.recentMSXdiskROMfiles.generateMenuItems()) {
            menuDiskROM.add(item);
        }
    }

    @Override
    public void menuDeselected(MenuEvent e) {

    }

    @Override
    public void menuCanceled(MenuEvent e) {

    }

}
