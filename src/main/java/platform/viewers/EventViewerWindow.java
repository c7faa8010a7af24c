/*
 * Runs the single event viewer window, held in the static viewer field, with an EventViewer image
 * of the screen above an EventViewerTable of events inside a JFrame or JDialog. open builds it
 * once, loads its filters and starts a 16 ms Swing timer that calls refresh. refresh samples the
 * static pixelProvider to detect a pause, then redraws the image and, less often, the table. While
 * paused, the table exposes its chosen frame; otherwise it reports -1. Selection is mirrored
 * between image and table, and close and setModel save geometry and filters to the application
 * properties.
 */
package platform.viewers;

import common.CheckBoxMenuItem;
import common.ScreenUtilities;

import events.AbstractEventSelectionModel;
import events.DefaultEventFilterModel;
import events.EventColorModel;
import events.EventFilterModel;
import events.EventModel;
import events.EventScreenPixelModel;
import events.EventViewer;
import events.EventViewerTable;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.ToolTipManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import output.PixelProvider;

import platform.Emulicious;

public class EventViewerWindow
{
	/**
	 * Must be set through setPixelProvider before open, because refresh and the pixel model use it
	 * without a null check.
	 */
	static PixelProvider    pixelProvider;
	private static EventViewerWindow  viewer;

	// Swing Components
	final Window window;
	final EventViewerTable eventViewerTable;
	final EventViewer eventViewer;

	private final JSplitPane splitPane;

	/**
	 * Values seen on the previous refresh tick; -1 means none has been seen yet.
	 */
	private int prevTimestamp = -1;
	private int prevFrame = -1;
	private int prevTableFrame = -1;

	/**
	 * wasSameTimestamp records whether the previous tick saw an unchanged timestamp, so a pause
	 * needs two stalls in a row. tableNeedsUpdate holds a pending table redraw until the slower
	 * table tick.
	 */
	private boolean wasSameTimestamp;
	private boolean tableNeedsUpdate;

	/**
	 * Key for the saved filters. loadFilters sets it and saveFilters uses it, so saveFilters must
	 * not run before loadFilters.
	 */
	private String eventFiltersProperty;
	private int refreshTableCounter;

	boolean paused = false;

	/**
	 * Fires every 16 ms on the Swing event thread. A single failure is printed and swallowed, a
	 * second failure in a row is rethrown, and any success resets the count.
	 */
	private final Timer refreshTimer = new Timer(16, new ActionListener()
	{
		private int exceptionCounter;

		@Override
		public void actionPerformed(ActionEvent e)
		{
			try
			{
				refresh();
				exceptionCounter = 0;
			}
			catch (RuntimeException ex)
			{
				exceptionCounter++;
				if (exceptionCounter >= 2)
				{
					throw ex;
				}
				else
				{
					ex.printStackTrace();
				}
			}
		}
	});

