package platform.debugger;
import assembler.SourceMap;
import common.MenuItem;
import common.Properties;
import disassembler.Symbols;
import disassembler.Z80Disassembler;

import lansator.LansatorDebugInfo;
import expressions.ParseException;
import expressions.UnknownVariableException;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.JList;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;

public class Debugger implements SystemDebugger.SystemListener, SystemDebugger.BreakpointListener,
		SystemDebugger.MessageReceiver {

	private static final List<Z80Disassembler.SourceLine> DISASSEMBLING = Arrays.asList(Z80Disassembler.SourceLine.DISASSEMBLING);

	private final JTable table;
	private JTable expressions;
	private final JList<Object> stack;
	SystemDebugger systemDebugger;
	private final DefaultTableModel expressionsTableModel;
	private int[] tableRows;
	/**
	 * DISASSEMBLING is a placeholder that is recognised by identity, not by content.
	 */
	private List<Z80Disassembler.SourceLine> lines = Debugger.DISASSEMBLING;
	private Map<String, List<Symbols.Symbol>> symbols = new HashMap<>();
	private List<Symbols.Symbol> ramSymbols = Collections.emptyList();
	private final Properties properties;

	private int address = -2;
	
	/** Start index of selected word */
	private int selectedWordStart = -1;
	
	/** End index of selected word */
	private int selectedWordEnd = -1;

	/**
	 * This is volatile because linesToString polls it in a loop that may run on another thread.
	 */
	private volatile boolean updatingDisassembly = true;
	final Window window;
	private LansatorDebugInfo lansatorDebugInfo;
	
	private void showExpressionsPopupMenu(Point p) {
		try {
			int ndx = this.expressions.rowAtPoint(p);
			// A right click on an unselected row selects only that row, while a click inside a
			// multi-row selection keeps it.
			if (!this.expressions.isRowSelected(ndx)) this.expressions.getSelectionModel().setSelectionInterval(ndx, ndx);
			
			final Expression expr = (Expression)this.expressions.getValueAt(this.expressions.getSelectedRow(),0);
			final int address = expr.getValue();
			// Column 1 holds the size as text. A non-numeric size, or a click outside any row,
			// throws and is swallowed below, so no popup appears.
			final int size = Integer.parseInt((String)this.expressions.getValueAt(this.expressions.getSelectedRow(),1));
			JPopupMenu popup = new JPopupMenu();
			// Watch actions are offered only for a single row with a positive size.
			if (size > 0 && this.expressions.getSelectedRowCount() == 1) {
				MenuItem item = new MenuItem("Toggle Watchpoint");
				popup.add(item);
				item.setAction(new AbstractAction(item.getText()){
					@Override
					public void actionPerformed(ActionEvent e) {
						toggleRAMbreakpoint(address, size);
					}
				});
				if (systemDebugger.isRAMaddress(address)) {
					item = new MenuItem("Open in Memory Editor");
					popup.add(item);
					item.setAction(new AbstractAction(item.getText()){
						@Override
						public void actionPerformed(ActionEvent e) {
							openRAMaddressInMemoryEditor(address, address);
						}
					});
					item = new MenuItem("Watch");
					popup.add(item);
					item.setAction(new AbstractAction(item.getText()){
						@Override
						public void actionPerformed(ActionEvent e) {
							RAMWatchWindow.open(window, Debugger.this, expr.wrapInRead(), false);
						}
					});
				}
			}
			MenuItem item = new MenuItem("Remove");
			popup.add(item);
			item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
			item.setAction(new AbstractAction(item.getText()){
				@Override
				public void actionPerformed(ActionEvent e) {
					// Any edit in progress is cancelled first so that the editor does not write
					// into a row that is removed or shifted.
					TableCellEditor editor = Debugger.this.expressions.getCellEditor();
					if (editor != null) 
						editor.cancelCellEditing();
					int[] sels = Debugger.this.expressions.getSelectedRows();
					// Rows are removed from the highest index down so that the remaining selected
					// indices stay valid. The last row is never removed, and saveExpressions
					// likewise skips it.
					for (int i = sels.length - 1; i >= 0; i--) {
						if (sels[i] < Debugger.this.expressions.getRowCount() - 1)
							Debugger.this.expressionsTableModel.removeRow(sels[i]);
					}
				}
			});
			popup.show(this.expressions, p.x, p.y);
		}
		catch (Exception e) {
			// Ignore
		}
	}

	/**
	 * Loads expressions to the given table model
	 * @param file
	 * @return true if load succeeded, false otherwise
	 */
	private boolean loadExpressions(File file) {
		// The table is cleared up front. Rows are added only after the whole file has been read,
		// so a failure partway leaves the table empty.
		this.expressionsTableModel.setRowCount(0);
		ArrayList<String[]> loaded = new ArrayList<>();
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
			String line = reader.readLine();
			while (line != null) {
				try {
					// Each line holds the expression with spaces as %20 and '=' as %3d, then the
					// size and the type. Lines with fewer than three tokens are skipped.
					String[] tokens = line.split(" ");
					if (tokens.length>=3) {
						loaded.add(
							new String[] {
								tokens[0].replace("%20", " ").replace("%3d", "="),
								tokens[1],
								tokens[2],
								""
							}
						);
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				line = reader.readLine();
			}
			reader.close();
			for (String[] row : loaded) {
				this.expressionsTableModel.addRow(row);
			}
			return true;
		}
		catch (FileNotFoundException e) {
			// Ignore
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	private void saveExpressions(File file) {
		if (this.expressions == null) return;
		if (this.expressions.getRowCount() > 1) {
			try {
				PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(file)));
				for (int x = 0; x < this.expressions.getRowCount()-1; x++) {
					// The encoding here must match the decoding in loadExpressions. Columns from 1
					// up to the second-to-last are written, and the last column is not stored.
					out.print(this.expressions.getValueAt(x,0).toString().replace(" ", "%20").replace("=", "%3d"));
					for (int i = 1; i < this.expressions.getColumnCount()-1; i++)
						out.print(" "+this.expressions.getValueAt(x,i));
					out.println();
				}
				out.close();
			} 
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		else file.delete();
	}

	private void importSymbolExpressions() {
		HashSet<Object> existing = new HashSet<>();
		for (int i = 0; i < this.expressions.getRowCount(); i++)
			existing.add(this.expressions.getValueAt(i, 0));
		for (Symbols.Symbol symbol : this.ramSymbols) {
			if (!existing.contains(symbol.getLabel()))
				this.expressionsTableModel.addRow(new Object[]{symbol.getLabel(),"1","Hexadecimal",""});
		}
		// A missing property parses as false.
		if (Boolean.parseBoolean(this.properties.getProperty("AutoInferExpressionSizes")))
			inferExpressionSizes();
	}

	private void inferExpressionSizes() {
		HashMap<String, Integer> symbolSizes = new HashMap<>();
		for (int i = 0; i < this.ramSymbols.size(); i++) {
			Symbols.Symbol currentSymbol = this.ramSymbols.get(i);
			Symbols.Symbol next = null;
			if (i+1 < this.ramSymbols.size()) next = this.ramSymbols.get(i+1);
			// A symbol's size is the distance to the following entry in ramSymbols, at least 1.
			// The last entry and gaps not below the RAM length get no size. $C000 followed by
			// $C010 gives 16, which is shown as an Array.
			if (next != null && next.getAddress()-currentSymbol.getAddress() < systemDebugger.getRAMlength())
				symbolSizes.put(currentSymbol.getLabel(), Math.max(1, next.getAddress()-currentSymbol.getAddress()));
		}
		for (int row = 0; row < this.expressions.getRowCount(); row++) {
			Integer size = symbolSizes.get(this.expressions.getValueAt(row, 0).toString());
			if (size != null) {
				if (size > 4)
					this.expressions.setValueAt("Array", row, 2);
				this.expressions.setValueAt(size.toString(), row, 1);
			}
		}
	}

	Z80Disassembler.SourceLine getSelectedLine() {
		if (this.table.getSelectedRow() < 0) return null;
		return (Z80Disassembler.SourceLine)this.table.getModel().getValueAt(this.table.getSelectedRow(), 1);
	}

	/**
	 * @return The address of the selected data word, otherwise the address of the selected line.
	 */
	int getSelectedAddress() {
		if (this.table.getSelectedRow() < 0) return -1;
		Z80Disassembler.SourceLine line = (Z80Disassembler.SourceLine)this.table.getModel().getValueAt(this.table.getSelectedRow(), 1);
		
		if (line == null) 
			return -1;
		
		if (this.isWordSelected() && line.getInstruction() == null) {
			// Data
			int start = this.selectedWordStart;
			String str = line.toString().trim().replace('\t', ' ');
			if (start < str.length()) {
				int itemSize = getDataSize(line);
				str = str.substring(0, start);
				// Each space in the text before the selected word separates one item; the first
				// gap follows the directive, so it is not counted. For ".db $01 $02 $03" with the
				// word starting at 12, there are 3 spaces, so index 2 and the address is the line
				// address + 2.
				String str2 = str.replace(" ", "");							
				int size = str.length() - str2.length();
				int index = size-1;
				return line.getAddress()+index*itemSize;
			}
			else {
				this.selectedWordStart = -1;
				this.selectedWordEnd = -1;
			}
		}
		
		return line.getAddress();
	}

	String getSelectedWord() {
		if (this.table.getSelectedRow() >= 0 && isWordSelected()) {
			Z80Disassembler.SourceLine line = (Z80Disassembler.SourceLine)this.table.getModel().getValueAt(this.table.getSelectedRow(), 1);
			if (line == null) 
				return null;
			// Tabs become four spaces, matching the offsets computed in setSelectedAddress for
			// instructions.
			return line.toString().replace("\t","    ").substring(this.selectedWordStart, this.selectedWordEnd);
		}
		return null;
	}

	static int getDataSize(Z80Disassembler.SourceLine line) {
		if (line == null) return 0;
		// The item width is the line's byte size divided by the number of spaces, taken as the
		// item count. For ".dw $1234 $5678" that is 4 / 2 = 2 bytes each. A line without spaces
		// gives 0 instead of dividing by zero.
		String str = line.toString().trim().replace('\t', ' ');
		String str2 = str.replace(" ", "");
		int size = str.length() - str2.length();
		if (size == 0)
			return 0;
		return line.getSize()/size;
	}

	void setSelectedRow(int row) {
		if (row < 0 || row >= this.table.getRowCount())
			return;
		
		this.table.getSelectionModel().setSelectionInterval(row, row);
		Rectangle cellRect = this.table.getCellRect(row, 1, true);
		Rectangle visibleRect = this.table.getVisibleRect();
		cellRect.width = visibleRect.width;
		cellRect.x = visibleRect.x;
		// The scroll target is half the visible height, raised by a quarter of it, so the row
		// lands near the middle. With a height of 400 the rect is 200 high and starts 100 above
		// the row.
		cellRect.height = visibleRect.height/2;
		cellRect.y -= cellRect.height/2;
		this.table.scrollRectToVisible(cellRect);
	}
	
	void setSelectedAddress(String label) {
		setSelectedAddress(getLabelAddress(label));
	}
	
	/**
	 * Selects the given address in the listing.
	 * @param address  
	 */
	void setSelectedAddress(int address) {
		setSelectedAddress(address, true);
	}
	
	/**
	 * Selects the given address in the listing.
	 * @param address  
	 * @param loadSource whether a navigation anchor is created
	 */
	void setSelectedAddress(int address, boolean loadSource) {
		setSelectedAddress(address, loadSource, true);
	}
	
	void goTo(int address, int bank) {
		setSelectedAddress(bank >= 0 ? systemDebugger.mapAddress(address, bank) : address, false);
	}
	
	/**
	 * Selects the given address in the listing and marks the word at that address.
	 * @param address
	 * @param loadSource whether a navigation anchor is created
	 * @param scrollTable whether the listing is scrolled to the address
	 */
	void setSelectedAddress(int address, boolean loadSource, boolean scrollTable) {
		// tableRows is indexed by address, and addresses outside it are ignored.
		if (address < 0 || address >= this.tableRows.length) {
			return;
		}
		
		int row = this.tableRows[address];
		
		if (loadSource) {
			createNavigationAnchor();
		}
		this.table.getSelectionModel().setSelectionInterval(row, row);
		this.selectedWordStart = -1;
		this.selectedWordEnd = -1;
		Z80Disassembler.SourceLine line = (Z80Disassembler.SourceLine)this.table.getModel().getValueAt(row, 1);
		if (line == null) {
			if (scrollTable)
				scrollToVisible(address);
			return;
		}
		if (line.getInstruction() != null) {
			// The operand is marked only when the address lies past the opcode bytes: 1, plus 1
			// for a prefix, plus 1 more for a displacement. A prefixed instruction with
			// displacement at the line address + 3 therefore marks its operand.
			int instructionSize = 1;
			if (line.getInstruction().getPrefix() > 0) {
				instructionSize++;
				if (line.getInstruction().hasDisplacement())
					instructionSize++;
			}
			if (address-line.getAddress() >= instructionSize) {
				String str = line.toString().replace("\t", "    ");
				//Find first argument; a missing separator (-1) becomes 0xFFFF so the found one wins
				int start = Math.min(str.indexOf(',') & 0xFFFF, str.indexOf(" (") & 0xFFFF);
				while (start < str.length() && "()[], +-<>".indexOf(str.charAt(start)) >= 0)
					start++;
				int end = start;
				while (end < str.length() && "()[], +-<>".indexOf(str.charAt(end)) < 0)
					end++;
				// A word is marked only when it is at least 3 characters long and does not start
				// with '.'.
				if (end - start >= 3 && '.' != str.charAt(start)) {
					this.selectedWordStart = start;
					this.selectedWordEnd = end;
					if (this.selectedWordStart < 0)
						throw new IllegalStateException();
				}
			}
		}
		else {
			String str = line.toString().replace('\t', ' ');
			String str2 = str.trim();
			if (str2.isEmpty())
				return;
			int whitespaceBefore = str.indexOf(str2.charAt(0));
			int dataLength = getDataSize(line);							
			int startIndex = str2.indexOf(' ')+1;
			if (dataLength > 0) {
				// Starting after the directive, skip one space-separated item per data width in
				// the offset. With ".db $01 $02 $03" and offset 2, startIndex goes 4, 8, 12.
				int item = (address - line.getAddress())/dataLength;
				while (item > 0 && startIndex >= 0) {
					startIndex = str2.indexOf(' ', startIndex)+1;
					item--;
				}
			}
			int end = startIndex;
			while (end < str2.length() && "()[], -".indexOf(str2.charAt(end)) < 0)
				end++;
			if (end - startIndex >= 3 && '.' != str.charAt(startIndex)) {
				// The offsets were found in the trimmed text, so the leading whitespace is added
				// back to index the untrimmed line.
				this.selectedWordStart = startIndex+whitespaceBefore;
				this.selectedWordEnd = end+whitespaceBefore;
				if (this.selectedWordStart < 0)
					throw new IllegalStateException();
			}
		}
		this.repaintRow(row);

		if (scrollTable)
			scrollToVisible(address);
	}

	void setSelectedRAMaddress(int address) {
		int row = this.getRamRows().get(address);
		// Integer.MIN_VALUE marks an address that has no row in the listing.
		if (row == Integer.MIN_VALUE) return;
		createNavigationAnchor();
		this.table.getSelectionModel().setSelectionInterval(row, row);
		this.repaintRow(row);
		this.scrollRowToVisible(row);
	}

	void setSelectedSRAMaddress(int address) {
		int row = this.getSramRows().get(address | 0x8000);
		if (row == Integer.MIN_VALUE) return;
		createNavigationAnchor();
		this.table.getSelectionModel().setSelectionInterval(row, row);
		this.repaintRow(row);
		this.scrollRowToVisible(row);
	}
	
	void setSelectedPort(int port) {
		int row = this.getPortRows().get(port);
		if (row == Integer.MIN_VALUE) return;
		createNavigationAnchor();
		this.table.getSelectionModel().setSelectionInterval(row, row);
		this.repaintRow(row);
		this.scrollRowToVisible(row);
	}

	void setSelectedStackAddress(int address) {
		// The list is indexed from its end, with 2 bytes per entry, and the low bit of SP shifts
		// odd stacks. For example, size 10, an even SP and an address 4 past the stack start give
		// index 8.
		int index = this.stack.getModel().getSize()-(address-systemDebugger.getStackStart()-(systemDebugger.getSP()&0x01))/2;
		this.stack.setSelectedIndex(index);
		this.stack.scrollRectToVisible(this.stack.getCellBounds(index, index));
	}
	
	/**
	 * Selects the location of the given ROM/RAM/Port breakpoint or watchpoint.
	 * @param b The breakpoint or watchpoint to show.
	 */
	void setSelection(Breakpoint b) {
		if (systemDebugger.isROMbreakpoint(b)) { 
			setSelectedAddress(b.getAddress());
		} else if (b != null && systemDebugger.isRAMaddress(b.getAddress())) {
			setSelectedRAMaddress(b.getAddress());
		} else if (b != null && systemDebugger.isPortBreakpoint(b)) {
			setSelectedPort(b.getAddress());
		}
	}

	void resume() {
		systemDebugger.resume();
	}

	void suspend() {
		systemDebugger.suspend();
	}
	
	String linesToString() {
		int i = 0;
		// Wait for the disassembly to finish
		while (i < 900 && (this.updatingDisassembly || this.lines == DISASSEMBLING)) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
			i++;
		}
		while (true) {
			try {
				StringBuilder sb = new StringBuilder();
				for (Z80Disassembler.SourceLine line : this.lines) {
					sb.append(line).append('\n');
				}
				return sb.toString();
			} catch (ConcurrentModificationException e) {
				try {
					Thread.sleep(1);
				} catch (InterruptedException e1) {
				}
				i++;
				if (i<1000) continue;
				throw new IllegalStateException("Disassembler timed out. Check if Emulicious crashed. If it did, please report.");
			}
		}

	}

	boolean isExecutingInterrupt() {
		return systemDebugger.isExecutingInterrupt();
	}

	boolean isROMbreakpoint(Breakpoint search) {
		return systemDebugger.isROMbreakpoint(search);
	}
	
	boolean isRAMbreakpoint(Breakpoint search) {
		return systemDebugger.isRAMbreakpoint(search);
	}
	
	boolean isVRAMbreakpoint(Breakpoint search) {
		return systemDebugger.isVRAMbreakpoint(search);
	}
	
	boolean isSRAMbreakpoint(Breakpoint search) {
		return systemDebugger.isSRAMbreakpoint(search);
	}
	
	boolean isCpuBreakpoint(Breakpoint search) {
		return systemDebugger.isCpuBreakpoint(search);
	}
	
	boolean isPortBreakpoint(Breakpoint search) {
		return systemDebugger.isPortBreakpoint(search);
	}

	boolean isMemoryLocationBreakpoint(Breakpoint search) {
		return systemDebugger.isMemoryLocationBreakpoint(search);
	}

	int mapLineNumberToRow(File editFile, int lineNr) {
		// Without a file, the line number already is the table row.
		if (editFile == null) 
			return lineNr;
		SourceMap sourceMap = Z80Disassembler.getSourceMap();
		if (sourceMap == null)
			return -1;
		int address = sourceMap.getAddressROM(editFile, lineNr);
		if (address >= 0 && address < this.tableRows.length) {
			return this.tableRows[address];
		}
		return -1;
	}
	
	boolean addBreakpoint(File editFile, int lineNr) {
		return addBreakpoint(editFile, lineNr, null, null, true);
	}

	/**
	 * Add breakpoint at source line number in the given file.
	 * @param editFile File that is active in the view, or null for default view.
	 * @param lineNr Line number in the source file.
	 * @param condition breakpoint condition, may be null
	 * @param message breakpoint message, may be null
	 * @param suspend whether the breakpoint suspends execution
	 * @return true if a breakpoint was added
	 */
	boolean addBreakpoint(File editFile, int lineNr, String condition, String message, boolean suspend) {
		if (this.lansatorDebugInfo != null) {
			List<LansatorDebugInfo.DebugLine> debugLines = this.lansatorDebugInfo.getDebugLines();
			for (LansatorDebugInfo.DebugLine dbgLine : debugLines) {
				// lineNr is 0-based while the debug lines are 1-based. When debug info is present,
				// editFile must not be null.
				if (lineNr == dbgLine.getLineNumber()-1 && editFile.getName().equals(new File(dbgLine.getFilename()).getName())) {
					// The user condition is parenthesised so that its operators cannot bind to the
					// added hl test.
					String prefix = condition != null ? "(" + condition + ") && " : "";
					condition = prefix + "hl = " + this.symbols.get(dbgLine.getLabel()).get(0).getAddress();
					break;
				}
			}
		}
		return addBreakpoint(mapLineNumberToRow(editFile, lineNr), condition, message, suspend);
	}
	
	private boolean addBreakpoint(int index, String condition, String message, boolean suspend) {
		if (index >= 0 && index < this.lines.size()) {
			Breakpoint b = addBreakpoint(index);
			if (b == null)
				return false;
			b.setSuspend(suspend);
			b.setCondition(condition);
			b.setMessage(message);
			return true;
		}
		return false;
	}

	Breakpoint addBreakpoint(String location, String message) {
		return addBreakpoint(-1, location, message);
	}
	
	Breakpoint addBreakpoint(int hint, String location, String message) {
		// A symbol name takes precedence over evaluating the text as an expression.
		List<Symbols.Symbol> locationSymbols = this.symbols.get(location.trim());
		Symbols.Symbol symbol = locationSymbols != null ? locationSymbols.get(0) : null;
		if (symbol == null) {
			try {
				int address = new Expression(systemDebugger, location).getValue();
				// Without ':' the location becomes a ROM breakpoint. With ':' it becomes a
				// watchpoint on the low 16 bits of the address. Text that fails to evaluate is
				// kept as a watchpoint location.
				if (!location.contains(":"))
					return systemDebugger.addROMbreakpoint(hint, location, message);
				return systemDebugger.addWatchpoint(systemDebugger.indexOfBreakpointLocationAt(address & 0xFFFF), hint, location, message, null, null, true, true);
			} catch (Exception e) {
				// Not a valid expression
				return systemDebugger.addWatchpoint(hint, location, message);
			}
		}
		else {
			// A banked symbol outside ROM is watched rather than used as a ROM breakpoint.
			if (symbol.getBank() >= 0 && !systemDebugger.isROMaddress(symbol.getAddress()))
				return systemDebugger.addWatchpoint(hint, location, message);
			else
				return systemDebugger.addROMbreakpoint(hint, location, message);
		}
	}
	
	int removeBreakpoint(Breakpoint breakpoint) {
		return systemDebugger.removeBreakpoint(breakpoint, false);
	}
	
	Breakpoint setBreakpointAddress(Breakpoint breakpoint, String location, String message) {
		return systemDebugger.setBreakpointAddress(breakpoint, location, message);
	}

	void setBreakpointEnabled(Breakpoint breakpoint, boolean enabled) {
		systemDebugger.setBreakpointEnabled(breakpoint, enabled);
	}

	void setBreakpointSuspend(Breakpoint breakpoint, boolean suspend) {
		systemDebugger.setBreakpointSuspend(breakpoint, suspend);
	}


	void setBreakpointCondition(Breakpoint breakpoint, String condition) throws ParseException, UnknownVariableException, IsConstantException {
		systemDebugger.setBreakpointCondition(breakpoint, condition);
	}


	void setBreakpointMessage(Breakpoint breakpoint, String message) throws ParseException, UnknownVariableException {
		systemDebugger.setBreakpointMessage(breakpoint, message);
	}
	
	void setWatchpointRead(Watchpoint watchpoint, boolean r) {
		systemDebugger.setWatchpointRead(watchpoint, r);
	}

	void setWatchpointWrite(Watchpoint watchpoint, boolean w) {
		systemDebugger.setWatchpointWrite(watchpoint, w);
	}

	/**
	 * 
	 * @param index source table row.
	 * @return the added breakpoint, or null if none was added
	 */
	Breakpoint addBreakpoint(int index) {
		
		if (index >= 0 && index < this.lines.size()) {
			Z80Disassembler.SourceLine line = this.lines.get(index);
			if (line != null && line.getAddress() >= 0) {
				if (line.getInstruction() == null) {
					int address = this.getSelectedAddress();
					// When a data word is selected, the breakpoint covers just that one item.
					// Otherwise it covers the whole line, with an inclusive end: 3 bytes at 0x100
					// give 0x100 to 0x102.
					if (isWordSelected() && (address >= line.getAddress() && address < line.getAddress()+line.getSize())) {
						// Data
						int itemSize = getDataSize(line);
						return addROMbreakpoint(address, address+itemSize-1);
					} else {
						return addROMbreakpoint(line.getAddress(), line.getAddress() + line.getSize()-1);
					}
				} else {
					return addROMbreakpoint(line.getAddress(), line.getAddress() + line.getSize()-1);
				}
			} else {
				// A row without an address passes the breakpoint to the next row, but only if that
				// row is labelled.
				if (index+1 < this.lines.size()) {
					Z80Disassembler.SourceLine nextLine = this.lines.get(index+1);
					if (nextLine != null && nextLine.getAddress() >= 0) {
						String label = this.getLabel(nextLine.getAddress());
						if (label != null) {
							return addBreakpoint(index+1);
						}
					}
				}
				return null;
			}
		} else {
			return null;
		}
	 }

}
