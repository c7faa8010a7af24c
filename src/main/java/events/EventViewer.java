/*
 * Renders the pixel model's screen into an image and overlays a coloured mark for each event of
 * the current frame that passes the filter. updateImage rebuilds the image whenever the model, the
 * filter or the selection changes, and paintComponent only scales and draws the result.
 * paintComponent, findEvents and getToolTipText all use getDrawScale, so a mouse position maps
 * back to the same dot and scanline that was drawn there. Clicks write to the optional selection
 * model: a plain click replaces the selection with the events at that dot, and a control-click
 * adds them.
 */
package events;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.Arrays;

import javax.swing.JComponent;

/**
 * Draws the screen, every dot of every scanline, with a mark in the event's colour where each
 * event passing the filter happened. Clicking selects the events under the mouse; the tooltip
 * describes the position and its events.
 */
@SuppressWarnings("serial")
public class EventViewer extends JComponent {
	private EventModel model;
	private EventFilterModel filterModel;
	private final EventScreenPixelModel pixelModel;
	private EventColorModel colorModel;
	private EventSelectionModel selectionModel;
	private BufferedImage image;
	/**
	 * Row-major copy of the image, indexed y * width + x, kept between updates and reallocated
	 * together with the image when the screen size changes.
	 */
	private int[] pixels;
	private float scale = 1.0f;
	private boolean integerScaling;

	/**
	 * Kept in a field so that setModel can detach it from the previous filter model.
	 */
	private final EventFilterListener filterListener = new EventFilterListener() {
		@Override
		public void eventFilterChanged(int index, boolean value) {
			updateImage();
		}
	};

