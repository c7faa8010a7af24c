package platform.debugger;
import assembler.Z80Instruction;
import common.MenuItem;
import common.Properties;
import disassembler.Z80Disassembler;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JRootPane;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import platform.Emulicious;
import platform.MemoryEditor;

public class Debugger implements SystemDebugger.SystemListener, SystemDebugger.BreakpointListener, SystemDebugger.MessageReceiver {
	private static final Set<String> TOOLBAR_MENUS = new HashSet<String>(Arrays.asList("Navigate", "Run", "Tools"));
	/**
	 * Filled by makeToolBar and read by updateToolBarButtons to reach the button that mirrors each
	 * menu item.
	 */
	private final Map<JMenuItem, AbstractButton> TOOL_BAR_MENU_MAP = new IdentityHashMap<JMenuItem, AbstractButton>();
	private static final Color WINDOW_BACKGROUND_DARK_MODE = new Color(0x33393B);
	private static final Color WINDOW_FOREGROUND_DARK_MODE = new Color(0xE0E0E0);

	private final JTable table;
	SystemDebugger systemDebugger;

	private final JMenu menuRun;
	private final MenuItem menuItemUndo = new MenuItem("Undo");
	private final MenuItem menuItemRedo = new MenuItem("Redo");
	private final MenuItem menuItemBreakpoints = new MenuItem("Breakpoints", 98); //$NON-NLS-1$
	private final MenuItem menuItemTracer = new MenuItem("Trace Logger", 116); //$NON-NLS-1$
	private final MenuItem menuItemProfiler = new MenuItem("Profiler", 112); //$NON-NLS-1$
	private final MenuItem menuItemCoverage = new MenuItem("Coverage", 103); //$NON-NLS-1$
	private final MenuItem menuItemPlotter = new MenuItem("Plotter", 111); //$NON-NLS-1$
	private final MenuItem menuItemRamWatch = new MenuItem("RAM Watch", 119); //$NON-NLS-1$
	private final MenuItem menuItemRamSearch = new MenuItem("RAM Search", 101); //$NON-NLS-1$
	private final MenuItem menuItemExpressionsHelp = new MenuItem("Expressions", 101);

	private final JToolBar toolBar;

	private int[] memory;
	private util.map.Map<String> portNames;

	private File prfFile;

	private final Properties properties;
	final Window window;
	static Debugger debugger;

	@SuppressWarnings("serial")
	class DebuggerMenu extends JMenu {
		/**
		 * Menu that switches to dark colors when the table uses a dark theme.
		 * 
		 * @param s Menu label
		 */
		public DebuggerMenu(String s) {
			super(s);
		}

		@Override
		public Color getBackground() {
			return (shouldUseDarkMode()) ? WINDOW_BACKGROUND_DARK_MODE : super.getBackground();
		}

		@Override
		public Color getForeground() {
			return (shouldUseDarkMode()) ? WINDOW_FOREGROUND_DARK_MODE : super.getForeground();
		}

		private boolean shouldUseDarkMode() {
			// Reads super.getBackground() rather than getBackground(), so the check is not fed the
			// dark color this override returns. Only the red channel is compared: a table red of
			// 0x33 (51) below a menu red of 238 selects dark mode.
			if (table != null && super.getBackground() != null && table.getBackground().getRed() < super.getBackground().getRed())
				return true;
			return false;
		}
	}

	private JMenu makeMenuTools() {
		final Properties properties = this.properties;
		JMenu menu = new DebuggerMenu("Tools");
		menu.setMnemonic('t');

		menu.add(menuItemBreakpoints);
		menuItemBreakpoints.setAction(new AbstractAction(menuItemBreakpoints.getText()) {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				Debugger.openBreakpointWindow();
			}
		});
		menuItemBreakpoints.setIcon(DebuggerIcons.BREAKPOINTS_ICON);

