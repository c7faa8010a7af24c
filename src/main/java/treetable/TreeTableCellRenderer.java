/*
 * One JTree renders the whole first column. For each cell it records the requested row, and paint
 * shifts the full tree upward so that row lands in the cell. The tree's row height and the table's
 * row height are kept equal in both directions. Node icons are rescaled from the look-and-feel
 * defaults to fit the row, and node labels come from column 0 of the tree table model.
 */
package treetable;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;

/**
 * A TreeTable cell renderer.
 * The tree is rendered as the first column of the table.
 */
public class TreeTableCellRenderer extends JTree implements TableCellRenderer {
	private final TreeTable treeTable;
	
    /** Last table/tree row asked to renderer. */
    protected int visibleRow;

    public TreeTableCellRenderer(final TreeTable treeTable, TreeTableModel model) {
        super(model);
        this.treeTable = treeTable;
        
        // Pushes the tree's initial row height through the override below, so the table's row
        // height and the icon size follow it.
        setRowHeight(getRowHeight());

        setCellRenderer(new DefaultTreeCellRenderer() {
        	
            public Color getTextSelectionColor() {
            	return treeTable.getSelectionForeground();
            }

            public Color getTextNonSelectionColor() {
            	return treeTable.getForeground();
            }

            public Color getBackgroundSelectionColor() {
            	return treeTable.getSelectionBackground();
            }

            public Color getBackgroundNonSelectionColor() {
            	return treeTable.getBackground();
            }

            @Override
            public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
            	// Labels show the model's column-0 value for the node rather than the node object
            	// itself.
            	return super.getTreeCellRendererComponent(tree, ((TreeTableModel)tree.getModel()).getValueAt(value, 0), sel, expanded, leaf, row, hasFocus); 
            }
        });
    }
    
    @Override
    public void setRowHeight(int height) {
    	// Heights of zero or less are ignored entirely.
    	if(height > 0) {
	    	super.setRowHeight(height);
	    	// The null check covers calls made while the JTree constructor runs, before treeTable
	    	// is assigned. The inequality test stops this override and TreeTable.setRowHeight from
	    	// calling each other endlessly.
	    	if(treeTable != null && treeTable.getRowHeight() != height) {
	    		treeTable.setRowHeight(height);
	    	}
	        // Icons target the row height minus 2, so 16-pixel default icons in a 26-pixel row get
	        // a scale of 24/16 = 1.5. Scaling always starts from the default icons, so repeated
	        // calls do not compound. It is skipped when the tallest current icon already matches
	        // the target.
	        if(getCellRenderer() != null && getMaxIconHeight() != height - 2) {
	        	try {
	        		scaleIcons((height - 2) / (float)getMaxDefaultIconHeight());
	        	} catch(Exception e) {
	        		e.printStackTrace();
	        	}
	        }
    	}
    }
    
    private int getMaxIconHeight() {
    	DefaultTreeCellRenderer renderer = (DefaultTreeCellRenderer)getCellRenderer();
    	if(renderer == null) {
    		return 0;
    	}
    	return Math.max(getIconHeight(renderer.getOpenIcon()), Math.max(getIconHeight(renderer.getClosedIcon()), getIconHeight(renderer.getLeafIcon())));
    }
    private static int getIconHeight(Icon icon) {
    	if(icon == null) {
    		return 0;
    	}
    	return icon.getIconHeight();
    }
    private int getMaxDefaultIconHeight() {
    	DefaultTreeCellRenderer renderer = (DefaultTreeCellRenderer)getCellRenderer();
    	if(renderer == null) {
    		return 0;
    	}
    	return Math.max(getIconHeight(renderer.getDefaultOpenIcon()), Math.max(getIconHeight(renderer.getDefaultClosedIcon()), getIconHeight(renderer.getDefaultLeafIcon())));
    }
    private Icon scaleIcon(Icon icon, float scale) {
    	// A huge or infinite scale, such as when the default icons are 0 pixels high, casts to
    	// Integer.MAX_VALUE and leaves the icon unscaled.
    	if(icon != null && (int)(icon.getIconWidth()*scale) < Integer.MAX_VALUE && (int)(icon.getIconHeight()*scale) < Integer.MAX_VALUE) {
    		BufferedImage bi = new BufferedImage(Math.round(icon.getIconWidth()*scale), Math.round(icon.getIconHeight()*scale), BufferedImage.TYPE_INT_ARGB);
        	Graphics2D g = bi.createGraphics();
        	// The graphics are scaled so the icon, painted at its own size, fills the enlarged
        	// image.
        	g.scale(scale, scale);
        	icon.paintIcon(this, g, 0, 0);
        	g.dispose();
        	return new ImageIcon(bi);
    	} else {
    		return icon;
    	}
    }
    private void scaleIcons(float scale) {
    	DefaultTreeCellRenderer renderer = (DefaultTreeCellRenderer)getCellRenderer();
    	if(renderer != null) {
    		// Only icons that are currently shown are rescaled, so icons hidden by setHideIcons
    		// stay hidden.
    		if(renderer.getOpenIcon() != null) {
    			renderer.setOpenIcon(scaleIcon(renderer.getDefaultOpenIcon(), scale));
    		}
    		if(renderer.getClosedIcon() != null) {
    			renderer.setClosedIcon(scaleIcon(renderer.getDefaultClosedIcon(), scale));
    		}
    		if(renderer.getLeafIcon() != null) {
    			renderer.setLeafIcon(scaleIcon(renderer.getDefaultLeafIcon(), scale));
    		}
    	}
    }
    
    public void setHideIcons(boolean hide) {
    	DefaultTreeCellRenderer renderer = (DefaultTreeCellRenderer)getCellRenderer();
    	if(renderer != null) {
    		renderer.setOpenIcon(hide ? null : renderer.getDefaultOpenIcon());
    		renderer.setClosedIcon(hide ? null : renderer.getDefaultClosedIcon());
    		renderer.setLeafIcon(hide ? null : renderer.getDefaultLeafIcon());
    		// Row height is then recomputed from the renderer's preferred height for row 0's
    		// value, so rows shrink or grow with the icons.
    		setRowHeight(getCellRenderer().getTreeCellRendererComponent(this, treeTable.getValueAt(0, 0), false, false, false, 0, false).getPreferredSize().height);
    	}
    }

    /**
     * Overridden to set the row height to the preferred height of the cell renderer.
     */
    public void doLayout() {
    	// Sizes rows to the renderer's preferred height before the normal layout runs.
    	setRowHeight(getCellRenderer().getTreeCellRendererComponent(this, treeTable.getValueAt(0, 0), false, false, false, 0, false).getPreferredSize().height);
        super.doLayout();
    }

    /**
     * Overridden to always place the tree at the top, spanning the full height of the table.
     */
	public void setBounds(int x, int y, int w, int h) {
        // The tree always sits at y 0 and is as tall as the table, so every row can be painted and
        // then moved into place by paint.
        super.setBounds(x, 0, w, treeTable.getHeight());
    }

    /**
     * Subclassed to translate the graphics such that the last visible row will be drawn at 0.
     */
    public void paint(Graphics g) {
        // For row 3 with 20-pixel rows, the tree is shifted up 60 pixels, which puts row 3 at the
        // top of the cell being painted.
        g.translate(0, -visibleRow * getRowHeight());
        super.paint(g);
    }

    /**
     * TableCellRenderer method. Overridden to update the visible row.
     */
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        if(isSelected) {
            setForeground(table.getSelectionForeground());
            setBackground(table.getSelectionBackground());
        }
        else {
            setForeground(table.getForeground());
            setBackground(table.getBackground());
        }

        setFont(table.getFont());

        // The preferred width adds the row's indentation to the label width, so an 80-pixel label
        // at x 36 gives 116.
        if(column == 0) {
        	TreePath path = this.getPathForRow(row);
        	Rectangle pathBounds = getUI().getPathBounds(this, path);
        	if(pathBounds != null) {
	        	Dimension preferredSize = getCellRenderer().getTreeCellRendererComponent(this, value, isSelected, false, false, row, hasFocus).getPreferredSize();
	        	preferredSize.width = preferredSize.width + pathBounds.x;
	            setPreferredSize(preferredSize);
        	}
        }
        
        // Stored last so that the paint call that follows shifts the tree to this row.
        visibleRow = row;
        return this;
    }
}
