/*
 * Shows how often each ROM and RAM address has been accessed, in one window with a ROM tab and a
 * RAM tab. Each tab has a sortable two-column table and two strips of coloured bars above it: an
 * overview that compresses the whole address range, and a board that shows one pixel per address
 * from a movable start. The table models read counts from the Debugger on each request, so the
 * static update() only has to re-read the cached sizes, attach or detach row sorters, and repaint.
 * Clicking the overview moves the board, clicking the board selects a table row, and selecting a
 * row recentres the board. open() builds the single window lazily; close() saves its visibility
 * and geometry to properties and discards it.
 */
package platform.debugger;

import common.MenuItem;
import common.ScreenUtilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.RootPaneContainer;
import javax.swing.RowSorter;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

import platform.Emulicious;
import platform.GoToDialog;

/**
 * Wraps either a JFrame or a JDialog instead of extending one, so the small helpers below forward
 * the title, menu bar, root pane, bounds and visibility calls to whichever window was created.
 */
class CoverageWindow {
    /**
     * The single instance; the static update() does nothing while it is null or hidden, and
     * close() does nothing while it is null.
     */
    private static CoverageWindow coverageWindow;
    
    final Window window;
    final Window owner;
    final Debugger debugger;
    /**
     * Cached row counts of the ROM and RAM tables; update() compares them with the debugger's
     * current values and fires a data change when either differs.
     */
    int romSize;
    int ramLength;
    
    /**
     * Index 0 holds the ROM tab's parts and index 1 the RAM tab's, matching the tab order; many
     * handlers choose between ROM and RAM by comparing a table with tables[0].
     */
    private final AbstractTableModel[] tableModels = new AbstractTableModel[2];
    private final JTable[] tables = new JTable[2];
    private final CoverageOverview[] overviews = new CoverageOverview[2];
    private final CoverageBoard[] boards = new CoverageBoard[2];
    private final JTabbedPane tabbedPane = new JTabbedPane();
    /**
     * Row sorters parked by update(false) while they are detached from their tables, so that
     * update(true) can put the same sorters back.
     */
    private final RowSorter<? extends TableModel>[] sorters = new RowSorter[2];
    
    /**
     * Creates the coverage window
     */
    private CoverageWindow(Window owner, Debugger debugger, boolean useFrames) {
        window = useFrames ? new JFrame() : new JDialog();
        JButton startStopButton = new JButton();
        
        setTitle(Emulicious.TITLE + " - Coverage");
        window.setIconImages(owner.getIconImages());
        
        this.debugger = debugger;
        this.owner = owner;
        
        // The sizes must be read before the tabs are built, because the table models report them
        // as row counts and createCoverageTable renders row 0 to size its columns.
        romSize = debugger.getROMsize();
        ramLength = debugger.getRAMlength();
        
        // build user interface
        JPanel panel = new JPanel(new BorderLayout());
        window.add(panel, BorderLayout.NORTH);
        JPanel buttonsPanel = new JPanel();
        panel.add(buttonsPanel, BorderLayout.NORTH);
        buttonsPanel.add(startStopButton);
        // Flips recording, then sets the label from the debugger's new state rather than assuming
        // the flip worked, and refreshes the display.
        startStopButton.addActionListener(new ActionListener() {
            @Override public void actionPerformed(ActionEvent e) {
                debugger.setRecordCoverage(!debugger.isRecordCoverage());
                startStopButton.setText(debugger.isRecordCoverage() ? "Stop recording accesses" : "Start recording accesses");
                update();
            }
        });
        // The initial label reflects whatever recording state the debugger already had when the
        // window was built.
        startStopButton.setText(debugger.isRecordCoverage() ? "Stop recording accesses" : "Start recording accesses");
        JButton clearButton = new JButton("Clear collected data");
        buttonsPanel.add(clearButton);
        clearButton.addActionListener(new ActionListener() {
            @Override public void actionPerformed(ActionEvent e) {
                debugger.clearCoverageData();
                update();
            }
        });
        // ROM must be added first and RAM second, because the Go To action uses the selected tab
        // index directly as an index into tables.
        tabbedPane.add("ROM", createROMcoveragePanel());
        tabbedPane.add("RAM", createRAMcoveragePanel());
        window.add(tabbedPane, BorderLayout.CENTER);
        
        // set up menu bar
        JMenuBar menuBar = new JMenuBar();
        setJMenuBar(menuBar);
        menuBar.add(makeMenuNavigate());

        // set up actions (keyboard shortcuts)
        debugger.installRunActions(getRootPane());
        
        // set position and size
        if (coverageWindow == null || !coverageWindow.isVisible()) {
            try {
                window.setSize(Emulicious.getProperties().getInt("Window" + getClass().getSimpleName() + "Width"), Emulicious.getProperties().getInt("Window" + getClass().getSimpleName() + "Height"));
            } catch (NumberFormatException e) {
                window.pack();
                // limit window width to the screen bounds
                Rectangle windowRectangle = window.getBounds();
                Rectangle screenRectangle = ScreenUtilities.getScreen(window).getDefaultConfiguration().getBounds();
                // Measures how far the packed window sticks out past the right edge of its screen;
                // for example, a window at x 1500 that is 600 wide, on a screen spanning 0 to
                // 1920, overhangs by 180 and is narrowed to 420.
                int xOverhang = windowRectangle.x + windowRectangle.width - (screenRectangle.x + screenRectangle.width);
                if (xOverhang > 0) {
                    window.setSize(getWidth() - xOverhang, getHeight());
                }
            }
            try {
                window.setLocation(Emulicious.getProperties().getInt("Window" + getClass().getSimpleName() + "X"), Emulicious.getProperties().getInt("Window" + getClass().getSimpleName() + "Y"));
            } catch (NumberFormatException e) {
                window.setLocationRelativeTo(owner);
            }
        }
        // If the top-left corner lies on no current screen, such as a saved position outside every
        // screen's bounds, the window is recentred on its owner.
        if (ScreenUtilities.getScreenAt(getX(), getY()) == null) {
            window.setLocationRelativeTo(owner);
        }
    }
    
