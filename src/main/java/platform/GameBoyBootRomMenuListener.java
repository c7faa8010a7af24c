/*
 * Rebuilds the boot ROM submenu each time it opens, so its radio items follow the current
 * GameBoyBootROM property. The built-in item is selected when the property is absent, and the
 * no-boot item when it holds NO_BOOT_ROM. Choosing one of them removes or sets the property. A
 * file chooser entry comes first, and recent-file items are appended last.
 */
package platform;

import common.MenuItem;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

class GameBoyBootRomMenuListener implements MenuListener {

	private final JMenu menu;

	GameBoyBootRomMenuListener(JMenu menu) {
		this.menu = menu;
	}

	@Override
	public void menuSelected(MenuEvent e) {
		// Clears the previous entries so repeated openings do not stack duplicates.
		menu.removeAll();

		MenuItem selectFileItem = new MenuItem("Select File...", 115);
		selectFileItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				Emulicious.showGameBoyBootROMfileChooser(Emulicious.window);
			}
		});
		menu.add(selectFileItem);
		menu.addSeparator();

		{
			JRadioButtonMenuItem menuItemEmuliciousBoot = new JRadioButtonMenuItem(
					"Emulicious Boot ROM (high compatibility)",
					Emulicious.properties.getProperty("GameBoyBootROM") == null);
			menuItemEmuliciousBoot.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					Emulicious.properties.remove("GameBoyBootROM");
				}
			});
			menu.add(menuItemEmuliciousBoot);
		}

		{
			// Any other property value, such as a file path, leaves both built-in items
			// unselected.
			JRadioButtonMenuItem menuItemEmuliciousBoot = new JRadioButtonMenuItem("No Boot ROM (low compatibility)",
					"NO_BOOT_ROM".equals(Emulicious.properties.getProperty("GameBoyBootROM")));
			menuItemEmuliciousBoot.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					Emulicious.properties.setProperty("GameBoyBootROM", "NO_BOOT_ROM");
				}
			});
			menu.add(menuItemEmuliciousBoot);
		}

		for (JRadioButtonMenuItem menuItem : Emulicious.recentGameBoyBootROMfiles.generateMenuItems()) {
			menu.add(menuItem);
		}
	}

	/**
	 * Nothing to do on close; the menu is rebuilt on the next open.
	 */
	@Override
	public void menuDeselected(MenuEvent e) {
	}

	@Override
	public void menuCanceled(MenuEvent e) {
	}
}
