/*
 * Shows one window of live plots that sample debugger expressions over time; each plot has a Y
 * expression and an optional X expression, each read as one or two bytes, signed or unsigned. The
 * static open, update and close methods manage a single shared instance. open creates it with a
 * first plot or adds plots to it, update samples every expression into a cyclic buffer and
 * redraws, and close saves the window's geometry to properties and drops the instance. The lists
 * expressions, buffers and variables hold two entries per plot, Y at index*2 and X at index*2+1,
 * while models, panels and rows hold one, so they must grow and shrink together.
 */
package platform.debugger;

import common.ComponentWrapper;
import common.ScreenUtilities;

import expressions.UnknownVariableException;
import expressions.VariableProvider;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.ArrayList;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JTextField;
import javax.swing.RootPaneContainer;
import javax.swing.border.Border;

import platform.Emulicious;
import platform.plotting.ArrayPlotModel;
import platform.plotting.DynamicPlotModel;

import plotting.Plot;

import util.queue.CyclicIntBuffer;

class RAMWatchWindow
{
	/**
	 * Indexed in parallel with TYPE_VALUES by the combo box selection; for example "Signed 2
	 * Bytes" maps to 130, which is 128 + 2, so masking with 0x7f gives a size of 2.
	 */
	static final String[] TYPES = new String[] { "Signed 1 Byte", "Signed 2 Bytes", "Unsigned 1 Byte", "Unsigned 2 Bytes" };
	// bit 7 marks a signed type, the lower bits hold the size in bytes
	static final int[] TYPE_VALUES = new int[] { 129,
												 130,
												 1,
												 2 };
	/**
	 * Marks an input whose expression failed to parse; the field's own border is saved in addPlot
	 * so it can be put back.
	 */
	static final Border RED_BORDER = BorderFactory.createLineBorder(Color.RED);

	/**
	 * The one open instance: open creates it, update samples it only while visible, and close
	 * disposes and clears it.
	 */
	private static RAMWatchWindow ramWatchWindow = null;
	
	private final Debugger debugger;

	/**
	 * Two slots per plot, Y then X; a null slot is skipped when sampling.
	 */
	private final ArrayList<Debugger.Expression> expressions = new ArrayList<Debugger.Expression>();
	/**
	 * Buffer i receives the samples of expression i, so it must stay aligned with expressions.
	 */
	private final ArrayList<CyclicIntBuffer> buffers = new  ArrayList<CyclicIntBuffer>();
	/**
	 * Provider i evaluates expression i with the byte width chosen for that axis.
	 */
	private final ArrayList<VariableProvider> variables = new  ArrayList<VariableProvider>();

	private final LinkedList<DynamicPlotModel> models = new LinkedList<DynamicPlotModel>();
	/**
	 * Plot panels in window order; the index a plot captures in addPlot is its position here.
	 */
	private final LinkedList<JPanel> panels = new LinkedList<JPanel>();
	/**
	 * The input grid of each plot; only the last one holds the add and remove buttons.
	 */
	private final LinkedList<JPanel> rows = new LinkedList<JPanel>();
	/**
	 * One filler per plot except the last, standing in the grid cell the buttons left when a later
	 * plot was added.
	 */
	private final LinkedList<JLabel> fillers = new LinkedList<JLabel>();
	private final JPanel buttons;
	/**
	 * Kept as a field so its enabled state can follow the plot count, which never drops below one.
	 */
	private final JButton removeButton = new JButton(new PlotterIcons.RemoveIcon(true));

	final Window window;
	
