/*
 * Shows the cheat list as an editable table in one shared window, built as a frame or a dialog
 * depending on a setting, with a File menu to load and save .cht cheat files. The table model
 * reads and writes the application's CheatModel directly and listens to it, turning cheat added,
 * removed and changed events into row events. One extra trailing row lets the user type a name or
 * PAR code to create a cheat. open creates the window lazily, and modelChanged must be called when
 * the cheat model is replaced. close saves the open state and bounds to properties, then disposes
 * the window.
 */
package platform;

import cheats.BizHawkCheats;
import cheats.Cheat;
import cheats.CheatModel;
import cheats.CheatModelListener;

import common.FileChooser;
import common.FontUtilities;
import common.MenuItem;
import common.ScreenUtilities;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.EventObject;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public class CheatsWindow {
	/**
	 * The one shared instance. It is null until open is first called and again after close.
	 */
	private static CheatsWindow cheatsWindow;

	final Window window;

	/**
	 * Created as a field initializer, so its constructor subscribes to the current cheat model
	 * before the table is built.
	 */
	private final CheatsTableModel cheatsTableModel = new CheatsTableModel();

	/**
	 * useFrame picks a JFrame over a JDialog. parent supplies the icons and is the anchor for
	 * centring.
	 */
	private CheatsWindow(JFrame parent, boolean useFrame) {
		if (useFrame) {
			window = new JFrame();
		} else {
			window = new JDialog();
		}
		setTitle(Emulicious.TITLE + " - Cheats");
		window.setIconImages(parent.getIconImages());
		final JTable table = new JTable(cheatsTableModel) {
			@Override
			public boolean editCellAt(int row, int column, EventObject e) {
				// Clicks with the menu-shortcut, Ctrl or Shift modifier go to row selection
				// instead of starting an edit, so several rows can be picked, for example for
				// deletion.
				if ((e instanceof MouseEvent) &&
						(((MouseEvent) e).getModifiers() & (Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | MouseEvent.CTRL_MASK | MouseEvent.SHIFT_MASK)) != 0) {
					return false;
				}
				return super.editCellAt(row, column, e);
			}

			@Override
			public void setFont(Font font) {
				// Keeps the table monospaced so hex columns line up, and gives the editor
				// component the passed font. When no edit is in progress, the default editor's
				// component is fetched, so the next edit already uses the new font.
				super.setFont(FontUtilities.ensureMonospaceFont(font));
				Component component = getEditorComponent();
				if (component == null) {
					component = getDefaultEditor(Object.class).getTableCellEditorComponent(this, null,
							false, 0, 0);
				}
				component.setFont(font);
			}

			@Override
			public void updateUI() {
				// Re-measures columns whenever the look and feel changes. Each column is sized
				// from its header and first-row content, and the row height becomes the tallest
				// measured cell.
				super.updateUI();
				// update those column widths!
				int maxHeight = 0;
				for (int c = 0; c < getColumnCount(); c++) {
					final TableColumn column = getColumnModel().getColumn(c);
					TableCellRenderer renderer = column.getHeaderRenderer();
					if (renderer == null) {
						renderer = getTableHeader().getDefaultRenderer();
					}
					int headerWidth = renderer.getTableCellRendererComponent(this, column.getHeaderValue(),
							false, false, -1, c).getPreferredSize().width;
					final Dimension size = getCellRenderer(0, c).getTableCellRendererComponent(this,
							c == 2 ? "00C000FF " : getValueAt(0, c), false, false, 0, c).getPreferredSize();
					maxHeight = Math.max(maxHeight, size.height);
					int contentWidth = Math.max(headerWidth, size.width) + getIntercellSpacing().width;
					if (c != 1) {
						// lock the width of data cells based on content
						// let the name column be variable
						column.setMaxWidth(Integer.MAX_VALUE);
						// The max is raised first because TableColumn clamps the min to the
						// current max. Min and max are then set to the same width, pinning the
						// column.
						column.setMinWidth(contentWidth);
						column.setMaxWidth(contentWidth);
					}
				}
				setRowHeight(maxHeight);
			}
		};
		((DefaultCellEditor) table.getDefaultEditor(Object.class)).setClickCountToStart(1);
		// Typing while a cell has focus moves focus into the editor, so the keystroke lands there.
		table.setSurrendersFocusOnKeystroke(true);
		table.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
		table.setFillsViewportHeight(true);
		// String cells use this renderer. In the last row, the Name cell shows the placeholder Add
		// Cheat, since the model returns an empty string there.
		table.setDefaultRenderer(String.class, new DefaultTableCellRenderer() {

			@Override
			public Component getTableCellRendererComponent(JTable table, Object value,
					boolean isSelected, boolean hasFocus, int row, int column) {
				Component take = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
				if ((row == table.getRowCount() - 1) && (column == 1) && (take instanceof JLabel)) {
					((JLabel) take).setText("Add Cheat");
				}
				return take;
			}

		});
		// The Comparator column edits through a combo box that lists every Cheat.Comparator value.
		table.setDefaultEditor(Cheat.Comparator.class, new DefaultCellEditor(new JComboBox(Cheat.Comparator.values())));
		cheatsTableModel.addTableModelListener(new TableModelListener() {
			@Override
			public void tableChanged(TableModelEvent e) {
				if (e.getType() == TableModelEvent.INSERT) {
					// keep a newly inserted row unselected
					table.getSelectionModel().removeSelectionInterval(e.getFirstRow(), e.getFirstRow());
				}
			}
		});
		// Delete and Backspace both map to one action, which removes the cheat of each selected
		// row.
		table.getInputMap().put(KeyStroke.getKeyStroke("DELETE"), "delete");
		table.getInputMap().put(KeyStroke.getKeyStroke("BACK_SPACE"), "delete");
		table.getActionMap().put("delete", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				cheatsTableModel.removeCheats(table.getSelectedRows());
			}
		});
		final JScrollPane scrollPane = new JScrollPane(table);
		scrollPane.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8), BorderFactory.createLoweredBevelBorder()));
		window.add(scrollPane);

		final JMenu menuFile = new JMenu("File");
		final MenuItem load = new MenuItem("Load Cheats...");
		load.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// A cancelled chooser returns null, and nothing is loaded.
				final File file = showChtFileChooser(false);
				if (file != null) {
					// Cheats are loaded into the current cheat model, not into this table
					// directly.
					BizHawkCheats.from(file, Emulicious.getCheatModel());
				}
			}
		});
		menuFile.add(load);
		final MenuItem save = new MenuItem("Save Cheats As...");
		save.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				final File file = showChtFileChooser(true);
				if (file != null) {
					BizHawkCheats.writeTo(file, Emulicious.getCheatModel());
				}
			}
		});
		menuFile.add(save);
		final JMenuBar menuBar = new JMenuBar();
		menuBar.add(menuFile);
		// The menu bar is set through the concrete type, because Window itself has no setJMenuBar.
		if (window instanceof JFrame) {
			((JFrame) window).setJMenuBar(menuBar);
		} else {
			((JDialog) window).setJMenuBar(menuBar);
		}

		// If the stored width or height cannot be read as a number, the window falls back to its
		// packed size. Likewise, a missing position falls back to centring on the parent.
		if ((cheatsWindow == null) || !cheatsWindow.isVisible()) {
			try {
				window.setSize(Emulicious.getProperties()
						.getInt("Window" + getClass().getSimpleName() + "Width"),
						Emulicious.getProperties().getInt("Window" + getClass().getSimpleName() + "Height"));
			} catch (NumberFormatException ex) {
				window.pack();
			}
			try {
				window.setLocation(Emulicious.getProperties()
						.getInt("Window" + getClass().getSimpleName() + "X"),
						Emulicious.getProperties().getInt(
								"Window" + getClass().getSimpleName() + "Y"));
			} catch (NumberFormatException ex) {
				window.setLocationRelativeTo(parent);
			}
		}
		// A position that lies on no screen is replaced by centring on the parent, so the window
		// does not open out of view.
		if (ScreenUtilities.getScreenAt(getX(), getY()) == null) {
			window.setLocationRelativeTo(parent);
		}

	}

	/**
	 * Asks for a BizHawk cheat file, next to the ROM and named after it; null when cancelled.
	 */
	private File showChtFileChooser(boolean save) {
		final File rom = Emulicious.getROMfile();
		final JFileChooser chooser = new FileChooser(rom != null ? rom.getParentFile() : null);
		chooser.setFileFilter(new FileNameExtensionFilter("BizHawk cheats (*.cht)", "cht"));
		if (rom != null) {
			// Proposes the ROM name with its last extension replaced, e.g. game.gb becomes
			// game.cht. A name without a dot just gets .cht appended.
			chooser.setSelectedFile(new File(rom.getParentFile(), rom.getName().replaceFirst("\\.[^.]*$", "") + ".cht"));
		}
		// Save and open share the same chooser setup; only the kind of dialog differs.
		final int result = save ? chooser.showSaveDialog(window) : chooser.showOpenDialog(window);
		return result == JFileChooser.APPROVE_OPTION ? chooser.getSelectedFile() : null;
	}

	/**
	 * Window has no setTitle, so the title is set through whichever concrete type was created.
	 */
	private void setTitle(String title) {
		if (window instanceof JFrame) {
			((JFrame) window).setTitle(title);
		} else if (window instanceof JDialog) {
			((JDialog) window).setTitle(title);
		}
	}

	void dispose() {
		window.dispose();
	}

	int getX() {
		return window.getX();
	}

	int getY() {
		return window.getY();
	}

	int getWidth() {
		return window.getWidth();
	}

	int getHeight() {
		return window.getHeight();
	}

	boolean isShowing() {
		return window.isShowing();
	}

	boolean isVisible() {
		return window.isVisible();
	}

	void setVisible(boolean v) {
		window.setVisible(v);
	}

	/**
	 * supressShow only matters for an existing window. A newly built window is always shown, while
	 * an existing one is left as it is when supressShow is true.
	 */
	public static void open(JFrame parent, boolean supressShow) {
		if (cheatsWindow == null) {
			cheatsWindow = new CheatsWindow(parent, Emulicious.isUseFrames());
			cheatsWindow.setVisible(true);
		} else {
			if (!supressShow) {
				cheatsWindow.setVisible(true);
			}
		}
	}

	/**
	 * For use after the cheat model is replaced: the table re-reads every row and subscribes to
	 * the new model so later cheat events reach it.
	 */
	static void modelChanged() {
		if (cheatsWindow != null) {
			cheatsWindow.cheatsTableModel.fireTableDataChanged();
			Emulicious.getCheatModel().addCheatModelListener(cheatsWindow.cheatsTableModel);
		}
	}

	/**
	 * Saves visibility, position and size as strings under keys built from the class name, e.g.
	 * WindowCheatsWindowX, which the constructor reads back. The instance is then cleared, so the
	 * next open builds a fresh window.
	 */
	public static void close() {
		if (cheatsWindow != null) {
			Emulicious.getProperties().setProperty("Window" + cheatsWindow.getClass().getSimpleName() + "Open",
					cheatsWindow.isVisible()+ "");
			Emulicious.getProperties().setProperty("Window" + cheatsWindow.getClass().getSimpleName() + "X",
					cheatsWindow.getX() + "");
			Emulicious.getProperties().setProperty("Window" + cheatsWindow.getClass().getSimpleName() + "Y",
					cheatsWindow.getY() + "");
			Emulicious.getProperties().setProperty("Window" + cheatsWindow.getClass().getSimpleName() + "Width",
					cheatsWindow.getWidth() + "");
			Emulicious.getProperties().setProperty("Window" + cheatsWindow.getClass().getSimpleName() + "Height",
					cheatsWindow.getHeight() + "");

			cheatsWindow.dispose();
			cheatsWindow = null;
		}

	}


	private class CheatsTableModel extends AbstractTableModel implements CheatModelListener {
		/**
		 * Column indices are fixed: 0 active flag, 1 name, 2 PAR code, 3 address, 4 value, 5
		 * compare, 6 comparator. getValueAt, setValueAt, the renderer and the width code all index
		 * by these numbers.
		 */
		private final String[] COLUMNS = {"", "Name", "PAR Code", "Address", "Value", "Compare", "Comparator"};

		public CheatsTableModel() {
			getCheatModel().addCheatModelListener(this);
		}

		/**
		 * In the trailing add row, only Name and PAR Code are editable, the two columns from which
		 * setValueAt can create a cheat.
		 */
		public boolean isCellEditable(final int row, final int column) {
			if ((row >= getCheatModel().getCheatCount()) &&
					(column != 1) && (column != 2)) {
				return false;
			}
			return true;
		}

		@Override
		public Object getValueAt(int row, int column) {
			final CheatModel model = getCheatModel();
			if (row >= model.getCheatCount()) {
				// end row to add a cheat
				return (column == 1) ? "" : null;
			} else {
				final Cheat cheat = model.getCheat(row);
				switch (column) {
					case 0:
						return model.isActive(cheat);
					case 1:
						return cheat.getName();
					case 2:
						return toPAR(cheat);
					case 3:
						return String.format("%04X", cheat.getAddress());
					case 4:
						return String.format("%02X", cheat.getValue());
					case 5:
						// A negative compare is shown as an empty cell. Clearing the cell in
						// setValueAt stores -1.
						return (cheat.getCompare() >= 0) ? String.format("%02X", cheat.getCompare()) : "";
					case 6:
						return cheat.getComparator();
				}
			}
			return null;
		}

		@Override
		public void setValueAt(Object o, int row, int column) {
			final CheatModel model = getCheatModel();
			if (row >= model.getCheatCount()) {
				// end row to add a cheat
				if ((column == 1) || ((column == 2) && !o.toString().isEmpty())) {
					// a new cheat is created from either a name or a PAR code
					final int value = (column == 2) ?
							Integer.parseInt(o.toString().replaceAll("[^a-fA-F0-9]", ""), 16) :
							-1;
					// A PAR code is read as hex after every non-hex character is dropped. For
					// example, 00C0 00FF gives 0xC000FF: address (value >> 8) & 0xFFFF = 0xC000
					// and byte 0xFF. A name-only entry gets address 0 and value 0.
					final int address = (value >= 0) ? (value >> 8) & 0xFFFF : 0;
					final int v = (value >= 0) ? value & 0xFF : 0;
					// A cheat made from a code is named after its parts, e.g. Keep C000 at FF.
					// Typing an empty name leaves the add row unchanged, because the name check
					// below fails.
					final String name = (column == 1) ? o.toString() :
							new StringBuilder()
									.append("Keep ")
									.append(Integer.toHexString(address).toUpperCase())
									.append(" at ")
									.append(Integer.toHexString(v).toUpperCase())
									.toString();
					if (!name.isEmpty()) {
						// The new cheat is a one-byte, little-endian write with no comparison. Its
						// address and value are captured here, and later edits to the row go
						// through the model's setters.
						model.addCheat(new Cheat() {
							@Override
							public int getAddress() {
								return address;
							}

							@Override
							public int getValue() {
								return v;
							}

							@Override
							public Comparator getComparator() {
								return Comparator.NONE;
							}

							@Override
							public int getCompare() {
								return -1;
							}

							@Override
							public String getName() {
								return name;
							}

							@Override
							public boolean isBigEndian() {
								return false;
							}

							@Override
							public int getSize() {
								return 1;
							}

							@Override
							public String getDisplayType() {
								return "h";
							}

							@Override
							public String getDomain() {
								return "System Bus";
							}
						});
					}
				}
			} else {
				// For existing rows, clearing Name, PAR Code or Address deletes the cheat.
				// Clearing Value is ignored, and clearing Compare sets it to -1, which getValueAt
				// shows as empty.
				switch (column) {
					case 0:
						model.setActive(model.getCheat(row), ((Boolean) o));
						break;
					case 1:
						if (o.toString().isEmpty()) {
							model.removeCheat(row);
						} else {
							model.setName(model.getCheat(row), o.toString());
						}
						break;
					case 2: {
						if (o.toString().isEmpty()) {
							model.removeCheat(row);
						} else {
							final int value = Integer.parseInt(o.toString().replaceAll("[^a-fA-F0-9]", ""), 16);
							// Same split as for a new cheat: the bits above the low byte give the
							// address, and the low byte gives the value.
							model.setAddress(model.getCheat(row), (value >> 8) & 0xFFFF);
							model.setValue(model.getCheat(row), value & 0xFF);
						}
					}
					break;
					case 3:
						if (o.toString().isEmpty()) {
							model.removeCheat(row);
						} else {
							model.setAddress(model.getCheat(row), Integer.parseInt(o.toString().replaceAll("[^a-fA-F0-9]", ""), 16));
						}
						break;
					case 4:
						if (!o.toString().isEmpty()) {
							model.setValue(model.getCheat(row), Integer.parseInt(o.toString().replaceAll("[^a-fA-F0-9]", ""), 16));
						}
						break;
					case 5:
						if (o.toString().isEmpty()) {
							model.setCompare(model.getCheat(row), -1);
						} else {
							model.setCompare(model.getCheat(row), Integer.parseInt(o.toString().replaceAll("[^a-fA-F0-9]", ""), 16));
						}
						break;
					case 6:
						// The combo box editor hands back the selected Cheat.Comparator itself.
						model.setComparator(model.getCheat(row), (Cheat.Comparator) o);
						break;
				}
			}
		}

		@Override
		public String getColumnName(int column) {
			return COLUMNS[column];
		}

		@Override
		public int getColumnCount() {
			return COLUMNS.length;
		}

		@Override
		public int getRowCount() {
			// One row more than there are cheats, for the Add Cheat entry, so an empty model still
			// shows one row.
			return getCheatModel().getCheatCount() + 1;
		}

		@Override
		public Class<?> getColumnClass(int columnIndex) {
			// Boolean makes column 0 a checkbox, and Comparator selects the combo box editor.
			// Every other column uses the String renderer with its Add Cheat label.
			return (columnIndex == 0) ? Boolean.class :
					(columnIndex == 6) ? Cheat.Comparator.class :
							String.class;
		}

		private String toPAR(Cheat cheat) {
			// Formats the code as two zero digits, the address high byte, a space, then the low
			// byte and the value. For example, address 0xC000 with value 0xFF gives 00C0 00FF.
			return String.format("00%02X %02X%02X",
					cheat.getAddress() >> 8, cheat.getAddress() & 0xFF, cheat.getValue());
		}

		/**
		 * Fetched on every call rather than stored, so the table follows a replaced cheat model.
		 */
		private CheatModel getCheatModel() {
			return Emulicious.getCheatModel();
		}

		public void removeCheats(int[] selectedRows) {
			if (selectedRows != null) {
				// reversed so deletion doesn't offset higher selected rows :p
				final CheatModel model = getCheatModel();
				// With rows 2 and 5 selected, removing 5 first leaves row 2 still at index 2.
				for (int i = selectedRows.length - 1; i >= 0; i--) {
					model.removeCheat(selectedRows[i]);
				}
			}

		}

		@Override
		public void cheatAdded(Cheat cheat) {
			// the new cheat sits just above the trailing "Add Cheat" row
			fireTableRowsInserted(getRowCount() - 2, getRowCount() - 2);
		}

		@Override
		public void cheatRemoved(int index) {
			// Removal and change events carry the model index, which equals the table row because
			// rows mirror cheats in model order.
			fireTableRowsDeleted(index, index);
		}

		@Override
		public void cheatChanged(int index) {
			fireTableRowsUpdated(index, index);
		}
	}
}
