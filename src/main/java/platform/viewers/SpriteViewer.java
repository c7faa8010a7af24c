/*
 * Shows the emulator's sprite table as a scaled image in a window, with a details panel beneath
 * it. One static instance is created by open or stealContentPane and torn down by close. The
 * static renderer from setSpriteRenderer must be set before that instance is built, because the
 * constructor's info panel reads it. refresh pulls sprite data from the renderer and sources from
 * MemoryTracer, redraws with the chosen transparency and updates the labels; it runs from the
 * button, after open, and every 50 ms while auto refresh is on. Hovering highlights a sprite and
 * pressing selects it, and both mirror its tile into TileViewer.
 */
package platform.viewers;

import common.CheckBoxMenuItem;
import common.ClickableJLabel;
import common.ScreenUtilities;

import java.awt.BorderLayout;
import java.awt.Color;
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
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import output.SpriteRenderer;

import platform.DisplayWindow;
import platform.Emulicious;
import platform.MemoryTracer;
import platform.MemoryTracerWindow;

public class SpriteViewer {

	/**
	 * Shared by every instance and static helper; most uses dereference it without a null check.
	 */
	static SpriteRenderer spriteRenderer;

	static final Cursor HAND_CURSOR = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
	static final Cursor DEFAULT_CURSOR = Cursor.getDefaultCursor();
	final Window owner;
	final Window window;
	private final ViewerWindow viewerWindow = new ViewerWindow();
	final JCheckBox autoRefresh = new JCheckBox("Auto Refresh");
	private final ButtonGroup transparency = new ButtonGroup();
	private final JRadioButton transparencyNoColor = new JRadioButton("No Color", true);
	private final JRadioButton transparencyColor16 = new JRadioButton("Color 0");
	private final JRadioButton transparencyColorPink = new JRadioButton("Pink");
	/**
	 * The label text always begins with the decimal index and a space, because getIndex parses the
	 * index back out of that text.
	 */
	private final ClickableJLabel index = new ClickableJLabel("0 ($0)") {
		@Override
		protected boolean canClick(int lastChildIndex) {
			return true;
		}

		@Override
		protected void indexClicked(int lastChildIndex) {
			// The address comes from getIndex, so it follows whatever sprite the label shows,
			// which may be the hovered one rather than the selected one.
			Emulicious.openMemoryEditor(spriteRenderer.getNameOfSpriteLocation(), spriteRenderer.getAddressOfSpriteVpos(SpriteViewer.this.getIndex()));
		}
	};
	private final JLabel vPosHpos = new JLabel();
	private final JLabel tile = new JLabel();
	private final JLabel attributes = new JLabel();
	private final MemoryTracerWindow.SourceLabel sourceVpos = MemoryTracerWindow.createSourceLabel();
	private final MemoryTracerWindow.SourceLabel sourceHpos = MemoryTracerWindow.createSourceLabel();
	private final MemoryTracerWindow.SourceLabel sourceTile = MemoryTracerWindow.createSourceLabel();
	private final MemoryTracerWindow.SourceLabel sourceAttributes = MemoryTracerWindow.createSourceLabel();
	private final JPanel infoPanel;
	private final JButton refreshButton = createRefreshButton();
	/**
	 * Last pressed sprite; the labels fall back to it when the pointer leaves a sprite or the
	 * image.
	 */
	int selectedIndex;
	/**
	 * One row per sprite, with [0] the vertical and [1] the horizontal position as the labels show
	 * them. It is null until the first refresh, and the mouse handlers treat null as no sprites.
	 */
	int[][] spriteData;
	/**
	 * Trace sources indexed by the renderer's sprite memory addresses. The previous array is
	 * passed back into MemoryTracer.getSpriteSources on each refresh.
	 */
	private long[] sources;
	private static SpriteViewer viewer;
	/**
	 * Refreshes 20 times a second. A single failure is printed and the next tick retries; a second
	 * consecutive failure turns auto refresh off and rethrows.
	 */
	private final Timer refreshTimer = new Timer(50, new ActionListener() {

		private int exceptionCounter;

		@Override
		public void actionPerformed(ActionEvent e) {
			try {
				refresh();

				// Reset on success so that only consecutive failures count.
				exceptionCounter = 0;
			} catch (RuntimeException runtimeException) {
				exceptionCounter++;
				if (exceptionCounter >= 2) {
					// Unchecking fires the auto refresh item listener, which stops this timer
					// before the exception propagates.
					autoRefresh.setSelected(false);
					throw runtimeException;
				} else {
					runtimeException.printStackTrace();
				}
			}
		}
	});

