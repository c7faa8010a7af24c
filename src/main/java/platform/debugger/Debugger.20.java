package platform.debugger;
import assembler.Z80Instruction;
import common.Properties;
import events.EventViewerTable;
import highlighting.Highlighter;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Vector;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import platform.Emulicious;
import platform.MemoryEditor;
import platform.TabbedPane;

public class Debugger implements SystemDebugger.SystemListener, SystemDebugger.BreakpointListener, SystemDebugger.MessageReceiver
{
    private final JTable table;
    private JTable registers;
    private MemoryEditor memoryEditor;
    private EventViewerTable eventViewer;
    private final DebuggerCallStackModel callStackModel;

    // Tab indices, MIN_VALUE until the tab has been added
    int expressionsTabIndex = Integer.MIN_VALUE;
    int memoryEditorTabIndex = Integer.MIN_VALUE;
    int eventsTabIndex = Integer.MIN_VALUE;

    SystemDebugger systemDebugger;
    private final DefaultTableModel expressionsTableModel;

    private Highlighter highlighter;

    private final Properties properties;
    final Window window;

    /**
     * Any change to the register model repaints the whole window.
     */
    private final TableModelListener repaintTableModelListener = new TableModelListener()
    {
        @Override
        public void tableChanged(TableModelEvent e)
        {
            window.repaint();
        }
    };

    class DebuggerCallStackModel implements CallStackList.CallStackModel
    {
        private final List<StackFrame> stackFrames = new ArrayList<>();

        @Override
        public int getElementCount()
        {
            return stackFrames.size();
        }

        @Override
        public String getName(int i)
        {
            // Indices at or past the end yield null, and the address getters below yield 0.
            return i < stackFrames.size() ? stackFrames.get(i).getName() : null;
        }

        @Override
        public int getAddress(int i)
        {
            return i < stackFrames.size() ? stackFrames.get(i).getAddress() : 0;
        }

        @Override
        public int getStackFrameStart(int i)
        {
            return i < stackFrames.size() ? stackFrames.get(i).getBegin() : 0;
        }

        /**
         * Rebuilds from scratch and empties the returned deque, so the list shows the deque's
         * elements in reverse order.
         */
        public void update()
        {
            stackFrames.clear();
            Deque<StackFrame> callStack = getCurrentStackFrames();
            while (!callStack.isEmpty())
                stackFrames.add(callStack.removeLast());
        }
    }

    private void updateRegistersTable()
    {
        // Registers
        RegisterTableModel registerModel = new RegisterTableModel(systemDebugger.getDecoratedSystem());
        // The repaint listener is moved from the old model to the new one. Otherwise the replaced
        // model would keep repainting the window and the new one would not.
        registers.getModel().removeTableModelListener(repaintTableModelListener);
        registers.setModel(registerModel);
        registers.getModel().addTableModelListener(repaintTableModelListener);
        DefaultTableCellRenderer registerRenderer = new DefaultTableCellRenderer()
        {
            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
            {
                // Passing isSelected || hasFocus draws the focused cell in selection colours even
                // when it is not selected.
                Component c = super.getTableCellRendererComponent(table, value, isSelected || hasFocus, hasFocus, row, column);
                if (c instanceof JComponent)
                {
                    JComponent jc = (JComponent)c;
                    // Negative values are regular registers. The tooltip is cleared for them
                    // because this renderer component is reused for every cell.
                    int index = registerModel.getRegisterIndex(row, column) - registerModel.getNumberOfRegularRegisters();
                    if (index >= 0)
                    {
                        String tip = systemDebugger.getAdditionalRegisterDescription(index);
                        jc.setToolTipText(
                                tip != null
                                        ? "<html>" + tip.replace("\n", "<br />").replace(" ", "&nbsp;") + "</html>"
                                        : null
                        );
                    }
                    else
                    {
                        jc.setToolTipText(null);
                    }
                }

                TableColumn col = table.getColumnModel().getColumn(column);
                // Widen the column if the rendered value doesn't fit
                int minWidth = c.getPreferredSize().width + table.getIntercellSpacing().width;
                if (col.getWidth() < minWidth)
                {
                    // The max width is raised first because TableColumn clamps its width to the
                    // max. Setting the min alone would not widen a column capped below it.
                    col.setMaxWidth(Integer.MAX_VALUE);
                    col.setMinWidth(minWidth);
                    // Only odd columns are capped to the text width plus a margin. Even columns
                    // may keep growing.
                    if (column % 2 == 1)
                        col.setMaxWidth(minWidth + 8);      // Leave some space
                }

                return c;
            }
        };
        registers.setDefaultRenderer(Object.class, registerRenderer);

        // List of all registers
        Vector<Object> registerList = new Vector<>();
        int index = 0;
        for (String name : systemDebugger.getRegisterNames())
        {
            // index advances for every name, including skipped ones, so it stays aligned with the
            // positions in getRegisterNames.
            if (systemDebugger.isAdditionalRegister(index++))
                continue;
            registerList.add(name);
        }

        // Additional registers
        for (int i = 0; ; i++)
        {
            String name = systemDebugger.getAdditionalRegisterName(i);
            if (name == null)
                break;
            if (!name.isEmpty())
                registerList.add(name);
        }

        DefaultCellEditor ce = new DefaultCellEditor(new JComboBox<Object>(registerList)
        {
            {
                setRenderer(new DefaultListCellRenderer()
                {
                    @Override
                    public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus)
                    {
                        Component c = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                        c.setForeground(isSelected ? getTableSelectionForeground() : registers.getForeground());
                        c.setBackground(isSelected ? getTableSelectionBackground() : registers.getBackground());
                        return c;
                    }
                });

                addPopupMenuListener(new PopupMenuListener()
                {
                    @Override
                    public void popupMenuWillBecomeVisible(PopupMenuEvent popupMenuEvent)
                    {
                    }

                    @Override
                    public void popupMenuWillBecomeInvisible(PopupMenuEvent popupMenuEvent)
                    {
                        // Closing the popup commits the choice at once, so no extra key press is
                        // needed to end the edit.
                        registers.getCellEditor().stopCellEditing();
                    }

                    @Override
                    public void popupMenuCanceled(PopupMenuEvent popupMenuEvent)
                    {
                    }
                });
            }

            @Override
            protected boolean processKeyBinding(KeyStroke ks, KeyEvent e, int condition, boolean pressed)
            {
                // Any key first takes focus and opens the list, so typing works on the open popup.
                if (!isPopupVisible())
                {
                    requestFocusInWindow();
                    showPopup();
                }
                return super.processKeyBinding(ks, e, condition, pressed);
            }

            @Override
            public Font getFont()
            {
                return registers.getFont();
            }
        });

