/*
 * Swing component that maps the x/y values of a PlotModel into pixels and paints each data set as
 * a polyline, or as a filled polygon, with a framed plot area, tick marks and labels.
 * paintComponent recomputes the margins and the pixel/data scale factors on each paint, and
 * toPlotX, toPlotY, toDataX and toDataY use those stored values, so mouse handling works with the
 * geometry of the latest paint. The mouse listeners share the visible range fields minX, maxX,
 * minY and maxY: dragging shifts them, the wheel scales them around the cursor, and plain movement
 * picks a nearby point to highlight. Model changes arrive through plotChanged and cause a repaint.
 */
package plotting;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Shape;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.Rectangle2D;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/**
 * This is a fast plot component. It handles simple data set of x/y values that may
 * not be comparable across data lines. Each data set is allowed its own color.
 * 
 * @see PlotModel
 * @see PlotColorModel
 */
public class Plot extends JComponent implements PlotModelListener
{
  /**
   * The label used to draw the content non-graphics.
   */
  private static final JLabel LABEL = new JLabel();
    
  /**
   * The pixel distance that items can be highlighted from.
   */
  private static final int HIGHLIGHT_DISTANCE = 9;
  
//------------------------------------------------------------------------------
  
  /**
   * The state.
   */
  protected PlotModel model;
  /**
   * Supplies the per-data-set colors and the plot-area background; setColorModel rejects null, so
   * this is non-null once the constructor has run.
   */
  protected PlotColorModel colorModel;
  /**
   * The plot-area geometry fields are set only in paintComponent and stay zero until the first
   * paint.
   */
  private int offsetX;
  private int offsetTop;
  private int offsetBottom;
  private int width;
  private int height;
  /**
   * Scale factors between data units and pixels, recomputed in paintComponent after its early
   * returns; they are zero until such a paint happens.
   */
  private double pixelsPerX;
  private double pixelsPerY;
  private double xPerPixel;
  private double yPerPixel;
  /**
   * Visible data range, starting at -10..10 on both axes; pan, zoom, zoomFit and the setters
   * change it, and zoomFit on a model with no values leaves all four infinite.
   */
  double minX = -10;
  double maxX =  10;
  double minY = -10;
  double maxY =  10;
  
  /**
   * The state used during dragging.
   */
  double dragXoffset;
  double dragYoffset;
  /**
   * Set only by a left-button press inside the plot while panning is enabled; cleared on release
   * and by setPanEnabled.
   */
  boolean dragging;
  
  /**
   * The state used for displaying the current highlighted point.
   */
  int dataToHighlight = -1;
  int valueToHighlight = -1;
  
  /**
   * The policies.
   */
  private boolean zoomEnabled = true;
  private boolean panEnabled = true;
  private boolean fillMode = false;
  
  /**
   * Work buffers.
   */
  private int[] xPoints = new int[0];
  private int[] yPoints = new int[0];
  
//------------------------------------------------------------------------------
  
  public Plot (PlotModel model)
  {
    // A null color model is replaced by a DefaultPlotColorModel in the other constructor.
    this (model, null);
  }
  
  public Plot (PlotModel model, PlotColorModel colorModel)
  {
    if (colorModel == null)
      colorModel = new DefaultPlotColorModel ();
    setColorModel (colorModel);
    
    // Throws IllegalArgumentException for a null model; otherwise registers this plot as the
    // model's listener.
    setModel (model);
    
    setOpaque (true);
    setFocusable (true);
    
    installListeners ();
  }
  
