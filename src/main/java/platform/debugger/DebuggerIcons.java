/*
 * Supplies the debugger's toolbar glyphs as Swing icons, each drawn with plain Graphics calls
 * instead of loaded from image files. Every icon saves the caller's current color, paints its
 * shapes relative to the (x, y) it is given, and restores that color before returning. Colors for
 * trace and code areas come from Debugger through the fallback helpers, and isDarkTheme picks the
 * grey shades used for disabled or neutral parts. Icons that read the component's enabled state
 * treat a null component as enabled. Every icon reports 16x16 except the text icon, which reports
 * 20x16.
 */
package platform.debugger;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Stroke;

import javax.swing.Icon;

/**
 * Holds only static members; the private constructor at the end keeps it from being instantiated.
 */
final class DebuggerIcons
{
	/**
	 * Guesses the theme from the foreground's red channel alone: light text implies a dark
	 * background. A foreground of (200, 200, 200) gives 200 > 64 (Color.DARK_GRAY's red), so this
	 * returns true; a black foreground or a null component or foreground returns false.
	 */
	static boolean isDarkTheme(Component comp)
	{
		if (comp != null && comp.getForeground() != null &&
			comp.getForeground().getRed() > Color.DARK_GRAY.getRed())
			return true;
		return false;
	}
	
	/**
	 * Falls back to cyan when Debugger supplies no color, so icons painted before any trace color
	 * is set still get a visible fill.
	 */
	static Color getTraceBackground()
	{
		Color background = Debugger.getTraceBackground();
		return background != null ? background : Color.CYAN;
	}
	
	/**
	 * Used for outlines around shapes filled with getTraceBackground; it falls back to the same
	 * cyan when Debugger returns null.
	 */
	static Color getDarkerTraceBackground()
	{
		Color background = Debugger.getDarkerTraceBackground();
		return background != null ? background : Color.CYAN;
	}
	
	/**
	 * Falls back to white when Debugger returns null; it fills the code-strip part of the
	 * navigation icons.
	 */
	static Color getCodeBackground() 
	{
		Color background = Debugger.getCodeBackground();
		return background != null ? background : Color.WHITE;
	}
	
	/**
	 * The two greys fill and outline disabled shapes: 224 on light themes and 96 on dark ones,
	 * paired with Color.LIGHT_GRAY and Color.DARK_GRAY for the outlines.
	 */
	final static Color LIGHTER_GRAY = new Color(224, 224, 224);
	final static Color DARKER_GRAY = new Color(96, 96, 96);
	final static Color DARK_GREEN = new Color(0, 128, 0);
	/**
	 * Outline for the orange triangle that RESUME_ICON draws when the trace color is light.
	 */
	final static Color DARK_ORANGE = Color.ORANGE.darker();
	final static Color DARKER_GREEN = new Color(0, 192, 0);
	/**
	 * Outline color for every yellow arrow and shape, one shade darker than the fill.
	 */
	final static Color DARK_YELLOW = new Color(128, 128, 0);
	final static Color BROWN = new Color(152, 75, 20);
	/**
	 * Outline around the red breakpoint circles, so the filled disc keeps an edge.
	 */
	final static Color DARKER_RED = Color.RED.darker();
	
	public final static Icon RESUME_ICON = new Icon()
	{
		@Override
		public void paintIcon(Component c, Graphics g, int x, int y)
		{
			Color original = g.getColor();
			
			// A null component counts as enabled, so icons painted outside a component still show
			// full color.
			boolean enabled = (c == null || c.isEnabled());
	
			// Read once so the fill and both triangle color tests agree within one paint.
			Color traceBackground = getTraceBackground();
			
			g.setColor(enabled ? traceBackground :
					isDarkTheme(c) ? DARKER_GRAY : LIGHTER_GRAY);
			// drawRect with width 4 and height 14 covers 5x15 pixels, the same area as this fill,
			// so the outline sits on the bar's edge.
			g.fillRect(x, y, 5, 15);
			g.setColor(enabled ? getDarkerTraceBackground() :
				isDarkTheme(c) ? Color.DARK_GRAY : Color.LIGHT_GRAY);
			g.drawRect(x, y, 4, 14);
			
			int[] xPoints = { x+7, x+7, x+16 };
			int[] yPoints = { y, y+14, y+7 };
			
			// Picks the triangle color for contrast with the trace color: a red channel above 128
			// gives orange, otherwise green. The cyan fallback has red 0, so it gets green.
			g.setColor(enabled ? (traceBackground.getRed() > 128 ? Color.ORANGE :
					Color.GREEN) :
					isDarkTheme(c) ? DARKER_GRAY : LIGHTER_GRAY);
			g.fillPolygon(xPoints, yPoints, xPoints.length);
			g.setColor(enabled ? (traceBackground.getRed() > 128 ? DARK_ORANGE :
				DARK_GREEN) :
				isDarkTheme(c) ? Color.DARK_GRAY : Color.LIGHT_GRAY);
			g.drawPolygon(xPoints, yPoints, xPoints.length);

			g.setColor(original);
		}
		
		@Override
		public int getIconWidth()
		{
			return 16;
		}
		
		@Override
		public int getIconHeight()
		{
			return 16;
		}
	};

