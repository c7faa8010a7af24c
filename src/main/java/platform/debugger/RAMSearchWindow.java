/*
 * Lets the user narrow a list of emulated RAM addresses by repeatedly comparing each address's
 * current value against a chosen reference. Each address is a RAMSearchEntry that holds its latest
 * value, a baseline old value and a count of observed changes. A table model reads these entries
 * directly. A search snapshots the entry list onto an undo stack, rereads every entry and drops
 * those that fail the selected comparison. The static update hook either runs such a search or
 * only refreshes values, depending on the auto-search box. At most one window exists at a time,
 * kept in a static field that open creates and close clears after saving the window's geometry to
 * the application properties.
 */
package platform.debugger;

import cheats.Cheat;

import common.ComponentWrapper;
import common.FontUtilities;
import common.MenuItem;
import common.ScreenUtilities;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import platform.Emulicious;

import system.DebuggableSystem;

/**
 * The constructor is private, so instances come only from open, which stores the single live
 * window in ramSearchWindow; the static hooks act on that field and do nothing while it is null.
 */
public class RAMSearchWindow {
	private static RAMSearchWindow ramSearchWindow;
	
	/**
	 * Supplies RAM length, byte reads and address formatting; updateModel replaces it and then
	 * rebuilds the entries, because entries built for the old system would point at stale
	 * addresses.
	 */
	DebuggableSystem system;
	
	/**
	 * Draws two 12-pixel bars inside a 16-pixel square. The enabled flag picks the component's
	 * foreground or gray, the same rule every operator icon below uses.
	 */
	public static final class EqualsIcon implements Icon {
		private boolean enabled;
		
		public EqualsIcon(boolean enabled) {
			this.enabled = enabled;
		}
		
		@Override
		public void paintIcon(Component c, Graphics g, int x, int y) {
			if (enabled)
				g.setColor(c.getForeground());
			else
				g.setColor(Color.GRAY);
			
			g.fillRect(x + 2, y + 4, 12, 3);
			g.fillRect(x + 2, y + 10, 12, 3);
		}

		@Override
		public int getIconWidth() {
			return 16;
		}

		@Override
		public int getIconHeight() {
			return 16;
		}
	}

	/**
	 * Same two bars as the equals icon, crossed by a 3-pixel diagonal stroke.
	 */
	public static final class NotEqualsIcon implements Icon {
		private boolean enabled;
		
		public NotEqualsIcon(boolean enabled) {
			this.enabled = enabled;
		}
		
		@Override
		public void paintIcon(Component c, Graphics g, int x, int y) {
			if (enabled)
				g.setColor(c.getForeground());
			else
				g.setColor(Color.GRAY);
			
			Graphics2D g2d = (Graphics2D) g;
			g2d.fillRect(x + 2, y + 4, 12, 3);
			g2d.fillRect(x + 2, y + 10, 12, 3);
			g2d.setStroke(new BasicStroke(3));
			g2d.drawLine(x + 6, y + 2, x + 10, y + 14);
		}

		@Override
		public int getIconWidth() {
			return 16;
		}

		@Override
		public int getIconHeight() {
			return 16;
		}
	}

	/**
	 * Two antialiased 3-pixel strokes that meet at the left middle point, (3, 8), form the
	 * chevron.
	 */
	public static final class LessThanIcon implements Icon {
		private boolean enabled;
		
		public LessThanIcon(boolean enabled) {
			this.enabled = enabled;
		}
		
		@Override
		public void paintIcon(Component c, Graphics g, int x, int y) {
			if (enabled)
				g.setColor(c.getForeground());
			else
				g.setColor(Color.GRAY);
			
			Graphics2D g2d = (Graphics2D) g;
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2d.setStroke(new BasicStroke(3));
			g2d.drawLine(x + 3, y + 8, x + 12, y + 4);
			g2d.drawLine(x + 3, y + 8, x + 12, y + 12);
		}

		@Override
		public int getIconWidth() {
			return 16;
		}

		@Override
		public int getIconHeight() {
			return 16;
		}
	}

	/**
	 * The less-than chevron squeezed into the top rows, with the 12-pixel bar drawn at row 12
	 * beneath it.
	 */
	public static final class LessThanOrEqualsIcon implements Icon {
		private boolean enabled;
		
		public LessThanOrEqualsIcon(boolean enabled) {
			this.enabled = enabled;
		}
		
		@Override
		public void paintIcon(Component c, Graphics g, int x, int y) {
			if (enabled)
				g.setColor(c.getForeground());
			else
				g.setColor(Color.GRAY);
			
			Graphics2D g2d = (Graphics2D) g;
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2d.setStroke(new BasicStroke(3));
			g2d.drawLine(x + 3, y + 6, x + 12, y + 3);
			g2d.drawLine(x + 3, y + 6, x + 12, y + 9);
			g2d.fillRect(x + 2, y + 12, 12, 3);
		}

