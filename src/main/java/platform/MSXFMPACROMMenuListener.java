/*
 * Rebuilds the MSX FM-PAC ROM submenu each time it opens. The submenu has a file picker, a
 * "Disabled" choice that is selected while "MSXFMPACROM" is unset, and the recent FM-PAC ROM
 * files. "Disabled" removes the stored path. The other entries act through the chooser and the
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

class MSXFMPACROMMenuListener implements MenuListener {
    private final JMenu parent;
    
    MSXFMPACROMMenuListener(JMenu parent) {
        this.parent = parent;
    }


    @Override
    public void menuSelected(MenuEvent e) {
        // The menu is emptied first so items are not duplicated across openings.
        parent.removeAll();
        MenuItem selectrom = new MenuItem("Select File...", 115);
        selectrom.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The chooser's return value is not used here.
                Emulicious.showMSXFMPACRomFileChooser(Emulicious.window);
            }
        });
        parent.add(selectrom);
        parent.addSeparator();
        // This item is checked only when the MSXFMPACROM property is absent.
        final JRadioButtonMenuItem disabled = new JRadioButtonMenuItem("Disabled", Emulicious.properties.getProperty("MSXFMPACROM") == null);
        disabled.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                Emulicious.properties.remove("MSXFMPACROM");
            }
        });
        parent.add(disabled);
        final List<JRadioButtonMenuItem> list = Emulicious.recentMSXFMPACRomFiles.generateMenuItems();
        // These recent items carry their actions from generateMenuItems.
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