  /**
   * Installs the various mouse listeners:
   * <ul>
   * <li>Motion listener to highlight near-by interesting points.
   * <li>Button listener to initiate panning.
   * <li>Wheel listener for zooming.
   * </ul>
   */
  @SuppressWarnings ("synthetic-access")
  private void installListeners ()
  {
    addMouseMotionListener (new MouseMotionListener ()
    {
      public void mouseDragged (MouseEvent e)
      {
        if (! dragging)
          return;
        
        if (SwingUtilities.isLeftMouseButton (e))
        {
          // Data values now under the cursor; subtracting their distance from the grabbed values
          // moves the range so the grabbed point follows the cursor. For example, with x grabbed
          // at 2 and the cursor now over 3, the range -10..10 becomes -11..9. Because toDataX
          // snaps to whole or half values within a pixel, shifts follow those snapped values.
          double newDragXoffset = toDataX (e.getX ());
          double newDragYoffset = toDataY (e.getY ());
          minX -= newDragXoffset - dragXoffset;
          maxX -= newDragXoffset - dragXoffset;
          minY -= newDragYoffset - dragYoffset;
          maxY -= newDragYoffset - dragYoffset;
          repaint ();
        }
      }

      public void mouseMoved (MouseEvent e)
      {
        // Uses the plot-area geometry from the latest paint; the right and bottom edges count as
        // outside.
        boolean insidePlot = e.getX () >= getPlotOffsetX () && e.getX () < getPlotOffsetX () + getPlotWidth () &&
                             e.getY () >= getPlotOffsetTop () && e.getY () < getPlotOffsetBottom ();
        if (! insidePlot)
        {
          dataToHighlight = -1;
          valueToHighlight = -1;
          repaint ();
          setCursor (Cursor.getDefaultCursor ());
          return;
        }
  
        // Finds the nearest point by Manhattan distance in pixels across all data sets.
        int minDistance  = Integer.MAX_VALUE;
        int dataIndex    = Integer.MAX_VALUE;
        int valueIndex   = Integer.MAX_VALUE;
        // Data sets are scanned from last to first and only a strictly smaller distance replaces
        // the best, so on a tie the point found first (higher data set index, lower value index)
        // wins.
        for (int d = model.getDataCount () - 1; d >= 0; d--)
        {
          for (int v = 0; v < model.getValueCount (d); v++)
          {
            int plotX = toPlotX (model.getX (d, v));
            int plotY = toPlotY (model.getY (d, v));
            int distance = Math.abs (e.getX () - plotX) + Math.abs (e.getY () - plotY);
            if (distance < minDistance)
            {
              minDistance  = distance;
              dataIndex    = d;
              valueIndex   = v;
              // A distance of zero ends only the inner loop; later data sets are still scanned but
              // cannot replace it, since nothing is strictly below zero.
              if (distance <= 0)
                break;
            }
          }
        }
        
        // A point is highlighted only under 9 pixels away: dx 4 and dy 4 give 8 and highlight, dx
        // 5 and dy 4 give 9 and do not.
        if (minDistance < HIGHLIGHT_DISTANCE)
        {
          dataToHighlight = dataIndex;
          valueToHighlight = valueIndex;
          repaint ();
        }
        else
        {
          dataToHighlight = -1;
          valueToHighlight = -1;
          repaint ();
          if (isPanEnabled ())
            setCursor (Cursor.getPredefinedCursor (Cursor.HAND_CURSOR));
        }
      }
    });
    
    addMouseListener (new MouseAdapter ()
    {
      public @Override void mousePressed (MouseEvent e)
      {
        if (! isPanEnabled ())
          return;
        
        boolean insidePlot = e.getX () >= getPlotOffsetX () && e.getX () < getPlotOffsetX () + getPlotWidth () &&
                             e.getY () >= getPlotOffsetTop () && e.getY () < getPlotOffsetBottom ();
        if (! insidePlot)
        {
          setCursor (Cursor.getDefaultCursor ());
          return;
        }
        
      	// Only the left button starts a pan; the grabbed data position is recorded for
      	// mouseDragged.
      	if (SwingUtilities.isLeftMouseButton (e))
      	{
          dragXoffset = toDataX (e.getX  ());
          dragYoffset = toDataY (e.getY ());
          dragging = true;
          setCursor (Cursor.getPredefinedCursor (Cursor.MOVE_CURSOR));
        }
      }
      
      public @Override void mouseReleased (MouseEvent e)
      {
        // Any release ends the drag, even outside the plot area.
        dragging = false;
        boolean insidePlot = e.getX () >= getPlotOffsetX () && e.getX () < getPlotOffsetX () + getPlotWidth () &&
                             e.getY () >= getPlotOffsetTop () && e.getY () < getPlotOffsetBottom ();
        if (! insidePlot)
        {
          setCursor (Cursor.getDefaultCursor ());
          return;
        }
        if (isPanEnabled ())
          setCursor (Cursor.getPredefinedCursor (Cursor.HAND_CURSOR));
      }
      
      // Leaving the component clears the highlight and restores the default cursor.
      public @Override void mouseExited (MouseEvent e)
      {
        dataToHighlight = -1;
        valueToHighlight = -1;
        setCursor (Cursor.getDefaultCursor());
        repaint ();
      }
    });
    
    addMouseWheelListener (new MouseWheelListener ()
    {
      @SuppressWarnings ("synthetic-access")
      public void mouseWheelMoved (MouseWheelEvent e)
      {
        if (! isZoomEnabled ())
          return;
        
        // Negative rotation zooms in and positive zooms out, both around the cursor; zero rotation
        // does nothing.
        if (e.getWheelRotation () < 0)
          zoomIn (e.getX (), e.getY ());
        else if (e.getWheelRotation () > 0)
          zoomOut (e.getX (), e.getY ());
      }
    });
  }
  