	public final static Icon SUSPEND_ICON = new Icon()
	{
		@Override
		public void paintIcon(Component c, Graphics g, int x, int y)
		{
			Color original = g.getColor();
			
			boolean enabled = (c == null || c.isEnabled());
			// Shifting two pixels centers the pair: the bars then cover x+2..x+6 and x+9..x+13,
			// leaving two pixels free on each side.
			x += 2;
			g.setColor(enabled ? getTraceBackground() :
				isDarkTheme(c) ? DARKER_GRAY : LIGHTER_GRAY);
			g.fillRect(x, y, 5, 15);
			g.setColor(enabled ? getDarkerTraceBackground() :
				isDarkTheme(c) ? Color.DARK_GRAY : Color.LIGHT_GRAY);
			g.drawRect(x, y, 4, 14);
			
			g.setColor(enabled ? getTraceBackground() :
				isDarkTheme(c) ? DARKER_GRAY : LIGHTER_GRAY);
			g.fillRect(x+7, y, 5, 15);
			g.setColor(enabled ? getDarkerTraceBackground() :
				isDarkTheme(c) ? Color.DARK_GRAY : Color.LIGHT_GRAY);
			g.drawRect(x+7, y, 4, 14);

			g.setColor(original);
		}
		
		@Override
		public int getIconWidth()
		{
			return 16;
		}
		
		@Override
		public int getIconHeight()
		{
			return 16;
		}
	};
	
	public final static Icon STEP_INTO_ICON = new Icon()
	{
		@Override
		public void paintIcon(Component c, Graphics g, int x, int y)
		{
			Color original = g.getColor();
			
			boolean enabled = (c == null || c.isEnabled());
			
			// The grey ticks under the arrow ignore the enabled state and stay the same in both
			// states.
			g.setColor(Color.GRAY);
			g.fillRect(x + 2, y + 13, 5, 2);
			g.fillRect(x + 16 - 5, y + 13, 5, 2);

			g.setColor(enabled ?
					getDarkerTraceBackground() :
					isDarkTheme(c) ? Color.DARK_GRAY : Color.LIGHT_GRAY);
			// These two outlines trace the arrow's shaft: across the top, then down the right side
			// into the arrowhead.
			g.drawRect(x, y + 1, 10, 3);
			g.drawRect(x + 7, y + 1, 3, 6);
			
			int[] xPoints = { x+5, x+12, x+9 };
			int[] yPoints = { y+7, y+7, y+13 };
			
			g.setColor(enabled ?
					getTraceBackground() :
					isDarkTheme(c) ? DARKER_GRAY : LIGHTER_GRAY);
			g.fillPolygon(xPoints, yPoints, xPoints.length);
			g.setColor(enabled ?
					getDarkerTraceBackground() :
					isDarkTheme(c) ? Color.DARK_GRAY : Color.LIGHT_GRAY);
			g.drawPolygon(xPoints, yPoints, xPoints.length);

			g.setColor(enabled ?
					getTraceBackground() :
					isDarkTheme(c) ? DARKER_GRAY : LIGHTER_GRAY);
			// Fills the shaft's inside after the arrowhead is drawn. The vertical fill reaches
			// y+7, the arrowhead's top edge, so it covers that outline where shaft and head meet.
			g.fillRect(x + 1, y + 2, 9, 2);
			g.fillRect(x + 8, y + 2, 2, 6);

			g.setColor(original);
		}
		
		@Override
		public int getIconWidth()
		{
			return 16;
		}
		
		@Override
		public int getIconHeight()
		{
			return 16;
		}
	};
	
	public final static Icon STEP_OVER_ICON = new Icon()
	{
		@Override
		public void paintIcon(Component c, Graphics g, int x, int y)
		{
			Color original = g.getColor();
			
			boolean enabled = (c == null || c.isEnabled());
			
			g.setColor(Color.GRAY);
			g.fillRect(x + 6, y + 13, 5, 2);

			g.setColor(enabled ?
					getDarkerTraceBackground() :
					isDarkTheme(c) ? Color.DARK_GRAY : Color.LIGHT_GRAY);
			// Three outlines form the shaft: up the left, across the top, and down the right to
			// the arrowhead at x+9..x+16.
			g.drawRect(x + 1, y + 1, 3, 8);
			g.drawRect(x + 1, y + 1, 13, 3);
			g.drawRect(x + 11, y + 1, 3, 6);
			
			int[] xPoints = { x+9, x+16, x+13 };
			int[] yPoints = { y+7, y+7, y+13 };
			
			g.setColor(enabled ?
					getTraceBackground() :
					isDarkTheme(c) ? DARKER_GRAY : LIGHTER_GRAY);
			g.fillPolygon(xPoints, yPoints, xPoints.length);
			g.setColor(enabled ?
					getDarkerTraceBackground() :
					isDarkTheme(c) ? Color.DARK_GRAY : Color.LIGHT_GRAY);
			g.drawPolygon(xPoints, yPoints, xPoints.length);

			g.setColor(enabled ?
					getTraceBackground() :
					isDarkTheme(c) ? DARKER_GRAY : LIGHTER_GRAY);
			// Filled after the arrowhead for the same reason as in STEP_INTO_ICON: the right leg
			// ends at y+7 and covers the head's top outline at the join.
			g.fillRect(x + 2, y + 2, 2, 7);
			g.fillRect(x + 2, y + 2, 12, 2);
			g.fillRect(x + 12, y + 2, 2, 6);

			g.setColor(original);
		}
		
		@Override
		public int getIconWidth()
		{
			return 16;
		}
		
		@Override
		public int getIconHeight()
		{
			return 16;
		}
	};
	
