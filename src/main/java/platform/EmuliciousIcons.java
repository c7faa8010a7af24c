/*
 * Supplies the app's icons as shared Icon constants, each an anonymous class that draws itself
 * with Graphics primitives rather than loading an image. Every paintIcon first works out whether
 * the component is enabled and switches to muted greys when it is not. A few icons also ask
 * isDarkTheme which outline grey to use. Each painter saves the Graphics colour on entry and puts
 * it back before returning, and the package-visible colour constants are the only state the
 * painters share.
 */
package platform;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Stroke;

import javax.swing.Icon;

/**
 * Collection of icons used throughout the app.
 */
public final class EmuliciousIcons
{
	/**
	 * Private and empty, so the class is never instantiated and only holds the static icons and
	 * colours.
	 */
	private EmuliciousIcons()
	{
	}


	/**
	 * LIGHTER_GRAY is a common fill for disabled shapes, while DARKER_GRAY (96) replaces
	 * Color.DARK_GRAY (64) as the enabled outline when isDarkTheme reports true.
	 */
	static final Color LIGHTER_GRAY = new Color(224, 224, 224);
	static final Color DARKER_GRAY = new Color(96, 96, 96);

	static final Color DARK_GREEN = new Color(0, 128, 0);
	static final Color DARKER_GREEN = new Color(0, 192, 0);
	static final Color DARK_YELLOW = new Color(128, 128, 0);
	static final Color BROWN = new Color(152, 75, 20);
	static final Color DARKER_RED = Color.RED.darker();
	static final Color BEIGE = new Color(209, 188, 138);


	/**
	 * Compares only the red channel of the foreground with Color.DARK_GRAY's red value of 64: a
	 * foreground of (187,187,187) gives true and a black one gives false. A null component or
	 * foreground also gives false, so icons painted without a component get the light-theme greys.
	 */
	static boolean isDarkTheme(Component c)
	{
		// a light foreground colour is taken as a sign of a dark theme
		if (c == null
			|| c.getForeground() == null
			|| c.getForeground().getRed() <= Color.DARK_GRAY.getRed())
		{
			return false;
		}
		return true;
	}


