/*
 * Shows the emulator's palette in one shared Swing window, drawn through a static PaletteRenderer,
 * with details of the hovered or selected color entry. Mouse handlers turn panel coordinates into
 * a color index through the renderer, move the highlight or selection cursor and feed
 * updateLabels. refresh pulls color sources from MemoryTracer, redraws the palette and re-reads
 * the index label, and a 50 ms Swing Timer repeats it while Auto Refresh is checked. open builds
 * the single instance or defers to VideoViewer, and close saves geometry to the Emulicious
 * properties and drops it. The renderer must be set before the first viewer is built, because
 * updateInfoPanel reads it.
 */
package platform.viewers;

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
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import output.PaletteRenderer;

import platform.Emulicious;
import platform.MemoryTracer;
import platform.MemoryTracerWindow;

public class PaletteViewer {
	private final ViewerWindow viewerWindow = new ViewerWindow();
	/**
	 * Runs refresh every 50 ms on the event thread. One failure is printed and tolerated, and a
	 * success resets the count. A second failure in a row unchecks Auto Refresh, whose listener
	 * stops this timer, and then rethrows. For example, fail, succeed, fail prints both traces,
	 * while fail, fail stops the timer.
	 */
	private final Timer refreshTimer = new Timer(50, new ActionListener() {
		private int exceptionCounter = 0;

		public void actionPerformed(ActionEvent event) {
			try {
				refresh();
				exceptionCounter = 0;
			} catch (RuntimeException e) {
				exceptionCounter++;
				if (exceptionCounter < 2) {
					e.printStackTrace();
				} else {
					autoRefresh.setSelected(false);
					throw e;
				}
			}
		}
	});

	/**
	 * Static, so every viewer and every static helper draws with the same renderer;
	 * setPaletteRenderer swaps it and rebuilds the info panel.
	 */
	static PaletteRenderer paletteRenderer;
	final JCheckBox autoRefresh = new JCheckBox("Auto Refresh");
	/**
	 * The text here also serves as state: refresh parses the decimal part before the first space
	 * back into an index, so the "N ($H)" form must be kept. For example, "26 ($1A)" yields 26.
	 */
	private final JLabel index = new JLabel("0 ($0)");
	private final JLabel color = new JLabel();
	private final JLabel redGreenBlue = new JLabel();
	private final MemoryTracerWindow.SourceLabel source = MemoryTracerWindow.createSourceLabel();
	private final JPanel infoPanel = new JPanel();
	private final JButton refreshButton = createRefreshButton();

	static final Cursor HAND_CURSOR = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
	static final Cursor DEFAULT_CURSOR = Cursor.getDefaultCursor();

	/**
	 * -1 means nothing is selected; mouse exit and moves off the palette fall back to this value.
	 */
	int selectedIndex = -1;
	final Window window;
	/**
	 * Per-color values from MemoryTracer, looked up by color index; the previous array is passed
	 * back on each refresh.
	 */
	private long[] sources;

	/**
	 * The single live viewer, or null after close.
	 */
	private static PaletteViewer viewer;

