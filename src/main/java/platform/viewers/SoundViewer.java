package platform.viewers;

import common.ScreenUtilities;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import output.SoundAmplitudeListener;

import platform.Emulicious;
import platform.SoundOutput;
import platform.plotting.DynamicPlotModel;

import plotting.Plot;

import util.queue.CyclicIntBuffer;

/**
 * Properties:
 * <ul>
 * <li>{@code SoundViewerNumSamples} - (optional, default: 4096) number of samples to display in graphs</li>
 * <li>{@code SoundViewerUpdateMillis} - (optional, default: 33) interval between display refreshes in milliseconds</li>
 * <li>{@code WindowSoundViewerX} - (optional) horizontal position of top left corner</li>
 * <li>{@code WindowSoundViewerY} - (optional) vertical position of top left corner</li>
 * <li>{@code WindowSoundViewerWidth} - (optional) width of window in pixels</li>
 * <li>{@code WindowSoundViewerHeight} - (optional) height of window in pixels</li>
 * <li>{@code WindowSoundViewerOpen} - whether the window was visible when it was closed</li>
 * </ul>
 * <p>
 * Displays graphs of all of the sound output amplitudes
 * in the current {@link SoundOutput}.
 */
public class SoundViewer {
	static SoundOutput soundOutput;
	private static String[] channelNames = new String[0];
	private static int channelMin[];
	private static int channelMax[];
	private CyclicIntBuffer amplitudes[] = new CyclicIntBuffer[0];
	private DynamicPlotModel models[] = new DynamicPlotModel[0];
	private Plot plots[] = new Plot[0];
	final Window dialog; // either a JFrame or a JDialog

