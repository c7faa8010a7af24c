/*
 * Shows the emulated system's tileset in a Swing window, with a magnified view of one tile, its
 * index and VRAM address, and the recorded source of one pixel. All drawing goes through the
 * static tilesetRenderer, and one static instance held in viewer is created by open or
 * stealContentPane and cleared by close. The static refresh draws the whole tileset into
 * viewerWindow and then calls updateLabels, which redraws the single tile and the labels; it is
 * triggered by the Refresh button, the palette box, the layout menus and a 50 ms timer that runs
 * while Auto Refresh is checked. Column count, grid, scaling, auto refresh and window bounds are
 * kept in the application properties, and hover and selection changes are forwarded to
 * PaletteViewer as highlighted and selected colors.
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

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import output.TilesetRenderer;

import platform.DisplayWindow;
import platform.Emulicious;
import platform.MemoryTracer;
import platform.MemoryTracerWindow;

public class TileViewer
{
    /**
     * Shared by all static helpers and the single viewer; it supplies tile geometry, palette
     * names, validity checks and drawing, and is swapped through setTilesetRenderer.
     */
    static TilesetRenderer tilesetRenderer;

	static final Cursor HAND_CURSOR = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
	static final Cursor DEFAULT_CURSOR = Cursor.getDefaultCursor();

	final Window owner;
	final Window window;

	/**
	 * Draws the whole tileset; tileWindow below shows one tile magnified, with per-pixel highlight
	 * and selection cursors.
	 */
	final ViewerWindow viewerWindow = new ViewerWindow();
	private final ViewerWindow tileWindow = new ViewerWindow();
	
	final JCheckBox autoRefresh = new JCheckBox("Auto Refresh");
	/**
	 * Its text always starts with the decimal tile number followed by a space, because getIndex
	 * parses that prefix back out to learn which tile is on display.
	 */
	private final ClickableJLabel index = new ClickableJLabel("0 ($0)")
	{
		@Override
		protected boolean canClick(int e)
		{
			return true;
		}
		// Opens the memory editor at the VRAM address of the tile whose number is currently shown
		// in this label.
		protected void indexClicked(int e)
		{
			Emulicious.openMemoryEditorVRAM(tilesetRenderer.getTileVRAMaddress(TileViewer.this.getIndex()));
		}
		
	};

	private final JComboBox<String> paletteSelection;
	private final JRadioButton[] buttons8x16 = new JRadioButton[2];
	private final MemoryTracerWindow.SourceLabel source = MemoryTracerWindow.createSourceLabel();

	/**
	 * Tile last clicked in the tileset; hover handlers fall back to it when the pointer leaves a
	 * valid tile.
	 */
	int selectedTile;
	/**
	 * Per-byte sources of VRAM contents, indexed by VRAM offset; filled on each refresh and null
	 * until the first one.
	 */
	private long[] sources;

    /**
     * Pixel indexes inside the displayed tile, computed as 8 * y + x, with -1 meaning none; in
     * 8x16 mode y goes up to 15, so values reach 127.
     */
    int highlightedPixel = -1;
    int selectedPixel = -1;

	/**
	 * The one open viewer instance, or null when none exists; every static method checks it before
	 * use.
	 */
	static TileViewer viewer;
	
	/**
	 * Fires every 50 ms only while Auto Refresh is checked; the checkbox listener starts and stops
	 * it.
	 */
	private final Timer refreshTimer = new Timer(50, new ActionListener()
	{
		private int exceptionCounter;
	
		public void actionPerformed(ActionEvent event)
		{
			try
			{
				refresh();
				// Resetting here means only back-to-back failures are counted, so an isolated
				// error never turns auto refresh off.
				exceptionCounter = 0;
			}
			catch(RuntimeException e)
			{
				// a single failure is only printed, a repeated one disables auto refresh
				if(++exceptionCounter < 2)
					e.printStackTrace();
				else
				{
					// Unchecking the box fires its item listener, which stops this timer before
					// the exception is rethrown.
					autoRefresh.setSelected(false);
					throw e;				
				}
			}
		}
	});
	
	private TileViewer(Window owner, boolean frame)
	{
		// The frame flag picks a top-level JFrame or a JDialog; setTitle, setJMenuBar and
		// getContentPane below branch on that type.
		window = frame ? new JFrame() : new JDialog();
		this.owner = owner;

		final ViewerWindow t = viewerWindow;
		final ViewerWindow tw = tileWindow;
		
		setTitle(Emulicious.TITLE + " - Tile Viewer");
		window.setIconImages(owner.getIconImages());
		ButtonGroup g8x16 = new ButtonGroup();
		
		JPanel sideBar = new JPanel();
		sideBar.setLayout(new BoxLayout(sideBar, BoxLayout.Y_AXIS));

		paletteSelection = new JComboBox<>(tilesetRenderer.getPaletteNames());
		paletteSelection.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				refresh();
			}
		});

		JPanel drawMode = new JPanel(new GridLayout(1, 2));

		buttons8x16[0] = new JRadioButton("8x8", true);
		buttons8x16[1] = new JRadioButton("8x16", false);
		g8x16.add(buttons8x16[0]);
		g8x16.add(buttons8x16[1]);
		drawMode.add(buttons8x16[0]);
		drawMode.add(buttons8x16[1]);
		
		window.setLayout(new BorderLayout());
		JPanel viewerContainer = new JPanel(new BorderLayout());
		viewerContainer.add(t, BorderLayout.CENTER);
		viewerContainer.setBorder(BorderFactory.createLoweredBevelBorder());
		
		@SuppressWarnings("serial")
		JPanel east = new JPanel(new BorderLayout())
		{
			// Remembers the widest preferred size seen so far, so the side bar never shrinks when
			// label text gets shorter; the height comes from that same widest measurement.
			private Dimension maxWidthDimension = new Dimension();
			
			@Override
			public Dimension getPreferredSize()
			{
				Dimension d = super.getPreferredSize();
				if(d.width > maxWidthDimension.width)
					maxWidthDimension = new Dimension(d.width, d.height);
				
				return maxWidthDimension;
			}
		};
		east.add(sideBar, BorderLayout.CENTER);
		
		window.add(viewerContainer, BorderLayout.CENTER);
		window.add(east, BorderLayout.EAST);

		tw.setBorder(BorderFactory.createLoweredBevelBorder());
		JPanel tileContainer = new JPanel(new BorderLayout());
		tileContainer.add(tw, BorderLayout.CENTER);
		tileContainer.setBorder(BorderFactory.createTitledBorder("Tile:"));
		sideBar.add(tileContainer);

		JPanel labels = new JPanel(new GridLayout(2, 1));
		tileContainer.add(labels, BorderLayout.SOUTH);
		
		index.setBorder(BorderFactory.createTitledBorder("Tile Index:"));
		labels.add(index);

		source.setBorder(BorderFactory.createTitledBorder("Pixel Source:"));
		labels.add(source);
		
		drawMode.setBorder(BorderFactory.createTitledBorder("Arrangement:"));
		sideBar.add(drawMode);

		JPanel palette = new JPanel();
		palette.add(paletteSelection);
		palette.setBorder(BorderFactory.createTitledBorder("Palette:"));
		sideBar.add(palette);
		
		JPanel buttons = new JPanel();
		east.add(buttons, BorderLayout.SOUTH);

		buttons.add(autoRefresh);
		buttons.add(createRefreshButton());
		
		t.setBackground(window.getBackground());
		// A missing property parses as false, so integer scaling is off by default.
		t.setIntegerScaling(Boolean.parseBoolean(Emulicious.getProperties().getProperty("TileViewerIntegerScaling")));
		
		t.addMouseMotionListener(new MouseMotionAdapter()
		{
			public void mouseMoved(MouseEvent e)
			{
				// Maps the pointer to tileset coordinates and asks the renderer which tile is
				// there; the bounds test also rejects points in the area beyond the tileset or on
				// an invalid tile.
				Dimension dim = tilesetRenderer.getTilesetDimension(getNumberOfColumns(), is8x16(), isShowGrid());
				int columns = getNumberOfColumns();
				boolean is8x16 = is8x16();

				int x = t.toScreenX(e.getX());
				int y = t.toScreenY(e.getY());
				int height = is8x16 ? 16 : 8;

				int tile = tilesetRenderer.getTileAt(x, y, columns, is8x16, isShowGrid());
				
				if(x >= 0 && x < dim.width && y >= 0 && y < dim.height && tilesetRenderer.isTileValid(tile))
				{
					t.setHighlightCursor(tilesetRenderer.getTileX(tile, columns, is8x16, isShowGrid()), tilesetRenderer.getTileY(tile, columns, is8x16, isShowGrid()), tilesetRenderer.getTileWidth(), height);
					updateLabels(tile);
					t.setCursor(HAND_CURSOR);
					PaletteViewer.setHighlightedColor(tilesetRenderer.getTilePixelColor(tile, selectedPixel, viewer.getSelectedPalette()));
				}
				else
				{
					t.setCursor(DEFAULT_CURSOR);
					t.hideHighlightCursor();
					// Leaving the tiles restores the labels and tile view to the selected tile
					// rather than clearing them.
					updateLabels(selectedTile);
				}
			}
		});
		
		t.addMouseListener(new MouseAdapter()
		{
			public void mousePressed(MouseEvent e)
			{
				Dimension dim = tilesetRenderer.getTilesetDimension(getNumberOfColumns(), is8x16(), isShowGrid());
				int columns = getNumberOfColumns();
				boolean is8x16 = is8x16();

				int x = t.toScreenX(e.getX());
				int y = t.toScreenY(e.getY());
				int height = is8x16 ? 16 : 8;

				int tile = tilesetRenderer.getTileAt(x, y, columns, is8x16, isShowGrid());
				
				if(x >= 0 && x < dim.width && y >= 0 && y < dim.height && tilesetRenderer.isTileValid(tile))
				{
					t.setSelectionCursor(tilesetRenderer.getTileX(tile, columns, is8x16, isShowGrid()), tilesetRenderer.getTileY(tile, columns, is8x16, isShowGrid()), tilesetRenderer.getTileWidth(), height);
					updateLabels(tile);
					t.setCursor(HAND_CURSOR);

					// Only a click inside a valid tile changes the selection; a click elsewhere
					// keeps the old tile and re-reports its color.
					selectedTile = tile;
					PaletteViewer.setSelectedColor(tilesetRenderer.getTilePixelColor(tile, selectedPixel, viewer.getSelectedPalette()));
				}
				else
				{
					t.setCursor(DEFAULT_CURSOR);
					updateLabels(selectedTile);
					t.hideHighlightCursor();
					PaletteViewer.setSelectedColor(tilesetRenderer.getTilePixelColor(selectedTile, selectedPixel, viewer.getSelectedPalette()));
				}
			}
			
			public void mouseExited(MouseEvent e)
			{
				t.setCursor(DEFAULT_CURSOR);
				updateLabels(selectedTile);
				t.hideHighlightCursor();
				PaletteViewer.setHighlightedColor(tilesetRenderer.getTilePixelColor(selectedTile, selectedPixel, viewer.getSelectedPalette()));
			}
		});
		
		tw.addMouseMotionListener(new MouseMotionAdapter()
		{
			public void mouseMoved(MouseEvent e)
			{
				int x = tw.toScreenX(e.getX());
				int y = tw.toScreenY(e.getY());
				int index = getIndex();
				
				// Accepts x from 0 to 7 and y from 0 to 7, or up to 15 when 8x16 mode is active;
				// for example y = 12 counts as inside only in 8x16 mode.
				if(x < 0 || y < 0 || x >= 8 || (y >= 8 && ! (is8x16() && y < 16)))
				{
					tw.setCursor(DEFAULT_CURSOR);
					highlightedPixel = -1;
					updateLabels(index);
					PaletteViewer.setHighlightedColor(-1);
				}
				else
				{
					// Example: x = 3, y = 2 gives pixel 19, which updateLabels turns back into
					// column 19 % 8 = 3 and row 19 / 8 = 2 for an 8-pixel-wide tile.
					highlightedPixel = 8 * y + x;
					updateLabels(index);
					tw.setCursor(HAND_CURSOR);
					PaletteViewer.setHighlightedColor(tilesetRenderer.getTilePixelColor(index, highlightedPixel, viewer.getSelectedPalette()));
				}
			}
		});
				
		tw.addMouseListener(new MouseAdapter()
		{
			public void mousePressed(MouseEvent e)
			{
				int x = tw.toScreenX(e.getX());
				int y = tw.toScreenY(e.getY());
				int index = getIndex();
				
				if(x < 0 || y < 0 || x >= 8 || (y >= 8 && ! (is8x16() && y < 16)))
				{
					tw.setCursor(DEFAULT_CURSOR);
					highlightedPixel = -1;
					updateLabels(index);
					PaletteViewer.setSelectedColor(-1);
				}
				else
				{
					selectedPixel = 8 * y + x;
					updateLabels(index);
					tw.setCursor(HAND_CURSOR);
					PaletteViewer.setSelectedColor(tilesetRenderer.getTilePixelColor(index, selectedPixel, viewer.getSelectedPalette()));
				}
			}
			
			public void mouseExited(MouseEvent e)
			{
				int index = getIndex();
				tw.setCursor(DEFAULT_CURSOR);
				highlightedPixel = -1;
				updateLabels(index);
				PaletteViewer.setHighlightedColor(-1);
			}
		});

		window.addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				// Closing the window only stops the timer; the instance stays in viewer until
				// close is called.
				refreshTimer.stop();
			}
		});
		
		autoRefresh.addItemListener(new ItemListener()
		{
			public void itemStateChanged(ItemEvent e)
			{
				if(((JCheckBox) e.getSource()).isSelected())
					refreshTimer.restart();
				else 
					refreshTimer.stop();
			}
		});
		// The item listener is added before this call, so restoring a stored true here starts the
		// timer at once; a missing key parses as false.
		autoRefresh.setSelected(Boolean.parseBoolean(Emulicious.getProperties().getProperty("AutoRefresh" + getClass().getSimpleName())));
		
		JMenuBar menu = new JMenuBar();
		setJMenuBar(menu);
		
		menu.add(makeMenuView());
		
		// Sizes both panels for the current layout before packing, so pack computes the window
		// around a real tileset size.
		if(tilesetRenderer != null)
		{
			int columns = getNumberOfColumns();
			t.setDimensions(tilesetRenderer.getTilesetDimension(columns, is8x16(), isShowGrid()));
			tw.setDimensions(new Dimension(tilesetRenderer.getTileWidth(), is8x16() ? 16 : 8));
			tw.setScale(10);
		}
		
		t.setScale(1.0f);
		window.pack();
		// The minimum size is the packed default, taken before any stored size is applied.
		window.setMinimumSize(window.getSize());

		// Stored bounds are applied only when no visible viewer already exists.
		if(viewer == null || ! viewer.isVisible())
		{
			try
			{
				window.setSize(Emulicious.getProperties().getInt("Window" + getClass().getSimpleName() + "Width"), Emulicious.getProperties().getInt("Window" + getClass().getSimpleName() + "Height"));
			}
			catch(NumberFormatException e)
			{
				 // When the stored size cannot be read as numbers, the window is instead packed at
				 // double scale.
				 t.setScale(2.0f);
				 window.pack();			
			}
			try
			{
				window.setLocation(Emulicious.getProperties().getInt("Window" + getClass().getSimpleName() + "X"), Emulicious.getProperties().getInt("Window" + getClass().getSimpleName() + "Y"));	
			}
			catch(NumberFormatException e)
			{
				window.setLocationRelativeTo(owner);
			}
		}
		// If getScreenAt finds no screen at the window's top-left corner, the window is centered
		// on its owner so it does not open off screen.
		if(ScreenUtilities.getScreenAt(getX(), getY()) == null)
			window.setLocationRelativeTo(owner);
	}

	/**
	 * Calls the matching setter because Window itself has no title or menu bar methods.
	 */
	private void setTitle(String title)
	{
		if(window instanceof JFrame)
			((JFrame)window).setTitle(title);
		else if(window instanceof JDialog)
			((JDialog)window).setTitle(title);
	}

	private Container getContentPane()
	{
		return (window instanceof RootPaneContainer) ? ((RootPaneContainer)window).getContentPane() : null;
	}
	
	private void setJMenuBar(JMenuBar menuBar)
	{
		if(window instanceof JFrame)
			((JFrame)window).setJMenuBar(menuBar);
		else if(window instanceof JDialog)
			((JDialog)window).setJMenuBar(menuBar);
	}
	
	void dispose()
	{
		window.dispose();
	}

	int getX()
	{
		return window.getX();
	}
	
	int getY()
	{
		return window.getY();
	}
	
	int getWidth()
	{
		return window.getWidth();
	}
	
	int getHeight()
	{
		return window.getHeight();
	}
	
	boolean isShowing()
	{
		return window.isShowing();
	}
	
	boolean isVisible()
	{
		return window.isVisible();
	}
	
	void setVisible(boolean visible)
	{
		window.setVisible(visible);
	}
	
	private JMenu makeMenuView()
	{
		final JMenu view = new JMenu("View");
		view.setMnemonic('v');
		view.addMenuListener(new MenuListener()
		{
			public void menuSelected(MenuEvent e)
			{
				// The menu is rebuilt on each opening so the checked items reflect the current
				// properties.
				view.removeAll();

				// The checked layout item falls back to 32 columns when no count is stored.
				int currentColumns = Emulicious.getProperties().getInt("TileViewerColumns", 32);

				// Offers every count from 8 to 32 that the renderer supports; choosing one stores
				// it and redraws through refresh.
				for(int i = 0; i <= 24; i++)
				{
					final int columns = i + 8;
					if(tilesetRenderer.isLayoutSupported(columns))
					{
						JRadioButtonMenuItem mi = new JRadioButtonMenuItem
						(
							columns + " column layout", columns == currentColumns
						);
						mi.addActionListener(new ActionListener()
						{
							public void actionPerformed(ActionEvent e)
							{
								Emulicious.getProperties().setProperty("TileViewerColumns", Integer.toString(columns));
								refresh();
							}
						});

						view.add(mi);
					}
				}
				view.addSeparator();

				final CheckBoxMenuItem integerScaling = new CheckBoxMenuItem
				(
					"Always Scale to Integer Multiples", viewerWindow.isIntegerScaling()
				);

				integerScaling.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						setIntegerScaling(integerScaling.isSelected());
					}
				});

				view.add(integerScaling);

				final CheckBoxMenuItem showGrid = new CheckBoxMenuItem
				(
					"Show Grid", isShowGrid()
				);

				showGrid.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						Emulicious.getProperties().setProperty("TileViewerShowGrid", Boolean.toString(showGrid.isSelected()));
					}
				});

				view.add(showGrid);
				view.addSeparator();
				
				JMenuItem combine = new JMenuItem("Combine Video Viewers");
				combine.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						VideoViewer.open(owner, "Tiles", false);
					}
					
				});

				view.add(combine);
			}
	
			public void menuDeselected(MenuEvent e) {}
			public void menuCanceled(MenuEvent e) {}
	
		});
		
		return view;
	}

	static JMenu makeLayoutMenu()
	{
		final JMenu menu = new JMenu("Tile Viewer Layout");
		menu.setMnemonic('v');
		menu.addMenuListener(new MenuListener()
		{
			public void menuDeselected(MenuEvent e)
			{
			}
	
			public void menuSelected(MenuEvent e)
			{
				// Built the same way as the view menu, but this loop steps by 8, so it can offer
				// only 8, 16, 24 and 32 columns.
				menu.removeAll();
				int currentColumns = Emulicious.getProperties().getInt("TileViewerColumns", 32);
	
				for(int i = 0; i <= 24; i += 8)
				{
					final int columns = i + 8;
					if(tilesetRenderer.isLayoutSupported(columns))
					{
						JRadioButtonMenuItem mi = new JRadioButtonMenuItem
						(
							columns + " column layout", columns == currentColumns
						);
						mi.addActionListener(new ActionListener()
						{
							public void actionPerformed(ActionEvent e)
							{
								Emulicious.getProperties().setProperty("TileViewerColumns", Integer.toString(columns));
								refresh();
							}
						});
	
						menu.add(mi);
					}
				}
			}
	
			public void menuCanceled(MenuEvent e)
			{
			}
		});
		
		return menu;
	}

	void updateLabels(int tile)
	{
		int tileWidth = tilesetRenderer.getTileWidth();
		tileWindow.setDimensions(new Dimension(tileWidth, is8x16() ? 16 : 8));

		// Clears the tile panel first so pixels from the previous tile do not remain where the new
		// one draws nothing.
		tileWindow.fill(tileWindow.getBackgroundRGB());
		tilesetRenderer.renderTile(tileWindow, tile, getSelectedPalette(), is8x16(), isShowGrid());
		tileWindow.repaint();

		// A hovered pixel gets the highlight cursor and the chosen pixel keeps the selection
		// cursor, so both can show at once.
		if(highlightedPixel >= 0)
			tileWindow.setHighlightCursor(highlightedPixel % tileWidth, highlightedPixel / tileWidth, 1, 1);
		else
			tileWindow.hideHighlightCursor();
		
		if(selectedPixel >= 0)
			tileWindow.setSelectionCursor(selectedPixel % tileWidth, selectedPixel / tileWidth, 1, 1);
		
		int vramOffset = tilesetRenderer.getTileVRAMaddress(tile);
		String address = tilesetRenderer.getTileCPUaddress(tile);
		
		// When the renderer gives a CPU-side address string, it is shown instead of the hex VRAM
		// offset. Only the low byte goes in parentheses: tile 300 shows as "300 ($2C)".
		if(address != null)
			index.setText(String.format("%d ($%X) @ VRAM %s", tile, tile & 0xFF, address));
		else
			index.setText(String.format("%d ($%X) @ VRAM %04X", tile, tile & 0xFF, vramOffset));

		// The source shown is for the hovered pixel, or the selected pixel when nothing is
		// hovered; without sources, or when the tile's VRAM offset lies beyond the array, the
		// source is reset to 0.
		if(sources != null && vramOffset < sources.length)
		{
			long s = sources[vramOffset + tilesetRenderer.getTilePixelOffset((highlightedPixel >= 0) ? highlightedPixel : selectedPixel)];
			source.setSource(s);
		}
		else
		{
			source.setSource(0);
		}
	}

	private void updatePaletteNames()
	{
		int i = paletteSelection.getSelectedIndex();
		paletteSelection.setModel(new DefaultComboBoxModel<>(tilesetRenderer.getPaletteNames()));
		
		// Keeps the previous palette choice only when the new list is long enough; for example,
		// index 3 against a two-entry list leaves the new model's default selection.
		if(i < paletteSelection.getItemCount())
			paletteSelection.setSelectedIndex(i);
	}

	private static JButton createRefreshButton()
	{
		JButton b = new JButton("Refresh");
		b.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				refresh();
			}
		});

		return b;
	}
	
	int getSelectedPalette()
	{
		return paletteSelection.getSelectedIndex();
	}

	static int getNumberOfColumns()
	{
		// Falls back to 16 when no count is stored or the stored count is not supported by the
		// renderer; for example, a stored 20 that the renderer rejects yields 16.
		int cols = Emulicious.getProperties().getInt("TileViewerColumns", 16);
		return tilesetRenderer.isLayoutSupported(cols) ? cols : 16;
	}

	boolean is8x16()
	{
		// The 8x16 button has no effect unless the renderer supports that arrangement.
		return (tilesetRenderer.is8x16supported() && buttons8x16[1].isSelected()) ? true : false;
	}
	
	int getIndex()
	{
		// Reads back the number before the first space of the index label, e.g. "5 ($5) @ VRAM
		// 0140" gives 5, and the initial "0 ($0)" gives 0.
		return Integer.parseInt(index.getText().substring(0, index.getText().indexOf(' ')));
	}
	
	static void setShowGrid(boolean showGrid)
	{
		Emulicious.getProperties().setProperty("TileViewerShowGrid", Boolean.toString(showGrid));
	}

	static boolean isShowGrid()
	{
		return Boolean.parseBoolean(Emulicious.getProperties().getProperty("TileViewerShowGrid"));
	}
	
	static void setIntegerScaling(boolean integerScaling)
	{
		// The setting is neither applied nor stored when no viewer exists.
		if(viewer != null)
		{
			viewer.viewerWindow.setIntegerScaling(integerScaling);
			Emulicious.getProperties().setProperty("TileViewerIntegerScaling", Boolean.toString(integerScaling));
		}
	}
	
	static boolean isIntegerScaling()
	{
		return Boolean.parseBoolean(Emulicious.getProperties().getProperty("TileViewerIntegerScaling"));
	}

	static void setHighlightedTile(int tile)
	{
		if(viewer == null || tilesetRenderer == null)
			return;
		
		// A negative tile means the highlight is cleared and returns to the selected tile.
		if(tile < 0)
			tile = viewer.selectedTile;

		if(tilesetRenderer.isTileValid(tile))
		{
			int columns = getNumberOfColumns();
			boolean is8x16 = viewer.is8x16();
			int height = is8x16 ? 16 : 8;

			viewer.viewerWindow.setHighlightCursor(tilesetRenderer.getTileX(tile, columns, is8x16, isShowGrid()), tilesetRenderer.getTileY(tile, columns, is8x16, isShowGrid()), 8, height);
			viewer.updateLabels(tile);
			PaletteViewer.setHighlightedColor(tilesetRenderer.getTilePixelColor(tile, viewer.selectedPixel, viewer.getSelectedPalette()));
		}
		else
			viewer.viewerWindow.hideHighlightCursor();
	}

	static void setSelectedTile(int tile)
	{
		// Invalid tiles are ignored, so the current selection stays as it was.
		if(viewer == null || tilesetRenderer == null || ! tilesetRenderer.isTileValid(tile))
			return;

		int columns = getNumberOfColumns();
		boolean is8x16 = viewer.is8x16();
		int height = is8x16 ? 16 : 8;
		
		viewer.selectedTile = tile;
		viewer.viewerWindow.setSelectionCursor(tilesetRenderer.getTileX(tile, columns, is8x16, isShowGrid()), tilesetRenderer.getTileY(tile, columns, is8x16, isShowGrid()), 8, height);
		viewer.updateLabels(tile);
		PaletteViewer.setSelectedColor(tilesetRenderer.getTilePixelColor(tile, viewer.selectedPixel, viewer.getSelectedPalette()));
	}
	
	public static boolean isOpen()
	{
		if(viewer != null && viewer.isVisible())
			return true;		
		
		return false;
	}

	public static void open(Window owner, boolean setup)
	{
		// When the video viewers are combined, the tile view lives in VideoViewer and this class
		// only forwards the request.
		if(VideoViewer.isCombined())
			VideoViewer.open(owner, "Tiles", setup);
		else
		{
			if(viewer == null)
			{
				viewer = new TileViewer(owner, Emulicious.isUseFrames());
				viewer.setVisible(true);
			}
			else if(! setup)
			{
				viewer.setVisible(true);
			}

			// The timer restarts only when the window is on screen and auto refresh is checked.
			if(viewer.isShowing() && viewer.autoRefresh.isSelected())
				viewer.refreshTimer.restart();

			// Deferred so it runs after the window has become visible, because refresh draws
			// nothing unless viewerWindow is showing.
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					refresh();
				}
			});

		}
	}
	
	static Container stealContentPane(Window owner)
	{
		if(viewer == null)
			viewer = new TileViewer(owner, false);
		
		if(viewer.autoRefresh.isSelected())
			viewer.refreshTimer.restart();
		
		// The content pane is taken before the window is disposed, and the instance stays in
		// viewer, so refresh and the timer keep driving these panels in their new container.
		Container pane = viewer.getContentPane();
		viewer.dispose();
		return pane;
	}
	
	static void stopRefreshTimer()
	{
		if(viewer != null)
			viewer.refreshTimer.stop();
	}

	static void restartRefreshTimer()
	{
		if(viewer != null && viewer.autoRefresh.isSelected())
			viewer.refreshTimer.restart();
	}
	
	public static void setTilesetRenderer(TilesetRenderer system)
	{
		TileViewer.tilesetRenderer = system;

		if(viewer != null)
			viewer.updatePaletteNames();
	}
	
	public static void close()
	{
		if(viewer == null)
			return;
		
		// Stores visibility, position and size under keys built from the class name, which the
		// constructor reads back on the next open.
		Emulicious.getProperties().setProperty("Window" + viewer.getClass().getSimpleName() + "Open", viewer.isVisible() + "");
		Emulicious.getProperties().setProperty("Window" + viewer.getClass().getSimpleName() + "X", viewer.getX() + "");
		Emulicious.getProperties().setProperty("Window" + viewer.getClass().getSimpleName() + "Y", viewer.getY() + "");
		Emulicious.getProperties().setProperty("Window" + viewer.getClass().getSimpleName() + "Width", viewer.getWidth() + "");
		Emulicious.getProperties().setProperty("Window" + viewer.getClass().getSimpleName() + "Height", viewer.getHeight() + "");
		
		// A checked box removes the auto refresh key, while an unchecked one stores "false".
		if(viewer.autoRefresh.isSelected())
			Emulicious.getProperties().remove("AutoRefresh" + viewer.getClass().getSimpleName());
		else
			Emulicious.getProperties().setProperty("AutoRefresh" + viewer.getClass().getSimpleName(), "false");
		
		viewer.refreshTimer.stop();
		viewer.autoRefresh.setSelected(false);
		viewer.dispose();

		// Clearing the instance makes the next open build a fresh viewer.
		viewer = null;
	}

	static void refresh()
	{
		if(viewer != null && viewer.viewerWindow.isShowing())
		{
			// The previous array is passed in on each call, and whatever comes back replaces it.
			viewer.sources = MemoryTracer.getVRAMSources(viewer.sources);

			int columns = getNumberOfColumns();
			viewer.viewerWindow.setDimensions(tilesetRenderer.getTilesetDimension(columns, viewer.is8x16(), isShowGrid()));
			viewer.viewerWindow.fill(DisplayWindow.COLOR_GRAY);
			
			tilesetRenderer.renderTileset(viewer.viewerWindow, viewer.getSelectedPalette(), getNumberOfColumns(), viewer.is8x16(), isShowGrid());
			viewer.viewerWindow.repaint();
			
			// Redraws the tile panel and labels for the tile currently shown in the index label,
			// so they match the newly drawn tileset.
			viewer.updateLabels(viewer.getIndex());
		}
	}
}
