/*
 * Base PlotModel that keeps its listeners in a Swing EventListenerList; subclasses call
 * firePlotModelChanged after changing data, and each registered listener then receives plotChanged
 * with an event whose source is this model.
 */
package plotting;

import javax.swing.event.EventListenerList;

public abstract class AbstractPlotModel implements PlotModel {
    
    protected EventListenerList listenerList = new EventListenerList();

    @Override
    public void addPlotModelListener(PlotModelListener l) {
        listenerList.add(PlotModelListener.class, l);
    }

    @Override
    public void removePlotModelListener(PlotModelListener l) {
        listenerList.remove(PlotModelListener.class, l);
    }

    public PlotModelListener[] getPlotModelListeners() {
        return listenerList.getListeners(PlotModelListener.class);
    }
    
    public void firePlotModelChanged() {
        PlotModelEvent event = new PlotModelEvent(this);
        firePlotModelChanged(event);
    }

    public void firePlotModelChanged(PlotModelEvent event) {
        // getListeners returns a fresh array, so a listener that adds or removes listeners during
        // notification does not disturb this loop.
        PlotModelListener[] listeners = getPlotModelListeners();
        for (PlotModelListener listener : listeners) {
            listener.plotChanged(event);
        }
    }

}
