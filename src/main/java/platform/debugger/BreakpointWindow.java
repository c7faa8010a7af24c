/*
 * Builds and runs one shared debugger window with three parts: an exceptions table, a breakpoints
 * and watchpoints table with a watchpoint properties strip, and a console that logs breakpoint
 * hits. The static open method creates the single instance on first use, and close saves its
 * bounds and clears it. Both table models are static, created lazily the first time a table is
 * built, and read and write straight through the Debugger. The breakpoint model turns the
 * debugger's add, change and remove events into row events, while the window itself appends hits
 * to the console and repaints. Neither gets events until registerBreakpointListener attaches them.
 */
package platform.debugger;

import common.ComponentWrapper;
import common.ScreenUtilities;

import disassembler.Symbols;

import expressions.ParseException;
import expressions.UnknownVariableException;

import java.awt.AWTKeyStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;

import platform.Emulicious;

/**
 * Shows breakpoints and watchpoints.
 *
 */

@SuppressWarnings("serial")
class BreakpointWindow implements SystemDebugger.BreakpointListener {

	/**
	 * Fixed rows at the top of the exceptions table, in the order ExceptionsTableModel's switch
	 * cases 0 to 3 expect. Their count is also the offset subtracted from a row index to reach the
	 * error-code mapping for the rows below them.
	 */
	private static final String EXCEPTION_DESCRIPTIONS[] = new String[] {
			"Break on inconsistent state after interrupt",
			"Break on read of uninitialized memory",
			"Break on execution of data",
			"Break on bank swap at PC"
	};

	/**
	 * Upper bound on console lines. Once it is passed, breakpointHit removes a block of the oldest
	 * lines at once rather than one line per append.
	 */
	private static final int MAX_LINES = 10000;

	/**
	 * Single shared window, set only by open and reset to null by close. The constructor checks it
	 * to decide whether saved bounds should be restored.
	 */
	private static BreakpointWindow breakpointWindow;

	/**
	 * Holds either a JFrame or a JDialog, so the private helpers below cast to the concrete type
	 * for calls that Window itself does not offer.
	 */
	final Window window;
	private final JTable table;
	private final JTable exceptionsTable;
	private final JTextArea console;

	/**
	 * Shared across every table built by createBreakpointsTable and createExceptionsTable. close
	 * sets both to null so the next window gets fresh models, which then have to be registered
	 * again.
	 */
	private static BreakpointTableModel model;
	private static ExceptionsTableModel exceptionsModel;

	private final Debugger debugger;

