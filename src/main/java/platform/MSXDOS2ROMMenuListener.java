/*
 * Rebuilds the MSX-DOS2 ROM submenu each time it opens. The submenu has a file picker, a
 * "Disabled" choice that is selected while "MSXDOS2ROM" is unset, and the recently used ROM files.
 * "Disabled" removes the stored path. The other entries act through the chooser and the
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

class MSXDOS2ROMMenuListener implements MenuListener {
    private final JMenu parent;
    
    MSXDOS2ROMMenuListener(JMenu parent) {
        this.parent = parent;
    }


    @Override
    public void menuSelected(MenuEvent e) {
        // The menu is cleared first so each opening shows only freshly built items.
        parent.removeAll();
        MenuItem selectrom = new MenuItem("Select File...", 115);
        selectrom.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The chooser's return value is ignored here.
                Emulicious.showMSXDOS2RomFileChooser(Emulicious.window);
            }
        });
        parent.add(selectrom);
        parent.addSeparator();
        // This item is checked only when no MSXDOS2ROM path is stored.
        final JRadioButtonMenuItem disabled = new JRadioButtonMenuItem("Disabled", Emulicious.properties.getProperty("MSXDOS2ROM") == null);
        disabled.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                Emulicious.properties.remove("MSXDOS2ROM");
            }
        });
        parent.add(disabled);
        final List<JRadioButtonMenuItem> list = Emulicious.recentMSXDOS2RomFiles.generateMenuItems();
        // These items keep whatever actions generateMenuItems gave them.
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
