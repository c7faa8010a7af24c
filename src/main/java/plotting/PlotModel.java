package plotting;

/**
 * This class abstracts the data and event management of a plot.
 * 
 * @see Plot
 */
public interface PlotModel
{
  /**
   * Number of data sets. Index d runs from 0 to this count minus 1.
   */
  public int getDataCount ();
  
  /**
   * Number of points in data set d. Zero is allowed, and that set is skipped.
   */
  public int getValueCount (int d);

  public double getX (int d, int v);
  
  public double getY (int d, int v);
  
  /**
   * Listeners are told of changes through plotChanged.
   */
  public void addPlotModelListener (PlotModelListener listener);

  public void removePlotModelListener (PlotModelListener listener);
}
