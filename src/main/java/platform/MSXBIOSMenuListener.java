/*
 * Rebuilds the MSX BIOS submenu on each opening from the current properties. The submenu has a
 * file picker, a C-BIOS choice that is selected while "MSXBIOS" is unset, and the recent BIOS
 * files. Choosing C-BIOS removes the stored path. The other items act through the chooser and the
 * recent-file list.
 */
package platform;

import common.MenuItem;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

class MSXBIOSMenuListener implements MenuListener {

    private final JMenu parent;

    MSXBIOSMenuListener(JMenu parent) {
        this.parent = parent;
    }

    @Override
    public void menuSelected(MenuEvent e) {
        // Clearing first keeps repeated openings from stacking duplicate items.
        parent.removeAll();
        MenuItem selectrom = new MenuItem("Select File...", 115);
        selectrom.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The chooser's return value is not used here.
                Emulicious.showMSXBIOSfileChooser(Emulicious.window);
            }
        });
        parent.add(selectrom);
        parent.addSeparator();
        // This item is preselected only when the MSXBIOS property is absent.
        final JRadioButtonMenuItem emuBIOS = new JRadioButtonMenuItem("C-BIOS (only cartridges supported)", Emulicious.properties.getProperty("MSXBIOS") == null);
        emuBIOS.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                Emulicious.properties.remove("MSXBIOS");
            }
        });
        parent.add(emuBIOS);
        final List<JRadioButtonMenuItem> list = Emulicious.recentMSXBIOSfiles.generateMenuItems();
        // The recent items come with their own behavior from generateMenuItems; no listener is
        // added here.
        for(JRadioButtonMenuItem menu : list) {
            parent.add(menu);
        }
    }

    @Override
    public void menuDeselected(MenuEvent e) {
    }

    @Override
    public void menuCanceled(MenuEvent e) {
    }
}
