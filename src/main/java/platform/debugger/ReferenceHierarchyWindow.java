/*
 * Shows one Z80 disassembler reference and the references under it as a tree in a single shared
 * dialog, letting the user jump the debugger to any entry. The static open methods either build
 * the dialog or swap a fresh model into the existing tree, then pick the starting selection. Tree
 * nodes wrap references and build their children only when the tree first asks for them. Colours,
 * fonts and icons all come from the debugger, and icons are rescaled whenever the row height
 * changes. A double-click sends the chosen address to the debugger view matching the reference
 * kind.
 */
package platform.debugger;

import disassembler.Z80Disassembler;
import disassembler.Z80Disassembler.Reference;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import platform.Emulicious;

public class ReferenceHierarchyWindow extends JDialog {
	/**
	 * The one dialog currently open, or null once close has run; open reuses it rather than
	 * stacking dialogs.
	 */
	private static ReferenceHierarchyWindow window;

	final Debugger debugger;

	private ReferenceHierarchyWindow(Window parent, Debugger debugger, Reference reference) {
		setTitle(Emulicious.TITLE + " - Reference Hierarchy");
		setIconImages(parent.getIconImages());

		this.debugger = debugger;

		// The tree subclass keeps icons in step with the row height, which doLayout derives from
		// the current font.
		final JTree tree = new JTree(new ReferenceTreeNode(reference)) {
			@Override
			public void setRowHeight(int height) {
				// Non-positive heights are ignored, so a zero from a measurement never switches
				// the tree to variable row heights.
				if (height > 0) {
					super.setRowHeight(height);
					// The target icon size is the row height less two pixels. With a 20 pixel row
					// and 16 pixel default icons the scale is 18/16 = 1.125. Rescaling is skipped
					// when the current icons already have that height.
					if (getCellRenderer()!=null && getMaxIconHeight()!=height-2) {
						try {
							scaleIcons((height-2) / (float) getMaxDefaultIconHeight());
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}

			private int getMaxIconHeight() {
				DefaultTreeCellRenderer cellRenderer = (DefaultTreeCellRenderer)getCellRenderer();
				
				if (cellRenderer==null) {
					return 0;
				} else {
					return Math.max(getIconHeight(cellRenderer.getOpenIcon()),
							Math.max(getIconHeight(cellRenderer.getClosedIcon()), getIconHeight(cellRenderer.getLeafIcon())));
				}
			}
			
			private int getIconHeight(Icon icon) {
				return icon==null ? 0 : icon.getIconHeight();
			}
			
			// Measures the renderer's default icons rather than its current ones, so the scale is
			// always taken against the unscaled size.
			private int getMaxDefaultIconHeight() {
				DefaultTreeCellRenderer cellRenderer = (DefaultTreeCellRenderer)getCellRenderer();
				
				if (cellRenderer==null) {
					return 0;
				} else {
					return Math.max(getIconHeight(cellRenderer.getDefaultOpenIcon()),
							Math.max(getIconHeight(cellRenderer.getDefaultClosedIcon()),
									 getIconHeight(cellRenderer.getDefaultLeafIcon())));
				}
			}
			
			// Paints the icon into an ARGB image through a scaled graphics transform; a null icon
			// is returned as it is.
			private Icon scaleIcon(Icon icon, final float scale) {
				if (icon!=null && (int)(icon.getIconWidth()*scale)<Integer.MAX_VALUE && (int)(icon.getIconHeight()*scale)<Integer.MAX_VALUE) {
					BufferedImage image = new BufferedImage(Math.round(icon.getIconWidth()*scale), Math.round(icon.getIconHeight()*scale), BufferedImage.TYPE_INT_ARGB);
					Graphics2D g = image.createGraphics();
					g.scale(scale, scale);
					icon.paintIcon(this, g, 0, 0);
					g.dispose();
					icon = new ImageIcon(image);
				}
				return icon;
			}
			
			// Each icon is rebuilt from its default so repeated calls do not compound earlier
			// scaling, and a slot that currently holds null stays empty.
			private void scaleIcons(final float scale) {
				DefaultTreeCellRenderer cellRenderer = (DefaultTreeCellRenderer)getCellRenderer();
				
				if (cellRenderer!=null) {
					if (cellRenderer.getOpenIcon()!=null) {
						cellRenderer.setOpenIcon(scaleIcon(cellRenderer.getDefaultOpenIcon(), scale));
					}
					if (cellRenderer.getClosedIcon()!=null) {
						cellRenderer.setClosedIcon(scaleIcon(cellRenderer.getDefaultClosedIcon(), scale));
					}
					if (cellRenderer.getLeafIcon()!=null) {
						cellRenderer.setLeafIcon(scaleIcon(cellRenderer.getDefaultLeafIcon(), scale));
					}
				}
			}

			@Override
			public boolean isLargeModel() {
				return true;
			}

			@Override
			public Color getForeground() {
				return debugger.getTableForeground();
			}

			@Override
			public Color getBackground() {
				return debugger.getTableBackground();
			}
			
			@Override
			public void doLayout() {
				// The sample value is a plain string and the row is -1, so the renderer clears its
				// icon and the measured height reflects the text alone.
				TreeCellRenderer renderer = getCellRenderer();
				setRowHeight(renderer.getTreeCellRendererComponent(this, "Outline", false, false, false, -1, false).getPreferredSize().height);
				super.doLayout();
			}
		};
		tree.setToggleClickCount(0);    // Clicks never expand or collapse tree nodes
		tree.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// Only even click counts (2, 4, ...) act, so a double-click navigates while a
				// single click just selects.
				if (SwingUtilities.isLeftMouseButton(e)
					&& e.getClickCount()>0 && (e.getClickCount()&1)==0)
				{
					TreePath path = tree.getSelectionPath();
					
					if (path!=null) {
						Object object = path.getLastPathComponent();
						
						if (object instanceof ReferenceTreeNode) {
							ReferenceTreeNode referenceNode = (ReferenceTreeNode)object;
							
							// The reference subtype decides which debugger view receives the
							// address; anything that is not a port, RAM or SRAM reference is
							// treated as a program address.
							if (referenceNode.isPortReference()) {
								debugger.setSelectedPort(referenceNode.getAddress());
							} else if (referenceNode.isRAMreference()) {
								debugger.setSelectedRAMaddress(referenceNode.getAddress());
							} else if (referenceNode.isSRAMreference()) {
								debugger.setSelectedSRAMaddress(referenceNode.getAddress());
							} else {
								debugger.setSelectedAddress(referenceNode.getAddress());
							}
						}
					}
				}
			}
		});
		tree.setCellRenderer(new DefaultTreeCellRenderer() {

			@Override
			public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
				Component component = super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
				
				if (value instanceof ReferenceTreeNode) {
					ReferenceTreeNode referenceNode = (ReferenceTreeNode)value;
					// The base icon set by the superclass (open, closed or leaf, already scaled)
					// is handed to the debugger with a 'C' or 'D' marker.
					setIcon(debugger.getDefaultIcon(getIcon(), leaf, referenceNode.getIconChar()));
				} else if (row<0) {
					setIcon(null);
				}

				return component;
			}
			
			@Override
			public Color getTextSelectionColor() {
				return debugger.getTableSelectionForeground();
			}

			@Override
			public Color getTextNonSelectionColor() {
				return debugger.getTableForeground();
			}

			@Override
			public Color getBackgroundSelectionColor() {
				return debugger.getTableSelectionBackground();
			}

			@Override
			public Color getBackgroundNonSelectionColor() {
				return debugger.getTableBackground();
			}

			@Override
			public Font getFont() {
				return debugger.getFont();
			}
		});

