package system;

import components.cartridge.Cartridge;
import components.cpu.MemoryMap;
import components.input.InputDevice;

/**
 * Common contract for an emulated machine: cartridge handling, cycle-bounded execution, memory and
 * palette access, and address mapping. Bus reads and writes carry a time value so that device side
 * effects can be placed in time.
 */
public interface EmulatableSystem extends MemoryMap {

    /**
     * Snapshot of the machine. Pair it with setState(State, boolean) to restore it.
     */
    State getState();

    /**
     * Insert a cartridge into the emulated system.
     */
    void insertCartridge(Cartridge cartridge);

    /**
     * Counterpart of insertCartridge(Cartridge).
     */
    void ejectCartridge();

    /**
     * Called once the system is no longer used. GameGear also closes its link here.
     */
    void shutdown();

    /**
     * resetGraphics lets a caller restore a state with or without resetting the display side.
     */
    void setState(State state, boolean resetGraphics);

    /**
     * GameGear extends this to re-enable the cartridge afterwards.
     */
    void reset();

    /**
     * Execute an instruction or an interrupt.
     *
     * @param maxCyclesToExecute maximum time the system can execute.
     */
    int execute(int maxCyclesToExecute);

    /**
     * Execute one instruction.
     *
     * @param maxCyclesToExecute the maximum time the system can execute.
     */
    int executeOnce(int maxCyclesToExecute);

    /**
     * @return number of cycles per second.
     */
    int getCyclesPerSecond();

    /**
     * @return number of cycles between vertical draws.
     */
    int getCyclesPerFrame();

    /**
     * Uninitializes memory at the given address.
     *
     * @param address to uninitialize.
     */
    void uninitializeMemory(int address);

    /**
     * @return length of the CPU's assigned RAM.
     */
    int getRAMlength();

    /**
     * @return the CPU's assigned RAM.
     */
    int[] getRAM();

    /**
     * @return the CPU's assigned SRAM.
     */
    int[] getSRAM();

    /**
     * @return the CPU's assigned VRAM.
     */
    int[] getVRAM();

    /**
     * Same as getByte(), but this method doesn't trigger anything.
     */
    int peekByte(int address);

    /**
     * @return byte at given bus memory address.
     */
    int getByte(int address, int time);

    /**
     * Sets a given byte to a given value without triggering anything.
     */
    void pokeByte(int address, int value);

    /**
     * Counterpart of getByte(int, int). Unlike pokeByte(int, int), this may trigger the side
     * effects of the write.
     */
    void setByte(int address, int value, int time);

    /**
     * @return the name of a memory map location.
     */
    String getMemoryName(int address);

    /**
     * Palette memory is sized in two ways: raw bytes for getPaletteByte(int), and entries.
     */
    int getNumberOfPaletteBytes();

    int getNumberOfPaletteEntries();

    /**
     * @return palette value at given address.
     */
    int getPaletteByte(int address);

    /**
     * Set a given palette byte.
     */
    void setPaletteByte(int address, int value);

    /**
     * @return name of palette at given position.
     */
    String getPaletteName(int id);

    /**
     * @return names of all registers.
     */
    String[] getRegisterNames();

    /**
     * @return index of program counter in {@link #getRegisterNames()}.
     */
    int indexOfPC();

    /**
     * @return names of all flags.
     */
    String[] getFlagNames();

    /**
     * @return number of additional memory locations.
     */
    int getNumberOfAdditionalMemoryLocations();

    /**
     * @return name describing  the additional memory location at given index.
     */
    String getAdditionalMemoryLocationName(int id);

    /**
     * @return length of additional memory location at given index.
     */
    int getAdditionalMemoryLocationLength(int id);

    /**
     * @return the current value of the additional memory location at given index.
     */
    String getAdditionalMemoryLocationAt(int id);

    /**
     * @return true if additional memory location is memory mapped.
     */
    boolean isAdditionalMemoryLocationMemoryMapped(String location);

    /**
     * @return a list of error codes.
     */
    int[] getErrorCodes();

    /**
     * @return the current value of given register, which is 0-indexed from getRegisterNames().
     */
    int getRegisterValue(int register);

    /**
     * @return the address to get VRAM from.
     */
    int getVRAMaddress();

    /**
     * Additional registers are addressed by id. Use this check before asking for name, value or
     * size.
     */
    boolean isAdditionalRegister(int id);

    String getAdditionalRegisterName(int id);

    /**
     * @return the value of the additional register at given index.
     */
    int getAdditionalRegisterValue(int id);

    int getAdditionalRegisterSize(int id);

    /**
     * @return true if the inserted cartridge has an SRAM chip.
     */
    boolean hasSRAM();

    /**
     * Checks if the given address is in the ROM region.
     */
    boolean isROMaddress(int address);

    /**
     * The boolean overloads let the caller state whether the address is to be taken as mapped.
     */
    boolean isROMaddress(int address, boolean mapped);

    /**
     * Checks if the given address is in the RAM region.
     */
    boolean isRAMaddress(int address);

    boolean isRAMaddress(int address, boolean mapped);

    /**
     * Checks if the given address is in the SRAM region.
     */
    boolean isSRAMaddress(int absoluteAddress);

    /**
     * Checks if the given address is in the VRAM region.
     */
    boolean isVRAMaddress(int address);

    /**
     * Map an address.
     *
     * @return the mapped address.
     */
    int mapAddress(int address);

    /**
     * Convert a CPU address to a ROM address without turning it into a total "memory address".
     */
    int mapAddress(int cpuAddress, int bankOffset);

    /**
     * Bank-explicit form of mapAddress(int, int). forceConvert asks for conversion even where it
     * would otherwise be skipped.
     */
    int mapAddress(int address, int bank, boolean forceConvert);

    /**
     * Get the rich text description of a CPU address.
     */
    String cpuAddressToString(int cpuAddress);

    /**
     * Get the rich text description of a virtual address.
     */
    String virtualAddressToString(int virtualAddress);

    /**
     * Get the rich text description of an address in ROM.
     */
    String romAddressToString(int romAddress);

    /**
     * Get the rich text description of address in RAM.
     */
    String ramAddressToString(int ramAddress);

    /**
     * Get the rich text description of address in VRAM.
     */
    String vramAddressToString(int romAddress);

    /**
     * Get the rich text description of address in SRAM.
     */
    String sramAddressToString(int romAddress);

    /**
     * Get the rich text description of address in palette memory.
     */
    String palAddressToString(int romAddress);

    /**
     * Attach an input device to the numbered controller port.
     */
    void plugInInputDevice(int port, InputDevice inputDevice);

    /**
     * Listeners receive the memory, error, message and VRAM events of SystemEventListener.
     */
    void addSystemEventListener(SystemEventListener systemEventListener);

    void removeSystemEventListener(SystemEventListener systemEventListener);

    /**
     * One initialization check per memory area, each taking an address in that area.
     */
    boolean isRamInitialized(int address);

    boolean isVramInitialized(int address);

    boolean isSramInitialized(int address);

    boolean isCpuMemoryInitialized(int address);

    boolean isPaletteInitialized(int address);

    /**
     * A game state that can be read and/or written to.
     */
    public static interface State {

        /**
         * @return a new State instance that is a copy of this State.
         */
        State clone();
    }
}
