/*
 * Rebuilds the MSX disk B submenu each time it opens. The submenu has a file picker, a "No Disk"
 * choice and the recent disk images. "No Disk" clears the "MSXDiskB" property and, on a running
 * MSX, empties drive index 1. Picking a recent image inserts the path then held in "MSXDiskB" into
 * that drive.
 */
package platform;

import common.MenuItem;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import system.EmulatableSystem;
import system.MSX;

class MSXDiskBMenuListener implements MenuListener {

    private final JMenu menuDiskB;

    MSXDiskBMenuListener(JMenu menu) {
        this.menuDiskB = menu;
    }

    @Override
    public void menuSelected(MenuEvent e) {
        // Clearing first stops items from piling up over repeated openings.
        menuDiskB.removeAll();

        MenuItem itemSelectFile = new MenuItem("Select File...", 115);

        itemSelectFile.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                Emulicious.showMSXDiskBfileChooser(Emulicious.window);
            }
        });

        menuDiskB.add(itemSelectFile);
        menuDiskB.addSeparator();

        // "No Disk" is selected only while the MSXDiskB property is absent.
        JRadioButtonMenuItem itemNoDiskB = new JRadioButtonMenuItem("No Disk", Emulicious.properties.getProperty("MSXDiskB") == null);

        itemNoDiskB.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                Emulicious.properties.remove("MSXDiskB");

                EmulatableSystem system = Emulicious.getEmulatedSystem();

                // On any system other than MSX, only the property is changed and no drive is
                // touched.
                if (Emulicious.getEmulatedSystem() instanceof MSX) {
                    ((MSX) system).insertDisk(1, null);
                }
            }
        });

        menuDiskB.add(itemNoDiskB);

        // Each recent item is added first and then given an extra listener, on top of those from
        // generateMenuItems.
        for (final JRadioButtonMenuItem item : Emulicious.recentMSXdiskBfiles.generateMenuItems()) {
            menuDiskB.add(item);

            item.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    EmulatableSystem system = Emulicious.getEmulatedSystem();

                    // The drive receives whatever path "MSXDiskB" holds when this listener runs; a
                    // null path is passed through unchanged.
                    if (Emulicious.getEmulatedSystem() instanceof MSX) {
                        ((MSX) system).insertDisk(1, Emulicious.properties.getProperty("MSXDiskB"));
                    }
                }
            });
        }
    }

    @Override
    public void menuDeselected(MenuEvent e) {

    }

    @Override
    public void menuCanceled(MenuEvent e) {

    }

}
