package platform.debugger;
import common.KeySettings;
import common.Properties;
import common.PropertyBasedKeySettings;
import common.ScreenUtilities;

import components.OutputListener;
import highlighting.Highlighter;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.RootPaneContainer;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;
import platform.Emulicious;
import platform.MemoryEditor;
import platform.TabbedPane;
import plotting.PlotColorModel;
import util.queue.CyclicIntBuffer;

@SuppressWarnings("serial")
public class Debugger implements SystemDebugger.SystemListener, SystemDebugger.BreakpointListener,
		SystemDebugger.MessageReceiver {
	private static final Color WINDOW_BACKGROUND_DARK_MODE = new Color(0x33393B);
	private static final Color WINDOW_FOREGROUND_DARK_MODE = new Color(0xE0E0E0);
	static final Color[] COLORS_TRACE = new Color[98];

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

	private static final Border LINE_BORDER_DARK_MODE = BorderFactory.createLineBorder(Debugger.LINE_BORDER_COLOR_DARK_MODE);
	private final JTable table;
	private final TabbedPane westTabbedPane = new DebuggerTabbedPane();
	private final TabbedPane southTabbedPane;
	private final OutlineTree outline;
	private final VariablesTree variablesTree;
	private final JList<Object> stack;
	private final DebuggerCallStackModel callStackModel;
	private final CallStackList callStack;
	private JTable registers;
	private final JLabel interrupts;
	private final JSplitPane horizontalSplitPaneEast;
	private final JSplitPane horizontalSplitPaneWest;
	private final JSplitPane eastCenterSplitPane;
	private final JSplitPane verticalSplitPane;
	private final JLabel status;
	SystemDebugger systemDebugger;
	private final JMenu menuRun;
	private final JToolBar toolBar;
	private final DefaultTableModel expressionsTableModel;
	private final JLabel ruler;
	private final JLabel overviewRuler;
	/**
	 * Keeps the last 256 CPU usage samples, one per plotted x position.
	 */
	private final CyclicIntBuffer cpuUsage = new CyclicIntBuffer(256);
	private boolean highlighting_2;
	private boolean highlightWhileRunning;
	private Highlighter highlighter;
	private Color currentLineForeground = Color.BLACK;
	private Color currentLineBackground = Color.CYAN;
	/**
	 * Derived from currentLineBackground and kept in step by updateCurrentLineBackground.
	 */
	private Color darkerCurrentLineBackground = currentLineBackground.darker();
	private Color brighterCurrentLineBackground = currentLineBackground.brighter();
	private final Properties properties;
	private final KeySettings keySettings;
	final Window window;
	static Debugger debugger;
	/**
	 * Static, so it applies to every debugger window. When set, closing the window only hides it.
	 */
	private static boolean dapDebugging;

	private final OutputListener memoryEditorListener = new OutputListener() {
		@Override
		public void outputAvailable(int type, int address, int value) {
			// Type 0 reports a change at one address. Any other type repaints the whole window.
			if (type == 0) {
				memoryChanged(address);
			} else {
				window.repaint();
			}
		}
	};

	private final TableModelListener repaintTableModelListener = new TableModelListener() {
		@Override
		public void tableChanged(TableModelEvent e) {
			window.repaint();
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
				return Debugger.this.highlighting_2 && (Debugger.this.highlightWhileRunning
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
		highlighting_2 = Boolean.parseBoolean(properties.getProperty("Highlighting"));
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
}