  //------------------------------------------------------------------------------
  
  public void setModel (PlotModel model)
  {
    if (model == null)
      throw new IllegalArgumentException ("Cannot set a null PlotModel");
    
    // Moving the listener registration ensures only the current model notifies this plot;
    // plotChanged(null) then forces a revalidate and a full repaint.
    if (this.model != model)
    {
      if (this.model != null)
        this.model.removePlotModelListener (this);
      this.model = model;
      model.addPlotModelListener (this);
      
      plotChanged (null);
    }
  }

  public void setColorModel (PlotColorModel colorModel)
  {
    if (colorModel == null)
      throw new IllegalArgumentException ("Cannot set a null PlotColorModel");
    
    if (this.colorModel != colorModel)
    {
      this.colorModel = colorModel;
      repaint ();
    }
  }
  
  public PlotModel getModel ()
  {
    return model;
  }
  
  //------------------------------------------------------------------------------
  
  /**
   * Revalidate and repaint the entire component.
   */
  private void resizeAndRepaint ()
  {
    revalidate ();
    repaint ();
  }

  //------------------------------------------------------------------------------
  
  protected int getPlotOffsetX ()
  {
    return offsetX;
  }
  
  protected int getPlotOffsetTop ()
  {
    return offsetTop;
  }
  
  protected int getPlotOffsetBottom ()
  {
    return offsetBottom;
  }
  
  protected int getPlotWidth ()
  {
    return width;
  }
  
  protected int getPlotHeight ()
  {
    return height;
  }
  
  /**
   * Offsets (x - minX) by pixelsPerX and truncates after adding 0.5. For example, minX -10,
   * pixelsPerX 18 and x 0 give 180.5, truncated to 180 pixels right of the plot's left edge.
   */
  protected int toPlotX (double x)
  {
    return getPlotOffsetX () + (int)((x - minX) * pixelsPerX + 0.5);
  }
  
  /**
   * Pixel rows grow downward, so the distance is subtracted from the bottom edge and minY lands on
   * offsetBottom.
   */
  protected int toPlotY (double y)
  {
    return getPlotOffsetBottom () - (int)((y - minY) * pixelsPerY + 0.5);
  }
  
  protected double toDataX (int plotX)
  {
    return toDataX (plotX, xPerPixel);
  }
  
