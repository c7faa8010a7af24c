/*
 * Plots one or more data series read from an int array through an ArrayPlotModel, in a single
 * shared window held in a static field. The static open, update and close methods are the entry
 * points. Open builds the window on first use and adds one series row per call that supplies an
 * address. Close saves the window's geometry to the application properties and drops the instance.
 * Each row in the south panel edits one series' start, end, step size and type. Its listeners
 * write straight into the model at the row's index. The add and remove buttons move to whichever
 * row is last.
 */
package platform.debugger;

import common.ScreenUtilities;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.LinkedList;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import platform.Emulicious;
import platform.plotting.ArrayPlotModel;

import plotting.Plot;

class PlotterWindow {

	/**
	 * Parallel to TYPE_VALUES by index, so the combo box's selected index picks the model's data
	 * type; each signed value is its unsigned counterpart plus 128 (1→129, 2→130).
	 */
	final static String[] TYPES = { "Signed 1 Byte", "Signed 2 Bytes", "Unsigned 1 Byte", "Unsigned 2 Bytes" };
	final static int[] TYPE_VALUES = { 129, 130, 1, 2 };

	/**
	 * The one shared instance used by the static methods; null when no plotter is open.
	 */
	private static PlotterWindow plotterWindow;

	private final ArrayPlotModel model;
	private final Plot plot;
	private final JPanel south;
	private final LinkedList<JPanel> rows = new LinkedList<JPanel>();
	/**
	 * One blank label per row that is not last, taking the cell the buttons panel vacated so every
	 * row keeps its five grid cells.
	 */
	private final LinkedList<JLabel> fillers = new LinkedList<JLabel>();
	private JPanel buttons;
	private JButton removeButton;
	final Window window;