		add(new JScrollPane(tree), BorderLayout.CENTER);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				// Closing goes through the static close so the shared field is cleared and the
				// next open builds a new dialog.
				ReferenceHierarchyWindow.close();
			}
		});
		
		getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
			.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "Close");
		getRootPane().getActionMap().put("Close", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent event) {
				ReferenceHierarchyWindow.close();
			}
		});

		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

		debugger.installRunActions(getRootPane());
	}
	
	private JTree getTree() {
		// Relies on the scroll pane being the first component added to the content pane in the
		// constructor.
		return (JTree)((JScrollPane)getContentPane().getComponent(0)).getViewport().getView();
	}
	
	public static void close() {
		if (window!=null) {
			window.dispose();
			window = null;
		}
	}
	
	public static void open(Window parent, final Debugger debugger, final Reference reference) {
		open(parent, debugger, reference, -1);
	}

	public static void open(Window parent, final Debugger debugger, final Reference reference, final int child) {
		if (window==null) {
			window = new ReferenceHierarchyWindow(parent, debugger, reference);
		} else {
			JTree tree = window.getTree();
			
			// A throwaway JTree wraps the new root in a tree model; the node is created through
			// the existing window because it needs that window's debugger.
			tree.setModel(new JTree(window.new ReferenceTreeNode(reference)).getModel());
		}
		
		// The root is row 0 and its children follow in order, so child i sits at row 1+i. The
		// first child whose address matches is selected; if none matches, no selection is made.
		if (child>=0) {
			List<Reference> children = new ArrayList<>(reference.getChildren());
			for (int i=0; i<children.size(); ++i) {
				if (children.get(i).getAddress()==child) {
					window.getTree().setSelectionRow(1+i);
					break;
				}
			}
		} else {
			window.getTree().setSelectionRow(0);
		}
		window.pack();
		window.setLocationRelativeTo(parent);
		window.setVisible(true);
	}
	
	/**
	 * Adapts a Reference to the Swing tree node interface; the root has a null parent.
	 */
	private class ReferenceTreeNode implements TreeNode {
		private final ReferenceTreeNode parent;
		private final Reference reference;
		private ArrayList<ReferenceTreeNode> children;

		private ReferenceTreeNode(Reference reference, ReferenceTreeNode parent) {
			this.parent = parent;
			this.reference = reference;
		}
		
		public ReferenceTreeNode(Reference reference) {
			this(reference, null);
		}
		
		@Override
		public Enumeration<ReferenceTreeNode> children() {
			return Collections.enumeration(getChildren());
		}
		
		/**
		 * Children are built once and cached, so the tree always gets the same node objects back,
		 * which getIndex and expansion tracking depend on.
		 */
		private ArrayList<ReferenceTreeNode> getChildren() {
			if (children==null) {
				children = new ArrayList<>();
				for (Reference ref : reference.getChildren()) {
					children.add(new ReferenceTreeNode(ref, this));
				}
			}
			return children;
		}
		
		/**
		 * For the root this is the address being referenced; for a child it is the address of the
		 * referencing location.
		 */
		public int getAddress() {
			return reference.getAddress();
		}
		
		public boolean isPortReference() {
			return reference instanceof Z80Disassembler.PortReference;
		}
		
		public boolean isRAMreference() {
			return reference instanceof Z80Disassembler.RamReference;
		}
		
		public boolean isSRAMreference() {
			return reference instanceof Z80Disassembler.SramReference;
		}

		public char getIconChar() {
			return reference.isCode() ? 'C' : 'D';
		}

		@Override
		public boolean getAllowsChildren() {
			return true;
		}

		@Override
		public TreeNode getChildAt(int childIndex) {
			return getChildren().get(childIndex);
		}

		@Override
		public int getChildCount() {
			return getChildren().size();
		}

		@Override
		public int getIndex(TreeNode node) {
			// Uses identity equality, so a node from another tree yields -1.
			return getChildren().indexOf(node);
		}

		@Override
		public TreeNode getParent() {
			return parent;
		}

		@Override
		public boolean isLeaf() {
			// Asking whether a node is a leaf builds its children list.
			return getChildren().isEmpty();
		}
		
		@Override
		public String toString() {
			if (parent==null) {
				if (reference.getLabelAddress()<0) {
					// A negative label address selects the label kind: -3 port, -2 SRAM, otherwise RAM
					String label;
					if (reference.getLabelAddress()==-3) {
						label = debugger.getPortLabel(reference.getAddress());
					} else if (reference.getLabelAddress()==-2) {
						label = Debugger.getSramLabel(reference.getAddress());
					} else {
						label = debugger.getRamLabel(reference.getAddress());
					}
					return "References to " + label;
				} else {
					return "References to " + debugger.getLabel(reference.getLabelAddress());
				}
			} else {
				// Child rows show the label at the label address, then the address in uppercase
				// hex without padding, e.g. 0x1a3f gives "1A3F".
				return debugger.getLabel(reference.getLabelAddress()) + " : " + Integer.toHexString(getAddress()).toUpperCase();
			}
		}
	}
}
