package platform.debugger;

import common.Properties;
import disassembler.Z80Disassembler;
import events.EventViewerTable;
import java.awt.Component;
import java.awt.KeyEventDispatcher;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import platform.Emulicious;
import platform.LabelProvider;
import platform.MemoryEditor;
import platform.TabbedPane;

public class Debugger implements SystemDebugger.SystemListener, SystemDebugger.BreakpointListener, SystemDebugger.MessageReceiver {
	private final TabbedPane southTabbedPane;
	private final JTable table;
	private final DebuggerCallStackModel callStackModel;
	private final CallStackList callStack;
	private final JLabel interrupts;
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

	private final Properties properties;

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
				expressions_2.repaint();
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

	private static final List<String> NO_LABELS = Collections.emptyList();

	private int[] tableRows;
	private JTable registers, expressions_2;
	private boolean determineSections = true;
	private final JLabel overviewRuler;
	private MemoryEditor memoryEditor;
	final Window window;
	private EventViewerTable eventViewer;
	/**
	 * MIN_VALUE never matches a tab index, so these refreshes stay off until the index is
	 * assigned.
	 */
	int expressionsTabIndex = Integer.MIN_VALUE;
	int memoryEditorTabIndex = Integer.MIN_VALUE;
	int eventsTabIndex = Integer.MIN_VALUE;
	private final TabbedPane westTabbedPane = new DebuggerTabbedPane();
	static Debugger debugger;

	SystemDebugger systemDebugger;
	private final VariablesTree variablesTree;
	private final JList<Object> stack;
	private int address = -2;
	private DebuggerTestCaseExecutor testCaseExecutor;
}
