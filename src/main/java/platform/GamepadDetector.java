/*
 * Finds the connected game controllers and rebuilds the emulator's button and pointer input
 * provider arrays to include them. Entry 0 of the current arrays is carried over. Each controller
 * gets one GamepadInput that fills the slot after it in both arrays, loaded with a button map and
 * focus setting from the properties. The finished arrays are handed to the event dispatch thread,
 * which publishes them and rebinds the running Master System or Game Boy to the refreshed input.
 */
package platform;

import components.input.ButtonInputProvider;
import components.input.PointerInputProvider;
import components.input.SMSButtons;

import javax.swing.SwingUtilities;

import jinput.JInputHandler;
import system.GameBoy;
import system.MasterSystem;

class GamepadDetector implements Runnable {

    @Override
    public void run() {
        final String[] controllerNames = JInputHandler.getControllerNames();

        // The arrays are one longer than the controller count, so two controllers give length 3
        // with slots 1 and 2 for them.
        final ButtonInputProvider[] providers = new ButtonInputProvider[1 + controllerNames.length];
        providers[0] = Emulicious.buttonInputProviders[0];

        final PointerInputProvider[] providers1 = new PointerInputProvider[providers.length];
        providers1[0] = Emulicious.pointerInputProviders[0];

        for (int i = 0; i < controllerNames.length; i++) {
            // The same GamepadInput object serves as both the button and the pointer provider for
            // controller i.
            GamepadInput gamepadInput = new GamepadInput(Emulicious.displayWindow, i);
            providers[1 + i] = gamepadInput;
            providers1[1 + i] = gamepadInput;
            // The map is 2 players × 38 buttons, each read from a property that defaults to -1.
            // Controller 0, button 5 reads "Gamepad0Key5" for the first player and
            // "Gamepad0Key5_1" for the second.
            int[][] buttonMap = new int[2][38];
            for (int player = 0; player < buttonMap.length; player++) {
                for (int j = 0; j < buttonMap[player].length; j++) {
                    buttonMap[player][j] = Emulicious.properties.getInt("Gamepad" + i + "Key" + j + (player > 0 ? "_" + player : ""), -1);
                }
            }
            providers[1 + i].setButtonMap(buttonMap);
            // Boolean.parseBoolean returns false when the property is absent, so focus is then not
            // required.
            providers[1 + i].setRequireWindowFocus(Boolean.parseBoolean(Emulicious.properties.getProperty("KeyboardRequireWindowFocus")));
        }

        // The three static fields are swapped on the event dispatch thread before updateGamepads
        // and updateInputDevices run, so both see the new arrays together.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                Emulicious.controllerNames = controllerNames;
                Emulicious.buttonInputProviders = providers;
                Emulicious.pointerInputProviders = providers1;

                Emulicious.updateGamepads();
                Emulicious.updateInputDevices(Emulicious.getEmulatedSystem());

                // The running system keeps its old input objects until it is given new ones here.
                if (Emulicious.getEmulatedSystem() instanceof MasterSystem) {
                    ((MasterSystem) Emulicious.getEmulatedSystem()).setButtons(new SMSButtons(Emulicious.smsButtonInputProviders[2]));
                } else if (Emulicious.getEmulatedSystem() instanceof GameBoy) {
                    ((GameBoy) Emulicious.getEmulatedSystem()).setInputProvider(Emulicious.gbButtonInputProvider);
                }
            }
        });
    }

}
