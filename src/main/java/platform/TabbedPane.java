/*
 * Stacks a toolbar over a tab pane with an OverlayLayout, both pinned to the top-right corner, so
 * each tab gets its own toolbar drawn over the right end of the tab strip. The toolbar is child 0
 * and the tab pane child 1, and the two lookup methods depend on that order. Per-tab toolbar
 * components and bold title labels sit in two lists that are kept index-aligned with the tabs by
 * addTab and removeAllTabs. A change listener on the tab pane rebuilds the toolbar whenever the
 * selection changes. Colour hooks that return null by default let subclasses recolour the inner
 * pane, which otherwise falls back to its own colours.
 */
package platform;

import common.ImprovedTabbedPaneUI;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.OverlayLayout;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.FontUIResource;
import javax.swing.plaf.TabbedPaneUI;
import javax.swing.plaf.basic.BasicTabbedPaneUI;

public class TabbedPane extends JPanel {
	/**
	 * Takes its foreground from the enclosing panel on every call, so a bold tab label follows the
	 * panel's colour rather than one fixed when it was created.
	 */
	class TabbedPaneLabel extends JLabel {
		
		public TabbedPaneLabel(String text) {
			super(text);
		}
		
		@Override
		public Color getForeground() {
			return TabbedPane.this.getForeground();
		}
	}
	
	/**
	 * Entry i is the bold label for tab i; it is created with the tab's title and used only by
	 * setBold.
	 */
	private final List<JLabel> tabbedPaneLabels = new ArrayList<>();
	/**
	 * Entry i holds the toolbar components of tab i; updateToolBar shows only the selected tab's
	 * list.
	 */
	private final List<List<Component>> toolBarComponents = new ArrayList<>();
	/**
	 * Bold form of the panel font, set by setFont; setBold applies it to the tab labels.
	 */
	private Font boldFont;
	
