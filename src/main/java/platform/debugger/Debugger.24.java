package platform.debugger;
import assembler.HexStrings;
import assembler.Z80Instruction;
import common.MenuItem;
import common.Properties;
import disassembler.SectionProvider;
import disassembler.Symbols;
import disassembler.Z80Disassembler;
import java.awt.Color;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import patching.IPS;

import platform.AnonymousLabelRejector;
import platform.Emulicious;
import platform.LabelProvider;
import platform.LabelProviderUtilities;
import platform.TabbedPane;
import platform.plotting.DynamicPlotModel;
import system.RamRomMap;
import util.queue.CyclicIntBuffer;
import util.queue.CyclicIntStack;

public class Debugger implements SystemDebugger.SystemListener, SystemDebugger.BreakpointListener, SystemDebugger.MessageReceiver {

	/**
	 * One slot per 16-bit value, filled lazily by getHexStringWord.
	 */
	static final String[] HEX_STRINGS_WORD = new String[65536];

	private JTable breakpoints;

	private final TabbedPane southTabbedPane;

	/**
	 * MIN_VALUE never equals a selected tab index, so breakpoint repaints are skipped until the
	 * tab index is assigned.
	 */
	int breakpointsTabIndex = Integer.MIN_VALUE;

	private final JToggleButton logBreakpoints = new JToggleButton();

	SystemDebugger systemDebugger;

	private DebuggerTestCaseExecutor testCaseExecutor;

	private boolean determineSections = true;

	private String currentLabel;

	private final CyclicIntBuffer cpuUsage = new CyclicIntBuffer(256);

	private final DynamicPlotModel cpuUsageModel = new DynamicPlotModel(cpuUsage, Integer.valueOf(1));

	private int[] memory;

	private List<Z80Disassembler.SourceLine> lines = Debugger.DISASSEMBLING;

	private SectionProvider sectionProvider;

	private util.map.Map<String> portNames;

	private util.map.HashMap<List<String>> labels = new util.map.HashMap<>();

	/**
	 * Indexes 0 to 97, filled lazily by getColorTrace.
	 */
	static final Color[] COLORS_TRACE = new Color[98];

	private Color currentLineBackground = Color.CYAN;

	private File sourceFile;

	private final Properties properties;

	private int address = -2;

	final Window window;

	static Debugger debugger;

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

	private boolean interruptJustTaken;

	private List<String> poppedStackLabels = new ArrayList<>();
	private List<Integer> poppedReturnPCs = new ArrayList<>();

	private List<String> exPoppedStackLabels = new ArrayList<>();
	private List<Integer> exPoppedReturnAddresses = new ArrayList<>();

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

}
