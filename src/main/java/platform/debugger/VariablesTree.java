/*
 * Shows a Variables object as a two-column tree table, where each row is the root's scope, a
 * String node or a nested Variable, column 0 holds a "name: " label and column 1 the value. Column
 * 0 is narrowed to the preferred width of its label. getCellRect, columnAtPoint and a replacement
 * renderer pane all apply that same split, so hit-testing, editing and painting agree. The
 * painting flag is true only while paint runs; during that time editor components ignore setBounds
 * and columnAtPoint returns -1. Variables typed "Boolean" render and edit as check boxes, and all
 * others use a text field.
 */
package platform.debugger;

import highlighting.Highlighter;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.CellRendererPane;
import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.event.TableModelListener;
import javax.swing.plaf.TableUI;
import javax.swing.plaf.basic.BasicTableUI;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.text.JTextComponent;

import treetable.AbstractTreeTableModel;
import treetable.TreeTable;

import variables.Variable;
import variables.Variables;

public class VariablesTree extends TreeTable {

    /**
     * Tree model whose root must be a Variables, because the constructor casts it. The root's
     * children are its scopes, String nodes are looked up by name in that root, and Variable nodes
     * expose their own nested variables.
     */
    static class VariablesModel extends AbstractTreeTableModel {

        private final Variables variables;

        public VariablesModel(Object root) {
            super(root);
            variables = (Variables) root;
        }

        @Override
        public int getColumnCount() {
            return 2;
        }

        @Override
        public String getColumnName(int column) {
            return null;
        }

        @Override
        public Class<?> getColumnClass(int col) {
            return Variable.class;
        }

        @Override
        public Object getValueAt(Object node, int col) {

            // Column 0 shows a Variable as its text plus ": " and any other node as itself. Column
            // 1 holds the Variable itself so the renderer and editors can read its type and value,
            // and it is null for rows that are not variables.
            if (col == 0)
                return node instanceof Variable ? node + ": " : node;
            else
                return node instanceof Variable ? node : null;
        }

        @Override
        public boolean isCellEditable(Object node, int col) {
            // Editability ignores the column, while setValueAt applies writes only for column 1.
            return node instanceof Variable && ((Variable) node).isEditable() ? true : false;
        }

        @Override
        public void setValueAt(Object value, Object node, int col) {
            // The value is stored through its toString text, so a Boolean is written as "true" or
            // "false".
            if (col == 1 && node instanceof Variable)
                ((Variable) node).setValue(value.toString());
        }

        @Override
        public Object getChild(Object parent, int index) {
            Object child;
            // A parent of any other type throws, and a null entry in a child array throws
            // NullPointerException rather than yielding an empty row.
            if (parent instanceof Variables)
                child = ((Variables) parent).getScopes()[index];
            else if (parent instanceof String)
                child = variables.getVariables(parent.toString())[index];
            else if (parent instanceof Variable)
                child = ((Variable) parent).getVariables()[index];
            else
                throw new IllegalArgumentException("Illegal type");

            if (child == null)
                throw new NullPointerException();

            return child;
        }

        @Override
        public int getChildCount(Object parent) {
            // Nodes of other types count as leaves with zero children, whereas getChild throws for
            // them.
            if (parent instanceof Variables)
                return ((Variables) parent).getScopes().length;
            else if (parent instanceof String)
                return variables.getVariables(parent.toString()).length;
            else if (parent instanceof Variable)
                return ((Variable) parent).getVariables().length;
            else
                return 0;
        }

    }

