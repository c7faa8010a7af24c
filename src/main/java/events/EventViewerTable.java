/*
 * Builds a filter panel from the model's event groups and types, and below it a table of the
 * events of the chosen frame that pass the filter. The array rows maps each table row to a raw
 * event index, and updateTable rebuilds it whenever the frame choice or the filter changes,
 * restoring the selection by event index. Table selection changes are forwarded to registered
 * listeners with event indices in place of row numbers, and the public selection methods translate
 * the other way through toRow. Colours, the filter border and the popup menu come from overridable
 * methods.
 */
package events;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * A filter panel (one check box per event type, grouped, plus "Show Reads") over a table of the
 * events of the chosen frame. Selections and indices exchanged with others are raw event indices,
 * not table rows.
 */
@SuppressWarnings("serial")
public class EventViewerTable extends JPanel {
	/**
	 * The order must match the cases in getValueAt.
	 */
	private static final String[] COLUMNS = { "Line", "Dot", "PC", "Event", "Old", "New", "Details" };

	private EventModel model;
	private DefaultEventFilterModel filterModel;
	private EventColorModel colorModel;
	private final JPanel filterPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
	/**
	 * The selected index is used directly as the frame number.
	 */
	private final JComboBox<String> frameSelection = new JComboBox<String>(new String[] { "Current Frame", "Last Frame" });
	private final List<ListSelectionListener> listSelectionListeners = new ArrayList<ListSelectionListener>();

	/** The raw event index shown in each row, ascending. */
	private int[] rows = new int[0];
	/**
	 * Number of valid entries in rows; the array may be longer, and entries past this are ignored.
	 */
	private int rowCount;
	/**
	 * Frame that rows was built for, so cells and colours are read from the same frame the rows
	 * were chosen from.
	 */
	private int rowsFrame;

	private final AbstractTableModel tableModel = new AbstractTableModel() {
		@Override
		public int getRowCount() {
			return rowCount;
		}

		@Override
		public int getColumnCount() {
			return COLUMNS.length;
		}

		@Override
		public String getColumnName(int column) {
			return COLUMNS[column];
		}

		@Override
		public Object getValueAt(int row, int column) {
			// The table row is turned into the raw event index before any model lookup.
			int event = rows[row];
			switch (column) {
			case 0:
				return model.getScanline(rowsFrame, event);
			case 1:
				return model.getDot(rowsFrame, event);
			case 2:
				return model.getPCasString(rowsFrame, event);
			case 3:
				return model.getEventName(rowsFrame, event);
			case 4:
				return toHex(model.getOldValue(rowsFrame, event));
			case 5:
				return toHex(model.getNewValue(rowsFrame, event));
			// Column 6, Details.
			default:
				return model.getDetails(rowsFrame, event);
			}
		}
	};

	/**
	 * Colours are delegated to the panel's public methods, so a subclass can restyle the table by
	 * overriding them.
	 */
	private final JTable table = new JTable(tableModel) {
		@Override
		public Color getSelectionForeground() {
			return EventViewerTable.this.getSelectionForeground();
		}

		@Override
		public Color getSelectionBackground() {
			return EventViewerTable.this.getSelectionBackground();
		}

		@Override
		public Color getForeground() {
			return EventViewerTable.this.getTableForeground();
		}

		@Override
		public Color getBackground() {
			return EventViewerTable.this.getTableBackground();
		}
	};