	public final static Icon STEP_RETURN_ICON = new Icon()
	{
		@Override
		public void paintIcon(Component c, Graphics g, int x, int y)
		{
			Color original = g.getColor();
			
			boolean enabled = (c == null || c.isEnabled());
			
			g.setColor(Color.GRAY);
			g.fillRect(x, y + 13, 5, 2);
			// The second tick starts at 16 - 5 - 2 = 9 and covers x+9..x+13.
			g.fillRect(x + 16 - 5 - 2, y + 13, 5, 2);

			g.setColor(enabled ?
					getDarkerTraceBackground() :
					isDarkTheme(c) ? Color.DARK_GRAY : Color.LIGHT_GRAY);
			// The shaft rises at x+5..x+8 and turns right along y+1..y+4 toward the arrowhead,
			// whose base is at x+10.
			g.drawRect(x + 5, y + 1, 3, 11);
			g.drawRect(x + 5, y + 1, 8, 3);
			
			int[] xPoints = { x+10, x+10, x+16 };
			int[] yPoints = { y, y+6, y+3 };
			
			g.setColor(enabled ?
					getTraceBackground() :
					isDarkTheme(c) ? DARKER_GRAY : LIGHTER_GRAY);
			g.fillPolygon(xPoints, yPoints, xPoints.length);
			g.setColor(enabled ?
					getDarkerTraceBackground() :
					isDarkTheme(c) ? Color.DARK_GRAY : Color.LIGHT_GRAY);
			g.drawPolygon(xPoints, yPoints, xPoints.length);

			g.setColor(enabled ?
					getTraceBackground() :
					isDarkTheme(c) ? DARKER_GRAY : LIGHTER_GRAY);
			g.fillRect(x + 6, y + 2, 2, 10);
			// Runs to x+12, past the arrowhead's base at x+10, so the head's left outline is
			// covered where the shaft enters it.
			g.fillRect(x + 6, y + 2, 7, 2);

			g.setColor(original);
		}
		
		@Override
		public int getIconWidth()
		{
			return 16;
		}
		
		@Override
		public int getIconHeight()
		{
			return 16;
		}
	};
	
	public final static Icon ADVANCE_FRAME_ICON = new Icon()
	{
		@Override
		public void paintIcon(Component c, Graphics g, int x, int y)
		{
			Color original = g.getColor();
			
			boolean enabled = (c == null || c.isEnabled());

			// Every shape below is placed relative to this shifted y. The frame's top, for
			// example, ends up at the original y+1.
			y += 6;
			
			// The frame and its white inside ignore the enabled state; only the shapes drawn on
			// top switch to grey.
			g.setColor(Color.DARK_GRAY);
			g.drawRect(x, y - 5, 10, 14);
			g.setColor(Color.WHITE);
			g.fillRect(x + 1, y - 4, 9, 13);
			g.setColor(enabled ? BROWN : Color.GRAY);
			g.fillRect(x + 4, y + 4, 3, 5);
			
			g.setColor(enabled ? DARKER_GREEN :
				isDarkTheme(c) ? DARKER_GRAY : LIGHTER_GRAY);
			g.fillOval(x + 1, y - 3, 8, 8);
			g.setColor(enabled ? Color.RED :
				isDarkTheme(c) ? Color.DARK_GRAY : Color.LIGHT_GRAY);
			g.fillRect(x + 5, y + 2, 2, 1);
			g.fillRect(x + 3, y + 0, 2, 1);

			g.setColor(enabled ?
					getDarkerTraceBackground() :
					isDarkTheme(c) ? Color.DARK_GRAY : Color.LIGHT_GRAY);
			// The short shaft outline leads from the frame into the right-pointing arrowhead; the
			// fill at the end covers its inside and the head's base edge.
			g.drawRect(x + 10, y + 1, 5, 3);
			
			int[] xPoints = { x+12, x+12, x+18 };
			int[] yPoints = { y, y+6, y+3 };
			
			g.setColor(enabled ?
					getTraceBackground() :
					isDarkTheme(c) ? DARKER_GRAY : LIGHTER_GRAY);
			g.fillPolygon(xPoints, yPoints, xPoints.length);
			g.setColor(enabled ?
					getDarkerTraceBackground() :
					isDarkTheme(c) ? Color.DARK_GRAY : Color.LIGHT_GRAY);
			g.drawPolygon(xPoints, yPoints, xPoints.length);

			g.setColor(enabled ?
					getTraceBackground() :
					isDarkTheme(c) ? DARKER_GRAY : LIGHTER_GRAY);
			g.fillRect(x + 11, y + 2, 4, 2);
			
			g.setColor(original);
		}
		
		@Override
		public int getIconWidth()
		{
			return 16;
		}
		
		@Override
		public int getIconHeight()
		{
			return 16;
		}
	};
	
