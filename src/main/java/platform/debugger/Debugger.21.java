package platform.debugger;
import common.Properties;

import events.DefaultEventFilterModel;
import events.EventFilterModel;
import events.EventViewerTable;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.border.Border;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;
import platform.Emulicious;
import platform.EmuliciousIcons;
import platform.MemoryEditor;
import platform.TabbedPane;

@SuppressWarnings("MagicNumber")
public class Debugger implements SystemDebugger.SystemListener, SystemDebugger.BreakpointListener, SystemDebugger.MessageReceiver {
	private static final Color WINDOW_BACKGROUND_DARK_MODE = new Color(0x33393B);
	private static final Color WINDOW_FOREGROUND_DARK_MODE = new Color(0xE0E0E0);

	private MemoryEditor memoryEditor;
	private EventViewerTable eventViewer;

	private final javax.swing.JTable table;

	private JTable breakpoints;
	private JTable expressions_2;

	private final TabbedPane southTabbedPane;

	/**
	 * Each tab index stays Integer.MIN_VALUE until its tab has been created.
	 */
	int breakpointsTabIndex = Integer.MIN_VALUE;
	int expressionsTabIndex = Integer.MIN_VALUE;
	int memoryEditorTabIndex = Integer.MIN_VALUE;
	int eventsTabIndex = Integer.MIN_VALUE;

	private final JToggleButton logBreakpoints = new JToggleButton();

	private String eventFiltersProperty;

	private static final Border LINE_BORDER_DARK_MODE = BorderFactory.createLineBorder(LINE_BORDER_COLOR_DARK_MODE);
	final Window window;

