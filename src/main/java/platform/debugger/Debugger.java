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

@SuppressWarnings("serial")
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
	 * Maps menu items on the menu bar to their corresponding buttons on the toolbar by identity
	 */
	private final Map<JMenuItem,AbstractButton> TOOL_BAR_MENU_MAP = new IdentityHashMap<JMenuItem,AbstractButton>();

	/**
	 * Immutable empty list of labels
	 */
	private static final List<String> NO_LABELS = Collections.emptyList();
	
	private static final Color CONDITION_MET_COLOR = new Color(0, 128, 0);

	private static final Color CODE_COLOR = new Color(0x265F7F);
	private static final Color DATA_COLOR = Color.RED;
	private static final Color ASM_COLOR = new Color(0x4040FF);
	private static final Color INCLUDE_COLOR = new Color(0x4040FF);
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
	
	static final Color[] COLORS_TRACE = new Color[0x62];
	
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

	private final JTable table; // the main table - disassembly

	private JTable registers;

	private JTable expressions;
	
	private JTable breakpoints;

	private MemoryEditor memoryEditor;
	
	private EventViewerTable eventViewer;
	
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
	
	// indexes of tabs
	int breakpointsTabIndex = Integer.MIN_VALUE;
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

	SystemDebugger systemDebugger;

	// menu items
	
	private final MenuItem menuItemSaveAs = new MenuItem("Save As...", 's');
	private final MenuItem menuItemLoadSymbols = new MenuItem("Load Symbols...", 'l');
	private final MenuItem menuItemReloadSymbols = new MenuItem("Reload Symbols", 'r');
	private final MenuItem menuItemGoTo = new MenuItem("Go To", 'g');
	private final MenuItem menuItemGotoCurrentInstruction = new MenuItem("Go To Current Instruction", 'c');
	private final MenuItem menuItemGoToDestination = new MenuItem("Go To Destination", 'd');
	private final MenuItem menuItemReferenceHierarchy = new MenuItem("Open Reference Hierarchy", 'h');
	private final MenuItem menuItemOpenInMemoryEditor = new MenuItem("Open in Memory Editor", 'm');
	private final MenuItem menuItemSelectReferencedMemory = new MenuItem("Select Referenced Memory", 'e');
	private final MenuItem menuItemWatch = new MenuItem("Watch", 'w');
	private final MenuItem menuItemFind = new MenuItem("Find...", 'f');
	private final MenuItem menuItemPrevAddress = new MenuItem("Previous Address in Trace", 'p');
	private final MenuItem menuItemNextAddress = new MenuItem("Next Address in Trace", 'n');
	private final MenuItem menuItemBack = new MenuItem("Back", 'k');
	private final MenuItem menuItemForward = new MenuItem("Forward", 'o');;
	private final JMenu menuRun;
	private final MenuItem menuItemResume = new MenuItem("Resume", 'e');
	private final MenuItem menuItemSuspend = new MenuItem("Suspend", 's');
	private final MenuItem menuItemStepInto = new MenuItem("Step Into", 'i');
	private final MenuItem menuItemStepOver = new MenuItem("Step Over", 'o');
	private final MenuItem menuItemStepReturn = new MenuItem("Step Return", 'r');
	private final MenuItem menuItemAdvanceFrame = new MenuItem("Advance Frame", 'f');
	private final MenuItem menuItemRunToLine = new MenuItem("Run To Line", 'l');
	private final JCheckBoxMenuItem menuItemSuspendOnOpen = new JCheckBoxMenuItem("Suspend On Open");
	private final JCheckBoxMenuItem menuItemBringToTopUponSuspend = new JCheckBoxMenuItem("Bring To Top Upon Suspend");
	private final MenuItem menuItemUndo = new MenuItem("Undo");
	private final MenuItem menuItemRedo = new MenuItem("Redo");
	private final MenuItem menuItemJumpToLine = new MenuItem("Jump To Line", 'j');
	private final MenuItem menuItemToggleBreakpoint = new MenuItem("Toggle Breakpoint", 'b');
	private final MenuItem menuItemBreakpoints = new MenuItem("Breakpoints", 'b');
	private final MenuItem menuItemTracer = new MenuItem("Trace Logger", 't');
	private final MenuItem menuItemProfiler = new MenuItem("Profiler", 'p');
	private final MenuItem menuItemCoverage = new MenuItem("Coverage", 'g');
	private final MenuItem menuItemPlotter = new MenuItem("Plotter", 'o');
	private final MenuItem menuItemRamWatch = new MenuItem("RAM Watch", 'w');
	private final MenuItem menuItemRamSearch = new MenuItem("RAM Search", 'e');
	private final MenuItem menuItemExpressionsHelp = new MenuItem("Expressions", 'e');
	
	private final JToolBar toolBar;
	
	private final DefaultTableModel expressionsTableModel;
	
	private DebuggerTestCaseExecutor testCaseExecutor;

	/**
	 * Table row indexes to memory addresses
	 */
	private int[] tableRows;

	/**
	 * Table RAM row indexes to memory addresses
	 */
	private IntBiMap tableRAMrows = new HashIntBiMap();

	/**
	 * Table SRAM row indexes to memory addresses
	 */
	private IntBiMap tableSRAMrows = new HashIntBiMap();

	/**
	 * Table port row indexes to memory addresses
	 */
	private IntBiMap tablePortRows = new HashIntBiMap();

	private boolean determineSections = true;

	// debugging
	private String currentLabel;
	private String[] stackLabels;
	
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
	private final DynamicPlotModel cpuUsageModel = new DynamicPlotModel(cpuUsage, 1);
	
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
	
	private util.map.Map<String> portNames;
	
	private Map<String,Integer> portAddresses = new HashMap<String,Integer>();

	private List<Symbols.Symbol> ramSymbols = Collections.emptyList();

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

	/**
	 * The highlighter that is in use
	 */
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
	 * Darker variant of {@link #currentLineBackground}
	 */
	private Color darkerCurrentLineBackground = currentLineBackground.darker();

	/**
	 * Brighter variant of {@link #currentLineBackground}
	 */
	private Color brighterCurrentLineBackground = currentLineBackground.brighter();

	private boolean disableBringToTopUponSuspend = false;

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

	// memory contents
	private int[] memory;

	private List<Z80Disassembler.SourceLine> lines = DISASSEMBLING;

	// address and row number mapping
	private int address = -2;
	
	/**
	 * Address to highlight regardless of the current address
	 */
	private int addressToHighlight = -2;
	
	/**
	 * The row of the address to highlight
	 */
	private int addressToHighlightSourceRow;
	
	/**
	 * Parallel arrays: one index describes one branch arrow across all four, so they must keep the
	 * same length.
	 */
	private int[] branchArrowSources = new int[4];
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

	// navigation stack
	private LinkedList<Integer> backwardStack = new LinkedList<Integer>();
	private LinkedList<Integer> forwardStack = new LinkedList<Integer>();

	private int lastTraceIndex;

	/**
	 * Whether the outline is dirty
	 */
	private boolean outlineDirty;
	
	/**
	 * Whether the disassembly is being updated
	 */
	private volatile boolean updatingDisassembly = true;
	
	/**
	 * Whether sources are loading
	 */
	volatile boolean loadingSources;
	
	/**
	 * Whether sources loading is canceled
	 */
	volatile boolean cancelLoadingSources;
	
	final Window window;
	
	// singleton
	static Debugger debugger;

	private static boolean forceLoadSources;
	private static boolean forceSuspendOnOpen;

	/**
	 * Whether to debug using Debug Adapter Protocol (DAP)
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

	private final TableModelListener repaintTableModelListener = new TableModelListener() {
		@Override
		public void tableChanged(TableModelEvent ev) {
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
	
	class DebuggerCallStackModel implements CallStackList.CallStackModel {
		private final List<StackFrame> stackFrames = new ArrayList<StackFrame>();
		
		@Override
		public int getElementCount() {
			return stackFrames.size();
		}

		@Override
		public String getName(int index) {
			// Indexes at or past the end give null or 0 instead of throwing. A negative index
			// still throws.
			return index < stackFrames.size() ? stackFrames.get(index).getName() : null;
		}

		@Override
		public int getAddress(int index) {
			return index < stackFrames.size() ? stackFrames.get(index).getAddress() : 0;
		}

		@Override
		public int getStackFrameStart(int index) {
			return index < stackFrames.size() ? stackFrames.get(index).getBegin() : 0;
		}

		/**
		 * Frames are taken from the tail of the deque, so stackFrames holds them in reverse deque
		 * order. The deque from getCurrentStackFrames is emptied.
		 */
		public void update() {
			stackFrames.clear();
			final Deque<StackFrame> currentStackFrames = getCurrentStackFrames();
			while (!currentStackFrames.isEmpty())
				stackFrames.add(currentStackFrames.removeLast());
		}
	}
}
