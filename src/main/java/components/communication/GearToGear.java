/*
 * Declares cycle-stamped port reads and writes, a cycle update and a shutdown.
 */
package components.communication;

public interface GearToGear
{
  public int readPort(int port, int cycles);

  public void writePort(int port, int value, int cycles);

  public void update(int cycles);

  public void shutdown();
}
