/*
 * Rebuilds the column layout submenu on each opening, with one radio item per column count from 8
 * to 32 that the tile renderer supports. The item matching the "TileViewerColumns" property, or 32
 * when it is unset, is marked.
 */
package platform.viewers;

import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import platform.Emulicious;

class ColumnLayoutMenuListener implements MenuListener {
	
	private final JMenu menu;
	
	ColumnLayoutMenuListener(JMenu menu) {
		this.menu = menu;
	}
	
	@Override
	public void menuSelected(MenuEvent e) {
		menu.removeAll();
		int selectedColumns = Emulicious.getProperties().getInt("TileViewerColumns", 32);
		// i runs from 0 to 24, so columns run from 8 to 32; unsupported counts are skipped, and
		// each item's listener gets this menu listener and its count.
		for (int i = 0; i <= 24; ++i) {
			int columns = i+8;
			if (TileViewer.tilesetRenderer.isLayoutSupported(columns)) {
				JRadioButtonMenuItem item = new JRadioButtonMenuItem(columns+" column layout", columns == selectedColumns);
				item.addActionListener(new ColumnLayoutItemListener(this, columns));
				menu.add(item);
			}
		}
	}
	
	@Override
	public void menuDeselected(MenuEvent e) {}
	
	@Override
	public void menuCanceled(MenuEvent e) {}
	
}