  /**
   * Maps a pixel to a data value, preferring a whole or half value that lies
   * within the pixel.
   */
  protected double toDataX (int plotX, double pixelSize)
  {
    // x is the data value at the pixel's left edge; the pixel covers [x, x + pixelSize), cut off
    // at maxX.
    double x = minX + (plotX - getPlotOffsetX ()) * pixelSize;
    double maxPixelEnd = Math.min (x + pixelSize, maxX);
    
    // First choice is the smallest integer inside the pixel: with pixelSize 0.05 and x 2.98 the
    // span is [2.98, 3.03), giving 3.
    double intX = Math.ceil (x);
    if (intX < maxPixelEnd) return intX;
    
    double midX = x + (maxPixelEnd - x) / 2;
    double nearestInt = Math.round (midX);
    if (nearestInt >= x && nearestInt < maxPixelEnd) return nearestInt;
    
    // Next is the nearest half value: with x 2.48 the span [2.48, 2.53) holds no integer, the
    // midpoint 2.505 doubles to 5.01, rounds to 5 and gives 2.5.
    double nearestHalf = Math.round (midX * 2) / 2.0;
    if (nearestHalf >= x && nearestHalf < maxPixelEnd) return nearestHalf ;

    // With no whole or half value in the pixel, its midpoint is used, e.g. 2.325 for x 2.3 and
    // pixelSize 0.05.
    return midX;
  }
  
  protected double toDataY (int plotY)
  {
    return toDataY (plotY, yPerPixel);
  }
  
  protected double toDataY (int plotY, double pixelSize)
  {
    // y is measured upward from the bottom edge, mirroring toPlotY; the same snapping rules as
    // toDataX follow.
    double y = minY + (getPlotOffsetBottom () - plotY) * pixelSize;
    double maxPixelEnd = Math.min (y + pixelSize, maxY);

    double intY = Math.ceil (y);
    if (intY < maxPixelEnd) return intY;

    double midY = y + (maxPixelEnd - y) / 2;
    double nearestInt = Math.round (midY);
    if (nearestInt >= y && nearestInt < maxPixelEnd) return nearestInt;

    double nearestHalf = Math.round (midY * 2) / 2.0;
    if (nearestHalf >= y && nearestHalf < maxPixelEnd) return nearestHalf ;

    return midY;
  }

  //------------------------------------------------------------------------------
  
  public void zoomFit ()
  {
    // Sets the range to the bounding box of all values with no padding, so extreme points lie on
    // the edges; with no values the infinite bounds remain and paintComponent skips the data.
    minX = Double.POSITIVE_INFINITY;
    maxX = Double.NEGATIVE_INFINITY;
    minY = Double.POSITIVE_INFINITY;
    maxY = Double.NEGATIVE_INFINITY;
    for (int d = 0; d < model.getDataCount (); d++)
    {
      for (int v = 0; v < model.getValueCount (d); v++)
      {
        double x = model.getX (d, v);
        double y = model.getY (d, v);
        if (x < minX)
          minX = x;
        if (x > maxX)
          maxX = x;
        if (y < minY)
          minY = y;
        if (y > maxY)
          maxY = y;
      }
    }
    repaint ();
  }
  
  //------------------------------------------------------------------------------
  
  public void setZoomEnabled (boolean enabled)
  {
    zoomEnabled = enabled;
  }
  
  public boolean isZoomEnabled ()
  {
    return zoomEnabled;
  }
  
  public void setPanEnabled (boolean enabled)
  {
    panEnabled = enabled;
    // Cancels any drag in progress so a disabled pan cannot continue moving the range.
    dragging = false;
    setCursor (Cursor.getDefaultCursor ());
  }
  
  public boolean isPanEnabled ()
  {
    return panEnabled;
  }
  
  public void setFillMode (boolean enabled)
  {
    fillMode = enabled;
    repaint ();
  }
  
  public boolean isFillMode ()
  {
    return fillMode;
  }
  
