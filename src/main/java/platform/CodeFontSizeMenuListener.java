/*
 * Rebuilds a size menu on each opening with 17 check boxes for 8 to 24 pt, checking the one equal
 * to the current table font size; choosing one sets that table font size.
 */
package platform;

import common.CheckBoxMenuItem;
import common.FontUtilities;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

class CodeFontSizeMenuListener implements MenuListener {

    private final JMenu menuCodeFontSize;

    CodeFontSizeMenuListener(JMenu menu) {
        this.menuCodeFontSize = menu;
    }

    @Override
    public void menuSelected(MenuEvent e) {
        // Cleared first so repeated openings do not stack duplicate entries.
        menuCodeFontSize.removeAll();

        for (int size = 8; size <= 24; size++) {
            final int i = size;
            // i is a final copy of the loop counter so the listener below can capture it; size 12
            // gives the label "12 pt".
            final CheckBoxMenuItem item = new CheckBoxMenuItem("" + i + " pt", i == FontUtilities.getTableFontSize());

            menuCodeFontSize.add(item);

            item.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    FontUtilities.setTableFontSize(i);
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