	public final static Icon SKIP_EXCEPTIONS_ICON = new Icon()
	{
		@Override
		public void paintIcon(Component c, Graphics g, int x, int y)
		{
			Color original = g.getColor();
	
			// Four points make a shape that narrows from the top edge (x+4..x+11) to y+8
			// (x+6..x+9); the oval below adds a dot.
			int[] xPoints = { x+4, x+6, x+9, x+11 };
			int[] yPoints = { y+0, y+8, y+8, y+0 };
			
			g.setColor(Color.YELLOW);
			g.fillPolygon(xPoints, yPoints, xPoints.length);
			g.setColor(DARK_YELLOW);
			g.drawPolygon(xPoints, yPoints, xPoints.length);
			g.setColor(Color.YELLOW);
			g.fillOval(x + 5, y + 10, 5, 5);
			g.setColor(DARK_YELLOW);
			g.drawOval(x + 5, y + 10, 5, 5);

			((Graphics2D) g).setStroke(new BasicStroke(2));
			// This icon ignores the enabled state; only the theme changes the line's grey.
			g.setColor(isDarkTheme(c) ? DARKER_GRAY : Color.DARK_GRAY);
			g.drawLine(x + 2, y + 1, x + 13, y + 13);

			g.setColor(original);
		}
		
		@Override
		public int getIconWidth()
		{
			return 16;
		}
		
		@Override
		public int getIconHeight()
		{
			return 16;
		}
	};
	
	/**
	 * Two shared constants for the two button states: SELECTED draws an unfilled red ring,
	 * UNSELECTED a filled disc; both are crossed by a diagonal line.
	 */
	public static enum SkipBreakpointsIcon implements Icon
	{
		SELECTED(true),
		UNSELECTED(false)
		;
		
		private final boolean selected;
		
		private SkipBreakpointsIcon(boolean b)
		{
			selected = b;
		}
		
		@Override
		public void paintIcon(Component c, Graphics g, int x, int y)
		{
			Color original = g.getColor();
			
			// The 3-pixel offset centers the circle: an oval of size 10 is outlined over 11
			// pixels, x+3..x+13, in the 16-pixel box.
			x += 3;
			y += 3;
			
			g.setColor(Color.RED);
			if (selected)
				g.drawOval(x, y, 10, 10);
			else
			{
				g.fillOval(x, y, 10, 10);
				g.setColor(DARKER_RED);
				g.drawOval(x, y, 10, 10);
			}
			
			((Graphics2D) g).setStroke(new BasicStroke(2));
			// The dark-theme grey keeps the crossing line visible on a dark background.
			g.setColor(isDarkTheme(c) ? DARKER_GRAY : Color.DARK_GRAY);
			g.drawLine(x + 1, y, x + 10, y + 10);

			g.setColor(original);
		}
		
		@Override
		public int getIconWidth()
		{
			return 16;
		}
		
		@Override
		public int getIconHeight()
		{
			return 16;
		}
	}
	
	public final static Icon BREAKPOINTS_ICON = new Icon()
	{
		@Override
		public void paintIcon(Component c, Graphics g, int x, int y)
		{
			Color original = g.getColor();

			// Same 3-pixel centering as SkipBreakpointsIcon, with no crossing line.
			x += 3;
			y += 3;
			
			g.setColor(Color.RED);
			g.fillOval(x, y, 10, 10);
			g.setColor(DARKER_RED);
			g.drawOval(x, y, 10, 10);

			g.setColor(original);
		}
		
		@Override
		public int getIconWidth()
		{
			return 16;
		}
		
		@Override
		public int getIconHeight()
		{
			return 16;
		}
	};
	
	public final static Icon TRACE_LOGGER_ICON = new Icon()
	{
		@Override
		public void paintIcon(Component c, Graphics g, int x, int y)
		{
			Color original = g.getColor();

			// Two pairs of ovals, each a larger oval with a small one below it; the second pair
			// sits 8 right and 4 lower than the first.
			g.setColor(isDarkTheme(c) ? DARKER_GRAY : Color.DARK_GRAY);
			g.fillOval(x, y, 6, 10);
			g.fillOval(x + 1, y + 10, 4, 4);
			
			g.fillOval(x + 8, y + 4, 6, 10);
			g.fillOval(x + 9, y + 14, 4, 4);

			g.setColor(original);
		}
		
		@Override
		public int getIconWidth()
		{
			return 16;
		}
		
		@Override
		public int getIconHeight()
		{
			return 16;
		}
	};
	