	private void createAndAddBreakpointsTable(final TabbedPane tabbedPane) {
		// The tab index is captured before addTab, so it equals the new tab's index and the
		// toolbar buttons attach to that tab.
		final int index = tabbedPane.getTabCount();

		breakpointsTabIndex = tabbedPane.getTabCount();
		JTable table = BreakpointWindow.createBreakpointsTable(this);
		breakpoints = table;
		tabbedPane.addTab("Breakpoints", BreakpointWindow.createBreakpointsPanel(table, this));

		JButton button = new JButton();
		button.setIcon(new Icon() {
			@Override
			public void paintIcon(Component c, Graphics g, int x, int y) {
				Font font = g.getFont();
				Color color = g.getColor();

				g.setFont(new Font("Arial", Font.BOLD, 16));
				// Without a component, the glyph falls back to dark gray.
				g.setColor(c != null ? c.getForeground() : Color.DARK_GRAY);
				g.drawString("?", x + 3, y + 13);

				// The previous font and colour are restored so later painting on the same Graphics
				// is unaffected.
				g.setFont(font);
				g.setColor(color);
			}

			@Override
			public int getIconWidth() {
				return 14;
			}

			@Override
			public int getIconHeight() {
				return getIconWidth();
			}
		});
		button.setToolTipText("Show Expressions Help");
		button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent actionEvent) {
				ExpressionsHelpDialog.open(window, false);
			}
		});
		tabbedPane.addToolBarComponent(index, button);

		JToggleButton skipBreakpointsButton = new JToggleButton();
		skipBreakpointsButton.setIcon(DebuggerIcons.SkipBreakpointsIcon.UNSELECTED);
		skipBreakpointsButton.setSelectedIcon(DebuggerIcons.SkipBreakpointsIcon.SELECTED);
		skipBreakpointsButton.setToolTipText("Skip Breakpoints");
		skipBreakpointsButton.setModel(skipBreakpoints);
		skipBreakpointsButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent actionEvent) {
				// While breakpoints are skipped, the table is disabled. The ruler is repainted so
				// its markers reflect the new state.
				table.setEnabled(!skipBreakpointsButton.isSelected());
				ruler.repaint();
			}
		});
		tabbedPane.addToolBarComponent(index, skipBreakpointsButton);

		JButton button2 = new JButton();
		button2.setIcon(new Icon() {
			private final Color darkerGreen = Color.GREEN.darker();

			@Override
			public void paintIcon(final Component c, final Graphics g, final int x, final int y) {
				Graphics2D g2 = (Graphics2D) g;
				int width = getIconWidth();
				int height = getIconHeight();
				g2.setColor(darkerGreen);
				// The plus sign is drawn twice, first with a wider, darker stroke, so the brighter
				// inner stroke shows a dark outline.
				g2.setStroke(new BasicStroke(5));
				g2.drawLine(x + width / 2, y, x + width / 2, y + height);
				g2.drawLine(x, y + height / 2, x + width, y + height / 2);
				g2.setColor(Color.GREEN);
				g2.setStroke(new BasicStroke(3));
				g2.drawLine(x + width / 2, y, x + width / 2, y + height);
				g2.drawLine(x, y + height / 2, x + width, y + height / 2);
			}

			@Override
			public int getIconWidth() {
				return 14;
			}

			@Override
			public int getIconHeight() {
				return getIconWidth();
			}
		});
		button2.setToolTipText("Add Watchpoint");
		button2.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent actionEvent) {
				TableCellEditor cellEditor = table.getCellEditor();
				// Any pending cell edit is stopped before the dialog opens, so it isn't left open
				// behind it.
				if (cellEditor != null) {
					cellEditor.stopCellEditing();
				}
				new AddBreakpointDialog(window, debugger);
			}
		});
		tabbedPane.addToolBarComponent(index, button2);
	}

	private void createAndAddExceptionsTable(final TabbedPane tabbedPane) {
		final int index = tabbedPane.getTabCount();

		JTable table = BreakpointWindow.createExceptionsTable(this);
		tabbedPane.addTab("Exceptions", new DebuggerScrollPane(table));

		JToggleButton skipExceptionsButton = new JToggleButton();
		skipExceptionsButton.setIcon(DebuggerIcons.SKIP_EXCEPTIONS_ICON);
		skipExceptionsButton.setToolTipText("Skip Exceptions");
		skipExceptionsButton.setModel(skipExceptions);
		skipExceptionsButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent actionEvent) {
				table.setEnabled(!skipExceptionsButton.isSelected());
			}
		});
		tabbedPane.addToolBarComponent(index, skipExceptionsButton);
	}

	private void createAndAddEvents(final SystemDebugger systemDebugger, final TabbedPane tabbedPane) {
		eventsTabIndex = tabbedPane.getTabCount();
		// The event viewer follows the debugger table's font and selection colours, and switches
		// to dark colours when the table is darker.
		tabbedPane.addTab("Events", eventViewer = new EventViewerTable(systemDebugger.createEventModel()) {
			@Override
			public Color getForeground() {
				return shouldUseDarkMode() ? WINDOW_FOREGROUND_DARK_MODE : super.getForeground();
			}

			@Override
			public Color getSelectionForeground() {
				return Debugger.this.table.getSelectionForeground();
			}

			@Override
			public Color getTableForeground() {
				return Debugger.this.table.getForeground();
			}

			@Override
			public Color getBackground() {
				return shouldUseDarkMode() ? WINDOW_BACKGROUND_DARK_MODE : super.getBackground();
			}

			@Override
			public Color getSelectionBackground() {
				return Debugger.this.table.getSelectionBackground();
			}

			@Override
			public Color getTableBackground() {
				return Debugger.this.table.getBackground();
			}

			@Override
			public Font getFont() {
				return Debugger.this.table.getFont();
			}

			@Override
			protected Border getFilterBorder() {
				return shouldUseDarkMode() ? LINE_BORDER_DARK_MODE : super.getFilterBorder();
			}

			private boolean shouldUseDarkMode() {
				// Dark mode is inferred when the debugger table's background is darker (lower red)
				// than this viewer's own default background. It returns false while the outer
				// table is still null.
				if ((Debugger.this.table != null) && (super.getBackground() != null) && (Debugger.this.table.getBackground().getRed() < super.getBackground().getRed())) {
					return true;
				}
				return false;
			}

			@Override
			public int getFrame() {
				// While running, the frame is -1 instead of the viewer's frame.
				if (!Debugger.isSuspended()) {
					return -1;
				}
				return super.getFrame();
			}
		});
		loadEventFilters();

		JButton button = new JButton(EmuliciousIcons.EVENTS_ICON);
		button.setToolTipText("Open Event Viewer");
		button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent actionEvent) {
				Emulicious.openEventViewer();
			}
		});
		tabbedPane.addToolBarComponent(eventsTabIndex, button);
	}

	private void saveEventFilters() {
		EventFilterModel filterModel = eventViewer.getFilterModel();
		// Only a DefaultEventFilterModel can be turned into a string. Any other filter model is
		// not saved.
		if (filterModel instanceof DefaultEventFilterModel) {
			Emulicious.getProperties().setProperty(eventFiltersProperty, ((DefaultEventFilterModel) filterModel).toString(eventViewer.getModel()));
		}
	}

	private void loadEventFilters() {
		// The key is "Debugger" followed by the shared event filters property name.
		// saveEventFilters depends on this having run first to set the key.
		eventFiltersProperty = new StringBuilder().append("Debugger").append(Emulicious.getEventFiltersProperty()).toString();
		EventFilterModel filterModel = eventViewer.getFilterModel();
		if (filterModel instanceof DefaultEventFilterModel) {
			((DefaultEventFilterModel) filterModel).updateFromString(Emulicious.getProperties().getProperty(eventFiltersProperty), eventViewer.getModel());
		}
	}

	private void createAndAddConsole(final TabbedPane tabbedPane) {
		consoleTabIndex = tabbedPane.getTabCount();

		tabbedPane.addTab("Console", new DebuggerScrollPane(console));

		console.setEditable(false);

		JButton clearConsoleButton = new JButton("X");
		clearConsoleButton.setFont(clearConsoleButton.getFont().deriveFont(Font.BOLD));
		clearConsoleButton.setToolTipText("Clear Console");
		clearConsoleButton.setForeground(Color.GRAY);
		clearConsoleButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent actionEvent) {
				console.setText("");
			}
		});
		tabbedPane.addToolBarComponent(consoleTabIndex, clearConsoleButton);

		logBreakpoints.setIcon(DebuggerIcons.BREAKPOINTS_ICON);
		logBreakpoints.setToolTipText("Log Breakpoints");
		// The toggle's initial state comes from the saved property. A missing property parses as
		// false.
		logBreakpoints.setSelected(Boolean.parseBoolean(properties.getProperty("DebuggerConsoleLogBreakpoints")));
		tabbedPane.addToolBarComponent(consoleTabIndex, logBreakpoints);
	}

	int consoleTabIndex = Integer.MIN_VALUE;

	void appendToConsole(final String s) {
		// The console tab turns bold when output arrives while another tab is shown. Output
		// arriving while it is shown clears the bold.
		southTabbedPane.setBold(consoleTabIndex, southTabbedPane.getSelectedIndex() != consoleTabIndex);
		console.append(s);

		int lines = console.getLineCount();
		if (lines > 10000) {
			try {
				// Trimming starts once the console exceeds 10000 lines and removes an extra 1000,
				// so it doesn't run on every append. For example, 10001 lines cut everything
				// before line 1000, leaving 9001.
				console.replaceRange("", 0, console.getLineStartOffset(lines - 10000 - 1 + 1000));
			} catch (BadLocationException e) {
				// Ignore
			}
		}

		// The caret moves to the end so the console follows the newest output.
		console.setCaretPosition(console.getDocument().getLength());
	}

	private final JLabel ruler;

	private final Properties properties;

	void selectMemory(final int address) {
		// Negative addresses are ignored and leave the selected tab unchanged.
		if (address >= 0) {
			southTabbedPane.setSelectedIndex(memoryEditorTabIndex);
			memoryEditor.selectTabByName("CPU", null, address);
		}
	}

	void selectExpressionsTab() {
		southTabbedPane.setSelectedIndex(expressionsTabIndex);
	}

	public static void logMessage(final String s) {
		// This is a no-op until a Debugger instance has been assigned to the static field.
		if (debugger != null) {
			debugger.appendToConsole(s);
		}
	}

	static Debugger debugger;

	private JScrollPane createExpressionsTable(final DefaultTableModel model) {
		final DefaultCellEditor formatCellEditor = new DefaultCellEditor(new JComboBox<Object>(new Object[]{"Hexadecimal", "Decimal",
				"Unsigned", "Binary", "Array"}) {
			{
				setRenderer(new DefaultListCellRenderer() {
					@Override
					public Component getListCellRendererComponent(final JList<?> list, final Object value, final int index, final boolean isSelected, final boolean cellHasFocus) {
						Component component = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
						if (expressions_2 != null) {
							component.setForeground(isSelected ? getTableSelectionForeground() : expressions_2.getForeground());
							component.setBackground(isSelected ? getTableSelectionBackground() : expressions_2.getBackground());
						}
						return component;
					}
				});

				addPopupMenuListener(new PopupMenuListener() {
					@Override
					public void popupMenuWillBecomeVisible(final PopupMenuEvent popupMenuEvent) {
						// Do nothing
					}

					@Override
					public void popupMenuWillBecomeInvisible(final PopupMenuEvent popupMenuEvent) {
						// Closing the popup commits the chosen format at once rather than waiting
						// for focus loss.
						expressions_2.getCellEditor().stopCellEditing();
					}

					@Override
					public void popupMenuCanceled(final PopupMenuEvent popupMenuEvent) {
						// Do nothing
					}
				});
			}

			@Override
			protected boolean processKeyBinding(final KeyStroke keyStroke, final KeyEvent keyEvent, final int i, final boolean b) {
				// Any key binding first opens the popup and takes focus, so typed keys act on the
				// open list.
				if (!isPopupVisible()) {
					requestFocusInWindow();
					showPopup();
				}

				return super.processKeyBinding(keyStroke, keyEvent, i, b);
			}

			@Override
			public Font getFont() {
				return table.getFont();
			}
		});

		expressions_2 = new JTable(model) {
			@Override
			public boolean editCellAt(final int row, final int column, final EventObject eventObject) {
				if (eventObject instanceof KeyEvent) {
					int keyCode = ((KeyEvent) eventObject).getKeyCode();
					if ((keyCode >= 116 && keyCode <= 120) || keyCode == 27) {
						// F5 to F9 and Escape don't start editing
						return false;
					}
				}
				// Clicks with the menu shortcut key, Ctrl or Shift don't start editing, so they
				// can extend the selection instead.
				if (eventObject instanceof MouseEvent && (((MouseEvent) eventObject).getModifiers() & (Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | MouseEvent.CTRL_MASK | MouseEvent.SHIFT_MASK)) != 0) {
					return false;
				}
				return super.editCellAt(row, column, eventObject);
			}

			@Override
			public Color getForeground() {
				// These null checks cover calls made before the outer table is assigned, such as
				// during JTable construction.
				return (table != null) ? table.getForeground() : super.getForeground();
			}

			@Override
			public Color getSelectionForeground() {
				return table.getSelectionForeground();
			}

			@Override
			public Color getBackground() {
				return (table != null) ? table.getBackground() : super.getBackground();
			}

			@Override
			public Color getSelectionBackground() {
				return table.getSelectionBackground();
			}

			@Override
			public Color getGridColor() {
				Color color = super.getGridColor();
				// A white grid is replaced with gray. Any other grid colour is kept.
				if (color != null && color.equals(Color.WHITE)) {
					color = Color.GRAY;
				}
				return color;
			}

			@Override
			public Font getFont() {
				return (table != null) ? table.getFont() : super.getFont();
			}

			/**
			 * Applies the table's font and selection colours to the prepared editor component.
			 */
			@Override
			public Component prepareEditor(TableCellEditor editor, int row, int column) {
				Component component = super.prepareEditor(editor, row, column);
				if (component instanceof JComboBox) {
					// For a combo box, its editor component is styled rather than the combo
					// itself.
					Component editorComponent = ((JComboBox) component).getEditor().getEditorComponent();
					editorComponent.setFont(getFont());
					editorComponent.setForeground(getSelectionForeground());
					editorComponent.setBackground(getSelectionBackground());
				} else {
					component.setFont(getFont());
					component.setForeground(getSelectionForeground());
					component.setBackground(getSelectionBackground());
					if (component instanceof JTextComponent) {
						((JTextComponent) component).setCaretColor(component.getForeground());
					}
				}
				return component;
			}

			@Override
			public void updateUI() {
				// The format editor is installed on column 2 on every updateUI, including
				// look-and-feel changes. Sizing below assumes the model has at least three
				// columns.
				getColumnModel().getColumn(2).setCellEditor(formatCellEditor);
				super.updateUI();
				int width = 0;
				int height = 0;

				// Row height is the tallest rendered cell among all column 0 values and a column 2
				// cell showing "Hexadecimal". Column 0 is widened to fit its widest value.
				for (int row = 0; row < getRowCount(); row++) {
					Component c = getCellRenderer(row, 0).getTableCellRendererComponent(this, getValueAt(row, 0), false, false, row, 0);
					Dimension d = c.getPreferredSize();
					width = Math.max(width, d.width);
					height = Math.max(height, d.height);
				}
				Component c = getCellRenderer(0, 2).getTableCellRendererComponent(this, "Hexadecimal", false, false, 0, 2);
				Dimension d = c.getPreferredSize();
				height = Math.max(height, d.height);
				setRowHeight(height);

				getColumnModel().getColumn(0).setPreferredWidth(width + getIntercellSpacing().width);

				TableColumn column = getColumnModel().getColumn(1);
				TableCellRenderer renderer = column.getHeaderRenderer();
				if (renderer == null) {
					renderer = getTableHeader().getDefaultRenderer();
				}
				c = renderer.getTableCellRendererComponent(this, column.getHeaderValue(), false, false, -1, 1);
				width = c.getPreferredSize().width;
				// The maximum is reset to Integer.MAX_VALUE first. Otherwise setMinWidth could
				// clamp the width to an older, smaller maximum. Min and max are then set equal,
				// which fixes the column to its header text plus intercell spacing.
				column.setMaxWidth(Integer.MAX_VALUE);
				column.setMinWidth(width + getIntercellSpacing().width);
				column.setMaxWidth(width + getIntercellSpacing().width);

				column = getColumnModel().getColumn(2);
				width = formatCellEditor.getTableCellEditorComponent(this, "Hexadecimal", false, 0, 2).getPreferredSize().width;
				// As with column 1, the maximum is lifted before min and max are pinned. Here the
				// column is sized to the combo editor showing "Hexadecimal".
				column.setMaxWidth(Integer.MAX_VALUE);
				column.setMinWidth(width + getIntercellSpacing().width);
				column.setMaxWidth(width + getIntercellSpacing().width);
			}
		};
		// Moving focus elsewhere ends the current edit.
		expressions_2.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);

		expressions_2.setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {
			@Override
			public Component getTableCellRendererComponent(final javax.swing.JTable table, final Object o, final boolean b, final boolean b2, final int row, final int column) {
				Component component = super.getTableCellRendererComponent(table, o, b, b2, row, column);
				if (component instanceof JLabel) {
					JLabel label = (JLabel) component;
					if (column == 0) {
						// The final row always renders as the placeholder, whatever value it
						// holds.
						if (row == table.getRowCount() - 1) {
							label.setText("Add new Expression");
						} else if (o instanceof Expression) {
							Expression expression = ((Expression) o);
							label.setText(expression + " (=" + expression.getValueString() + ")");
						}
					}
				}
				return component;
			}
		});

		expressions_2.getTableHeader().setReorderingAllowed(false);
		expressions_2.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);

		expressions_2.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(final java.awt.event.MouseEvent mouseEvent) {
				if (mouseEvent.isPopupTrigger()) {
					showExpressionsPopupMenu(mouseEvent.getPoint());
				}
			}

			@Override
			public void mouseReleased(final java.awt.event.MouseEvent mouseEvent) {
				if (mouseEvent.isPopupTrigger()) {
					showExpressionsPopupMenu(mouseEvent.getPoint());
				}
			}
		});

		expressions_2.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "delete");
		expressions_2.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0), "delete");
		expressions_2.getActionMap().put("delete", new AbstractAction() {
			@Override
			public void actionPerformed(final ActionEvent actionEvent) {
				JTable table = (JTable) actionEvent.getSource();

				// The last row is the "Add new Expression" placeholder, so deletion stops before
				// it. Removal repeats while a row above the placeholder is still selected.
				while (table.getSelectedRow() >= 0 && table.getSelectedRow() < table.getRowCount() - 1) {
					model.removeRow(table.getSelectedRow());
				}
			}
		});

		restoreTraversalKeys(expressions_2);

		((DefaultCellEditor) expressions_2.getDefaultEditor(Object.class)).setClickCountToStart(1);

		// A keystroke on a selected cell starts editing and hands focus to the editor, so the
		// typed key goes into it.
		expressions_2.setSurrendersFocusOnKeystroke(true);

		// This is called again after the custom default renderer is installed, so the sizing in
		// updateUI measures the "(=value)" text.
		expressions_2.updateUI();
		expressions_2.setFillsViewportHeight(true);

		return new DebuggerScrollPane(expressions_2);
	}

}