	private PaletteViewer(Window parent, boolean asFrame) {
		this.window = asFrame ? new JFrame() : new JDialog();
		final ViewerWindow viewerWindow = this.viewerWindow;
		final Timer refreshTimer = this.refreshTimer;

		setTitle(Emulicious.TITLE + " - Palette Viewer");
		window.setIconImages(parent.getIconImages());
		window.setLayout(new BorderLayout());

		JPanel viewerPane = new JPanel(new BorderLayout());
		viewerPane.add(viewerWindow, BorderLayout.CENTER);
		viewerPane.setBorder(BorderFactory.createLoweredBevelBorder());
		window.add(viewerPane, BorderLayout.CENTER);

		infoPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		window.add(infoPanel, BorderLayout.SOUTH);
		// Filled before pack so the window's packed and minimum size include the info rows.
		updateInfoPanel();

		viewerWindow.setBackground(window.getBackground());
		viewerWindow.addMouseMotionListener(new MouseMotionAdapter() {
			public void mouseMoved(MouseEvent event) {
				Dimension dim = paletteRenderer.getPaletteDimension(viewerWindow);
				int x = viewerWindow.toScreenX(event.getX());
				int y = viewerWindow.toScreenY(event.getY());
				int colorSize = paletteRenderer.getColorEntrySize();
				int colorIndex = paletteRenderer.getColorAt(x, y, viewerWindow);

				// A hit needs x within [0, width), y not negative and an index the renderer
				// accepts. Hovering only moves the highlight and labels; selectedIndex is left
				// alone, so leaving the palette restores the selection's details.
				if (x >= 0 && x < dim.getWidth() && y >= 0 && paletteRenderer.isColorValid(colorIndex)) {
					viewerWindow.setHighlightCursor(paletteRenderer.getColorX(colorIndex, viewerWindow), paletteRenderer.getColorY(colorIndex, viewerWindow), colorSize, colorSize);
					updateLabels(colorIndex);
					viewerWindow.setCursor(HAND_CURSOR);
				} else {
					viewerWindow.setCursor(DEFAULT_CURSOR);
					viewerWindow.hideHighlightCursor();
					updateLabels(selectedIndex);
				}
			}
		});

		viewerWindow.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent event) {
				Dimension dim = paletteRenderer.getPaletteDimension(viewerWindow);
				int x = viewerWindow.toScreenX(event.getX());
				int y = viewerWindow.toScreenY(event.getY());
				int colorSize = paletteRenderer.getColorEntrySize();
				int colorIndex = paletteRenderer.getColorAt(x, y, viewerWindow);

				if (x >= 0 && x < dim.getWidth() && y >= 0 && paletteRenderer.isColorValid(colorIndex)) {
					viewerWindow.setSelectionCursor(paletteRenderer.getColorX(colorIndex, viewerWindow), paletteRenderer.getColorY(colorIndex, viewerWindow), colorSize, colorSize);
					updateLabels(colorIndex);
					// A press commits the selection that hover and exit later fall back to.
					selectedIndex = colorIndex;
					viewerWindow.setCursor(HAND_CURSOR);
				} else {
					viewerWindow.setCursor(DEFAULT_CURSOR);
				}
			}