	public final static Icon PROFILER_ICON = new Icon()
	{
		@Override
		public void paintIcon(Component c, Graphics g, int x, int y)
		{
			Color original = g.getColor();

			// The dark disc and three small squares on its rim form the outer body; the white disc
			// at x+4 leaves a ring about 2 pixels wide.
			g.setColor(isDarkTheme(c) ? DARKER_GRAY : Color.DARK_GRAY);
			g.fillOval(x + 2, y + 2, 16, 16);
			g.fillRect(x + 9, y, 3, 3);
			g.fillRect(x + 4, y + 1, 3, 3);
			g.fillRect(x + 14, y + 1, 3, 3);

			g.setColor(Color.WHITE);
			g.fillOval(x + 4, y + 4, 12, 12);
			
			g.setColor(Color.RED);
			// Java arcs measure angles counterclockwise from three o'clock, so 30 to 90 degrees
			// shades the sector from the hand up to twelve o'clock.
			g.fillArc(x + 4, y + 4, 12, 12, 30, 60);
			
			g.setColor(Color.BLACK);
			// Draws 12 ticks 30 degrees apart, each from radius 6 to radius 5 around (x+10, y+10).
			// For i = 3 the cosine rounds to 0 and the sine to 1, so that tick runs from (x+10,
			// y+16) to (x+10, y+15).
			for (int i = 0; i < 12; ++i)
			{
				g.drawLine(
						x + 10 + (int) Math.round(Math.cos(i * Math.PI * 2 / 12) * 6),
						y + 10 + (int) Math.round(Math.sin(i * Math.PI * 2 / 12) * 6),
						x + 10 + (int) Math.round(Math.cos(i * Math.PI * 2 / 12) * 5),
						y + 10 + (int) Math.round(Math.sin(i * Math.PI * 2 / 12) * 5));
			}
			// Screen y grows downward, so an angle of -30 degrees points up and to the right. cos
			// gives 5.196 and sin gives -3 at radius 6, so the hand ends at (x+15, y+7), on the
			// red sector's starting edge.
			g.drawLine(
					x + 10, y + 10,
					x + 10 + (int) Math.round(Math.cos(-Math.PI / 6) * 6),
					y + 10 + (int) Math.round(Math.sin(-Math.PI / 6) * 6));

			g.setColor(original);
		}
		
		@Override
		public int getIconWidth()
		{
			return 16;
		}
		
		@Override
		public int getIconHeight()
		{
			return 16;
		}
	};
	
	public final static Icon HEATMAP_ICON = new Icon()
	{
		@Override
		public void paintIcon(Component c, Graphics g, int x, int y)
		{
			Color original = g.getColor();

			// A red bulb at the bottom, a white tube above it, and a red line up the tube. The
			// grey outlines are drawn after each white fill so they stay visible.
			g.setColor(Color.RED);
			g.fillOval(x + 4, y + 8, 8, 8);
			g.setColor(Color.GRAY);
			g.drawOval(x + 4, y + 8, 8, 8);

			g.setColor(Color.WHITE);
			g.fillOval(x + 6, y, 4, 4);
			g.setColor(Color.GRAY);
			g.drawOval(x + 6, y, 4, 4);

			g.setColor(Color.WHITE);
			g.fillRect(x + 7, y + 3, 3, 7);
			g.setColor(Color.GRAY);
			// Only the tube's sides are drawn; its bottom end stays open into the bulb, and its
			// top meets the small oval at y+3.
			g.drawLine(x + 6, y + 3, x + 6, y + 8);
			g.drawLine(x + 10, y + 3, x + 10, y + 8);
			
			g.setColor(Color.RED);
			g.drawLine(x + 8, y + 4, x + 8, y + 9);

			g.setColor(original);
		}
		
		@Override
		public int getIconWidth()
		{
			return 16;
		}
		
		@Override
		public int getIconHeight()
		{
			return 16;
		}
	};
	
	public final static Icon PLOTTER_ICON = new Icon()
	{
		@Override
		public void paintIcon(Component c, Graphics g, int x, int y)
		{
			Color original = g.getColor();

			g.setColor(Color.WHITE);
			// Uses the reported size, so the white background always matches the 16x16 the icon
			// claims.
			g.fillRect(x, y, getIconWidth(), getIconHeight());
			// Each color is a polyline of four 4-pixel-wide segments drawn from left to right.
			g.setColor(Color.BLUE);
			g.drawLine(x, y + 16, x + 4, y + 13);
			g.drawLine(x + 4, y + 13, x + 8, y + 7);
			g.drawLine(x + 8, y + 7, x + 12, y + 5);
			g.drawLine(x + 12, y + 5, x + 16, y + 4);
			
			g.setColor(Color.RED);
			g.drawLine(x, y + 12, x + 4, y + 11);
			g.drawLine(x + 4, y + 11, x + 8, y + 13);
			g.drawLine(x + 8, y + 13, x + 12, y + 7);
			g.drawLine(x + 12, y + 7, x + 16, y + 0);

			g.setColor(original);
		}
		
		@Override
		public int getIconWidth()
		{
			return 16;
		}
		
		@Override
		public int getIconHeight()
		{
			return 16;
		}
	};
	
