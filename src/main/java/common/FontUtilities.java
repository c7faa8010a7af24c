package common;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.font.FontRenderContext;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.swing.SwingUtilities;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;

/**
 * Utility class for font stuff.
 * 
 */
public final class FontUtilities {
	
	/**
	 * Static helpers only; the class is never instantiated.
	 */
	private FontUtilities() {
	}
	
	
	/**
	 * Returns the current default font.
	 * <p>If a default font is set using {@link #scaleFonts(float)} or
	 * {@link #setDefaultFontSize(int)},
	 * this method returns the proper default font.
	 * <br>Otherwise, this method may or may not return the actual default font,
	 * depending on whether a proper default font could be determined.
	 * 
	 * @return the default font.
	 */
	public static Font getDefaultFont() {
		Font f=UIManager.getFont("defaultFont");
		// Falls back to the label font when the look and feel defines no "defaultFont" key. The
		// result can still be null, and the size getters below then throw.
		if (f==null) f=UIManager.getFont("Label.font");
		return f;
	}
	
	/**
	 * Returns the current default font size.
	 * <p>If a default font is set using {@link #scaleFonts(float)} or
	 * {@link #setDefaultFontSize(int)},
	 * this method returns the proper default font size.
	 * <br>Otherwise, this method may or may not return the actual default font size,
	 * depending on whether a proper default font could be determined.
	 * 
	 * @return the default font size.
	 */
	public static int getDefaultFontSize() {
		return getDefaultFont().getSize();
	}
	
	/**
	 * Sets the default font size for the whole GUI.
	 * <p>This is done by calling {@link #scaleFonts(float)} with an appropriate scaling factor.
	 * 
	 * @param size the new default font size.
	 */
	public static void setDefaultFontSize(int size) {
		// The factor is the new size over the current one. For example, a size of 18 with a 12pt
		// default gives 1.5.
		scaleFonts(size/getDefaultFont().getSize2D());
	}

	/**
	 * Multiplies the sizes of all fonts by a certain factor.
	 * 
	 * @param factor the scaling factor.
	 */
	public static void scaleFonts(float factor) {
		// Factors within 0.001 of 1 are skipped, so a no-op call rewrites no defaults and triggers
		// no UI refresh.
		if (Math.abs(factor-1.0f)>0.001f) {
			UIDefaults defaults=UIManager.getDefaults();
			final Enumeration enumeration=defaults.keys();
			// Records keys already handled so that a key enumerated twice is scaled only once.
			final Set set=new HashSet();
			while(enumeration.hasMoreElements()) {
				Object key=enumeration.nextElement();
				Object value=UIManager.get(key);
				if (set.add(key) && value instanceof Font) {
					Font f=(Font)value;
					// Sizes are rounded to whole points, so repeated scaling can drift: 13pt times
					// 1.5 gives 19.5, stored as 20. Wrapping in FontUIResource marks the value as
					// a look-and-feel default.
					defaults.put(key,new FontUIResource(f.getName(),f.getStyle(),Math.round(f.getSize2D()*factor)));
				}
			}
			updateComponentTreeUI();
		}
	}
	
	/**
	 * Returns the current table font size (just the size).
	 * The table font is a reliable indicator of the default GUI font size.
	 * 
	 * @return the current table font size in pt.
	 */
	public static int getTableFontSize() {
		Font f=UIManager.getFont("Table.font");
		// Throws NullPointerException when no "Table.font" entry exists. The same applies to
		// getTableFontName.
		return f.getSize();
	}
	
	/**
	 * Sets the size of the table font.
	 * 
	 * @param size the new font size in pt.
	 */
	public static void setTableFontSize(int size) {
		UIDefaults defaults=UIManager.getDefaults();
		final Enumeration enumeration=defaults.keys();
		while(enumeration.hasMoreElements()) {
			Object key=enumeration.nextElement();
			Object value=UIManager.get(key);
			// Only the "Table.font" entry is rewritten. If it is absent, nothing changes, but the
			// UI is still refreshed.
			if (key.equals("Table.font")) {
				Font f=(Font)value;
				defaults.put(key,new FontUIResource(f.getName(),f.getStyle(),size));
			}
		}
		updateComponentTreeUI();
	}
	
