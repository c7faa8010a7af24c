/*
 * Shows a window that draws the emulated video tilemap through a shared static renderer and lets
 * the user inspect single entries by hovering or clicking. A single static instance is created
 * lazily by open or stealContentPane and cleared by close. refresh pulls fresh tilemap data and
 * VRAM source records, redraws the canvas and rewrites the detail labels. A 50 ms Swing timer
 * repeats refresh while Auto Refresh is checked. Window geometry, grid, scaling and auto-refresh
 * choices are kept in the emulator properties so they survive a restart. setTilemapRenderer must
 * run before the first viewer is built, because the constructor reads the renderer's base address
 * names unconditionally.
 */
package platform.viewers;

import common.CheckBoxMenuItem;
import common.ClickableJLabel;
import common.ScreenUtilities;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.ComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import output.TilemapRenderer;

import platform.DisplayWindow;
import platform.Emulicious;
import platform.MemoryTracer;
import platform.MemoryTracerWindow;

/**
 * Wraps either a JFrame or a JDialog, chosen at construction, and forwards the few window calls it
 * needs through small facade methods.
 */
public class TilemapViewer {
    /**
     * Shared by every static and instance method here; it is replaced only through
     * setTilemapRenderer.
     */
    static TilemapRenderer tilemapRenderer;

    static final Cursor HAND_CURSOR = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
    static final Cursor DEFAULT_CURSOR = Cursor.getDefaultCursor();

    /**
     * Parent used to place this window and to open the combined video viewer.
     */
    final Window owner;
    final Window window;

    private final ViewerWindow viewerWindow = new ViewerWindow();
    final JCheckBox autoRefresh = new JCheckBox("Auto Refresh");
    private final JComboBox<String> baseAddressSelection;
    private final JLabel displayOnMode = new JLabel();
    private final JLabel scrollHscrollV = new JLabel();
    private final JCheckBox autoPalette = new JCheckBox("Auto Palette", true);
    private final ClickableJLabel index = new ClickableJLabel("0 ($0)") {
        @Override
        protected boolean canClick(int pressCount) {
            return true;
        }

        @Override
        protected void indexClicked(int pressCount) {
            Emulicious.openMemoryEditorVRAM(tilemapRenderer.getVRAMAddressOfTilemapEntry(TilemapViewer.this.getIndex(), TilemapViewer.this.getSelectedBaseAddress()));
        }
    };
    private final JLabel tile = new JLabel();
    private final JLabel attributes = new JLabel();
    private final MemoryTracerWindow.SourceLabel sourceTile = MemoryTracerWindow.createSourceLabel();
    private final MemoryTracerWindow.SourceLabel sourceAttributes = MemoryTracerWindow.createSourceLabel();

    /**
     * Last tilemap size seen by a mouse handler; mouseExited passes it back to updateLabels to
     * restore the selected entry's details.
     */
    Dimension dimension;
    /**
     * Tilemap entry most recently clicked; its details are shown again whenever the pointer leaves
     * the tilemap.
     */
    int selectedIndex;
    /**
     * These three values stay as they are when updateLabels rejects an index, so the display and
     * scroll labels keep their last valid state.
     */
    private int scrollH = 0;
    private boolean displayOn = false;
    /**
     * Array the combo box model reads from; refresh compares it by reference with the renderer's
     * current array to detect a change.
     */
    String[] baseAddressNames;
    int[] tilemapData;
    /**
     * Per-VRAM-address source records from the memory tracer, indexed by the addresses the
     * renderer reports for each entry.
     */
    private long[] sources;
    private String modeName;

    /**
     * Singleton instance; null before the first open and again after close.
     */
    private static TilemapViewer viewer;

