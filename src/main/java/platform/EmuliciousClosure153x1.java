package platform;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Opens the MSX disk ROM chooser; the stored menu listener is not used by this action.
 */
class EmuliciousClosure153x1 implements ActionListener {
    private final EmuliciousClosure153 menuListener;

    EmuliciousClosure153x1(EmuliciousClosure153 menuListener) {
        this.menuListener = menuListener;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Emulicious.showMSXDiskROMfileChooser(Emulicious.window);
    }
}