  /**
   * Shrinks both ranges by 1.3 while keeping the data value under the cursor nearly fixed. The
   * second toDataX call passes the new pixel size explicitly because xPerPixel is only updated on
   * the next paint. Example: range -10..10 over 200 pixels with the cursor 150 pixels in (data 5);
   * the new width is about 15.38, minX moves to about -6.58, so about 5 stays under pixel 150.
   */
  public void zoomIn (int x, int y)
  {
    double rangeX    = maxX - minX;
    double rangeY    = maxY - minY;
    double newRangeX = rangeX / 1.3;
    double newRangeY = rangeY / 1.3;
    
    double dataX  = toDataX (x);
    double dataY  = toDataY (y);
    // maxX is set ahead of the shift so the snapping inside toDataX is capped at the new range
    // end.
    maxX = minX + newRangeX;
    maxY = minY + newRangeY;
    double dataX2 = toDataX (x, (maxX - minX) / getPlotWidth ());
    double dataY2 = toDataY (y, (maxY - minY) / getPlotHeight ());
    
    minX -= (dataX2 - dataX);
    minY -= (dataY2 - dataY);
    // maxX is derived again from the shifted minX to keep the new width.
    maxX = minX + newRangeX;
    maxY = minY + newRangeY;
    
    repaint ();
  }
  
  /**
   * Same steps as zoomIn, but the ranges grow by 1.3 instead of shrinking.
   */
  public void zoomOut (int x, int y)
  {
    double rangeX    = maxX - minX;
    double rangeY    = maxY - minY;
    double newRangeX = rangeX * 1.3;
    double newRangeY = rangeY * 1.3;
    
    double dataX  = toDataX (x);
    double dataY  = toDataY (y);
    maxX = minX + newRangeX;
    maxY = minY + newRangeY;
    double dataX2 = toDataX (x, (maxX - minX) / getPlotWidth ());
    double dataY2 = toDataY (y, (maxY - minY) / getPlotHeight ());
    
    minX -= (dataX2 - dataX);
    minY -= (dataY2 - dataY);
    maxX = minX + newRangeX;
    maxY = minY + newRangeY;
    
    repaint ();
  }
  
  public void scrollDataPointToVisible (double x, double y)
  {
    // A point outside the range (maxX itself counts as outside) moves the range so the point sits
    // on its min edge with the width kept, e.g. range 0..10 and x 25 give 25..35.
    if (x < minX || x >= maxX)
    {
      double range = maxX - minX;
      minX = x;
      maxX = minX + range;
      repaint ();
    }

    if (y < minY || y >= maxY)
    {
      double range = maxY - minY;
      minY = y;
      maxY = minY + range;
      repaint ();
    }
  }
  
  public double getMinX ()
  {
    return minX;
  }

  public void setMinX (double minX)
  {
    // Only this bound changes, so the visible width changes too; the next paint recomputes the
    // scale.
    this.minX = minX;
    repaint ();
  }

  public double getMaxX ()
  {
    return maxX;
  }

  public void setMaxX (double maxX)
  {
    this.maxX = maxX;
    repaint ();
  }
  
  public double getMinY ()
  {
    return minY;
  }

  public void setMinY (double minY)
  {
    this.minY = minY;
    repaint ();
  }

  public double getMaxY ()
  {
    return maxY;
  }

  public void setMaxY (double maxY)
  {
    this.maxY = maxY;
    repaint ();
  }

  //------------------------------------------------------------------------------
  
  /**
   * This method is called by the model.
   */
  public void plotChanged (PlotModelEvent event)
  {
    // A null event, as sent by setModel, revalidates and repaints everything; a real event
    // repaints only the plot area from the latest paint, leaving the axis labels as drawn.
    if (event == null)
      resizeAndRepaint ();
    else
      repaint (getPlotOffsetX (), getPlotOffsetTop (), getPlotWidth (), getPlotHeight ());
  }
  
  //------------------------------------------------------------------------------
  
  /**
   * This is the default size for a plot component.
   */
  public @Override Dimension getPreferredSize ()
  {
    return new Dimension (360, 300);
  }
  
  //------------------------------------------------------------------------------
  