	public final static Icon RAM_WATCH_ICON = new Icon()
	{
		@Override
		public void paintIcon(Component c, Graphics g, int x, int y)
		{
			Color original = g.getColor();

			// Moves the whole shape down 2 pixels.
			y += 2;
			
			((Graphics2D) g).setStroke(new BasicStroke(2));
			g.setColor(isDarkTheme(c) ? DARKER_GRAY : Color.DARK_GRAY);
			g.fillOval(x, y + 5, 7, 7);
			g.fillOval(x + 9, y + 5, 7, 7);
			// The bridge line joins the two filled circles, and the two rising lines run up and to
			// the right from each circle.
			g.drawLine(x + 5, y + 8, x + 9, y + 8);
			g.drawLine(x + 2, y + 7, x + 6, y + 2);
			g.drawLine(x + 14, y + 7, x + 18, y + 2);

			g.setColor(original);
		}
		
		@Override
		public int getIconWidth()
		{
			return 16;
		}
		
		@Override
		public int getIconHeight()
		{
			return 16;
		}
	};
	
	public final static Icon RAM_SEARCH_ICON = new Icon()
	{
		@Override
		public void paintIcon(Component c, Graphics g, int x, int y)
		{
			Color original = g.getColor();

			((Graphics2D) g).setStroke(new BasicStroke(2));
			g.setColor(isDarkTheme(c) ? DARKER_GRAY : Color.DARK_GRAY);
			// With the 2-pixel stroke, this ring and the handle running toward the bottom-right
			// corner are drawn thick.
			g.drawOval(x, y, 11, 11);

			g.drawLine(x + 10, y + 10, x + 16, y + 16);

			g.setColor(original);
		}
		
		@Override
		public int getIconWidth()
		{
			return 16;
		}
		
		@Override
		public int getIconHeight()
		{
			return 16;
		}
	};
	
	public final static Icon ASSEMBLER_ICON = new Icon()
	{
		@Override
		public void paintIcon(Component c, Graphics g, int x, int y)
		{
			Color original = g.getColor();

			// The caller's font is saved and put back at the end, as the color is, because this
			// icon changes the font.
			Font of = g.getFont();
			g.setFont(new Font("Arial", Font.PLAIN, 9));
			
			// Draws in the component's own foreground, so the text follows the theme without
			// isDarkTheme. A null component gets dark grey.
			g.setColor(c != null ? c.getForeground() : Color.DARK_GRAY);
			// The y+11 baseline keeps the 9-point text inside the 16-pixel height.
			g.drawString("ASM", x, y + 11);
			
			g.setFont(of);
			g.setColor(original);
		}
		
		@Override
		public int getIconWidth()
		{
			// The only icon wider than 16, so layouts leave room for the three letters.
			return 20;
		}
		
		@Override
		public int getIconHeight()
		{
			return 16;
		}
	};
	
	public final static Icon GO_TO_CURRENT_INSTRUCTION_ICON = new Icon()
	{
		@Override
		public void paintIcon(Component c, Graphics g, int x, int y)
		{
			Color original = g.getColor();
			
			// The strip at x+10..x+16 stands for code: one trace-colored band through the middle,
			// with black lines above and below it.
			g.setColor(getCodeBackground());
			g.fillRect(x + 10, y, 7, 16);

			g.setColor(getTraceBackground());
			g.fillRect(x + 10, y + 6, 7, 3);
			
			g.setColor(Color.BLACK);
			g.drawLine(x + 11, y + 3, x + 16, y + 3);
			g.drawLine(x + 11, y + 11, x + 16, y + 11);
			
			// The yellow arrow's tip at x+10 touches the code strip's left edge.
			int[] xPoints = { x+3, x+3, x+10 };
			int[] yPoints = { y+3, y+12, y+7 };
			
			g.setColor(Color.YELLOW);
			g.fillPolygon(xPoints, yPoints, xPoints.length);
			g.setColor(DARK_YELLOW);
			g.drawPolygon(xPoints, yPoints, xPoints.length);
			
			g.setColor(DARK_YELLOW);
			g.drawRect(x, y + 5, 3, 5);
			g.setColor(Color.YELLOW);
			// Filled after the tail's outline and reaching x+4, past the arrowhead's base at x+3,
			// so the outline between tail and head is covered.
			g.fillRect(x + 1, y + 6, 4, 3);
			
			g.setColor(original);
		}
		
		@Override
		public int getIconWidth()
		{
			return 16;
		}
		
		@Override
		public int getIconHeight()
		{
			return 16;
		}
	};
	
