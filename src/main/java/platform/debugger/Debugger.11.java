package platform.debugger;
import common.KeySettings;
import common.MenuItem;
import disassembler.SectionProvider;
import disassembler.Symbols;
import disassembler.Z80Disassembler;
import java.awt.Component;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;
import system.RamRomMap;

public class Debugger implements SystemDebugger.SystemListener, SystemDebugger.BreakpointListener, SystemDebugger.MessageReceiver {

    private final JTable table;
    SystemDebugger systemDebugger;

    private final DefaultTableModel expressionsTableModel;

    private boolean determineSections = true;

    private int[] memory;
    private List<Z80Disassembler.SourceLine> lines = DISASSEMBLING;

    private SectionProvider sectionProvider;
    private util.map.Map<String> portNames;

    private File prfFile;

    private int address = -0x2;

    final Window window;


    private final KeySettings keySettings;

    void showPopupMenu(Component invoker, Point location) {
        // Fields are copied into locals so the anonymous actions can capture them. Each action
        // uses the values current when the menu was built.
        SystemDebugger systemDebugger = this.systemDebugger;
        RamRomMap ramRomMap = systemDebugger.getRamRomMap();
        JTable table = this.table;
        int[] memory = this.memory;
        util.map.Map portNames = this.portNames;
        List lines = this.lines;
        File prfFile = this.prfFile;



           final JPopupMenu menu = new JPopupMenu();
           // Column 1 of every row holds a SourceLine, and the menu is built for the selected row.
           final Z80Disassembler.SourceLine line = (Z80Disassembler.SourceLine) table.getValueAt(table.getSelectedRow(), 1);
           // A negative address marks a row with no ROM address. Such rows take the else branch as
           // RAM, SRAM, port or label-header rows.
           if (line.getAddress() >= 0) {

               if (line.getInstruction() == null) {                                                                                                       // data line
                   // Code and data can be reassigned only from the row where disassembly begins
                   // onward. Rows above it never get this item.
                   if (table.getSelectedRow() >= Z80Disassembler.findBeginningOfDisassembly(lines)) {
                       final MenuItem item = new MenuItem("Set Code");
                       menu.add(item);
                       item.setAction(new AbstractAction(item.getText()) {
                           @Override
                           public void actionPerformed(ActionEvent e) {
                               int start = Debugger.this.getSelectedAddress();
                               final int[] rows = table.getSelectedRows();
                               final Z80Disassembler.SourceLine lastRowLine = (Z80Disassembler.SourceLine) table.getValueAt(rows[rows.length - 0x1], 0x1);
                               int end = lastRowLine.getAddress() + lastRowLine.getSize();
                               boolean setACode = false;
                               // Every byte address in the selection is passed to setCode, from
                               // the selected address up to, but not including, the end of the
                               // last selected line.
                               for (int address = start; address < end; address += 0x1) {
                                   if (Z80Disassembler.setCode(lines, memory, ramRomMap, address, getLoadedSymbols(), portNames, sectionProvider)) {
                                       setACode = true;
                                   }
                               }
                               // Rows, outline and breakpoints are rebuilt only when at least one
                               // address changed. Selection is restored after updateRows so that
                               // the address maps to a row of the new layout.
                               if (setACode) {
                                   updateRows(lines);
                                   updateOutline(determineSections);
                                   // Turning data into code changes line boundaries. Breakpoints
                                   // are recreated against the new lines before the view is
                                   // repainted.
                                   systemDebugger.recreateInvalidBreakpoints();
                                   setSelectedAddress(start);
                                   window.repaint();
                               }
                           }
                       });
                       menu.addSeparator();
                   }
                   final MenuItem item = new MenuItem("Plot Selected Data");
                   menu.add(item);
                   item.setAction(new AbstractAction(item.getText()) {
                       @Override
                       public void actionPerformed(ActionEvent e) {
                           final int[] rows = table.getSelectedRows();
                           final Z80Disassembler.SourceLine lastRowLine = (Z80Disassembler.SourceLine) table.getValueAt(rows[rows.length - 0x1], 0x1);
                           // The plot range is inclusive. It runs from the clicked line to the
                           // last byte of the last selected line.
                           PlotterWindow.open(window, memory, Integer.valueOf(line.getAddress()), Integer.valueOf(lastRowLine.getAddress() + lastRowLine.getSize() - 0x1), false);
                       }
                   });
                   menu.addSeparator();
                   final MenuItem item2 = new MenuItem("Toggle Watchpoint");
                   menu.add(item2);
                   item2.setAction(new AbstractAction(item2.getText()) {
                       @Override
                       public void actionPerformed(ActionEvent e) {
                           int address = getSelectedAddress();
                           // When a word is selected on an instruction, the operand starts after
                           // the opcode. A prefix byte adds one and a displacement byte one more,
                           // so a prefixed instruction with a displacement at 0x4000 gives 0x4003.
                           // An unprefixed one gives 0x4001.
                           if (isWordSelected() && line.getInstruction() != null) {
                               if (line.getInstruction().getPrefix() > 0x0) {
                                   address += 0x1;
                                   if (line.getInstruction().hasDisplacement()) {
                                       address += 0x1;
                                   }
                               }
                               address += 0x1;
                           }
                           if (address >= 0x0) {
                               int[] rows = table.getSelectedRows();
                               final Z80Disassembler.SourceLine lastRowLine = (Z80Disassembler.SourceLine) table.getValueAt(rows[rows.length - 0x1], 0x1);
                               // With one row selected the range is that single byte. With several
                               // rows it ends inclusively at the last byte of the last line, so a
                               // last line at 0x4010 of size 3 gives 0x4012.
                               int to = lastRowLine.getAddress() + (rows.length > 0x1 ? lastRowLine.getSize() - 0x1 : 0x0);
                               // The operand shift can push the start past the computed end.
                               // Clamping keeps the length at least 1.
                               if (to < address) {
                                   to = address;
                               }
                               // The length is inclusive. A start of 0x4000 and an end of 0x4012
                               // toggle 0x13 bytes.
                               toggleROMbreakpoint(address, to - address + 1);
                           }
                       }
                   });
                   item2.setAccelerator(keySettings.getKeyStroke("ToggleBreakpoint"));
                   // Destination items for data appear only when a word is selected inside a
                   // two-byte data line at a non-negative address.
                   if (isWordSelected() && getDataSize(line) == 2 && getSelectedAddress() >= 0x0) {                                                       // data word line or part of one
                       menu.addSeparator();
                       final int selectedAddress = getSelectedAddress();
                       // The 16-bit value stored at the selected address is the target for the
                       // items below.
                       final int entry = READ_WORD(selectedAddress);
                       final MenuItem item4 = new MenuItem("Go To Destination");
                       menu.add(item4);
                       item4.setAction(new AbstractAction(item4.getText()) {
                           @Override
                           public void actionPerformed(ActionEvent e) {
                               // The targets are tried in order: a labelled ROM destination, then
                               // RAM, then SRAM. If none match, the action does nothing.
                               if (hasLabel(Z80Disassembler.getDestination(selectedAddress, ramRomMap, entry))) {
                                   setSelectedAddress(Z80Disassembler.getDestination(selectedAddress, ramRomMap, entry));
                               } else if (systemDebugger.isRAMaddress(entry)) {
                                   setSelectedRAMaddress(entry);
                               } else if (getSramRows().containsKey(entry)) {
                                   setSelectedSRAMaddress(entry);
                               }
                           }
                       });
                       item4.setAccelerator(keySettings.getKeyStroke("GoToDestination"));
                       if (isWordSelected() && (hasLabel(Z80Disassembler.getDestination(selectedAddress, ramRomMap, entry)) || systemDebugger.isRAMaddress(entry))) {
                           final MenuItem item6 = new MenuItem("Open Reference Hierarchy");
                           menu.add(item6);
                           item6.setAction(new AbstractAction(item6.getText()) {
                               @Override
                               public void actionPerformed(ActionEvent e) {
                                   // RAM references are looked up by the mapped address, while
                                   // SRAM and ROM use the entry or its resolved destination.
                                   if (systemDebugger.isRAMaddress(entry)) {
                                       ReferenceHierarchyWindow.open(window, Debugger.this, Z80Disassembler.getRamReferenceHierarchy(systemDebugger.mapAddress(entry)), selectedAddress);
                                   } else if (getSramRows().containsKey(entry)) {
                                       ReferenceHierarchyWindow.open(window, Debugger.this, Z80Disassembler.getSramReferenceHierarchy(entry, selectedAddress), selectedAddress);
                                   } else {
                                       ReferenceHierarchyWindow.open(window, Debugger.this, Z80Disassembler.getReferenceHierarchy(Z80Disassembler.getDestination(selectedAddress, ramRomMap, entry)), selectedAddress);
                                   }
                               }
                           });
                           item6.setAccelerator(keySettings.getKeyStroke("OpenReferenceHierarchy"));
                       }
                   }
               } else {                                                                                                                                   // code line
                   final MenuItem item = new MenuItem("Toggle Breakpoint");
                   menu.add(item);
                   item.setAction(new AbstractAction(item.getText()) {
                       @Override
                       public void actionPerformed(ActionEvent e) {
                           int address = getSelectedAddress();
                           // This uses the same operand shift as the data-row watchpoint. A
                           // prefixed instruction with a displacement moves three bytes past the
                           // selected address.
                           if (isWordSelected() && line.getInstruction() != null) {
                               if (line.getInstruction().getPrefix() > 0x0) {
                                   address += 0x1;
                                   if (line.getInstruction().hasDisplacement()) {
                                       address += 0x1;
                                   }
                               }
                               address += 0x1;
                           }
                           if (address >= 0x0) {
                               int[] rows = table.getSelectedRows();
                               final Z80Disassembler.SourceLine lastRowLine = (Z80Disassembler.SourceLine) table.getValueAt(rows[rows.length - 0x1], 0x1);
                               // A single row covers one byte. Several rows run inclusively to the
                               // last byte of the last selected line.
                               int to = lastRowLine.getAddress() + (rows.length > 0x1 ? lastRowLine.getSize() - 0x1 : 0x0);
                               if (to < address) {
                                   to = address;
                               }
                               // The clamp above guarantees a length of at least 1.
                               toggleROMbreakpoint(address, to - address + 1);
                           }
                       }
                   });
                   item.setAccelerator(keySettings.getKeyStroke("ToggleBreakpoint"));
                   final Breakpoint breakpoint = getBreakpoint(table.getSelectedRow());
                   // With no breakpoint on the row the text reads "Disable Breakpoint", but the
                   // item is disabled below and its action returns early.
                   final MenuItem item2 = new MenuItem((breakpoint == null || breakpoint.isEnabled()) ? "Disable Breakpoint" : "Enable Breakpoint");
                   menu.add(item2);
                   item2.setAction(new AbstractAction(item2.getText()) {
                       @Override
                       public void actionPerformed(ActionEvent e) {
                           if (breakpoint == null) {
                               return;
                           }
                           setBreakpointEnabled(breakpoint, !breakpoint.isEnabled());
                       }
                   });
                   item2.setEnabled(breakpoint != null);
                   final MenuItem item4 = new MenuItem("Breakpoint Properties...");
                   menu.add(item4);
                   item4.setAction(new AbstractAction(item4.getText()) {
                       @Override
                       public void actionPerformed(ActionEvent e) {
                           openBreakpointWindow(breakpoint);
                       }
                   });
                   item4.setEnabled(breakpoint != null);
                   menu.addSeparator();
                   // Watchpoints are offered only for operands that address RAM or for
                   // port-accessing instructions. RAM watchpoints cover a single byte.
                   if (line.getInstruction().hasArg()) {
                       final MenuItem item6 = new MenuItem("Toggle Watchpoint");
                       if (systemDebugger.isRAMaddress(line.getInstruction().getArg())) {                                                                              // RAM access instruction
                           menu.add(item6);
                           item6.setAction(new AbstractAction(item6.getText()) {
                               @Override
                               public void actionPerformed(ActionEvent e) {
                                   toggleRAMbreakpoint(line.getInstruction().getArg(), 0x1);
                               }
                           });
                           menu.addSeparator();
                       } else if (line.getInstruction().isPortAccess()) {                                                                                              // port access instruction
                           menu.add(item6);
                           item6.setAction(new AbstractAction(item6.getText()) {
                               @Override
                               public void actionPerformed(ActionEvent e) {
                                   togglePortBreakpoint(line.getInstruction().getArg());
                               }
                           });
                           menu.addSeparator();
                       }
                   }
                   final MenuItem item6 = new MenuItem("Run To Line");
                   menu.add(item6);
                   item6.setAction(new AbstractAction(item6.getText()) {
                       @Override
                       public void actionPerformed(ActionEvent e) {
                           systemDebugger.runToAddress(line.getAddress());
                       }
                   });
                   item6.setAccelerator(keySettings.getKeyStroke("RunToLine"));
                   final MenuItem item8 = new MenuItem("Jump To Line");
                   menu.add(item8);
                   item8.setAction(new AbstractAction(item8.getText()) {
                       @Override
                       public void actionPerformed(ActionEvent e) {
                           // The slot is chosen from the 16 KB page of the address, so 0x8123 /
                           // 0x4000 gives page 2.
                           systemDebugger.setAddress(line.getAddress(), Z80Disassembler.getSlot(line.getAddress() / 0x4000));
                           Debugger.this.update();
                       }
                   });
                   item8.setAccelerator(keySettings.getKeyStroke("JumpToLine"));
                   if (isWordSelected()) {
                       menu.addSeparator();
                       final String selectedWord = Debugger.this.getSelectedWord();
                       final MenuItem item10 = new MenuItem("Watch \"" + selectedWord + "\"");
                       menu.add(item10);
                       item10.setAction(new AbstractAction(item10.getText()) {
                           @Override
                           public void actionPerformed(ActionEvent e) {
                               // The new expression row is a selected word, "1", "Hexadecimal" and
                               // an empty value column.
                               expressionsTableModel.addRow(new Object[]{selectedWord, "1", "Hexadecimal", ""});
                               selectExpressionsTab();
                           }
                       });
                   }
                   final int destination = getDestination(line);
                   // This group applies when the instruction has a resolvable destination or an
                   // operand at all.
                   if (destination >= 0 || line.getInstruction().hasArg()) {
                       final int arg = line.getInstruction().getArg();
                       boolean isWordSelected = isWordSelected();
                       // Go To Destination is offered only if one target exists. The order is a
                       // labelled jump destination, then a RAM operand, then an SRAM operand, then
                       // a port access.
                       if (hasLabel(destination) || systemDebugger.isRAMaddress(arg) || getSramRows().containsKey(arg) || line.getInstruction().isPortAccess()) {
                           if (!isWordSelected()) {
                               menu.addSeparator();
                           }
                           // The local flag now records that a separator has already been added.
                           // The following groups then skip adding another one.
                           isWordSelected = true;
                           final MenuItem item10 = new MenuItem("Go To Destination");
                           menu.add(item10);
                           item10.setAction(new AbstractAction(item10.getText()) {
                               @Override
                               public void actionPerformed(ActionEvent e) {
                                   if (hasLabel(destination)) {
                                       setSelectedAddress(destination);
                                   } else if (systemDebugger.isRAMaddress(arg)) {
                                       setSelectedRAMaddress(arg);
                                   } else if (getSramRows().containsKey(arg)) {
                                       setSelectedSRAMaddress(arg);
                                   } else {
                                       // Only the low byte of the operand is used as the port, so
                                       // 0x12A8 selects port 0xA8.
                                       setSelectedPort(arg & 255);
                                   }
                               }
                           });
                           item10.setAccelerator(keySettings.getKeyStroke("GoToDestination"));
                       }
                       // A non-null reference means the instruction accesses a port. That
                       // reference is then preferred over RAM, SRAM and label hierarchies below.
                       final Z80Disassembler.Reference portReference = Z80Disassembler.getPortReferenceHierarchy(line, portNames);
                       // The reference hierarchy is offered only with a word selected. The local
                       // flag decides whether a separator is still needed.
                       if (isWordSelected() && (portReference != null || getSramRows().containsKey(arg) || systemDebugger.isRAMaddress(arg) || hasLabel(destination))) {
                           if (!isWordSelected) {
                               menu.addSeparator();
                           }
                           final MenuItem item10 = new MenuItem("Open Reference Hierarchy");
                           menu.add(item10);
                           item10.setAction(new AbstractAction(item10.getText()) {
                               @Override
                               public void actionPerformed(ActionEvent e) {
                                   if (portReference != null) {
                                       ReferenceHierarchyWindow.open(window, Debugger.this, portReference);
                                   } else if (systemDebugger.isRAMaddress(arg)) {
                                       ReferenceHierarchyWindow.open(window, Debugger.this, Z80Disassembler.getRamReferenceHierarchy(systemDebugger.mapAddress(arg)), line.getAddress());
                                   } else if (getSramRows().containsKey(arg)) {
                                       ReferenceHierarchyWindow.open(window, Debugger.this, Z80Disassembler.getSramReferenceHierarchy(arg, line.getAddress()), line.getAddress());
                                   } else {
                                       ReferenceHierarchyWindow.open(window, Debugger.this, Z80Disassembler.getReferenceHierarchy(destination), line.getAddress());
                                   }
                               }
                           });
                           item10.setAccelerator(keySettings.getKeyStroke("OpenReferenceHierarchy"));
                       }
                       // A negative value means the instruction references no memory, and then the
                       // item is omitted.
                       final int memoryAccessAddress = getMemoryAccessAddress(line);
                       if (memoryAccessAddress >= 0) {
                           if (!isWordSelected) {
                               menu.addSeparator();
                           }
                           final MenuItem item10 = new MenuItem("Select Referenced Memory");
                           menu.add(item10);
                           item10.setAction(new AbstractAction(item10.getText()) {
                               @Override
                               public void actionPerformed(ActionEvent e) {
                                   selectMemory(memoryAccessAddress);
                               }
                           });
                       }
                   }
                   menu.addSeparator();
                   // Set Data has the same lower bound as Set Code: only rows at or after the
                   // beginning of the disassembly.
                   if (table.getSelectedRow() >= Z80Disassembler.findBeginningOfDisassembly(lines)) {
                       final MenuItem item10 = new MenuItem("Set Data");
                       menu.add(item10);
                       item10.setAction(new AbstractAction(item10.getText()) {
                           @Override
                           public void actionPerformed(ActionEvent e) {
                               int start = Debugger.this.getSelectedAddress();
                               final int[] rows = table.getSelectedRows();
                               final Z80Disassembler.SourceLine lastRowLine = (Z80Disassembler.SourceLine) table.getValueAt(rows[rows.length - 0x1], 0x1);
                               int end = lastRowLine.getAddress() + lastRowLine.getSize();
                               boolean setData = false;
                               // This mirrors Set Code. Each byte up to the end of the last
                               // selected line is converted, and the view is refreshed only if
                               // something changed.
                               for (int address = start; address < end; address += 0x1) {
                                   if (Z80Disassembler.setData(lines, memory, ramRomMap, address, getLoadedSymbols())) {
                                       setData = true;
                                   }
                               }
                               if (setData) {
                                   // Selection is restored after the rows are rebuilt so that it
                                   // lands on the new row for the start address.
                                   updateRows(lines);
                                   setSelectedAddress(start);
                                   window.repaint();
                               }
                           }
                       });
                       menu.addSeparator();
                   }
                   final MenuItem item10 = new MenuItem("Profile From Line");
                   menu.add(item10);
                   item10.setAction(new AbstractAction(item10.getText()) {
                       @Override
                       public void actionPerformed(ActionEvent e) {
                           // A profiler starts at the symbol's label when one covers the address.
                           // Otherwise it starts at the hex address without a prefix.
                           final Symbols.Symbol symbol = Symbols.findSymbol(Debugger.this.getSelectedAddress(), getLoadedSymbols());
                           if (symbol != null) {
                               ProfilerWindow.addProfiler(window, Debugger.this, prfFile, symbol.getLabel());
                           } else {
                               ProfilerWindow.addProfiler(window, Debugger.this, prfFile, Integer.toHexString(Debugger.this.getSelectedAddress()));
                           }
                       }
                   });
                   item10.setAccelerator(keySettings.getKeyStroke("ProfileFromLine"));
                   final MenuItem item12 = new MenuItem("Profile To Next Line");
                   menu.add(item12);
                   item12.setAction(new AbstractAction(item12.getText()) {
                       @Override
                       public void actionPerformed(ActionEvent e) {
                           final int address = line.getAddress();
                           // The label is kept only if parseExpression accepts it. Otherwise the
                           // hex address is used so the profiler gets a usable start.
                           Symbols.Symbol symbol = Symbols.findSymbol(address, getLoadedSymbols());
                           if (symbol != null) {
                               try {
                                   parseExpression(symbol.getLabel());
                               } catch (Exception err) {
                                   symbol = null;
                               }
                           }
                           if (symbol != null) {
                               // The end point is the address just past this line, which is the
                               // start of the next instruction.
                               ProfilerWindow.addProfiler(window, Debugger.this, prfFile, symbol.getLabel(), Integer.toHexString(address + line.getSize()));
                           } else {
                               ProfilerWindow.addProfiler(window, Debugger.this, prfFile, Integer.toHexString(address), Integer.toHexString(address + line.getSize()));
                           }
                       }
                   });
                   item12.setAccelerator(keySettings.getKeyStroke("ProfileToNextLine"));
                   if (table.getSelectedRowCount() > 0x1) {
                       final int[] selectedRows = table.getSelectedRows();
                       final Z80Disassembler.SourceLine firstLine = (Z80Disassembler.SourceLine) table.getValueAt(selectedRows[0], 0x1);
                       final Z80Disassembler.SourceLine lastLine = (Z80Disassembler.SourceLine) table.getValueAt(selectedRows[selectedRows.length - 0x1], 0x1);
                       // A block profile needs code at both ends of the selection. Data rows at
                       // either end suppress the item.
                       if (firstLine.getInstruction() != null && lastLine.getInstruction() != null) {
                           final MenuItem item14 = new MenuItem("Profile Selected Block");
                           item14.setAction(new AbstractAction(item14.getText()) {
                               @Override
                               public void actionPerformed(ActionEvent e) {
                                   Symbols.Symbol symbol = Symbols.findSymbol(firstLine.getAddress(), getLoadedSymbols());
                                   if (symbol != null) {
                                       try {
                                           parseExpression(symbol.getLabel());
                                       } catch (Exception err) {
                                           symbol = null;
                                       }
                                   }
                                   if (symbol != null) {
                                       // The block ends at the first address after the last
                                       // selected line.
                                       ProfilerWindow.addProfiler(window, Debugger.this, prfFile, symbol.getLabel(), Integer.toHexString(lastLine.getAddress() + lastLine.getSize()));
                                   } else {
                                       ProfilerWindow.addProfiler(window, Debugger.this, prfFile, Integer.toHexString(firstLine.getAddress()), Integer.toHexString(lastLine.getAddress() + lastLine.getSize()));
                                   }
                               }
                           });
                           menu.add(item14);
                       }
                   }
                   final MenuItem item14 = new MenuItem("Trace From Line");
                   menu.add(item14);
                   item14.setAction(new AbstractAction(item14.getText()) {
                       @Override
                       public void actionPerformed(ActionEvent e) {
                           final Symbols.Symbol symbol = Symbols.findSymbol(Debugger.this.getSelectedAddress(), getLoadedSymbols());
                           if (symbol != null) {
                               TracerWindow.startTracing(window, Debugger.this, systemDebugger, symbol.getLabel());
                           } else {
                               // Without a symbol the trace starts at the address written as "$"
                               // followed by hex.
                               TracerWindow.startTracing(window, Debugger.this, systemDebugger, "$" + Integer.toHexString(Debugger.this.getSelectedAddress()));
                           }
                       }
                   });
                   item14.setAccelerator(keySettings.getKeyStroke("TraceFromLine"));
               }
               // Rows with a selected word already offered a reference hierarchy for the word, so
               // the label's own hierarchy is added only without one.
               if (hasLabel(line) && !isWordSelected()) {
                   menu.addSeparator();
                   final MenuItem item = new MenuItem("Open Reference Hierarchy");
                   menu.add(item);
                   item.setAction(new AbstractAction(item.getText()) {
                       @Override
                       public void actionPerformed(ActionEvent e) {
                           ReferenceHierarchyWindow.open(window, Debugger.this, Z80Disassembler.getReferenceHierarchy(line.getAddress()));
                       }
                   });
                   item.setAccelerator(keySettings.getKeyStroke("OpenReferenceHierarchy"));
               }
               menu.addSeparator();
               final MenuItem item = new MenuItem("Open in Memory Editor");
               menu.add(item);
               item.setAction(new AbstractAction(item.getText()) {
                   @Override
                   public void actionPerformed(ActionEvent e) {
                       int address = getSelectedAddress();
                       // This uses the same operand shift as the breakpoint items, so the editor
                       // opens at the operand rather than the opcode when a word is selected.
                       if (isWordSelected() && line.getInstruction() != null) {
                           if (line.getInstruction().getPrefix() > 0x0) {
                               address += 0x1;
                               if (line.getInstruction().hasDisplacement()) {
                                   address += 0x1;
                               }
                           }
                           address += 0x1;
                       }
                       if (address >= 0x0) {
                           int[] rows = table.getSelectedRows();
                           final Z80Disassembler.SourceLine lastRowLine = (Z80Disassembler.SourceLine) table.getValueAt(rows[rows.length - 0x1], 0x1);
                           // The end is inclusive and never below the start. A single row opens
                           // just one address.
                           int to = lastRowLine.getAddress() + (rows.length > 0x1 ? lastRowLine.getSize() - 0x1 : 0x0);
                           if (to < address) {
                               to = address;
                           }
                           openROMaddressInMemoryEditor(address, to);
                       }
                   }
               });
               item.setAccelerator(keySettings.getKeyStroke("OpenInMemoryEditor"));
               menu.show(invoker, location.x, location.y);
           } else if (table.getSelectedRow() + 0x1 < table.getRowCount()) {
               final int ramAddress = getRamAddressAtRow(table.getSelectedRow());
               final int sramAddress = getSRamAddressAtRow(table.getSelectedRow());
               if (ramAddress >= 0 || sramAddress >= 0) {
                   final MenuItem item = new MenuItem("Toggle Watchpoint");
                   menu.add(item);
                   item.setAction(new AbstractAction(item.getText()) {
                       @Override
                       public void actionPerformed(ActionEvent e) {
                           if (ramAddress >= 0) {
                               toggleRAMbreakpoint(ramAddress, 0x1);
                           } else {
                               toggleSRAMbreakpoint(sramAddress, 0x1);
                           }
                       }
                   });
                   item.setAccelerator(keySettings.getKeyStroke("ToggleBreakpoint"));
                   // The watchpoint is looked up in RAM when the row has a RAM address and in SRAM
                   // otherwise.
                   final Breakpoint breakpoint1 = (ramAddress >= 0) ? getRAMbreakpoint(ramAddress) : getSRAMbreakpoint(sramAddress);
                   // Without a watchpoint the text reads "Disable Watchpoint", and the item is
                   // disabled with an action that returns early.
                   final MenuItem item2 = new MenuItem((breakpoint1 == null || breakpoint1.isEnabled()) ? "Disable Watchpoint" : "Enable Watchpoint");
                   menu.add(item2);
                   item2.setAction(new AbstractAction(item2.getText()) {
                       @Override
                       public void actionPerformed(ActionEvent e) {
                           if (breakpoint1 == null) {
                               return;
                           }
                           setBreakpointEnabled(breakpoint1, !breakpoint1.isEnabled());
                       }
                   });
                   item2.setEnabled(breakpoint1 != null);
                   final MenuItem item4 = new MenuItem("Watchpoint Properties...");
                   menu.add(item4);
                   item4.setAction(new AbstractAction(item4.getText()) {
                       @Override
                       public void actionPerformed(ActionEvent e) {
                           openBreakpointWindow(breakpoint1);
                       }
                   });
                   item4.setEnabled(breakpoint1 != null);
                   menu.addSeparator();
                   final MenuItem item6 = new MenuItem("Open Reference Hierarchy");
                   menu.add(item6);
                   item6.setAction(new AbstractAction(item6.getText()) {
                       @Override
                       public void actionPerformed(ActionEvent e) {
                           if (ramAddress >= 0) {
                               ReferenceHierarchyWindow.open(window, Debugger.this, Z80Disassembler.getRamReferenceHierarchy(ramAddress));
                           } else {
                               ReferenceHierarchyWindow.open(window, Debugger.this, Z80Disassembler.getSramReferenceHierarchy(sramAddress, 0x0));
                           }
                       }
                   });
                   item6.setAccelerator(keySettings.getKeyStroke("OpenReferenceHierarchy"));
                   menu.addSeparator();
                   final MenuItem item8 = new MenuItem("Open in Memory Editor");
                   menu.add(item8);
                   item8.setAction(new AbstractAction(item8.getText()) {
                       @Override
                       public void actionPerformed(ActionEvent e) {
                           final int selectedRamAddress = getSelectedRamAddress();
                           if (selectedRamAddress >= 0) {
                               final int[] rows2 = table.getSelectedRows();
                               int toAddress = getRamAddressAtRow(rows2[rows2.length - 0x1]);
                               // The end is clamped so that selecting upward still opens at least
                               // the start address.
                               if (toAddress < selectedRamAddress) {
                                   toAddress = selectedRamAddress;
                               }
                               openRAMaddressInMemoryEditor(selectedRamAddress, toAddress);
                           } else {
                               final int selectedSRamAddress = getSelectedSRamAddress();
                               final int[] rows2 = table.getSelectedRows();
                               int toAddress = getSRamAddressAtRow(rows2[rows2.length - 0x1]);
                               if (toAddress < selectedSRamAddress) {
                                   toAddress = selectedSRamAddress;
                               }
                               openSRAMaddressInMemoryEditor(selectedSRamAddress, toAddress);
                           }
                       }
                   });
                   item8.setAccelerator(keySettings.getKeyStroke("OpenInMemoryEditor"));
                   if (ramAddress >= 0) {
                       final MenuItem item10 = new MenuItem("Watch");
                       menu.add(item10);
                       item10.setAction(new AbstractAction(item10.getText()) {
                           @Override
                           public void actionPerformed(ActionEvent e) {
                               // The RAM offset is combined with 0xC000 by OR, so 0x0123 becomes
                               // 0xC123. A read of that address is then watched.
                               RAMWatchWindow.open(window, Debugger.this, asExpression(49152 | ramAddress).wrapInRead(), false);
                           }
                       });
                       item10.setAccelerator(keySettings.getKeyStroke("Watch"));
                   }
                   menu.show(invoker, location.x, location.y);
               }
               final int port = getPortAtRow(table.getSelectedRow());
               if (port >= 0) {
                   final MenuItem item = new MenuItem("Toggle Watchpoint");
                   menu.add(item);
                   item.setAction(new AbstractAction(item.getText()) {
                       @Override
                       public void actionPerformed(ActionEvent e) {
                           togglePortBreakpoint(port);
                       }
                   });
                   item.setAccelerator(keySettings.getKeyStroke("ToggleBreakpoint"));
                   final Breakpoint portBreakpoint = getPortBreakpoint(port);
                   final MenuItem item2 = new MenuItem((portBreakpoint == null || portBreakpoint.isEnabled()) ? "Disable Watchpoint" : "Enable Watchpoint");
                   menu.add(item2);
                   item2.setAction(new AbstractAction(item2.getText()) {
                       @Override
                       public void actionPerformed(ActionEvent e) {
                           if (portBreakpoint == null) {
                               return;
                           }
                           setBreakpointEnabled(portBreakpoint, !portBreakpoint.isEnabled());
                       }
                   });
                   item2.setEnabled(portBreakpoint != null);
                   final MenuItem item4 = new MenuItem("Watchpoint Properties...");
                   menu.add(item4);
                   item4.setAction(new AbstractAction(item4.getText()) {
                       @Override
                       public void actionPerformed(ActionEvent e) {
                           openBreakpointWindow(portBreakpoint);
                       }
                   });
                   item4.setEnabled(portBreakpoint != null);
                   menu.addSeparator();
                   final MenuItem item6 = new MenuItem("Open Reference Hierarchy");
                   menu.add(item6);
                   item6.setAction(new AbstractAction(item6.getText()) {
                       @Override
                       public void actionPerformed(ActionEvent e) {
                           final boolean input = isInputPortAtRow(table.getSelectedRow());
                           // The two lookups are compared by reference. When the names for port
                           // and -port are the same object, including both null, the port is
                           // treated as bidirectional.
                           final boolean output = portNames.get(port) == portNames.get(-port);
                           // The flags are (search input, search output). An input-only row gives
                           // (true, false), an output row gives (false, true) and a shared name
                           // gives (true, true).
                           ReferenceHierarchyWindow.open(window, Debugger.this, Z80Disassembler.getPortReferenceHierarchy(port, input || output, !input || output));
                       }
                   });
                   item6.setAccelerator(keySettings.getKeyStroke("OpenReferenceHierarchy"));
                   menu.show(invoker, location.x, location.y);
               }
               // A non-address row refers to the label of the line directly below it, which is why
               // the hierarchy is built from the following row.
               final Z80Disassembler.SourceLine followingLine = (Z80Disassembler.SourceLine) table.getValueAt(table.getSelectedRow() + 0x1, 0x1);
               if (hasLabel(followingLine)) {
                   final MenuItem item = new MenuItem("Open Reference Hierarchy");
                   menu.add(item);
                   item.setAction(new AbstractAction(item.getText()) {
                       @Override
                       public void actionPerformed(ActionEvent e) {
                           ReferenceHierarchyWindow.open(window, Debugger.this, Z80Disassembler.getReferenceHierarchy(followingLine.getAddress()));
                       }
                   });
                   item.setAccelerator(keySettings.getKeyStroke("OpenReferenceHierarchy"));
                   menu.show(invoker, location.x, location.y);
               }
           }
    }
}
