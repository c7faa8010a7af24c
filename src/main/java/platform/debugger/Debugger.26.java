package platform.debugger;
import assembler.SourceMap;
import assembler.Z80Instruction;
import disassembler.SectionProvider;
import disassembler.Symbols;
import disassembler.Z80Disassembler;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.KeyboardFocusManager;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import javax.swing.BorderFactory;
import javax.swing.JMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.plaf.basic.BasicSplitPaneDivider;
import javax.swing.plaf.basic.BasicSplitPaneUI;
import platform.Emulicious;
import platform.MemoryEditor;
import util.map.HashIntBiMap;
import util.map.IntBiMap;

public class Debugger implements SystemDebugger.SystemListener, SystemDebugger.BreakpointListener, SystemDebugger.MessageReceiver {
  /**
   * Shared fixed-size placeholder list, also used by cleanUp to reset lines.
   */
  private static final List<Z80Disassembler.SourceLine> DISASSEMBLING = Arrays.asList(Z80Disassembler.SourceLine.DISASSEMBLING);

  private static final Color CONDITION_MET_COLOR = new Color(0, 128, 0);
  private static final Color WINDOW_BACKGROUND_DARK_MODE = new Color(0x33393b);
  private static final Color WINDOW_FOREGROUND_DARK_MODE = new Color(0xe0e0e0);
  private static final Color LINE_BORDER_COLOR_DARK_MODE = new Color(0x1b1f20);
  private static final Border LINE_BORDER_DARK_MODE = BorderFactory.createLineBorder(LINE_BORDER_COLOR_DARK_MODE);
  /**
   * The alpha channel is used. 0x80 gives about half opacity over the RGB value 0x804000.
   */
  static final Color COLOR_HIGHLIGHT = new Color(0x80804000, true);

  private final JTable table;

  SystemDebugger systemDebugger;
  private int[] tableRows;
  private IntBiMap tableRAMrows = new HashIntBiMap();
  private IntBiMap tableSRAMrows = new HashIntBiMap();
  private IntBiMap tablePortRows = new HashIntBiMap();
  private int[] memory;
  private List<Z80Disassembler.SourceLine> lines = DISASSEMBLING;
  private Map<String, List<Symbols.Symbol>> symbols = new HashMap<>();
  private SectionProvider sectionProvider;
  private List<Symbols.Symbol> ramSymbols = Collections.emptyList();
  private util.map.HashMap<List<String>> labels = new util.map.HashMap<List<String>>();

  /**
   * Negative means no highlight arrow. The flow arrow model tests it with >= 0.
   */
  private int addressToHighlight = -2;
  private int addressToHighlightSourceRow;
  /**
   * Four branch arrow slots. A negative source marks a slot as unused, and a null condition marks
   * it as unknown.
   */
  private int[] branchArrowSources = new int[4];
  private int[] branchArrowSourceRows = new int[4];
  private int[] branchArrowDestinationRows = new int[4];
  private Boolean[] branchArrowConditionsMet = new Boolean[4];

  private LinkedList<Integer> backwardStack = new LinkedList<Integer>();
  private LinkedList<Integer> forwardStack = new LinkedList<Integer>();

  static Debugger debugger;
  private static boolean dapDebugging;

  /** Dialog for the find commands. */
  private static FindDialog findDialog;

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

  class DebuggerCallStackModel implements CallStackList.CallStackModel {
    private final List<StackFrame> stackFrames = new ArrayList<StackFrame>();

    @Override
    public int getElementCount() {
      return stackFrames.size();
    }

    @Override
    public String getName(int index) {
      // Indices past the end give null here and 0 in the getters below, never an exception.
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

    public void update() {
      stackFrames.clear();
      Deque<StackFrame> currentStackFrames = getCurrentStackFrames();
      while (!currentStackFrames.isEmpty()) {
        // removeLast reverses the deque, so index 0 holds the deque's last element.
        stackFrames.add(currentStackFrames.removeLast());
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

  class DebuggerMenu extends JMenu {
    public DebuggerMenu(String text) {
      super(text);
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
      // Dark mode is inferred when the table's red channel is lower than this component's default
      // background. super.getBackground() is needed because the overridden getBackground() calls
      // back into this method and would recurse.
      if (table != null && super.getBackground() != null && table.getBackground().getRed() < super.getBackground().getRed()) {
        return true;
      }
      return false;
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

}
