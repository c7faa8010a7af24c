/*
 * Rebuilds the X-Terminator submenu from scratch each time it opens, so it reflects the current
 * properties and recent-file list. In order it adds a check box for running games via
 * X-Terminator, the action-mode entry made by Emulicious, a "Select OS File..." item, a separator,
 * and one radio item per recent OS file.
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

class XTerminatorMenuListener implements MenuListener {
    private final JMenu parent;
    
    XTerminatorMenuListener(JMenu parent) {
        this.parent = parent;
    }


    @Override
    public void menuSelected(MenuEvent e) {
        // Clearing first keeps repeated openings from stacking duplicate entries.
        parent.removeAll();
        // The check box starts from the "XTerminatorGGenabled" property and is enabled only while
        // Emulicious.canEnableMasterEverdrive() answers true.
        final CheckBoxMenuItem item = new CheckBoxMenuItem("Run games via X-Terminator", Boolean.parseBoolean(Emulicious.properties.getProperty("XTerminatorGGenabled")));
        item.setEnabled(Emulicious.canEnableMasterEverdrive());
        item.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Unchecking removes the property instead of storing "false"; a missing property
                // parses as false, so both read the same.
                if(!item.isSelected()) {
                    Emulicious.properties.remove("XTerminatorGGenabled");
                } else {
                    Emulicious.properties.setProperty("XTerminatorGGenabled", "" + (item.isSelected()));
                }
            }
        });
        parent.add(item);
        parent.add(Emulicious.makeMenuXTerminatorGGactionMode());
        
        final MenuItem selectrom = new MenuItem("Select OS File...", 98);
        selectrom.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                Emulicious.showXTerminatorOSfileChooser(Emulicious.window);
            }
        });
        parent.add(selectrom);
        parent.addSeparator();
        final List<JRadioButtonMenuItem> list = Emulicious.recentXTerminatorOSfiles.generateMenuItems();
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
