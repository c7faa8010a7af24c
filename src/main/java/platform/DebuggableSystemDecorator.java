/*
 * Wraps a DebuggableSystem so that subclasses can intercept selected calls, and lets several
 * wrappers be stacked around one innermost machine. Every method is routed one of two ways:
 * non-final methods (execution, state, registers, flags, banks, address mapping, byte reads and
 * writes) go to the next link, so each decorator in the stack sees them and may override them;
 * final methods (memory layout, names, address formatting, peek/poke, debug events, listener
 * registration) go straight to the innermost system, skipping every link, and cannot be
 * overridden. The innermost system is found once, at construction, by unwinding nested decorators.
 * setSystem may later swap the next link, but only for one that unwinds to that same innermost
 * instance, so both routes keep reaching the same machine.
 */
package platform;

import components.OutputListener;
import components.cartridge.Cartridge;
import components.input.InputDevice;

import events.EventModel;

import system.DebuggableSystem;
import system.EmulatableSystem;
import system.RamRomMap;
import system.SystemEventListener;

/**
 * Forwards state-changing calls to the next system in the decorator chain and
 * static queries directly to the innermost (undecorated) system.
 */
public abstract class DebuggableSystemDecorator implements DebuggableSystem {
    /**
     * Next link in the chain. It may be another decorator or the innermost system, and it is the
     * only field setSystem can change.
     */
    private DebuggableSystem system;
    /**
     * Innermost, non-decorator system that every final method targets. It is fixed once, at
     * construction, so rewiring the chain never changes where static queries and listeners go.
     */
    private final DebuggableSystem decoratedSystem;

    public DebuggableSystemDecorator(DebuggableSystem system) {
        this.system = system;
        // For example, if this wraps decorator B, which wraps core system C, the walk goes B, then
        // C and stores C. If the argument is null, null is stored.
        this.decoratedSystem = getDecoratedSystem(system);
    }

    /**
     * Replaces the next link while the chain is in use. Both checks run before the assignment, so
     * a rejected argument leaves the current link in place.
     */
    public void setSystem(DebuggableSystem system) {
        // Linking to itself would make every forwarded call recurse into this same object without
        // end.
        if(system == this) {
            throw new IllegalArgumentException("A decorator must not decorate itself");
        }
        // Compares by identity. The new link must unwind to the very same innermost instance;
        // otherwise the final methods would describe one machine while the forwarded calls drive
        // another.
        if(getDecoratedSystem(system) != getDecoratedSystem()) {
            throw new IllegalArgumentException("The decorated system must not be changed.");
        }
        this.system = system;
    }

    public final DebuggableSystem getDecoratedSystem() {
        return decoratedSystem;
    }

    /**
     * Follows getSystem() links until it reaches something that is not a decorator. A
     * non-decorator argument is returned unchanged, and null stops the loop at once, because
     * instanceof is false for null.
     */
    private static DebuggableSystem getDecoratedSystem(DebuggableSystem system) {
        while(system instanceof DebuggableSystemDecorator) {
            system = ((DebuggableSystemDecorator)system).getSystem();
        }
        return system;
    }

    public DebuggableSystem getSystem() {
        return system;
    }

    /**
     * Forwarded through the chain rather than to the innermost system, so any decorator along the
     * way can observe or change the reported state.
     */
    @Override
    public EmulatableSystem.State getState() {
        return system.getState();
    }

    /**
     * Final: asked of the innermost system directly, so no decorator can change the reported
     * memory size.
     */
    @Override
    public final int getMemoryLength() {
        return decoratedSystem.getMemoryLength();
    }

    /**
     * Reads and writes here pass through every link, unlike peekByte, getByte, pokeByte and
     * setByte further down, which go straight to the innermost system and bypass all decorator
     * overrides.
     */
    @Override
    public int readByte(int address, int offset) {
        return system.readByte(address, offset);
    }

    @Override
    public void writeByte(int address, int offset, int value) {
        system.writeByte(address, offset, value);
    }

    @Override
    public void insertCartridge(Cartridge cart) {
        system.insertCartridge(cart);
    }

    @Override
    public void ejectCartridge() {
        system.ejectCartridge();
    }

    @Override
    public void shutdown() {
        system.shutdown();
    }

    @Override
    public void setState(EmulatableSystem.State state, boolean silent) {
        system.setState(state, silent);
    }

    @Override
    public void reset()  {
        system.reset();
    }

    /**
     * Execution runs through every link, so each decorator can wrap the call to the innermost
     * system's execute.
     */
    @Override
    public int execute(int stopAtPC) {
        return system.execute(stopAtPC);
    }

    @Override
    public int executeOnce(int stopAtPC) {
        return system.executeOnce(stopAtPC);
    }