    /**
     * Check-box editor that getCellEditor picks for variables typed "Boolean". It unwraps the
     * Variable to its getValue() before the standard check-box editor sets its state.
     */
    private final DefaultCellEditor booleanEditor = new DefaultCellEditor(new JCheckBox() {

        @Override
        public void setBounds(Rectangle r) {
            // Resizes requested while the table paints are dropped, so the editor keeps the bounds
            // JTable gave it from getCellRect when editing started.
            if (!painting)
                super.setBounds(r);
        }

        @Override
        public Color getBackground() {
            // The selection background makes the editor match the selected row it sits in.
            return VariablesTree.this.getSelectionBackground();
        }

    }) {

        @Override
        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected,
                int row, int column) {
            Variable variable = value instanceof Variable ? (Variable) value : null;
            return super.getTableCellEditorComponent(
                    table, variable != null ? variable.getValue() : value, isSelected, row, column);
        }

    };

    /**
     * Read by the setBounds overrides of both editors and by columnAtPoint.
     */
    boolean painting;

    public VariablesTree(Variables variables) {
        super(new VariablesModel(variables));

        setShowGrid(false);
        setFillsViewportHeight(true);
        setTableHeader(null);
        setIntercellSpacing(new Dimension());
        setHideIcons(true);
        expandFirstLevel();

        // JTable client property that stops editing when focus leaves the table, so a half-typed
        // value is not left in an open editor.
        putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
        setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);

        // Serves as the default editor for every cell, since getColumnClass reports Variable.class
        // for all columns; getCellEditor swaps in booleanEditor for Boolean variables.
        setDefaultEditor(Variable.class, new DefaultCellEditor(new JTextField() {

            @Override
            public void setBounds(Rectangle r) {
                if (!painting)
                    super.setBounds(r);
            }

        }) {

            {
                // A single click starts editing, and typing moves focus into the text field.
                setClickCountToStart(1);
                setSurrendersFocusOnKeystroke(true);
            }

            @Override
            public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected,
                    int row, int column) {
                Variable variable = value instanceof Variable ? (Variable) value : null;
                // The field is filled from getValue(), while the renderer shows getDisplayValue(),
                // so the editor may show different text than the cell did.
                Component c = super.getTableCellEditorComponent(
                        table, variable != null ? variable.getValue() : value, isSelected, row, column);
                c.setFont(getFont());
                // Selection colours are forced, and the caret takes the foreground colour so it
                // stays visible on that background.
                c.setForeground(getSelectionForeground());
                c.setBackground(getSelectionBackground());
                if (c instanceof JTextComponent)
                    ((JTextComponent) c).setCaretColor(c.getForeground());
                return c;
            }

        });

        // JTable's Boolean renderer is a centred check box; it is left-aligned here and reused
        // below for Boolean variables.
        if (getDefaultRenderer(Boolean.class) instanceof JCheckBox)
            ((JCheckBox) getDefaultRenderer(Boolean.class)).setHorizontalAlignment(JCheckBox.LEFT);
        setDefaultRenderer(Variable.class, new DefaultTableCellRenderer() {

            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                    boolean hasFocus, int row, int column) {
                Component c = super.getTableCellRendererComponent(
                        table, value, isSelected, hasFocus, row, column);

                // Only column 1 is customised. The tooltip is cleared first because one renderer
                // instance draws every cell and would otherwise keep the previous cell's type.
                if (column == 1 && c instanceof JComponent) {
                    JComponent component = (JComponent) c;
                    component.setToolTipText(null);

                    if (component instanceof JLabel) {
                        JLabel label = (JLabel) c;

                        final Variable variable = value instanceof Variable ? (Variable) value : null;
                        if (variable != null) {
                            // parseBoolean yields true only for "true" in any letter case, so any
                            // other display text draws an unchecked box.
                            if ("Boolean".equals(variable.getType()))
                                return getDefaultRenderer(Boolean.class).getTableCellRendererComponent(
                                        table, Boolean.parseBoolean(variable.getDisplayValue()),
                                        isSelected, hasFocus, row, column);

                            // Highlighted text is used only when getHighlighter returns non-null,
                            // which it never does in this class; the tooltip shows the variable's
                            // type.
                            Highlighter highlighter = getHighlighter();
                            label.setText(highlighter != null ? highlighter.highlight(variable.getDisplayValue())
                                    : variable.getDisplayValue());
                            label.setToolTipText(variable.getType());
                        }
                    }
                }

                return c;
            }

        });
    }

    @Override
    public TableCellEditor getCellEditor(int row, int column) {
        Object value = getValueAt(row, column);
        Variable variable = value instanceof Variable ? (Variable) value : null;
        // Any other cell gets the default editor chosen by JTable, which is the text field
        // registered for Variable.class.
        return variable != null && "Boolean".equals(variable.getType()) ? booleanEditor
                : super.getCellEditor(row, column);
    }

    @Override
    public void setUI(TableUI ui) {
        // The passed UI is ignored and a BasicTableUI is always installed, so a look and feel
        // cannot replace the custom renderer pane.
        super.setUI(new BasicTableUI() {

            @Override
            public void installUI(JComponent c) {
                super.installUI(c);

                // BasicTableUI's own renderer pane, held in its protected fields, is detached and
                // replaced.
                table.remove(rendererPane);
                rendererPane = new CellRendererPane() {

                    @Override
                    public void paintComponent(Graphics g, Component c, Container p,
                            int x, int y, int w, int h, boolean shouldValidate) {
                        // BasicTableUI passes rectangles built from the raw column widths. The row
                        // comes from y, and the column comes from comparing x with column 0's
                        // model width. The cell is then drawn in the narrowed rectangle from
                        // getCellRect.
                        Point point = new Point(x, y);
                        int row = rowAtPoint(point);
                        int column = point.x < VariablesTree.this.getColumnModel().getColumn(0).getWidth()
                                ? 0 : 1;
                        Rectangle rect = VariablesTree.this.getCellRect(row, column, false);
                        super.paintComponent(g, c, p, rect.x, rect.y, rect.width, rect.height, shouldValidate);
                    }

                };
                table.add(rendererPane);
            }

        });
    }

    @Override
    public Rectangle getCellRect(int row, int column, boolean includeSpacing) {
        // Column 0 shrinks to its label's preferred width, and column 1 starts right after it but
        // keeps its right edge. For example, if super gives column 1 x=150 and width=100 and the
        // label needs 80, the width becomes 100+150-80=170 with x=80, still ending at 250.
        Rectangle rect = super.getCellRect(row, column, includeSpacing);
        // The row's column 0 value is rendered only to measure its preferred width.
        int firstWidth = getCellRenderer(row, 0).getTableCellRendererComponent(
                this, getValueAt(row, 0), false, false, row, 0).getPreferredSize().width;
        if (column == 0)
            rect.width = firstWidth;
        else {
            rect.width += rect.x - firstWidth;
            rect.x = firstWidth;
        }
        return rect;
    }

    @Override
    public int columnAtPoint(Point point) {
        // While painting, BasicTableUI treats -1 as the first or last column, so every column is
        // painted despite the shifted boundary.
        if (painting)
            return -1;

        int row = rowAtPoint(point);
        int firstWidth = getCellRenderer(row, 0).getTableCellRendererComponent(
                this, getValueAt(row, 0), false, false, row, 0).getPreferredSize().width;
        // Uses the same split as getCellRect: a point is in column 0 only when it lies left of the
        // label's preferred width.
        return point.x < firstWidth ? 0 : 1;
    }

    @Override
    public void paint(Graphics g) {
        painting = true;
        super.paint(g);
        painting = false;
    }

    /**
     * Replaces the shown Variables with a new model and expands its first level again.
     */
    public void setVariables(Variables variables) {
        final AbstractTableModel model = (AbstractTableModel) getModel();

        setModel(new VariablesModel(variables));

        // Listeners still registered on the previous table model are moved to the new one so they
        // keep receiving change events.
        for (TableModelListener listener : model.getListeners(TableModelListener.class)) {
            getModel().addTableModelListener(listener);
            model.removeTableModelListener(listener);
        }

        expandFirstLevel();
    }

    public Highlighter getHighlighter() {
        return null;
    }

}
