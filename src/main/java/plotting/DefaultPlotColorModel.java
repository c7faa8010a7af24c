package plotting;

import java.awt.Color;

/**
 * The color policy used when a plot is given none: the data sets cycle through a fixed palette
 * on a white plot area.
 * 
 * @see Plot
 */
public class DefaultPlotColorModel implements PlotColorModel
{
  private static final Color[] COLORS = {
    Color.BLUE, Color.RED, new Color (0, 128, 0), Color.MAGENTA,
    new Color (255, 128, 0), Color.CYAN.darker (), Color.DARK_GRAY, new Color (128, 0, 128)
  };
  
  public Color getColor (int data)
  {
    // Colors repeat every eight data sets: index 8 gets blue again.
    return COLORS[data % COLORS.length];
  }
  
  public Color getBackground ()
  {
    return Color.WHITE;
  }
}