		@Override
		public int getIconWidth() {
			return 16;
		}

		@Override
		public int getIconHeight() {
			return 16;
		}
	}

	/**
	 * Mirror of the less-than chevron: both strokes meet at the right middle point, (12, 8).
	 */
	public static final class GreaterThanIcon implements Icon {
		private boolean enabled;
		
		public GreaterThanIcon(boolean enabled) {
			this.enabled = enabled;
		}
		
		@Override
		public void paintIcon(Component c, Graphics g, int x, int y) {
			if (enabled)
				g.setColor(c.getForeground());
			else
				g.setColor(Color.GRAY);
			
			Graphics2D g2d = (Graphics2D) g;
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2d.setStroke(new BasicStroke(3));
			g2d.drawLine(x + 3, y + 4, x + 12, y + 8);
			g2d.drawLine(x + 3, y + 12, x + 12, y + 8);
		}

		@Override
		public int getIconWidth() {
			return 16;
		}

		@Override
		public int getIconHeight() {
			return 16;
		}
	}

	/**
	 * The greater-than chevron in the top rows with a bar at row 12, mirroring the
	 * less-than-or-equals icon.
	 */
	public static final class GreaterThanOrEqualsIcon implements Icon {
		private boolean enabled;
		
		public GreaterThanOrEqualsIcon(boolean enabled) {
			this.enabled = enabled;
		}
		
		@Override
		public void paintIcon(Component c, Graphics g, int x, int y) {
			if (enabled)
				g.setColor(c.getForeground());
			else
				g.setColor(Color.GRAY);
			
			Graphics2D g2d = (Graphics2D) g;
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2d.setStroke(new BasicStroke(3));
			g2d.drawLine(x + 3, y + 3, x + 12, y + 6);
			g2d.drawLine(x + 3, y + 9, x + 12, y + 6);
			g2d.fillRect(x + 2, y + 12, 12, 3);
		}

		@Override
		public int getIconWidth() {
			return 16;
		}

		@Override
		public int getIconHeight() {
			return 16;
		}
	}

	/**
	 * One candidate address. value is the last read taken through getValue, so it follows the
	 * current size and type settings. oldValue is the baseline set at creation or by the last
	 * passing search. changes counts reads that differed from the previous one.
	 */
	private final class RAMSearchEntry {
		private final int address;
		private int value;
		private int oldValue;
		private int changes;
		
		public RAMSearchEntry(int address, int value) {
			this.address = address;
			this.value = value;
			this.oldValue = value;
		}

		public void setOldValue(int oldValue) {
			this.oldValue = oldValue;
		}
		
		/**
		 * Rereads the address and counts a change only when the new read differs. Example: value
		 * 5, RAM now reads 7, so changes goes up by 1 and value becomes 7; a second read of 7 adds
		 * nothing.
		 */
		public void updateValue() {
			int newValue = RAMSearchWindow.this.getValue(getAddress());
			if (newValue != value) {
				changes++;
			}
			this.value = newValue;
		}
		
		public void resetChanges() {
			changes = 0;
		}
		
		public int getAddress() {
			return address;
		}

		public int getValue() {
			return value;
		}

		public int getOldValue() {
			return oldValue;
		}

		public int getChanges() {
			return changes;
		}
	}

	/**
	 * Row order of the table; entries are built in ascending address order and are only ever
	 * removed, so that order holds. The field is reassigned wholesale by undo and redo.
	 */
	ArrayList<RAMSearchEntry> entries = new ArrayList<RAMSearchEntry>();
	
	final Window window;
	JTable table;
	final DefaultTableModel tableModel;

	private final JLabel entriesLabel = new JLabel();
	/**
	 * The index of each button is the case number used in isConstraintSatisfied, so reordering
	 * them changes which comparison runs.
	 */
	private final JRadioButton[] compareTo = {
			new JRadioButton("Old Value", true),
			new JRadioButton("Constant:"),
			new JRadioButton("Other RAM Value:"),
			new JRadioButton("Number of Changes:")
	};
	/**
	 * Index 0 stays null because "Old Value" has no input, which is why the enabling loop in the
	 * listener starts at 1.
	 */
	final JTextField[] compareToValues = new JTextField[compareTo.length];
	/**
	 * The index order equals, not equals, less, less-or-equal, greater, greater-or-equal matches
	 * cases 0 to 5 of isConstraintSatisfied.
	 */
	private final JToggleButton[] comparisonOperator = {
			new JToggleButton(new EqualsIcon(true), true),
			new JToggleButton(new NotEqualsIcon(true)),
			new JToggleButton(new LessThanIcon(true)),
			new JToggleButton(new LessThanOrEqualsIcon(true)),
			new JToggleButton(new GreaterThanIcon(true)),
			new JToggleButton(new GreaterThanOrEqualsIcon(true))
	};
	private final JCheckBox autoSearch = new JCheckBox("Search automatically");
	/**
	 * Read width in bytes; getRAMvalue composes 2 and 4 from single-byte reads.
	 */
	private final JComboBox<Integer> size = new JComboBox<>(new Integer[] { 1, 2, 4 });
	/**
	 * Index 0 is unsigned; any higher index makes getValue sign-extend 1 and 2 byte reads.
	 */
	private final JComboBox<String> type = new JComboBox<>(new String[] { "Unsigned", "Signed" });
	
