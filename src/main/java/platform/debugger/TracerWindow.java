/*
 * Collects a trace of executed instructions and messages for the debugger, shows it in a text
 * console and can also write it to a plain or gzip-compressed file. A single window instance lives
 * in a static field. The static append methods feed entries into it, toggleTracing arms or disarms
 * tracing from the UI settings, and the static update drains queued entries into the console.
 * Entries must pass a start condition, the interrupt and branch filters and a per-entry trace
 * condition before they are queued, and an end condition switches recording off again. close
 * writes the options and window geometry back to the application properties.
 */
package platform.debugger;

import common.FileChooser;
import common.ScreenUtilities;

import expressions.ParseException;
import expressions.UnknownVariableException;
import expressions.VariableProvider;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileSystemView;
import javax.swing.text.BadLocationException;

import platform.Emulicious;

import system.EmulatableSystem;

import util.map.IntMap;
import util.queue.CyclicIntStack;

/**
 * Wraps either a frame or a dialog rather than extending one, so the window kind can be chosen at
 * construction; geometry and visibility calls are forwarded to it.
 */
class TracerWindow {
	/**
	 * The single live instance; the static entry points do nothing while it is null, and close
	 * sets it back to null.
	 */
	private static TracerWindow tracerWindow = null;
	Debugger debugger;
	final Window window;

	private JTextArea console = new JTextArea(10, 80);
	/**
	 * Entries recorded since the last update, waiting to be written to the console; the append
	 * methods keep at most maxLines of them by dropping the oldest.
	 */
	private ArrayDeque<TracerEntry> entries;
	/**
	 * Trace addresses of recorded instructions, exposed through getAddresses; it survives stopping
	 * and restarting unless the max-lines setting changes enough to reallocate it.
	 */
	private CyclicIntStack addresses;
	/**
	 * Number of entries recorded since the last update, compared against maxLines to decide when
	 * the queue starts evicting.
	 */
	private int count = 0;
	/**
	 * True while the user has armed tracing; tracing is the narrower state of being between the
	 * start and end conditions.
	 */
	private boolean shouldTrace;
	private boolean tracing;
	/**
	 * Copies of the radio button choices taken when tracing starts, so filtering cannot change
	 * mid-run; the buttons are also disabled while armed.
	 */
	private boolean hideInterruptCode, showInterruptCodeOnly, traceBranchesOnly;

	/**
	 * printf pattern for the instruction and register columns, rebuilt by updateFormat; the
	 * address text is prepended separately at print time.
	 */
	String format = "";
	private JButton startButton = new JButton("Start Tracing");

	private final JButton buttonFile;
	private final JCheckBox checkBoxWriteToFile = new JCheckBox("Write Trace Log to File");
	private final JCheckBox checkBoxCompress = new JCheckBox("Compressed");
	final JCheckBox checkBoxAddress = new JCheckBox("Address");
	final JCheckBox checkBoxInstructions = new JCheckBox("Instructions");
	private final JCheckBox checkBoxLabels = new JCheckBox("Labels");
	private final JCheckBox checkBoxEmptyLines = new JCheckBox("Empty lines after branches");
	private final JCheckBox checkBoxInterrupts = new JCheckBox("Interrupt Messages");
	private final JCheckBox checkBoxBreakpoints = new JCheckBox("Breakpoint Messages");
	final JCheckBox checkBoxIncludeExpression = new JCheckBox("Include Expression in log");
	private final JPanel checkBoxesRegisters = new JPanel();
	JCheckBox[] registers;
	private JTextField textFieldFile = new JTextField("", 25);
	private JTextField textFieldStart = new JTextField("", 15);
	private JTextField textFieldEnd = new JTextField("", 15);
	private JTextField textFieldCondition = new JTextField("", 15);
	private JTextField textFieldMaxLines = new JTextField("", 8);
	JTextField textFieldAdditionalExpression = new JTextField("", 25);
	private JRadioButton radioButtonShowAllCode = new JRadioButton("Show all code");
	private JRadioButton radioButtonHideInterruptCode = new JRadioButton("Hide interrupt code");
	private JRadioButton radioButtonShowInterruptCodeOnly = new JRadioButton("Show interrupt code only");
	private int maxLines;
	/**
	 * Parsed when tracing starts; a null condition means no start restriction, no per-entry
	 * restriction, or no end.
	 */
	private Debugger.Expression startCondition, traceCondition, endCondition;
	/**
	 * Cached parse of the additional expression; the text field's listener clears it on each edit
	 * so the next start parses the new text.
	 */
	Debugger.Expression additionalExpression;
	/**
	 * Variables and read locations the additional expression needs, captured for each entry so its
	 * value can be computed later from stored values.
	 */
	private Set<String> additionalExpressionVariables;
	private Set<Debugger.Expression> additionalExpressionReadLocations;

	private JRadioButton radioButtonTraceAllInstructions = new JRadioButton("Trace all code");
	private JRadioButton radioButtonTraceBranchesOnly = new JRadioButton("Trace branches only");

	/**
	 * Branch flags of the current and the previous instruction, so branches-only mode records both
	 * a branch and the instruction it leads to.
	 */
	private boolean isBranch, wasBranch;

	/**
	 * Open log stream and the file it writes to; kept across stop and start so a restart with the
	 * same file keeps writing into the same stream.
	 */
	private PrintStream out;
	private File outFile;
	/**
	 * Listener shared by the register, address and instruction checkboxes; kept so updateSystem
	 * can detach it before rebuilding.
	 */
	private ActionListener actionListener;

	/**
	 * Last entry written to the console, shared across updates so blank lines and labels are
	 * decided against output from earlier batches too.
	 */
	private static TracerEntry prevEntry;

