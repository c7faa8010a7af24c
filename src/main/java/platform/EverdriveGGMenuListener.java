/*
 * Rebuilds a menu on every opening from the shared properties. It holds a check box stored under
 * the EverdriveGGenabled property, an entry that opens an OS file chooser, and the recent OS files
 * as radio items. After those come an entry for a font file chooser, a radio item for a font
 * derived from the system font, and the recent font files. Each choice either writes straight to
 * the properties or opens a chooser on the main window. The listener keeps no state except the
 * menu it fills.
 */
package platform;

import common.CheckBoxMenuItem;
import common.MenuItem;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

class EverdriveGGMenuListener implements MenuListener {

    private final JMenu parent;

    EverdriveGGMenuListener(JMenu parent) {
        this.parent = parent;
    }

    @Override
    public void menuSelected(MenuEvent e) {
        // Rebuilt from scratch each time, so the check box and recent-file lists match the
        // properties as they are now.
        parent.removeAll();
        // Checked only when the property parses as true; a missing property parses as false. The
        // item is greyed out whenever the enable check returns false.
        final CheckBoxMenuItem item = new CheckBoxMenuItem("Run games via Everdrive GG", Boolean.parseBoolean(Emulicious.properties.getProperty("EverdriveGGenabled")));
        item.setEnabled(Emulicious.canEnableMasterEverdrive());
        item.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Unchecking removes the property rather than storing false, so an absent key
                // means off; checking stores the string "true".
                if(!item.isSelected()) {
                    Emulicious.properties.remove("EverdriveGGenabled");
                } else {
                    Emulicious.properties.setProperty("EverdriveGGenabled", "" + (item.isSelected()));
                }
            }
        });

        parent.add(item);

        MenuItem selectrom = new MenuItem("Select OS File...", 98);
        selectrom.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                Emulicious.showMasterEverdriveOSfileChooser(Emulicious.window);
            }
        });
        parent.add(selectrom);
        parent.addSeparator();
        // The recent OS files come as ready-made radio items from the shared list and sit between
        // two separators.
        final List<JRadioButtonMenuItem> list = Emulicious.recentMasterEverdriveOSfiles.generateMenuItems();
        for(JRadioButtonMenuItem menu : list) {
            parent.add(menu);
        }
        parent.addSeparator();

        MenuItem selectfont = new MenuItem("Select Font File...", 102);
        selectfont.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                Emulicious.showMasterEverdriveFontFileChooser(Emulicious.window);
            }
        });
        parent.add(selectfont);
        parent.addSeparator();
        // Selected when no MasterEverdriveFont property is stored; choosing it removes that
        // property, which returns the menu to the state this item checks for.
        final JRadioButtonMenuItem defaultFont = new JRadioButtonMenuItem("Derive from system font", Emulicious.properties.getProperty("MasterEverdriveFont") == null);
        defaultFont.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                Emulicious.properties.remove("MasterEverdriveFont");
            }
        });
        parent.add(defaultFont);

        // The recent font files are appended last, after the system-font item.
        final List<JRadioButtonMenuItem> fontList = Emulicious.recentMasterEverdriveFontFiles.generateMenuItems();
        for(JRadioButtonMenuItem menu : fontList) {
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
