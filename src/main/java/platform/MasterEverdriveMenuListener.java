/*
 * Rebuilds the Master Everdrive submenu each time it opens from the current properties. The
 * checkbox reflects "MasterEverdriveEnabled" and can only be used when canEnableMasterEverdrive
 * allows it. Below it come the OS file picker, an optional browser lookup, the recent OS files,
 * the font picker, a "Derive from system font" choice that clears the stored font, and the recent
 * font files. Most actions are handled by separate listener classes.
 */
package platform;

import common.CheckBoxMenuItem;
import common.MenuItem;

import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

class MasterEverdriveMenuListener implements MenuListener {

    private final JMenu parent;

    MasterEverdriveMenuListener(JMenu parent) {
        this.parent = parent;
    }

    @Override
    public void menuSelected(MenuEvent e) {
        // Everything is removed first so repeated openings don't stack items.
        parent.removeAll();
        // parseBoolean gives false when the property is unset, so the box starts unchecked.
        final CheckBoxMenuItem item = new CheckBoxMenuItem("Run games via Master Everdrive", Boolean.parseBoolean(Emulicious.properties.getProperty("MasterEverdriveEnabled")));
        // The box is still created when disabled; it is only greyed out.
        item.setEnabled(Emulicious.canEnableMasterEverdrive());
        // The item is passed to its listener, which can then read the box's state.
        item.addActionListener(new MasterEverdriveEnabledListener(item));
        parent.add(item);
        
        MenuItem selectrom = new MenuItem("Select OS File...", 111);
        selectrom.addActionListener(new MasterEverdriveOsListener());
        parent.add(selectrom);
        // The browser item is added only when the desktop API exists and supports BROWSE;
        // otherwise it is left out entirely.
        if(Desktop.isDesktopSupported()) {
            Desktop desktop = Desktop.getDesktop();
            if(desktop.isSupported(Desktop.Action.BROWSE)) {
                MenuItem browseItem = new MenuItem("Find OS File in Browser...");
                browseItem.addActionListener(new MasterEverdriveBrowseListener(desktop));
                parent.add(browseItem);
            }
        }
        parent.addSeparator();
        final List<JRadioButtonMenuItem> list = Emulicious.recentMasterEverdriveOSfiles.generateMenuItems();
        for(JRadioButtonMenuItem menu : list) {
            parent.add(menu);
        }
        
        parent.addSeparator();
        
        MenuItem selectfont = new MenuItem("Select Font File...", 102);
        selectfont.addActionListener(new MasterEverdriveFontListener());
        parent.add(selectfont);
        parent.addSeparator();
        
        // Preselected only while no MasterEverdriveFont path is stored.
        final JRadioButtonMenuItem defaultFont = new JRadioButtonMenuItem("Derive from system font", Emulicious.properties.getProperty("MasterEverdriveFont") == null);
        defaultFont.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                Emulicious.properties.remove("MasterEverdriveFont");
            }
        });
        parent.add(defaultFont);

        // The recent fonts come after the default choice and keep the actions from
        // generateMenuItems.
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
