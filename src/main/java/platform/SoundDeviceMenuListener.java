/*
 * Rebuilds the sound-device menu each time it opens, from the device names reported by
 * SoundOutput. It offers an Automatic entry plus one radio item per device, marking whichever
 * matches the SoundDevice property. Choosing an entry updates the property and, when a sound
 * output exists, switches that output. With no devices, only a disabled placeholder is shown.
 */
package platform;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

class SoundDeviceMenuListener implements MenuListener {

    private final JMenu menuSoundDevice;

    SoundDeviceMenuListener(JMenu menu) {
        this.menuSoundDevice = menu;
    }

    @Override
    public void menuSelected(MenuEvent e) {
        // Clearing first stops entries from the last opening from piling up.
        menuSoundDevice.removeAll();

        List<String> deviceNames = SoundOutput.getDeviceNames();

        if (!deviceNames.isEmpty()) {
            String setDevice = Emulicious.properties.getProperty("SoundDevice");

            // Automatic is preselected when no SoundDevice property is stored.
            final JRadioButtonMenuItem item = new JRadioButtonMenuItem("Automatic", setDevice == null);
            menuSoundDevice.add(item);

            item.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    if (item.isSelected()) {
                        // Automatic is stored as the absence of the property, and the live output,
                        // if there is one, is given setDevice(null).
                        Emulicious.properties.remove("SoundDevice");

                        if (Emulicious.sound != null) {
                            Emulicious.sound.setDevice(null);
                        }
                    }
                }
            });

            // Becomes true if any listed device name equals the stored one.
            boolean matchedDevice = false;

            for (final String deviceName : deviceNames) {
                final JRadioButtonMenuItem deviceItem = new JRadioButtonMenuItem(deviceName, deviceName.equals(setDevice));
                if (deviceItem.isSelected()) {
                    matchedDevice = true;
                }
                menuSoundDevice.add(deviceItem);

                deviceItem.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        if (deviceItem.isSelected()) {
                            // The property is saved when no sound output exists yet, or when
                            // setDevice accepts the name; a false return leaves the stored choice
                            // unchanged.
                            if (Emulicious.sound == null || Emulicious.sound.setDevice(deviceName)) {
                                Emulicious.properties.setProperty("SoundDevice", deviceName);
                            }
                        }
                    }
                });
            }

            // Show a configured device that is currently unavailable as a disabled entry
            if (!matchedDevice && setDevice != null) {
                // The entry is marked selected so the saved choice stays visible, and it gets no
                // listener.
                final JRadioButtonMenuItem deviceItem = new JRadioButtonMenuItem(setDevice, true);
                deviceItem.setEnabled(false);
                menuSoundDevice.add(deviceItem);
            }
        } else {
            JRadioButtonMenuItem noDevice = new JRadioButtonMenuItem("No Sound Devices");
            noDevice.setEnabled(false);
            menuSoundDevice.add(noDevice);
        }
    }

    @Override
    public void menuDeselected(MenuEvent e) {

    }

    @Override
    public void menuCanceled(MenuEvent e) {

    }

}
