/*
 * Rebuilds a menu of default font sizes, 8 to 24 pt, on each opening and checks the entry equal to
 * the current default size. Choosing a size changes the default font size and then puts the table
 * font size back to what it was before.
 */
package platform;

import common.CheckBoxMenuItem;
import common.FontUtilities;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

class FontSizeMenuListener implements MenuListener {

    private final JMenu menuFontSize;

    FontSizeMenuListener(JMenu menu) {
        this.menuFontSize = menu;
    }

    @Override
    public void menuSelected(MenuEvent e) {
        menuFontSize.removeAll();

        // Read once before the loop, so every entry is compared with the same value.
        int currentSize = FontUtilities.getDefaultFontSize();

        for (int size = 8; size <= 24; size++) {
            final int i = size;
            final CheckBoxMenuItem item = new CheckBoxMenuItem("" + i + " pt", i == currentSize);

            menuFontSize.add(item);

            item.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Keep the code font size unchanged when the default font size changes
                    int tableSize = FontUtilities.getTableFontSize();
                    // The table size is read before setDefaultFontSize and written back after it.
                    // With a table size of 11, choosing 16 pt leaves the table at 11 even if
                    // changing the default alters it.
                    FontUtilities.setDefaultFontSize(i);
                    FontUtilities.setTableFontSize(tableSize);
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