    @Override
    public final int getCyclesPerSecond() {
        return decoratedSystem.getCyclesPerSecond();
    }

    @Override
    public final int getCyclesPerFrame() {
        return decoratedSystem.getCyclesPerFrame();
    }

    @Override
    public void uninitializeMemory(int seed) {
        system.uninitializeMemory(seed);
    }

    /**
     * Returns whatever array the innermost system hands back. No decorator can substitute or
     * filter it.
     */
    @Override
    public final int[] getRAM() {
        return decoratedSystem.getRAM();
    }

    @Override
    public final int[] getSRAM() {
        return decoratedSystem.getSRAM();
    }

    @Override
    public final int[] getVRAM() {
        return decoratedSystem.getVRAM();
    }

    @Override
    public final int getNumberOfPaletteBytes() {
        return decoratedSystem.getNumberOfPaletteBytes();
    }

    @Override
    public final int getNumberOfPaletteEntries() {
        return decoratedSystem.getNumberOfPaletteEntries();
    }

    /**
     * Palette reads and writes are overridable, while the palette sizes and names above are final.
     */
    @Override
    public int getPaletteByte(int address) {
        return system.getPaletteByte(address);
    }

    @Override
    public void setPaletteByte(int address, int value) {
        system.setPaletteByte(address, value);
    }

    @Override
    public final String getPaletteName(int adr) {
        return decoratedSystem.getPaletteName(adr);
    }

    @Override
    public final String[] getRegisterNames() {
        return decoratedSystem.getRegisterNames();
    }

    @Override
    public final int indexOfPC()
    {
        return decoratedSystem.indexOfPC();
    }

    @Override
    public final int getNumberOfAdditionalMemoryLocations()
    {
        return decoratedSystem.getNumberOfAdditionalMemoryLocations();
    }

    @Override
    public final String getAdditionalMemoryLocationName(int index)
    {
        return decoratedSystem.getAdditionalMemoryLocationName(index);
    }

    @Override
    public final int getAdditionalMemoryLocationLength(int index)
    {
        return decoratedSystem.getAdditionalMemoryLocationLength(index);
    }

    @Override
    public final String getAdditionalMemoryLocationAt(int index)
    {
        return decoratedSystem.getAdditionalMemoryLocationAt(index);
    }

    @Override
    public final boolean isAdditionalMemoryLocationMemoryMapped(String adr)
    {
        return decoratedSystem.isAdditionalMemoryLocationMemoryMapped(adr);
    }

    @Override
    public final int[] getErrorCodes() {
        return decoratedSystem.getErrorCodes();
    }

    /**
     * Register values travel through the chain, but getPC, getPrevPC and getSP below are final. A
     * decorator that overrides getRegisterValue therefore does not change what those three return.
     */
    @Override
    public int getRegisterValue(int regID) {
        return system.getRegisterValue(regID);
    }

    @Override
    public int getVRAMaddress() {
        return system.getVRAMaddress();
    }

    @Override
    public final boolean isAdditionalRegister(int idx)
    {
        return decoratedSystem.isAdditionalRegister(idx);
    }

    @Override
    public final String getAdditionalRegisterName(int idx)
    {
        return decoratedSystem.getAdditionalRegisterName(idx);
    }

    @Override
    public int getAdditionalRegisterValue(int idx)
    {
        return system.getAdditionalRegisterValue(idx);
    }

    @Override
    public final int getAdditionalRegisterSize(int idx)
    {
        return decoratedSystem.getAdditionalRegisterSize(idx);
    }

    @Override
    public final boolean hasSRAM() {
        return decoratedSystem.hasSRAM();
    }

    @Override
    public final boolean isROMaddress(int position) {
        return decoratedSystem.isROMaddress(position);
    }

    @Override
    public final boolean isROMaddress(int position, boolean includeVirtual) {
        return decoratedSystem.isROMaddress(position, includeVirtual);
    }

    @Override
    public final boolean isRAMaddress(int position) {
        return decoratedSystem.isRAMaddress(position);
    }

    @Override
    public final boolean isRAMaddress(int position, boolean includeVirtual) {
        return decoratedSystem.isRAMaddress(position, includeVirtual);
    }

    @Override
    public final boolean isSRAMaddress(int position) {
        return decoratedSystem.isSRAMaddress(position);
    }

    @Override
    public final boolean isVRAMaddress(int position) {
        return decoratedSystem.isVRAMaddress(position);
    }

    /**
     * All three mapAddress overloads forward to the next link, so a decorator may remap CPU
     * addresses, while the isROMaddress and isRAMaddress checks above always ask the innermost
     * system.
     */
    @Override
    public int mapAddress(int cpuPosition) {
        return system.mapAddress(cpuPosition);
    }

