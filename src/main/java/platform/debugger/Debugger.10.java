package platform.debugger;
import common.KeySettings;
import common.MenuItem;
import disassembler.Z80Disassembler;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JPopupMenu;
import javax.swing.JTable;

public class Debugger implements SystemDebugger.SystemListener, SystemDebugger.BreakpointListener,
                                 SystemDebugger.MessageReceiver
{
    private final JTable table;
    private final KeySettings keySettings;

    void showBreakpointPopupMenu(Component invoker, Point where)
    {
        JPopupMenu popupMenu = new JPopupMenu();

        // Converts the click's pixel height into a table row, which assumes every row is the same
        // height; y=50 with 16-pixel rows gives row 3.
        final int row = where.y / table.getRowHeight();
        final Z80Disassembler.SourceLine line = (Z80Disassembler.SourceLine)table.getModel().getValueAt(row, 1);
        // A row counts as a breakpoint only if it has both a code address and an instruction, so
        // an addressed row without an instruction is labelled as a watchpoint.
        final String type = line.getAddress() >= 0 && line.getInstruction() != null ? "Breakpoint" : "Watchpoint";
        // Rows without a code address may hold a RAM, SRAM or port watchpoint, checked in that order
        final int ramAddress = line.getAddress() < 0 ? getRamAddressAtRow(row) : -1;
        final int sramAddress = line.getAddress() < 0 && ramAddress < 0 ? getSRamAddressAtRow(row) : -1;
        final int portAddress = line.getAddress() < 0 && ramAddress < 0 && sramAddress < 0 ? getPortAtRow(row) : -1;

        // No menu is shown for a row that maps to no code, RAM, SRAM or port address.
        if (line.getAddress() < 0 && ramAddress < 0 && sramAddress < 0 && portAddress < 0) {
            return;
        }

        MenuItem menuItem = new MenuItem("Toggle " + type);
        popupMenu.add(menuItem);
        menuItem.setAction(new AbstractAction(menuItem.getText()) {
            @Override
            public void actionPerformed(ActionEvent event) {
                toggleBreakpoint(row);
            }
        });
        menuItem.setAccelerator(keySettings.getKeyStroke("ToggleBreakpoint"));

        // Fixed when the menu opens, so the actions work on the breakpoint found at that moment.
        final Breakpoint breakpoint;
        if (line.getAddress() >= 0) {
            breakpoint = getBreakpoint(row);
        } else if (ramAddress >= 0) {
            breakpoint = getRAMbreakpoint(ramAddress);
        } else if (sramAddress >= 0) {
            breakpoint = getSRAMbreakpoint(sramAddress);
        } else if (portAddress >= 0) {
            breakpoint = getPortBreakpoint(portAddress);
        } else {
            breakpoint = null;
        }

        // With no breakpoint set, the item reads "Disable" but is greyed out below.
        menuItem = new MenuItem((breakpoint == null || breakpoint.isEnabled() ? "Disable " : "Enable ") + type);
        popupMenu.add(menuItem);
        menuItem.setAction(new AbstractAction(menuItem.getText()) {
            @Override
            public void actionPerformed(ActionEvent event) {
                if (breakpoint == null) {
                    return;
                }
                setBreakpointEnabled(breakpoint, !breakpoint.isEnabled());
            }
        });
        menuItem.setEnabled(breakpoint != null);

        menuItem = new MenuItem(type + " Properties...");
        popupMenu.add(menuItem);
        menuItem.setAction(new AbstractAction(menuItem.getText()) {
            @Override
            public void actionPerformed(ActionEvent event) {
                openBreakpointWindow(breakpoint);
            }
        });
        menuItem.setEnabled(breakpoint != null);

        popupMenu.show(invoker, where.x, where.y);
    }

}