	public final static Icon GO_TO_DESTINATION_ICON = new Icon()
	{
		@Override
		public void paintIcon(Component c, Graphics g, int x, int y)
		{
			Color original = g.getColor();
			
			g.setColor(getCodeBackground());
			g.fillRect(x + 10, y, 7, 16);

			g.setColor(DARKER_RED);
			// The caller's stroke is saved and restored right after the cross, so the arrow below
			// keeps the normal line width.
			Stroke os = ((Graphics2D) g).getStroke();
			((Graphics2D) g).setStroke(new BasicStroke(2));
			// Two crossing diagonals form an X on the code strip instead of the highlighted band.
			g.drawLine(x + 11, y + 5, x + 16, y + 10);
			g.drawLine(x + 11, y + 10, x + 16, y + 5);
			((Graphics2D) g).setStroke(os);
			
			int[] xPoints = { x+3, x+3, x+10 };
			int[] yPoints = { y+3, y+12, y+7 };
			
			g.setColor(Color.YELLOW);
			g.fillPolygon(xPoints, yPoints, xPoints.length);
			g.setColor(DARK_YELLOW);
			g.drawPolygon(xPoints, yPoints, xPoints.length);
			
			g.setColor(DARK_YELLOW);
			g.drawRect(x, y + 5, 3, 5);
			g.setColor(Color.YELLOW);
			g.fillRect(x + 1, y + 6, 4, 3);
			
			g.setColor(original);
		}
		
		@Override
		public int getIconWidth()
		{
			return 16;
		}
		
		@Override
		public int getIconHeight()
		{
			return 16;
		}
	};
	
	public final static Icon PREVIOUS_IN_TRACE_ICON = new Icon()
	{
		@Override
		public void paintIcon(Component c, Graphics g, int x, int y)
		{
			Color original = g.getColor();

			boolean enabled = (c == null || c.isEnabled());
			
			// The code strip's background is painted only when enabled. When disabled, only the
			// grey bands appear, with no backing rectangle.
			if (enabled)
			{
				g.setColor(getCodeBackground());
				g.fillRect(x + 10, y, 7, 16);
			}

			g.setColor(enabled ? getTraceBackground() :
					isDarkTheme(c) ? DARKER_GRAY : LIGHTER_GRAY);
			// Three bands at y+1, y+6 and y+11 stand for lines in a trace list.
			g.fillRect(x + 10, y + 1, 7, 3);
			g.fillRect(x + 10, y + 6, 7, 3);
			g.fillRect(x + 10, y + 11, 7, 3);

			g.setColor(enabled ? DARK_YELLOW : isDarkTheme(c) ? Color.DARK_GRAY :
					Color.LIGHT_GRAY);
			// The three outlines trace a hooked path: left on the middle row, up the left side,
			// then right along the top toward the arrowhead.
			g.drawRect(x + 1, y, 4, 3);
			g.drawRect(x + 1, y, 3, 8);
			g.drawRect(x + 1, y + 5, 7, 3);
			
			int[] xPoints = { x+4, x+4, x+9 };
			int[] yPoints = { y-1, y+5, y+2 };
			
			g.setColor(enabled ? Color.YELLOW :
					isDarkTheme(c) ? DARKER_GRAY : LIGHTER_GRAY);
			g.fillPolygon(xPoints, yPoints, xPoints.length);
			g.setColor(enabled ? DARK_YELLOW : isDarkTheme(c) ? Color.DARK_GRAY :
					Color.LIGHT_GRAY);
			g.drawPolygon(xPoints, yPoints, xPoints.length);

			g.setColor(enabled ? Color.YELLOW :
				isDarkTheme(c) ? DARKER_GRAY : LIGHTER_GRAY);
			// These fills cover the hook's inside in the same order as the outlines and overlap at
			// the corners, so no outline is left between the pieces.
			g.fillRect(x + 2, y + 1, 3, 2);
			g.fillRect(x + 2, y + 1, 2, 7);
			g.fillRect(x + 2, y + 6, 6, 2);
			
			g.setColor(original);
		}
		
		@Override
		public int getIconWidth()
		{
			return 16;
		}
		
		@Override
		public int getIconHeight()
		{
			return 16;
		}
	};
	
