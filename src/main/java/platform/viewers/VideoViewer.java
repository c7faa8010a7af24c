package platform.viewers;

import common.CheckBoxMenuItem;
import common.ScreenUtilities;

import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.RootPaneContainer;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import platform.Emulicious;

/**
 * Combined viewer for "Sprite Viewer", "Tile Viewer", "Tilemap Viewer" and "Palette Viewer" in either a tabbed layout
 * or a 2x2 grid layout.
 */
public class VideoViewer {
	
	final Window owner;
	final Window window;
	
	/** The singleton video viewer. */
	private static VideoViewer viewer;
	
	private final Container tilemapViewer, tileViewer, spriteViewer, paletteViewer;
	
	/**
	 * @param owner the main window
	 */
	private VideoViewer(Window owner, boolean tabbedLayout, String selectedTab, boolean useFrames) {
		// The window is either a frame or a dialog, so the helpers below cast to whichever type it
		// is.
		window = useFrames ? new JFrame() : new JDialog();
		this.owner = owner;
		setTitle(Emulicious.TITLE+" - Video Viewer");
		window.setIconImages(owner.getIconImages());
		
		// The viewers' content panes are taken over here, so one container can be moved between
		// the tabbed and grid layouts without rebuilding it.
		tilemapViewer = TilemapViewer.stealContentPane(owner);
		tileViewer = TileViewer.stealContentPane(owner);
		spriteViewer = SpriteViewer.stealContentPane(owner);
		paletteViewer = PaletteViewer.stealContentPane(owner);
		setContentPane(tabbedLayout ? 
				createTabbedLayout(tileViewer, spriteViewer, tilemapViewer, paletteViewer, selectedTab) :
				createGridLayout(tileViewer, spriteViewer, tilemapViewer, paletteViewer));
		// Closing the window stops the timers; open restarts them only when the viewer is showing.
		window.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				stopRefreshTimers();
			}
		});
		
		JMenuBar menuBar = new JMenuBar();
		setJMenuBar(menuBar);
		menuBar.add(makeMenuView());
		
		/* Restore the saved size and location unless a viewer is already visible. */
		if (viewer == null || !viewer.isVisible()) {
			try {
				// A missing or unreadable width or height raises NumberFormatException, which
				// falls back to the packed size.
				window.setSize(
					Emulicious.getProperties().getInt("Window"+getClass().getSimpleName()+"Width"),
					Emulicious.getProperties().getInt("Window"+getClass().getSimpleName()+"Height")
				);
			} catch (NumberFormatException ex) {
				//No saved size: use the packed size, but at least 980x940.
				window.pack();
				// With a packed size of 600x1000, the window becomes 980x1000.
				window.setSize(Math.max(980, getWidth()), Math.max(940, getHeight()));
			}
			try {
				window.setLocation(
					Emulicious.getProperties().getInt("Window"+getClass().getSimpleName()+"X"),
					Emulicious.getProperties().getInt("Window"+getClass().getSimpleName()+"Y")
				);
			} catch (NumberFormatException ex) {
				window.setLocationRelativeTo(owner);
			}
		}
		// A saved location on a screen that is no longer attached would leave the window
		// off-screen, so it is centred on the owner.
		if (ScreenUtilities.getScreenAt(getX(), getY()) == null) {
			window.setLocationRelativeTo(owner);
		}
	}

	private void setTitle(String title) {
		if (window instanceof JFrame) {
			((JFrame)window).setTitle(title);
		} else if (window instanceof JDialog) {
			((JDialog)window).setTitle(title);
		}
	}

	private void setContentPane(Container contentPane) {
		if (window instanceof RootPaneContainer) {
			((RootPaneContainer)window).setContentPane(contentPane);
		}
	}

	/**
	 * Returns null when the window is not a RootPaneContainer.
	 */
	private Container getContentPane() {
		if (window instanceof RootPaneContainer) {
			return ((RootPaneContainer)window).getContentPane();
		}
		return null;
	}

	private void setJMenuBar(JMenuBar jmb) {
		if (window instanceof JFrame) {
			((JFrame) window).setJMenuBar(jmb);
		} else if (window instanceof JDialog) {
			((JDialog) window).setJMenuBar(jmb);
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

	/** Builds the "View" menu of the video viewer. */
	private JMenu makeMenuView() {
		JMenu menuView = new JMenu("View");
		menuView.setMnemonic('v');
		
		CheckBoxMenuItem menuItemIntegerScaling = new CheckBoxMenuItem("Always Scale to Integer Multiples",
				isIntegerScaling()
		);
		menuItemIntegerScaling.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setIntegerScaling(menuItemIntegerScaling.isSelected());
			}
		});
		menuView.add(menuItemIntegerScaling);
		
		CheckBoxMenuItem menuItemShowGrid = new CheckBoxMenuItem("Show Grid", isShowGrid());
		menuItemShowGrid.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setShowGrid(menuItemShowGrid.isSelected());
			}
		});
		menuView.add(menuItemShowGrid);
		
		menuView.addSeparator();
		
		menuView.add(TileViewer.makeLayoutMenu());
		
		menuView.addSeparator();
		final CheckBoxMenuItem menuItemArrangeInTabs = new CheckBoxMenuItem("Arrange in Tabs");
		menuView.add(menuItemArrangeInTabs);
		menuItemArrangeInTabs.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setTabbedLayout(menuItemArrangeInTabs.isSelected());
			}
		});
		JMenuItem menuItemSplit = new JMenuItem("Split Video Viewers");
		menuItemSplit.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				split(owner);
			}
		});
		menuView.add(menuItemSplit);
		
		menuView.addMenuListener(new MenuListener() {
			public void menuSelected(MenuEvent e) {
				menuItemArrangeInTabs.setSelected(Boolean.parseBoolean(
						Emulicious.getProperties().getProperty("VideoViewerTabbedLayout")));
			}
			public void menuDeselected(MenuEvent e) {}
			public void menuCanceled(MenuEvent e) {}
		});

		return menuView;
	}

	/** Returns the title of the selected tab; the content pane must be a tabbed pane. */
	private String getSelectedTab() {
		// Throws ClassCastException in the grid layout, so callers first check for JTabbedPane.
		return ((JTabbedPane)getContentPane()).getTitleAt(((JTabbedPane)getContentPane()).getSelectedIndex());
	}
	
	/** Selects the tab with the given title if the content pane is a tabbed pane. */
	private void setSelectedTab(String title) {
		if (getContentPane() instanceof JTabbedPane) {
			setSelectedTab((JTabbedPane)getContentPane(), title);
		}
	}
	
	/** Selects the tab with the given title, if there is one. */
	private static void setSelectedTab(JTabbedPane tabbedPane, String title) {
		// A null or unknown title leaves the current selection unchanged.
		if (title != null) {
			for (int i = 0; i < tabbedPane.getTabCount(); ++i) {
				if (title.equals(tabbedPane.getTitleAt(i))) {
					tabbedPane.setSelectedIndex(i);
					return;
				}
			}
		}
	}
	
	private static Container createGridLayout(Container tileViewer, Container spriteViewer, Container tilemapViewer,
			Container paletteViewer) {
		JSplitPane tileViewerAndSpriteViewer = new JSplitPane(JSplitPane.VERTICAL_SPLIT, true, tileViewer, spriteViewer);
		tileViewerAndSpriteViewer.setResizeWeight(0.5);
			
		JSplitPane tileMapViewerAndPaletteViewer = new JSplitPane(JSplitPane.VERTICAL_SPLIT, true, tilemapViewer,
				paletteViewer);
		// The tilemap gets 80% of any extra height and the palette 20%.
		tileMapViewerAndPaletteViewer.setResizeWeight(0.80);
		
		JSplitPane mainLayout = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true, tileViewerAndSpriteViewer,
				tileMapViewerAndPaletteViewer);
		// The left column (tiles and sprites) gets 40% of any extra width.
		mainLayout.setResizeWeight(0.40);
		
		return mainLayout;
	}

	private static Container createTabbedLayout(Container tileViewer, Container spriteViewer, Container tilemapViewer,
			Container paletteViewer, String selectedTab) {
		JTabbedPane tabbedPane = new JTabbedPane();
		// These tab titles are what is saved as VideoViewerSelectedTab and matched by
		// setSelectedTab.
		tabbedPane.addTab("Tilemap", tilemapViewer);
		tabbedPane.addTab("Tiles", tileViewer);
		tabbedPane.addTab("Sprites", spriteViewer);
		tabbedPane.addTab("Palettes", paletteViewer);
		setSelectedTab(tabbedPane, selectedTab);
		return tabbedPane;
	}

	/**
	 * Indicates whether the tile, tilemap and sprite viewers all scale to integer multiples.
	 */
	private static boolean isIntegerScaling() {
		// Returns true only when all three agree, so a mixed state shows the menu item unchecked.
		if (TileViewer.isIntegerScaling() && TilemapViewer.isIntegerScaling() && SpriteViewer.isIntegerScaling()) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Sets integer scaling for the tile, tilemap and sprite viewers.
	 * @param integerScaling whether to Always Scale to Integer Multiples
	 */
	static void setIntegerScaling(boolean integerScaling) {
		TileViewer.setIntegerScaling(integerScaling);
		TilemapViewer.setIntegerScaling(integerScaling);
		SpriteViewer.setIntegerScaling(integerScaling);
	}

	/**
	 * Indicates whether the tile, tilemap and sprite viewers all show the grid.
	 */
	private static boolean isShowGrid() {
		if (TileViewer.isShowGrid() && TilemapViewer.isShowGrid() && SpriteViewer.isShowGrid()) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Shows (true) or hides (false) the grid in the tile, tilemap and sprite viewers.
	 * @param showGrid whether to Show Grid
	 */
	static void setShowGrid(boolean showGrid) {
		TileViewer.setShowGrid(showGrid);
		TilemapViewer.setShowGrid(showGrid);
		SpriteViewer.setShowGrid(showGrid);
	}

	/**
	 * Stops the refresh timers of all viewers.
	 */
	static void stopRefreshTimers() {
		TileViewer.stopRefreshTimer();
		TilemapViewer.stopRefreshTimer();
		SpriteViewer.stopRefreshTimer();
		PaletteViewer.stopRefreshTimer();
	}

	/**
	 * Restarts the refresh timers of all viewers.
	 */
	private static void restartRefreshTimers() {
		TileViewer.restartRefreshTimer();
		TilemapViewer.restartRefreshTimer();
		SpriteViewer.restartRefreshTimer();
		PaletteViewer.restartRefreshTimer();
	}

	/**
	 * Changes the preference whether the panels are arranged in tabs and applies it to the open video viewer, if any.
	 */
	public static void setTabbedLayout(boolean tabbedLayout) {
		// The preference is saved even when no viewer is open, so the next open uses it.
		Emulicious.getProperties().setProperty("VideoViewerTabbedLayout", Boolean.toString(tabbedLayout));
		if (viewer != null) {
			// The selected tab is saved before the tabbed pane is replaced, so switching back to
			// tabs restores it.
			if (viewer.getContentPane() instanceof JTabbedPane) {
				Emulicious.getProperties().setProperty("VideoViewerSelectedTab", viewer.getSelectedTab());
			}
			viewer.setContentPane(tabbedLayout ?
				createTabbedLayout(viewer.tileViewer, viewer.spriteViewer, viewer.tilemapViewer, viewer.paletteViewer,
						Emulicious.getProperties().getProperty("VideoViewerSelectedTab")) :
				createGridLayout(viewer.tileViewer, viewer.spriteViewer, viewer.tilemapViewer, viewer.paletteViewer));
			// Changing the content pane of a visible window requires revalidate and repaint to lay
			// out and show the new tree.
			viewer.window.revalidate();
			viewer.window.repaint();
		}
	}

	/**
	 * @param owner may be the main window or a viewer
	 * @param selectedTab or null for the last selected tab
	 * @param keepExisting whether to leave an already open viewer unchanged instead of selecting the tab and showing it
	 */
	public static void open(Window owner, String selectedTab, boolean keepExisting) {
		// A null tab means the last saved tab, which may itself be null, and then the first tab
		// stays selected.
		if (selectedTab == null) {
			selectedTab = Emulicious.getProperties().getProperty("VideoViewerSelectedTab");
		}
		// Only one video viewer exists at a time; a later open reuses it.
		if (viewer == null) {
			viewer = new VideoViewer(owner, 
					Boolean.parseBoolean(Emulicious.getProperties().getProperty("VideoViewerTabbedLayout")),
					selectedTab,
					Emulicious.isUseFrames());
			viewer.setVisible(true);
		} else if (!keepExisting) {
			viewer.setSelectedTab(selectedTab);
			viewer.setVisible(true);
		}
		// Timers run only while the viewer is on screen, so keepExisting with a hidden viewer
		// leaves them stopped.
		if (viewer.isShowing()) {
			restartRefreshTimers();
		}
		// Records that the viewers should open combined, as isCombined reports.
		Emulicious.getProperties().setProperty("CombineVideoViewers", "true");
	}

	/**
	 * @param owner may be the main window or a viewer
	 */
	public static void split(Window owner) {
		// Visibility is read before anything is closed, since close discards the viewer.
		boolean visible = viewer != null && viewer.isVisible();
		// The separate viewers are closed first, then the combined window is hidden so close
		// records it as not open.
		TileViewer.close();
		TilemapViewer.close();
		SpriteViewer.close();
		PaletteViewer.close();
		if (viewer != null) {
			viewer.setVisible(false);
		}
		close();
		// Removing the flag makes isCombined false unless a combined viewer is visible.
		Emulicious.getProperties().remove("CombineVideoViewers");
		// Separate viewers open only if the combined one was visible, so splitting a hidden viewer
		// opens nothing.
		if (visible) {
			TileViewer.open(owner, true);
			TilemapViewer.open(owner, true);
			SpriteViewer.open(owner, true);
			PaletteViewer.open(owner, true);
		}
	}

	public static boolean isCombined() {
		// A visible viewer counts as combined even if the property was never set.
		if ((viewer != null && viewer.isVisible()) || Boolean.parseBoolean(Emulicious.getProperties().getProperty("CombineVideoViewers"))) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Saves the window state and disposes the video viewer. Has no effect if there is no video viewer.
	 */
	public static void close() {
		if (viewer != null) {
			// The saved Open flag, location, size and tab let a later open restore the same state;
			// the next open creates a new viewer.
			Emulicious.getProperties().setProperty("Window"+viewer.getClass().getSimpleName()+"Open", viewer.isVisible()+"");
			Emulicious.getProperties().setProperty("Window"+viewer.getClass().getSimpleName()+"X", viewer.getX()+"");
			Emulicious.getProperties().setProperty("Window"+viewer.getClass().getSimpleName()+"Y", viewer.getY()+"");
			Emulicious.getProperties().setProperty("Window"+viewer.getClass().getSimpleName()+"Width", viewer.getWidth()+"");
			Emulicious.getProperties().setProperty("Window"+viewer.getClass().getSimpleName()+"Height", viewer.getHeight()+"");
			if (viewer.getContentPane() instanceof JTabbedPane) {
				Emulicious.getProperties().setProperty("VideoViewerSelectedTab", viewer.getSelectedTab());
			}
			viewer.dispose();
			viewer = null;
		}
	}
	
}