	/**
	 * Returns the name of the current table font.
	 * 
	 * @return the name of the current table font.
	 */
	public static String getTableFontName() {
		Font f=UIManager.getFont("Table.font");
		return f.getName();
	}
	
	/**
	 * Sets the table font.
	 * 
	 * @param name the new font name.
	 */
	public static void setTableFont(String name) {
		UIDefaults defaults=UIManager.getDefaults();
		final Enumeration enumeration=defaults.keys();
		while(enumeration.hasMoreElements()) {
			Object key=enumeration.nextElement();
			Object value=UIManager.get(key);
			if (key.equals("Table.font")) {
				Font f=(Font)value;
				defaults.put(key,new FontUIResource(name,f.getStyle(),f.getSize()));
			}
		}
		updateComponentTreeUI();
	}

	/**
	 * Updates the GUI after a font change.
	 */
	private static void updateComponentTreeUI() {
		for (Window w : Window.getOwnerlessWindows()) {
			// Owned windows are refreshed before their owner, but only if they are showing. Hidden
			// owned windows keep their old fonts.
			for (Window ww : w.getOwnedWindows()) if (ww.isShowing()) SwingUtilities.updateComponentTreeUI(ww);
			SwingUtilities.updateComponentTreeUI(w);
		}
	}
	
	/**
	 * Returns an {@code Iterable} for receiving all monospace font names.
	 * @return the {@code Iterable} for receiving all monospace font names
	 */
	public static Iterable<String> getMonospaceFontNames () {
		final String[] availableFontFamilyNames=GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
		return new Iterable<String>() {
			@Override public Iterator<String> iterator() {
				// The size is read once per iterator, so every candidate is measured at the
				// default size current when iteration starts.
				final int defaultFontSize=FontUtilities.getDefaultFontSize();
				return new Iterator<String>() {
					private int index;
					// Looks one element ahead so that hasNext only tests for null.
					private String nextName=findNext();

					@Override public boolean hasNext() {return nextName!=null;}

					@Override public String next() {
						String name=nextName;
						nextName=findNext();
						return name;
					}

					private String findNext() {
						while(true) {
							if (index>=availableFontFamilyNames.length) return null;
							String name=availableFontFamilyNames[index++];
							// The logical "Monospaced" family is excluded, so only physical
							// families are yielded.
							if (!"Monospaced".equals(name) && isMonospace(new Font(name,Font.PLAIN,defaultFontSize))) return name;
						}
					}
				};
			}
		};
	}
	
	/**
	 * Converts the given font to a monospace font if it is not already (if this can be detected).
	 * @param font the font to be processed
	 * @return the converted font
	 */
	public static Font ensureMonospaceFont (Font font) {
		// Null input is returned as is. A FontUIResource stays a FontUIResource, so it is still
		// treated as a look-and-feel default.
		if (font==null || isMonospace(font)) return font;
		else return font instanceof FontUIResource
				? new FontUIResource("Monospaced",font.getStyle(),font.getSize())
				: new Font("Monospaced",font.getStyle(),font.getSize());
	}
	
	/**
	 * Checks if the given font is (likely to be) a monospace font.
	 * 
	 * @param font the font to be tested
	 * @return {@code true} if the given font is determined to be a monospace font
	 */
	static boolean isMonospace (Font font) {
		// Fonts that cannot display 'W' or the apostrophe, or that have 10000 or more glyphs, are
		// never reported as monospace.
		if (font==null || !font.canDisplay('W') || !font.canDisplay('\'') || font.getNumGlyphs()>=10000) return false;
		// Identity transform, without antialiasing and without fractional metrics.
		FontRenderContext frc=new FontRenderContext(null,false,false);
		// Judges only by comparing the width of a wide 'W' with that of a narrow apostrophe.
		if (font.getStringBounds("W",frc).getWidth()!=font.getStringBounds("'",frc).getWidth()) return false;
		return true;
	}
	
	/**
	 * Returns whether a font with a given name is available.
	 * @param fontName the font name to be tested
	 * @return {@code true} if either the Java logical font or a physical font with the given name is available,
	 * 		{@code false} otherwise
	 */
	public static boolean isFontAvailable (String fontName) {
		Font f=new Font(fontName,Font.PLAIN,1);
		// An unresolved name keeps the requested name but gets a fallback family, so the two
		// differ.
		return f.getName().equals(f.getFamily());
	}
	
}
