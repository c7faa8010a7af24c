package system;

import components.OutputListener;

import events.EventModel;

/**
 * Adds what a debugger needs on top of an EmulatableSystem: registers, flags, stack, memory banks,
 * stepping and debug events.
 */
public interface DebuggableSystem extends EmulatableSystem {

    /**
     * Error type for a read of memory that has not been initialized.
     */
    int ERROR_READ_UNINITIALIZED_MEMORY = -1;

    /**
     * Set the CPU to a new address.
     *
     * @param addressToJumpTo address to set the CPU to.
     * @param assertedTime    when this happens.
     */
    void setAddress(int addressToJumpTo, int assertedTime);

    /**
     * @return the previous program counter.
     */
    int getPrevPC();

    /**
     * @return the current program counter.
     */
    int getPC();

    /**
     * @return the current stack pointer.
     */
    int getSP();

    /**
     * @return address on the stack to return to when returning from a method call.
     */
    int getReturnAddress();

    /**
     * @return the current virtual address.
     */
    int getVirtualAddress();

    /**
     * @return the length of the inserted ROM.
     */
    int getROMsize();

    /**
     * Set the bytes in a specific location.
     */
    void setMemoryAt(int addr, int[] data);

    /**
     * Set the value of a register directly.
     */
    void setRegValue(int reg, int newVal);

    /**
     * Set the value of an additional register.
     */
    void setAdditionalRegValue(int reg, int newVal);

    /**
     * @return a description for the given additional register.
     */
    String getAdditionalRegisterDescription(int reg);

    /**
     * Check if a flag is set.
     */
    boolean isFlagSet(int flag);

    /**
     * Modify the status of a flag.
     */
    void setFlagSet(int flag, boolean set);

    /**
     * Set the status of the interrupts directly.
     */
    void setInterruptsEnabled(boolean set);

    int getNumberOfPorts();

    /**
     * @return number of ports that cannot be read using {@link EmulatableSystem#getByte(int, int)}.
     */
    int getPortExtension();

    /**
     * @return the stack start.
     */
    int getStackStart();

    /**
     * @return stack length in bytes.
     */
    int getStackLength();

    /**
     * @return value at given RAM address.
     */
    int getRAMvalue(int address);

    /**
     * @return memory bank 0.
     */
    int getBank0();

    /**
     * @return memory bank 1.
     */
    int getBank1();

    /**
     * @return memory bank 2.
     */
    int getBank2();

    /**
     * @return memory bank 3.
     */
    int getBank3();

    /**
     * @return the memory bank at the given index.
     */
    int getBank(int regIndex);

    /**
     * Set the memory bank at the given index.
     */
    void setBank(int regIndex, int val);

    /**
     * SRAM switch and selected SRAM bank, alongside the ROM banks above.
     */
    boolean isSRAMenabled();

    void setSRAMenabled(boolean status);

    int getSRAMbank();

    /**
     * Live hardware status, shown by the debugger.
     */
    int getScanline();

    boolean isHalted();

    boolean isVBlank();

    boolean isInterruptsEnabled();

    /**
     * @return true if the given address is an interrupt address.
     */
    boolean isInterruptAddress(int currentAddress);

    boolean isConditionMet(int condition);

    /**
     * Check if we can set a breakpoint and "step over" this instruction.
     */
    boolean canStepOver();

    boolean isCartridgeEnabled();

    boolean isBiosEnabled();

    RamRomMap getRamRomMap();

    EventModel createEventModel();

    /**
     * Fire a debug event that the debugger can process.
     */
    void addDebugEvent(DebugEvent event, String message);

    /**
     * Set a debugger to be fired when events occur.
     */
    void setDebugger(DebuggableSystem debugger);

    /**
     * Register or remove a listener for port activity.
     */
    void addPortListener(OutputListener listener);

    void removePortListener(OutputListener listener);

    /**
     * Kinds of event passed to addDebugEvent(DebugEvent, String).
     */
    enum DebugEvent {BREAKPOINT, EXCEPTION}
}
