/*
 * Overlays a second ROM image and 8 KiB of RAM on an SMS cartridge, switching between the overlay
 * and the cartridge on reads of address 0x38. While the cartridge is disabled, addresses below
 * 0x2000 read the overlay ROM, 0x2000-0x3FFF read and write the RAM, and 0x07 reports the reset
 * button. Higher addresses always go to the cartridge. reset() arms the switch so that the first
 * 0x38 read maps the cartridge in.
 */
package components.cartridge;

import components.input.ButtonInputProvider;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;

import patching.IPS;

import util.io.IOUtilities;

public class GGXTerminator extends SMSCartridge {
    
    /**
     * Loaded from terminatorPath and kept apart from the inherited ROM, which the superclass
     * constructor reads from cartridgePath.
     */
    private final int[] rom;
    /**
     * Indexed by address & 0x1FFF and reachable only while the cartridge is disabled.
     */
    private final int[] ram = new int[8192];
    private final ButtonInputProvider buttonInputProvider;
    
    private boolean cartridgeEnabled, cartridgeShouldEnable;
    private boolean actionMode = true;
    
    public GGXTerminator(final String terminatorPath, final String cartridgePath, final IPS ips, final ButtonInputProvider buttonInputProvider) throws IOException {
        super(cartridgePath, ips);
        byte[] romData = IOUtilities.toByteArray(new FileInputStream(terminatorPath));
        rom = new int[romData.length];
        for (int i = 0; i < romData.length; i++) {
            rom[i] = romData[i] & 0xFF;
        }
        this.buttonInputProvider = buttonInputProvider;
    }
    
    @Override
    public int readByte(final int address, final int cyclesPassed) {
        // Each read of 0x38 advances a two-step toggle: a pending enable takes effect; otherwise
        // an enabled cartridge is disabled (in action mode or with the reset button held) and an
        // enable is queued for the next such read.
        if (address == 0x38) {
            if (cartridgeShouldEnable) {
                cartridgeEnabled = true;
                cartridgeShouldEnable = false;
            } else if (cartridgeEnabled) {
                if (actionMode || isResetButtonDown()) {
                    cartridgeEnabled = false;
                    cartridgeShouldEnable = true;
                }
            }
        }
        if (cartridgeEnabled) {
            return super.readByte(address, cyclesPassed);
        }
        
        // With the button up, this reads 0xFF; with it held, it reads 0xFE.
        if (address == 0x07) {
            return 0xFE | (isResetButtonDown() ? 0 : 1);
        } else if (address < 0x2000) {
            return rom[address];
        } else if (address < 0x4000) {
            return ram[address & 0x1FFF];
        } else {
            return super.readByte(address, cyclesPassed);
        }
    }
    
    public boolean isActionMode() {
        return actionMode;
    }
    
    public void setActionMode(final boolean actionMode) {
        this.actionMode = actionMode;
    }
    
    private boolean isResetButtonDown() {
        // remember, this button is negative logic
        return buttonInputProvider.isButtonDown(37);
    }
    
    @Override
    public void reset() {
        super.reset();
        if (ram != null) {
            Arrays.fill(ram, 0);
        }
        // Starts disabled with an enable pending, so the first read of 0x38 switches to the
        // cartridge.
        cartridgeShouldEnable = true;
        cartridgeEnabled = false;
    }
    
    @Override
    public void processWrite(final int address, final int data, final int numCyclesSinceLastUpdate) {
        // Only the RAM window is intercepted while disabled; all other writes still reach the
        // cartridge.
        if (!cartridgeEnabled && (address >= 0x2000 && address < 0x4000)) {
            ram[address & 0x1FFF] = data;
        } else {
            super.processWrite(address, data, numCyclesSinceLastUpdate);
        }
    }
    
    @Override
    public boolean isROMaddress(final int address) {
        // Reports ROM only while the cartridge is mapped in.
        if (cartridgeEnabled && super.isROMaddress(address)) {
            return true;
        } else {
            return false;
        }
    }
    
}