    /**
     * Window itself has no setTitle, so the call is routed to the concrete frame or dialog type.
     */
    private void setTitle(String title) {
        if (window instanceof JFrame) ((JFrame)window).setTitle(title);
        else if (window instanceof JDialog) ((JDialog)window).setTitle(title);
    }
    
    /**
     * Returns null only for a window that is neither kind; the constructor only creates JFrame or
     * JDialog, and both provide a root pane.
     */
    private JRootPane getRootPane() {
        if (window instanceof RootPaneContainer) return ((RootPaneContainer)window).getRootPane();
        return null;
    }

    private void setJMenuBar(JMenuBar menuBar) {
        if (window instanceof JFrame) ((JFrame)window).setJMenuBar(menuBar);
        else if (window instanceof JDialog) ((JDialog)window).setJMenuBar(menuBar);
    }
    
    void dispose() {
        window.dispose();
    }
    
    /**
     * Geometry getters used by the screen check in the constructor and by the saving in close().
     */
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
    
    void setVisible(boolean setVisible) {
        window.setVisible(setVisible);
    }
    
    /**
     * Builds the Navigate menu with a single Go To item, bound to G plus the platform's menu
     * shortcut key. On the ROM tab it opens GoToDialog, which moves the selection live as the user
     * types; on the RAM tab it asks once for a hex address.
     */
    private JMenu makeMenuNavigate() {
        final Debugger debugger = this.debugger;
        final JTabbedPane tabbedPane = this.tabbedPane;
        final JTable[] tables = this.tables;
        
        JMenu menu = new JMenu("Navigate");
        menu.setMnemonic('n');
        MenuItem menuItem = new MenuItem("Go To", 'g');
        menu.add(menuItem);
        menuItem.addActionListener(new ActionListener() {
            @Override public void actionPerformed(ActionEvent e) {
                // A negative index means no tab is selected, so there is no table to navigate.
                int tableIndex = tabbedPane.getSelectedIndex();
            	if (tableIndex < 0) return;
                JTable table = tables[tableIndex];
                if (tableIndex == 0) {
                    // Remembered so that the previous selection can be restored if the dialog
                    // returns null.
                    int row = table.getSelectedRow();
                    // When GoToDialog.open returns null, the row that was selected before the
                    // dialog opened is selected and centred again.
                    if (GoToDialog.open(window, "Enter ROM Address (HEX) or label:", debugger.getAllLabels(), new DocumentListener() {
                        // The last text that was handled, so an insertion event that leaves the
                        // text unchanged does not move the selection again.
                        private String prevText;
                        
                        @Override public void removeUpdate(DocumentEvent e) {
                        }
                        // Only insertions navigate; deleting characters leaves the selection where
                        // it is.
                        @Override public void insertUpdate(DocumentEvent e) {
                            Document doc = e.getDocument();
                            try {
                                String text = doc.getText(0, doc.getLength());
                                if (!text.equals(prevText)) {
                                    int value = -1;
                                    try {
                                        // Text is tried as hex first; for example, "1F0" gives
                                        // address 496. Only text that is not valid hex is looked
                                        // up as a label, so a label made only of hex digits is
                                        // read as an address.
                                        value = Integer.parseInt(text, 16);
                                    } catch (NumberFormatException ex) {
                                        if (tableIndex == 0) value = debugger.getLabelAddress(text);
                                    }
                                    // A negative value from the label lookup, or a failed parse,
                                    // leaves the selection untouched.
                                    if (value >= 0) {
                                        // The address is a model row; convertRowIndexToView finds
                                        // where that row sits under the current sort order.
                                        value = table.convertRowIndexToView(value);
                                        table.getSelectionModel().setSelectionInterval(value, value);
                                        scrollRowToVisible(table, value);
                                    }
                                }
                                prevText = text;
                            } catch (BadLocationException ex) {
                            }
                        }
                        @Override public void changedUpdate(DocumentEvent e) {
                        }
                    }) == null) {
                        table.getSelectionModel().setSelectionInterval(row, row);
                        scrollRowToVisible(table, row);
                    }
                } else {
                    // RAM addresses take no labels. A cancelled prompt returns null, and text that
                    // is not hex is swallowed by the catch; in both cases nothing changes.
                    String text = JOptionPane.showInputDialog(window, "Enter RAM Address (HEX):");
                    if (text != null) {
                        int value = -1;
                        try {
                            value = Integer.parseInt(text, 16);
                            value = table.convertRowIndexToView(value);
                            table.getSelectionModel().setSelectionInterval(value, value);
                            scrollRowToVisible(table, value);
                        } catch (NumberFormatException ex) {
                        }
                    }
                }
            }
        });
        // Toolkit's menu shortcut key mask is Ctrl on most platforms and Command on macOS.
        menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_G, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        return menu;
    }
    