        registers.getColumnModel().getColumn(0).setCellEditor(ce);
        registers.getColumnModel().getColumn(2).setCellEditor(ce);
        ((DefaultCellEditor)registers.getDefaultEditor(Object.class)).setClickCountToStart(1);
        registers.setSurrendersFocusOnKeystroke(true);

        // Reset the selection
        registers.setRowSelectionInterval(0, 0);
        registers.setColumnSelectionInterval(0, 0);
        registers.updateUI();
    }

    private CallStackList createCallStack(DebuggerCallStackModel model)
    {
        final CallStackList callStackList = new CallStackList(model)
        {
            @Override
            public Color getForeground()
            {
                // table can still be null when CallStackList's own constructor queries these, so
                // the list's defaults are used until it is assigned.
                return table != null ? table.getForeground() : super.getForeground();
            }

            @Override
            public Color getSelectionForeground()
            {
                return table.getSelectionForeground();
            }

            @Override
            public Color getBackground()
            {
                return table != null ? table.getBackground() : super.getBackground();
            }

            @Override
            public Color getSelectionBackground()
            {
                return table.getSelectionBackground();
            }

            @Override
            public Font getFont()
            {
                return table != null ? table.getFont() : super.getFont();
            }

        };
        callStackList.addListSelectionListener(new ListSelectionListener()
        {
            @Override
            public void valueChanged(ListSelectionEvent listSelectionEvent)
            {
                // Update the disassembly view to show the code at the selected call stack address
                setSelectedAddress(callStackModel.getAddress(callStackList.getSelectedIndex()));
                // The stack view follows the selected frame, so its first entry is selected
                // together with the code address.
                setSelectedStackAddress(callStackModel.getStackFrameStart(callStackList.getSelectedIndex()));
            }
        });
        return callStackList;
    }

    private JList<Object> createStackList(JTable table)
    {
        final JList<Object> stack = new JList<Object>()
        {
            @Override
            public Color getForeground()
            {
                return table.getForeground();
            }

            @Override
            public Color getSelectionForeground()
            {
                return table.getSelectionForeground();
            }

            @Override
            public Color getBackground()
            {
                return table.getBackground();
            }

            @Override
            public Color getSelectionBackground()
            {
                return table.getSelectionBackground();
            }

            @Override
            public Font getFont()
            {
                return table.getFont();
            }

            @Override
            public Object getPrototypeCellValue()
            {
                // The first element serves as the prototype, so every cell is sized like it. With
                // an empty model the list falls back to its default sizes.
                return getModel().getSize() > 0 ? getModel().getElementAt(0) : null;
            }

            @Override
            public int getFixedCellWidth()
            {
                return getPrototypeCellValue() != null ? getCellRenderer().getListCellRendererComponent(this, getPrototypeCellValue(), 0, false, false).getPreferredSize().width : super.getFixedCellWidth();
            }

            @Override
            public int getFixedCellHeight()
            {
                return getPrototypeCellValue() != null ? getCellRenderer().getListCellRendererComponent(this, getPrototypeCellValue(), 0, false, false).getPreferredSize().height : super.getFixedCellHeight();
            }
        };

        // Both borders take the list's foreground once, when the list is built.
        final Border stackFrameBottomLine = BorderFactory.createMatteBorder(0, 0, 1, 0, stack.getForeground());
        final Border stackFrameTopLine = BorderFactory.createMatteBorder(1, 0, 0, 0, stack.getForeground());

        stack.setCellRenderer(new DefaultListCellRenderer()
        {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus)
            {
                Component c = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

                // SP one past the end of the stack area means nothing is pushed. In that case no
                // row is marked, even though the mask formula still yields the bottom row.
                boolean isEmptyStack = systemDebugger.getSP() == systemDebugger.getStackStart() + systemDebugger.getStackLength();
                // Picks the stack row that holds SP. Rows run from the highest address down, two
                // bytes per row, and the mask only wraps correctly when the stack length is a
                // power of two. Example: length 16, start 0x100, SP 0x10C gives (15 - 12) & 15 =
                // 3, and 3 / 2 = row 1.
                int indexToMark = (systemDebugger.getStackLength() - 1 - (systemDebugger.getSP() - systemDebugger.getStackStart()) & systemDebugger.getStackLength() - 1) / 2;
                if (isEmptyStack || index != indexToMark)
                {
                    if (!isSelected)
                    {
                        c.setForeground(stack.getForeground());
                        c.setBackground(stack.getBackground());
                    }

                    if (c instanceof JLabel)
                    {
                        JLabel label = (JLabel)c;
                        // Address of the stack entry shown in this cell
                        int stackAddress = systemDebugger.getStackStart() + (stack.getModel().getSize() - index - 1) * 2 + (systemDebugger.getSP() & 1);
                        if (systemDebugger.getStackSource(stackAddress) >= 0)
                        {
                            // Entries with a known source and a label start a new stack frame
                            if (getStackLabel(stackAddress) != null)
                            {
                                // With focus the frame line is compounded with the existing focus
                                // border, so the focus outline is not lost.
                                if (cellHasFocus)
                                    label.setBorder(BorderFactory.createCompoundBorder(stackFrameTopLine, label.getBorder()));
                                else
                                    label.setBorder(stackFrameTopLine);
                            }
                            else
                            {
                                if (!cellHasFocus)
                                    label.setBorder(null);
                            }
                        }
                        else
                        {
                            // Add padding around the top cell to show that the stack is empty
                            if (isEmptyStack && index == 0)
                            {
                                if (cellHasFocus)
                                    label.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(3, 0, 0, 0, getCurrentLineBackground()), label.getBorder()));
                                else
                                    label.setBorder(BorderFactory.createMatteBorder(3, 0, 0, 0, getCurrentLineBackground()));
                            }
                            else
                            {
                                if (!cellHasFocus)
                                    label.setBorder(null);
                            }
                        }
                    }
                }
                else
                {
                    // Mark the cell the stack pointer points at
                    c.setForeground(isSelected ? highlighter.getSelectionForeground() : getCurrentLineForeground());
                    c.setBackground(isSelected ? highlighter.getSelectionBackground() : getCurrentLineBackground());
                    if (c instanceof JLabel)
                    {
                        JLabel label = (JLabel)c;
                        if (cellHasFocus)
                            label.setBorder(BorderFactory.createCompoundBorder(stackFrameBottomLine, label.getBorder()));
                        else
                            label.setBorder(stackFrameBottomLine);
                    }
                }

                // If the preferred width is wider than the container, show the text in a tooltip
                if (c instanceof JComponent && c.getPreferredSize().width > stack.getWidth())
                    ((JComponent)c).setToolTipText(value.toString());
                else
                    ((JComponent)c).setToolTipText(null);

                return c;
            }
        });
        stack.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent mouseEvent)
            {
                // Handle double clicks as navigate to
                if (SwingUtilities.isLeftMouseButton(mouseEvent) && mouseEvent.getClickCount() > 0 && (mouseEvent.getClickCount() & 1) == 0)
                {
                    int stackAddress = systemDebugger.getStackStart() + (stack.getModel().getSize() - stack.getSelectedIndex() - 1) * 2 + (systemDebugger.getSP() & 1);
                    int source = systemDebugger.getStackSource(stackAddress);
                    if (source >= 0)
                    {
                        // Starts one past the last register id, so a plain entry matches no
                        // register and only counts as a return address if it has a label.
                        int registerId = systemDebugger.getRegisterNames().length;
                        // A source of 0 is a known origin with no instruction to inspect, so the
                        // default id is kept.
                        if (source > 0)
                        {
                            Z80Instruction instruction = getInstruction(source);
                            // Masking out bits 4 and 5 matches the PUSH opcodes 0xC5, 0xD5, 0xE5
                            // and 0xF5, whose bits 4 and 5 select the register pair.
                            if (instruction != null && (instruction.getOpCode() & 0xCF) == 0xC5)
                            {
                                // PUSH
                                int prefixRegisterId = instruction.getPrefix() != 0 ? (instruction.getPrefix() >> 5) & 5 : 2;     // Defaults to HL
                                registerId = instruction.getOpCode() >> 4 & 3;
                                if (registerId == 2)
                                    registerId = prefixRegisterId;
                            }
                            else if (instruction != null && instruction.getOpCode() == 0xE3)
                            {
                                // EX (SP),HL
                                registerId = 2;
                                if (instruction.getPrefix() > 0)
                                    registerId = (instruction.getPrefix() >> 5) & 5;
                            }
                            else if (instruction != null && instruction.isCall())
                            {
                                registerId = systemDebugger.indexOfPC();
                            }
                        }
                        // Only entries pushed by a call, or entries carrying a stack label, are
                        // treated as code addresses to jump to.
                        if (registerId == systemDebugger.indexOfPC() || getStackLabel(stackAddress) != null)
                        {
                            // Navigate to value on the stack
                            int returnAddress = systemDebugger.peekByte(stackAddress + 1) << 8 | systemDebugger.peekByte(stackAddress);
                            returnAddress = systemDebugger.mapToRomAddress(returnAddress);
                            // A return address points just past the call. Looking up the line of
                            // the byte before it selects the call instruction itself.
                            setSelectedAddress(getSourceLine(returnAddress - 1).getAddress());
                        }
                    }
                }
            }
        });

        // Remove the menu shortcut + Left/Right bindings from the stack list
        for (final Object key : stack.getActionMap().getParent().keys())
        {
            Action action = stack.getActionMap().getParent().get(key);
            if (action.equals(stack.getActionForKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask())))
                    || action.equals(stack.getActionForKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()))))
                stack.getActionMap().getParent().remove(key);
        }

        return stack;
    }

    private TabbedPane createSouthTabbedPane(SystemDebugger systemDebugger, DefaultTableModel expressionsTableModel)
    {
        final TabbedPane tabbedPane = new DebuggerTabbedPane();
        createAndAddMemoryEditor(this, tabbedPane);
        createAndAddExpressionsTable(tabbedPane);
        createAndAddBreakpointsTable(tabbedPane);
        createAndAddExceptionsTable(tabbedPane);
        createAndAddEvents(systemDebugger, tabbedPane);
        createAndAddConsole(tabbedPane);

        tabbedPane.addChangeListener(new ChangeListener()
        {
            @Override
            public void stateChanged(ChangeEvent changeEvent)
            {
                int selectedTab = tabbedPane.getSelectedIndex();
                // -1 means no tab is selected. A tab loses its bold marking once it is viewed.
                if (selectedTab >= 0)
                    tabbedPane.setBold(selectedTab, false);

                // Refresh the event table when its tab is selected
                if (selectedTab == eventsTabIndex)
                    eventViewer.updateTable();
            }
        });
        // The saved tab index is clamped to the last existing tab in case fewer tabs exist than
        // when it was saved.
        tabbedPane.setSelectedIndex(Math.min(tabbedPane.getTabCount() - 1, properties.getInt("DebuggerSouthPanelSelectedTab", 0)));
        return tabbedPane;
    }

    private void createAndAddExpressionsTable(TabbedPane tabbedPane)
    {
        // The index is read before adding, so it equals the new tab's position. The order of the
        // createAndAdd calls therefore fixes every tab index.
        expressionsTabIndex = tabbedPane.getTabCount();
        tabbedPane.addTab("Expressions", createExpressionsTable(expressionsTableModel));
    }

    private void createAndAddMemoryEditor(final Debugger debugger, TabbedPane tabbedPane)
    {
        memoryEditorTabIndex = tabbedPane.getTabCount();
        tabbedPane.addTab("Memory", memoryEditor = MemoryEditor.create(Emulicious.memoryEditorModel, "Mac OS X".equals(System.getProperty("os.name")) ? 3 : 2, 1));
        memoryEditor.selectTabByName(
                properties.getProperty("DebuggerMemorySelectedTab"),
                properties.getProperty("DebuggerMemoryTabVisibleRect"),
                properties.getInt("DebuggerMemorySelectedAddress", -1)
        );
        updateMemoryEditorColors();
        tabbedPane.addToolBarComponent(memoryEditorTabIndex, memoryEditor.createFollowRegisterButton());
        memoryEditor.setFollowRegisterContainerVisible(false);

        // Register the shortcuts of the memory editor's menus
        final JMenu menuFile = memoryEditor.makeMenuFile(window);
        final JMenu menuEdit = memoryEditor.makeMenuEdit(window);
        final JMenu menuView = memoryEditor.makeMenuView();
        final JMenu menuNavigate = memoryEditor.makeMenuNavigate(window);
        for (int i = 0; i < menuFile.getItemCount(); i++)
        {
            JMenuItem menuItem = menuFile.getItem(i);
            if (menuItem != null)
            {
                // Each accelerator serves as both the input and the action key. Binding them for
                // ancestors of the focused component keeps the menu shortcuts working while focus
                // is inside the memory editor.
                memoryEditor.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(menuItem.getAccelerator(), menuItem.getAccelerator());
                memoryEditor.getActionMap().put(menuItem.getAccelerator(), menuItem.getAction());
            }
        }
        for (int i = 0; i < menuEdit.getItemCount(); i++)
        {
            JMenuItem menuItem = menuEdit.getItem(i);
            if (menuItem != null)
            {
                memoryEditor.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(menuItem.getAccelerator(), menuItem.getAccelerator());
                memoryEditor.getActionMap().put(menuItem.getAccelerator(), menuItem.getAction());
            }
        }
        for (int i = 0; i < menuView.getItemCount(); i++)
        {
            JMenuItem menuItem = menuView.getItem(i);
            if (menuItem != null)
            {
                memoryEditor.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(menuItem.getAccelerator(), menuItem.getAccelerator());
                memoryEditor.getActionMap().put(menuItem.getAccelerator(), menuItem.getAction());
            }
        }
        for (int i = 0; i < menuNavigate.getItemCount(); i++)
        {
            JMenuItem menuItem = menuNavigate.getItem(i);
            if (menuItem != null)
            {
                memoryEditor.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(menuItem.getAccelerator(), menuItem.getAccelerator());
                memoryEditor.getActionMap().put(menuItem.getAccelerator(), menuItem.getAction());
            }
        }
        final JButton showMenu = new JButton();
        showMenu.setIcon(new Icon()
        {
            // Draws a downward-pointing triangle inside a 14 by 14 square.
            @Override
            public void paintIcon(Component component, Graphics graphics, int x, int y)
            {
                int[] xPoints = new int[] { x + 2, x + 10, x + 6 };
                int[] yPoints = new int[] { y + 4, y + 4, y + 13 };
                graphics.setColor(Color.WHITE);
                graphics.fillPolygon(xPoints, yPoints, xPoints.length);
                graphics.setColor(Color.GRAY);
                graphics.drawPolygon(xPoints, yPoints, xPoints.length);
            }

            @Override
            public int getIconWidth()
            {
                return 14;
            }

            @Override
            public int getIconHeight()
            {
                return getIconWidth();
            }
        });
        showMenu.setToolTipText("Show Menu");
        showMenu.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent actionEvent)
            {
                final JPopupMenu popupMenu = new JPopupMenu();
                // The menus are refreshed to the current look and feel when their font no longer
                // matches a freshly made popup.
                if (!menuFile.getFont().equals(popupMenu.getFont()))
                {
                    menuFile.updateUI();
                    menuEdit.updateUI();
                    menuView.updateUI();
                    menuNavigate.updateUI();
                }
                // Each click builds a new popup and moves the same four menus into it.
                popupMenu.add(menuFile);
                popupMenu.add(menuEdit);
                popupMenu.add(menuView);
                popupMenu.add(menuNavigate);
                popupMenu.show(showMenu, showMenu.getX() + showMenu.getWidth() - popupMenu.getPreferredSize().width, showMenu.getY() + showMenu.getHeight());
            }
        });
        tabbedPane.addToolBarComponent(memoryEditorTabIndex, showMenu);
    }

}