	public EventViewer(EventModel model, EventFilterModel filterModel, EventScreenPixelModel pixelModel,
			EventColorModel colorModel) {
		// Must be assigned before setModel, because updateImage reads the screen size from it.
		this.pixelModel = pixelModel;
		setModel(model, filterModel, colorModel);
		// A non-null tooltip text registers the component with the tooltip manager, so
		// getToolTipText(MouseEvent) below supplies the real text.
		setToolTipText("");
		addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				if (selectionModel == null)
					return;
				// Events that are already selected stay selected, because they are only ever set
				// to true here.
				if (!e.isControlDown())
					selectionModel.clearSelection();
				for (int event : findEvents(e))
					selectionModel.setEventSelected(event, true);
			}
		});
		setScale(scale);
	}

	/**
	 * The frame whose events are shown: 0 is the frame being recorded.
	 */
	public int getFrame() {
		// Always 0, so this viewer shows only the frame being recorded.
		return 0;
	}

	public void setIntegerScaling(boolean integerScaling) {
		this.integerScaling = integerScaling;
		repaint();
	}

	public boolean isIntegerScaling() {
		return integerScaling;
	}

	public void setScale(float scale) {
		this.scale = scale;
		// The minimum size is the unscaled screen; the preferred size truncates, for example 100
		// dots at scale 1.5 give 150.
		setMinimumSize(new Dimension(pixelModel.getDotsPerLine(), pixelModel.getNumScanlines()));
		setPreferredSize(new Dimension((int) (pixelModel.getDotsPerLine() * scale),
				(int) (pixelModel.getNumScanlines() * scale)));
		revalidate();
	}

	public void setSelectionModel(EventSelectionModel selectionModel) {
		this.selectionModel = selectionModel;
		// Any selection change redraws the image, so marks grow or shrink with the selection.
		selectionModel.addEventSelectionListener(new EventSelectionListener() {
			@Override
			public void selectionChanged(int index, boolean value) {
				updateImage();
			}
		});
	}

	public EventColorModel getEventColorModel() {
		return colorModel;
	}

	public void setModel(EventModel model, EventFilterModel filterModel, EventColorModel colorModel) {
		// Detaching first stops the old filter model from triggering redraws of this viewer.
		if (this.filterModel != null)
			this.filterModel.removeEventFilterListener(filterListener);
		this.model = model;
		this.filterModel = filterModel;
		this.colorModel = colorModel;
		// The new filter model must not be null.
		filterModel.addEventFilterListener(filterListener);
		updateImage();
	}

	/**
	 * Fetches the screen and marks the events; selected events get a larger mark.
	 */
	public void updateImage() {
		int width = pixelModel.getDotsPerLine(), height = pixelModel.getNumScanlines();
		// Both buffers are replaced only when the pixel model's size has changed.
		if (image == null || image.getWidth() != width || image.getHeight() != height) {
			image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
			pixels = new int[width * height];
		}
		// The screen is fetched into the buffer first, so the marks below are drawn over it.
		pixelModel.getScreenPixels(pixels);
		int frame = getFrame();
		// Events are drawn in index order, so a later event at the same dot overwrites an earlier
		// one's colour.
		for (int event = 0; event < model.getNumberOfEvents(frame); event++) {
			if (!filterModel.isEventShown(model, frame, event))
				continue;
			int x = model.getDot(frame, event), y = model.getScanline(frame, event);
			int rgb = colorModel.getColor(model.getEventType(frame, event)).getRGB();
			// Size 0 draws a single pixel; size 2 draws a 5 by 5 square centred on the event.
			int size = selectionModel != null && selectionModel.isEventSelected(event) ? 2 : 0;
			for (int dy = -size; dy <= size; dy++) {
				for (int dx = -size; dx <= size; dx++) {
					// Clipping keeps marks near an edge from wrapping into the neighbouring row or
					// leaving the array.
					if (x + dx >= 0 && x + dx < width && y + dy >= 0 && y + dy < height)
						pixels[(y + dy) * width + x + dx] = rgb;
				}
			}
		}
		image.setRGB(0, 0, width, height, pixels, 0, width);
		repaint();
	}

	private float getDrawScale() {
		// The smaller ratio keeps the aspect ratio and fits the whole image: a 400 by 300
		// component with a 200 by 100 image gives min(2, 3) = 2.
		float s = Math.min(getWidth() / (float) image.getWidth(), getHeight() / (float) image.getHeight());
		// Whole-number scaling rounds down but never below 1, so 1.7 gives 1, and 0.5 also gives
		// 1, which lets the image overflow a small component.
		return integerScaling ? Math.max(1, (int) s) : s;
	}

	@Override
	protected void paintComponent(Graphics g) {
		float s = getDrawScale();
		// Drawn from the top left corner, not centred, which is what the mouse mapping assumes.
		g.drawImage(image, 0, 0, (int) (image.getWidth() * s), (int) (image.getHeight() * s), null);
	}

	/**
	 * The events passing the filter at the dot under the mouse.
	 */
	private int[] findEvents(MouseEvent e) {
		float s = getDrawScale();
		// This inverts the drawing scale: with s = 2, mouse x 9 becomes dot 4.
		int x = (int) (e.getX() / s), y = (int) (e.getY() / s);
		int frame = getFrame();
		// Sized for the case where every event matches, then trimmed to n.
		int[] found = new int[model.getNumberOfEvents(frame)];
		int n = 0;
		for (int event = 0; event < found.length; event++) {
			// Only an exact dot match counts, so a selected event's 5 by 5 mark responds only at
			// its centre.
			if (filterModel.isEventShown(model, frame, event) && model.getDot(frame, event) == x && model.getScanline(frame, event) == y)
				found[n++] = event;
		}
		return Arrays.copyOf(found, n);
	}

	@Override
	public String getToolTipText(MouseEvent e) {
		float s = getDrawScale();
		int x = (int) (e.getX() / s), y = (int) (e.getY() / s);
		// Positions beyond the image show no tooltip.
		if (x >= pixelModel.getDotsPerLine() || y >= pixelModel.getNumScanlines())
			return null;
		StringBuilder sb = new StringBuilder("<html>");
		sb.append("Line ").append(y).append(", Dot ").append(x).append(": ").append(pixelModel.getMode(x, y));
		String description = pixelModel.getPixelDescription(x, y);
		// The pixel description is optional; each event found then adds its own line.
		if (description != null)
			sb.append("<br>").append(description);
		int frame = getFrame();
		for (int event : findEvents(e)) {
			sb.append("<br>").append(model.getEventName(frame, event));
			String details = model.getDetails(frame, event);
			if (details != null)
				sb.append(": ").append(details);
		}
		return sb.append("</html>").toString();
	}
}