	/**
	 * Builds the window and loads each control's state from the application properties. Size and
	 * position are restored only when no visible instance exists; if the stored numbers fail to
	 * parse, the window is packed or centered on the parent instead.
	 */
	private TracerWindow(Window parent, Debugger debugger, SystemDebugger sys,
			boolean useFrame) {
		// Window Setup
		if(useFrame) {
			window = new JFrame();
		} else {
			window = new JDialog();
		}
		setTitle(Emulicious.TITLE + " - Trace Logger");
		window.setIconImages(parent.getIconImages());

		this.debugger = debugger;

		// Top Panel
		JPanel topPanel = new JPanel(new BorderLayout());
		window.add(topPanel, BorderLayout.NORTH);

		JPanel topRowPanel = new JPanel(new BorderLayout());
		topPanel.add(topRowPanel, BorderLayout.NORTH);

		JPanel buttonPanel = new JPanel();
		topRowPanel.add(buttonPanel, BorderLayout.NORTH);

		buttonPanel.add(startButton);
		// Starting and stopping share one button whose caption toggleTracing switches.
		startButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				toggleTracing();
			}
		});

		JButton clearButton = new JButton("Clear Trace");
		clearButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Clearing runs later on the Swing event queue rather than directly inside the
				// click handler.
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						clearTrace();
					}
				});
			}
		});
		buttonPanel.add(clearButton);

		JPanel filePanel = new JPanel();
		topRowPanel.add(filePanel, BorderLayout.CENTER);

		checkBoxWriteToFile.setSelected(
				Boolean.parseBoolean(Emulicious.getProperties().getProperty("TraceWriteToFile")));
		filePanel.add(checkBoxWriteToFile);

		checkBoxCompress.setSelected(
				Boolean.parseBoolean(Emulicious.getProperties().getProperty("TraceCompress")));
		filePanel.add(checkBoxCompress);

		textFieldFile.setText(Emulicious.getProperties().getProperty("TraceFilePath"));
		filePanel.add(textFieldFile);

		// The button shows the system icon of the folder that currently holds the log file.
		buttonFile = new JButton(FileSystemView.getFileSystemView().getSystemIcon(getTraceLogFile(false).getParentFile()));
		buttonFile.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				showWriteTraceLogFileChooser(TracerWindow.this.window);
			}
		});
		filePanel.add(buttonFile);

		JPanel filterPanel = new JPanel();
		topPanel.add(filterPanel, BorderLayout.CENTER);

		textFieldMaxLines.setText(Emulicious.getProperties().getProperty("TraceMaxLines"));
		filterPanel.add(new JLabel("Max Lines:"));
		filterPanel.add(textFieldMaxLines);

		ButtonGroup codeFilter = new ButtonGroup();
		codeFilter.add(radioButtonHideInterruptCode);
		codeFilter.add(radioButtonShowAllCode);
		codeFilter.add(radioButtonShowInterruptCodeOnly);

		// Stored code filter index: 0 shows all code, 1 hides interrupt code, 2 shows interrupt
		// code only, matching what close writes.
		int intValue = Emulicious.getProperties().getInt("TraceFilterCode");
		radioButtonShowAllCode.setSelected(intValue == 0);
		filterPanel.add(radioButtonShowAllCode);
		radioButtonHideInterruptCode.setSelected(intValue == 1);
		filterPanel.add(radioButtonHideInterruptCode);
		radioButtonShowInterruptCodeOnly.setSelected(intValue == 2);
		filterPanel.add(radioButtonShowInterruptCodeOnly);

		JPanel conditionPanel = new JPanel();
		topPanel.add(conditionPanel, BorderLayout.SOUTH);

		conditionPanel.add(new JLabel("Conditions:"));

		textFieldStart.setText(Emulicious.getProperties().getProperty("TraceStartCondition"));
		conditionPanel.add(new JLabel("Start:"));
		conditionPanel.add(textFieldStart);

		textFieldEnd.setText(Emulicious.getProperties().getProperty("TraceEndCondition"));
		conditionPanel.add(new JLabel("End:"));
		conditionPanel.add(textFieldEnd);

		textFieldCondition.setText(Emulicious.getProperties().getProperty("TraceCondition"));
		conditionPanel.add(new JLabel("Trace:"));
		conditionPanel.add(textFieldCondition);

		// Trace Console
		console.setEditable(false);
		// Monospaced so the padded instruction column lines up; the size is taken from a text
		// field so it matches the other controls.
		console.setFont(new Font("Monospaced", console.getFont().getStyle(), textFieldMaxLines.getFont().getSize()));
		window.add(new JScrollPane(console), BorderLayout.CENTER);

		// Bottom Panel
		JPanel bottomPanel = new JPanel(new BorderLayout());
		window.add(bottomPanel, BorderLayout.SOUTH);

		JPanel traceFilter = new JPanel();
		bottomPanel.add(traceFilter, BorderLayout.NORTH);

		ButtonGroup traceFormat = new ButtonGroup();
		traceFormat.add(radioButtonTraceAllInstructions);
		traceFormat.add(radioButtonTraceBranchesOnly);

		// Stored trace filter index: 0 traces every instruction, 1 branches only.
		intValue = Emulicious.getProperties().getInt("TraceFilterTrace");
		radioButtonTraceAllInstructions.setSelected(intValue == 0);
		traceFilter.add(radioButtonTraceAllInstructions);
		radioButtonTraceBranchesOnly.setSelected(intValue == 1);
		traceFilter.add(radioButtonTraceBranchesOnly);

		JPanel optionsPanel = new JPanel(new BorderLayout());
		JPanel logFilter = new JPanel();
		optionsPanel.add(logFilter, BorderLayout.NORTH);

		checkBoxAddress.setSelected(
				Boolean.parseBoolean(Emulicious.getProperties().getProperty("TraceAddress")));
		checkBoxInstructions.setSelected(
				Boolean.parseBoolean(Emulicious.getProperties().getProperty("TraceInstructions")));
		checkBoxLabels.setSelected(
				Boolean.parseBoolean(Emulicious.getProperties().getProperty("TraceLabels")));
		checkBoxEmptyLines.setSelected(
				Boolean.parseBoolean(Emulicious.getProperties().getProperty("TraceEmptyLines")));
		checkBoxInterrupts.setSelected(
				Boolean.parseBoolean(Emulicious.getProperties().getProperty("TraceInterrupts")));
		checkBoxBreakpoints.setSelected(
				Boolean.parseBoolean(Emulicious.getProperties().getProperty("TraceBreakpoints")));

		logFilter.add(checkBoxAddress);
		logFilter.add(checkBoxInstructions);
		logFilter.add(checkBoxLabels);
		logFilter.add(checkBoxEmptyLines);
		logFilter.add(checkBoxInterrupts);
		logFilter.add(checkBoxBreakpoints);

		optionsPanel.add(checkBoxesRegisters, BorderLayout.CENTER);

		bottomPanel.add(optionsPanel, BorderLayout.CENTER);

		JPanel expressionOptions = new JPanel();
		bottomPanel.add(expressionOptions, BorderLayout.SOUTH);

		textFieldAdditionalExpression
				.setText(Emulicious.getProperties().getProperty("TraceAdditionalExpression"));
		// Any edit invalidates the cached parse, so toggleTracing parses the expression again on
		// the next start.
		textFieldAdditionalExpression.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void removeUpdate(DocumentEvent e) {
				additionalExpression = null;
			}

			@Override
			public void insertUpdate(DocumentEvent e) {
				additionalExpression = null;
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				additionalExpression = null;
			}
		});
		checkBoxIncludeExpression.setSelected(Boolean
				.parseBoolean(Emulicious.getProperties().getProperty("TraceIncludeExpression")));

		expressionOptions.add(new JLabel("Additional Expression:"));
		expressionOptions.add(textFieldAdditionalExpression);
		expressionOptions.add(checkBoxIncludeExpression);

		// Builds the register checkboxes and the initial format for the current system.
		updateSystem(sys);

		debugger.installRunActions(getRootPane());

		if(tracerWindow == null || !tracerWindow.isVisible()) {
			try {
				window.setSize(
						Emulicious.getProperties().getInt("Window" + this.getClass().getSimpleName() + "Width"),
						Emulicious.getProperties().getInt("Window" + this.getClass().getSimpleName() + "Height"));
			} catch (NumberFormatException e) {
				window.pack();
			}
			try {
				window.setLocation(
						Emulicious.getProperties().getInt("Window" + this.getClass().getSimpleName() + "X"),
						Emulicious.getProperties().getInt("Window" + this.getClass().getSimpleName() + "Y"));
			} catch (NumberFormatException e) {
				window.setLocationRelativeTo(parent);
			}
		}

		// Final guard after any restore: if the position lies on no screen, the window is centered
		// on the parent instead.
		if(ScreenUtilities.getScreenAt(getX(), getY()) == null) {
			// If it's completely not valid, make it open on the emulator
			window.setLocationRelativeTo(parent);
		}
	}

	/**
	 * JFrame and JDialog share no setTitle declaration, so the call is dispatched by type.
	 */
	private void setTitle(String string) {
		if(window instanceof JFrame) {
			JFrame m = (JFrame) window;
			m.setTitle(string);
		} else if(window instanceof JDialog) {
			JDialog d = (JDialog) window;
			d.setTitle(string);
		}
	}

	/**
	 * Both window kinds the constructor creates are root pane containers, so they never reach the
	 * null branch.
	 */
	private JRootPane getRootPane() {
		if(window instanceof RootPaneContainer) {
			RootPaneContainer container = (RootPaneContainer) window;
			return container.getRootPane();
		}
		return null;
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

	/**
	 * Returns null before the window exists; the stack itself stays null until tracing has been
	 * started once.
	 */
	public static CyclicIntStack getAddresses() {
		if(tracerWindow == null) {
			return null;
		}
		return tracerWindow.addresses;
	}

	/**
	 * Rebuilds the register checkboxes for a system. The old listener is detached from the
	 * previous boxes first; without that, the address and instruction boxes would gain another
	 * listener on each rebuild. Each register's selection comes from the TraceRegister property
	 * with its index and defaults to unselected.
	 */
	private void updateSystem(EmulatableSystem sys) {
		checkBoxesRegisters.removeAll();
		checkBoxesRegisters.add(new JLabel("Registers: "));

		if(actionListener != null) {
			for(JCheckBox r : registers) {
				r.removeActionListener(actionListener);
			}
			checkBoxAddress.removeActionListener(actionListener);
			checkBoxInstructions.removeActionListener(actionListener);
		}

		registers = new JCheckBox[sys.getRegisterNames().length];

		actionListener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				updateFormat(sys);
			}
		};

		for(int i = 0;i < registers.length;i++) {
			boolean isSelected = false;
			if(Emulicious.getProperties().getProperty("TraceRegister" + i) != null) {
				isSelected = Boolean.parseBoolean(Emulicious.getProperties().getProperty("TraceRegister" + i));
			}
			registers[i] = new JCheckBox(sys.getRegisterNames()[i], isSelected);
			registers[i].addActionListener(actionListener);

			checkBoxesRegisters.add(registers[i]);
		}

		// Needed because components are added to a panel that may already be on screen.
		checkBoxesRegisters.revalidate();
		checkBoxesRegisters.repaint();

		checkBoxAddress.addActionListener(actionListener);
		checkBoxInstructions.addActionListener(actionListener);
		updateFormat(sys);
	}

	/**
	 * Joins one pattern per selected register in register order, then puts the instruction column
	 * in front. With registers R0 and R1 selected and instructions on, the result is "%-32s
	 * R0=%04X R1=%04X"; with only instructions it is "%s", and with nothing selected it is empty.
	 * TracerEntry.toString must supply arguments in this same order.
	 */
	void updateFormat(EmulatableSystem sys) {
		format = "";
		for(int i = 0;i < registers.length;i++) {
			if(registers[i].isSelected()) {
				format = format + (!format.isEmpty() ? " " : "") + sys.getRegisterNames()[i] + "=%04X";
			}
		}

		if(checkBoxInstructions.isSelected()) {
			format = format.isEmpty() ? "%s" : "%-32s " + format;
		}
	}

	/**
	 * Resets the console, the batch counter, the last shown entry and the trace addresses, then
	 * has the debugger update its annotations.
	 */
	void clearTrace() {
		console.setText("");
		count = 0;
		prevEntry = null;
		clearAddresses();
		debugger.updateAnnotations();
	}

	void clearAddresses() {
		// Nothing to clear before tracing has been started once
		if(addresses != null) {
			// -2 cannot be confused with an address recorded here, since appendEntry adds only
			// non-negative ones.
			addresses.fill(-2);
		}
	}

	/**
	 * Arms tracing from the current UI settings, or disarms it and moves pending entries to the
	 * console. A bad start, trace or end condition only drops that condition. A bad additional
	 * expression or a log file that cannot be opened leaves tracing off and suspends the debugger.
	 * Afterwards the setting controls are disabled exactly while tracing is armed.
	 */
	void toggleTracing() {
		if(!shouldTrace) {
			// Unparseable or negative input falls back to 10000, and the field is corrected to
			// show it; zero is kept as typed.
			maxLines = -1;
			try {
				maxLines = Integer.parseInt(textFieldMaxLines.getText());
			} catch (NumberFormatException e) {
			}
			if(maxLines < 0) {
				maxLines = 10000;
				textFieldMaxLines.setText("10000");
			}
			// The address stack is reallocated only when it is missing, too small, or more than
			// twice the needed size. With a stack of 10000, a limit of 6000 keeps it, while 4000
			// (below 5000) or 12000 replaces it.
			if(addresses == null || maxLines > addresses.size() || maxLines < addresses.size() / 2) {
				addresses = new CyclicIntStack(maxLines);
				clearAddresses();
			}
			// A fresh queue for each run, so entries still queued from an earlier run are dropped.
			entries = new ArrayDeque<>(maxLines);

			startCondition = null;
			traceCondition = null;
			endCondition = null;
			// Set before parsing so the failure paths below can clear it again.
			shouldTrace = true;
			try {
				if(!textFieldStart.getText().trim().isEmpty()) {
					startCondition = debugger.parseExpression(textFieldStart.getText());
					// A constant condition is turned into an error for the handler below, so it is
					// reported and ignored like a parse failure.
					if(startCondition.isConstant()) {
						throw new IsConstantException(startCondition.getValueString());
					}
				}
			} catch (Exception e) {
				JOptionPane.showMessageDialog(window,
						"Failed to parse start condition:\n" + e.getMessage() + "\nThe condition will be ignored.",
						"Error parsing start condition",
						JOptionPane.ERROR_MESSAGE);
				startCondition = null;
			}
			try {
				if(!textFieldCondition.getText().trim().isEmpty()) {
					traceCondition = debugger.parseExpression(textFieldCondition.getText());
					if(traceCondition.isConstant()) {
						throw new IsConstantException(traceCondition.getValueString());
					}
				}
			} catch (Exception e) {
				JOptionPane.showMessageDialog(window,
						"Failed to parse trace condition:\n" + e.getMessage() + "\nThe condition will be ignored.",
						"Error parsing trace condition",
						JOptionPane.ERROR_MESSAGE);
				traceCondition = null;
			}
			try {
				if(!textFieldEnd.getText().trim().isEmpty()) {
					endCondition = debugger.parseExpression(textFieldEnd.getText());
					if(endCondition.isConstant()) {
						throw new IsConstantException(endCondition.getValueString());
					}
				}
			} catch (Exception e) {
				JOptionPane.showMessageDialog(window,
						"Failed to parse end condition:\n" + e.getMessage() + "\nThe condition will be ignored.",
						"Error parsing end condition",
						JOptionPane.ERROR_MESSAGE);
				endCondition = null;
			}
			// Parsed only when no cached parse exists.
			if(additionalExpression == null) {
				additionalExpressionVariables = null;
				additionalExpressionReadLocations = null;
				try {
					if(!textFieldAdditionalExpression.getText().trim().isEmpty()) {
						additionalExpression = debugger
								.parseConcatenatedExpression(textFieldAdditionalExpression.getText());
						additionalExpressionVariables = additionalExpression.getVariableNames();
						additionalExpressionReadLocations = additionalExpression.getReadLocations();
					}
				} catch (ParseException e) {
					JOptionPane.showMessageDialog(window,
							"Failed to parse additional expression:\n" + e.getMessage(),
							"Error parsing additional expression",
							JOptionPane.ERROR_MESSAGE);
					debugger.suspend();
					shouldTrace = false;
				} catch (UnknownVariableException e) {
					JOptionPane.showMessageDialog(window,
							e.getMessage(),
							"Unknown variable in additional expression",
							JOptionPane.ERROR_MESSAGE);
					debugger.suspend();
					additionalExpression = null;
					shouldTrace = false;
				}
			}
			hideInterruptCode = radioButtonHideInterruptCode.isSelected();
			showInterruptCodeOnly = radioButtonShowInterruptCodeOnly.isSelected();
			traceBranchesOnly = radioButtonTraceBranchesOnly.isSelected();

			// Reuses the open stream when the target file is unchanged, flushing it. Otherwise the
			// old stream is closed and a new one is opened, which replaces any existing content of
			// that file.
			if(checkBoxWriteToFile.isSelected()) {
				File out = getTraceLogFile(checkBoxCompress.isSelected());
				try {
					if(this.out != null) {
						if(!outFile.equals(out)) {
							this.out.close();
							this.out = null;
						} else {
							this.out.flush();
						}
					}
					if(this.out == null) {
						if(checkBoxCompress.isSelected()) {
							this.out = new PrintStream(new GZIPOutputStream(new FileOutputStream(out)));
						} else {
							this.out = new PrintStream(new BufferedOutputStream(new FileOutputStream(out)));
						}
						outFile = out;
						// The field is rewritten with the uncompressed path, which may now carry
						// the current-directory parent added by getTraceLogFile.
						textFieldFile.setText(getTraceLogFile(false).getPath());
					}
				} catch (IOException e) {
					JOptionPane.showMessageDialog(window,
							"Failed to create log file:\n" + e.getMessage(),
							"Error Creating Log File",
							JOptionPane.ERROR_MESSAGE);
					debugger.suspend();
					shouldTrace = false;
				}
			}
		} else {
			// Stopping also ends the active span and moves queued entries into the console.
			shouldTrace = false;
			tracing = false;
			update();
		}
		if(shouldTrace) {
			startButton.setText("Stop Tracing");
		} else {
			startButton.setText("Start Tracing");
		}
		checkBoxWriteToFile.setEnabled(!shouldTrace);
		checkBoxCompress.setEnabled(!shouldTrace);
		textFieldFile.setEnabled(!shouldTrace);
		buttonFile.setEnabled(!shouldTrace);
		textFieldMaxLines.setEnabled(!shouldTrace);
		textFieldStart.setEnabled(!shouldTrace);
		textFieldEnd.setEnabled(!shouldTrace);
		textFieldCondition.setEnabled(!shouldTrace);
		textFieldAdditionalExpression.setEnabled(!shouldTrace);
		radioButtonHideInterruptCode.setEnabled(!shouldTrace);
		radioButtonShowAllCode.setEnabled(!shouldTrace);
		radioButtonShowInterruptCodeOnly.setEnabled(!shouldTrace);
		radioButtonTraceAllInstructions.setEnabled(!shouldTrace);
		radioButtonTraceBranchesOnly.setEnabled(!shouldTrace);
	}

	/**
	 * Records one executed instruction. The start condition is checked only while inactive, and
	 * the end condition only after the entry, so the instruction that meets the end condition is
	 * still recorded. An entry equal to the last queued one, meaning the same address and register
	 * values, is skipped.
	 */
	private void appendEntry(int address, int traceAddr, boolean rom, boolean wram, boolean sram, String inst, boolean jmp,
			int[] regValues) {
		if(!tracing && isStartConditionMet()) {
			tracing = true;
		}

		// Shifted before the filter runs so shouldTrace sees both this and the previous
		// instruction.
		wasBranch = isBranch;
		isBranch = jmp;

		if(shouldTrace()) {
			TracerEntry prevEntry = null;
			// Only entries still queued are compared; once update has drained the queue, the next
			// entry is never treated as a repeat.
			if(!entries.isEmpty()) {
				prevEntry = entries.getLast();
			}
			TracerEntry entry;
			try {
				// Captures the expression's variables and memory reads now, so the stored entry
				// can print its value later; if a variable is unknown, the entry is kept without
				// the expression.
				entry = new TracerEntry(address, inst, regValues, rom, wram, sram,
						additionalExpression, debugger.getVariableValues(additionalExpressionVariables),
						debugger.readValues(additionalExpressionReadLocations));
			} catch (UnknownVariableException e) {
				entry = new TracerEntry(address, inst, regValues, rom, wram, sram);
			}

			if(!entry.equals(prevEntry)) {
				entries.add(entry);
				// The file gets the same blank lines and labels as the console, but they are
				// decided against the last queued entry rather than the last printed one.
				if(out != null && checkBoxWriteToFile.isSelected()) {
					if(tracerWindow.checkBoxEmptyLines.isSelected() && prevEntry != null) {
						int delta = entry.address - prevEntry.address;
						// A jump backwards or forward by more than 4 gets a blank line: from 0x100
						// to 0x106 the delta is 6 and a line is inserted; to 0x103 it is 3 and
						// none is.
						if(delta < 0 || delta > 4) {
							out.println();
						}
					}
					if(tracerWindow.checkBoxLabels.isSelected()
							&& (prevEntry == null || entry.address != prevEntry.address)) {
						String label = null;
						if(!entry.isRamAddress() && !entry.isSramAddress()) {
							label = tracerWindow.debugger.getLabel(entry.address);
						}
						if(label != null) {
							out.println(label + ":");
						}
					}
					out.println(entry);
				}

				// Negative trace addresses are not stored.
				if(traceAddr >= 0) {
					addresses.add(traceAddr);
				}

				// Once maxLines entries have been recorded since the last update, each new one
				// evicts the oldest, which keeps the queue at most maxLines long.
				if(count < maxLines) {
					count++;
				} else {
					entries.removeFirst();
				}
			}
		}
		if(tracing && isEndConditionMet()) {
			tracing = false;
		}
	}

	private void appendInterruptEntry(boolean interruptRetn) {
		if(interruptRetn) {
			appendMessageEntry("==== Interrupt Exited ====");
		} else {
			appendMessageEntry("==== Interrupt Taken ====");
		}
	}

	/**
	 * Message without an address; its toString prints only the text.
	 */
	private void appendMessageEntry(String message) {
		appendEntry(new MessageTracerEntry(message));
	}

	private void appendMessageEntry(int address, boolean rom, boolean wram, boolean sram,
			String message) {
		appendEntry(new MessageTracerEntry(address, rom, wram, sram, message));
	}

	/**
	 * Queues a message through the same filters and size limit as instructions, but without the
	 * repeat check and without blank lines or labels in the file.
	 */
	private void appendEntry(TracerEntry entry) {
		if(shouldTrace()) {
			entries.add(entry);
			if(out != null && checkBoxWriteToFile.isSelected()) {
				out.println(entry);
			}
			if(count < maxLines) {
				count++;
			} else {
				entries.removeFirst();
			}
		}
	}

	/**
	 * An entry passes only while active, when the interrupt filter matches the debugger's
	 * interrupt state, when branches-only mode sees a branch now or one instruction earlier, and
	 * when the trace condition holds.
	 */
	private boolean shouldTrace() {
		if(!tracing)
			return false;
		if(hideInterruptCode && debugger.isExecutingInterrupt()) {
			return false;
		}
		if(showInterruptCodeOnly && !debugger.isExecutingInterrupt()) {
			return false;
		}
		if(traceBranchesOnly && !isBranch && !wasBranch) {
			return false;
		}
		return isTraceConditionMet();
	}

	/**
	 * A missing condition, or one naming an unknown variable, counts as met, so tracing starts on
	 * the first instruction.
	 */
	private boolean isStartConditionMet() {
		if(startCondition == null) {
			return true;
		}
		try {
			return startCondition.isTrue();
		} catch (UnknownVariableException e) {
			return true;
		}
	}

	private boolean isTraceConditionMet() {
		if(traceCondition == null) {
			return true;
		}
		try {
			return traceCondition.isTrue();
		} catch (UnknownVariableException e) {
			return true;
		}
	}

	/**
	 * Unlike the other two, a missing or unevaluable end condition counts as not met, so tracing
	 * runs on until it is stopped.
	 */
	private boolean isEndConditionMet() {
		if(endCondition == null) {
			return false;
		}
		try {
			return endCondition.isTrue();
		} catch (UnknownVariableException e) {
			return false;
		}
	}

	/**
	 * Opens a save dialog in the folder of the current log file, falling back to the working
	 * directory, and puts the chosen path into the text field; the file itself is only opened when
	 * tracing starts.
	 */
	void showWriteTraceLogFileChooser(Component component) {
		File f = getTraceLogFile(false);
		File parent = f.getParentFile();
		if(parent == null) {
			parent = new File(".");
		}
		JFileChooser fc = new FileChooser(parent);
		fc.setDialogTitle("Save Trace Log To...");
		fc.setAcceptAllFileFilterUsed(false);
		fc.addChoosableFileFilter(new FileFilter() {
			@Override
			public String getDescription() {
				return "Text files (*.txt)";
			}

			@Override
			public boolean accept(File f) {
				// Directories stay visible so the user can navigate into them.
				if(!f.getName().toLowerCase().endsWith(".txt") && !f.isDirectory()) {
					return false;
				}
				return true;
			}
		});
		fc.setSelectedFile(f);
		if(fc.showSaveDialog(component) == JFileChooser.APPROVE_OPTION) {
			textFieldFile.setText(fc.getSelectedFile().getPath());
		}
	}

	/**
	 * Resolves the log path from the text field, defaulting to log.txt. A bare name gets "." as
	 * its parent so getParentFile is not null afterwards; for example, "trace.txt" with
	 * compression becomes ./trace.txt.gz.
	 */
	private File getTraceLogFile(boolean compress) {
		File f = new File(!textFieldFile.getText().isEmpty() ? textFieldFile.getText() : "log.txt");
		if(f.getParentFile() == null) {
			f = new File(".", f.getPath());
		}
		if(compress) {
			f = new File(f.getParentFile(), f.getName() + ".gz");
		}
		return f;
	}

	/**
	 * Interrupt notifications are recorded only when the interrupt messages option is on.
	 */
	public static void append(boolean interruptRetn) {
		if(tracerWindow != null) {
			if(tracerWindow.checkBoxInterrupts.isSelected()) {
				tracerWindow.appendInterruptEntry(interruptRetn);
			}
		}
	}

	/**
	 * General messages ignore the message checkboxes but still pass through the usual trace
	 * filters.
	 */
	public static void append(int address, boolean rom, boolean wram, boolean sram,
			String message) {
		if(tracerWindow != null) {
			tracerWindow.appendMessageEntry(address, rom, wram, sram, message);
		}
	}

	/**
	 * Breakpoint messages are dropped unless their checkbox is on.
	 */
	public static void appendBreakpointMessage(int address, boolean rom, boolean wram, boolean sram,
			String message) {
		if(tracerWindow != null) {
			if(tracerWindow.checkBoxBreakpoints.isSelected()) {
				append(address, rom, wram, sram, message);
			}
		}
	}

	/**
	 * Entry point for each executed instruction; ignored while no window exists.
	 */
	public static void append(int address, int traceAddr, boolean rom, boolean wram, boolean sram, String inst, boolean jmp,
			int[] regValues) {
		if(tracerWindow != null) {
			tracerWindow.appendEntry(address, traceAddr, rom, wram, sram, inst, jmp, regValues);
		}
	}

	/**
	 * Moves queued entries into the console. It does nothing while the window is hidden, so
	 * entries keep accumulating up to maxLines. Blank lines and labels follow the same rules as
	 * the file output, compared against the last entry shown.
	 */
	public static void update() {
		if(tracerWindow == null || tracerWindow.entries == null || !tracerWindow.isVisible()) {
			return;
		}
		while(!tracerWindow.entries.isEmpty()) {
			TracerEntry entry = tracerWindow.entries.removeFirst();

			if(tracerWindow.checkBoxEmptyLines.isSelected() && prevEntry != null) {
				// Messages without an address use -1, so they get blank lines around them: after
				// an instruction at 0x200 the delta is negative, and the next instruction at 0x203
				// lies 516 past the message.
				int delta = entry.address - prevEntry.address;
				if(delta < 0 || delta > 4) {
					tracerWindow.console.append("\n");
				}
			}

			if(tracerWindow.checkBoxLabels.isSelected()
					&& (prevEntry == null || entry.address != prevEntry.address)) {
				String label = null;
				if(!entry.isRamAddress() && !entry.isSramAddress()) {
					label = tracerWindow.debugger.getLabel(entry.address);
				}
				if(label != null) {
					tracerWindow.console.append(label + ":\n");
				}
			}

			tracerWindow.console.append(entry + "\n");
			prevEntry = entry;
		}

		int lines = tracerWindow.console.getLineCount();
		if(lines > tracerWindow.maxLines) {
			try {
				tracerWindow.console
						.replaceRange("", 0, tracerWindow.console.getLineStartOffset(lines - tracerWindow.maxLines - 1));
			} catch (BadLocationException e) {
			}
		}
		// Moves the caret to the end so the view scrolls to the newest entry.
		tracerWindow.console.setCaretPosition(tracerWindow.console.getDocument().getLength());

		// Starts a new batch count, since the queue is now empty.
		tracerWindow.count = 0;
		if(tracerWindow.out != null && tracerWindow.checkBoxWriteToFile.isSelected()) {
			tracerWindow.out.flush();
		}
	}

	/**
	 * Reports whether tracing is armed, not whether the start condition has been met yet.
	 */
	public static boolean isTracing() {
		if(tracerWindow == null || !tracerWindow.shouldTrace) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Opens and shows the window, then starts a trace that begins once the address equals the
	 * given text. shouldTrace is forced off first so that toggleTracing starts tracing rather than
	 * stopping it; the previous start condition text is overwritten.
	 */
	public static void startTracing(Window parent, Debugger debugger, SystemDebugger sys, String start) {
		open(parent, debugger, sys, false);
		tracerWindow.shouldTrace = false;
		tracerWindow.textFieldStart.setText("address = " + start);
		tracerWindow.toggleTracing();
	}

	/**
	 * Creates the single window on first use and shows it; quietly only keeps an already existing
	 * window hidden. When the system is suspended, queued entries are shown afterwards on the
	 * event queue.
	 */
	public static void open(Window parent, Debugger debugger, SystemDebugger sys, boolean quietly) {
		if(tracerWindow == null) {
			tracerWindow = new TracerWindow(parent, debugger, sys, Emulicious.isUseFrames());
			tracerWindow.setVisible(true);
		} else if(quietly) {
			// Keep it hidden
		} else {
			tracerWindow.setVisible(true);
		}
		if(sys.isSuspended()) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					update();
				}
			});
		}
	}

	/**
	 * Rebuilds the register options when the emulated system changes.
	 */
	public static void updateModel(EmulatableSystem sys) {
		if(tracerWindow == null) {
			return;
		}
		tracerWindow.updateSystem(sys);
	}

	/**
	 * Writes the options, conditions and window geometry to the application properties, closes the
	 * log stream and drops the singleton, so the next open builds a new window. The six display
	 * checkboxes are stored by removing the key when selected and writing false otherwise. The
	 * include-expression and register options write true when selected and remove the key
	 * otherwise.
	 */
	public static void close() {
		if(tracerWindow != null) {
			Emulicious.getProperties().setProperty("TraceWriteToFile",
					tracerWindow.checkBoxWriteToFile.isSelected() + "");
			Emulicious.getProperties().setProperty("TraceCompress",
					tracerWindow.checkBoxCompress.isSelected() + "");
			Emulicious.getProperties().setProperty("TraceFilePath", tracerWindow.textFieldFile.getText());

			if(tracerWindow.checkBoxAddress.isSelected()) {
				Emulicious.getProperties().remove("TraceAddress");
			} else {
				Emulicious.getProperties().setProperty("TraceAddress", "false");
			}
			if(tracerWindow.checkBoxInstructions.isSelected()) {
				Emulicious.getProperties().remove("TraceInstructions");
			} else {
				Emulicious.getProperties().setProperty("TraceInstructions", "false");
			}
			if(tracerWindow.checkBoxLabels.isSelected()) {
				Emulicious.getProperties().remove("TraceLabels");
			} else {
				Emulicious.getProperties().setProperty("TraceLabels", "false");
			}
			if(tracerWindow.checkBoxEmptyLines.isSelected()) {
				Emulicious.getProperties().remove("TraceEmptyLines");
			} else {
				Emulicious.getProperties().setProperty("TraceEmptyLines", "false");
			}
			if(tracerWindow.checkBoxInterrupts.isSelected()) {
				Emulicious.getProperties().remove("TraceInterrupts");
			} else {
				Emulicious.getProperties().setProperty("TraceInterrupts", "false");
			}
			if(tracerWindow.checkBoxBreakpoints.isSelected()) {
				Emulicious.getProperties().remove("TraceBreakpoints");
			} else {
				Emulicious.getProperties().setProperty("TraceBreakpoints", "false");
			}
			if(tracerWindow.checkBoxIncludeExpression.isSelected()) {
				Emulicious.getProperties().setProperty("TraceIncludeExpression", "true");
			} else {
				Emulicious.getProperties().remove("TraceIncludeExpression");
			}

			for(int i = 0;i < tracerWindow.registers.length;i++) {
				if(tracerWindow.registers[i].isSelected()) {
					Emulicious.getProperties().setProperty("TraceRegister" + i, "true");
				} else {
					Emulicious.getProperties().remove("TraceRegister" + i);
				}
			}

			Emulicious.getProperties().setProperty("TraceMaxLines", tracerWindow.textFieldMaxLines.getText());
			Emulicious.getProperties().setProperty("TraceStartCondition", tracerWindow.textFieldStart.getText());
			Emulicious.getProperties().setProperty("TraceCondition", tracerWindow.textFieldCondition.getText());
			Emulicious.getProperties().setProperty("TraceEndCondition", tracerWindow.textFieldEnd.getText());
			Emulicious.getProperties().setProperty("TraceAdditionalExpression", tracerWindow.textFieldAdditionalExpression.getText());

			// Same indices the constructor reads: 0 all code, 1 hide interrupt code, 2 interrupt
			// code only.
			int num = 0;
			if(tracerWindow.radioButtonHideInterruptCode.isSelected()) {
				num = 1;
			}
			if(tracerWindow.radioButtonShowInterruptCodeOnly.isSelected()) {
				num = 2;
			}
			Emulicious.getProperties().setProperty("TraceFilterCode", num + "");

			num = 0;
			if(tracerWindow.radioButtonTraceBranchesOnly.isSelected()) {
				num = 1;
			}
			Emulicious.getProperties().setProperty("TraceFilterTrace", num + "");

			// These keys match the ones the constructor reads for size and position.
			Emulicious.getProperties().setProperty("Window" + tracerWindow.getClass().getSimpleName() + "Open",
					tracerWindow.isVisible() + "");
			Emulicious.getProperties().setProperty("Window" + tracerWindow.getClass().getSimpleName() + "X",
					tracerWindow.getX() + "");
			Emulicious.getProperties().setProperty("Window" + tracerWindow.getClass().getSimpleName() + "Y",
					tracerWindow.getY() + "");
			Emulicious.getProperties().setProperty("Window" + tracerWindow.getClass().getSimpleName() + "Width",
					tracerWindow.getWidth() + "");
			Emulicious.getProperties().setProperty("Window" + tracerWindow.getClass().getSimpleName() + "Height",
					tracerWindow.getHeight() + "");
			if(tracerWindow.out != null) {
				tracerWindow.out.close();
			}
			tracerWindow.dispose();
			tracerWindow = null;
		}
	}

	/**
	 * Entry carrying free text instead of an instruction; it has no instruction or register
	 * values, so it overrides toString.
	 */
	private class MessageTracerEntry extends TracerEntry {
		private final String message;

		public MessageTracerEntry(int address, boolean rom, boolean wram, boolean sram, String message) {
			super(address, null, null, rom, wram, sram);
			this.message = message;
		}

		public MessageTracerEntry(String message) {
			this(-1, false, false, false, message);
		}

		/**
		 * Because equals is always false, a constant hash stays consistent with it.
		 */
		@Override
		public int hashCode() {
			return 0;
		}

		@Override
		public boolean equals(Object obj) {
			return false;
		}

		@Override
		public String toString() {
			// Negative addresses mark messages with no location.
			if(address >= 0) {
				return addressToString() + ": " + message;
			} else {
				return message;
			}
		}
	}

	/**
	 * One recorded instruction: its address and memory kind, instruction text, register values and
	 * a snapshot for the additional expression. Its text is built at print time from the window's
	 * current format and checkboxes, so changing them alters how entries still in the queue
	 * appear.
	 */
	private class TracerEntry {
		protected final int address;
		private final String instruction;
		private final int[] regValues;
		private final boolean romAddress, ramAddress, sramAddress;
		private final Debugger.Expression expression;
		private final HashMap<String, Integer> expressionVariables;
		private final VariableProvider variables;

		public TracerEntry(int address, String instruction, int[] regValues,
				boolean rom, boolean wram, boolean sram,
				Debugger.Expression expression,
				HashMap<String, Integer> expressionVariables, IntMap expressionReadValues) {
			this.address = address;
			this.instruction = instruction;
			this.regValues = regValues;
			this.romAddress = rom;
			this.ramAddress = wram;
			this.sramAddress = sram;

			this.expression = expression;
			this.expressionVariables = expressionVariables;

			// Evaluates the expression against the values captured for this entry
			variables = new VariableProvider() {
				@Override
				public int readValue(int address, boolean debugReading, boolean readbank) {
					// Reads and variables are answered from the values captured when the entry was
					// made, not from live state.
					return expressionReadValues.get(address);
				}

				@Override
				public int readLocation(String loc, int address, boolean debugReading) throws UnknownVariableException {
					return expressionReadValues.get(address);
				}

				@Override
				public int getBankAt(int address) {
					return 0;
				}

				@Override
				public long getValue(String key, boolean debugReading) throws UnknownVariableException {
					return expressionVariables.get(key);
				}

				@Override
				public int mapBank(int bank, int address) {
					return debugger.mapAddress(bank, address);
				}

				@Override
				public boolean isConstant(String key) throws UnknownVariableException {
					return true;
				}

				@Override
				public boolean isConstantRead(int address) {
					return true;
				}
			};
		}

		public TracerEntry(int address, String instruction, int[] regValues,
				boolean rom, boolean wram, boolean sram) {
			this(address, instruction, regValues, rom, wram, sram,
					null,
					null, null);
		}

		/**
		 * Uses the same fields as equals, address and register values, so equal entries hash
		 * alike; instruction text and expression data are ignored.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + address;
			result = prime * result + Arrays.hashCode(regValues);
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if(this == obj) {
				return true;
			}
			if(obj == null) {
				return false;
			}
			// The exact class check keeps a message entry from ever equaling an instruction entry.
			if(getClass() != obj.getClass()) {
				return false;
			}
			TracerEntry other = (TracerEntry) obj;
			if(address != other.address) {
				return false;
			}
			if(!Arrays.equals(regValues, other.regValues)) {
				return false;
			}
			return true;
		}

		/**
		 * Chooses the debugger's formatting by memory kind, checking ROM first; with no flag set,
		 * the address is formatted as a CPU address.
		 */
		protected String addressToString() {
			if(isRomAddress()) {
				return debugger.romAddressToString(address);
			} else if(isRamAddress()) {
				return debugger.ramAddressToString(address);
			} else if(isSramAddress()) {
				return debugger.sramAddressToString(address);
			} else {
				return debugger.cpuAddressToString(address);
			}
		}

		public boolean isRomAddress() {
			return romAddress;
		}

		public boolean isRamAddress() {
			return ramAddress;
		}

		public boolean isSramAddress() {
			return sramAddress;
		}

		/**
		 * Fills the format with the instruction and then each selected register's value in
		 * register order, matching updateFormat. The address text is prepended to the pattern
		 * itself. If an expression snapshot exists, its value follows after three spaces, preceded
		 * by the expression text when the include option is on.
		 */
		@Override
		public String toString() {
			ArrayList<Object> args = new ArrayList<>(registers.length);
			String format = TracerWindow.this.format;
			if(checkBoxAddress.isSelected()) {
				format = addressToString() + format;
			}
			if(checkBoxInstructions.isSelected()) {
				args.add(instruction);
			}
			for(int i = 0;i < registers.length;i++) {
				if(registers[i].isSelected()) {
					args.add(regValues[i]);
				}
			}
			if(expressionVariables != null) {
				return String.format(format, args.toArray()) +
						(checkBoxIncludeExpression.isSelected() ? "   " + textFieldAdditionalExpression.getText() + " = " : "   ") +
						expression.getValueString(variables);
			}
			return String.format(format, args.toArray());
		}
	}
}