  /**
   * Paints the plot area, the data, the highlighted point and the tick marks
   * with their labels along the bottom and left edges.
   */
  protected @Override void paintComponent (Graphics graphics)
  {
    super.paintComponent (graphics);
    
    Graphics2D g = (Graphics2D)graphics;
    // The incoming clip is kept to restore it after clipping to the plot area and to test whether
    // the margins need redrawing.
    Shape clip = g.getClip ();
    
    Insets insets = getInsets ();
    FontMetrics fm = getFontMetrics (g.getFont ());
    
    if (isOpaque ())
    {
  		g.setColor (getBackground ());
  		g.fill (clip);
    }
    
    // Measure the content that is drawn in the margins.
    String minYLabel = makeLabel (minY);
    String maxYLabel = makeLabel (maxY);
    String minXLabel = makeLabel (minX);
    String maxXLabel = makeLabel (maxX);
    // Compute the size of the longest labels.
    Rectangle2D rectangle = fm.getStringBounds ((minXLabel.length () > maxXLabel.length ()) ? minXLabel : maxXLabel, graphics);
    Rectangle2D yRectangle = fm.getStringBounds ((minYLabel.length () > maxYLabel.length ()) ? minYLabel : maxYLabel, graphics);
    // The offsetX and offsetY should be at the top/left of the content.
    offsetX = insets.left + 3 + (int)Math.max (rectangle.getWidth (), yRectangle.getWidth ());
    // Half a Y-label height above the plot area lets the topmost Y label, centered on its tick,
    // fit.
    offsetTop = insets.top + (int)(yRectangle.getHeight () / 2);
    // The right margin keeps half an X label for the last tick label, which is centered on the
    // right edge.
    width = getWidth () - insets.right - (int)(rectangle.getWidth () / 2) - offsetX;
    height = getHeight () - insets.bottom - (int)yRectangle.getHeight () - offsetTop;
    offsetBottom = offsetTop + getPlotHeight ();
    
    // Fill the plot area with the background.
    g.setColor (colorModel.getBackground ());
    g.fillRect (getPlotOffsetX (), getPlotOffsetTop (), getPlotWidth (), getPlotHeight ());
    // Draw the box around the plot area.
    g.setColor (getForeground ());
    g.drawRect (getPlotOffsetX (), getPlotOffsetTop (), getPlotWidth (), getPlotHeight ());
    
    // The frame is still drawn, but nothing else, when there are no data sets or the plot area has
    // collapsed.
    if (model.getDataCount () <= 0 || getPlotWidth () <= 0 || getPlotHeight () <= 0)
      return;
    
    // All four infinite is the state zoomFit leaves for a model without values.
    if (minX >= Double.POSITIVE_INFINITY &&
        maxX <= Double.NEGATIVE_INFINITY &&
        minY >= Double.POSITIVE_INFINITY &&
        maxY <= Double.NEGATIVE_INFINITY)
      return;
    
    // When zooming or panning there is an update in many of these values so just reset
    // it all and allow the calculations to happen locally.
    pixelsPerX = getPlotWidth () / (maxX - minX);
    pixelsPerY = getPlotHeight () / (maxY - minY);
    xPerPixel = (maxX - minX) / getPlotWidth ();
    yPerPixel = (maxY - minY) / getPlotHeight ();
    
    // Clip to avoid drawing content outside the plot area.
    g.clipRect (getPlotOffsetX () + 1, getPlotOffsetTop () + 1, getPlotWidth () - 1, getPlotHeight () - 1);
   
    // Actual content drawing.
    paintData (g);

    // Remove the clip.
    g.setClip (clip);
    
    // Drawn after restoring the clip, so the highlight label can extend past the plot area.
    paintDataHighlight (g, fm);
    
    // Check if the bottom/left margins are actually within the visible area.
    boolean bottomVisible = clip.intersects (0, getPlotOffsetBottom () + 2, getWidth (), fm.getHeight ());
    boolean leftVisible = clip.intersects (getPlotOffsetX () - yRectangle.getWidth () - 3, 0, yRectangle.getWidth (), getHeight ());
    
    // Start with the X axis.
    int intervalsX = (getPlotWidth () - 1) / 100 + 1;
    double tickMarkWidth = (double) getPlotWidth () / intervalsX;
    // Reduce the number of ticks until they are a well-spaced set.
    while (intervalsX / 2 >= 1 && Math.abs (toDataX (getPlotOffsetX ()) - toDataX ((int)(getPlotOffsetX () + tickMarkWidth))) < 0.1)
    {
      intervalsX /= 2;
      tickMarkWidth *= 2;
    }
    
    LABEL.setForeground (getForeground ());
    
    // Draw the horizontal axis.
    g.setColor (getForeground ());
    // The inclusive bound draws intervals + 1 ticks, covering both ends.
    for (int scaleMark = 0; scaleMark <= intervalsX; scaleMark++)
    {
      int plotX = (int)(getPlotOffsetX () + scaleMark * tickMarkWidth);
      int plotY = getPlotOffsetBottom ();
      
      // Make the label.
      if (bottomVisible)
      {
        String label = makeLabel (toDataX (plotX));
        Rectangle2D labelRect = fm.getStringBounds (label, g);
        // The label is centered under its tick, 2 pixels below the plot area, and the 5-pixel tick
        // points into the box.
        paintText (label, g, (int)(plotX - labelRect.getWidth () / 2), plotY + 2, labelRect);
      }
      g.drawLine (plotX, plotY - 5, plotX, plotY);
    }
    
    // Continue with the Y axis.
    int intervalsY = (getPlotHeight () - 1) / 60 + 1;
    double tickMarkHeight = (double) getPlotHeight () / intervalsY;
    // Reduce the number of ticks until they are a well-spaced set.
    while (intervalsY / 2 >= 1 && Math.abs (toDataY (getPlotOffsetTop ()) - toDataY ((int)(getPlotOffsetTop () + tickMarkHeight))) < 0.1)
    {
      intervalsY /= 2;
      tickMarkHeight *= 2;
    }
    
    for (int scaleMark = 0; scaleMark <= intervalsY; scaleMark++)
    {
      int plotX = getPlotOffsetX ();
      int plotY = (int)Math.ceil (getPlotOffsetBottom () - scaleMark * tickMarkHeight);
      
      // Make the label.
      if (leftVisible)
      {
        String label = makeLabel (toDataY (plotY));
        Rectangle2D labelRect = fm.getStringBounds (label, g);
        // The string bounds' y is the negative ascent, so adding half of it lifts the label to sit
        // roughly centered on its tick.
        paintText (label, g, (int)(plotX - labelRect.getWidth () - 3),
                             (int)(plotY + labelRect.getY () / 2),
                             labelRect);
      }
      g.drawLine (plotX, plotY, plotX + 5, plotY);
    }
  }
  