	private RAMWatchWindow(Window parent, Debugger debugger, boolean useFrame)
	{
		// Either way the window is handled through the Window type, so title and root pane go
		// through the helpers below.
		window = useFrame ? new JFrame() : new JDialog();
		setTitle(Emulicious.TITLE + " - RAM Watch");
		window.setIconImages(parent.getIconImages());
		

		this.debugger = debugger;
		
		window.setLayout(new GridLayout(1, 1));

		removeButton.addActionListener(new ActionListener() 
		{
			public void actionPerformed(ActionEvent e) 
			{
				removePlot();
			}
		});
		removeButton.setDisabledIcon(new PlotterIcons.RemoveIcon(false));
		JButton addButton = new JButton(new PlotterIcons.AddIcon(true));
		addButton.setDisabledIcon(new PlotterIcons.AddIcon(false));
		addButton.addActionListener(new ActionListener() 
		{
			public void actionPerformed(ActionEvent e) 
			{
				addPlot();
			}
		});
		buttons = new JPanel();
		buttons.add(addButton);
		buttons.add(removeButton);
		

		debugger.installRunActions(getRootPane());
		
		// Restores the saved size and position, which are written by close under the same keys.
		if (ramWatchWindow == null || !ramWatchWindow.isVisible())
		{
			try
			{
				this.window.setSize(Emulicious.getProperties().getInt("Window" + this.getClass().getSimpleName() + "Width"), Emulicious.getProperties().getInt("Window" + this.getClass().getSimpleName() + "Height"));
			}
			catch (NumberFormatException e)
			{
				// Reached when getInt throws NumberFormatException, for example when the property
				// is absent or not a number.
				this.window.pack();
			}
			try
			{
				this.window.setLocation(Emulicious.getProperties().getInt("Window" + this.getClass().getSimpleName() + "X"), Emulicious.getProperties().getInt("Window" + this.getClass().getSimpleName() + "Y"));
			}
			catch (NumberFormatException e)
			{
				this.window.setLocationRelativeTo(parent);
			}
		}
		// Recentres on the parent when the restored top-left corner lies on no current screen.
		if (ScreenUtilities.getScreenAt(getX(), getY()) == null)
		{
			window.setLocationRelativeTo(parent);
		}
	}
	
	private void setTitle(String title)
	{
		// Window itself has no setTitle, so the call is routed to the concrete frame or dialog
		// type.
		if (window instanceof JFrame)
		{
			((JFrame) window).setTitle(title);
		}
		else if (window instanceof JDialog)
		{
			((JDialog) window).setTitle(title);
		}
	}
	