			public void mouseExited(MouseEvent mouseEvent) {
				viewerWindow.setCursor(DEFAULT_CURSOR);
				viewerWindow.hideHighlightCursor();
				updateLabels(selectedIndex);
			}
		});

		window.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent event) {
				// Only stops the timer; the instance stays in the static field, so open can show
				// it again with its state.
				refreshTimer.stop();
			}
		});

		autoRefresh.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent itemEvent) {
				if (((JCheckBox) (itemEvent.getSource())).isSelected()) {
					refreshTimer.restart();
				} else {
					refreshTimer.stop();
				}
			}
		});

		// setSelected fires the item listener above, so the timer starts or stays stopped to match
		// the saved setting.
		autoRefresh.setSelected(Boolean.parseBoolean(Emulicious.getProperties().getProperty("AutoRefresh".concat(getClass().getSimpleName()))));

		if (paletteRenderer != null) {
			viewerWindow.setDimensions(paletteRenderer.getPaletteDimension(viewerWindow));
		}
		// Packing at scale 1 and freezing that size as the minimum keeps the window from shrinking
		// below a 1x palette plus info panel.
		viewerWindow.setScale(1f);
		window.pack();
		window.setMinimumSize(window.getSize());

		// Only restore the saved size and location when no viewer is currently visible
		if (viewer == null || !viewer.isVisible()) {
			// When the stored width or height does not parse, the palette is shown at 3x and the
			// window repacked instead.
			try {
				window.setSize(Emulicious.getProperties().getInt("Window".concat(getClass().getSimpleName()).concat("Width")), Emulicious.getProperties().getInt("Window".concat(getClass().getSimpleName()).concat("Height")));
			} catch (NumberFormatException e) {
				viewerWindow.setScale(3f);
				window.pack();
			}

			try {
				window.setLocation(Emulicious.getProperties().getInt("Window".concat(getClass().getSimpleName()).concat("X")), Emulicious.getProperties().getInt("Window".concat(getClass().getSimpleName()).concat("Y")));
			} catch (NumberFormatException e) {
				window.setLocationRelativeTo(parent);
			}
		}

		// A saved position that falls on no attached screen is replaced by centering on the
		// parent.
		if (ScreenUtilities.getScreenAt(getX(), getY()) == null) {
			window.setLocationRelativeTo(parent);
		}
	}

	private void setTitle(String title) {
		if (window instanceof JFrame) {
			((JFrame) window).setTitle(title);
		} else if (window instanceof JDialog) {
			((JDialog) window).setTitle(title);
		}
	}

	private Container getContentPane() {
		// Both window kinds built in the constructor are RootPaneContainers, so the null branch is
		// not reached for them.
		return window instanceof RootPaneContainer ? ((RootPaneContainer) window).getContentPane() : null;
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
	 * An index the renderer rejects leaves all labels as they were. For index 26 the labels read
	 * "26 ($1A)", the raw color in two-digit hex, and the red, green and blue values. Source falls
	 * back to 0 when no sources exist or the index lies past the array.
	 */
	void updateLabels(int colorIndex) {
		if (paletteRenderer.isColorValid(colorIndex)) {
			index.setText(String.format("%d ($%X)", colorIndex, colorIndex));
			color.setText(String.format("%02X", paletteRenderer.getColor(colorIndex)));
			redGreenBlue.setText(paletteRenderer.getRed(colorIndex) + " / " + paletteRenderer.getGreen(colorIndex) + " / " + paletteRenderer.getBlue(colorIndex));

			if (sources != null && colorIndex < sources.length) {
				source.setSource(sources[colorIndex]);
			} else {
				source.setSource(0L);
			}
		}
	}

	private void updateInfoPanel() {
		infoPanel.removeAll();
		// Each row pairs a caption with a value, and the last row holds the checkbox and button,
		// so there are 5 rows with the index row and 4 without it.
		infoPanel.setLayout(new GridLayout(paletteRenderer.hideColorIndex() ? 4 : 5, 2));
		if (!paletteRenderer.hideColorIndex()) {
			infoPanel.add(new JLabel("Index: "));
			infoPanel.add(index);
		}

		infoPanel.add(new JLabel("Color: "));
		infoPanel.add(color);

		infoPanel.add(new JLabel("Red / Green / Blue: "));
		infoPanel.add(redGreenBlue);

		infoPanel.add(new JLabel("Source: "));
		infoPanel.add(source);

		infoPanel.add(autoRefresh);
		infoPanel.add(refreshButton);
	}

	/**
	 * Static so it can serve as a field initializer; its action calls the static refresh, which
	 * works on whichever viewer is current.
	 */
	private static JButton createRefreshButton() {
		JButton refreshButton = new JButton("Refresh");
		refreshButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				refresh();
			}
		});
		return refreshButton;
	}

	/**
	 * A negative index means "fall back to the selection". An invalid index hides the highlight,
	 * and labels then stay unchanged through updateLabels.
	 */
	static void setHighlightedColor(int colorIndex) {
		if (viewer != null && paletteRenderer != null) {
			if (colorIndex < 0) {
				colorIndex = viewer.selectedIndex;
			}
			int colorSize = paletteRenderer.getColorEntrySize();

			if (paletteRenderer.isColorValid(colorIndex)) {
				viewer.viewerWindow.setHighlightCursor(paletteRenderer.getColorX(colorIndex, viewer.viewerWindow), paletteRenderer.getColorY(colorIndex, viewer.viewerWindow), colorSize, colorSize);
			} else {
				viewer.viewerWindow.hideHighlightCursor();
			}

			viewer.updateLabels(colorIndex);
		}
	}

	/**
	 * Does nothing unless a viewer and renderer exist and the index is valid, so a bad index never
	 * clears the current selection.
	 */
	static void setSelectedColor(int colorIndex) {
		if (viewer != null && paletteRenderer != null && paletteRenderer.isColorValid(colorIndex)) {
			int colorSize = paletteRenderer.getColorEntrySize();
			viewer.selectedIndex = colorIndex;
			viewer.viewerWindow.setSelectionCursor(paletteRenderer.getColorX(colorIndex, viewer.viewerWindow), paletteRenderer.getColorY(colorIndex, viewer.viewerWindow), colorSize, colorSize);
			viewer.updateLabels(colorIndex);
		}
	}

	public static boolean isOpen() {
		if (viewer == null || !viewer.isVisible()) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * When viewers are combined, the palette shows as the "Palettes" part of VideoViewer.
	 * Otherwise the first call creates and shows the window even in hidden mode, and later calls
	 * show it only when not hidden. The timer restarts only if the window is actually showing.
	 */
	public static void open(Window parent, boolean hiddenMode) {
		if (VideoViewer.isCombined()) {
			VideoViewer.open(parent, "Palettes", hiddenMode);
		} else {
			if (viewer == null) {
				viewer = new PaletteViewer(parent, Emulicious.isUseFrames());
				viewer.setVisible(true);
			} else if (!hiddenMode) {
				viewer.setVisible(true);
			}

			if (viewer.isShowing() && viewer.autoRefresh.isSelected()) {
				viewer.refreshTimer.restart();
			}

			// Deferred so the redraw runs after the window has been realized and isShowing is
			// true.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					refresh();
				}
			});
		}
	}

	/**
	 * Builds the viewer as a dialog if needed, then disposes the dialog and returns its content
	 * pane for embedding elsewhere. The instance stays in the static field, so refresh and the
	 * other static helpers keep working on the embedded panel.
	 */
	static Container stealContentPane(Window parent) {
		if (viewer == null) {
			viewer = new PaletteViewer(parent, false);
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

	public static void setPaletteRenderer(PaletteRenderer paletteRenderer) {
		PaletteViewer.paletteRenderer = paletteRenderer;

		if (viewer != null) {
			viewer.updateInfoPanel();
		}
	}

	/**
	 * Keys are "Window" or "AutoRefresh" plus the simple class name plus a suffix, matching those
	 * the constructor reads back. Clearing the field afterwards makes the next open build a fresh
	 * viewer from these saved values.
	 */
	public static void close() {
		if (viewer != null) {
			Emulicious.getProperties().setProperty("Window".concat(viewer.getClass().getSimpleName()).concat("Open"), viewer.isVisible() + "");
			Emulicious.getProperties().setProperty("Window".concat(viewer.getClass().getSimpleName()).concat("X"), viewer.getX() + "");
			Emulicious.getProperties().setProperty("Window".concat(viewer.getClass().getSimpleName()).concat("Y"), viewer.getY() + "");
			Emulicious.getProperties().setProperty("Window".concat(viewer.getClass().getSimpleName()).concat("Width"), viewer.getWidth() + "");
			Emulicious.getProperties().setProperty("Window".concat(viewer.getClass().getSimpleName()).concat("Height"), viewer.getHeight() + "");

			if (viewer.autoRefresh.isSelected()) {
				Emulicious.getProperties().remove("AutoRefresh".concat(viewer.getClass().getSimpleName()));
			} else {
				Emulicious.getProperties().setProperty("AutoRefresh".concat(viewer.getClass().getSimpleName()), "false");
			}

			viewer.refreshTimer.stop();
			viewer.autoRefresh.setSelected(false);
			viewer.dispose();
			viewer = null;
		}
	}

	static void refresh() {
		// Works only while the palette panel is on screen. It fetches sources, resizes the panel
		// to the palette, clears it to the background, renders, repaints, then relabels from the
		// index label text.
		if (viewer != null && viewer.viewerWindow.isShowing()) {
			viewer.sources = MemoryTracer.getColorSources(viewer.sources);
			viewer.viewerWindow.setDimensions(paletteRenderer.getPaletteDimension(viewer.viewerWindow));
			viewer.viewerWindow.fill(viewer.viewerWindow.getBackgroundRGB());
			paletteRenderer.renderPalettes(viewer.viewerWindow);
			viewer.viewerWindow.repaint();
			viewer.updateLabels(Integer.parseInt(viewer.index.getText().substring(0, viewer.index.getText().indexOf(' '))));
		}
	}
}