    /**
     * Fires every 50 ms while Auto Refresh is on. One failing refresh is only printed; a second
     * failure in a row unchecks Auto Refresh, which stops the timer through the item listener, and
     * rethrows. Any successful refresh resets the count.
     */
    private final Timer refreshTimer = new Timer(50, new ActionListener() {
        private int exceptionCounter;

        @Override
        public void actionPerformed(ActionEvent e) {
            try {
                refresh();
                exceptionCounter = 0;
            } catch (RuntimeException ex) {
                if (++exceptionCounter >= 2) {
                    autoRefresh.setSelected(false);
                    throw ex;
                }
                ex.printStackTrace();
            }
        }
    });

    private final BaseAddressSelectionModel baseAddressSelectionModel;

    /**
     * Builds the whole UI and restores stored settings. The combo box model has to be created
     * after baseAddressNames is assigned, because its field initializer reads element 0 of that
     * array.
     */
    private TilemapViewer(Window owner, boolean useFrames) {
        this.window = (useFrames ? new JFrame() : new JDialog());
        this.owner = owner;

        ViewerWindow viewerWindow = this.viewerWindow;
        Timer refreshTimer = this.refreshTimer;

        setTitle(Emulicious.TITLE + " - Tilemap Viewer");
        window.setIconImages(owner.getIconImages());

        JPanel panel = new JPanel(new BorderLayout());
        JPanel panel2 = new JPanel(new BorderLayout());
        JPanel panel3;
        // Labels go into panel3 and values into panel5. Both are 9-row grids filled in matching
        // order, so each caption lines up with its value.
        panel2.add(panel3 = new JPanel(new GridLayout(9, 1)), BorderLayout.SOUTH);
        panel.add(panel2, BorderLayout.WEST);
        JPanel panel4 = new JPanel(new BorderLayout());
        JPanel panel5;
        panel4.add(panel5 = new JPanel(new GridLayout(9, 1)), BorderLayout.SOUTH);
        panel.add(panel4, BorderLayout.CENTER);
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        baseAddressNames = tilemapRenderer.getBaseAddressNames();
        baseAddressSelection = new JComboBox<>(baseAddressSelectionModel = new BaseAddressSelectionModel());

        window.setLayout(new BorderLayout());

        // Add everything to the window
        {
            JPanel panel7 = new JPanel(new BorderLayout());
            panel7.add(viewerWindow, BorderLayout.CENTER);
            panel7.setBorder(BorderFactory.createLoweredBevelBorder());

            window.add(panel7, BorderLayout.CENTER);
            window.add(panel, BorderLayout.SOUTH);

            panel2.add(new JLabel("Base Address: "), BorderLayout.NORTH);
            panel4.add(baseAddressSelection, BorderLayout.NORTH);
            // An empty caption keeps row 1 aligned with the Auto Palette box in the value column.
            panel3.add(new JLabel());
            panel5.add(autoPalette);
            panel3.add(new JLabel("Display / Mode: "));
            panel5.add(displayOnMode);
            panel3.add(new JLabel("Horiz. / Vert. scroll: "));
            panel5.add(scrollHscrollV);
            panel3.add(new JLabel("Index: "));
            panel5.add(index);
            panel3.add(new JLabel("Tile Index: "));
            panel5.add(tile);
            panel3.add(new JLabel("Attributes: "));
            panel5.add(attributes);
            panel3.add(new JLabel("Source Tile Index: "));
            panel5.add(sourceTile);
            panel3.add(new JLabel("Source Attributes: "));
            panel5.add(sourceAttributes);
            panel3.add(autoRefresh);
            panel5.add(createRefreshButton());
        }

        // Window contents configuration
        {
            viewerWindow.setBackground(window.getBackground());
            // A missing property parses as false, so integer scaling is off by default.
            viewerWindow.setIntegerScaling(Boolean.parseBoolean(Emulicious.getProperties().getProperty("TilemapViewerIntegerScaling")));

            viewerWindow.addMouseMotionListener(new MouseMotionAdapter() {
                @Override
                public void mouseMoved(MouseEvent e) {
                    // Size and tile size are read fresh on each move because Show Grid can change
                    // between events.
                    final Dimension dimension = tilemapRenderer.getTilemapDimension(isShowGrid());
                    final int tileWidth = tilemapRenderer.getTilemapTileWidth(isShowGrid());
                    final int tileHeight = tilemapRenderer.getTilemapTileHeight(isShowGrid());
                    final int x = viewerWindow.toScreenX(e.getX());
                    final int y = viewerWindow.toScreenY(e.getY());

                    if (x < 0 || x >= dimension.width || y < 0 || y >= dimension.height) {
                        viewerWindow.setCursor(DEFAULT_CURSOR);
                        viewerWindow.hideHighlightCursor();
                        updateLabels(selectedIndex, dimension);
                        TileViewer.setHighlightedTile(-1);
                        return;
                    }

                    // tilesPerRow is the ceiling of width / tileWidth. For example, a width of 256
                    // and a tile width of 8 give 32 tiles per row, and a point at x=20, y=17 gives
                    // (17/8)*32 + 20/8 = 66.
                    int index = (y / tileHeight) * (((dimension.width - 1) / tileWidth) + 1) + (x / tileWidth);
                    // The rectangle starts at the tile's corner and is one pixel smaller each way
                    // when the grid is shown.
                    viewerWindow.setHighlightCursor(x - (x % tileWidth), y - (y % tileHeight), tileWidth - (isShowGrid() ? 1 : 0), tileHeight - (isShowGrid() ? 1 : 0));
                    updateLabels(index, dimension);
                    viewerWindow.setCursor(HAND_CURSOR);
                    // Hovering only previews the entry. It updates the cached size but not
                    // selectedIndex.
                    TilemapViewer.this.dimension = dimension;

                    TileViewer.setHighlightedTile(tilemapRenderer.getTilemapEntryTile(index, tilemapData));
                }
            });

            viewerWindow.addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e) {
                    final Dimension dimension = tilemapRenderer.getTilemapDimension(isShowGrid());
                    final int tileWidth = tilemapRenderer.getTilemapTileWidth(isShowGrid());
                    final int tileHeight = tilemapRenderer.getTilemapTileHeight(isShowGrid());
                    final int x = viewerWindow.toScreenX(e.getX());
                    final int y = viewerWindow.toScreenY(e.getY());

                    if (x < 0 || x >= dimension.width || y < 0 || y >= dimension.height) {
                        viewerWindow.setCursor(DEFAULT_CURSOR);
                        viewerWindow.hideHighlightCursor();
                        updateLabels(selectedIndex, dimension);
                        TileViewer.setSelectedTile(-1);
                        return;
                    }

                    // Same index calculation as in mouseMoved. A click also stores the index as
                    // the selection and sends its tile to the tile viewer.
                    int index = (y / tileHeight) * (((dimension.width - 1) / tileWidth) + 1) + (x / tileWidth);
                    viewerWindow.setSelectionCursor(x - (x % tileWidth), y - (y % tileHeight), tileWidth - (isShowGrid() ? 1 : 0), tileHeight - (isShowGrid() ? 1 : 0));
                    updateLabels(index, dimension);
                    viewerWindow.setCursor(HAND_CURSOR);
                    selectedIndex = index;
                    TilemapViewer.this.dimension = dimension;

                    TileViewer.setSelectedTile(tilemapRenderer.getTilemapEntryTile(index, tilemapData));
                }

                @Override
                public void mouseExited(MouseEvent e) {
                    viewerWindow.setCursor(DEFAULT_CURSOR);
                    viewerWindow.hideHighlightCursor();
                    updateLabels(selectedIndex, dimension);
                    TileViewer.setHighlightedTile(-1);
                }
            });

            // Closing the window only stops the timer; the singleton and its state stay alive.
            window.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosing(WindowEvent e) {
                    refreshTimer.stop();
                }
            });

            autoRefresh.addItemListener(new ItemListener() {
                @Override
                public void itemStateChanged(ItemEvent e) {
                    if (((JCheckBox) e.getSource()).isSelected()) {
                        refreshTimer.restart();
                    } else {
                        refreshTimer.stop();
                    }
                }
            });

            // Must run after the item listener is added so that a stored "true" starts the timer.
            autoRefresh.setSelected(Boolean.parseBoolean(Emulicious.getProperties().getProperty("AutoRefresh" + getClass().getSimpleName())));

            JMenuBar mainMenuBar = new JMenuBar();
            setJMenuBar( mainMenuBar );
            mainMenuBar.add(makeMenuView());

            if (tilemapRenderer != null) {
                viewerWindow.setDimensions(tilemapRenderer.getTilemapDimension(isShowGrid()));
            }

            // Scale 1 is set before the first pack, so the minimum size taken from it is the
            // smallest useful size.
            viewerWindow.setScale(1f);
        }

        // Window configuration
        {
            // Set minimum size (because now we know it)
            window.pack();
            window.setMinimumSize(window.getSize());
            // Stored size and position apply only when no other viewer is visible. If reading the
            // stored size throws NumberFormatException, the code repacks at scale 1.5 instead.
            if (viewer == null || !viewer.isVisible()) {
                // Set previous size
                try {
                    window.setSize(
                            Emulicious.getProperties().getInt("Window" + getClass().getSimpleName() + "Width"),
                            Emulicious.getProperties().getInt("Window" + getClass().getSimpleName() + "Height"));
                } catch (NumberFormatException e) {
                    // No stored size, use a larger default scale
                    viewerWindow.setScale(1.5f);
                    window.pack();
                }

                // Set previous location
                try {
                    window.setLocation(
                            Emulicious.getProperties().getInt("Window" + getClass().getSimpleName() + "X"),
                            Emulicious.getProperties().getInt("Window" + getClass().getSimpleName() + "Y"));
                } catch (NumberFormatException e) {
                    // No known location, take a sane default strategy
                    window.setLocationRelativeTo(owner);
                }
            }

            // Runs after any restored location, so coordinates from a screen no longer attached
            // are pulled back to the owner.
            if (ScreenUtilities.getScreenAt(getX(), getY()) == null) {
                // Window is out of bounds, move in bounds
                window.setLocationRelativeTo(owner);
            }
        }
    }

    @SuppressWarnings("SameParameterValue")
    private void setTitle(String title) {
        if (window instanceof JFrame) {
            ((JFrame) window).setTitle(title);
        } else if (window instanceof JDialog) {
            ((JDialog) window).setTitle(title);
        }
    }

    /**
     * Returns the pane for either a JFrame or a JDialog; null is possible only for any other
     * window type.
     */
    private Container getContentPane() {
        if (window instanceof RootPaneContainer) {
            return ((RootPaneContainer) window).getContentPane();
        } else {
            return null;
        }
    }

    private void setJMenuBar(JMenuBar menuBar) {
        if (window instanceof JFrame) {
            ((JFrame) window).setJMenuBar(menuBar);
        } else if (window instanceof JDialog) {
            ((JDialog) window).setJMenuBar(menuBar);
        }
    }

    // Facade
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
     * Builds the View menu. The grid toggle only writes the property, and the new setting takes
     * effect on the next refresh or mouse event, since isShowGrid reads the property each time.
     */
    private JMenu makeMenuView()
    {
        JMenu viewMenu = new JMenu("View");
        viewMenu.setMnemonic( 'v' );

        CheckBoxMenuItem isOptionIntegerScalingItem = new CheckBoxMenuItem("Always Scale to Integer Multiples",viewerWindow.isIntegerScaling() );
        isOptionIntegerScalingItem.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                setIntegerScaling( isOptionIntegerScalingItem.isSelected() );
            }
        } );
        viewMenu.add( isOptionIntegerScalingItem );
        CheckBoxMenuItem isOptionShowGridItem= new CheckBoxMenuItem("Show Grid",isShowGrid() );
        isOptionShowGridItem.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                Emulicious.getProperties().setProperty("TilemapViewerShowGrid", Boolean.toString( isOptionShowGridItem.isSelected() ));
            }
        } );
        viewMenu.add( isOptionShowGridItem );

        viewMenu.addSeparator();

        JMenuItem combineVideoViewersItem = new JMenuItem("Combine Video Viewers");
        combineVideoViewersItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Hands this viewer over to the combined video viewer with the Tilemap view
                // selected.
                VideoViewer.open(owner, "Tilemap", false);
            }
        });
        viewMenu.add(combineVideoViewersItem);

        return viewMenu;
    }

    /**
     * Shows the entry details for index. The details are rewritten only when the size and data are
     * known and the index is inside the data. For example, index 66 with 32 tiles per row shows
     * "66 ($42) @ VRAM …" and then row 2, column 2. The display and scroll lines are always
     * rewritten, from the last stored values when the index is rejected.
     */
    void updateLabels(int index, final Dimension dimension) {
        if (dimension != null && tilemapData != null && index < tilemapData.length) {
            this.displayOn = tilemapRenderer.isDisplayOn(index);
            this.scrollH = tilemapRenderer.getHorizontalScroll(index);
            this.modeName = tilemapRenderer.getModeName(index);
            final int vRAMAddressOfTilemapEntry = tilemapRenderer.getVRAMAddressOfTilemapEntry(index, getSelectedBaseAddress());
            final int vRAMAddressOfTilemapEntryAttributes = tilemapRenderer.getVRAMAddressOfTilemapEntryAttributes(index, getSelectedBaseAddress());
            final int tileWidth = tilemapRenderer.getTilemapTileWidth(isShowGrid());
            final String cpuAddress = tilemapRenderer.getCPUAddressOfTilemapEntry(index, getSelectedBaseAddress());
            final int tilesPerRow = ((dimension.width - 1) / tileWidth) + 1;

            // A CPU address string from the renderer, when present, replaces the four-digit hex
            // VRAM address.
            if (cpuAddress != null) {
                this.index.setText(String.format("%d ($%X) @ VRAM %s | row: %d | column: %d", index, index, cpuAddress, index / tilesPerRow, index % tilesPerRow));
            } else {
                this.index.setText(String.format("%d ($%X) @ VRAM %04X | row: %d | column: %d", index, index, vRAMAddressOfTilemapEntry, index / tilesPerRow, index % tilesPerRow));
            }
            this.tile.setText(String.format("%d ($%03X)", tilemapRenderer.getTilemapEntryTile(index, tilemapData), tilemapRenderer.getTilemapEntryTile(index, tilemapData)));
            this.attributes.setText(tilemapRenderer.getTilemapEntryAttributes(index, tilemapData));
            // A VRAM address outside the traced range, or no trace data at all, shows source 0.
            if (sources != null && vRAMAddressOfTilemapEntry < sources.length) {
                this.sourceTile.setSource(sources[vRAMAddressOfTilemapEntry]);
            } else {
                this.sourceTile.setSource(0L);
            }
            if (sources != null && vRAMAddressOfTilemapEntryAttributes < sources.length) {
                this.sourceAttributes.setSource(sources[vRAMAddressOfTilemapEntryAttributes]);
            } else {
                this.sourceAttributes.setSource(0L);
            }
        }
        this.displayOnMode.setText(((displayOn) ? "on" : "off") + (modeName != null ? " / " + modeName : ""));
        this.scrollHscrollV.setText(String.format("$%02X / $%02X | %d / %d", scrollH, tilemapRenderer.getVerticalScroll(), scrollH, tilemapRenderer.getVerticalScroll()));
    }

    /**
     * Reloads the names and keeps the same selection position if it still exists. For example, if
     * position 2 was selected and the new list has two names, position 0 is selected instead.
     */
    private void updateBaseAddressNames() {
        final int i = baseAddressSelection.getSelectedIndex();
        baseAddressNames = tilemapRenderer.getBaseAddressNames();
        baseAddressSelectionModel.fireBaseAddressesChanged();
        if (i < baseAddressSelection.getItemCount()) {
            baseAddressSelection.setSelectedIndex(i);
        } else {
            baseAddressSelection.setSelectedIndex(0);
        }
    }

    /**
     * The combo box position is passed directly to the renderer as the base address selector.
     */
    int getSelectedBaseAddress() {
        return baseAddressSelection.getSelectedIndex();
    }

    /**
     * The button reports the Auto Refresh box's preferred size, so both cells in the last grid row
     * ask for the same size.
     */
    private JButton createRefreshButton() {
        final JButton button = new JButton("Refresh") {
            @Override
            public Dimension getPreferredSize() {
                return autoRefresh.getPreferredSize();
            }
        };
        button.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                refresh();
            }
        });
        return button;
    }

    /**
     * Reads back the index shown in the label by parsing the decimal number before the first
     * space, so every format written to that label must start with the decimal index and a space.
     * The initial text "0 ($0)" gives 0.
     */
    int getIndex() {
        return Integer.parseInt(this.index.getText().substring(0, this.index.getText().indexOf(' ')));
    }

    static void setShowGrid(boolean showGrid) {
        Emulicious.getProperties().setProperty("TilemapViewerShowGrid", Boolean.toString(showGrid));
    }

    static boolean isShowGrid() {
        return Boolean.parseBoolean(Emulicious.getProperties().getProperty("TilemapViewerShowGrid"));
    }

    /**
     * Does nothing, and stores no property, while no viewer exists.
     */
    static void setIntegerScaling(boolean integerScaling) {
        if (viewer != null) {
            viewer.viewerWindow.setIntegerScaling(integerScaling);
            Emulicious.getProperties().setProperty("TilemapViewerIntegerScaling", Boolean.toString(integerScaling));
        }
    }

    static boolean isIntegerScaling() {
        return Boolean.parseBoolean(Emulicious.getProperties().getProperty("TilemapViewerIntegerScaling"));
    }

    static public boolean isOpen() {
        if (viewer != null && viewer.isVisible()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Opens or refreshes the singleton, or hands off to the combined viewer when that mode is on.
     * With justRefresh set, an existing hidden viewer stays hidden. The refresh is queued with
     * invokeLater because refresh does nothing unless the canvas is showing, which becomes true
     * only after the window has been made visible.
     */
    static public void open(Window owner, boolean justRefresh) {
        if (VideoViewer.isCombined()) {
            VideoViewer.open(owner, "Tilemap", justRefresh);
            return;
        }
        if (viewer == null) {
            viewer = new TilemapViewer(owner, Emulicious.isUseFrames());
            viewer.setVisible(true);
        } else {
            if (!justRefresh) {
                viewer.setVisible(true);
            }
        }
        if (viewer.isShowing() && viewer.autoRefresh.isSelected()) {
            viewer.refreshTimer.restart();
        }
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                refresh();    
            }
        });
    }

    /*package*/ static Container stealContentPane(Window owner) {
        if (viewer == null) {
            viewer = new TilemapViewer(owner, false);
        }
        if (viewer.autoRefresh.isSelected()) {
            viewer.refreshTimer.restart();
        }
        Container contentPane = viewer.getContentPane();
        viewer.dispose();
        return contentPane;
    }

    /*package*/ static void stopRefreshTimer() {
        if (viewer != null) {
            viewer.refreshTimer.stop();
        }
    }

    /*package*/ static void restartRefreshTimer() {
        if (viewer != null && viewer.autoRefresh.isSelected()) {
            viewer.refreshTimer.restart();
        }
    }

    /**
     * Replaces the shared renderer and, if a viewer exists, reloads its base address list from the
     * new renderer.
     */
    static public void setTilemapRenderer(TilemapRenderer newTilemapRenderer) {
        tilemapRenderer = newTilemapRenderer;
        if (viewer != null) {
            viewer.updateBaseAddressNames();
        }
    }

    /**
     * Saves visibility, geometry and the Auto Refresh state before unchecking the box, so the
     * stored state reflects the user's choice. It then stops the timer, disposes of the window and
     * clears the singleton, so the next open builds a fresh viewer.
     */
    static public void close() {
        if (viewer != null) {
            // The Auto Refresh key is removed rather than set to "true".
            Emulicious.getProperties().setProperty("Window" + viewer.getClass().getSimpleName() + "Open", viewer.isVisible() + "");
            Emulicious.getProperties().setProperty("Window" + viewer.getClass().getSimpleName() + "X", viewer.getX() + "");
            Emulicious.getProperties().setProperty("Window" + viewer.getClass().getSimpleName() + "Y", viewer.getY() + "");
            Emulicious.getProperties().setProperty("Window" + viewer.getClass().getSimpleName() + "Width", viewer.getWidth() + "");
            Emulicious.getProperties().setProperty("Window" + viewer.getClass().getSimpleName() + "Height", viewer.getHeight() + "");
            if (viewer.autoRefresh.isSelected()) {
                Emulicious.getProperties().remove("AutoRefresh" + viewer.getClass().getSimpleName());
            } else {
                Emulicious.getProperties().setProperty("AutoRefresh" + viewer.getClass().getSimpleName(), "false");
            }
            viewer.refreshTimer.stop();
            viewer.autoRefresh.setSelected(false);
            viewer.dispose();
            viewer = null;
        }
    }

    /**
     * Order matters here. The names are synced first so the selected base address is valid, the
     * data and sources are fetched, the canvas is resized and cleared to gray, the tilemap is
     * drawn, and then the labels are recomputed for the index currently shown.
     */
    static void refresh() {
        if (viewer != null && viewer.viewerWindow.isShowing()) {
            // Reference comparison: a new array instance from the renderer triggers a reload even
            // if its contents are equal.
            if (tilemapRenderer.getBaseAddressNames() != viewer.baseAddressNames) {
                viewer.updateBaseAddressNames();
            }
            viewer.tilemapData = tilemapRenderer.getTilemapData(viewer.getSelectedBaseAddress());
            viewer.sources = MemoryTracer.getVRAMSources(viewer.sources);

            final Dimension dimension = tilemapRenderer.getTilemapDimension(isShowGrid());
            viewer.viewerWindow.setDimensions(dimension);
            viewer.viewerWindow.fill(DisplayWindow.COLOR_GRAY);

            tilemapRenderer.renderTilemap(viewer.viewerWindow, viewer.getSelectedBaseAddress(), isShowGrid(), viewer.autoPalette.isSelected());

            viewer.viewerWindow.repaint();
            viewer.updateLabels(viewer.getIndex(), dimension);
        }
    }

    /**
     * Combo box model backed directly by the outer baseAddressNames array, so swapping that array
     * and firing a change is enough to update the list. The selected item is stored as an object,
     * and JComboBox finds its position by comparing it with the list elements.
     */
    class BaseAddressSelectionModel extends AbstractListModel<String> implements ComboBoxModel<String> {
        private Object selectedItem = getElementAt(0);

        @Override
        public int getSize() {
            return baseAddressNames.length;
        }

        @Override
        public String getElementAt(int index) {
            return baseAddressNames[index];
        }

        public void fireBaseAddressesChanged() {
            // Marks the whole new range as changed so the combo box re-reads every element.
            fireContentsChanged(this, 0, getSize());
        }

        @Override
        public void setSelectedItem(Object anItem) {
            selectedItem = anItem;
        }

        @Override
        public Object getSelectedItem() {
            return selectedItem;
        }
    }
}