	public EventViewerTable(EventModel model) {
		super(new BorderLayout());
		table.setFillsViewportHeight(true);
		table.setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {
			@Override
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
					boolean hasFocus, int row, int column) {
				Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
				// the event column is marked in the event's colour
				if (column == 3 && !isSelected && colorModel != null)
					c.setForeground(colorModel.getColor(EventViewerTable.this.model.getEventType(rowsFrame, rows[row])));
				return c;
			}
		});
		table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				// With no rows there is no event index to map to, so the change is not forwarded.
				if (rowCount == 0)
					return;
				// Both ends are clamped to the last row because the change may name rows that no
				// longer exist; with 3 rows, index 5 becomes rows[2]. The forwarded range holds
				// event indices and can span events that are hidden between them.
				ListSelectionEvent event = new ListSelectionEvent(EventViewerTable.this,
						rows[Math.min(e.getFirstIndex(), rowCount - 1)], rows[Math.min(e.getLastIndex(), rowCount - 1)],
						e.getValueIsAdjusting());
				for (ListSelectionListener listener : listSelectionListeners)
					listener.valueChanged(event);
			}
		});
		// The popup trigger comes on press on some platforms and on release on others, so both are
		// checked.
		table.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				showPopup(e);
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				showPopup(e);
			}
		});
		frameSelection.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				updateTable();
			}
		});
		add(filterPanel, BorderLayout.NORTH);
		add(new JScrollPane(table), BorderLayout.CENTER);
		setModel(model);
	}

	private void showPopup(MouseEvent e) {
		if (!e.isPopupTrigger())
			return;
		int row = table.rowAtPoint(e.getPoint());
		// Right-clicking an unselected row selects only that row, while clicking inside the
		// selection keeps it for the menu.
		if (row >= 0 && !table.isRowSelected(row))
			table.setRowSelectionInterval(row, row);
		JPopupMenu menu = getPopupMenu();
		if (menu != null)
			menu.show(table, e.getX(), e.getY());
	}

	private static String toHex(int value) {
		// A negative value leaves the cell empty; otherwise 10 becomes "$0A".
		return value < 0 ? "" : String.format("$%02X", value);
	}

	public EventModel getModel() {
		return model;
	}

	/**
	 * A new model gets a new filter model, with every type shown.
	 */
	public void setModel(EventModel model) {
		this.model = model;
		// Each model gets a fresh filter model, and the check boxes are rebuilt to match it.
		filterModel = new DefaultEventFilterModel(model);
		filterPanel.removeAll();
		filterPanel.add(frameSelection);
		// One titled box per event group, holding a check box for each of its types.
		for (int group = 0; group < model.getNumberOfEventGroups(); group++) {
			JPanel groupPanel = new JPanel();
			groupPanel.setBorder(BorderFactory.createTitledBorder(getFilterBorder(), model.getEventGroupName(group)));
			for (final int type : model.getEventTypes(group))
				groupPanel.add(createCheckBox(model.getEventTypeName(type), type));
			filterPanel.add(groupPanel);
		}
		// -1 is the type that createCheckBox treats as the show-reads switch.
		filterPanel.add(createCheckBox("Show Reads", -1));
		// Any filter change rebuilds the rows.
		filterModel.addEventFilterListener(new EventFilterListener() {
			@Override
			public void eventFilterChanged(int index, boolean value) {
				updateTable();
			}
		});
		filterPanel.revalidate();
		updateTable();
	}

	/**
	 * type -1 is the "show reads" switch.
	 */
	private JCheckBox createCheckBox(String name, final int type) {
		// The box starts in the filter model's current state.
		final JCheckBox checkBox = new JCheckBox(name,
				type < 0 ? filterModel.isShowReads() : filterModel.isEventTypeFilterEnabled(type));
		checkBox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (type < 0)
					filterModel.setShowReads(checkBox.isSelected());
				else
					filterModel.setEventTypeFilterEnabled(type, checkBox.isSelected());
			}
		});
		// Keeps the box in step when the filter model reports a change for this box's index from
		// elsewhere.
		filterModel.addEventFilterListener(new EventFilterListener() {
			@Override
			public void eventFilterChanged(int index, boolean value) {
				if (index == type)
					checkBox.setSelected(value);
			}
		});
		return checkBox;
	}

	/**
	 * 0 is the frame being recorded, 1 the last finished frame.
	 */
	public int getFrame() {
		// 0 is "Current Frame" and 1 is "Last Frame".
		return frameSelection.getSelectedIndex();
	}

	protected JPopupMenu getPopupMenu() {
		// No menu by default; a subclass can return one for the right-click popup.
		return null;
	}

	/**
	 * The raw index of the selected event, -1 if none.
	 */
	public int getSelectedEvent() {
		int row = table.getSelectedRow();
		// With several rows selected, this gives the event of the first one.
		return row < 0 ? -1 : rows[row];
	}

	public void addListSelectionListener(ListSelectionListener listener) {
		listSelectionListeners.add(listener);
	}

	private int toRow(int event) {
		// The binary search is valid because rows is ascending; a negative result means the event
		// is not shown, and callers then do nothing.
		return Arrays.binarySearch(rows, 0, rowCount, event);
	}

	public void setEventSelected(int event, boolean selected) {
		int row = toRow(event);
		if (row < 0)
			return;
		if (selected)
			table.addRowSelectionInterval(row, row);
		else
			table.removeRowSelectionInterval(row, row);
	}

	public boolean isEventSelected(int event) {
		int row = toRow(event);
		return row >= 0 && table.isRowSelected(row);
	}

	public void scrollEventToVisible(int event) {
		int row = toRow(event);
		if (row >= 0)
			table.scrollRectToVisible(table.getCellRect(row, 0, true));
	}

	public void clearSelection() {
		table.clearSelection();
	}

	public EventFilterModel getFilterModel() {
		return filterModel;
	}

	public void setEventColorModel(EventColorModel colorModel) {
		this.colorModel = colorModel;
		table.repaint();
	}

	/**
	 * Reads the events of the frame again; the selected events stay selected.
	 */
	public void updateTable() {
		// The selection is saved as event indices, because the row numbers change once rows is
		// replaced.
		int[] selected = table.getSelectedRows();
		for (int i = 0; i < selected.length; i++)
			selected[i] = rows[selected[i]];
		int frame = getFrame();
		int count = model.getNumberOfEvents(frame);
		int[] newRows = new int[count];
		int n = 0;
		for (int event = 0; event < count; event++) {
			if (filterModel.isEventShown(model, frame, event))
				newRows[n++] = event;
		}
		rows = newRows;
		rowCount = n;
		rowsFrame = frame;
		// The data change clears the table selection; only saved events still shown are selected
		// again, and filtered-out ones drop out.
		tableModel.fireTableDataChanged();
		for (int event : selected)
			setEventSelected(event, true);
	}

	public Color getSelectionForeground() {
		// These look-and-feel defaults can be overridden by a subclass.
		return UIManager.getColor("Table.selectionForeground");
	}

	public Color getSelectionBackground() {
		return UIManager.getColor("Table.selectionBackground");
	}

	public Color getTableForeground() {
		return UIManager.getColor("Table.foreground");
	}

	public Color getTableBackground() {
		return UIManager.getColor("Table.background");
	}

	protected Border getFilterBorder() {
		return BorderFactory.createEtchedBorder();
	}
}