	public final static Icon NEXT_IN_TRACE_ICON = new Icon()
	{
		@Override
		public void paintIcon(Component c, Graphics g, int x, int y)
		{
			Color original = g.getColor();

			boolean enabled = (c == null || c.isEnabled());
			
			if (enabled)
			{
				g.setColor(getCodeBackground());
				g.fillRect(x + 10, y, 7, 16);
			}

			g.setColor(enabled ? getTraceBackground() :
					isDarkTheme(c) ? DARKER_GRAY : LIGHTER_GRAY);
			g.fillRect(x + 10, y + 1, 7, 3);
			g.fillRect(x + 10, y + 6, 7, 3);
			g.fillRect(x + 10, y + 11, 7, 3);

			g.setColor(enabled ? DARK_YELLOW : isDarkTheme(c) ? Color.DARK_GRAY :
					Color.LIGHT_GRAY);
			// The vertical mirror of PREVIOUS_IN_TRACE_ICON: the path leaves the middle row, goes
			// down the left side, and turns right along the bottom into the arrowhead.
			g.drawRect(x + 1, y + 5, 7, 3);
			g.drawRect(x + 1, y + 5, 3, 8);
			g.drawRect(x + 1, y + 10, 4, 3);
			
			int[] xPoints = { x+4, x+4, x+9 };
			int[] yPoints = { y+9, y+15, y+12 };
			
			g.setColor(enabled ? Color.YELLOW :
					isDarkTheme(c) ? DARKER_GRAY : LIGHTER_GRAY);
			g.fillPolygon(xPoints, yPoints, xPoints.length);
			g.setColor(enabled ? DARK_YELLOW : isDarkTheme(c) ? Color.DARK_GRAY :
					Color.LIGHT_GRAY);
			g.drawPolygon(xPoints, yPoints, xPoints.length);

			g.setColor(enabled ? Color.YELLOW :
				isDarkTheme(c) ? DARKER_GRAY : LIGHTER_GRAY);
			g.fillRect(x + 2, y + 6, 6, 2);
			g.fillRect(x + 2, y + 6, 2, 7);
			g.fillRect(x + 2, y + 11, 3, 2);
			
			g.setColor(original);
		}
		
		@Override
		public int getIconWidth()
		{
			return 16;
		}
		
		@Override
		public int getIconHeight()
		{
			return 16;
		}
	};
	
	public final static Icon NAVIGATE_BACK_ICON = new Icon()
	{
		@Override
		public void paintIcon(Component c, Graphics g, int x, int y)
		{
			Color original = g.getColor();
	
			boolean enabled = (c == null || c.isEnabled());

			// The arrowhead points left with its tip at x; its base at x+7 is where the shaft
			// outline begins.
			int[] xPoints = { x+7, x+7, x };
			int[] yPoints = { y+3, y+12, y+7 };
			
			g.setColor(enabled ? Color.YELLOW :
					isDarkTheme(c) ? DARKER_GRAY : LIGHTER_GRAY);
			g.fillPolygon(xPoints, yPoints, xPoints.length);
			g.setColor(enabled ? DARK_YELLOW : isDarkTheme(c) ? Color.DARK_GRAY :
					Color.LIGHT_GRAY);
			g.drawPolygon(xPoints, yPoints, xPoints.length);

			g.setColor(enabled ? DARK_YELLOW : isDarkTheme(c) ? Color.DARK_GRAY :
					Color.LIGHT_GRAY);
			g.drawRect(x + 7, y + 5, 8, 5);

			g.setColor(enabled ? Color.YELLOW :
				isDarkTheme(c) ? DARKER_GRAY : LIGHTER_GRAY);
			// Starts at x+6, one pixel left of the arrowhead's base, so it covers the head's
			// outline where the shaft joins.
			g.fillRect(x + 6, y + 6, 9, 3);
			
			g.setColor(original);
		}
		
		@Override
		public int getIconWidth()
		{
			return 16;
		}
		
		@Override
		public int getIconHeight()
		{
			return 16;
		}
	};

	public final static Icon NAVIGATE_FORWARD_ICON = new Icon()
	{
		@Override
		public void paintIcon(Component c, Graphics g, int x, int y)
		{
			Color original = g.getColor();
	
			boolean enabled = (c == null || c.isEnabled());

			// The mirror of NAVIGATE_BACK_ICON: the tip is at x+15 and the base at x+8.
			int[] xPoints = { x+8, x+8, x+15 };
			int[] yPoints = { y+3, y+12, y+7 };
			
			g.setColor(enabled ? Color.YELLOW :
					isDarkTheme(c) ? DARKER_GRAY : LIGHTER_GRAY);
			g.fillPolygon(xPoints, yPoints, xPoints.length);
			g.setColor(enabled ? DARK_YELLOW : isDarkTheme(c) ? Color.DARK_GRAY :
					Color.LIGHT_GRAY);
			g.drawPolygon(xPoints, yPoints, xPoints.length);

			g.setColor(enabled ? DARK_YELLOW : isDarkTheme(c) ? Color.DARK_GRAY :
					Color.LIGHT_GRAY);
			g.drawRect(x, y + 5, 8, 5);

			g.setColor(enabled ? Color.YELLOW :
				isDarkTheme(c) ? DARKER_GRAY : LIGHTER_GRAY);
			// Reaches x+9, one pixel past the base at x+8, covering that outline at the join.
			g.fillRect(x + 1, y + 6, 9, 3);
			
			g.setColor(original);
		}
		
		@Override
		public int getIconWidth()
		{
			return 16;
		}
		
		@Override
		public int getIconHeight()
		{
			return 16;
		}
	};
	
	/**
	 * Only static icons and helpers live here, so instances are never created.
	 */
	private DebuggerIcons()
	{
	}
}