		menu.add(menuItemTracer);
		menuItemTracer.setAction(new AbstractAction(menuItemTracer.getText()) {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				TracerWindow.open(window, Debugger.this, systemDebugger, false);
			}
		});
		menuItemTracer.setIcon(DebuggerIcons.TRACE_LOGGER_ICON);

		menu.add(menuItemProfiler);
		menuItemProfiler.setAction(new AbstractAction(menuItemProfiler.getText()) {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				ProfilerWindow.open(window, Debugger.this, prfFile, false);
			}
		});
		menuItemProfiler.setIcon(DebuggerIcons.PROFILER_ICON);

		menu.add(menuItemCoverage);
		menuItemCoverage.setAction(new AbstractAction(menuItemCoverage.getText()) {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				CoverageWindow.open(window, Debugger.this, false);
			}
		});
		menuItemCoverage.setIcon(DebuggerIcons.HEATMAP_ICON);		

		menu.add(menuItemPlotter);
		menuItemPlotter.setAction(new AbstractAction(menuItemPlotter.getText()) {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				PlotterWindow.open(window, memory, false);
			}
		});
		menuItemPlotter.setIcon(DebuggerIcons.PLOTTER_ICON);		

		menuItemRamWatch.setAction(new AbstractAction(menuItemRamWatch.getText()) {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				RAMWatchWindow.open(window, debugger, false);
			}
		});
		menu.add(menuItemRamWatch);
		menuItemRamWatch.setIcon(DebuggerIcons.RAM_WATCH_ICON);

		menuItemRamSearch.setAction(new AbstractAction(menuItemRamSearch.getText()) {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				RAMSearchWindow.open(window, systemDebugger, false);
			}
		});
		menu.add(menuItemRamSearch);
		menuItemRamSearch.setIcon(DebuggerIcons.RAM_SEARCH_ICON);
		
		menu.addSeparator();
		final JCheckBoxMenuItem menuItemEnableAssembler = new JCheckBoxMenuItem("Open Assembler When Typing");
		menu.add(menuItemEnableAssembler);
		menuItemEnableAssembler.setAction(new AbstractAction(menuItemEnableAssembler.getText()) {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				AbstractButton menuItem = (AbstractButton) e.getSource();
				// The flag is persisted, and the table's key listener is added or removed to
				// match. Each toggle changes the listener once.
				properties.setProperty("EnableAssembler", String.valueOf(menuItem.isSelected()));
				if (menuItem.isSelected())
					table.addKeyListener(assemblerKeyListener);
				else
					table.removeKeyListener(assemblerKeyListener);
			}
		});
		menuItemEnableAssembler.setIcon(DebuggerIcons.ASSEMBLER_ICON);

		menu.addSeparator();
		Emulicious.installToolsMenu(menu);

		// Removes the last "Debugger" entry added by installToolsMenu, so the debugger's own Tools
		// menu does not offer to open itself. Only one match is removed.
		for (int i = menu.getItemCount() - 1; i >= 0; i--) {
			if ("Debugger".equals(menu.getItem(i).getText())) {
				menu.remove(i);
				break;
			}
		}
		
		menu.addSeparator();

		MenuItem menuItem = new MenuItem("Disassembler Settings...", 115);
		menu.add(menuItem);
		menuItem.setAction(new AbstractAction(menuItem.getText()) {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				// Captured before the dialog, so only a change to this setting forces a full
				// re-disassembly. Other setting changes just refresh the existing lines.
				boolean allowRAM = Boolean.parseBoolean(properties.getProperty("DisassemblerAllowCallsToUnknownRAM"));

				DisassemblerSettingsDialog dialog = new DisassemblerSettingsDialog(window);
				if (dialog.getResult()) {
					if (Boolean.parseBoolean(properties.getProperty("DisassemblerAllowCallsToUnknownRAM")) != allowRAM) {
						updateDisassembly();
					}
					else {
						updateDisassemblyLines();
					}
					updateHighlighter();
				}
			}
		});

		// Re-reads the stored EnableAssembler flag each time the menu opens, so the checkbox
		// matches the property.
		menu.addMenuListener(new MenuListener() {
			@Override
			public void menuSelected(MenuEvent e) {
				menuItemEnableAssembler.setSelected(Boolean.parseBoolean(properties.getProperty("EnableAssembler")));
			}
			@Override
			public void menuDeselected(MenuEvent e) {
			}
			@Override
			public void menuCanceled(MenuEvent e) {
			}			
		});
		return menu;
	}

	private JMenu makeMenuHelp() {
		JMenu menu = new DebuggerMenu("Help");
		menu.setMnemonic('h');

		menu.add(menuItemExpressionsHelp);
		menuItemExpressionsHelp.setAction(new AbstractAction(menuItemExpressionsHelp.getText()) {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				ExpressionsHelpDialog.open(window, false);
			}
		});

		return menu;
	}

	private JToolBar makeToolBar(final JMenuBar existingJMenuBar) {
		final JToolBar mainToolBar = new JToolBar() {
			@Override
			public Color getBackground() {
				return (shouldUseDarkMode()) ? WINDOW_BACKGROUND_DARK_MODE : super.getBackground();
			}

			@Override
			public Color getForeground() {
				// Returns null, not super's color, when not dark. The nested toolbar buttons treat
				// null as "use your own foreground".
				return (shouldUseDarkMode()) ? WINDOW_FOREGROUND_DARK_MODE : null;
			}

			private boolean shouldUseDarkMode() {
				if (table != null && super.getBackground() != null && table.getBackground().getRed() < super.getBackground().getRed())
					return true;
				return false;
			}
			
			@Override
			protected void paintBorder(Graphics g) {
				// The toolbars are non-opaque, so the background is filled here before the border
				// is drawn.
				g.setColor(getBackground());
				g.fillRect(0, 0, getWidth(), getHeight());
				super.paintBorder(g);
			}
		};
		mainToolBar.setOpaque(false);
		mainToolBar.setFloatable(false);

		// Button that hides the toolbar
		JButton button = new JButton();
		button.setFocusable(false);
		button.setOpaque(false);
		button.setBackground(null);
		button.setIcon(new Icon() {
			@Override
			public void paintIcon(Component c, Graphics g, int x, int y) {
				Graphics2D g2 = (Graphics2D) g;
				g2.setColor(Color.GRAY);
				g2.setStroke(new BasicStroke(5));
				g2.drawLine(x + 2, y + 2, x + 10, y + 10);
				g2.drawLine(x + 10, y + 2, x + 2, y + 10);
				
				g2.setColor(Color.WHITE);
				g2.setStroke(new BasicStroke(4));
				g2.drawLine(x + 2, y + 2, x + 10, y + 10);
				g2.drawLine(x + 10, y + 2, x + 2, y + 10);
			}

			@Override
			public int getIconWidth() {
				return 12;
			}

			@Override
			public int getIconHeight() {
				return 12;
			}
		});
		button.setBorderPainted(false);
		button.setToolTipText("Hide Toolbar");
		mainToolBar.add(button);
		button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Removing the toolbar needs validate so the layout reclaims its space, then
				// repaint.
				window.remove(mainToolBar);
				window.validate();
				window.repaint();
			}
		});

		for (int i = 0; i < existingJMenuBar.getMenuCount(); i++) {
			JMenu menu = existingJMenuBar.getMenu(i);
			if (TOOLBAR_MENUS.contains(menu.getText())) {
				JToolBar toolBar = new JToolBar(menu.getText()) {
					@Override
					public Color getBackground() {
						return mainToolBar.getBackground();
					}					
					@Override
					public Color getForeground() {
						return mainToolBar.getForeground();
					}
					
					@Override
					protected void paintBorder(Graphics g) {
						g.setColor(getBackground());
						g.fillRect(0, 0, getWidth(), getHeight());
						super.paintBorder(g);
					}
				};
				toolBar.setOpaque(false);
				mainToolBar.add(toolBar);
				boolean separatorPending = false;
				// Separators only set a flag. A run of separators becomes one, and a trailing
				// separator is dropped.
				for (int j = 0; j < menu.getItemCount(); j++) {
					JMenuItem jMenuItem = menu.getItem(j);
					if (jMenuItem == null) {
						separatorPending = true;
					} else if ((jMenuItem instanceof JCheckBoxMenuItem || jMenuItem.getAction() != null) && jMenuItem.getIcon() != null) {
						if (separatorPending)
							toolBar.addSeparator();

						final Icon icon = jMenuItem.getIcon();
						AbstractButton button2 = (jMenuItem instanceof JCheckBoxMenuItem) ? new JToggleButton() {
							@Override
							public Color getForeground() {
								Color toolbarForeground = toolBar.getForeground();
								return (toolbarForeground != null) ? toolbarForeground : super.getForeground();
							}
						} : new JButton() {
							@Override
							public Color getForeground() {
								Color toolbarForeground = toolBar.getForeground();
								return (toolbarForeground != null) ? toolbarForeground : super.getForeground();
							}
						};
						// Share the menu item's model so both stay in sync
						button2.setModel(jMenuItem.getModel());
						button2.setOpaque(false);
						button2.setBackground(null);
						button2.setFocusable(false);
						if (!(button2 instanceof JToggleButton))
							button2.setBorderPainted(false);

						if (icon != null) {
							button2.setIcon(icon);
							button2.setDisabledIcon(jMenuItem.getDisabledIcon());
							button2.setSelectedIcon(jMenuItem.getSelectedIcon());
							button2.setDisabledSelectedIcon(jMenuItem.getDisabledSelectedIcon());
							button2.setToolTipText(jMenuItem.getText());
							button2.setText(null);
						} else {
							button2.setText(jMenuItem.getText());
						}

						toolBar.add(button2);
						TOOL_BAR_MENU_MAP.put(jMenuItem, button2);
						separatorPending = false;
					}
				}
			}
		}

		return mainToolBar;
	}

	private void updateToolBarButtons() {
		JMenuBar existingJMenuBar = getJMenuBar();
		for (int i = 0; i < existingJMenuBar.getMenuCount(); i++) {
			final JMenu menu = existingJMenuBar.getMenu(i);
			if (TOOLBAR_MENUS.contains(menu.getText())) {
				MenuListener[] menuListeners = menu.getMenuListeners();
				// Let the menu's last listener refresh its items' state
				menuListeners[menuListeners.length - 1].menuSelected(null);
				for (int j = 0; j < menu.getItemCount(); j++) {
					JMenuItem jMenuItem = menu.getItem(j);
					// Any item passing this test got a button in makeToolBar, so the lookup is
					// non-null only while the menu's contents are the same as when the toolbar was
					// built. Checkbox items without an action are skipped here, though makeToolBar
					// gave them buttons.
					if (jMenuItem != null && jMenuItem.getAction() != null && jMenuItem.getIcon() != null) {
						AbstractButton button = TOOL_BAR_MENU_MAP.get(jMenuItem);
						KeyStroke accelerator = jMenuItem.getAccelerator();
						String accelText = "";
						if (accelerator != null) {
							int mod = accelerator.getModifiers();
							if (mod > 0)
								accelText = KeyEvent.getKeyModifiersText(mod) + "+";
							// A key code of 0 marks a typed-character stroke, so the key char is
							// shown instead. For example, Ctrl with F5 gives "Ctrl+F5", padded to
							// "   Ctrl+F5" after the item text.
							int kc = accelerator.getKeyCode();
							if (kc != 0)
								accelText += KeyEvent.getKeyText(kc);
							else
								accelText += accelerator.getKeyChar();
							if (!(accelText.isEmpty()))
								accelText = "   " + accelText;
						}
						button.setToolTipText(jMenuItem.getText() + accelText);
					}
				}
				// Undoes the simulated menuSelected when the menu is not actually open.
				if (!menu.isPopupMenuVisible())
					menuListeners[menuListeners.length - 1].menuDeselected(null);
			}
		}
	}

	int getDestination(Z80Disassembler.SourceLine line) {
		if (line.getInstruction() != null) {
			Z80Instruction instruction = line.getInstruction();
			if (instruction.isRet())
				return systemDebugger.mapToRomAddress(systemDebugger.getReturnAddress());
			else if (instruction.getOpCode() == 0xE9)
				return systemDebugger.mapToRomAddress(systemDebugger.getRegisterValue(2));
		}
		return Z80Disassembler.getDestination(line.getAddress(), systemDebugger.getRamRomMap());
	}

	boolean canOpenReferenceHierarchy() {
		if (table.getSelectedRow() >= 0) {
			Z80Disassembler.SourceLine line = (Z80Disassembler.SourceLine) table.getValueAt(table.getSelectedRow(), 1);
			// A negative address means a non-instruction row. That row qualifies when the next row
			// holds an instruction or a label.
			if (line.getAddress() >= 0) {
				if (hasLabel(line) || getDataSize(line) == 2)
					return true;
				else
					if (line.getInstruction() != null && ((line.getInstruction().hasDestination() && (hasLabel(getDestination(line)) || systemDebugger.isRAMaddress(line.getInstruction().getArg()))) || Z80Disassembler.getPortReferenceHierarchy(line, portNames) != null))
						return true;
			} else if (table.getSelectedRow() + 1 < table.getRowCount()) {
				Z80Disassembler.SourceLine nextLine = (Z80Disassembler.SourceLine) table.getValueAt(table.getSelectedRow() + 1, 1);
				if (nextLine.getInstruction() != null || hasLabel(nextLine))
					return true;
			}
		}
		return false;
	}

	boolean canSelectReferencedMemory() {
		// A negative access address means the current instruction touches no memory.
		if (getMemoryAccessAddress(getCurrentInstruction()) >= 0)
			return true;
		return false;
	}

	/**
	 * Binds each Run item's accelerator on the component, so it fires while focus is anywhere
	 * inside it. The keystroke serves as both the input-map key and the action-map key. Undo and
	 * Redo are left out.
	 */
	void installRunActions(JComponent component) {
		if (component.getActionMap() == null || component.getInputMap() == null)
			return;

		for (Component menuComponent : menuRun.getMenuComponents()) {
			if (menuComponent != menuItemUndo && menuComponent != menuItemRedo && menuComponent instanceof MenuItem) {
				MenuItem menuItem = (MenuItem) menuComponent;
				component.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(menuItem.getAccelerator(), menuItem.getAccelerator());
				component.getActionMap().put(menuItem.getAccelerator(), menuItem.getAction());
			}
		}
	}

	/**
	 * Removes the action bound to the keystroke as well as the keystroke binding itself.
	 */
	public static void removeAction(KeyStroke accelerator) {
		JRootPane rootPane = getRootPane();
		if (rootPane != null && accelerator != null) {
			InputMap inputMap = rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
			Object action = inputMap.get(accelerator);
			rootPane.getActionMap().remove(action);
			inputMap.remove(accelerator);			
		}
	}

	/**
	 * Does nothing when there is no root pane or any argument is null.
	 */
	public static void addAction(String actionName, KeyStroke accelerator, Action listener) {
		JRootPane rootPane = getRootPane();
		if (rootPane != null && actionName != null && accelerator != null && listener != null) { 
			rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(accelerator, actionName);
			rootPane.getActionMap().put(actionName, listener);
		}
	}

	void openROMaddressInMemoryEditor(int startAddress, int endAddress) {
		MemoryEditor.openROMaddress(window, platform.Emulicious.memoryEditorModel, startAddress, endAddress);
	}

	void openRAMaddressInMemoryEditor(int startAddress, int endAddress) {
		// RAM and SRAM addresses are mapped through systemDebugger first, while ROM addresses are
		// passed unchanged.
		MemoryEditor.openRAMaddress(window, platform.Emulicious.memoryEditorModel, systemDebugger.mapAddress(startAddress), systemDebugger.mapAddress(endAddress));
	}

	void openSRAMaddressInMemoryEditor(int startAddress, int endAddress) {
		MemoryEditor.openSRAMaddress(window, platform.Emulicious.memoryEditorModel, systemDebugger.mapAddress(startAddress), systemDebugger.mapAddress(endAddress));
	}

	private static void openBreakpointWindow() {
		openBreakpointWindow(null);
	}

	private static void openBreakpointWindow(Breakpoint breakpoint) {
		openBreakpointWindow(breakpoint, false);
	}

	private static void openBreakpointWindow(boolean readOnly) {
		openBreakpointWindow(null, readOnly);
	}

	/**
	 * Does nothing when no debugger instance is set. systemDebugger is registered as a breakpoint
	 * listener on every open.
	 */
	private static void openBreakpointWindow(final Breakpoint breakpoint, boolean readOnly) {
		if (debugger != null) {
			BreakpointWindow.open(debugger.window, debugger, breakpoint, readOnly);
			BreakpointWindow.registerBreakpointListener(debugger.systemDebugger);
		}
	}

	Breakpoint getBreakpointAt(Point point) {
		int row = point.y / table.getRowHeight();
		// Row comes from y divided by row height, which assumes all rows are equally high: y=47
		// with height 16 gives row 2. It is read from the model, so view and model rows must
		// match.
		Z80Disassembler.SourceLine sourceLine = (Z80Disassembler.SourceLine) table.getModel().getValueAt(row, 1);
		// A negative address marks a non-code row. Such a row is tried as RAM, then SRAM, then
		// port, and the first non-negative match decides the breakpoint kind.
		int ramRow = (sourceLine.getAddress() < 0) ? getRamAddressAtRow(row) : -1;
		int sramRow = (sourceLine.getAddress() < 0 && ramRow < 0) ? getSRamAddressAtRow(row) : -1;
		int portRow = (sourceLine.getAddress() < 0 && ramRow < 0 && sramRow < 0) ? getPortAtRow(row) : -1;

		if (sourceLine.getAddress() >= 0 || ramRow >= 0 || sramRow >= 0 || portRow >= 0) {
			if (sourceLine.getAddress() >= 0)
				return getBreakpoint(row);
			if (ramRow >= 0)
				return getRAMbreakpoint(ramRow);
			if (sramRow >= 0)
				return getSRAMbreakpoint(sramRow);
			if (portRow >= 0)
				return getPortBreakpoint(portRow);
		}
		return null;
	}
}