	/**
	 * Both stacks push and pop at the head. The undo stack holds copies of the entry list, while
	 * the entry objects inside are shared with the live list.
	 */
	private final LinkedList<ArrayList<RAMSearchEntry>> undoStack = new LinkedList<>();
	private final LinkedList<ArrayList<RAMSearchEntry>> redoStack = new LinkedList<>();
	
	/**
	 * useFrames picks a JFrame or a JDialog as the window; the private setTitle and setJMenuBar
	 * helpers hide that difference.
	 */
	private RAMSearchWindow(Window parent, DebuggableSystem system, boolean useFrames) {

		this.window = useFrames ? new JFrame() : new JDialog();
		
		this.setTitle(Emulicious.TITLE + " - RAM Search");
		this.window.setIconImages(parent.getIconImages());
		this.system = system;
		
		// Must run before createTableModel, because the model's ramLength starts from
		// entries.size(). Here tableModel is still null, which clear checks for.
		clear();
		
		entriesLabel.setBorder(BorderFactory.createEmptyBorder(4, 10, 4, 10));
		
		window.add(entriesLabel, BorderLayout.NORTH);

		tableModel = createTableModel();

		window.add(createRAMSearchTable(tableModel), BorderLayout.CENTER);
		
		JPanel side = new JPanel(new BorderLayout());
		window.add(side, BorderLayout.EAST);

		{
			JPanel panel = new JPanel(new GridLayout(2, 2));
			side.add(panel, BorderLayout.NORTH);

			panel.add(new JLabel("Size"));
			panel.add(new JLabel("Type"));
			panel.add(size);
			panel.add(type);
		}

		{
			JPanel panel = new JPanel(new BorderLayout());
			side.add(panel, BorderLayout.SOUTH);
			
			{
				JPanel panel2 = new JPanel(new GridLayout(compareTo.length, 2));
				panel.add(panel2, BorderLayout.NORTH);
				panel2.setBorder(BorderFactory.createTitledBorder("Compare To/By"));

				ButtonGroup buttonGroup = new ButtonGroup();

				for (JRadioButton radioButton : compareTo) {
					buttonGroup.add(radioButton);
				}
				
				for (int i = 0; i < compareTo.length; i++) {
					final int idx = i;
					
					panel2.add(compareTo[i]);
					
					// Old Value needs no input, so an empty label keeps the two-column grid
					// aligned.
					if (i == 0) {
						panel2.add(new JLabel());
					} else {
						compareToValues[i] = new JTextField(8);
						compareToValues[i].setEnabled(false);
						panel2.add(compareToValues[i]);
					}
					
					// Selecting a radio button enables only its own text field and disables the
					// others.
					compareTo[i].addItemListener(new ItemListener() {
						@Override
						public void itemStateChanged(ItemEvent e) {
							if (e.getStateChange() == ItemEvent.SELECTED) {
								for (int i = 1; i < compareToValues.length; i++) {
									compareToValues[i].setEnabled(i == idx);
								}
							}
						}
					});
				}
			}
			
			{
				JPanel panel2 = new JPanel(new BorderLayout());
				panel.add(panel2, BorderLayout.SOUTH);
				
				JPanel panel3 = new JPanel(new GridLayout(compareTo.length, 2));
				panel2.add(panel3, BorderLayout.NORTH);
				panel3.setBorder(BorderFactory.createTitledBorder("Comparison Operator"));
				// Replaces the layout set two lines above with 3 rows of 2, because there are six
				// operator buttons.
				panel3.setLayout(new GridLayout(comparisonOperator.length / 2, 2));
				
				ButtonGroup buttonGroup = new ButtonGroup();
				
				for (JToggleButton toggleButton : comparisonOperator) {
					buttonGroup.add(toggleButton);
					panel3.add(toggleButton);
				}
				
				JPanel panel4 = new JPanel(new GridLayout(2, 2));
				panel2.add(panel4, BorderLayout.SOUTH);
				
				{
					JButton button = new JButton("Reset");
					button.addActionListener(new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent e) {
							// Snapshots first so that a Reset can be undone back to the narrowed
							// list.
							pushToUndoStack();
							clear();
						}
					});
					panel4.add(ComponentWrapper.wrapComponent(button));
				}
				{
					JButton button = new JButton("Clear Change Counts");
					button.addActionListener(new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent e) {
							// Changes are not snapshotted here, and undo would not bring them back
							// anyway, since snapshots share these entry objects.
							for (RAMSearchEntry entry : entries) {
								entry.resetChanges();
							}
							tableModel.fireTableDataChanged();
						}
					});
					panel4.add(ComponentWrapper.wrapComponent(button));
				}
				{
					JButton button = new JButton("Search");
					button.addActionListener(new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent e) {
							search();
						}
					});
					panel4.add(ComponentWrapper.wrapComponent(button));
				}
				
				panel4.add(ComponentWrapper.wrapComponent(autoSearch));
			}
		}

		JMenuBar menuBar = new JMenuBar();
		this.setJMenuBar(menuBar);
		menuBar.add(makeMenuEdit());

		// Restores saved size and position only when no visible window already exists. A missing
		// or non-numeric property raises NumberFormatException and falls back to pack or to
		// centring on the parent.
		if (ramSearchWindow == null || !ramSearchWindow.isVisible()) {
			try {
				this.window.setSize(
						Emulicious.getProperties().getInt("Window" + this.getClass().getSimpleName() + "Width"),
						Emulicious.getProperties().getInt("Window" + this.getClass().getSimpleName() + "Height"));
			} catch (NumberFormatException e) {
				this.window.pack();
			}
			try {
				this.window.setLocation(Emulicious.getProperties().getInt("Window" + this.getClass().getSimpleName() + "X"),
						Emulicious.getProperties().getInt("Window" + this.getClass().getSimpleName() + "Y"));
			} catch (NumberFormatException e) {
				this.window.setLocationRelativeTo(parent);
			}
		}

		// Recentres when the saved top-left corner lies on no current screen, for example after a
		// monitor is removed.
		if (ScreenUtilities.getScreenAt(this.getX(), this.getY()) == null) {
			this.window.setLocationRelativeTo(parent);
		}
	}

	/**
	 * Window itself has no title or menu bar API, so these helpers cast to whichever concrete type
	 * the constructor created.
	 */
	private void setTitle(String title) {
		if (window instanceof JFrame) {
			((JFrame) window).setTitle(title);
		} else if (window instanceof JDialog) {
			((JDialog) window).setTitle(title);
		}
	}

	private void setJMenuBar(JMenuBar menuBar) {
		if (window instanceof JFrame) {
			((JFrame) window).setJMenuBar(menuBar);
		} else if (window instanceof JDialog) {
			((JDialog) window).setJMenuBar(menuBar);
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

	void setVisible(boolean visible) {
		window.setVisible(visible);
	}

	private JMenu makeMenuEdit() {
		JMenu menuEdit = new JMenu("Edit");
		menuEdit.setMnemonic('e');

		final MenuItem menuItemUndo = new MenuItem("Undo", 'u');
		menuEdit.add(menuItemUndo);
		menuItemUndo.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				undo();
			}
		});
		menuItemUndo.setAccelerator(
				KeyStroke.getKeyStroke(KeyEvent.VK_Z, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));

		final MenuItem menuItemRedo = new MenuItem("Redo", 'r');
		menuEdit.add(menuItemRedo);
		menuItemRedo.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				redo();
			}
		});
		menuItemRedo.setAccelerator(
				KeyStroke.getKeyStroke(KeyEvent.VK_Y, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));

		// Enabled state is computed only while the menu is open. Closing it re-enables both items
		// so that the Ctrl+Z and Ctrl+Y accelerators keep firing, since Swing ignores accelerators
		// on disabled items; undo and redo check the stacks themselves.
		menuEdit.addMenuListener(new MenuListener() {
			@Override
			public void menuSelected(MenuEvent e) {
				menuItemUndo.setEnabled(canUndo());
				menuItemRedo.setEnabled(canRedo());
			}

			@Override
			public void menuDeselected(MenuEvent e) {
				menuItemUndo.setEnabled(true);
				menuItemRedo.setEnabled(true);
			}

			@Override
			public void menuCanceled(MenuEvent e) {
			}
		});

		return menuEdit;
	}

	/**
	 * Rebuilds one entry per RAM address from 0 to getRAMlength() - 1, each with its current value
	 * as both value and old value and zero changes. Previous narrowing is discarded.
	 */
	void clear() {
		entries.clear();
		int size = system.getRAMlength();
		for (int i = 0; i < size; i++) {
			entries.add(new RAMSearchEntry(i, getValue(i)));
		}
		// Null only during construction, where clear runs before the model exists.
		if (tableModel != null)
			tableModel.fireTableDataChanged();
		updateEntriesLabel();
	}

	void updateEntriesLabel() {
		entriesLabel.setText(entries.size() + " addresses");
	}

	/**
	 * Cells are computed from entries on demand rather than stored in the default model's vectors,
	 * and every column reports Integer so that the custom Integer renderer applies.
	 */
	private DefaultTableModel createTableModel() {
		return new DefaultTableModel(
				new Object[] {"Address", "Value", "Old Value", "Changes"}, 0) {
			// Remembers the RAM length the entries were built for, to detect a system whose RAM
			// size changed.
			private int ramLength = entries.size();
			
			public boolean isCellEditable(int row, int column) {
				return false;
			}

			public Object getValueAt(int row, int column) {
				RAMSearchEntry ramSearchEntry = entries.get(row);
				switch (column) {
					case 0:
						return ramSearchEntry.getAddress();
					case 1:
						return ramSearchEntry.getValue();
					case 2:
						return ramSearchEntry.getOldValue();
					case 3:
						return ramSearchEntry.getChanges();
				}
				return null;
			}

			public Class<?> getColumnClass(int column) {
				return Integer.class;
			}

			// When RAM length changed, it trims every entry at or beyond the new length. Because
			// entries stay in ascending address order, the first out-of-range address starts the
			// tail, so one subList clear removes it. Example: length drops from 8192 to 1024, and
			// the entry for 1024 and all entries after it are removed.
			public int getRowCount() {
				if (ramLength != system.getRAMlength()) {
					ramLength = system.getRAMlength();
					for (int i = 0; i < entries.size(); i++) {
						int address = entries.get(i).address;
						if (address >= ramLength) {
							entries.subList(i, entries.size()).clear();
							break;
						}
					}
					// ramLength is already updated, so the nested getRowCount call skips this
					// branch and returns the trimmed size.
					fireTableRowsDeleted(0, getRowCount());
					updateEntriesLabel();
				}
				return entries.size();
			}
		};
	}

	private JScrollPane createRAMSearchTable(DefaultTableModel tableModel) {

		JTable table = new JTable(tableModel) {
			@Override
			public void setFont(Font font) {
				// Every font set on the table is passed through ensureMonospaceFont so that
				// numbers line up in columns.
				super.setFont(FontUtilities.ensureMonospaceFont(font));
			}

			@Override
			public void updateUI() {
				super.updateUI();

				TableCellRenderer renderer;
				
				// get max width for first column

				int columnWidth = 0;
				
				// A column with no header renderer of its own uses the table header's default one.
				renderer = this.getColumnModel().getColumn(0).getHeaderRenderer();
				if (renderer == null)
					renderer = this.getTableHeader().getDefaultRenderer();

				TableColumn column0 = this.getColumnModel().getColumn(0);
				
				columnWidth = renderer
						.getTableCellRendererComponent(this, column0.getHeaderValue(), false, false, -1, 0)
						.getPreferredSize().width;
				int headerWidth = columnWidth;

				int width = getCellRenderer(0, 0)
						.getTableCellRendererComponent(this, this.getValueAt(0, 0), false, false, 0, 0)
						.getPreferredSize().width;

				if (width > columnWidth) {
					columnWidth = width;
				}

				columnWidth += this.getIntercellSpacing().width;
				
				// TableColumn.setMinWidth is clamped to the current maximum, so the maximum is
				// lifted first. Without that, a larger font after a UI change could not widen the
				// column. Then min and max are pinned to the same width.
				column0.setMaxWidth(Integer.MAX_VALUE);
				column0.setMinWidth(columnWidth);
				column0.setMaxWidth(columnWidth);

				// widest header, the first column's included, is the minimum width of the other columns

				columnWidth = headerWidth;

				// The other three columns get a minimum of the widest of all four header texts
				// plus intercell spacing, starting from column 0's header width kept in
				// headerWidth.
				width = renderer.getTableCellRendererComponent(this,
						this.getColumnModel().getColumn(1).getHeaderValue(), false, false, -1, 1).getPreferredSize().width;

				if (width > columnWidth) {
					columnWidth = width;
				}
				
				width = renderer.getTableCellRendererComponent(this,
						this.getColumnModel().getColumn(2).getHeaderValue(), false, false, -1, 2).getPreferredSize().width;

				if (width > columnWidth) {
					columnWidth = width;
				}
				
				width = renderer.getTableCellRendererComponent(this,
						this.getColumnModel().getColumn(3).getHeaderValue(), false, false, -1, 3).getPreferredSize().width;

				if (width > columnWidth) {
					columnWidth = width;
				}
				
				columnWidth += this.getIntercellSpacing().width;

				// The preferred width is that of rendering Integer.MAX_VALUE, the longest positive
				// int, so typical values fit without resizing.
				width = renderer.getTableCellRendererComponent(this, Integer.MAX_VALUE, false, false, 0, 1)
						.getPreferredSize().width;

				TableColumn column1 = this.getColumnModel().getColumn(1);
				column1.setMinWidth(columnWidth);
				column1.setPreferredWidth(width);
				
				TableColumn column2 = this.getColumnModel().getColumn(2);
				column2.setMinWidth(columnWidth);
				column2.setPreferredWidth(width);

				TableColumn column3 = this.getColumnModel().getColumn(3);
				column3.setMinWidth(columnWidth);
				column3.setPreferredWidth(width);

				// Row height follows the rendered height of the first address cell, so it tracks
				// font changes made through updateUI.
				this.setRowHeight(
						getCellRenderer(0, 0).getTableCellRendererComponent(this, this.getValueAt(0, 0), false, false, 0, 0)
								.getPreferredSize().height);
			}
		};
		this.table = table;

		table.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				// Popup triggers are checked on both press and release because platforms differ on
				// which event carries them. Right-clicking an unselected row selects it alone
				// first, so menu actions act on the clicked row.
				if (e.isPopupTrigger()) {
					int row = table.rowAtPoint(e.getPoint());
					if (!table.getSelectionModel().isSelectedIndex(row)) {
						table.getSelectionModel().setSelectionInterval(row, row);
					}
					showPopupMenu(table, e.getPoint());
				} else if (SwingUtilities.isLeftMouseButton(e)
						&& e.getClickCount() > 0 && (e.getClickCount() & 1) == 0) {
					// Any even click count (2, 4, ...) of the left button opens the memory editor
					// at the selected address.
					int selectedRow = table.getSelectedRow();
					if (selectedRow >= 0) {
						// row index set from view so we need to convert back to model
						Emulicious.openMemoryEditorRAM(
								entries.get(table.convertRowIndexToModel(selectedRow)).getAddress());
					}
				}
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				if (e.isPopupTrigger()) {
					int row = table.rowAtPoint(e.getPoint());
					if (!table.getSelectionModel().isSelectedIndex(row)) {
						table.getSelectionModel().setSelectionInterval(row, row);
					}
					showPopupMenu(table, e.getPoint());
				}
			}
		});

		// Delete and Backspace share one action, which the popup menu also reuses through the
		// action map.
		table.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "delete");
		table.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0), "delete");
		table.getActionMap().put("delete", new AbstractAction("Delete") {
			public void actionPerformed(ActionEvent ae) {
				deleteSelectedRows();
			}
		});
		// Only the address column is turned into text by the system's address formatter; the other
		// integers render as plain numbers.
		table.setDefaultRenderer(Integer.class, new DefaultTableCellRenderer() {
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
					boolean hasFocus, int row, int column) {
				if (column == 0 && value instanceof Integer) {
					value = system.ramAddressToString((Integer) value);
				}
				return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			}
		});

		// The auto row sorter lets the view order differ from entries, which is why every lookup
		// converts view rows to model rows.
		table.setAutoCreateRowSorter(true);
		table.setFillsViewportHeight(true);

		JScrollPane scrollPane = new JScrollPane(table);
		scrollPane.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(4, 8, 8, 8),
				BorderFactory.createBevelBorder(BevelBorder.LOWERED)));

		return scrollPane;
	}

	void deleteSelectedRows() {
		// Returning early with nothing selected avoids pushing an undo snapshot that changes
		// nothing.
		if (table.getSelectedRow() < 0) {
			return;
		}

		pushToUndoStack();
		
		// Removes one selected row per pass. After each deletion the selection model shifts, so
		// getSelectedRow is read again and reconverted through the sorter until no selected row
		// remains.
		while (table.getSelectedRow() >= 0 && table.getSelectedRow() < table.getRowCount()) {
			int idx = table.convertRowIndexToModel(table.getSelectedRow());
			entries.remove(idx);
			tableModel.fireTableRowsDeleted(idx, idx);
		}
		
		updateEntriesLabel();
	}

	void showPopupMenu(final JTable table, Point point) {
		JPopupMenu popupMenu = new JPopupMenu();

		{
			MenuItem item = new MenuItem("Select in Memory Editor");
			popupMenu.add(item);
			item.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					int selectedRow = table.getSelectedRow();
					if (selectedRow >= 0) {
						// row index set from view so we need to convert back to model
						Emulicious.openMemoryEditorRAM(
								entries.get(table.convertRowIndexToModel(selectedRow)).getAddress());
					}
				}
			});
			item.setFont(item.getFont().deriveFont(Font.BOLD));
		}
		{
			// Reuses the table's "delete" action, so this item runs deleteSelectedRows with the
			// same undo snapshot.
			MenuItem item = new MenuItem(table.getActionMap().get("delete"));
			item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0));
			popupMenu.add(item);
		}
		{
			MenuItem item = new MenuItem("Add Cheat");
			popupMenu.add(item);
			item.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					int selectedRow = table.getSelectedRow();
					if (selectedRow >= 0) {
						// row index set from view so we need to convert back to model
						RAMSearchEntry ramSearchEntry = entries.get(table.convertRowIndexToModel(selectedRow));
						// The cheat captures the entry's address combined by bitwise OR with a
						// fixed base, and its value as shown at the moment of the click. It
						// reports size 1, little-endian, and no compare value or comparator.
						int address = 0xc000 | ramSearchEntry.getAddress();
						int value = ramSearchEntry.getValue();
						Emulicious.getCheatModel().addCheat(new Cheat() {
							@Override
							public int getAddress() {
								return address;
							}

							@Override
							public String getName() {
								return "Unnamed";
							}

							@Override
							public int getSize() {
								return 1;
							}

							@Override
							public String getDomain() {
								return "System Bus";
							}

							@Override
							public boolean isBigEndian() {
								return false;
							}

							@Override
							public int getValue() {
								return value;
							}

							@Override
							public int getCompare() {
								return -1;
							}

							@Override
							public Comparator getComparator() {
								return Comparator.NONE;
							}
							
							@Override
							public String getDisplayType() {
								return "h";
							}
						});
						Emulicious.openCheatsWindow();
					}
				}
			});
		}

		popupMenu.show(table, point.x, point.y);
	}

	boolean canUndo() {
		return !undoStack.isEmpty();
	}

	synchronized void undo() {
		if (!canUndo()) {
			return;
		}

		// The live list goes onto the redo stack as is, not copied, and the popped snapshot
		// becomes the live list.
		redoStack.push(entries);
		entries = undoStack.pop();
		
		updateEntriesLabel();
		tableModel.fireTableDataChanged();
	}

	boolean canRedo() {
		return !redoStack.isEmpty();
	}

	synchronized void redo() {
		if (!canRedo()) {
			return;
		}

		undoStack.push(entries);
		entries = redoStack.pop();
		
		updateEntriesLabel();
		tableModel.fireTableDataChanged();
	}

	void pushToUndoStack() {
		redoStack.clear();
		undoStack.push(new ArrayList<RAMSearchEntry>(entries));
		// The check runs after the push, so at most 19 snapshots remain and the oldest is dropped
		// first.
		if (undoStack.size() >= 20) {
			undoStack.removeLast();
		}
	}

	synchronized void search() {
		try {
			pushToUndoStack();

			// Each entry that passes gets its old value set to the value just read, which makes
			// the next "Old Value" search compare against this moment. Failing entries are removed
			// through the iterator to avoid a concurrent modification.
			Iterator<RAMSearchEntry> iterator = entries.iterator();
			boolean removed = false;

			while (iterator.hasNext()) {
				RAMSearchEntry entry = iterator.next();
				int value = getValue(entry.getAddress());
				if (isConstraintSatisfied(entry)) {
					entry.setOldValue(value);
				} else {
					iterator.remove();
					removed = true;
				}
			}

			// A search that removes nothing takes its snapshot back, so it leaves no undo step;
			// the redo stack was still cleared by pushToUndoStack.
			if (!removed) {
				undoStack.pop();
			}
			
			updateEntriesLabel();
			tableModel.fireTableDataChanged();
		} catch (Exception e) {
		}
	}

	int getValue(int address) {
		// Example: byte 0xFF reads as 255 unsigned and as -1 signed; 0xFFFF at size 2 becomes -1
		// the same way. Size 4 is returned unchanged because an int already holds 32 bits.
		int value = getRAMvalue(address, ((Integer) size.getSelectedItem()).intValue());
		if (type.getSelectedIndex() > 0) {
			// signed
			switch (((Integer) size.getSelectedItem()).intValue()) {
				case 1:
					return (byte) value;
				case 2:
					return (short) value;
			}
		}
		return value;
	}

	private int getRAMvalue(int address, int size) {
		// The lower address supplies the low bits. With bytes b0 to b3 at address a, size 2 yields
		// b1 << 8 | b0, and size 4 yields (b3 << 8 | b2) << 16 | (b1 << 8 | b0).
		if (size <= 1) {
			return system.getRAMvalue(address);
		}

		if (size == 2) {
			return getRAMvalue(address + 1, 1) << 8 | getRAMvalue(address, 1);
		}
		return getRAMvalue(address + 2, size - 2) << 16 | getRAMvalue(address, 2);
	}

	private boolean isConstraintSatisfied(RAMSearchEntry ramSearchEntry) {

		// Refreshes value and change count before comparing, so a test against old value sees the
		// current read.
		ramSearchEntry.updateValue();

		// value2 starts at -1 because the default case, reached when no radio button is selected,
		// never sets it.
		int value1, value2 = -1;

		try {
			switch (getCompareTo()) {
				case 0: // Old Value
					value1 = ramSearchEntry.getValue();
					value2 = ramSearchEntry.getOldValue();
					break;
				case 1: // Constant
					value1 = ramSearchEntry.getValue();
					// Constant, other-address and change-count inputs are parsed as hexadecimal,
					// so "1F" means 31 and a change count of "10" means 16.
					value2 = Integer.parseInt(compareToValues[1].getText(), 16);
					break;
				case 2: // Other RAM Value
					value1 = ramSearchEntry.getValue();
					value2 = getValue(Integer.parseInt(compareToValues[2].getText(), 16));
					break;
				case 3: // Number of Changes
					value1 = ramSearchEntry.getChanges();
					value2 = Integer.parseInt(compareToValues[3].getText(), 16);
					break;
				default:
					value1 = ramSearchEntry.getValue();
					break;
			}

			switch (getComparisonOperator()) {
				case 0: // ==
					if (value1 == value2) {
						return true;
					}
					return false;
				case 1: // !=
					if (value1 != value2) {
						return true;
					}
					return false;
				case 2: // <
					if (value1 < value2) {
						return true;
					}
					return false;
				case 3: // <=
					if (value1 <= value2) {
						return true;
					}
					return false;
				case 4: // >
					if (value1 > value2) {
						return true;
					}
					return false;
				case 5: // >=
					if (value1 >= value2) {
						return true;
					}
					return false;
			}

		} catch (Exception e) {
			// Unparsable or empty input, and any failure while reading, keeps the entry rather
			// than dropping it. A missing operator selection also falls through to keeping it.
			return true;
		}

		return true;
	}

	/**
	 * Both lookups return the index of the selected button, or -1 when none is selected; the index
	 * order fixes the case numbers in isConstraintSatisfied.
	 */
	private int getCompareTo() {
		for (int i = 0; i < compareTo.length; i++) {
			if (compareTo[i].isSelected()) {
				return i;
			}
		}
		return -1;
	}

	private int getComparisonOperator() {
		for (int i = 0; i < comparisonOperator.length; i++) {
			if (comparisonOperator[i].isSelected()) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Refreshes values and change counts of all remaining entries without filtering, then repaints
	 * so the table re-reads cells.
	 */
	public synchronized void updateValues() {
		for (RAMSearchEntry entry : entries) {
			entry.updateValue();
		}
		table.repaint();
	}

	/**
	 * Does nothing unless the window exists and is visible. With auto search on, each call filters
	 * the list and adds an undo step whenever entries drop.
	 */
	public static void update() {
		if (ramSearchWindow != null && ramSearchWindow.isVisible()) {
			if (ramSearchWindow.autoSearch.isSelected()) {
				ramSearchWindow.search();
			} else {
				ramSearchWindow.updateValues();
			}
		}

	}

	/**
	 * When tryOnly is true, an existing window is not shown again; only a first-time creation
	 * makes one visible.
	 */
	public static void open(Window parent, DebuggableSystem system, boolean tryOnly) {
		if (ramSearchWindow == null) {
			ramSearchWindow = new RAMSearchWindow(parent, system, Emulicious.isUseFrames());
			ramSearchWindow.setVisible(true);
		} else if (!tryOnly) {
			ramSearchWindow.setVisible(true);
		}
	}

	/**
	 * Swaps in the new system and rebuilds the full address list; does nothing when no window
	 * exists.
	 */
	public static void updateModel(DebuggableSystem system) {
		if (ramSearchWindow != null) {
			ramSearchWindow.system = system;
			ramSearchWindow.clear();
		}
	}

	/**
	 * Saves visibility, position and size under keys built from the class's simple name, the same
	 * keys the constructor reads. It then disposes the window and clears the singleton so the next
	 * open builds a fresh one.
	 */
	public static void close() {
		if (ramSearchWindow != null) {
			Emulicious.getProperties().setProperty("Window" + ramSearchWindow.getClass().getSimpleName() + "Open", "" + ramSearchWindow.isVisible());
			Emulicious.getProperties().setProperty("Window" + ramSearchWindow.getClass().getSimpleName() + "X", "" + ramSearchWindow.getX());
			Emulicious.getProperties().setProperty("Window" + ramSearchWindow.getClass().getSimpleName() + "Y", "" + ramSearchWindow.getY());
			Emulicious.getProperties().setProperty("Window" + ramSearchWindow.getClass().getSimpleName() + "Width", "" + ramSearchWindow.getWidth());
			Emulicious.getProperties().setProperty("Window" + ramSearchWindow.getClass().getSimpleName() + "Height", "" + ramSearchWindow.getHeight());
			ramSearchWindow.dispose();
			ramSearchWindow = null;
		}
	}

}
