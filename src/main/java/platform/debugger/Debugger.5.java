package platform.debugger;
import common.FileChangeWatcher;
import common.FileChooser;
import common.MenuItem;
import common.Properties;
import disassembler.Symbols;
import disassembler.Z80Disassembler;
import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import javax.swing.filechooser.FileFilter;
import platform.Emulicious;

// Debugger window - class
public class Debugger implements SystemDebugger.SystemListener, SystemDebugger.BreakpointListener, SystemDebugger.MessageReceiver {
	// UI members
	final Window window;
	private final MenuItem menuItemSaveAs = new MenuItem("Save As...", 's');
	private final MenuItem menuItemLoadSymbols = new MenuItem("Load Symbols...", 'l');
	private final MenuItem menuItemReloadSymbols = new MenuItem("Reload Symbols", 'r');

	// Properties
	private final Properties properties;
	/**
	 * Volatile because these flags are read and written from more than one thread. The disassembly
	 * counts as updating from the start.
	 */
	private volatile boolean updatingDisassembly = true;
	volatile boolean loadingSources;
	volatile boolean cancelLoadingSources;

	SystemDebugger systemDebugger;

	private void removeSymbolFileChangeWatcher() {
		if (symbolFileChangeWatcher != null) {
			symbolFileChangeWatcher.stopWatching();
			// Set to null so a later create can tell that no watcher is active.
			symbolFileChangeWatcher = null;
		}
	}