	public TabbedPane() {
		// The layout passed here is null and is replaced on the next line, because an
		// OverlayLayout needs a reference to the container it lays out.
		super(null, true);
		
		this.setLayout(new OverlayLayout(this));
		
		JToolBar toolBar = new JToolBar() {
			@Override
			public Dimension getMaximumSize() {
				return this.getPreferredSize();
			}
			
			@Override
			public Border getBorder() {
				return null;
			}
			
			@Override
			protected void paintBorder(Graphics g) {
				// The background is set to null below, so it is inherited from the panel; filling
				// the bounds with it hides the tab strip under the toolbar while the toolbar stays
				// non-opaque.
				g.setColor(this.getBackground());
				g.fillRect(0, 0, this.getWidth(), this.getHeight());
			}
		};
		
		toolBar.setFloatable(false);
		toolBar.setOpaque(false);
		toolBar.setBackground(null);
		toolBar.setBorder(null);
		
		toolBar.setAlignmentX(Component.RIGHT_ALIGNMENT);
		toolBar.setAlignmentY(Component.TOP_ALIGNMENT);
		// Added first so it is child 0, which Swing paints on top of the tab pane added after it.
		this.add(toolBar);
		
		JTabbedPane tabbedPane = new JTabbedPane() {
			@Override
			public void setUI(TabbedPaneUI ui) {
				// Any Basic-derived UI from the look and feel is replaced with one whose highlight
				// and shadow colours come from this panel's overridable hooks.
				if (ui instanceof BasicTabbedPaneUI) {
					ui = new ImprovedTabbedPaneUI() {
						@Override
						public Color getLightHighlight() {
							return TabbedPane.this.getLightHighlight();
						}
						
						@Override
						public Color getShadow() {
							return TabbedPane.this.getShadow();
						}
						
						@Override
						public Color getDarkShadow() {
							return TabbedPane.this.getDarkShadow();
						}
						
						@Override
						protected void paintContentBorder(Graphics g, int tabPlacement, int selectedIndex) {
							Color c = (Color)UIManager.getDefaults().remove("TabbedPane.contentAreaColor"); // Making sure that the content of the tab is not painted
							// Passing -1 draws the border as if no tab were selected.
							super.paintContentBorder(g, tabPlacement, -1);
							// Puts the removed default back so other tabbed panes still see it;
							// putting a null value removes the key, which matches the state it was
							// in before.
							UIManager.put("TabbedPane.contentAreaColor", c);
						}
					};
				}
				
				super.setUI(ui);
			}
			
			@Override
			public Dimension getMinimumSize() {
				Dimension result = super.getMinimumSize();
				
				// Non-Basic UIs only get half the minimum height, which lets the panel shrink
				// further.
				if (!(this.getUI() instanceof BasicTabbedPaneUI)) {
					result.height /= 2;
				}
				
				return result;
			}
			
			@Override
			public Color getBackground() {
				Color c = TabbedPane.this.getBackground();
				return (c != null) ? c : super.getBackground();
			}
			
			@Override
			public Color getForeground() {
				Color c = TabbedPane.this.getForeground();
				return (c != null) ? c : super.getForeground();
			}
			
			@Override
			public Color getBackgroundAt(int index) {
				Color c = TabbedPane.this.getBackgroundAt(index);
				return (c != null) ? c : super.getBackgroundAt(index);
			}
			
			@Override
			public Color getForegroundAt(int index) {
				Color c = TabbedPane.this.getForegroundAt(index);
				return (c != null) ? c : super.getForegroundAt(index);
			}
		};
		
		tabbedPane.setAlignmentX(Component.RIGHT_ALIGNMENT);
		tabbedPane.setAlignmentY(Component.TOP_ALIGNMENT);
		this.add(tabbedPane);
		
		tabbedPane.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				TabbedPane.this.updateToolBar();
			}
		});
	}
	
	@Override
	public boolean isOptimizedDrawingEnabled() {
		return false;
	}
	
	private JToolBar getToolBar() {
		// Returns null while fewer than two children exist, for example before the constructor has
		// added both.
		if (this.getComponentCount() < 2) {
			return null;
		}
		
		Component c = this.getComponent(0);
		if (!(c instanceof JToolBar)) {
			return null;
		} else {
			return (JToolBar)c;
		}
	}
	
	private JTabbedPane getTabbedPane() {
		if (this.getComponentCount() < 2) {
			return null;
		}
		
		Component c = this.getComponent(1);
		if (!(c instanceof JTabbedPane)) {
			return null;
		} else {
			return (JTabbedPane)c;
		}
	}
	
	/**
	 * Clears the toolbar and refills it from the list of the selected tab. With no selection
	 * (index -1), or an index past the list, the toolbar is left empty. revalidate is needed
	 * because the toolbar's preferred size, and so its overlay bounds, change with its contents.
	 */
	void updateToolBar() {
		JToolBar toolBar = this.getToolBar();
		
		toolBar.removeAll();
		
		int index = this.getTabbedPane().getSelectedIndex();
		if ((index >= 0) && (index < this.toolBarComponents.size())) {
			List<Component> components = this.toolBarComponents.get(index);
			for (Component component : components) {
				toolBar.add(component);
			}
		}
		
		toolBar.revalidate();
	}
	
	public void addTab(String title, Component component) {
		this.getTabbedPane().addTab(title, component);
		
		// Appending to both lists keeps them index-aligned with the tab just added. This only
		// holds because tabs are added through these methods.
		this.toolBarComponents.add(new ArrayList<Component>());
		this.tabbedPaneLabels.add(new TabbedPaneLabel(title));
	}
	
	public void addTab(String title, Icon icon, Component component) {
		this.getTabbedPane().addTab(title, icon, component);
		
		this.toolBarComponents.add(new ArrayList<Component>());
		this.tabbedPaneLabels.add(new TabbedPaneLabel(title));
	}
	
	public void addTab(String title, Icon icon, Component component, String tips) {
		this.getTabbedPane().addTab(title, icon, component, tips);
		
		this.toolBarComponents.add(new ArrayList<Component>());
		this.tabbedPaneLabels.add(new TabbedPaneLabel(title));
	}
	
	public void removeAllTabs() {
		this.getTabbedPane().removeAll();
		this.toolBarComponents.clear();
		this.tabbedPaneLabels.clear();
	}
	
	public void addToolBarComponent(int index, Component component) {
		// A null background makes the component inherit the toolbar's colour, and making it
		// non-opaque lets the area filled by paintBorder show through.
		component.setBackground(null);
		
		if (component instanceof JComponent) {
			((JComponent)component).setOpaque(false);
		}
		// Plain buttons lose their painted border, while toggle buttons keep theirs.
		if ((component instanceof AbstractButton) && !(component instanceof JToggleButton)) {
			((AbstractButton)component).setBorderPainted(false);
		}
		
		// Index must be an existing tab, or the list lookup throws IndexOutOfBoundsException.
		this.toolBarComponents.get(index).add(component);
		
		// The toolbar is rebuilt only when the component goes to the visible tab; other tabs pick
		// it up on their next selection.
		if (this.getTabbedPane().getSelectedIndex() == index) {
			this.updateToolBar();
		}
	}
	
	public void setBold(int index, boolean set) {
		// Setting bold installs the tab's label as its tab component, while clearing it installs
		// null so the pane draws the plain title again.
		JLabel label = set ? this.tabbedPaneLabels.get(index) : null;
		
		// Fonts are compared by reference, so the font is set only when the label does not already
		// hold the current bold font.
		if ((label != null) && (label.getFont() != this.boldFont)) {
			label.setFont(this.boldFont);
		}
		
		this.getTabbedPane().setTabComponentAt(index, label);
	}
	
	public boolean hasBasicTabbedPaneUI() {
		JTabbedPane tabbedPane = this.getTabbedPane();
		if ((tabbedPane == null) || !(tabbedPane.getUI() instanceof BasicTabbedPaneUI)) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Returns null by default, which makes the UI fall back to its own colour; subclasses override
	 * these hooks to recolour.
	 */
	public Color getLightHighlight() {
		return null;
	}
	
	public Color getShadow() {
		return null;
	}
	
	public Color getDarkShadow() {
		return null;
	}
	
	public Color getBackgroundAt(int index) {
		return null;
	}
	
	public Color getForegroundAt(int index) {
		return null;
	}
	
	public int getSelectedIndex() {
		return this.getTabbedPane().getSelectedIndex();
	}
	
	public void setSelectedIndex(int index) {
		this.getTabbedPane().setSelectedIndex(index);
	}
	
	public Component getSelectedComponent() {
		return this.getTabbedPane().getSelectedComponent();
	}
	
	public int getTabCount() {
		return this.getTabbedPane().getTabCount();
	}
	
	public void addChangeListener(ChangeListener listener) {
		this.getTabbedPane().addChangeListener(listener);
	}
	
	@Override
	public void setFont(Font font) {
		super.setFont(font);
		
		if (font != null) {
			this.boldFont = font.deriveFont(Font.BOLD);
			// Keeps the UIResource marker, so a look-and-feel change treats the bold font as a
			// default it may replace, just as it treats the source font.
			if (font instanceof FontUIResource) {
				this.boldFont = new FontUIResource(this.boldFont);
			}
		}
	}
}
