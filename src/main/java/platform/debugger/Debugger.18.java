package platform.debugger;

import common.Properties;
import disassembler.Z80Disassembler;
import highlighting.ConTEXTHighlighter;
import highlighting.Highlighter;
import highlighting.NotepadPlusPlusHighlighter;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.List;
import javax.swing.JLabel;
import javax.swing.JScrollBar;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import platform.Emulicious;
import platform.MemoryEditor;
import util.map.HashIntMap;
import util.map.IntMap;
import util.queue.CyclicIntStack;

/**
 * Debugger view that shows the disassembly in a table, with a breakpoint ruler and an overview
 * ruler beside it, and that listens to the system debugger for state changes, breakpoints and
 * messages.
 */
public class Debugger implements SystemDebugger.SystemListener, SystemDebugger.BreakpointListener,
		SystemDebugger.MessageReceiver {

	final Window window;
	private final Properties properties;
	private MemoryEditor memoryEditor;
	SystemDebugger systemDebugger;

	// current address to highlight
	private int address = -2;

	// datastructure for flow arrows
	private final FlowArrowModel flowArrowModel = new DebuggerFlowArrowModel();

	// lines of the disassembly
	private List<Z80Disassembler.SourceLine> lines = DISASSEMBLING;

	// mapping from addresses to actual row in table
	// e.g. tableRows[0x1234] = 500 means that the address is shown in table row 500
	private int[] tableRows;

	// highlighting
	private File highlighterFile;
	private Highlighter highlighter;

	// table to display the disassembly
	private final JTable table;

	/**
	 * Placeholder line list shown while disassembly runs. It is compared by reference, so a real
	 * result is never mistaken for it.
	 */
	private static final List<Z80Disassembler.SourceLine> DISASSEMBLING = Arrays.asList(Z80Disassembler.SourceLine.DISASSEMBLING);

	/**
	 * Shades for the execution trace. A trace position is scaled into indices 0 to 97.
	 */
	static final Color[] COLORS_TRACE = new Color[98];

	void updateHighlighter() {
		// The highlighter is reloaded only when the selection changes. If the file is not found,
		// or its extension is neither .chl nor .xml, the previous highlighter stays but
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

}