	/**
	 * Both JFrame and JDialog implement RootPaneContainer, so the window built in the constructor
	 * always yields a root pane here.
	 */
	private JRootPane getRootPane()
	{
		if (window instanceof RootPaneContainer)
		{
			return ((RootPaneContainer) window).getRootPane();
		}
		return null;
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
	
	void setVisible(boolean value)
	{
		window.setVisible(value);
	}
	
	void addPlot()
	{
		addPlot(null);
	}
	
	/**
	 * Builds one plot panel with Y and X inputs and their type selectors, wires the listeners, and
	 * appends its model and two expression slots; exp, if given, becomes the Y expression.
	 */
	private void addPlot(Debugger.Expression exp)
	{
		final Debugger debugger = this.debugger;
		final LinkedList<DynamicPlotModel> models = this.models;
		final ArrayList<Debugger.Expression> expressions = this.expressions;
		
		// Picks the smallest cols with models.size()/cols <= cols, counting only the plots that
		// existed before this one; with 3 plots, 3/1 > 1 so cols becomes 2, then 3/2 = 1 <= 2
		// stops, giving GridLayout(1, 2).
		int cols = 1;
		
		while (models.size() / cols > cols)
		{
			cols++;
		}
		// The new plot's position in panels and models; its Y and X slots in the paired lists are
		// index*2 and index*2+1.
		final int index = panels.size();
		// Moves the buttons down to the new plot's row and fills the vacated cell, keeping the old
		// grid's shape; removePlot undoes this in reverse.
		if (!rows.isEmpty())
		{
			rows.getLast().remove(buttons);
			JLabel oldFiller = new JLabel(" ");
			fillers.add(oldFiller);
			rows.getLast().add(oldFiller);
		}
		
		window.setLayout(new GridLayout(models.size() / cols, cols));
		JPanel panel = new JPanel(new BorderLayout());
		Plot plot = new Plot(new ArrayPlotModel(new int[0]));
		panel.add(plot, BorderLayout.CENTER);
		panels.add(panel);
		window.add(panel);
		
		// Three rows of two cells: Y and its type, X and its type, then the buttons.
		JPanel inputs = new JPanel(new GridLayout(3, 2));
		JPanel ins = new JPanel(new BorderLayout());
		ins.add(inputs, BorderLayout.NORTH);
		rows.add(inputs);
		final JTextField y = new JTextField(10);
		if (exp != null)
		{
			y.setText(exp.toString());
		}
		final JComboBox yType = new JComboBox(RAMWatchWindow.TYPES);
		final JTextField x = new JTextField(10);
		final JComboBox xType = new JComboBox(RAMWatchWindow.TYPES);
		
		// Slot 0 holds the Y error and slot 1 the X error, so clearing one field's error can still
		// show the other's.
		final String[] errors = new String[] { " ", " " };
		final JLabel status = new JLabel(" ");
		status.setForeground(Color.RED);
		
		// 512 samples per axis; the plot's X range 0..511 matches one sample per buffer position.
		final CyclicIntBuffer yBuffer = new CyclicIntBuffer(512), xBuffer = new CyclicIntBuffer(512);
		
		plot.setMinX(0);
		plot.setMinY(-128d);
		plot.setMaxX(xBuffer.capacity() - 1);
		plot.setMaxY(127);

		final VariableProvider yVariables = new VariableProvider()
		{
			public int readValue(int address, boolean bank, boolean map) 
			{
				// For a 2-byte type the byte at address+1 is the high byte; with 0x34 at address
				// and 0x12 at address+1 the result is 0x1234. Signedness is not applied here but
				// passed to the model through setYtype.
				if ((TYPE_VALUES[yType.getSelectedIndex()] & 0x7f) == 2)
				{
					return (debugger.getVariables().readValue(address + 1, bank, map) << 8) | debugger.getVariables().readValue(address, bank, map);
				}
				else
				{
					return debugger.getVariables().readValue(address, bank, map);
				}
			}

			public int readLocation(String name, int address, boolean bank) throws UnknownVariableException 
			{
				if ((TYPE_VALUES[yType.getSelectedIndex()] & 0x7f) == 2)
				{
					return (debugger.getVariables().readLocation(name, address + 1, bank) << 8) | debugger.getVariables().readLocation(name, address, bank);
				}
				else
				{
					return debugger.getVariables().readLocation(name, address, bank);
				}
			}

			public int getBankAt(int address)
			{
				return debugger.getVariables().getBankAt(address);
			}

			public int mapBank(int address, int type)
			{
				return debugger.mapAddress(address, type);
			}

			public long getValue(String name, boolean bank) throws UnknownVariableException 
			{
				// Lets expressions refer to y and x, which read element 0 of this plot's own
				// buffers rather than debugger variables.
				if (name.equalsIgnoreCase("y"))
				{
					return yBuffer.get(0);
				}
				else if (name.equalsIgnoreCase("x"))
				{
					return xBuffer.get(0);
				}
				else
				{
					return debugger.getVariables().getValue(name, bank);
				}
			}

			public boolean isConstant(String string) throws UnknownVariableException 
			{
				// y and x change with every sample, so they are never treated as constants.
				if (string.equalsIgnoreCase("y") || string.equalsIgnoreCase("x"))
				{
					return false;
				}
				else
				{
					return debugger.getVariables().isConstant(string);
				}
			}

			public boolean isConstantRead(int address)
			{
				if ((TYPE_VALUES[yType.getSelectedIndex()] & 0x7f) == 2)
				{
					// A 2-byte read is constant only when both of its bytes are.
					return debugger.getVariables().isConstantRead(address + 1) && debugger.getVariables().isConstantRead(address);
				}
				else
				{
					return debugger.getVariables().isConstantRead(address);
				}
			}
		};
		// Same as yVariables except that the byte width follows the X type selector.
		final VariableProvider xVariables = new VariableProvider()
		{
			public int readValue(int address, boolean bank, boolean map) 
			{
				if ((TYPE_VALUES[xType.getSelectedIndex()] & 0x7f) == 2)
				{
					return (debugger.getVariables().readValue(address + 1, bank, map) << 8) | debugger.getVariables().readValue(address, bank, map);
				}
				else
				{
					return debugger.getVariables().readValue(address, bank, map);
				}
			}

			public int readLocation(String name, int address, boolean bank) throws UnknownVariableException 
			{
				if ((TYPE_VALUES[xType.getSelectedIndex()] & 0x7f) == 2)
				{
					return (debugger.getVariables().readLocation(name, address + 1, bank) << 8) | debugger.getVariables().readLocation(name, address, bank);
				}
				else
				{
					return debugger.getVariables().readLocation(name, address, bank);
				}
			}

			public int getBankAt(int address)
			{
				return debugger.getVariables().getBankAt(address);
			}

			public int mapBank(int address, int type)
			{
				return debugger.mapAddress(address, type);
			}

			public long getValue(String name, boolean bank) throws UnknownVariableException 
			{
				if (name.equalsIgnoreCase("y"))
				{
					return yBuffer.get(0);
				}
				else if (name.equalsIgnoreCase("x"))
				{
					return xBuffer.get(0);
				}
				else
				{
					return debugger.getVariables().getValue(name, bank);
				}
			}

			public boolean isConstant(String string) throws UnknownVariableException 
			{
				if (string.equalsIgnoreCase("y") || string.equalsIgnoreCase("x"))
				{
					return false;
				}
				else
				{
					return debugger.getVariables().isConstant(string);
				}
			}

			public boolean isConstantRead(int address)
			{
				if ((TYPE_VALUES[xType.getSelectedIndex()] & 0x7f) == 2)
				{
					return debugger.getVariables().isConstantRead(address + 1) && debugger.getVariables().isConstantRead(address);
				}
				else
				{
					return debugger.getVariables().isConstantRead(address);
				}
			}
		};

		// Only the Y expression can be given up front; the X slot starts null until the X field is
		// edited.
		DynamicPlotModel dyn = createModel(yBuffer, exp, xBuffer, null, yVariables, xVariables);
		
		plot.setModel(dyn);
		
		final Border yBorder = y.getBorder();
		final Border xBorder = x.getBorder();
		
		y.addFocusListener(new FocusAdapter()
		{
			public void focusLost(FocusEvent e) 
			{
				// Clears this field's own error first and shows whatever error the X field still
				// holds.
				errors[0] = " ";
				y.setBorder(yBorder);
				status.setText(errors[1]);
			
				try
				{
					Debugger.Expression expression = debugger.parseExpression(y.getText());
					// A constant expression would plot a flat line, so it is rejected with its
					// value as the message.
					if (expression.isConstant(yVariables))
					{
						throw new IsConstantException(expression.getValueString(yVariables));
					}
					expressions.set(index * 2, expression);
					models.get(index).setY(0, yBuffer);
				}
				catch (Exception e2)
				{
					// Skips clearing when this plot's slots no longer exist, as after the plot was
					// removed.
					if (index * 2 + 1 < expressions.size())
					{
						expressions.set(index * 2, null);
					}
					models.get(index).setY(0, null);
					// An empty field just clears the series; only non-empty text reports an error.
					if (!y.getText().isEmpty())
					{
						errors[0] = "Error in Y: " + e2.getMessage();
						status.setText(errors[0]);
						y.setBorder(RED_BORDER);
					}
				}
			}
		});
		yType.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				try
				{
					// Exceptions are ignored, for example when models no longer holds this plot's
					// index.
					models.get(index).setYtype(0, TYPE_VALUES[yType.getSelectedIndex()]);
				}
				catch (Exception e2)
				{
				}
			}
		});
		x.addFocusListener(new FocusAdapter()
		{
			public void focusLost(FocusEvent e) 
			{
				errors[1] = " ";
				x.setBorder(xBorder);
				status.setText(errors[0]);
				try
				{
					Debugger.Expression expression = debugger.parseExpression(x.getText());
					if (expression.isConstant(xVariables))
					{
						throw new IsConstantException(expression.getValueString(xVariables));
					}
					expressions.set(index * 2 + 1, expression);
					models.get(index).setX(0, xBuffer);
				}
				catch (Exception e2)
				{
					if (index * 2 + 1 < expressions.size())
					{
						expressions.set(index * 2 + 1, null);
					}
					models.get(index).setX(0, null);
					if (!x.getText().isEmpty())
					{
						errors[1] = "Error in X: " + e2.getMessage();
						status.setText(errors[1]);
						x.setBorder(RED_BORDER);
					}
				}
			}
		});
		xType.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				try
				{
					models.get(index).setXtype(0, TYPE_VALUES[xType.getSelectedIndex()]);
				}
				catch (Exception e2)
				{
				}
			}
		});

		JPanel yPanel = new JPanel();
		inputs.add(yPanel);
		yPanel.add(new JLabel("Y"));
		yPanel.add(y);
		JPanel ytPanel = new JPanel();
		inputs.add(ytPanel);
		ytPanel.add(new JLabel("Type"));
		ytPanel.add(yType);
		JPanel xPanel = new JPanel();
		inputs.add(xPanel);
		xPanel.add(new JLabel("X"));
		xPanel.add(x);
		JPanel xtPanel = new JPanel();
		inputs.add(xtPanel);
		xtPanel.add(new JLabel("Type"));
		xtPanel.add(xType);
		// The newest plot's row always holds the buttons; older rows got a filler above.
		inputs.add(buttons);
		ins.add(status, BorderLayout.SOUTH);
		// Disabled while one plot remains, matching the guard in removePlot.
		removeButton.setEnabled(models.size() > 1);
		panel.add(ComponentWrapper.wrapComponent(ins), BorderLayout.SOUTH);

		window.pack();
	}
	
	private DynamicPlotModel createModel(CyclicIntBuffer yBuffer, Debugger.Expression yExpression, CyclicIntBuffer xBuffer, Debugger.Expression xExpression, VariableProvider yVariables, VariableProvider xVariables)
	{
		// An axis gets its buffer only when it has an expression; the focus handlers attach or
		// detach buffers later.
		DynamicPlotModel model = new DynamicPlotModel(yExpression != null ? yBuffer : null, xExpression != null ? xBuffer : null);
		models.add(model);
		// Appended in Y then X order so the plot's slots land at index*2 and index*2+1.
		expressions.add(yExpression);
		expressions.add(xExpression);
		buffers.add(yBuffer);
		buffers.add(xBuffer);
		variables.add(yVariables);
		variables.add(xVariables);
		return model;
	}
	
	void removePlot()
	{
		// At least one plot always stays in the window.
		if (models.size() > 1)
		{
			models.removeLast();
			int oldSize = expressions.size();
			// Removing at oldSize-2 twice drops the last plot's two slots, since the first removal
			// shifts X down; with oldSize 6, index 4 is removed twice. buffers and variables are
			// the same size, so the same index works.
			expressions.remove(oldSize - 2);
			expressions.remove(oldSize - 2);
			buffers.remove(oldSize - 2);
			buffers.remove(oldSize - 2);
			variables.remove(oldSize - 2);
			variables.remove(oldSize - 2);
			
			window.remove(panels.pollLast());
			rows.removeLast();
			// The row that is now last gets its filler swapped back for the buttons.
			rows.getLast().remove(fillers.pollLast());
			rows.getLast().add(buttons);

			// Same column count rule as addPlot, applied to the remaining plots.
			int cols = 1;
			
			while (models.size() / cols > cols)
			{
				cols++;
			}
			
			window.setLayout(new GridLayout(models.size() / cols, cols));
			removeButton.setEnabled(models.size() > 1);
			window.revalidate();
			window.repaint();

			window.pack();
		}
	}
	
	private void updatePlots()
	{
		// Within a plot, Y is sampled before X, so a Y expression using x reads X's buffer before
		// this pass adds to it.
		for (int i = 0; i < expressions.size(); i++)
		{
			try
			{
				Debugger.Expression e = expressions.get(i);
				if (e != null)
				{
					buffers.get(i).add(e.getValue(variables.get(i)));
				}
			}
			catch (Exception e)
			{
			}
		}
		// Every model is told to redraw, even those whose buffers got no new sample.
		for (DynamicPlotModel model : models)
		{
			model.firePlotModelChanged();
		}
	}
	
	/**
	 * Does nothing while the window is closed or hidden, so no samples are taken then.
	 */
	public static void update()
	{
		if (ramWatchWindow != null && ramWatchWindow.isVisible())
		{
			ramWatchWindow.updatePlots();
		}
	}
	
	/**
	 * Passes no expression and false for attach, so an existing window is shown and no plot is
	 * added.
	 */
	public static void open(Window parent, Debugger debugger, boolean attach)
	{
		open(parent, debugger, null, false);
	}
	
	/**
	 * The first call creates the window with one plot and shows it; later calls show it unless
	 * attach is true, and add a plot only when exp is given.
	 */
	public static void open(Window parent, Debugger debugger, Debugger.Expression exp, boolean attach)
	{
		if (ramWatchWindow == null)
		{
			ramWatchWindow = new RAMWatchWindow(parent, debugger, Emulicious.isUseFrames());
			ramWatchWindow.addPlot(exp);
			ramWatchWindow.setVisible(true);
		}
		else
		{
			if (!attach)
			{
				ramWatchWindow.setVisible(true);
			}
			if (exp != null)
			{
				ramWatchWindow.addPlot(exp);
			}
		}
	}

	public static void close()
	{
		if (ramWatchWindow != null)
		{
			// Saves under the same "Window"+class name keys that the constructor reads on the next
			// open.
			Emulicious.getProperties().setProperty("Window" + ramWatchWindow.getClass().getSimpleName() + "Open", ramWatchWindow.isVisible() + "");
			Emulicious.getProperties().setProperty("Window" + ramWatchWindow.getClass().getSimpleName() + "X", ramWatchWindow.getX() + "");
			Emulicious.getProperties().setProperty("Window" + ramWatchWindow.getClass().getSimpleName() + "Y", ramWatchWindow.getY() + "");
			Emulicious.getProperties().setProperty("Window" + ramWatchWindow.getClass().getSimpleName() + "Width", ramWatchWindow.getWidth() + "");
			Emulicious.getProperties().setProperty("Window" + ramWatchWindow.getClass().getSimpleName() + "Height", ramWatchWindow.getHeight() + "");
			ramWatchWindow.dispose();
			// Cleared so the next open builds a fresh window with a single plot.
			ramWatchWindow = null;
		}
	}
}
