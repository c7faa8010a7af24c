package platform.debugger;
import disassembler.Z80Disassembler;
import expressions.ParseException;
import expressions.UnknownVariableException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;
import util.map.HashIntBiMap;
import util.map.IntBiMap;
import util.queue.CyclicIntStack;

public class Debugger implements SystemDebugger.SystemListener, SystemDebugger.BreakpointListener,
		SystemDebugger.MessageReceiver
{
	private DefaultTableModel createExpressionsTableModel()
	{
		// The model always ends with one blank entry row. Typing an expression into it turns it
		// into a watch row and appends a new blank row. removeRow and setRowCount keep that row in
		// place.
		return new DefaultTableModel(new Object[] {
			"Address", "Size", "Format", "Value"
		}, 0)
		{
			{
			super.addRow(new Object[] {"", "", "", ""});
			}
			@Override
			public boolean isCellEditable(int row, int column)
			{
				// The value cell can be edited only when the address evaluates and is not ROM. Any
				// evaluation failure makes it read-only.
				if (column == 3 && row < getRowCount()-1)
				{
					try
					{
						final Expression e = (Expression)getValueAt(row, 0);
						return !systemDebugger.isROMaddress(e.getValue());
					}
					catch (Exception e)
					{
						return false;
					}
				}
				// In the blank entry row only the address can be typed.
				if (row >= getRowCount()-1 && column != 0)
					return false;
				return true;
			}
			
			@Override
			public void addRow(Object[] rowData)
			{
				if ("".equals(rowData[0]))
					return;
				try
				{
					// The row is copied so the parsed Expression never replaces anything in the
					// caller's array.
					final Object[] n = new Object[rowData.length];
					for (int i=0; i<n.length; i++)
						n[i] = rowData[i];
					rowData = n;
					rowData[0] = parseExpression(rowData[0].toString());
				}
				catch (ParseException exception)
				{
					// A parse error keeps the raw text in column 0 and shows the message in the
					// value column.
					rowData[3] = exception.getMessage();
				}
				final int last = getRowCount()-1;
				for (int column=0; column<rowData.length; column++)
					super.setValueAt(rowData[column], last, column);
				super.addRow(new Object[] {"", "", "", ""});
			}
			
			@Override
			public void removeRow(int row)
			{
				if (row < getRowCount()-1)
					super.removeRow(row);
			}
			
			@Override
			public void setRowCount(int rowCount)
			{
				super.setRowCount(rowCount);
				if (rowCount <= 0)
					super.addRow(new Object[] {"", "", "", ""});
			}

			@Override
			public void setValueAt(Object aValue, int row, int column)
			{
				if (column == 0)
				{
					if ("".equals(aValue))
						removeRow(row);
					else
					{
						try
						{
							super.setValueAt(parseExpression(aValue.toString()), row, column);
						}
						catch (ParseException exception)
						{
							super.setValueAt(aValue, row, column);
							super.setValueAt(exception.getMessage(), row, 3);
						}
					}
				}
				else
					super.setValueAt(aValue, row, column);
				// A new row defaults to one byte shown in hexadecimal.
				if (column == 0 && row == getRowCount()-1)
				{
					if (!"".equals(aValue))
					{
						super.addRow(new Object[] {"", "", "", ""});
						super.setValueAt("1", row, 1);
						super.setValueAt("Hexadecimal", row, 2);
					}
				}
				else if (column <= 2)
					expressionsTable.repaint(expressionsTable.getCellRect(row, 3, false));
				else if (column == 3)
				{
					try
					{
						final int address = ((Expression)getValueAt(row, 0)).getValue();
						final int blocks = Integer.parseInt((String)getValueAt(row, 1));
						final int[] data = new int[blocks];
						final String val = (String)aValue;
						if ("Array".equals(getValueAt(row, 2)))
						{
							final int len = val.length();
							data[0] = Integer.parseInt(val.substring(0, 2-len%2), 16);
							String trim = val.substring(2-len%2).trim();
							for (int i=1; i<data.length && !trim.isEmpty(); i++, trim = trim.substring(2).trim())
								data[i] = Integer.parseInt(trim.substring(0, 2), 16);
						}
						else if ("Hexadecimal".equals(getValueAt(row, 2)))
						{
							final int len = val.length();
							// Hexadecimal text is big-endian and is stored from the last block
							// down. With two blocks, "1234" gives data[1]=0x12 and data[0]=0x34.
							// An odd length makes the first digit its own byte, so "234" gives
							// 0x02, 0x34.
							data[data.length-1] = Integer.parseInt(val.substring(0, 2-len%2), 16);
							String trim = val.substring(2-len%2);
							for (int i=data.length-2; i>=0 && !trim.isEmpty(); i--, trim = trim.substring(2))
								data[i] = Integer.parseInt(trim.substring(0, 2), 16);
						}
						else if ("Binary".equals(getValueAt(row, 2)))
						{
							final int value = Integer.parseInt(val, 2);
							for(int i=0; i<blocks; i++)
								data[i] = (value >> i*8) &0xFF;
						}
						else if ("Unsigned".equals(getValueAt(row, 2)))
						{
							final int value = Integer.parseInt(val);
							for(int i=0; i<blocks; i++)
								data[i] = (value >> i*8) &0xFF;
						}
						else
						{
							final int value = Integer.parseInt(val); // signed
							for(int i=0; i<blocks; i++)
								data[i] = (value >> i*8) &0xFF;
						}
						systemDebugger.setMemoryAt(address, data);
					}
					catch (Exception e)
					{
						// ignore
					}
				}
			}

			public String getValueAt(int row, int address, int blocks)
			{
				if (address < 0)
					return "Negative addresses are not allowed";
				// Splits the address into a page number and an offset within the page. The mask is
				// only the remainder when getMemoryLength() is a power of two: with 0x10000,
				// address 0x12345 gives page 1, offset 0x2345.
				final int page = address / systemDebugger.getMemoryLength();
				address &= systemDebugger.getMemoryLength()-1;
				// With four or more bytes every format except Hexadecimal is switched to Array in
				// the Format column, so the value is shown as separate bytes.
				if (blocks >= 4) // use array for blocks >= 4 unless hexadecimal
				{
					final StringBuilder value = new StringBuilder();
					if ("Hexadecimal".equals(getValueAt(row, 2)))
					{
						for (int i=blocks-1; i>=0; i--)
							value.append(getHexStringByte(systemDebugger.getByte(address+i, page)));
					}
					else
					{
						super.setValueAt("Array", row, 2);
						for (int i=0; i<blocks; i++)
						{
							if (i>0)
								value.append(' ');
							value.append(getHexStringByte(systemDebugger.getByte(address+i, page)));
						}
					}
					return value.toString();
				}
				int value = 0;
				// Memory is read little-endian: the byte at the highest address ends up in the
				// most significant position.
				for (int i=blocks-1; i>=0; i--)
					value = (value<<8) | systemDebugger.getByte(address+i, page);
				if ("Array".equals(getValueAt(row, 2)))
				{
					final StringBuilder array = new StringBuilder();
					for (int i=0; i<blocks; i++)
					{
						if (i>0)
							array.append(' ');
						array.append(getHexStringByte(systemDebugger.getByte(address+i, page)));
					}
					return array.toString();
				}
				else if ("Hexadecimal".equals(getValueAt(row, 2)))
					return String.format("%0"+2*blocks+"X", value);
				else if ("Binary".equals(getValueAt(row, 2)))
					return String.format("%"+8*blocks+"s", Integer.toBinaryString(value)).replace(' ', '0');
				else if ("Unsigned".equals(getValueAt(row, 2)))
					return Integer.toString(value);
				else if ((value & 0x80<<(blocks-1)*8) != 0)
					value |= (-1 >> blocks*8) << blocks*8;
				return Integer.toString(value);
			}
			
			@Override
			public Object getValueAt(int row, int column)
			{
				if (column == 3 && row < getRowCount()-1)
				{
					// When column 0 failed to parse, column 3 holds the parse message instead of a
					// computed value.
					if (!(super.getValueAt(row, 0) instanceof Expression))
					{
						final Object value = super.getValueAt(row, column);
						if (value == null)
							return "Invalid expression!";
						return value;
					}
					final Expression expression = (Expression)getValueAt(row, 0);
					final int address;
					try
					{
						address = expression.getValue();
					}
					catch (UnknownVariableException e)
					{
						// Turns column 0 back into plain text so the unknown variable is reported
						// once and not evaluated again on every repaint.
						super.setValueAt(expression.toString(), row, 0);
						super.setValueAt(e.getMessage(), row, 3);
						return super.getValueAt(row, column);
					}
					catch (ArrayIndexOutOfBoundsException e)
					{
						return e.getMessage()+" is outside the ROM.";
					}
					catch (Exception e)
					{
						return "Failed to evaluate expression"+(e.getMessage()!=null?": "+e.getMessage():"");
					}
					final int blocks;
					try
					{
						blocks = Integer.parseInt((String)getValueAt(row, 1));
						// A size of zero or below is reported the same way as text that is not a
						// number.
						if (blocks <= 0)
							throw new NumberFormatException();
					}
					catch (NumberFormatException e)
					{
						return "Invalid size!";
					}
					return getValueAt(row, address, blocks);
				}
				return super.getValueAt(row, column);
			}
		};
	}
	
	private final JTable table;
	private JTable expressionsTable;
	SystemDebugger systemDebugger;
	private int[] tableRows;
	private IntBiMap tableRAMrows = new HashIntBiMap();
	private IntBiMap tableSRAMrows = new HashIntBiMap();
	private IntBiMap tablePortRows = new HashIntBiMap();
	private String currentLabel;
	
	private int prevAddress;
	private List<Z80Disassembler.SourceLine> lines = DISASSEMBLING;
	private util.map.HashMap<List<String>> labels = new util.map.HashMap<>();
	private int address = -2;
	private int selectedWordStart = -1;
	private int selectedWordEnd = -1;
	private LinkedList<Integer> backwardStack = new LinkedList<>();
	private LinkedList<Integer> forwardStack = new LinkedList<>();
	private int lastTraceIndex;
	private boolean outlineDirty;
	
	private boolean hasPrevAddress()
	{
		if (lastTraceIndex < 0)
			lastTraceIndex = 0;
		CyclicIntStack trace = getTrace();
		// Looks for the selected address in the trace, starting at lastTraceIndex. An older entry
		// exists while the found index plus one is still inside the trace.
		if (trace.indexOf(getSelectedAddress(), lastTraceIndex)+1 < trace.size())
			return true;
		return false;
	}
	
	private void prevAddress()
	{
		if (!hasPrevAddress())
			return;
		final CyclicIntStack trace = getTrace();
		setSelectedAddress(trace.get(lastTraceIndex = trace.indexOf(getSelectedAddress(), lastTraceIndex)+1));
		updateToolBarButtons();
	}

	private boolean hasNextAddress()
	{
		final CyclicIntStack trace = getTrace();
		// Index 0 stands for the live address. Forward is possible while the selection differs
		// from it, or while it still sits on the trace entry last stepped to.
		if ((lastTraceIndex == 0 && getSelectedAddress() != address || lastTraceIndex > 0 && trace.get(lastTraceIndex) == getSelectedAddress()))
			return true;
		if (trace.indexOf(getSelectedAddress())-1 >= 0)
			return true;
		return false;
	}

	private void nextAddress()
	{
		if (lastTraceIndex == 0)
		{
			if (getSelectedAddress() != address)
			{
				setSelectedAddress(address);
				updateToolBarButtons();
			}
			return;
		}
		final CyclicIntStack trace = getTrace();
		if (lastTraceIndex > 0 && trace.get(lastTraceIndex) == getSelectedAddress())
			setSelectedAddress(trace.get(--lastTraceIndex));
		else
			setSelectedAddress(trace.get(lastTraceIndex = trace.indexOf(getSelectedAddress())-1));
		updateToolBarButtons();
	}

	private void createNavigationAnchor()
	{
		// Records the current row only when it differs from the top of the back stack. A new
		// anchor clears the forward history, and the back history is capped at 32 entries.
		if (table.getSelectedRow() >= 0 && (backwardStack.isEmpty() || backwardStack.peek() != table.getSelectedRow()))
		{
			backwardStack.push(table.getSelectedRow());
			forwardStack.clear();
			if (backwardStack.size() > 32)
				backwardStack.removeLast();
			updateToolBarButtons();
		}
	}

	boolean canNavigateBack()
	{
		return !backwardStack.isEmpty();
	}

	private void navigateBack()
	{
		if (!canNavigateBack())
			return;
		forwardStack.push(table.getSelectedRow());
		final int row = backwardStack.pop();
		scrollRowToVisible(row);
		table.getSelectionModel().setSelectionInterval(row, row);
		updateToolBarButtons();
	}
	
	private boolean canNavigateForward()
	{
		return !forwardStack.isEmpty();
	}

	private void navigateForward()
	{
		if (!canNavigateForward())
			return;
		backwardStack.push(table.getSelectedRow());
		final int row = forwardStack.pop();
		scrollRowToVisible(row);
		table.getSelectionModel().setSelectionInterval(row, row);
		updateToolBarButtons();
	}

	private static int indexOfRegEx(String text, String value, boolean matchCase, boolean matchWord, boolean regex)
	{
		// Tabs become four spaces so match offsets line up with selectedWordStart and
		// selectedWordEnd.
		text = text.replace("\t", "    ");
		// A plain search without word or regex matching uses indexOf. Callers upper-case both
		// sides for a case-insensitive search, which is why the quoted word pattern has no
		// CASE_INSENSITIVE flag.
		if (!matchWord && !regex)
			return text.indexOf(value);
		final Pattern pattern;
		if (!regex)
			pattern = Pattern.compile("\\b"+Pattern.quote(value)+"\\b");
		else if (matchWord)
			if (matchCase)
				pattern = Pattern.compile("\\b"+value+"\\b");
			else
				pattern = Pattern.compile("\\b"+value+"\\b", Pattern.CASE_INSENSITIVE);
		else
			if (matchCase)
				pattern = Pattern.compile(value);
			else
				pattern = Pattern.compile(value, Pattern.CASE_INSENSITIVE);
		final Matcher matcher = pattern.matcher(text);
		if (!matcher.find())
			return -1;
		return matcher.start();
	}
	
	private static int lastIndexOfRegEx(String text, String value, boolean matchCase, boolean matchWord, boolean regex)
	{
		text = text.replace("\t", "    ");
		if (!matchWord && !regex)
			return text.lastIndexOf(value);
		final Pattern pattern;
		if (!regex)
			pattern = Pattern.compile("\\b"+Pattern.quote(value)+"\\b");
		else if (matchWord)
			if (matchCase)
				pattern = Pattern.compile("\\b"+value+"\\b");
			else
				pattern = Pattern.compile("\\b"+value+"\\b", Pattern.CASE_INSENSITIVE);
		else
			if (matchCase)
				pattern = Pattern.compile(value);
			else
				pattern = Pattern.compile(value, Pattern.CASE_INSENSITIVE);
		int lastIndex = -1;
		final Matcher matcher = pattern.matcher(text);
		while (matcher.find())
			lastIndex = matcher.start();
		return lastIndex;
	}
	
	private String findPrev(String value, boolean matchCase, boolean wrapAround, boolean matchWord, boolean regex)
	{
		try
		{
			// search in current row
			if (isWordSelected())
			{
				// Inside the selected row, only the text before the selected word is searched.
				String s = table.getModel().getValueAt(table.getSelectedRow(), 1).toString().replace("\t", "    ").substring(0, selectedWordStart);
				if (!matchCase && !regex)
				{
					value = value.toUpperCase();
					s = s.toUpperCase();
				}
				final int i = lastIndexOfRegEx(s, value, matchCase, matchWord, regex);
				if (i >= 0)
				{
					createNavigationAnchor();
					selectWordAt(table.getSelectedRow(), i);
					scrollSelectedWordToVisible();
					return "";
				}
			}
			if (findPrev(value, matchCase, matchWord, regex, table.getSelectedRow()))
				return "";
			if (wrapAround && findPrev(value, matchCase, matchWord, regex, table.getRowCount()-1))
				return "Wrapped search";
			return "Not Found";
		}
		catch (PatternSyntaxException e)
		{
			return e.getMessage();
		}
	}
	
	private boolean findPrev(String value, boolean matchCase, boolean matchWord, boolean regex, int row)
	{
		final String v = matchCase || regex ? value : value.toUpperCase();
		final int selectedRow = table.getSelectedRow();
		for (; row>=0; row--)
		{
			String label = table.getModel().getValueAt(row, 0).toString();
			String text = table.getModel().getValueAt(row, 1).toString().replace("\t", "    ");
			if (row == selectedRow && isWordSelected())
				text = text.substring(0, selectedWordStart);
			if (!matchCase && !regex)
			{
				label = label.toUpperCase();
				text = text.toUpperCase();
			}
			if (indexOfRegEx(label, v, matchCase, matchWord, regex) >= 0 || indexOfRegEx(text, v, matchCase, matchWord, regex) >= 0)
			{
				createNavigationAnchor();
				int i = 0;
				// Takes the last match in the row. On the starting row a match that does not
				// produce a selected word is cut off and the search goes on to the left.
				while ((i = lastIndexOfRegEx(text, v, matchCase, matchWord, regex)) >= 0)
				{
					selectWordAt(row, i);
					if (row != selectedRow || isWordSelected())
					{
						scrollSelectedWordToVisible();
						return true;
					}
					text = text.substring(0, i);
				}
				// A match in the label alone selects the row with no word.
				if (row != selectedRow)
				{
					selectWordAt(row, -1);
					scrollSelectedWordToVisible();
					return true;
				}
			}
		}
		return false;
	}
	
	private String findNext(String value, boolean matchCase, boolean wrapAround, boolean matchWord, boolean regex, boolean isReplace)
	{
		try
		{
			// search in current row
			if (isWordSelected())
			{
				String text = table.getModel().getValueAt(table.getSelectedRow(), 1).toString().replace("\t", "    ");
				// A replace starts at the selected word itself so the current match can be
				// replaced. It also creates no navigation anchor.
				text = text.substring(isReplace ? selectedWordStart : selectedWordEnd);
				if (!matchCase && !regex)
				{
					value = value.toUpperCase();
					text = text.toUpperCase();
				}
				final int i = indexOfRegEx(text, value, matchCase, matchWord, regex);
				if (i >= 0)
				{
					if (!isReplace)
						createNavigationAnchor();
					selectWordAt(table.getSelectedRow(), (isReplace ? selectedWordStart : selectedWordEnd)+i);
					scrollSelectedWordToVisible();
					return "";
				}
			}
			if (findNext(value, matchCase, matchWord, regex, isReplace, table.getSelectedRow()+(isReplace ? 0 : 1)))
				return "";
			if (wrapAround && findNext(value, matchCase, matchWord, regex, isReplace, 0))
				return "Wrapped search";
			return "Not Found";
		}
		catch (PatternSyntaxException e)
		{
			return e.getMessage();
		}
	}

	private boolean findNext(String value, boolean matchCase, boolean matchWord, boolean regex, boolean isReplace, int row)
	{
		final String v = matchCase || regex ? value : value.toUpperCase();
		String text;
		while (true)
		{
			if (row >= table.getRowCount())
				return false;
			String label = table.getModel().getValueAt(row, 0).toString();
			text = table.getModel().getValueAt(row, 1).toString();
			if (!matchCase && !regex)
			{
				label = label.toUpperCase();
				text = text.toUpperCase();
			}
			if (indexOfRegEx(label, v, matchCase, matchWord, regex) >= 0 || indexOfRegEx(text, v, matchCase, matchWord, regex) >= 0)
				break;
			row++;
		}
		if (!isReplace)
			createNavigationAnchor();
		selectWordAt(row, indexOfRegEx(text, v, matchCase, matchWord, regex));
		scrollSelectedWordToVisible();
		return true;
	}
	
	void updateRows(List<Z80Disassembler.SourceLine> lines)
	{
		int i = 0;
		for (Z80Disassembler.SourceLine l: lines)
		{
			// Maps every byte of an instruction to its row. Lines with a negative address map
			// nothing.
			if (l.getAddress() >= 0)
				Arrays.fill(tableRows, l.getAddress(), l.getAddress()+l.getSize(), i);
			i++;
		}
		i = this.lines.size();
		this.lines = lines;
		tablePortRows.clear();
		tableRAMrows.clear();
		tableSRAMrows.clear();
		if (lines.size() != i)
			table.invalidate();
		// Row indices may have changed, so the navigation history and cached lookups are
		// discarded.
		backwardStack.clear();
		forwardStack.clear();
		labels.clear();
		outlineDirty = true;
		if (currentLabel == null && isSuspended())
			currentLabel = getLabel(systemDebugger.getAddress());
	}
}
