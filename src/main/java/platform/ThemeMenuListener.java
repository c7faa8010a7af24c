/*
 * Builds the theme menu on its first opening and, on every opening, sets the check marks from the
 * "WindowTheme" property. The first opening adds the default item, a separator and one check box
 * per installed look and feel. Picking any of these asks whether to restart now, later or not at
 * all. Unless the answer is cancel, a checked entry then stores its class name or, for the
 * default, removes the property. The property is read afresh at each opening, so the checks follow
 * changes made by the items themselves.
 */
package platform;

import common.CheckBoxMenuItem;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.UIManager;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

class ThemeMenuListener implements MenuListener {

    private final CheckBoxMenuItem menuItemDefault;
    private final JMenu menu;
    private final String nameOfSystemLookAndFeel;

    ThemeMenuListener(final CheckBoxMenuItem menuItemDefault, JMenu menu, String nameOfSystemLookAndFeel) {
        this.menuItemDefault = menuItemDefault;
        this.menu = menu;
        this.nameOfSystemLookAndFeel = nameOfSystemLookAndFeel;
    }

    @Override
    public void menuSelected(MenuEvent e) {
        String value = Emulicious.properties.getProperty("WindowTheme");
        UIManager.LookAndFeelInfo[] lafList = UIManager.getInstalledLookAndFeels();

        // A missing property stands for the default theme, so the default item is checked exactly
        // when the property is unset.
        menuItemDefault.setSelected(value == null);

        // An empty menu marks the first opening, so the items and their listeners are built once
        // and not added again on later openings.
        if (menu.getItemCount() == 0) {
            menuItemDefault.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    int showResult = JOptionPane.showConfirmDialog(Emulicious.window, "Emulicious must be restarted to apply these changes.\nDo you want to restart it now?", "Emulicious", JOptionPane.YES_NO_CANCEL_OPTION);

                    if (showResult == JOptionPane.CANCEL_OPTION) {
                        return;
                    }

                    // Answering NO still changes the property, so the theme applies at the next
                    // start; only CANCEL leaves the property alone.
                    if (menuItemDefault.isSelected()) {
                        Emulicious.properties.remove("WindowTheme");
                    }

                    if (showResult == JOptionPane.YES_OPTION) {
                        Emulicious.restart();
                    }
                }
            });

            menu.add(menuItemDefault);

            menu.addSeparator();

            for (final UIManager.LookAndFeelInfo lookAndFeelInfo : lafList) {
                // The entry for the system look and feel gets "(Default)" after its name, and the
                // default item's text becomes "Default (<that name>)".
                boolean isSystemLAF = lookAndFeelInfo.getClassName().equals(nameOfSystemLookAndFeel);

                final CheckBoxMenuItem item = new CheckBoxMenuItem(isSystemLAF ? lookAndFeelInfo.getName() + " (Default)" : lookAndFeelInfo.getName());
                if (isSystemLAF) {
                    menuItemDefault.setText("Default (" + lookAndFeelInfo.getName() + ")");
                }

                item.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        int showResult = JOptionPane.showConfirmDialog(Emulicious.window, "Emulicious must be restarted to apply these changes.\nDo you want to restart it now?", "Emulicious", JOptionPane.YES_NO_CANCEL_OPTION);

                        if (showResult == JOptionPane.CANCEL_OPTION) {
                            return;
                        }

                        if (item.isSelected()) {
                            Emulicious.properties.setProperty("WindowTheme", lookAndFeelInfo.getClassName());
                        }

                        if (showResult == JOptionPane.YES_OPTION) {
                            Emulicious.restart();
                        }
                    }
                });

                menu.add(item);
            }
        }

        if (value != null) {
            // The first two menu entries are the default item and the separator
            int i = menu.getItemCount() - 1 - 2;
            // Item i+2 belongs to lafList[i], because the items were added in lafList order after
            // two entries. With three installed looks the count is 5, so i starts at 2 and items
            // 4, 3 and 2 are set against lafList[2], [1] and [0].
            while (i >= 0) {
                menu.getItem(i + 2).setSelected(value.equals(lafList[i].getClassName()));
                i--;
            }
            return;
        }
    }

    @Override
    public void menuDeselected(MenuEvent e) {

    }

    @Override
    public void menuCanceled(MenuEvent e) {

    }

}
