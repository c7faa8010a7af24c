/*
 * Game Boy variant of the Z80 message handler that keeps its parent's placeholder expansion and
 * overrides only the values fed into it. For GameBoy and GameBoyColor systems, banks, the cycle
 * counter and the distance to VBlank are read from their state. For any other system, each
 * override defers to the parent.
 */
package platform.debugger.messages;

import system.DebuggableSystem;
import system.GameBoy;
import system.GameBoyColor;

public final class BGBMessageHandler extends Z80MessageHandler {

    /**
     * Kept apart from the parent's singleton, so each handler has its own counterReference.
     */
    private static BGBMessageHandler instance;

    private BGBMessageHandler() {}

    public static BGBMessageHandler getBGBInstance() {
        if (instance == null)
            instance = new BGBMessageHandler();

        return instance;
    }

    @Override
    protected String allRegsToString(DebuggableSystem system) {
        // Matches the parent's register line without ix and iy, with index 4 printed as sp.
        return String.format("af=%04X bc=%04X de=%04X hl=%04X sp=%04X pc=%04X",
                system.getRegisterValue(3),
                system.getRegisterValue(0),
                system.getRegisterValue(1),
                system.getRegisterValue(2),
                system.getRegisterValue(4),
                system.getPrevPC());
    }

    @Override
    protected int getRomBank(DebuggableSystem system) {
        // The ROM bank comes from getBank1 rather than the parent's getBank2.
        return system.getBank1();
    }

    @Override
    protected int getVramBank(DebuggableSystem system) {
        if (!(system instanceof GameBoyColor))
            return super.getVramBank(system);

        return ((GameBoyColor) system).getState().getLCDstate().getRegVBK();
    }

    @Override
    protected int getWramBank(DebuggableSystem system) {
        if (!(system instanceof GameBoyColor))
            return super.getWramBank(system);

        return ((GameBoyColor) system).getState().getRegSVBK();
    }

    @Override
    protected int calcCyclesUntilVBlank(DebuggableSystem system) {
        if (!(system instanceof GameBoy))
            return super.calcCyclesUntilVBlank(system);

        // Dots are halved to give cycles.
        return ((GameBoy) system).calcDotsUntilVBlank() >> 1;
    }

    @Override
    protected int getCounter(DebuggableSystem system) {
        if (!(system instanceof GameBoy))
            return super.getCounter(system);

        final GameBoy gameboy = (GameBoy) system;
        // The counter is halved, or quartered in GameBoyColor double speed; for example, 1000
        // reads as 500, or 250.
        return gameboy.getState().getCounter() >> (gameboy instanceof GameBoyColor
                && gameboy.getState().isDoubleSpeed() ? 2 : 1);
    }

    @Override
    protected int getCounterMask(DebuggableSystem system) {
        if (!(system instanceof GameBoy))
            return super.getCounterMask(system);

        final GameBoy gameboy = (GameBoy) system;
        // LASTCLKS wraps to 17 bits normally and to 16 bits in double speed.
        return gameboy instanceof GameBoyColor && gameboy.getState().isDoubleSpeed() ? 0xFFFF : 0x1FFFF;
    }

    /**
     * Static, so it hides rather than overrides the parent's getInstance; only a call through
     * BGBMessageHandler yields this handler.
     */
    public static Z80MessageHandler getInstance() {
        return getBGBInstance();
    }

}