	/**
	 * Builds a JFrame or JDialog around the sprite image and the info panel, wires the mouse,
	 * window and checkbox listeners, then sizes and places the window from saved properties.
	 */
	private SpriteViewer(Window owner, boolean useFrame) {
		window = useFrame ? new JFrame() : new JDialog();

		this.owner = owner;

		@SuppressWarnings("unused")
		ViewerWindow viewerWindow = this.viewerWindow;
		@SuppressWarnings("unused")
		Timer refreshTimer = this.refreshTimer;

		setTitle(Emulicious.TITLE + " - Sprite Viewer");

		window.setIconImages(owner.getIconImages());

		infoPanel = new JPanel(new BorderLayout());
		infoPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		window.setLayout(new BorderLayout());

		JPanel panel = new JPanel(new BorderLayout());
		panel.add(viewerWindow, BorderLayout.CENTER);
		panel.setBorder(BorderFactory.createLoweredBevelBorder());

		// Reads spriteRenderer, so the renderer must already be set when a viewer is constructed.
		updateInfoPanel();

		window.add(panel, BorderLayout.CENTER);
		window.add(infoPanel, BorderLayout.SOUTH);

		viewerWindow.setBackground(window.getBackground());

		// A missing property parses as false.
		viewerWindow.setIntegerScaling(Boolean.parseBoolean(Emulicious.getProperties().getProperty("SpriteViewerIntegerScaling")));

		viewerWindow.addMouseMotionListener(new MouseMotionAdapter() {

			@Override
			public void mouseMoved(MouseEvent event) {
				// Maps the pointer to a sprite cell. A cell is 8x16, or 9x17 with the grid; wide
				// sprites are 16 wide, or 17 with the grid. The column count is
				// (width-1)/spriteWidth+1. For example, width 64 without the grid gives 8 columns,
				// and the point (20,40) gives row 40/16=2 and column 20/8=2, so index 2*8+2=18.
				Dimension spritesDimension = spriteRenderer.getSpritesDimension(isShowGrid());
				int x = viewerWindow.toScreenX(event.getX());
				int y = viewerWindow.toScreenY(event.getY());
				int width = spritesDimension.width;
				int height = spritesDimension.height;
				// Outside the image, or before any data is loaded, the hover is cleared and the
				// labels revert to the selected sprite.
				if (spriteData == null || x < 0 || x >= width || y < 0 || y >= height) {
					spriteRenderer.setSpriteToHighlight(-1);
					viewerWindow.setCursor(DEFAULT_CURSOR);
					viewerWindow.hideHighlightCursor();
					updateLabels(selectedIndex);
					TileViewer.setHighlightedTile(-1);
					return;
				}
				int spriteWidth = 8;
				// The cell height stays 16 (17 with the grid) whatever getSpriteHeight reports;
				// the per-sprite size only sets the highlight box.
				int spriteHeight = 16;
				if (isShowGrid()) {
					spriteWidth++;
					spriteHeight++;
				}
				if (spriteRenderer.isWideSprites()) {
					// The wide case replaces the grid increment applied just above rather than
					// adding to it.
					spriteWidth = isShowGrid() ? 17 : 16;
				}
				int offsetX = spritesDimension.width - 1;
				offsetX /= spriteWidth;
				offsetX++;
				int index = (y / spriteHeight * offsetX) + (x / spriteWidth);
				int tileWidth = spriteRenderer.getSpriteWidth(index);
				int tileHeight = spriteRenderer.getSpriteHeight(index);
				// Empty cells after the last sprite in the final row leave the previous highlight
				// and labels as they were.
				if (index >= spriteData.length) {
					return;
				}
				// Snaps to the cell's top-left corner; for example x=20 with 8-wide cells becomes
				// 16.
				viewerWindow.setHighlightCursor(x - (x % spriteWidth), y - (y % spriteHeight), tileWidth, tileHeight);
				spriteRenderer.setSpriteToHighlight(index);
				updateLabels(index);
				viewerWindow.setCursor(HAND_CURSOR);
				TileViewer.setHighlightedTile(spriteRenderer.getSpriteTile(index, spriteData));
			}
		});

		// Pressing repeats the hover mapping but records selectedIndex and sets the selection box
		// instead of the renderer's highlight.
		viewerWindow.addMouseListener(new MouseAdapter() {

			@Override
			public void mousePressed(MouseEvent event) {
				Dimension spritesDimension = spriteRenderer.getSpritesDimension(isShowGrid());
				int x = viewerWindow.toScreenX(event.getX());
				int y = viewerWindow.toScreenY(event.getY());
				int width = spritesDimension.width;
				int height = spritesDimension.height;
				// A press outside the image clears the TileViewer selection but leaves
				// selectedIndex unchanged.
				if (spriteData == null || x < 0 || x >= width || y < 0 || y >= height) {
					viewerWindow.setCursor(DEFAULT_CURSOR);
					viewerWindow.hideHighlightCursor();
					updateLabels(selectedIndex);
					TileViewer.setSelectedTile(-1);
					return;
				}
				int spriteWidth = 8;
				int spriteHeight = 16;
				if (isShowGrid()) {
					spriteWidth++;
					spriteHeight++;
				}
				if (spriteRenderer.isWideSprites()) {
					spriteWidth = isShowGrid() ? 17 : 16;
				}
				int offsetX = spritesDimension.width - 1;
				offsetX /= spriteWidth;
				offsetX++;
				int index = (y / spriteHeight * offsetX) + (x / spriteWidth);
				int tileWidth = spriteRenderer.getSpriteWidth(index);
				int tileHeight = spriteRenderer.getSpriteHeight(index);
				if (index >= spriteData.length) {
					return;
				}
				viewerWindow.setSelectionCursor(x - (x % spriteWidth), y - (y % spriteHeight), tileWidth, tileHeight);
				updateLabels(index);
				selectedIndex = index;
				viewerWindow.setCursor(HAND_CURSOR);
				TileViewer.setSelectedTile(spriteRenderer.getSpriteTile(index, spriteData));
			}

			@Override
			public void mouseExited(MouseEvent event) {
				spriteRenderer.setSpriteToHighlight(-1);
				viewerWindow.setCursor(DEFAULT_CURSOR);
				viewerWindow.hideHighlightCursor();
				updateLabels(selectedIndex);
				TileViewer.setHighlightedTile(-1);
			}
		});

		window.addWindowListener(new WindowAdapter() {

			// Closing only stops the timer and clears the highlight. The instance stays in the
			// static field, so open shows it again.
			@Override
			public void windowClosing(WindowEvent event) {
				refreshTimer.stop();
				if (spriteRenderer != null) {
					spriteRenderer.setSpriteToHighlight(-1);
				}
			}
		});

		autoRefresh.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(ItemEvent event) {
				if (((JCheckBox) event.getSource()).isSelected()) {
					refreshTimer.restart();
				} else {
					refreshTimer.stop();
				}
			}
		});
		// Setting the checkbox fires the listener above, so the timer starts here when the stored
		// value is true.
		autoRefresh.setSelected(Boolean.parseBoolean(Emulicious.getProperties().getProperty("AutoRefresh" + getClass().getSimpleName())));
		
		JMenuBar bar = new JMenuBar();
		setJMenuBar(bar);
		bar.add(makeMenuView());

		// The dimensions are set before pack so that the preferred size reflects the sprite image
		// at scale 1.
		if (spriteRenderer != null) {
			viewerWindow.setDimensions(spriteRenderer.getSpritesDimension(isShowGrid()));
		}
		viewerWindow.setScale(1);
		window.pack();
		// The packed size at scale 1 becomes the minimum size.
		window.setMinimumSize(window.getSize());
		// Saved geometry is applied only when no visible viewer exists. A NumberFormatException
		// while reading the size falls back to scale 3, and one while reading the position centres
		// the window on the owner.
		if (viewer == null || !viewer.isVisible()) {
			boolean restored = true;
			try {
				window.setSize(Emulicious.getProperties().getInt("Window" + getClass().getSimpleName() + "Width"), Emulicious.getProperties().getInt("Window" + getClass().getSimpleName() + "Height"));
			} catch (NumberFormatException ex) {
				restored = false;
			}
			if (!restored) {
				viewerWindow.setScale(3);
				window.pack();
			}

			restored = true;
			try {
				window.setLocation(Emulicious.getProperties().getInt("Window" + getClass().getSimpleName() + "X"), Emulicious.getProperties().getInt("Window" + getClass().getSimpleName() + "Y"));
			} catch (NumberFormatException ex) {
				restored = false;
			}
			if (!restored) {
				window.setLocationRelativeTo(owner);
			}

		}
		// A top-left corner that lies on no screen is recentred on the owner.
		if (ScreenUtilities.getScreenAt(getX(), getY()) == null) {
			window.setLocationRelativeTo(owner);
		}
	}

	private void setTitle(String title) {
		if (window instanceof JFrame) {
			((JFrame) window).setTitle(title);
		} else if (window instanceof JDialog) {
			((JDialog) window).setTitle(title);
		}
	}

	/**
	 * Returns null for a window without a root pane; the constructor only builds JFrame or
	 * JDialog, which both have one.
	 */
	private Container getContentPane() {
		if (window instanceof RootPaneContainer) {
			return ((RootPaneContainer) window).getContentPane();
		}
		return null;
	}

	private void setJMenuBar(JMenuBar bar) {
		if (window instanceof JFrame) {
			((JFrame) window).setJMenuBar(bar);
		} else if (window instanceof JDialog) {
			((JDialog) window).setJMenuBar(bar);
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

	private JMenu makeMenuView() {
		JMenu menu = new JMenu("View");
		menu.setMnemonic('v');

		final CheckBoxMenuItem menuItemIntegerScaling = new CheckBoxMenuItem("Always Scale to Integer Multiples", viewerWindow.isIntegerScaling());
		menuItemIntegerScaling.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// Takes effect only when the static viewer exists; otherwise nothing, not even the
				// property, changes.
				setIntegerScaling(menuItemIntegerScaling.isSelected());
			}
		});
		menu.add(menuItemIntegerScaling);

		final CheckBoxMenuItem menuItemShowGrid = new CheckBoxMenuItem("Show Grid", isShowGrid());
		menuItemShowGrid.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// Only writes the property; the grid appears at the next refresh, which reads it
				// through isShowGrid.
				Emulicious.getProperties().setProperty("SpriteViewerShowGrid", Boolean.toString(menuItemShowGrid.isSelected()));
			}
		});
		menu.add(menuItemShowGrid);

		menu.addSeparator();

		JMenuItem combineItem = new JMenuItem("Combine Video Viewers");
		combineItem.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				VideoViewer.open(owner, "Sprites", false);
			}
		});
		menu.add(combineItem);

		return menu;
	}

	/**
	 * Rebuilds the rows, 10 with attributes and 8 without: transparency, index, Y/X, tile, source
	 * Y, source X, source tile, and the refresh row, plus the two attribute rows. It is called
	 * again from setSpriteRenderer so the rows match the current renderer.
	 */
	private void updateInfoPanel() {
		infoPanel.removeAll();

		boolean hasSpriteAttributes = spriteRenderer.hasSpriteAttributes();

		JPanel labelPanel = new JPanel(new GridLayout(hasSpriteAttributes ? 10 : 8, 1));
		infoPanel.add(labelPanel, BorderLayout.WEST);

		JPanel valuePanel = new JPanel(new GridLayout(hasSpriteAttributes ? 10 : 8, 1));
		infoPanel.add(valuePanel, BorderLayout.CENTER);

		JPanel transparencyPanel = new JPanel(new GridLayout(1, 3));
		transparencyPanel.add(transparencyNoColor);
		transparencyPanel.add(transparencyColor16);
		transparencyPanel.add(transparencyColorPink);
		transparency.add(transparencyNoColor);
		transparency.add(transparencyColor16);
		transparency.add(transparencyColorPink);

		labelPanel.add(new JLabel("Transparency: "));
		valuePanel.add(transparencyPanel);
		labelPanel.add(new JLabel("Index: "));
		valuePanel.add(index);

		labelPanel.add(new JLabel("Y / X: "));
		valuePanel.add(vPosHpos);

		labelPanel.add(new JLabel("Tile Index: "));
		valuePanel.add(tile);

		if (hasSpriteAttributes) {
			labelPanel.add(new JLabel("Attributes: "));
			valuePanel.add(attributes);
		}

		labelPanel.add(new JLabel("Source Y: "));
		valuePanel.add(sourceVpos);

		labelPanel.add(new JLabel("Source X: "));
		valuePanel.add(sourceHpos);

		labelPanel.add(new JLabel("Source Tile Index: "));
		valuePanel.add(sourceTile);

		if (hasSpriteAttributes) {
			labelPanel.add(new JLabel("Source Attributes: "));
			valuePanel.add(sourceAttributes);
		}

		labelPanel.add(autoRefresh);
		valuePanel.add(refreshButton);
	}

	/**
	 * Indexes at or past the end of spriteData, or a null spriteData, leave the labels unchanged.
	 * Index 18 shows as "18 ($12) @ ..." followed by the CPU address when the renderer has one, or
	 * else the 4-digit hex address.
	 */
	void updateLabels(int index) {
		if (spriteData != null && index < spriteData.length) {
			boolean hasAttributes = spriteRenderer.hasSpriteAttributes();
			int addressOfSprite = spriteRenderer.getAddressOfSpriteVpos(index);
			String cpuAddressOfSprite = spriteRenderer.getCPUAddressOfSprite(index);
			if (cpuAddressOfSprite != null) {
				this.index.setText(String.format("%d ($%X) @ %s %s", index, index, spriteRenderer.getNameOfSpriteLocation(), cpuAddressOfSprite));
			} else {
				this.index.setText(String.format("%d ($%X) @ %s %04X", index, index, spriteRenderer.getNameOfSpriteLocation(), addressOfSprite));
			}
			// Shows the low byte in hex and the raw value in decimal; a stored -16 shows as "$F0"
			// and "-16".
			vPosHpos.setText(String.format("$%02X / $%02X | %d / %d", spriteData[index][0] & 0xFF, spriteData[index][1] & 0xFF, spriteData[index][0], spriteData[index][1]));
			int spriteTile = spriteRenderer.getSpriteTile(index, spriteData);
			tile.setText(String.format("%d ($%03X)", spriteTile, spriteTile));
			if (hasAttributes) {
				attributes.setText(spriteRenderer.getSpriteAttributes(index));
			}

			// Without sources, all four source labels are cleared to 0, including the attribute
			// one even when it is not shown.
			if (sources != null) {
				sourceVpos.setSource(sources[spriteRenderer.getAddressOfSpriteVpos(index)]);
				sourceHpos.setSource(sources[spriteRenderer.getAddressOfSpriteHpos(index)]);
				sourceTile.setSource(sources[spriteRenderer.getAddressOfSpriteTile(index)]);
				if (hasAttributes) {
					sourceAttributes.setSource(sources[spriteRenderer.getAddressOfSpriteAttributes(index)]);
				}
			} else {
				sourceVpos.setSource(0);
				sourceHpos.setSource(0);
				sourceTile.setSource(0);
				sourceAttributes.setSource(0);
			}
		}
	}

	/**
	 * Parses the digits before the first space; "18 ($12) @ ..." yields 18 and the initial "0
	 * ($0)" yields 0.
	 */
	int getIndex() {
		return Integer.parseInt(index.getText().substring(0, index.getText().indexOf(' ')));
	}

	/**
	 * Static so that it can run in a field initializer; its handler calls the static refresh,
	 * which acts on the static viewer.
	 */
	private static JButton createRefreshButton() {
		JButton button = new JButton("Refresh");
		button.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				refresh();
			}
		});
		return button;
	}

	/**
	 * Only writes the property; open viewers pick it up at their next refresh.
	 */
	static void setShowGrid(boolean showGrid) {
		Emulicious.getProperties().setProperty("SpriteViewerShowGrid", Boolean.toString(showGrid));
	}

	static boolean isShowGrid() {
		return Boolean.parseBoolean(Emulicious.getProperties().getProperty("SpriteViewerShowGrid"));
	}

	static void setIntegerScaling(boolean integerScaling) {
		if (viewer != null) {
			viewer.viewerWindow.setIntegerScaling(integerScaling);
			Emulicious.getProperties().setProperty("SpriteViewerIntegerScaling", Boolean.toString(integerScaling));
		}
	}

	static boolean isIntegerScaling() {
		return Boolean.parseBoolean(Emulicious.getProperties().getProperty("SpriteViewerIntegerScaling"));
	}

	public static boolean isOpen() {
		if (viewer != null && viewer.isVisible()) {
			return true;
		}
		return false;
	}

	@SuppressWarnings("deprecation")
	public static void open(Window window, boolean force) {
		if (VideoViewer.isCombined()) {
			VideoViewer.open(window, "Sprites", force);
		} else {
			if (viewer == null) {
				viewer = new SpriteViewer(window, Emulicious.isUseFrames());
				viewer.setVisible(true);
			} else if (!force) {
				viewer.setVisible(true);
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
	}

	/**
	 * Builds the viewer as a JDialog if needed, takes its content pane and disposes the empty
	 * window. The viewer stays in the static field, so refresh and the timer keep working while
	 * the pane is showing in another container.
	 */
	static Container stealContentPane(Window window) {
		if (viewer == null) {
			viewer = new SpriteViewer(window, false);
		}
		if (viewer.autoRefresh.isSelected()) {
			viewer.refreshTimer.restart();
		}
		Container contentPane = viewer.getContentPane();
		viewer.dispose();
		return contentPane;
	}

	static void stopRefreshTimer() {
		if (viewer != null) {
			viewer.refreshTimer.stop();
		}
	}

	static void restartRefreshTimer() {
		if (viewer != null && viewer.autoRefresh.isSelected()) {
			viewer.refreshTimer.restart();
		}
	}

	/**
	 * Rebuilds the info panel so that the attribute rows match the new renderer.
	 */
	public static void setSpriteRenderer(SpriteRenderer spriteRenderer) {
		SpriteViewer.spriteRenderer = spriteRenderer;
		if (viewer != null) {
			viewer.updateInfoPanel();
		}
	}

	/**
	 * Saves visibility and geometry, stops everything and drops the static instance, so the next
	 * open builds a fresh viewer.
	 */
	public static void close() {
		if (viewer != null) {
			Emulicious.getProperties().setProperty("Window" + viewer.getClass().getSimpleName() + "Open", viewer.isVisible() + "");
			Emulicious.getProperties().setProperty("Window" + viewer.getClass().getSimpleName() + "X", viewer.getX() + "");
			Emulicious.getProperties().setProperty("Window" + viewer.getClass().getSimpleName() + "Y", viewer.getY() + "");
			Emulicious.getProperties().setProperty("Window" + viewer.getClass().getSimpleName() + "Width", viewer.getWidth() + "");
			Emulicious.getProperties().setProperty("Window" + viewer.getClass().getSimpleName() + "Height", viewer.getHeight() + "");
			// Auto refresh is stored only when off: "false" when off, removed when on.
			if (viewer.autoRefresh.isSelected()) {
				Emulicious.getProperties().remove("AutoRefresh" + viewer.getClass().getSimpleName());
			} else {
				Emulicious.getProperties().setProperty("AutoRefresh" + viewer.getClass().getSimpleName(), "false");
			}

			viewer.refreshTimer.stop();
			// The auto refresh property is written before this reset, so the stored value reflects
			// the user's choice and not the forced off state.
			viewer.autoRefresh.setSelected(false);
			viewer.dispose();
			viewer = null;
		}
	}

	/**
	 * Skipped unless the image is showing, so hidden or closed viewers cost nothing. Data and
	 * sources are read first, then the image is resized, filled grey and drawn. No Color uses the
	 * window background, Pink uses pink, and Color 0 uses the renderer's own overload. The labels
	 * then update for whichever index the label currently shows.
	 */
	static void refresh() {
		if (viewer != null && viewer.viewerWindow.isShowing()) {
			viewer.spriteData = spriteRenderer.getSpriteData();
			viewer.sources = MemoryTracer.getSpriteSources(viewer.sources);
			viewer.viewerWindow.setDimensions(spriteRenderer.getSpritesDimension(isShowGrid()));
			viewer.viewerWindow.fill(DisplayWindow.COLOR_GRAY);
			if (viewer.transparencyNoColor.isSelected()) {
				spriteRenderer.renderSprites(viewer.viewerWindow, viewer.window.getBackground().getRGB(), isShowGrid());
			} else if (viewer.transparencyColorPink.isSelected()) {
				spriteRenderer.renderSprites(viewer.viewerWindow, Color.PINK.getRGB(), isShowGrid());
			} else if (viewer.transparencyColor16.isSelected()) {
				spriteRenderer.renderSprites(viewer.viewerWindow, isShowGrid());
			}
			viewer.viewerWindow.repaint();
			viewer.updateLabels(viewer.getIndex());
		}
	}
}