	private PlotterWindow(Window parent, int[] dataArray, boolean frame) {
		removeButton = new JButton(new PlotterIcons.RemoveIcon(true));

		if (frame)
			window = new JFrame();
		else
			window = new JDialog();
		setTitle(Emulicious.TITLE + " - Plotter");
		model = new ArrayPlotModel(dataArray);
		window.add(plot = new Plot(model), BorderLayout.CENTER);

		plot.setMinX(0);
		plot.setMinY(-128);
		plot.setMaxY(127);
		plot.setMaxX(100);

		south = new JPanel();
		window.add(south, BorderLayout.SOUTH);

		removeButton.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				removeDataRow();
			}

		});
		removeButton.setDisabledIcon(new PlotterIcons.RemoveIcon(false));

		JButton addButton = new JButton(new PlotterIcons.AddIcon(true));
		addButton.setDisabledIcon(new PlotterIcons.AddIcon(false));
		addButton.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				addDataRow();
			}

		});

		buttons = new JPanel();
		buttons.add(addButton);
		buttons.add(removeButton);

		// Saved size and position are applied when available; if parsing a stored value throws
		// NumberFormatException, the window falls back to its packed size or to centring on the
		// parent.
		if (plotterWindow == null || !plotterWindow.isVisible()) {
			try {
				window.setSize(
						Emulicious.getProperties()
								.getInt("Window" + getClass().getSimpleName() + "Width"),
						Emulicious.getProperties()
								.getInt("Window" + getClass().getSimpleName() + "Height"));
			} catch (NumberFormatException e) {
				window.pack();
			}

			try {
				window.setLocation(Emulicious.getProperties().getInt("Window" + getClass().getSimpleName() + "X"),
						Emulicious.getProperties().getInt("Window" + getClass().getSimpleName() + "Y"));
			} catch (NumberFormatException e) {
				window.setLocationRelativeTo(parent);
			}
		}

		// A saved position that lies on no current screen would leave the window unreachable, so
		// it is recentred on the parent.
		if (ScreenUtilities.getScreenAt(getX(), getY()) == null)
			window.setLocationRelativeTo(parent);
	}

	private void setTitle(String name) {
		if (window instanceof JFrame)
			((JFrame) window).setTitle(name);
		else if (window instanceof JDialog)
			((JDialog) window).setTitle(name);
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

	void addDataRow() {
		addDataRow(null, null);
	}

	/**
	 * The index is the series count before adding, so the new row is appended at that index. With
	 * two rows, index is 2, the previous last row gets a filler in place of the buttons, and south
	 * becomes a 3×1 grid.
	 */
	private void addDataRow(Integer baseAddress, Integer endAddress) {
		final Plot plot = this.plot;
		final ArrayPlotModel model = this.model;
		int index = model.getDataCount();
		if (!rows.isEmpty()) {
			rows.getLast().remove(buttons);
			JLabel filler = new JLabel();
			fillers.add(filler);
			rows.getLast().add(filler);
		}
		south.setLayout(new GridLayout(index + 1, 1));

		JPanel rowPanel = new JPanel(new GridLayout(1, 5));
		rows.add(rowPanel);

		final JTextField startTextField = new JTextField(8);
		if (baseAddress != null) {
			startTextField.setText(Integer.toHexString(baseAddress));
		}
		final JTextField endTextField = new JTextField(8);
		if (endAddress != null) {
			endTextField.setText(Integer.toHexString(endAddress));
		}
		final JTextField sizeTextField = new JTextField(3);
		sizeTextField.setText("1");
		final JComboBox typeComboBox = new JComboBox(TYPES);
		// The remove button is enabled only when at least one row already existed, because
		// removeDataRow keeps the first series.
		removeButton.setEnabled(index > 0);

		model.add(baseAddress, endAddress);

		// Fits the view only when both bounds are known; otherwise the initial axis ranges set in
		// the constructor remain.
		if (baseAddress != null && endAddress != null)
			plot.zoomFit();

		// Listeners capture this index. Rows are only ever removed from the end, so the index of
		// each surviving row stays valid.
		final int row = index;

		startTextField.addFocusListener(new FocusAdapter() {

			public void focusLost(FocusEvent e) {
				try {
					// Addresses are hexadecimal, e.g. "C000" gives 49152. Unparsable text throws
					// before the model is touched, so the old start value is kept.
					int value = Integer.parseInt(startTextField.getText(), 16);
					model.setStart(row, value);
					if (row == 0)
						plot.scrollDataPointToVisible(value, model.getY(row, value));
				} catch (Exception ex) {
					// Ignore invalid input
				}
			}

		});

		endTextField.addFocusListener(new FocusAdapter() {

			public void focusLost(FocusEvent e) {
				try {
					// Only the first series scrolls the view, using the start field's current
					// value and that series' y value there.
					model.setEnd(row, Integer.parseInt(endTextField.getText(), 16));
					if (row == 0)
						plot.scrollDataPointToVisible(Integer.parseInt(startTextField.getText(), 16),
								model.getY(row, Integer.parseInt(startTextField.getText(), 16)));
				} catch (Exception ex) {
					// Ignore invalid input
				}
			}

		});

		sizeTextField.addFocusListener(new FocusAdapter() {

			public void focusLost(FocusEvent e) {
				try {
					// Step size is parsed as decimal, unlike the hexadecimal address fields.
					model.setStepSize(row, Integer.parseInt(sizeTextField.getText()));
					plot.scrollDataPointToVisible(Integer.parseInt(startTextField.getText(), 16), 0);
				} catch (Exception ex) {
					// Ignore invalid input
				}
			}

		});

		typeComboBox.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				try {
					model.setDataType(row, TYPE_VALUES[typeComboBox.getSelectedIndex()]);
					plot.scrollDataPointToVisible(Integer.parseInt(startTextField.getText(), 16), 0);
				} catch (Exception ex) {
					// Ignore invalid input
				}
			}

		});

		JPanel flowPanel = new JPanel();
		rowPanel.add(flowPanel);
		flowPanel.add(new JLabel("Start"));
		flowPanel.add(startTextField);
		flowPanel = new JPanel();
		rowPanel.add(flowPanel);
		flowPanel.add(new JLabel("End"));
		flowPanel.add(endTextField);
		flowPanel = new JPanel();
		rowPanel.add(flowPanel);
		flowPanel.add(new JLabel("Stepsize"));
		flowPanel.add(sizeTextField);
		flowPanel = new JPanel();
		rowPanel.add(flowPanel);
		flowPanel.add(new JLabel("Type"));
		flowPanel.add(typeComboBox);

		rowPanel.add(buttons);

		south.add(rowPanel);
		window.pack();
	}

	/**
	 * Undoes addDataRow in reverse. It drops the newest series and panel, then removes the new
	 * last row's filler so the buttons can return to that row. It does nothing when only one
	 * series remains.
	 */
	void removeDataRow() {
		if (model.getDataCount() > 1) {
			model.removeLast();
			south.remove(rows.pollLast());
			rows.getLast().remove(fillers.pollLast());
			rows.getLast().add(buttons);
			south.setLayout(new GridLayout(model.getDataCount(), 1));
			removeButton.setEnabled(model.getDataCount() > 1);
			window.pack();
		}
	}

	/**
	 * Asks the model to notify the plot so it redraws from the current array contents.
	 */
	public static void update() {
		if (plotterWindow != null)
			plotterWindow.model.firePlotModelChanged();
	}

	public static void open(Window parent, int[] dataArray, boolean invisible) {
		open(parent, dataArray, null, null, invisible);
	}

	/**
	 * The first call creates the window, adds a row and shows it even when invisible is true.
	 * Later calls show it unless invisible is set, and add a row only when baseAddress is given.
	 */
	public static void open(Window parent, int[] dataArray, Integer baseAddress, Integer endAddress,
			boolean invisible) {
		if (plotterWindow == null) {
			plotterWindow = new PlotterWindow(parent, dataArray, Emulicious.isUseFrames());
			plotterWindow.window.setIconImages(parent.getIconImages());
			plotterWindow.addDataRow(baseAddress, endAddress);
			plotterWindow.setVisible(true);
		} else {
			if (!invisible)
				plotterWindow.setVisible(true);
			if (baseAddress != null)
				plotterWindow.addDataRow(baseAddress, endAddress);
		}
	}

	/**
	 * Stores visibility, position and size under the same "Window" + class name keys the
	 * constructor reads. It then disposes the window and clears the instance so the next open
	 * builds a new one.
	 */
	public static void close() {
		if (plotterWindow != null) {
			Emulicious.getProperties().setProperty("Window" + plotterWindow.getClass().getSimpleName() + "Open",
					plotterWindow.isVisible() + "");
			Emulicious.getProperties().setProperty("Window" + plotterWindow.getClass().getSimpleName() + "X",
					plotterWindow.getX() + "");
			Emulicious.getProperties().setProperty("Window" + plotterWindow.getClass().getSimpleName() + "Y",
					plotterWindow.getY() + "");
			Emulicious.getProperties().setProperty("Window" + plotterWindow.getClass().getSimpleName() + "Width",
					plotterWindow.getWidth() + "");
			Emulicious.getProperties().setProperty("Window" + plotterWindow.getClass().getSimpleName() + "Height",
					plotterWindow.getHeight() + "");
			plotterWindow.dispose();
			plotterWindow = null;
		}
	}

}