	/**
	 * Existing watchers are stopped first so a change does not trigger reloadDebugfile more than
	 * once. The debugfile and every included file share one action, so editing any of them reloads
	 * the whole debugfile.
	 */
	private void createDebugfileFileChangeWatchers() {
		if (!debugfileFileChangeWatchers.isEmpty()) {
			removeDebugfileFileChangeWatchers();
		}
		ActionListener action = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				reloadDebugfile();
			}
		};
		FileChangeWatcher watcher = new FileChangeWatcher(debugfileFile);
		watcher.startWatching(1000, action);
		debugfileFileChangeWatchers.add(watcher);
		for (File file : systemDebugger.getDebugfileIncludedFiles()) {
			FileChangeWatcher watcher2 = new FileChangeWatcher(file);
			watcher2.startWatching(1000, action);
			debugfileFileChangeWatchers.add(watcher2);
		}
	}

	private void removeDebugfileFileChangeWatchers() {
		for (FileChangeWatcher watcher : debugfileFileChangeWatchers) {
			watcher.stopWatching();
		}
		debugfileFileChangeWatchers.clear();
	}

	class DebuggerMenu extends JMenu {
		public DebuggerMenu(String s) {
			super(s);
		}

		@Override
		public Color getBackground() {
			if (shouldUseDarkMode()) {
				return WINDOW_BACKGROUND_DARK_MODE;
			}
			return super.getBackground();
		}

		@Override
		public Color getForeground() {
			if (shouldUseDarkMode()) {
				return WINDOW_FOREGROUND_DARK_MODE;
			}
			return super.getForeground();
		}

		/**
		 * Dark mode is inferred when the table's background has a lower red value than the menu's
		 * own background. Both null checks allow calls made before the table or a background
		 * exists.
		 */
		private boolean shouldUseDarkMode() {
			if (table != null && super.getBackground() != null && table.getBackground().getRed() < super.getBackground().getRed()) {
				return true;
			}
			return false;
		}
	}

	/**
	 * Each line is "hex-address name [in|out]". Input ports are stored under the negated address
	 * and output ports under the address itself, so one port number can hold two names; with no
	 * direction both keys get the name. Example: "BE VDP in" puts key -190. Lines with fewer than
	 * two tokens are skipped, a line that fails to parse is logged and skipped, and a missing file
	 * gives an empty map.
	 */
	public static util.map.Map<String> loadPortNames(File f) {
		util.map.Map<String> portNames = new util.map.HashMap<String>();
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(f)));
			String line = reader.readLine();
			while (line != null) {
				try {
					String[] split = line.split(" ");
					if (split.length >= 2) {
						int address = Integer.parseInt(split[0], 16);
						if (split.length > 2 && "in".equals(split[2])) {
							portNames.put(-address, split[1]);
						} else if (split.length > 2 && "out".equals(split[2])) {
							portNames.put(address, split[1]);
						} else {
							portNames.put(address, split[1]);
							portNames.put(-address, split[1]);
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				line = reader.readLine();
			}
			reader.close();
		} catch (FileNotFoundException ex) {

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return portNames;
	}

	private static String getRomFileNameWithoutExtension() {
		File romFile = Emulicious.getROMfile();
		int lastDot = romFile.getName().lastIndexOf('.');
		String romFileName;
		// The check is lastDot > 0, so a name starting with a dot keeps its dot. "game.gb" gives
		// "game" and ".gb" stays ".gb".
		if (lastDot > 0) {
			romFileName = romFile.getName().substring(0, lastDot);
		} else {
			romFileName = romFile.getName();
		}
		return romFileName;
	}

	/**
	 * The ROM directory and its neighbours are tried first. The SrcDir property is used only as a
	 * fallback and never with main.* names. If neither finds a file, the ROM-directory default is
	 * returned even though it does not exist.
	 */
	static File findSourceFile() {
		File file = findSourceFile(null, false, true);
		if (file.exists()) {
			return file;
		}
		String srcDir = Emulicious.getProperties().getProperty("SrcDir");
		if (srcDir != null) {
			if (new File(srcDir).isDirectory()) {
				File file2 = findSourceFile(new File(srcDir), true, false);
				if (file2.exists()) {
					return file2;
				}
			}
		}
		return file;
	}

	/**
	 * Search order in base: stem.map, rom.map, main.map, stem.lst, rom.asm, stem.asm, stem.s, then
	 * main.asm, main.s, header.asm, then the src, srcs, source and code subdirectories, the
	 * parent, and the .vscode walk. With first set, the main.* and header names are skipped. The
	 * result may not exist, so callers must check exists().
	 */
	private static File findSourceFile(File base, boolean first, boolean includeParent) {
		File romFile = Emulicious.getROMfile();
		if (base == null) {
			base = romFile.getParentFile();
		}
		String fileName = getRomFileNameWithoutExtension();
		File file = new File(base, fileName + ".map");
		// A .map that Symbols recognises as RGBDS map symbols is not taken as a source file; the
		// search moves on.
		if (file.exists() && !Symbols.isRGBDSMapSymbols(file)) {
			return file;
		}
		file = new File(base, romFile.getName() + ".map");
		if (file.exists() && !Symbols.isRGBDSMapSymbols(file)) {
			return file;
		}
		if (!first) {
			file = new File(base, "main.map");
			if (file.exists()) {
				return file;
			}
		}
		file = new File(base, fileName + ".lst");
		if (file.exists()) {
			return file;
		}
		file = new File(base, romFile.getName() + ".asm");
		if (file.exists()) {
			return file;
		}
		file = new File(base, fileName + ".asm");
		if (file.exists()) {
			return file;
		}
		// Returned when nothing else is found
		File defaultFile = file;
		file = new File(base, fileName + ".s");
		if (file.exists()) {
			return new File(base, fileName + ".s");
		}
		if (!first) {
			file = new File(base, "main.asm");
			if (file.exists()) {
				defaultFile = new File(base, "main.asm");
			} else {
				file = new File(base, "main.s");
				if (file.exists()) {
					defaultFile = new File(base, "main.s");
				} else {
					file = new File(base, "header.asm");
					if (file.exists()) {
						defaultFile = new File(base, "header.asm");
					}
				}
			}
		}
		if (defaultFile.exists()) {
			return defaultFile;
		}
		if (new File(base, "src").isDirectory()) {
			file = findSourceFile(new File(base, "src"), false, false);
			if (file.exists()) {
				return file;
			}
		}
		if (new File(base, "srcs").isDirectory()) {
			file = findSourceFile(new File(base, "srcs"), false, false);
			if (file.exists()) {
				return file;
			}
		}
		if (new File(base, "source").isDirectory()) {
			file = findSourceFile(new File(base, "source"), false, false);
			if (file.exists()) {
				return file;
			}
		}
		if (new File(base, "code").isDirectory()) {
			file = findSourceFile(new File(base, "code"), false, false);
			if (file.exists()) {
				return file;
			}
		}
		// Recursive calls always pass includeParent false, so the parent directory is searched at
		// most once. It is searched only from the ROM's own directory.
		if (includeParent && base != null && base.equals(romFile.getParentFile())) {
			file = findSourceFile(base.getParentFile(), true, false);
			if (file.exists()) {
				return file;
			}
		}
		// Folders with a .vscode folder but no extensions folder get their subdirectories searched
		if (new File(base, ".vscode").isDirectory()) {
			if (!new File(new File(base, ".vscode"), "extensions").isDirectory()) {
				file = searchSourceFile(base);
				if (file != null) {
					return file;
				}
			}
		}
		return defaultFile;
	}

	private static File searchSourceFile(File base) {
		if (base != null && base.isDirectory()) {
			File[] subFiles = base.listFiles();
			for (File f : subFiles) {
				if (f.isDirectory()) {
					File file = findSourceFile(f, false, false);
					if (file.exists()) {
						return file;
					}
					file = searchSourceFile(f);
					if (file != null) {
						return file;
					}
				}
			}
		}
		return null;
	}

	/**
	 * rom.dbg, for example "game.gb.dbg", wins over stem.dbg ("game.dbg"). The latter is returned
	 * even if missing.
	 */
	private static File findDebugFile() {
		File romFile = Emulicious.getROMfile();
		File base = romFile.getParentFile();
		File file = new File(base, romFile.getName() + ".dbg");
		if (file.exists()) {
			return file;
		}
		file = new File(base, getRomFileNameWithoutExtension() + ".dbg");
		return file;
	}

	private static File findSymbolsFile() {
		File file = findSymbolsFile(null);
		if (file.exists()) {
			return file;
		}
		String srcDir = Emulicious.getProperties().getProperty("SymDir");
		if (srcDir != null) {
			if (new File(srcDir).isDirectory()) {
				File file2 = findSymbolsFile(new File(srcDir));
				if (file2.exists()) {
					return file2;
				}
			}
		}
		return file;
	}

	/**
	 * Unlike findSourceFile, RGBDS maps are accepted here. The first existing src, srcs or source
	 * subdirectory ends the search with that directory's result, even if nothing was found in it.
	 */
	private static File findSymbolsFile(File base) {
		File romFile = Emulicious.getROMfile();
		if (base == null) {
			base = romFile.getParentFile();
		}
		String fileName = getRomFileNameWithoutExtension();
		File file = new File(base, fileName + ".map");
		if (file.exists()) {
			return file;
		}
		file = new File(base, romFile.getName() + ".map");
		if (file.exists()) {
			return file;
		}
		file = new File(base, "main.map");
		if (file.exists()) {
			return file;
		}
		file = new File(base, fileName + ".cdb");
		if (file.exists()) {
			return file;
		}
		file = new File(base, romFile.getName() + ".sym");
		if (file.exists()) {
			return file;
		}
		file = new File(base, fileName + ".sym");
		if (file.exists()) {
			return file;
		}
		file = new File(base, "tniasm.sym");
		if (file.exists()) {
			return file;
		}
		file = new File(base, romFile.getName() + ".lst");
		if (file.exists()) {
			return file;
		}
		file = new File(base, fileName + ".lst");
		if (file.exists()) {
			return file;
		}
		file = new File(base, fileName + ".sym");
		if (file.exists()) {
			return file;
		}
		if (new File(base, "src").exists() && new File(base, "src").isDirectory()) {
			return findSymbolsFile(new File(base, "src"));
		}
		if (new File(base, "srcs").exists() && new File(base, "srcs").isDirectory()) {
			return findSymbolsFile(new File(base, "srcs"));
		}
		if (new File(base, "source").exists() && new File(base, "source").isDirectory()) {
			return findSymbolsFile(new File(base, "source"));
		}
		// The parent directory is checked only for stem.cdb and stem.map, not the full list.
		if (base.getParentFile() != null) {
			if (new File(base.getParentFile(), fileName + ".cdb").exists()) {
				return new File(base.getParentFile(), fileName + ".cdb");
			}
			if (new File(base.getParentFile(), fileName + ".map").exists()) {
				return new File(base.getParentFile(), fileName + ".map");
			}
		}
		if (new File(base, "build").exists() && new File(base, "build").isDirectory()) {
			// SDCC CDB file
			file = new File(new File(base, "build"), fileName + ".cdb");
			if (file.exists()) {
				return file;
			}
		}
		// When nothing matches, this is the last name tried: build/stem.cdb if build exists, else
		// stem.sym. It does not exist.
		return file;
	}

	/**
	 * Same precedence as findDebugFile: "game.gb.cfg" first, then "game.cfg", which may not exist.
	 */
	static File getConfigFile() {
		File romFile = Emulicious.getROMfile();
		File base = romFile.getParentFile();
		String fileName = getRomFileNameWithoutExtension();
		File file = new File(base, romFile.getName() + ".cfg");
		if (file.exists()) {
			return file;
		}
		file = new File(base, fileName + ".cfg");
		return file;
	}

	private JMenu makeMenuFile() {
		// Copied to a final local so the anonymous listeners below can capture it.
		final Properties properties = this.properties;
		JMenu mnFile = new DebuggerMenu("File");
		mnFile.setMnemonic('f');
		mnFile.add(menuItemSaveAs);
		menuItemSaveAs.setAction(new AbstractAction(menuItemSaveAs.getText()) {
			@Override
			public void actionPerformed(ActionEvent e) {
				showSaveDisassemblyFileChooser(window);
			}
		});
		mnFile.addSeparator();
		mnFile.add(menuItemLoadSymbols);
		menuItemLoadSymbols.setAction(new AbstractAction(menuItemLoadSymbols.getText()) {
			@Override
			public void actionPerformed(ActionEvent e) {
				showSymbolFileChooser(window);
			}
		});
		mnFile.add(menuItemReloadSymbols);
		menuItemReloadSymbols.setAction(new AbstractAction(menuItemReloadSymbols.getText()) {
			@Override
			public void actionPerformed(ActionEvent e) {
				reloadSymbols();
			}
		});
		// Boolean.parseBoolean returns false for an unset property, so every checkbox defaults to
		// off.
		final JCheckBoxMenuItem menuItemReloadOnChange = new JCheckBoxMenuItem("Reload Symbols On File Change", Boolean.parseBoolean(properties.getProperty("ReloadSymbolFileOnChange")));
		menuItemReloadOnChange.setMnemonic('c');
		mnFile.add(menuItemReloadOnChange);
		menuItemReloadOnChange.setAction(new AbstractAction(menuItemReloadOnChange.getText()) {
			@Override
			public void actionPerformed(ActionEvent e) {
				properties.setProperty("ReloadSymbolFileOnChange", Boolean.toString(menuItemReloadOnChange.isSelected()));
				if (menuItemReloadOnChange.isSelected()) {
					// Reload symbol file on change
					createSymbolFileChangeWatcher();
				} else {
					// Do not reload symbol file on change
					removeSymbolFileChangeWatcher();
				}
			}

		});
		mnFile.addSeparator();
		final MenuItem menuItemLoadDebugfile = new MenuItem("Load Debugfile...", 'd');
		mnFile.add(menuItemLoadDebugfile);
		menuItemLoadDebugfile.setAction(new AbstractAction(menuItemLoadDebugfile.getText()) {
			@Override
			public void actionPerformed(ActionEvent e) {
				showDebugfileFileChooser(window);
			}
		});
		final MenuItem menuItemReloadDebugfile = new MenuItem("Reload Debugfile");
		mnFile.add(menuItemReloadDebugfile);
		menuItemReloadDebugfile.setAction(new AbstractAction(menuItemReloadDebugfile.getText()) {
			@Override
			public void actionPerformed(ActionEvent e) {
				reloadDebugfile();
			}
		});
		final JCheckBoxMenuItem menuItemReloadDebugfileOnChange = new JCheckBoxMenuItem("Reload Debugfile On Change", Boolean.parseBoolean(properties.getProperty("ReloadDebugfileOnChange")));
		mnFile.add(menuItemReloadDebugfileOnChange);
		menuItemReloadDebugfileOnChange.setAction(new AbstractAction(menuItemReloadDebugfileOnChange.getText()) {
			@Override
			public void actionPerformed(ActionEvent e) {
				properties.setProperty("ReloadDebugfileOnChange", Boolean.toString(menuItemReloadDebugfileOnChange.isSelected()));
				if (menuItemReloadDebugfileOnChange.isSelected()) {
					// Reload debugfile on change
					createDebugfileFileChangeWatchers();
				} else {
					// Do not reload debugfile on change
					removeDebugfileFileChangeWatchers();
				}
			}
		});
		final JCheckBoxMenuItem menuItemLoadMelvovoAutomatically = new JCheckBoxMenuItem("Load Melvovo Automatically", Boolean.parseBoolean(properties.getProperty("LoadMelvovoAutomatically")));
		menuItemLoadMelvovoAutomatically.setMnemonic('a');
		mnFile.add(menuItemLoadMelvovoAutomatically);
		menuItemLoadMelvovoAutomatically.setAction(new AbstractAction(menuItemLoadMelvovoAutomatically.getText()) {
			@Override
			public void actionPerformed(ActionEvent e) {
				properties.setProperty("LoadMelvovoAutomatically", Boolean.toString(menuItemLoadMelvovoAutomatically.isSelected()));
			}
		});
		Desktop desktop = Desktop.getDesktop();
		if (desktop.isSupported(java.awt.Desktop.Action.BROWSE)) {
			final Desktop desktop_ = desktop;
			MenuItem menuItemOpenDebugfileSpecification = new MenuItem("Open Debugfile Specification...");
			mnFile.add(menuItemOpenDebugfileSpecification);
			menuItemOpenDebugfileSpecification.setAction(new AbstractAction(menuItemOpenDebugfileSpecification.getText()) {
				@Override
				public void actionPerformed(ActionEvent e) {
					try {
						desktop_.browse(new URL("https://github.com/example-user/gb-melvovo/blob/master/debugfile.md").toURI());
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			});
		}
		mnFile.addSeparator();
		final MenuItem menuItemLoadSources = new MenuItem("Load Sources...", 'c');
		mnFile.add(menuItemLoadSources);
		menuItemLoadSources.setAction(new AbstractAction(menuItemLoadSources.getText()) {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (loadingSources) {
					// A second click during a load only sets the cancel flag, and the running load
					// is expected to poll it.
					cancelLoadingSources = true;
				} else {
					// Cleared before starting a new load so that a cancel left over from an
					// earlier load does not stop it at once.
					cancelLoadingSources = false;
					showSourceFileChooser(window);
				}
			}
		});
		final JCheckBoxMenuItem menuItemLoadSourcesAutomatically = new JCheckBoxMenuItem("Load Sources Automatically", Boolean.parseBoolean(properties.getProperty("LoadSourcesAutomatically")));
		menuItemLoadSourcesAutomatically.setMnemonic('c');
		mnFile.add(menuItemLoadSourcesAutomatically);
		menuItemLoadSourcesAutomatically.setAction(new AbstractAction(menuItemLoadSourcesAutomatically.getText()) {
			@Override
			public void actionPerformed(ActionEvent e) {
				properties.setProperty("LoadSourcesAutomatically", Boolean.toString(menuItemLoadSourcesAutomatically.isSelected()));
			}
		});
		mnFile.addSeparator();
		MenuItem mntmClose = new MenuItem("Close", 'l');
		mnFile.add(mntmClose);
		mntmClose.setAction(new AbstractAction(mntmClose.getText()) {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The window is always hidden, but while a DAP session is active close() is
				// skipped so the debugger stays alive.
				setVisible(false);
				if (!dapDebugging) {
					close();
				}
			}
		});
		mnFile.addMenuListener(new MenuListener() {

			@Override
			public void menuSelected(MenuEvent e) {
				menuItemReloadSymbols.setEnabled(canReloadSymbols());
				menuItemReloadOnChange.setSelected(Boolean.parseBoolean(properties.getProperty("ReloadSymbolFileOnChange")));
				menuItemLoadSources.setText(loadingSources || updatingDisassembly ? "Cancel Load Sources" : "Load Sources...");
				menuItemLoadSourcesAutomatically.setSelected(Boolean.parseBoolean(properties.getProperty("LoadSourcesAutomatically")));
				menuItemReloadDebugfile.setEnabled(debugfileFile != null && debugfileFile.exists());
			}

			@Override
			public void menuDeselected(MenuEvent e) {
				// Reload Symbols is disabled only while the menu is shown; it is re-enabled when
				// the menu closes.
				menuItemReloadSymbols.setEnabled(true);
			}

			@Override
			public void menuCanceled(MenuEvent e) {
			}
		});
		return mnFile;
	}

	private void showSaveDisassemblyFileChooser(Component parent) {
		JFileChooser fileChooser = new FileChooser(properties.getProperty("AsmDir"));
		fileChooser.setDialogTitle("Save As...");
		fileChooser.setAcceptAllFileFilterUsed(false);
		fileChooser.addChoosableFileFilter(new FileFilter() {
			@Override
			public String getDescription() {
				return "Assembler File (*.asm)";
			}

			@Override
			public boolean accept(File f) {
				// Directories are accepted so the user can navigate; only .asm files are listed
				// otherwise.
				if (f.getName().toLowerCase().endsWith(".asm") || f.isDirectory()) {
					return true;
				}
				return false;
			}
		});
		String version = Emulicious.getROMfile().getName();
		int lastDot = version.lastIndexOf('.');
		// "game.gb" proposes "game.asm".
		String defaultStr = lastDot >= 0 ? version.substring(0, lastDot) : version;
		fileChooser.setSelectedFile(new File(defaultStr + ".asm"));
		if (fileChooser.showSaveDialog(parent) == JFileChooser.APPROVE_OPTION) {
			try {
				// Lines are refreshed before writing so the file matches the current disassembly.
				updateDisassemblyLines();
				Z80Disassembler.writeToFile(memory, lines, fileChooser.getSelectedFile().getPath(), getLoadedSymbols());
				// AsmDir is stored only after a successful write.
				properties.setProperty("AsmDir", fileChooser.getSelectedFile().getParent());
			} catch (Exception e) {
				e.printStackTrace();
				JOptionPane.showMessageDialog(parent, "An error occurred while trying to create the disassembly!", "Error saving disassembly", JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	private int[] memory;
	private List<Z80Disassembler.SourceLine> lines = DISASSEMBLING;
	private File debugfileFile;
	private FileChangeWatcher symbolFileChangeWatcher;
	private final List<FileChangeWatcher> debugfileFileChangeWatchers = new ArrayList<FileChangeWatcher>();

	/**
	 * Static, so it is shared by every Debugger instance.
	 */
	private static boolean dapDebugging;
}
