package platform.debugger;
import common.MenuItem;
import common.Properties;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.HashSet;

import javax.swing.AbstractAction;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import javax.swing.table.DefaultTableModel;
import platform.Emulicious;

@SuppressWarnings("serial")
public class Debugger implements SystemDebugger.SystemListener, SystemDebugger.BreakpointListener,
		SystemDebugger.MessageReceiver {
	
	@SuppressWarnings("serial")
	class DebuggerMenu extends JMenu {
		public DebuggerMenu(String name) {
			super(name);
		}
		
		/**
		 * Dark mode is inferred by comparing only the red channel: a table background darker than
		 * the menu's own background switches the menu to the dark colors. It stays false while the
		 * table is still null during construction.
		 */
		private boolean shouldUseDarkMode() {
			// These calls use super.getBackground() because this class overrides getBackground(),
			// and calling the override from here would recurse.
			if (table != null && super.getBackground() != null) {
				Color tableBackground = table.getBackground();
				Color menuBackground = super.getBackground();
				if (tableBackground.getRed() < menuBackground.getRed())
					return true;
			}
			
			return false;
		}

		@Override
		public Color getBackground() {
			if (shouldUseDarkMode())
				return WINDOW_BACKGROUND_DARK_MODE;
			return super.getBackground();
		}
		
		@Override
		public Color getForeground() {
			if (shouldUseDarkMode())
				return WINDOW_FOREGROUND_DARK_MODE;
			return super.getForeground();
		}
	}
	
	final Window window;
	private final Properties properties;
	private final JToolBar toolBar;
	private final JTable table;
	static Debugger debugger;
	
	private boolean highlighting_2;
	private boolean highlightWhileRunning;
	private final DefaultTableModel expressionsTableModel;
	private File highlighterFile;
	
	private JMenu makeMenuView() {
		final JTable table = this.table;
		final Properties properties = this.properties;
		
		final JMenu menu = new DebuggerMenu("View");
		menu.setMnemonic('v');
		final JCheckBoxMenuItem menuItemHideToolbar = new JCheckBoxMenuItem("Hide Toolbar");
		menu.add(menuItemHideToolbar);
		menuItemHideToolbar.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				if (menuItemHideToolbar.isSelected()) {
					window.remove(toolBar);
				} else {
					window.add(toolBar, BorderLayout.PAGE_START);
				}

				// After adding or removing a component the layout must be revalidated, and the old
				// toolbar area repainted.
				window.validate();
				window.repaint();
			}
		});

		menu.add(makeMenuCpuGraph());

		menu.addSeparator();

		Emulicious.addFontMenus(menu);
		
		menu.addSeparator();

		addDebuggerThemeOptions(menu);

		menu.addSeparator();
		
		menu.add(makeMenuSyntaxHighlighting());
		
		final JCheckBoxMenuItem menuItemShowAddresses = new JCheckBoxMenuItem("Show Addresses");
		menu.add(menuItemShowAddresses);
		menuItemShowAddresses.setAction(new AbstractAction(menuItemShowAddresses.getText()) {
			public void actionPerformed(ActionEvent event) {
				if (menuItemShowAddresses.isSelected()) {
					properties.setProperty("DebuggerShowAddresses", "true");
				} else {
					properties.remove("DebuggerShowAddresses");
				}
				// Showing or hiding addresses changes column contents, so the table is repacked
				// before it is repainted.
				packDisassemblerTable();
				table.repaint();
			}
		});

		final JCheckBoxMenuItem menuItemShowByteCode = new JCheckBoxMenuItem("Show Byte Code");
		menu.add(menuItemShowByteCode);
		menuItemShowByteCode.setAction(new AbstractAction(menuItemShowByteCode.getText()) {
			public void actionPerformed(ActionEvent event) {
				if (menuItemShowByteCode.isSelected()) {
					properties.setProperty("DebuggerShowByteCode", "true");
				} else {
					properties.remove("DebuggerShowByteCode");
				}
				packDisassemblerTable();
				table.repaint();
			}
		});

		final JCheckBoxMenuItem menuItemDisplayMemoryValues = new JCheckBoxMenuItem("Display Memory Values");
		menu.add(menuItemDisplayMemoryValues);
		menuItemDisplayMemoryValues.setAction(new AbstractAction(menuItemDisplayMemoryValues.getText()) {
			public void actionPerformed(ActionEvent event) {
				// The default for this option is on, so only the off state is stored.
				if (!menuItemDisplayMemoryValues.isSelected()) {
					properties.setProperty("DebuggerDisplayMemoryValues", "false");
				} else {
					properties.remove("DebuggerDisplayMemoryValues");
				}
				table.repaint();
			}
		});
		
		final JCheckBoxMenuItem menuItemGrayAddressAndByteCode = new JCheckBoxMenuItem("Use Gray for Address and Byte Code");
		menu.add(menuItemGrayAddressAndByteCode);
		menuItemGrayAddressAndByteCode.setAction(new AbstractAction(menuItemGrayAddressAndByteCode.getText()) {
			public void actionPerformed(ActionEvent event) {
				// Unlike the neighbouring options, this one is always stored as an explicit "true"
				// or "false" rather than removed.
				properties.setProperty("DebuggerGrayAddressAndByteCode", ""+menuItemGrayAddressAndByteCode.isSelected());
				table.repaint();
			}
		});		
		final JCheckBoxMenuItem menuItemBoldAddressAndByteCode = new JCheckBoxMenuItem("Use Bold Font for Address and Byte Code");
		menu.add(menuItemBoldAddressAndByteCode);
		menuItemBoldAddressAndByteCode.setAction(new AbstractAction(menuItemBoldAddressAndByteCode.getText()) {
			public void actionPerformed(ActionEvent event) {
				properties.setProperty("DebuggerBoldAddressAndByteCode", ""+menuItemBoldAddressAndByteCode.isSelected());
				table.repaint();
			}
		});
		menu.addSeparator();
		
		final JCheckBoxMenuItem menuItemShowCoverage = new JCheckBoxMenuItem("Show Coverage");
		menu.add(menuItemShowCoverage);
		menuItemShowCoverage.setAction(new AbstractAction(menuItemShowCoverage.getText()) {
			public void actionPerformed(ActionEvent event) {
				if (!menuItemShowCoverage.isSelected()) {
					properties.setProperty("DebuggerShowCoverage", "false");
				} else {
					properties.remove("DebuggerShowCoverage");
				}
				table.repaint();
			}
		});
		
		final JCheckBoxMenuItem menuItemHighlightTrace = new JCheckBoxMenuItem("Highlight Trace");
		menu.add(menuItemHighlightTrace);
		menuItemHighlightTrace.setAction(new AbstractAction(menuItemHighlightTrace.getText()) {
			public void actionPerformed(ActionEvent event) {
				if (!menuItemHighlightTrace.isSelected()) {
					properties.setProperty("DebuggerHighlightTrace", "false");
				} else {
					properties.remove("DebuggerHighlightTrace");
				}
				table.repaint();
			}
		});
		
		menu.addSeparator();
		final JCheckBoxMenuItem menuItemDisplayOffsets = new JCheckBoxMenuItem("Display Addresses as File Offsets");
		menu.add(menuItemDisplayOffsets);
		menuItemDisplayOffsets.setAction(new AbstractAction(menuItemDisplayOffsets.getText()) {
			public void actionPerformed(ActionEvent event) {
				if (menuItemDisplayOffsets.isSelected()) {
					properties.setProperty("DebuggerDisplayOffsets", "true");
				} else {
					properties.remove("DebuggerDisplayOffsets");
				}
				// File offsets also change what the coverage window shows, so it is refreshed
				// along with the disassembler.
				CoverageWindow.update();
				packDisassemblerTable();
				table.repaint();
			}
		});
		
		menu.addMenuListener(new MenuListener() {
			@Override
			public void menuSelected(MenuEvent e) {
				// The toolbar's hidden state is read from whether it is attached to the window. It
				// is not kept in properties, so it does not persist.
				menuItemHideToolbar.setSelected(toolBar.getParent() == null);
				menuItemShowAddresses.setSelected(Boolean.parseBoolean(properties.getProperty("DebuggerShowAddresses")));
				menuItemShowByteCode.setSelected(Boolean.parseBoolean(properties.getProperty("DebuggerShowByteCode")));
				// these options are stored only as "false" when off and removed when on
				menuItemDisplayMemoryValues.setSelected(!"false".equals(properties.getProperty("DebuggerDisplayMemoryValues")));
				menuItemHighlightTrace.setSelected(!"false".equals(properties.getProperty("DebuggerHighlightTrace")));
				menuItemShowCoverage.setSelected(!"false".equals(properties.getProperty("DebuggerShowCoverage")));
				menuItemDisplayOffsets.setSelected(Boolean.parseBoolean(properties.getProperty("DebuggerDisplayOffsets")));
				menuItemGrayAddressAndByteCode.setSelected(Boolean.parseBoolean(properties.getProperty("DebuggerGrayAddressAndByteCode")));
				menuItemBoldAddressAndByteCode.setSelected(Boolean.parseBoolean(properties.getProperty("DebuggerBoldAddressAndByteCode")));
			}
			
			@Override public void menuDeselected(MenuEvent e) {}
			@Override public void menuCanceled(MenuEvent e) {}
		});
		
		return menu;
	}
	
	/**
	 * This method is static so menus outside a debugger can offer the same theme options. In that
	 * case debugger may be null, and only the preference is stored.
	 */
	public static void addDebuggerThemeOptions(JMenu menu) {
		int highlightingPreference = Emulicious.getProperties().getInt("HighlightingPreference");
		final JRadioButtonMenuItem menuItemHighlightingPreferenceSystem = new JRadioButtonMenuItem("Prefer System Theme", highlightingPreference == 0);
		// Preference values are 0 for system, 1 for light and -1 for dark. On Mac OS X the system
		// option is never added, and a stored 0 is shown as light.
		if (!"Mac OS X".equals(System.getProperty("os.name")))
			menu.add(menuItemHighlightingPreferenceSystem);
		else if (highlightingPreference == 0) {
			highlightingPreference = 1;
		}
		menuItemHighlightingPreferenceSystem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				Emulicious.getProperties().setProperty("HighlightingPreference", "0");
				// With no debugger open, the preference is saved and applied later. No highlighter
				// is refreshed now.
				if (debugger != null) {
					debugger.updateHighlighter();
				}
			}
		});
		final JRadioButtonMenuItem menuItemHighlightingPreferenceLight = new JRadioButtonMenuItem("Prefer Light Theme", highlightingPreference == 1);
		menu.add(menuItemHighlightingPreferenceLight);
		menuItemHighlightingPreferenceLight.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				Emulicious.getProperties().setProperty("HighlightingPreference", "1");
				if (debugger != null) {
					debugger.updateHighlighter();
				}
			}
		});
		final JRadioButtonMenuItem menuItemHighlightingPreferenceDark = new JRadioButtonMenuItem("Prefer Dark Theme", highlightingPreference == -1);
		menu.add(menuItemHighlightingPreferenceDark);
		menuItemHighlightingPreferenceDark.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				Emulicious.getProperties().setProperty("HighlightingPreference", "-1");
				if (debugger != null) {
					debugger.updateHighlighter();
				}
			}
		});
		menu.addMenuListener(new MenuListener() {
			@Override
			public void menuSelected(MenuEvent e) {
				int themePreference = Emulicious.getProperties().getInt("HighlightingPreference");
				// The Mac OS X mapping is repeated on every open because the stored preference can
				// change from another menu built by this same method.
				if ("Mac OS X".equals(System.getProperty("os.name")) && themePreference == 0) {
					themePreference = 1;
				}
				menuItemHighlightingPreferenceSystem.setSelected(themePreference == 0);
				menuItemHighlightingPreferenceLight.setSelected(themePreference == 1);
				menuItemHighlightingPreferenceDark.setSelected(themePreference == -1);
			}
			
			@Override public void menuDeselected(MenuEvent e) {}
			@Override public void menuCanceled(MenuEvent e) {}
		});
	}
	
	private JMenu makeMenuCpuGraph() {
		final JMenu menu = new JMenu("CPU Graph");
		final JCheckBoxMenuItem menuItemHideCpuUsage = new JCheckBoxMenuItem("Hide CPU Usage Graph");
		menu.add(menuItemHideCpuUsage);
		menuItemHideCpuUsage.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				cpuUsagePlot.setVisible(!menuItemHideCpuUsage.isSelected());
			}
		});
		menu.addSeparator();
		final JRadioButtonMenuItem menuItemFilled = new JRadioButtonMenuItem("Filled Style");
		menu.add(menuItemFilled);
		menuItemFilled.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				cpuUsagePlot.setFillMode(true);
				properties.setProperty("DebuggerCpuUsageFilled", "true");
			}
		});
		final JRadioButtonMenuItem menuItemLine = new JRadioButtonMenuItem("Line Style");
		menu.add(menuItemLine);
		menuItemLine.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				cpuUsagePlot.setFillMode(false);
				properties.setProperty("DebuggerCpuUsageFilled", "false");
			}
		});

		// These checkboxes read their state from the plot itself on each open. Only the fill mode
		// is saved to properties, while the hidden state is not.
		menu.addMenuListener(new MenuListener() {
			@Override
			public void menuSelected(MenuEvent e) {
				menuItemHideCpuUsage.setSelected(!cpuUsagePlot.isVisible());
				menuItemFilled.setSelected(cpuUsagePlot.isFillMode());
				menuItemLine.setSelected(!cpuUsagePlot.isFillMode());
			}
			
			@Override public void menuDeselected(MenuEvent e) {}
			@Override public void menuCanceled(MenuEvent e) {}
		});
		
		return menu;
	}
	
	private JMenu makeMenuSyntaxHighlighting() {
		final Properties properties = this.properties;
		final JMenu menu = new JMenu("Syntax Highlighting");
		menu.setMnemonic('h');
		menu.addMenuListener(new MenuListener() {
			@Override
			public void menuSelected(MenuEvent e) {
				// The menu is rebuilt on every open so that files added to or removed from the
				// highlighters directory show up. The items are cleared first so they are not
				// added twice.
				menu.removeAll();
				// highlighting is stored only as "false" when off and removed when on
				final JCheckBoxMenuItem menuItemEnabled = new JCheckBoxMenuItem(
						"Enabled", !"false".equals(
								properties.getProperty("Highlighting")));
				menu.add(menuItemEnabled);
				menuItemEnabled.setAction(new AbstractAction(menuItemEnabled.getText()) {
					@Override public void actionPerformed(ActionEvent e) {
						// The field mirrors the checkbox so updateHighlighter sees the new state.
						// The property is removed when on and stored as "false" when off, so the
						// default is enabled.
						highlighting_2 = menuItemEnabled.isSelected();
						if (highlighting_2) {
							properties.remove("Highlighting");
						} else {
							properties.setProperty("Highlighting", ""+highlighting_2);
						}
						updateHighlighter();
					}
				});
				
				final JCheckBoxMenuItem menuItemDisableWhileRunning = new JCheckBoxMenuItem(
						"Disable While Running", !highlightWhileRunning);
				menu.add(menuItemDisableWhileRunning);
				menuItemDisableWhileRunning.setAction(new AbstractAction(menuItemDisableWhileRunning.getText()) {
					@Override public void actionPerformed(ActionEvent e) {
						highlightWhileRunning = !menuItemDisableWhileRunning.isSelected();
						if (highlightWhileRunning) {
							properties.setProperty("HighlightWhileRunning", ""+highlightWhileRunning);
						} else {
							properties.remove("HighlightWhileRunning");
						}
					}
				});
				
				menu.addSeparator();

				HashSet<String> availableHighlighters = new HashSet<String>();
				// listFiles returns null when the directory is missing or unreadable. That case
				// and a directory with no .chl or .xml files both end with the placeholder item
				// below.
				File[] highlighters = Emulicious.getHighlightersDir().listFiles();			
				if (highlighters != null) {
					for (File f : highlighters) {
						String fName = f.getName().toLowerCase();
						if (fName.endsWith(".chl") || fName.endsWith(".xml")) {
							// The extension check above ensures a dot exists, so lastIndexOf
							// cannot return -1 here. The extension match ignores case, but the
							// name and its -dark or -light suffix keep their original case.
							String highlighterName = f.getName().substring(0, f.getName().lastIndexOf('.'));
							
							// The -dark and -light variants collapse to one base name, so
							// "asm-dark.chl" and "asm-light.xml" give a single "asm" entry.
							// HashSet.add returns false for the second variant, which keeps the
							// entry from appearing twice.
							if (highlighterName.endsWith("-dark")) {
								highlighterName = highlighterName.substring(0, highlighterName.length() - "-dark".length());
							} else if (highlighterName.endsWith("-light")) {
								highlighterName = highlighterName.substring(0, highlighterName.length() - "-light".length());
							}
							
							if (availableHighlighters.add(highlighterName)) {
								final String highlighterName2 = highlighterName;
								final JRadioButtonMenuItem menuItem = new JRadioButtonMenuItem(
										highlighterName, highlighterFile == null ? false : highlighterFile.getName().startsWith(highlighterName2));
								menu.add(menuItem);
								menuItem.setAction(new AbstractAction(menuItem.getText()) {
									@Override public void actionPerformed(ActionEvent e) {
										Emulicious.setHighlighter(highlighterName2);
										updateHighlighter();
									}
								});
							}

						}
					}
				}
				
				if (availableHighlighters.isEmpty()) {
					menu.add(new MenuItem("No highlighters found!"));
				}
			}
			
			@Override public void menuDeselected(MenuEvent e) {}
			@Override public void menuCanceled(MenuEvent e) {}
		});
		
		return menu;
	}
	
	private JMenu makeMenuExpressions() {
		final Properties properties = this.properties;
		final DefaultTableModel expressionsTableModel = this.expressionsTableModel;
		
		final JMenu menu = new DebuggerMenu("Expressions");
		menu.setMnemonic('e');
		
		final MenuItem itemClear = new MenuItem("Clear Expressions", 'c');
		menu.add(itemClear);
		itemClear.setAction(new AbstractAction(itemClear.getText()) {
			@Override public void actionPerformed(ActionEvent e) {
				// Setting the row count to zero removes every expression row. Nothing asks for
				// confirmation and nothing here can undo it.
				expressionsTableModel.setRowCount(0);
			}
		});
		

		menu.addSeparator();

		
		final MenuItem itemImport = new MenuItem("Import from Symbol File", 'i');
		menu.add(itemImport);
		itemImport.setAction(new AbstractAction(itemImport.getText()) {
			@Override public void actionPerformed(ActionEvent e) {
				importSymbolExpressions();
			}
		});
		
		// This option defaults to off and is stored only as "true" when on.
		final JCheckBoxMenuItem checkBoxMenuItem = new JCheckBoxMenuItem("Automatically import from Symbol File", Boolean.parseBoolean(properties.getProperty("AutoImportSymbolExpressions")));
		menu.add(checkBoxMenuItem);
		checkBoxMenuItem.setAction(new AbstractAction(checkBoxMenuItem.getText()) {
			@Override public void actionPerformed(ActionEvent e) {
				if (checkBoxMenuItem.isSelected()) {
					properties.setProperty("AutoImportSymbolExpressions", "true");
				} else {
					properties.remove("AutoImportSymbolExpressions");
				}
			}
		});
		

		menu.addSeparator();
		
		final MenuItem itemSize = new MenuItem("Infer sizes from address distances", 'n');
		menu.add(itemSize);
		itemSize.setAction(new AbstractAction(itemSize.getText()) {
			@Override public void actionPerformed(ActionEvent e) {
				inferExpressionSizes();
			}
		});
		
		final JCheckBoxMenuItem checkBoxMenuItemSize = new JCheckBoxMenuItem("Automatically infer sizes from address distances", Boolean.parseBoolean(properties.getProperty("AutoInferExpressionSizes")));
		menu.add(checkBoxMenuItemSize);
		checkBoxMenuItemSize.setAction(new AbstractAction(checkBoxMenuItemSize.getText()) {
			@Override public void actionPerformed(ActionEvent e) {
				if (checkBoxMenuItemSize.isSelected()) {
					properties.setProperty("AutoInferExpressionSizes", "true");
				} else {
					properties.remove("AutoInferExpressionSizes");
				}
			}
		});

		return menu;
	}
	
}
