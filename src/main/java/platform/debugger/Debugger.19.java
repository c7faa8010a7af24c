package platform.debugger;

import common.ComponentTraversalGroup;
import common.Properties;
import disassembler.Z80Disassembler;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.geom.Rectangle2D;
import java.util.EventObject;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.text.JTextComponent;

public class Debugger implements SystemDebugger.SystemListener, 
									SystemDebugger.BreakpointListener, 
									SystemDebugger.MessageReceiver
{
	private final JTable table;
	private JTable registers;
	private final JLabel ruler;
	private final FlowArrowModel flowArrowModel = new DebuggerFlowArrowModel();
	private JCheckBox[] flags;
	private final JLabel overviewRuler;
	SystemDebugger systemDebugger;
	/**
	 * -2 lies outside tableRows, so the first call repaints nothing for the old value.
	 */
	private int addressToHighlight = -2;
	private int addressToHighlightSourceRow;
	private int selectedWordStart = -1;
	private int selectedWordEnd = -1;
	private boolean highlighting_2;
	private int[] tableRows;
	private final Properties properties;
	
	void setAddressToHighlight(int address, int actualAddress)
	{
		// -1 when actualAddress has no table row.
		int actualRow = actualAddress >= 0 && actualAddress < tableRows.length ? tableRows[actualAddress] : -1;
		if (address == addressToHighlight && actualRow == addressToHighlightSourceRow)
			return;
		
		if (0 <= addressToHighlight && addressToHighlight < tableRows.length)
		{
			Rectangle rect = table.getCellRect(tableRows[addressToHighlight], 0, false);
			rect.x = 0;
			rect.width = table.getWidth();
			table.repaint(rect);
			if (addressToHighlightSourceRow >= 0 && actualAddress < tableRows.length)
			{
				Rectangle actualAddressRect = table.getCellRect(addressToHighlightSourceRow, 0, true);
				rect = table.getCellRect(tableRows[addressToHighlight], 0, true);
				rect.x = 0;
				rect.width = ruler.getWidth();
				// Stretches the rectangle to span both the source row and the highlighted row, so
				// the whole old arrow is repainted. For example, a target at y = 160 with height
				// 16 and a source at y = 80 give y = 80 and height 96.
				rect.height += Math.abs(rect.y - actualAddressRect.y);
				rect.y = Math.min(actualAddressRect.y, rect.y);
				ruler.repaint(rect);
			}
		}
		
		addressToHighlight = address;

		if (0 <= addressToHighlight && addressToHighlight < tableRows.length)
		{
			Rectangle rect = table.getCellRect(tableRows[addressToHighlight], 0, false);
			rect.x = 0;
			rect.width = table.getWidth();
			table.repaint(rect);
			if (actualAddress >= 0 && actualAddress < tableRows.length)
			{
				addressToHighlightSourceRow = tableRows[actualAddress];
				Rectangle actualAddressRect = table.getCellRect(addressToHighlightSourceRow, 0, true);
				rect = table.getCellRect(tableRows[addressToHighlight], 0, true);
				rect.x = 0;
				rect.width = ruler.getWidth();
				rect.height += Math.abs(rect.y - actualAddressRect.y);
				rect.y = Math.min(actualAddressRect.y, rect.y);
				ruler.repaint(rect);
			}
		}
		
		repaintFlowArrows();
	}

	void repaintFlowArrows()
	{
		int arrowCount = flowArrowModel.getArrowCount();
		Rectangle arrowRect = new Rectangle();
		// Starts as a zero-height strip at y = 0 with the ruler's width, so the repainted area
		// always reaches the top. For example, with rowHeight 16, src 2, dst 5 and arrowSize 8: y0
		// = 44, y1 = 84, top = 44, btm = 88.
		Rectangle pattern = new Rectangle(ruler.getWidth(), 0);
		int rowHeight = table.getRowHeight();
		for (int i = 0; i < arrowCount; i++)
		{
			int src = flowArrowModel.getArrowSourceRow(i);
			int dst = flowArrowModel.getArrowDestinationRow(i);
			// Arrows leave a quarter row below the source row's middle and arrive a quarter row
			// above the destination row's middle.
			int y0 = src * rowHeight + rowHeight / 2 + rowHeight / 4;
			int y1 = dst * rowHeight + rowHeight / 2 - rowHeight / 4;
			float scale = 0.5F;
			int arrowSize = (int) (Math.min(rowHeight, getWidth()) * scale);
			int arrowY = y1 - arrowSize / 2;
			int top = Math.min(y0, arrowY);
			int btm = Math.max(y0, y1 + arrowSize / 2);
			arrowRect.setBounds(0, top, pattern.width, btm - top);
			Rectangle2D.union(pattern, arrowRect, pattern);
		}
		
		ruler.repaint(pattern);
	}
	
	private void packDisassemblerTable()
	{
		final JTable table = this.table;
		final JLabel overviewRuler = this.overviewRuler;
		// Taken before the row height changes so the view can return to the same address once the
		// columns are resized.
		final int visibleAddress = getVisibleAddress();

		Dimension size = table.getCellRenderer(0, 0).getTableCellRendererComponent(table, table.getValueAt(0, 0), false, false, 0, 0).getPreferredSize();
		if (size.height > 0)
			table.setRowHeight(size.height);
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				int newWidth = 1;
				int newRowHeight = 0;
				int newWidth2 = 1;
				{
					highlighting_2 = false;
					// Use the first cell's renderer to compute the ideal widths of both columns
					TableCellRenderer renderer = table.getCellRenderer(0, 0);
					int lastRow = -1;
					// Samples at most the rows of addresses 0 to 512 to keep the cost bounded. Row
					// 0 is skipped, and so is a row that the previous address already mapped to.
					for (int i = 0; i <= 512 && i < tableRows.length; i++)
					{		
						int row = tableRows[i];
						if (row == 0 || row == lastRow)
							continue;
						lastRow = row;
						newWidth = Math.max(newWidth, (int) (1.05F * renderer.getTableCellRendererComponent(table, 
								table.getValueAt(row, 0), false, false, row, 0).getPreferredSize().width));

						Dimension cellSize = renderer.getTableCellRendererComponent(table, table.getValueAt(row, 1), false, false, row, 1).getPreferredSize();
						newWidth2 = Math.max(newWidth2, cellSize.width);
						newRowHeight = Math.max(newRowHeight, cellSize.height);
					}
					
					// The second column is at least wide enough to fill the rest of the table.
					newWidth2 = Math.max(newWidth2, table.getWidth() - newWidth);
					
					highlighting_2 = Boolean.parseBoolean(properties.getProperty("Highlighting"));
					
					table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
				}
				
				// If no row was sampled, the columns are left unchanged, although auto-resize has
				// already been switched off.
				if (newRowHeight <= 0)
					return;

			{
				TableColumn c0 = table.getColumnModel().getColumn(0);
				TableColumn c1 = table.getColumnModel().getColumn(1);
				// The maximum is raised before the minimum is set because TableColumn.setMaxWidth
				// never goes below the current minimum. Once both are set to newWidth, the first
				// column has a fixed width.
				c0.setMaxWidth(Integer.MAX_VALUE);
				c0.setMinWidth(newWidth);
				c0.setMaxWidth(newWidth);
				c0.setPreferredWidth(newWidth);
				c1.setPreferredWidth(newWidth2);
			}
				table.setRowHeight(newRowHeight);
				if (overviewRuler != null)
					overviewRuler.revalidate();
				if (visibleAddress >= 0)
				{
					scrollToVisible(visibleAddress);
				}
			}
		});
	}
	
	private void resizeColumn(int column, Dimension size)
	{
		TableColumn c = table.getColumnModel().getColumn(column);
				
		final int rightPad = table.getIntercellSpacing().width;
		int width = size.width + rightPad;
		
		if (column == 0)
		{
			// Only the first column gets a fixed width. The width includes the intercell spacing.
			c.setMaxWidth(Integer.MAX_VALUE);
			c.setMaxWidth(width);
			c.setMinWidth(width);
		}
		c.setPreferredWidth(width);
	}
	
	private boolean isWordSelected()
	{
		if (selectedWordEnd > selectedWordStart)
			return true;
		return false;
	}
	
	void selectWordAt(Point p)
	{
		int row = table.rowAtPoint(p);
		Rectangle rect = table.getCellRect(row, 1, true);
		Font font = table.getFont();
		int charWidth = table.getFontMetrics(font).charWidth('A');
		// Converts pixels to a character column using the width of 'A', which holds only for a
		// fixed-width font.
		int textOffset = (p.x - rect.x) / charWidth;
		selectWordAt(row, textOffset);
	}
	
	private boolean isRowSelected(int row)
	{
		for(int r : table.getSelectedRows())
		{
			if (r == row)
				return true;
		}
		return false;
	}
	
	private void selectWordAt(int row, int textOffset)
	{
		selectedWordStart = -1;
		selectedWordEnd = -1;
		// An existing multi-row selection is kept when the row is part of it. If a word is then
		// found, the selection is narrowed to this row alone.
		if (!isRowSelected(row))
			table.getSelectionModel().setSelectionInterval(row, row);

		int[] bounds = getWordBoundariesAt(row, textOffset);
		if (bounds == null)
		{
			repaintRow(row);
			return;
		}
		
		table.getSelectionModel().setSelectionInterval(row, row);
		selectedWordStart = bounds[0];
		selectedWordEnd = bounds[1];
		repaintRow(row);
		return;
	}
	
	/**
	 * Returns the [start, end) offsets of the word at textOffset, or null when there is none.
	 * Offsets index the row's text with tabs expanded to four spaces and everything from ';'
	 * removed, the same string getWordAt cuts. For example, in "    ld a,(hl)" offset 10 gives
	 * [10, 12), which is "hl".
	 */
	private int[] getWordBoundariesAt(int row, int textOffset)
	{
		if (row < 0 || row >= table.getRowCount())
			return null;
		if (textOffset < 0)
			return null;

		String text = ((disassembler.Z80Disassembler.SourceLine) table.getModel().getValueAt(row, 1)).
				toString().replace("\t", "    ");
		if (text.indexOf(';') >= 0)
			text = text.substring(0, text.indexOf(';'));

		int textStart = 0;
		for (textStart = 0; textStart < text.length() && text.charAt(textStart) == ' '; 
				textStart++) 
			{}
		// '.' is rejected only as the clicked character. The scans below do not stop at it, so a
		// '.' inside a word stays part of that word.
		if (textOffset >= text.length() || "()[],. +-<>".indexOf(text.charAt(textOffset)) >= 0)
			return null;
		while (textOffset > textStart && "()[], +-<>".indexOf(text.charAt(textOffset - 1)) < 0)
			textOffset--;
		// A word that begins right after the leading spaces returns null, so the first token of a
		// line can never be selected.
		if (textOffset <= textStart)
			return null;
		int textEnd = textOffset;
		while (textEnd < text.length() && "()[], +-<>".indexOf(text.charAt(textEnd)) < 0)
			textEnd++;
		
		if (textEnd - textOffset < 1)
			return null;
		
		if (textOffset < 0)
			throw new IllegalStateException();

		return new int[] { textOffset, textEnd };
	}
	
	private String getWordAt(Point p)
	{
		int row = table.rowAtPoint(p);
		Rectangle rect = table.getCellRect(row, 1, true);
		Font font = table.getFont();
		int charWidth = table.getFontMetrics(font).charWidth('A');
		int textOffset = (p.x - rect.x) / charWidth;
		return getWordAt(row, textOffset);
	}
	
	private String getWordAt(int row, int textOffset)
	{
		int[] bounds = getWordBoundariesAt(row, textOffset);
		if (bounds == null)
			return null;

		String text = ((Z80Disassembler.SourceLine) table.getModel().getValueAt(row, 1)).toString().replace("\t", "    ");
		if (text.indexOf(';') >= 0)
			text = text.substring(0, text.indexOf(';'));
		return text.substring(bounds[0], bounds[1]);
	}

	private int getAddressAt(Point p)
	{
	    int row = table.rowAtPoint(p);
        Z80Disassembler.SourceLine sline = (Z80Disassembler.SourceLine) table.getValueAt(row, 1);
        
        Rectangle rect = table.getCellRect(row, 1, true);
        int x = p.x - rect.x;
        if (x >= 0)
        {
        	String operator = sline.toString();
        	if (operator.indexOf(';') >= 0)
        		operator = operator.substring(0, operator.indexOf(';'));
        	operator = operator.trim();
        	int textOffset = x / table.getFontMetrics(table.getFont()).charWidth('A');
    	    if (textOffset < operator.length())
	        {
	            int dataSize = getDataSize(sline);
	            operator = sline.toString().trim().substring(0, textOffset);
	            // The number of spaces before the click, minus one, is the index of the clicked
	            // data value. In "db 01 02 03", offset 9 gives token 2, so the result is the line
	            // address + 2 * dataSize. A click on the first token returns -1.
	            int token = operator.length() - operator.replace(" ", "").length() - 1;
	            if (token < 0)
	                return -1;
	            return sline.getAddress() + token * dataSize;
	        }
        }
        
        return -1;
    }
	
	private boolean scrollSelectedWordToVisible()
	{
		if (!isWordSelected())
			return scrollRowToVisible(table.getSelectedRow());
		
		Font font = table.getFont();
		int charWidth = table.getFontMetrics(font).charWidth('A');
		int textOffset = selectedWordStart * charWidth;
		Rectangle rect = table.getCellRect(table.getSelectedRow(), 1, true);
		rect.x += textOffset;
		Rectangle visibleRect = table.getVisibleRect();
		// Scrolls a half-viewport rectangle centred near the word's start, so the word lands away
		// from the edges. Returns true only if the view moved.
		rect.width = visibleRect.width / 2;
		rect.x -= rect.width / 2;
		rect.height = visibleRect.height / 2;
		rect.y -= rect.height / 2;
		table.scrollRectToVisible(rect);
		if (table.getVisibleRect().x != visibleRect.x || table.getVisibleRect().y != visibleRect.y)
			return true;
		return false;
	}
	
	private int getVisibleAddress()
	{
		Rectangle visibleRect = table.getVisibleRect();
		int top = table.rowAtPoint(new Point(visibleRect.x, visibleRect.y));
		int btm = table.rowAtPoint(new Point(visibleRect.x, visibleRect.y + visibleRect.height));
		int middle = table.rowAtPoint(new Point(visibleRect.x, visibleRect.y + visibleRect.height / 2));
		// Searches outward from the middle visible row, alternating up and down, for the nearest
		// line with an address of zero or more. Returns -1 when none is found.
		for (int offset = 0; offset < (btm - top + 1) / 2; offset++)
		{
    		Z80Disassembler.SourceLine sline = (disassembler.Z80Disassembler.SourceLine) table.getValueAt(middle - offset, 1);
    		if (sline.getAddress() >= 0)
    			return sline.getAddress();
    		
        	sline = (Z80Disassembler.SourceLine) table.getValueAt(middle + offset, 1);
    		if (sline.getAddress() >= 0)
    			return sline.getAddress();
		}
		
		return -1;
	}
	
	boolean scrollToVisible(int address)
	{
		if (!(address >= 0 && address < tableRows.length))
			return false;
		
		int row = tableRows[address];
        Z80Disassembler.SourceLine sline = (Z80Disassembler.SourceLine) table.getValueAt(row, 1);
        // Instruction lines and lines without an address are scrolled only by row.
        if (sline.getInstruction() != null || sline.getAddress() < 0)
            return scrollRowToVisible(row);
        
        String operator = sline.toString();
		int dataSize = getDataSize(sline);
		// t starts at the first operand and moves one space-separated value per dataSize bytes.
		// For example, a line at 0x100 with dataSize 2 and address 0x104 skips two values. If
		// indexOf finds no more spaces, t becomes 0 and the loop stops.
		int t = operator.indexOf(' ') + 1;
		if (dataSize > 0)
		{
			int tk = (address - sline.getAddress()) / dataSize;
			while (tk > 0 && t >= 0)
			{
				t = operator.indexOf(' ', t) + 1;
				tk--;
			}
		}
		
		int textOffset = t;
		Font font = table.getFont();
		int charWidth = table.getFontMetrics(font).charWidth('A');
		textOffset *= charWidth;
		Rectangle rect = table.getCellRect(row, 1, true);
		rect.x += textOffset;
		Rectangle visibleRect = table.getVisibleRect();
		rect.width = visibleRect.width / 2;
		rect.x -= rect.width / 2;
		rect.height = visibleRect.height / 2;
		rect.y -= rect.height / 2;
		table.scrollRectToVisible(rect);
		if (table.getVisibleRect().x != visibleRect.x || table.getVisibleRect().y != visibleRect.y)
			return true;
		return false;
	}

	private boolean scrollRowToVisible(int row)
	{
		Rectangle rect = table.getCellRect(row, 0, true);
		Rectangle visibleRect = table.getVisibleRect();
		// Keeps the view at the left edge. The return value reports only vertical movement.
		rect.x = 0;
		rect.width = visibleRect.width;
		rect.height = visibleRect.height / 2;
		rect.y -= rect.height / 2;
		table.scrollRectToVisible(rect);
		if (table.getVisibleRect().y != visibleRect.y)
			return true;
		return false;
	}
	
	/**
	 * Syncs the check boxes to the debugger's flags. Returns true only if a box changed.
	 */
	private boolean updateFlags()
	{
		boolean changed = false;
		for (int i = 0; i < flags.length; i++)
		{
			if (flags[i].isSelected() != systemDebugger.isFlagSet(i))
			{
				changed = true;
				flags[i].setSelected(systemDebugger.isFlagSet(i));
			}
		}
		
		return changed;
	}
	
	private void updateFlagsPanel()
	{
		String[] flagNames = systemDebugger.getFlagNames();
		final JCheckBox[] checkBoxes = new JCheckBox[flagNames.length];
		ComponentTraversalGroup group = new ComponentTraversalGroup();
		this.flags = checkBoxes;
		flagsPanel.removeAll();
		flagsPanel.setLayout(new GridLayout(flagNames.length, 1));
		final Insets zeroInsets = new Insets(0, 0, 0, 0);
		// Added from the highest index down, so in the one-column grid flag 0 ends up at the
		// bottom.
		for (int i = flagNames.length - 1; i >= 0; i--)
		{
            checkBoxes[i] = new JCheckBox(flagNames[i], systemDebugger.isFlagSet(i))
            {
				private Font prevRegistersFont = null;
            	private Font font;
            	public Font getFont()
            	{
            		Font f = registers.getFont();
            		// The font is derived again only when the registers table returns a different
            		// Font object.
            		if (f != prevRegistersFont)
            		{
            			prevRegistersFont = f;
            			font = f.deriveFont(f.getStyle());
            		}
            		return font;
            	}
            	
            	public Color getForeground()
            	{
            		return flagsPanel.getForeground();
            	}
            	
            	public Color getBackground()
            	{
            		return flagsPanel.getBackground();
            	}
            	
            	public Insets getMargin()
            	{
            		return zeroInsets;
            	}
            	
            	public void updateUI()
            	{
            		super.updateUI();
            		// updateUI can install a border again, so it is removed after every
            		// look-and-feel change.
            		setBorder(null);
            	}
            };
            group.add(checkBoxes[i]);
            final int index = i;
            // The action writes the box's new state back to the debugger. Its name replaces the
            // check box text with the flag name.
            checkBoxes[i].setAction(new javax.swing.AbstractAction(flagNames[i]) {
				public void actionPerformed(java.awt.event.ActionEvent e)
				{
					systemDebugger.setFlagSet(index, checkBoxes[index].isSelected());
				}
			});
            flagsPanel.add(checkBoxes[i]);
		}
	}
	
	private JTable createRegistersTable()
	{
		this.registers = new JTable()
		{
			public boolean editCellAt(int row, int column, EventObject e) {
			    // Returning false leaves F5 to F9 to other key bindings instead of starting a cell
			    // edit.
			    if (e instanceof KeyEvent) {
			    	int keyCode = ((KeyEvent) e).getKeyCode();
			    	// Capture keystrokes on certain keys (F5-F9)
			    	if (keyCode >= KeyEvent.VK_F5 && keyCode <= KeyEvent.VK_F9)
			    		return false;
			    }
			    return super.editCellAt(row, column, e);
			}			
			
			public void updateUI()
			{
				super.updateUI();
				pack();
			}
			
			private void pack()
			{
				int pad = getIntercellSpacing().width;
				
				String maxWidthString = "";
				int maxWidth = 0;

				if (systemDebugger != null)
				{
					for (String name : systemDebugger.getRegisterNames())
					{
						if (name.length() > maxWidthString.length())
							maxWidthString = name;
					}
				
					SystemDebugger dbg = systemDebugger;
					String name;
					int index = 0;
					// Additional register names are read until null is returned.
					while ((name = dbg.getAdditionalRegisterName(index++)) != null)
					{
						if (name.length() > maxWidthString.length())
							maxWidthString = name;
					}
				}
				
				if (getColumnCount() > 0)
				{
					for (int col = 0; col < getColumnCount(); col++)
					{
						if (maxWidthString == null && col % 2 == 0)
							continue;

						int maxWidth2 = 0;
						TableColumn c = getColumnModel().getColumn(col);
					
						for (int row = 0; row < getRowCount(); row++)
						{
							// Even columns hold names and are measured using the longest register
							// name. Odd columns hold values and are measured row by row, with 8
							// extra pixels allowed as a maximum.
							Object value = col % 2 == 0 ? maxWidthString : getValueAt(row, col);
							maxWidth2 = Math.max(maxWidth2, 
									getDefaultRenderer(Object.class).getTableCellRendererComponent(this, value, false, false, 
											row, col).getPreferredSize().width + pad);
						}
					
						c.setMaxWidth(Integer.MAX_VALUE);
						c.setMinWidth(maxWidth2);
						if (col % 2 == 1)
							c.setMaxWidth(maxWidth2 + 8);
					}
		
					Component editor = getEditorComponent();
					if (editor == null)
						editor = getDefaultEditor(Object.class).getTableCellEditorComponent(this, null, false, 0, 0);
					if (editor != null)
						editor.setFont(getFont());
					
					setRowHeight(getCellRenderer(0, 0).getTableCellRendererComponent(this, getValueAt(0, 0), false, false, 0, 0).getPreferredSize().height);
				}
			}
		
			public Component prepareEditor(TableCellEditor editor, int row, int column)
			{
				Component c = super.prepareEditor(editor, row, column);
				if (c instanceof JComboBox)
				{
					Component editorComponent = ((JComboBox) c).getEditor().getEditorComponent(); 
					editorComponent.setFont(getFont());
					editorComponent.setForeground(getSelectionForeground());
					editorComponent.setBackground(getSelectionBackground());
				}
				else
				{
					c.setFont(getFont());
					c.setForeground(getSelectionForeground());
					c.setBackground(getSelectionBackground());
					if (c instanceof JTextComponent)
						((JTextComponent) c).setCaretColor(c.getForeground());
				}
				return c;
			}
			
			public void tableChanged(TableModelEvent e)
			{
				super.tableChanged(e);
				// Repacks only when the event covers every row and column, as fireTableDataChanged
				// does. Single-cell updates keep the current widths.
				if (e.getColumn() == TableModelEvent.ALL_COLUMNS && e.getFirstRow() == 0 && e.getLastRow() == Integer.MAX_VALUE)
					pack();
			}
			
			public Color getForeground()
			{
				// Colors and font follow the disassembly table, falling back to the table's own
				// values while that table is not yet assigned.
				return table != null ? table.getForeground() : super.getForeground();
			}
			
			// The selection colors equal the normal colors, so selected cells are not shown
			// differently.
			public Color getSelectionForeground()
			{
				return getForeground();
			}
			
			public Color getBackground()
			{
				return table != null ? table.getBackground() : super.getBackground();
			}
			
			public Color getSelectionBackground()
			{
				return getBackground();
			}
			
			public Font getFont()
			{
				return table != null ? table.getFont() : super.getFont();
			}
	
			protected void paintBorder(Graphics g)
			{
				if (Debugger.this.table.getParent() != null && 
						Debugger.this.table.getParent().getParent() instanceof JScrollPane)
				{
					// Copies the disassembly scroll pane's border on every paint so both panels
					// match.
					setBorder(((JScrollPane) Debugger.this.table.getParent().getParent()).getBorder());
				}
				super.paintBorder(g);
			}
		};
		
		restoreTraversalKeys(registers);
		registers.setShowGrid(false);
		registers.setFillsViewportHeight(true);
		registers.setTableHeader(null);
		registers.setRowSelectionAllowed(false);
		// Swing stops cell editing when the table loses focus.
		registers.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
		registers.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		return registers;
	}
}
