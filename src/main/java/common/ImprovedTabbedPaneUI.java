/*
 * Tab pane UI that paints every tab as unselected, sizes the tab area against at least the pane's
 * current width, and takes its highlight and shadow colours from three getters that subclasses can
 * override. installDefaults keeps the look-and-feel colours, and paint refreshes the inherited
 * colour fields before each paint.
 */
package common;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.LayoutManager;

import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicTabbedPaneUI;

public class ImprovedTabbedPaneUI extends BasicTabbedPaneUI {

	private Color defaultLightHighlight;
	private Color defaultShadow;
	private Color defaultDarkShadow;
	
	@Override
	protected LayoutManager createLayoutManager() {
		return new BasicTabbedPaneUI.TabbedPaneLayout() {
			@Override
			protected int preferredTabAreaHeight(int tabPlacement, int width) {
				// Measuring with the larger width keeps a too-small width from splitting tabs into
				// extra runs and overstating the height.
				return super.preferredTabAreaHeight(tabPlacement, Math.max(width,tabPane.getWidth()));
			}
		};
	}
	
	@Override
	public void paint (Graphics g, JComponent c) {
		Color lightHighlight=getLightHighlight();
		Color shadow=getShadow();
		Color darkShadow=getDarkShadow();
		// A null getter result falls back to the installed colour, so overriding one getter leaves
		// the other two colours unchanged.
		this.lightHighlight=lightHighlight!=null ? lightHighlight : defaultLightHighlight;
		this.shadow=shadow!=null ? shadow : defaultShadow;
		this.darkShadow=darkShadow!=null ? darkShadow : defaultDarkShadow;
		super.paint(g, c);
	}
	
	@Override
	protected void paintTabBackground (Graphics g, int tabPlacement, int tabIndex, int x, int y, int w, int h, boolean isSelected) {
		// Passing false gives the selected tab the same background as the others.
		super.paintTabBackground(g, tabPlacement, tabIndex, x, y, w, h, false);
	}
	
	@Override
	protected void installDefaults() {
		super.installDefaults();
		this.defaultLightHighlight=lightHighlight;
		this.defaultShadow=shadow;
		this.defaultDarkShadow=darkShadow;
	}

	public Color getLightHighlight() {
		return null;
	}
	
	public Color getShadow() {
		return null;
	}
	
	public Color getDarkShadow() {
		return null;
	}

}