    // centers row on table if possible
    static boolean scrollRowToVisible(JTable table, int row) {
        Rectangle cellRectangle = table.getCellRect(row, 0, true);
        Rectangle tableViewportRectangle = table.getVisibleRect();
        cellRectangle.x = 0;
        cellRectangle.width = tableViewportRectangle.width;
        cellRectangle.height = tableViewportRectangle.height / 2;
        cellRectangle.y -= cellRectangle.height / 2;
        table.scrollRectToVisible(cellRectangle);
        return table.getVisibleRect().y != tableViewportRectangle.y;
    }
    
    /**
     * Lays out the ROM tab: the overview and the board in two equal grid rows 16 pixels apart,
     * with the table in a scroll pane below them. The board must exist first, because the
     * overview's constructor registers itself with the board.
     */
    private JPanel createROMcoveragePanel() {
        final Debugger debugger = this.debugger;
        final JTable[] tables = this.tables;
        
        JPanel panel = new JPanel(new BorderLayout());
        
        tables[0] = createROMcoverageTable();
        
        tables[0].addMouseListener(new MouseAdapter() {
            @Override public void mouseClicked(MouseEvent e) {
                // Even click counts (2, 4, and so on) with the left button count as double-clicks;
                // the selected row's model index is the ROM address sent to the debugger.
                if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() > 0 && (e.getClickCount() & 1) == 0) {
                    debugger.setSelectedAddress(tables[0].convertRowIndexToModel(tables[0].getSelectedRow()));
                }
            }
        });
        JPanel northPanel = new JPanel(new GridLayout(2, 1, 0, 16));
        boards[0] = new CoverageBoard(debugger, tables[0], false);
        northPanel.add(overviews[0] = new CoverageOverview(debugger, tables[0], boards[0], false));
        northPanel.add(boards[0]);
        panel.add(northPanel, BorderLayout.NORTH);
        panel.add(new JScrollPane(tables[0]), BorderLayout.CENTER);
        return panel;
    }
    
    /**
     * Model rows are ROM addresses from 0 to romSize-1. Cell values are fetched from the debugger
     * on every request, so the model keeps no counts of its own.
     */
    private JTable createROMcoverageTable() {
        final Debugger debugger = this.debugger;
        
        return createCoverageTable(tableModels[0] = new AbstractTableModel() {
            private final String[] COLUMN_NAMES = {"Address", "Accesses"};
            
            @Override public Object getValueAt(int row, int column) {
                // A negative row returns the string "0" without asking the debugger.
                if (row < 0) return "0";
                if (column == 0) {
                    // Excluded addresses show a "(excluded)" prefix in the address column, while
                    // their count still appears in the second column.
                    return debugger.isROMcoverageExcluded(row) ?  "(excluded)" + debugger.romAddressToString(row) : debugger.romAddressToString(row);
                } else {
                    return debugger.getCoverage(row);
                }
            }

            @Override public int getRowCount() {
                // Returns the cached size, so the row count only changes after update() refreshes
                // romSize and fires a data change.
                return romSize;
            }

            @Override public int getColumnCount() {
                return COLUMN_NAMES.length;
            }
            
            @Override public String getColumnName(int column) {
                return COLUMN_NAMES[column];
            }
            
            @Override public Class<?> getColumnClass(int columnIndex) {
                // Declaring Long for the count column makes the auto-created sorter compare counts
                // as numbers, and it matches the strips' cast of these values to long.
                return columnIndex == 1 ? Long.class : super.getColumnClass(columnIndex);
            }
            
        });
    }
    
    /**
     * Lays out the RAM tab the same way as the ROM tab, passing true so that the board and
     * overview ask the debugger for RAM colours.
     */
    private JPanel createRAMcoveragePanel() {
        final Debugger debugger = this.debugger;
        final JTable[] tables = this.tables;
        
        JPanel panel = new JPanel(new BorderLayout());
        
        tables[1] = createRAMcoverageTable();

        tables[1].addMouseListener(new MouseAdapter() {
            @Override public void mouseClicked(MouseEvent e) {
                // A left double-click sends the row's model index to the debugger as a RAM
                // address.
                if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() > 0 && (e.getClickCount() & 1) == 0) {
                    debugger.setSelectedRAMaddress(tables[1].convertRowIndexToModel(tables[1].getSelectedRow()));
                }
            }
        });
        JPanel northPanel = new JPanel(new GridLayout(2, 1, 0, 16));
        boards[1] = new CoverageBoard(debugger, tables[1], true);
        northPanel.add(overviews[1] = new CoverageOverview(debugger, tables[1], boards[1], true));
        northPanel.add(boards[1]);
        panel.add(northPanel, BorderLayout.NORTH);
        panel.add(new JScrollPane(tables[1]), BorderLayout.CENTER);
        return panel;
    }
    
    /**
     * Model rows are RAM addresses from 0 to ramLength-1, with counts read from the debugger's RAM
     * coverage on each request.
     */
    private JTable createRAMcoverageTable() {
        final Debugger debugger = this.debugger;
        
        return createCoverageTable(tableModels[1] = new AbstractTableModel() {
            private final String[] COLUMN_NAMES = {"Address", "Accesses"};
            
            @Override public Object getValueAt(int row, int column) {
                if (row < 0) return "0";
                if (column == 0) {
                    return (debugger.isRAMcoverageExcluded(row) ?  "(excluded)" + debugger.ramAddressToString(row) : debugger.ramAddressToString(row));
                } else {
                    return debugger.getRamCoverage(row);
                }
            }

            @Override public int getRowCount() {
                return ramLength;
            }

            @Override public int getColumnCount() {
                return COLUMN_NAMES.length;
            }
            
            @Override public String getColumnName(int column) {
                return COLUMN_NAMES[column];
            }
            
            @Override public Class<?> getColumnClass(int columnIndex) {
                return columnIndex == 1 ? Long.class : super.getColumnClass(columnIndex);
            }
            
        });
    }
    
    /**
     * Linear scan of the selected view rows. The popup handlers use it so that right-clicking
     * inside a multi-row selection keeps the whole selection.
     */
    static boolean isRowSelected(JTable table, int row) {
        for (int selectedRow : table.getSelectedRows()) {
            if (selectedRow == row) return true;
        }
        return false;
    }
    
    /**
     * Builds a JTable whose colours and font are asked from the debugger on every call, so a
     * change there shows at the next repaint. Its row sorter is created automatically and can
     * later be detached and reattached by update().
     */
    private JTable createCoverageTable(AbstractTableModel tableModel) {
        JTable table = new JTable(tableModel) {
            @Override public void updateUI() {
                // The row height is recomputed from the rendered height of cell (0,0) each time
                // the look and feel is applied, so rows fit the debugger's font.
                super.updateUI();
                Component c = getCellRenderer(0, 0).getTableCellRendererComponent(this, getValueAt(0, 0), false, false, 0, 0);
                setRowHeight(c.getPreferredSize().height);
            }
            @Override public Color getForeground() {
                return debugger.getTableForeground();
            }
            @Override public Color getSelectionForeground() {
                return debugger.getTableSelectionForeground();
            }
            @Override public Color getBackground() {
                return debugger.getTableBackground();
            }
            @Override public Color getSelectionBackground() {
                return debugger.getTableSelectionBackground();
            }
            @Override public Color getGridColor() {
                // A white grid from the look and feel is replaced by gray; any other colour,
                // including null, is passed through.
                Color color = super.getGridColor();
                if (color != null && color.equals(Color.WHITE)) {
                    return Color.GRAY;
                } else return color;
            }
            @Override public Font getFont() {
                return debugger.getFont();
            }
        };
        table.setAutoCreateRowSorter(true);
        table.setFillsViewportHeight(true);
        table.addMouseListener(new MouseAdapter() {
            @Override public void mousePressed(MouseEvent e) {
                // Popup triggers are checked on both press and release, since platforms report
                // them on different events. A right-click outside the current selection first
                // selects just that row, so the menu acts on it.
                if (e.isPopupTrigger()) {
                    int row = table.rowAtPoint(e.getPoint());
                    if (!isRowSelected(table, row)) {
                        table.getSelectionModel().setSelectionInterval(row, row);
                    }
                    showPopupMenu(e.getPoint(), table);
                } else if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() > 0 && (e.getClickCount() & 1) == 0) {
                    selectSelectedAddressInDebugger(table);
                }
            }
            @Override public void mouseReleased(MouseEvent e) {
                if (e.isPopupTrigger()) {
                    int row = table.rowAtPoint(e.getPoint());
                    if (!isRowSelected(table, row)) {
                        table.getSelectionModel().setSelectionInterval(row, row);
                    }
                    showPopupMenu(e.getPoint(), table);
                }
            }
        });
        // set column widths
        Component firstColumnComponent = table.getCellRenderer(0, 0).getTableCellRendererComponent(table, table.getValueAt(0, 0), false, false, 0, 0);
        int maxColumnWidth = firstColumnComponent.getPreferredSize().width + table.getIntercellSpacing().width;
        TableColumn firstColumn = table.getColumnModel().getColumn(0);
        firstColumn.setMinWidth(maxColumnWidth);
        firstColumn.setPreferredWidth(maxColumnWidth + table.getIntercellSpacing().width);
        table.getColumnModel().getColumn(1).setPreferredWidth(maxColumnWidth + table.getIntercellSpacing().width);
        return table;
    }
    
    /**
     * The usual refresh, with sorting active.
     */
    static public void update() {
        update(true);
    }
    
    // if updateRowsOnly is false, row sorters will not be invoked.
    static public void update(boolean updateRowsOnly) {
        // With true, a table whose sorter was detached gets its parked sorter back, and
        // allRowsChanged makes it rebuild its order from the current counts. With false, sorters
        // are parked and removed, so repaints show model order without re-sorting. The header is
        // repainted in either switch.
        if (coverageWindow == null || !coverageWindow.isVisible()) return;
        // The row counts read romSize and ramLength, so they are refreshed before any table repaint
        // uses the row count.
        int newRomSize = coverageWindow.debugger.getROMsize(); // in case of ROM change
        // For example, loading a ROM of a different size changes getROMsize, and the fired event
        // makes the table and its sorter take the new row count.
        if (newRomSize != coverageWindow.romSize) {
            coverageWindow.romSize = newRomSize;
            coverageWindow.tableModels[0].fireTableDataChanged();
        }
        int newRamLength = coverageWindow.debugger.getRAMlength();
        if (newRamLength != coverageWindow.ramLength) {
            coverageWindow.ramLength = newRamLength;
            coverageWindow.tableModels[1].fireTableDataChanged();
        }
        if (updateRowsOnly) {
            for (int tableIndex = 0; tableIndex < coverageWindow.tables.length; tableIndex++) {
                JTable table = coverageWindow.tables[tableIndex];
                if (table.getRowSorter() == null) {
                    table.setRowSorter(coverageWindow.sorters[tableIndex]);
                    // The counts kept changing while the sorter was detached, so its view-to-model
                    // mapping is rebuilt before the repaint.
                    coverageWindow.sorters[tableIndex].allRowsChanged();
                    table.getTableHeader().repaint();
                }
                table.repaint();
            }
        } else {
            // detach row sorters and keep them for later reattachment
            for (int tableIndex = 0; tableIndex < coverageWindow.tables.length; tableIndex++) {
                JTable table = coverageWindow.tables[tableIndex];
                if (table.getRowSorter() != null) {
                    coverageWindow.sorters[tableIndex] = table.getRowSorter();
                    table.setRowSorter(null);
                    table.getTableHeader().repaint();
                }
                table.repaint();
            }
        } 
        // The strips read the tables at paint time, so repainting them is enough to show the new
        // counts.
        for (CoverageOverview overview : coverageWindow.overviews) {
            overview.repaint();
        }
        for (CoverageBoard board : coverageWindow.boards) {
            board.repaint();
        }
    }
    
    /**
     * Builds a context menu at the mouse position. Select in Debugger and Select in Memory Editor
     * act on the first selected row's address, while Reset and Exclude or Include act on every
     * selected address. Watch is offered only on the RAM table.
     */
    void showPopupMenu(Point mousePoint, JTable table) {
        try {
        // getSelectedRow gives the lowest selected view row; converting it gives the model row,
        // which is the address.
        final int address = table.convertRowIndexToModel(table.getSelectedRow());
        final Debugger debugger = this.debugger;
        final JTable[] tables = this.tables;
        final CoverageOverview[] overviews = this.overviews;
        final CoverageBoard[] boards = this.boards;
        
        // build pop-up menu
        JPopupMenu menu = new JPopupMenu();
        MenuItem menuItem = new MenuItem("Select in Debugger");
        menu.add(menuItem);
        menuItem.addActionListener(new ActionListener() {
            @Override public void actionPerformed(ActionEvent e) {
                if (table == tables[0]) debugger.setSelectedAddress(address);
                else debugger.setSelectedRAMaddress(address);
            }
        });
        // select in memory editor
        MenuItem itemSelectInMemoryEditor = new MenuItem("Select in Memory Editor");
        menu.add(itemSelectInMemoryEditor);
        itemSelectInMemoryEditor.addActionListener(new ActionListener() {
            @Override public void actionPerformed(ActionEvent e) {
                // Opens the memory editor with the same address as both arguments.
                if (table == tables[0]) debugger.openROMaddressInMemoryEditor(address, address);
                else debugger.openRAMaddressInMemoryEditor(address, address);
            }
        });
        // reset
        final MenuItem itemReset = new MenuItem("Reset");
        menu.add(itemReset);
        itemReset.addActionListener(new ActionListener() {
            @Override public void actionPerformed(ActionEvent e) {
                // Reset clears the counts of each selected address, then repaints that tab's
                // overview, board and table so the cleared bars show.
                if (table == tables[0]) {
                    for (int address : getSelectedAddresses(table)) {
                        debugger.resetROMcoverage(address);
                    }
                    overviews[0].repaint();
                    boards[0].repaint();
                } else {
                    for (int address : getSelectedAddresses(table)) {
                        debugger.resetRAMcoverage(address);
                    }
                    overviews[1].repaint();
                    boards[1].repaint();
                }
                table.repaint();
            }
        });
        // exclude
        final boolean excluded = (table == tables[0] && debugger.isROMcoverageExcluded(address)) || (table == tables[1] && debugger.isRAMcoverageExcluded(address));
        MenuItem itemExclude = new MenuItem(excluded ? "Include" : "Exclude");
        menu.add(itemExclude);
        itemExclude.addActionListener(new ActionListener() {
            @Override public void actionPerformed(ActionEvent e) {
                if (table == tables[0]) {
                    for (int address : getSelectedAddresses(table)) {
                        debugger.setExcludedFromROMcoverage(address, !excluded);
                    }
                } else {
                    for (int address : getSelectedAddresses(table)) {
                        debugger.setExcludedFromRAMcoverage(address, !excluded);
                    }
                }
                table.repaint();
            }
        });
        // add watch
        if (table == tables[1]) {
            MenuItem itemWatch = new MenuItem("Watch");
            menu.add(itemWatch);
            itemWatch.addActionListener(new ActionListener() {
                @Override public void actionPerformed(ActionEvent e) {
                    // Opens a RAM watch on a read of this address, built through the debugger's
                    // expression for the address.
                    RAMWatchWindow.open(owner, debugger, debugger.asExpression(address).wrapInRead(), false);
                }
            });
        }
        menu.show(table, mousePoint.x, mousePoint.y);
        } catch (Exception e) {
            // failed to get selected row, etc.
        }
    }
    
    /**
     * Uses the lowest selected view row's model index as the address; the ROM table goes to
     * setSelectedAddress, and any other table to the RAM selection.
     */
    void selectSelectedAddressInDebugger(JTable table) {
        int address = table.convertRowIndexToModel(table.getSelectedRow());
        Debugger debugger = this.debugger;
        if (table == tables[0]) debugger.setSelectedAddress(address);
        else debugger.setSelectedRAMaddress(address);
    }
    
    /**
     * Converts the view rows from getSelectedRows into model rows, which are addresses, in place
     * in that array.
     */
    static int[] getSelectedAddresses(JTable table) {
        int[] rows = table.getSelectedRows();
        for (int index = 0; index < rows.length; index++) {
            rows[index] = table.convertRowIndexToModel(rows[index]);
        }
        return rows;
    }
    
    /**
     * Creates the singleton on the first call. With refreshOnly, an already visible window is left
     * as it is, without an update; otherwise the window is shown and then refreshed. The order
     * matters because update() skips a hidden window.
     */
    public static void open(Window owner, Debugger debugger, boolean refreshOnly) {
        if (coverageWindow == null) coverageWindow = new CoverageWindow(owner, debugger, Emulicious.isUseFrames());
        if (refreshOnly) {
            if (coverageWindow.isVisible()) {
                return;
            }
        }
        coverageWindow.setVisible(true);
        update();
    }
    
    /**
     * Stores visibility, position and size under keys built from the simple class name, such as
     * WindowCoverageWindowX; the constructor reads the position and size back. The window is then
     * disposed and the field cleared, so the next open() builds a fresh window.
     */
    public static void close() {
       if (coverageWindow != null) {
           Emulicious.getProperties().setProperty("Window" + coverageWindow.getClass().getSimpleName() + "Open", "" + (coverageWindow.isVisible()));
           Emulicious.getProperties().setProperty("Window" + coverageWindow.getClass().getSimpleName() + "X", "" + coverageWindow.getX());
           Emulicious.getProperties().setProperty("Window" + coverageWindow.getClass().getSimpleName() + "Y", "" + coverageWindow.getY());
           Emulicious.getProperties().setProperty("Window" + coverageWindow.getClass().getSimpleName() + "Width", "" + coverageWindow.getWidth());
           Emulicious.getProperties().setProperty("Window" + coverageWindow.getClass().getSimpleName() + "Height", "" + coverageWindow.getHeight());
            coverageWindow.dispose();
            coverageWindow = null;
        }
    }
    
    // displays a horizontal strip of coloured vertical bars
    private class CoverageBoard extends JPanel {
        /**
         * Each pixel column stands for exactly one model row, counted from start, so the board
         * covers as many consecutive addresses as it is wide.
         */
        private final Debugger debugger;
        private final JTable table;
        private final boolean ram;
        /**
         * Set by the overview's constructor; repainted when painting has to clamp start, so the
         * overview's rectangle follows the board.
         */
        private CoverageOverview overview;
        private int start;

        public CoverageBoard(final Debugger debugger, final JTable table, final boolean ram) {
            this.debugger = debugger;
            this.table = table;
            this.ram = ram;

            // A one-element array so that the mouse handler and the selection listener can share a
            // flag. While the board itself changes the selection, the listener only repaints
            // instead of recentring, so the strip does not shift under the mouse during a drag.
            final boolean[] adjust = new boolean[1];
            MouseAdapter l = new MouseAdapter() {
                @Override public void mouseClicked(MouseEvent e) {
                    mouseEvent(e);
                }
                @Override public void mouseDragged(MouseEvent e) {
                    mouseEvent(e);
                }
                private void mouseEvent(MouseEvent e) {
                    if (SwingUtilities.isLeftMouseButton(e)) {
                        // Pixel x maps to model row start + x, which is then converted to its view
                        // row under the current sort before it is selected.
                        int col = columnAt(e.getX());
                        if (col < 0) return;
                        col = table.convertRowIndexToView(toRow(col));
                        adjust[0] = true;
                        table.getSelectionModel().setSelectionInterval(col, col);
                        adjust[0] = false;
                        table.scrollRectToVisible(table.getCellRect(col, 0, true));
                    }
                }
            };
            addMouseListener(l);
            addMouseMotionListener(l);
            table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
                @Override public void valueChanged(ListSelectionEvent e) {
                    if (table.getSelectedRow() < 0) return;
                    // For example, selecting address 5000 on a board 1000 pixels wide requests
                    // start 4500, which setStart then clamps.
                    if (!adjust[0]) {
                        // set board start so that the selected row is in the center if possible
                        setStart(table.convertRowIndexToModel(table.getSelectedRow()) - getWidth() / 2);
                    } else {
                        repaint();
                    }
                }
            });
        }
        
        public void setOverview(CoverageOverview overview) {
            this.overview = overview;
        }
        
        /**
         * Clamps start so the board stays within the rows; for example, with 0x8000 rows and a
         * width of 1000, a request of 32500 becomes 31768.
         */
        public void setStart(int start) {
            if (start < 0) start = 0;
            if (start + getWidth() > table.getRowCount()) start = table.getRowCount() - getWidth();
            this.start = start;
            repaint();
        }
        
        public int getStart() {
            return start;
        }
        
        /**
         * One column per pixel of the current width.
         */
        public int getColumnCount() {
            return getWidth();
        }

        public int columnAt(int x) {
            return x;
        }
        
        // converts the column to a first row to be represented in the column
        public int toRow(int col) {
            if (col < 0) return -1;
            else return start + col;
        }
        
        /**
         * A null colour from the debugger is drawn as black; each column is one pixel wide and
         * fills the full height.
         */
        private void paintColumn(Graphics g, int col, Color color) {
            if (color == null) color = Color.BLACK;
            g.setColor(color);
            g.fillRect(col, 0, 1, getHeight());
        }
        
        /**
         * Resizing can push start + width past the last row, so start is clamped again while
         * painting and the overview is told to repaint.
         */
        @Override protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            if (start + getWidth() > table.getRowCount()) {
                start = table.getRowCount() - getWidth();
                if (overview != null) overview.repaint();
            }
            int colCount = getColumnCount();
            for (int col = 0; col < colCount; col++) {
                int lastRow = toRow(col + 1);
                int maxRow = -1;
                long maxValue = 0;
                // Each column covers a single row here. A count of zero leaves maxRow at -1, which
                // is what getCoverageColor receives for an untouched address. Model rows are
                // mapped to view rows because the table's getValueAt takes view indices.
                for (int row = toRow(col); row < lastRow; row++) {
                    long value = (long)table.getValueAt(table.convertRowIndexToView(row), 1);
                    if (value > maxValue) {
                        maxValue = value;
                        maxRow = row;
                    }
                }
                paintColumn(g, col, debugger.getCoverageColor(maxRow, ram));
            }
            // The selected row, if it lies within the board's range, is marked with a translucent
            // white line at alpha 0xC0.
            int i = table.getSelectedRow();
            if (i >= 0) {
                i = table.convertRowIndexToModel(i) - start;
                if (i >= 0 && i < getWidth()) {
                    g.setColor(new Color(0xC0FFFFFF, true));
                    g.fillRect(i, 0, 1, getHeight());
                }
            }
        }
        
        /**
         * Prefers one pixel per row, capped at 0x4000 columns, and a height of 48.
         */
        @Override public Dimension getPreferredSize() {
            return new Dimension(Math.min(table.getRowCount(), 0x4000), 48);
        }
    }
    
    // displays a horizontal strip of coloured vertical bars
    private class CoverageOverview extends JPanel {
        /**
         * Shows the whole table squeezed into its width. Each column stands for a range of factor
         * rows and is coloured by the busiest address in that range.
         */
        private final Debugger debugger;
        private final JTable table;
        private final CoverageBoard board;
        private final boolean ram;
        // The number of rows represented by one column of the display.
        private float factor;

        public CoverageOverview(final Debugger debugger, final JTable table, final CoverageBoard board, final boolean ram) {
            this.debugger = debugger;
            this.table = table;
            this.board = board;
            this.ram = ram;
            // Registers with the board so that the board can request an overview repaint when it
            // clamps its start.
            board.setOverview(this);

            MouseAdapter l = new MouseAdapter() {
                @Override public void mouseClicked(MouseEvent e) {
                    mouseEvent(e);
                }
                @Override public void mouseDragged(MouseEvent e) {
                    mouseEvent(e);
                }
                private void mouseEvent(MouseEvent e) {
                    if (SwingUtilities.isLeftMouseButton(e)) {
                        int col = columnAt(e.getX());
                        if (col < 0) return;
                        // A click or drag moves the board so that its first address is the first
                        // row of the clicked column; setStart clamps any value beyond the end.
                        board.setStart(toRow(col));
                        repaint();
                    }
                }
            };
            addMouseListener(l);
            addMouseMotionListener(l);
        }

        private int getColumnCount() {
            return getWidth();
        }

        public int columnAt(int x) {
            return x;
        }
        
        // converts the column to a first row to be represented in the column
        public int toRow(int col) {
            // For example, with 0x8000 rows over 800 pixels the factor is 40.96, so column 10
            // starts at row 409 and column 11 at row 450.
            if (col < 0) return -1;
            else return (int) (col * factor);
        }
        
        // converts a row number to the column that represents it
        private int toColumn(int row) {
            if (row < 0) return -1;
            else return (int) (row / factor);
        }
        
        private void paintColumn(Graphics g, int col, Color color) {
            if (color == null) color = Color.BLACK;
            g.setColor(color);
            g.fillRect(col, 0, 1, getHeight());
        }
        
        @Override protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            int colCount = getColumnCount();
            // Recomputed on every paint, so the mapping follows both resizing and changes in row
            // count.
            factor = (float) table.getRowCount() / colCount;
            for (int col = 0; col < colCount; col++) {
                int lastRow = toRow(col + 1);
                int maxRow = -1;
                long maxValue = 0;
                // Scans rows from toRow(col) up to, but not including, toRow(col + 1), keeping the
                // row with the highest count; if every count in the range is zero, maxRow stays
                // -1.
                for (int row = toRow(col); row < lastRow; row++) {
                    long value = (long)table.getValueAt(table.convertRowIndexToView(row), 1);
                    if (value > maxValue) {
                        maxValue = value;
                        maxRow = row;
                    }
                }
                paintColumn(g, col, debugger.getCoverageColor(maxRow, ram));
            }
            // the rectangle
            g.setColor(new Color(0x80FFFFFF, true));
            // Draws a translucent white box from the column of the board's first row to the column
            // just past its last row. With factor 40.96, a board at start 4096 with width 1000
            // spans columns 100 to 124. The box starts at y 1 and is getHeight() - 1 tall.
            g.fillRect(toColumn(board.getStart()), 1, toColumn(board.getStart() + board.getWidth()) - toColumn(board.getStart()), getHeight() - 1);
        }
        
        /**
         * Prefers one pixel per row, capped at 0x4000 columns, and a height of 48, like the board.
         */
        @Override public Dimension getPreferredSize() {
            return new Dimension(Math.min(table.getRowCount(), 0x4000), 48);
        }
    }
}
