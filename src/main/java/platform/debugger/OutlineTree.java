/*
 * Panel that shows the debugger's outline in a JTree, with a toolbar of two toggles that hide or
 * show code and data nodes. update asks the Debugger for a fresh OutlineElement tree and wraps it
 * in OutlineTreeNode adapters, which the DefaultTreeModel displays. When the user selects a node,
 * its address, or its row if it has no address, goes to the Debugger. selectNodeByAddress and
 * selectNodeByRow move the selection the other way and raise updatingSelection so the listener
 * does not send the change back. Row height follows the font, and the folder and leaf icons are
 * rescaled to fit it.
 */
package platform.debugger;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class OutlineTree extends JPanel {

  private final Debugger debugger;
  /**
   * Colours and font are read from the enclosing panel on every call, so changing them on the
   * panel restyles the tree.
   */
  private final JTree tree = new JTree() {
    @Override
    public boolean isLargeModel() {
      // Large-model mode lets the UI skip caching each node's size; it relies on the fixed row
      // height set in doLayout.
      return true;
    }

    @Override
    public Color getForeground() {
      return OutlineTree.this.getForeground();
    }

    @Override
    public Color getBackground() {
      return OutlineTree.this.getTreeBackground();
    }

    @Override
    public Font getFont() {
      return OutlineTree.this.getFont();
    }

    @Override
    public void doLayout() {
      // Measures a row holding the text Outline at row -1, for which the renderer removes the
      // icon, so the height comes from the font alone and the icons are then scaled to it.
      setRowHeight(getCellRenderer().getTreeCellRendererComponent(this, "Outline", false, false, false, -1, false).getPreferredSize().height);
      super.doLayout();
    }

    @Override
    public void setRowHeight(int rowHeight) {
      // Non-positive heights are ignored, so JTree's variable-height mode is never entered here.
      if (rowHeight > 0) {
        super.setRowHeight(rowHeight);
        if (getCellRenderer() != null) {
          // Icons are kept two pixels shorter than the row and are rescaled only when their height
          // differs; e.g. 16 px default icons and a 20 px row give scale 18/16 = 1.125, turning a
          // 16 by 16 icon into 18 by 18.
          if (getMaxIconHeight() != rowHeight - 2) {
            // Set the icon to the corresponding size
            try {
              float scale = ((float) rowHeight - 2) / getMaxDefaultIconHeight();
              scaleIcons(scale);
            } catch (Exception ex) {
              ex.printStackTrace();
            }
          }
        }
      }
    }

    private int getMaxIconHeight() {
      DefaultTreeCellRenderer renderer = (DefaultTreeCellRenderer)getCellRenderer();
      if (renderer == null) {
        return 0;
      }
      return Math.max(getIconHeight(renderer.getOpenIcon()), Math.max(getIconHeight(renderer.getClosedIcon()), getIconHeight(renderer.getLeafIcon())));
    }

    private int getIconHeight(Icon icon) {
      if (icon == null) {
        return 0;
      }
      return icon.getIconHeight();
    }

    private int getMaxDefaultIconHeight() {
      DefaultTreeCellRenderer renderer = (DefaultTreeCellRenderer)getCellRenderer();
      if (renderer == null) {
        return 0;
      }
      return Math.max(getIconHeight(renderer.getDefaultOpenIcon()), Math.max(getIconHeight(renderer.getDefaultClosedIcon()), getIconHeight(renderer.getDefaultLeafIcon())));
    }

    private Icon scaleIcon(Icon icon, float scale) {
      if (icon == null) {
        return null;
      }
      // A float-to-int cast saturates at Integer.MAX_VALUE, so an infinite scale (default icon
      // height 0) or a huge one returns the icon unchanged instead of allocating an image.
      if (((int)(icon.getIconWidth() * scale) >= Integer.MAX_VALUE) || ((int)(icon.getIconHeight() * scale) >= Integer.MAX_VALUE)) {
        // Too big to scale...
        return icon;
      }
      // Paints the original icon through a scaled Graphics2D into a transparent ARGB image of the
      // rounded scaled size.
      BufferedImage img = new BufferedImage(Math.round(icon.getIconWidth() * scale), Math.round(icon.getIconHeight() * scale), BufferedImage.TYPE_INT_ARGB);
      Graphics2D g2d = img.createGraphics();
      g2d.scale(scale, scale);
      icon.paintIcon(this, g2d, 0, 0);
      g2d.dispose();
      return new ImageIcon(img);
    }

    private void scaleIcons(float scale) {
      DefaultTreeCellRenderer renderer = (DefaultTreeCellRenderer)getCellRenderer();
      if (renderer == null) {
        return;
      }
      // Always scales from the look-and-feel default icons, so repeated resizes never compound; an
      // icon that is currently null stays null.
      if (renderer.getOpenIcon() != null) {
        renderer.setOpenIcon(scaleIcon(renderer.getDefaultOpenIcon(), scale));
      }
      if (renderer.getClosedIcon() != null) {
        renderer.setClosedIcon(scaleIcon(renderer.getDefaultClosedIcon(), scale));
      }
      if (renderer.getLeafIcon() != null) {
        renderer.setLeafIcon(scaleIcon(renderer.getDefaultLeafIcon(), scale));
      }
    }
  };
  /**
   * Wrapper of the last generated outline, replaced on every update.
   */
  OutlineTreeNode root;
  /**
   * True while selectNode changes the selection, telling the selection listener to skip the
   * change.
   */
  boolean updatingSelection;
  private boolean codeNodesVisible = true;
  private boolean dataNodesVisible = true;

  public void selectNodeByAddress(int address) {
    selectNodeByAddress(root, address);
  }

  /**
   * Depth-first with children in order, skipping the root; the first node with a matching address
   * is selected and true stops the search, while no match leaves the selection as it is.
   */
  private boolean selectNodeByAddress(OutlineTreeNode outlineTreeNode, int address) {
    if (outlineTreeNode != root) {
      if (outlineTreeNode.getAddress() == address) {
        selectNode(outlineTreeNode);
        return true;
      }
    }
    for (OutlineTreeNode child : outlineTreeNode.getChildren()) {
      if (selectNodeByAddress(child, address)) {
        return true;
      }
    }
    return false;
  }

  public void selectNodeByRow(int row) {
    OutlineTreeNode node = findNodeByRow(root, row, root);
    selectNode(node);
  }

  /**
   * Returns the node whose row equals the target, or else the node with the largest row below it,
   * with the root as the fallback; children are checked before their parent. E.g. children at rows
   * 10, 25 and 40 under a root at row -1, target 30: 10 and then 25 become the best match, 40 is
   * above the target, so the node at row 25 is returned.
   */
  private OutlineTreeNode findNodeByRow(OutlineTreeNode parent, int row, OutlineTreeNode bestMatch) {
    for (OutlineTreeNode child : parent.getChildren()) {
      bestMatch = findNodeByRow(child, row, bestMatch);
      if (bestMatch.getRow() == row) {
        return bestMatch;
      }
    }
    if ((row >= parent.getRow()) && (parent.getRow() > bestMatch.getRow())) {
      return parent;
    }
    return bestMatch;
  }

  /**
   * Builds the path from the root down to the node, selects it and scrolls it into view.
   */
  private void selectNode(OutlineTreeNode outlineTreeNode) {
    updatingSelection = true;
    TreePath path = new TreePath(outlineTreeNode.getPathToRoot());
    tree.setSelectionPath(path);
    tree.scrollPathToVisible(path);
    updatingSelection = false;
  }

  public boolean update() {
    TreePath selectedTreePath = tree.getSelectionPath();
    // The current visibility flags decide which nodes generateOutline includes.
    root = new OutlineTreeNode(debugger.generateOutline(codeNodesVisible, dataNodesVisible));
    ((DefaultTreeModel)tree.getModel()).setRoot(root);
    // The previously selected node object is passed to selectNode again after the model receives
    // the new root.
    Object toSelect = (selectedTreePath != null) ? selectedTreePath.getLastPathComponent() : null;
    if (toSelect instanceof OutlineTreeNode) {
      OutlineTreeNode treeNode = (OutlineTreeNode)toSelect;
      selectNode(treeNode);
    }
    tree.repaint();
    // Always reports true.
    return true;
  }

  public void printTree() {
    printTree(root, 0);
  }

  /**
   * Debug dump to standard output, indented two spaces per level.
   */
  private static void printTree(OutlineTreeNode node, int level) {
    for (int i = 0; i < level; ++i) {
      System.out.print("  ");
    }
    System.out.println(node);
    for (OutlineTreeNode child : node.getChildren()) {
      printTree(child, level + 1);
    }
  }

  public void setCodeNodesVisible(boolean visible) {
    // Each toggle rebuilds the whole tree.
    codeNodesVisible = visible;
    update();
  }

  public void setDataNodesVisible(boolean visible) {
    dataNodesVisible = visible;
    update();
  }

  /**
   * Adapts an OutlineElement to Swing's TreeNode. The constructor wraps the element's whole
   * subtree recursively, so children added to elements later do not appear until the next update.
   */
  private class OutlineTreeNode implements TreeNode {

    private final OutlineTreeNode parent;
    private final OutlineElement outlineElement;
    private ArrayList<OutlineTreeNode> children;

    private OutlineTreeNode(OutlineElement outlineElement, OutlineTreeNode parent) {
      this.parent = parent;
      this.outlineElement = outlineElement;
      if (outlineElement != null) {
        children = new ArrayList<>();
        for (OutlineElement child : outlineElement.getChildren()) {
          children.add(new OutlineTreeNode(child, this));
        }
      }
    }

    public OutlineTreeNode(OutlineElement outlineElement) {
      this(outlineElement, null);
    }

    @Override
    public Enumeration<OutlineTreeNode> children() {
      return Collections.enumeration(getChildren());
    }

    public ArrayList<OutlineTreeNode> getChildren() {
      if (children == null) {
        children = new ArrayList<>();
        for (OutlineElement child : outlineElement.getChildren()) {
          children.add(new OutlineTreeNode(child, this));
        }
      }
      return children;
    }

    public int getAddress() {
      return outlineElement.getAddress();
    }

    public int getRow() {
      return outlineElement.getRow();
    }

    public char getIconChar() {
      return outlineElement.getIconChar();
    }

    public TreeNode[] getPathToRoot() {
      return getPathToRoot(this, 0);
    }

    /**
     * Counts the depth on the way up, allocates the array once it passes the root (node null), and
     * fills the array from the end on the way back. E.g. for a node two levels below the root,
     * depth reaches 3: the root goes to index 0, its child to 1 and the node to 2.
     */
    private TreeNode[] getPathToRoot(TreeNode node, int depth) {
      if (node == null) {
        return new TreeNode[depth];
      } else {
        ++depth;
        TreeNode[] path = getPathToRoot(node.getParent(), depth);
        path[path.length - depth] = node;
        return path;
      }
    }

    @Override
    public boolean getAllowsChildren() {
      return true;
    }

    @Override
    public TreeNode getChildAt(int i) {
      return getChildren().get(i);
    }

    @Override
    public int getChildCount() {
      return getChildren().size();
    }

    @Override
    public int getIndex(TreeNode tn) {
      // Returns -1 when tn is not a child of this node.
      return getChildren().indexOf(tn);
    }

    @Override
    public TreeNode getParent() {
      return parent;
    }

    @Override
    public boolean isLeaf() {
      // Nodes without children draw as leaves, although every node allows children.
      return getChildren().isEmpty();
    }

    @Override
    public String toString() {
      if (parent == null) {
        // Root node
        return "Outline";
      } else {
        return outlineElement.toString();
      }
    }
  }

  /**
   * The tree and its renderer take their colours from these three methods; they return null here,
   * and a subclass can override them.
   */
  public Color getTreeBackground() {
    return null;
  }

  public Color getSelectionForeground() {
    return null;
  }

  public Color getSelectionBackground() {
    return null;
  }

  public OutlineTree(Debugger debugger) {
    this.debugger = debugger;

    // Builds the first root before the listeners and the renderer are attached.
    update();
    // Add select listener to the tree
    JTree jTree = tree;
    jTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
    jTree.getSelectionModel().addTreeSelectionListener(new TreeSelectionListener() {
      @Override
      public void valueChanged(TreeSelectionEvent evt) {
        // Handles user selections only: changes made by selectNode are skipped, and the root is
        // ignored.
        if (!updatingSelection) {
          TreePath path = tree.getSelectionPath();
          if (path != null) {
            Object selectedComponent = path.getLastPathComponent();
            if ((selectedComponent != root) && (selectedComponent instanceof OutlineTreeNode)) {
              OutlineTreeNode node = (OutlineTreeNode)selectedComponent;
              int address = node.getAddress();
              // Elements with address -1 make the debugger navigate by row instead.
              if (address >= 0) {
                debugger.setSelectedAddress(address);
              } else {
                debugger.setSelectedRow(node.getRow());
              }
            }
          }
        }
      }
    });
    // Popups are handled on both press and release because the platform decides which of them
    // reports isPopupTrigger.
    tree.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseReleased(MouseEvent evt) {
        // Show the pop up menu
        if (evt.isPopupTrigger()) {
          // Set the selection first
          TreePath path = tree.getClosestPathForLocation(evt.getX(), evt.getY());
          // Selecting first also fires the selection listener, so the debugger moves to the node
          // before the menu opens.
          tree.setSelectionPath(path);
          if (path != null) {
            Object selectedComponent = path.getLastPathComponent();
            if ((selectedComponent != root) && (selectedComponent instanceof OutlineTreeNode)) {
              debugger.showPopupMenu(tree, evt.getPoint());
            }
          }
        }
      }

      @Override
      public void mousePressed(MouseEvent evt) {
        // Show the pop up menu
        if (evt.isPopupTrigger()) {
          // Set the selection first
          TreePath path = tree.getClosestPathForLocation(evt.getX(), evt.getY());
          tree.setSelectionPath(path);
          if (path != null) {
            Object selectedComponent = path.getLastPathComponent();
            if ((selectedComponent != root) && (selectedComponent instanceof OutlineTreeNode)) {
              debugger.showPopupMenu(tree, evt.getPoint());
            }
          }
        }
      }
    });
    tree.setCellRenderer(new DefaultTreeCellRenderer() {
      @Override
      public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
        Component superComp = super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);

        // Non-root nodes get their icon from the debugger, based on the default icon, the leaf
        // state and the element's icon character. The row -1 measuring call from doLayout has its
        // icon removed.
        if ((value instanceof OutlineTreeNode) && (value != root)) {
          OutlineTreeNode outline = (OutlineTreeNode)value;
          Icon drawn = getIcon();
          Icon substitute = debugger.getDefaultIcon(drawn, leaf, outline.getIconChar());
          setIcon(substitute);
        } else if (row < 0) {
          setIcon(null);
        }

        return superComp;
      }

      @Override
      public Color getTextSelectionColor() {
        return getSelectionForeground();
      }

      @Override
      public Color getTextNonSelectionColor() {
        return tree.getForeground();
      }

      @Override
      public Color getBackgroundSelectionColor() {
        return getSelectionBackground();
      }

      @Override
      public Color getBackgroundNonSelectionColor() {
        return tree.getBackground();
      }

      @Override
      public Font getFont() {
        return tree.getFont();
      }
    });

    // Remove the actions bound to the menu shortcut key with the left/right arrows
    for (Object actionMapKey : tree.getActionMap().getParent().keys()) {
      // The shortcut key is the platform menu modifier (Ctrl on most systems, Command on macOS);
      // keys() returns an array, so removing entries while looping over it is allowed.
      Action action = tree.getActionMap().getParent().get(actionMapKey);
      if (action.equals(tree.getActionForKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask())))
          || action.equals(tree.getActionForKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask())))) {
        tree.getActionMap().getParent().remove(actionMapKey);
      }
    }

    setLayout(new BorderLayout());
    // DebuggerScrollPane is an inner class of Debugger, hence the qualified new.
    add(debugger.new DebuggerScrollPane(tree), BorderLayout.CENTER);

    JToolBar treeBar = new JToolBar() {
      @Override
      protected void paintBorder(Graphics grphcs) {
        // The toolbar is not opaque, so its border painting fills the whole bar with the
        // background colour first.
        grphcs.setColor(getBackground());
        grphcs.fillRect(0, 0, getWidth(), getHeight());
        super.paintBorder(grphcs);
      }
    };
    treeBar.setOpaque(false);
    treeBar.setBackground(null);
    treeBar.setFloatable(false);
    add(treeBar, BorderLayout.PAGE_START);

    Icon closedIcon = ((DefaultTreeCellRenderer)tree.getCellRenderer()).getClosedIcon();
    // Both toggle icons are the closed-folder icon, which the debugger marks with C or D.
    Icon icon = debugger.getDefaultIcon(closedIcon, false, 'C');
    // Starts selected to match the initial true visibility flags.
    final JToggleButton code = new JToggleButton(icon, true);
    code.setFocusable(false);
    code.setOpaque(false);
    code.setBackground(null);
    code.setToolTipText("Toggle visibility of code nodes");
    code.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent ae) {
        setCodeNodesVisible(code.isSelected());
      }
    });
    treeBar.add(code);
    icon = debugger.getDefaultIcon(closedIcon, false, 'D');
    final JToggleButton data = new JToggleButton(icon, true);
    data.setFocusable(false);
    data.setOpaque(false);
    data.setBackground(null);
    data.setToolTipText("Toggle visibility of data nodes");
    data.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent ae) {
        setDataNodesVisible(data.isSelected());
      }
    });
    treeBar.add(data);
  }
}
