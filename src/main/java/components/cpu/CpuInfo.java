package components.cpu;

/**
 * Provide information about an instruction set.
 */
public interface CpuInfo
{
  /**
   * @return the minimum number of cycles that the specified opcode may take to execute.
   */
  public int getMinCycles(int opcode, int subOpcode);
  
  /**
   * @return the maximum number of cycles that the specified opcode may take to execute.
   */
  public int getMaxCycles(int opcode, int subOpcode);
}
