/*
 * Rebuilds a BIOS menu on each opening: an entry that opens a file chooser, then radio items for
 * the default BIOS, for no BIOS and for each recent BIOS file. The choice lives in the
 * GameGearBIOS property. An absent property selects the default item, and the string NO_BIOS
 * selects the no-BIOS item. The recent-file items are built by the shared recent-file list.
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

class GameGearBIOSMenuListener implements MenuListener {

    private final JMenu parent;

    GameGearBIOSMenuListener(JMenu parent) {
        this.parent = parent;
    }

    @Override
    public void menuSelected(MenuEvent e) {
        // Cleared first so each opening lists the current recent files once.
        parent.removeAll();
        MenuItem selectrom = new MenuItem("Select File...", 115);
        selectrom.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                Emulicious.showGameGearBIOSfileChooser(Emulicious.window);
            }
        });
        parent.add(selectrom);
        parent.addSeparator();
        // Selected when the property is absent; choosing it removes the property.
        final JRadioButtonMenuItem emuBIOS = new JRadioButtonMenuItem("Emulicious BIOS (high compatibility)", Emulicious.properties.getProperty("GameGearBIOS") == null);
        emuBIOS.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                Emulicious.properties.remove("GameGearBIOS");
            }
        });
        parent.add(emuBIOS);
        // The comparison starts from the constant, so a missing property simply leaves this item
        // unselected; choosing it stores the NO_BIOS marker.
        final JRadioButtonMenuItem noBIOS = new JRadioButtonMenuItem("No BIOS (low compatibility)", "NO_BIOS".equals(Emulicious.properties.getProperty("GameGearBIOS")));
        noBIOS.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                Emulicious.properties.setProperty("GameGearBIOS", "NO_BIOS");
            }
        });
        parent.add(noBIOS);
        // The recent BIOS files follow as ready-made radio items from the shared list.
        final List<JRadioButtonMenuItem> list = Emulicious.recentGameGearBIOSfiles.generateMenuItems();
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
