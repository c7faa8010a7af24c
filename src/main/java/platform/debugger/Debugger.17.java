package platform.debugger;
import common.FontUtilities;
import disassembler.Symbols;
import disassembler.Z80Disassembler;
import expressions.ParseException;
import expressions.UnknownVariableException;
import highlighting.Highlighter;
import java.awt.AWTKeyStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.CellRendererPane;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.plaf.TableUI;
import javax.swing.plaf.basic.BasicTableUI;
import system.RamRomMap;

/**
 * Debugger view built around a disassembly table and an outline tree of labels; it receives
 * system, breakpoint and message callbacks from SystemDebugger.
 */
public class Debugger implements SystemDebugger.SystemListener, SystemDebugger.BreakpointListener,
        SystemDebugger.MessageReceiver {

    /** Table for disassembler text. */
    private final JTable table;

    /** Tree panel with labels. */
    private final OutlineTree outline;

    /** System debugger active. */
    SystemDebugger systemDebugger;

    private int prevAddress;

    /** Disassembled source lines. */
    private List<Z80Disassembler.SourceLine> lines = DISASSEMBLING;

    /** Custom syntax highlighter for the debugger. */
    private Highlighter highlighter;

    /** File used for code execution profiling. */
    private File prfFile;

    private int address = -2;

    /** Starting offset of the selected word. */
    private int selectedWordStart = -1;

    /** Ending offset of the selected word. */
    private int selectedWordEnd = -1;

    final Window window;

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
}
