package components.cpu;

/**
 * Abstract super class for CPU cores.
 */
public abstract class CPU
{
  /** Number of cycles per opcode. */
  private final int[] CYCLES;
  /**
   * Counts down from cyclesToExecute during execute(); may go negative when an instruction
   * overruns the budget.
   */
  protected int regPC;
  protected int regSP;
  protected int cyclesToExecute;
  protected int cycleCount;
  private MemoryMap memoryMap;
  private final PortMap portMap;

  public CPU(MemoryMap memoryMap, PortMap portMap, int[] cycles)
  {
    this.memoryMap = memoryMap;
    this.portMap = portMap;
    this.CYCLES = cycles;
  }

  public void setMemoryMap(MemoryMap memoryMap)
  {
    this.memoryMap = memoryMap;
  }

  /**
   * Fetches the byte at PC, advancing PC through the subclass's incPC().
   */
  protected final int READ_BYTE()
  {
    return READ_BYTE(incPC());
  }

  protected final int READ_BYTE(int address)
  {
    // cyclesToExecute - cycleCount is the number of cycles already used in this slice, so the
    // memory map can place the access in time.
    return memoryMap.readByte(address, cyclesToExecute - cycleCount);
  }

  protected final int READ_WORD()
  {
    // Little-endian: low byte first. Argument order matters, since each READ_BYTE() advances PC.
    return READ_BYTE() | (READ_BYTE() << 8);
  }

  protected final int READ_WORD(int address)
  {
    return READ_BYTE(address) | (READ_BYTE(address + 1) << 8);
  }

  /**
   * Stores little-endian, low byte at address and the high byte at address + 1.
   */
  protected final void WRITE_WORD(int address, int value)
  {
    WRITE_BYTE(address, value & 255);
    WRITE_BYTE(address + 1, value >> 8);
  }

  protected final void WRITE_BYTE(int address, int value)
  {
    memoryMap.writeByte(address, value, cyclesToExecute - cycleCount);
  }

  protected final void WRITE_PORT(int port, int value)
  {
    portMap.writePort(port, value, cyclesToExecute - cycleCount);
  }

  protected final int READ_PORT(int port)
  {
    return portMap.readPort(port, cyclesToExecute - cycleCount);
  }

  /**
   * Executes at least the specified number of cycles.
   * 
   * @param cyclesToExecute
   *          The number of cycles to execute.
   * @return the number of cycles executed
   */

  public final int execute(int cyclesToExecute)
  {
    this.cyclesToExecute = cyclesToExecute;
    // cycleCount starts at the full budget and is reduced by each opcode's cost; 0 elapsed cycles
    // are reported to devices at the start.
    cycleCount = cyclesToExecute;

    do
    {
      // Handle interrupts.
      handleInterrupts();

      // Interrupt handling may consume the rest of the budget, so an instruction is fetched only
      // while cycles remain.
      if (cycleCount >= 0)
      {
        // Execute next instruction.
        int opcode = READ_BYTE();
        // The cost is charged before execution, so accesses during the instruction see it as
        // already elapsed. Opcode must be a valid index into CYCLES.
        cycleCount -= CYCLES[opcode];
        executeInstruction(opcode);
      }
    }
    while (cycleCount > 0);

    // Budget 100 with the last instruction leaving cycleCount at -3 returns 103, so the result can
    // exceed the request.
    return this.cyclesToExecute - cycleCount;
  }

  public abstract void reset();

  public abstract void setInterruptLine(int interruptLine, boolean activate);

  protected abstract void executeInstruction(int opcode);

  /**
   * Is called in the beginning of the execute methods to make sure interrupts
   * are handled before next instruction is executed.
   */
  protected abstract void handleInterrupts();

  protected abstract int incPC();

  public abstract String[] getRegisterNames();

  public abstract int indexOfPC();

  public abstract int getRegisterValue(int registerIndex);

  public abstract boolean isAdditionalRegister(int registerIndex);

  public abstract String[] getFlagNames();

  public abstract boolean isFlagSet(int flagIndex);

  public int getPC()
  {
    return regPC;
  }

  public int getSP()
  {
    return regSP;
  }

}
