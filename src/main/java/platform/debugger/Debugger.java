package platform.debugger;

import common.FileChangeWatcher;
import common.KeySettings;
import common.MenuItem;
import common.Properties;
import components.OutputListener;
import disassembler.SectionProvider;
import disassembler.Symbols;
import disassembler.Z80Disassembler;
import events.EventViewerTable;
import lansator.LansatorDebugInfo;
import highlighting.Highlighter;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonModel;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.Timer;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;
import platform.LabelProvider;
import platform.MemoryEditor;
import platform.TabbedPane;
import platform.plotting.DynamicPlotModel;
import plotting.Plot;
import util.IntIterator;
import util.deque.ArrayIntDeque;
import util.map.HashIntBiMap;
import util.map.IntBiMap;
import util.queue.CyclicIntBuffer;
import java.awt.Component;
import java.awt.KeyEventDispatcher;
import java.awt.Rectangle;
import java.awt.Toolkit;
import javax.swing.JScrollPane;
import platform.Emulicious;
import common.PropertyBasedKeySettings;
import common.ScreenUtilities;
import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.KeyboardFocusManager;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JRootPane;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.RootPaneContainer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import plotting.PlotColorModel;
import assembler.Z80Instruction;
import assembler.rgbds.RGBDSMapFile;
import melvovo.WarningHandler;
import disassembler.LR35902Disassembler;
import disassembler.RGBDSSectionProvider;
import expressions.UnknownVariableException;
import expressions.VariableProvider;
import system.GameBoy;
import system.MSX;
import common.FileChooser;
import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.net.URL;
import javax.swing.AbstractAction;
import javax.swing.JFileChooser;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import javax.swing.filechooser.FileFilter;
import assembler.AbortException;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import platform.GoToDialog;
import system.RamRomMap;
import javax.swing.JRadioButtonMenuItem;
import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Point;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JPopupMenu;
import assembler.SourceMap;
import expressions.ParseException;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.ConcurrentModificationException;
import javax.swing.table.TableCellEditor;
import disassembler.Z80Disassembler.SourceLine;
import expressions.ConcatenatedExpression;
import util.map.HashIntMap;
import util.map.IntMap;
import disassembler.Symbols.Symbol;
import disassembler.dialects.AssemblerDialect;
import lansator.LansatorSourceMap;
import java.awt.FontMetrics;
import java.awt.image.BufferedImage;
import java.util.Comparator;
import java.util.Stack;
import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;
import util.string.StringUtilities;
import assembler.parsers.UnknownIdentifierException;
import java.util.ArrayDeque;
import java.util.BitSet;
import common.FontUtilities;
import java.awt.AWTKeyStroke;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import javax.swing.CellRendererPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.plaf.TableUI;
import javax.swing.plaf.basic.BasicTableUI;
import highlighting.ConTEXTHighlighter;
import highlighting.NotepadPlusPlusHighlighter;
import javax.swing.JScrollBar;
import util.queue.CyclicIntStack;
import common.ComponentTraversalGroup;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.geom.Rectangle2D;
import java.util.EventObject;
import javax.swing.JComboBox;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.text.JTextComponent;
import java.util.Vector;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultListCellRenderer;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.table.DefaultTableCellRenderer;
import events.DefaultEventFilterModel;
import events.EventFilterModel;
import platform.EmuliciousIcons;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import disassembler.CDBSourceMap;
import assembler.HexStrings;
import java.util.Iterator;
import patching.IPS;
import platform.AnonymousLabelRejector;
import platform.LabelProviderUtilities;
import javax.swing.plaf.basic.BasicSplitPaneDivider;
import javax.swing.plaf.basic.BasicSplitPaneUI;
import common.HistoryBox;
import java.util.AbstractSet;
import javax.swing.DefaultListModel;

/**
 * Debugger view that shows the disassembly in a table, with a breakpoint ruler and an overview
 * ruler beside it, and that listens to the system debugger for state changes, breakpoints and
 * messages.
 */
@SuppressWarnings({"serial", "MagicNumber"})
public class Debugger implements SystemDebugger.SystemListener, SystemDebugger.BreakpointListener, SystemDebugger.MessageReceiver {
	
	public static final String PREFIX_KEYS = "DebuggerKeys";
	
	/**
	 * Initial content of lines, shown until a disassembly or source is available. Arrays.asList is
	 * fixed-size, so this list must not be grown.
	 */
	private static final List<Z80Disassembler.SourceLine> DISASSEMBLING = Arrays.asList(Z80Disassembler.SourceLine.DISASSEMBLING);

	/**
	 * The menus that are included in the toolbar
	 */
	private static final Set<String> TOOLBAR_MENUS = new HashSet<String>(Arrays.asList("Navigate", "Run", "Tools"));
	/**
	 * Filled by makeToolBar and read by updateToolBarButtons to reach the button that mirrors each
	 * menu item.
	 */
	private final Map<JMenuItem, AbstractButton> TOOL_BAR_MENU_MAP = new IdentityHashMap<JMenuItem, AbstractButton>();

	/**
	 * Immutable empty list of labels
	 */
	private static final List<String> NO_LABELS = Collections.emptyList();
	
	private static final Color CONDITION_MET_COLOR = new Color(0, 128, 0);

	/** Color to use for code marking. */
	private static final Color CODE_COLOR = new Color(0x265F7F);
	/** Color to use for data marking. */
	private static final Color DATA_COLOR = Color.RED;
	/** Color to use for assembly file markings. */
	private static final Color ASM_COLOR = new Color(0x4040FF);
	/** Color to use for include markings. */
	private static final Color INCLUDE_COLOR = new Color(0x4040FF);
	/** Color to use for section markings. */
	private static final Color SECTION_COLOR = new Color(0x4040FF);

	private static final Color WINDOW_BACKGROUND_DARK_MODE = new Color(51, 57, 59);
	private static final Color WINDOW_FOREGROUND_DARK_MODE = new Color(224, 224, 224);
	private static final Color LIGHT_HIGHLIGHT_DARK_MODE = new Color(64, 75, 78);
	private static final Color SHADOW_DARK_MODE = new Color(36, 39, 40);
	private static final Color DARK_SHADOW_DARK_MODE = Color.BLACK;
	private static final Color LINE_BORDER_COLOR_DARK_MODE = new Color(27, 31, 32);
	/**
	 * One shared border instance, reused by every dark-mode component that draws it.
	 */
	private static final Border LINE_BORDER_DARK_MODE = BorderFactory.createLineBorder(LINE_BORDER_COLOR_DARK_MODE);

	/**
	 * One slot per 16-bit value: 0x10000 = 65536 entries, indexed 0x0000 to 0xFFFF.
	 */
	static final String[] HEX_STRINGS_WORD = new String[0x10000];

	/**
	 * Trace colors are indexed from 0 to 97, with the scaled trace position choosing the entry.
	 */
	static final Color[] COLORS_TRACE = new Color[98];
	
	/**
	 * The second argument marks the top byte as alpha. 0x80 gives alpha 128, about half
	 * transparent, over RGB 0x804000.
	 */
	static final Color COLOR_HIGHLIGHT = new Color(0x80804000, true);

	private static final int MAX_CONSOLE_LINES = 10000;

	private static final int SIZE_NAVIGATION_STACK = 32;

	private static final String CONDITION_MET_HIGHLIGHTED = "condition <font color=\"green\">met</font>";
	/**
	 * The _COMMENT variants add a tab and an assembler comment marker so they can be appended to a
	 * disassembly line. The HIGHLIGHTED variants carry HTML font colours for renderers that accept
	 * HTML.
	 */
	private static final String CONDITION_MET_HIGHLIGHTED_COMMENT = "\t; condition <font color=\"green\">met</font>";
	private static final String CONDITION_MET = "condition met";
	private static final String CONDITION_MET_COMMENT = "\t; condition met";
	private static final String CONDITION_UNMET_HIGHLIGHTED = "condition <font color=\"red\">unmet</font>";
	private static final String CONDITION_UNMET_HIGHLIGHTED_COMMENT = "\t; condition <font color=\"red\">unmet</font>";
	private static final String CONDITION_UNMET = "condition unmet";
	private static final String CONDITION_UNMET_COMMENT = "\t; condition unmet";

    /** Table for disassembler text. */
    private final JTable table;
    private JTable registers;

	private JTable expressions;
	
	private JTable breakpoints;
    private MemoryEditor memoryEditor;
    private EventViewerTable eventViewer;

	// datastructure for flow arrows
	private final FlowArrowModel flowArrowModel = new DebuggerFlowArrowModel();

	/**
	 * Console text area
	 */
	private final JTextArea console = new JTextArea(4, 60) {
		@Override
		public Color getForeground() {
			// Field initializers run before the constructor assigns table, so table is still null
			// while the text area is built. After that, colours and font follow the disassembly
			// table.
			return table != null ? table.getForeground() : super.getForeground();
		}
		
		@Override
		public Color getSelectedTextColor() {
			return table != null ? table.getSelectionForeground() : super.getSelectedTextColor();
		}
		
		@Override
		public Color getBackground() {
			return table != null ? table.getBackground() : super.getBackground();
		}
		
		@Override
		public Color getSelectionColor() {
			return table != null ? table.getSelectionBackground() : super.getSelectionColor();
		}
		
		@Override
		public Font getFont() {
			return table != null ? table.getFont() : super.getFont();
		}
	};

	/**
	 * Tabbed pane on the west side
	 */
	private final TabbedPane westTabbedPane = new DebuggerTabbedPane();

	/**
	 * Tabbed pane on the south side
	 */
	private final TabbedPane southTabbedPane;

	/**
	 * Tree of disassembly outline sections
	 */
	private final OutlineTree outline;

	/**
	 * Tree of variables
	 */
	private final VariablesTree variablesTree;
	
	/**
	 * The list of items in the stack
	 */
	private final JList<Object> stack;
    private final DebuggerCallStackModel callStackModel;

	/**
	 * The call stack
	 */
	private final CallStackList callStack;
	
	private JCheckBox[] flags;

	private final JPanel flagsPanel = new JPanel() {
		@Override
		public Color getBackground() {
			return shouldUseDarkMode() ? WINDOW_BACKGROUND_DARK_MODE : super.getBackground();
		}
		
		@Override
		public Color getForeground() {
			return shouldUseDarkMode() ? WINDOW_FOREGROUND_DARK_MODE : super.getForeground();
		}
		
		private boolean shouldUseDarkMode() {
			// Dark mode is inferred by comparing red components. If the table's background is
			// darker than this panel's own default, the panel switches. For example, a table red
			// of 51 against a default of 238 selects the dark colours.
			if (table != null && super.getBackground() != null && table.getBackground().getRed() < super.getBackground().getRed())
				return true;
			
			return false;
		}
	};
	private final JLabel interrupts;

	private final JSplitPane horizontalSplitPaneEast, horizontalSplitPaneWest, eastCenterSplitPane, verticalSplitPane;
    private final JLabel status;

	/**
	 * MIN_VALUE never equals a selected tab index, so breakpoint repaints are skipped until the
	 * tab index is assigned.
	 */
	int breakpointsTabIndex = Integer.MIN_VALUE;
	/**
	 * MIN_VALUE never matches a tab index, so these refreshes stay off until the index is
	 * assigned.
	 */
	int expressionsTabIndex = Integer.MIN_VALUE;
    int memoryEditorTabIndex = Integer.MIN_VALUE;
    int eventsTabIndex = Integer.MIN_VALUE;

	int consoleTabIndex = Integer.MIN_VALUE;

	// debugger-specific buttons
	private final JToggleButton logBreakpoints = new JToggleButton();
	private final ButtonModel skipBreakpoints = new JToggleButton.ToggleButtonModel() {
		@Override
		public boolean isSelected() {
			// Reports unselected until systemDebugger is set. The selected state is always read
			// from the debugger, not stored in the model.
			if (systemDebugger != null && systemDebugger.isSkipBreakpoints())
				return true;
			
			return false;
		}
		
		@Override
		public void setSelected(boolean skip) {
			systemDebugger.setSkipBreakpoints(skip);
		}
	};
	private final ButtonModel skipExceptions = new JToggleButton.ToggleButtonModel() {
		@Override
		public boolean isSelected() {
			if (systemDebugger != null && systemDebugger.isSkipExceptions())
				return true;
			
			return false;
		}
		
		@Override
		public void setSelected(boolean skip) {
			systemDebugger.setSkipExceptions(skip);
		}
	};

    /** System debugger active. */
    SystemDebugger systemDebugger;

	// menu items
	
	private final MenuItem menuItemSaveAs = new MenuItem("Save As...", 's');
	private final MenuItem menuItemLoadSymbols = new MenuItem("Load Symbols...", 'l');
	private final MenuItem menuItemReloadSymbols = new MenuItem("Reload Symbols", 'r');

    private final MenuItem menuItemGoTo = new MenuItem("Go To", 103);

    private final MenuItem menuItemGotoCurrentInstruction = new MenuItem(
                                                                     "Go To Current Instruction",
                                                                     99);

    private final MenuItem menuItemGoToDestination = new MenuItem(
                                                                  "Go To Destination",
                                                                  100);

    private final MenuItem menuItemReferenceHierarchy = new MenuItem(
                                                                  "Open Reference Hierarchy",
                                                                  104);

    private final MenuItem menuItemOpenInMemoryEditor = new MenuItem(
                                                                     "Open in Memory Editor",
                                                                     109);

    private final MenuItem menuItemSelectReferencedMemory = new MenuItem(
                                                                     "Select Referenced Memory",
                                                                     101);

    private final MenuItem menuItemWatch = new MenuItem("Watch", 119);

    private final MenuItem menuItemFind = new MenuItem("Find...", 102);

    private final MenuItem menuItemPrevAddress = new MenuItem(
                                                            "Previous Address in Trace",
                                                            112);

    private final MenuItem menuItemNextAddress = new MenuItem(
                                                              "Next Address in Trace",
                                                              110);

    private final MenuItem menuItemBack = new MenuItem("Back", 107);

    private final MenuItem menuItemForward = new MenuItem("Forward",
                                                          111);

	private final JMenu menuRun;
	private final MenuItem menuItemResume = new MenuItem("Resume", 'e');
	private final MenuItem menuItemSuspend = new MenuItem("Suspend", 's');
	private final MenuItem menuItemStepInto = new MenuItem("Step Into", 'i');
	private final MenuItem menuItemStepOver = new MenuItem("Step Over", 'o');
	private final MenuItem menuItemStepReturn = new MenuItem("Step Return", 'r');
	private final MenuItem menuItemAdvanceFrame = new MenuItem("Advance Frame", 'f');
	private final MenuItem menuItemRunToLine = new MenuItem("Run To Line", 'l');
	private final JCheckBoxMenuItem menuItemSuspendOnOpen = new JCheckBoxMenuItem("Suspend On Open");
	private final JCheckBoxMenuItem menuItemBringToTopUponSuspend = new JCheckBoxMenuItem(
			"Bring To Top Upon Suspend");
	private final MenuItem menuItemUndo = new MenuItem("Undo");
	private final MenuItem menuItemRedo = new MenuItem("Redo");
	private final MenuItem menuItemJumpToLine = new MenuItem("Jump To Line", 'j');
	private final MenuItem menuItemToggleBreakpoint = new MenuItem("Toggle Breakpoint", 'b');
	private final MenuItem menuItemBreakpoints = new MenuItem("Breakpoints", 98); //$NON-NLS-1$
	private final MenuItem menuItemTracer = new MenuItem("Trace Logger", 116); //$NON-NLS-1$
	private final MenuItem menuItemProfiler = new MenuItem("Profiler", 112); //$NON-NLS-1$
	private final MenuItem menuItemCoverage = new MenuItem("Coverage", 103); //$NON-NLS-1$
	private final MenuItem menuItemPlotter = new MenuItem("Plotter", 111); //$NON-NLS-1$
	private final MenuItem menuItemRamWatch = new MenuItem("RAM Watch", 119); //$NON-NLS-1$
	private final MenuItem menuItemRamSearch = new MenuItem("RAM Search", 101); //$NON-NLS-1$
	private final MenuItem menuItemExpressionsHelp = new MenuItem("Expressions", 'e');
	
	private final JToolBar toolBar;

    private final DefaultTableModel expressionsTableModel;
	
	private DebuggerTestCaseExecutor testCaseExecutor;

	// mapping from addresses to actual row in table
	// e.g. tableRows[0x1234] = 500 means that the address is shown in table row 500
	private int[] tableRows;
    private IntBiMap tableRAMrows = new HashIntBiMap();                         // row numbers of RAM addresses
    private IntBiMap tableSRAMrows = new HashIntBiMap();                        // row numbers of SRAM addresses
    private IntBiMap tablePortRows = new HashIntBiMap();                        // row numbers of Port addresses
    private boolean determineSections = true;                                   // sections got determined: yes or no

	// debugging
	private String currentLabel;
    private String[] stackLabels;                                               // labels for the stack
	
	/**
	 * Whether an interrupt was taken at the time the stack labels were generated
	 */
	private boolean interruptJustTaken;
	
	/**
	 * List of labels that were popped by the executed instruction
	 */
	private List<String> poppedStackLabels = new ArrayList<String>();

	/**
	 * List of address to return to that were popped by the executed instruction
	 */
	private List<Integer> poppedReturnPCs = new ArrayList<Integer>();
	
	/**
	 * List of labels that were popped by the executed instruction, when an exception/interrupt occurred
	 */
	private List<String> exPoppedStackLabels = new ArrayList<String>();
	
	/**
	 * List of addresses that were popped by the executed instruction, when an exception/interrupt occurred
	 */
	private List<Integer> exPoppedReturnAddresses = new ArrayList<Integer>();

    private int prevAddress;
	
	/**
	 * Ruler that indicates the selected section
	 */
	private final JLabel ruler;
	
	/**
	 * The overview ruler on the right side
	 */
	private final JLabel overviewRuler;
	
	private static final int NUM_CPU_USAGE_VALUES = 256;
	/**
	 * The CPU usage plot draws from this buffer, which has room for 256 values.
	 */
	private final CyclicIntBuffer cpuUsage = new CyclicIntBuffer(NUM_CPU_USAGE_VALUES);

	private final DynamicPlotModel cpuUsageModel = new DynamicPlotModel(cpuUsage, Integer.valueOf(1));
	
	private final Plot cpuUsagePlot = new Plot(cpuUsageModel) {
		private Border defaultBorder;
		private Border defaultTitleBorderBorder;
		
		@Override
		public void updateUI() {
			super.updateUI();
			
			// Only the first border is remembered. Later calls would otherwise store the dark-mode
			// line border that paintBorder installs, and light mode could never be restored.
			if (defaultBorder == null) {
				defaultBorder = getBorder();
				if (defaultBorder instanceof TitledBorder)
					defaultTitleBorderBorder = ((TitledBorder)defaultBorder).getBorder();
			}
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
			if (table != null && super.getBackground() != null && table.getBackground().getRed() < super.getBackground().getRed())
				return true;
			
			return false;
		}
		
		@Override
		public Dimension getPreferredSize() {
			// Width tracks the registers table so the plot lines up with it. Height is fixed at
			// 128.
			return new Dimension(registers.getWidth(), 128);
		}
		
		@Override
		protected void paintBorder(final Graphics g) {
			final Border border = getBorder();
			// For a titled border, only the inner line border and the title colour are swapped, so
			// the title is kept. Any other border is replaced whole.
			if (border instanceof TitledBorder) {
				((TitledBorder)border).setTitleColor(getForeground());
				((TitledBorder)border).setBorder(shouldUseDarkMode() ? LINE_BORDER_DARK_MODE : defaultTitleBorderBorder);
			}
			else
				setBorder(shouldUseDarkMode() ? LINE_BORDER_DARK_MODE : defaultBorder);
			
			super.paintBorder(g);
		}
	};

	/**
	 * Addresses of symbols
	 */
	private Map<String,List<Symbols.Symbol>> symbols = new HashMap<String,List<Symbols.Symbol>>();

    private SectionProvider sectionProvider;
    private util.map.Map<String> portNames;                                     // names for ports
    private Map<String, Integer> portAddresses = new HashMap<>();               // addresses of ports
    private List<Symbols.Symbol> ramSymbols = Collections.emptyList();          // symbols in RAM

	/**
	 * Known labels for addresses
	 */
	private util.map.HashMap<List<String>> labels = new util.map.HashMap<List<String>>();

	private boolean highlighting;

	private boolean highlightWhileRunning;

	/**
	 * The file that was loaded for the current highlighter
	 */
	private File highlighterFile;

    /** Custom syntax highlighter for the debugger. */
    private Highlighter highlighter;

	/**
	 * Foreground color of the current line
	 */
	private Color currentLineForeground = Color.BLACK;

	/**
	 * Background color of the current line
	 */
	private Color currentLineBackground = Color.CYAN;
	/**
	 * Derived from currentLineBackground and kept in step by updateCurrentLineBackground.
	 */
	private Color darkerCurrentLineBackground = currentLineBackground.darker();

	/**
	 * Brighter variant of {@link #currentLineBackground}
	 */
	private Color brighterCurrentLineBackground = currentLineBackground.brighter();

	private boolean		disableBringToTopUponSuspend = false;

	private File romFile, sourceFile, symbolFile, debugfileFile, expFile, bpsFile, cvgFile, prfFile;

	/**
	 * The event filters that are set
	 */
	private String eventFiltersProperty;
    private FileChangeWatcher symbolFileChangeWatcher;

	private final List<FileChangeWatcher> debugfileFileChangeWatchers = new ArrayList<FileChangeWatcher>();

	/**
	 * The properties in use by the debugger
	 */
	private final Properties properties;

	/**
	 * The debugger's key settings
	 */
	private final KeySettings keySettings;
    private boolean wasSuspended;
    private int[] memory;                                                       // the memory of the running system
	/**
	 * DISASSEMBLING is a placeholder that is recognised by identity, not by content.
	 */
	private List<Z80Disassembler.SourceLine> lines = Debugger.DISASSEMBLING;

	/**
	 * -2 means no address yet and never matches a non-negative instruction address.
	 */
	private int address = -2;
	/**
	 * -2 lies outside tableRows, so the first call repaints nothing for the old value.
	 */
	private int addressToHighlight = -2;
	
	/**
	 * The row of the address to highlight
	 */
	private int addressToHighlightSourceRow;
  /**
   * Four branch arrow slots. A negative source marks a slot as unused, and a null condition marks
   * it as unknown.
   */
  private int[] branchArrowSources = new int[4];

	// handle branch arrows based on program counter
	private int[] branchArrowSourceRows = new int[4];
  private int[] branchArrowDestinationRows = new int[4];
	/**
	 * Boolean rather than boolean so that null can stand apart from met and unmet.
	 */
	private Boolean[] branchArrowConditionsMet = new Boolean[4];

	/**
	 * -1 in both means no word is selected.
	 */
	private int selectedWordStart = -1, selectedWordEnd = -1; 

    /**
     * Rows to return to. pop() takes the head, so the most recently pushed row comes back first.
     */
    private LinkedList<Integer> backwardStack = new LinkedList<Integer>();
  private LinkedList<Integer> forwardStack = new LinkedList<Integer>();

	private int lastTraceIndex;

	/**
	 * Whether the outline is dirty
	 */
	private boolean outlineDirty;

	/**
	 * Volatile because the "Disassembly Updater" thread clears it while other threads read it. It
	 * starts true because lines start as the DISASSEMBLING placeholder.
	 */
	private volatile boolean updatingDisassembly = true;

	/**
	 * Volatile because it is set and cleared on the updater thread around reading the assembly
	 * sources.
	 */
	volatile boolean loadingSources;
	
	/**
	 * Whether sources loading is canceled
	 */
	volatile boolean cancelLoadingSources;
	// UI members
	final Window window;
	/**
	 * Holds the single open instance; the static entry points check it for null before use.
	 */
	static Debugger debugger;

	private static boolean forceLoadSources = false;
    private static boolean forceSuspendOnOpen;  // true = force suspension when debugger gets opened
	/**
	 * Static, so it applies to every debugger window. When set, closing the window only hides it.
	 */
	private static boolean dapDebugging;

	private LansatorDebugInfo lansatorDebugInfo;

	private final ArrayIntDeque updatedMemory = new ArrayIntDeque();

	/**
	 * Single-shot timer, so memory writes arriving within 50 ms are handled by one refresh. Each
	 * run drains every address queued in updatedMemory, even if the same address was queued more
	 * than once.
	 */
	private final Timer updateMemoryTimer = new Timer(50, new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			// The deque's lock is held for the whole copy and clear, so no address added between
			// the copy and the clear is lost. Code that adds to updatedMemory must lock the same
			// object.
			synchronized (updatedMemory) {
				if (!updatedMemory.isEmpty()) {
					final int[] addresses = new int[updatedMemory.size()];
					int index = 0;
					final IntIterator iterator = updatedMemory.intIterator();
					while (iterator.hasNext())
						addresses[index++] = iterator.next();

					// Cleared only after the addresses were copied into the array. memoryUpdated
					// therefore gets a stable snapshot while the deque is free for new writes.
					updatedMemory.clear();
					memoryUpdated(addresses);

					// Marks the memory editor tab bold only while another tab is selected. It is
					// unbolded when the change is seen with that tab already open.
					southTabbedPane.setBold(memoryEditorTabIndex, southTabbedPane.getSelectedIndex() != memoryEditorTabIndex);
				}
			}
		}
	}) {{ setRepeats(false); }};

	/**
	 * Timer to read assembly after file changes on the file system are detected
	 */
	private final Timer updateReadAssemblyTimer = new Timer(500, new ActionListener() {
		// Single-shot, 500 ms after a detected file change, so several saves in quick succession
		// cause one reload. Symbols are always reloaded. Assembly lines are re-read here only when
		// sources are neither forced nor set to load automatically. IOException is ignored, other
		// exceptions are printed, and rows are rebuilt in every case.
		@Override
		public void actionPerformed(ActionEvent e) {
			if (sourceFile != null && sourceFile.exists()) {
				try {
					reloadSymbols();

					if (!forceLoadSources && !Boolean.parseBoolean(properties.getProperty("LoadSourcesAutomatically"))) {
						loadingSources = true;
						readAssemblyLines(sourceFile);
						loadingSources = false;
					}
				} catch (IOException ex) {
					// ignore
				} catch (Exception ex) {
					ex.printStackTrace();
				}

				// remember the addresses before updating the rows
				final int visibleAddress = getVisibleAddress();
				final int selectedAddress = getSelectedAddress();

				updateRows(lines);
				updateOutline(determineSections);

				// restore selection
				setSelectedAddress(selectedAddress, false, false);
				scrollToVisible(visibleAddress);

				window.repaint();

				PlotterWindow.update();
			}
		}
	}) {{ setRepeats(false); }};

	private final KeyListener assemblerKeyListener = new KeyAdapter() {
		@Override
		public void keyTyped(KeyEvent e) {
			final int address = getSelectedAddress();
			final char typedChar = e.getKeyChar();

			// The assembler opens only for a plain or shifted key press. Alt, Ctrl, Meta or AltGr
			// keys are left to shortcuts, and a negative selected address opens nothing.
			if ((e.getModifiersEx() & (InputEvent.ALT_DOWN_MASK | InputEvent.CTRL_DOWN_MASK | InputEvent.META_DOWN_MASK | InputEvent.ALT_GRAPH_DOWN_MASK)) == 0 && address >= 0)
				AssemblerWindow.open(window, debugger, typedChar, address, symbols, portAddresses);
		}
	};

	/**
	 * Memory editor listener to update rows
	 */
	private final OutputListener memoryEditorListener = new OutputListener() {
		@Override
		public void outputAvailable(int type, int address, int data) {
			// Type 0 carries a memory write and goes through memoryChanged. Every other type only
			// needs a repaint.
			if (type != 0)
				window.repaint();
			else
				memoryChanged(address);
		}
	};

    /**
     * Any change to the register model repaints the whole window.
     */
    private final TableModelListener repaintTableModelListener = new TableModelListener()
    {
        @Override
        public void tableChanged(TableModelEvent e)
        {
            window.repaint();
        }
    };

	private static final LabelProvider labelProvider = new LabelProvider() {
		private final List<String> emptyLabel = Arrays.asList("");
		
		@Override
		public boolean hasLabel(int address) {
			// && binds tighter than ||, so the null check guards only the loaded-symbols test. The
			// two disassembler checks run even without a debugger instance.
			if (Z80Disassembler.hasLabel(address) || Z80Disassembler.hasDataLabel(address) || debugger != null && debugger.getLoadedSymbols().containsKey(address))
				return true;
			return false;
		}

		@Override
		public List<String> getLabels(int address) {
			// Without a debugger instance there are no names. A list holding one empty string
			// still tells callers that a label exists, while NO_LABELS means none.
			if (debugger == null) {
				if (hasLabel(address))
					return emptyLabel;
				
				return NO_LABELS;
			}
			
			return debugger.getLabels(address);
		}
	};

	/**
	 * Exposes the current stack frames to the call-stack list, in the reverse of the order
	 * getCurrentStackFrames returns them. Contents change only when update() is called.
	 */
	class DebuggerCallStackModel implements CallStackList.CallStackModel {
		private final List<StackFrame> stackFrames = new ArrayList<>();

		@Override
		public int getElementCount() {
			return stackFrames.size();
		}

		@Override
		public String getName(int callStackIndex) {
			// Indexes at or past the end yield null here and 0 in the two getters below, so a view
			// holding a stale count does not throw. A negative index is not guarded.
			return callStackIndex < stackFrames.size() ?stackFrames.get(callStackIndex).getName() : null;
		}

		@Override
		public int getAddress(int callStackIndex) {
			return callStackIndex < stackFrames.size() ?stackFrames.get(callStackIndex).getAddress() : 0;
		}

		@Override
		public int getStackFrameStart(int callStackIndex) {
			return callStackIndex < stackFrames.size() ?stackFrames.get(callStackIndex).getBegin(): 0;
		}

		/**
		 * Rebuilds the list by draining the deque from its tail, so index 0 holds the deque's last
		 * element. A deque of A, B, C yields C, B, A. The deque returned by getCurrentStackFrames
		 * is left empty.
		 */
		public void update() {
			stackFrames.clear();

			Deque<StackFrame> currentStackFrames = getCurrentStackFrames();
			while (!currentStackFrames.isEmpty()) {
				stackFrames.add(currentStackFrames.removeLast());
			}
		}
	}
	private static final LabelProvider labelProviderRAM = new LabelProvider() {
		private final List<String> emptyLabel = Arrays.asList("");

		@Override
		public boolean hasLabel(final int address) {
			// A loaded symbol at address-1 hides the built-in label at this address. A loaded
			// symbol at the address itself always counts.
			return ((Z80Disassembler.hasRAMlabel(address) && (debugger == null || !debugger.getLoadedRamSymbols().containsKey(address - 1))) || (debugger != null && debugger.getLoadedRamSymbols().containsKey(address)));
		}

		@Override
		public List<String> getLabels(final int address) {
			if (debugger == null)
				return hasLabel(address) ? emptyLabel : NO_LABELS;
			return (Z80Disassembler.hasRAMlabel(address) || debugger.getLoadedRamSymbols().containsKey(address) || debugger.getLoadedRamSymbols().containsKey(address - 1) ? debugger.getRamLabels(address) : NO_LABELS);
		}
	};
	private static final LabelProvider labelProviderSRAM = new LabelProvider() {
		@Override
		public boolean hasLabel(final int address) {
			return Z80Disassembler.hasSRAMlabel(address);
		}

		@Override
		public List<String> getLabels(final int address) {
			return getSramLabel(address) != null ? Arrays.asList(getSramLabel(address)) : NO_LABELS;
		}
	};

	private final KeyEventDispatcher keyEventDispatcher = new KeyEventDispatcher() {
		@Override
		public boolean dispatchKeyEvent(final KeyEvent event) {
			if (window.isActive() && event.getID() == KeyEvent.KEY_PRESSED) {
				if (event.getKeyCode() == KeyEvent.VK_TAB && ((event.getModifiers() & Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()) != 0 || event.isControlDown()))
					Emulicious.toTop();
				if (event.getKeyCode() == KeyEvent.VK_T && event.isControlDown() && event.isAltDown()) {
					if (Debugger.this.testCaseExecutor == null)
						Debugger.this.testCaseExecutor = new DebuggerTestCaseExecutor(window, debugger);
					if (event.isShiftDown())
						Debugger.this.testCaseExecutor.showMultiTestCaseFileChooser();
					else
						Debugger.this.testCaseExecutor.showTestCaseFileChooser();
				}
			}
			// Returning false lets every key continue to normal dispatch.
			return false;
		}
	};

  /** Dialog for the find commands. */
  private static FindDialog findDialog;

	private final Runnable UPDATE_RUNNABLE = new Runnable() {
		@Override
		public void run() {
			updateToolBarButtons();
			// The old row is repainted before address moves so its highlight is cleared. The
			// initial -2 skips this on the first run.
			if (address >= 0 && address < tableRows.length)
				repaintRow(tableRows[address]);
			address = systemDebugger.getAddress();
			if (address >= 0 && address < tableRows.length)
				repaintRow(tableRows[address]);
			final boolean scrolled = Boolean.parseBoolean(properties.getProperty("FollowCurrentInstruction")) || systemDebugger.isSuspended();
			final boolean blinked = updateFlags();

			// && binds tighter than ||. The whole table and ruler repaint whenever suspended, or
			// when the flags blinked and no scroll happened. scrollToVisible runs only when
			// following is on or suspended.
			if ((!scrolled || !scrollToVisible(address)) && blinked || systemDebugger.isSuspended()) {
				table.repaint();
				overviewRuler.repaint();
			}
			registers.repaint();
			if (southTabbedPane.getSelectedIndex() == expressionsTabIndex)
				expressions.repaint();
			if (southTabbedPane.getSelectedIndex() == memoryEditorTabIndex)
				memoryEditor.update();
			if (southTabbedPane.getSelectedIndex() == eventsTabIndex)
				eventViewer.updateTable();
			final Component tabbedPaneComp = westTabbedPane.getSelectedComponent();
			if (tabbedPaneComp instanceof JScrollPane && ((JScrollPane) tabbedPaneComp).getViewport().getView() == variablesTree)
				variablesTree.repaint();
			updateOutline(determineSections);
			interrupts.setText(systemDebugger.isInterruptsEnabled() ? "EI" : "DI");

			// row of the stack list that holds the entry at SP
			final int cur = (systemDebugger.getStackLength() - 1 - (systemDebugger.getSP() - 1 - systemDebugger.getStackStart()) & systemDebugger.getStackLength() - 1) / 2;

			if (cur >= 0) {
				final Rectangle r = stack.getCellBounds(cur, cur), old = stack.getVisibleRect();

				if (r != null) {
					// The target is half the viewport tall and shifted up, so the SP row lands
					// with context around it.
					r.height = old.height / 2;
					r.y -= r.height / 2;
					stack.scrollRectToVisible(r);
					// If the scroll did not move the view, nothing else repaints the list.
					if (stack.getVisibleRect().y == old.y || systemDebugger.isSuspended())
						stack.repaint();
				} else
					stack.repaint();
			}
			callStackModel.update();
			callStack.update();
			if (systemDebugger.isSuspended()) {
				TracerWindow.update();
				Emulicious.updateTitle();
			}
			if (systemDebugger.isRecordCoverage())
				CoverageWindow.update(systemDebugger.isSuspended());
		}
	};
	private Debugger(JFrame owner, SystemDebugger systemDebugger, int[] memory, boolean useFrame) {
		// useFrame selects a JFrame or a JDialog. setTitle, setJMenuBar and getJMenuBar handle
		// both kinds.
		window = useFrame ? new JFrame() : new JDialog();
		setTitle(Emulicious.TITLE + " - Debugger");
		window.setIconImages(owner.getIconImages());
		Properties properties = Emulicious.getProperties();
		this.properties = properties;
		keySettings = new PropertyBasedKeySettings(properties, "DebuggerKeys");
		window.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				// The window is always hidden first. While dapDebugging is set, closing only hides
				// it and close() is skipped.
				window.setVisible(false);
				if (!dapDebugging) {
					close();
				}
			}
		});

		JTable table = createDisassemblerTable();
		this.table = table;
		JScrollPane disassemblerScrollPane = new DebuggerScrollPane(table) {
			@Override
			protected JViewport createViewport() {
				return new JViewport() {
					{
						addChangeListener(new ChangeListener() {
							@Override
							public void stateChanged(ChangeEvent e) {
								// The listener removes itself once the viewport shows another
								// view. While the table is shown, any scroll or resize clears the
								// address highlight and the tooltip.
								if (getView() != table) {
									removeChangeListener(this);
								} else {
									clearAddressToHighlight();
									table.setToolTipText("");
								}
							}
						});
						addComponentListener(new ComponentAdapter() {
							@Override
							public void componentResized(ComponentEvent e) {
								// When the table fits, the last column stretches to fill the
								// width. When it is wider, auto-resize is switched off so a
								// horizontal scroll bar appears instead of squeezed columns.
								if (table.getPreferredSize().width <= getExtentSize().width) {
									table.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
								} else {
									table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
								}
							}
						});
					}

					@Override
					public Color getBackground() {
						// The viewport takes its view's background, so the area below the last row
						// matches the table.
						return getView() != null ? getView().getBackground() : super.getBackground();
					}
				};
			}
		};
		JLabel ruler = createRuler(table);
		this.ruler = ruler;
		disassemblerScrollPane.setRowHeaderView(ruler);
		JPanel disassemblerPanel = new JPanel(new BorderLayout());
		disassemblerPanel.add(disassemblerScrollPane, BorderLayout.CENTER);
		overviewRuler = createOverviewRuler(disassemblerScrollPane.getVerticalScrollBar(), table, ruler);
		disassemblerPanel.add(overviewRuler, BorderLayout.EAST);
		expressionsTableModel = createExpressionsTableModel();
		southTabbedPane = createSouthTabbedPane(systemDebugger, expressionsTableModel);
		verticalSplitPane = new DebuggerSplitPane(JSplitPane.VERTICAL_SPLIT, true, disassemblerPanel, southTabbedPane);
		// Remove the split pane's default actions bound to F6 and F8
		Object[] keys = verticalSplitPane.getActionMap().getParent().keys();
		for (Object key : keys) {
			Action action = verticalSplitPane.getActionMap().getParent().get(key);
			if (action.equals(verticalSplitPane.getActionForKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_F6, 0)))
					|| action.equals(verticalSplitPane.getActionForKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_F8, 0)))) {
				verticalSplitPane.getActionMap().getParent().remove(key);
			}
		}
		// Extra height goes to the disassembler, so the south panel keeps its size when the window
		// grows.
		verticalSplitPane.setResizeWeight(1.0);

		outline = new OutlineTree(this) {
			@Override
			public Color getBackground() {
				return shouldUseDarkMode() ? Debugger.WINDOW_BACKGROUND_DARK_MODE : super.getBackground();
			}

			@Override
			public Color getForeground() {
				return table.getForeground();
			}

			@Override
			public Color getSelectionForeground() {
				return table.getSelectionForeground();
			}

			@Override
			public Color getTreeBackground() {
				return table.getBackground();
			}

			@Override
			public Color getSelectionBackground() {
				return table.getSelectionBackground();
			}

			@Override
			public Font getFont() {
				return table.getFont();
			}

			private boolean shouldUseDarkMode() {
				// Dark mode is inferred rather than configured: it applies when the table's red
				// channel is darker than this component's own default. A table background red of
				// 0x33 against a default of 0xEE counts as dark.
				return table != null && super.getBackground() != null
						&& table.getBackground().getRed() < super.getBackground().getRed();
			}
		};
		westTabbedPane.addTab("Outline", outline);
		variablesTree = new VariablesTree(systemDebugger.getSystemVariables()) {
			@Override
			public Color getForeground() {
				return table.getForeground();
			}

			@Override
			public Color getSelectionForeground() {
				return table.getSelectionForeground();
			}

			@Override
			public Color getBackground() {
				return table.getBackground();
			}

			@Override
			public Color getSelectionBackground() {
				return table.getSelectionBackground();
			}

			@Override
			public Font getFont() {
				return table.getFont();
			}

			@Override
			public Highlighter getHighlighter() {
				// Yields a highlighter only when highlighting is enabled and the system is
				// suspended, stepping, or highlighting while running is allowed. Otherwise null
				// turns highlighting off while the system runs freely.
				return Debugger.this.highlighting && (Debugger.this.highlightWhileRunning
						|| Debugger.isSuspended() || Debugger.this.systemDebugger.isStepping())
						? Debugger.this.highlighter : null;
			}
		};
		variablesTree.getModel().addTableModelListener(repaintTableModelListener);
		DebuggerScrollPane variablesScrollPane = new DebuggerScrollPane(variablesTree);
		westTabbedPane.addTab("Variables", variablesScrollPane);
		westTabbedPane.setSelectedIndex(Math.min(westTabbedPane.getTabCount(),
				properties.getInt("DebuggerWestPanelSelectedTab", 0)));
		horizontalSplitPaneWest = new DebuggerSplitPane(JSplitPane.HORIZONTAL_SPLIT, true, westTabbedPane, verticalSplitPane);

		JPanel eastPanel = new JPanel(new BorderLayout());
		JPanel eastCenterPanel = new JPanel(new BorderLayout());
		eastPanel.add(eastCenterPanel, BorderLayout.CENTER);
		cpuUsagePlot.setFocusable(false);
		cpuUsagePlot.setMinX(0.0);
		// One x position per buffered sample: capacity 256 gives an x range of 0 to 255.
		cpuUsagePlot.setMaxX(cpuUsage.capacity() - 1);
		cpuUsagePlot.setMinY(0.0);
		// The y axis is fixed at 0 to 100 percent.
		cpuUsagePlot.setMaxY(100.0);
		cpuUsagePlot.setBorder(BorderFactory.createTitledBorder("CPU Usage (% per Frame)"));
		cpuUsagePlot.setPanEnabled(false);
		cpuUsagePlot.setZoomEnabled(false);
		cpuUsagePlot.setFillMode(Boolean.parseBoolean(properties.getProperty("DebuggerCpuUsageFilled")));
		cpuUsagePlot.setColorModel(new PlotColorModel() {
			private Color color;
			private Color prevTableForeground;

			@Override
			public Color getColor(int index) {
				Color foreground = table.getForeground();
				// Recompute the plot colour only when the table foreground changes
				if (table.getForeground() != prevTableForeground) {
					color = new Color(foreground.getRed(), foreground.getGreen(), foreground.getBlue() ^ 0xFF);
					prevTableForeground = table.getForeground();
				}
				return color;
			}

			@Override
			public Color getBackground() {
				return table.getBackground();
			}
		});
		eastCenterPanel.add(cpuUsagePlot, BorderLayout.NORTH);
		if (Boolean.parseBoolean(properties.getProperty("DebuggerHideCpuUsageGraph"))) {
			cpuUsagePlot.setVisible(false);
		}
		stack = createStackList(table);
		JScrollPane stackScrollPane = new DebuggerScrollPane(stack);
		stackScrollPane.setBorder(BorderFactory.createTitledBorder("Stack"));
		callStackModel = new DebuggerCallStackModel();
		callStack = createCallStack(callStackModel);
		JScrollPane callStackScrollPane = new DebuggerScrollPane(callStack);
		callStackScrollPane.setBorder(BorderFactory.createTitledBorder("Call Stack"));
		eastCenterSplitPane = new DebuggerSplitPane(JSplitPane.VERTICAL_SPLIT, true, stackScrollPane, callStackScrollPane);
		// Splits the stack and call-stack area evenly when resized.
		eastCenterSplitPane.setResizeWeight(0.5);
		eastCenterPanel.add(eastCenterSplitPane, BorderLayout.CENTER);
		// A stored divider location is applied only when present. Otherwise the split pane keeps
		// its default.
		if (properties.containsKey("StackSplitLocation")) {
			eastCenterSplitPane.setDividerLocation(properties.getInt("StackSplitLocation"));
		}

		JPanel registersPanel = new JPanel(new BorderLayout());
		eastPanel.add(registersPanel, BorderLayout.NORTH);
		registersPanel.add(createRegistersTable(), BorderLayout.CENTER);
		JPanel flagsAndInterruptsPanel = new JPanel(new BorderLayout());
		flagsAndInterruptsPanel.add(flagsPanel, BorderLayout.CENTER);
		interrupts = new JLabel(systemDebugger.isInterruptsEnabled() ? "EI" : "DI") {
			@Override
			public Font getFont() {
				return registers.getFont();
			}

			@Override
			public Color getBackground() {
				return shouldUseDarkMode() ? Debugger.WINDOW_BACKGROUND_DARK_MODE : super.getBackground();
			}

			@Override
			public Color getForeground() {
				return shouldUseDarkMode() ? Debugger.WINDOW_FOREGROUND_DARK_MODE : super.getForeground();
			}

			private boolean shouldUseDarkMode() {
				return table != null && super.getBackground() != null
						&& table.getBackground().getRed() < super.getBackground().getRed();
			}
		};
		// Opaque, so the overridden dark background is actually painted.
		interrupts.setOpaque(true);
		flagsAndInterruptsPanel.add(interrupts, BorderLayout.SOUTH);
		registersPanel.add(flagsAndInterruptsPanel, BorderLayout.EAST);

		horizontalSplitPaneEast = new DebuggerSplitPane(JSplitPane.HORIZONTAL_SPLIT, true, horizontalSplitPaneWest, eastPanel) {
			@Override
			public void doLayout() {
				// Pulls the divider back to its maximum before laying out. A location left beyond
				// it, for example after the window shrinks, would otherwise squeeze the east panel
				// out of view.
				int maximumDividerLocation = getMaximumDividerLocation();
				if (getDividerLocation() > maximumDividerLocation) {
					setDividerLocation(maximumDividerLocation);
				}
				super.doLayout();
			}
		};
		// Extra width goes to the left side, so the east panel keeps its width.
		horizontalSplitPaneEast.setResizeWeight(1.0);
		window.add(horizontalSplitPaneEast, BorderLayout.CENTER);

		JPanel statusBar = new JPanel(new FlowLayout(FlowLayout.LEFT)) {
			@Override
			public Color getBackground() {
				return shouldUseDarkMode() ? Debugger.WINDOW_BACKGROUND_DARK_MODE : super.getBackground();
			}

			@Override
			public Color getForeground() {
				return shouldUseDarkMode() ? Debugger.WINDOW_FOREGROUND_DARK_MODE : super.getForeground();
			}

			private boolean shouldUseDarkMode() {
				return table != null && super.getBackground() != null
						&& table.getBackground().getRed() < super.getBackground().getRed();
			}
		};
		window.add(statusBar, BorderLayout.SOUTH);
		// A single space rather than empty text keeps the label's height, so the status bar does
		// not collapse.
		status = new JLabel(" ") {
			@Override
			public Color getForeground() {
				// Follows the status bar's foreground so the label picks up its dark-mode colour.
				return statusBar.getForeground();
			}
		};
		statusBar.add(status);
		MemoryEditor.addOutputListener(memoryEditorListener);

		// If the stored width or height cannot be read as numbers, the window falls back to its
		// packed preferred size.
		try {
			window.setSize(Emulicious.getProperties().getInt("Window" + getClass().getSimpleName() + "Width"),
					Emulicious.getProperties().getInt("Window" + getClass().getSimpleName() + "Height"));
		} catch (NumberFormatException e) {
			window.pack();
		}
		try {
			window.setLocation(properties.getInt("Window" + getClass().getSimpleName() + "X"),
					properties.getInt("Window" + getClass().getSimpleName() + "Y"));
		} catch (NumberFormatException e) {
			window.setLocationRelativeTo(owner);
		}
		// A restored location that lies on no screen is replaced by a position relative to the
		// owner.
		if (ScreenUtilities.getScreen(window) == null) {
			window.setLocationRelativeTo(owner);
		}

		JMenuBar menuBar = new JMenuBar() {
			private Border defaultBorder;

			@Override
			public Color getBackground() {
				return shouldUseDarkMode() ? Debugger.WINDOW_BACKGROUND_DARK_MODE : super.getBackground();
			}

			@Override
			public Color getForeground() {
				return shouldUseDarkMode() ? Debugger.WINDOW_FOREGROUND_DARK_MODE : super.getForeground();
			}

			private boolean shouldUseDarkMode() {
				return table != null && super.getBackground() != null
						&& table.getBackground().getRed() < super.getBackground().getRed();
			}

			@Override
			protected void paintComponent(Graphics g) {
				// Captures the look-and-feel border once, before the first swap, so it can be
				// restored when dark mode turns off again.
				if (defaultBorder == null) {
					defaultBorder = getBorder();
				}
				boolean shouldUseDarkMode = shouldUseDarkMode();
				setBorder(shouldUseDarkMode ? Debugger.LINE_BORDER_DARK_MODE : defaultBorder);
				super.paintComponent(g);
				// Fills over what the superclass painted so the dark background covers the whole
				// bar.
				if (shouldUseDarkMode) {
					g.setColor(getBackground());
					g.fillRect(0, 0, getWidth(), getHeight());
				}
			}
		};
		setJMenuBar(menuBar);
		// Bind F10 to a dummy action so it does not activate the menu bar
		menuBar.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("F10"), "dummyAction");
		menuBar.add(makeMenuFile());
		menuBar.add(makeMenuNavigate());
		menuRun = makeMenuRun();
		menuBar.add(menuRun);
		menuBar.add(makeMenuView());
		menuBar.add(makeMenuExpressions());
		menuBar.add(makeMenuTools());
		menuBar.add(makeMenuHelp());
		toolBar = makeToolBar(menuBar);
		// The toolbar is always created. It is added to the window only when not hidden.
		if (!Boolean.parseBoolean(properties.getProperty("DebuggerHideToolbar"))) {
			window.add(toolBar, BorderLayout.PAGE_START);
		}
		// Assembler key handling is attached only when EnableAssembler is set.
		if (Boolean.parseBoolean(Emulicious.getProperties().getProperty("EnableAssembler"))) {
			table.addKeyListener(assemblerKeyListener);
		}
		KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(keyEventDispatcher);
		highlighting = Boolean.parseBoolean(properties.getProperty("Highlighting"));
		highlightWhileRunning = Boolean.parseBoolean(properties.getProperty("HighlightWhileRunning"));
		doUpdateDebugger(systemDebugger, memory);
		horizontalSplitPaneWest.setDividerLocation(properties.getInt("OutlineWidth", eastPanel.getPreferredSize().width));
		horizontalSplitPaneEast.setDividerLocation(properties.getInt("StackWidth",
				horizontalSplitPaneEast.getWidth() - eastPanel.getPreferredSize().width));
		verticalSplitPane.setDividerLocation(properties.getInt("SouthPanelHeight",
				verticalSplitPane.getHeight() - 287));
	}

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

	private JMenuBar getJMenuBar() {
		// The constructor only ever creates a JFrame or a JDialog, so the cast in the else branch
		// holds.
		return window instanceof JFrame ? ((JFrame) window).getJMenuBar() : ((JDialog) window).getJMenuBar();
	}

	/**
	 * Returns null when no debugger instance exists.
	 */
	private static JRootPane getRootPane() {
		Window window = debugger != null ? debugger.window : null;
		if (window instanceof RootPaneContainer) {
			return ((RootPaneContainer) window).getRootPane();
		} else {
			return null;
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

	void showMessageDialog(Object message, String title, int messageType) {
		JOptionPane.showMessageDialog(window, message, title, messageType);
	}
	
	public Color getTableForeground() {
		return table.getForeground();
	}

	public Color getTableSelectionForeground() {
		return table.getSelectionForeground();
	}

	public Color getTableBackground() {
		return table.getBackground();
	}

	public Color getTableSelectionBackground() {
		return table.getSelectionBackground();
	}

	public Color getCurrentLineForeground() {
		return currentLineForeground;
	}

	public Color getCurrentLineBackground() {
		return currentLineBackground;
	}

	private void updateCurrentLineBackground() {
		// Without a highlighter, the current line uses the table foreground (black if there is no
		// table yet) on cyan.
		currentLineForeground = highlighter != null ? highlighter.getCurrentLineForeground() : table != null ? table.getForeground() : Color.BLACK;
		currentLineBackground = highlighter != null ? highlighter.getCurrentLineBackground() : Color.CYAN;
		// The darker and brighter variants are recomputed here so they stay in step with
		// currentLineBackground.
		darkerCurrentLineBackground = currentLineBackground.darker();
		brighterCurrentLineBackground = currentLineBackground.brighter();
		// Clears every trace colour entry whenever the current-line colours change.
		Arrays.fill(COLORS_TRACE, null);
	}

	public Font getFont() {
		return table.getFont();
	}

    /**
     * Updates the debugger.
     *
     * @param systemDebugger The SystemDebugger.
     * @param newmemory The memory of the system.
     */
    public void doUpdateDebugger(SystemDebugger systemDebugger, int[] newmemory) {
        File newRomFile = Emulicious.getROMfile();
        // 0 when the same ROM file is loaded again, 1 for a different ROM or the first load
        // (romFile is still null then). Line 330 reuses the previous debugfile only in the 0 case.
        int newRomFileLoaded = (newRomFile.equals(romFile)) ? 0 : 1;
        romFile = newRomFile;

        // These flags are read from the outgoing debugger before it is detached, and reapplied to
        // the new one at lines 154-156, so they survive a ROM or system change.
        boolean skipBreakpoints = this.systemDebugger != null && this.systemDebugger.isSkipBreakpoints();
        boolean skipExceptions = this.systemDebugger != null && this.systemDebugger.isSkipExceptions();
        boolean recordCoverage = this.systemDebugger != null && this.systemDebugger.isRecordCoverage();

        if (this.systemDebugger != null) {
            this.systemDebugger.setSkipBreakpoints(false);
            this.systemDebugger.setSkipExceptions(false);
            this.systemDebugger.setRecordCoverage(false);
            // Breakpoint settings go through the properties so lines 157-168 can restore them on
            // the new debugger. A missing Enabled property parses as false, and a missing Suspend
            // property defaults to "true".
            properties.setProperty("InterruptBreakpointEnabled", "" + this.systemDebugger.isInterruptBreakpointEnabled());
            properties.setProperty("InterruptBreakpointSuspend", "" + this.systemDebugger.isInterruptBreakpointSuspend());
            properties.setProperty("InterruptBreakpointCondition", this.systemDebugger.getInterruptBreakpointCondition());
            properties.setProperty("UninitializedMemoryBreakpointEnabled", "" + this.systemDebugger.isUninitializedMemoryBreakpointEnabled());
            properties.setProperty("UninitializedMemoryBreakpointSuspend", "" + this.systemDebugger.isUninitializedMemoryBreakpointSuspend());
            properties.setProperty("UninitializedMemoryBreakpointCondition", this.systemDebugger.getUninitializedMemoryBreakpointCondition());
            properties.setProperty("DataExecutionBreakpointEnabled", "" + this.systemDebugger.isDataExecutionBreakpointEnabled());
            properties.setProperty("DataExecutionBreakpointSuspend", "" + this.systemDebugger.isDataExecutionBreakpointSuspend());
            properties.setProperty("DataExecutionBreakpointCondition", this.systemDebugger.getDataExecutionBreakpointCondition());
            properties.setProperty("BankSwapAtPCBreakpointEnabled", "" + debugger.systemDebugger.isBankSwapAtPCBreakpointEnabled());
            properties.setProperty("BankSwapAtPCBreakpointSuspend", "" + debugger.systemDebugger.isBankSwapAtPCBreakpointSuspend());
            properties.setProperty("BankSwapAtPCBreakpointCondition", debugger.systemDebugger.getBankSwapAtPCBreakpointCondition());
            // The project files are still named after the previous ROM here.
            // updateProjectFilenames (line 300) switches them to the new ROM, so this save must
            // stay before it and the loads at 323-328 after it.
            this.systemDebugger.saveBreakpoints(bpsFile);
            this.systemDebugger.saveCoverage(cvgFile);
            ProfilerWindow.saveProfilers(prfFile);
            saveExpressions(expFile);
            // Detached so the outgoing debugger no longer calls back into this window.
            this.systemDebugger.removeSystemListener(this);
            this.systemDebugger.removeBreakpointListener(this);
            this.systemDebugger.removeMessageReceiver(this);
            BreakpointWindow.unregisterBreakpointListener(this.systemDebugger);
            cleanUp();
            System.gc();
            // Row maps, navigation history and labels belong to the previous system and start
            // empty.
            tableRAMrows = new HashIntBiMap();
            tableSRAMrows = new HashIntBiMap();
            tablePortRows = new HashIntBiMap();
            backwardStack = new LinkedList<>();
            forwardStack = new LinkedList<>();
            labels = new util.map.HashMap<>();

            // The memory editor's tab, scroll position and selection are saved across the model
            // rebuild. -1 means no selection was stored.
            properties.setProperty("DebuggerMemorySelectedTab", memoryEditor.getNameOfSelectedTab());
            properties.setProperty("DebuggerMemoryTabVisibleRect", memoryEditor.getTabVisibleRect());
            properties.setProperty("DebuggerMemorySelectedAddress", "" + memoryEditor.getFirstSelectedAddress());
            memoryEditor.updateModel();
            memoryEditor.selectTabByName(properties.getProperty("DebuggerMemorySelectedTab"), properties.getProperty("DebuggerMemoryTabVisibleRect"), properties.getInt("DebuggerMemorySelectedAddress", -1));
            variablesTree.setVariables(systemDebugger.getSystemVariables());
            // The event filters are saved before the model is swapped and reapplied to the new
            // model.
            saveEventFilters();
            eventViewer.setModel(systemDebugger.createEventModel());
            loadEventFilters();
        }

        // This must be set before updateMSXmemory, which reads the new system. On MSX, disk memory
        // replaces newmemory when present.
        this.systemDebugger = systemDebugger;
        memory = newmemory;
        updateMSXmemory();
        sourceFile = null;
        // One row entry for each ROM byte.
        tableRows = new int[systemDebugger.getROMsize()];
        stackLabels = new String[systemDebugger.getStackLength()];

        systemDebugger.setSkipBreakpoints(skipBreakpoints);
        systemDebugger.setSkipExceptions(skipExceptions);
        systemDebugger.setRecordCoverage(recordCoverage);
        systemDebugger.setInterruptBreakpointEnabled(Boolean.parseBoolean(properties.getProperty("InterruptBreakpointEnabled")));
        systemDebugger.setInterruptBreakpointSuspend(Boolean.parseBoolean(properties.getProperty("InterruptBreakpointSuspend", "true")));
        systemDebugger.setInterruptBreakpointCondition(properties.getProperty("InterruptBreakpointCondition"));
        systemDebugger.setUninitializedMemoryBreakpointEnabled(Boolean.parseBoolean(properties.getProperty("UninitializedMemoryBreakpointEnabled")));
        systemDebugger.setUninitializedMemoryBreakpointSuspend(Boolean.parseBoolean(properties.getProperty("UninitializedMemoryBreakpointSuspend", "true")));
        systemDebugger.setUninitializedMemoryBreakpointCondition(properties.getProperty("UninitializedMemoryBreakpointCondition"));
        systemDebugger.setDataExecutionBreakpointEnabled(Boolean.parseBoolean(properties.getProperty("DataExecutionBreakpointEnabled")));
        systemDebugger.setDataExecutionBreakpointSuspend(Boolean.parseBoolean(properties.getProperty("DataExecutionBreakpointSuspend", "true")));
        systemDebugger.setDataExecutionBreakpointCondition(properties.getProperty("DataExecutionBreakpointCondition"));
        systemDebugger.setBankSwapAtPCBreakpointEnabled(Boolean.parseBoolean(properties.getProperty("BankSwapAtPCBreakpointEnabled")));
        systemDebugger.setBankSwapAtPCBreakpointSuspend(Boolean.parseBoolean(properties.getProperty("BankSwapAtPCBreakpointSuspend", "true")));
        systemDebugger.setBankSwapAtPCBreakpointCondition(properties.getProperty("BankSwapAtPCBreakpointCondition"));
        systemDebugger.setLabelProvider(getLabelProvider());
        systemDebugger.setLabelProviderRAM(getLabelProviderRAM());
        systemDebugger.setLabelProviderSRAM(getLabelProviderSRAM());
        systemDebugger.setAdditionalVariables(new VariableProvider() {

            @Override
            public long getValue(String varname, boolean segmented) throws UnknownVariableException {
                // Lookup order is symbols, then port names, then labels. A leading ':' asks for
                // the bank instead of the address.
                boolean onlyBank = varname.length() > 0 && varname.charAt(0) == ':';                // a colon prefix means: return the bank
                if (onlyBank) {
                    varname = varname.substring(1);                                                 // remove the leading colon
                }
                List<Symbols.Symbol> symbolList = symbols.get(varname);
                if (symbolList == null) {                                                           // fall back to port addresses
                    Integer portAddress = portAddresses.get(varname);
                    if (portAddress != null) {
                        // The system's port extension is ORed into the port number so port values
                        // stay apart from memory addresses.
                        return systemDebugger.getPortExtension() | portAddress.intValue();
                    }
                    int address = getLabelAddress(varname);
                    if (address >= 0) {
                        // Labels use 16 KiB banks. Address 0x14123 gives bank 0x14123 / 0x4000 =
                        // 5.
                        return (onlyBank) ? address / 0x4000 : address;
                    }
                    throw new UnknownVariableException(varname);
                }
                Symbols.Symbol symbol = symbolList.get(0);
                // When several symbols share a name, only the first one is used.
                return (onlyBank) ? symbol.getBank() : mapBank(symbol.getAddress(), symbol.getBank());
            }

            @Override
            public int readValue(int pc, boolean signed, boolean segmented) {
                // An address at or above getMemoryLength carries its bank in the high part. With a
                // memory length of 0x10000, pc 0x24010 reads bank 2 at offset 0x4010. The mask
                // only works if the length is a power of two.
                int bank = pc / systemDebugger.getMemoryLength();
                int value;
                if (segmented || bank > 0) {
                    value = systemDebugger.getByte(pc & (systemDebugger.getMemoryLength() - 1), bank);
                } else {
                    value = systemDebugger.peekByte(pc);
                }
                // The byte cast sign-extends, so 0xFF becomes -1.
                return (signed) ? (byte) value : value;
            }

            @Override
            public int readLocation(String location, int address, boolean signed) throws UnknownVariableException {
                if ("^".equals(location)) {
                    return readValue(address, signed, true);
                }
                if (location.isEmpty()) {
                    return readValue(address, signed, false);
                }
                if ("rom".equalsIgnoreCase(location)) {
                    // ROM addresses are split into a 16 KiB bank and an offset inside the 0x4000
                    // window. 0x14123 reads bank 5 at 0x4123.
                    return systemDebugger.getByte(0x4000 | (address & 0x3fff), address / 0x4000);
                }
                if ("ram".equalsIgnoreCase(location)) {
                    return systemDebugger.getRAMvalue(address & (systemDebugger.getRAMlength() - 1));
                }
                if ("vram".equalsIgnoreCase(location)) {
                    return systemDebugger.getVRAM()[address];
                }
                if ("sram".equalsIgnoreCase(location)) {
                    return systemDebugger.getSRAM()[address];
                }
                // A width prefix wraps an inner location, for example "word.rom". The '.' is
                // dropped only when something follows it, so "word" alone reads through the plain
                // memory view.
                if (location.toLowerCase().startsWith("word")) {
                    String nextLocation = location.substring("word".length());
                    if (nextLocation.length() > 1 && nextLocation.charAt(0) == '.') {
                        nextLocation = nextLocation.substring(1);
                    }
                    int nextBank = readLocation(nextLocation, address + 1, false);
                    int bank = readLocation(nextLocation, address, false);
                    // Little-endian: 0x34 at address and 0x12 at address+1 give 0x1234. When
                    // signed, 0xFFFE becomes -2.
                    int value = (nextBank << 8) | bank;
                    return (signed) ? (short) value : value;
                }
                if (location.toLowerCase().startsWith("dword")) {
                    String nextLocation = location.substring("dword".length());
                    if (nextLocation.length() > 1 && nextLocation.charAt(0) == '.') {
                        nextLocation = nextLocation.substring(1);
                    }
                    // Little-endian 32 bits: the byte at address+3 is the most significant.
                    int nextBank = readLocation(nextLocation, address + 3, signed);
                    int bank = readLocation(nextLocation, address + 2, false);
                    int mediumBank = readLocation(nextLocation, address + 1, false);
                    int leastBank = readLocation(nextLocation, address, false);
                    return (nextBank << 24) | (bank << 16) | (mediumBank << 8) | leastBank;
                }
                if (location.toLowerCase().startsWith("beword")) {
                    String nextLocation = location.substring("beword".length());
                    if (nextLocation.length() > 1 && nextLocation.charAt(0) == '.') {
                        nextLocation = nextLocation.substring(1);
                    }
                    // Big-endian: the byte at address is the high byte.
                    int bank = readLocation(nextLocation, address, false);
                    int nextBank = readLocation(nextLocation, address + 1, false);
                    int value = (bank << 8) | nextBank;
                    return (signed) ? (short) value : value;
                }
                if (location.toLowerCase().startsWith("bedword")) {
                    String nextLocation = location.substring("bedword".length());
                    if (nextLocation.length() > 1 && nextLocation.charAt(0) == '.') {
                        nextLocation = nextLocation.substring(1);
                    }
                    int bank = readLocation(nextLocation, address, signed);
                    int nextBank = readLocation(nextLocation, address + 1, false);
                    int mediumBank = readLocation(nextLocation, address + 2, false);
                    int leastBank = readLocation(nextLocation, address + 3, false);
                    return (bank << 24) | (nextBank << 16) | (mediumBank << 8) | leastBank;
                }
                throw new UnknownVariableException(location);
            }

            @Override
            public int getBankAt(int address) {
                return systemDebugger.getBank(address);
            }

            @Override
            public int mapBank(int address, int bank) {
                // This is the inverse of the split in readValue. Bank 2 at 0x4010 with a memory
                // length of 0x10000 gives 0x24010. The address must be below the memory length or
                // it overlaps the bank bits.
                return (bank * systemDebugger.getMemoryLength()) | address;
            }

            @Override
            public boolean isConstant(String expression) throws UnknownVariableException {
                // Only symbols and port names count as constants. Any other name, including a
                // label that only getLabelAddress knows, throws instead of returning false.
                if (!expression.isEmpty() && expression.charAt(0) == ':') {
                    expression = expression.substring(1);
                }
                if (symbols.containsKey(expression) || portAddresses.containsKey(expression)) {
                    return true;
                }
                throw new UnknownVariableException(expression);
            }

            @Override
            public boolean isConstantRead(int address) {
                // Every address is treated as constant for reads.
                return true;
            }

        });
        updateProjectFilenames();
        loadSymbols(findSymbolsFile());
        // The ports file is named after the emulated system's class. The working directory is
        // tried first, then the home directory.
        File portsFile = new File(systemDebugger.getDecoratedSystem().getClass().getSimpleName() + ".ports");
        if (!portsFile.exists()) {
            portsFile = new File(Emulicious.getHomeDirectory(), systemDebugger.getDecoratedSystem().getClass().getSimpleName() + ".ports");
        }
        portNames = loadPortNames(portsFile);
        for (util.map.Map.Entry entry : portNames.entrySet()) {
            // This is the reverse map from name to port. Keys may be negative, so their absolute
            // value is stored. If a name appears twice, the last entry wins.
            portAddresses.put((String) entry.getValue(), Math.abs(entry.getKey()));
        }
        table.setDefaultRenderer(Object.class, new DisassemblerCellRenderer());
        stack.setModel(new StackListModel());
        updateRegistersTable();
        updateFlagsPanel();
        systemDebugger.addBreakpointListener(this);
        BreakpointWindow.registerBreakpointListener(systemDebugger);
        systemDebugger.addSystemListener(this);
        systemDebugger.addMessageReceiver(this);
        // A forced suspend (forceSuspendOnOpen) or the user setting stops the system as soon as
        // the debugger attaches.
        if (forceSuspendOnOpen || Boolean.parseBoolean(properties.getProperty("DebuggerSuspendOnOpen"))) {
            suspend();
            suspended();
            wasSuspended = true;
        }
        systemDebugger.loadBreakpoints(bpsFile);
        // Symbol expressions are imported only when no saved expression file could be loaded and
        // the user enabled auto-import.
        if (!loadExpressions(expFile) && Boolean.parseBoolean(properties.getProperty("AutoImportSymbolExpressions"))) {
            importSymbolExpressions();
        }
        systemDebugger.loadCoverage(cvgFile);
        ProfilerWindow.loadProfilers(prfFile);
        if (Boolean.parseBoolean(properties.getProperty("LoadMelvovoAutomatically"))) {
            // A new ROM always searches for its own debugfile. A file that no longer exists is not
            // reused.
            File debugFile = (newRomFileLoaded == 0 && debugfileFile != null && debugfileFile.exists()) ? debugfileFile : findDebugFile();
            loadDebugFile(debugFile);
        }
        // The disassembler matches the CPU: LR35902 for Game Boy, Z80 otherwise, with MSX handling
        // for MSX.
        if (systemDebugger.getDecoratedSystem() instanceof GameBoy) {
            LR35902Disassembler.createInstance();
        } else {
            Z80Disassembler.createInstance(isMSX());
        }
        BreakpointWindow.updateModel(this);
        RAMSearchWindow.updateModel(systemDebugger);
        CoverageWindow.update();
        TracerWindow.updateModel(systemDebugger);
        DAPDebugger.setDebugger(this, systemDebugger);
        updateDisassembly();
        updateHighlighter();
        updateStatusBar();
        doUpdateKeys();
        reset();
    }

    private boolean isMSX() {
        return systemDebugger.getDecoratedSystem() instanceof MSX;
    }

    private void updateMSXmemory() {
        if ((systemDebugger.getDecoratedSystem() instanceof MSX)) {
            int[] diskMemory = ((MSX) systemDebugger.getDecoratedSystem()).getDiskMemory();
            if (diskMemory != null) {
                memory = diskMemory;
            }
        }
    }

    public static void updateDebugger(SystemDebugger systemDebugger, int[] newmemory) {
        if (debugger != null) {
            // While a DAP session is active, a system change outside of launching closes the
            // debugger instead of rebinding it.
            if (dapDebugging && !DAPDebugger.isLaunching()) {
                close();
            } else {
                debugger.doUpdateDebugger(systemDebugger, newmemory);
            }
        }
    }

    /**
     * Updates the memory.
     *
     * @param position The position of the first byte in the memory.
     * @param bytes The bytes to be set.
     */
    void setMemoryBytes(int position, int[] bytes) {
        for (int i : bytes) {
            // Values are masked to 8 bits. Each byte is reported separately, and the ROM view is
            // refreshed once at the end.
            memory[position] = i & 255;
            memoryChanged(position++);
        }
        memoryEditor.romChanged();
    }

    void updateOutline(boolean determineSections) {
        this.determineSections = determineSections;
        if (outlineDirty) {
            try {
                // The outline stays dirty when update returns false or throws, so the next call
                // tries again.
                outlineDirty = !outline.update();
            } catch (Exception ex) {
            }
        }
    }

    private void updateStatusBar() {
        int minCycles = 0;
        int maxCycles = 0;
        int totalSize = 0;
        for (int row : table.getSelectedRows()) {
            // Column 1 holds the SourceLine. Cycles are counted only for rows with an instruction,
            // while sizes are summed for every selected row.
            Z80Disassembler.SourceLine line = (Z80Disassembler.SourceLine) table.getValueAt(row, 1);
            Z80Instruction instruction = line.getInstruction();
            if (instruction != null) {
                minCycles += Z80Disassembler.getMinCycles(instruction);
                maxCycles += Z80Disassembler.getMaxCycles(instruction);
            }
            totalSize += line.getSize();
        }
        status.setText(totalSize + " bytes selected. Cycles: " + minCycles + " / " + maxCycles);
    }

    /**
     * Retrieves the filenames of the project files.
     */
    private void updateProjectFilenames() {
        File projectFolder = Emulicious.getProjectsDirectory();
        // The project folder is created if missing. All project files share the ROM's name without
        // its extension.
        projectFolder.mkdirs();
        expFile = new File(projectFolder, getRomFileNameWithoutExtension() + ".exp");
        bpsFile = new File(projectFolder, getRomFileNameWithoutExtension() + ".bps");
        cvgFile = new File(projectFolder, getRomFileNameWithoutExtension() + ".cvg");
        prfFile = new File(projectFolder, getRomFileNameWithoutExtension() + ".prf");

    }

    /**
     * Loads the symbols in the indicated file.
     *
     * @param symbolFile The symbolFile.
     */
    private void loadSymbols(File symbolFile) {
        loadSymbols(symbolFile, Boolean.parseBoolean(properties.getProperty("ReloadSymbolFileOnChange")));
    }

    private void loadSymbols(File symbolFile, boolean reloadOnChange) {
        systemDebugger.loadSymbols(symbolFile);
        // Section information exists only for RGBDS map files. If parsing fails, the previous
        // section provider is kept.
        if (Symbols.isRGBDSMapSymbols(symbolFile)) {
            try {
                sectionProvider = new RGBDSSectionProvider(RGBDSMapFile.parse(symbolFile));
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        symbols = Symbols.getSymbolsByName(getLoadedSymbols());
        ramSymbols = Symbols.getRAMsymbols(getLoadedSymbols());
        // The watcher is dropped when reloading is off or when it watches a different File. The
        // files are compared by reference, not by path.
        if (!reloadOnChange || symbolFileChangeWatcher != null && symbolFile != symbolFileChangeWatcher.getFile()) {
            removeSymbolFileChangeWatcher();
        }
        this.symbolFile = symbolFile;
        if (reloadOnChange) {
            createSymbolFileChangeWatcher();
        }
    }

    private void loadDebugFile(File debugfileFile) {
        loadDebugFile(debugfileFile, Boolean.parseBoolean(properties.getProperty("ReloadDebugfileOnChange")));
    }

    private void loadDebugFile(File debugfileFile, boolean reloadOnChange) {
        // Loading and replacing the watchers happen under the watcher list's lock.
        synchronized (debugfileFileChangeWatchers) {
            if (debugfileFile != null && debugfileFile.exists()) {
                try {
                    systemDebugger.loadDebugFile(debugfileFile, Emulicious.parseEmuliciousVersion(), new WarningHandler() {
                        @Override
                        public void handleWarning(String warning) {
                            appendToConsole("DebugFile Warning: " + warning + "\n");
                        }
                    });
                } catch (IOException ex) {
                    JOptionPane.showMessageDialog(window,
                            ("Failed to load Debugfile due to the following error:\n" + ex.getMessage()),
                            "Failed to load Debugfile",
                            JOptionPane.ERROR_MESSAGE);
                } catch (RuntimeException ex) {
                    JOptionPane.showMessageDialog(window,
                            "Failed to load Debugfile due to the following error:\n" + ex.getMessage(),
                            "Failed to load Debugfile",
                            JOptionPane.ERROR_MESSAGE);
                }
            }
            // this.debugfileFile still holds the previous file at this point. It is replaced only
            // at line 484.
            if (!reloadOnChange || (!debugfileFileChangeWatchers.isEmpty() && this.debugfileFile != debugfileFileChangeWatchers.get(0).getFile())) {
                removeDebugfileFileChangeWatchers();
            }
            this.debugfileFile = debugfileFile;
            if (reloadOnChange) {
                createDebugfileFileChangeWatchers();
            }
            // The variables are refreshed even when no debugfile was loaded.
            variablesTree.setVariables(systemDebugger.getSystemVariables());
        }
    }

    util.map.Map<List<Symbols.Symbol>> getLoadedSymbols() {
        return systemDebugger.getSymbols();
    }

    util.map.Map<List<Symbols.Symbol>> getLoadedRamSymbols() {
        return systemDebugger.getRamSymbols();
    }

    private void createSymbolFileChangeWatcher() {
        // Only one watcher exists at a time. A change to the file triggers reloadSymbols.
        if (symbolFileChangeWatcher == null) {
            symbolFileChangeWatcher = new FileChangeWatcher(symbolFile);
            symbolFileChangeWatcher.startWatching(1000, new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    reloadSymbols();
                }
            });
        }
    }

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
		if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(java.awt.Desktop.Action.BROWSE)) {
			final Desktop desktop_ = Desktop.getDesktop();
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

    /**
     * This builds the Navigate menu. Most actions act on the current table selection and open
     * other debugger windows or move the selection.
     */
    private JMenu makeMenuNavigate() {

        JMenu menu = new DebuggerMenu("Navigate");

        menu.setMnemonic('n');

        menu.add(this.menuItemGoTo);
        this.menuItemGoTo.setAction(new AbstractAction(
                this.menuItemGoTo.getText()) {

            @Override
            public void actionPerformed(ActionEvent e) {

                // The anchor is taken before the dialog opens, because typing moves the selection
                // live and that move has to be undoable.
                createNavigationAnchor();

                if (GoToDialog.open(window, "Enter ROM Address (HEX) or label:", getAllLabels(),
                                    new DocumentListener() {

                    private String prevText;

                    @Override
                    public void removeUpdate(DocumentEvent e) {
                    }

                    @Override
                    public void insertUpdate(DocumentEvent e) {
                        Document doc = e.getDocument();
                        try {
                            String text = doc.getText(0, doc.getLength());
                            // Only insertions are handled. prevText stops the same text from
                            // navigating again.
                            if (!text.equals(prevText)) {
                                String label;
                                int row;
                                try {
                                    // Input is either "label" or "row:label", with the row in hex.
                                    // For example "1F:0038" goes to address 0x38 with row 0x1F,
                                    // and "0038" goes to 0x38 with row -1. Three or more parts, or
                                    // non-hex text, fall through to a label-name lookup.
                                    String values[] = text.split(":");
                                    if (values.length > 2) {
                                        throw new NumberFormatException();
                                    }
                                    row = values.length == 2 ? Integer.parseInt(
                                                                values[0], 16)
                                            : -1;
                                    label = values.length == 2 ? values[1]
                                            : text;
                                    int addr = Integer.parseInt(label, 16);
                                    goTo(addr, row);
                                } catch (NumberFormatException ex) {
                                    setSelectedAddress(getLabelAddress(text),
                                                       false);
                                }
                            }
                            this.prevText = text;
                        } catch (BadLocationException ex) {
                        }
                    }

                    @Override
                    public void changedUpdate(DocumentEvent e) {
                    }

                }) == null) {
                    // A null result means the dialog was cancelled. The row at the head of
                    // backwardStack is popped and reselected, which undoes any live navigation
                    // done while typing.
                    if (!Debugger.this.backwardStack.isEmpty()) {
                        int row = Debugger.this.backwardStack.pop();
                        scrollRowToVisible(row);
                        table.getSelectionModel().setSelectionInterval(row,
                                                                       row);
                    }
                }
            }

        });

        menu.add(this.menuItemGotoCurrentInstruction);
        this.menuItemGotoCurrentInstruction.setAction(new AbstractAction(
                this.menuItemGotoCurrentInstruction.getText()) {

            @Override
            public void actionPerformed(ActionEvent e) {
                setSelectedAddress(systemDebugger.getAddress());
            }

        });
        this.menuItemGotoCurrentInstruction.setIcon(DebuggerIcons.GO_TO_CURRENT_INSTRUCTION_ICON);

        menu.add(this.menuItemGoToDestination);
        this.menuItemGoToDestination.setAction(new AbstractAction(
                this.menuItemGoToDestination.getText()) {

            @Override
            public void actionPerformed(ActionEvent e) {

                int selectedRow = table.getSelectedRow();
                // Column 1 of each row holds its disassembled SourceLine.
                Z80Disassembler.SourceLine sourceLine = (Z80Disassembler.SourceLine) table.getValueAt(
                        selectedRow, 1);

                // For instructions, a jump or call destination wins. Otherwise the operand is
                // classed, in this order, as RAM, then SRAM, then a port.
                if (sourceLine.getInstruction() != null) {

                    table.getSelectionModel().setSelectionInterval(
                            selectedRow, selectedRow);

                    // A negative destination means the instruction has no code target.
                    if (getDestination(sourceLine) >= 0) {

                        setSelectedAddress(getDestination(sourceLine));

                    } else if (sourceLine.getInstruction().hasArg()) {

                        if (systemDebugger.isRAMaddress(sourceLine.getInstruction().getArg())) {

                            setSelectedRAMaddress(sourceLine.getInstruction().getArg());

                        } else if (getSramRows().containsKey(sourceLine.getInstruction().getArg())) {

                            setSelectedSRAMaddress(sourceLine.getInstruction().getArg());

                        } else {
                            // Ports are 8-bit, so only the low byte of the operand is used. For
                            // example 0x12BE selects port 0xBE.
                            setSelectedPort(sourceLine.getInstruction().getArg() & 0xff);
                        }
                    }

                } else if (getDataSize(sourceLine) == 2 && getSelectedAddress() >= 0) {

                        RamRomMap ramRomMap = systemDebugger.getRamRomMap();

                        table.getSelectionModel().setSelectionInterval(selectedRow, selectedRow);

                        int addr = getSelectedAddress();

                        int arg = READ_WORD(addr);
                        if (hasLabel(Z80Disassembler.getDestination(addr, ramRomMap, arg))) {
                            setSelectedAddress(
                                (Z80Disassembler.getDestination(addr, ramRomMap, arg)));
                        } else if (systemDebugger.isRAMaddress(arg)) {
                            setSelectedRAMaddress(arg);
                        } else if (getSramRows().containsKey(arg)) {
                            setSelectedSRAMaddress(arg);
                        }

                    }

            }

        });
        this.menuItemGoToDestination.setIcon(DebuggerIcons.GO_TO_DESTINATION_ICON);

        // The checkbox starts from the stored property.
        final JCheckBoxMenuItem followCurrentInstruction = new JCheckBoxMenuItem(
                "Follow Current Instruction",
                Boolean.parseBoolean(this.properties.getProperty("FollowCurrentInstruction")));
        menu.add(followCurrentInstruction);

        followCurrentInstruction.setAction(new AbstractAction(
                followCurrentInstruction.getText()) {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (followCurrentInstruction.isSelected()) {
                    properties.remove("FollowCurrentInstruction");
                } else {
                    properties.setProperty("FollowCurrentInstruction",
                                           "" + false);
                }
            }
        });

        menu.addSeparator();

        menu.add(this.menuItemReferenceHierarchy);
        this.menuItemReferenceHierarchy.setAction(new AbstractAction(
                this.menuItemReferenceHierarchy.getText()) {
            @Override
            public void actionPerformed(ActionEvent e) {

                if(canOpenReferenceHierarchy()) {

                    Z80Disassembler.SourceLine sl = (Z80Disassembler.SourceLine) table.getValueAt(table.getSelectedRow(), 1);

                    if(sl.getAddress()>=0) {

                        RamRomMap ramRomMap = systemDebugger.getRamRomMap();

                        // A labelled row shows who references that label, unless the operand word
                        // is selected. In that case the operand's target is used instead.
                        if (hasLabel(sl.getAddress()) && !isWordSelected()) {
                            ReferenceHierarchyWindow.open(window, Debugger.this, Z80Disassembler.getReferenceHierarchy(sl.getAddress()));
                        }
                        else {

                            if(sl.getInstruction() != null) {

                                // Port references are checked first, so an instruction that
                                // addresses a port never falls through to the RAM, SRAM or code
                                // lookups below.
                                Z80Disassembler.Reference portReferenceHierarchy = Z80Disassembler.getPortReferenceHierarchy(sl, portNames);
                                if(portReferenceHierarchy != null) {
                                    ReferenceHierarchyWindow.open(window, Debugger.this, portReferenceHierarchy, sl.getAddress());
                                }
                                else {
                                    if(systemDebugger.isRAMaddress(sl.getInstruction().getArg())) {

                                        // RAM operands go through mapAddress before the lookup.
                                        // SRAM uses the raw operand.
                                        ReferenceHierarchyWindow.open(window, Debugger.this, Z80Disassembler.getRamReferenceHierarchy(systemDebugger.mapAddress(sl.getInstruction().getArg())), sl.getAddress());

                                    }
                                    else if(getSramRows().containsKey(sl.getInstruction().getArg())) {

                                        ReferenceHierarchyWindow.open(window, Debugger.this, Z80Disassembler.getSramReferenceHierarchy(sl.getInstruction().getArg(), sl.getAddress()), sl.getAddress());
                                    }
                                    else {
                                        ReferenceHierarchyWindow.open(window, Debugger.this, Z80Disassembler.getReferenceHierarchy(getDestination(sl)), sl.getAddress());
                                    }
                                }
                            }
                            else if (getDataSize(sl) == 2) {
                                int addr = getSelectedAddress();
                                // A negative address means no ROM row is selected, so nothing is
                                // opened.
                                if (addr >= 0) {
                                    int arg = READ_WORD(addr);
                                    if (systemDebugger.isRAMaddress(arg)) {
                                        ReferenceHierarchyWindow.open(window, Debugger.this, Z80Disassembler.getRamReferenceHierarchy(systemDebugger.mapAddress(arg)), addr);
                                    }
                                    else if(getSramRows().containsKey(arg)) {
                                        ReferenceHierarchyWindow.open(window, Debugger.this, Z80Disassembler.getSramReferenceHierarchy(arg, addr), addr);
                                    }
                                    else {
                                        ReferenceHierarchyWindow.open(window, Debugger.this, Z80Disassembler.getReferenceHierarchy(Z80Disassembler.getDestination(addr, ramRomMap, arg)), addr);
                                    }
                                }
                            }
                        }
                    }
                    else {
                        // A row with a negative address carries no code of its own, so the row
                        // directly below supplies the address.
                        Z80Disassembler.SourceLine sl2 = (Z80Disassembler.SourceLine) table.getValueAt(table.getSelectedRow()+1, 1);
                        ReferenceHierarchyWindow.open(window, Debugger.this, Z80Disassembler.getReferenceHierarchy(sl2.getAddress()));
                    }
                }

            }
        });

        menu.add(this.menuItemOpenInMemoryEditor);
        this.menuItemOpenInMemoryEditor.setAction(new AbstractAction(
                this.menuItemOpenInMemoryEditor.getText()) {
            @Override
            public void actionPerformed(ActionEvent e) {

                // ROM is tried first, then RAM, then SRAM. Each getter returns a negative value
                // when the selection is not of that kind.
                int romFirstAddr = getSelectedAddress();

                if(romFirstAddr >=0) {

                    Z80Disassembler.SourceLine sl = getSourceLine(romFirstAddr);

                    // With the operand word selected, the range starts past the opcode, plus one
                    // byte for a prefix and one more for a displacement. For example, at 0x100
                    // with a prefix and a displacement the first address is 0x103.
                    if (isWordSelected() && sl.getInstruction() != null) {

                        if (sl.getInstruction().getPrefix() > 0) {
                            romFirstAddr++;
                            if (sl.getInstruction().hasDisplacement()) {
                                romFirstAddr++;
                            }
                        }

                        romFirstAddr++;
                    }

                    int[] selectedRows = table.getSelectedRows();

                    Z80Disassembler.SourceLine lastSl = (Z80Disassembler.SourceLine)table.getValueAt(selectedRows[selectedRows.length-1], 1);

                    // The size of the last row is added only when several rows are selected. A
                    // single row contributes just its start address.
                    int romLastAddr = lastSl.getAddress()+(selectedRows.length > 1 ? lastSl.getSize()-1 : 0);

                    // This keeps the range non-empty. For example, a single selected operand row
                    // at 0x100 gives first 0x101 and last 0x100, which becomes 0x101..0x101.
                    if (romLastAddr < romFirstAddr) {
                        romLastAddr = romFirstAddr;
                    }

                    openROMaddressInMemoryEditor(romFirstAddr, romLastAddr);
                }
                else {

                    int ramAddress = getSelectedRamAddress();

                    if (ramAddress >= 0) {

                        int[] selectedRows = table.getSelectedRows();

                        int ramFirstAddr = ramAddress;
                        int ramLastAddr = getRamAddressAtRow(selectedRows[selectedRows.length-1]);

                        if (ramLastAddr < ramFirstAddr) {
                            ramLastAddr = ramFirstAddr;
                        }

                        openRAMaddressInMemoryEditor(ramFirstAddr, ramLastAddr);
                    }
                    else {

                        int sramAddress = getSelectedSRamAddress();

                        if (sramAddress >= 0) {

                            int[] selectedRows = table.getSelectedRows();

                            int sramFirstAddr = sramAddress;
                            int sramLastAddr = getSRamAddressAtRow(selectedRows[selectedRows.length-1]);

                            if (sramLastAddr < sramFirstAddr) {
                                sramLastAddr = sramFirstAddr;
                            }

                            openSRAMaddressInMemoryEditor(sramFirstAddr, sramLastAddr);
                        }
                    }

                }

            }
        });

        menu.add(this.menuItemSelectReferencedMemory);
        this.menuItemSelectReferencedMemory.setAction(new AbstractAction(
                this.menuItemSelectReferencedMemory.getText()) {
            @Override
            public void actionPerformed(ActionEvent e) {
                if(canSelectReferencedMemory()) {
                    selectMemory(getMemoryAccessAddress(getCurrentInstruction()));
                }

            }
        });

        menu.add(this.menuItemWatch);
        this.menuItemWatch.setAction(new AbstractAction(this.menuItemWatch.getText()) {
            @Override
            public void actionPerformed(ActionEvent e) {
                int ramAddress = getSelectedRamAddress();
                if (ramAddress >= 0) {
                    // The watched address is the RAM address with the top bits forced on. For
                    // example 0x0123 becomes 0xC123.
                    RAMWatchWindow.open(window, Debugger.this, asExpression(0xc000 | ramAddress).wrapInRead(), false);
                }
            }
        });

        menu.addSeparator();

        menu.add(this.menuItemFind);
        this.menuItemFind.setAction(new AbstractAction(this.menuItemFind.getText()) {
            @Override
            public void actionPerformed(ActionEvent e) {
                FindDialog.open(window);
            }
        });


        menu.addSeparator();

        menu.add(this.menuItemPrevAddress);
        this.menuItemPrevAddress.setAction(new AbstractAction(
                this.menuItemPrevAddress.getText()) {
            @Override
            public void actionPerformed(ActionEvent e) {
                prevAddress();
            }
        });
        // The disabled icon is set to the same image, so Swing does not draw a greyed copy when
        // the item is disabled.
        this.menuItemPrevAddress.setIcon(DebuggerIcons.PREVIOUS_IN_TRACE_ICON);
        this.menuItemPrevAddress.setDisabledIcon(DebuggerIcons.PREVIOUS_IN_TRACE_ICON);


        menu.add(this.menuItemNextAddress);
        this.menuItemNextAddress.setAction(new AbstractAction(
                this.menuItemNextAddress.getText()) {
            @Override
            public void actionPerformed(ActionEvent e) {
                nextAddress();
            }
        });
        this.menuItemNextAddress.setIcon(DebuggerIcons.NEXT_IN_TRACE_ICON);
        this.menuItemNextAddress.setDisabledIcon(DebuggerIcons.NEXT_IN_TRACE_ICON);

        menu.addSeparator();

        menu.add(this.menuItemBack);
        this.menuItemBack.setAction(new AbstractAction(
                this.menuItemBack.getText()) {
            @Override
            public void actionPerformed(ActionEvent e) {
                navigateBack();
            }
        });
        this.menuItemBack.setIcon(DebuggerIcons.NAVIGATE_BACK_ICON);
        this.menuItemBack.setDisabledIcon(DebuggerIcons.NAVIGATE_BACK_ICON);

        menu.add(this.menuItemForward);
        this.menuItemForward.setAction(new AbstractAction(
                this.menuItemForward.getText()) {
            @Override
            public void actionPerformed(ActionEvent e) {
                navigateForward();
            }
        });
        this.menuItemForward.setIcon(DebuggerIcons.NAVIGATE_FORWARD_ICON);
        this.menuItemForward.setDisabledIcon(DebuggerIcons.NAVIGATE_FORWARD_ICON);

        menu.addMenuListener(new MenuListener() {

            @Override
            public void menuCanceled(MenuEvent e) {
            }

            @Override
            public void menuDeselected(MenuEvent e) {

                // Once the menu closes, these items are re-enabled so their actions can still be
                // reached. Each action re-checks its own condition before doing anything.
                menuItemReferenceHierarchy.setEnabled(true);
                menuItemOpenInMemoryEditor.setEnabled(true);
                menuItemSelectReferencedMemory.setEnabled(true);
                menuItemWatch.setEnabled(true);
            }

            @Override
            public void menuSelected(MenuEvent e) {

                // Enabled states depend on the current selection and trace position, so they are
                // recomputed every time the menu opens.
                menuItemPrevAddress.setEnabled(hasPrevAddress());
                menuItemNextAddress.setEnabled(hasNextAddress());
                menuItemBack.setEnabled(canNavigateBack());
                menuItemForward.setEnabled(canNavigateForward());

                // The checkbox is resynced from properties, so a change made elsewhere shows up
                // when the menu opens.
                followCurrentInstruction.setSelected(Boolean.parseBoolean(properties.getProperty("FollowCurrentInstruction")));

                menuItemReferenceHierarchy.setEnabled(canOpenReferenceHierarchy());

                // Enabled when the selection is a ROM, RAM or SRAM address. Each getter returns a
                // negative value when there is none.
                menuItemOpenInMemoryEditor.setEnabled(getSelectedAddress() >= 0 || getSelectedRamAddress() >= 0 || getSelectedSRamAddress() >= 0);

                menuItemSelectReferencedMemory.setEnabled(canSelectReferencedMemory());

                // isRAMaddress receives the selected RAM address even when it is negative, so it
                // decides whether "no selection" disables the item.
                menuItemWatch.setEnabled(systemDebugger.isRAMaddress(getSelectedRamAddress()));
            }

        }

        );

        return menu;
    }
	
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
						highlighting = menuItemEnabled.isSelected();
						if (highlighting) {
							properties.remove("Highlighting");
						} else {
							properties.setProperty("Highlighting", ""+highlighting);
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

    void showBreakpointPopupMenu(Component invoker, Point where)
    {
        JPopupMenu popupMenu = new JPopupMenu();

        // Converts the click's pixel height into a table row, which assumes every row is the same
        // height; y=50 with 16-pixel rows gives row 3.
        final int row = where.y / table.getRowHeight();
        final Z80Disassembler.SourceLine line = (Z80Disassembler.SourceLine)table.getModel().getValueAt(row, 1);
        // A row counts as a breakpoint only if it has both a code address and an instruction, so
        // an addressed row without an instruction is labelled as a watchpoint.
        final String type = line.getAddress() >= 0 && line.getInstruction() != null ? "Breakpoint" : "Watchpoint";
        // Rows without a code address may hold a RAM, SRAM or port watchpoint, checked in that order
        final int ramAddress = line.getAddress() < 0 ? getRamAddressAtRow(row) : -1;
        final int sramAddress = line.getAddress() < 0 && ramAddress < 0 ? getSRamAddressAtRow(row) : -1;
        final int portAddress = line.getAddress() < 0 && ramAddress < 0 && sramAddress < 0 ? getPortAtRow(row) : -1;

        // No menu is shown for a row that maps to no code, RAM, SRAM or port address.
        if (line.getAddress() < 0 && ramAddress < 0 && sramAddress < 0 && portAddress < 0) {
            return;
        }

        MenuItem menuItem = new MenuItem("Toggle " + type);
        popupMenu.add(menuItem);
        menuItem.setAction(new AbstractAction(menuItem.getText()) {
            @Override
            public void actionPerformed(ActionEvent event) {
                toggleBreakpoint(row);
            }
        });
        menuItem.setAccelerator(keySettings.getKeyStroke("ToggleBreakpoint"));

        // Fixed when the menu opens, so the actions work on the breakpoint found at that moment.
        final Breakpoint breakpoint;
        if (line.getAddress() >= 0) {
            breakpoint = getBreakpoint(row);
        } else if (ramAddress >= 0) {
            breakpoint = getRAMbreakpoint(ramAddress);
        } else if (sramAddress >= 0) {
            breakpoint = getSRAMbreakpoint(sramAddress);
        } else if (portAddress >= 0) {
            breakpoint = getPortBreakpoint(portAddress);
        } else {
            breakpoint = null;
        }

        // With no breakpoint set, the item reads "Disable" but is greyed out below.
        menuItem = new MenuItem((breakpoint == null || breakpoint.isEnabled() ? "Disable " : "Enable ") + type);
        popupMenu.add(menuItem);
        menuItem.setAction(new AbstractAction(menuItem.getText()) {
            @Override
            public void actionPerformed(ActionEvent event) {
                if (breakpoint == null) {
                    return;
                }
                setBreakpointEnabled(breakpoint, !breakpoint.isEnabled());
            }
        });
        menuItem.setEnabled(breakpoint != null);

        menuItem = new MenuItem(type + " Properties...");
        popupMenu.add(menuItem);
        menuItem.setAction(new AbstractAction(menuItem.getText()) {
            @Override
            public void actionPerformed(ActionEvent event) {
                openBreakpointWindow(breakpoint);
            }
        });
        menuItem.setEnabled(breakpoint != null);

        popupMenu.show(invoker, where.x, where.y);
    }

    void showPopupMenu(Component invoker, Point location) {
        // Fields are copied into locals so the anonymous actions can capture them. Each action
        // uses the values current when the menu was built.
        SystemDebugger systemDebugger = this.systemDebugger;
        RamRomMap ramRomMap = systemDebugger.getRamRomMap();
        JTable table = this.table;
        int[] memory = this.memory;
        util.map.Map portNames = this.portNames;
        List lines = this.lines;
        File prfFile = this.prfFile;



           final JPopupMenu menu = new JPopupMenu();
           // Column 1 of every row holds a SourceLine, and the menu is built for the selected row.
           final Z80Disassembler.SourceLine line = (Z80Disassembler.SourceLine) table.getValueAt(table.getSelectedRow(), 1);
           // A negative address marks a row with no ROM address. Such rows take the else branch as
           // RAM, SRAM, port or label-header rows.
           if (line.getAddress() >= 0) {

               if (line.getInstruction() == null) {                                                                                                       // data line
                   // Code and data can be reassigned only from the row where disassembly begins
                   // onward. Rows above it never get this item.
                   if (table.getSelectedRow() >= Z80Disassembler.findBeginningOfDisassembly(lines)) {
                       final MenuItem item = new MenuItem("Set Code");
                       menu.add(item);
                       item.setAction(new AbstractAction(item.getText()) {
                           @Override
                           public void actionPerformed(ActionEvent e) {
                               int start = Debugger.this.getSelectedAddress();
                               final int[] rows = table.getSelectedRows();
                               final Z80Disassembler.SourceLine lastRowLine = (Z80Disassembler.SourceLine) table.getValueAt(rows[rows.length - 0x1], 0x1);
                               int end = lastRowLine.getAddress() + lastRowLine.getSize();
                               boolean setACode = false;
                               // Every byte address in the selection is passed to setCode, from
                               // the selected address up to, but not including, the end of the
                               // last selected line.
                               for (int address = start; address < end; address += 0x1) {
                                   if (Z80Disassembler.setCode(lines, memory, ramRomMap, address, getLoadedSymbols(), portNames, sectionProvider)) {
                                       setACode = true;
                                   }
                               }
                               // Rows, outline and breakpoints are rebuilt only when at least one
                               // address changed. Selection is restored after updateRows so that
                               // the address maps to a row of the new layout.
                               if (setACode) {
                                   updateRows(lines);
                                   updateOutline(determineSections);
                                   // Turning data into code changes line boundaries. Breakpoints
                                   // are recreated against the new lines before the view is
                                   // repainted.
                                   systemDebugger.recreateInvalidBreakpoints();
                                   setSelectedAddress(start);
                                   window.repaint();
                               }
                           }
                       });
                       menu.addSeparator();
                   }
                   final MenuItem item = new MenuItem("Plot Selected Data");
                   menu.add(item);
                   item.setAction(new AbstractAction(item.getText()) {
                       @Override
                       public void actionPerformed(ActionEvent e) {
                           final int[] rows = table.getSelectedRows();
                           final Z80Disassembler.SourceLine lastRowLine = (Z80Disassembler.SourceLine) table.getValueAt(rows[rows.length - 0x1], 0x1);
                           // The plot range is inclusive. It runs from the clicked line to the
                           // last byte of the last selected line.
                           PlotterWindow.open(window, memory, Integer.valueOf(line.getAddress()), Integer.valueOf(lastRowLine.getAddress() + lastRowLine.getSize() - 0x1), false);
                       }
                   });
                   menu.addSeparator();
                   final MenuItem item2 = new MenuItem("Toggle Watchpoint");
                   menu.add(item2);
                   item2.setAction(new AbstractAction(item2.getText()) {
                       @Override
                       public void actionPerformed(ActionEvent e) {
                           int address = getSelectedAddress();
                           // When a word is selected on an instruction, the operand starts after
                           // the opcode. A prefix byte adds one and a displacement byte one more,
                           // so a prefixed instruction with a displacement at 0x4000 gives 0x4003.
                           // An unprefixed one gives 0x4001.
                           if (isWordSelected() && line.getInstruction() != null) {
                               if (line.getInstruction().getPrefix() > 0x0) {
                                   address += 0x1;
                                   if (line.getInstruction().hasDisplacement()) {
                                       address += 0x1;
                                   }
                               }
                               address += 0x1;
                           }
                           if (address >= 0x0) {
                               int[] rows = table.getSelectedRows();
                               final Z80Disassembler.SourceLine lastRowLine = (Z80Disassembler.SourceLine) table.getValueAt(rows[rows.length - 0x1], 0x1);
                               // With one row selected the range is that single byte. With several
                               // rows it ends inclusively at the last byte of the last line, so a
                               // last line at 0x4010 of size 3 gives 0x4012.
                               int to = lastRowLine.getAddress() + (rows.length > 0x1 ? lastRowLine.getSize() - 0x1 : 0x0);
                               // The operand shift can push the start past the computed end.
                               // Clamping keeps the length at least 1.
                               if (to < address) {
                                   to = address;
                               }
                               // The length is inclusive. A start of 0x4000 and an end of 0x4012
                               // toggle 0x13 bytes.
                               toggleROMbreakpoint(address, to - address + 1);
                           }
                       }
                   });
                   item2.setAccelerator(keySettings.getKeyStroke("ToggleBreakpoint"));
                   // Destination items for data appear only when a word is selected inside a
                   // two-byte data line at a non-negative address.
                   if (isWordSelected() && getDataSize(line) == 2 && getSelectedAddress() >= 0x0) {                                                       // data word line or part of one
                       menu.addSeparator();
                       final int selectedAddress = getSelectedAddress();
                       // The 16-bit value stored at the selected address is the target for the
                       // items below.
                       final int entry = READ_WORD(selectedAddress);
                       final MenuItem item4 = new MenuItem("Go To Destination");
                       menu.add(item4);
                       item4.setAction(new AbstractAction(item4.getText()) {
                           @Override
                           public void actionPerformed(ActionEvent e) {
                               // The targets are tried in order: a labelled ROM destination, then
                               // RAM, then SRAM. If none match, the action does nothing.
                               if (hasLabel(Z80Disassembler.getDestination(selectedAddress, ramRomMap, entry))) {
                                   setSelectedAddress(Z80Disassembler.getDestination(selectedAddress, ramRomMap, entry));
                               } else if (systemDebugger.isRAMaddress(entry)) {
                                   setSelectedRAMaddress(entry);
                               } else if (getSramRows().containsKey(entry)) {
                                   setSelectedSRAMaddress(entry);
                               }
                           }
                       });
                       item4.setAccelerator(keySettings.getKeyStroke("GoToDestination"));
                       if (isWordSelected() && (hasLabel(Z80Disassembler.getDestination(selectedAddress, ramRomMap, entry)) || systemDebugger.isRAMaddress(entry))) {
                           final MenuItem item6 = new MenuItem("Open Reference Hierarchy");
                           menu.add(item6);
                           item6.setAction(new AbstractAction(item6.getText()) {
                               @Override
                               public void actionPerformed(ActionEvent e) {
                                   // RAM references are looked up by the mapped address, while
                                   // SRAM and ROM use the entry or its resolved destination.
                                   if (systemDebugger.isRAMaddress(entry)) {
                                       ReferenceHierarchyWindow.open(window, Debugger.this, Z80Disassembler.getRamReferenceHierarchy(systemDebugger.mapAddress(entry)), selectedAddress);
                                   } else if (getSramRows().containsKey(entry)) {
                                       ReferenceHierarchyWindow.open(window, Debugger.this, Z80Disassembler.getSramReferenceHierarchy(entry, selectedAddress), selectedAddress);
                                   } else {
                                       ReferenceHierarchyWindow.open(window, Debugger.this, Z80Disassembler.getReferenceHierarchy(Z80Disassembler.getDestination(selectedAddress, ramRomMap, entry)), selectedAddress);
                                   }
                               }
                           });
                           item6.setAccelerator(keySettings.getKeyStroke("OpenReferenceHierarchy"));
                       }
                   }
               } else {                                                                                                                                   // code line
                   final MenuItem item = new MenuItem("Toggle Breakpoint");
                   menu.add(item);
                   item.setAction(new AbstractAction(item.getText()) {
                       @Override
                       public void actionPerformed(ActionEvent e) {
                           int address = getSelectedAddress();
                           // This uses the same operand shift as the data-row watchpoint. A
                           // prefixed instruction with a displacement moves three bytes past the
                           // selected address.
                           if (isWordSelected() && line.getInstruction() != null) {
                               if (line.getInstruction().getPrefix() > 0x0) {
                                   address += 0x1;
                                   if (line.getInstruction().hasDisplacement()) {
                                       address += 0x1;
                                   }
                               }
                               address += 0x1;
                           }
                           if (address >= 0x0) {
                               int[] rows = table.getSelectedRows();
                               final Z80Disassembler.SourceLine lastRowLine = (Z80Disassembler.SourceLine) table.getValueAt(rows[rows.length - 0x1], 0x1);
                               // A single row covers one byte. Several rows run inclusively to the
                               // last byte of the last selected line.
                               int to = lastRowLine.getAddress() + (rows.length > 0x1 ? lastRowLine.getSize() - 0x1 : 0x0);
                               if (to < address) {
                                   to = address;
                               }
                               // The clamp above guarantees a length of at least 1.
                               toggleROMbreakpoint(address, to - address + 1);
                           }
                       }
                   });
                   item.setAccelerator(keySettings.getKeyStroke("ToggleBreakpoint"));
                   final Breakpoint breakpoint = getBreakpoint(table.getSelectedRow());
                   // With no breakpoint on the row the text reads "Disable Breakpoint", but the
                   // item is disabled below and its action returns early.
                   final MenuItem item2 = new MenuItem((breakpoint == null || breakpoint.isEnabled()) ? "Disable Breakpoint" : "Enable Breakpoint");
                   menu.add(item2);
                   item2.setAction(new AbstractAction(item2.getText()) {
                       @Override
                       public void actionPerformed(ActionEvent e) {
                           if (breakpoint == null) {
                               return;
                           }
                           setBreakpointEnabled(breakpoint, !breakpoint.isEnabled());
                       }
                   });
                   item2.setEnabled(breakpoint != null);
                   final MenuItem item4 = new MenuItem("Breakpoint Properties...");
                   menu.add(item4);
                   item4.setAction(new AbstractAction(item4.getText()) {
                       @Override
                       public void actionPerformed(ActionEvent e) {
                           openBreakpointWindow(breakpoint);
                       }
                   });
                   item4.setEnabled(breakpoint != null);
                   menu.addSeparator();
                   // Watchpoints are offered only for operands that address RAM or for
                   // port-accessing instructions. RAM watchpoints cover a single byte.
                   if (line.getInstruction().hasArg()) {
                       final MenuItem item6 = new MenuItem("Toggle Watchpoint");
                       if (systemDebugger.isRAMaddress(line.getInstruction().getArg())) {                                                                              // RAM access instruction
                           menu.add(item6);
                           item6.setAction(new AbstractAction(item6.getText()) {
                               @Override
                               public void actionPerformed(ActionEvent e) {
                                   toggleRAMbreakpoint(line.getInstruction().getArg(), 0x1);
                               }
                           });
                           menu.addSeparator();
                       } else if (line.getInstruction().isPortAccess()) {                                                                                              // port access instruction
                           menu.add(item6);
                           item6.setAction(new AbstractAction(item6.getText()) {
                               @Override
                               public void actionPerformed(ActionEvent e) {
                                   togglePortBreakpoint(line.getInstruction().getArg());
                               }
                           });
                           menu.addSeparator();
                       }
                   }
                   final MenuItem item6 = new MenuItem("Run To Line");
                   menu.add(item6);
                   item6.setAction(new AbstractAction(item6.getText()) {
                       @Override
                       public void actionPerformed(ActionEvent e) {
                           systemDebugger.runToAddress(line.getAddress());
                       }
                   });
                   item6.setAccelerator(keySettings.getKeyStroke("RunToLine"));
                   final MenuItem item8 = new MenuItem("Jump To Line");
                   menu.add(item8);
                   item8.setAction(new AbstractAction(item8.getText()) {
                       @Override
                       public void actionPerformed(ActionEvent e) {
                           // The slot is chosen from the 16 KB page of the address, so 0x8123 /
                           // 0x4000 gives page 2.
                           systemDebugger.setAddress(line.getAddress(), Z80Disassembler.getSlot(line.getAddress() / 0x4000));
                           Debugger.this.update();
                       }
                   });
                   item8.setAccelerator(keySettings.getKeyStroke("JumpToLine"));
                   if (isWordSelected()) {
                       menu.addSeparator();
                       final String selectedWord = Debugger.this.getSelectedWord();
                       final MenuItem item10 = new MenuItem("Watch \"" + selectedWord + "\"");
                       menu.add(item10);
                       item10.setAction(new AbstractAction(item10.getText()) {
                           @Override
                           public void actionPerformed(ActionEvent e) {
                               // The new expression row is a selected word, "1", "Hexadecimal" and
                               // an empty value column.
                               expressionsTableModel.addRow(new Object[]{selectedWord, "1", "Hexadecimal", ""});
                               selectExpressionsTab();
                           }
                       });
                   }
                   final int destination = getDestination(line);
                   // This group applies when the instruction has a resolvable destination or an
                   // operand at all.
                   if (destination >= 0 || line.getInstruction().hasArg()) {
                       final int arg = line.getInstruction().getArg();
                       boolean isWordSelected = isWordSelected();
                       // Go To Destination is offered only if one target exists. The order is a
                       // labelled jump destination, then a RAM operand, then an SRAM operand, then
                       // a port access.
                       if (hasLabel(destination) || systemDebugger.isRAMaddress(arg) || getSramRows().containsKey(arg) || line.getInstruction().isPortAccess()) {
                           if (!isWordSelected()) {
                               menu.addSeparator();
                           }
                           // The local flag now records that a separator has already been added.
                           // The following groups then skip adding another one.
                           isWordSelected = true;
                           final MenuItem item10 = new MenuItem("Go To Destination");
                           menu.add(item10);
                           item10.setAction(new AbstractAction(item10.getText()) {
                               @Override
                               public void actionPerformed(ActionEvent e) {
                                   if (hasLabel(destination)) {
                                       setSelectedAddress(destination);
                                   } else if (systemDebugger.isRAMaddress(arg)) {
                                       setSelectedRAMaddress(arg);
                                   } else if (getSramRows().containsKey(arg)) {
                                       setSelectedSRAMaddress(arg);
                                   } else {
                                       // Only the low byte of the operand is used as the port, so
                                       // 0x12A8 selects port 0xA8.
                                       setSelectedPort(arg & 255);
                                   }
                               }
                           });
                           item10.setAccelerator(keySettings.getKeyStroke("GoToDestination"));
                       }
                       // A non-null reference means the instruction accesses a port. That
                       // reference is then preferred over RAM, SRAM and label hierarchies below.
                       final Z80Disassembler.Reference portReference = Z80Disassembler.getPortReferenceHierarchy(line, portNames);
                       // The reference hierarchy is offered only with a word selected. The local
                       // flag decides whether a separator is still needed.
                       if (isWordSelected() && (portReference != null || getSramRows().containsKey(arg) || systemDebugger.isRAMaddress(arg) || hasLabel(destination))) {
                           if (!isWordSelected) {
                               menu.addSeparator();
                           }
                           final MenuItem item10 = new MenuItem("Open Reference Hierarchy");
                           menu.add(item10);
                           item10.setAction(new AbstractAction(item10.getText()) {
                               @Override
                               public void actionPerformed(ActionEvent e) {
                                   if (portReference != null) {
                                       ReferenceHierarchyWindow.open(window, Debugger.this, portReference);
                                   } else if (systemDebugger.isRAMaddress(arg)) {
                                       ReferenceHierarchyWindow.open(window, Debugger.this, Z80Disassembler.getRamReferenceHierarchy(systemDebugger.mapAddress(arg)), line.getAddress());
                                   } else if (getSramRows().containsKey(arg)) {
                                       ReferenceHierarchyWindow.open(window, Debugger.this, Z80Disassembler.getSramReferenceHierarchy(arg, line.getAddress()), line.getAddress());
                                   } else {
                                       ReferenceHierarchyWindow.open(window, Debugger.this, Z80Disassembler.getReferenceHierarchy(destination), line.getAddress());
                                   }
                               }
                           });
                           item10.setAccelerator(keySettings.getKeyStroke("OpenReferenceHierarchy"));
                       }
                       // A negative value means the instruction references no memory, and then the
                       // item is omitted.
                       final int memoryAccessAddress = getMemoryAccessAddress(line);
                       if (memoryAccessAddress >= 0) {
                           if (!isWordSelected) {
                               menu.addSeparator();
                           }
                           final MenuItem item10 = new MenuItem("Select Referenced Memory");
                           menu.add(item10);
                           item10.setAction(new AbstractAction(item10.getText()) {
                               @Override
                               public void actionPerformed(ActionEvent e) {
                                   selectMemory(memoryAccessAddress);
                               }
                           });
                       }
                   }
                   menu.addSeparator();
                   // Set Data has the same lower bound as Set Code: only rows at or after the
                   // beginning of the disassembly.
                   if (table.getSelectedRow() >= Z80Disassembler.findBeginningOfDisassembly(lines)) {
                       final MenuItem item10 = new MenuItem("Set Data");
                       menu.add(item10);
                       item10.setAction(new AbstractAction(item10.getText()) {
                           @Override
                           public void actionPerformed(ActionEvent e) {
                               int start = Debugger.this.getSelectedAddress();
                               final int[] rows = table.getSelectedRows();
                               final Z80Disassembler.SourceLine lastRowLine = (Z80Disassembler.SourceLine) table.getValueAt(rows[rows.length - 0x1], 0x1);
                               int end = lastRowLine.getAddress() + lastRowLine.getSize();
                               boolean setData = false;
                               // This mirrors Set Code. Each byte up to the end of the last
                               // selected line is converted, and the view is refreshed only if
                               // something changed.
                               for (int address = start; address < end; address += 0x1) {
                                   if (Z80Disassembler.setData(lines, memory, ramRomMap, address, getLoadedSymbols())) {
                                       setData = true;
                                   }
                               }
                               if (setData) {
                                   // Selection is restored after the rows are rebuilt so that it
                                   // lands on the new row for the start address.
                                   updateRows(lines);
                                   setSelectedAddress(start);
                                   window.repaint();
                               }
                           }
                       });
                       menu.addSeparator();
                   }
                   final MenuItem item10 = new MenuItem("Profile From Line");
                   menu.add(item10);
                   item10.setAction(new AbstractAction(item10.getText()) {
                       @Override
                       public void actionPerformed(ActionEvent e) {
                           // A profiler starts at the symbol's label when one covers the address.
                           // Otherwise it starts at the hex address without a prefix.
                           final Symbols.Symbol symbol = Symbols.findSymbol(Debugger.this.getSelectedAddress(), getLoadedSymbols());
                           if (symbol != null) {
                               ProfilerWindow.addProfiler(window, Debugger.this, prfFile, symbol.getLabel());
                           } else {
                               ProfilerWindow.addProfiler(window, Debugger.this, prfFile, Integer.toHexString(Debugger.this.getSelectedAddress()));
                           }
                       }
                   });
                   item10.setAccelerator(keySettings.getKeyStroke("ProfileFromLine"));
                   final MenuItem item12 = new MenuItem("Profile To Next Line");
                   menu.add(item12);
                   item12.setAction(new AbstractAction(item12.getText()) {
                       @Override
                       public void actionPerformed(ActionEvent e) {
                           final int address = line.getAddress();
                           // The label is kept only if parseExpression accepts it. Otherwise the
                           // hex address is used so the profiler gets a usable start.
                           Symbols.Symbol symbol = Symbols.findSymbol(address, getLoadedSymbols());
                           if (symbol != null) {
                               try {
                                   parseExpression(symbol.getLabel());
                               } catch (Exception err) {
                                   symbol = null;
                               }
                           }
                           if (symbol != null) {
                               // The end point is the address just past this line, which is the
                               // start of the next instruction.
                               ProfilerWindow.addProfiler(window, Debugger.this, prfFile, symbol.getLabel(), Integer.toHexString(address + line.getSize()));
                           } else {
                               ProfilerWindow.addProfiler(window, Debugger.this, prfFile, Integer.toHexString(address), Integer.toHexString(address + line.getSize()));
                           }
                       }
                   });
                   item12.setAccelerator(keySettings.getKeyStroke("ProfileToNextLine"));
                   if (table.getSelectedRowCount() > 0x1) {
                       final int[] selectedRows = table.getSelectedRows();
                       final Z80Disassembler.SourceLine firstLine = (Z80Disassembler.SourceLine) table.getValueAt(selectedRows[0], 0x1);
                       final Z80Disassembler.SourceLine lastLine = (Z80Disassembler.SourceLine) table.getValueAt(selectedRows[selectedRows.length - 0x1], 0x1);
                       // A block profile needs code at both ends of the selection. Data rows at
                       // either end suppress the item.
                       if (firstLine.getInstruction() != null && lastLine.getInstruction() != null) {
                           final MenuItem item14 = new MenuItem("Profile Selected Block");
                           item14.setAction(new AbstractAction(item14.getText()) {
                               @Override
                               public void actionPerformed(ActionEvent e) {
                                   Symbols.Symbol symbol = Symbols.findSymbol(firstLine.getAddress(), getLoadedSymbols());
                                   if (symbol != null) {
                                       try {
                                           parseExpression(symbol.getLabel());
                                       } catch (Exception err) {
                                           symbol = null;
                                       }
                                   }
                                   if (symbol != null) {
                                       // The block ends at the first address after the last
                                       // selected line.
                                       ProfilerWindow.addProfiler(window, Debugger.this, prfFile, symbol.getLabel(), Integer.toHexString(lastLine.getAddress() + lastLine.getSize()));
                                   } else {
                                       ProfilerWindow.addProfiler(window, Debugger.this, prfFile, Integer.toHexString(firstLine.getAddress()), Integer.toHexString(lastLine.getAddress() + lastLine.getSize()));
                                   }
                               }
                           });
                           menu.add(item14);
                       }
                   }
                   final MenuItem item14 = new MenuItem("Trace From Line");
                   menu.add(item14);
                   item14.setAction(new AbstractAction(item14.getText()) {
                       @Override
                       public void actionPerformed(ActionEvent e) {
                           final Symbols.Symbol symbol = Symbols.findSymbol(Debugger.this.getSelectedAddress(), getLoadedSymbols());
                           if (symbol != null) {
                               TracerWindow.startTracing(window, Debugger.this, systemDebugger, symbol.getLabel());
                           } else {
                               // Without a symbol the trace starts at the address written as "$"
                               // followed by hex.
                               TracerWindow.startTracing(window, Debugger.this, systemDebugger, "$" + Integer.toHexString(Debugger.this.getSelectedAddress()));
                           }
                       }
                   });
                   item14.setAccelerator(keySettings.getKeyStroke("TraceFromLine"));
               }
               // Rows with a selected word already offered a reference hierarchy for the word, so
               // the label's own hierarchy is added only without one.
               if (hasLabel(line) && !isWordSelected()) {
                   menu.addSeparator();
                   final MenuItem item = new MenuItem("Open Reference Hierarchy");
                   menu.add(item);
                   item.setAction(new AbstractAction(item.getText()) {
                       @Override
                       public void actionPerformed(ActionEvent e) {
                           ReferenceHierarchyWindow.open(window, Debugger.this, Z80Disassembler.getReferenceHierarchy(line.getAddress()));
                       }
                   });
                   item.setAccelerator(keySettings.getKeyStroke("OpenReferenceHierarchy"));
               }
               menu.addSeparator();
               final MenuItem item = new MenuItem("Open in Memory Editor");
               menu.add(item);
               item.setAction(new AbstractAction(item.getText()) {
                   @Override
                   public void actionPerformed(ActionEvent e) {
                       int address = getSelectedAddress();
                       // This uses the same operand shift as the breakpoint items, so the editor
                       // opens at the operand rather than the opcode when a word is selected.
                       if (isWordSelected() && line.getInstruction() != null) {
                           if (line.getInstruction().getPrefix() > 0x0) {
                               address += 0x1;
                               if (line.getInstruction().hasDisplacement()) {
                                   address += 0x1;
                               }
                           }
                           address += 0x1;
                       }
                       if (address >= 0x0) {
                           int[] rows = table.getSelectedRows();
                           final Z80Disassembler.SourceLine lastRowLine = (Z80Disassembler.SourceLine) table.getValueAt(rows[rows.length - 0x1], 0x1);
                           // The end is inclusive and never below the start. A single row opens
                           // just one address.
                           int to = lastRowLine.getAddress() + (rows.length > 0x1 ? lastRowLine.getSize() - 0x1 : 0x0);
                           if (to < address) {
                               to = address;
                           }
                           openROMaddressInMemoryEditor(address, to);
                       }
                   }
               });
               item.setAccelerator(keySettings.getKeyStroke("OpenInMemoryEditor"));
               menu.show(invoker, location.x, location.y);
           } else if (table.getSelectedRow() + 0x1 < table.getRowCount()) {
               final int ramAddress = getRamAddressAtRow(table.getSelectedRow());
               final int sramAddress = getSRamAddressAtRow(table.getSelectedRow());
               if (ramAddress >= 0 || sramAddress >= 0) {
                   final MenuItem item = new MenuItem("Toggle Watchpoint");
                   menu.add(item);
                   item.setAction(new AbstractAction(item.getText()) {
                       @Override
                       public void actionPerformed(ActionEvent e) {
                           if (ramAddress >= 0) {
                               toggleRAMbreakpoint(ramAddress, 0x1);
                           } else {
                               toggleSRAMbreakpoint(sramAddress, 0x1);
                           }
                       }
                   });
                   item.setAccelerator(keySettings.getKeyStroke("ToggleBreakpoint"));
                   // The watchpoint is looked up in RAM when the row has a RAM address and in SRAM
                   // otherwise.
                   final Breakpoint breakpoint1 = (ramAddress >= 0) ? getRAMbreakpoint(ramAddress) : getSRAMbreakpoint(sramAddress);
                   // Without a watchpoint the text reads "Disable Watchpoint", and the item is
                   // disabled with an action that returns early.
                   final MenuItem item2 = new MenuItem((breakpoint1 == null || breakpoint1.isEnabled()) ? "Disable Watchpoint" : "Enable Watchpoint");
                   menu.add(item2);
                   item2.setAction(new AbstractAction(item2.getText()) {
                       @Override
                       public void actionPerformed(ActionEvent e) {
                           if (breakpoint1 == null) {
                               return;
                           }
                           setBreakpointEnabled(breakpoint1, !breakpoint1.isEnabled());
                       }
                   });
                   item2.setEnabled(breakpoint1 != null);
                   final MenuItem item4 = new MenuItem("Watchpoint Properties...");
                   menu.add(item4);
                   item4.setAction(new AbstractAction(item4.getText()) {
                       @Override
                       public void actionPerformed(ActionEvent e) {
                           openBreakpointWindow(breakpoint1);
                       }
                   });
                   item4.setEnabled(breakpoint1 != null);
                   menu.addSeparator();
                   final MenuItem item6 = new MenuItem("Open Reference Hierarchy");
                   menu.add(item6);
                   item6.setAction(new AbstractAction(item6.getText()) {
                       @Override
                       public void actionPerformed(ActionEvent e) {
                           if (ramAddress >= 0) {
                               ReferenceHierarchyWindow.open(window, Debugger.this, Z80Disassembler.getRamReferenceHierarchy(ramAddress));
                           } else {
                               ReferenceHierarchyWindow.open(window, Debugger.this, Z80Disassembler.getSramReferenceHierarchy(sramAddress, 0x0));
                           }
                       }
                   });
                   item6.setAccelerator(keySettings.getKeyStroke("OpenReferenceHierarchy"));
                   menu.addSeparator();
                   final MenuItem item8 = new MenuItem("Open in Memory Editor");
                   menu.add(item8);
                   item8.setAction(new AbstractAction(item8.getText()) {
                       @Override
                       public void actionPerformed(ActionEvent e) {
                           final int selectedRamAddress = getSelectedRamAddress();
                           if (selectedRamAddress >= 0) {
                               final int[] rows2 = table.getSelectedRows();
                               int toAddress = getRamAddressAtRow(rows2[rows2.length - 0x1]);
                               // The end is clamped so that selecting upward still opens at least
                               // the start address.
                               if (toAddress < selectedRamAddress) {
                                   toAddress = selectedRamAddress;
                               }
                               openRAMaddressInMemoryEditor(selectedRamAddress, toAddress);
                           } else {
                               final int selectedSRamAddress = getSelectedSRamAddress();
                               final int[] rows2 = table.getSelectedRows();
                               int toAddress = getSRamAddressAtRow(rows2[rows2.length - 0x1]);
                               if (toAddress < selectedSRamAddress) {
                                   toAddress = selectedSRamAddress;
                               }
                               openSRAMaddressInMemoryEditor(selectedSRamAddress, toAddress);
                           }
                       }
                   });
                   item8.setAccelerator(keySettings.getKeyStroke("OpenInMemoryEditor"));
                   if (ramAddress >= 0) {
                       final MenuItem item10 = new MenuItem("Watch");
                       menu.add(item10);
                       item10.setAction(new AbstractAction(item10.getText()) {
                           @Override
                           public void actionPerformed(ActionEvent e) {
                               // The RAM offset is combined with 0xC000 by OR, so 0x0123 becomes
                               // 0xC123. A read of that address is then watched.
                               RAMWatchWindow.open(window, Debugger.this, asExpression(49152 | ramAddress).wrapInRead(), false);
                           }
                       });
                       item10.setAccelerator(keySettings.getKeyStroke("Watch"));
                   }
                   menu.show(invoker, location.x, location.y);
               }
               final int port = getPortAtRow(table.getSelectedRow());
               if (port >= 0) {
                   final MenuItem item = new MenuItem("Toggle Watchpoint");
                   menu.add(item);
                   item.setAction(new AbstractAction(item.getText()) {
                       @Override
                       public void actionPerformed(ActionEvent e) {
                           togglePortBreakpoint(port);
                       }
                   });
                   item.setAccelerator(keySettings.getKeyStroke("ToggleBreakpoint"));
                   final Breakpoint portBreakpoint = getPortBreakpoint(port);
                   final MenuItem item2 = new MenuItem((portBreakpoint == null || portBreakpoint.isEnabled()) ? "Disable Watchpoint" : "Enable Watchpoint");
                   menu.add(item2);
                   item2.setAction(new AbstractAction(item2.getText()) {
                       @Override
                       public void actionPerformed(ActionEvent e) {
                           if (portBreakpoint == null) {
                               return;
                           }
                           setBreakpointEnabled(portBreakpoint, !portBreakpoint.isEnabled());
                       }
                   });
                   item2.setEnabled(portBreakpoint != null);
                   final MenuItem item4 = new MenuItem("Watchpoint Properties...");
                   menu.add(item4);
                   item4.setAction(new AbstractAction(item4.getText()) {
                       @Override
                       public void actionPerformed(ActionEvent e) {
                           openBreakpointWindow(portBreakpoint);
                       }
                   });
                   item4.setEnabled(portBreakpoint != null);
                   menu.addSeparator();
                   final MenuItem item6 = new MenuItem("Open Reference Hierarchy");
                   menu.add(item6);
                   item6.setAction(new AbstractAction(item6.getText()) {
                       @Override
                       public void actionPerformed(ActionEvent e) {
                           final boolean input = isInputPortAtRow(table.getSelectedRow());
                           // The two lookups are compared by reference. When the names for port
                           // and -port are the same object, including both null, the port is
                           // treated as bidirectional.
                           final boolean output = portNames.get(port) == portNames.get(-port);
                           // The flags are (search input, search output). An input-only row gives
                           // (true, false), an output row gives (false, true) and a shared name
                           // gives (true, true).
                           ReferenceHierarchyWindow.open(window, Debugger.this, Z80Disassembler.getPortReferenceHierarchy(port, input || output, !input || output));
                       }
                   });
                   item6.setAccelerator(keySettings.getKeyStroke("OpenReferenceHierarchy"));
                   menu.show(invoker, location.x, location.y);
               }
               // A non-address row refers to the label of the line directly below it, which is why
               // the hierarchy is built from the following row.
               final Z80Disassembler.SourceLine followingLine = (Z80Disassembler.SourceLine) table.getValueAt(table.getSelectedRow() + 0x1, 0x1);
               if (hasLabel(followingLine)) {
                   final MenuItem item = new MenuItem("Open Reference Hierarchy");
                   menu.add(item);
                   item.setAction(new AbstractAction(item.getText()) {
                       @Override
                       public void actionPerformed(ActionEvent e) {
                           ReferenceHierarchyWindow.open(window, Debugger.this, Z80Disassembler.getReferenceHierarchy(followingLine.getAddress()));
                       }
                   });
                   item.setAccelerator(keySettings.getKeyStroke("OpenReferenceHierarchy"));
                   menu.show(invoker, location.x, location.y);
               }
           }
    }
	
	private void showExpressionsPopupMenu(Point p) {
		try {
			int ndx = this.expressions.rowAtPoint(p);
			// A right click on an unselected row selects only that row, while a click inside a
			// multi-row selection keeps it.
			if (!this.expressions.isRowSelected(ndx)) this.expressions.getSelectionModel().setSelectionInterval(ndx, ndx);
			
			final Expression expr = (Expression)this.expressions.getValueAt(this.expressions.getSelectedRow(),0);
			final int address = expr.getValue();
			// Column 1 holds the size as text. A non-numeric size, or a click outside any row,
			// throws and is swallowed below, so no popup appears.
			final int size = Integer.parseInt((String)this.expressions.getValueAt(this.expressions.getSelectedRow(),1));
			JPopupMenu popup = new JPopupMenu();
			// Watch actions are offered only for a single row with a positive size.
			if (size > 0 && this.expressions.getSelectedRowCount() == 1) {
				MenuItem item = new MenuItem("Toggle Watchpoint");
				popup.add(item);
				item.setAction(new AbstractAction(item.getText()){
					@Override
					public void actionPerformed(ActionEvent e) {
						toggleRAMbreakpoint(address, size);
					}
				});
				if (systemDebugger.isRAMaddress(address)) {
					item = new MenuItem("Open in Memory Editor");
					popup.add(item);
					item.setAction(new AbstractAction(item.getText()){
						@Override
						public void actionPerformed(ActionEvent e) {
							openRAMaddressInMemoryEditor(address, address);
						}
					});
					item = new MenuItem("Watch");
					popup.add(item);
					item.setAction(new AbstractAction(item.getText()){
						@Override
						public void actionPerformed(ActionEvent e) {
							RAMWatchWindow.open(window, Debugger.this, expr.wrapInRead(), false);
						}
					});
				}
			}
			MenuItem item = new MenuItem("Remove");
			popup.add(item);
			item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
			item.setAction(new AbstractAction(item.getText()){
				@Override
				public void actionPerformed(ActionEvent e) {
					// Any edit in progress is cancelled first so that the editor does not write
					// into a row that is removed or shifted.
					TableCellEditor editor = Debugger.this.expressions.getCellEditor();
					if (editor != null) 
						editor.cancelCellEditing();
					int[] sels = Debugger.this.expressions.getSelectedRows();
					// Rows are removed from the highest index down so that the remaining selected
					// indices stay valid. The last row is never removed, and saveExpressions
					// likewise skips it.
					for (int i = sels.length - 1; i >= 0; i--) {
						if (sels[i] < Debugger.this.expressions.getRowCount() - 1)
							Debugger.this.expressionsTableModel.removeRow(sels[i]);
					}
				}
			});
			popup.show(this.expressions, p.x, p.y);
		}
		catch (Exception e) {
			// Ignore
		}
	}

	/**
	 * Loads expressions to the given table model
	 * @param file
	 * @return true if load succeeded, false otherwise
	 */
	private boolean loadExpressions(File file) {
		// The table is cleared up front. Rows are added only after the whole file has been read,
		// so a failure partway leaves the table empty.
		this.expressionsTableModel.setRowCount(0);
		ArrayList<String[]> loaded = new ArrayList<>();
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
			String line = reader.readLine();
			while (line != null) {
				try {
					// Each line holds the expression with spaces as %20 and '=' as %3d, then the
					// size and the type. Lines with fewer than three tokens are skipped.
					String[] tokens = line.split(" ");
					if (tokens.length>=3) {
						loaded.add(
							new String[] {
								tokens[0].replace("%20", " ").replace("%3d", "="),
								tokens[1],
								tokens[2],
								""
							}
						);
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				line = reader.readLine();
			}
			reader.close();
			for (String[] row : loaded) {
				this.expressionsTableModel.addRow(row);
			}
			return true;
		}
		catch (FileNotFoundException e) {
			// Ignore
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	private void saveExpressions(File file) {
		if (this.expressions == null) return;
		if (this.expressions.getRowCount() > 1) {
			try {
				PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(file)));
				for (int x = 0; x < this.expressions.getRowCount()-1; x++) {
					// The encoding here must match the decoding in loadExpressions. Columns from 1
					// up to the second-to-last are written, and the last column is not stored.
					out.print(this.expressions.getValueAt(x,0).toString().replace(" ", "%20").replace("=", "%3d"));
					for (int i = 1; i < this.expressions.getColumnCount()-1; i++)
						out.print(" "+this.expressions.getValueAt(x,i));
					out.println();
				}
				out.close();
			} 
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		else file.delete();
	}

	private void importSymbolExpressions() {
		HashSet<Object> existing = new HashSet<>();
		for (int i = 0; i < this.expressions.getRowCount(); i++)
			existing.add(this.expressions.getValueAt(i, 0));
		for (Symbols.Symbol symbol : this.ramSymbols) {
			if (!existing.contains(symbol.getLabel()))
				this.expressionsTableModel.addRow(new Object[]{symbol.getLabel(),"1","Hexadecimal",""});
		}
		// A missing property parses as false.
		if (Boolean.parseBoolean(this.properties.getProperty("AutoInferExpressionSizes")))
			inferExpressionSizes();
	}

	private void inferExpressionSizes() {
		HashMap<String, Integer> symbolSizes = new HashMap<>();
		for (int i = 0; i < this.ramSymbols.size(); i++) {
			Symbols.Symbol currentSymbol = this.ramSymbols.get(i);
			Symbols.Symbol next = null;
			if (i+1 < this.ramSymbols.size()) next = this.ramSymbols.get(i+1);
			// A symbol's size is the distance to the following entry in ramSymbols, at least 1.
			// The last entry and gaps not below the RAM length get no size. $C000 followed by
			// $C010 gives 16, which is shown as an Array.
			if (next != null && next.getAddress()-currentSymbol.getAddress() < systemDebugger.getRAMlength())
				symbolSizes.put(currentSymbol.getLabel(), Math.max(1, next.getAddress()-currentSymbol.getAddress()));
		}
		for (int row = 0; row < this.expressions.getRowCount(); row++) {
			Integer size = symbolSizes.get(this.expressions.getValueAt(row, 0).toString());
			if (size != null) {
				if (size > 4)
					this.expressions.setValueAt("Array", row, 2);
				this.expressions.setValueAt(size.toString(), row, 1);
			}
		}
	}

	Z80Disassembler.SourceLine getSelectedLine() {
		if (this.table.getSelectedRow() < 0) return null;
		return (Z80Disassembler.SourceLine)this.table.getModel().getValueAt(this.table.getSelectedRow(), 1);
	}

	/**
	 * @return The address of the selected data word, otherwise the address of the selected line.
	 */
	int getSelectedAddress() {
		if (this.table.getSelectedRow() < 0) return -1;
		Z80Disassembler.SourceLine line = (Z80Disassembler.SourceLine)this.table.getModel().getValueAt(this.table.getSelectedRow(), 1);
		
		if (line == null) 
			return -1;
		
		if (this.isWordSelected() && line.getInstruction() == null) {
			// Data
			int start = this.selectedWordStart;
			String str = line.toString().trim().replace('\t', ' ');
			if (start < str.length()) {
				int itemSize = getDataSize(line);
				str = str.substring(0, start);
				// Each space in the text before the selected word separates one item; the first
				// gap follows the directive, so it is not counted. For ".db $01 $02 $03" with the
				// word starting at 12, there are 3 spaces, so index 2 and the address is the line
				// address + 2.
				String str2 = str.replace(" ", "");							
				int size = str.length() - str2.length();
				int index = size-1;
				return line.getAddress()+index*itemSize;
			}
			else {
				this.selectedWordStart = -1;
				this.selectedWordEnd = -1;
			}
		}
		
		return line.getAddress();
	}

	String getSelectedWord() {
		if (this.table.getSelectedRow() >= 0 && isWordSelected()) {
			Z80Disassembler.SourceLine line = (Z80Disassembler.SourceLine)this.table.getModel().getValueAt(this.table.getSelectedRow(), 1);
			if (line == null) 
				return null;
			// Tabs become four spaces, matching the offsets computed in setSelectedAddress for
			// instructions.
			return line.toString().replace("\t","    ").substring(this.selectedWordStart, this.selectedWordEnd);
		}
		return null;
	}

	static int getDataSize(Z80Disassembler.SourceLine line) {
		if (line == null) return 0;
		// The item width is the line's byte size divided by the number of spaces, taken as the
		// item count. For ".dw $1234 $5678" that is 4 / 2 = 2 bytes each. A line without spaces
		// gives 0 instead of dividing by zero.
		String str = line.toString().trim().replace('\t', ' ');
		String str2 = str.replace(" ", "");
		int size = str.length() - str2.length();
		if (size == 0)
			return 0;
		return line.getSize()/size;
	}

	void setSelectedRow(int row) {
		if (row < 0 || row >= this.table.getRowCount())
			return;
		
		this.table.getSelectionModel().setSelectionInterval(row, row);
		Rectangle cellRect = this.table.getCellRect(row, 1, true);
		Rectangle visibleRect = this.table.getVisibleRect();
		cellRect.width = visibleRect.width;
		cellRect.x = visibleRect.x;
		// The scroll target is half the visible height, raised by a quarter of it, so the row
		// lands near the middle. With a height of 400 the rect is 200 high and starts 100 above
		// the row.
		cellRect.height = visibleRect.height/2;
		cellRect.y -= cellRect.height/2;
		this.table.scrollRectToVisible(cellRect);
	}
	
	void setSelectedAddress(String label) {
		setSelectedAddress(getLabelAddress(label));
	}
	
	/**
	 * Selects the given address in the listing.
	 * @param address  
	 */
	void setSelectedAddress(int address) {
		setSelectedAddress(address, true);
	}
	
	/**
	 * Selects the given address in the listing.
	 * @param address  
	 * @param loadSource whether a navigation anchor is created
	 */
	void setSelectedAddress(int address, boolean loadSource) {
		setSelectedAddress(address, loadSource, true);
	}
	
	void goTo(int address, int bank) {
		setSelectedAddress(bank >= 0 ? systemDebugger.mapAddress(address, bank) : address, false);
	}
	
	/**
	 * Selects the given address in the listing and marks the word at that address.
	 * @param address
	 * @param loadSource whether a navigation anchor is created
	 * @param scrollTable whether the listing is scrolled to the address
	 */
	void setSelectedAddress(int address, boolean loadSource, boolean scrollTable) {
		// tableRows is indexed by address, and addresses outside it are ignored.
		if (address < 0 || address >= this.tableRows.length) {
			return;
		}
		
		int row = this.tableRows[address];
		
		if (loadSource) {
			createNavigationAnchor();
		}
		this.table.getSelectionModel().setSelectionInterval(row, row);
		this.selectedWordStart = -1;
		this.selectedWordEnd = -1;
		Z80Disassembler.SourceLine line = (Z80Disassembler.SourceLine)this.table.getModel().getValueAt(row, 1);
		if (line == null) {
			if (scrollTable)
				scrollToVisible(address);
			return;
		}
		if (line.getInstruction() != null) {
			// The operand is marked only when the address lies past the opcode bytes: 1, plus 1
			// for a prefix, plus 1 more for a displacement. A prefixed instruction with
			// displacement at the line address + 3 therefore marks its operand.
			int instructionSize = 1;
			if (line.getInstruction().getPrefix() > 0) {
				instructionSize++;
				if (line.getInstruction().hasDisplacement())
					instructionSize++;
			}
			if (address-line.getAddress() >= instructionSize) {
				String str = line.toString().replace("\t", "    ");
				//Find first argument; a missing separator (-1) becomes 0xFFFF so the found one wins
				int start = Math.min(str.indexOf(',') & 0xFFFF, str.indexOf(" (") & 0xFFFF);
				while (start < str.length() && "()[], +-<>".indexOf(str.charAt(start)) >= 0)
					start++;
				int end = start;
				while (end < str.length() && "()[], +-<>".indexOf(str.charAt(end)) < 0)
					end++;
				// A word is marked only when it is at least 3 characters long and does not start
				// with '.'.
				if (end - start >= 3 && '.' != str.charAt(start)) {
					this.selectedWordStart = start;
					this.selectedWordEnd = end;
					if (this.selectedWordStart < 0)
						throw new IllegalStateException();
				}
			}
		}
		else {
			String str = line.toString().replace('\t', ' ');
			String str2 = str.trim();
			if (str2.isEmpty())
				return;
			int whitespaceBefore = str.indexOf(str2.charAt(0));
			int dataLength = getDataSize(line);							
			int startIndex = str2.indexOf(' ')+1;
			if (dataLength > 0) {
				// Starting after the directive, skip one space-separated item per data width in
				// the offset. With ".db $01 $02 $03" and offset 2, startIndex goes 4, 8, 12.
				int item = (address - line.getAddress())/dataLength;
				while (item > 0 && startIndex >= 0) {
					startIndex = str2.indexOf(' ', startIndex)+1;
					item--;
				}
			}
			int end = startIndex;
			while (end < str2.length() && "()[], -".indexOf(str2.charAt(end)) < 0)
				end++;
			if (end - startIndex >= 3 && '.' != str.charAt(startIndex)) {
				// The offsets were found in the trimmed text, so the leading whitespace is added
				// back to index the untrimmed line.
				this.selectedWordStart = startIndex+whitespaceBefore;
				this.selectedWordEnd = end+whitespaceBefore;
				if (this.selectedWordStart < 0)
					throw new IllegalStateException();
			}
		}
		this.repaintRow(row);

		if (scrollTable)
			scrollToVisible(address);
	}

	void setSelectedRAMaddress(int address) {
		int row = this.getRamRows().get(address);
		// Integer.MIN_VALUE marks an address that has no row in the listing.
		if (row == Integer.MIN_VALUE) return;
		createNavigationAnchor();
		this.table.getSelectionModel().setSelectionInterval(row, row);
		this.repaintRow(row);
		this.scrollRowToVisible(row);
	}

	void setSelectedSRAMaddress(int address) {
		int row = this.getSramRows().get(address | 0x8000);
		if (row == Integer.MIN_VALUE) return;
		createNavigationAnchor();
		this.table.getSelectionModel().setSelectionInterval(row, row);
		this.repaintRow(row);
		this.scrollRowToVisible(row);
	}
	
	void setSelectedPort(int port) {
		int row = this.getPortRows().get(port);
		if (row == Integer.MIN_VALUE) return;
		createNavigationAnchor();
		this.table.getSelectionModel().setSelectionInterval(row, row);
		this.repaintRow(row);
		this.scrollRowToVisible(row);
	}

	void setSelectedStackAddress(int address) {
		// The list is indexed from its end, with 2 bytes per entry, and the low bit of SP shifts
		// odd stacks. For example, size 10, an even SP and an address 4 past the stack start give
		// index 8.
		int index = this.stack.getModel().getSize()-(address-systemDebugger.getStackStart()-(systemDebugger.getSP()&0x01))/2;
		this.stack.setSelectedIndex(index);
		this.stack.scrollRectToVisible(this.stack.getCellBounds(index, index));
	}
	
	/**
	 * Selects the location of the given ROM/RAM/Port breakpoint or watchpoint.
	 * @param b The breakpoint or watchpoint to show.
	 */
	void setSelection(Breakpoint b) {
		if (systemDebugger.isROMbreakpoint(b)) { 
			setSelectedAddress(b.getAddress());
		} else if (b != null && systemDebugger.isRAMaddress(b.getAddress())) {
			setSelectedRAMaddress(b.getAddress());
		} else if (b != null && systemDebugger.isPortBreakpoint(b)) {
			setSelectedPort(b.getAddress());
		}
	}

	void resume() {
		systemDebugger.resume();
	}

	void suspend() {
		systemDebugger.suspend();
	}
	
	String linesToString() {
		int i = 0;
		// Wait for the disassembly to finish
		while (i < 900 && (this.updatingDisassembly || this.lines == DISASSEMBLING)) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
			i++;
		}
		while (true) {
			try {
				StringBuilder sb = new StringBuilder();
				for (Z80Disassembler.SourceLine line : this.lines) {
					sb.append(line).append('\n');
				}
				return sb.toString();
			} catch (ConcurrentModificationException e) {
				try {
					Thread.sleep(1);
				} catch (InterruptedException e1) {
				}
				i++;
				if (i<1000) continue;
				throw new IllegalStateException("Disassembler timed out. Check if Emulicious crashed. If it did, please report.");
			}
		}

	}

	boolean isExecutingInterrupt() {
		return systemDebugger.isExecutingInterrupt();
	}

	boolean isROMbreakpoint(Breakpoint search) {
		return systemDebugger.isROMbreakpoint(search);
	}
	
	boolean isRAMbreakpoint(Breakpoint search) {
		return systemDebugger.isRAMbreakpoint(search);
	}
	
	boolean isVRAMbreakpoint(Breakpoint search) {
		return systemDebugger.isVRAMbreakpoint(search);
	}
	
	boolean isSRAMbreakpoint(Breakpoint search) {
		return systemDebugger.isSRAMbreakpoint(search);
	}
	
	boolean isCpuBreakpoint(Breakpoint search) {
		return systemDebugger.isCpuBreakpoint(search);
	}
	
	boolean isPortBreakpoint(Breakpoint search) {
		return systemDebugger.isPortBreakpoint(search);
	}

	boolean isMemoryLocationBreakpoint(Breakpoint search) {
		return systemDebugger.isMemoryLocationBreakpoint(search);
	}

	int mapLineNumberToRow(File editFile, int lineNr) {
		// Without a file, the line number already is the table row.
		if (editFile == null) 
			return lineNr;
		SourceMap sourceMap = Z80Disassembler.getSourceMap();
		if (sourceMap == null)
			return -1;
		int address = sourceMap.getAddressROM(editFile, lineNr);
		if (address >= 0 && address < this.tableRows.length) {
			return this.tableRows[address];
		}
		return -1;
	}
	
	boolean addBreakpoint(File editFile, int lineNr) {
		return addBreakpoint(editFile, lineNr, null, null, true);
	}

	/**
	 * Add breakpoint at source line number in the given file.
	 * @param editFile File that is active in the view, or null for default view.
	 * @param lineNr Line number in the source file.
	 * @param condition breakpoint condition, may be null
	 * @param message breakpoint message, may be null
	 * @param suspend whether the breakpoint suspends execution
	 * @return true if a breakpoint was added
	 */
	boolean addBreakpoint(File editFile, int lineNr, String condition, String message, boolean suspend) {
		if (this.lansatorDebugInfo != null) {
			List<LansatorDebugInfo.DebugLine> debugLines = this.lansatorDebugInfo.getDebugLines();
			for (LansatorDebugInfo.DebugLine dbgLine : debugLines) {
				// lineNr is 0-based while the debug lines are 1-based. When debug info is present,
				// editFile must not be null.
				if (lineNr == dbgLine.getLineNumber()-1 && editFile.getName().equals(new File(dbgLine.getFilename()).getName())) {
					// The user condition is parenthesised so that its operators cannot bind to the
					// added hl test.
					String prefix = condition != null ? "(" + condition + ") && " : "";
					condition = prefix + "hl = " + this.symbols.get(dbgLine.getLabel()).get(0).getAddress();
					break;
				}
			}
		}
		return addBreakpoint(mapLineNumberToRow(editFile, lineNr), condition, message, suspend);
	}
	
	private boolean addBreakpoint(int index, String condition, String message, boolean suspend) {
		if (index >= 0 && index < this.lines.size()) {
			Breakpoint b = addBreakpoint(index);
			if (b == null)
				return false;
			b.setSuspend(suspend);
			b.setCondition(condition);
			b.setMessage(message);
			return true;
		}
		return false;
	}

	Breakpoint addBreakpoint(String location, String message) {
		return addBreakpoint(-1, location, message);
	}
	
	Breakpoint addBreakpoint(int hint, String location, String message) {
		// A symbol name takes precedence over evaluating the text as an expression.
		List<Symbols.Symbol> locationSymbols = this.symbols.get(location.trim());
		Symbols.Symbol symbol = locationSymbols != null ? locationSymbols.get(0) : null;
		if (symbol == null) {
			try {
				int address = new Expression(systemDebugger, location).getValue();
				// Without ':' the location becomes a ROM breakpoint. With ':' it becomes a
				// watchpoint on the low 16 bits of the address. Text that fails to evaluate is
				// kept as a watchpoint location.
				if (!location.contains(":"))
					return systemDebugger.addROMbreakpoint(hint, location, message);
				return systemDebugger.addWatchpoint(systemDebugger.indexOfBreakpointLocationAt(address & 0xFFFF), hint, location, message, null, null, true, true);
			} catch (Exception e) {
				// Not a valid expression
				return systemDebugger.addWatchpoint(hint, location, message);
			}
		}
		else {
			// A banked symbol outside ROM is watched rather than used as a ROM breakpoint.
			if (symbol.getBank() >= 0 && !systemDebugger.isROMaddress(symbol.getAddress()))
				return systemDebugger.addWatchpoint(hint, location, message);
			else
				return systemDebugger.addROMbreakpoint(hint, location, message);
		}
	}
	
	int removeBreakpoint(Breakpoint breakpoint) {
		return systemDebugger.removeBreakpoint(breakpoint, false);
	}
	
	Breakpoint setBreakpointAddress(Breakpoint breakpoint, String location, String message) {
		return systemDebugger.setBreakpointAddress(breakpoint, location, message);
	}

	void setBreakpointEnabled(Breakpoint breakpoint, boolean enabled) {
		systemDebugger.setBreakpointEnabled(breakpoint, enabled);
	}

	void setBreakpointSuspend(Breakpoint breakpoint, boolean suspend) {
		systemDebugger.setBreakpointSuspend(breakpoint, suspend);
	}


	void setBreakpointCondition(Breakpoint breakpoint, String condition) throws ParseException, UnknownVariableException, IsConstantException {
		systemDebugger.setBreakpointCondition(breakpoint, condition);
	}


	void setBreakpointMessage(Breakpoint breakpoint, String message) throws ParseException, UnknownVariableException {
		systemDebugger.setBreakpointMessage(breakpoint, message);
	}
	
	void setWatchpointRead(Watchpoint watchpoint, boolean r) {
		systemDebugger.setWatchpointRead(watchpoint, r);
	}

	void setWatchpointWrite(Watchpoint watchpoint, boolean w) {
		systemDebugger.setWatchpointWrite(watchpoint, w);
	}

	/**
	 * 
	 * @param index source table row.
	 * @return the added breakpoint, or null if none was added
	 */
	Breakpoint addBreakpoint(int index) {
		
		if (index >= 0 && index < this.lines.size()) {
			Z80Disassembler.SourceLine line = this.lines.get(index);
			if (line != null && line.getAddress() >= 0) {
				if (line.getInstruction() == null) {
					int address = this.getSelectedAddress();
					// When a data word is selected, the breakpoint covers just that one item.
					// Otherwise it covers the whole line, with an inclusive end: 3 bytes at 0x100
					// give 0x100 to 0x102.
					if (isWordSelected() && (address >= line.getAddress() && address < line.getAddress()+line.getSize())) {
						// Data
						int itemSize = getDataSize(line);
						return addROMbreakpoint(address, address+itemSize-1);
					} else {
						return addROMbreakpoint(line.getAddress(), line.getAddress() + line.getSize()-1);
					}
				} else {
					return addROMbreakpoint(line.getAddress(), line.getAddress() + line.getSize()-1);
				}
			} else {
				// A row without an address passes the breakpoint to the next row, but only if that
				// row is labelled.
				if (index+1 < this.lines.size()) {
					Z80Disassembler.SourceLine nextLine = this.lines.get(index+1);
					if (nextLine != null && nextLine.getAddress() >= 0) {
						String label = this.getLabel(nextLine.getAddress());
						if (label != null) {
							return addBreakpoint(index+1);
						}
					}
				}
				return null;
			}
		} else {
			return null;
		}
	 }

	// --------------------------------------------------------------------------------------------
	
	boolean canToggleBreakpoint(int row) {
		if (row < 0 || row >= lines.size())
			return false;
		SourceLine line = lines.get(row);
		if ((line != null) && (line.getAddress() >= 0))
			return true;
		
		// -- Special condition for include, macro and other labels lacking code
		if (row + 1 < lines.size()) {
			line = lines.get(row + 1);
			if (line != null && line.getAddress() >= 0 && getLabel(line.getAddress()) != null)
				return true;				
		}
		
		// -- Special condition for RAM breakpoints
		if (getRamAddressAtRow(row) >= 0 || getSRamAddressAtRow(row) >= 0)
			return true;
		if (getPortAtRow(row) >= 0)
			return true;

		return false;
	}

	void toggleBreakpoint(int row) {
		if (row < 0 || row >= lines.size())
			return;

		SourceLine line = lines.get(row);
		// The lookups below apply only to rows without an address of their own.
		if (line == null || line.getAddress() < 0) {
			// -- Special condition for include, macro and other labels lacking code
			if (row + 1 < lines.size()) {
				line = lines.get(row + 1);
				if (line != null && line.getAddress() >= 0 && getLabel(line.getAddress()) != null) {
					// Row + 1 has an address, so this recursion goes at most one level deep.
					toggleBreakpoint(row + 1);								
					return;
				}				
			}

			// -- Special condition for RAM breakpoints
			int ramAddress = getRamAddressAtRow(row);
			// A RAM address takes precedence. Otherwise SRAM and port breakpoints are each toggled
			// when their lookup resolves, so both can be toggled on the same row.
			if (ramAddress >= 0) {
				toggleRAMbreakpoint(ramAddress, 1);
			} else {
				int sramAddress = getSRamAddressAtRow(row);
				if (sramAddress >= 0)
					toggleSRAMbreakpoint(sramAddress, 1);
				
				int port = getPortAtRow(row);
				if (port >= 0)
					togglePortBreakpoint(port);
			}
			
			return;
		}
		
		// -- Handle opcode line
		if (line.getInstruction() == null) {
			int selected = getSelectedAddress();
			
			if (isWordSelected() && selected >= line.getAddress() && selected < line.getAddress() + line.getSize())
				toggleROMbreakpoint(selected, getDataSize(line));
			else
				toggleROMbreakpoint(line.getAddress(), line.getSize());
		} else
			toggleROMbreakpoint(line.getAddress(), line.getSize());
	}
	
	void togglePortBreakpoint(int port) {
		systemDebugger.togglePortBreakpoint(port, 1);
	}

	Breakpoint addROMbreakpoint(int address, int size) {
		return addROMbreakpoint(-1, address, size);
	}
	
	Breakpoint addROMbreakpoint(int bank, int address, int size) {
		SourceLine line = getSourceLine(address);
		if (line == null)
			return null; 

		Breakpoint bpn;
		// A non-negative size is an inclusive end address, not a length. Address 0x100 with size
		// 0x103 covers 4 bytes.
		if (size >= 0) {
			bpn = systemDebugger.addROMbreakpoint(bank, address, size - address + 1);
		} else {
			// For a data line the range runs from the given address to the end of the line. A line
			// at 0x200 with size 8 and address 0x203 gives 5 bytes. For an instruction the whole
			// instruction is covered from its start.
			if (line.getInstruction() == null) {
				bpn = systemDebugger.addROMbreakpoint(bank, address, line.getSize() - (address - line.getAddress()));
			} else {
				bpn = systemDebugger.addROMbreakpoint(bank, line.getAddress(), line.getSize());
			}
		}

		return bpn;
	}

	/**
	 * Like the other add methods here, size is an inclusive end address, so 0x8000 to 0x8003
	 * becomes a length of 4.
	 */
	Breakpoint addVRAMbreakpoint(int address, int size) {
		return systemDebugger.addVRAMbreakpoint(address, size - address + 1);
	}

	Breakpoint addVRAMbreakpoint(int bank, int address, int size) {
		return systemDebugger.addVRAMbreakpoint(bank, address, size - address + 1);
	}

	Breakpoint addSRAMbreakpoint(int address, int size) {
		return systemDebugger.addSRAMbreakpoint(address, size - address + 1);
	}

	Breakpoint addSRAMbreakpoint(int bank, int address, int size) {
		return systemDebugger.addSRAMbreakpoint(bank, address, size - address + 1);
	}

	Breakpoint addPortBreakpoint(int port, int size) {
		return systemDebugger.addPortBreakpoint(port, size - port + 1);
	}

	Breakpoint addPortBreakpoint(int bank, int port, int size) {
		return systemDebugger.addPortBreakpoint(bank, port, size - port + 1);
	}

	Breakpoint addMemoryLocationBreakpoint(String location, int address, int size) {
		return systemDebugger.addMemoryLocationBreakpoint(location, address, size - address + 1);
	}
	
	Breakpoint addWatchpoint(int address, int size, String type, String value, String condition, String message, boolean enabled, boolean suspend) throws ParseException, UnknownVariableException {
		return systemDebugger.addWatchpoint(address, size, type, value, condition, message, enabled, suspend);
	}

	/**
	 * Unlike the add methods, the toggle methods pass size on as a length unchanged.
	 */
	void toggleROMbreakpoint(int address, int size) {
		systemDebugger.toggleROMbreakpoint(address, size);
	}

	void toggleRAMbreakpoint(int address, int size) {
		systemDebugger.toggleRAMbreakpoint(address, size);
	}

	void toggleVRAMbreakpoint(int address, int size) {
		systemDebugger.toggleVRAMbreakpoint(address, size);
	}

	void toggleSRAMbreakpoint(int address, int size) {
		systemDebugger.toggleSRAMbreakpoint(address, size);
	}

	void toggleMemoryLocationBreakpoint(String location, int address, int size) {
		systemDebugger.toggleMemoryLocationBreakpoint(location, address, size);
	}
	
	Breakpoint addBreakpoint(int address, int size) {
		return systemDebugger.addMemoryLocationBreakpoint("cpu", address, size - address + 1);
	}
	
	Breakpoint addBreakpoint(int bank, int address, int size) {
		return systemDebugger.addMemoryLocationBreakpoint("cpu", bank, address, size - address + 1);
	}
	
	Breakpoint recreateInvalidBreakpoint(InvalidBreakpoint oldBreakpoint, int bank, int address) {
		// The old breakpoint is removed first, and the value removeBreakpoint returns is passed
		// into the new breakpoint.
		return systemDebugger.addMemoryLocationBreakpoint("cpu", systemDebugger.removeBreakpoint(oldBreakpoint, true), bank, address);
	}

	Breakpoint recreateInvalidBreakpoint(InvalidBreakpoint oldBreakpoint, String address, String condition) {
		return addBreakpoint(systemDebugger.removeBreakpoint(oldBreakpoint, true), address, condition);
	}

	Breakpoint getBreakpointHit() {
		return systemDebugger.getBreakpointHit();
	}

	int getNumberOfBreakpoints() {
		// Returns 0 when no systemDebugger is attached. The enabled and suspend queries below
		// likewise return false, while the setters and the other getters dereference it directly.
		return (systemDebugger != null ? systemDebugger.getNumberOfBreakpoints() : 0);
	}
	
	String[] getBreakpointLocationNames() {
		return systemDebugger.getBreakpointLocationNames();
	}
	
	List<Breakpoint> getBreakpoints() {
		return systemDebugger.getBreakpoints();
	}
	
	ButtonModel getSkipBreakpointsModel() {
		return skipBreakpoints;
	}
	
	ButtonModel getSkipExceptionsModel() {
		return skipExceptions;
	}

	public void setDisableBringToTopUponSuspend(boolean disableBringToTopUponSuspend) {
		this.disableBringToTopUponSuspend = disableBringToTopUponSuspend;
	}
	
	public static void setForceLoadSources(boolean force) {
		forceLoadSources = force;
	}

	public static void setForceSuspendOnOpen(boolean force) {
		forceSuspendOnOpen = force;
	}
	
	public static void setDAPdebugging(boolean debug) {
		dapDebugging = debug;
		// Switching DAP debugging off closes the debugger only while its window is hidden; a
		// visible window stays open.
		if (!debug && debugger != null && !debugger.isVisible())
			Debugger.close();
	}

	// -- Breakpoints
	
	/**
	 * Returns the first breakpoint at the given row, or null if there is none
	 */
	Breakpoint getBreakpoint(int row) {
		Breakpoint[] bps = getBreakpoints(row);
		return bps.length > 0 ? bps[0] : null;
	}
	
	/**
	 * Out-of-range rows yield an empty array, never null, so callers can test the length directly.
	 */
	Breakpoint[] getBreakpoints(int row) {
		if (row < 0 || row >= lines.size())
			return new Breakpoint[0];
		
		SourceLine line = lines.get(row);
		Breakpoint[] bps;
		// A row without an address is matched as RAM, then SRAM, then port, and the first match
		// wins. If none match, the ROM lookup runs with the negative address.
		if (line.getAddress() < 0) {
			int ramAddress = getRamAddressAtRow(row);
			if (ramAddress >= 0) {
				bps = systemDebugger.getRAMbreakpoints(ramAddress);
				return bps;
			}
			
			int sramAddress = getSRamAddressAtRow(row);
			if (sramAddress >= 0) {
				bps = systemDebugger.getSRAMbreakpoints(sramAddress);
				return bps;
			}
			
			int port = getPortAtRow(row);
			if (port >= 0) {
				bps = systemDebugger.getPortBreakpoints(port);
				return bps;
			}
		}
		bps = systemDebugger.getROMbreakpoints(line.getAddress());
		return bps;
	}

	Breakpoint getRAMbreakpoint(int address) {
		Breakpoint[] bps = systemDebugger.getRAMbreakpoints(address); 
		return bps.length > 0 ? bps[0] : null;
	}
	
	Breakpoint getVRAMbreakpoint(int address) {
		Breakpoint[] bps = systemDebugger.getVRAMbreakpoints(address); 
		return bps.length > 0 ? bps[0] : null;
	}
	
	Breakpoint getSRAMbreakpoint(int address) {
		Breakpoint[] bps = systemDebugger.getSRAMbreakpoints(address); 
		return bps.length > 0 ? bps[0] : null;
	}
	
	Breakpoint getPortBreakpoint(int address) {
		Breakpoint[] bps = systemDebugger.getPortBreakpoints(address); 
		return bps.length > 0 ? bps[0] : null;
	}

	Breakpoint getMemoryLocationBreakpoint(String location, int address) {
		Breakpoint[] bps = systemDebugger.getMemoryLocationBreakpoints(location, address); 
		return bps.length > 0 ? bps[0] : null;
	}
	
	String locationToString(Breakpoint bpn) {
		return systemDebugger.locationToString(bpn);
	}
	
	Breakpoint getROMbreakpoint(int address) {
		Breakpoint[] bps = systemDebugger.getROMbreakpoints(address); 
		return bps.length > 0 ? bps[0] : null;
	}
	
	// -- Special Breakpoints
	
	// -- Interrupt Breakpoints
	
	boolean isInterruptBreakpointEnabled() {
		return systemDebugger != null && systemDebugger.isInterruptBreakpointEnabled();
	}
	
	void setInterruptBreakpointEnabled(boolean enabled) {
		systemDebugger.setInterruptBreakpointEnabled(enabled);
	}
	
	boolean isInterruptBreakpointSuspend() {
		return systemDebugger != null && systemDebugger.isInterruptBreakpointSuspend();
	}
	
	void setInterruptBreakpointSuspend(boolean suspend) {
		systemDebugger.setInterruptBreakpointSuspend(suspend);
	}

	String getInterruptBreakpointCondition() {
		return systemDebugger.getInterruptBreakpointCondition();
	}
	
	void setInterruptBreakpointCondition(String condition) {
		systemDebugger.setInterruptBreakpointCondition(condition);
	}
	
	String getInterruptBreakpointMessage() {
		return systemDebugger.getInterruptBreakpointMessage();
	}
	
	void setInterruptBreakpointMessage(String message) {
		systemDebugger.setInterruptBreakpointMessage(message);
	}
	
	// -- Bank Swap at PC Breakpoints
	
	boolean isBankSwapAtPCBreakpointEnabled() {
		return systemDebugger != null && systemDebugger.isBankSwapAtPCBreakpointEnabled();
	}
	
	void setBankSwapAtPCBreakpointEnabled(boolean enabled) {
		systemDebugger.setBankSwapAtPCBreakpointEnabled(enabled);
	}

	boolean isBankSwapAtPCBreakpointSuspend() {
		return systemDebugger != null && systemDebugger.isBankSwapAtPCBreakpointSuspend();
	}
	
	void setBankSwapAtPCBreakpointSuspend(boolean suspend) {
		systemDebugger.setBankSwapAtPCBreakpointSuspend(suspend);
	}
	
	String getBankSwapAtPCBreakpointCondition() {
		return systemDebugger.getBankSwapAtPCBreakpointCondition();
	}

	void setBankSwapAtPCBreakpointCondition(String condition) {
		systemDebugger.setBankSwapAtPCBreakpointCondition(condition);
	}
	
	String getBankSwapAtPCBreakpointMessage() {
		return systemDebugger.getBankSwapAtPCBreakpointMessage();
	}
	
	void setBankSwapAtPCBreakpointMessage(String message) {
		systemDebugger.setBankSwapAtPCBreakpointMessage(message);
	}
	
	// -- Uninitialized Memory Breakpoints
	
	boolean isUninitializedMemoryBreakpointEnabled() {
		return systemDebugger != null && systemDebugger.isUninitializedMemoryBreakpointEnabled();
	}
	
	void setUninitializedMemoryBreakpointEnabled(boolean enabled) {
		systemDebugger.setUninitializedMemoryBreakpointEnabled(enabled);
	}

	boolean isUninitializedMemoryBreakpointSuspend() {
		return systemDebugger != null && systemDebugger.isUninitializedMemoryBreakpointSuspend();
	}
	
	void setUninitializedMemoryBreakpointSuspend(boolean suspend) {
		systemDebugger.setUninitializedMemoryBreakpointSuspend(suspend);
	}
	
	String getUninitializedMemoryBreakpointCondition() {
		return systemDebugger.getUninitializedMemoryBreakpointCondition();
	}

	void setUninitializedMemoryBreakpointCondition(String condition) {
		systemDebugger.setUninitializedMemoryBreakpointCondition(condition);
	}
	
	String getUninitializedMemoryBreakpointMessage() {
		return systemDebugger.getUninitializedMemoryBreakpointMessage();
	}
	
	void setUninitializedMemoryBreakpointMessage(String message) {
		systemDebugger.setUninitializedMemoryBreakpointMessage(message);
	}
	
	// -- Data Execution Breakpoints
	
	boolean isDataExecutionBreakpointEnabled() {
		return systemDebugger != null && systemDebugger.isDataExecutionBreakpointEnabled();
	}
	
	void setDataExecutionBreakpointEnabled(boolean enabled) {
		systemDebugger.setDataExecutionBreakpointEnabled(enabled);
	}

	boolean isDataExecutionBreakpointSuspend() {
		return systemDebugger != null && systemDebugger.isDataExecutionBreakpointSuspend();
	}
	
	void setDataExecutionBreakpointSuspend(boolean suspend) {
		systemDebugger.setDataExecutionBreakpointSuspend(suspend);
	}
	
	String getDataExecutionBreakpointCondition() {
		return systemDebugger.getDataExecutionBreakpointCondition();
	}

	void setDataExecutionBreakpointCondition(String condition) {
		systemDebugger.setDataExecutionBreakpointCondition(condition);
	}
	
	String getDataExecutionBreakpointMessage() {
		return systemDebugger.getDataExecutionBreakpointMessage();
	}
	
	void setDataExecutionBreakpointMessage(String message) {
		systemDebugger.setDataExecutionBreakpointMessage(message);
	}
	
	// -- Error Breakpoints
	
	int getNumberOfErrorCodes() {
		return (systemDebugger != null ? systemDebugger.getErrorCodes().length : 0);
	}
	
	String getErrorBreakpointLabel(int index) {
		return Emulicious.getErrorBreakpointLabel(systemDebugger.getDecoratedSystem(), index);
	}
	
	boolean isErrorBreakpointEnabled(int index) {
		return systemDebugger.isErrorBreakpointEnabled(index);
	}
	
	void setErrorBreakpointEnabled(int index, boolean enabled) {
		systemDebugger.setErrorBreakpointEnabled(index, enabled);
	}

	boolean isErrorBreakpointSuspend(int index) {
		return systemDebugger.isErrorBreakpointSuspend(index);
	}
	
	void setErrorBreakpointSuspend(int index, boolean suspend) {
		systemDebugger.setErrorBreakpointSuspend(index, suspend);
	}
	
	String getErrorBreakpointCondition(int index) {
		return systemDebugger.getErrorBreakpointCondition(index);
	}

	void setErrorBreakpointCondition(int index, String condition) {
		systemDebugger.setErrorBreakpointCondition(index, condition);
	}
	
	String getErrorBreakpointMessage(int index) {
		return systemDebugger.getErrorBreakpointMessage(index);
	}
	
	void setErrorBreakpointMessage(int index, String message) {
		systemDebugger.setErrorBreakpointMessage(index, message);
	}
	
	// -- Variables
	
	VariableProvider getVariables() {
		return systemDebugger.getVariables();
	}

	HashMap<String, Integer> getVariableValues(Set<String> variables) throws UnknownVariableException {
		// A null set gives null rather than an empty map. Each value is narrowed to int.
		if (variables == null)
			return null;
		
		HashMap<String, Integer> values = new HashMap<>(variables.size());
		for (String name : variables)
			values.put(name, (int) systemDebugger.getVariables().getValue(name, true));
		return values;
	}
	
	IntMap readValues(Set<Expression> variables) throws UnknownVariableException {
		if (variables == null)
			return null;
		
		IntMap values = new HashIntMap(variables.size());
		for (Expression expr : variables) {
			// Each expression is keyed by its evaluated value, so expressions with the same value
			// share one entry.
			int key = expr.getValue();
			values.put(key, systemDebugger.getVariables().readValue(key, true, false));
		}
		return values;
	}

	Expression parseExpression(String expression) throws ParseException {
		Expression expr = new Expression(systemDebugger, expression);
		// Any exception during optimization leaves the unoptimized expression in place.
		try {
			expr = expr.optimize();
		} catch (Exception e) {
			// -- Keep the unoptimized expression
		}
		return expr;
	}
	
	Expression parseConcatenatedExpression(String expression) throws ParseException {
		Expression expr = new Expression(systemDebugger, expression, new ConcatenatedExpression(expression, SystemDebugger.getTokenizer()));
		// Only UnknownVariableException is swallowed here; any other failure from optimize
		// propagates.
		try {
			expr = expr.optimize();
		} catch (UnknownVariableException e) {
			// -- Keep the unoptimized expression
		}
		return expr;
	}
	
	Expression asExpression(int address) {
		try {
			// The address is written as a hexadecimal literal, so 4096 becomes "$1000". A parse
			// failure yields null.
			return parseExpression("$" + Integer.toHexString(address));
		} catch (ParseException e) {
			return null;
		}
	}
	
	private void repaintRuler() {
		ruler.repaint();
	}
	
	Object getLine(int row) {
		if (row < 0 || row >= tableRows.length)
			return null;
		// Column 1 of the table holds the line object for the mapped row.
		return table.getValueAt(tableRows[row], 1);
	}
	
	/**
	 * The argument indexes tableRows and is then checked against the line's address range, so
	 * callers pass an address. An entry of 0 counts as no line, and a line is returned only if it
	 * covers the address.
	 */
	SourceLine getSourceLine(int row) {
		if (row < 0 || row >= tableRows.length)
			return null;
		if (tableRows[row] == 0)
			return null;
		if (tableRows[row] >= lines.size())
			return null;
		
		SourceLine line = lines.get(tableRows[row]);
		if (line == null)
			return null;
		
		//-- Only return the line if it covers the given address
		if (row >= line.getAddress() && row < line.getAddress() + line.getSize())
			return line;
		return null;
	}
	
	SourceLine getRAMsourceLine(int address) {
		int line = getRamRows().get(address);
		// Integer.MIN_VALUE is taken to mean no row is mapped to this address.
		if (line == Integer.MIN_VALUE)
			return null;
		
		return lines.get(line); 
	}
	
	SourceLine getSRAMsourceLine(int address) {
		int line = getSramRows().get(address);
		if (line == Integer.MIN_VALUE)
			return null;
		
		return lines.get(line); 
	}
	
	int getMemoryAccessAddress(SourceLine line) {
		if (line == null)
			return -1;
		return getMemoryAccessAddress(line.getInstruction());
	}
	
	int getMemoryAccessAddress(Z80Instruction instruction) {
		if (instruction == null)
			return -1;
		if (!instruction.isMemoryAccess())
			return -1;
		
		int register = instruction.getMemoryAccessRegister();
		// When no register supplies the address, a 2-byte argument is the full address. Otherwise
		// the result is in the 0xFF00 page: the low byte is a 1-byte argument, or else the low
		// byte of register 0. For example, a 1-byte argument 0x44 gives 0xFF44.
		if (register < 0) 
			return (instruction.getArgSize() == 2 ? instruction.getArg() : 0xFF00 | (instruction.getArgSize() == 1 ? instruction.getArg() : (systemDebugger.getRegisterValue(0) & 0xFF)));
		
		int address = systemDebugger.getRegisterValue(register);
		// Only displaced addresses are wrapped to 16 bits, so 0xFFF0 plus 0x20 becomes 0x0010.
		// Without a displacement the register value is returned as read.
		if (instruction.hasDisplacement()) {
			address += instruction.getDisplacement();
			return (address & 0xFFFF);
		}
		
		return address;
	}
	
	Z80Instruction getInstruction(int row) {
		SourceLine line = getSourceLine(row);
		if (line == null)
			return null;
		return line.getInstruction();
	}
	
	Z80Instruction getCurrentInstruction() {
		return getInstruction(systemDebugger.getAddress());
	}
	
	int getCyclesPerSecond() {
		return systemDebugger.getCyclesPerSecond();
	}
	
	int getExecutedCycles() {
		return systemDebugger.getExecutedCycles();
	}
	
	int getExecutedInstructions() {
		return systemDebugger.getExecutedInstructions();
	}
	
	int getExecutedScanlines() {
		return systemDebugger.getExecutedScanlines();
	}

	Color getCoverageColor(int row) {
		if (!systemDebugger.hasCoverageData())
			return null;
		
		SourceLine line = (SourceLine)table.getValueAt(row, 1);
		// Rows with an address use that address. Otherwise the row's RAM address is used, with the
		// flag set to true, and that address may be negative.
		if (line.getAddress() >= 0)
			return getCoverageColor(line.getAddress(), false);
		
		return getCoverageColor(getRamAddressAtRow(row), true);
	}

    @SuppressWarnings("boxing")
    Color getCoverageColor(final int address, final boolean useRam) {
        final long coverage = useRam
            ? systemDebugger.getRamCoverage(address)
            : systemDebugger.getCoverage(address);
        final long average = useRam
                ? systemDebugger.getAverageRamCoverage()
                : systemDebugger.getAverageCoverage();
        final long max = useRam
                ? systemDebugger.getMaxRamCoverage()
                : systemDebugger.getMaxCoverage();
        // Unexecuted or unaccessed addresses get no color at all.
        if (coverage <= 0)
            return null;
        float l = (float) coverage / average;
        // Ratios above 4 are rescaled against the maximum. Example: with average 10 and max 100,
        // coverage 50 becomes 50 / 10 = 5, then 0.9, which is red.
        if (l > 4)
            l = coverage / ((float) max / average);
        // Scales the ratio into bands: below 0.5 is green, 0.5 to 0.8 is yellow, and 0.8 or more
        // is red. Example: coverage equal to the average gives 1 * 0.1 + 0.4 = 0.5, which is
        // yellow.
        l = l * 0.3f / 3 + 0.4f;
        // Addresses hit only once or twice are capped at green or yellow, even when the average is
        // tiny.
        if (coverage <= 1 && l >= 0.5f)
            l = 0;
        else if (coverage <= 2 && l >= 0.8f)
            l = 0.5f;
        // Within each band the channel runs from 0.75 up to full brightness.
        if (l < 0.5f)
            return new Color(
                    0, Math.min(0.75f + l / 0.5f * 0.25f, 1), 0);
        if (l < 0.8f)
            return new Color(
                    Math.min(0.75f + (l - 0.5f) / 0.3f * 0.25f, 1),
                    Math.min(0.75f + (l - 0.5f) / 0.3f * 0.25f, 1), 0);
        return new Color(
                Math.min(0.75f + (l - 0.8f) / 0.2f * 0.25f, 1), 0, 0);
    }

    String getAddressFormat() {
        int rows = this.systemDebugger.getROMsize() - 1;
        int digits = 0;
        while (rows > 0) {
            rows /= 0x10;
            ++digits;
        }
        // Example: a ROM size of 0x8000 gives 0x7FFF, which is 4 hex digits, so "%04X". Sizes of 1
        // or less still give one digit.
        return "%0" + Math.max(1,digits) + "X";
    }

    Map<String, List<Symbol>> getSymbols() { return this.symbols; }

    String getRamOrPortLabel(final int address) {
        // Addresses at 0xFF00 and above skip mapping. Anything that is not a RAM address is
        // treated as a port and uses only its low 8 bits.
        if (systemDebugger.isRAMaddress(address))
            return getRamLabel(
                    address < 0xFF00
                        ? systemDebugger.mapAddress(address)
                        : address);

        return getPortLabel(address & 0xFF);
    }

    String getRamLabel(final int address) {
        final List<String> labels = getRamLabels(address);
        return !labels.isEmpty() ? labels.get(0) : null;
    }

    /**
     * Never returns an empty list. Falls back to "label + 1" when the previous byte has a symbol,
     * else to a generated name.
     */
    List<String> getRamLabels(final int address) {
        final List<Symbol> symbols =
                Symbols.findRamSymbols(address, getLoadedRamSymbols());
        if (!symbols.isEmpty()) {
            final List<String> list = new ArrayList<>(symbols.size());
            for (final Symbol symbol : symbols)
                list.add(symbol.getLabel());
            return list;
        }
        // check previous address
        final List<Symbol> prev =
                Symbols.findRamSymbols(address - 1, getLoadedRamSymbols());
        if (!prev.isEmpty())
            return Arrays.asList(prev.get(0).getLabel() + " + 1");

        return Arrays.asList(Z80Disassembler.getFormattedRAMlabel(0xC000 | address));
    }

    static String getSramLabel(final int address) {
        if (! Z80Disassembler.hasSRAMlabel(address))
            return null;

        return Z80Disassembler.getFormattedSRAMlabel(address);
    }

    String getPortLabel(final int addr) {
        final String name = portNames.get(addr);
        if (name != null)
            return name;

        return Z80Disassembler.getFormattedPortLabel(addr);
    }

    private boolean hasLabel(final SourceLine opcode) {
        return hasLabel(opcode.getAddress());
    }

    boolean hasLabel(final int pc) {
        return !getLabels(pc).isEmpty();
    }

    String getLabel(final int pc) {
        final List<String> labels = getLabels(pc);
        return labels.isEmpty() ? null : labels.get(labels.size() - 1);
    }

    @SuppressWarnings("boxing")
    List<String> getLabels(final int pc) {
        if (pc < 0 || pc >= this.tableRows.length)
            return NO_LABELS;

        // check the cache first:
        final List<String> cached = this.labels.get(pc);
        if (cached != null)
            return cached;

        // Labels stacked above one code line are collected bottom-up and prepended, so the list
        // reads top to bottom. getLabel takes the last one, which is the nearest to the code.
        final LinkedList<String> result = new LinkedList<>();
        boolean hasCodeChars = false;
        final int index = this.tableRows[pc];
        if (index < lines.size())
            for (int i = index; i > 0; --i) {
                final SourceLine opcode = lines.get(i);
                if (opcode == null
                 || (opcode.getAddress() >= 0 && opcode.getAddress() < pc)
                 || isBeginningOfDisassembly(opcode))
                    break;
                String lbl = parseLabel(opcode);
                if (lbl != null) {
                    // An empty result is a boundary marker. It only ends the scan when its line
                    // does not cover pc.
                    if (lbl.isEmpty()) {
                        if (pc < opcode.getAddress()
                         || pc >= opcode.getAddress() + opcode.getSize())
                            break;
                    } else {
                        final String text = opcode.toString();
                        // Once a label line carrying more text with a colon has been seen, a plain
                        // label line above it ends the group.
                        if (text.length() > lbl.length()) {
                            if (text.indexOf(':', lbl.length()) >= 0)
                                hasCodeChars = true;
                            else if (hasCodeChars)
                                break;
                        } else if (hasCodeChars)
                            break;

                        final String childLabel = resolveChildLabel(i);
                        if (childLabel != null && !childLabel.isEmpty())
                            lbl = childLabel;

                        result.addFirst(lbl);
                    }
                }
            }

        // fill the cache:
        this.labels.put(pc, !result.isEmpty() ? result : NO_LABELS);
        return result;
    }

    /**
     * Returns null for a line that is not a label, "" for a line that ends a label group, or
     * otherwise the label text.
     */
    private static String parseLabel(final SourceLine opcode) {
        if (opcode == null)
            return "";

        if (opcode.getAddress() >= 0) {
            // it's an opcode

            final String text = opcode.toString();
            final int len = text.length();
            // skip whitespace
            int start = 0;
            for (start = 0; start < len; start++)
                if (text.charAt(start) > ' ')
                    break;
            // parse the first word
            int end1 = -1;
            for (int i = start; i < len;) {
                final char c = text.charAt(i++);
                // A space, control character, '!', '"' or ';' before the first colon means the
                // line has no label.
                if (c <= '"' || c == ';')
                    return "";
                if (c == ':') {
                    end1 = i - 1;
                    break;
                }
            }
            if (end1 > 0
                    && (Character.isJavaIdentifierPart(text.charAt(end1 - 1))
                        || "+-".indexOf(text.charAt(end1 - 1)) >= 0))
                return text.substring(start, end1);

            return "";
        }

        final String s = opcode.toString();
        if (s.isEmpty())
            return null;
        if (s.charAt(0) == ';'
         || s.endsWith("*/"))
            return null;

        // With a child label character other than '.', a dot directive that is not S, O or D and
        // has no trailing colon is not a label.
        if (s.length() > 1 && Z80Disassembler.getDialect().getChildLabelChar() != '.'
                           && s.charAt(s.length() - 1) != ':'
                           && s.charAt(0) == '.' && "SOD".indexOf(Character.toUpperCase(s.charAt(1))) < 0
        ) {
            if (s.charAt(0) == '.')
                return null;
        }

        if (Z80Disassembler.getDialect().getChildLabelChar() != '.'
         && s.charAt(0) == '.'
         && Character.toUpperCase(s.charAt(1)) == 'D') {
            // .DSTRUCT <identifier>

            if (s.toUpperCase().startsWith(".DSTRUCT"))
                return s.split("\\s+")[1];

            return ""; // treat anything else as a comment
        }

        int len = -1;
        for (len = 0; len < s.length(); len++)
            if (s.charAt(len) > ' ')
                break;

        for (int i = len; i < s.length(); i++) {
            final char c = s.charAt(i);
            if (c == ';')
                break;
            if (s.startsWith("/*", i))
                break;
            if (c == ':')
                return s.substring(0, i).trim();
            if (c <= ' ') {
                if (Character.toUpperCase(s.charAt(0)) == 'S'
                        && s.toUpperCase().startsWith("SECTION"))
                    return "";
                if (Character.toLowerCase(s.charAt(0)) == 'c'
                        && s.toLowerCase().startsWith("code page"))
                    return "";
                // A word followed by whitespace before any colon is an instruction or directive,
                // not a label.
                return null; // e.g. "BIT 7, C"
            }
        }
        // Indented lines without a colon are not labels.
        if (len > 0)
            return null; // expect labels at the beginning of a line

        if ("POPS".equals(s) || "ENDC".equals(s) || "ELSE".equals(s))
            return "";

        // A bare word at column 0 with no colon counts as a label.
        return s;
    }

    private String parseLabel(final int i) {
        return parseLabel(lines.get(i));
    }

    @SuppressWarnings("boxing")
    private String resolveChildLabel(final int i) {
        final char childLabelChar = Z80Disassembler.getDialect().getChildLabelChar();

        String labelText = parseLabel(i);
        if (labelText == null
         || labelText.isEmpty()
         || labelText.charAt(0) != childLabelChar)
            return labelText;

        // Each pass prefixes the nearest earlier label with fewer leading child characters, until
        // no leading child character remains or the top is reached. Example with '@': "@@inner"
        // under "@loop" under "main" becomes "@loop@inner", then "main@loop@inner".
        int prevMacrolabel = i;
        while (labelText.charAt(0) == childLabelChar
                && prevMacrolabel >= 0) {
            int currentCharPos = 0;
            while (currentCharPos + 1 < labelText.length()
                    && labelText.charAt(currentCharPos + 1) == childLabelChar)
                currentCharPos++;
            while (--prevMacrolabel >= 0) {
                String s = parseLabel(prevMacrolabel);
                // Local and anonymous labels starting with '+', '-' or '.' are never used as
                // parents.
                if (s == null || s.isEmpty() || "+-.".indexOf(s.charAt(0)) >= 0)
                    continue;

                int prevCurrentCharPos = -1;
                while (prevCurrentCharPos + 1 < s.length()
                        && s.charAt(prevCurrentCharPos + 1) == childLabelChar)
                    prevCurrentCharPos++;
                if (prevCurrentCharPos < currentCharPos) {
                    labelText = s + labelText.substring(currentCharPos);
                    break;
                }
            }
        }

        return labelText;
    }

    /**
     * @return  parent label address or {@code -1}
     */
    int findLabelAddress(int i) {
        while (i >= 0) {
            final SourceLine sline = getSourceLine(i);
            if (sline == null)
                break;
            i = sline.getAddress();
            if (hasLabel(i))
                return i;

            i--;
        }

        return -1;
    }

    int getSelectedRamAddress() {
        return getRamAddressAtRow(this.table.getSelectedRow());
    }

    int getSelectedSRamAddress() {
        return getSRamAddressAtRow(this.table.getSelectedRow());
    }

    int getROMsize() {
        return this.systemDebugger.getROMsize();
    }

    int getRAMlength() {
        return this.systemDebugger.getRAMlength();
    }

    long getCoverage(final int address) {
        return this.systemDebugger.getCoverage(address);
    }

    long getRamCoverage(final int address) {
        return this.systemDebugger.getRamCoverage(address);
    }

    void setRecordCoverage(final boolean value) {
        this.systemDebugger.setRecordCoverage(value);
        updateAnnotations();
    }

    void clearCoverageData() {
        this.systemDebugger.clearCoverageData();
        updateAnnotations();
    }

    void resetROMcoverage(final int address) {
        this.systemDebugger.resetROMcoverage(address);
        updateAnnotations();
    }

    void resetRAMcoverage(final int address) {
        this.systemDebugger.resetRAMcoverage(address);
        updateAnnotations();
    }

    void setExcludedFromROMcoverage(final int fileOffset, final boolean value) {
        this.systemDebugger.setExcludedFromROMcoverage(fileOffset, value);
    }

    boolean isROMcoverageExcluded(final int fileOffset) {
        return this.systemDebugger.isROMcoverageExcluded(fileOffset);
    }

    void setExcludedFromRAMcoverage(final int fileOffset, final boolean value) {
        this.systemDebugger.setExcludedFromRAMcoverage(fileOffset, value);
    }

    boolean isRAMcoverageExcluded(final int fileOffset) {
        return this.systemDebugger.isRAMcoverageExcluded(fileOffset);
    }

    int mapAddress(final int address, final int instrLength) {
        return this.systemDebugger.mapAddress(address, instrLength);
    }

    void updateAnnotations() {
        this.table.repaint();
        this.overviewRuler.repaint();
    }

    boolean isRecordCoverage() {
        return this.systemDebugger.isRecordCoverage();
    }

    @SuppressWarnings("boxing")
    int getRamAddressAtRow(final int row) {
        // Returns -1 while the disassembly is being rebuilt, because row numbers are not valid
        // then.
        if (row < 0 || row >= this.table.getRowCount()
         || this.updatingDisassembly)
            return -1;
        if (((SourceLine) this.table.getModel().getValueAt(row, 0))
                .getAddress() >= 0)
            return -1; // code line

        final int address = getRamRows().getKey(row);
        if (address >= 0)
            return address;

        return -1;
    }

    @SuppressWarnings("boxing")
    int getSRamAddressAtRow(final int row) {
        if (row < 0 || row >= this.table.getRowCount()
         || this.updatingDisassembly)
            return -1;
        if (((SourceLine) this.table.getModel().getValueAt(row, 0))
                .getAddress() >= 0)
            return -1; // code line

        final int ramAddr = getSramRows().getKey(row);
        if (ramAddr >= 0)
            return ramAddr;

        return -1;
    }

    boolean isInputPortAtRow(final int rowIndex) {
        int inOutRowIndex = rowIndex;
        // Walks upward over non-code rows. A "; Input Ports" heading means input, any other ';'
        // heading ends the search, and so does the first code row.
        for (SourceLine opcode = (SourceLine) this.table.getModel()
                    .getValueAt(--inOutRowIndex, 0);
             inOutRowIndex >= 0 && opcode.getAddress() < 0;
             opcode = (SourceLine) this.table.getModel()
                    .getValueAt(--inOutRowIndex, 0)) {
            final String portSectionTitle = opcode.toString().trim();
            if ("; Input Ports".equals(portSectionTitle))
                return true;
            if (!portSectionTitle.isEmpty()
             && portSectionTitle.charAt(0) == ';')
                break;
        }
        return false;
    }

    @SuppressWarnings("boxing")
    int getPortAtRow(final int row) {
        if (row < 0 || row >= this.table.getRowCount())
            return -1;
        if (((SourceLine) this.table.getModel().getValueAt(row, 0))
                .getAddress() >= 0)
            return -1; // code line

        final int addr = getPortRows().getKey(row);
        if (addr >= 0)
            return addr;

        return -1;
    }

	/**
	 * Builds the outline tree from lines. The elements stack holds open containers: root, include
	 * 'I', assembly file 'A', module ' ', ROM section 'S' and RAM section 'R'. The root stays at
	 * the bottom, and popping it throws. When a section is closed it is kept only if it has
	 * children, but a RAM section is always kept.
	 */
	OutlineElement generateOutline(boolean section, boolean label) {

		// A null map skips the section lookup for labels further down.
		Z80Disassembler.IntegerTreeMap asmSections = determineSections ? determineSections(section, label) : null;

		OutlineElement ret = new OutlineElement();
		Stack<OutlineElement> elements = new Stack<>();
		Stack<OutlineElement> labels = new Stack<>();
		Stack<OutlineElement> pushedSections = new Stack<>();
		Z80Instruction lastInstruction = null;
		elements.push(ret);
		boolean inMultiLineComment = false;
		for (int i = 0; i < lines.size(); i++) {
			Z80Disassembler.SourceLine sourceLine = lines.get(i);
			String line = sourceLine.toString();
			if (line.startsWith(";* ")) {
				String comment = line.toUpperCase();
				if (comment.contains("INCLUDE")) {
					if (comment.contains("END OF")) {
						while (elements.peek() != ret && elements.peek().getIconChar() != 'I') {
							OutlineElement old = elements.pop();
							if (old == ret) {
								throw new IllegalStateException("root must not be popped");
							}
							if ((old.getIconChar() == 'S' || old.getIconChar() == 'R') && (!old.getChildren().isEmpty() || old.getIconChar() == 'R')) {
								elements.peek().addChild(old);
							}
						}

						// The closing comment must name the include on top of the stack.
						// Mismatched nesting throws.
						if (!line.contains(elements.peek().toString())) {
							throw new IllegalStateException("Closing include "+line+" while "+elements.peek()+" is top most include");
						}
						if (elements.pop() == ret) {
							throw new IllegalStateException("root must not be popped");
						}
					} else {
						// The name is the text between the first and last quote. Without quotes it
						// runs from the first space, so ";* x" gives " x".
						int ix = line.indexOf('"');
						String name;
						if (ix >= 0) {
							name = line.substring(ix+1, line.lastIndexOf('"'));
						} else {
							name = line.substring(line.indexOf(' '));
						}
						OutlineElement element = new OutlineElement(name, i, 'I');
						elements.peek().addChild(element);
						elements.push(element);

					}
					continue;
				} else if (comment.contains("BEGINNING OF ")) {
					int ix = line.indexOf(" OF ") + " OF ".length();
					String name = null;
					if (ix >= 0) {
						name = line.substring(ix);
					}
					if (name != null) {
						// A new assembly file closes the previous one, including the 'A' element
						// itself, so files become siblings.
						while (elements.peek() != ret && elements.peek().getIconChar() != 'A') {
							OutlineElement old = elements.pop();
							if (old == ret) {
								throw new IllegalStateException("root must not be popped");
							}
							if ((old.getIconChar() == 'S' || old.getIconChar() == 'R') && (!old.getChildren().isEmpty() || old.getIconChar() == 'R')) {
								elements.peek().addChild(old);
							}
						}
						if (elements.peek() != ret) {
							elements.pop();
						}
						OutlineElement newElement = new OutlineElement(name, i, 'A');
						elements.peek().addChild(newElement);
						elements.push(newElement);
						continue;
					}
				}
			}

			// The disassembly head comment unwinds everything back to the root. Here non-empty
			// modules are kept too.
			if (isBeginningOfDisassembly(sourceLine)) {
				// Pop elements
				while (elements.peek() != ret) {
					OutlineElement old = elements.pop();
					if (old == ret) {
						throw new IllegalStateException("root must not be popped");
					}
					if ((old.getIconChar() == 'S' || old.getIconChar() == 'R' || old.getIconChar() == ' ') && (!old.getChildren().isEmpty() || old.getIconChar() == 'R')) {
						elements.peek().addChild(old);
					}
				}
				continue;
			}

			// Check for comments
			CharSequence label2 = StringUtilities.trim(line);
			if (StringUtilities.startsWith(label2, "/*")) {
				inMultiLineComment = true;
			}
			if (inMultiLineComment) {
				int ix = StringUtilities.lastIndexOf(label2, "*/");
				if (ix < 0) {
					continue;
				}
				inMultiLineComment = false;
				label2 = label2.subSequence(ix+2, label2.length());
				if (StringUtilities.isEmpty(label2)) {
					continue;
				}
			}
			if (StringUtilities.isEmpty(label2) || label2.charAt(0) == ';') {
				continue;
			}
			if (label2.charAt(0) == '.' && StringUtilities.startsWithIgnoreCase(label2, ".MODULE")) {
				// .MODULE closes whatever element is on top, if it is not the root, and then opens
				// a module named by the text after ".MODULE ".
				if (elements.peek() != ret) {
					OutlineElement old = elements.pop();
					if (old == ret) {
						throw new IllegalStateException("root must not be popped");
					}
					if (!old.getChildren().isEmpty()) {
						elements.peek().addChild(old);
					}
				}
				String name = StringUtilities.subSequence(label2, ".MODULE ".length()).toString();
				elements.push(new OutlineElement(name, i, ' '));
			} else if (isSectionStart(label2) || isSectionEnd(label2)) {

				// A line starting with "SECTION" counts as both an end and a start, so the
				// previous section closes before the next one opens.
				if (isSectionEnd(label2)) {
					OutlineElement old = elements.peek();
					if (old.getIconChar() == 'S' || old.getIconChar() == 'R') {
						if (elements.pop() == ret) {
							throw new IllegalStateException("root must not be popped");
						}
						if (!old.getChildren().isEmpty() || old.getIconChar() == 'R') {
							elements.peek().addChild(old);
						}
					}
				}
				// Checked before RAM, so a SECTION line naming ROM becomes 'S' even if it also
				// names RAM.
				if (isSectionStart(label2)) {
					// Push a new section element
					String address = line.substring(line.indexOf('"')+1, line.lastIndexOf('"'));
					// A leading '!' is dropped from the displayed name.
					elements.push(new OutlineElement(address.charAt(0) == '!' ? address.substring(1) : address, i, 'S'));
				} else if (isRamSectionStart(label2)) {
					String address = line.substring(line.indexOf('"')+1, line.lastIndexOf('"'));
					elements.push(new OutlineElement(address, i, 'R'));
				}
			} else if (StringUtilities.equalsIgnoreCase(label2, "PUSHS")) {
				// PUSHS parks the current container, and POPS closes the current section and
				// brings the parked one back. A POPS with nothing parked is ignored.
				if (!elements.isEmpty() && elements.peek() != ret) {
					pushedSections.push(elements.pop());
				}

			} else if (StringUtilities.equalsIgnoreCase(label2, "POPS")) {
				if (!pushedSections.isEmpty()) {

					if (!elements.isEmpty()) {
						OutlineElement old = elements.peek();
						if (old.getIconChar() == 'S' || old.getIconChar() == 'R') {
							if (elements.pop() == ret) {
								throw new IllegalStateException("root must not be popped");
							}
							if (!old.getChildren().isEmpty() || old.getIconChar() == 'R') {
								elements.peek().addChild(old);
							}
						}
					}
					elements.push(pushedSections.pop());
				}

			} else if (!StringUtilities.startsWithIgnoreCase(label2, ".ENDST")) {
				int address = sourceLine.getAddress();
				boolean code = isCode(address);
				AssemblerDialect dialect = Z80Disassembler.getDialect();
				char separator = dialect != null ? dialect.getChildLabelChar() : '\0';
				// Code labels are listed only when section is set, and data labels only when label
				// is set.
				if ((section && code) || (label && !code)) {
					for (String label3 : getLabels(address)) {

						boolean global = Character.isJavaIdentifierStart(label3.charAt(0));

						String label4 = label3;
						// Counts child-label separators and keeps the part after the last one.
						// With '.', "Main.loop.end" gives depth 2 and "end". A trailing separator
						// stops counting, so "Foo." stays at depth 0.
						int depth = 0;
						while (label4.indexOf(separator) >= 0) {
							int ix = label4.indexOf(separator);
							if (ix == label4.length()-1) {
								break;
							}
							depth++;
							label4 = label4.substring(ix+1);
						}

						// A global label leaves depth-1 entries on the stack. Depth 0 clears it,
						// so entry k always holds a label of depth k+1.
						while (global && !labels.isEmpty() && depth <= labels.size()) {
							labels.pop();
						}

						OutlineElement newLabel = new OutlineElement(label4, i, address, code ? 'C' : 'D');

						// True when the label follows an instruction that can fall through. Those
						// are anything but JR e, JP nn, JP (HL) or an unconditional RET. Such a
						// label is then nested under the preceding label.
						boolean forceNewOutlineSection = depth == 0 && lastInstruction != null && !(lastInstruction.getOpCode() == 0x18 || lastInstruction.getOpCode() == 0xC3 || lastInstruction.getOpCode() == 0xE9 || (lastInstruction.isRet() && !lastInstruction.isConditional()));

						boolean addToLastSection = !global || forceNewOutlineSection || depth == 1;

						OutlineElement parent = !labels.isEmpty() ? labels.peek() : elements.peek();
						List<OutlineElement> list = parent.getChildren();

						int addr = -1;
						if (asmSections != null && !addToLastSection && address >= 0 && !list.isEmpty()) {
							// lowerEntry is strictly lower, so a label exactly at a section's
							// start address does not match it.
							Map.Entry floor = asmSections.lowerEntry(address);
							if (floor != null && ((Z80Disassembler.IntegerTreeMap) floor.getValue()).containsKey(address)) {
								addr = ((Integer) floor.getKey()).intValue();
								addToLastSection = true;
							}
						}

						// Add to embedded section?
						if (addToLastSection && !list.isEmpty() && (addr < 0 || parent.getAddress() != addr)) {
							OutlineElement lastEmbed = list.get(list.size()-1);
							if ((lastEmbed.getIconChar() == 'C' || lastEmbed.getIconChar() == 'D') && Character.isJavaIdentifierStart(lastEmbed.toString().charAt(0))) {
								parent = lastEmbed;
								list = parent.getChildren();
							}
						}

						// Existing section?
						if (depth == 0 && addr >= 0 && parent.getAddress() != addr) {
							parent = elements.peek();
						}

						parent.addChild(newLabel);
						if (global && depth > labels.size()) {
							labels.push(newLabel);
						}
					}
				}
			}
			// Only lines that emit bytes update lastInstruction, so comments and labels do not
			// affect the fall-through check.
			if (sourceLine.getSize() > 0) {
				lastInstruction = sourceLine.getInstruction();
			}
		}
		// Move final elements
		if (elements.peek() != ret) {
			if (elements.peek().getIconChar() == 'S' || elements.peek().getIconChar() == 'R') {
				OutlineElement old = elements.pop();
				if (!old.getChildren().isEmpty()) {
					elements.peek().addChild(old);
				}
			} else {
				OutlineElement old = elements.pop();
				if (!old.getChildren().isEmpty()) {
					elements.peek().addChild(old);
				}
			}
		}
		return ret;
	}

	/**
	 * Keys are ordered by their table row from a snapshot of tableRows. Addresses beyond that
	 * array compare numerically. With one line or fewer, which is just the placeholder, the map is
	 * empty.
	 */
	Z80Disassembler.IntegerTreeMap determineSections(boolean section, boolean label) {
				final int[] rows = tableRows;
				if (lines.size() <= 1) {
					return new Z80Disassembler.IntegerTreeMap();
				} else {
					return new Z80Disassembler.IntegerTreeMap(Z80Disassembler.findSections(memory,
							systemDebugger.getRamRomMap(),
							getLoadedSymbols().values(),
							section,
							label), new Comparator<Integer>() {

						public int compare(Integer a, Integer b) {
							if (a.intValue() >= rows.length || b.intValue() >= rows.length) {

								return a.intValue() - b.intValue();
							}
							return rows[a.intValue()] - rows[b.intValue()];
						}
					});
				}
	}

	static boolean isCode(int address) {
		return Z80Disassembler.isCode(address);
	}

	/**
	 * Indicates if this line marks the start of a ROM section.
	 * @param line Line to test.
	 * @return {@code true} if this line marks the start of a ROM section, {@code false} otherwise.
	 */
	private static boolean isSectionStart(CharSequence line) {
		// && binds tighter than ||. Any ".SECTION" line matches, and so does a "SECTION" line
		// containing "ROM" anywhere.
		if (line.charAt(0) == '.' && StringUtilities.startsWithIgnoreCase(line, ".SECTION") ||
			StringUtilities.startsWithIgnoreCase(line, "SECTION") && StringUtilities.indexOfIgnoreCase(line,  "ROM") >= 0) {
			return true;
		}
		return false;
	}

	/**
	 * Indicates if this line marks the end of a ROM section.
	 * @param line Line to test.
	 * @return {@code true} if this line marks the end of a ROM section, {@code false} otherwise.
	 */
	private static boolean isSectionEnd(CharSequence line) {
		// .ENDS must be followed by end of line or whitespace, so ".ENDST" is excluded. Any line
		// starting with "SECTION" also ends the previous section.
		if (line.charAt(0) == '.' && StringUtilities.startsWithIgnoreCase(line, ".ENDS") &&
					(line.length()<=".ENDS".length() || line.charAt(".ENDS".length())<=' ') ||
				StringUtilities.startsWithIgnoreCase(line, "SECTION")) {
			return true;
		}
		return false;
	}

	/**
	 * Indicates if this line marks the start of a RAM section.
	 * @param line Line to test.
	 * @return {@code true} if this line marks the start of a RAM section, {@code false} otherwise.
	 */
	private static boolean isRamSectionStart(CharSequence line) {
		if (StringUtilities.startsWithIgnoreCase(line, ".RAMSECTION") ||
			StringUtilities.startsWithIgnoreCase(line, "SECTION") && StringUtilities.indexOfIgnoreCase(line,  "RAM") >= 0) {
			return true;
		}
		return false;
	}

	private static boolean isBeginningOfDisassembly(Z80Disassembler.SourceLine line) {
		// Identity check against the shared head-comment line.
		if (line == Z80Disassembler.SourceLine.DISASSEMBLY_HEAD_COMMENT) {
			return true;
		}
		return false;
	}

	/**
	 * Draws the outline letter for iconChar over the base icon. Without an icon the image is a
	 * square of the row height, and an unknown char gives a blank image.
	 */
	Icon getDefaultIcon(Icon icon, boolean transparent, char iconChar) {
		int w, h;
		if (icon != null) {
			w = icon.getIconWidth();
			h = icon.getIconHeight();
		} else {
			w = h = table.getRowHeight();
		}
		BufferedImage bim = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bim.createGraphics();
		if (!transparent && icon != null) {
			icon.paintIcon(window, g, 0, 0);
		}
		Font font = new Font("SansSerif", Font.BOLD, table.getFont().getSize()-1);
		g.setFont(font);
		FontMetrics fm = window.getFontMetrics(font);
		// The baseline sits above the descent and is one pixel lower when transparent. For
		// example, height 16 with descent 3 gives 13, or 14 when transparent.
		h = bim.getHeight() - fm.getDescent() + (transparent ? 1 : 0);
		if (iconChar == 'C') {
			g.setColor(CODE_COLOR);
			g.drawString("C", bim.getWidth()/2-3, h);
		} else if (iconChar == 'D') {
			g.setColor(DATA_COLOR);
			g.drawString("D", bim.getWidth()/2-3, h);
		} else if (iconChar == 'I') {
			g.setColor(INCLUDE_COLOR);
			// Offset -1 instead of -3 because "I" is narrower than the other letters.
			g.drawString("I", bim.getWidth()/2-1, h);
		} else if (iconChar == 'A') {
			g.setColor(ASM_COLOR);
			g.drawString("A", bim.getWidth()/2-3, h);
		} else if (iconChar == 'S' || iconChar == 'R') {
			g.setColor(SECTION_COLOR);
			g.drawString(Character.toString(iconChar), bim.getWidth()/2-3, h);
		}
		g.dispose();
		return new ImageIcon(bim);
	}

	/**
	 * Fields are copied to locals before the worker starts. lines shows the placeholder until the
	 * analysis finishes off the event thread.
	 */
	private void updateDisassembly() {
				final int[] aMemory = this.memory;
				final Properties properties = this.properties;
				final util.map.Map portNames = this.portNames;
				final SystemDebugger aSystemDebugger = this.systemDebugger;

				final int visibleAddress;
				// Only when the table is scrolled: remember the visible address, zero the rows and
				// scroll to the top. The position is restored once the update ends.
				if (tableRows.length > 0 && tableRows[0] != 0) {
					Arrays.fill(tableRows, 0);
					visibleAddress = getVisibleAddress();
					table.scrollRectToVisible(new Rectangle());
				} else {
					visibleAddress = -1;
				}
				this.updatingDisassembly = true;
				lines = DISASSEMBLING;
				Thread analyzer = new Thread(new Runnable() {

					public void run() {
						AssemblerDialect dialect = Emulicious.getSelectedAssemblerDialect();
						List<Z80Disassembler.SourceLine> sl = Z80Disassembler.analyze(aMemory,
								null,
								Debugger.getConfigFile(),
								Boolean.parseBoolean(properties.getProperty("DisassemblerAllowCallsToUnknownRAM")),
								getLoadedSymbols(),
								portNames,
								dialect,
								sectionProvider,
								properties.getInt("MaxDataBlockSize"),
								Emulicious.getProperties().getInt("DisassemblerDsbBlockSize"),
								Boolean.parseBoolean(properties.getProperty("DisassemblerCreateLinkFile")),
								properties.getProperty("DisassemblerFormatCodeLabel"),
								properties.getProperty("DisassemblerFormatDataLabel"),
								properties.getProperty("DisassemblerFormatRAMlabel"),
								properties.getProperty("DisassemblerFormatSRAMlabel"),
								properties.getProperty("DisassemblerFormatPortLabel"),
								Boolean.parseBoolean(Emulicious.getProperties().getProperty("DisassemblerUseAnonymousLabels")),
								Boolean.parseBoolean(Emulicious.getProperties().getProperty("DisassemblerUseUpperCaseMnemonics")),
								Boolean.parseBoolean(Emulicious.getProperties().getProperty("DisassemblerVerbose")));

						// When a CDB file loads, the lines are regenerated with its symbols and
						// the first analysis result is dropped.
						if (Z80Disassembler.loadCDBfileIfAvailable(findSourceFile(),
								Emulicious.getROMfile(),
								symbols,
								aMemory)) {
							sl = Z80Disassembler.generateLines(aMemory,
									aSystemDebugger.getRamRomMap(),
									getLoadedSymbols(),
									portNames,
									dialect,
									sectionProvider,
									properties.getInt("MaxDataBlockSize"),
									Emulicious.getProperties().getInt("DisassemblerDsbBlockSize"),
									Boolean.parseBoolean(properties.getProperty("DisassemblerCreateLinkFile")),
									properties.getProperty("DisassemblerFormatCodeLabel"),
									properties.getProperty("DisassemblerFormatDataLabel"),
									properties.getProperty("DisassemblerFormatRAMlabel"),
									properties.getProperty("DisassemblerFormatSRAMlabel"),
									properties.getProperty("DisassemblerFormatPortLabel"),
									Boolean.parseBoolean(Emulicious.getProperties().getProperty("DisassemblerUseAnonymousLabels")),
									Boolean.parseBoolean(Emulicious.getProperties().getProperty("DisassemblerUseUpperCaseMnemonics")));
						}

						updateRows(sl);
						packDisassemblerTable();
						if (forceLoadSources || Boolean.parseBoolean(properties.getProperty("LoadSourcesAutomatically"))) {
							loadingSources = true;
							try {
								readAssemblyLines(findSourceFile());
							} catch (IOException ioe) {
							} catch (Exception e) {
								e.printStackTrace();
							}
							loadingSources = false;
						}
						updatingDisassembly = false;
						try {
							// The .evd file sits next to the ROM with the same base name. A
							// rejected file's message goes to the message receivers.
							lansatorDebugInfo = Z80Disassembler.loadLansatorDebugInfo(new File(Emulicious.getROMfile().getParentFile(), getRomFileNameWithoutExtension() + ".evd"),
									symbols,
									aSystemDebugger, Emulicious.getROMfile().getParentFile());
							if (lansatorDebugInfo != null) {
								String errors = ((LansatorSourceMap) Z80Disassembler.getSourceMap()).getErrors();
								if (errors != null) {
									aSystemDebugger.fireMessageReceived(errors);
								}
							}
						} catch (IllegalArgumentException iae) {
							aSystemDebugger.fireMessageReceived(iae.getMessage());
						}
						update();
						// Breakpoints that were invalid are recreated against the new lines.
						aSystemDebugger.recreateInvalidBreakpoints();
						if (visibleAddress >= 0) {
							// Scrolling is Swing work, so it is posted to the event thread.
							SwingUtilities.invokeLater(new Runnable() {
								public void run() {
									scrollToVisible(visibleAddress);
								}
							});
						}
					}
				}, "Disassembly Updater");
				analyzer.start();
	}
	
	
	/**
	 * Builds the evaluator used while reading source lines. When the expression parser fails, the
	 * word's shape decides the outcome: identifier-like words throw UnknownIdentifierException, a
	 * few forms return a fixed value, and anything else ends in EvaluateException.
	 */
	private assembler.parsers.ExpressionEvaluator createExpressionEvaluator() {
		return new assembler.parsers.ExpressionEvaluator() {
			@Override
			public int evaluate(CharSequence word) throws UnknownIdentifierException {
				try {
					SystemDebugger systemDebuggerV = systemDebugger;
					// The field is read once into a local so the null check and the call below see
					// the same reference. Setting cancelLoadingSources makes every later
					// evaluation abort.
					if (cancelLoadingSources || systemDebuggerV == null) throw new AbortException(); 
					return new expressions.Expression(word, SystemDebugger.getTokenizer()).
							getValue(VariableProvider.NO_VARIABLES, systemDebuggerV.getFunctions());
				} catch (UnknownVariableException e) {
					throw new UnknownIdentifierException(e.getMessage());
				} catch (ParseException e) {
					int l = word.length();
					// An empty word has no first character to inspect, so it fails outright.
					if (l == 0) throw new EvaluateException(e);
					char c = word.charAt(0);
					if (c == '.') throw new UnknownIdentifierException(e.getMessage());
					if (c == '#') return 0;
					
					char c2 = word.charAt(l - 1);
					if ((c == '-' || c == '+') && c2 == c) { 
						throw new UnknownIdentifierException(e.getMessage());
					} else {
						c2 = Character.toLowerCase(c2);
						if (c2 == 'h') {
							try {
								// A trailing h marks a hex number, for example "1Fh" parses "1F"
								// as 31. If parsing fails, the word falls through and may be a
								// label.
								return Integer.parseInt(word.subSequence(0, word.length() - 1).toString(), 16);
							} catch (NumberFormatException ex) { /* ignore chances are its a label */ }
						}
						if (c2 == 'b') {
							try {
								// A trailing b marks a binary number, for example "101b" gives 5.
								return Integer.parseInt(word.subSequence(0, word.length() - 1).toString(), 2);
							} catch (NumberFormatException ex) { /* ignore chances are its a label */ }
						}
						// A word still ending in b here failed the binary parse, so it is treated
						// as an identifier.
						if (c2 == 'f' || c2 == 'b') {
							throw new UnknownIdentifierException(e.getMessage());
						} else if (c2 == '@') {
							return 0;
						} else {					
							// The checks below read the second character, so single-character
							// words stop here.
							if (l < 2) throw new EvaluateException(e);
							char c3 = word.charAt(1);
							if (c == ':' && (c3 == '+' || c3 == '-')) {
								throw new UnknownIdentifierException(e.getMessage());
							} else if (c == '@' && c3 == '@') {
								throw new UnknownIdentifierException(e.getMessage());
							} else if (c == '"' && c2 == '"') {
								String[] parts = word.toString().split("==");
								if (parts.length == 2) {
									// String comparison yields -1 for equal and 0 for unequal. For
									// example, "\"a\"==\"a\"" gives -1.
									if (parts[0].equals(parts[1])) return -1; else return 0;
								}
							}
							if (l > 4 && Character.toUpperCase(c) == 'B' && Character.toUpperCase(c3) == 'A' 
									&& Character.toUpperCase(word.charAt(2)) == 'N'
									&& Character.toUpperCase(word.charAt(3)) == 'K') {
								throw new UnknownIdentifierException(e.getMessage());
							}
							// Scans leading digits and minus signs. The bound l - 1 keeps charAt(i
							// + 1) in range.
							for (int i = 0; i < l - 1; i++) {
								char ch = word.charAt(i);
								if (ch == '.') {
									if (Character.isDigit(word.charAt(i + 1))) {
										 // A digit after the dot gives a 16.16 fixed-point value.
										 // For example, "1.5" gives 1.5 * 65536 = 98304; the cast
										 // truncates toward zero.
										 return (int) (Double.parseDouble(word.toString()) * 65536.0);
									} else {
										break;
									}
								}
								if (ch != '-' && !Character.isDigit(ch)) {
									break;
								}
							}
						}
					}
					throw new EvaluateException(e);
				}
			}
		};
	}


	void readAssemblyLines(File file) throws IOException {
		// A null or missing file returns early and leaves sourceFile unchanged.
		if (file == null || !file.exists()) return;
		sourceFile = file;
		List<Z80Disassembler.SourceLine> lines = Z80Disassembler.readLines(file, memory, symbols, getLoadedSymbols(), sectionProvider, createExpressionEvaluator());
		
		// Mark the addresses covered by the source lines.
		BitSet b = new BitSet();
		for (Z80Disassembler.SourceLine line : lines) {
			if (line.getAddress() >= 0) {
				b.set(line.getAddress(), line.getAddress() + line.getSize());
			}
		}
		
		// Generated disassembly fills in every address that the source lines do not cover.
		RamRomMap ramRomMap = systemDebugger.getRamRomMap();
		List<Z80Disassembler.SourceLine> rawLines = Z80Disassembler.generateLines(memory, ramRomMap, getLoadedSymbols(),
				portNames, Emulicious.getSelectedAssemblerDialect(), sectionProvider, properties.getInt("MaxDataBlockSize"),
				Emulicious.getProperties().getInt("DisassemblerDsbBlockSize"),
				Boolean.parseBoolean(properties.getProperty("DisassemblerCreateLinkFile")),
				properties.getProperty("DisassemblerFormatCodeLabel"),
				properties.getProperty("DisassemblerFormatDataLabel"),
				properties.getProperty("DisassemblerFormatRAMlabel"),
				properties.getProperty("DisassemblerFormatSRAMlabel"),
				properties.getProperty("DisassemblerFormatPortLabel"),
				Boolean.parseBoolean(Emulicious.getProperties().getProperty("DisassemblerUseAnonymousLabels")),
				Boolean.parseBoolean(Emulicious.getProperties().getProperty("DisassemblerUseUpperCaseMnemonics"))
				);
		boolean isFirstCodeLine = true;
		for (int i = 0; i < rawLines.size(); i++) {
			Z80Disassembler.SourceLine rawLine = rawLines.get(i);
			int a = rawLine.getAddress();
			// Handles a raw line whose bytes are wholly or partly uncovered.
			if (a >= 0 && (!b.get(a) || b.get(a, a + rawLine.getSize()).cardinality() < rawLine.getSize())) {
				if (b.get(a, a + rawLine.getSize()).cardinality() == 0) {
					Deque<Z80Disassembler.SourceLine> sl = new ArrayDeque<>();
					// Walks back over the address-less lines just before this one, such as labels
					// and comments. It stops at the previous addressed line, or after taking an
					// empty line.
					for (int k = i - 1; k >= 0; k--) {
						Z80Disassembler.SourceLine rl = rawLines.get(k);
						if (rl.getAddress() >= 0) {
							break;
						}
						sl.addFirst(rl);
						if (rl.toString().isEmpty()) break;
					}
					
					if (isFirstCodeLine) {
						lines.add(Z80Disassembler.SourceLine.EMPTY_LINE);
						// The header up to the port defines is added once, before the first
						// inserted line. It is skipped when the collected lines already begin at
						// the first raw line, because that would add them twice.
						if (sl.peek() != rawLines.get(0)) {
							lines.addAll(rawLines.subList(0, Z80Disassembler.findEndOfPortDefines(rawLines)));
						}
						isFirstCodeLine = false;
					}
					
					lines.addAll(sl);
					lines.add(rawLine);
				} else {
					int end = rawLine.getAddress() + rawLine.getSize();
					for (int addr = rawLine.getAddress(); addr < end; addr ++) {
						if (!b.get(addr)) {
							int endAddr = addr;
							while (endAddr < end && !b.get(endAddr)) {
								endAddr++;
							}
							
							if (isFirstCodeLine) {
								lines.add(Z80Disassembler.SourceLine.EMPTY_LINE);
								lines.addAll(rawLines.subList(0, Z80Disassembler.findEndOfPortDefines(rawLines)));
								isFirstCodeLine = false;
							}							
							
							Z80Disassembler.writeSubDataBlockLine(lines, memory, ramRomMap, addr, endAddr, getLoadedSymbols());
							addr = endAddr - 1; // -1 compensate for ++
						}
					}
				}
			}
		}
		
		updateRows(lines);
		updateOutline(false);
		// Breakpoints are recreated only after the rows have been replaced.
		systemDebugger.recreateInvalidBreakpoints();
		window.repaint();
	}


	private void updateDisassemblyLines() {
		// The view position is captured before the rows are replaced, so it can be restored at the
		// end.
		int visibleAddress = getVisibleAddress();
		int selectedAddress = getSelectedAddress();
		AssemblerDialect dialect = Emulicious.getSelectedAssemblerDialect();
		
		updatingDisassembly = true;

		List<Z80Disassembler.SourceLine> lines = Z80Disassembler.generateLines(
			memory, systemDebugger.getRamRomMap(), getLoadedSymbols(), portNames,
			dialect, sectionProvider, properties.getInt("MaxDataBlockSize"),
			Emulicious.getProperties().getInt("DisassemblerDsbBlockSize"),
			Boolean.parseBoolean(properties.getProperty("DisassemblerCreateLinkFile")),
			properties.getProperty("DisassemblerFormatCodeLabel"),
			properties.getProperty("DisassemblerFormatDataLabel"),
			properties.getProperty("DisassemblerFormatRAMlabel"),
			properties.getProperty("DisassemblerFormatSRAMlabel"),
			properties.getProperty("DisassemblerFormatPortLabel"),
			Boolean.parseBoolean(Emulicious.getProperties().getProperty("DisassemblerUseAnonymousLabels")),
			Boolean.parseBoolean(Emulicious.getProperties().getProperty("DisassemblerUseUpperCaseMnemonics"))

		);
		
		// Loading a CDB file changes the symbols, so the lines are generated again with them.
		if (Z80Disassembler.loadCDBfileIfAvailable(findSourceFile(), Emulicious.getROMfile(), symbols, memory)) {
			lines = Z80Disassembler.generateLines(
					memory, systemDebugger.getRamRomMap(), getLoadedSymbols(), portNames,
					dialect, sectionProvider, properties.getInt("MaxDataBlockSize"),
					Emulicious.getProperties().getInt("DisassemblerDsbBlockSize"),
					Boolean.parseBoolean(properties.getProperty("DisassemblerCreateLinkFile")),
					properties.getProperty("DisassemblerFormatCodeLabel"),
					properties.getProperty("DisassemblerFormatDataLabel"),
					properties.getProperty("DisassemblerFormatRAMlabel"),
					properties.getProperty("DisassemblerFormatSRAMlabel"),
					properties.getProperty("DisassemblerFormatPortLabel"),
					Boolean.parseBoolean(Emulicious.getProperties().getProperty("DisassemblerUseAnonymousLabels")),
					Boolean.parseBoolean(Emulicious.getProperties().getProperty("DisassemblerUseUpperCaseMnemonics"))
				);
		}
		
		updateRows(lines);

		// The old word selection refers to the replaced rows, so it is cleared.
		selectedWordStart = -1;
		selectedWordEnd = -1;
		
		if (forceLoadSources || Boolean.parseBoolean(properties.getProperty("LoadSourcesAutomatically"))) {
			loadingSources = true;
			try {
				readAssemblyLines(findSourceFile());
			} catch (IOException e) {	
				// source file could not be read
			} catch (Exception e) {
				e.printStackTrace();
			}
			loadingSources = false;
		}

		// Cleared only after the optional source load, so the whole rebuild counts as updating.
		updatingDisassembly = false;

		updateOutline(true);
		setSelectedAddress(selectedAddress, false, false);
		scrollToVisible(visibleAddress);
		window.repaint();
	}

    /**
     * Builds the disassembly table. Rows whose second column holds EMPTY_LINE draw their first
     * cell across the second column, and most default key bindings are replaced.
     */
    private JTable createDisassemblerTable() {
        JTable table = new JTable(new DisassemblerTableModel()) {

            private boolean painting;

            {
                // Zero spacing keeps the widened first cell flush with the column it covers.
                setIntercellSpacing(new Dimension());
            }

            @Override
            public void setUI(TableUI ui) {
                super.setUI(new BasicTableUI() {

                    @Override
                    public void installUI(JComponent c) {
                        super.installUI(c);
                        this.table.remove(rendererPane);
                        // The stock renderer pane is replaced so painting matches getCellRect. On
                        // EMPTY_LINE rows, a cell starting at or beyond the first column's right
                        // edge is drawn zero wide, and the first cell is widened by the second
                        // column's width.
                        rendererPane = new CellRendererPane() {
                            @Override
                            public void paintComponent(Graphics g, Component c,
                                    Container p, int x, int y, int w, int h,
                                    boolean shouldValidate) {
                                Point pt = new Point(x, y);
                                int row = rowAtPoint(pt);
                                if (getValueAt(row, 1) == Z80Disassembler.SourceLine.EMPTY_LINE) {
                                    w = pt.x >= getColumnModel().getColumn(0).getWidth() ? 0
                                            : w + getColumnModel().getColumn(1).getWidth();
                                }
                                super.paintComponent(g, c, p, x, y, w, h, shouldValidate);
                            }
                        };
                        // The new pane has to be a child of the table to paint; the old one was
                        // removed above, so only one pane is ever attached.
                        this.table.add(rendererPane);
                    }
                });
                // setUI is first called from inside the JTable constructor, before the outer table
                // field is assigned. Only later look-and-feel changes repack and reapply the
                // highlighter.
                if (Debugger.this.table != null) {
                    packDisassemblerTable();
                    updateHighlighter();
                }
            }

            @Override
            public void changeSelection(int row, int column, boolean toggle, boolean extend) {
                // Blocks pressing Ctrl+click and Ctrl+Shift+click events.
                if (toggle) return;
                super.changeSelection(row, column, toggle, extend);
            }

            @Override
            public void setFont(Font font) {
                // Disassembly columns only line up in a monospaced font.
                super.setFont(FontUtilities.ensureMonospaceFont(font));
            }

            @Override
            public Color getForeground() {
                // Highlighter colours win when set; otherwise the look-and-feel colour is used.
                // The same rule applies to the three getters below.
                return highlighter != null && highlighter.getForeground() != null ?
                        highlighter.getForeground() : super.getForeground();
            }

            @Override
            public Color getSelectionForeground() {
                return highlighter != null && highlighter.getSelectionForeground() != null ?
                        highlighter.getSelectionForeground() : super.getSelectionForeground();
            }

            @Override
            public Color getBackground() {
                return highlighter != null && highlighter.getBackground() != null ?
                        highlighter.getBackground() : super.getBackground();
            }

            @Override
            public Color getSelectionBackground() {
                return highlighter != null && highlighter.getSelectionBackground() != null ?
                        highlighter.getSelectionBackground() : super.getSelectionBackground();
            }

            @Override
            public Rectangle getCellRect(int row, int column, boolean includeSpacing) {
                // On EMPTY_LINE rows, with columns 80 and 200 wide, the second cell collapses to
                // width 0 at x 280 and the first spans 280. Hit testing and repaints then match
                // the painted layout.
                if (getValueAt(row, 1) == Z80Disassembler.SourceLine.EMPTY_LINE) {
                    Rectangle r = super.getCellRect(row, column, includeSpacing);
                    int w = getColumnModel().getColumn(1).getWidth();
                    if (column == 1) {
                        r.x += w;
                        r.width = 0;
                    } else {
                        r.width += w;
                    }
                    return r;
                }
                return super.getCellRect(row, column, includeSpacing);
            }

            @Override
            public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
                // 1 is SwingConstants.VERTICAL, so increments are always computed as for vertical
                // scrolling, whatever orientation is asked for.
                return super.getScrollableBlockIncrement(visibleRect, 1, direction);
            }

            @Override
            public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
                return super.getScrollableUnitIncrement(visibleRect, 1, direction);
            }

            @Override
            public String getToolTipText(MouseEvent e) {
                // The mouse-move handler clears the tip with an empty string, which keeps the
                // table registered with the tooltip manager. Returning null here hides it.
                if (getToolTipText().length() > 0) {
                    return super.getToolTipText(e);
                }
                return null;
            }

            @Override
            public int columnAtPoint(Point point) {
                // While painting, BasicTableUI treats -1 from columnAtPoint as "from the first
                // column" and "to the last column", so every column is painted whatever the clip.
                // The widened cells of EMPTY_LINE rows would otherwise be skipped.
                if (painting) {
                    return -1;
                }
                return super.columnAtPoint(point);
            }

            @Override
            public void paint(Graphics g) {
                painting = true;
                super.paint(g);
                painting = false;
            }
        };

        table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                updateToolBarButtons();
                updateStatusBar();
            }
        });
        table.setAutoscrolls(false);
        table.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent event) {
                // Buttons 4 and 5 navigate back and forward; with Ctrl held they step to the
                // previous or next address instead.
                if (event.getButton() == 4) {
                    if ((event.getModifiersEx() & MouseEvent.CTRL_DOWN_MASK) != 0) {
                        prevAddress();
                    } else {
                        navigateBack();
                    }
                } else if (event.getButton() == 5) {
                    if ((event.getModifiersEx() & MouseEvent.CTRL_DOWN_MASK) != 0) {
                        nextAddress();
                    } else {
                        navigateForward();
                    }
                } else {
                    // The word is selected before the popup opens, so popup actions see the word
                    // under the pointer.
                    selectWordAt(event.getPoint());
                    if (event.isPopupTrigger()) {
                        showPopupMenu(table, event.getPoint());
                    } else if (SwingUtilities.isLeftMouseButton(event) &&
                            (event.getModifiers() & Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()) != 0) {
                        int row = table.rowAtPoint(event.getPoint());
                        Z80Disassembler.SourceLine line = (Z80Disassembler.SourceLine) table.getModel().getValueAt(row, 1);
                        if (line.getInstruction() != null) {
                            int dst = getDestination(line);
                            table.getSelectionModel().setSelectionInterval(row, row);
                            if (dst >= 0) {
                                setSelectedAddress(getDestination(line));
                            } else if (line.getInstruction().hasArg()) {
                                if (systemDebugger.isRAMaddress(line.getInstruction().getArg())) {
                                    setSelectedRAMaddress(line.getInstruction().getArg());
                                } else if (getSramRows().containsKey(line.getInstruction().getArg())) {
                                    setSelectedSRAMaddress(line.getInstruction().getArg());
                                } else {
                                    setSelectedPort(line.getInstruction().getArg() & 0xff);
                                }
                            }
                        } else if (getDataSize(line) == 2 && getSelectedAddress() >= 0) {
                            RamRomMap ramRomMap = systemDebugger.getRamRomMap();
                            table.getSelectionModel().setSelectionInterval(row, row);
                            int addr = getSelectedAddress();
                            int dst = READ_WORD(addr);
                            if (hasLabel(Z80Disassembler.getDestination(addr, ramRomMap, dst))) {
                                setSelectedAddress(Z80Disassembler.getDestination(addr, ramRomMap, dst));
                            } else if (systemDebugger.isRAMaddress(dst)) {
                                setSelectedRAMaddress(dst);
                            } else if (getSramRows().containsKey(dst)) {
                                setSelectedSRAMaddress(dst);
                            }
                        }
                    } else if (SwingUtilities.isLeftMouseButton(event) &&
                            event.getClickCount() > 0 && (event.getClickCount() & 1) == 0) {
                        toggleBreakpoint(table.rowAtPoint(event.getPoint()));
                    }
                }
            }

            @Override
            public void mouseReleased(MouseEvent event) {
                // Some platforms report the popup trigger on release rather than on press, so both
                // are checked.
                if (event.isPopupTrigger()) {
                    selectWordAt(event.getPoint());
                    showPopupMenu(table, event.getPoint());
                }
            }

            @Override
            public void mouseExited(MouseEvent e) {
                // Leaving the table drops the hover highlight and the hand cursor.
                clearAddressToHighlight();
                window.setCursor(Cursor.getDefaultCursor());
            }
        });
        table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {

            @Override
            public void valueChanged(ListSelectionEvent e) {
                // The selected word is cleared on every change, including while the selection is
                // still adjusting.
                selectedWordStart = -1;
                selectedWordEnd = -1;
                if (e.getValueIsAdjusting()) return;
                int address = getSelectedAddress();
                if (address >= 0) {
                    // The outline follows the label that covers the selected address; without one,
                    // it follows the row.
                    int adr = findLabelAddress(address);
                    if (adr >= 0) {
                        outline.selectNodeByAddress(adr);
                        return;
                    }
                }
                outline.selectNodeByRow(table.getSelectedRow());
            }
        });
        table.addMouseMotionListener(new MouseMotionAdapter() {
            @Override
            public void mouseMoved(MouseEvent e) {
                // With at most one line there is nothing to hover over.
                if (lines.size() <= 1) {
                    return;
                }
                RamRomMap ramRomMap = systemDebugger.getRamRomMap();
                int row = table.rowAtPoint(e.getPoint());
                int col = table.columnAtPoint(e.getPoint());
                Z80Disassembler.SourceLine line = (Z80Disassembler.SourceLine) table.getModel().getValueAt(row, col);
                // -2 is passed on when nothing on this line is a target.
                int addressToHighlight = -2;
                table.setToolTipText("");
                if (line.getInstruction() != null) {
                    // Returns always highlight their destination, but only labelled destinations
                    // get a tooltip.
                    if ((line.getInstruction().isBranch() && hasLabel(getDestination(line))) ||
                            line.getInstruction().isRet()) {
                        addressToHighlight = getDestination(line);
                        if (hasLabel(getDestination(line))) {
                            table.setToolTipText(String.format("%s = $%04X", getLabel(addressToHighlight), addressToHighlight));
                        }
                    } else {
                        String name = getWordAt(e.getPoint());
                        // Numbers get no tooltip.
                        if (name != null && !name.isEmpty() && name.charAt(0) != '$' && !Character.isDigit(name.charAt(0))) {
                            // One-character names are shown as a byte. Names of two or three
                            // characters are shown as a word plus the byte at that word via '@',
                            // e.g. "HL = $C000", "@HL = $3E". Longer names get no evaluated
                            // tooltip.
                            if (name.length() == 1) {
                                try {
                                    table.setToolTipText(String.format("%s = $%02X", name, new Expression(systemDebugger, name).getValue()));
                                } catch (UnknownVariableException | ParseException ignored) {
                                }
                            } else if (name.length() <= 3) {
                                try {
                                    Expression expr = new Expression(systemDebugger, name);
                                    Expression dataExpr = new Expression(systemDebugger, "@" + name);
                                    table.setToolTipText(String.format("<html>%s = $%04X<br />@%s = $%02X</html>", name, expr.getValue(), name, dataExpr.getValue()));
                                } catch (UnknownVariableException | ParseException ignored) {
                                }
                            }
                            // Still empty means neither expression evaluated; the instruction's
                            // own argument or destination is shown instead.
                            if (table.getToolTipText() == "") {
                                if (line.getInstruction().hasArg() && systemDebugger.isRAMaddress(line.getInstruction().getArg())) {
                                    table.setToolTipText(String.format("<html>%s = $%04X<br />@%s = $%02X</html>", name, line.getInstruction().getArg(), name, systemDebugger.peekByte(line.getInstruction().getArg())));
                                } else if (line.getInstruction().hasDestination()) {
                                    // The second argument is the line address divided by 16384,
                                    // the index of its 16 KB block; e.g. $8123 gives 2.
                                    table.setToolTipText(String.format("<html>%s = $%04X<br />@%s = $%02X</html>", name, line.getInstruction().getDestination(line.getAddress(), line.getAddress() / 16384), name, systemDebugger.peekByte(line.getInstruction().getDestination(line.getAddress(), line.getAddress() / 16384))));
                                }
                            }
                        }
                    }
                } else if (getDataSize(line) == 2 && getAddressAt(e.getPoint()) >= 0) {
                    int address = getAddressAt(e.getPoint());
                    // A data word is treated as a pointer and resolved through the current RAM/ROM
                    // map.
                    addressToHighlight = Z80Disassembler.getDestination(address, ramRomMap, READ_WORD(address));
                    if (hasLabel(addressToHighlight)) {
                        table.setToolTipText(String.format("%s = $%04X", getLabel(addressToHighlight), addressToHighlight));
                    }
                }
                String name = getWordAt(e.getPoint());
                if (name != null && !name.isEmpty()) {
                    // Cursor changes go to the window, not the table.
                    window.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                } else {
                    window.setCursor(Cursor.getDefaultCursor());
                }
                setAddressToHighlight(addressToHighlight, line.getAddress());
            }
        });

        // Remove the default actions bound to F8 and to the menu shortcut with LEFT/RIGHT.
        for (Object key : table.getActionMap().getParent().keys()) {
            Action a = table.getActionMap().getParent().get(key);
            if (a.equals(table.getActionForKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_F8, 0))) ||
                    a.equals(table.getActionForKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()))) ||
                    a.equals(table.getActionForKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask())))) {
                table.getActionMap().getParent().remove(key);
            }
        }

        // Drop the F2 key binding from all input maps.
        for (InputMap map = table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT); map != null; map = map.getParent()) {
            map.remove(KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0));
        }
        // Makes plain TAB and Shift+TAB move focus out of the table.
        restoreTraversalKeys(table);

        // Navigate with PAGE UP/PAGE DOWN buttons.
        table.getInputMap().put(KeyStroke.getKeyStroke("PAGE_UP"), "scrollPageUp");
        table.getActionMap().put("scrollPageUp", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Scrolls by one viewport height without changing the selection.
                Rectangle r = table.getVisibleRect();
                r.y -= r.height;
                table.scrollRectToVisible(r);
            }
        });
        table.getInputMap().put(KeyStroke.getKeyStroke("PAGE_DOWN"), "scrollPageDown");
        table.getActionMap().put("scrollPageDown", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                Rectangle r = table.getVisibleRect();
                r.y += r.height;
                table.scrollRectToVisible(r);
            }
        });
        table.getInputMap().put(KeyStroke.getKeyStroke("UP"), "selectPreviousLine");
        table.getActionMap().put("selectPreviousLine", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // With no selection, UP only scrolls by the height of row 0; at row 0 it does
                // nothing.
                int row = table.getSelectedRow();
                if (row < 0) {
                    Rectangle r = table.getVisibleRect();
                    r.y -= table.getCellRect(0, 0, true).height;
                    table.scrollRectToVisible(r);
                } else {
                    row--;
                    if (row >= 0) {
                        table.getSelectionModel().setSelectionInterval(row, row);
                        table.scrollRectToVisible(table.getCellRect(row, 0, true));
                    }
                }
            }
        });
        table.getInputMap().put(KeyStroke.getKeyStroke("DOWN"), "selectNextLine");
        table.getActionMap().put("selectNextLine", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                int row = table.getSelectedRow();
                if (row < 0) {
                    Rectangle r = table.getVisibleRect();
                    r.y += table.getCellRect(0, 0, true).height;
                    table.scrollRectToVisible(r);
                } else {
                    row++;
                    // DOWN stops at the last row.
                    if (row < table.getRowCount()) {
                        table.getSelectionModel().setSelectionInterval(row, row);
                        table.scrollRectToVisible(table.getCellRect(row, 0, true));
                    }
                }
            }
        });
        table.getInputMap().put(KeyStroke.getKeyStroke("LEFT"), "selectPreviousByte");
        table.getActionMap().put("selectPreviousByte", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                int address = getSelectedAddress();
                // LEFT never goes below address 0; RIGHT checks no upper bound here.
                if (address > 0) {
                    setSelectedAddress(address - 1);
                }
            }
        });
        table.getInputMap().put(KeyStroke.getKeyStroke("RIGHT"), "selectNextByte");
        table.getActionMap().put("selectNextByte", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                int address = getSelectedAddress();
                if (address >= 0) {
                    setSelectedAddress(address + 1);
                }
            }
        });

        // Additional actions.
        table.getActionMap().put("profileFromLine", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                int address = getSelectedAddress();
                if (address >= 0) {
                    Symbols.Symbol symbol = Symbols.findSymbol(address, getLoadedSymbols());
                    if (symbol != null) {
                        // The profiler gets the label, or else bare hex without '$'. The tracer
                        // below is given '$'-prefixed hex.
                        ProfilerWindow.addProfiler(window, Debugger.this, prfFile, symbol.getLabel());
                    } else {
                        ProfilerWindow.addProfiler(window, Debugger.this, prfFile, Integer.toHexString(address));
                    }
                }
            }
        });
        table.getActionMap().put("profileToNextLine", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                int row = table.getSelectedRow();
                Z80Disassembler.SourceLine line = (Z80Disassembler.SourceLine) table.getModel().getValueAt(row, 1);
                if (line != null) {
                    int start = line.getAddress();
                    if (start >= 0) {
                        Symbols.Symbol symbol = Symbols.findSymbol(start, getLoadedSymbols());
                        if (symbol != null) {
                            try {
                                // A label that does not parse as an expression is dropped in
                                // favour of the hex start address.
                                parseExpression(symbol.getLabel());
                            } catch (Exception ex) {
                                symbol = null;
                            }
                        }
                        if (symbol != null) {
                            // The range ends just past this line, e.g. start $8000 with size 3
                            // ends at "8003".
                            ProfilerWindow.addProfiler(window, Debugger.this, prfFile, symbol.getLabel(), Integer.toHexString(start + line.getSize()));
                        } else {
                            ProfilerWindow.addProfiler(window, Debugger.this, prfFile, Integer.toHexString(start), Integer.toHexString(start + line.getSize()));
                        }
                    }
                }
            }
        });
        table.getActionMap().put("traceFromLine", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                int address = getSelectedAddress();
                if (address >= 0) {
                    Symbols.Symbol symbol = Symbols.findSymbol(address, getLoadedSymbols());
                    if (symbol != null) {
                        TracerWindow.startTracing(window, Debugger.this, systemDebugger, symbol.getLabel());
                    } else {
                        TracerWindow.startTracing(window, Debugger.this, systemDebugger, "$" + Integer.toHexString(address));
                    }
                }
            }
        });

        table.setTableHeader(null);
        table.setShowGrid(false);
        // Fills the viewport so the area below the last row still belongs to the table.
        table.setFillsViewportHeight(true);

        return table;
    }

    /**
     * Adds plain TAB and Shift+TAB to the table's focus traversal keys, keeping the existing ones.
     */
    private static void restoreTraversalKeys(JTable table) {
        Set<AWTKeyStroke> keyStrokes;
        keyStrokes = new HashSet<>(table.getFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS));
        keyStrokes.add(KeyStroke.getKeyStroke("TAB"));
        table.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, keyStrokes);
        keyStrokes = new HashSet<>(table.getFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS));
        keyStrokes.add(KeyStroke.getKeyStroke("shift TAB"));
        table.setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, keyStrokes);
    }

	void updateHighlighter() {
		// The highlighter is reloaded only when the selection changes. If the file is not found or
		// can't be parsed, or its extension is neither .chl nor .xml, the previous highlighter stays but
		// highlighterFile still moves on, so that file is not tried again until another is
		// selected.
		final File selectedFile = Emulicious.getSelectedHighlighter();
		if (selectedFile != null) {
			if (!selectedFile.equals(highlighterFile)) {
				highlighterFile = selectedFile;
				try {
					final String name = highlighterFile.getName().toLowerCase();
					if (name.endsWith(".chl")) {
						highlighter = ConTEXTHighlighter.loadFromFile(highlighterFile);
					} else if (name.endsWith(".xml")) {
						highlighter = NotepadPlusPlusHighlighter.loadFromFile(highlighterFile);
					}
				} catch (FileNotFoundException e) {
				}
			}
		} else {
			highlighter = null;
			highlighterFile = null;
		}

		// Colors are refreshed even when the file is unchanged, since the table colors may have
		// changed.
		updateMemoryEditorColors();
		updateCurrentLineBackground();
		window.repaint();
	}

	private JLabel createRuler(final JTable table) {

		final JLabel ruler = new JLabel() {

			private Color background;

			{
				addMouseListener(new MouseAdapter() {

					@Override
					public void mouseClicked(MouseEvent e) {
						if (SwingUtilities.isLeftMouseButton(e)) {
							// Even, non-zero click counts toggle, so a double click toggles and a
							// quadruple click toggles back. Single and triple clicks do nothing.
							if (e.getClickCount() > 0 && (e.getClickCount() & 1) == 0) {
								toggleBreakpoint(e.getY() / table.getRowHeight());
							}
						}
					}

					public void mousePressed(MouseEvent e) {
						if (e.isPopupTrigger()) {
							showBreakpointPopupMenu((Component) e.getSource(), e.getPoint());
						}
					}

					public void mouseReleased(MouseEvent e) {
						if (e.isPopupTrigger()) {
							showBreakpointPopupMenu((Component) e.getSource(), e.getPoint());
						}
					}

					@Override
					public void mouseExited(MouseEvent e) {
						setCursor(Cursor.getDefaultCursor());
					}

				});
				addMouseMotionListener(new MouseMotionAdapter() {

					@Override
					public void mouseMoved(MouseEvent e) {
						if (getBreakpointAt(e.getPoint()) != null) {
							setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
						} else {
							setCursor(Cursor.getDefaultCursor());
						}
					}

				});
			}

			@Override
			public Color getBackground() {
				final Color b = super.getBackground();
				final Color tb = table.getBackground();
				// A ruler background redder than the table's is replaced by the table color at
				// 85%, e.g. (200,200,200) becomes (170,170,170). The value is computed once and
				// then reused.
				if (b != null && b.getRed() > tb.getRed()) {
					if (background == null)
						background = new Color((int) (tb.getRed() * 0.85), (int) (tb.getGreen() * 0.85),
								(int) (tb.getBlue() * 0.85));
					return background;
				} else {
					return b;
				}
			}

			@Override
			protected void paintComponent(Graphics g) {
				super.paintComponent(g);

				// While the placeholder is shown, tableRows does not describe the table, so
				// nothing beyond the plain label is drawn.
				if (lines == DISASSEMBLING)
					return;

				try {
					for (Breakpoint breakpoint : getBreakpoints()) {
						// ROM breakpoints, and CPU breakpoints on ROM addresses, are placed
						// through tableRows. CPU watchpoints there are drawn only if they trigger
						// on read.
						if (isROMbreakpoint(breakpoint) || isCpuBreakpoint(breakpoint) && systemDebugger.isROMaddress(breakpoint.getAddress())) {
							if (!isROMbreakpoint(breakpoint) && breakpoint instanceof Watchpoint && !((Watchpoint) breakpoint).isRead())
								continue;
							if (breakpoint instanceof Watchpoint) {
								g.setColor(Color.GREEN);
							} else {
								g.setColor(Color.RED);
							}
							try {
								final int r1 = tableRows[breakpoint.getAddress()];
								// An end address past tableRows collapses the range to its first
								// row.
								final int r2 = breakpoint.getEnd() < tableRows.length ? tableRows[breakpoint.getEnd()] : r1;
								paintBreakpoint(g, breakpoint.isEnabled(), r1, r2);
							} catch (Exception e) {
								// mapping with tableRows failed -> don't draw that breakpoint
							}
						} else {
							g.setColor(Color.GREEN);
							try {
								if (isRAMbreakpoint(breakpoint)) {
									int r1 = getRamRows().get(breakpoint.getAddress());
									// The IntMap answers Integer.MIN_VALUE for a missing key. Row
									// -1 places the mark above the first row.
									if (r1 == Integer.MIN_VALUE) {
										r1 = -1;
									}
									int r2 = r1;
									if (breakpoint.getEnd() < tableRows.length) {
										r2 = getRamRows().get(breakpoint.getEnd());
										if (r2 == Integer.MIN_VALUE) {
											r2 = r1;
										}
									}
									paintBreakpoint(g, breakpoint.isEnabled(), r1, r2);
								} else if (isSRAMbreakpoint(breakpoint)) {
									int r1 = getSramRows().get(breakpoint.getAddress());
									if (r1 == Integer.MIN_VALUE) {
										r1 = -1;
									}
									int r2 = r1;
									if (breakpoint.getEnd() < tableRows.length) {
										r2 = getSramRows().get(breakpoint.getEnd());
										if (r2 == Integer.MIN_VALUE) {
											r2 = r1;
										}
									}
									paintBreakpoint(g, breakpoint.isEnabled(), r1, r2);
								} else if (isPortBreakpoint(breakpoint)) {
									int r1 = getPortRows().get(breakpoint.getAddress());
									if (r1 == Integer.MIN_VALUE) {
										r1 = -1;
									}
									int r2 = r1;
									if (breakpoint.getEnd() < tableRows.length) {
										r2 = getPortRows().get(breakpoint.getEnd());
										if (r2 == Integer.MIN_VALUE) {
											r2 = r1;
										}
									}
									paintBreakpoint(g, breakpoint.isEnabled(), r1, r2);
								} else if (isCpuBreakpoint(breakpoint)) {
									final IntMap rows;
									if (systemDebugger.isRAMaddress(breakpoint.getAddress())) {
										rows = getRamRows();
									} else if (systemDebugger.isSRAMaddress(breakpoint.getAddress())) {
										rows = getSramRows();
									} else {
										rows = getPortRows();
									}
									// A RAM address with no additional memory location is mapped
									// with mapAddress before lookup. Other addresses are looked up
									// as they are.
									int r1 = rows.get(systemDebugger.isRAMaddress(breakpoint.getAddress()) && systemDebugger.getAdditionalMemoryLocationAt(breakpoint.getAddress()) == null ? systemDebugger.mapAddress(breakpoint.getAddress()) : breakpoint.getAddress());
									if (r1 == Integer.MIN_VALUE) {
										r1 = -1;
									}
									int r2 = rows.get(systemDebugger.isRAMaddress(breakpoint.getEnd()) && systemDebugger.getAdditionalMemoryLocationAt(breakpoint.getEnd()) == null ? systemDebugger.mapAddress(breakpoint.getEnd()) : breakpoint.getEnd());
									if (r2 == Integer.MIN_VALUE) {
										r2 = r1;
									}
									paintBreakpoint(g, breakpoint.isEnabled(), r1, r2);
								}
							} catch (Exception e) {
								// mapping with IntMaps failed -> don't draw that breakpoint
							}
						}
					}
				} catch (ConcurrentModificationException e) {
					// breakpoints are being updated, repaint after that
					repaint();
					return;
				}

				// draw current address cursor
				// check whether cursor is valid
				int rowHeight = table.getRowHeight();
				Z80Disassembler.SourceLine sourceLine = getSourceLine(address);
				// The cursor is drawn only when the address lies inside the bytes of the line
				// found for it.
				if (sourceLine != null && address >= sourceLine.getAddress() && address < sourceLine.getAddress() + sourceLine.getSize()) {

					// The triangle is 60% of the smaller of row height and ruler width, e.g. 16
					// gives 9.
					int triangleSize = (int) (Math.min(rowHeight, getWidth()) * 0.6f);
					Rectangle bounds = g.getClipBounds();
					int x = Math.max(0, getWidth() / 2 - triangleSize / 2);
					int rowForAddress = tableRows[address];

					if (systemDebugger.isBreakpointHit()) {
						g.setColor(Color.RED);
					} else {
						g.setColor(getCurrentLineBackground());
					}

					// Vertical center of the row, one pixel up, e.g. rowHeight 16 and row 10 give
					// (int)(168 + 0.5) - 1 = 167.
					int line = (int) ((rowHeight * (rowForAddress + 0.5f)) + 0.5f) - 1;
					// draw triangle on screen only if it is inside the clip
					if (line + triangleSize / 2 >= bounds.y && line - triangleSize / 2 < bounds.y + bounds.height) {
						final int[] xx = new int[] { x + 4, x + 4, x + triangleSize };
						final int[] yy = new int[] { line - triangleSize / 2, line + triangleSize / 2, line };

						final Color c = g.getColor();
						final Color darker = c.darker();
						g.fillPolygon(xx, yy, xx.length);
						g.setColor(darker);
						g.drawPolygon(xx, yy, xx.length);

						g.setColor(darker);
						g.drawRect(x, line - 2, 4, 4);
						g.setColor(c);
						g.fillRect(x + 1, line - 2 + 1, 4, 3);
					}
				}

				final int arrows = flowArrowModel.getArrowCount();
				for (int e = 0; e < arrows; e++) {
					g.setColor(flowArrowModel.getArrowColor(e));
					int start = flowArrowModel.getArrowSourceRow(e);
					int end = flowArrowModel.getArrowDestinationRow(e);

					// An arrow leaves from the lower quarter of its source row and enters the
					// upper quarter of its target. With rowHeight 16, row 3 gives 60 and row 5
					// gives 84, so an arrow leaving and one entering the same row do not overlap.
					int startLine = start * rowHeight + rowHeight / 2 + rowHeight / 4;
					int endLine = end * rowHeight + rowHeight / 2 - rowHeight / 4;
					int width = getWidth();

					int left = width / 2;
					// Each arrow's vertical segment sits one pixel further left than the previous
					// one, starting at a quarter of the width.
					int xx = left - left / 2 - e;

					final int size = (int) (Math.min(rowHeight, getWidth()) * 0.5f);
					g.drawLine(xx, startLine, width, startLine);
					g.drawLine(xx, startLine, xx, endLine);
					g.drawLine(xx, endLine, width, endLine);
					g.fillPolygon(new int[] { width - size, width - size, width }, new int[] { endLine - size / 2, endLine + size / 2, endLine }, 3);
				}
			}

			private void paintBreakpoint(Graphics g, boolean enabled, int r1, int r2) {
				int triangleSize = (int) (Math.min(table.getRowHeight(), getWidth()) * 0.6f);
				Rectangle bounds = g.getClipBounds();

				int x = Math.max(0, getWidth() / 2 - triangleSize / 2);
				int line = (int) ((table.getRowHeight() * (r1 + 0.5f)) + 0.5f) - 1;
				// The clip test is stretched by the height of the range, so a range starting above
				// the clip still paints its visible part.
				if (line + triangleSize / 2 + table.getRowHeight() * (r2 - r1) < bounds.y || line - triangleSize / 2 >= bounds.y + bounds.height)
					return;
				// Enabled breakpoints are filled only while breakpoints are not being skipped.
				// Otherwise they are outlined. Skipping also strikes each one through.
				if (!skipBreakpoints.isSelected() && enabled) {
					g.fillOval(x, line - triangleSize / 2, triangleSize, triangleSize);
					final Color c = g.getColor();
					g.setColor(c.darker());
					g.drawOval(x, line - triangleSize / 2, triangleSize, triangleSize);
					g.setColor(c);
					if (r2 != r1) {
						g.fillRect(x + triangleSize / 2, line, 3, table.getRowHeight() * (r2 - r1));
					}
				} else {
					g.drawOval(x, line - triangleSize / 2, triangleSize, triangleSize);
					if (r2 != r1) {
						g.drawRect(x + triangleSize / 2, line, 3, table.getRowHeight() * (r2 - r1));
					}
				}
				if (skipBreakpoints.isSelected()) {
					g.setColor(Color.DARK_GRAY);
					g.drawLine(x, line - triangleSize / 2, x + triangleSize, line + triangleSize / 2);
				}
			}

			@Override
			public Dimension getPreferredSize() {
				// Width equals one row height, and height matches the table, so rows line up.
				return new Dimension(table.getRowHeight(), table.getPreferredSize().height);
			}

		};

		return ruler;
	}

	private JLabel createOverviewRuler(final JScrollBar scrollBar, final JTable table, final JLabel ruler) {
		final Properties properties = this.properties;
		final JLabel overviewRuler = new JLabel() {

			private final HashIntMap traceCache = new HashIntMap();

			{
				final MouseAdapter l = new MouseAdapter() {

					@Override
					public void mousePressed(MouseEvent e) {
						if (SwingUtilities.isLeftMouseButton(e)) {
							final int row = rowAt(e.getY());
							if (row < 0)
								return;

							// The neighbouring ruler rows are tried as well, so a one-pixel mark
							// is easier to hit. Failing that, the proportional table row is used.
							int tr = findAnnotation(row);
							if (tr < 0) {
								tr = findAnnotation(row - 1);
							}
							if (tr < 0) {
								tr = findAnnotation(row + 1);
							}
							if (tr < 0) {
								tr = toTableRow(row);
							}
							if (tr >= 0) {
								table.getSelectionModel().setSelectionInterval(tr, tr);
								scrollRowToVisible(tr);
							}
						}
					}

					@Override
					public void mouseDragged(MouseEvent e) {
						// Dragging keeps selecting as if pressed at each position.
						mousePressed(e);
					}

					public void mouseMoved(MouseEvent e) {
						int row = rowAt(e.getY());
						if (row < 0) {
							setCursor(Cursor.getDefaultCursor());
							return;
						}

						int tr = findAnnotation(row);
						if (tr < 0) {
							tr = findAnnotation(row - 1);
						}
						if (tr < 0) {
							tr = findAnnotation(row + 1);
						}
						if (tr >= 0) {
							setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
						} else {
							setCursor(Cursor.getDefaultCursor());
						}
					}

					@Override
					public void mouseExited(MouseEvent e) {
						setCursor(Cursor.getDefaultCursor());
					}

				};
				addMouseListener(l);
				addMouseMotionListener(l);
				setOpaque(true);
			}

			private int getRowCount() {
				// One ruler row per pixel of the bar, minus a square of the bar's width at each
				// end.
				return scrollBar.getHeight() - scrollBar.getWidth() * 2;
			}

			private int rowAt(int y) {
				java.awt.Rectangle bounds = scrollBar.getBounds();
				// Positions in those end squares map to no row.
				if (y < bounds.y + bounds.width || y >= bounds.y + bounds.height - bounds.width) {
					return -1;
				} else {
					return y - (bounds.y + bounds.width);
				}
			}

			private int toTableRow(int rulerRow) {
				if (rulerRow < 0)
					return -1;
				// With 2000 table rows and 400 ruler rows, the ratio is 5: ruler row 10 is table
				// row 50, and toRulerRow(50) is 10.
				return (int) (rulerRow * ((float) table.getRowCount() / getRowCount()));
			}

			private int toRulerRow(int tableRow) {
				if (tableRow < 0)
					return -1;
				return (int) (tableRow / ((float) table.getRowCount() / getRowCount()));
			}

			private void paintRow(final Graphics g, final int row, final Color color) {
				java.awt.Rectangle bounds = scrollBar.getBounds();
				g.setColor(color);
				// A one-pixel stripe, offset by the top of the track.
				g.fillRect(1, row + bounds.y + bounds.width, getWidth() - 1, 1);
			}

			// Maps ruler rows to table rows of traced addresses. The first trace entry reaching a
			// ruler row wins. A negative entry ends the filled part, and addresses beyond
			// tableRows are ignored.
			private void fillTraceCache() {
				final CyclicIntStack trace = getTrace();
				final int size = trace.size();
				for (int e = 0; e < size; e++) {
					final int address = trace.get(e);
					if (address < 0)
						break;
					if (address < tableRows.length) {
						final int r = toRulerRow(tableRows[address]);
						if (!traceCache.containsKey(r)) {
							traceCache.put(r, tableRows[address]);
						}
					}
				}
			}

			// returns a row of the main JTable, not of the overview ruler
			private int findAnnotation(int rulerRow) {
				// Priority is the current address, then the trace, then coverage.
				final int rowStart = toTableRow(rulerRow);
				final int rowEnd = toTableRow(rulerRow + 1);

				// checking current address
				if (address >= 0 && address < tableRows.length) {
					final int line = tableRows[address];
					if (line >= rowStart && line < rowEnd)
						return line;
				}

				if (systemDebugger.isSuspended() && Boolean.parseBoolean(properties.getProperty("DebuggerHighlightTrace"))) {
					if (traceCache.isEmpty()) {
						fillTraceCache();
					}
					final int x = traceCache.get(rulerRow);
					if (x != Integer.MIN_VALUE)
						return x;
				}

				if (systemDebugger.hasCoverageData() && Boolean.parseBoolean(properties.getProperty("DebuggerShowCoverage"))) {
					for (int row = rowStart; row < rowEnd; row++) {
						if (getCoverageColor(row) != null)
							return row;
					}
				} else {
					return -1;
				}
				return -1;
			}

			@Override
			public Color getBackground() {
				return ruler.getBackground();
			}

			@Override
			protected void paintComponent(Graphics g) {
				super.paintComponent(g);

				final boolean trace = systemDebugger.isSuspended() && Boolean.parseBoolean(properties.getProperty("DebuggerHighlightTrace"));
				final boolean coverage = systemDebugger.hasCoverageData() && Boolean.parseBoolean(properties.getProperty("DebuggerShowCoverage"));

				// Cleared on every paint so that findAnnotation rebuilds it from the current
				// trace.
				traceCache.clear();
				for (int row = 0; row < getRowCount(); row++) {
					final int tableRow = findAnnotation(row);
					if (tableRow >= 0) {
						final Z80Disassembler.SourceLine line = (Z80Disassembler.SourceLine) table.getValueAt(tableRow, 1);
						if (address >= line.getAddress() && address < line.getAddress() + line.getSize()) {
							paintRow(g, row, getCurrentLineBackground());
						} else if (trace) {
							final CyclicIntStack addresses = getTrace();
							final int index = addresses.indexOf(line.getAddress());
							final int size = addresses.size();
							if (index >= 0) {
								// Scales the trace position onto the palette, e.g. with size 50,
								// index 49 gives 49 * 97 / 49 = 97.
								paintRow(g, row, getColorTrace(index * (COLORS_TRACE.length - 1) / (size - 1)));
							} else if (coverage) {
								final Color color = getCoverageColor(tableRow);
								if (color != null) {
									paintRow(g, row, color);
								}
							}
						} else if (coverage) {
							final Color color = getCoverageColor(tableRow);
							if (color != null) {
								paintRow(g, row, color);
							}
						}
					}
				}
			}

			@Override
			public Dimension getPreferredSize() {
				return new Dimension(ruler.getPreferredSize().width, scrollBar.getHeight());
			}

			@Override
			public Dimension getMaximumSize() {
				return getPreferredSize();
			}
		};

		return overviewRuler;
	}

	CyclicIntStack getTrace() {
		if (TracerWindow.isTracing()) {
			final CyclicIntStack tracerStack = TracerWindow.getAddresses();
			// The tracer's addresses are used only when their first three entries are filled.
			// Otherwise the system debugger's trace is used.
			if (tracerStack.get(0) >= 0 && tracerStack.get(1) >= 0 && tracerStack.get(2) >= 0)
				return tracerStack;
		}
		return systemDebugger.getTrace();
	}

	void clearAddressToHighlight() {
		// -2 matches the initial value of address.
		setAddressToHighlight(-2, -1);
	}

	private void updateMemoryEditorColors() {
		if (memoryEditor != null && table != null) {
			final Color foreground = table.getForeground();
			memoryEditor.setEditorForeground(foreground);
			final Color background = table.getBackground();
			memoryEditor.setEditorBackground(background);
			// Selection colors invert each channel of the editor colors, e.g. (30,60,90) becomes
			// (225,195,165).
			memoryEditor.setSelectionForeground(new Color(foreground.getRed() ^ 0xFF, foreground.getGreen() ^ 0xFF, foreground.getBlue() ^ 0xFF));
			memoryEditor.setSelectionBackground(new Color(background.getRed() ^ 0xFF, background.getGreen() ^ 0xFF, background.getBlue() ^ 0xFF));
		}
	}
	
	void setAddressToHighlight(int address, int actualAddress)
	{
		// -1 when actualAddress has no table row.
		int actualRow = actualAddress >= 0 && actualAddress < tableRows.length ? tableRows[actualAddress] : -1;
		if (address == addressToHighlight && actualRow == addressToHighlightSourceRow)
			return;
		
		if (0 <= addressToHighlight && addressToHighlight < tableRows.length)
		{
			Rectangle rect = table.getCellRect(tableRows[addressToHighlight], 0, false);
			rect.x = 0;
			rect.width = table.getWidth();
			table.repaint(rect);
			if (addressToHighlightSourceRow >= 0 && actualAddress < tableRows.length)
			{
				Rectangle actualAddressRect = table.getCellRect(addressToHighlightSourceRow, 0, true);
				rect = table.getCellRect(tableRows[addressToHighlight], 0, true);
				rect.x = 0;
				rect.width = ruler.getWidth();
				// Stretches the rectangle to span both the source row and the highlighted row, so
				// the whole old arrow is repainted. For example, a target at y = 160 with height
				// 16 and a source at y = 80 give y = 80 and height 96.
				rect.height += Math.abs(rect.y - actualAddressRect.y);
				rect.y = Math.min(actualAddressRect.y, rect.y);
				ruler.repaint(rect);
			}
		}
		
		addressToHighlight = address;

		if (0 <= addressToHighlight && addressToHighlight < tableRows.length)
		{
			Rectangle rect = table.getCellRect(tableRows[addressToHighlight], 0, false);
			rect.x = 0;
			rect.width = table.getWidth();
			table.repaint(rect);
			if (actualAddress >= 0 && actualAddress < tableRows.length)
			{
				addressToHighlightSourceRow = tableRows[actualAddress];
				Rectangle actualAddressRect = table.getCellRect(addressToHighlightSourceRow, 0, true);
				rect = table.getCellRect(tableRows[addressToHighlight], 0, true);
				rect.x = 0;
				rect.width = ruler.getWidth();
				rect.height += Math.abs(rect.y - actualAddressRect.y);
				rect.y = Math.min(actualAddressRect.y, rect.y);
				ruler.repaint(rect);
			}
		}
		
		repaintFlowArrows();
	}

	void repaintFlowArrows()
	{
		int arrowCount = flowArrowModel.getArrowCount();
		Rectangle arrowRect = new Rectangle();
		// Starts as a zero-height strip at y = 0 with the ruler's width, so the repainted area
		// always reaches the top. For example, with rowHeight 16, src 2, dst 5 and arrowSize 8: y0
		// = 44, y1 = 84, top = 44, btm = 88.
		Rectangle pattern = new Rectangle(ruler.getWidth(), 0);
		int rowHeight = table.getRowHeight();
		for (int i = 0; i < arrowCount; i++)
		{
			int src = flowArrowModel.getArrowSourceRow(i);
			int dst = flowArrowModel.getArrowDestinationRow(i);
			// Arrows leave a quarter row below the source row's middle and arrive a quarter row
			// above the destination row's middle.
			int y0 = src * rowHeight + rowHeight / 2 + rowHeight / 4;
			int y1 = dst * rowHeight + rowHeight / 2 - rowHeight / 4;
			float scale = 0.5F;
			int arrowSize = (int) (Math.min(rowHeight, getWidth()) * scale);
			int arrowY = y1 - arrowSize / 2;
			int top = Math.min(y0, arrowY);
			int btm = Math.max(y0, y1 + arrowSize / 2);
			arrowRect.setBounds(0, top, pattern.width, btm - top);
			Rectangle2D.union(pattern, arrowRect, pattern);
		}
		
		ruler.repaint(pattern);
	}
	
	private void packDisassemblerTable()
	{
		final JTable table = this.table;
		final JLabel overviewRuler = this.overviewRuler;
		// Taken before the row height changes so the view can return to the same address once the
		// columns are resized.
		final int visibleAddress = getVisibleAddress();

		Dimension size = table.getCellRenderer(0, 0).getTableCellRendererComponent(table, table.getValueAt(0, 0), false, false, 0, 0).getPreferredSize();
		if (size.height > 0)
			table.setRowHeight(size.height);
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				int newWidth = 1;
				int newRowHeight = 0;
				int newWidth2 = 1;
				{
					highlighting = false;
					// Use the first cell's renderer to compute the ideal widths of both columns
					TableCellRenderer renderer = table.getCellRenderer(0, 0);
					int lastRow = -1;
					// Samples at most the rows of addresses 0 to 512 to keep the cost bounded. Row
					// 0 is skipped, and so is a row that the previous address already mapped to.
					for (int i = 0; i <= 512 && i < tableRows.length; i++)
					{		
						int row = tableRows[i];
						if (row == 0 || row == lastRow)
							continue;
						lastRow = row;
						newWidth = Math.max(newWidth, (int) (1.05F * renderer.getTableCellRendererComponent(table, 
								table.getValueAt(row, 0), false, false, row, 0).getPreferredSize().width));

						Dimension cellSize = renderer.getTableCellRendererComponent(table, table.getValueAt(row, 1), false, false, row, 1).getPreferredSize();
						newWidth2 = Math.max(newWidth2, cellSize.width);
						newRowHeight = Math.max(newRowHeight, cellSize.height);
					}
					
					// The second column is at least wide enough to fill the rest of the table.
					newWidth2 = Math.max(newWidth2, table.getWidth() - newWidth);
					
					highlighting = Boolean.parseBoolean(properties.getProperty("Highlighting"));
					
					table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
				}
				
				// If no row was sampled, the columns are left unchanged, although auto-resize has
				// already been switched off.
				if (newRowHeight <= 0)
					return;

			{
				TableColumn c0 = table.getColumnModel().getColumn(0);
				TableColumn c1 = table.getColumnModel().getColumn(1);
				// The maximum is raised before the minimum is set because TableColumn.setMaxWidth
				// never goes below the current minimum. Once both are set to newWidth, the first
				// column has a fixed width.
				c0.setMaxWidth(Integer.MAX_VALUE);
				c0.setMinWidth(newWidth);
				c0.setMaxWidth(newWidth);
				c0.setPreferredWidth(newWidth);
				c1.setPreferredWidth(newWidth2);
			}
				table.setRowHeight(newRowHeight);
				if (overviewRuler != null)
					overviewRuler.revalidate();
				if (visibleAddress >= 0)
				{
					scrollToVisible(visibleAddress);
				}
			}
		});
	}
	
	private void resizeColumn(int column, Dimension size)
	{
		TableColumn c = table.getColumnModel().getColumn(column);
				
		final int rightPad = table.getIntercellSpacing().width;
		int width = size.width + rightPad;
		
		if (column == 0)
		{
			// Only the first column gets a fixed width. The width includes the intercell spacing.
			c.setMaxWidth(Integer.MAX_VALUE);
			c.setMaxWidth(width);
			c.setMinWidth(width);
		}
		c.setPreferredWidth(width);
	}
	
	private boolean isWordSelected()
	{
		if (selectedWordEnd > selectedWordStart)
			return true;
		return false;
	}
	
	void selectWordAt(Point p)
	{
		int row = table.rowAtPoint(p);
		Rectangle rect = table.getCellRect(row, 1, true);
		Font font = table.getFont();
		int charWidth = table.getFontMetrics(font).charWidth('A');
		// Converts pixels to a character column using the width of 'A', which holds only for a
		// fixed-width font.
		int textOffset = (p.x - rect.x) / charWidth;
		selectWordAt(row, textOffset);
	}
	
	private boolean isRowSelected(int row)
	{
		for(int r : table.getSelectedRows())
		{
			if (r == row)
				return true;
		}
		return false;
	}
	
	private void selectWordAt(int row, int textOffset)
	{
		selectedWordStart = -1;
		selectedWordEnd = -1;
		// An existing multi-row selection is kept when the row is part of it. If a word is then
		// found, the selection is narrowed to this row alone.
		if (!isRowSelected(row))
			table.getSelectionModel().setSelectionInterval(row, row);

		int[] bounds = getWordBoundariesAt(row, textOffset);
		if (bounds == null)
		{
			repaintRow(row);
			return;
		}
		
		table.getSelectionModel().setSelectionInterval(row, row);
		selectedWordStart = bounds[0];
		selectedWordEnd = bounds[1];
		repaintRow(row);
		return;
	}
	
	/**
	 * Returns the [start, end) offsets of the word at textOffset, or null when there is none.
	 * Offsets index the row's text with tabs expanded to four spaces and everything from ';'
	 * removed, the same string getWordAt cuts. For example, in "    ld a,(hl)" offset 10 gives
	 * [10, 12), which is "hl".
	 */
	private int[] getWordBoundariesAt(int row, int textOffset)
	{
		if (row < 0 || row >= table.getRowCount())
			return null;
		if (textOffset < 0)
			return null;

		String text = ((disassembler.Z80Disassembler.SourceLine) table.getModel().getValueAt(row, 1)).
				toString().replace("\t", "    ");
		if (text.indexOf(';') >= 0)
			text = text.substring(0, text.indexOf(';'));

		int textStart = 0;
		for (textStart = 0; textStart < text.length() && text.charAt(textStart) == ' '; 
				textStart++) 
			{}
		// '.' is rejected only as the clicked character. The scans below do not stop at it, so a
		// '.' inside a word stays part of that word.
		if (textOffset >= text.length() || "()[],. +-<>".indexOf(text.charAt(textOffset)) >= 0)
			return null;
		while (textOffset > textStart && "()[], +-<>".indexOf(text.charAt(textOffset - 1)) < 0)
			textOffset--;
		// A word that begins right after the leading spaces returns null, so the first token of a
		// line can never be selected.
		if (textOffset <= textStart)
			return null;
		int textEnd = textOffset;
		while (textEnd < text.length() && "()[], +-<>".indexOf(text.charAt(textEnd)) < 0)
			textEnd++;
		
		if (textEnd - textOffset < 1)
			return null;
		
		if (textOffset < 0)
			throw new IllegalStateException();

		return new int[] { textOffset, textEnd };
	}
	
	private String getWordAt(Point p)
	{
		int row = table.rowAtPoint(p);
		Rectangle rect = table.getCellRect(row, 1, true);
		Font font = table.getFont();
		int charWidth = table.getFontMetrics(font).charWidth('A');
		int textOffset = (p.x - rect.x) / charWidth;
		return getWordAt(row, textOffset);
	}
	
	private String getWordAt(int row, int textOffset)
	{
		int[] bounds = getWordBoundariesAt(row, textOffset);
		if (bounds == null)
			return null;

		String text = ((Z80Disassembler.SourceLine) table.getModel().getValueAt(row, 1)).toString().replace("\t", "    ");
		if (text.indexOf(';') >= 0)
			text = text.substring(0, text.indexOf(';'));
		return text.substring(bounds[0], bounds[1]);
	}

	private int getAddressAt(Point p)
	{
	    int row = table.rowAtPoint(p);
        Z80Disassembler.SourceLine sline = (Z80Disassembler.SourceLine) table.getValueAt(row, 1);
        
        Rectangle rect = table.getCellRect(row, 1, true);
        int x = p.x - rect.x;
        if (x >= 0)
        {
        	String operator = sline.toString();
        	if (operator.indexOf(';') >= 0)
        		operator = operator.substring(0, operator.indexOf(';'));
        	operator = operator.trim();
        	int textOffset = x / table.getFontMetrics(table.getFont()).charWidth('A');
    	    if (textOffset < operator.length())
	        {
	            int dataSize = getDataSize(sline);
	            operator = sline.toString().trim().substring(0, textOffset);
	            // The number of spaces before the click, minus one, is the index of the clicked
	            // data value. In "db 01 02 03", offset 9 gives token 2, so the result is the line
	            // address + 2 * dataSize. A click on the first token returns -1.
	            int token = operator.length() - operator.replace(" ", "").length() - 1;
	            if (token < 0)
	                return -1;
	            return sline.getAddress() + token * dataSize;
	        }
        }
        
        return -1;
    }
	
	private boolean scrollSelectedWordToVisible()
	{
		if (!isWordSelected())
			return scrollRowToVisible(table.getSelectedRow());
		
		Font font = table.getFont();
		int charWidth = table.getFontMetrics(font).charWidth('A');
		int textOffset = selectedWordStart * charWidth;
		Rectangle rect = table.getCellRect(table.getSelectedRow(), 1, true);
		rect.x += textOffset;
		Rectangle visibleRect = table.getVisibleRect();
		// Scrolls a half-viewport rectangle centred near the word's start, so the word lands away
		// from the edges. Returns true only if the view moved.
		rect.width = visibleRect.width / 2;
		rect.x -= rect.width / 2;
		rect.height = visibleRect.height / 2;
		rect.y -= rect.height / 2;
		table.scrollRectToVisible(rect);
		if (table.getVisibleRect().x != visibleRect.x || table.getVisibleRect().y != visibleRect.y)
			return true;
		return false;
	}
	
	private int getVisibleAddress()
	{
		Rectangle visibleRect = table.getVisibleRect();
		int top = table.rowAtPoint(new Point(visibleRect.x, visibleRect.y));
		int btm = table.rowAtPoint(new Point(visibleRect.x, visibleRect.y + visibleRect.height));
		int middle = table.rowAtPoint(new Point(visibleRect.x, visibleRect.y + visibleRect.height / 2));
		// Searches outward from the middle visible row, alternating up and down, for the nearest
		// line with an address of zero or more. Returns -1 when none is found.
		for (int offset = 0; offset < (btm - top + 1) / 2; offset++)
		{
    		Z80Disassembler.SourceLine sline = (disassembler.Z80Disassembler.SourceLine) table.getValueAt(middle - offset, 1);
    		if (sline.getAddress() >= 0)
    			return sline.getAddress();
    		
        	sline = (Z80Disassembler.SourceLine) table.getValueAt(middle + offset, 1);
    		if (sline.getAddress() >= 0)
    			return sline.getAddress();
		}
		
		return -1;
	}
	
	boolean scrollToVisible(int address)
	{
		if (!(address >= 0 && address < tableRows.length))
			return false;
		
		int row = tableRows[address];
        Z80Disassembler.SourceLine sline = (Z80Disassembler.SourceLine) table.getValueAt(row, 1);
        // Instruction lines and lines without an address are scrolled only by row.
        if (sline.getInstruction() != null || sline.getAddress() < 0)
            return scrollRowToVisible(row);
        
        String operator = sline.toString();
		int dataSize = getDataSize(sline);
		// t starts at the first operand and moves one space-separated value per dataSize bytes.
		// For example, a line at 0x100 with dataSize 2 and address 0x104 skips two values. If
		// indexOf finds no more spaces, t becomes 0 and the loop stops.
		int t = operator.indexOf(' ') + 1;
		if (dataSize > 0)
		{
			int tk = (address - sline.getAddress()) / dataSize;
			while (tk > 0 && t >= 0)
			{
				t = operator.indexOf(' ', t) + 1;
				tk--;
			}
		}
		
		int textOffset = t;
		Font font = table.getFont();
		int charWidth = table.getFontMetrics(font).charWidth('A');
		textOffset *= charWidth;
		Rectangle rect = table.getCellRect(row, 1, true);
		rect.x += textOffset;
		Rectangle visibleRect = table.getVisibleRect();
		rect.width = visibleRect.width / 2;
		rect.x -= rect.width / 2;
		rect.height = visibleRect.height / 2;
		rect.y -= rect.height / 2;
		table.scrollRectToVisible(rect);
		if (table.getVisibleRect().x != visibleRect.x || table.getVisibleRect().y != visibleRect.y)
			return true;
		return false;
	}

	private boolean scrollRowToVisible(int row)
	{
		Rectangle rect = table.getCellRect(row, 0, true);
		Rectangle visibleRect = table.getVisibleRect();
		// Keeps the view at the left edge. The return value reports only vertical movement.
		rect.x = 0;
		rect.width = visibleRect.width;
		rect.height = visibleRect.height / 2;
		rect.y -= rect.height / 2;
		table.scrollRectToVisible(rect);
		if (table.getVisibleRect().y != visibleRect.y)
			return true;
		return false;
	}
	
	/**
	 * Syncs the check boxes to the debugger's flags. Returns true only if a box changed.
	 */
	private boolean updateFlags()
	{
		boolean changed = false;
		for (int i = 0; i < flags.length; i++)
		{
			if (flags[i].isSelected() != systemDebugger.isFlagSet(i))
			{
				changed = true;
				flags[i].setSelected(systemDebugger.isFlagSet(i));
			}
		}
		
		return changed;
	}
	
	private void updateFlagsPanel()
	{
		String[] flagNames = systemDebugger.getFlagNames();
		final JCheckBox[] checkBoxes = new JCheckBox[flagNames.length];
		ComponentTraversalGroup group = new ComponentTraversalGroup();
		this.flags = checkBoxes;
		flagsPanel.removeAll();
		flagsPanel.setLayout(new GridLayout(flagNames.length, 1));
		final Insets zeroInsets = new Insets(0, 0, 0, 0);
		// Added from the highest index down, so in the one-column grid flag 0 ends up at the
		// bottom.
		for (int i = flagNames.length - 1; i >= 0; i--)
		{
            checkBoxes[i] = new JCheckBox(flagNames[i], systemDebugger.isFlagSet(i))
            {
				private Font prevRegistersFont = null;
            	private Font font;
            	public Font getFont()
            	{
            		Font f = registers.getFont();
            		// The font is derived again only when the registers table returns a different
            		// Font object.
            		if (f != prevRegistersFont)
            		{
            			prevRegistersFont = f;
            			font = f.deriveFont(f.getStyle());
            		}
            		return font;
            	}
            	
            	public Color getForeground()
            	{
            		return flagsPanel.getForeground();
            	}
            	
            	public Color getBackground()
            	{
            		return flagsPanel.getBackground();
            	}
            	
            	public Insets getMargin()
            	{
            		return zeroInsets;
            	}
            	
            	public void updateUI()
            	{
            		super.updateUI();
            		// updateUI can install a border again, so it is removed after every
            		// look-and-feel change.
            		setBorder(null);
            	}
            };
            group.add(checkBoxes[i]);
            final int index = i;
            // The action writes the box's new state back to the debugger. Its name replaces the
            // check box text with the flag name.
            checkBoxes[i].setAction(new javax.swing.AbstractAction(flagNames[i]) {
				public void actionPerformed(java.awt.event.ActionEvent e)
				{
					systemDebugger.setFlagSet(index, checkBoxes[index].isSelected());
				}
			});
            flagsPanel.add(checkBoxes[i]);
		}
	}
	
	private JTable createRegistersTable()
	{
		this.registers = new JTable()
		{
			public boolean editCellAt(int row, int column, EventObject e) {
			    // Returning false leaves F5 to F9 to other key bindings instead of starting a cell
			    // edit.
			    if (e instanceof KeyEvent) {
			    	int keyCode = ((KeyEvent) e).getKeyCode();
			    	// Capture keystrokes on certain keys (F5-F9)
			    	if (keyCode >= KeyEvent.VK_F5 && keyCode <= KeyEvent.VK_F9)
			    		return false;
			    }
			    return super.editCellAt(row, column, e);
			}			
			
			public void updateUI()
			{
				super.updateUI();
				pack();
			}
			
			private void pack()
			{
				int pad = getIntercellSpacing().width;
				
				String maxWidthString = "";
				int maxWidth = 0;

				if (systemDebugger != null)
				{
					for (String name : systemDebugger.getRegisterNames())
					{
						if (name.length() > maxWidthString.length())
							maxWidthString = name;
					}
				
					SystemDebugger dbg = systemDebugger;
					String name;
					int index = 0;
					// Additional register names are read until null is returned.
					while ((name = dbg.getAdditionalRegisterName(index++)) != null)
					{
						if (name.length() > maxWidthString.length())
							maxWidthString = name;
					}
				}
				
				if (getColumnCount() > 0)
				{
					for (int col = 0; col < getColumnCount(); col++)
					{
						if (maxWidthString == null && col % 2 == 0)
							continue;

						int maxWidth2 = 0;
						TableColumn c = getColumnModel().getColumn(col);
					
						for (int row = 0; row < getRowCount(); row++)
						{
							// Even columns hold names and are measured using the longest register
							// name. Odd columns hold values and are measured row by row, with 8
							// extra pixels allowed as a maximum.
							Object value = col % 2 == 0 ? maxWidthString : getValueAt(row, col);
							maxWidth2 = Math.max(maxWidth2, 
									getDefaultRenderer(Object.class).getTableCellRendererComponent(this, value, false, false, 
											row, col).getPreferredSize().width + pad);
						}
					
						c.setMaxWidth(Integer.MAX_VALUE);
						c.setMinWidth(maxWidth2);
						if (col % 2 == 1)
							c.setMaxWidth(maxWidth2 + 8);
					}
		
					Component editor = getEditorComponent();
					if (editor == null)
						editor = getDefaultEditor(Object.class).getTableCellEditorComponent(this, null, false, 0, 0);
					if (editor != null)
						editor.setFont(getFont());
					
					setRowHeight(getCellRenderer(0, 0).getTableCellRendererComponent(this, getValueAt(0, 0), false, false, 0, 0).getPreferredSize().height);
				}
			}
		
			public Component prepareEditor(TableCellEditor editor, int row, int column)
			{
				Component c = super.prepareEditor(editor, row, column);
				if (c instanceof JComboBox)
				{
					Component editorComponent = ((JComboBox) c).getEditor().getEditorComponent(); 
					editorComponent.setFont(getFont());
					editorComponent.setForeground(getSelectionForeground());
					editorComponent.setBackground(getSelectionBackground());
				}
				else
				{
					c.setFont(getFont());
					c.setForeground(getSelectionForeground());
					c.setBackground(getSelectionBackground());
					if (c instanceof JTextComponent)
						((JTextComponent) c).setCaretColor(c.getForeground());
				}
				return c;
			}
			
			public void tableChanged(TableModelEvent e)
			{
				super.tableChanged(e);
				// Repacks only when the event covers every row and column, as fireTableDataChanged
				// does. Single-cell updates keep the current widths.
				if (e.getColumn() == TableModelEvent.ALL_COLUMNS && e.getFirstRow() == 0 && e.getLastRow() == Integer.MAX_VALUE)
					pack();
			}
			
			public Color getForeground()
			{
				// Colors and font follow the disassembly table, falling back to the table's own
				// values while that table is not yet assigned.
				return table != null ? table.getForeground() : super.getForeground();
			}
			
			// The selection colors equal the normal colors, so selected cells are not shown
			// differently.
			public Color getSelectionForeground()
			{
				return getForeground();
			}
			
			public Color getBackground()
			{
				return table != null ? table.getBackground() : super.getBackground();
			}
			
			public Color getSelectionBackground()
			{
				return getBackground();
			}
			
			public Font getFont()
			{
				return table != null ? table.getFont() : super.getFont();
			}
	
			protected void paintBorder(Graphics g)
			{
				if (Debugger.this.table.getParent() != null && 
						Debugger.this.table.getParent().getParent() instanceof JScrollPane)
				{
					// Copies the disassembly scroll pane's border on every paint so both panels
					// match.
					setBorder(((JScrollPane) Debugger.this.table.getParent().getParent()).getBorder());
				}
				super.paintBorder(g);
			}
		};
		
		restoreTraversalKeys(registers);
		registers.setShowGrid(false);
		registers.setFillsViewportHeight(true);
		registers.setTableHeader(null);
		registers.setRowSelectionAllowed(false);
		// Swing stops cell editing when the table loses focus.
		registers.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
		registers.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		return registers;
	}

    private void updateRegistersTable()
    {
        // Registers
        RegisterTableModel registerModel = new RegisterTableModel(systemDebugger.getDecoratedSystem());
        // The repaint listener is moved from the old model to the new one. Otherwise the replaced
        // model would keep repainting the window and the new one would not.
        registers.getModel().removeTableModelListener(repaintTableModelListener);
        registers.setModel(registerModel);
        registers.getModel().addTableModelListener(repaintTableModelListener);
        DefaultTableCellRenderer registerRenderer = new DefaultTableCellRenderer()
        {
            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
            {
                // Passing isSelected || hasFocus draws the focused cell in selection colours even
                // when it is not selected.
                Component c = super.getTableCellRendererComponent(table, value, isSelected || hasFocus, hasFocus, row, column);
                if (c instanceof JComponent)
                {
                    JComponent jc = (JComponent)c;
                    // Negative values are regular registers. The tooltip is cleared for them
                    // because this renderer component is reused for every cell.
                    int index = registerModel.getRegisterIndex(row, column) - registerModel.getNumberOfRegularRegisters();
                    if (index >= 0)
                    {
                        String tip = systemDebugger.getAdditionalRegisterDescription(index);
                        jc.setToolTipText(
                                tip != null
                                        ? "<html>" + tip.replace("\n", "<br />").replace(" ", "&nbsp;") + "</html>"
                                        : null
                        );
                    }
                    else
                    {
                        jc.setToolTipText(null);
                    }
                }

                TableColumn col = table.getColumnModel().getColumn(column);
                // Widen the column if the rendered value doesn't fit
                int minWidth = c.getPreferredSize().width + table.getIntercellSpacing().width;
                if (col.getWidth() < minWidth)
                {
                    // The max width is raised first because TableColumn clamps its width to the
                    // max. Setting the min alone would not widen a column capped below it.
                    col.setMaxWidth(Integer.MAX_VALUE);
                    col.setMinWidth(minWidth);
                    // Only odd columns are capped to the text width plus a margin. Even columns
                    // may keep growing.
                    if (column % 2 == 1)
                        col.setMaxWidth(minWidth + 8);      // Leave some space
                }

                return c;
            }
        };
        registers.setDefaultRenderer(Object.class, registerRenderer);

        // List of all registers
        Vector<Object> registerList = new Vector<>();
        int index = 0;
        for (String name : systemDebugger.getRegisterNames())
        {
            // index advances for every name, including skipped ones, so it stays aligned with the
            // positions in getRegisterNames.
            if (systemDebugger.isAdditionalRegister(index++))
                continue;
            registerList.add(name);
        }

        // Additional registers
        for (int i = 0; ; i++)
        {
            String name = systemDebugger.getAdditionalRegisterName(i);
            if (name == null)
                break;
            if (!name.isEmpty())
                registerList.add(name);
        }

        DefaultCellEditor ce = new DefaultCellEditor(new JComboBox<Object>(registerList)
        {
            {
                setRenderer(new DefaultListCellRenderer()
                {
                    @Override
                    public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus)
                    {
                        Component c = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                        c.setForeground(isSelected ? getTableSelectionForeground() : registers.getForeground());
                        c.setBackground(isSelected ? getTableSelectionBackground() : registers.getBackground());
                        return c;
                    }
                });

                addPopupMenuListener(new PopupMenuListener()
                {
                    @Override
                    public void popupMenuWillBecomeVisible(PopupMenuEvent popupMenuEvent)
                    {
                    }

                    @Override
                    public void popupMenuWillBecomeInvisible(PopupMenuEvent popupMenuEvent)
                    {
                        // Closing the popup commits the choice at once, so no extra key press is
                        // needed to end the edit.
                        registers.getCellEditor().stopCellEditing();
                    }

                    @Override
                    public void popupMenuCanceled(PopupMenuEvent popupMenuEvent)
                    {
                    }
                });
            }

            @Override
            protected boolean processKeyBinding(KeyStroke ks, KeyEvent e, int condition, boolean pressed)
            {
                // Any key first takes focus and opens the list, so typing works on the open popup.
                if (!isPopupVisible())
                {
                    requestFocusInWindow();
                    showPopup();
                }
                return super.processKeyBinding(ks, e, condition, pressed);
            }

            @Override
            public Font getFont()
            {
                return registers.getFont();
            }
        });

        registers.getColumnModel().getColumn(0).setCellEditor(ce);
        registers.getColumnModel().getColumn(2).setCellEditor(ce);
        ((DefaultCellEditor)registers.getDefaultEditor(Object.class)).setClickCountToStart(1);
        registers.setSurrendersFocusOnKeystroke(true);

        // Reset the selection
        registers.setRowSelectionInterval(0, 0);
        registers.setColumnSelectionInterval(0, 0);
        registers.updateUI();
    }

    private CallStackList createCallStack(DebuggerCallStackModel model)
    {
        final CallStackList callStackList = new CallStackList(model)
        {
            @Override
            public Color getForeground()
            {
                // table can still be null when CallStackList's own constructor queries these, so
                // the list's defaults are used until it is assigned.
                return table != null ? table.getForeground() : super.getForeground();
            }

            @Override
            public Color getSelectionForeground()
            {
                return table.getSelectionForeground();
            }

            @Override
            public Color getBackground()
            {
                return table != null ? table.getBackground() : super.getBackground();
            }

            @Override
            public Color getSelectionBackground()
            {
                return table.getSelectionBackground();
            }

            @Override
            public Font getFont()
            {
                return table != null ? table.getFont() : super.getFont();
            }

        };
        callStackList.addListSelectionListener(new ListSelectionListener()
        {
            @Override
            public void valueChanged(ListSelectionEvent listSelectionEvent)
            {
                // A shrinking call stack clears a selection past its end
                if (callStackList.getSelectedIndex() < 0)
                    return;
                // Update the disassembly view to show the code at the selected call stack address
                setSelectedAddress(callStackModel.getAddress(callStackList.getSelectedIndex()));
                // The stack view follows the selected frame, so its first entry is selected
                // together with the code address.
                setSelectedStackAddress(callStackModel.getStackFrameStart(callStackList.getSelectedIndex()));
            }
        });
        return callStackList;
    }

    private JList<Object> createStackList(JTable table)
    {
        final JList<Object> stack = new JList<Object>()
        {
            @Override
            public Color getForeground()
            {
                return table.getForeground();
            }

            @Override
            public Color getSelectionForeground()
            {
                return table.getSelectionForeground();
            }

            @Override
            public Color getBackground()
            {
                return table.getBackground();
            }

            @Override
            public Color getSelectionBackground()
            {
                return table.getSelectionBackground();
            }

            @Override
            public Font getFont()
            {
                return table.getFont();
            }

            @Override
            public Object getPrototypeCellValue()
            {
                // The first element serves as the prototype, so every cell is sized like it. With
                // an empty model the list falls back to its default sizes.
                return getModel().getSize() > 0 ? getModel().getElementAt(0) : null;
            }

            @Override
            public int getFixedCellWidth()
            {
                return getPrototypeCellValue() != null ? getCellRenderer().getListCellRendererComponent(this, getPrototypeCellValue(), 0, false, false).getPreferredSize().width : super.getFixedCellWidth();
            }

            @Override
            public int getFixedCellHeight()
            {
                return getPrototypeCellValue() != null ? getCellRenderer().getListCellRendererComponent(this, getPrototypeCellValue(), 0, false, false).getPreferredSize().height : super.getFixedCellHeight();
            }
        };

        // Both borders take the list's foreground once, when the list is built.
        final Border stackFrameBottomLine = BorderFactory.createMatteBorder(0, 0, 1, 0, stack.getForeground());
        final Border stackFrameTopLine = BorderFactory.createMatteBorder(1, 0, 0, 0, stack.getForeground());

        stack.setCellRenderer(new DefaultListCellRenderer()
        {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus)
            {
                Component c = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

                // SP one past the end of the stack area means nothing is pushed. In that case no
                // row is marked, even though the mask formula still yields the bottom row.
                boolean isEmptyStack = systemDebugger.getSP() == systemDebugger.getStackStart() + systemDebugger.getStackLength();
                // Picks the stack row that holds SP. Rows run from the highest address down, two
                // bytes per row, and the mask only wraps correctly when the stack length is a
                // power of two. Example: length 16, start 0x100, SP 0x10C gives (15 - 12) & 15 =
                // 3, and 3 / 2 = row 1.
                int indexToMark = (systemDebugger.getStackLength() - 1 - (systemDebugger.getSP() - systemDebugger.getStackStart()) & systemDebugger.getStackLength() - 1) / 2;
                if (isEmptyStack || index != indexToMark)
                {
                    if (!isSelected)
                    {
                        c.setForeground(stack.getForeground());
                        c.setBackground(stack.getBackground());
                    }

                    if (c instanceof JLabel)
                    {
                        JLabel label = (JLabel)c;
                        // Address of the stack entry shown in this cell
                        int stackAddress = systemDebugger.getStackStart() + (stack.getModel().getSize() - index - 1) * 2 + (systemDebugger.getSP() & 1);
                        if (systemDebugger.getStackSource(stackAddress) >= 0)
                        {
                            // Entries with a known source and a label start a new stack frame
                            if (getStackLabel(stackAddress) != null)
                            {
                                // With focus the frame line is compounded with the existing focus
                                // border, so the focus outline is not lost.
                                if (cellHasFocus)
                                    label.setBorder(BorderFactory.createCompoundBorder(stackFrameTopLine, label.getBorder()));
                                else
                                    label.setBorder(stackFrameTopLine);
                            }
                            else
                            {
                                if (!cellHasFocus)
                                    label.setBorder(null);
                            }
                        }
                        else
                        {
                            // Add padding around the top cell to show that the stack is empty
                            if (isEmptyStack && index == 0)
                            {
                                if (cellHasFocus)
                                    label.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(3, 0, 0, 0, getCurrentLineBackground()), label.getBorder()));
                                else
                                    label.setBorder(BorderFactory.createMatteBorder(3, 0, 0, 0, getCurrentLineBackground()));
                            }
                            else
                            {
                                if (!cellHasFocus)
                                    label.setBorder(null);
                            }
                        }
                    }
                }
                else
                {
                    // Mark the cell the stack pointer points at
                    c.setForeground(isSelected ? highlighter.getSelectionForeground() : getCurrentLineForeground());
                    c.setBackground(isSelected ? highlighter.getSelectionBackground() : getCurrentLineBackground());
                    if (c instanceof JLabel)
                    {
                        JLabel label = (JLabel)c;
                        if (cellHasFocus)
                            label.setBorder(BorderFactory.createCompoundBorder(stackFrameBottomLine, label.getBorder()));
                        else
                            label.setBorder(stackFrameBottomLine);
                    }
                }

                // If the preferred width is wider than the container, show the text in a tooltip
                if (c instanceof JComponent && c.getPreferredSize().width > stack.getWidth())
                    ((JComponent)c).setToolTipText(value.toString());
                else
                    ((JComponent)c).setToolTipText(null);

                return c;
            }
        });
        stack.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent mouseEvent)
            {
                // Handle double clicks as navigate to
                if (SwingUtilities.isLeftMouseButton(mouseEvent) && mouseEvent.getClickCount() > 0 && (mouseEvent.getClickCount() & 1) == 0)
                {
                    int stackAddress = systemDebugger.getStackStart() + (stack.getModel().getSize() - stack.getSelectedIndex() - 1) * 2 + (systemDebugger.getSP() & 1);
                    int source = systemDebugger.getStackSource(stackAddress);
                    if (source >= 0)
                    {
                        // Starts one past the last register id, so a plain entry matches no
                        // register and only counts as a return address if it has a label.
                        int registerId = systemDebugger.getRegisterNames().length;
                        // A source of 0 is a known origin with no instruction to inspect, so the
                        // default id is kept.
                        if (source > 0)
                        {
                            Z80Instruction instruction = getInstruction(source);
                            // Masking out bits 4 and 5 matches the PUSH opcodes 0xC5, 0xD5, 0xE5
                            // and 0xF5, whose bits 4 and 5 select the register pair.
                            if (instruction != null && (instruction.getOpCode() & 0xCF) == 0xC5)
                            {
                                // PUSH
                                int prefixRegisterId = instruction.getPrefix() != 0 ? (instruction.getPrefix() >> 5) & 5 : 2;     // Defaults to HL
                                registerId = instruction.getOpCode() >> 4 & 3;
                                if (registerId == 2)
                                    registerId = prefixRegisterId;
                            }
                            else if (instruction != null && instruction.getOpCode() == 0xE3)
                            {
                                // EX (SP),HL
                                registerId = 2;
                                if (instruction.getPrefix() > 0)
                                    registerId = (instruction.getPrefix() >> 5) & 5;
                            }
                            else if (instruction != null && instruction.isCall())
                            {
                                registerId = systemDebugger.indexOfPC();
                            }
                        }
                        // Only entries pushed by a call, or entries carrying a stack label, are
                        // treated as code addresses to jump to.
                        if (registerId == systemDebugger.indexOfPC() || getStackLabel(stackAddress) != null)
                        {
                            // Navigate to value on the stack
                            int returnAddress = systemDebugger.peekByte(stackAddress + 1) << 8 | systemDebugger.peekByte(stackAddress);
                            returnAddress = systemDebugger.mapToRomAddress(returnAddress);
                            // A return address points just past the call. Looking up the line of
                            // the byte before it selects the call instruction itself.
                            setSelectedAddress(getSourceLine(returnAddress - 1).getAddress());
                        }
                    }
                }
            }
        });

        // Remove the menu shortcut + Left/Right bindings from the stack list
        for (final Object key : stack.getActionMap().getParent().keys())
        {
            Action action = stack.getActionMap().getParent().get(key);
            if (action.equals(stack.getActionForKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask())))
                    || action.equals(stack.getActionForKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()))))
                stack.getActionMap().getParent().remove(key);
        }

        return stack;
    }

    private TabbedPane createSouthTabbedPane(SystemDebugger systemDebugger, DefaultTableModel expressionsTableModel)
    {
        final TabbedPane tabbedPane = new DebuggerTabbedPane();
        createAndAddMemoryEditor(this, tabbedPane);
        createAndAddExpressionsTable(tabbedPane);
        createAndAddBreakpointsTable(tabbedPane);
        createAndAddExceptionsTable(tabbedPane);
        createAndAddEvents(systemDebugger, tabbedPane);
        createAndAddConsole(tabbedPane);

        tabbedPane.addChangeListener(new ChangeListener()
        {
            @Override
            public void stateChanged(ChangeEvent changeEvent)
            {
                int selectedTab = tabbedPane.getSelectedIndex();
                // -1 means no tab is selected. A tab loses its bold marking once it is viewed.
                if (selectedTab >= 0)
                    tabbedPane.setBold(selectedTab, false);

                // Refresh the event table when its tab is selected
                if (selectedTab == eventsTabIndex)
                    eventViewer.updateTable();
            }
        });
        // The saved tab index is clamped to the last existing tab in case fewer tabs exist than
        // when it was saved.
        tabbedPane.setSelectedIndex(Math.min(tabbedPane.getTabCount() - 1, properties.getInt("DebuggerSouthPanelSelectedTab", 0)));
        return tabbedPane;
    }

    private void createAndAddExpressionsTable(TabbedPane tabbedPane)
    {
        // The index is read before adding, so it equals the new tab's position. The order of the
        // createAndAdd calls therefore fixes every tab index.
        expressionsTabIndex = tabbedPane.getTabCount();
        tabbedPane.addTab("Expressions", createExpressionsTable(expressionsTableModel));
    }

    private void createAndAddMemoryEditor(final Debugger debugger, TabbedPane tabbedPane)
    {
        memoryEditorTabIndex = tabbedPane.getTabCount();
        tabbedPane.addTab("Memory", memoryEditor = MemoryEditor.create(Emulicious.memoryEditorModel, "Mac OS X".equals(System.getProperty("os.name")) ? 3 : 2, 1));
        memoryEditor.selectTabByName(
                properties.getProperty("DebuggerMemorySelectedTab"),
                properties.getProperty("DebuggerMemoryTabVisibleRect"),
                properties.getInt("DebuggerMemorySelectedAddress", -1)
        );
        updateMemoryEditorColors();
        tabbedPane.addToolBarComponent(memoryEditorTabIndex, memoryEditor.createFollowRegisterButton());
        memoryEditor.setFollowRegisterContainerVisible(false);

        // Register the shortcuts of the memory editor's menus
        final JMenu menuFile = memoryEditor.makeMenuFile(window);
        final JMenu menuEdit = memoryEditor.makeMenuEdit(window);
        final JMenu menuView = memoryEditor.makeMenuView();
        final JMenu menuNavigate = memoryEditor.makeMenuNavigate(window);
        for (int i = 0; i < menuFile.getItemCount(); i++)
        {
            JMenuItem menuItem = menuFile.getItem(i);
            if (menuItem != null)
            {
                // Each accelerator serves as both the input and the action key. Binding them for
                // ancestors of the focused component keeps the menu shortcuts working while focus
                // is inside the memory editor.
                memoryEditor.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(menuItem.getAccelerator(), menuItem.getAccelerator());
                memoryEditor.getActionMap().put(menuItem.getAccelerator(), menuItem.getAction());
            }
        }
        for (int i = 0; i < menuEdit.getItemCount(); i++)
        {
            JMenuItem menuItem = menuEdit.getItem(i);
            if (menuItem != null)
            {
                memoryEditor.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(menuItem.getAccelerator(), menuItem.getAccelerator());
                memoryEditor.getActionMap().put(menuItem.getAccelerator(), menuItem.getAction());
            }
        }
        for (int i = 0; i < menuView.getItemCount(); i++)
        {
            JMenuItem menuItem = menuView.getItem(i);
            if (menuItem != null)
            {
                memoryEditor.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(menuItem.getAccelerator(), menuItem.getAccelerator());
                memoryEditor.getActionMap().put(menuItem.getAccelerator(), menuItem.getAction());
            }
        }
        for (int i = 0; i < menuNavigate.getItemCount(); i++)
        {
            JMenuItem menuItem = menuNavigate.getItem(i);
            if (menuItem != null)
            {
                memoryEditor.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(menuItem.getAccelerator(), menuItem.getAccelerator());
                memoryEditor.getActionMap().put(menuItem.getAccelerator(), menuItem.getAction());
            }
        }
        final JButton showMenu = new JButton();
        showMenu.setIcon(new Icon()
        {
            // Draws a downward-pointing triangle inside a 14 by 14 square.
            @Override
            public void paintIcon(Component component, Graphics graphics, int x, int y)
            {
                int[] xPoints = new int[] { x + 2, x + 10, x + 6 };
                int[] yPoints = new int[] { y + 4, y + 4, y + 13 };
                graphics.setColor(Color.WHITE);
                graphics.fillPolygon(xPoints, yPoints, xPoints.length);
                graphics.setColor(Color.GRAY);
                graphics.drawPolygon(xPoints, yPoints, xPoints.length);
            }

            @Override
            public int getIconWidth()
            {
                return 14;
            }

            @Override
            public int getIconHeight()
            {
                return getIconWidth();
            }
        });
        showMenu.setToolTipText("Show Menu");
        showMenu.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent actionEvent)
            {
                final JPopupMenu popupMenu = new JPopupMenu();
                // The menus are refreshed to the current look and feel when their font no longer
                // matches a freshly made popup.
                if (!menuFile.getFont().equals(popupMenu.getFont()))
                {
                    menuFile.updateUI();
                    menuEdit.updateUI();
                    menuView.updateUI();
                    menuNavigate.updateUI();
                }
                // Each click builds a new popup and moves the same four menus into it.
                popupMenu.add(menuFile);
                popupMenu.add(menuEdit);
                popupMenu.add(menuView);
                popupMenu.add(menuNavigate);
                popupMenu.show(showMenu, showMenu.getX() + showMenu.getWidth() - popupMenu.getPreferredSize().width, showMenu.getY() + showMenu.getHeight());
            }
        });
        tabbedPane.addToolBarComponent(memoryEditorTabIndex, showMenu);
    }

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

	void appendToConsole(final String s) {
		// The console tab turns bold when output arrives while another tab is shown. Output
		// arriving while it is shown clears the bold.
		southTabbedPane.setBold(consoleTabIndex, southTabbedPane.getSelectedIndex() != consoleTabIndex);
		console.append(s);

		int lines = console.getLineCount();
		if (lines > MAX_CONSOLE_LINES) {
			try {
				// Trimming starts once the console exceeds 10000 lines and removes an extra 1000,
				// so it doesn't run on every append. For example, 10001 lines cut everything
				// before line 1000, leaving 9001.
				console.replaceRange("", 0, console.getLineStartOffset(lines - MAX_CONSOLE_LINES - 1 + 1000));
			} catch (BadLocationException e) {
				// Ignore
			}
		}

		// The caret moves to the end so the console follows the newest output.
		console.setCaretPosition(console.getDocument().getLength());
	}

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

	private JScrollPane createExpressionsTable(final DefaultTableModel model) {
		final DefaultCellEditor formatCellEditor = new DefaultCellEditor(new JComboBox<Object>(new Object[]{"Hexadecimal", "Decimal",
				"Unsigned", "Binary", "Array"}) {
			{
				setRenderer(new DefaultListCellRenderer() {
					@Override
					public Component getListCellRendererComponent(final JList<?> list, final Object value, final int index, final boolean isSelected, final boolean cellHasFocus) {
						Component component = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
						if (expressions != null) {
							component.setForeground(isSelected ? getTableSelectionForeground() : expressions.getForeground());
							component.setBackground(isSelected ? getTableSelectionBackground() : expressions.getBackground());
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
						expressions.getCellEditor().stopCellEditing();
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

		expressions = new JTable(model) {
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
		expressions.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);

		expressions.setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {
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

		expressions.getTableHeader().setReorderingAllowed(false);
		expressions.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);

		expressions.addMouseListener(new MouseAdapter() {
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

		expressions.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "delete");
		expressions.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0), "delete");
		expressions.getActionMap().put("delete", new AbstractAction() {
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

		restoreTraversalKeys(expressions);

		((DefaultCellEditor) expressions.getDefaultEditor(Object.class)).setClickCountToStart(1);

		// A keystroke on a selected cell starts editing and hands focus to the editor, so the
		// typed key goes into it.
		expressions.setSurrendersFocusOnKeystroke(true);

		// This is called again after the custom default renderer is installed, so the sizing in
		// updateUI measures the "(=value)" text.
		expressions.updateUI();
		expressions.setFillsViewportHeight(true);

		return new DebuggerScrollPane(expressions);
	}
	private DefaultTableModel createExpressionsTableModel()
	{
		// The model always ends with one blank entry row. Typing an expression into it turns it
		// into a watch row and appends a new blank row. removeRow and setRowCount keep that row in
		// place.
		return new DefaultTableModel(new Object[] {
			"Address", "Size", "Format", "Value"
		}, 0)
		{
			{
			super.addRow(new Object[] {"", "", "", ""});
			}
			@Override
			public boolean isCellEditable(int row, int column)
			{
				// The value cell can be edited only when the address evaluates and is not ROM. Any
				// evaluation failure makes it read-only.
				if (column == 3 && row < getRowCount()-1)
				{
					try
					{
						final Expression e = (Expression)getValueAt(row, 0);
						return !systemDebugger.isROMaddress(e.getValue());
					}
					catch (Exception e)
					{
						return false;
					}
				}
				// In the blank entry row only the address can be typed.
				if (row >= getRowCount()-1 && column != 0)
					return false;
				return true;
			}
			
			@Override
			public void addRow(Object[] rowData)
			{
				if ("".equals(rowData[0]))
					return;
				try
				{
					// The row is copied so the parsed Expression never replaces anything in the
					// caller's array.
					final Object[] n = new Object[rowData.length];
					for (int i=0; i<n.length; i++)
						n[i] = rowData[i];
					rowData = n;
					rowData[0] = parseExpression(rowData[0].toString());
				}
				catch (ParseException exception)
				{
					// A parse error keeps the raw text in column 0 and shows the message in the
					// value column.
					rowData[3] = exception.getMessage();
				}
				final int last = getRowCount()-1;
				for (int column=0; column<rowData.length; column++)
					super.setValueAt(rowData[column], last, column);
				super.addRow(new Object[] {"", "", "", ""});
			}
			
			@Override
			public void removeRow(int row)
			{
				if (row < getRowCount()-1)
					super.removeRow(row);
			}
			
			@Override
			public void setRowCount(int rowCount)
			{
				super.setRowCount(rowCount);
				if (rowCount <= 0)
					super.addRow(new Object[] {"", "", "", ""});
			}

			@Override
			public void setValueAt(Object aValue, int row, int column)
			{
				if (column == 0)
				{
					if ("".equals(aValue))
						removeRow(row);
					else
					{
						try
						{
							super.setValueAt(parseExpression(aValue.toString()), row, column);
						}
						catch (ParseException exception)
						{
							super.setValueAt(aValue, row, column);
							super.setValueAt(exception.getMessage(), row, 3);
						}
					}
				}
				else
					super.setValueAt(aValue, row, column);
				// A new row defaults to one byte shown in hexadecimal.
				if (column == 0 && row == getRowCount()-1)
				{
					if (!"".equals(aValue))
					{
						super.addRow(new Object[] {"", "", "", ""});
						super.setValueAt("1", row, 1);
						super.setValueAt("Hexadecimal", row, 2);
					}
				}
				else if (column <= 2)
					expressions.repaint(expressions.getCellRect(row, 3, false));
				else if (column == 3)
				{
					try
					{
						final int address = ((Expression)getValueAt(row, 0)).getValue();
						final int blocks = Integer.parseInt((String)getValueAt(row, 1));
						final int[] data = new int[blocks];
						final String val = (String)aValue;
						if ("Array".equals(getValueAt(row, 2)))
						{
							final int len = val.length();
							data[0] = Integer.parseInt(val.substring(0, 2-len%2), 16);
							String trim = val.substring(2-len%2).trim();
							for (int i=1; i<data.length && !trim.isEmpty(); i++, trim = trim.substring(2).trim())
								data[i] = Integer.parseInt(trim.substring(0, 2), 16);
						}
						else if ("Hexadecimal".equals(getValueAt(row, 2)))
						{
							final int len = val.length();
							// Hexadecimal text is big-endian and is stored from the last block
							// down. With two blocks, "1234" gives data[1]=0x12 and data[0]=0x34.
							// An odd length makes the first digit its own byte, so "234" gives
							// 0x02, 0x34.
							data[data.length-1] = Integer.parseInt(val.substring(0, 2-len%2), 16);
							String trim = val.substring(2-len%2);
							for (int i=data.length-2; i>=0 && !trim.isEmpty(); i--, trim = trim.substring(2))
								data[i] = Integer.parseInt(trim.substring(0, 2), 16);
						}
						else if ("Binary".equals(getValueAt(row, 2)))
						{
							final int value = Integer.parseInt(val, 2);
							for(int i=0; i<blocks; i++)
								data[i] = (value >> i*8) &0xFF;
						}
						else if ("Unsigned".equals(getValueAt(row, 2)))
						{
							final int value = Integer.parseInt(val);
							for(int i=0; i<blocks; i++)
								data[i] = (value >> i*8) &0xFF;
						}
						else
						{
							final int value = Integer.parseInt(val); // signed
							for(int i=0; i<blocks; i++)
								data[i] = (value >> i*8) &0xFF;
						}
						systemDebugger.setMemoryAt(address, data);
					}
					catch (Exception e)
					{
						// ignore
					}
				}
			}

			public String getValueAt(int row, int address, int blocks)
			{
				if (address < 0)
					return "Negative addresses are not allowed";
				// Splits the address into a page number and an offset within the page. The mask is
				// only the remainder when getMemoryLength() is a power of two: with 0x10000,
				// address 0x12345 gives page 1, offset 0x2345.
				final int page = address / systemDebugger.getMemoryLength();
				address &= systemDebugger.getMemoryLength()-1;
				// With four or more bytes every format except Hexadecimal is switched to Array in
				// the Format column, so the value is shown as separate bytes.
				if (blocks >= 4) // use array for blocks >= 4 unless hexadecimal
				{
					final StringBuilder value = new StringBuilder();
					if ("Hexadecimal".equals(getValueAt(row, 2)))
					{
						for (int i=blocks-1; i>=0; i--)
							value.append(getHexStringByte(systemDebugger.getByte(address+i, page)));
					}
					else
					{
						super.setValueAt("Array", row, 2);
						for (int i=0; i<blocks; i++)
						{
							if (i>0)
								value.append(' ');
							value.append(getHexStringByte(systemDebugger.getByte(address+i, page)));
						}
					}
					return value.toString();
				}
				int value = 0;
				// Memory is read little-endian: the byte at the highest address ends up in the
				// most significant position.
				for (int i=blocks-1; i>=0; i--)
					value = (value<<8) | systemDebugger.getByte(address+i, page);
				if ("Array".equals(getValueAt(row, 2)))
				{
					final StringBuilder array = new StringBuilder();
					for (int i=0; i<blocks; i++)
					{
						if (i>0)
							array.append(' ');
						array.append(getHexStringByte(systemDebugger.getByte(address+i, page)));
					}
					return array.toString();
				}
				else if ("Hexadecimal".equals(getValueAt(row, 2)))
					return String.format("%0"+2*blocks+"X", value);
				else if ("Binary".equals(getValueAt(row, 2)))
					return String.format("%"+8*blocks+"s", Integer.toBinaryString(value)).replace(' ', '0');
				else if ("Unsigned".equals(getValueAt(row, 2)))
					return Integer.toString(value);
				else if ((value & 0x80<<(blocks-1)*8) != 0)
					value |= (-1 >> blocks*8) << blocks*8;
				return Integer.toString(value);
			}
			
			@Override
			public Object getValueAt(int row, int column)
			{
				if (column == 3 && row < getRowCount()-1)
				{
					// When column 0 failed to parse, column 3 holds the parse message instead of a
					// computed value.
					if (!(super.getValueAt(row, 0) instanceof Expression))
					{
						final Object value = super.getValueAt(row, column);
						if (value == null)
							return "Invalid expression!";
						return value;
					}
					final Expression expression = (Expression)getValueAt(row, 0);
					final int address;
					try
					{
						address = expression.getValue();
					}
					catch (UnknownVariableException e)
					{
						// Turns column 0 back into plain text so the unknown variable is reported
						// once and not evaluated again on every repaint.
						super.setValueAt(expression.toString(), row, 0);
						super.setValueAt(e.getMessage(), row, 3);
						return super.getValueAt(row, column);
					}
					catch (ArrayIndexOutOfBoundsException e)
					{
						return e.getMessage()+" is outside the ROM.";
					}
					catch (Exception e)
					{
						return "Failed to evaluate expression"+(e.getMessage()!=null?": "+e.getMessage():"");
					}
					final int blocks;
					try
					{
						blocks = Integer.parseInt((String)getValueAt(row, 1));
						// A size of zero or below is reported the same way as text that is not a
						// number.
						if (blocks <= 0)
							throw new NumberFormatException();
					}
					catch (NumberFormatException e)
					{
						return "Invalid size!";
					}
					return getValueAt(row, address, blocks);
				}
				return super.getValueAt(row, column);
			}
		};
	}
	private boolean hasPrevAddress()
	{
		if (lastTraceIndex < 0)
			lastTraceIndex = 0;
		CyclicIntStack trace = getTrace();
		// Looks for the selected address in the trace, starting at lastTraceIndex. An older entry
		// exists while the found index plus one is still inside the trace.
		if (trace.indexOf(getSelectedAddress(), lastTraceIndex)+1 < trace.size())
			return true;
		return false;
	}
	
	private void prevAddress()
	{
		if (!hasPrevAddress())
			return;
		final CyclicIntStack trace = getTrace();
		setSelectedAddress(trace.get(lastTraceIndex = trace.indexOf(getSelectedAddress(), lastTraceIndex)+1));
		updateToolBarButtons();
	}

	private boolean hasNextAddress()
	{
		final CyclicIntStack trace = getTrace();
		// Index 0 stands for the live address. Forward is possible while the selection differs
		// from it, or while it still sits on the trace entry last stepped to.
		if ((lastTraceIndex == 0 && getSelectedAddress() != address || lastTraceIndex > 0 && trace.get(lastTraceIndex) == getSelectedAddress()))
			return true;
		if (trace.indexOf(getSelectedAddress())-1 >= 0)
			return true;
		return false;
	}

	private void nextAddress()
	{
		if (lastTraceIndex == 0)
		{
			if (getSelectedAddress() != address)
			{
				setSelectedAddress(address);
				updateToolBarButtons();
			}
			return;
		}
		final CyclicIntStack trace = getTrace();
		if (lastTraceIndex > 0 && trace.get(lastTraceIndex) == getSelectedAddress())
			setSelectedAddress(trace.get(--lastTraceIndex));
		else
			setSelectedAddress(trace.get(lastTraceIndex = trace.indexOf(getSelectedAddress())-1));
		updateToolBarButtons();
	}

	private void createNavigationAnchor()
	{
		// Records the current row only when it differs from the top of the back stack. A new
		// anchor clears the forward history, and the back history is capped at 32 entries.
		if (table.getSelectedRow() >= 0 && (backwardStack.isEmpty() || backwardStack.peek() != table.getSelectedRow()))
		{
			backwardStack.push(table.getSelectedRow());
			forwardStack.clear();
			if (backwardStack.size() > SIZE_NAVIGATION_STACK)
				backwardStack.removeLast();
			updateToolBarButtons();
		}
	}

	boolean canNavigateBack()
	{
		return !backwardStack.isEmpty();
	}

	private void navigateBack()
	{
		if (!canNavigateBack())
			return;
		forwardStack.push(table.getSelectedRow());
		final int row = backwardStack.pop();
		scrollRowToVisible(row);
		table.getSelectionModel().setSelectionInterval(row, row);
		updateToolBarButtons();
	}
	
	private boolean canNavigateForward()
	{
		return !forwardStack.isEmpty();
	}

	private void navigateForward()
	{
		if (!canNavigateForward())
			return;
		backwardStack.push(table.getSelectedRow());
		final int row = forwardStack.pop();
		scrollRowToVisible(row);
		table.getSelectionModel().setSelectionInterval(row, row);
		updateToolBarButtons();
	}

	private static int indexOfRegEx(String text, String value, boolean matchCase, boolean matchWord, boolean regex)
	{
		// Tabs become four spaces so match offsets line up with selectedWordStart and
		// selectedWordEnd.
		text = text.replace("\t", "    ");
		// A plain search without word or regex matching uses indexOf. Callers upper-case both
		// sides for a case-insensitive search, which is why the quoted word pattern has no
		// CASE_INSENSITIVE flag.
		if (!matchWord && !regex)
			return text.indexOf(value);
		final Pattern pattern;
		if (!regex)
			pattern = Pattern.compile("\\b"+Pattern.quote(value)+"\\b");
		else if (matchWord)
			if (matchCase)
				pattern = Pattern.compile("\\b"+value+"\\b");
			else
				pattern = Pattern.compile("\\b"+value+"\\b", Pattern.CASE_INSENSITIVE);
		else
			if (matchCase)
				pattern = Pattern.compile(value);
			else
				pattern = Pattern.compile(value, Pattern.CASE_INSENSITIVE);
		final Matcher matcher = pattern.matcher(text);
		if (!matcher.find())
			return -1;
		return matcher.start();
	}
	
	private static int lastIndexOfRegEx(String text, String value, boolean matchCase, boolean matchWord, boolean regex)
	{
		text = text.replace("\t", "    ");
		if (!matchWord && !regex)
			return text.lastIndexOf(value);
		final Pattern pattern;
		if (!regex)
			pattern = Pattern.compile("\\b"+Pattern.quote(value)+"\\b");
		else if (matchWord)
			if (matchCase)
				pattern = Pattern.compile("\\b"+value+"\\b");
			else
				pattern = Pattern.compile("\\b"+value+"\\b", Pattern.CASE_INSENSITIVE);
		else
			if (matchCase)
				pattern = Pattern.compile(value);
			else
				pattern = Pattern.compile(value, Pattern.CASE_INSENSITIVE);
		int lastIndex = -1;
		final Matcher matcher = pattern.matcher(text);
		while (matcher.find())
			lastIndex = matcher.start();
		return lastIndex;
	}
	
	String findPrev(String value, boolean matchCase, boolean wrapAround, boolean matchWord, boolean regex)
	{
		try
		{
			// search in current row
			if (isWordSelected())
			{
				// Inside the selected row, only the text before the selected word is searched.
				String s = table.getModel().getValueAt(table.getSelectedRow(), 1).toString().replace("\t", "    ").substring(0, selectedWordStart);
				if (!matchCase && !regex)
				{
					value = value.toUpperCase();
					s = s.toUpperCase();
				}
				final int i = lastIndexOfRegEx(s, value, matchCase, matchWord, regex);
				if (i >= 0)
				{
					createNavigationAnchor();
					selectWordAt(table.getSelectedRow(), i);
					scrollSelectedWordToVisible();
					return "";
				}
			}
			if (findPrev(value, matchCase, matchWord, regex, table.getSelectedRow()))
				return "";
			if (wrapAround && findPrev(value, matchCase, matchWord, regex, table.getRowCount()-1))
				return "Wrapped search";
			return "Not Found";
		}
		catch (PatternSyntaxException e)
		{
			return e.getMessage();
		}
	}
	
	private boolean findPrev(String value, boolean matchCase, boolean matchWord, boolean regex, int row)
	{
		final String v = matchCase || regex ? value : value.toUpperCase();
		final int selectedRow = table.getSelectedRow();
		for (; row>=0; row--)
		{
			String label = table.getModel().getValueAt(row, 0).toString();
			String text = table.getModel().getValueAt(row, 1).toString().replace("\t", "    ");
			if (row == selectedRow && isWordSelected())
				text = text.substring(0, selectedWordStart);
			if (!matchCase && !regex)
			{
				label = label.toUpperCase();
				text = text.toUpperCase();
			}
			if (indexOfRegEx(label, v, matchCase, matchWord, regex) >= 0 || indexOfRegEx(text, v, matchCase, matchWord, regex) >= 0)
			{
				createNavigationAnchor();
				int i = 0;
				// Takes the last match in the row. On the starting row a match that does not
				// produce a selected word is cut off and the search goes on to the left.
				while ((i = lastIndexOfRegEx(text, v, matchCase, matchWord, regex)) >= 0)
				{
					selectWordAt(row, i);
					if (row != selectedRow || isWordSelected())
					{
						scrollSelectedWordToVisible();
						return true;
					}
					text = text.substring(0, i);
				}
				// A match in the label alone selects the row with no word.
				if (row != selectedRow)
				{
					selectWordAt(row, -1);
					scrollSelectedWordToVisible();
					return true;
				}
			}
		}
		return false;
	}
	
	String findNext(String value, boolean matchCase, boolean wrapAround, boolean matchWord, boolean regex, boolean isReplace)
	{
		try
		{
			// search in current row
			if (isWordSelected())
			{
				String text = table.getModel().getValueAt(table.getSelectedRow(), 1).toString().replace("\t", "    ");
				// A replace starts at the selected word itself so the current match can be
				// replaced. It also creates no navigation anchor.
				text = text.substring(isReplace ? selectedWordStart : selectedWordEnd);
				if (!matchCase && !regex)
				{
					value = value.toUpperCase();
					text = text.toUpperCase();
				}
				final int i = indexOfRegEx(text, value, matchCase, matchWord, regex);
				if (i >= 0)
				{
					if (!isReplace)
						createNavigationAnchor();
					selectWordAt(table.getSelectedRow(), (isReplace ? selectedWordStart : selectedWordEnd)+i);
					scrollSelectedWordToVisible();
					return "";
				}
			}
			if (findNext(value, matchCase, matchWord, regex, isReplace, table.getSelectedRow()+(isReplace ? 0 : 1)))
				return "";
			if (wrapAround && findNext(value, matchCase, matchWord, regex, isReplace, 0))
				return "Wrapped search";
			return "Not Found";
		}
		catch (PatternSyntaxException e)
		{
			return e.getMessage();
		}
	}

	private boolean findNext(String value, boolean matchCase, boolean matchWord, boolean regex, boolean isReplace, int row)
	{
		final String v = matchCase || regex ? value : value.toUpperCase();
		String text;
		while (true)
		{
			if (row >= table.getRowCount())
				return false;
			String label = table.getModel().getValueAt(row, 0).toString();
			text = table.getModel().getValueAt(row, 1).toString();
			if (!matchCase && !regex)
			{
				label = label.toUpperCase();
				text = text.toUpperCase();
			}
			if (indexOfRegEx(label, v, matchCase, matchWord, regex) >= 0 || indexOfRegEx(text, v, matchCase, matchWord, regex) >= 0)
				break;
			row++;
		}
		if (!isReplace)
			createNavigationAnchor();
		selectWordAt(row, indexOfRegEx(text, v, matchCase, matchWord, regex));
		scrollSelectedWordToVisible();
		return true;
	}
	
	void updateRows(List<Z80Disassembler.SourceLine> lines)
	{
		int i = 0;
		for (Z80Disassembler.SourceLine l: lines)
		{
			// Maps every byte of an instruction to its row. Lines with a negative address map
			// nothing.
			if (l.getAddress() >= 0)
				Arrays.fill(tableRows, l.getAddress(), l.getAddress()+l.getSize(), i);
			i++;
		}
		i = this.lines.size();
		this.lines = lines;
		tablePortRows.clear();
		tableRAMrows.clear();
		tableSRAMrows.clear();
		if (lines.size() != i)
			table.invalidate();
		// Row indices may have changed, so the navigation history and cached lookups are
		// discarded.
		backwardStack.clear();
		forwardStack.clear();
		labels.clear();
		outlineDirty = true;
		if (currentLabel == null && isSuspended())
			currentLabel = getLabel(systemDebugger.getAddress());
	}

  /**
   * A frame spans stack addresses from end up to begin. Values are 16-bit words starting at end.
   */
  interface StackFrame {
    String getName();

    int getBegin();

    int getEnd();

    int getAddress();

    /** Gets the number of values in this stack frame. */
    int size();

    /** Gets the address of value n in this stack frame. */
    int getAddress(int offset);

    /** Gets value n in this stack frame. */
    int getValue(int offset);

    /**
     * Gets the index of the register that value n in this stack frame was taken from.
     * @return register index, or -1 if no source is recorded for the value.
     */
    int getSource(int offset);

    File getFile();

    int getLineNumber();
  }

	private void updateRamRows()
	{
		boolean		inDataBlock		= false;
		boolean		isSramSection	= false;
		int			ramAddress		= 0;

		for(int i = Z80Disassembler.findBeginningOfDisassembly(lines); i < lines.size(); i++)
		{
			SourceLine line = lines.get(i);
			// Only header lines before the first line with a real address are scanned.
			if(line.getAddress() >= 0)
				break;
			String s = line.toString();
			if(s.startsWith(".enum") || s.startsWith("\tmap") || (s.startsWith("SECTION") && s.contains("RAM")))
			{
				String[] ss = s.split("\\s+");
				// Accepts ".enum $C000" (ss[1] without '$'), a tab-led "map" line whose split
				// starts with an empty token (ss[2] without "0x"), or a SECTION whose ss[2] holds
				// "[$C000]", read between "[$" and the closing bracket.
				if(ss.length == 3)
					try
					{
						if(s.charAt(0) != '.')
						{
							if(s.charAt(0) == '\t')
								ramAddress = Integer.parseInt(ss[2].substring(2), 16);
							else
							{
								int bracket = ss[2].indexOf('[');

								if(bracket > 0)
									ramAddress = Integer.parseInt(ss[2].substring(bracket + 2, ss[2].length() - 1),
										16);
							}
						}
						else
							ramAddress = Integer.parseInt(ss[1].substring(1), 16);
						inDataBlock = true;
						// Any start address outside RAM is treated as SRAM, and RAM addresses are
						// mapped unless an additional memory location covers them.
						isSramSection = !systemDebugger.isRAMaddress(ramAddress);
						if(!isSramSection&&systemDebugger.getAdditionalMemoryLocationAt(ramAddress) == null)
							ramAddress = systemDebugger.mapAddress(ramAddress, 0);
					}
					catch(NumberFormatException e){}
			}
			else if(".ende".equals(s))
				inDataBlock = false;
			else if(!s.isEmpty() && s.charAt(0)==';')
				inDataBlock = false;
			else if(inDataBlock)
			{
				try
				{
					String[]	ss			= s.split("\\s+");
					int			byteCount	= 0;

					// db counts 1 byte and dw 2; dsb takes a decimal count or a hex one after '$'
					// ("dsb $10" is 16); "#0x" gives a hex count.
					if(ss.length >= 2)
						if("db".equals(ss[1]))
							byteCount = 1;
						else if("dw".equals(ss[1]))
							byteCount = 2;
						else if(ss.length >= 3 && "dsb".equals(ss[1]))
							byteCount = ss[2].charAt(0) == '$' ? Integer.parseInt(ss[2].substring(1), 16)
								: Integer.parseInt(ss[2]);
						else if(ss[1].startsWith("#0x"))
							byteCount = Integer.parseInt(ss[1].substring("#0x".length()), 16);

					// Each byte address of the entry maps to the same table row i.
					if(isSramSection)
						for(;byteCount-- > 0;tableSRAMrows.put(ramAddress++, i))
							;
					else
						for(;byteCount-- > 0;tableRAMrows.put(ramAddress++, i))
							;
				}
				catch(NumberFormatException e)
				{
					e.printStackTrace();
				}
			}
		}

		// A -2 to -2 sentinel keeps the map non-empty, so getRamRows does not rescan when the
		// source declares no data.
		if(tableRAMrows.isEmpty())
			tableRAMrows.put(-2, -2);
		if(tableSRAMrows.isEmpty())
			tableSRAMrows.put(-2, -2);
	}

	IntBiMap getRamRows()
	{
		if(tableRAMrows.isEmpty())
			updateRamRows();

		return tableRAMrows;
	}

	IntBiMap getSramRows()
	{
		if(tableSRAMrows.isEmpty())
			updateRamRows();

		return tableSRAMrows;
	}

	private void updatePortRows()
	{
		for(int i = Z80Disassembler.findBeginningOfDisassembly(lines); i < lines.size(); i++)
		{
			SourceLine line = lines.get(i);
			if(line.getAddress() >= 0)
				break;
			String s = line.toString();
			if(s.startsWith(".define") || StringUtilities.containsIgnoreCase(s, "EQU"))
			{
				String[] ss = s.split("\\s+");
				if(ss.length==3 && ss[2].length() > 1)
					try
					{
						// The first character of the value is dropped before parsing it as hex, so
						// "$7F" gives port 0x7F.
						tablePortRows.put(Integer.parseInt(ss[2].substring(1), 16), i);
					}
					catch(NumberFormatException e){}
			}
		}

		if(tablePortRows.isEmpty())
			tablePortRows.put(-2, -2);
	}

	IntBiMap getPortRows()
	{
		if(tablePortRows.isEmpty())
			updatePortRows();

		return tablePortRows;
	}

	private void repaintRow(int row)
	{
		Rectangle	rect	= table.getCellRect(row, 0, false);
		rect.width = table.getWidth();
		table.repaint(rect);
		ruler.repaint(rect);
	}

	void update()
	{
		boolean	suspended = systemDebugger.isSuspended();
		if(suspended && !wasSuspended) suspended();
		else if(!suspended && wasSuspended) resumed();
		wasSuspended = suspended;

		// Repaints the previously highlighted row before the address moves on.
		if(address >= 0 && address < tableRows.length)
			repaintRow(tableRows[address]);

		address = systemDebugger.getAddress();
		ensureIsDisassembled(address);

		SwingUtilities.invokeLater(UPDATE_RUNNABLE);
	}

	@Override
	public void reset()
	{
		Arrays.fill(branchArrowSources, -1);
		currentLabel = null;
		Arrays.fill(stackLabels, null);
		cpuUsage.fill(systemDebugger.getCpuUsage());
		if(cpuUsagePlot.isVisible()) cpuUsageModel.firePlotModelChanged();
		ProfilerWindow.reset();
		// Marks the system as suspended, so the next update that finds it running calls resumed().
		wasSuspended = true;
	}

	private static final boolean isTailCall(int opAddress, int prevOpAddress)
	{
		return DAPDebugger.isTailCall(opAddress, prevOpAddress);
	}

	@Override
	public void changeOccurred()
	{
		ProfilerWindow.update(systemDebugger.getAddress(), true);
		update();
	}

	@Override
	public void executingInstruction()
	{
		final int address = systemDebugger.getAddress();
		if(TracerWindow.isTracing())
			updateTracerWindow(address);

		ProfilerWindow.update(address, false);
	}

	@Override
	public void instructionExecuted()
	{
		int			address			= systemDebugger.getAddress();
		boolean		isAfterTailCall	= false;
		ensureIsDisassembled(address);
		if(currentLabel != null && prevAddress >= 0 && prevAddress < memory.length)
		{
			// Masking with 0b1101_1111 maps both 0xDD and 0xFD to 0xDD, so for an IX/IY-prefixed
			// opcode the byte after the prefix is tested instead.
			int op = prevAddress + 1 < memory.length && (memory[prevAddress] & 0b1101_1111) == 0xDD ? memory[prevAddress+1] : memory[prevAddress];
			// A JP (HL) that lands exactly on the most recently popped return address is treated
			// as a return from the procedure whose label was popped with it.
			if(currentLabel != null && op == 0xe9 && !poppedReturnPCs.isEmpty() &&
					poppedReturnPCs.get(poppedReturnPCs.size()-1)==systemDebugger.getPC())
			{
				// Both popped lists are always appended together, so the last index of one is
				// valid for the other.
				procedureExited(poppedStackLabels.get(poppedReturnPCs.size()-1));
				poppedStackLabels.clear();
				poppedReturnPCs.clear();
			}
			else if(op == 0xe9 && currentLabel.equals(getStackLabel(systemDebugger.getSP())) 		/* JP (HL) */
					|| op == 0xc3 && isTailCall(address, prevAddress)) 			/* JP nn */
			{
				ProfilerWindow.tailCall();
				currentLabel = null;
				isAfterTailCall = true;
			}
		}
		if(currentLabel == null)
		{
			if(address < 0)
			{
				// A negative address means the PC is not in mapped ROM; the label is then made
				// from RAM, SRAM, interrupt or unknown formats.
				int actualAddress = systemDebugger.isInterruptAddress(systemDebugger.getPC()-1) ? systemDebugger.getPC()-1 : systemDebugger.getPC();
				int mappedAddress = systemDebugger.mapAddress(actualAddress);
				if(systemDebugger.isRAMaddress(actualAddress))
					currentLabel = String.format(properties.getProperty("DisassemblerFormatRAMlabel"), mappedAddress);
				else if(systemDebugger.isSRAMaddress(actualAddress))
					currentLabel = String.format(properties.getProperty("DisassemblerFormatSRAMlabel"), mappedAddress);
				else
					currentLabel = String.format(systemDebugger.isInterruptAddress(systemDebugger.getPC()-1) ? "_INTERRUPT_%04X_" : "_UNKNOWN_%04X_",
							actualAddress);
			}
			else
				currentLabel = getLabel(address);
			if(interruptJustTaken && currentLabel == null)
				currentLabel = String.format("_INTERRUPT_%04X_", systemDebugger.isInterruptAddress(systemDebugger.getPC()-1) ? systemDebugger.getPC()-1 : systemDebugger.getPC());
			if(isAfterTailCall&&currentLabel==null)
			{
				currentLabel = String.format(properties.getProperty("DisassemblerFormatCodeLabel"), address);
			}
			if(currentLabel != null)
				procedureEntered(currentLabel);
			interruptJustTaken = false;
		}
		// When the stack length changes the labels are reallocated and only the current label is
		// kept.
		if(stackLabels.length != systemDebugger.getStackLength())
		{
			stackLabels = new String[systemDebugger.getStackLength()];
			setStackLabel(systemDebugger.getSP(), currentLabel);
		}
		prevAddress = address;
	}

	private void suspended()
	{
		if(!disableBringToTopUponSuspend && Boolean.parseBoolean(properties.getProperty("DebuggerBringToTopUponSuspend")))
			toTop();
	}

	private void resumed() { table.repaint(); }

	int getCurrentLineNumber()
	{
		int address = systemDebugger.getAddress();

		SourceMap map = Z80Disassembler.getSourceMap();

		if(map!=null&&getCurrentFile()!=null)
			return map.getLineNumberROM(address);

		if(address>=0&&address<tableRows.length)
			return tableRows[address];
		return -1;
	}

	File getCurrentFile()
	{
		SourceMap map = Z80Disassembler.getSourceMap();

		if(map!=null)
			return map.getFileROM(systemDebugger.getAddress());

		return null;
	}

	void addSrcFolder(File folder)
	{
		SourceMap map = Z80Disassembler.getSourceMap();
		if(map instanceof CDBSourceMap)
			((CDBSourceMap)map).addSrcFolder(folder);
	}

	final Deque<String> getCurrentStackLabels()
	{
		Deque<String>	stack	= new ArrayDeque<>();
		int				end		= systemDebugger.getStackStart()+systemDebugger.getStackLength();

		for(int address = systemDebugger.getSP();address <= end;address++)
		{
			String label = getStackLabel(address);
			if(label != null)
				stack.push(label);
		}
		if(stack.isEmpty()&&currentLabel!=null)
			stack.push(currentLabel);
		return stack;
	}

	final Deque<StackFrame> getCurrentStackFrames()
	{
		Deque<StackFrame>	stack	= new ArrayDeque<>();
		int					end		= systemDebugger.getStackStart() + systemDebugger.getStackLength();
		int previous = -1;
		int	bottomIndex = systemDebugger.getSP();

		// Frames whose labels were popped without a return are pushed first, all using SP as their
		// frame address.
		if(!poppedStackLabels.isEmpty())
		{
			List<String> labels = new ArrayList<>(poppedStackLabels);
			List<Integer> pcs = new ArrayList<>(poppedReturnPCs);

			// Process them in reverse order (most recently added first)
			if(labels.size() == pcs.size())
				for(int i = labels.size() - 1; i >= 0; i--)
				{
					String label = labels.get(i);
					stack.push(new DebugStackFrame(label, previous, systemDebugger.getSP(), bottomIndex));

					// 'previous' becomes the return location used by the next frame
					previous = systemDebugger.mapToRomAddress(pcs.get(i)) - 1;

					SourceLine line = getSourceLine(previous);
					if(line != null)
					{
						previous = line.getAddress();
						// When suspending only on mapped lines, this walks back to the nearest
						// address that has a source file, ending at -1 if there is none.
						if(systemDebugger.isSuspendOnMappedLinesOnly())
						{
							SourceMap sourceMap = Z80Disassembler.getSourceMap();
							if(sourceMap != null)
								while(previous >= 0 && sourceMap.getFileROM(previous)==null)
									previous--;
						}
					}
				}
		}

		for(int address = systemDebugger.getSP();address <= end;address++)
		{
			String label = getStackLabel(address);
			if(label != null)
			{
				stack.push(new DebugStackFrame(label, previous, address, bottomIndex));

				int sourceAddress = systemDebugger.getStackSource(address);
				if(sourceAddress>=0)
				{
					// Starts past the last register index, meaning the source register is unknown.
					int srcIndex = systemDebugger.getRegisterNames().length;

					if(sourceAddress>0)
					{
						Z80Instruction instr = getInstruction(sourceAddress);
						// The mask keeps the top two and low four bits, so it matches only PUSH qq
						// (0xC5, 0xD5, 0xE5, 0xF5).
						if(instr!=null&&(instr.getOpCode()&0b11_001_111)==0b11_000_101)
						{
							// For PUSH, bits 4-5 of the opcode select BC, DE, HL or AF as 0, 1, 2
							// or 3, and slot 2 is swapped for the prefix register: 0xDD gives
							// (0xDD>>5)&5 = 6&5 = 4, 0xFD gives 7&5 = 5, and no prefix keeps 2.
							int defReg = instr.getPrefix() != 0 ? ((instr.getPrefix()>>5)&5) : 2;
							srcIndex = instr.getOpCode() >> 4 & 0b11;
							if(srcIndex == 2)
								srcIndex = defReg;
						}
						else if(instr!=null&&instr.getOpCode()==0xe3)
						{
							// EX (SP),HL
							srcIndex = 2;
							if(instr.getPrefix()>0)
								srcIndex = instr.getPrefix() >> 5 & 5;
						}
						else if(instr!=null && instr.isCall())
							srcIndex = systemDebugger.indexOfPC();
					}

					if(srcIndex == systemDebugger.indexOfPC() || getStackLabel(address) != null)
					{
						int ret = (systemDebugger.peekByte(address+1)<<8) | systemDebugger.peekByte(address);
						// One byte is subtracted so the address falls inside the calling
						// instruction rather than on the one after it, and the source line lookup
						// then snaps back to its start.
						previous = systemDebugger.mapToRomAddress(ret) - 1;

						SourceLine line = getSourceLine(previous);
						if(line != null)
						{
							previous = line.getAddress();
							if(systemDebugger.isSuspendOnMappedLinesOnly())
							{
								SourceMap sourceMap = Z80Disassembler.getSourceMap();
								if(sourceMap != null)
									while(previous >= 0 && sourceMap.getFileROM(previous)==null)
										previous--;
							}
						}
					}
				}

				bottomIndex = address;
			}
		}
		if(stack.isEmpty()&&currentLabel!=null)
			stack.push(new DebugStackFrame(currentLabel, previous, bottomIndex, bottomIndex));
		return stack;
	}

	final boolean isSDCCsaveFramePointer(int address)
	{
		// Bounds check for the eight-byte pattern PUSH IX; LD IX,0; ADD IX,SP.
		if(address+7<memory.length)
			if(memory[address]==0xDD && memory[address+1]==0xE5 && memory[address+2]==0xDD && memory[address+3]==0x21 &&
					memory[address+4]==0 && memory[address+5]==0 && memory[address+6]==0xDD && memory[address+7]==0x39)
				return true;
		return false;
	}

	private final void procedureEntered(String label)
	{
		setStackLabel(systemDebugger.getSP(), label);
		// Clears the slot just below SP so a stale label there cannot be taken for a callee's
		// frame.
		setStackLabel(systemDebugger.getSP()-1, null);
		if(systemDebugger.isCartridgeEnabled())
			ProfilerWindow.procedureEntered(label);
	}

	private final static void procedureExited(String label)
	{
		ProfilerWindow.procedureExited(label);
	}

	private final void setStackLabel(int address, String label)
	{
		// The address wraps modulo the array length, so stackLabels must be non-empty;
		// getStackLabel has no sign check, so it must only get non-negative addresses.
		if(address>=0)
			stackLabels[address%stackLabels.length] = label;
	}

	private final void removeStackLabel(int address)
	{
		if(address>=0)
			stackLabels[address%stackLabels.length] = null;
	}

	private final String getStackLabel(int address)
	{
		return stackLabels[address%stackLabels.length];
	}

	private final void ensureIsDisassembled(int opAddress)
	{
		// Guards against re-entry while the disassembly is being rebuilt; the field starts true,
		// so nothing is disassembled until it is cleared.
		if(updatingDisassembly)
			return;
		if(opAddress >= 0 && !Z80Disassembler.isInstruction(opAddress))
		{
			updatingDisassembly = true;
			// updateRows rebuilds the table rows, so the selection is saved by address and
			// restored afterwards.
			int selectedAddress = getSelectedAddress();

			int actualAddress = systemDebugger.isInterruptAddress(opAddress) ? systemDebugger.getPC()-1 : systemDebugger.getPC();
			if(systemDebugger.mapToRomAddress(actualAddress) >= 0)
			{
				if(Z80Disassembler.setCode(lines, memory, systemDebugger.getRamRomMap(), actualAddress, systemDebugger.getBank0(), systemDebugger.getBank1(),
						systemDebugger.getBank2(), systemDebugger.getBank3(), opAddress, systemDebugger.isSRAMenabled(), systemDebugger.getSRAMbank(),
						getLoadedSymbols(), portNames, sectionProvider))
				{
					updateRows(lines);
					systemDebugger.recreateInvalidBreakpoints();

					setSelectedAddress(selectedAddress);
				}
			}
			systemDebugger.handleDataExecution(actualAddress);
			updatingDisassembly = false;
		}
	}

	private final void updateTracerWindow(int address)
	{
		if(systemDebugger.isROMaddress(systemDebugger.getPC()) && address>=0)
		{
			SourceLine line = lines.get(tableRows[address]);
			if(line.getInstruction()!=null)
			{
				String instruction = line.toString();
				// Drops the trailing comment along with the character just before ';'.
				if(instruction.indexOf(';')>=1)
					instruction = instruction.substring(0, instruction.indexOf(';')-1);
				TracerWindow.append(address, address, true, false, false, instruction, line.getInstruction().isBranch(), systemDebugger.getRegValues());
			}
			else
			{
				Z80Instruction instr = Z80Disassembler.disassemble(memory, address);
				if(instr!=null)
					TracerWindow.append(address, address, true, false, false, "\t"+instr.toString(), instr.isBranch(), systemDebugger.getRegValues());
				else
					TracerWindow.append(address, true, false, false, "Failed to disassemble code at " + Integer.toHexString(address));
			}
		}
		else if(systemDebugger.getAdditionalMemoryLocationAt(systemDebugger.getPC())==null && systemDebugger.isRAMaddress(systemDebugger.getPC()))
		{
			Z80Instruction instr = Z80Disassembler.disassemble(systemDebugger.getRAM(), systemDebugger.mapAddress(systemDebugger.getPC()));
			if(instr!=null)
				TracerWindow.append(systemDebugger.mapAddress(systemDebugger.getPC()), address, false, true, false, "\t"+instr.toString(),
						instr.isBranch(), systemDebugger.getRegValues());
			else
				TracerWindow.append(systemDebugger.mapAddress(systemDebugger.getPC()), false, true, false, "Failed to disassemble code in RAM at " + Integer.toHexString(systemDebugger.getPC()));
		}
		else if(systemDebugger.isSRAMaddress(systemDebugger.getPC()))
		{
			// Keeps the low 13 bits, an 8 KiB window: 0x8123 gives 0x0123.
			Z80Instruction instr = Z80Disassembler.disassemble(systemDebugger.getSRAM(), systemDebugger.getPC()&0x1fff);
			if(instr!=null)
				TracerWindow.append(systemDebugger.mapAddress(systemDebugger.getPC()), address, false, false, true, "\t"+instr.toString(),
						instr.isBranch(), systemDebugger.getRegValues());
			else
				TracerWindow.append(systemDebugger.mapAddress(systemDebugger.getPC()), false, false, true, "Failed to disassemble code in SRAM at " + Integer.toHexString(systemDebugger.getPC()));
		}
		else
		{
			int rpcv = systemDebugger.isInterruptAddress(systemDebugger.getPC()-1) ? systemDebugger.getPC()-1 : systemDebugger.getPC();
			// Four bytes cover the longest Z80 instruction.
			int[] mem = new int[4];
			for(int i = 0;i < mem.length;i++)
				mem[i] = systemDebugger.peekByte(rpcv+i);
			Z80Instruction instr = Z80Disassembler.disassemble(mem, 0);
			if(instr!=null)
				TracerWindow.append(rpcv, address, false, false, false, "\t"+instr.toString(), instr.isBranch(), systemDebugger.getRegValues());
			else
				TracerWindow.append(rpcv, false, false, false, "Failed to disassemble code at " + Integer.toHexString(rpcv));
		}
	}

	@Override
	public void memoryChanged(int address)
	{
		// Thread-safe queueing
		synchronized(updatedMemory)
		{
			updatedMemory.add(address);
		}
		updateMemoryTimer.restart();
	}

	@Override
	public void stackReadOccurred(int sp)
	{
		String label = getStackLabel(sp);

		if(label != null)
		{
			Z80Instruction ins = getInstruction(systemDebugger.mapAddress(systemDebugger.getPrevPC()));
			// A RET, or an unknown instruction, counts as a real return; any other read of a
			// labelled slot only records the label and return address for a later JP (HL) match.
			if(ins == null || ins.isRet())
			{
				for(String s : poppedStackLabels)
					procedureExited(s);
				// Labels in the seven word slots below SP (sp-2 to sp-14) belong to deeper
				// procedures that never returned through this slot, so they are exited and cleared
				// first.
				for(int n = 1; n < 8; n++)
				{
					String s = getStackLabel(sp-n*2);
					if(s!=null)
					{
						procedureExited(s);
						removeStackLabel(sp-n*2);
					}
				}
				procedureExited(label);
				poppedStackLabels.clear();
				poppedReturnPCs.clear();
			}
			else
			{

				// Stack words are little-endian: the low byte is at sp and the high byte at sp+1.
				Integer retaddress = (systemDebugger.peekByte(sp+1) << 8) | systemDebugger.peekByte(sp);

				// A return address is recorded once, so repeated reads of the same slot add
				// nothing.
				if(!poppedReturnPCs.contains(retaddress))
				{
					poppedStackLabels.add(label);
					poppedReturnPCs.add(retaddress);
				}
			}
		}

		// The slot is cleared on every read, whether or not it held a label.
		removeStackLabel(sp);
	}

	@Override
	public void stackWriteOccurred(int address, int returnPC) {
		if (!poppedStackLabels.isEmpty()) {
			int index = poppedReturnPCs.indexOf(returnPC);
			if (index >= 0) {
				setStackLabel(address, poppedStackLabels.get(index));
				this.systemDebugger.setStackSource(address, 0);
				poppedStackLabels.remove(index);
				poppedReturnPCs.remove(index);
			}
		}
		// A stack write whose source instruction is a call starts a new routine, so the current
		// label no longer applies.
		Z80Instruction instruction = getInstruction(this.systemDebugger.getStackSource(address));
		if (instruction != null && instruction.isCall()) {
			this.currentLabel = null;
		}
	}

	@Override
	public void interruptTaken(int sourceAddress, int returnAddress) {
		this.currentLabel = null;
		this.interruptJustTaken = true;
		TracerWindow.append(false);
		// Popped-stack bookkeeping is swapped only for this return address value, so pops inside
		// the handler are kept apart from the outer context.
		if (returnAddress == 1) {
			swapPoppedValues();
		}
	}

	@Override
	public void interruptExited(int reason) {
		TracerWindow.append(true);
		// Swaps back only for reason 0, pairing with the swap in interruptTaken.
		if (reason == 0) {
			swapPoppedValues();
		}
	}

	// Exchanges the popped-stack bookkeeping between normal and interrupt context
	private void swapPoppedValues() {
		// Labels and return PCs swap together, so indexes in the two lists stay paired.
		List<String> t1 = exPoppedStackLabels;
		List<Integer> t2 = exPoppedReturnAddresses;
		exPoppedStackLabels = poppedStackLabels;
		exPoppedReturnAddresses = poppedReturnPCs;
		poppedStackLabels = t1;
		poppedReturnPCs = t2;
	}

	@Override
	public void frameFinished() {
		this.cpuUsage.add(this.systemDebugger.getCpuUsage());
		// The plot is refreshed only while visible, but a sample is recorded every frame.
		if (cpuUsagePlot.isVisible()) {
			this.cpuUsageModel.firePlotModelChanged();
		}
		RAMWatchWindow.update();
		RAMSearchWindow.update();
		if (this.testCaseExecutor != null) {
			this.testCaseExecutor.frameFinished();
		}
	}

	@Override
	public void breakpointHit(final int address, final String message) {
		TracerWindow.appendBreakpointMessage(this.systemDebugger.mapAddress(address), this.systemDebugger.isROMaddress(address), this.systemDebugger.isRAMaddress(address), this.systemDebugger.isSRAMaddress(address), message);
		if (logBreakpoints.isSelected()) {
			appendToConsole(cpuAddressToString(address) + ": " + message + "\n");
		}
		// The breakpoints table is repainted only while its tab is selected.
		if (southTabbedPane.getSelectedIndex() == breakpointsTabIndex) {
			breakpoints.repaint();
		}

	}

	@Override
	public void breakpointHitCleared() {
		if (southTabbedPane.getSelectedIndex() == breakpointsTabIndex) {
			breakpoints.repaint();
		}
	}

	@Override
	public void breakpointsCleared() {
		repaintRuler();
	}

	@Override
	public void breakpointAdded(final Breakpoint breakpoint) {
		repaintRuler();
	}

	@Override
	public void breakpointChanged(final Breakpoint breakpoint) {
		repaintRuler();
	}

	@Override
	public void breakpointRemoved(final Breakpoint breakpoint, final int index, final boolean skipMissing) {
		repaintRuler();
	}

	@Override
	public void messageReceived(final String message) {
		appendToConsole(message);
	}

	@Override
	public void alert(final String message) {
		update();
		appendToConsole("Alert: " + message + "\n");
		if (Emulicious.isRunning()) {
			// Emulation is suspended at once and the dialog runs later on the event thread.
			// Answering No resumes; answering Yes or closing the dialog leaves it suspended.
			systemDebugger.suspend();
			SwingUtilities.invokeLater(new Runnable() {

				@Override
				public void run() {
					if (JOptionPane.showConfirmDialog(window, message + "\nDo you want to suspend the emulation?", "Alert", JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE) == JOptionPane.NO_OPTION) {
						systemDebugger.resume();
					}
				}
			});
		}
	}

	public static boolean isSuspended() {
		// False when no debugger instance exists.
		if (debugger != null && debugger.systemDebugger.isSuspended()) {
			return true;
		}
		return false;
	}

	public static void toTop() {
		if (debugger != null) {
			debugger.window.toFront();
			debugger.table.requestFocus();
		}
	}

	public static void runnerStateChanged() {
		if (debugger != null) {
			debugger.updateToolBarButtons();
		}
	}

	public static void patchApplied(final IPS ips) {
		if (debugger != null) {
			// Memory is updated only while suspended. A running system is suspended for the update
			// and resumed afterwards.
			if (debugger.systemDebugger.isSuspended()) {
				debugger.memoryUpdated(ips.getAffectedLocations());
			} else {
				debugger.systemDebugger.suspend();
				debugger.memoryUpdated(ips.getAffectedLocations());
				debugger.systemDebugger.resume(null);
			}
		}
	}

	void memoryUpdated(int[] locations) {

		// Without a source file on disk, the disassembly is patched in place at each changed
		// location. With one, the assembly is reread later by a timer.
		if ((sourceFile == null || (sourceFile != null && !sourceFile.exists()))) {
			int visibleAddress = getVisibleAddress();
			// The visible and selected addresses are captured before rebuilding so the view can be
			// put back where it was.
			int selectedAddress = getSelectedAddress();
			RamRomMap ramRomMap = systemDebugger.getRamRomMap();

			boolean rebuild = false;
			for (int location : locations) {
				try {
					rebuild |= Z80Disassembler.updateLines(lines, memory, ramRomMap, location, getLoadedSymbols(), portNames, sectionProvider);
				} catch (Exception e) {
					e.printStackTrace();
					// A failed incremental update forces a full rebuild of the rows and the
					// outline.
					rebuild = true;
				}
			}
			if (rebuild) {
				updateRows(lines);
				updateOutline(determineSections);
				setSelectedAddress(selectedAddress, false, false);

				scrollToVisible(visibleAddress);
				this.window.repaint();
			}

			PlotterWindow.update();

		} else {
			updateReadAssemblyTimer.restart();
		}

	}

	// Little-endian 16-bit read from memory
	private final int READ_WORD(final int pos) {
		return this.memory[pos + 1] << 8 | this.memory[pos];
	}

	public static LabelProvider getLabelProvider() {
		return Debugger.labelProvider;
	}

	public static LabelProvider getLabelProviderRAM() {
		return Debugger.labelProviderRAM;
	}

	public static LabelProvider getLabelProviderSRAM() {
		return Debugger.labelProviderSRAM;
	}

	int getLabelAddress(final String label) {
		// Returns -1 for a null or empty label and for a label found nowhere.
		if (label == null || label.isEmpty()) {
			return -1;
		}

		// Loaded symbols take precedence, and only the first symbol under a name is used.
		List list = (List) getSymbols().get(label);
		Symbols.Symbol symbol = list != null ? (Symbols.Symbol) list.get(0) : null;
		if (symbol != null) {
			return getSymbolAddress(symbol);
		}

		// Fallback linear scan over every address, so the lowest address carrying the label wins.
		for (int address = 0; address < this.memory.length; address++) {
			if (labelProvider.hasLabel(address)) {
				List<String> labelList = labelProvider.getLabels(address);
				if (labelList != null) {
					for (Iterator iterator = labelList.iterator(); iterator.hasNext();) {
						if (label.equals((String) iterator.next())) {
							return address;
						}

					}

				}
			}
		}

		return -1;
	}

	int getSymbolAddress(final Symbols.Symbol symbol) {
		// RAM addresses are returned unmapped.
		if (this.systemDebugger.isRAMaddress(symbol.getAddress())) {
			return symbol.getAddress();
		}

		// A bank-0 symbol is returned unmapped only when the label provider also has its label at
		// that address. Otherwise it falls through to the bank mapping.
		if (symbol.getBank() == 0) {
			List labelList = labelProvider.getLabels(symbol.getAddress());
			if (labelList != null) {
				for (Iterator iterator = labelList.iterator(); iterator.hasNext();) {
					String l = (String) iterator.next();
					if (symbol.getLabel().equals(l)) {
						return symbol.getAddress();
					}

				}

			}
		}

		// A negative bank means the address is used as is.
		if (symbol.getBank() < 0) {
			return symbol.getAddress();
		}
		return this.systemDebugger.mapAddress(symbol.getAddress(), symbol.getBank());
	}

	List<String> getAllLabels() {
		return LabelProviderUtilities.getAllLabels(labelProvider, this.memory.length, AnonymousLabelRejector.getInstance());
	}

	String cpuAddressToString(final int addressCPU) {
		return this.systemDebugger.cpuAddressToString(addressCPU).trim();
	}

	String romAddressToString(final int addressROM) {
		// With DebuggerDisplayOffsets on, ROM addresses are shown as raw offsets in the address
		// format.
		if (Boolean.parseBoolean(this.properties.getProperty("DebuggerDisplayOffsets"))) {
			return String.format(getAddressFormat(), addressROM);
		}

		return this.systemDebugger.romAddressToString(addressROM);
	}

	String ramAddressToString(final int addressRAM) {
		return this.systemDebugger.ramAddressToString(addressRAM);
	}

	String sramAddressToString(final int addressSRAM) {
		return this.systemDebugger.sramAddressToString(addressSRAM);
	}

	private Color getHightlightingColor(final int address, boolean isRAM) {
		// Highlight precedence is breakpoint or watchpoint, then the current line, then the trace,
		// then coverage, else null.
		if (isRAM && getRAMbreakpoint(address) != null) {
			return Color.GREEN;
		}

		if (!isRAM) {
			Breakpoint breakpoint = getROMbreakpoint(address);
			// Checked before the plain breakpoint test, so a ROM watchpoint shows green rather
			// than red.
			if (breakpoint instanceof Watchpoint) {
				return Color.GREEN;
			}
			if (breakpoint != null) {
				return Color.RED;
			}
		}

		if (!isRAM && address == this.address) {
			return getCurrentLineBackground();
		}

		// The trace is shown only while suspended and when DebuggerHighlightTrace is on.
		if (!isRAM && this.systemDebugger.isSuspended() && Boolean.parseBoolean(this.properties.getProperty("DebuggerHighlightTrace"))) {
			CyclicIntStack trace = getTrace();

			int index = trace.indexOf(address);
			int size = trace.size();

			if (index >= 0) {
				// The trace index is scaled onto the 98 cached colours so the first trace entry
				// gets colour 0 and the last gets 97. For example, size 11 and index 5 give 5 * 97
				// / 10 = 48. A one-entry trace always uses colour 0, which also avoids dividing by
				// zero.
				return getColorTrace(size > 1 ? index * (COLORS_TRACE.length - 1) / (size - 1) : 0);
			}

		}
		if (Boolean.parseBoolean(this.properties.getProperty("DebuggerShowCoverage"))) {
			return getCoverageColor(address, isRAM);
		}

		return null;
	}

	Color getColorTrace(final int index) {
		Color color = COLORS_TRACE[index];
		if (color != null) {
			return color;
		}

		// Colours are built lazily and cached per index, and alpha falls as the index rises: index
		// 0 has alpha 128 and index 97 has alpha 31.
		COLORS_TRACE[index] = new Color(this.currentLineBackground.getRed(), this.currentLineBackground.getGreen(), this.currentLineBackground.getBlue(), 128 - index);
		return COLORS_TRACE[index];
	}

	static String getHexStringWord(final int value) {
		// Masked to 16 bits, so 0x1ABCD is looked up as 0xABCD: the string for 0xAB followed by
		// the one for 0xCD, cached after the first call.
		int valueInt = value & 0xFFFF;
		String valueString = HEX_STRINGS_WORD[valueInt];
		if (valueString != null) {
			return valueString;
		}

		HEX_STRINGS_WORD[valueInt] = new StringBuilder(String.valueOf(HexStrings.HEX_STRINGS[valueInt >> 8])).append(HexStrings.HEX_STRINGS[valueInt & 255]).toString();
		return HEX_STRINGS_WORD[valueInt];
	}

	static String getHexStringByte(final int value) {
		return HexStrings.HEX_STRINGS[value & 255];
	}

	static Color getCodeBackground() {
		if (debugger == null || debugger.table == null) {
			return null;
		}

		return debugger.table.getBackground();
	}

	static Color getTraceBackground() {
		if (debugger == null) {
			return null;
		}

		Color currentBackground = debugger.getCurrentLineBackground();
		// Picks the current line colour when its green exceeds 128 and the brighter variant
		// otherwise. getDarkerTraceBackground uses the opposite test, so exactly one of the two
		// returns the current colour.
		return currentBackground.getGreen() > 128 ? currentBackground : debugger.brighterCurrentLineBackground;
	}

	static Color getDarkerTraceBackground() {
		if (debugger == null) {
			return null;
		}

		Color currentBackground = debugger.getCurrentLineBackground();
		return currentBackground.getGreen() <= 128 ? currentBackground : debugger.darkerCurrentLineBackground;
	}

	public static Color getBackgroundROM(final int address) {
		if (debugger == null) {
			return null;
		}

		return debugger.getHightlightingColor(address, false);
	}

	public static Color getBackgroundRAM(final int address) {
		if (debugger == null) {
			return null;
		}

		return debugger.getHightlightingColor(address, true);
	}

	public static Color getBackgroundVRAM(int address) {
		if (debugger == null) {
			return null;
		}

		return debugger.getVRAMbreakpoint(address) != null ? Color.GREEN : null;
	}

	public static Color getBackgroundSRAM(int address) {
		if (debugger == null) {
			return null;
		}

		return debugger.getSRAMbreakpoint(address) != null ? Color.GREEN : null;
	}

	public static Color getBackgroundAdditionalMemoryModel(String name, int address) {
		if (debugger == null) {
			return null;
		}

		return debugger.getMemoryLocationBreakpoint(name, address) != null ? Color.GREEN : null;
	}

	private JPopupMenu getPopupMenuROM(final int selectedRow, final int offset) {
		final int[] memory = this.memory;
		final int startAddress = selectedRow;
		// The menu acts on the inclusive range selectedRow..offset, so 0x100..0x103 covers 4
		// bytes.
		final int endAddress = offset;

		JPopupMenu popupMenu = new JPopupMenu();

		if (selectedRow >= 0) {
			// Rows without an instruction get data actions (plot, watchpoint), while instruction
			// rows get breakpoint actions.
			if (getInstruction(selectedRow) == null) {
				final MenuItem miPlotSelected = new MenuItem("Plot Selected Data");
				popupMenu.add(miPlotSelected);
				miPlotSelected.setAction(new AbstractAction(miPlotSelected.getText()) {
					public void actionPerformed(final ActionEvent event) {
						PlotterWindow.open(Debugger.this.window, memory, startAddress, endAddress, false);
					}
				});

				popupMenu.addSeparator();

				final MenuItem miToggleBreakpoint = new MenuItem("Toggle Watchpoint");
				popupMenu.add(miToggleBreakpoint);
				miToggleBreakpoint.setAction(new AbstractAction(miToggleBreakpoint.getText()) {
					public void actionPerformed(final ActionEvent event) {
						toggleROMbreakpoint(selectedRow, offset - selectedRow + 1);
					}
				});
			} else {
				final MenuItem miToggleBreakpoint = new MenuItem("Toggle Breakpoint");
				popupMenu.add(miToggleBreakpoint);
				miToggleBreakpoint.setAction(new AbstractAction(miToggleBreakpoint.getText()) {
					public void actionPerformed(final ActionEvent event) {
						toggleROMbreakpoint(selectedRow, offset - selectedRow + 1);
					}
				});

				// The breakpoint is looked up once when the menu is built, and the actions act on
				// that object.
				final Breakpoint breakpoint = getROMbreakpoint(selectedRow);

				final MenuItem miEnableDisableBreakpoint = new MenuItem((breakpoint != null && breakpoint.isEnabled() ? "Disable" : "Enable") + " Breakpoint");
				popupMenu.add(miEnableDisableBreakpoint);
				miEnableDisableBreakpoint.setAction(new AbstractAction(miEnableDisableBreakpoint.getText()) {
					public void actionPerformed(final ActionEvent event) {
						if (breakpoint != null) {
							setBreakpointEnabled(breakpoint, !breakpoint.isEnabled());
						}
					}
				});
				miEnableDisableBreakpoint.setEnabled(breakpoint != null);

				final MenuItem miBreakpointProperties = new MenuItem("Breakpoint Properties...");
				popupMenu.add(miBreakpointProperties);
				miBreakpointProperties.setAction(new AbstractAction(miBreakpointProperties.getText()) {
					public void actionPerformed(final ActionEvent event) {
						openBreakpointWindow(breakpoint);
					}
				});
				miBreakpointProperties.setEnabled(breakpoint != null);
			}

			popupMenu.addSeparator();

			final MenuItem miSelectInDebugger = new MenuItem("Select in Debugger");
			popupMenu.add(miSelectInDebugger);
			miSelectInDebugger.setAction(new AbstractAction(miSelectInDebugger.getText()) {
				public void actionPerformed(final ActionEvent event) {
					setSelectedAddress(selectedRow);
				}
			});

		}

		return popupMenu;
	}

	private JPopupMenu getPopupMenuRAM(JPopupMenu popupMenu, final int selectedRow, final int offset) {

		if (selectedRow >= 0) {
			// A separator is added only when the passed menu already has items, so the RAM section
			// can follow another memory's section.
			if (popupMenu.getComponentCount() > 0) {
				popupMenu.addSeparator();
			}

			final MenuItem miToggleBreakpoint = new MenuItem("Toggle Watchpoint");
			popupMenu.add(miToggleBreakpoint);
			miToggleBreakpoint.setAction(new AbstractAction(miToggleBreakpoint.getText()) {
				public void actionPerformed(final ActionEvent event) {
					toggleRAMbreakpoint(selectedRow, offset - selectedRow + 1);
				}
			});

			final Breakpoint breakpoint = getRAMbreakpoint(selectedRow);

			final MenuItem miEnableDisableBreakpoint = new MenuItem((breakpoint != null && breakpoint.isEnabled() ? "Disable" : "Enable") + " Watchpoint");
			popupMenu.add(miEnableDisableBreakpoint);
			miEnableDisableBreakpoint.setAction(new AbstractAction(miEnableDisableBreakpoint.getText()) {
				public void actionPerformed(final ActionEvent event) {
					if (breakpoint != null) {
						setBreakpointEnabled(breakpoint, !breakpoint.isEnabled());
					}
				}
			});
			miEnableDisableBreakpoint.setEnabled(breakpoint != null);

			final MenuItem miBreakpointProperties = new MenuItem("Watchpoint Properties...");
			popupMenu.add(miBreakpointProperties);
			miBreakpointProperties.setAction(new AbstractAction(miBreakpointProperties.getText()) {
				public void actionPerformed(final ActionEvent event) {
					openBreakpointWindow(breakpoint);
				}
			});
			miBreakpointProperties.setEnabled(breakpoint != null);

			popupMenu.addSeparator();

			final MenuItem miWatch = new MenuItem("Watch");
			popupMenu.add(miWatch);
			miWatch.setAction(new AbstractAction(miWatch.getText()) {
				public void actionPerformed(final ActionEvent event) {
					if (selectedRow < 0) {
						RAMWatchWindow.open(Debugger.this.window, Debugger.this, asExpression(0xc000 | getSelectedRamAddress()).wrapInRead(), false);
					} else {
						// 0xC000 is ORed into the RAM row, so row 0x0123 becomes 0xC123.
						RAMWatchWindow.open(Debugger.this.window, Debugger.this, asExpression(0xc000 | selectedRow).wrapInRead(), false);
					}

				}
			});
			popupMenu.addSeparator();

			final MenuItem miSelectInDebugger = new MenuItem("Select in Debugger");
			popupMenu.add(miSelectInDebugger);
			miSelectInDebugger.setAction(new AbstractAction(miSelectInDebugger.getText()) {
				public void actionPerformed(final ActionEvent event) {
					setSelectedRAMaddress(selectedRow);
				}
			});
			// Selecting is offered only when the RAM address has both a label and a row.
			miSelectInDebugger.setEnabled(labelProviderRAM.hasLabel(selectedRow) && getRamRows().containsKey(selectedRow));
		}

		return popupMenu;
	}

	private JPopupMenu getPopupMenuVRAM(JPopupMenu popupMenu, final int selectedRow, final int offset) {
		if (selectedRow >= 0) {
			if (popupMenu.getComponentCount() > 0) {
				popupMenu.addSeparator();
			}

			final MenuItem miToggleBreakpoint = new MenuItem("Toggle Watchpoint");
			popupMenu.add(miToggleBreakpoint);
			miToggleBreakpoint.setAction(new AbstractAction(miToggleBreakpoint.getText()) {
				public void actionPerformed(final ActionEvent event) {
					toggleVRAMbreakpoint(selectedRow, offset - selectedRow + 1);
				}
			});

			final Breakpoint breakpoint = getVRAMbreakpoint(selectedRow);

			final MenuItem miEnableDisableBreakpoint = new MenuItem((breakpoint != null && breakpoint.isEnabled() ? "Disable" : "Enable") + " Watchpoint");
			popupMenu.add(miEnableDisableBreakpoint);
			miEnableDisableBreakpoint.setAction(new AbstractAction(miEnableDisableBreakpoint.getText()) {
				public void actionPerformed(final ActionEvent event) {
					if (breakpoint != null) {
						setBreakpointEnabled(breakpoint, !breakpoint.isEnabled());
					}
				}
			});
			miEnableDisableBreakpoint.setEnabled(breakpoint != null);

			final MenuItem miBreakpointProperties = new MenuItem("Watchpoint Properties...");
			popupMenu.add(miBreakpointProperties);
			miBreakpointProperties.setAction(new AbstractAction(miBreakpointProperties.getText()) {
				public void actionPerformed(final ActionEvent event) {
					openBreakpointWindow(breakpoint);
				}
			});
			miBreakpointProperties.setEnabled(breakpoint != null);
		}
		return popupMenu;
	}

	private JPopupMenu getPopupMenuSRAM(JPopupMenu popupMenu, final int selectedRow, final int offset) {
		if (selectedRow >= 0) {
			if (popupMenu.getComponentCount() > 0) {
				popupMenu.addSeparator();
			}

			final MenuItem miToggleBreakpoint = new MenuItem("Toggle Watchpoint");
			popupMenu.add(miToggleBreakpoint);
			miToggleBreakpoint.setAction(new AbstractAction(miToggleBreakpoint.getText()) {
				public void actionPerformed(final ActionEvent event) {
					toggleSRAMbreakpoint(selectedRow, offset - selectedRow + 1);
				}
			});

			final Breakpoint breakpoint = getSRAMbreakpoint(selectedRow);

			final MenuItem miEnableDisableBreakpoint = new MenuItem((breakpoint != null && breakpoint.isEnabled() ? "Disable" : "Enable") + " Watchpoint");
			popupMenu.add(miEnableDisableBreakpoint);
			miEnableDisableBreakpoint.setAction(new AbstractAction(miEnableDisableBreakpoint.getText()) {
				public void actionPerformed(final ActionEvent event) {
					if (breakpoint != null) {
						setBreakpointEnabled(breakpoint, !breakpoint.isEnabled());
					}
				}
			});
			miEnableDisableBreakpoint.setEnabled(breakpoint != null);

			final MenuItem miBreakpointProperties = new MenuItem("Watchpoint Properties...");
			popupMenu.add(miBreakpointProperties);
			miBreakpointProperties.setAction(new AbstractAction(miBreakpointProperties.getText()) {
				public void actionPerformed(final ActionEvent event) {
					openBreakpointWindow(breakpoint);
				}
			});
			miBreakpointProperties.setEnabled(breakpoint != null);
		}
		return popupMenu;
	}
	
	private JPopupMenu getPopupMenuMemoryLocation(final JPopupMenu popupMenu, final String memoryType, final int firstAddress, final int lastAddress) {
		// A negative first address adds nothing and returns the menu unchanged.
		if (firstAddress >= 0) {
			// A separator goes in only when the caller's menu already holds items, so the menu
			// never starts with one.
			if (popupMenu.getComponentCount() > 0) {
				popupMenu.addSeparator();
			}
			
			MenuItem watchpoint = new MenuItem("Toggle Watchpoint");
			popupMenu.add(watchpoint);
			watchpoint.setAction(new AbstractAction(watchpoint.getText()) {
 				@Override
				public void actionPerformed(ActionEvent event) {
					// The length is inclusive of both ends, for example first 0x10 and last 0x13
					// give a length of 4.
					toggleMemoryLocationBreakpoint(memoryType, firstAddress, lastAddress - firstAddress + 1);
				}
 			});
 			// The lookup happens once, when the menu is built, so the Enable/Disable label and the
 			// captured breakpoint show the state at the moment the menu opened.
 			final Breakpoint breakpoint = getMemoryLocationBreakpoint(memoryType, firstAddress);
 			watchpoint = new MenuItem((breakpoint == null || !breakpoint.isEnabled() ? "Enable" : "Disable") + " Watchpoint");
 			popupMenu.add(watchpoint);
 			watchpoint.setAction(new AbstractAction(watchpoint.getText()) {
 				@Override
				public void actionPerformed(ActionEvent event) {
 					if (breakpoint == null) return;
 					setBreakpointEnabled(breakpoint, !breakpoint.isEnabled());
				}
 			});
 			// Without an existing watchpoint there is nothing to enable or edit, so this item and
 			// the properties item are greyed out.
 			watchpoint.setEnabled(breakpoint != null);
 			watchpoint = new MenuItem("Watchpoint Properties...");
			popupMenu.add(watchpoint);
			watchpoint.setAction(new AbstractAction(watchpoint.getText()) {
 				@Override
				public void actionPerformed(ActionEvent event) {
					openBreakpointWindow(breakpoint);
 				}
 			});
 			watchpoint.setEnabled(breakpoint != null);
		}
		return popupMenu;
	}
	
	/**
	 * Does nothing until the debugger has been opened.
	 */
	public static void updateKeys() {
		if (debugger != null) {
			debugger.doUpdateKeys();
		}
	}
	
	private void doUpdateKeys() {
		// These three keys live in the table's input map rather than on a menu item, so they are
		// not affected by the "When" setting.
		table.getInputMap().put(keySettings.getKeyStroke("ProfileFromLine"), "profileFromLine");
		table.getInputMap().put(keySettings.getKeyStroke("ProfileToNextLine"), "profileToNextLine");
		table.getInputMap().put(keySettings.getKeyStroke("TraceFromLine"), "traceFromLine");
		
		// File shortcuts are set as plain accelerators and ignore the "When" setting.
		menuItemSaveAs.setAccelerator(keySettings.getKeyStroke("SaveAs"));
		menuItemLoadSymbols.setAccelerator(keySettings.getKeyStroke("LoadSymbols"));
		menuItemReloadSymbols.setAccelerator(keySettings.getKeyStroke("ReloadSymbols"));
		updateMenuKey(menuItemGoTo, "GoTo");
		updateMenuKey(menuItemGotoCurrentInstruction, "GoToCurrentInstruction");
		updateMenuKey(menuItemGoToDestination, "GoToDestination");
		updateMenuKey(menuItemReferenceHierarchy, "OpenReferenceHierarchy");
		updateMenuKey(menuItemOpenInMemoryEditor, "OpenInMemoryEditor");
		updateMenuKey(menuItemSelectReferencedMemory, "SelectReferencedMemory");
		updateMenuKey(menuItemWatch, "Watch");
		updateMenuKey(menuItemFind, "Find");
		updateMenuKey(menuItemPrevAddress, "GoToPrevAddress");
		updateMenuKey(menuItemNextAddress, "GoToNextAddress");
		updateMenuKey(menuItemBack, "NavigateBack");
		updateMenuKey(menuItemForward, "NavigateForward");

		updateMenuKey(menuItemResume, "Resume");
		updateMenuKey(menuItemSuspend, "Suspend");
		updateMenuKey(menuItemStepInto, "StepInto");
		updateMenuKey(menuItemStepOver, "StepOver");
		updateMenuKey(menuItemStepReturn, "StepReturn");
		updateMenuKey(menuItemAdvanceFrame, "AdvanceFrame");
		updateMenuKey(menuItemRunToLine, "RunToLine");
		
		updateMenuKey(menuItemUndo, "Undo");
		updateMenuKey(menuItemRedo, "Redo");
		updateMenuKey(menuItemJumpToLine, "JumpToLine");
		updateMenuKey(menuItemToggleBreakpoint, "ToggleBreakpoint");
		
		updateMenuKey(menuItemBreakpoints, "OpenBreakpointsWindow");
		updateMenuKey(menuItemTracer, "OpenTracerWindow");
		updateMenuKey(menuItemProfiler, "OpenProfilerWindow");
		updateMenuKey(menuItemCoverage, "OpenCoverageWindow");
		updateMenuKey(menuItemPlotter, "OpenPlotterWindow");
		updateMenuKey(menuItemRamWatch, "OpenRamWatchWindow");
		updateMenuKey(menuItemRamSearch, "OpenRamSearchWindow");
	}
	
	private final void updateMenuKey(MenuItem menuItem, String keyName) {
		// Remove the action bound to the old accelerator before it is overwritten below; otherwise
		// a changed shortcut would leave the old key still firing the same action.
		Emulicious.removeAction(menuItem.getAccelerator());
		KeyStroke keyStroke = keySettings.getKeyStroke(keyName);
		String actionName = "DebuggerKeys" + keyName;
		// 0: menu accelerator only, 1: global action only, 2: both
		int when = Integer.parseInt(properties.getProperty(actionName + "When"));
		if (when == 0 || when == 2) {
			menuItem.setAccelerator(keyStroke);
		}
		if (when == 1 || when == 2) {
			Emulicious.addAction(actionName, keyStroke, menuItem.getAction());
		}
	}
	
	public static void loadDefaultKeySettings(Properties properties) {
		PropertyBasedKeySettings keySettings = new PropertyBasedKeySettings(properties, "DebuggerKeys");
		loadDefaultKeySetting(properties, keySettings, "SaveAs", KeyStroke.getKeyStroke(KeyEvent.VK_S, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		loadDefaultKeySetting(properties, keySettings, "LoadSymbols", KeyStroke.getKeyStroke(KeyEvent.VK_L, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		loadDefaultKeySetting(properties, keySettings, "ReloadSymbols", KeyStroke.getKeyStroke(KeyEvent.VK_M, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		loadDefaultKeySetting(properties, keySettings, "Resume", KeyStroke.getKeyStroke(KeyEvent.VK_F8, 0), 2);
		loadDefaultKeySetting(properties, keySettings, "Suspend", KeyStroke.getKeyStroke(KeyEvent.VK_F9, 0), 2);
		loadDefaultKeySetting(properties, keySettings, "StepInto", KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0), 2);
		loadDefaultKeySetting(properties, keySettings, "StepOver", KeyStroke.getKeyStroke(KeyEvent.VK_F6, 0), 2);
		loadDefaultKeySetting(properties, keySettings, "StepReturn", KeyStroke.getKeyStroke(KeyEvent.VK_F7, 0), 2);
		loadDefaultKeySetting(properties, keySettings, "AdvanceFrame", KeyStroke.getKeyStroke(KeyEvent.VK_F8, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), 2);
		loadDefaultKeySetting(properties, keySettings, "RunToLine", KeyStroke.getKeyStroke(KeyEvent.VK_R, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		loadDefaultKeySetting(properties, keySettings, "Undo", KeyStroke.getKeyStroke(KeyEvent.VK_Z, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		loadDefaultKeySetting(properties, keySettings, "Redo", KeyStroke.getKeyStroke(KeyEvent.VK_Y, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		loadDefaultKeySetting(properties, keySettings, "JumpToLine", KeyStroke.getKeyStroke(KeyEvent.VK_J, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		loadDefaultKeySetting(properties, keySettings, "ToggleBreakpoint", KeyStroke.getKeyStroke(KeyEvent.VK_B, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | InputEvent.SHIFT_DOWN_MASK));
		loadDefaultKeySetting(properties, keySettings, "GoTo", KeyStroke.getKeyStroke(KeyEvent.VK_G, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		loadDefaultKeySetting(properties, keySettings, "GoToCurrentInstruction", KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0));
		loadDefaultKeySetting(properties, keySettings, "GoToDestination", KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0));
		loadDefaultKeySetting(properties, keySettings, "OpenReferenceHierarchy", KeyStroke.getKeyStroke(KeyEvent.VK_H, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | InputEvent.ALT_DOWN_MASK));
		loadDefaultKeySetting(properties, keySettings, "OpenInMemoryEditor", KeyStroke.getKeyStroke(KeyEvent.VK_M, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | InputEvent.ALT_DOWN_MASK));
		loadDefaultKeySetting(properties, keySettings, "SelectReferencedMemory", KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, 0));
		loadDefaultKeySetting(properties, keySettings, "Watch", KeyStroke.getKeyStroke(KeyEvent.VK_W, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | InputEvent.ALT_DOWN_MASK));
		loadDefaultKeySetting(properties, keySettings, "Find", KeyStroke.getKeyStroke(KeyEvent.VK_F, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		loadDefaultKeySetting(properties, keySettings, "GoToPrevAddress", KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		loadDefaultKeySetting(properties, keySettings, "GoToNextAddress", KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		loadDefaultKeySetting(properties, keySettings, "NavigateBack", KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, InputEvent.ALT_DOWN_MASK));
		loadDefaultKeySetting(properties, keySettings, "NavigateForward", KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, InputEvent.ALT_DOWN_MASK));
		loadDefaultKeySetting(properties, keySettings, "OpenBreakpointsWindow", KeyStroke.getKeyStroke(KeyEvent.VK_B, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		loadDefaultKeySetting(properties, keySettings, "OpenTracerWindow", KeyStroke.getKeyStroke(KeyEvent.VK_T, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		loadDefaultKeySetting(properties, keySettings, "OpenProfilerWindow", KeyStroke.getKeyStroke(KeyEvent.VK_P, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		loadDefaultKeySetting(properties, keySettings, "OpenCoverageWindow", KeyStroke.getKeyStroke(KeyEvent.VK_K, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		loadDefaultKeySetting(properties, keySettings, "OpenPlotterWindow", KeyStroke.getKeyStroke(KeyEvent.VK_O, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		loadDefaultKeySetting(properties, keySettings, "OpenRamWatchWindow", KeyStroke.getKeyStroke(KeyEvent.VK_W, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		loadDefaultKeySetting(properties, keySettings, "OpenRamSearchWindow", KeyStroke.getKeyStroke(KeyEvent.VK_E, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		loadDefaultKeySetting(properties, keySettings, "ProfileFromLine", KeyStroke.getKeyStroke(KeyEvent.VK_P, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | InputEvent.ALT_DOWN_MASK));
		loadDefaultKeySetting(properties, keySettings, "ProfileToNextLine", KeyStroke.getKeyStroke(KeyEvent.VK_P, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | InputEvent.ALT_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK));
		loadDefaultKeySetting(properties, keySettings, "TraceFromLine", KeyStroke.getKeyStroke(KeyEvent.VK_T, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | InputEvent.ALT_DOWN_MASK));
	}
	
	private static void loadDefaultKeySetting(Properties properties, KeySettings keySettings, String key, KeyStroke defaultKeyStroke) {
		// Shortcuts default to 0, a menu accelerator only; the run-control keys pass 2 so they are
		// also registered through Emulicious.addAction.
		loadDefaultKeySetting(properties, keySettings, key, defaultKeyStroke, 0);
	}
	
	/**
	 * The key settings and the "When" property both use the "DebuggerKeys" prefix, which must
	 * match the property name read back in updateMenuKey.
	 */
	private static void loadDefaultKeySetting(Properties properties, KeySettings keySettings, String key, KeyStroke defaultKeyStroke, int when) {
		keySettings.setKeyStroke(key, defaultKeyStroke);
		properties.setProperty("DebuggerKeys" + key + "When", Integer.toString(when));
	}
	
	/**
	 * A new map is built on each call. Its keys must match the names given to
	 * loadDefaultKeySetting.
	 */
	public static Map<String,String> getKeyCategories() {
		Map<String,String> categories = new HashMap<String, String>();
		categories.put("SaveAs", "File");
		categories.put("LoadSymbols", "File");
		categories.put("ReloadSymbols", "File");
		
		categories.put("Resume", "Run");
		categories.put("Suspend", "Run");
		categories.put("StepInto", "Run");
		categories.put("StepOver", "Run");
		categories.put("StepReturn", "Run");
		categories.put("AdvanceFrame", "Run");
		categories.put("RunToLine", "Run");
		categories.put("Undo", "Run");
		categories.put("Redo", "Run");
		categories.put("JumpToLine", "Run");
		categories.put("ToggleBreakpoint", "Run");
		
		categories.put("GoTo", "Navigate");
		categories.put("GoToCurrentInstruction", "Navigate");
		categories.put("GoToDestination", "Navigate");
		categories.put("OpenReferenceHierarchy", "Navigate");
		categories.put("OpenInMemoryEditor", "Navigate");
		categories.put("SelectReferencedMemory", "Navigate");
		categories.put("Watch", "Navigate");
		categories.put("Find", "Navigate");
		categories.put("GoToPrevAddress", "Navigate");
		categories.put("GoToNextAddress", "Navigate");
		categories.put("NavigateBack", "Navigate");
		categories.put("NavigateForward", "Navigate");
		
		categories.put("OpenBreakpointsWindow", "Debugger Tools");
		categories.put("OpenTracerWindow", "Debugger Tools");
		categories.put("OpenProfilerWindow", "Debugger Tools");
		categories.put("OpenCoverageWindow", "Debugger Tools");
		categories.put("OpenPlotterWindow", "Debugger Tools");
		categories.put("OpenRamWatchWindow", "Debugger Tools");
		categories.put("OpenRamSearchWindow", "Debugger Tools");
		
		categories.put("ProfileFromLine", "Debugger");
		categories.put("ProfileToNextLine", "Debugger");
		categories.put("TraceFromLine", "Debugger");
		return categories;
	}
	
	/**
	 * Nothing is shown while no debugger is open, because the ROM menu is built entirely by the
	 * debugger.
	 */
	public static void showPopupMenuROM(int firstAddress, int lastAddress, Component component, Point point) {
		if (debugger != null) {
			debugger.getPopupMenuROM(firstAddress, lastAddress).show(component, point.x, point.y);
		}
	}
	
	public static void showPopupMenuRAM(JPopupMenu popupMenu, int firstAddress, int lastAddress, Component component, Point point) {
		if (debugger != null) {
			debugger.getPopupMenuRAM(popupMenu, firstAddress, lastAddress);
		}
		// The caller's own items are still shown when no debugger is open; an empty menu is never
		// shown.
		if (popupMenu.getComponentCount() > 0) {
			popupMenu.show(component, point.x, point.y);
		}
	}
	
	public static void showPopupMenuVRAM(JPopupMenu popupMenu, int firstAddress, int lastAddress, Component component, Point point) {
		if (debugger != null) {
			debugger.getPopupMenuVRAM(popupMenu, firstAddress, lastAddress);
		}
		if (popupMenu.getComponentCount() > 0) {
			popupMenu.show(component, point.x, point.y);
		}
	}
	
	public static void showPopupMenuSRAM(JPopupMenu popupMenu, int firstAddress, int lastAddress, Component component, Point point) {
		if (debugger != null) {
			debugger.getPopupMenuSRAM(popupMenu, firstAddress, lastAddress);
		}
		if (popupMenu.getComponentCount() > 0) {
			popupMenu.show(component, point.x, point.y);
		}
	}
	
	public static void showPopupMenuMemoryLocation(JPopupMenu popupMenu, String memoryType, int firstAddress, int lastAddress, Component component, Point point) {
		if (debugger != null) {
			debugger.getPopupMenuMemoryLocation(popupMenu, memoryType, firstAddress, lastAddress);
		}
		if (popupMenu.getComponentCount() > 0) {
			popupMenu.show(component, point.x, point.y);
		}
	}
	
	public static void open(JFrame mainFrame, SystemDebugger systemDebugger, int[] cpuProperties, boolean showDebuggingWindows) {
		open(mainFrame, systemDebugger, cpuProperties, -1, showDebuggingWindows);
	}
	
	/**
	 * Jumping to an address always shows the debugger and never restores tool windows.
	 */
	public static void open(JFrame mainFrame, SystemDebugger systemDebugger, int[] cpuProperties, int address) {
		open(mainFrame, systemDebugger, cpuProperties, address, false);
	}
	
	/**
	 * Only one Debugger exists. The first call creates it; later calls reuse it and skip window
	 * restoration.
	 */
	private static void open(JFrame mainFrame, SystemDebugger systemDebugger, int[] cpuProperties, int address, boolean showDebuggingWindows) {
		if (debugger == null) {
			debugger = new Debugger(mainFrame, systemDebugger, cpuProperties, Emulicious.isUseFrames());
			// This runs only after the static field is assigned; Debugger.updateKeys does nothing
			// while debugger is null.
			Emulicious.updateKeys();
			// Tool windows that were open last time are reopened only on first creation and never
			// while dapDebugging is set. In that case, with showDebuggingWindows true, the
			// debugger window itself is not made visible either.
			if (showDebuggingWindows && !dapDebugging) {
				
				// A missing property parses as false. The key is built from the class's simple
				// name, so renaming a window class loses its saved open state.
				if (Boolean.parseBoolean(Emulicious.getProperties().getProperty("Window" + TracerWindow.class.getSimpleName() + "Open"))) {
					TracerWindow.open(debugger.window, debugger, systemDebugger, showDebuggingWindows);
				}
				if (Boolean.parseBoolean(Emulicious.getProperties().getProperty("Window" + BreakpointWindow.class.getSimpleName() + "Open"))) {
					openBreakpointWindow(showDebuggingWindows);
				}
				if (Boolean.parseBoolean(Emulicious.getProperties().getProperty("Window" + ProfilerWindow.class.getSimpleName() + "Open"))) {
					ProfilerWindow.open(debugger.window, debugger, debugger.prfFile, showDebuggingWindows);
				}
				if (Boolean.parseBoolean(Emulicious.getProperties().getProperty("Window" + CoverageWindow.class.getSimpleName() + "Open"))) {
					CoverageWindow.open(debugger.window, debugger, showDebuggingWindows);
				}
				if (Boolean.parseBoolean(Emulicious.getProperties().getProperty("Window" + RAMSearchWindow.class.getSimpleName() + "Open"))) {
					RAMSearchWindow.open(debugger.window, debugger.systemDebugger, showDebuggingWindows);
				}
				if (Boolean.parseBoolean(Emulicious.getProperties().getProperty("Window" + PlotterWindow.class.getSimpleName() + "Open"))) {
					PlotterWindow.open(debugger.window, cpuProperties, showDebuggingWindows);
				}
				if (Boolean.parseBoolean(Emulicious.getProperties().getProperty("Window" + RAMWatchWindow.class.getSimpleName() + "Open"))) {
					RAMWatchWindow.open(debugger.window, debugger, showDebuggingWindows);
				}
				if (Boolean.parseBoolean(Emulicious.getProperties().getProperty("Window" + ExpressionsHelpDialog.class.getSimpleName() + "Open"))) {
					ExpressionsHelpDialog.open(debugger.window, showDebuggingWindows);
				}
				debugger.setVisible(true);
			}
		}
		// When showDebuggingWindows is true, the window is shown only inside the restoration
		// branch above, so a later call with true leaves its visibility unchanged.
		if (!showDebuggingWindows) {
			debugger.setVisible(true);
		}
		// Callers without a target address pass -1, which leaves the selection unchanged.
		if (address >= 0) {
			debugger.setSelectedAddress(address);
		}
	}

  private void cleanUp() {
    removeSymbolFileChangeWatcher();
    removeDebugfileFileChangeWatchers();

    // DISASSEMBLING is a fixed-size Arrays.asList, so clear() on it would throw
    // UnsupportedOperationException. Only a list with more than one line is cleared.
    if (lines.size() > 1) {
      lines.clear();
    }
    lines = DISASSEMBLING;
    memory = null;
    // After this, the stacks, labels and symbols are null. Nothing may touch them once cleanUp has
    // run, which is why close() saves state first.
    tableRows = new int[0];
    tablePortRows = null;
    tableRAMrows = null;
    tableSRAMrows = null;

    backwardStack.clear();
    backwardStack = null;
    forwardStack.clear();
    forwardStack = null;
    labels.clear();
    labels = null;
    sectionProvider = null;
    symbols.clear();
    symbols = null;
    ramSymbols.clear();
    ramSymbols = Collections.<Symbols.Symbol>emptyList();
  }

  public static void close() {
    // Does nothing when no debugger is open. The static field is only cleared at the end, so a
    // repeated call is a no-op.
    if (debugger != null) {
      // Disassembly is aborted before any state is saved or cleared.
      Z80Disassembler.abort();
      debugger.systemDebugger.saveBreakpoints(debugger.bpsFile);
      debugger.systemDebugger.saveCoverage(debugger.cvgFile);
      ProfilerWindow.saveProfilers(debugger.prfFile);
      debugger.saveExpressions(debugger.expFile);

      // Breakpoints, coverage, profilers and expressions are saved above, before the listeners are
      // removed and cleanUp nulls the fields.
      debugger.systemDebugger.removeSystemListener(debugger);
      debugger.systemDebugger.removeBreakpointListener(debugger);
      debugger.systemDebugger.removeMessageReceiver(debugger);
      debugger.systemDebugger.setSkipBreakpoints(false);
      debugger.systemDebugger.setSkipExceptions(false);
      debugger.systemDebugger.setRecordCoverage(false);
      MemoryEditor.removeOutputListener(debugger.memoryEditorListener);
      BreakpointWindow.unregisterBreakpointListener(debugger.systemDebugger);
      KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(debugger.keyEventDispatcher);

      Emulicious.disableDebugger();

      // Divider locations and window bounds are read here, while the window is still live.
      // dispose() comes later.
      Emulicious.getProperties().setProperty("OutlineWidth", String.valueOf(debugger.horizontalSplitPaneWest.getDividerLocation()));
      Emulicious.getProperties().setProperty("StackWidth", String.valueOf(debugger.horizontalSplitPaneEast.getDividerLocation()));
      Emulicious.getProperties().setProperty("StackSplitLocation", String.valueOf(debugger.eastCenterSplitPane.getDividerLocation()));
      Emulicious.getProperties().setProperty("SouthPanelHeight", String.valueOf(debugger.verticalSplitPane.getDividerLocation()));
      Emulicious.getProperties().setProperty("Window" + debugger.getClass().getSimpleName() + "Open", String.valueOf(debugger.isVisible()));
      Emulicious.getProperties().setProperty("Window" + debugger.getClass().getSimpleName() + "X", String.valueOf(debugger.getX()));
      Emulicious.getProperties().setProperty("Window" + debugger.getClass().getSimpleName() + "Y", String.valueOf(debugger.getY()));
      Emulicious.getProperties().setProperty("Window" + debugger.getClass().getSimpleName() + "Width", String.valueOf(debugger.getWidth()));
      Emulicious.getProperties().setProperty("Window" + debugger.getClass().getSimpleName() + "Height", String.valueOf(debugger.getHeight()));
      Emulicious.getProperties().setProperty("InterruptBreakpointEnabled", String.valueOf(debugger.systemDebugger.isInterruptBreakpointEnabled()));
      Emulicious.getProperties().setProperty("InterruptBreakpointSuspend", String.valueOf(debugger.systemDebugger.isInterruptBreakpointSuspend()));
      Emulicious.getProperties().setProperty("InterruptBreakpointCondition", debugger.systemDebugger.getInterruptBreakpointCondition());
      Emulicious.getProperties().setProperty("UninitializedMemoryBreakpointEnabled", String.valueOf(debugger.systemDebugger.isUninitializedMemoryBreakpointEnabled()));
      Emulicious.getProperties().setProperty("UninitializedMemoryBreakpointSuspend", String.valueOf(debugger.systemDebugger.isUninitializedMemoryBreakpointSuspend()));
      Emulicious.getProperties().setProperty("UninitializedMemoryBreakpointCondition", debugger.systemDebugger.getUninitializedMemoryBreakpointCondition());
      Emulicious.getProperties().setProperty("DataExecutionBreakpointEnabled", String.valueOf(debugger.systemDebugger.isDataExecutionBreakpointEnabled()));
      Emulicious.getProperties().setProperty("DataExecutionBreakpointSuspend", String.valueOf(debugger.systemDebugger.isDataExecutionBreakpointSuspend()));
      Emulicious.getProperties().setProperty("DataExecutionBreakpointCondition", debugger.systemDebugger.getDataExecutionBreakpointCondition());
      Emulicious.getProperties().setProperty("BankSwapAtPCBreakpointEnabled", String.valueOf(debugger.systemDebugger.isBankSwapAtPCBreakpointEnabled()));
      Emulicious.getProperties().setProperty("BankSwapAtPCBreakpointSuspend", String.valueOf(debugger.systemDebugger.isBankSwapAtPCBreakpointSuspend()));
      Emulicious.getProperties().setProperty("BankSwapAtPCBreakpointCondition", debugger.systemDebugger.getBankSwapAtPCBreakpointCondition());
      Emulicious.getProperties().setProperty("DebuggerHideToolbar", String.valueOf(debugger.toolBar.getParent() == null));
      Emulicious.getProperties().setProperty("DebuggerHideCpuUsageGraph", String.valueOf(!debugger.cpuUsagePlot.isVisible()));
      Emulicious.getProperties().setProperty("DebuggerWestPanelSelectedTab", String.valueOf(debugger.westTabbedPane.getSelectedIndex()));
      Emulicious.getProperties().setProperty("DebuggerSouthPanelSelectedTab", String.valueOf(debugger.southTabbedPane.getSelectedIndex()));
      Emulicious.getProperties().setProperty("DebuggerConsoleLogBreakpoints", String.valueOf(debugger.logBreakpoints.isSelected()));
      if (debugger.memoryEditor != null) {
        Emulicious.getProperties().setProperty("DebuggerMemorySelectedTab", debugger.memoryEditor.getNameOfSelectedTab());
        Emulicious.getProperties().setProperty("DebuggerMemoryTabVisibleRect", debugger.memoryEditor.getTabVisibleRect());
        Emulicious.getProperties().setProperty("DebuggerMemorySelectedAddress", String.valueOf(debugger.memoryEditor.getFirstSelectedAddress()));
      }
      if (findDialog != null) {
        findDialog.saveState(Emulicious.getProperties());
      }
      debugger.saveEventFilters();

      // Each window is closed in its own try block, so a failure in one still lets the rest close
      // and the debugger be torn down.
      try {
        ExpressionsHelpDialog.close();
      } catch (Exception e) {
        e.printStackTrace();
      }

      try {
        TracerWindow.close();
      } catch (Exception e) {
        e.printStackTrace();
      }

      try {
        BreakpointWindow.close();
      } catch (Exception e) {
        e.printStackTrace();
      }

      try {
        ProfilerWindow.close();
      } catch (Exception e) {
        e.printStackTrace();
      }

      try {
        CoverageWindow.close();
      } catch (Exception e) {
        e.printStackTrace();
      }

      try {
        ReferenceHierarchyWindow.close();
      } catch (Exception e) {
        e.printStackTrace();
      }

      try {
        RAMSearchWindow.close();
      } catch (Exception e) {
        e.printStackTrace();
      }

      try {
        PlotterWindow.close();
      } catch (Exception e) {
        e.printStackTrace();
      }

      try {
        RAMWatchWindow.close();
      } catch (Exception e) {
        e.printStackTrace();
      }

      // cleanUp must follow the saves above, because it nulls the fields they read.
      debugger.cleanUp();
      debugger.dispose();
      Emulicious.removeActionsWithPrefix("DebuggerKeys");

      // memoryEditor is read here and then cleared. This and the later resets depend on the
      // instance fields before debugger itself becomes null.
      if (debugger.memoryEditor != null) {
        debugger.memoryEditor.updateModel();
      }
      debugger.memoryEditor = null;
      debugger.variablesTree.setVariables(null);
      debugger.southTabbedPane.removeAllTabs();
      debugger.systemDebugger = null;
      debugger = null;
      dapDebugging = false;
      DAPDebugger.setDebugger(null, null);
      if (findDialog != null) {
        findDialog.dispose();
      }
      findDialog = null;
    }
  }

  private class DebugStackFrame implements StackFrame {
    private final String name;
    private final int address;
    private final int begin;
    private final int end;

    DebugStackFrame(String name, int frameAddress, int begin, int end) {
      this.name = name;
      this.begin = begin;
      this.end = end;
      // A negative frameAddress stands for the current address reported by the system debugger,
      // read once when the frame is built.
      this.address = frameAddress < 0 ? systemDebugger.getAddress() : frameAddress;
    }

    @Override
    public String getName() {
      return name;
    }

    @Override
    public int getBegin() {
      return begin;
    }

    @Override
    public int getEnd() {
      return end;
    }

    @Override
    public int getAddress() {
      return address;
    }

    @Override
    public int getAddress(int offset) {
      // Values are two bytes wide and counted upward from end, so offset 3 lies at end + 6.
      return getEnd() + offset * 2;
    }

    @Override
    public int getValue(int offset) {
      // Reads the 16-bit word little-endian, with the low byte at the lower address. Bytes 0x34
      // then 0x12 give 0x1234.
      return (systemDebugger.peekByte(getEnd() + offset * 2 + 1) << 8) | systemDebugger.peekByte(getEnd() + offset * 2);
    }

    @Override
    public int getSource(int offset) {
      final int length = systemDebugger.getRegisterNames().length;
      final int address = getAddress(offset);
      final int stackSource = systemDebugger.getStackSource(address);
      if (stackSource >= 0) {
        // Starts one past the last register index, which means "no register found". Line 330 may
        // still map it to the PC, and callers get it back unchanged otherwise.
        int sourceIndex = length;
        final Z80Instruction instruction = getInstruction(stackSource);
        // PUSH qq: the register pair is encoded in bits 4-5 of the opcode
        if (instruction != null && (instruction.getOpCode() & 0xCF) == 0xC5) {
          // an index prefix selects IX or IY instead of HL
          final int pairIndex = instruction.getPrefix() != 0 ? instruction.getPrefix() >> 5 & 5 : 2;
          // Bits 4-5 of PUSH qq pick the pair, for example 0xD5 gives 1 and 0xF5 gives 3. A value
          // of 2 is replaced by pairIndex, where prefix 0xDD gives 0xDD >> 5 & 5 = 4 and 0xFD
          // gives 5.
          sourceIndex = instruction.getOpCode() >> 4 & 3;
          if (sourceIndex == 2) {
            sourceIndex = pairIndex;
          }
        // EX (SP),HL
        } else if (instruction != null && instruction.getOpCode() == 0xE3) {
          sourceIndex = 2;
          if (instruction.getPrefix() > 0) {
            // Uses the same prefix mapping as PUSH, so 0xDD gives 4 and 0xFD gives 5.
            sourceIndex = instruction.getPrefix() >> 5 & 5;
          }
        } else if (instruction != null && instruction.isCall()) {
          sourceIndex = systemDebugger.indexOfPC();
        }
        // A labelled stack slot with no register found by the opcode checks is credited to the PC.
        if (getStackLabel(address) != null && sourceIndex >= length) {
          sourceIndex = systemDebugger.indexOfPC();
        }

        return sourceIndex;
      }
      // Returned when the system debugger has recorded no source for this stack address.
      return -1;
    }

    @Override
    public int size() {
      if (begin == end) {
        return 0;
      } else {
        // Rounds an odd byte span up to a whole word. With begin - end = 4 this gives (4 - 1) / 2
        // + 1 = 2, and with 5 it gives 3.
        return (begin - end - 1) / 2 + 1;
      }
    }

    @Override
    public File getFile() {
      final SourceMap sourceMap = Z80Disassembler.getSourceMap();
      if (sourceMap != null) {
        return sourceMap.getFileROM(address);
      }
      return null;
    }

    @Override
    public int getLineNumber() {
      final SourceMap sourceMap = Z80Disassembler.getSourceMap();
      if (sourceMap != null && getFile() != null) {
        return sourceMap.getLineNumberROM(address);
      } else if (address < 0 || address >= tableRows.length) {
        return -1;
      } else {
        return tableRows[address];
      }
    }
  }

  class DebuggerFlowArrowModel implements FlowArrowModel {

    @Override
    public int getArrowSourceRow(final int arrowIndex) {
      // All arrow getters share one indexing. Index 0 is the highlight arrow when
      // addressToHighlight >= 0, and the rest count only branch slots whose source is >= 0.
      // getArrowCount must stay in step with this.
      int i = arrowIndex;
      if (i == 0 && addressToHighlight >= 0) {
        return addressToHighlightSourceRow;
      } else if (addressToHighlight >= 0) {
        i--;
      }
      for (int j = 0; j < branchArrowSources.length; j++) {
        if (branchArrowSources[j] >= 0 && --i < 0) {
          return branchArrowSourceRows[j];
        }
      }
      return 0;
    }

    @Override
    public int getArrowDestinationRow(final int arrowIndex) {
      int i = arrowIndex;
      if (i == 0 && addressToHighlight >= 0) {
        return tableRows[addressToHighlight];
      } else if (addressToHighlight >= 0) {
        i--;
      }
      for (int j = 0; j < branchArrowSources.length; j++) {
        if (branchArrowSources[j] >= 0 && --i < 0) {
          return branchArrowDestinationRows[j];
        }
      }
      return 0;
    }

    @Override
    public Color getArrowColor(final int arrowIndex) {
      int i = arrowIndex;
      if (i == 0 && addressToHighlight >= 0) {
        return COLOR_HIGHLIGHT;
      } else if (addressToHighlight >= 0) {
        i--;
      }
      for (int j = 0; j < branchArrowSources.length; j++) {
        if (branchArrowSources[j] >= 0 && --i < 0) {
          // null means the condition is unknown (gray), true means met (green), and false means
          // not met (red).
          return branchArrowConditionsMet[j] != null ? branchArrowConditionsMet[j] ? CONDITION_MET_COLOR : Color.RED : Color.GRAY;
        }
      }
      return Color.BLACK;
    }

    @Override
    public int getArrowCount() {
      int count = 0;
      for (int j = 0; j < branchArrowSources.length; j++) {
        if (branchArrowSources[j] >= 0) {
          count++;
        }
      }
      return addressToHighlight >= 0 ? count + 1 : count;
    }
  }

  class DebuggerScrollPane extends JScrollPane {
    private Border defaultBorder;
    private Border defaultTitleBorderBorder;

    public DebuggerScrollPane(Component view) {
      super(view);
    }

    @Override
    public void updateUI() {
      super.updateUI();
      // The border is captured only on the first updateUI, so later look-and-feel changes keep the
      // first default. This runs inside the JScrollPane constructor, so giving these fields
      // initializers would wipe the captured values.
      if (defaultBorder == null) {
        defaultBorder = getBorder();
        if (defaultBorder instanceof TitledBorder) {
          defaultTitleBorderBorder = ((TitledBorder) defaultBorder).getBorder();
        }
      }
    }

    @Override
    protected void paintBorder(Graphics g) {
      final Border border = getBorder();
      // A TitledBorder is changed in place so its title is kept. Any other border is replaced
      // whole.
      if (border instanceof TitledBorder) {
        ((TitledBorder) border).setTitleColor(getForeground());
        ((TitledBorder) border).setBorder(shouldUseDarkMode() ? LINE_BORDER_DARK_MODE : defaultTitleBorderBorder);
      } else {
        setBorder(shouldUseDarkMode() ? LINE_BORDER_DARK_MODE : defaultBorder);
      }
      super.paintBorder(g);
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
      // Same test as in DebuggerMenu. It must use super.getBackground() to avoid recursion.
      if (table != null && super.getBackground() != null && table.getBackground().getRed() < super.getBackground().getRed()) {
        return true;
      }
      return false;
    }
  }


  class DebuggerSplitPane extends JSplitPane {
    private Color defaultBackground;
    private Border defaultBorder;
    private Border darkBorder;

    public DebuggerSplitPane(final int newOrientation, final boolean newContinuousLayout, final Component newLeftComponent, final Component newRightComponent) {
      super(newOrientation, newContinuousLayout, newLeftComponent, newRightComponent);
    }

    @Override
    public void updateUI() {
      super.updateUI();
      // The split pane border is dropped again after every look-and-feel update.
      this.setBorder(null);
    }

    @Override
    protected void paintComponent(final Graphics g) {
      if (this.getUI() instanceof BasicSplitPaneUI) {
        final BasicSplitPaneDivider divider = ((BasicSplitPaneUI) this.getUI()).getDivider();
        // The divider's defaults are captured on the first paint and restored whenever dark mode
        // is off.
        if (defaultBorder == null && defaultBackground == null) {
          defaultBorder = divider.getBorder();
          defaultBackground = divider.getBackground();
        }
        if (shouldUseDarkMode()) {
          if (darkBorder == null) {
            // Created lazily, once, and then reused on every dark paint.
            darkBorder = BorderFactory.createLineBorder(WINDOW_BACKGROUND_DARK_MODE, 2);
          }
          divider.setBackground(LINE_BORDER_COLOR_DARK_MODE);
          divider.setBorder(darkBorder);
        } else {
          divider.setBackground(defaultBackground);
          divider.setBorder(defaultBorder);
        }
      }
      super.paintComponent(g);
    }

    private boolean shouldUseDarkMode() {
      // Same test as the other dark-mode checks. It must use super.getBackground(), matching the
      // other components.
      if (table != null && super.getBackground() != null && table.getBackground().getRed() < super.getBackground().getRed()) {
        return true;
      }
      return false;
    }
  }

	/**
	 * Tabbed pane for the debugger that switches to dark colors when the table
	 * is darker than the pane.
	 */
	class DebuggerTabbedPane extends TabbedPane {
		private boolean gettingForegroundOfNonBasicTabbedPane;

		@Override
		public Color getForeground() {
			// The flag set by getForegroundAt is consumed here, so only the single next
			// getForeground call returns null and later calls behave normally.
			if (gettingForegroundOfNonBasicTabbedPane) {
				gettingForegroundOfNonBasicTabbedPane = false;
				return null;
			}

			return shouldUseDarkMode() ? WINDOW_FOREGROUND_DARK_MODE : super.getForeground();
		}

		@Override
		public Color getBackground() {
			return shouldUseDarkMode() ? WINDOW_BACKGROUND_DARK_MODE : super.getBackground();
		}

		/**
		 * Only the red channels are compared. For example, a table red of 0x33 against a pane red
		 * of 0xEE selects dark mode, whatever the green and blue values are.
		 */
		private boolean shouldUseDarkMode() {
			// dark mode is used when the background of the table is darker
			// than the background of the tabbed pane
			if (table != null && super.getBackground() != null
					&& table.getBackground().getRed() < super.getBackground().getRed()) {
				return true;
			}

			return false;
		}

		@Override
		public Color getLightHighlight() {
			return shouldUseDarkMode() ? LIGHT_HIGHLIGHT_DARK_MODE : super.getLightHighlight();
		}

		@Override
		public Color getShadow() {
			return shouldUseDarkMode() ? SHADOW_DARK_MODE : super.getShadow();
		}

		@Override
		public Color getDarkShadow() {
			return shouldUseDarkMode() ? DARK_SHADOW_DARK_MODE : super.getDarkShadow();
		}

		@Override
		public Color getBackgroundAt(int index) {
			return getBackground();
		}

		@Override
		public Color getForegroundAt(int index) {
			// With a non-basic UI, the flag makes the next getForeground call also return null,
			// not just this one.
			gettingForegroundOfNonBasicTabbedPane = !hasBasicTabbedPaneUI();

			// with a non-basic UI, null is returned here and from the
			// next call to getForeground
			return gettingForegroundOfNonBasicTabbedPane ? null : getForeground();
		}
	}

	class DisassemblerCellRenderer extends DefaultTableCellRenderer {

		/**
		 * Cache of the address strings
		 */
		private final util.map.HashMap<String> ADDRESS_STRINGS = new util.map.HashMap<>();

		/**
		 * Number of hex digits needed for the highest memory address
		 */
		private final int digits;

		private boolean prevDisplayOffsets;

		private Color addressForeground;
		private Color addressForegroundLighter;

		private Color prevBackground;

		DisassemblerCellRenderer() {
			super();

			// This counts the hex digits of the highest address. A length of 0x10000 gives 0xFFFF
			// and 4 digits, and 0x100000 gives 5.
			int size = memory.length - 1;
			int digits = 0;

			while (size > 0) {
				size /= 16;
				digits++;
			}

			// A memory length of 0 or 1 skips the loop, so at least one digit is kept.
			digits = Math.max(1, digits);

			this.digits = digits;
		}

		private String getAddressString(int address) {
			boolean displayOffsets = Boolean
					.parseBoolean(properties.getProperty("DebuggerDisplayOffsets"));

			// Cached strings are in the previous format, so toggling the property has to empty the
			// cache.
			if (displayOffsets != prevDisplayOffsets) {
				prevDisplayOffsets = displayOffsets;
				ADDRESS_STRINGS.clear();
			}

			String key = ADDRESS_STRINGS.get(address);

			if (key == null) {
				if (displayOffsets) {
					key = "";
					int remaining;
					// The string is built from the least significant end in groups of 4, 2 or 1
					// digits. With 5 digits, 0x12345 gives "2345" and then "1".
					for (int offset = address, length = digits; length > 0; length -= remaining) {
						if (length >= 4) {
							key = getHexStringWord(offset & 0xFFFF) + key;
							remaining = 4;
							offset >>= 16;
						} else if (length >= 2) {
							key = getHexStringByte(offset & 0xFF) + key;
							remaining = 2;
							offset >>= 8;
						} else {
							// Only the last character of the byte string is kept, which gives a
							// single digit.
							key = getHexStringByte(offset & 0x0F).substring(1) + key;
							remaining = 1;
						}
					}
				} else {
					key = systemDebugger.romAddressToString(address);
				}

				// The two spaces on each side are part of the cached string.
				key = "  " + key + "  ";

				// ROM-style strings are recomputed on every call unless a cartridge is enabled.
				if (displayOffsets || systemDebugger.isCartridgeEnabled()) {
					ADDRESS_STRINGS.put(address, key);
				}
			}

			return key;
		}

		private void showCoverage(Component tableCellRendererComponent, int row) {
			Color coverageColor = getCoverageColor(row);

			if (coverageColor != null) {
				tableCellRendererComponent.setBackground(coverageColor);
			}
		}

		private void highlightSelectedWord(JLabel c, boolean highlightingAllWords) {
			String labelText = c.getText();
			String newText = "";
			if (!highlightingAllWords || highlighter == null) {
				newText = labelText.substring(0, selectedWordStart);
				newText = newText.replace(" ", "&nbsp;");
				labelText = labelText.substring(selectedWordStart);
				labelText = labelText.replace(" ", "&nbsp;");
			} else {
				// Leading HTML tags are copied unchanged, so the word offsets count only visible
				// text.
				while (!labelText.isEmpty() && '<' == labelText.charAt(0)) {
					newText += labelText.substring(0, labelText.indexOf('>') + 1);
					labelText = labelText.substring(labelText.indexOf('>') + 1);
				}

				int startingAt = 0;
				// Have to do this bit by bit in order to account for
				// html tags
				while (startingAt < selectedWordStart && labelText.indexOf('<') >= 0) {
					int needToGet = selectedWordStart - startingAt;
					// & 0xFFFF turns -1 into 0xFFFF
					int htmlTagStarts = labelText.indexOf('<') & 0xFFFF;
					int spaceStarts = labelText.indexOf('&') & 0xFFFF;
					int definitelyHasHtmlTags = Math.min(htmlTagStarts, spaceStarts);
					int amountFromPrefix = Math.min(needToGet, definitelyHasHtmlTags);
					startingAt += amountFromPrefix;
					newText += labelText.substring(0, amountFromPrefix);
					// Account for special characters due to formatting
					labelText = labelText.substring(amountFromPrefix);
					// prefix the special character
					while (!labelText.isEmpty() && ('&' == labelText.charAt(0) || '<' == labelText.charAt(0))) {
						// special character due to formatting
						if ('&' == labelText.charAt(0)) {
							newText += labelText.substring(0, labelText.indexOf(';') + 1);
							labelText = labelText.substring(labelText.indexOf(';') + 1);
							startingAt++;
						} else if ('<' == labelText.charAt(0)) {
							newText += labelText.substring(0, labelText.indexOf('>') + 1);
							labelText = labelText.substring(labelText.indexOf('>') + 1);
						}
					}
				}
			}

			// highlight matching word via HTML tags
			int amountForHighlighting = Math.min(selectedWordEnd - selectedWordStart, labelText.indexOf('<') & 0xFFFF);
			// This prevents substring from throwing when the selection runs past the remaining
			// text.
			if (amountForHighlighting <= labelText.length()) {
				labelText = newText + "<font color =\"white\" style=\"background-color:blue\">"
						+ labelText.substring(0, amountForHighlighting) + "</font>"
						+ labelText.substring(amountForHighlighting);
			}
			if (!labelText.startsWith("<html>")) {
				labelText = "<html>" + labelText + "</html>";
			}
			c.setText(labelText);
		}

		private void showDisplacement(Z80Instruction instruction, JLabel c) {
			if (!instruction.hasDisplacement()) {
				return;
			}
			String displacement = "";
			if (instruction.getDisplacement() > 0) {
				displacement = "+" + Integer.toString(instruction.getDisplacement());
			} else if (instruction.getDisplacement() < 0) {
				displacement = Integer.toString(instruction.getDisplacement());
			}
			// The prefix picks the register index: 0xDD gives (6 & 0b101) = 4, and 0xFD gives (7 &
			// 0b101) = 5.
			int displacedAddress = systemDebugger.getRegisterValue((instruction.getPrefix() >> 5) & 0b101)
					+ instruction.getDisplacement();

			// The sum wraps to 16 bits, so 0xFFF0 + 0x20 becomes 0x0010.
			displacedAddress &= 0xFFFF;
			String address = null;

			if (systemDebugger.isRAMaddress(displacedAddress)) {
				address = getRamLabel(systemDebugger.mapAddress(displacedAddress));
			} else if (systemDebugger.isROMaddress(displacedAddress)) {
				address = getLabel(displacedAddress);
			}
			if (address != null) {
				c.setText(
						c.getText() + "\t; "
								+ systemDebugger.getRegisterNames()[(instruction.getPrefix() >> 5) & 0b101]
										.toLowerCase()
								+ displacement + " = " + address);
			} else {
				c.setText(c.getText() + "\t; "
						+ systemDebugger.getRegisterNames()[(instruction.getPrefix() >> 5) & 0b101].toLowerCase()
						+ displacement + " = $" + Integer.toHexString(displacedAddress).toUpperCase());
			}
		}

		private void showAddressAndByteCode(Z80Disassembler.SourceLine sourceLine, JLabel c) {

			// This compares by reference, so the derived colors are rebuilt only when a different
			// background object appears. XOR with DARK_GRAY turns a black foreground into
			// 0x404040.
			if (getBackground() != prevBackground) {

				addressForeground = new Color(getForeground().getRGB() ^ Color.DARK_GRAY.getRGB());
				addressForegroundLighter = new Color(getForeground().getRGB() ^ Color.GRAY.getRGB());
			}

			prevBackground = getBackground();

			boolean displayAddress = Boolean.parseBoolean(properties.getProperty("DebuggerShowAddresses"));
			if (sourceLine.getInstruction() != null
					&& Boolean.parseBoolean(properties.getProperty("DebuggerShowByteCode"))) {
				
				if (Boolean.parseBoolean(
						properties.getProperty("DebuggerBoldAddressAndByteCode"))) {
					c.setFont(getFont().deriveFont(Font.BOLD));

					if (Boolean.parseBoolean(
							properties.getProperty("DebuggerGrayAddressAndByteCode"))) {
						c.setForeground(addressForegroundLighter); 
					}
				} else {
					if (Boolean.parseBoolean(
							properties.getProperty("DebuggerGrayAddressAndByteCode"))) {
						c.setForeground(addressForeground); 
					}
				}
				
				StringBuilder outputString = new StringBuilder();

				if (displayAddress) {
					outputString.append(getAddressString(sourceLine.getAddress()));
				}

				for (int i = 0; i < sourceLine.getSize(); i++) {
					// This reads memory directly at address + i for each instruction byte.
					outputString.append(' ').append(getHexStringByte(memory[sourceLine.getAddress() + i]));
				}
				outputString.append("  ");
				c.setText(outputString.toString());
			} else if (displayAddress) {

				if (Boolean.parseBoolean(
						properties.getProperty("DebuggerBoldAddressAndByteCode"))) {
					c.setFont(getFont().deriveFont(Font.BOLD));

					if (Boolean.parseBoolean(
							properties.getProperty("DebuggerGrayAddressAndByteCode"))) {
						c.setForeground(addressForegroundLighter);
					}
				} else {
					if (Boolean.parseBoolean(
							properties.getProperty("DebuggerGrayAddressAndByteCode"))) {
						c.setForeground(addressForeground); 
					}
				}
				c.setText(getAddressString(sourceLine.getAddress()));
			}
		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
				int row, int column) {

			Component tableCellRendererComponent = super.getTableCellRendererComponent(table, value, isSelected,
					hasFocus, row, column);

			JComponent c = tableCellRendererComponent instanceof JComponent ? (JComponent) tableCellRendererComponent
					: null;

			if (c != null) {
				c.setBorder(null);
			}

			// Column 1 holds the SourceLine for the row, and rows without one keep the default
			// rendering.
			if (!(table.getValueAt(row, 1) instanceof Z80Disassembler.SourceLine)) {
				return tableCellRendererComponent;
			}

			Z80Disassembler.SourceLine sourceLine = (Z80Disassembler.SourceLine) table.getValueAt(row, 1);

			// The renderer component is reused, so unselected cells must drop colors left over
			// from the previous cell.
			if (!isSelected) {
				tableCellRendererComponent.setForeground(table.getForeground());
				tableCellRendererComponent.setBackground(table.getBackground());
			}

			if (sourceLine == null) {
				return tableCellRendererComponent;
			}

			// The highlight wins over selection and over the current-line colors. Negative values
			// mean nothing is highlighted.
			if (addressToHighlight >= 0 && addressToHighlight == sourceLine.getAddress()) {
				tableCellRendererComponent.setForeground(table.getForeground());
				tableCellRendererComponent.setBackground(COLOR_HIGHLIGHT);
			} else if (!isSelected) {
				// Every row within the current instruction's bytes counts as the current line.
				if (address >= sourceLine.getAddress() && address < sourceLine.getAddress() + sourceLine.getSize()) {
					tableCellRendererComponent.setForeground(getCurrentLineForeground());
					tableCellRendererComponent.setBackground(getCurrentLineBackground());
				} else if (systemDebugger.isSuspended()
						&& Boolean.parseBoolean(properties.getProperty("DebuggerHighlightTrace"))) {

					CyclicIntStack trace = getTrace();
					int index = trace.indexOf(sourceLine.getAddress());
					int size = trace.size();
					if (index >= 0) {

						// The trace position is scaled onto 0..97. With size 11, index 5 gives
						// 5*97/10 = 48.
						tableCellRendererComponent.setBackground(getColorTrace(index * (COLORS_TRACE.length - 1) / (size - 1)));
					} else if (Boolean.parseBoolean(properties.getProperty("DebuggerShowCoverage"))) {
						showCoverage(tableCellRendererComponent, row);
					}
				} else if (Boolean.parseBoolean(properties.getProperty("DebuggerShowCoverage"))) {
					showCoverage(tableCellRendererComponent, row);
				}
			}

			if (tableCellRendererComponent instanceof JLabel) {
				boolean highlightingAllWords = highlighting
						&& (highlightWhileRunning || systemDebugger.isSuspended() || systemDebugger.isStepping());
				JLabel c2 = (JLabel) tableCellRendererComponent;

				// Column 0 shows the address and byte code, and only for rows with a non-negative
				// address.
				if (column < 1 && sourceLine.getAddress() >= 0) {
					showAddressAndByteCode(sourceLine, c2);
				} else {

					if (value instanceof Z80Disassembler.SourceLine) {
						Z80Instruction instruction = ((Z80Disassembler.SourceLine) value).getInstruction();
						// Branch arrows are tracked only for instructions in the 8 bytes starting
						// at the program counter.
						if (sourceLine.getAddress() >= address && sourceLine.getAddress() - address < 8) {
							int i2 = 0;
							// This finds the slot already used by this instruction and frees slots
							// whose source has left the 8-byte window.
							for (int i = 0; i < branchArrowSources.length; i++) {
								if (branchArrowSources[i] == sourceLine.getAddress()) {
									i2 = i;
								}
								if (branchArrowSources[i] < address || branchArrowSources[i] - address >= 8) {
									branchArrowSources[i] = -1;
								}
							}

							// If no slot holds this instruction, the first free slot (-1) is
							// taken. i2 ends at the array length when all four are in use.
							if (branchArrowSources[i2] != sourceLine.getAddress()) {
								for (i2 = 0; i2 < branchArrowSources.length
										&& branchArrowSources[i2] >= 0; i2++) {
								}
							}

							if (i2 < branchArrowSources.length && instruction != null
									&& (instruction.isBranch() || instruction.isRet())) {
								int destination = getDestination(sourceLine);
								// The destination must index tableRows, otherwise no arrow is
								// recorded.
								if (destination >= 0 && destination < tableRows.length) {
									branchArrowSources[i2] = sourceLine.getAddress();
									branchArrowSourceRows[i2] = tableRows[sourceLine.getAddress()];
									branchArrowDestinationRows[i2] = tableRows[destination];
									branchArrowConditionsMet[i2] = null;
									repaintRuler();
								}
							}

							if (instruction != null && instruction.isConditional()) {

								boolean condition = systemDebugger.isConditionMet(instruction.getCondition());
								if (highlightingAllWords && highlighter != null) {
									c2.setText(c2.getText() + (condition
											? "\t; condition <font color=\"green\">met</font>"
											: "\t; condition <font color=\"red\">unmet</font>"));
								} else {
									c2.setText(c2.getText() + (condition ? "\t; condition met" : "\t; condition unmet"));
								}
								if (i2 < branchArrowSources.length) {
									branchArrowConditionsMet[i2] = condition;

									// For an unmet condition, the arrow points to the row right
									// after this instruction.
									if (!condition) {
										branchArrowDestinationRows[i2] = tableRows[sourceLine.getAddress()
												+ sourceLine.getSize()];
									}
								}
							}

							if (address >= sourceLine.getAddress()
									&& address < sourceLine.getAddress() + sourceLine.getSize()
									&& systemDebugger.isBreakpointHit() && systemDebugger.getBreakpointMessage() != null) {

								if (highlightingAllWords && highlighter != null) {
									c2.setText(c2.getText() + "\t; <font color=\"red\">"
											+ systemDebugger.getBreakpointMessage() + "</font>");
								} else {
									c2.setText(c2.getText() + "\t; " + systemDebugger.getBreakpointMessage());
								}

							}
						}

						// Memory values and displacements are shown only within 0x80 bytes of the
						// program counter.
						if (Math.abs(sourceLine.getAddress() - address) < 0x80) {

							if (Boolean
									.parseBoolean(properties.getProperty("DebuggerDisplayMemoryValues"))
									&& instruction != null && instruction.isMemoryAccess()) {
								int register = instruction.getMemoryAccessRegister();
								// A 2-byte argument is used as is. Otherwise the high byte is 0xFF
								// and the low byte is the argument or the low byte of register 0,
								// so 0x12 gives 0xFF12.
								int argument = instruction.getArgSize() == 2 ? instruction.getArg()
										: 0xFF00 | (instruction.getArgSize() == 1 ? instruction.getArg()
												: systemDebugger.getRegisterValue(0) & 0xFF);
								String ramOrPortLabel = register < 0 ? getRamOrPortLabel(argument) : null;

								int memoryAccessAddress = getMemoryAccessAddress(instruction);

								String value2 = "";

								if (instruction.getMemoryAccessSize() == 2) {
									// The word is read little-endian, with the low byte at the
									// address and the high byte at the address + 1.
									value2 = getHexStringWord(
											(systemDebugger.peekByte(memoryAccessAddress + 1) << 8)
													| systemDebugger.peekByte(memoryAccessAddress));
								} else {
									value2 = getHexStringByte(systemDebugger.peekByte(memoryAccessAddress));
								}

								if (register < 0) {
									c2.setText(c2.getText() + "\t; (" + (ramOrPortLabel != null ? ramOrPortLabel
											: "$" + getHexStringWord(argument)) + ") = $" + value2);
								} else {
									String memoryName = systemDebugger.getRegisterNames()[register];

									if (instruction.hasDisplacement()) {
										memoryName += (instruction.getDisplacement() < 0
												? ("-" + (-instruction.getDisplacement()))
												: ("+" + instruction.getDisplacement()));
									}
									c2.setText(c2.getText() + "\t; " + memoryName + " = $"
											+ getHexStringWord(memoryAccessAddress) + ", (" + memoryName + ") = $" + value2);
								}
							} else if (instruction != null && instruction.getPrefix() > 0) {
								showDisplacement(instruction, c2);
							}
						}
					}

					// The highlighter gets the text with its tabs; the plain path expands each tab
					// to four spaces.
					if (value instanceof Z80Disassembler.SourceLine && highlightingAllWords && highlighter != null) {
						c2.setText(highlighter.highlight(c2.getText()));
					} else {

						// expand tabs to spaces
						c2.setText(c2.getText().replace("\t", "    "));
					}

					if (isSelected && isWordSelected()) {
						highlightSelectedWord(c2, highlightingAllWords);
					}

				}
			}

			// An over-wide cell gets a tooltip if it is a row with a negative address outside
			// column 1. Otherwise its column is widened.
			if (tableCellRendererComponent instanceof JComponent && tableCellRendererComponent
					.getPreferredSize().width > table.getColumnModel().getColumn(column).getWidth()) {

				if (sourceLine.getAddress() < 0 && column != 1) {

					((JComponent) tableCellRendererComponent).setToolTipText(value.toString());
				} else {
					resizeColumn(column, tableCellRendererComponent.getPreferredSize());
				}
			} else {
				((JComponent) tableCellRendererComponent).setToolTipText(null);
			}

			return tableCellRendererComponent;
		}
	}
    /**
     * Shows lines in two columns. Each row puts its SourceLine in exactly one column and
     * SourceLine.EMPTY_LINE in the other.
     */
    class DisassemblerTableModel extends DefaultTableModel {
        @Override
        public Object getValueAt(int row, int column) {
            // Rows outside lines, and null entries, render as empty instead of throwing.
            if (row >= 0 && row < lines.size()) {
                final SourceLine sourceLine = lines.get(row);
                if (sourceLine == null) {
                    return SourceLine.EMPTY_LINE;
                }
                if (column != getLineColumn(sourceLine, row)) {
                    return SourceLine.EMPTY_LINE;
                }
                return sourceLine;
            }
            return SourceLine.EMPTY_LINE;
        }

        private int getLineColumn(final SourceLine sourceLine, final int row) {
            // Lines without a code address go to column 0. The exception is comment lines that
            // lead into code, which stay in column 1 beside the instructions.
            if (sourceLine.getAddress() < 0 && !isCodeComment(row)) {
                return 0;
            }
            return 1;
        }

        /**
         * Skips null and comment lines until it reaches another line, and returns true only if
         * that line's address is 0 or more. An addressless line, or running off the end, gives
         * false. The recursion makes one call per consecutive comment line and repeats for every
         * cell queried.
         */
        private boolean isCodeComment(final int row) {
            if (row >= lines.size()) {
                return false;
            }
            final SourceLine line = lines.get(row);
            if (line == null || isCommentLine(line)) {
                return isCodeComment(row + 1);
            }
            if (line.getAddress() >= 0) {
                return true;
            }
            return false;
        }

        private boolean isCommentLine(final SourceLine line) {
            if (line == null) {
                return false;
            }
            // The first character above a space decides: ';' makes the line a comment and anything
            // else does not. Empty or all-blank strings are not comments.
            final String s = line.toString();
            for (int i = 0; i < s.length(); i++) {
                final char ch = s.charAt(i);
                if (ch == ';') {
                    return true;
                }
                if (ch > 32) {
                    return false;
                }
            }
            return false;
        }

        @Override
        public int getRowCount() {
            return lines.size();
        }

        @Override
        public int getColumnCount() {
            return 2;
        }

        @Override
        public String getColumnName(final int index) {
            return " ";
        }

        @Override
        public boolean isCellEditable(final int row, final int column) {
            return false;
        }
    }

    /**
     * Pairs a parsed expression with the text it came from. toString shows that text, while
     * evaluation uses the parsed tree.
     */
    final class Expression {
        private final CharSequence expressionString;
        private final expressions.Expression expression;
        private final SystemDebugger systemDebugger;

        public Expression(final SystemDebugger systemDebugger, final CharSequence expressionString) throws ParseException {
            this.systemDebugger = systemDebugger;
            this.expressionString = expressionString;
            // Throws ParseException on bad input. The second constructor skips parsing and relies
            // on the caller to pass a tree that matches the text.
            expression = new expressions.Expression(expressionString, SystemDebugger.getTokenizer());
        }

        public Expression(final SystemDebugger systemDebugger, final CharSequence expressionString, final expressions.Expression expression) {
            this.systemDebugger = systemDebugger;
            this.expressionString = expressionString;
            this.expression = expression;
        }

        public Expression wrapInRead() {
            // The text is wrapped the same way as the tree, so "HL" becomes "@(HL)".
            return new Expression(systemDebugger, "@(" + expressionString + ")", expression.wrapInRead());
        }

        public Set<String> getVariableNames() throws UnknownVariableException {
            final Set<String> names = expression.getVariableNames();
            getVariableValues(names);
            return names;
        }

        public Set<Expression> getReadLocations(final VariableProvider variables) throws UnknownVariableException {
            return wrap(expression.getReadLocations(variables));
        }

        public int getValue(final VariableProvider variables) throws UnknownVariableException {
            return expression.getValue(variables, systemDebugger.getFunctions());
        }

        public boolean isTrue(final VariableProvider variables) throws UnknownVariableException {
            return expression.isTrue(variables, systemDebugger.getFunctions());
        }

        public String getValueString(final VariableProvider variables) {
            return expression.getValueString(variables, systemDebugger.getFunctions());
        }

        public boolean isConstant(final VariableProvider variables) throws UnknownVariableException {
            return expression.isConstant(variables, systemDebugger.getFunctions());
        }

        public Expression optimize(final VariableProvider variables) throws UnknownVariableException {
            return new Expression(systemDebugger, expressionString, expression.optimize(variables, systemDebugger.getFunctions()));
        }

        /**
         * The no-argument forms read systemDebugger.getVariables() at each call, so results follow
         * the current variable values.
         */
        public Set<Expression> getReadLocations() throws UnknownVariableException {
            return getReadLocations(systemDebugger.getVariables());
        }

        public int getValue() throws UnknownVariableException {
            return getValue(systemDebugger.getVariables());
        }

        public boolean isTrue() throws UnknownVariableException {
            return isTrue(systemDebugger.getVariables());
        }

        public String getValueString() {
            return getValueString(systemDebugger.getVariables());
        }

        public boolean isConstant() throws UnknownVariableException {
            return isConstant(systemDebugger.getVariables());
        }

        public Expression optimize() throws UnknownVariableException {
            return optimize(systemDebugger.getVariables());
        }

        /**
         * Returns a read-only view over the given set, not a copy, so later changes to that set
         * show through. Each iteration builds fresh wrappers named by the inner expression's
         * toString. remove and add throw UnsupportedOperationException.
         */
        private Set<Expression> wrap(final Set<expressions.Expression> expressions) {
            final SystemDebugger systemDebugger = this.systemDebugger;
            return new AbstractSet<Expression>() {
                public Iterator<Expression> iterator() {
                    final Iterator<expressions.Expression> it = expressions.iterator();
                    return new Iterator<Expression>() {
                        public boolean hasNext() {
                            return it.hasNext();
                        }

                        public Expression next() {
                            final expressions.Expression expression = it.next();
                            return new Expression(systemDebugger, expression.toString(), expression);
                        }

                        public void remove() {
                            throw new UnsupportedOperationException();
                        }
                    };
                }

                public int size() {
                    return expressions.size();
                }
            };
        }

        public String toString() {
            return expressionString.toString();
        }
    }

    /**
     * Shared through the static findDialog. It is built once, with the first window passed to open
     * as its owner.
     */
    static class FindDialog extends JDialog {
        private final HistoryBox find = new HistoryBox("DebuggerFind", 16);
        private final JCheckBox checkBoxCS = new JCheckBox("Case sensitive");
        private final JCheckBox checkBoxWrapSearch = new JCheckBox("Wrap search");
        private final JCheckBox checkBoxWholeWord = new JCheckBox("Whole word");
        private final JCheckBox checkBoxSearchWhileTyping = new JCheckBox("Search while typing");
        private final JCheckBox checkBoxRegularExpression = new JCheckBox("Regular expression");

        private FindDialog(final Window owner) {
            super(owner, "Find");
            final HistoryBox find = this.find;
            final JCheckBox checkBoxCS = this.checkBoxCS;
            final JCheckBox checkBoxWrapSearch = this.checkBoxWrapSearch;
            final JCheckBox checkBoxWholeWord = this.checkBoxWholeWord;
            final JCheckBox checkBoxSearchWhileTyping = this.checkBoxSearchWhileTyping;
            final JCheckBox checkBoxRegularExpression = this.checkBoxRegularExpression;
            final JPanel findWhatPanel = new JPanel(new GridLayout(1, 2));
            findWhatPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
            findWhatPanel.add(new JLabel("Find:"));
            findWhatPanel.add(find);
            this.add(findWhatPanel, "North");
            final JPanel matchOptions = new JPanel(new GridLayout(3, 2));
            matchOptions.setBorder(BorderFactory.createTitledBorder("Options"));
            matchOptions.add(checkBoxCS);
            matchOptions.add(checkBoxWrapSearch);
            matchOptions.add(checkBoxWholeWord);
            matchOptions.add(checkBoxSearchWhileTyping);
            matchOptions.add(checkBoxRegularExpression);
            matchOptions.add(checkBoxRegularExpression);
            this.add(matchOptions, "Center");
            final JPanel buttonPanel = new JPanel(new GridLayout(2, 2));
            buttonPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
            final JLabel status = new JLabel();
            final JButton findPreviousButton = new JButton(new DebuggerFindPreviousAction(this, "Find Previous", status, find, checkBoxCS, checkBoxWrapSearch, checkBoxWholeWord, checkBoxRegularExpression));
            final JButton findNextButton = new JButton(new DebuggerFindNextAction(this, "Find Next", status, find, checkBoxCS, checkBoxWrapSearch, checkBoxWholeWord, checkBoxRegularExpression));
            final JButton cancelButton = new JButton(new DebuggerFindCloseAction(this, "Close"));
            // Input map 1 is WHEN_ANCESTOR_OF_FOCUSED_COMPONENT and key code 27 is Escape, so
            // Escape closes the dialog from any focused field.
            getRootPane().getInputMap(1).put(KeyStroke.getKeyStroke(27, 0), "Close");
            getRootPane().getActionMap().put("Close", cancelButton.getAction());
            // 1 is HIDE_ON_CLOSE: closing only hides the dialog, so the shared instance and its
            // history are kept for the next open.
            setDefaultCloseOperation(1);
            buttonPanel.add(findPreviousButton);
            buttonPanel.add(findNextButton);
            buttonPanel.add(status);
            buttonPanel.add(cancelButton);
            this.add(buttonPanel, "South");
            this.pack();
            this.setLocationRelativeTo(owner);
            // Enter runs Find Next.
            this.getRootPane().setDefaultButton(findNextButton);
            this.loadState(Emulicious.getProperties());
            ((JTextComponent)find.getEditor().getEditorComponent()).getDocument().addDocumentListener(new DebuggerSearchWhileTypingListener(this, checkBoxSearchWhileTyping, status, find, checkBoxCS, checkBoxWrapSearch, checkBoxWholeWord, checkBoxRegularExpression));
        }

        public void loadState(final Properties properties) {
            this.find.loadHistory(Emulicious.getProperties());
            // A missing key gives Boolean.parseBoolean(null), which is false, so each option
            // starts unchecked.
            this.checkBoxCS.setSelected(Boolean.parseBoolean(properties.getProperty("DebuggerFindCaseSensitive")));
            this.checkBoxWrapSearch.setSelected(Boolean.parseBoolean(properties.getProperty("DebuggerFindWrapSearch")));
            this.checkBoxWholeWord.setSelected(Boolean.parseBoolean(properties.getProperty("DebuggerFindWholeWord")));
            this.checkBoxSearchWhileTyping.setSelected(Boolean.parseBoolean(properties.getProperty("DebuggerFindSearchWhileTyping")));
            this.checkBoxRegularExpression.setSelected(Boolean.parseBoolean(properties.getProperty("DebuggerFindRegularExpression")));
        }

        public void saveState(final Properties properties) {
            this.find.saveHistory(properties);
            // These keys must match the ones read in loadState.
            properties.setProperty("DebuggerFindCaseSensitive", Boolean.toString(this.checkBoxCS.isSelected()));
            properties.setProperty("DebuggerFindWrapSearch", Boolean.toString(this.checkBoxWrapSearch.isSelected()));
            properties.setProperty("DebuggerFindWholeWord", Boolean.toString(this.checkBoxWholeWord.isSelected()));
            properties.setProperty("DebuggerFindSearchWhileTyping", Boolean.toString(this.checkBoxSearchWhileTyping.isSelected()));
            properties.setProperty("DebuggerFindRegularExpression", Boolean.toString(this.checkBoxRegularExpression.isSelected()));
        }

        public static void open(final Window window) {
            // Later calls with another window reuse this dialog and keep its first owner.
            if (findDialog == null) {
                findDialog = new FindDialog(window);
            }
            findDialog.find.requestFocus();
            findDialog.setVisible(true);
        }
    }

    class StackListModel extends DefaultListModel<Object> {
        private final String[] REGISTER_STRINGS;
        private final util.map.HashMap<String> ADDRESS_STRINGS;
        private final util.map.HashMap<String> ADDRESS_VALUE_STRINGS;

        {
            ADDRESS_STRINGS = new util.map.HashMap<String>();
            ADDRESS_VALUE_STRINGS = new util.map.HashMap<String>();
        }

        StackListModel() {
            final String[] registerNames = systemDebugger.getRegisterNames();
            int limit;
            // count the leading registers that are not additional ones
            for (limit = 0; limit < registerNames.length && !systemDebugger.isAdditionalRegister(limit); ++limit) {}
            // Only the registers before the first additional one get a label. Any index at or past
            // this length must be checked before it is used on REGISTER_STRINGS.
            REGISTER_STRINGS = new String[limit];
            for (int i = 0; i < REGISTER_STRINGS.length; ++i) {
                REGISTER_STRINGS[i] = "  (" + registerNames[i] + ")";
            }
        }

        private final String getAddressString(final int address) {
            // Strings are cached per address and never removed, so later calls reuse the same
            // instance.
            String addressString = ADDRESS_STRINGS.get(address);
            if (addressString == null) {
                addressString = getHexStringWord(address) + ": ";
                ADDRESS_STRINGS.put(address, addressString);
            }
            return addressString;
        }

        private final String getAddressValueString(final int address, final int word) {
            // With a 16-bit address and word, shifting the address into the upper half gives every
            // pair its own key. An address of 0x8000 or more makes the key negative, but it is
            // still unique.
            final int key = (address << 16) | word;
            String addressValueString = ADDRESS_VALUE_STRINGS.get(key);
            if (addressValueString == null) {
                addressValueString = getAddressString(address) + getHexStringWord(word);
                ADDRESS_VALUE_STRINGS.put(key, addressValueString);
            }
            return addressValueString;
        }

        @Override
        public Object getElementAt(final int index) {
            // List index 0 is the highest stack slot. With getSize() 128, index 0 reads
            // getStackStart()+254 and index 127 reads getStackStart(). Adding SP & 1 keeps every
            // slot on the same byte parity as SP, so an odd SP still reads whole pushed words.
            final int address = systemDebugger.getStackStart() + (getSize() - index - 1) * 2 + (systemDebugger.getSP() & 0x1);
            // Stack words are little-endian: the byte at address is the low half and the byte at
            // address+1 is the high half.
            final int word = (systemDebugger.peekByte(address + 1) << 8) | systemDebugger.peekByte(address);
            // The shown address takes its high bits from SP-1 and its low bits from the slot,
            // which relies on getStackLength() being a power of two. With SP 0xDFF0, length 0x100
            // and a slot low byte of 0x42, it shows 0xDF42.
            final int addr = (systemDebugger.getSP() - 1 & 0xFFFF & ~(systemDebugger.getStackLength() - 1)) | (address & systemDebugger.getStackLength() - 1);
            final int source = systemDebugger.getStackSource(address);
            if (source >= 0) {
                // Defaulting to REGISTER_STRINGS.length marks the source as unknown. The checks
                // below turn that into "(??)", or into the program counter's name when the slot
                // has a stack label.
                int highestRegisterIndexFromPush = REGISTER_STRINGS.length;
                final Z80Instruction instruction = getInstruction(source);
                // Masking with 0xCF matches the four Z80 PUSH opcodes 0xC5, 0xD5, 0xE5 and 0xF5.
                // Bits 4 and 5 then give the pushed pair as index 0 to 3.
                if (instruction != null && (instruction.getOpCode() & 0xCF) == 0xC5) {
                    highestRegisterIndexFromPush = (instruction.getOpCode() >> 4 & 0x3);
                    if (highestRegisterIndexFromPush == 2) {
                        // Index 2 is the HL slot, and a prefix moves it past the four pairs: 0xDD
                        // >> 5 & 5 gives 4, and 0xFD >> 5 & 5 gives 5. Without a prefix it stays
                        // 2.
                        highestRegisterIndexFromPush = ((instruction.getPrefix() != 0) ? (instruction.getPrefix() >> 5 & 0x5) : 2);
                    }
                }
                else if (instruction != null && instruction.getOpCode() == 0xE3) {
                    highestRegisterIndexFromPush = 2;
                    if (instruction.getPrefix() > 0) {
                        highestRegisterIndexFromPush = (instruction.getPrefix() >> 5 & 0x5);
                    }
                }
                else if (instruction != null && instruction.isCall()) {
                    highestRegisterIndexFromPush = systemDebugger.indexOfPC();
                }
                final String stackLabel = getStackLabel(address);
                if (stackLabel != null) {
                    // Labelled slots never show "(??)": an unknown or out-of-range index falls
                    // back to the program counter's index.
                    if (highestRegisterIndexFromPush >= REGISTER_STRINGS.length) {
                        highestRegisterIndexFromPush = systemDebugger.indexOfPC();
                    }
                    return stackLabel + ": " + getAddressValueString(addr, word) + REGISTER_STRINGS[highestRegisterIndexFromPush];
                }
                if (highestRegisterIndexFromPush >= REGISTER_STRINGS.length) {
                    return getAddressValueString(addr, word) + "  (??)";
                }
                return getAddressValueString(addr, word) + REGISTER_STRINGS[highestRegisterIndexFromPush];
            }
            else {
                // Slots with a negative source get no register suffix at all.
                return getAddressValueString(addr, word);
            }
        }

        public int getSize() {
            // Rounds up to whole words: a length of 0x100 gives 128 rows and 0x101 gives 129.
            return (systemDebugger.getStackLength() + 1) / 2;
        }
    }
}
