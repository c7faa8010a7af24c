/*
 * Handles a column-count menu item: when the item is chosen, it saves its column count as the
 * "TileViewerColumns" property and then asks the tile viewer to refresh.
 */
package platform.viewers;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import platform.Emulicious;

class ColumnLayoutItemListener implements ActionListener {
	
	final ColumnLayoutMenuListener listener;
	
	/** Number of columns of the layout this item selects. */
	private final int columns;
	
	ColumnLayoutItemListener(ColumnLayoutMenuListener listener, int columns) {
		this.listener = listener;
		this.columns = columns;
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		// The count is stored as a decimal string, so 16 columns becomes "16".
		Emulicious.getProperties().setProperty("TileViewerColumns", Integer.toString(columns));
		TileViewer.refresh();
	}

}