  /**
   * Draws every data set as a polyline, or in fill mode as a filled polygon
   * closed down to y = 0.
   */
  private void paintData (Graphics2D g)
  {
    // A local copy keeps one fill setting for the whole paint.
    boolean fillMode = this.fillMode;
    for (int d = 0; d < model.getDataCount (); d++)
    {
      int valueCount = model.getValueCount (d);
      if (valueCount <= 0) continue;
      
      // Fill mode needs two extra points to close the polygon down to y = 0.
      int points = fillMode ? valueCount + 2 : valueCount;
      if (xPoints.length != points)
        xPoints = new int[points];
      if (yPoints.length != points)
        yPoints = new int[points];
      
      for (int v = 0; v < valueCount; v++)
      {
        xPoints[v] = toPlotX (model.getX (d, v));
        yPoints[v] = toPlotY (model.getY (d, v));
      }
      
      g.setColor (colorModel.getColor (d));
      
      if (fillMode)
      {
        // The two closing points lie on the y = 0 baseline, under the last value and under the
        // first, so the polygon runs along the data, down, back along the baseline and up. A
        // baseline outside the range puts them past the plot area, where the clip cuts them.
        xPoints[xPoints.length - 1] = xPoints[0];
        xPoints[xPoints.length - 2] = xPoints[xPoints.length - 3];
        yPoints[xPoints.length - 1] = toPlotY (0);
        yPoints[yPoints.length - 2] = yPoints[xPoints.length - 1];
        
        g.fillPolygon (xPoints, yPoints, xPoints.length);
        // The outline covers only the data points, not the baseline edges.
        g.drawPolyline (xPoints, yPoints, xPoints.length - 2);
      }
      else
      {
        // A single value is drawn as a 1x1 rectangle instead of a polyline.
        if (xPoints.length == 1)
          g.fillRect (xPoints[0], yPoints[0], 1, 1);
        else
          g.drawPolyline (xPoints, yPoints, xPoints.length);
      }
    }
  }
  
