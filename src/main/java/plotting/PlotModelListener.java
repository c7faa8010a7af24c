/*
 * Listener that a PlotModel notifies through plotChanged; Plot implements it to repaint.
 */
package plotting;

import java.util.EventListener;

public interface PlotModelListener extends EventListener
{
  public void plotChanged (PlotModelEvent event);
}
