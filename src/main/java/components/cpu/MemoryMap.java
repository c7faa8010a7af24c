package components.cpu;

/**
 * Memory map specification for a CPU.
 */
public interface MemoryMap
{
  /**
   * Size of the addressable memory.
   */
  public int getMemoryLength();

  public int readByte(int address, int cycles);

  public void writeByte(int address, int value, int cycles);
}