    @Override
    public int mapAddress(int cpuPosition, int bank){
        return system.mapAddress(cpuPosition, bank);
    }

    @Override
    public int mapAddress(int cpuPosition, int bank, boolean isWrite){
        return system.mapAddress(cpuPosition, bank, isWrite);
    }

    @Override
    public void plugInInputDevice(int port, InputDevice ctl) {
        system.plugInInputDevice(port, ctl);
    }

    @Override
    public void setAddress(int linearAddress, int rawAddress) {
        system.setAddress(linearAddress, rawAddress);
    }

    /**
     * Final: read from the innermost system, whatever any decorator reports through
     * getRegisterValue.
     */
    @Override
    public final int getPrevPC() {
        return decoratedSystem.getPrevPC();
    }
    @Override
    public final int getPC() {
        return decoratedSystem.getPC();
    }

    @Override
    public final int getSP() {
        return decoratedSystem.getSP();
    }

    @Override
    public int getReturnAddress() {
        return system.getReturnAddress();
    }

    @Override
    public final int getVirtualAddress() {
        return decoratedSystem.getVirtualAddress();
    }
    @Override
    public final int getROMsize() {
        return decoratedSystem.getROMsize();
    }

    /**
     * Final: bypasses every decorator and reads the innermost system directly, in contrast to
     * readByte.
     */
    @Override
    public final int peekByte(int position) {
        return decoratedSystem.peekByte(position);
    }

    @Override
    public final int getByte(int position, int type) {
        return decoratedSystem.getByte(position, type);
    }

    /**
     * Final: writes land in the innermost system with no decorator able to intercept them, in
     * contrast to writeByte.
     */
    @Override
    public final void pokeByte(int position, int value) {
        decoratedSystem.pokeByte(position, value);
    }

    @Override
    public final void setByte(int position, int value, int type) {
        decoratedSystem.setByte(position, value, type);
    }

    @Override
    public final String getMemoryName(int type) {
        return decoratedSystem.getMemoryName(type);
    }

    @Override
    public void setMemoryAt(int newAddress, int[] values) {
        system.setMemoryAt(newAddress, values);
    }

    /**
     * Not an interface override. The array length comes from the innermost system's register
     * names, and each value comes from this object's own getRegisterValue, so overrides in a
     * subclass or later links show up in the result. With three names, indices 0, 1 and 2 are
     * filled; with no names the result is an empty array.
     */
    public int[] getRegValues() {
        int[] result = new int[getRegisterNames().length];
        for(int i = 0; i < result.length; i++) {
            result[i] = getRegisterValue(i);
        }
        return result;
    }

    /**
     * Register, additional-register and flag setters all go through the chain, so a decorator can
     * veto or record changes.
     */
    @Override
    public void setRegValue(int register, int value) {
        system.setRegValue(register, value);
    }

    @Override
    public void setAdditionalRegValue(int id, int value) {
        system.setAdditionalRegValue(id, value);
    }

    @Override
    public final String getAdditionalRegisterDescription(int idx) {
        return decoratedSystem.getAdditionalRegisterDescription(idx);
    }

    @Override
    public final String[] getFlagNames() {
        return decoratedSystem.getFlagNames();
    }

    @Override
    public boolean isFlagSet(int flag) {
        return system.isFlagSet(flag);
    }

    @Override
    public void setFlagSet(int id, boolean set) {
        system.setFlagSet(id, set);
    }

    @Override
    public final int getNumberOfPorts() {
        return decoratedSystem.getNumberOfPorts();
    }

    @Override
    public final int getPortExtension() {
        return decoratedSystem.getPortExtension();
    }

    @Override
    public final int getRAMlength() {
        return decoratedSystem.getRAMlength();
    }

    @Override
    public final int getStackStart() {
        return decoratedSystem.getStackStart();
    }

    @Override
    public final int getStackLength() {
        return decoratedSystem.getStackLength();
    }

    @Override
    public int getRAMvalue(int type) {
        return system.getRAMvalue(type);
    }

    /**
     * Bank queries and setBank pass through every link. The fixed bank layout (RAM length, stack
     * start and length, port counts) is read from the innermost system instead.
     */
    @Override
    public int getBank0() {
        return system.getBank0();
    }

    @Override
    public int getBank1() {
        return system.getBank1();
    }

    @Override
    public int getBank2() {
        return system.getBank2();
    }

    @Override
    public int getBank3() {
        return system.getBank3();
    }

    @Override
    public int getBank(int idx) {
        return system.getBank(idx);
    }

    @Override
    public void setBank(int idx, int value) {
        system.setBank(idx, value);
    }