	// Refresh the display
	final Timer refreshTimer = new Timer(Emulicious.getProperties().getInt("SoundViewerUpdateMillis", 1000 / 30), new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent ae) {
			refresh();
		}
	});

	/**
	 * A single shared listener instance, so it can be removed with the same reference it was added
	 * with.
	 */
	private static final SoundAmplitudeListener AMPLITUDE_LISTENER = new SoundAmplitudeListener() {

		@Override
		public void amplitude(int channel, boolean muted, int amplitude) {
			handleAmplitude(channel, muted, amplitude);
		}

		@Override
		public void boundsChanged() {
			if (viewer != null) {
				viewer.handleBoundsChanged();
			}
		}
	};

	// Singleton
	private static SoundViewer viewer;

	private SoundViewer(JFrame f, boolean needsToBeFrame) {
		// A JFrame gets its own taskbar entry while a JDialog stays owned by the main window; the
		// choice follows Emulicious.isUseFrames().
		dialog = (needsToBeFrame ? new JFrame() : new JDialog());
		setTitle(Emulicious.TITLE + " - Sound Viewer");
		dialog.setIconImages(f.getIconImages());

		// Layout the contents
		layoutPlots();

		dialog.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent we) {
				// Stop updates while the window is closed
				refreshTimer.stop();
			}
		});
		setVisible(true);

		// Saved size and position are applied only when no visible viewer exists yet; a missing or
		// non-numeric property falls back to pack() or centring on the parent frame.
		if (viewer == null || !viewer.isVisible()) {
			try  {
				dialog.setSize(
						Emulicious.getProperties().getInt("Window" + getClass().getSimpleName() + "Width"),
						Emulicious.getProperties().getInt("Window" + getClass().getSimpleName() + "Height"));
			} catch (NumberFormatException e) {
				dialog.pack();
			}

			try  {
				dialog.setLocation(
						Emulicious.getProperties().getInt("Window" + getClass().getSimpleName() + "X"),
						Emulicious.getProperties().getInt("Window" + getClass().getSimpleName() + "Y"));
			} catch (NumberFormatException e2) {
				dialog.setLocationRelativeTo(f);
			}
		}

		// A saved position can lie off every current screen, for example after a monitor was
		// removed, so the window is re-centred on the parent in that case.
		if (ScreenUtilities.getScreenAt(getX(), getY())==null) {
			dialog.setLocationRelativeTo(f);
		}
		
	}

	private void setTitle(String s) {
		if (dialog instanceof JFrame) {
			((JFrame) dialog).setTitle(s);
		} else if (dialog instanceof JDialog) {
			((JDialog) dialog).setTitle(s);
		}
	}

	private Container getContentPane() {
		if (dialog instanceof RootPaneContainer) {
			return ((RootPaneContainer) dialog).getContentPane();
		} else {
			return null;
		}
	}

	void dispose() {
		dialog.dispose();
	}

	int getX() {
		return dialog.getX();
	}

	int getY() {
		return dialog.getY();
	}

	int getWidth() {
		return dialog.getWidth();
	}

	int getHeight() {
		return dialog.getHeight();
	}

	boolean isShowing() {
		return dialog.isShowing();
	}

	boolean isVisible() {
		return dialog.isVisible();
	}

	void setVisible(boolean b) {
		dialog.setVisible(b);
	}

	private void layoutPlots() {
		getContentPane().removeAll();
		// Create the plot display
		plots = new Plot[channelNames.length];
		amplitudes = new CyclicIntBuffer[plots.length];
		models = new DynamicPlotModel[plots.length];

		// With n plots, rows = ceil(n/3) and columns = ceil(n/rows), so at most three plots per
		// row; e.g. 4 channels give 2 rows of 2, 7 give 3 rows of 3. With no channels this yields
		// 1x1.
		int numRows = 1 + (plots.length - 1) / 3;
		int numCols = 1 + (plots.length - 1) / numRows;
		dialog.setLayout(new GridLayout(numRows, numCols));

		for (int i=0;i<plots.length;i++) {
			final int index = i;
			JPanel panel = new JPanel(new BorderLayout());
			panel.setBorder(BorderFactory.createTitledBorder(channelNames[i]));

			// Each buffer holds SoundViewerNumSamples values (4096 by default), and the x range of
			// the plot spans exactly that capacity.
			amplitudes[i] = new CyclicIntBuffer(Emulicious.getProperties().getInt("SoundViewerNumSamples", 4096));
			// Plot channel buffers are recreated on every layout, so previously collected samples
			// are discarded.
			models[i] = new DynamicPlotModel(amplitudes[i], 130);
			plots[i] = new Plot(models[i]);
			plots[i].setMinX(0);
			plots[i].setMaxX(amplitudes[i].capacity() - 1);
			// channelMin and channelMax must have at least as many entries as channelNames, since
			// they are indexed per plot.
			plots[i].setMinY(channelMin[i]);
			plots[i].setMaxY(channelMax[i]);
			plots[i].setZoomEnabled(false);
			plots[i].setPanEnabled(false);
			panel.add(plots[i], BorderLayout.CENTER);

			final JCheckBox muted = new JCheckBox("Muted");
			muted.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent ae) {
					// The captured index ties each checkbox to its channel; muting is forwarded to
					// the output, which then reports the channel as muted and its samples are
					// skipped.
					soundOutput.setChannelMuted(index, muted.isSelected());
				}
			});
			panel.add(muted, BorderLayout.SOUTH);

			dialog.add(panel);
		}
		dialog.validate();
		dialog.repaint();
		updatePlots();
	}

	private void updatePlots() {
		// Hidden windows skip model notifications, so the refresh timer costs little while the
		// viewer is not shown.
		if (!isShowing()) {
			return;
		}
		for (DynamicPlotModel model : models) {
			model.firePlotModelChanged();
		}
	}

	static void handleAmplitude(int channel, boolean muted, int amplitude) {
		if (viewer != null && viewer.isVisible()) {
			// The layout is rebuilt only when the channel count changes; a new output with the
			// same number of channels keeps the old plots and bounds until setSoundOutput or
			// boundsChanged updates them.
			if (soundOutput != null && soundOutput.getChannelNames().length != channelNames.length) {
				channelNames = soundOutput.getChannelNames();
				channelMin = soundOutput.getChannelMinValues();
				channelMax = soundOutput.getChannelMaxValues();
				viewer.layoutPlots();
			}
			viewer.addAmplitude(channel, muted, amplitude);
		}
	}

	void handleBoundsChanged() {
		if (soundOutput != null) {
			channelMin = soundOutput.getChannelMinValues();
			channelMax = soundOutput.getChannelMaxValues();
		}
		for (int i=0;i<plots.length;i++) {
			plots[i].setMinX(0);
			plots[i].setMaxX(amplitudes[i].capacity() - 1);
			plots[i].setMinY(channelMin[i]);
			plots[i].setMaxY(channelMax[i]);
		}
	}

	private void addAmplitude(int channel, boolean muted, int amplitude) {
		// Samples for channels beyond the current plots are dropped, which covers amplitudes
		// arriving before the layout has caught up with a new channel count.
		if (muted || channel >= amplitudes.length) {
			return;
		}
		amplitudes[channel].add(amplitude);
	}

	/**
	 * Set the sound output whose channel amplitudes are displayed in the window.
	 *
	 * @param output the {@link SoundOutput} to display, or {@code null}
	 */
	public static void setSoundOutput(SoundOutput output) {
		// Detach from the previous output first so it stops feeding amplitudes into this viewer's
		// buffers.
		if (soundOutput!=null) {
			soundOutput.removeAmplitudeListener(AMPLITUDE_LISTENER);
		}
		soundOutput = output;

		if (soundOutput != null) {
			channelNames = soundOutput.getChannelNames();
			channelMin = soundOutput.getChannelMinValues();
			channelMax = soundOutput.getChannelMaxValues();
			if (viewer!=null) {
				// The listener is attached here only while a viewer exists; otherwise open()
				// attaches it when the viewer is created, so it is never registered twice.
				soundOutput.addAmplitudeListener(AMPLITUDE_LISTENER);
				viewer.layoutPlots();
			}
		}
	}

	/**
	 * Open the viewer, creating it if it does not exist yet. An existing viewer
	 * is only made visible again when not initialising.
	 */
	public static void open(JFrame f, boolean initialising) {
		if (viewer == null) {
			viewer = new SoundViewer(f, Emulicious.isUseFrames());
			if (soundOutput != null) {
				soundOutput.addAmplitudeListener(AMPLITUDE_LISTENER);
			}
			viewer.setVisible(true);
		} else {
			// show the existing window again unless initialising
			if (!initialising) {
				viewer.setVisible(true);
			}
		}
		// The timer runs only while the window is actually showing, which it may not be when an
		// existing viewer is opened during initialisation.
		if (viewer.isShowing()) {
			viewer.refreshTimer.restart();
		}
		// Deferred to the event queue so the first redraw happens after the window has been laid
		// out and shown.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				refresh();
			}
		});
	}

	/**
	 * Save the window state to the properties and clean up resources.
	 */
	public static void close() {
		// Window state is saved before disposing, because the geometry is read from the live
		// window.
		if (viewer != null) {
			// Save details about the window location
			Emulicious.getProperties().setProperty("Window" + viewer.getClass().getSimpleName() + "Open", viewer.isVisible() + "");
			Emulicious.getProperties().setProperty("Window" + viewer.getClass().getSimpleName() + "X", viewer.getX() + "");
			Emulicious.getProperties().setProperty("Window" + viewer.getClass().getSimpleName() + "Y", viewer.getY() + "");
			Emulicious.getProperties().setProperty("Window" + viewer.getClass().getSimpleName() + "Width", viewer.getWidth() + "");
			Emulicious.getProperties().setProperty("Window" + viewer.getClass().getSimpleName() + "Height", viewer.getHeight() + "");
			viewer.refreshTimer.stop();
			viewer.dispose();
			// Clearing the singleton before removing the listener makes any amplitude still
			// delivered be ignored by handleAmplitude.
			viewer = null;
			if (soundOutput != null) {
				soundOutput.removeAmplitudeListener(AMPLITUDE_LISTENER);
			}
		}
	}

	static void refresh() {
		if (viewer != null) {
			viewer.updatePlots();
		}
	}
}