	private EventViewerWindow(final Window parent, EventModel model, boolean useFrame)
	{
		// Window instantiation

		window = useFrame ? new JFrame() : new JDialog();

		Timer finalRefreshTimer = refreshTimer;

		setTitle(Emulicious.TITLE + " - Event Viewer");
		window.setIconImages(parent.getIconImages());
		window.setLayout(new BorderLayout());

		eventViewerTable = new EventViewerTable(model)
		{
			@Override
			public int getFrame()
			{
				// Returns -1 unless the viewer is paused; only while paused does the table report
				// its own frame.
				return !paused ? -1 : super.getFrame();
			}

			@Override
			protected JPopupMenu getPopupMenu()
			{
				JPopupMenu menu = new JPopupMenu();
				JMenuItem item;

				item = new JMenuItem("Open PC In Debugger");
				menu.add(item);
				item.addActionListener(new ActionListener()
				{
					@Override
					public void actionPerformed(ActionEvent e)
					{
						// Looks up the PC of the selected event in the frame the table currently
						// reports and hands it to Emulicious.openVirtualAddress.
						Emulicious.openVirtualAddress(eventViewerTable
								.getModel().getPC(getFrame(), eventViewerTable.getSelectedEvent()));
					}
				});

				return menu;
			}
		};

		// Set up linking of the table & event screen
		AbstractEventSelectionModel eventSelectionModel = new AbstractEventSelectionModel()
		{
			private long lastScrollMillis;

			{
				eventViewerTable.addListSelectionListener(new ListSelectionListener()
				{
					@Override
					public void valueChanged(ListSelectionEvent e)
					{
						// Swing reports a range of rows that may have changed, so each index in it
						// is queried again and fired as a selection change.
						for (int i = e.getFirstIndex(); i <= e.getLastIndex(); i++)
						{
							fireEventSelectionChanged(i, isEventSelected(i));
						}
					}
				});
			}

			@Override
			public void setEventSelected(int index, boolean selected)
			{
				eventViewerTable.setEventSelected(index, selected);

				if (selected)
				{
					// Throttle scroll events if needed
					long now = System.currentTimeMillis();
					// Scrolls at most once per 10 ms, so a burst of selections does not keep
					// scrolling the table. The selection itself is still applied and fired every
					// time.
					if (now - lastScrollMillis > 10)
					{
						eventViewerTable.scrollEventToVisible(index);
						lastScrollMillis = now;
					}

				}

				fireEventSelectionChanged(index, selected);
			}

			@Override
			public boolean isEventSelected(int index)
			{
				return eventViewerTable.isEventSelected(index);
			}

			@Override
			public void clearSelection()
			{
				eventViewerTable.clearSelection();
				// An index of -1 signals that the whole selection was cleared.
				fireEventSelectionChanged(-1, false);
			}
		};

		EventScreenPixelModel pixelModel = new EventScreenPixelModel()
		{
			public void getScreenPixels(int[] target)
			{
				pixelProvider.getPixels(target);
			}

			@Override
			public String getPixelDescription(int x, int y)
			{
				// The provider receives y first, then x.
				return pixelProvider.getPixelDescription(y, x);
			}

			@Override
			public int getNumScanlines()
			{
				return pixelProvider.getNumScanlines();
			}

			@Override
			public int getDotsPerLine()
			{
				return pixelProvider.getDotsPerLine();
			}

			@Override
			public String getMode(int x, int y)
			{
				return pixelProvider.getMode(y, x);
			}
		};

		eventViewer = new EventViewer(model, eventViewerTable.getFilterModel(), pixelModel, createColorModel(model))
		{
			@Override
			public int getFrame()
			{
				// The image follows whatever frame the table reports, so pausing and frame choice
				// are decided in one place.
				return eventViewerTable != null ? eventViewerTable.getFrame()
						: super.getFrame();
			}
		};

		// Read settings
		eventViewer.setIntegerScaling(Boolean.parseBoolean(Emulicious
				.getProperties().getProperty("EventViewerIntegerScaling")));

		eventViewer.setSelectionModel(eventSelectionModel);
		eventViewerTable.setEventColorModel(eventViewer.getEventColorModel());

		// Tooltips appear at once while the mouse is over the image. The default delay captured
		// here is restored on exit and on focus loss.
		final int defaultInitialDelay = ToolTipManager.sharedInstance()
				.getInitialDelay();
		eventViewer.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseExited(MouseEvent e)
			{
				ToolTipManager.sharedInstance().setInitialDelay(
						defaultInitialDelay);
			}

			@Override
			public void mouseEntered(MouseEvent e)
			{
				ToolTipManager.sharedInstance().setInitialDelay(0);
			}
		});

		window.addFocusListener(new FocusAdapter()
		{
			@Override
			public void focusLost(FocusEvent e)
			{
				// Failsafe: Restore normal tooltip behaviour
				ToolTipManager.sharedInstance().setInitialDelay(
						defaultInitialDelay);
			}
		});

		splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, true,
				eventViewer, eventViewerTable);
		window.add(splitPane, BorderLayout.CENTER);

		window.addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowClosing(WindowEvent e)
			{
				// Closing the window only stops the timer; the viewer field stays set until close
				// is called.
				finalRefreshTimer.stop();
			}
		});

		// Menu bar
		JMenuBar menuBar = new JMenuBar();
		setJMenuBar(menuBar);

		menuBar.add(makeMenuView());

		// Set min size and recall last size
		eventViewer.setScale(1.0f);
		// Packing at scale 1 makes the smallest image size the minimum window size, after which
		// scale 2 becomes the working scale.
		window.pack();
		window.setMinimumSize(window.getSize());
		eventViewer.setScale(2.0f);
		// Keeps the larger of the packed divider position and the saved one; a missing key gives
		// -1.
		splitPane.setDividerLocation(Math.max(splitPane.getDividerLocation(),
				Emulicious.getProperties().getInt(
						"Window" + getClass().getSimpleName() + "Divider",
						-1)));

		if (viewer == null || !viewer.isVisible())
		{
			// A saved size that fails to parse throws NumberFormatException and falls back to a
			// packed size at scale 2.
			try
			{
				window.setSize(
						Emulicious.getProperties().getInt(
								"Window" + getClass().getSimpleName()
										+ "Width"),
						Emulicious.getProperties().getInt(
								"Window" + getClass().getSimpleName()
										+ "Height"));
			}
			catch (NumberFormatException ex)
			{
				eventViewer.setScale(2.0f);
				window.pack();
			}

			try
			{
				window.setLocation(Emulicious.getProperties().getInt(
						"Window" + getClass().getSimpleName() + "X"), Emulicious
								.getProperties().getInt(
										"Window" + getClass().getSimpleName()
												+ "Y"));
			}
			catch (NumberFormatException ex)
			{
				window.setLocationRelativeTo(parent);
			}
		}

		// If the restored position lies on no screen, the window is recentred on the parent so it
		// does not open out of view.
		if (ScreenUtilities.getScreenAt(getX(), getY()) == null)
		{
			window.setLocationRelativeTo(parent);
		}
	}

	private void setTitle(String title)
	{
		if (window instanceof JFrame)
		{
			((JFrame) window).setTitle(title);
		}
		else if (window instanceof JDialog)
		{
			((JDialog) window).setTitle(title);
		}
	}

	private void setJMenuBar(JMenuBar menu)
	{
		if (window instanceof JFrame)
		{
			((JFrame) window).setJMenuBar(menu);
		}
		else if (window instanceof JDialog)
		{
			((JDialog) window).setJMenuBar(menu);
		}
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
		// View
		JMenu menu;

		menu = new JMenu("View");
		menu.setMnemonic('v');

		// == Integer Scaling
		final CheckBoxMenuItem menuItemIntegerScaling = new CheckBoxMenuItem(
		        "Always Scale to Integer Multiples", eventViewer.isIntegerScaling());
		menuItemIntegerScaling.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				setIntegerScaling(menuItemIntegerScaling.isSelected());
			}
		});
		menu.add(menuItemIntegerScaling);
		return menu;
	}

	/**
	 * Builds one colour per event type across all groups, plus a final slot. getColor indexes the
	 * array directly, so a combinedType outside 0 to count-1 throws.
	 */
	private static EventColorModel createColorModel(EventModel model)
	{
		return new EventColorModel()
		{
			private final Color[] colors;

			{
				// Colour each combination differently
				int colorCount = 1;
				for (int i = 0; i < model.getNumberOfEventGroups(); i++)
				{
					colorCount += model.getEventTypes(i).length;
				}
				colors = new Color[colorCount];

				// Last slot
				colors[colors.length - 1] = Color.YELLOW.darker();

				for (int i = 0; i < colors.length - 1; i++)
				{
					// Gives each slot a distinct colour from multipliers taken modulo 256, e.g. i
					// = 1 gives (67, 141, 29).
					colors[i] = new Color((i * 67) % 256, ((i + 2) * 47) % 256, (i * 29) % 256);
				}

				// Breakpoints and exceptions
				colors[model.getBreakpointEventId()] = Color.RED;
				// Breakpoint and exception ids overwrite the generated colours, so both must lie
				// within the array.
				colors[model.getExceptionEventId()] = Color.YELLOW;
			}

			@Override
			public Color getColor(int combinedType)
			{
				return colors[combinedType];
			}
		};
	}

	public static void setModel(EventModel model)
	{
		if (viewer != null)
		{
			// Filters are saved under the old model's key before the switch. The table gets the
			// new model before loadFilters, so filters are parsed against it. Only then is the
			// image rebuilt with the new filter model and a colour table sized for the new model.
			viewer.saveFilters();
			if (model != null)
			{
				viewer.eventViewerTable.setModel(model);
				viewer.loadFilters();
				viewer.eventViewer.setModel(model, viewer.eventViewerTable.getFilterModel(), createColorModel(model));
				viewer.eventViewerTable.setEventColorModel(viewer.eventViewer.getEventColorModel());
				viewer.window.revalidate();
			}
			else
			{
				// A null model closes the window entirely.
				close();
			}
		}
	}

	private void saveFilters()
	{
		EventFilterModel filterModel = eventViewerTable.getFilterModel();
		if (filterModel instanceof DefaultEventFilterModel)
		{
			Emulicious.getProperties().setProperty(eventFiltersProperty,
			        ((DefaultEventFilterModel) filterModel).toString(eventViewerTable.getModel()));
		}
	}

	private void loadFilters()
	{
		eventFiltersProperty = "EventViewer" + Emulicious.getEventFiltersProperty();
		EventFilterModel filterModel = eventViewerTable.getFilterModel();

		if (filterModel instanceof DefaultEventFilterModel)
		{
			((DefaultEventFilterModel) filterModel).updateFromString(Emulicious.getProperties().getProperty(eventFiltersProperty),
			        eventViewerTable.getModel());
		}
	}

	/**
	 * Applies to the open viewer and saves the setting. With no viewer the call does nothing and
	 * nothing is saved.
	 */
	static void setIntegerScaling(boolean newValue)
	{
		if (viewer != null)
		{
			viewer.eventViewer.setIntegerScaling(newValue);

			// Save setting
			Emulicious.getProperties().setProperty("EventViewerIntegerScaling",
					Boolean.toString(newValue));
		}
	}

	public static boolean isOpen()
	{
		if (viewer != null && viewer.isVisible())
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * restoredOnly leaves an existing hidden window hidden, while a newly built window is always
	 * shown.
	 */
	public static void open(Window parent, EventModel model, boolean restoredOnly)
	{
		if (viewer == null)
		{
			viewer = new EventViewerWindow(parent, model, Emulicious.isUseFrames());
			viewer.loadFilters();
			viewer.setVisible(true);
		}
		else if (!restoredOnly)
		{
			viewer.setVisible(true);
		}

		// Animate during pause
		if (viewer.isShowing())
		{
			viewer.refreshTimer.restart();
		}

		// Refresh once pending UI events are processed
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				refresh();
			}
		});
	}

	public static void setPixelProvider(PixelProvider provider)
	{
		pixelProvider = provider;
	}

	public static void close()
	{
		if (viewer != null)
		{
			// Saves open state, position, size and divider under keys made of "Window", the
			// class's simple name and a suffix, the same keys the constructor reads back.
			Emulicious.getProperties().setProperty(
					"Window" + viewer.getClass().getSimpleName() + "Open",
					viewer.isVisible() + "");
			Emulicious.getProperties().setProperty(
					"Window" + viewer.getClass().getSimpleName() + "X",
					viewer.getX() + "");
			Emulicious.getProperties().setProperty(
					"Window" + viewer.getClass().getSimpleName() + "Y",
					viewer.getY() + "");
			Emulicious.getProperties().setProperty(
					"Window" + viewer.getClass().getSimpleName() + "Width",
					viewer.getWidth() + "");
			Emulicious.getProperties().setProperty(
					"Window" + viewer.getClass().getSimpleName() + "Height",
					viewer.getHeight() + "");
			Emulicious.getProperties().setProperty(
					"Window" + viewer.getClass().getSimpleName() + "Divider",
					viewer.splitPane.getDividerLocation() + "");
			viewer.saveFilters();
			// The timer is stopped before viewer is cleared, and refresh also checks viewer for
			// null.
			viewer.refreshTimer.stop();
			viewer.dispose();
			viewer = null;
		}
	}

	/**
	 * Called by the timer and once after open. Each call is one tick of the pause detector and of
	 * the image and table update schedule.
	 */
	static void refresh()
	{
		if (viewer != null)
		{
			int tableFrame = viewer.eventViewerTable.getFrame();
			int imageFrame = pixelProvider.getFrame();

			int prevTimestamp = viewer.prevTimestamp;
			viewer.prevTimestamp = pixelProvider.getTimestamp();

			// E.g. timestamps 100, 100, 100 on three ticks: the second tick sees sameTimestamp but
			// not wasSameTimestamp, so the pause starts only on the third. Once paused, a new
			// image frame ends it.
			boolean sameTimestamp = prevTimestamp == viewer.prevTimestamp;

			// Stay paused while the frame is unchanged; become paused when the timestamp stalls twice in a row
			viewer.paused = (viewer.paused && imageFrame == viewer.prevFrame) || (sameTimestamp && viewer.wasSameTimestamp);
			viewer.wasSameTimestamp = sameTimestamp;
			viewer.prevFrame = imageFrame;

			if (viewer.eventViewer.getHeight() < viewer.eventViewer.getMinimumSize().height)
			{
				// Reset the divider if the image is squeezed below its minimum size
				viewer.splitPane.setDividerLocation(-1);
			}

			if (!sameTimestamp || tableFrame != viewer.prevTableFrame)
			{
				// Update image at the next timestamp or if the chosen viewer table frame changes
				viewer.eventViewer.updateImage();
				// Each image redraw schedules a table redraw, which waits for the next table tick.
				viewer.tableNeedsUpdate = true;
			}

			viewer.prevTableFrame = tableFrame;

			// The counter starts at 0, so the first tick updates the table. Resetting it to 4 lets
			// at most every fifth tick, about 80 ms, touch the table.
			if (--viewer.refreshTableCounter < 0)
			{
				if (viewer.tableNeedsUpdate)
				{
					// Update table at a slightly lower rate
					viewer.eventViewerTable.updateTable();
					viewer.tableNeedsUpdate = false;
				}

				viewer.refreshTableCounter = 4;
			}
		}
	}
}
