/*
 * Rebuilds the Open Recent menu from scratch each time it is opened. It drops the old entries,
 * then adds the recent-file items, a separator and a checkbox bound to the OpenMostRecentOnStartup
 * property, so the menu reflects the current list and settings.
 */
package platform;

import common.CheckBoxMenuItem;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

class OpenRecentMenuListener implements MenuListener {

    private final JMenu menuOpenRecent;

    OpenRecentMenuListener(JMenu menu) {
        this.menuOpenRecent = menu;
    }

    @Override
    public void menuSelected(MenuEvent e) {
        // Clearing first keeps items from piling up across openings.
        menuOpenRecent.removeAll();

        for (JRadioButtonMenuItem item : Emulicious.recentFiles.generateMenuItems()) {
            menuOpenRecent.add(item);
        }

        menuOpenRecent.addSeparator();

        // A missing property parses as false, so the box starts unchecked.
        final CheckBoxMenuItem item = new CheckBoxMenuItem("Open most recent on startup", Boolean.parseBoolean(Emulicious.properties.getProperty("OpenMostRecentOnStartup")));
        item.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (item.isSelected()) {
                    Emulicious.properties.setProperty("OpenMostRecentOnStartup", "true");
                } else {
                    // Unchecking removes the key rather than storing "false"; both read back as
                    // false through parseBoolean.
                    Emulicious.properties.remove("OpenMostRecentOnStartup");
                }
            }
        });
        menuOpenRecent.add(item);
    }

    @Override
    public void menuDeselected(MenuEvent e) {

    }

    @Override
    public void menuCanceled(MenuEvent e) {

    }

}