  /**
   * Draws a 9-pixel box around the highlighted point and an "(x, y)" label in the data set's color
   * on the plot background; the bounds check first skips indices the model no longer has.
   */
  private void paintDataHighlight (Graphics2D g, FontMetrics fm)
  {
    // The model may have shrunk since the point was picked, so indices past its end are skipped.
    if (dataToHighlight < 0 || valueToHighlight < 0 || dataToHighlight >= model.getDataCount () ||
        valueToHighlight >= model.getValueCount (dataToHighlight))
      return;
    
    g.setColor (colorModel.getColor (dataToHighlight));
    int plotX = toPlotX (model.getX (dataToHighlight, valueToHighlight));
    int plotY = toPlotY (model.getY (dataToHighlight, valueToHighlight));
    g.drawRect (plotX - HIGHLIGHT_DISTANCE / 2, plotY - HIGHLIGHT_DISTANCE / 2, HIGHLIGHT_DISTANCE, HIGHLIGHT_DISTANCE);
    
    String text = "(" + makeLabel (model.getX (dataToHighlight, valueToHighlight)) +
                  ", " + makeLabel (model.getY (dataToHighlight, valueToHighlight)) + ")";
    Rectangle2D rect = fm.getStringBounds (text, g);
    g.setColor (colorModel.getBackground ());
    // The label goes 5 pixels above the point when it fits below the top edge, otherwise 5 pixels
    // below it.
    if (plotY - getPlotOffsetTop () > 5 + rect.getHeight ())
      plotY -= 5 + rect.getHeight ();
    else
      plotY += 5;
    // Centered on the point but clamped so it stays within the plot area horizontally.
    int adjustedX = Math.min (getPlotOffsetX () + getPlotWidth () - (int)rect.getWidth (),
                              Math.max (getPlotOffsetX (), plotX - (int)(rect.getWidth () / 2)));
    g.fillRect (adjustedX, plotY, (int)rect.getWidth (), (int)rect.getHeight ());
    
    // LABEL is shared, so this color stays until paintComponent resets it before the axis labels.
    LABEL.setForeground (colorModel.getColor (dataToHighlight));
    paintText (text, g, adjustedX, plotY, rect);
  }
  
  //------------------------------------------------------------------------------

  private static void paintText (String text, Graphics2D g, int x, int y, Rectangle2D bounds)
  {
    // The bounds are truncated to whole pixels.
    paintText (text, g, x, y, (int)bounds.getWidth (), (int)bounds.getHeight ());
  }
  
  private static void paintText (String text, Graphics2D g, int x, int y, int width, int height)
  {
    // The static JLabel, shared by all plots, acts as a stamp: its text and bounds are set, its UI
    // delegate paints it at the translated origin, and the translation is undone.
    LABEL.setText (text);
    LABEL.setBounds (x, y, width, height);
    g.translate (x, y);
    LABEL.getUI ().update (g, LABEL);
    g.translate (-x, -y);
  }
  
  /**
   * Formats a number rounded to one decimal place.
   */
  private static String makeLabel (double number)
  {
    // Rounds to one decimal: 2.46 becomes 2.5 and 2.96 becomes 3.0, which then prints as "3".
    number = Math.round (number * 10) / 10.0;
    
    if (number == (int)number)
    	return Integer.toString ((int) number);
    
    // Keep the sign for values between -1 and 0, whose integer part is 0.
    String integerPart = (number < 0 && (int) number == 0) ? "-0" : Integer.toString ((int) number);
    // The single decimal digit comes from the absolute value, e.g. 2.5 gives 25 % 10 = 5, printing
    // "2.5".
    return integerPart + "." + Integer.toString ((int)(Math.abs (number) * 10) % 10);
  }
}
