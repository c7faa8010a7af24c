package plotting;

import java.awt.Color;

/**
 * This class abstracts the color policy of a plot.
 * 
 * @see Plot
 */
public interface PlotColorModel
{
  /**
   * Color used for data set d, and for its highlight label.
   */
  public Color getColor (int data);
  
  /**
   * Fill for the plot area and for the highlight label's box.
   */
  public Color getBackground ();
}
