package platform;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class EmuliciousClosure153x2 implements ActionListener {
    private final EmuliciousClosure153 menuListener;

    EmuliciousClosure153x2(EmuliciousClosure153 menuListener) {
        this.menuListener = menuListener;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Removing the key returns the disk ROM setting to its unset state rather than storing a
        // value.
        Emulicious.properties.remove("MSXDiskROM");
    }
}
