/*
 * Rebuilds the MSX2 BIOS submenu each time it opens. The submenu has a file picker, a C-BIOS
 * choice and the recently used BIOS files. Picking a file stores the system ROM and sub-ROM paths
 * in the properties and adds both to their recent lists. Choosing C-BIOS clears both paths.
 * Choosing a recent BIOS also selects the recent sub-ROM at the same position, so the two recent
 * lists must stay in step.
 */
package platform;

import common.MenuItem;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

class MSX2BIOSMenuListener implements MenuListener {

    private final JMenu parent;

    MSX2BIOSMenuListener(JMenu parent) {
        this.parent = parent;
    }

    @Override
    public void menuSelected(MenuEvent e) {
        // Existing items are removed first; otherwise every opening would append another copy.
        parent.removeAll();
        MenuItem selectrom = new MenuItem("Select File...", 115);
        selectrom.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                File msxSystemRom = Emulicious.showMSX2BIOSfileChooser(Emulicious.window);
                if(msxSystemRom == null) {
                    return;
                }
                
                // A system ROM smaller than 0xC000 bytes needs a separately chosen sub-ROM
                File msxSubRom = msxSystemRom;
                // A 32768-byte file is below 49152 (0xC000), so a second chooser asks for the
                // sub-ROM. A 65536-byte file serves as its own sub-ROM.
                if(msxSystemRom.length() < 0xC000) {
                    msxSubRom = Emulicious.showMSX2SubRomFileChooser(Emulicious.window);
                }
                
                // Cancelling the sub-ROM chooser leaves every property untouched, including the
                // system ROM path.
                if(msxSubRom == null) {
                    return;
                }
                
                Emulicious.properties.setProperty("MSX2BIOS", msxSystemRom.getAbsolutePath());
                Emulicious.properties.setProperty("MSXBIOSdir", msxSystemRom.getParent());
                Emulicious.recentMSX2BIOSfiles.add(msxSystemRom);

                Emulicious.properties.setProperty("MSX2SubROM", msxSubRom.getAbsolutePath());
                // MSXBIOSdir was already set from the system ROM; the sub-ROM's folder overwrites
                // it and is the value kept.
                Emulicious.properties.setProperty("MSXBIOSdir", msxSubRom.getParent());
                Emulicious.recentMSX2SubRomFiles.add(msxSubRom);
            }
        });
        parent.add(selectrom);
        parent.addSeparator();
        // This item is selected only while no MSX2BIOS path is stored.
        final JRadioButtonMenuItem emuBIOS = new JRadioButtonMenuItem("C-BIOS (only cartridges supported)", Emulicious.properties.getProperty("MSX2BIOS") == null);
        emuBIOS.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Both keys are removed together so no sub-ROM path is left behind without its
                // system ROM.
                Emulicious.properties.remove("MSX2BIOS");
                Emulicious.properties.remove("MSX2SubROM");
            }
        });
        parent.add(emuBIOS);
        final List<JRadioButtonMenuItem> list = Emulicious.recentMSX2BIOSfiles.generateMenuItems();
        for(int i=0;i<list.size();i++) {
            JRadioButtonMenuItem menu = list.get(i);
            // The index is captured for the listener. It must also exist in the sub-ROM list, or
            // get throws IndexOutOfBoundsException.
            final int index = i;
            menu.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Also select the sub-ROM recorded at the same position
                    JRadioButtonMenuItem subRom = Emulicious.recentMSX2SubRomFiles.generateMenuItems().get(index);
                    // doClick(0) fires the sub-ROM item's actions at once, without the visible
                    // press delay.
                    subRom.doClick(0);
                }
            });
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
