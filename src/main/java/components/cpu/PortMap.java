package components.cpu;

/**
 * Port map specification for a CPU.
 */
public interface PortMap
{
  /**
   * cycles is the number of cycles elapsed in the current execution slice.
   */
  public void writePort(int port, int value, int cycles);

  public int readPort(int port, int cycles);
}