	/**
	 * Lays out the exceptions panel above the breakpoints panel on the left and puts that stack in
	 * a vertical split above the console. The 0.8 resize weight gives most extra height to the
	 * tables. Saved size and position are then restored from properties.
	 */
	private BreakpointWindow(final Window parent, final Debugger debugger, final boolean useFrame) {
		this.window = useFrame ? new JFrame() : new JDialog();
		setTitle(Emulicious.TITLE + " - Breakpoints");
		this.window.setIconImages(parent.getIconImages());
		this.debugger = debugger;

		JTable table = createBreakpointsTable(debugger);
		this.table = table;
		// The console borrows colours and font from the breakpoints table at paint time, so it
		// follows the debugger's table theme without being updated separately.
		this.console = new JTextArea(4, 80) {
			public Color getForeground() { return table.getForeground(); }
			public Color getSelectedTextColor() { return table.getSelectionForeground(); }
			public Color getBackground() { return table.getBackground(); }
			public Color getSelectionColor() { return table.getSelectionBackground(); }
			public Font getFont() { return table.getFont(); }
		};
		final JCheckBox skipBreakpoints = new JCheckBox("Skip Breakpoints");
		// Sharing the debugger's button model keeps this checkbox in step with every other control
		// that toggles skipping. The listener only fires on user action, so the table's enabled
		// state is also set once by hand further down.
		skipBreakpoints.setModel(debugger.getSkipBreakpointsModel());
		skipBreakpoints.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				table.setEnabled(!skipBreakpoints.isSelected());
			}
		});
		JTable exceptionsTable = createExceptionsTable(debugger);
		this.exceptionsTable = exceptionsTable;
		JComponent exceptionsPanel = new JScrollPane(exceptionsTable);
		JPanel breakpointsPanel = createBreakpointsPanel(table, debugger);
		breakpointsPanel.setBorder(BorderFactory.createTitledBorder("Breakpoints"));
		breakpointsPanel.add(ComponentWrapper.wrapComponent(skipBreakpoints), BorderLayout.NORTH);
		// Initial sync of the table with the skip state, because the listener above only reacts to
		// later clicks.
		table.setEnabled(!skipBreakpoints.isSelected());
		// Selects the first row. With no breakpoints that row is the trailing "Add Breakpoint"
		// row.
		table.getSelectionModel().setSelectionInterval(0, 0);

		final JCheckBox skipExceptions = new JCheckBox("Skip Exceptions");
		skipExceptions.setModel(debugger.getSkipExceptionsModel());
		skipExceptions.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// Greys out the exceptions table while exceptions are skipped, in the same way the
				// breakpoints table follows its own checkbox.
				exceptionsTable.setEnabled(!skipExceptions.isSelected());
			}
		});
		JPanel exceptionsPanelWrapper = new JPanel(new BorderLayout());
		exceptionsPanelWrapper.setBorder(BorderFactory.createTitledBorder("Exceptions"));
		exceptionsPanelWrapper.add(ComponentWrapper.wrapComponent(skipExceptions), BorderLayout.NORTH);
		exceptionsPanelWrapper.add(exceptionsPanel);

		JPanel left = new JPanel(new BorderLayout());
		left.add(exceptionsPanelWrapper, BorderLayout.NORTH);
		left.add(breakpointsPanel, BorderLayout.CENTER);
		console.setEditable(false);
		JPanel rightPanel = new JPanel(new BorderLayout());
		rightPanel.add(new JScrollPane(console), BorderLayout.CENTER);
		final JButton clearButton = new JButton("Clear Log");
		clearButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(final ActionEvent e) {
				console.setText("");
			}
		});
		final JPanel clearButtonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		clearButtonPanel.add(clearButton);
		rightPanel.add(clearButtonPanel, BorderLayout.NORTH);

		// The top side of the split takes 80 percent of any resize, so the console grows slowly.
		JSplitPane pane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, true, left, rightPanel);
		pane.setResizeWeight(0.8f);
		window.add(pane, BorderLayout.CENTER);
		debugger.installRunActions(getRootPane());
		final JMenuBar menuBar = new JMenuBar();
		setJMenuBar(menuBar);
		menuBar.add(makeMenuAdd());

		// Saved bounds are applied only while no visible instance exists. If reading either size
		// value throws NumberFormatException, the window is packed to its preferred size. If
		// either position value does, the window is centred on the parent.
		if (breakpointWindow == null || !breakpointWindow.isVisible()) {
			// Restore size
			try {
				this.window.setSize(
						Emulicious.getProperties().getInt("Window" + getClass().getSimpleName() + "Width"),
						Emulicious.getProperties().getInt("Window" + getClass().getSimpleName() + "Height"));
			} catch (final NumberFormatException nfe) {
				this.window.pack();
			}
			// Restore position
			try {
				this.window.setLocation(
						Emulicious.getProperties().getInt("Window" + getClass().getSimpleName() + "X"),
						Emulicious.getProperties().getInt("Window" + getClass().getSimpleName() + "Y"));
			} catch (final NumberFormatException nfe) {
				this.window.setLocationRelativeTo(parent);
			}
		}
		// A saved position that lies on no current screen (for example after a monitor was
		// removed) would leave the window out of reach, so it is centred on the parent instead.
		if (ScreenUtilities.getScreenAt(getX(), getY()) == null) {
			this.window.setLocationRelativeTo(parent);
		}
	}

	/**
	 * Window has no setTitle, so the call is dispatched on the concrete type. Other Window types
	 * are silently ignored.
	 */
	private void setTitle(String title) {
		if (window instanceof JFrame) {
			((JFrame) window).setTitle(title);
		} else if (window instanceof JDialog) {
			((JDialog) window).setTitle(title);
		}
	}

	/**
	 * Both window types created by the constructor are RootPaneContainers, so null is returned
	 * only for some other Window.
	 */
	private JRootPane getRootPane() {
		if (window instanceof RootPaneContainer) {
			return ((RootPaneContainer) window).getRootPane();
		}
		return null;
	}

	/**
	 * Same dispatch as setTitle. A Window that is neither type gets no menu bar.
	 */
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

	/**
	 * These getters delegate to the underlying window. close reads them to persist the bounds
	 * under the same keys the constructor restores from.
	 */
	int getX() {
		return this.window.getX();
	}

	int getY() {
		return this.window.getY();
	}

	int getWidth() {
		return this.window.getWidth();
	}

	int getHeight() {
		return this.window.getHeight();
	}

	boolean isShowing() {
		return this.window.isShowing();
	}

	boolean isVisible() {
		return this.window.isVisible();
	}

	void setVisible(boolean b) {
		this.window.setVisible(b);
	}

	/**
	 * Builds the Add menu with one item, using Alt+A style mnemonics on both the menu and the
	 * item.
	 */
	private JMenu makeMenuAdd() {
		final JMenu menu = new JMenu("Add");
		menu.setMnemonic('a');
		final JMenuItem add = new JMenuItem("Add Watchpoint", 'a');
		menu.add(add);
		add.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(final ActionEvent e) {
				openAddWatchpointDialog();
			}
		});
		return menu;
	}

	/**
	 * Any edit in progress is committed first. Otherwise the half-typed cell would stay open while
	 * the dialog adds a breakpoint, and the model's insert listener would cancel the edit and lose
	 * the text.
	 */
	void openAddWatchpointDialog() {
		final TableCellEditor editor = table.getCellEditor();
		if (editor != null) {
			editor.stopCellEditing();
		}
		new AddBreakpointDialog(window, debugger);
		table.requestFocus();
	}

	/**
	 * Places the table in the debugger's scroll pane, with the watchpoint properties strip
	 * directly below it.
	 */
	static JPanel createBreakpointsPanel(JTable table, Debugger debugger) {
		JPanel propertiesPanel = new JPanel(new BorderLayout());
		propertiesPanel.add(debugger.new DebuggerScrollPane(table), BorderLayout.CENTER);
		propertiesPanel.add(createBreakpointProperties(table, debugger), BorderLayout.SOUTH);
		return propertiesPanel;
	}
	/*
	 * Helper layout shown below breakpoints table on the left side for watchpoint
	 * properties.
	 */
	private static JPanel createBreakpointProperties(final JTable table, final Debugger debugger) {
		// Height of one wrapped checkbox, used as the strip's minimum so it does not collapse to
		// nothing when no watchpoint is selected.
		final int height = ComponentWrapper.wrapComponent(new JCheckBox()).getPreferredSize().height;
		final JPanel breakpointProperties = new JPanel() {

			// Grows to the largest preferred height ever reported and never shrinks. For example,
			// starting at 24 and seeing 28 once while a watchpoint is shown, the strip then stays
			// 28 high even when empty. Switching the selection therefore does not make the table
			// jump.
			private int minHeight = height;

			@Override
			public Dimension getPreferredSize() {
				Dimension dim = super.getPreferredSize();
				if (dim.height > minHeight)
					minHeight = dim.height;
				else
					dim.height = minHeight;
				return dim;
			}

			@Override
			public Color getBackground() {
				// Once the table sits in a JViewport, the strip takes the colours of the scroll
				// pane around it (the viewport's parent), so the strip and the table border match.
				return table.getParent() instanceof JViewport ? table.getParent().getParent().getBackground() : super.getBackground();
			}

			@Override
			public Color getForeground() {
				return table.getParent() instanceof JViewport ? table.getParent().getParent().getForeground() : super.getForeground();
			}

		};
		breakpointProperties.setLayout(new FlowLayout(FlowLayout.LEFT));
		breakpointProperties.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 4));
		table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(final ListSelectionEvent e) {
				// Adjusting events are skipped so the strip is rebuilt only once per drag. A
				// multi-row selection passes -1, which getBreakpointAt maps to null, so the strip
				// is cleared.
				if (!e.getValueIsAdjusting()) {
					if (table.getSelectedRowCount() > 1)
						updateBreakpointProperties(debugger, breakpointProperties, -1);
					else
						updateBreakpointProperties(debugger, breakpointProperties, table.getSelectedRow());
				}
			}
		});
		// The strip is also rebuilt on any model change, because the selected row may now hold a
		// different breakpoint, or the watchpoint's read and write flags may have been changed
		// elsewhere.
		table.getModel().addTableModelListener(new TableModelListener() {

			@Override
			public void tableChanged(TableModelEvent e) {
				if (table.getSelectedRowCount() > 1)
					updateBreakpointProperties(debugger, breakpointProperties, -1);
				else
					updateBreakpointProperties(debugger, breakpointProperties, table.getSelectedRow());
			}
		});
		return breakpointProperties;
	}

	/**
	 * Creates the shared model on first use, so every breakpoints table shown shares the same rows
	 * and listener.
	 */
	static JTable createBreakpointsTable(Debugger debugger) {
		if (model == null) {
			model = new BreakpointTableModel(debugger);
		}
		return createBreakpointsTable(debugger, model);
	}

	private static JTable createBreakpointsTable(final Debugger debugger, final BreakpointTableModel model) {
		final JTable table = new JTable(model) {
			@Override
			public boolean editCellAt(final int rowIndex, final int vColIndex, final EventObject e) {
				// F5 through F9 never start an edit. Clicks with the menu-shortcut key, Ctrl or
				// Shift held also never start one, which leaves them for extending the selection.
				if (e instanceof KeyEvent) {
					final int keyCode = ((KeyEvent) e).getKeyCode();
					if (keyCode >= KeyEvent.VK_F5 && keyCode <= KeyEvent.VK_F9) {
						return false;
					}
				}
				if (e instanceof MouseEvent) {
					if ((((MouseEvent) e).getModifiers() & (Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | InputEvent.CTRL_MASK | InputEvent.SHIFT_MASK)) != 0) {
						return false;
					}
				}
				return super.editCellAt(rowIndex, vColIndex, e);
			};

			@Override
			public void setFont(final Font font) {
				// Ignores the font argument and applies the debugger's font to the active editor.
				// When none is active, it applies the font to the default Object editor's
				// component so the next edit already uses it.
				Component component = getEditorComponent();
				if (component == null) {
					component = getDefaultEditor(Object.class).getTableCellEditorComponent(this, null, false, 0, 0);
				}
				component.setFont(getFont());
			};

			@Override
			public Color getForeground() {
				return debugger.getTableForeground();
			}

			@Override
			public Color getSelectionForeground() {
				return debugger.getTableSelectionForeground();
			}

			@Override
			public Color getBackground() {
				return debugger.getTableBackground();
			}

			@Override
			public Color getSelectionBackground() {
				return debugger.getTableSelectionBackground();
			}

			@Override
			public Color getGridColor() {
				final Color color = super.getGridColor();
				// Swaps a white grid for gray. Any other grid colour, or null, is passed through.
				return color != null && color.equals(Color.WHITE) ? Color.GRAY : color; // Use Gray instead of White
			}
			@Override
			public Font getFont() {
				return debugger.getFont();
			}

			@Override
			public Component prepareEditor(final TableCellEditor editor, final int row, final int column) {
				// The editor shows the selection colours. The caret takes the foreground colour so
				// it stays visible on dark backgrounds.
				final Component component = super.prepareEditor(editor, row, column);
				component.setFont(getFont());
				component.setForeground(getSelectionForeground());
				component.setBackground(getSelectionBackground());
				if (component instanceof JTextComponent) {
					((JTextComponent) component).setCaretColor(component.getForeground());
				}
				return component;
			}

			@Override
			public void updateUI() {
				// Column sizes depend on the look and feel and the font, so they are recomputed
				// whenever the UI is replaced. The trailing add row always exists (the row count
				// is at least 1), so rendering row count minus 1 is always valid.
				super.updateUI();
				int width = getCellRenderer(0, 0).getTableCellRendererComponent(this, getValueAt(0, 0), false, false, 0, 0).getPreferredSize().width;
				TableColumn column = getColumnModel().getColumn(0);
				// The maximum is raised first because TableColumn clamps width to the current
				// maximum. Otherwise a new minimum larger than the old cap could not widen the
				// column. Min and max are then pinned to the checkbox width.
				column.setMaxWidth(Integer.MAX_VALUE);
				column.setMinWidth(width);
				column.setMaxWidth(width);
				TableColumn columnEnabled = getColumnModel().getColumn(1);
				TableCellRenderer headerRenderer = columnEnabled.getHeaderRenderer();
				if (headerRenderer == null) {
					headerRenderer = getTableHeader().getDefaultRenderer();
				}
				// The Suspend column is as wide as its header text plus intercell spacing, since
				// its cells are only checkboxes.
				width = headerRenderer.getTableCellRendererComponent(this, columnEnabled.getHeaderValue(), false, false, -1, 1).getPreferredSize().width;
				columnEnabled.setMaxWidth(Integer.MAX_VALUE);
				columnEnabled.setMinWidth(width + getIntercellSpacing().width);
				columnEnabled.setMaxWidth(width + getIntercellSpacing().width);
				// Keeps the address column wide enough for the "Add Breakpoint" placeholder shown
				// in the add row.
				getColumnModel().getColumn(2).setMinWidth(
						getCellRenderer(getRowCount() - 1, 2).getTableCellRendererComponent(this, "Add Breakpoint", false, false, getRowCount() - 1, 2).getPreferredSize().width
						+ getIntercellSpacing().width);
				int row = getRowCount() - 1;
				// Row height is the larger of the checkbox renderer's and the text renderer's
				// heights, both measured on the add row.
				setRowHeight(Math.max(
						getCellRenderer(row, 0).getTableCellRendererComponent(this, getValueAt(row, 0), false, false, row, 0).getPreferredSize().height,
						getCellRenderer(row, 2).getTableCellRendererComponent(this, getValueAt(row, 2), false, false, row, 2).getPreferredSize().height));
			}
		};
		model.addTableModelListener(new TableModelListener() {
			@Override
			public void tableChanged(TableModelEvent e) {
				if (e.getType() == TableModelEvent.INSERT) {
					// A newly inserted row is deselected so that adding a breakpoint does not grow
					// the current selection. Any edit is then cancelled, because the edited row
					// index may now point at a different breakpoint.
					table.getSelectionModel().removeSelectionInterval(e.getFirstRow(), e.getFirstRow());
				}
				TableCellEditor cellEditor = table.getCellEditor();
				if (cellEditor != null) {
					cellEditor.cancelCellEditing();
				}
			}
		});
		// Standard JTable client property that ends the edit when focus moves elsewhere.
		table.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
		table.setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {

			@Override
			public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected, final boolean hasFocus, final int row, final int column) {
				final Component component = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
				// The add row counts as enabled. Every other row reads its enabled flag from
				// column 0 through the model.
				final boolean enabled = row < table.getRowCount() - 1 ? (Boolean) table.getValueAt(row, 0) : true;
				if (component instanceof JComponent) {
					final JComponent jComponent = (JComponent) component;
					jComponent.setToolTipText(null);
					if (row < table.getRowCount() - 1) {
						if (!enabled) {
							jComponent.setToolTipText("<html>This breakpoint is disabled.<br />Disabled breakpoints are ignored completely.<br />You can use the left-most checkbox to enable it.</html>");
						} else if (column == 3) {
							// Any "<" in the user's condition is escaped before it goes into the
							// HTML tooltip, so it is not read as a tag. The help text always
							// follows.
							jComponent.setToolTipText("<html>"
									+ (value != null && !value.toString().isEmpty() ? value.toString().replace("<", "&lt;") + "<br /><br />" : "")
									+ "Conditions can use arbitrary expressions as described in the Expressions Help dialog."
									+ "<br>An example is <b>value != oldvalue</b> to only break when the value of the given address changed."
									+ "<br>Click the question mark (?) in this tab's toolbar at the top right for more examples.</html>");
						} else if (column == 4) {
							jComponent.setToolTipText("<html>"
									+ (value != null && !value.toString().isEmpty() ? value.toString().replace("<", "&lt;") + "<br /><br />" : "")
									+ "Here you can specify the message to print using arbitrary expressions as described in the Expressions Help dialog."
									+ "<br>You can use commas to concatenate strings."
									+ "<br>An example is the following:"
									+ "<br><b>\"Value changed from \",oldvalue,\" to \",value\"</b>"
									+ "<br>Click the question mark (?) in this tab's toolbar at the top right for more examples.</html>");
						} else if (value != null) {
							jComponent.setToolTipText(value.toString());
						}
					}
				}
				// Greys out every cell while the table is disabled (breakpoints skipped). The
				// description column is also greyed for a disabled breakpoint.
				component.setEnabled(table.isEnabled() && !(column == 5 && !enabled));
				// The row whose breakpoint is the one the debugger reports as hit (compared by
				// identity) is painted white on red. A row with an error is excluded so its red
				// error text stays readable.
				if (row < table.getRowCount() - 1 && getBreakpointAt(debugger, row) == debugger.getBreakpointHit() && !model.hasError(row)) {
					component.setForeground(Color.WHITE);
					component.setBackground(Color.RED);
				} else {
					component.setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
					component.setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
				}
				// The add row's model value is null, so its address cell shows the placeholder
				// text. In error rows, columns 3 and up show their value as red HTML with "<" and
				// ">" escaped, and nowrap keeps it on one line.
				if (column == 2 && row == table.getRowCount() - 1) {
					if (component instanceof JLabel) {
						((JLabel) component).setText("Add Breakpoint");
					}
				} else if (column >= 3 && model.hasError(row) && component instanceof JLabel && value != null) {
					((JLabel) component).setText("<html><body style=\"white-space:nowrap\"><font color=\"red\">"
							+ value.toString().replace("<", "&lt;").replace(">", "&gt;") + "</font></body></html>");
				}
				return component;
			}
		});
		table.setDefaultRenderer(Boolean.class, new TableCellRenderer() {

			// Captured while this renderer is being built, which is before setDefaultRenderer
			// replaces the entry. Because of that it holds the table's stock checkbox renderer,
			// which this one wraps.
			private final TableCellRenderer defaultBooleanRenderer = table.getDefaultRenderer(Boolean.class);

			@Override
			public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected, final boolean hasFocus, final int row, final int column) {
				final Component component = defaultBooleanRenderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
				final boolean enabled = row < table.getRowCount() - 1 ? (Boolean) table.getValueAt(row, 0) : true;
				if (component instanceof JComponent) {
					final JComponent jComponent = (JComponent) component;
					jComponent.setToolTipText(null);
					if (row < table.getRowCount() - 1) {
						if (!enabled) {
							jComponent.setToolTipText("<html>This breakpoint is disabled.<br />Disabled breakpoints are ignored completely.<br />You can use the left-most checkbox to enable it.</html>");
						} else if (column == 0) {
							// Tooltips explain the Enabled and Suspend checkboxes. A disabled
							// row's message takes precedence over both.
							jComponent.setToolTipText("<html>This breakpoint is enabled.<br>Enabled breakpoints always log to the Console.<br>You can make this breakpoint only log to Console by unchecking the checkbox in the Suspend column.</html>");
						} else if (column == 1) {
							jComponent.setToolTipText("<html>This breakpoint is set to "
									+ (((boolean) (Boolean) value) ? "suspend" : "<b>not</b> suspend")
									+ ". So it will only log to Console.<br>Enabled breakpoints always log to the Console but only suspend execution if this checkbox is checked.</html>");
						} else {
							jComponent.setToolTipText(value.toString());
						}
					}
				}
				// Same rule as the text renderer, except the Suspend checkbox, not the
				// description, is greyed for a disabled breakpoint.
				component.setEnabled(table.isEnabled() && !(column == 1 && !enabled));
				if (row < table.getRowCount() - 1 && getBreakpointAt(debugger, row) == debugger.getBreakpointHit() && !model.hasError(row)) {
					component.setForeground(Color.WHITE);
					component.setBackground(Color.RED);
				} else {
					component.setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
					component.setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
				}
				return component;
			}
		});
		((DefaultCellEditor) table.getDefaultEditor(Object.class)).setClickCountToStart(1);
		// Typing in a focused cell moves focus into the editor, so keys go straight into the text
		// field.
		table.setSurrendersFocusOnKeystroke(true);
		table.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
		table.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// Every even click count (2, 4, …) of the left button counts as a double click.
				// The add row maps to a null breakpoint and is ignored.
				if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() > 0 && (e.getClickCount() & 1) == 0) { // double click
					Breakpoint breakpoint = getBreakpointAt(debugger, table.getSelectedRow());
					if (breakpoint != null) {
						debugger.setSelection(breakpoint);
					}
				}
			}
		});
		table.getInputMap().put(KeyStroke.getKeyStroke("DELETE"), "delete");
		table.getInputMap().put(KeyStroke.getKeyStroke("BACK_SPACE"), "delete");
		table.getActionMap().put("delete", new AbstractAction() {

			@Override
			public void actionPerformed(final ActionEvent e) {
				// Breakpoints are removed from the highest selected index down. Removing a lower
				// row first would shift the later indexes onto different breakpoints.
				int[] selection = table.getSelectedRows();
				for (int i = selection.length - 1; i >= 0; i--) {
					debugger.removeBreakpoint(getBreakpointAt(debugger, selection[i]));
				}
			}
		});
		// Adds Tab and Shift+Tab to the focus traversal keys, so they move focus out of the table
		// instead of only between cells.
		restoreTraversalKeys(table);
		// The table fills the whole viewport, so the empty area below the rows shows the table
		// background and receives its clicks.
		table.setFillsViewportHeight(true);
		return table;
	}

	private static void restoreTraversalKeys(JTable table) {
		final Set<AWTKeyStroke> forward = new HashSet<AWTKeyStroke>(table.getFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS));
		forward.add(KeyStroke.getKeyStroke("TAB"));
		table.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, forward);
		final Set<AWTKeyStroke> backward = new HashSet<AWTKeyStroke>(table.getFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS));
		backward.add(KeyStroke.getKeyStroke("shift TAB"));
		table.setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, backward);
	}

	/**
	 * Creates the shared exceptions model on first use, in the same way as createBreakpointsTable.
	 */
	static JTable createExceptionsTable(Debugger debugger) {
		if (exceptionsModel == null) {
			exceptionsModel = new ExceptionsTableModel(debugger);
		}
		return createExceptionsTable(debugger, exceptionsModel);
	}

	private static JTable createExceptionsTable(final Debugger debugger, final ExceptionsTableModel model) {
		final JTable table = new JTable(model) {
			@Override
			public boolean editCellAt(final int rowIndex, final int vColIndex, final EventObject e) {
				// Same edit-start rules as the breakpoints table: F5 to F9 and modifier clicks
				// never open an editor.
				if (e instanceof KeyEvent) {
					final int keyCode = ((KeyEvent) e).getKeyCode();
					if (keyCode >= KeyEvent.VK_F5 && keyCode <= KeyEvent.VK_F9) {
						return false;
					}
				}
				if (e instanceof MouseEvent) {
					if ((((MouseEvent) e).getModifiers() & (Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | InputEvent.CTRL_MASK | InputEvent.SHIFT_MASK)) != 0) {
						return false;
					}
				}
				return super.editCellAt(rowIndex, vColIndex, e);
			};

			@Override
			public void setFont(final Font font) {
				Component component = getEditorComponent();
				if (component == null) {
					component = getDefaultEditor(Object.class).getTableCellEditorComponent(this, null, false, 0, 0);
				}
				component.setFont(getFont());
			};

			@Override
			public Color getForeground() {
				return debugger.getTableForeground();
			}

			@Override
			public Color getSelectionForeground() {
				return debugger.getTableSelectionForeground();
			}

			@Override
			public Color getBackground() {
				return debugger.getTableBackground();
			}

			@Override
			public Color getSelectionBackground() {
				return debugger.getTableSelectionBackground();
			}

			@Override
			public Color getGridColor() {
				final Color color = super.getGridColor();
				return color != null && color.equals(Color.WHITE) ? Color.GRAY : color; // Use Gray instead of White
			}

			@Override
			public Font getFont() {
				return debugger.getFont();
			}

			@Override
			public Component prepareEditor(final TableCellEditor editor, final int row, final int column) {
				final Component component = super.prepareEditor(editor, row, column);
				component.setFont(getFont());
				component.setForeground(getSelectionForeground());
				component.setBackground(getSelectionBackground());
				if (component instanceof JTextComponent) {
					((JTextComponent) component).setCaretColor(component.getForeground());
				}
				return component;
			}

			@Override
			public void updateUI() {
				super.updateUI();
				// Column sizes depend on the look and feel and the font, so they are recomputed
				// after each UI change.
				packColumns();
			}

			@Override
			public void tableChanged(TableModelEvent e) {
				super.tableChanged(e);
				// A HEADER_ROW event covering all columns is what fireTableStructureChanged sends,
				// as setErrorBreakpointMapping does. JTable rebuilds its columns then, which drops
				// the custom widths, so they are computed again.
				if (e.getType() == TableModelEvent.UPDATE && e.getColumn() == TableModelEvent.ALL_COLUMNS && e.getFirstRow() == TableModelEvent.HEADER_ROW) {
					packColumns();
				}
			}

			private void packColumns() {
				// Returns early while the table has no header, which a structure event can reach
				// before the header is created.
				if (getTableHeader() == null) {
					return;
				}
				// Column 0 is capped at the checkbox width, with the preferred width set to match.
				int width = getCellRenderer(0, 0).getTableCellRendererComponent(this, getValueAt(0, 0), false, false, 0, 0).getPreferredSize().width;
				TableColumn column = getColumnModel().getColumn(0);
				column.setPreferredWidth(width);
				column.setMaxWidth(width);
				TableColumn columnEnabled = getColumnModel().getColumn(1);
				TableCellRenderer headerRenderer = columnEnabled.getHeaderRenderer();
				if (headerRenderer == null) {
					headerRenderer = getTableHeader().getDefaultRenderer();
				}
				width = headerRenderer.getTableCellRendererComponent(this, columnEnabled.getHeaderValue(), false, false, -1, 1).getPreferredSize().width;
				columnEnabled.setMaxWidth(Integer.MAX_VALUE);
				columnEnabled.setMinWidth(width + getIntercellSpacing().width);
				columnEnabled.setMaxWidth(width + getIntercellSpacing().width);
				TableColumn descriptionColumn = getColumnModel().getColumn(2);
				// The description column is sized to the widest description over all rows, fixed
				// ones and error labels alike, plus spacing.
				width = 0;
				for (int row = 0; row < getRowCount(); row++) {
					width = Math.max(width, getCellRenderer(row, 2).getTableCellRendererComponent(this, getValueAt(row, 2), false, false, row, 2).getPreferredSize().width);
				}
				descriptionColumn.setMaxWidth(width + getIntercellSpacing().width);
				descriptionColumn.setPreferredWidth(width + getIntercellSpacing().width);
				// Row 0 is always a fixed exception row, so measuring it is valid whatever the
				// error mapping holds.
				setRowHeight(Math.max(
						getCellRenderer(0, 0).getTableCellRendererComponent(this, getValueAt(0, 0), false, false, 0, 0).getPreferredSize().height,
						getCellRenderer(0, 2).getTableCellRendererComponent(this, getValueAt(0, 2), false, false, 0, 2).getPreferredSize().height));
			}
		};
		table.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
		restoreTraversalKeys(table);
		table.setFillsViewportHeight(true);
		table.setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {

			@Override
			public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected, final boolean hasFocus, final int row, final int column) {
				final Component component = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
				final boolean enabled = row < table.getRowCount() - 1 ? (Boolean) table.getValueAt(row, 0) : true;
				if (component instanceof JComponent) {
					final JComponent jComponent = (JComponent) component;
					jComponent.setToolTipText(null);
					if (row < table.getRowCount() - 1) {
						if (!enabled) {
							jComponent.setToolTipText("<html>This exception breakpoint is disabled.<br />Disabled exception breakpoints are ignored completely.<br />You can use the left-most checkbox to enable it.</html>");
						} else if (column == 3) {
							// Escapes "<" in the current condition before placing it in the HTML
							// tooltip, then adds the help text.
							jComponent.setToolTipText("<html>"
									+ (!value.toString().isEmpty() ? value.toString().replace("<", "&lt;") + "<br /><br />" : "")
									+ "Conditions can use arbitrary expressions as described in the Expressions Help dialog."
									+ "<br>An example is <b>pc != $1234</b> to avoid breaking for this exception at the given PC."
									+ "<br>Click the question mark (?) in this tab's toolbar at the top right for more examples.</html>");
						} else if (column == 4) {
							jComponent.setToolTipText("<html>"
									+ (!value.toString().isEmpty() ? value.toString().replace("<", "&lt;") + "<br /><br />" : "")
									+ "Here you can specify the message to print using arbitrary expressions as described in the Expressions Help dialog."
									+ "<br>You can use commas to concatenate strings."
									+ "<br>An example is the following:"
									+ "<br><b>\"The register HL held the value \",hl,\" when an invalid access was made.\"</b>"
									+ "<br>Click the question mark (?) in this tab's toolbar at the top right for more examples.</html>");
						} else {
							jComponent.setToolTipText(value.toString());
						}
					}
				}
				// For a disabled exception the message column is greyed, and the whole table is
				// greyed while exceptions are skipped.
				component.setEnabled(table.isEnabled() && !(column == 4 && !enabled));
				return component;
			}
		});
		table.setDefaultRenderer(Boolean.class, new TableCellRenderer() {

			// Captures the stock Boolean renderer before it is replaced, so this wrapper can
			// delegate to it.
			private final TableCellRenderer defaultBooleanRenderer = table.getDefaultRenderer(Boolean.class);

			@Override
			public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected, final boolean hasFocus, final int row, final int column) {
				final Component component = defaultBooleanRenderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
				final boolean enabled = row < table.getRowCount() - 1 ? (Boolean) table.getValueAt(row, 0) : true;
				if (component instanceof JComponent) {
					final JComponent jComponent = (JComponent) component;
					jComponent.setToolTipText(null);
					if (row < table.getRowCount() - 1) {
						if (!enabled) {
							jComponent.setToolTipText("<html>This exception breakpoint is disabled.<br />Disabled exception breakpoints are ignored completely.<br />You can use the left-most checkbox to enable it.</html>");
						} else if (column == 0) {
							jComponent.setToolTipText("<html>This exception breakpoint is enabled.<br>Enabled breakpoints always log to the Console.<br>You can make this exception breakpoint only log to Console by unchecking the checkbox in the Suspend column.</html>");
						} else if (column == 1) {
							jComponent.setToolTipText("<html>This exception breakpoint is set to "
									+ (((boolean) (Boolean) value) ? "suspend" : "<b>not</b> suspend")
									+ ". So it will only log to Console.<br>Enabled exception breakpoints always log to the Console but only suspend execution if this checkbox is checked.</html>");
						} else {
							jComponent.setToolTipText(value.toString());
						}
					}
				}
				// The Suspend checkbox is greyed for a disabled exception, in line with the
				// breakpoints table.
				component.setEnabled(table.isEnabled() && !(column == 1 && !enabled));
				return component;
			}
		});
		((DefaultCellEditor) table.getDefaultEditor(Object.class)).setClickCountToStart(1);
		table.setSurrendersFocusOnKeystroke(true);
		// The mapping must be filled before the viewport is sized, because it sets the row count.
		// Filling it also fires a structure change that packs the columns.
		updateErrorBreakpoints(debugger); //will update the model with correct data
		// The visible height is capped at 8 rows. For example, 4 fixed rows plus 6 error codes
		// gives 10 rows, so 8 are shown and the rest scroll.
		table.setPreferredScrollableViewportSize(new Dimension(table.getPreferredScrollableViewportSize().width, table.getRowHeight() * Math.min(8, table.getRowCount())));
		return table;
	}

	/**
	 * Keeps only the error codes that have a label, in ascending order. Labels null, "A", null,
	 * "B" for codes 0 to 3 give the mapping [1, 3], so table row 4 is code 1 and row 5 is code 3.
	 * Nothing is stored before the exceptions model exists.
	 */
	private static void updateErrorBreakpoints(Debugger debugger) {
		List<Integer> indexes = new ArrayList<Integer>();
		for (int i = 0; i < debugger.getNumberOfErrorCodes(); i++) {
			if (debugger.getErrorBreakpointLabel(i) != null) {
				indexes.add(i);
			}
		}
		int[] errorBreakpoints = new int[indexes.size()];
		for (int i = 0; i < errorBreakpoints.length; i++) {
			errorBreakpoints[i] = indexes.get(i);
		}
		if (exceptionsModel != null) {
			exceptionsModel.setErrorBreakpointMapping(errorBreakpoints);
		}
	}

	/*
	 * Fills the panel shown below the breakpoints table with the properties of
	 * the selected watchpoint.
	 */
	static void updateBreakpointProperties(final Debugger debugger, final JPanel breakpointProperties, final int selectedRow) {
		// The strip is emptied and rebuilt on every call. Only a Watchpoint gets Write and Read
		// checkboxes. A row of -1, the add row or any out-of-range row maps to null and leaves the
		// strip empty.
		final Breakpoint breakpoint = getBreakpointAt(debugger, selectedRow);
		breakpointProperties.removeAll();
		if (breakpoint instanceof Watchpoint) {
			final Watchpoint watchpoint = (Watchpoint) breakpoint;
			final JCheckBox writeBox = new JCheckBox("Write", watchpoint.isWrite());
			// Non-opaque with a null foreground, so the checkbox inherits the strip's overridden
			// colours instead of keeping its own.
			writeBox.setOpaque(false);
			writeBox.setForeground(null);
			writeBox.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(final ActionEvent e) {
					// Each checkbox writes through to the debugger, which keeps the watchpoint's
					// flags. The checkbox holds no state of its own.
					debugger.setWatchpointWrite(watchpoint, writeBox.isSelected());
				}
			});
			breakpointProperties.add(writeBox);
			final JCheckBox readBox = new JCheckBox("Read", watchpoint.isRead());
			readBox.setOpaque(false);
			readBox.setForeground(null);
			readBox.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(final ActionEvent e) {
					debugger.setWatchpointRead(watchpoint, readBox.isSelected());
				}
			});
			breakpointProperties.add(readBox);
		}
		// revalidate is needed because children were added and removed, and repaint clears
		// anything left from the old contents.
		breakpointProperties.revalidate();
		breakpointProperties.repaint();
	}

	static Breakpoint getBreakpointAt(final Debugger debugger, final int row) {
		// Rows are indexes into the debugger's breakpoint list. Negative rows and the add row
		// (index equal to the list size) map to null.
		return row < 0 || row >= debugger.getBreakpoints().size() ? null : debugger.getBreakpoints().get(row);
	}

	@Override
	public void breakpointHit(final int address, final String message) {
		// A negative address means the hit has no address to show, so only the message is logged.
		if (address >= 0) {
			console.append(debugger.cpuAddressToString(address) + ": " + message + "\n");
		} else
			console.append(message + "\n");
		int lines = console.getLineCount();
		if (lines > MAX_LINES) {
			try {
				console.replaceRange("", 0, console.getLineStartOffset(lines - MAX_LINES - 1 + (MAX_LINES / 10)));
			} catch (final BadLocationException exc) {
			}
		}
		// Moves the caret to the end so the text area scrolls to the newest entry.
		console.setCaretPosition(console.getDocument().getLength());
		// Repainted so the renderers can paint the hit breakpoint's row red.
		table.repaint();
	}

	@Override
	public void breakpointHitCleared() {
		// Repaints so the red highlight of the previous hit disappears.
		table.repaint();
	}

	@Override
	public void breakpointsCleared() {
		//ignore
	}

	@Override
	public void breakpointAdded(final Breakpoint breakpoint) {
		//ignore
	}

	@Override
	public void breakpointChanged(final Breakpoint breakpoint) {
		//ignore
	}

	@Override
	public void breakpointRemoved(final Breakpoint breakpoint, int index, boolean modification) {
		//ignore
	}

	/**
	 * Rows mirror the debugger's breakpoint list, plus one trailing add row. Values are read and
	 * written through the Debugger rather than kept in DefaultTableModel's own storage. Debugger
	 * events become row events. A remove that is part of a modification followed by an add at the
	 * same index is reported as a single row update.
	 */
	static class BreakpointTableModel extends DefaultTableModel implements SystemDebugger.BreakpointListener {

		private final Debugger debugger;
		/**
		 * Index of a breakpoint removed as part of a modification, or -1. The next breakpointAdded
		 * uses it to report an update instead of an insert.
		 */
		private int removedIndex = -1;
		/**
		 * Per-row error text from failed condition or message edits. Slots are null when a row has
		 * no error, and the array grows only when a row needs an error stored.
		 */
		private String[] errors = {};

		BreakpointTableModel(final Debugger debugger) {
			super(new Object[] { "", "Suspend", "Address", "Condition", "Message", "Description" }, 0);
			this.debugger = debugger;
		}

		@Override
		public boolean isCellEditable(final int row, final int column) {
			// The add row only accepts an address. An invalid breakpoint can only have its address
			// retyped. Any other row can edit columns 0 to 4, and the description is never
			// editable.
			if (row == getRowCount() - 1) {
				return column == 2;
			}
			Breakpoint breakpoint = getBreakpointAt(debugger, row);
			if (breakpoint instanceof InvalidBreakpoint) {
				return column == 2;
			}
			return column <= 4;
		}

		@Override
		public void setValueAt(final Object aValue, final int row, final int column) {
			Breakpoint breakpoint = getBreakpointAt(debugger, row);
			switch (column) {
			case 0:
				if (breakpoint != null) {
					debugger.setBreakpointEnabled(breakpoint, (Boolean) aValue);
				}
				break;
			case 1:
				if (breakpoint != null) {
					debugger.setBreakpointSuspend(breakpoint, (Boolean) aValue);
				}
				break;
			case 2: //ADDRESS IS EDITED
				// Clearing the address removes the breakpoint. On the add row the breakpoint
				// passed is null.
				if (aValue.toString().isEmpty()) {
					debugger.removeBreakpoint(breakpoint);
					break;
				}
				// "a..b" gives a range, with values[0] as the start and values[1] as the end.
				final String[] values = aValue.toString().split("\\.\\.");
				boolean isHex = false;
				try {
					// The text counts as hex when everything after its first character parses, so
					// the first character can be a kind prefix: "p" for port, "0" for ROM, "v" for
					// VRAM, "s" for SRAM or "$" for CPU. For example, "$C000" and "pBF" are hex,
					// while "main" is not.
					Long.parseLong(values[0].substring(1), 16);
					isHex = true;
				} catch (final NumberFormatException e) {
				}
				final boolean isPort = isHex && values[0].charAt(0) == 'p';
				final boolean isRom = isHex && values[0].charAt(0) == '0';
				final boolean isVRAM = isHex && values[0].charAt(0) == 'v';
				final boolean isSRAM = isHex && values[0].charAt(0) == 's';
				final boolean isCpu = isHex && values[0].charAt(0) == '$';
				int address = -1;
				int end = -1;
				if (isHex) {
					if (isRom) {
						// Only the single leading "0" is stripped for ROM, since a zero inside the
						// number is a digit. The end loses a leading "0" only when more characters
						// follow.
						values[0] = values[0].substring(1);
						if (values.length > 1 && values[1].length() > 1 && values[1].charAt(0) == '0') {
							values[1] = values[1].substring(1);
						}
					}
					if (isPort) {
						values[0] = values[0].replaceAll("p", "");
						if (values.length > 1) {
							values[1] = values[1].replaceAll("p", "");
						}
					}
					if (isVRAM) {
						values[0] = values[0].replaceAll("v", "");
						if (values.length > 1) {
							values[1] = values[1].replaceAll("v", "");
						}
					}
					if (isSRAM) {
						values[0] = values[0].replaceAll("s", "");
						if (values.length > 1) {
							values[1] = values[1].replaceAll("s", "");
						}
					}
					if (isCpu) {
						values[0] = values[0].replaceAll("\\$", "");
						if (values.length > 1) {
							values[1] = values[1].replaceAll("\\$", "");
						}
					}
				}
				try {
					final long value = Long.parseLong(values[0], 16);
					// Values above Integer.MAX_VALUE, and negative ones such as from "$-1", are
					// clamped to Integer.MAX_VALUE. Text that still does not parse leaves address
					// at -1, which selects the string path further down.
					address = value < 0 || value > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) value;
				} catch (final NumberFormatException e) {
				}
				if (values.length > 1) {
					// The range end is first looked up as a symbol name, using the first symbol
					// found. Otherwise it is read as hex masked to 31 bits. If neither works, end
					// stays -1.
					final List<Symbols.Symbol> symbols = debugger.getSymbols().get(values[1]);
					final Symbols.Symbol symbol = symbols != null ? symbols.get(0) : null;
					if (symbol == null) { //didn't resolve
						try {
							end = (int) (Long.parseLong(values[1], 16) & 0x7FFFFFFF);
						} catch (final NumberFormatException e) {
						}
					} else {
						end = debugger.getSymbolAddress(symbol);
					}
				}
				if (address >= 0) {
					if (breakpoint != null && !(breakpoint instanceof InvalidBreakpoint)) {
						// The breakpoint is updated in place when its kind is unchanged: either a
						// CPU memory-location breakpoint retyped without a prefix, or all four
						// kind flags matching the breakpoint's current kind. "-1" stands for "no
						// end" when there is no range.
						if (debugger.isMemoryLocationBreakpoint(breakpoint) && !isPort && !isVRAM && !isSRAM && !isRom
								|| !(isPort ^ debugger.isPortBreakpoint(breakpoint)) && !(isVRAM ^ debugger.isVRAMbreakpoint(breakpoint))
								&& !(isSRAM ^ debugger.isSRAMbreakpoint(breakpoint)) && !(isRom ^ debugger.isROMbreakpoint(breakpoint))) {
							debugger.setBreakpointAddress(breakpoint, values[0], values.length > 1 ? values[1] : "-1");
						} else {
							// The kind of breakpoint changed, so it is recreated at the same index
							if (row < errors.length) {
								errors[row] = null;
							}
							// The index returned by removeBreakpoint is passed to the add call, so
							// the recreated breakpoint keeps its row. The removal is reported with
							// modification set, which the listener turns into a row update.
							int i = debugger.removeBreakpoint(breakpoint);
							if (isPort) {
								debugger.addPortBreakpoint(i, address, end);
							} else if (isVRAM) {
								debugger.addVRAMbreakpoint(i, address, end);
							} else if (isSRAM) {
								debugger.addSRAMbreakpoint(i, address, end);
							} else if (isRom) {
								debugger.addROMbreakpoint(i, address, end);
							} else {
								debugger.addBreakpoint(i, address, end);
							}
						}
					} else {
						// New breakpoints of the typed kind are appended. Only an unprefixed
						// address replaces an invalid breakpoint in place.
						if (isPort) {
							debugger.addPortBreakpoint(address, end);
						} else if (isVRAM) {
							debugger.addVRAMbreakpoint(address, end);
						} else if (isSRAM) {
							debugger.addSRAMbreakpoint(address, end);
						} else if (isRom) {
							debugger.addROMbreakpoint(address, end);
						} else if (breakpoint instanceof InvalidBreakpoint) {
							debugger.recreateInvalidBreakpoint((InvalidBreakpoint) breakpoint, address, end);
						} else {
							debugger.addBreakpoint(address, end);
						}
					}
				} else if (breakpoint instanceof InvalidBreakpoint) {
					// Text that is not a number, such as a symbol name, is passed on as strings
					// for the debugger to resolve. An invalid breakpoint is recreated, an existing
					// one is retargeted and the add row creates a new one.
					debugger.recreateInvalidBreakpoint((InvalidBreakpoint) breakpoint, values[0], values.length > 1 ? values[1] : "-1");
					
				} else if (breakpoint != null) {
					debugger.setBreakpointAddress(breakpoint, values[0], values.length > 1 ? values[1] : "-1");
				} else {
					debugger.addBreakpoint(values[0], values.length > 1 ? values[1] : "-1");
				}
				break;
			case 3:
				// Any earlier error for this row is cleared, and the row repainted, before the new
				// condition is tried. A successful edit therefore removes the red text.
				if (row < errors.length) {
					errors[row] = null;
					fireTableRowsUpdated(row, row);
				}
				if (breakpoint != null)
					try {
						debugger.setBreakpointCondition(breakpoint, aValue.toString());
					} catch (ParseException e) {
						if (errors.length <= row) {
							// Arrays.copyOf fills the new slots with null, so rows between the old
							// length and this one stay error-free.
							errors = Arrays.copyOf(errors, row + 1);
						}
						errors[row] = e.getMessage();
						fireTableRowsUpdated(row, row);
					} catch (UnknownVariableException e) {
						if (errors.length <= row) {
							errors = Arrays.copyOf(errors, row + 1);
						}
						errors[row] = e.getMessage();
						fireTableRowsUpdated(row, row);
					} catch (IsConstantException e) {
						if (errors.length <= row) {
							errors = Arrays.copyOf(errors, row + 1);
						}
						errors[row] = e.getMessage();
						fireTableRowsUpdated(row, row);
					}
				break;
			case 4:
				// Works like the condition column, except that IsConstantException is not caught
				// here.
				if (row < errors.length) {
					errors[row] = null;
					fireTableRowsUpdated(row, row);
				}
				if (breakpoint != null)
					try {
						debugger.setBreakpointMessage(breakpoint, aValue.toString());
					} catch (ParseException e) {
						if (errors.length <= row) {
							errors = Arrays.copyOf(errors, row + 1);
						}
						errors[row] = e.getMessage();
						fireTableRowsUpdated(row, row);
					} catch (UnknownVariableException e) {
						if (errors.length <= row) {
							errors = Arrays.copyOf(errors, row + 1);
						}
						errors[row] = e.getMessage();
						fireTableRowsUpdated(row, row);
					}
				break;
			}

		}

		@Override
		public Object getValueAt(final int row, final int column) {
			if (row < getRowCount() - 1) {
				Breakpoint breakpoint = getBreakpointAt(debugger, row);
				if (breakpoint != null) {
					switch (column) {
					case 0:
						return breakpoint.isEnabled();
					case 1:
						return breakpoint.isSuspend();
					case 2:
						// A range is shown only when the end lies past the start. The kind prefix
						// is added back only when both stored strings parse as hex. Example: a
						// port range stored as "10" and "1F" is shown as "p10..p1F". CPU and
						// symbolic ranges are shown without a prefix.
						if (breakpoint.getEnd() > breakpoint.getAddress()) {
							try {
								Long.parseLong(breakpoint.getAddressString(), 16);
								Long.parseLong(breakpoint.getEndString(), 16);
								if (debugger.isPortBreakpoint(breakpoint)) {
									return String.format("p%s..p%s", breakpoint.getAddressString(), breakpoint.getEndString());
								} else if (debugger.isROMbreakpoint(breakpoint)) {
									return String.format("0%s..0%s", breakpoint.getAddressString(), breakpoint.getEndString());
								} else if (debugger.isVRAMbreakpoint(breakpoint)) {
									return String.format("v%s..v%s", breakpoint.getAddressString(), breakpoint.getEndString());
								} else if (debugger.isSRAMbreakpoint(breakpoint)) {
									return String.format("s%s..s%s", breakpoint.getAddressString(), breakpoint.getEndString());
								}
							} catch (final NumberFormatException e) {
							}
							return String.format("%s..%s", breakpoint.getAddressString(), breakpoint.getEndString());
						}
						try {
							Long.parseLong(breakpoint.getAddressString(), 16);
							if (debugger.isPortBreakpoint(breakpoint)) {
								return String.format("p%s", breakpoint.getAddressString());
							} else if (debugger.isROMbreakpoint(breakpoint)) {
								return String.format("0%s", breakpoint.getAddressString());
							} else if (debugger.isVRAMbreakpoint(breakpoint)) {
								return String.format("v%s", breakpoint.getAddressString());
							} else if (debugger.isSRAMbreakpoint(breakpoint)) {
								return String.format("s%s", breakpoint.getAddressString());
							}
						} catch (final NumberFormatException e) {
						}
						return breakpoint.getAddressString();
					case 3:
						return breakpoint.getCondition();
					case 4:
						return breakpoint.getMessage();
					case 5:
						// An edit error takes precedence, then an invalid breakpoint's cause.
						// Otherwise a description is built, such as "Disabled " + location + "
						// Watchpoint: Read and Write" or "Line Breakpoint: " plus the source line
						// at the address.
						String disabled = breakpoint.isEnabled() ? "" : "Disabled ";
						if (row < errors.length && errors[row] != null) {
							return errors[row];
						}
						if (breakpoint instanceof InvalidBreakpoint) {
							return ((InvalidBreakpoint) breakpoint).getCause().getMessage();
						} else if (breakpoint instanceof Watchpoint) {
							Watchpoint watchpoint = (Watchpoint) breakpoint;
							return disabled + debugger.locationToString(breakpoint).toUpperCase() + " Watchpoint:" + (watchpoint.isRead() ? " Read" : "") + ((watchpoint.isRead() && watchpoint.isWrite()) ? " and" : "") + (watchpoint.isWrite() ? " Write" : "");
						}
						return disabled + "Line Breakpoint: " + debugger.getLine(breakpoint.getAddress());
					}
				}
			}
			return null;
		}

		@Override
		public Class<?> getColumnClass(final int columnIndex) {
			// Reporting Boolean for the first two columns gives them JTable's checkbox renderer
			// and editor.
			return columnIndex <= 1 ? Boolean.class : super.getColumnClass(columnIndex);
		}

		@Override
		public int getRowCount() {
			// The DefaultTableModel constructor calls this before the debugger field is assigned,
			// so the null check returns 0 during construction. Afterwards the count is the number
			// of breakpoints plus the add row.
			return debugger != null ? debugger.getNumberOfBreakpoints() + 1 : 0;
		}

		public boolean hasError(int row) {
			// A row counts as having an error when an edit failed on it or when it holds an
			// invalid breakpoint. The renderers use this to choose red text over the hit
			// highlight.
			return row < errors.length && errors[row] != null || getBreakpointAt(debugger, row) instanceof InvalidBreakpoint;
		}

		@Override
		public void breakpointHit(final int address, final String message) {
			//ignore
		}

		@Override
		public void breakpointHitCleared() {
			//ignore
		}

		@Override
		public void breakpointsCleared() {
		    // Any bulk clear is reported as a full data change, since the rows cannot be matched
		    // any more.
		    fireTableDataChanged();
		}

		@Override
		public void breakpointAdded(final Breakpoint breakpoint) {
			final int index = indexOf(breakpoint);
			if (index >= 0) {
				// The breakpoint is found by its position in the debugger's list. If it returns to
				// the index just freed by a modification, the row count has not changed, so only
				// an update is fired. The pending index is reset either way.
				if (index == removedIndex) {
					fireTableRowsUpdated(index, index);
				} else {
					fireTableRowsInserted(index, index);
				}
			}
			removedIndex = -1;
		}

		@Override
		public void breakpointChanged(final Breakpoint breakpoint) {
			final int index = indexOf(breakpoint);
			if (index >= 0) {
				fireTableRowsUpdated(index, index);
			}
		}

		@Override
		public void breakpointRemoved(final Breakpoint breakpoint, int index, boolean modification) {
			// A modification removal fires nothing yet, since an add at the same index is expected
			// to follow. A plain removal deletes the row straight away. The error slot at that
			// index is cleared either way.
			if (modification) {
				removedIndex = index;
			} else {
				removedIndex = -1;
				fireTableRowsDeleted(index, index);
			}
			if (index < errors.length) {
				errors[index] = null;
			}
		};

		private int indexOf(Breakpoint breakpoint) {
			return debugger.getBreakpoints().indexOf(breakpoint);
		}
	}

	/**
	 * Rows 0 to 3 are the fixed exception kinds in EXCEPTION_DESCRIPTIONS order. Each row after
	 * them maps through errorBreakpoints to a labelled error code. Every getter and setter
	 * branches on the row, in the same order, to the matching debugger accessors.
	 */
	static class ExceptionsTableModel extends DefaultTableModel {

		private final Debugger debugger;

		/**
		 * Error-code index for each row after the fixed ones, filled by updateErrorBreakpoints. It
		 * starts empty, so at first only the fixed rows exist.
		 */
		private int[] errorBreakpoints = new int[0];

		ExceptionsTableModel(final Debugger debugger) {
			super(new Object[] { "", "Suspend", "Description", "Condition", "Message" }, 0);
			this.debugger = debugger;
		}

		@Override
		public boolean isCellEditable(final int row, final int column) {
			// Only the description column is read-only.
			return column != 2;
		}

		@Override
		public void setValueAt(final Object aValue, final int row, final int column) {
			switch (column) {
			case 0:
				setEnabled(row, (Boolean) aValue);
				break;
			case 1:
				setSuspend(row, (Boolean) aValue);
				break;
			case 3:
				setCondition(row, aValue.toString());
				break;
			case 4:
				setMessage(row, aValue.toString());
				break;
			}
		}

		@Override
		public Object getValueAt(final int row, final int column) {
			switch (column) {
			case 0:
				return isEnabled(row);
			case 1:
				return isSuspend(row);
			case 2:
				return getDescription(row);
			case 3:
				return getCondition(row);
			case 4:
				return getMessage(row);
			}
			return null;
		}


		private boolean isEnabled(int row) {
			switch (row) {
			case 0:
				return debugger.isInterruptBreakpointEnabled();
			case 1:
				return debugger.isUninitializedMemoryBreakpointEnabled();
			case 2:
				return debugger.isDataExecutionBreakpointEnabled();
			case 3:
				return debugger.isBankSwapAtPCBreakpointEnabled();
			default:
				// Row 5, for example, reads errorBreakpoints[1]. A row outside the mapping would
				// throw ArrayIndexOutOfBoundsException.
				return debugger.isErrorBreakpointEnabled(errorBreakpoints[row - EXCEPTION_DESCRIPTIONS.length]);
			}
		}

		private void setEnabled(int row, boolean enabled) {
			switch (row) {
			case 0:
				debugger.setInterruptBreakpointEnabled(enabled);
				break;
			case 1:
				debugger.setUninitializedMemoryBreakpointEnabled(enabled);
				break;
			case 2:
				debugger.setDataExecutionBreakpointEnabled(enabled);
				break;
			case 3:
				debugger.setBankSwapAtPCBreakpointEnabled(enabled);
				break;
			default:
				debugger.setErrorBreakpointEnabled(errorBreakpoints[row - EXCEPTION_DESCRIPTIONS.length], enabled);
				break;
			}
			// Only enabling fires an update, because the enabled flag changes how the row's other
			// cells are greyed and what their tooltips say.
			fireTableRowsUpdated(row, row);
		}

		private boolean isSuspend(int row) {
			switch (row) {
			case 0:
				return debugger.isInterruptBreakpointSuspend();
			case 1:
				return debugger.isUninitializedMemoryBreakpointSuspend();
			case 2:
				return debugger.isDataExecutionBreakpointSuspend();
			case 3:
				return debugger.isBankSwapAtPCBreakpointSuspend();
			default:
				return debugger.isErrorBreakpointSuspend(errorBreakpoints[row - EXCEPTION_DESCRIPTIONS.length]);
			}
		}

		private void setSuspend(int row, boolean suspend) {
			switch (row) {
			case 0:
				debugger.setInterruptBreakpointSuspend(suspend);
				break;
			case 1:
				debugger.setUninitializedMemoryBreakpointSuspend(suspend);
				break;
			case 2:
				debugger.setDataExecutionBreakpointSuspend(suspend);
				break;
			case 3:
				debugger.setBankSwapAtPCBreakpointSuspend(suspend);
				break;
			default:
				debugger.setErrorBreakpointSuspend(errorBreakpoints[row - EXCEPTION_DESCRIPTIONS.length], suspend);
				break;
			}
		}

		private String getDescription(int row) {
			switch (row) {
			case 0:
			case 1:
			case 2:
			case 3:
				return EXCEPTION_DESCRIPTIONS[row];
			default:
				return debugger.getErrorBreakpointLabel(errorBreakpoints[row - EXCEPTION_DESCRIPTIONS.length]);
			}
		}

		private String getCondition(int row) {
			switch (row) {
			case 0:
				return debugger.getInterruptBreakpointCondition();
			case 1:
				return debugger.getUninitializedMemoryBreakpointCondition();
			case 2:
				return debugger.getDataExecutionBreakpointCondition();
			case 3:
				return debugger.getBankSwapAtPCBreakpointCondition();
			default:
				return debugger.getErrorBreakpointCondition(errorBreakpoints[row - EXCEPTION_DESCRIPTIONS.length]);
			}
		}

		private void setCondition(int row, String condition) {
			switch (row) {
			case 0:
				debugger.setInterruptBreakpointCondition(condition);
				break;
			case 1:
				debugger.setUninitializedMemoryBreakpointCondition(condition);
				break;
			case 2:
				debugger.setDataExecutionBreakpointCondition(condition);
				break;
			case 3:
				debugger.setBankSwapAtPCBreakpointCondition(condition);
				break;
			default:
				debugger.setErrorBreakpointCondition(errorBreakpoints[row - EXCEPTION_DESCRIPTIONS.length], condition);
				break;
			}
		}

		private String getMessage(int row) {
			switch (row) {
			case 0:
				return debugger.getInterruptBreakpointMessage();
			case 1:
				return debugger.getUninitializedMemoryBreakpointMessage();
			case 2:
				return debugger.getDataExecutionBreakpointMessage();
			case 3:
				return debugger.getBankSwapAtPCBreakpointMessage();
			default:
				return debugger.getErrorBreakpointMessage(errorBreakpoints[row - EXCEPTION_DESCRIPTIONS.length]);
			}
		}

		private void setMessage(int row, String message) {
			switch (row) {
			case 0:
				debugger.setInterruptBreakpointMessage(message);
				break;
			case 1:
				debugger.setUninitializedMemoryBreakpointMessage(message);
				break;
			case 2:
				debugger.setDataExecutionBreakpointMessage(message);
				break;
			case 3:
				debugger.setBankSwapAtPCBreakpointMessage(message);
				break;
			default:
				debugger.setErrorBreakpointMessage(errorBreakpoints[row - EXCEPTION_DESCRIPTIONS.length], message);
				break;
			}
		}

		@Override
		public Class<?> getColumnClass(final int columnIndex) {
			return columnIndex <= 1 ? Boolean.class : super.getColumnClass(columnIndex);
		}

		@Override
		public int getRowCount() {
			// The debugger null check also covers errorBreakpoints, whose initializer has not run
			// yet while the DefaultTableModel constructor calls this. After that the count is the
			// 4 fixed rows plus the mapped error codes.
			return debugger != null ? EXCEPTION_DESCRIPTIONS.length + errorBreakpoints.length : 0;
		}

		public void setErrorBreakpointMapping(int[] errorBreakpoints) {
			this.errorBreakpoints = errorBreakpoints;
			// A structure change makes JTable rebuild its columns. The exceptions table's
			// tableChanged override then re-packs the widths.
			fireTableStructureChanged();
		}
	}

	/**
	 * Only attaches the window and model that exist now. A window or model created afterwards has
	 * to be registered again, or it will miss hits and row events.
	 */
	public static void registerBreakpointListener(SystemDebugger debugger) {
		if (breakpointWindow != null) {
			debugger.addBreakpointListener(breakpointWindow);
		}
		if (model != null) {
			debugger.addBreakpointListener(model);
		}
	}

	/**
	 * Mirror of registerBreakpointListener for detaching from a debugger, such as before switching
	 * to another one.
	 */
	public static void unregisterBreakpointListener(SystemDebugger debugger) {
		if (breakpointWindow != null) {
			debugger.removeBreakpointListener(breakpointWindow);
		}
		if (model != null) {
			debugger.removeBreakpointListener(model);
		}
	}

	/**
	 * The first call creates and shows the window. Later calls show it again only when
	 * retainVisibility is false. Every call then tries to select the given breakpoint.
	 */
	public static void open(final Window parent, final Debugger debugger, Breakpoint atBreakpoint, final boolean retainVisibility) {
		if (breakpointWindow == null) {
			breakpointWindow = new BreakpointWindow(parent, debugger, Emulicious.isUseFrames());
			breakpointWindow.setVisible(true);
		} else if (!retainVisibility) {
			breakpointWindow.setVisible(true);
		}
		breakpointWindow.selectBreakpoint(atBreakpoint);
	}

	private void selectBreakpoint(Breakpoint breakpoint) {
		if (breakpoint == null) {
			table.getSelectionModel().setSelectionInterval(-1, -1);
		} else {
			int i = 0;
			// Breakpoints are compared by identity. If none matches, the current selection is left
			// as it is.
			for (final Breakpoint bp : debugger.getBreakpoints()) { //scrolls to the selected breakpoint
				if (bp == breakpoint) {
					table.getSelectionModel().setSelectionInterval(i, i);
					scrollRowToVisible(i);
					break;
				}
				i++;
			}
		}
	}

	private boolean scrollRowToVisible(int row) {
		Rectangle rc = table.getCellRect(row, 0, true);
		Rectangle r1 = table.getVisibleRect();
		rc.x = r1.x;
		rc.width = r1.width;
		// The target rectangle covers the full visible width and half the visible height, starting
		// a quarter height above the row. With a 400-pixel view and a row at y=1000 it spans 900
		// to 1100, so the row ends up in the middle half. The method returns true only if the view
		// actually scrolled.
		rc.height = r1.height / 2;
		rc.y -= rc.height / 2; // Keep the row near the middle of the visible area
		table.scrollRectToVisible(rc);
		if (table.getVisibleRect().y != r1.y) {
			return true;
		}
		return false;
	}

	public static void updateModel(Debugger debugger) {
		updateErrorBreakpoints(debugger);
		if (breakpointWindow != null) {
			// Unlike the initial sizing, the width here comes from the table's preferred size, and
			// the height is again capped at 8 rows.
			breakpointWindow.exceptionsTable.setPreferredScrollableViewportSize(new Dimension(breakpointWindow.exceptionsTable.getPreferredSize().width, breakpointWindow.exceptionsTable.getRowHeight() * Math.min(8, breakpointWindow.exceptionsTable.getRowCount())));
		}
	}

	public static void close() {
		//save size and position
		if (breakpointWindow != null) {
			// Bounds are stored under "Window" + "BreakpointWindow" + key, the same keys the
			// constructor reads, together with whether the window was open.
			Emulicious.getProperties().setProperty("Window" + breakpointWindow.getClass().getSimpleName() + "Open", breakpointWindow.isVisible() + "");
			Emulicious.getProperties().setProperty("Window" + breakpointWindow.getClass().getSimpleName() + "X", breakpointWindow.getX() + "");
			Emulicious.getProperties().setProperty("Window" + breakpointWindow.getClass().getSimpleName() + "Y", breakpointWindow.getY() + "");
			Emulicious.getProperties().setProperty("Window" + breakpointWindow.getClass().getSimpleName() + "Width", breakpointWindow.getWidth() + "");
			Emulicious.getProperties().setProperty("Window" + breakpointWindow.getClass().getSimpleName() + "Height", breakpointWindow.getHeight() + "");
			breakpointWindow.dispose();
			breakpointWindow = null;
		}
		// Models are dropped even when no window existed, so the next tables built get fresh
		// models that must be registered again.
		model = null;
		exceptionsModel = null;
	}
}
