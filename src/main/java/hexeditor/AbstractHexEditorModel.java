/*
 * Supplies listener bookkeeping and a default cell symbol for hex editor models, leaving size and
 * values to subclasses. Each fire method wraps its range in a HexEditorModelEvent and hands it to
 * every registered listener.
 */
package hexeditor;

import javax.swing.event.EventListenerList;

public abstract class AbstractHexEditorModel implements HexEditorModel {

	protected EventListenerList listenerList = new EventListenerList();

	@Override
	public String getSymbolAt(final int row, final int col) {
		// The value is cast straight to char, so 65 shows as "A".
		return Character.toString((char)getValueAt(row, col));
	}

	@Override
	public void addHexEditorModelListener(final HexEditorModelListener listener) {
		listenerList.add(HexEditorModelListener.class, listener);
	}

	@Override
	public void removeHexEditorModelListener(final HexEditorModelListener listener) {
		listenerList.remove(HexEditorModelListener.class, listener);
	}

	public HexEditorModelListener[] getHexEditorModelListeners() {
		return listenerList.getListeners(HexEditorModelListener.class);
	}

	public void fireModelChanged() {
		fireModelChanged(new HexEditorModelEvent(this));
	}

	public void fireValueChanged(final int row, final int col) {
		fireModelChanged(new HexEditorModelEvent(this, row, col));
	}

	public void fireValuesChanged(final int firstRow, final int firstCol, final int lastRow, final int lastCol) {
		fireModelChanged(new HexEditorModelEvent(this, firstRow, firstCol, lastRow, lastCol));
	}

	public void fireModelChanged(final HexEditorModelEvent event) {
		// getListeners returns a new array, so listeners added or removed during delivery don't
		// change this pass.
		for (final HexEditorModelListener listener : getHexEditorModelListeners()) {
			listener.modelChanged(event);
		}
	}
}
