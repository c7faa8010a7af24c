/*
 * Event whose source is the PlotModel that changed, passed to plotChanged.
 */
package plotting;

import java.util.EventObject;

public class PlotModelEvent extends EventObject
{
  public PlotModelEvent (PlotModel model)
  {
  	super (model);
  }
}