    @Override
    public boolean isSRAMenabled() {
        return system.isSRAMenabled();
    }

    @Override
    public void setSRAMenabled(boolean value) {
        system.setSRAMenabled(value);
    }

    @Override
    public int getSRAMbank() {
        return system.getSRAMbank();
    }

    @Override
    public int getScanline() {
        return system.getScanline();
    }

    @Override
    public boolean isHalted() {
        return system.isHalted();
    }

    @Override
    public boolean isVBlank() {
        return system.isVBlank();
    }

    @Override
    public boolean isInterruptsEnabled() {
        return system.isInterruptsEnabled();
    }

    @Override
    public void setInterruptsEnabled(boolean value) {
        system.setInterruptsEnabled(value);
    }

    /**
     * Interrupt and condition queries are overridable, so a decorator can influence how stepping
     * decisions are made.
     */
    @Override
    public boolean isInterruptAddress(int address) {
        return system.isInterruptAddress(address);
    }

    @Override
    public boolean isConditionMet(int lastOpcode) {
        return system.isConditionMet(lastOpcode);
    }

    @Override
    public boolean canStepOver() {
        return system.canStepOver();
    }

    @Override
    public boolean isCartridgeEnabled() {
        return system.isCartridgeEnabled();
    }

    @Override
    public boolean isBiosEnabled() {
        return system.isBiosEnabled();
    }

    /**
     * Final: the RAM/ROM map always comes from the innermost system.
     */
    @Override
    public final RamRomMap getRamRomMap() {
        return decoratedSystem.getRamRomMap();
    }

    /**
     * Final: event models are created by the innermost system only.
     */
    @Override
    public final EventModel createEventModel() {
        return decoratedSystem.createEventModel();
    }

    /**
     * Final: debug events are recorded on the innermost system directly, so they do not pass
     * through any decorator on the way.
     */
    @Override
    public final void addDebugEvent(DebugEvent type, String description) {
        decoratedSystem.addDebugEvent(type, description);
    }

    /**
     * Forwarded, so the next link receives the debugger reference unchanged unless a subclass
     * overrides this method.
     */
    @Override
    public void setDebugger(DebuggableSystem debugger) {
        system.setDebugger(debugger);
    }

    /**
     * All address-to-string formatting is final and handled by the innermost system, so labels
     * stay the same whichever links are installed.
     */
    @Override
    public final String cpuAddressToString(int address) {
        return decoratedSystem.cpuAddressToString(address);
    }

    @Override
    public final String romAddressToString(int address) {
        return decoratedSystem.romAddressToString(address);
    }

    @Override
    public final String ramAddressToString(int address) {
        return decoratedSystem.ramAddressToString(address);
    }

    @Override
    public final String vramAddressToString(int address) {
        return decoratedSystem.vramAddressToString(address);
    }

    @Override
    public final String sramAddressToString(int address) {
        return decoratedSystem.sramAddressToString(address);
    }

    @Override
    public final String palAddressToString(int address) {
        return decoratedSystem.palAddressToString(address);
    }

    @Override
    public final String virtualAddressToString(int address) {
        return decoratedSystem.virtualAddressToString(address);
    }

    /**
     * Initialization tracking is read from the innermost system and is unaffected by decorator
     * overrides.
     */
    @Override
    public final boolean isRamInitialized(int address) {
        return decoratedSystem.isRamInitialized(address);
    }

    @Override
    public final boolean isVramInitialized(int address) {
        return decoratedSystem.isVramInitialized(address);
    }

    @Override
    public final boolean isSramInitialized(int address) {
        return decoratedSystem.isSramInitialized(address);
    }

    @Override
    public final boolean isCpuMemoryInitialized(int address) {
        return decoratedSystem.isCpuMemoryInitialized(address);
    }

    @Override
    public final boolean isPaletteInitialized(int address) {
        return decoratedSystem.isPaletteInitialized(address);
    }

    /**
     * Listeners are registered on the innermost system rather than on the next link, so they stay
     * attached when setSystem swaps that link.
     */
    @Override
    public final void addSystemEventListener(SystemEventListener listener) {
        decoratedSystem.addSystemEventListener(listener);
    }

    @Override
    public final void removeSystemEventListener(SystemEventListener listener) {
        decoratedSystem.removeSystemEventListener(listener);
    }

    /**
     * Port listeners follow the same rule as system event listeners and are registered only on the
     * innermost system.
     */
    @Override
    public final void addPortListener(OutputListener listener) {
        decoratedSystem.addPortListener(listener);
    }

    @Override
    public final void removePortListener(OutputListener listener) {
        decoratedSystem.removePortListener(listener);
    }
}
