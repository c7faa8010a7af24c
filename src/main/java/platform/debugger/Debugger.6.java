package platform.debugger;

import assembler.AbortException;
import common.FileChooser;
import common.MenuItem;
import common.Properties;
import disassembler.Z80Disassembler;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JTable;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import javax.swing.filechooser.FileFilter;
import platform.Emulicious;

public class Debugger implements SystemDebugger.SystemListener, SystemDebugger.BreakpointListener,
		SystemDebugger.MessageReceiver {

	private final JTable table;
	SystemDebugger systemDebugger;
	private final MenuItem menuItemResume = new MenuItem("Resume", 101);
	private final MenuItem menuItemSuspend = new MenuItem("Suspend", 115);
	private final MenuItem menuItemStepInto = new MenuItem("Step Into", 105);
	private final MenuItem menuItemStepOver = new MenuItem("Step Over", 111);
	private final MenuItem menuItemStepReturn = new MenuItem("Step Return", 114);
	private final MenuItem menuItemAdvanceFrame = new MenuItem("Advance Frame", 102);
	private final MenuItem menuItemRunToLine = new MenuItem("Run To Line", 108);
	private final JCheckBoxMenuItem menuItemSuspendOnOpen = new JCheckBoxMenuItem("Suspend On Open");
	private final JCheckBoxMenuItem menuItemBringToTopUponSuspend = new JCheckBoxMenuItem(
			"Bring To Top Upon Suspend");
	private final MenuItem menuItemUndo = new MenuItem("Undo");
	private final MenuItem menuItemRedo = new MenuItem("Redo");
	private final MenuItem menuItemJumpToLine = new MenuItem("Jump To Line", 106);
	private final MenuItem menuItemToggleBreakpoint = new MenuItem("Toggle Breakpoint", 98);
	private final Properties properties;

	private File symbolFile;
	private File debugfileFile;

	volatile boolean loadingSources;

	/**
	 * A menu that switches to the dark mode colors when the table's background
	 * is darker than the menu's own background.
	 */
	class DebuggerMenu extends JMenu {
		public DebuggerMenu(String name) {
			super(name);
		}

		@Override
		public Color getBackground() {
			return shouldUseDarkMode() ? WINDOW_BACKGROUND_DARK_MODE : super.getBackground();
		}

		@Override
		public Color getForeground() {
			return shouldUseDarkMode() ? WINDOW_FOREGROUND_DARK_MODE : super.getForeground();
		}

		private boolean shouldUseDarkMode() {
			// Uses super.getBackground(), because calling the overridden getBackground() here
			// would recurse. Only the red channel is compared, and a null table or null own
			// background keeps the normal colors.
			return table != null && super.getBackground() != null
					&& table.getBackground().getRed() < super.getBackground().getRed();
		}
	}

	private void showDebugfileFileChooser(Component parent) {
		// A ROM file must be set, since the chooser opens in its folder.
		JFileChooser fc = new FileChooser(Emulicious.getROMfile().getParentFile());
		fc.setDialogTitle("Load Debugfile...");
		fc.setAcceptAllFileFilterUsed(false);
		fc.addChoosableFileFilter(new FileFilter() {
			public String getDescription() {
				return "Melvovo (*.dbg)";
			}

			public boolean accept(File f) {
				// Directories are accepted so the user can navigate into them.
				if (f.getName().toLowerCase().endsWith(".dbg") || f.isDirectory())
					return true;
				return false;
			}
		});

		fc.setSelectedFile(findDebugFile());
		int retval = fc.showOpenDialog(parent);
		if (retval == JFileChooser.APPROVE_OPTION) {
			loadDebugFile(fc.getSelectedFile());
		}
	}

	private void showSourceFileChooser(Component parent) {
		final JFileChooser fc = new FileChooser(Emulicious.getROMfile().getParentFile());
		fc.setDialogTitle("Load Sources...");
		fc.setAcceptAllFileFilterUsed(false);
		fc.addChoosableFileFilter(new FileFilter() {
			public String getDescription() {
				return "Assembler File (*.asm;*.s)";
			}

			public boolean accept(File f) {
				if (f.getName().toLowerCase().endsWith(".asm") || f.getName().toLowerCase().endsWith(".s")
						|| f.isDirectory())
					return true;
				return false;
			}
		});
		fc.addChoosableFileFilter(new FileFilter() {
			public String getDescription() {
				return "SDCC Map (*.map)";
			}

			public boolean accept(File f) {
				if (f.getName().toLowerCase().endsWith(".map") || f.isDirectory())
					return true;
				return false;
			}
		});
		fc.addChoosableFileFilter(new FileFilter() {
			public String getDescription() {
				return "Sjasm Listing (*.lst)";
			}

			public boolean accept(File f) {
				if (f.getName().toLowerCase().endsWith(".lst") || f.isDirectory())
					return true;
				return false;
			}
		});
		// setFileFilter adds the combined filter and makes it the initial choice.
		fc.setFileFilter(new FileFilter() {
			public String getDescription() {
				return "All supported source files (*.asm;*.s;*.map;*.lst)";
			}

			public boolean accept(File f) {
				if (f.getName().toLowerCase().endsWith(".asm") || f.getName().toLowerCase().endsWith(".s")
						|| f.getName().toLowerCase().endsWith(".map") || f.getName().toLowerCase().endsWith(".lst")
						|| f.isDirectory())
					return true;
				return false;
			}
		});

		fc.setSelectedFile(findSourceFile());

		int retval = fc.showOpenDialog(parent);
		if (retval == JFileChooser.APPROVE_OPTION) {
			try {

				// Visible and selected addresses are captured before loading begins so the view
				// can be put back afterwards.
				int visibleAddress = getVisibleAddress();
				int selectedAddress = getSelectedAddress();

				// The load runs on its own thread, so the restore calls below run right after
				// start() without waiting for it to finish.
				new Thread(new Runnable() {
					public void run() {
						// The volatile flag is set and cleared on the loader thread so other
						// threads see it. It is cleared after a normal finish and after a
						// swallowed IOException or AbortException alike.
						loadingSources = true;
						try {
							readAssemblyLines(fc.getSelectedFile());
						} catch (IOException | AbortException e) {
						}
						loadingSources = false;
					}
				}, "Sources Loader").start();

				// The source folder is remembered as soon as a file is chosen, whatever the load's
				// outcome.
				properties.setProperty("SrcDir", fc.getSelectedFile().getParent());

				setSelectedAddress(selectedAddress, false, false);
				scrollToVisible(visibleAddress);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	private boolean canReloadSymbols() {
		return symbolFile != null;
	}

	/**
	 * Does nothing when no symbol file is remembered. The disassembly is rebuilt after loading so
	 * it shows the new symbols.
	 */
	void reloadSymbols() {
		if (canReloadSymbols()) {
			loadSymbols(symbolFile);
			updateDisassemblyLines();
		}
	}

	void reloadDebugfile() {
		if (debugfileFile != null) {
			loadDebugFile(debugfileFile);
		}
	}

	private JMenu makeMenuRun() {
		final Properties properties = this.properties;
		final JTable table = this.table;
		final JMenu menuRun = new DebuggerMenu("Run");
		menuRun.setMnemonic('r');
		menuRun.add(menuItemResume);
		// setAction reconfigures the item from the Action, which carries no icon, so the icons
		// must be set after it or they would be cleared. Using the same icon for the disabled
		// state keeps the item's look unchanged when disabled.
		menuItemResume.setAction(new AbstractAction(menuItemResume.getText()) {
			public void actionPerformed(ActionEvent e) {
				systemDebugger.resume("Resume");
			}
		});
		menuItemResume.setIcon(DebuggerIcons.RESUME_ICON);
		menuItemResume.setDisabledIcon(DebuggerIcons.RESUME_ICON);
		menuRun.add(menuItemSuspend);
		menuItemSuspend.setAction(new AbstractAction(menuItemSuspend.getText()) {
			public void actionPerformed(ActionEvent e) {
				suspend();
			}
		});
		menuItemSuspend.setIcon(DebuggerIcons.SUSPEND_ICON);
		menuItemSuspend.setDisabledIcon(DebuggerIcons.SUSPEND_ICON);
		menuRun.add(menuItemStepInto);
		menuItemStepInto.setAction(new AbstractAction(menuItemStepInto.getText()) {
			public void actionPerformed(ActionEvent e) {
				systemDebugger.stepInto();
			}
		});
		menuItemStepInto.setIcon(DebuggerIcons.STEP_INTO_ICON);
		menuItemStepInto.setDisabledIcon(DebuggerIcons.STEP_INTO_ICON);
		menuRun.add(menuItemStepOver);
		menuItemStepOver.setAction(new AbstractAction(menuItemStepOver.getText()) {
			public void actionPerformed(ActionEvent e) {
				systemDebugger.stepOver();
			}
		});
		menuItemStepOver.setIcon(DebuggerIcons.STEP_OVER_ICON);
		menuItemStepOver.setDisabledIcon(DebuggerIcons.STEP_OVER_ICON);
		menuRun.add(menuItemStepReturn);
		menuItemStepReturn.setAction(new AbstractAction(menuItemStepReturn.getText()) {
			public void actionPerformed(ActionEvent e) {
				systemDebugger.stepReturn();
			}
		});
		menuItemStepReturn.setIcon(DebuggerIcons.STEP_RETURN_ICON);
		menuItemStepReturn.setDisabledIcon(DebuggerIcons.STEP_RETURN_ICON);
		menuRun.add(menuItemAdvanceFrame);
		menuItemAdvanceFrame.setAction(new AbstractAction(menuItemAdvanceFrame.getText()) {
			public void actionPerformed(ActionEvent e) {
				systemDebugger.advanceFrame();
			}
		});
		menuItemAdvanceFrame.setIcon(DebuggerIcons.ADVANCE_FRAME_ICON);
		menuItemAdvanceFrame.setDisabledIcon(DebuggerIcons.ADVANCE_FRAME_ICON);
		menuRun.add(menuItemRunToLine);
		menuItemRunToLine.setAction(new AbstractAction(menuItemRunToLine.getText()) {
			public void actionPerformed(ActionEvent e) {
				int address = getSelectedAddress();
				// A negative address means the selected row has none, so nothing is done.
				if (address >= 0) {
					systemDebugger.runToAddress(address);
				}
			}
		});
		menuRun.add(menuItemSuspendOnOpen);
		menuItemSuspendOnOpen.setAction(new AbstractAction(menuItemSuspendOnOpen.getText()) {
			public void actionPerformed(ActionEvent e) {
				if (menuItemSuspendOnOpen.isSelected()) {
					// The property is stored only when checked, so its value is always "true".
					// Unchecking removes it, and a missing property parses to false on the next
					// menu open.
					properties.setProperty("DebuggerSuspendOnOpen", "" + menuItemSuspendOnOpen.isSelected());
				} else {
					properties.remove("DebuggerSuspendOnOpen");
				}
			}
		});
		menuRun.add(menuItemBringToTopUponSuspend);
		menuItemBringToTopUponSuspend.setAction(new AbstractAction(menuItemBringToTopUponSuspend.getText()) {
			public void actionPerformed(ActionEvent e) {
				if (menuItemBringToTopUponSuspend.isSelected()) {
					properties.setProperty("DebuggerBringToTopUponSuspend",
							"" + menuItemBringToTopUponSuspend.isSelected());
				} else {
					properties.remove("DebuggerBringToTopUponSuspend");
				}
			}
		});
		menuRun.addSeparator();
		menuRun.add(menuItemUndo);
		menuItemUndo.setAction(new AbstractAction(menuItemUndo.getText()) {
			public void actionPerformed(ActionEvent e) {
				systemDebugger.undo();
			}
		});
		menuRun.add(menuItemRedo);
		menuItemRedo.setAction(new AbstractAction(menuItemRedo.getText()) {
			public void actionPerformed(ActionEvent e) {
				systemDebugger.redo();
			}
		});
		menuRun.addSeparator();
		menuRun.add(menuItemJumpToLine);
		menuItemJumpToLine.setAction(new AbstractAction(menuItemJumpToLine.getText()) {
			public void actionPerformed(ActionEvent e) {
				int address = getSelectedAddress();
				if (address >= 0) {
					// The divisor splits the 16-bit address space into 16 KiB regions, e.g. 0x8123
					// / 0x4000 = 2.
					systemDebugger.setAddress(address, Z80Disassembler.getSlot(address / 0x4000));
					Debugger.this.update();
				}
			}
		});
		menuRun.addSeparator();
		menuRun.add(menuItemToggleBreakpoint);
		menuItemToggleBreakpoint.setAction(new AbstractAction(menuItemToggleBreakpoint.getText()) {
			public void actionPerformed(ActionEvent e) {
				// Passes -1 when no row is selected; the menu enables this item through
				// canToggleBreakpoint.
				toggleBreakpoint(table.getSelectedRow());
			}
		});
		JCheckBoxMenuItem item = new JCheckBoxMenuItem("Skip Breakpoints");
		menuRun.add(item);
		// The check state lives in the shared model, not in this item.
		item.setModel(skipBreakpoints);
		item.setIcon(DebuggerIcons.SkipBreakpointsIcon.UNSELECTED);
		item.setSelectedIcon(DebuggerIcons.SkipBreakpointsIcon.SELECTED);
		item = new JCheckBoxMenuItem("Skip Exceptions");
		menuRun.add(item);
		item.setModel(skipExceptions);
		item.setIcon(DebuggerIcons.SKIP_EXCEPTIONS_ICON);
		item.setSelectedIcon(DebuggerIcons.SKIP_EXCEPTIONS_ICON);
		// Enabled states and labels are recomputed each time the menu opens instead of being
		// tracked.
		menuRun.addMenuListener(new MenuListener() {
			public void menuSelected(MenuEvent e) {
				menuItemResume.setEnabled(systemDebugger.isSuspended());
				menuItemSuspend.setEnabled(!systemDebugger.isSuspended());
				menuItemStepInto.setEnabled(systemDebugger.isSuspended());
				menuItemStepOver.setEnabled(systemDebugger.isSuspended());
				menuItemStepReturn.setEnabled(systemDebugger.isSuspended());
				menuItemAdvanceFrame.setEnabled(systemDebugger.isSuspended());
				menuItemRunToLine.setEnabled(systemDebugger.isSuspended() && getSelectedAddress() >= 0);
				menuItemSuspendOnOpen.setSelected(Boolean.parseBoolean(properties.getProperty("DebuggerSuspendOnOpen")));
				menuItemBringToTopUponSuspend
						.setSelected(Boolean.parseBoolean(properties.getProperty("DebuggerBringToTopUponSuspend")));
				menuItemUndo.setEnabled(systemDebugger.canUndo());
				menuItemUndo.setText(systemDebugger.getUndoText());
				menuItemRedo.setEnabled(systemDebugger.canRedo());
				menuItemRedo.setText(systemDebugger.getRedoText());
				menuItemJumpToLine.setEnabled(systemDebugger.isSuspended() && getSelectedAddress() >= 0);
				menuItemToggleBreakpoint.setEnabled(canToggleBreakpoint(table.getSelectedRow()));
				// With no row selected, the toggle label keeps whatever text it was given last
				// time.
				if (table.getSelectedRow() >= 0) {
					// Column 1 must hold a SourceLine. A row with an address and an instruction
					// gets a breakpoint, and any other row gets a watchpoint.
					Z80Disassembler.SourceLine line = (Z80Disassembler.SourceLine) table
							.getValueAt(table.getSelectedRow(), 1);

					if (line.getAddress() >= 0 && line.getInstruction() != null) {
						menuItemToggleBreakpoint.setText("Toggle Breakpoint");
					} else {
						menuItemToggleBreakpoint.setText("Toggle Watchpoint");
					}
				}

			}

			// Items are re-enabled while the menu is closed so they can still be triggered outside
			// it. Their actions therefore run in states the menu would have disabled, which is why
			// Run To Line and Jump To Line check the address themselves.
			public void menuDeselected(MenuEvent e) {
				menuItemRunToLine.setEnabled(true);
				menuItemUndo.setEnabled(true);
				menuItemRedo.setEnabled(true);
				menuItemJumpToLine.setEnabled(true);
				menuItemToggleBreakpoint.setEnabled(true);
			}

			public void menuCanceled(MenuEvent e) {
			}
		});
		return menuRun;
	}

	private void showSymbolFileChooser(Component parent) {
		JFileChooser fc = new FileChooser(Emulicious.getROMfile().getParentFile());
		fc.setDialogTitle("Load Symbols...");
		fc.setAcceptAllFileFilterUsed(false);
		fc.addChoosableFileFilter(new FileFilter() {
			public String getDescription() {
				return "WLA DX Symbols (*.sym)";
			}

			public boolean accept(File f) {
				if (f.getName().toLowerCase().endsWith(".sym") || f.isDirectory())
					return true;
				return false;
			}
		});
		fc.addChoosableFileFilter(new FileFilter() {
			public String getDescription() {
				return "SDCC Symbols (*.map)";
			}

			public boolean accept(File f) {
				// SDCC and Z88dk filters both match *.map and differ only in description.
				// loadSymbols receives the file whichever filter is chosen.
				if (f.getName().toLowerCase().endsWith(".map") || f.isDirectory())
					return true;
				return false;
			}
		});
		fc.addChoosableFileFilter(new FileFilter() {
			public String getDescription() {
				return "Z88dk Symbols (*.map)";
			}

			public boolean accept(File f) {
				if (f.getName().toLowerCase().endsWith(".map") || f.isDirectory())
					return true;
				return false;
			}
		});
		fc.addChoosableFileFilter(new FileFilter() {
			public String getDescription() {
				return "Sjasm Symbols (*.lst)";
			}

			public boolean accept(File f) {
				if (f.getName().toLowerCase().endsWith(".lst") || f.isDirectory())
					return true;
				return false;
			}
		});
		fc.setFileFilter(new FileFilter() {
			public String getDescription() {
				return "All supported Symbols (*.sym;*.map;*.lst)";
			}

			public boolean accept(File f) {
				if (f.getName().toLowerCase().endsWith(".sym") || f.getName().toLowerCase().endsWith(".map")
						|| f.getName().toLowerCase().endsWith(".lst") || f.isDirectory())
					return true;
				return false;
			}
		});
		fc.setSelectedFile(findSymbolsFile());
		int retval = fc.showOpenDialog(parent);
		if (retval == JFileChooser.APPROVE_OPTION) {
			// Symbols are loaded before the disassembly lines are rebuilt, so the rebuild sees
			// them.
			loadSymbols(fc.getSelectedFile());
			properties.setProperty("SymDir", fc.getSelectedFile().getParent());
			updateDisassemblyLines();
		}
	}

}