	/**
	 * Represents the debugger.
	 */
	public static final Icon DEBUGGER_ICON = new Icon()
	{
		@Override
		public void paintIcon(Component c, Graphics g, int x, int y)
		{
			Color origColor = g.getColor();

			// A null component counts as enabled, the same rule every painter here follows.
			boolean enabled = c == null || c.isEnabled();

			// bug
			g.setColor(enabled ? Color.GRAY : Color.LIGHT_GRAY);
			// The small oval and its two short lines are drawn first, so the larger body oval
			// painted later covers the oval's lower half.
			g.fillOval(x, y, 6, 6);
			g.drawLine(x, y, x+2, y+2);
			g.drawLine(x+4, y+2, x+6, y);

			g.setColor(enabled ? Color.GRAY : Color.LIGHT_GRAY);
			// Six segments radiate from the body centre (x+6, y+9) between radius 5 and 9: i%3
			// steps the angle by 36 degrees and i/3 turns the second three by 225 degrees. For i=0
			// the angle is -45 degrees, giving a line from (x+10, y+5) to (x+12, y+3).
			for (int i=0; i < 6; ++i)
			{
				g.drawLine(
					x+6 + (int) Math.round(5 * Math.cos((Math.PI * 2 * (i % 3) / 10) - Math.PI/4 - (Math.PI * 5/4 * (i/3)))),
					y+9 + (int) Math.round(5 * Math.sin((Math.PI * 2 * (i % 3) / 10) - Math.PI/4 - (Math.PI * 5/4 * (i/3)))),
					x+6 + (int) Math.round(9 * Math.cos((Math.PI * 2 * (i % 3) / 10) - Math.PI/4 - (Math.PI * 5/4 * (i/3)))),
					y+9 + (int) Math.round(9 * Math.sin((Math.PI * 2 * (i % 3) / 10) - Math.PI/4 - (Math.PI * 5/4 * (i/3))))
				);
			}

			// The body is painted after the segments so it hides their inner ends; it is filled
			// first and then outlined.
			g.setColor(enabled ? DARKER_GREEN : LIGHTER_GRAY);
			g.fillOval(x, y+3, 12, 12);
			g.setColor(enabled ? DARK_GREEN : Color.LIGHT_GRAY);
			g.drawOval(x, y+3, 12, 12);

			g.setColor(enabled ? DARK_GREEN : Color.LIGHT_GRAY);
			g.drawLine(x+5, y+6, x+8, y+11);

			g.setColor(origColor);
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
	 * Represents the memory editor.
	 */
	public static final Icon MEMORY_EDITOR_ICON = new Icon()
	{
		@Override
		public void paintIcon(Component c, Graphics g, int x, int y)
		{
			Color origColor = g.getColor();

			boolean enabled = c == null || c.isEnabled();

			// Enabled icons use DARKER_GRAY on dark themes and Color.DARK_GRAY otherwise. Disabled
			// icons use Color.DARK_GRAY or Color.GRAY in the same two cases. The sound, cheats and
			// memory tracer icons repeat this choice.
			g.setColor(isDarkTheme(c) ? (enabled ? DARKER_GRAY : Color.DARK_GRAY)
				: (enabled ? Color.DARK_GRAY : Color.GRAY));
			// This 24x10 block is why the icon reports a width of 24.
			g.fillRect(x, y+3, 24, 10);

			// Five pins above and below the block at x+2, x+7, x+12, x+17 and x+22, so the last
			// one stays inside the 24-pixel width.
			for (int i=0; i < 5; ++i)
			{
				g.drawLine(x+2+i*5, y, x+2+i*5, y+3);
				g.drawLine(x+2+i*5, y+13, x+2+i*5, y+15);
			}

			g.setColor(enabled ? Color.WHITE : LIGHTER_GRAY);

			// The font is swapped only for the label and restored right after, so the caller keeps
			// its font.
			Font origFont = g.getFont();
			g.setFont(new Font("Arial", Font.PLAIN, 9));
			g.drawString("MEM", x+2, y+5+6);
			g.setFont(origFont);

			g.setColor(origColor);
		}
		@Override
		public int getIconWidth()
		{
			return 24;
		}
		@Override
		public int getIconHeight()
		{
			return 16;
		}
	};

	/**
	 * Represents the tilemap viewer.
	 */
	public static final Icon TILEMAP_VIEWER_ICON = new Icon()
	{
		@Override
		public void paintIcon(Component c, Graphics g, int x, int y)
		{
			boolean enabled = c == null || c.isEnabled();

			Color origColor = g.getColor();

			g.setColor(enabled ? Color.YELLOW : LIGHTER_GRAY);
			g.fillRect(x+2, y+5, 12, 9);
			g.setColor(enabled ? DARK_YELLOW : Color.LIGHT_GRAY);
			g.drawRect(x+2, y+5, 12, 9);
			g.setColor(enabled ? BROWN : Color.LIGHT_GRAY);
			g.fillRect(x+5, y+9, 3, 5);
			g.setColor(enabled ? Color.WHITE : LIGHTER_GRAY);
			g.fillRect(x+9, y+7, 3, 3);
			g.setColor(enabled ? Color.GRAY : Color.LIGHT_GRAY);
			g.drawRect(x+9, y+7, 3, 3);

			// drawRect above covers x+2 to x+14, and the triangle's base uses the same two x
			// values so it lines up with that outline.
			int[] handleXPoints = new int[] { x + 2, x + 14, x + 8 };
			int[] handleYPoints = new int[] { y + 5, y + 5, y };

			g.setColor(enabled ? Color.RED : Color.GRAY);
			g.fillPolygon(handleXPoints, handleYPoints, handleXPoints.length);
			g.setColor(enabled ? DARKER_RED : Color.DARK_GRAY);
			g.drawPolygon(handleXPoints, handleYPoints, handleXPoints.length);
			g.setColor(enabled ? Color.GRAY : Color.LIGHT_GRAY);
			g.fillRect(x+3, y+1, 3, 4);

			g.setColor(origColor);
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
	 * Represents the tile viewer.
	 */
	public static final Icon TILE_VIEWER_ICON = new Icon()
	{
		@Override
		public void paintIcon(Component c, Graphics g, int x, int y)
		{
			Color origColor = g.getColor();
			boolean enabled = c == null || c.isEnabled();

			g.setColor(enabled ? DARK_GREEN : Color.LIGHT_GRAY);
			g.fillRect(x, y, 15, 15);
			g.setColor(enabled ? Color.RED : Color.GRAY);
			g.fillRect(x, y+7, 12, 8);

			g.setColor(enabled ? BEIGE : Color.LIGHT_GRAY);
			g.fillRect(x+3, y, 4, 8);
			g.setColor(enabled ? Color.GREEN : LIGHTER_GRAY);
			g.fillRect(x+7, y, 8, 4);

			// Grid lines at offsets 3, 7 and 11 are drawn after the coloured blocks so they divide
			// them into 4-pixel cells.
			g.setColor(enabled ? Color.LIGHT_GRAY : LIGHTER_GRAY);
			g.drawLine(x, y+3, x+15, y+3);
			g.drawLine(x, y+7, x+15, y+7);
			g.drawLine(x, y+11, x+15, y+11);
			g.drawLine(x+3, y, x+3, y+15);
			g.drawLine(x+7, y, x+7, y+15);
			g.drawLine(x+11, y, x+11, y+15);

			g.setColor(origColor);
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
	 * Represents the sprite viewer.
	 */
	public static final Icon SPRITE_VIEWER_ICON = new Icon()
	{
		@Override
		public void paintIcon(Component c, Graphics g, int x, int y)
		{
			boolean enabled = c == null || c.isEnabled();

			Color origColor = g.getColor();

			g.setColor(enabled ? Color.BLUE : Color.GRAY);
			g.fillOval(x+4, y, 7, 7);

			// The cast assumes Swing passed a Graphics2D, or it throws ClassCastException. The
			// 2-pixel stroke affects only the lines below, not the oval already filled.
			Graphics2D g2d = (Graphics2D) g;
			g2d.setStroke(new BasicStroke(2));

			g.drawLine(x+4+4, y+2, x+4+4, y+10+2);				// central axis
			g.drawLine(x+4+4, y+10, x+4, y+8);					// lower left arrow edge
			g.drawLine(x+4+4, y+10, x+12, y+8);				// lower right arrow edge
			g.drawLine(x+4+4, y+12, x+4, y+16);				// lower left cross edge
			g.drawLine(x+4+4, y+12, x+12, y+16);				// lower right cross edge

			g.setColor(origColor);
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
	 * Represents the palette viewer.
	 */
	public static final Icon PALETTE_VIEWER_ICON = new Icon()
	{
		@Override
		public void paintIcon(Component c, Graphics g, int x, int y)
		{
			Color origColor = g.getColor();
			boolean enabled = c == null || c.isEnabled();

			g.setColor(enabled ? BEIGE : LIGHTER_GRAY);
			// Three overlapping beige ovals merge into one shape, and the four coloured dots
			// painted afterwards sit on top of it.
			g.fillOval(x, y, 16, 10);
			g.fillOval(x+2, y+4, 10, 10);
			g.fillOval(x+9, y+10, 5, 4);

			g.setColor(enabled ? Color.YELLOW : Color.LIGHT_GRAY);
			g.fillOval(x+4, y+6, 4, 4);

			g.setColor(enabled ? Color.RED : Color.GRAY);
			g.fillOval(x+3, y+2, 4, 4);

			g.setColor(enabled ? Color.GREEN : Color.LIGHT_GRAY);
			g.fillOval(x+7, y+1, 4, 4);

			g.setColor(enabled ? Color.BLUE : Color.DARK_GRAY);
			g.fillOval(x+11, y+3, 4, 4);

			g.setColor(origColor);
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
	 * Represents the sound viewer.
	 */
	public static final Icon SOUND_VIEWER_ICON = new Icon()
	{
		@Override
		public void paintIcon(Component c, Graphics g, int x, int y)
		{
			Color origColor = g.getColor();
			boolean enabled = c == null || c.isEnabled();

			g.setColor(isDarkTheme(c) ? (enabled ? DARKER_GRAY : Color.DARK_GRAY) :
					(enabled ? Color.DARK_GRAY : Color.GRAY));
			// The stems drawn next start at the right edges of these ovals, x+7 and x+17.
			g.fillOval(x, y+12, 8, 6);
			g.fillOval(x+10, y+8, 8, 6);

			Graphics2D g2d = (Graphics2D) g;
			g2d.setStroke(new BasicStroke(2));
			g.drawLine(x+7, y+4, x+7, y+13);
			g.drawLine(x+17, y, x+17, y+9);
			g2d.setStroke(new BasicStroke(4));
			g.drawLine(x+8, y+2, x+15, y);

			g.setColor(origColor);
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
	 * Represents the cheats configurator.
	 */
	public static final Icon CHEATS_ICON = new Icon()
	{
		@Override
		public void paintIcon(Component c, Graphics g, int x, int y)
		{
			Color origColor = g.getColor();
			boolean enabled = c == null || c.isEnabled();

			g.setColor(isDarkTheme(c) ? (enabled ? DARKER_GRAY : Color.DARK_GRAY) : (enabled ? Color.DARK_GRAY : Color.GRAY));
			// Both dark ovals come first. Then red and white ovals one pixel smaller are drawn at
			// the same origins, leaving a dark rim on their right and bottom.
			g.fillOval(x+1, y + 4, 8, 8);
			g.fillOval(x+8, y + 4, 8, 8);

			g.setColor(Color.RED);
			g.fillOval(x+1, y + 4, 7, 7);

			g.setColor(Color.WHITE);
			g.fillOval(x+8, y + 4, 7, 7);

			g.setColor(origColor);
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


	public static final Icon MEMORY_TRACER_ICON = new Icon()
	{
		@Override
		public void paintIcon(Component c, Graphics g, int x, int y)
		{
			Color origColor = g.getColor();
			boolean enabled = c == null || c.isEnabled();

			g.setColor(enabled ? DARKER_RED : Color.LIGHT_GRAY);
			// The stroke is saved before being widened for the X and restored afterwards, so the
			// dots and the caller keep the original stroke.
			Stroke origStroke = ((Graphics2D) g).getStroke();
			((Graphics2D) g).setStroke(new BasicStroke(2));
			g.drawLine(x+11, y+2, x+16, y+7);
			g.drawLine(x+11, y+7, x+16, y+2);
			((Graphics2D) g).setStroke(origStroke);

			g.setColor(isDarkTheme(c) ? (enabled ? DARKER_GRAY : Color.DARK_GRAY) :
					(enabled ? Color.DARK_GRAY : Color.GRAY));
			// Thirteen 2x2 dots form a zigzag: right to left along y+4, down at y+6, left to right
			// along y+8, down at y+10, then right to left along y+12.
			g.fillRect(x+9, y+4, 2, 2);
			g.fillRect(x+6, y+4, 2, 2);
			g.fillRect(x+3, y+4, 2, 2);
			g.fillRect(x+1, y+6, 2, 2);
			g.fillRect(x+4, y+8, 2, 2);
			g.fillRect(x+7, y+8, 2, 2);
			g.fillRect(x+10, y+8, 2, 2);
			g.fillRect(x+13, y+8, 2, 2);
			g.fillRect(x+15, y+10, 2, 2);
			g.fillRect(x+12, y+12, 2, 2);
			g.fillRect(x+9, y+12, 2, 2);
			g.fillRect(x+6, y+12, 2, 2);
			g.fillRect(x+3, y+12, 2, 2);

			g.setColor(origColor);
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


	public static final Icon EVENTS_ICON = new Icon()
	{
		@Override
		public void paintIcon(Component c, Graphics g, int x, int y)
		{
			Color origColor = g.getColor();
			boolean enabled = c == null || c.isEnabled();

			// Ten vertices alternate between five outer points, (1,7), (8,1), (15,7), (12,15) and
			// (4,15) relative to x,y, and five inner points, tracing a five-pointed star.
			int[] xPoints = new int[] { x + 1, x + 6, x + 8, x + 10, x + 15, x + 10, x + 12, x + 8, x + 4, x + 6 };
			int[] yPoints = new int[] { y + 7, y + 6, y + 1, y + 6, y + 7, y + 9, y + 15, y + 11, y + 15, y + 9 };

			g.setColor(enabled ? Color.YELLOW : Color.GRAY);
			g.fillPolygon(xPoints, yPoints, xPoints.length);
			g.setColor(enabled ? DARK_YELLOW : Color.DARK_GRAY);
			g.drawPolygon(xPoints, yPoints, xPoints.length);

			g.setColor(origColor);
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

}
