package platform.debugger;

import java.awt.Color;

/**
 * Supplies arrows between rows; index i runs from 0 to getArrowCount() - 1.
 */
public interface FlowArrowModel {

  /**
   * @return the row index at which the i'the arrow starts
   */
  public int getArrowSourceRow(int i);

  /**
   * @return the row index at which the i'the arrow ends
   */
  public int getArrowDestinationRow(int i);

  /**
   * @return the color of the i'the arrow
   */
  public Color getArrowColor(int i);

  /**
   * @return the number of arrows
   */
  public int getArrowCount();
}
