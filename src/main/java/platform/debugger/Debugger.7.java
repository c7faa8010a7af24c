package platform.debugger;
import common.MenuItem;
import common.Properties;
import disassembler.Z80Disassembler;
import java.awt.Color;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JTable;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import platform.GoToDialog;
import system.RamRomMap;

public class Debugger implements SystemDebugger.SystemListener, SystemDebugger.BreakpointListener,
        SystemDebugger.MessageReceiver {

    private final JTable table;

    private final Properties properties;

    final Window window;

    SystemDebugger systemDebugger;

    private final MenuItem menuItemGoTo = new MenuItem("Go To", 103);

    private final MenuItem menuItemGotoCurrentInstruction = new MenuItem(
                                                                     "Go To Current Instruction",
                                                                     99);

    private final MenuItem menuItemGoToDestination = new MenuItem(
                                                                  "Go To Destination",
                                                                  100);

    private final MenuItem menuItemReferenceHierarchy = new MenuItem(
                                                                  "Open Reference Hierarchy",
                                                                  104);

    private final MenuItem menuItemOpenInMemoryEditor = new MenuItem(
                                                                     "Open in Memory Editor",
                                                                     109);

    private final MenuItem menuItemSelectReferencedMemory = new MenuItem(
                                                                     "Select Referenced Memory",
                                                                     101);

    private final MenuItem menuItemWatch = new MenuItem("Watch", 119);

    private final MenuItem menuItemFind = new MenuItem("Find...", 102);

    private final MenuItem menuItemPrevAddress = new MenuItem(
                                                            "Previous Address in Trace",
                                                            112);

    private final MenuItem menuItemNextAddress = new MenuItem(
                                                              "Next Address in Trace",
                                                              110);

    private final MenuItem menuItemBack = new MenuItem("Back", 107);

    private final MenuItem menuItemForward = new MenuItem("Forward",
                                                          111);

    private int prevAddress;

    private util.map.Map<String> portNames;

    /**
     * Rows to return to. pop() takes the head, so the most recently pushed row comes back first.
     */
    private LinkedList<Integer> backwardStack = new LinkedList<Integer>();

    class DebuggerMenu extends JMenu {

        public DebuggerMenu(String str) {
            super(str);
        }

        @Override
        public Color getBackground() {
            return shouldUseDarkMode() ? WINDOW_BACKGROUND_DARK_MODE
                    : super.getBackground();
        }

        @Override
        public Color getForeground() {
            return shouldUseDarkMode() ? WINDOW_FOREGROUND_DARK_MODE
                    : super.getForeground();
        }

        /**
         * Dark mode is inferred when the table background is darker in its red channel than the
         * menu's own default. super.getBackground() is used so the check does not recurse into the
         * overrides above. The null checks cover calls made before the table or the look-and-feel
         * colours are set.
         */
        private boolean shouldUseDarkMode() {
            return Debugger.this.table != null
                    && super.getBackground() != null
                    && Debugger.this.table.getBackground().getRed() < super.getBackground().getRed();
        }

    }

    /**
     * This builds the Navigate menu. Most actions act on the current table selection and open
     * other debugger windows or move the selection.
     */
    private JMenu makeMenuNavigate() {

        JMenu menu = new DebuggerMenu("Navigate");

        menu.setMnemonic('n');

        menu.add(this.menuItemGoTo);
        this.menuItemGoTo.setAction(new AbstractAction(
                this.menuItemGoTo.getText()) {

            @Override
            public void actionPerformed(ActionEvent e) {

                // The anchor is taken before the dialog opens, because typing moves the selection
                // live and that move has to be undoable.
                createNavigationAnchor();

                if (GoToDialog.open(window, "Enter ROM Address (HEX) or label:", getAllLabels(),
                                    new DocumentListener() {

                    private String prevText;

                    @Override
                    public void removeUpdate(DocumentEvent e) {
                    }

                    @Override
                    public void insertUpdate(DocumentEvent e) {
                        Document doc = e.getDocument();
                        try {
                            String text = doc.getText(0, doc.getLength());
                            // Only insertions are handled. prevText stops the same text from
                            // navigating again.
                            if (!text.equals(prevText)) {
                                String label;
                                int row;
                                try {
                                    // Input is either "label" or "row:label", with the row in hex.
                                    // For example "1F:0038" goes to address 0x38 with row 0x1F,
                                    // and "0038" goes to 0x38 with row -1. Three or more parts, or
                                    // non-hex text, fall through to a label-name lookup.
                                    String values[] = text.split(":");
                                    if (values.length > 2) {
                                        throw new NumberFormatException();
                                    }
                                    row = values.length == 2 ? Integer.parseInt(
                                                                values[0], 16)
                                            : -1;
                                    label = values.length == 2 ? values[1]
                                            : text;
                                    int addr = Integer.parseInt(label, 16);
                                    goTo(addr, row);
                                } catch (NumberFormatException ex) {
                                    setSelectedAddress(getLabelAddress(text),
                                                       false);
                                }
                            }
                            this.prevText = text;
                        } catch (BadLocationException ex) {
                        }
                    }

                    @Override
                    public void changedUpdate(DocumentEvent e) {
                    }

                }) == null) {
                    // A null result means the dialog was cancelled. The row at the head of
                    // backwardStack is popped and reselected, which undoes any live navigation
                    // done while typing.
                    if (!Debugger.this.backwardStack.isEmpty()) {
                        int row = Debugger.this.backwardStack.pop();
                        scrollRowToVisible(row);
                        table.getSelectionModel().setSelectionInterval(row,
                                                                       row);
                    }
                }
            }

        });

        menu.add(this.menuItemGotoCurrentInstruction);
        this.menuItemGotoCurrentInstruction.setAction(new AbstractAction(
                this.menuItemGotoCurrentInstruction.getText()) {

            @Override
            public void actionPerformed(ActionEvent e) {
                setSelectedAddress(systemDebugger.getAddress());
            }

        });
        this.menuItemGotoCurrentInstruction.setIcon(DebuggerIcons.GO_TO_CURRENT_INSTRUCTION_ICON);

        menu.add(this.menuItemGoToDestination);
        this.menuItemGoToDestination.setAction(new AbstractAction(
                this.menuItemGoToDestination.getText()) {

            @Override
            public void actionPerformed(ActionEvent e) {

                int selectedRow = table.getSelectedRow();
                // Column 1 of each row holds its disassembled SourceLine.
                Z80Disassembler.SourceLine sourceLine = (Z80Disassembler.SourceLine) table.getValueAt(
                        selectedRow, 1);

                // For instructions, a jump or call destination wins. Otherwise the operand is
                // classed, in this order, as RAM, then SRAM, then a port.
                if (sourceLine.getInstruction() != null) {

                    table.getSelectionModel().setSelectionInterval(
                            selectedRow, selectedRow);

                    // A negative destination means the instruction has no code target.
                    if (getDestination(sourceLine) >= 0) {

                        setSelectedAddress(getDestination(sourceLine));

                    } else if (sourceLine.getInstruction().hasArg()) {

                        if (systemDebugger.isRAMaddress(sourceLine.getInstruction().getArg())) {

                            setSelectedRAMaddress(sourceLine.getInstruction().getArg());

                        } else if (getSramRows().containsKey(sourceLine.getInstruction().getArg())) {

                            setSelectedSRAMaddress(sourceLine.getInstruction().getArg());

                        } else {
                            // Ports are 8-bit, so only the low byte of the operand is used. For
                            // example 0x12BE selects port 0xBE.
                            setSelectedPort(sourceLine.getInstruction().getArg() & 0xff);
                        }
                    }

                } else if (getDataSize(sourceLine) == 2 && getSelectedAddress() >= 0) {

                        RamRomMap ramRomMap = systemDebugger.getRamRomMap();

                        table.getSelectionModel().setSelectionInterval(selectedRow, selectedRow);

                        int addr = getSelectedAddress();

                        int arg = READ_WORD(addr);
                        if (hasLabel(Z80Disassembler.getDestination(addr, ramRomMap, arg))) {
                            setSelectedAddress(
                                (Z80Disassembler.getDestination(addr, ramRomMap, arg)));
                        } else if (systemDebugger.isRAMaddress(arg)) {
                            setSelectedRAMaddress(arg);
                        } else if (getSramRows().containsKey(arg)) {
                            setSelectedSRAMaddress(arg);
                        }

                    }

            }

        });
        this.menuItemGoToDestination.setIcon(DebuggerIcons.GO_TO_DESTINATION_ICON);

        // The checkbox starts from the stored property. An absent value or any value other than
        // "true" leaves it unchecked.
        final JCheckBoxMenuItem followCurrentInstruction = new JCheckBoxMenuItem(
                "Follow Current Instruction",
                Boolean.parseBoolean(this.properties.getProperty("FollowCurrentInstruction")));
        menu.add(followCurrentInstruction);

        followCurrentInstruction.setAction(new AbstractAction(
                followCurrentInstruction.getText()) {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (followCurrentInstruction.isSelected()) {
                    properties.remove("FollowCurrentInstruction");
                } else {
                    properties.setProperty("FollowCurrentInstruction",
                                           "" + false);
                }
            }
        });

        menu.addSeparator();

        menu.add(this.menuItemReferenceHierarchy);
        this.menuItemReferenceHierarchy.setAction(new AbstractAction(
                this.menuItemReferenceHierarchy.getText()) {
            @Override
            public void actionPerformed(ActionEvent e) {

                if(canOpenReferenceHierarchy()) {

                    Z80Disassembler.SourceLine sl = (Z80Disassembler.SourceLine) table.getValueAt(table.getSelectedRow(), 1);

                    if(sl.getAddress()>=0) {

                        RamRomMap ramRomMap = systemDebugger.getRamRomMap();

                        // A labelled row shows who references that label, unless the operand word
                        // is selected. In that case the operand's target is used instead.
                        if (hasLabel(sl.getAddress()) && !isWordSelected()) {
                            ReferenceHierarchyWindow.open(window, Debugger.this, Z80Disassembler.getReferenceHierarchy(sl.getAddress()));
                        }
                        else {

                            if(sl.getInstruction() != null) {

                                // Port references are checked first, so an instruction that
                                // addresses a port never falls through to the RAM, SRAM or code
                                // lookups below.
                                Z80Disassembler.Reference portReferenceHierarchy = Z80Disassembler.getPortReferenceHierarchy(sl, portNames);
                                if(portReferenceHierarchy != null) {
                                    ReferenceHierarchyWindow.open(window, Debugger.this, portReferenceHierarchy, sl.getAddress());
                                }
                                else {
                                    if(systemDebugger.isRAMaddress(sl.getInstruction().getArg())) {

                                        // RAM operands go through mapAddress before the lookup.
                                        // SRAM uses the raw operand.
                                        ReferenceHierarchyWindow.open(window, Debugger.this, Z80Disassembler.getRamReferenceHierarchy(systemDebugger.mapAddress(sl.getInstruction().getArg())), sl.getAddress());

                                    }
                                    else if(getSramRows().containsKey(sl.getInstruction().getArg())) {

                                        ReferenceHierarchyWindow.open(window, Debugger.this, Z80Disassembler.getSramReferenceHierarchy(sl.getInstruction().getArg(), sl.getAddress()), sl.getAddress());
                                    }
                                    else {
                                        ReferenceHierarchyWindow.open(window, Debugger.this, Z80Disassembler.getReferenceHierarchy(getDestination(sl)), sl.getAddress());
                                    }
                                }
                            }
                            else if (getDataSize(sl) == 2) {
                                int addr = getSelectedAddress();
                                // A negative address means no ROM row is selected, so nothing is
                                // opened.
                                if (addr >= 0) {
                                    int arg = READ_WORD(addr);
                                    if (systemDebugger.isRAMaddress(arg)) {
                                        ReferenceHierarchyWindow.open(window, Debugger.this, Z80Disassembler.getRamReferenceHierarchy(systemDebugger.mapAddress(arg)), addr);
                                    }
                                    else if(getSramRows().containsKey(arg)) {
                                        ReferenceHierarchyWindow.open(window, Debugger.this, Z80Disassembler.getSramReferenceHierarchy(arg, addr), addr);
                                    }
                                    else {
                                        ReferenceHierarchyWindow.open(window, Debugger.this, Z80Disassembler.getReferenceHierarchy(Z80Disassembler.getDestination(addr, ramRomMap, arg)), addr);
                                    }
                                }
                            }
                        }
                    }
                    else {
                        // A row with a negative address carries no code of its own, so the row
                        // directly below supplies the address.
                        Z80Disassembler.SourceLine sl2 = (Z80Disassembler.SourceLine) table.getValueAt(table.getSelectedRow()+1, 1);
                        ReferenceHierarchyWindow.open(window, Debugger.this, Z80Disassembler.getReferenceHierarchy(sl2.getAddress()));
                    }
                }

            }
        });

        menu.add(this.menuItemOpenInMemoryEditor);
        this.menuItemOpenInMemoryEditor.setAction(new AbstractAction(
                this.menuItemOpenInMemoryEditor.getText()) {
            @Override
            public void actionPerformed(ActionEvent e) {

                // ROM is tried first, then RAM, then SRAM. Each getter returns a negative value
                // when the selection is not of that kind.
                int romFirstAddr = getSelectedAddress();

                if(romFirstAddr >=0) {

                    Z80Disassembler.SourceLine sl = getSourceLine(romFirstAddr);

                    // With the operand word selected, the range starts past the opcode, plus one
                    // byte for a prefix and one more for a displacement. For example, at 0x100
                    // with a prefix and a displacement the first address is 0x103.
                    if (isWordSelected() && sl.getInstruction() != null) {

                        if (sl.getInstruction().getPrefix() > 0) {
                            romFirstAddr++;
                            if (sl.getInstruction().hasDisplacement()) {
                                romFirstAddr++;
                            }
                        }

                        romFirstAddr++;
                    }

                    int[] selectedRows = table.getSelectedRows();

                    Z80Disassembler.SourceLine lastSl = (Z80Disassembler.SourceLine)table.getValueAt(selectedRows[selectedRows.length-1], 1);

                    // The size of the last row is added only when several rows are selected. A
                    // single row contributes just its start address.
                    int romLastAddr = lastSl.getAddress()+(selectedRows.length > 1 ? lastSl.getSize()-1 : 0);

                    // This keeps the range non-empty. For example, a single selected operand row
                    // at 0x100 gives first 0x101 and last 0x100, which becomes 0x101..0x101.
                    if (romLastAddr < romFirstAddr) {
                        romLastAddr = romFirstAddr;
                    }

                    openROMaddressInMemoryEditor(romFirstAddr, romLastAddr);
                }
                else {

                    int ramAddress = getSelectedRamAddress();

                    if (ramAddress >= 0) {

                        int[] selectedRows = table.getSelectedRows();

                        int ramFirstAddr = ramAddress;
                        int ramLastAddr = getRamAddressAtRow(selectedRows[selectedRows.length-1]);

                        if (ramLastAddr < ramFirstAddr) {
                            ramLastAddr = ramFirstAddr;
                        }

                        openRAMaddressInMemoryEditor(ramFirstAddr, ramLastAddr);
                    }
                    else {

                        int sramAddress = getSelectedSRamAddress();

                        if (sramAddress >= 0) {

                            int[] selectedRows = table.getSelectedRows();

                            int sramFirstAddr = sramAddress;
                            int sramLastAddr = getSRamAddressAtRow(selectedRows[selectedRows.length-1]);

                            if (sramLastAddr < sramFirstAddr) {
                                sramLastAddr = sramFirstAddr;
                            }

                            openSRAMaddressInMemoryEditor(sramFirstAddr, sramLastAddr);
                        }
                    }

                }

            }
        });

        menu.add(this.menuItemSelectReferencedMemory);
        this.menuItemSelectReferencedMemory.setAction(new AbstractAction(
                this.menuItemSelectReferencedMemory.getText()) {
            @Override
            public void actionPerformed(ActionEvent e) {
                if(canSelectReferencedMemory()) {
                    selectMemory(getMemoryAccessAddress(getCurrentInstruction()));
                }

            }
        });

        menu.add(this.menuItemWatch);
        this.menuItemWatch.setAction(new AbstractAction(this.menuItemWatch.getText()) {
            @Override
            public void actionPerformed(ActionEvent e) {
                int ramAddress = getSelectedRamAddress();
                if (ramAddress >= 0) {
                    // The watched address is the RAM address with the top bits forced on. For
                    // example 0x0123 becomes 0xC123.
                    RAMWatchWindow.open(window, Debugger.this, asExpression(0xc000 | ramAddress).wrapInRead(), false);
                }
            }
        });

        menu.addSeparator();

        menu.add(this.menuItemFind);
        this.menuItemFind.setAction(new AbstractAction(this.menuItemFind.getText()) {
            @Override
            public void actionPerformed(ActionEvent e) {
                FindDialog.open(window);
            }
        });


        menu.addSeparator();

        menu.add(this.menuItemPrevAddress);
        this.menuItemPrevAddress.setAction(new AbstractAction(
                this.menuItemPrevAddress.getText()) {
            @Override
            public void actionPerformed(ActionEvent e) {
                prevAddress();
            }
        });
        // The disabled icon is set to the same image, so Swing does not draw a greyed copy when
        // the item is disabled.
        this.menuItemPrevAddress.setIcon(DebuggerIcons.PREVIOUS_IN_TRACE_ICON);
        this.menuItemPrevAddress.setDisabledIcon(DebuggerIcons.PREVIOUS_IN_TRACE_ICON);


        menu.add(this.menuItemNextAddress);
        this.menuItemNextAddress.setAction(new AbstractAction(
                this.menuItemNextAddress.getText()) {
            @Override
            public void actionPerformed(ActionEvent e) {
                nextAddress();
            }
        });
        this.menuItemNextAddress.setIcon(DebuggerIcons.NEXT_IN_TRACE_ICON);
        this.menuItemNextAddress.setDisabledIcon(DebuggerIcons.NEXT_IN_TRACE_ICON);

        menu.addSeparator();

        menu.add(this.menuItemBack);
        this.menuItemBack.setAction(new AbstractAction(
                this.menuItemBack.getText()) {
            @Override
            public void actionPerformed(ActionEvent e) {
                navigateBack();
            }
        });
        this.menuItemBack.setIcon(DebuggerIcons.NAVIGATE_BACK_ICON);
        this.menuItemBack.setDisabledIcon(DebuggerIcons.NAVIGATE_BACK_ICON);

        menu.add(this.menuItemForward);
        this.menuItemForward.setAction(new AbstractAction(
                this.menuItemForward.getText()) {
            @Override
            public void actionPerformed(ActionEvent e) {
                navigateForward();
            }
        });
        this.menuItemForward.setIcon(DebuggerIcons.NAVIGATE_FORWARD_ICON);
        this.menuItemForward.setDisabledIcon(DebuggerIcons.NAVIGATE_FORWARD_ICON);

        menu.addMenuListener(new MenuListener() {

            @Override
            public void menuCanceled(MenuEvent e) {
            }

            @Override
            public void menuDeselected(MenuEvent e) {

                // Once the menu closes, these items are re-enabled so their actions can still be
                // reached. Each action re-checks its own condition before doing anything.
                menuItemReferenceHierarchy.setEnabled(true);
                menuItemOpenInMemoryEditor.setEnabled(true);
                menuItemSelectReferencedMemory.setEnabled(true);
                menuItemWatch.setEnabled(true);
            }

            @Override
            public void menuSelected(MenuEvent e) {

                // Enabled states depend on the current selection and trace position, so they are
                // recomputed every time the menu opens.
                menuItemPrevAddress.setEnabled(hasPrevAddress());
                menuItemNextAddress.setEnabled(hasNextAddress());
                menuItemBack.setEnabled(canNavigateBack());
                menuItemForward.setEnabled(canNavigateForward());

                // The checkbox is resynced from properties, so a change made elsewhere shows up
                // when the menu opens.
                followCurrentInstruction.setSelected(Boolean.parseBoolean(properties.getProperty("FollowCurrentInstruction")));

                menuItemReferenceHierarchy.setEnabled(canOpenReferenceHierarchy());

                // Enabled when the selection is a ROM, RAM or SRAM address. Each getter returns a
                // negative value when there is none.
                menuItemOpenInMemoryEditor.setEnabled(getSelectedAddress() >= 0 || getSelectedRamAddress() >= 0 || getSelectedSRamAddress() >= 0);

                menuItemSelectReferencedMemory.setEnabled(canSelectReferencedMemory());

                // isRAMaddress receives the selected RAM address even when it is negative, so it
                // decides whether "no selection" disables the item.
                menuItemWatch.setEnabled(systemDebugger.isRAMaddress(getSelectedRamAddress()));
            }

        }

        );

        return menu;
    }
}
