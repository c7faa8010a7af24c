/*
 * Part of the debugger front end, which listens to a SystemDebugger for system, breakpoint and
 * message events and turns emulator state into Swing models. The table model shows the current
 * `lines` list of disassembled source lines in two columns. The stack list model reads stack
 * memory and register names through the same `systemDebugger` field. The Expression wrapper binds
 * parsed expressions to that debugger's variables and functions. One Find dialog, shared by all
 * instances, saves and restores its search options in Properties.
 */
package platform.debugger;

import assembler.Z80Instruction;
import common.HistoryBox;
import common.Properties;
import disassembler.Z80Disassembler.SourceLine;
import expressions.ParseException;
import expressions.UnknownVariableException;
import expressions.VariableProvider;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.text.JTextComponent;
import platform.Emulicious;

public class Debugger implements SystemDebugger.SystemListener, SystemDebugger.BreakpointListener, SystemDebugger.MessageReceiver {
    SystemDebugger systemDebugger;
    /**
     * The source lines shown by DisassemblerTableModel; every row count and cell lookup reads this
     * field, so replacing the list changes what the table shows on its next repaint.
     */
    private List<SourceLine> lines = DISASSEMBLING;
    final Window window;
    private final Properties properties;
    /**
     * Static, so every Debugger instance shares one dialog; it is created lazily by
     * FindDialog.open and keeps the window it was first opened with as its owner.
     */
    private static FindDialog findDialog;
    /**
     * Shows one SourceLine per row in either column 0 or column 1 and returns the shared empty
     * line for the other column, so each row has at most one filled cell.
     */
    class DisassemblerTableModel extends DefaultTableModel {
        @Override
        public Object getValueAt(int row, int column) {
            // Rows outside 0..size-1 and null entries yield the empty line instead of throwing, so
            // the table can ask for rows while the list is being replaced.
            if (row >= 0 && row < lines.size()) {
                final SourceLine sourceLine = lines.get(row);
                if (sourceLine == null) {
                    return SourceLine.EMPTY_LINE;
                }
                if (column != getLineColumn(sourceLine, row)) {
                    return SourceLine.EMPTY_LINE;
                }
                return sourceLine;
            }
            return SourceLine.EMPTY_LINE;
        }

        /**
         * Lines without an address (negative getAddress) go in column 0, unless they are comments
         * that lead into code; those, like addressed instructions, go in column 1. For example, ";
         * set up" directly above an instruction at 0x0100 moves to column 1, but a label line with
         * no address stays in column 0.
         */
        private int getLineColumn(final SourceLine sourceLine, final int row) {
            if (sourceLine.getAddress() < 0 && !isCodeComment(row)) {
                return 0;
            }
            return 1;
        }

        /**
         * Scans forward from row, skipping null and comment lines, and answers whether the first
         * other line has an address. It answers false when it reaches the end of the list or an
         * addressless non-comment line first.
         */
        private boolean isCodeComment(final int row) {
            if (row >= lines.size()) {
                return false;
            }
            final SourceLine line = lines.get(row);
            if (line == null || isCommentLine(line)) {
                return isCodeComment(row + 1);
            }
            if (line.getAddress() >= 0) {
                return true;
            }
            return false;
        }

        /**
         * A line is a comment when its first character above a space (code 32) is ';'. "   ; init"
         * is a comment, "loop: ; x" is not, and a blank or all-whitespace line is not.
         */
        private boolean isCommentLine(final SourceLine line) {
            if (line == null) {
                return false;
            }
            final String s = line.toString();
            for (int i = 0; i < s.length(); i++) {
                final char ch = s.charAt(i);
                if (ch == ';') {
                    return true;
                }
                if (ch > 32) {
                    return false;
                }
            }
            return false;
        }

        @Override
        public int getRowCount() {
            return lines.size();
        }

        @Override
        public int getColumnCount() {
            // Always two columns: column 0 for addressless lines, column 1 for code and the
            // comments attached to it.
            return 2;
        }

        @Override
        public String getColumnName(final int index) {
            return " ";
        }

        @Override
        public boolean isCellEditable(final int row, final int column) {
            return false;
        }
    }

    /**
     * Pairs a parsed expression with its source text and the SystemDebugger it was created for.
     * Each overload without arguments evaluates against that debugger's current variables, and
     * every evaluation passes the debugger's function table.
     */
    final class Expression {
        private final CharSequence expressionString;
        private final expressions.Expression expression;
        private final SystemDebugger systemDebugger;

        /**
         * Parses with the shared SystemDebugger tokenizer; a syntax error surfaces as
         * ParseException before any field is used.
         */
        public Expression(final SystemDebugger systemDebugger, final CharSequence expressionString) throws ParseException {
            this.systemDebugger = systemDebugger;
            this.expressionString = expressionString;
            expression = new expressions.Expression(expressionString, SystemDebugger.getTokenizer());
        }

        public Expression(final SystemDebugger systemDebugger, final CharSequence expressionString, final expressions.Expression expression) {
            this.systemDebugger = systemDebugger;
            this.expressionString = expressionString;
            this.expression = expression;
        }

        /**
         * Builds the text by wrapping it, so "HL+2" becomes "@(HL+2)", and pairs it with the
         * parsed expression's own read-wrapped form.
         */
        public Expression wrapInRead() {
            return new Expression(systemDebugger, "@(" + expressionString + ")", expression.wrapInRead());
        }

        /**
         * Calls the outer getVariableValues on the same set before returning it, and discards that
         * call's return value.
         */
        public Set<String> getVariableNames() throws UnknownVariableException {
            final Set<String> names = expression.getVariableNames();
            getVariableValues(names);
            return names;
        }

        /**
         * Each read location comes back as a wrapper whose text is the parsed expression's
         * toString, not text the user typed.
         */
        public Set<Expression> getReadLocations(final VariableProvider variables) throws UnknownVariableException {
            return wrap(expression.getReadLocations(variables));
        }

        public int getValue(final VariableProvider variables) throws UnknownVariableException {
            return expression.getValue(variables, systemDebugger.getFunctions());
        }

        public boolean isTrue(final VariableProvider variables) throws UnknownVariableException {
            return expression.isTrue(variables, systemDebugger.getFunctions());
        }

        public String getValueString(final VariableProvider variables) {
            return expression.getValueString(variables, systemDebugger.getFunctions());
        }

        public boolean isConstant(final VariableProvider variables) throws UnknownVariableException {
            return expression.isConstant(variables, systemDebugger.getFunctions());
        }

        /**
         * The optimized expression keeps the original source string, so toString still shows what
         * the user entered rather than the optimized form.
         */
        public Expression optimize(final VariableProvider variables) throws UnknownVariableException {
            return new Expression(systemDebugger, expressionString, expression.optimize(variables, systemDebugger.getFunctions()));
        }

        public Set<Expression> getReadLocations() throws UnknownVariableException {
            return getReadLocations(systemDebugger.getVariables());
        }

        public int getValue() throws UnknownVariableException {
            return getValue(systemDebugger.getVariables());
        }

        public boolean isTrue() throws UnknownVariableException {
            return isTrue(systemDebugger.getVariables());
        }

        public String getValueString() {
            return getValueString(systemDebugger.getVariables());
        }

        public boolean isConstant() throws UnknownVariableException {
            return isConstant(systemDebugger.getVariables());
        }

        public Expression optimize() throws UnknownVariableException {
            return optimize(systemDebugger.getVariables());
        }

        /**
         * Returns a view, not a copy. Each iteration walks the underlying set and creates a new
         * wrapper for every element, size is delegated, and removal through the iterator is
         * rejected.
         */
        private Set<Expression> wrap(final Set<expressions.Expression> expressions) {
            final SystemDebugger systemDebugger = this.systemDebugger;
            return new AbstractSet<Expression>() {
                public Iterator<Expression> iterator() {
                    final Iterator<expressions.Expression> it = expressions.iterator();
                    return new Iterator<Expression>() {
                        public boolean hasNext() {
                            return it.hasNext();
                        }

                        public Expression next() {
                            final expressions.Expression expression = it.next();
                            return new Expression(systemDebugger, expression.toString(), expression);
                        }

                        public void remove() {
                            throw new UnsupportedOperationException();
                        }
                    };
                }

                public int size() {
                    return expressions.size();
                }
            };
        }

        public String toString() {
            return expressionString.toString();
        }
    }

    /**
     * A non-modal search window. Find Next and Find Previous first try the in-memory search, and
     * only when that reports false do they search the searchables with the chosen case, wrap,
     * whole-word and regular-expression options.
     */
    static class FindDialog extends JDialog {
        /**
         * The search field remembers up to 16 entries under the "DebuggerFind" history key.
         */
        private final HistoryBox find = new HistoryBox("DebuggerFind", 16);
        private final JCheckBox checkBoxCS = new JCheckBox("Case sensitive");
        private final JCheckBox checkBoxWrapSearch = new JCheckBox("Wrap search");
        private final JCheckBox checkBoxWholeWord = new JCheckBox("Whole word");
        private final JCheckBox checkBoxSearchWhileTyping = new JCheckBox("Search while typing");
        private final JCheckBox checkBoxRegularExpression = new JCheckBox("Regular expression");

        private FindDialog(final Window owner) {
            super(owner, "Find");
            // Local copies of the fields let the anonymous action and document listener classes
            // below use them.
            final HistoryBox find = this.find;
            final JCheckBox checkBoxCS = this.checkBoxCS;
            final JCheckBox checkBoxWrapSearch = this.checkBoxWrapSearch;
            final JCheckBox checkBoxWholeWord = this.checkBoxWholeWord;
            final JCheckBox checkBoxSearchWhileTyping = this.checkBoxSearchWhileTyping;
            final JCheckBox checkBoxRegularExpression = this.checkBoxRegularExpression;
            final JPanel findWhatPanel = new JPanel(new GridLayout(1, 2));
            findWhatPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
            findWhatPanel.add(new JLabel("Find:"));
            findWhatPanel.add(find);
            this.add(findWhatPanel, "North");
            // Three rows of two cells hold the option checkboxes.
            final JPanel matchOptions = new JPanel(new GridLayout(3, 2));
            matchOptions.setBorder(BorderFactory.createTitledBorder("Options"));
            matchOptions.add(checkBoxCS);
            matchOptions.add(checkBoxWrapSearch);
            matchOptions.add(checkBoxWholeWord);
            matchOptions.add(checkBoxSearchWhileTyping);
            matchOptions.add(checkBoxRegularExpression);
            matchOptions.add(checkBoxRegularExpression);
            this.add(matchOptions, "Center");
            final JPanel buttonPanel = new JPanel(new GridLayout(2, 2));
            buttonPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
            // An empty label that takes a button-grid cell and serves as the position for the
            // transient "not found" popups.
            final JLabel popupAnchor = new JLabel();
            final JButton findPreviousButton = new JButton("Find Previous");
            findPreviousButton.setAction(new AbstractAction(findPreviousButton.getText()) {
                public void actionPerformed(final ActionEvent event) {
                    // Passing false marks a button-driven search rather than search-while-typing.
                    // Only when the memory search finds nothing is the text added to history and
                    // the text searched.
                    if (!findPreviousInMemory(false)) {
                        final boolean caseSensitive = checkBoxCS.isSelected();
                        final boolean regularExpression = checkBoxRegularExpression.isSelected();
                        final String text = find.getText();
                        find.addTextToHistory(text);
                        // Plain text uses the overload with the whole-word flag; the
                        // regular-expression overload has none, so whole-word is ignored in that
                        // mode.
                        if (!regularExpression) {
                            if (!findPreviousInSearchables(caseSensitive, checkBoxWrapSearch.isSelected(), checkBoxWholeWord.isSelected(), text)) {
                                // With wrapping on, a miss means the text is nowhere; with
                                // wrapping off it may only mean the search ran past the start, so
                                // the message differs.
                                if (checkBoxWrapSearch.isSelected()) {
                                    showPopup(popupAnchor, 10, 3500L, "String not found.");
                                } else {
                                    showPopup(popupAnchor, 10, 3500L, makeString("End of document reached."));
                                }
                            }
                        } else if (!findPreviousInSearchables(caseSensitive, checkBoxWrapSearch.isSelected(), text)) {
                            if (checkBoxWrapSearch.isSelected()) {
                                showPopup(popupAnchor, 10, 3500L, "Bad regular expression pattern or string not found.");
                            } else {
                                showPopup(popupAnchor, 10, 3500L, makeString("Bad regular expression pattern or end of document reached."));
                            }
                        }
                    }
                }
            });
            final JButton findNextButton = new JButton("Find Next");
            findNextButton.setAction(new AbstractAction(findNextButton.getText()) {
                public void actionPerformed(final ActionEvent event) {
                    if (!findNextInMemory(false)) {
                        final boolean caseSensitive = checkBoxCS.isSelected();
                        final boolean regularExpression = checkBoxRegularExpression.isSelected();
                        final String text = find.getText();
                        find.addTextToHistory(text);
                        if (!regularExpression) {
                            if (!findInSearchables(caseSensitive, checkBoxWrapSearch.isSelected(), checkBoxWholeWord.isSelected(), text)) {
                                if (checkBoxWrapSearch.isSelected()) {
                                    showPopup(popupAnchor, 10, 3500L, "String not found.");
                                } else {
                                    showPopup(popupAnchor, 10, 3500L, makeString("End of document reached."));
                                }
                            }
                        } else if (!findInSearchables(caseSensitive, checkBoxWrapSearch.isSelected(), text)) {
                            if (checkBoxWrapSearch.isSelected()) {
                                showPopup(popupAnchor, 10, 3500L, "Bad regular expression pattern or string not found.");
                            } else {
                                showPopup(popupAnchor, 10, 3500L, makeString("Bad regular expression pattern or end of document reached."));
                            }
                        }
                    }
                }
            });
            final JButton cancelButton = new JButton(new AbstractAction("Close") {
                public void actionPerformed(final ActionEvent e) {
                    setVisible(false);
                }
            });
            // Escape is bound while any child has focus (input map 1) to the Close action, which
            // only hides the dialog; close operation 1 also hides rather than disposes, so the
            // single static instance can be reopened.
            getRootPane().getInputMap(1).put(KeyStroke.getKeyStroke(27, 0), "Close");
            getRootPane().getActionMap().put("Close", cancelButton.getAction());
            setDefaultCloseOperation(1);
            buttonPanel.add(findPreviousButton);
            buttonPanel.add(findNextButton);
            buttonPanel.add(popupAnchor);
            buttonPanel.add(cancelButton);
            this.add(buttonPanel, "South");
            this.pack();
            this.setLocationRelativeTo(owner);
            // Enter in the dialog triggers Find Next.
            this.getRootPane().setDefaultButton(findNextButton);
            // Options are restored after layout, so the saved checkbox states are in place before
            // the typing listener is attached.
            this.loadState(Emulicious.getProperties());
            ((JTextComponent)find.getEditor().getEditorComponent()).getDocument().addDocumentListener(new DocumentListener() {
                public void changedUpdate(final DocumentEvent e) {
                    if (checkBoxSearchWhileTyping.isSelected()) {
                        // The hint appears only when the search found nothing and the field is
                        // empty; deletions below never show it, so clearing the field stays quiet.
                        if (!findNextInMemory(true) && find.getText().isEmpty()) {
                            showPopup(popupAnchor, 10, 2500L, "Type a search string to start search and find while typing.");
                        }
                    }
                }

                public void insertUpdate(final DocumentEvent e) {
                    if (checkBoxSearchWhileTyping.isSelected()) {
                        if (!findNextInMemory(true) && find.getText().isEmpty()) {
                            showPopup(popupAnchor, 10, 2500L, "Type a search string to start search and find while typing.");
                        }
                    }
                }

                public void removeUpdate(final DocumentEvent e) {
                    if (checkBoxSearchWhileTyping.isSelected()) {
                        findNextInMemory(true);
                    }
                }
            });
        }

        /**
         * Missing keys parse as false, so a fresh profile starts with every option unticked. The
         * history comes from Emulicious.getProperties(), while the checkboxes read the properties
         * passed in.
         */
        public void loadState(final Properties properties) {
            this.find.loadHistory(Emulicious.getProperties());
            this.checkBoxCS.setSelected(Boolean.parseBoolean(properties.getProperty("DebuggerFindCaseSensitive")));
            this.checkBoxWrapSearch.setSelected(Boolean.parseBoolean(properties.getProperty("DebuggerFindWrapSearch")));
            this.checkBoxWholeWord.setSelected(Boolean.parseBoolean(properties.getProperty("DebuggerFindWholeWord")));
            this.checkBoxSearchWhileTyping.setSelected(Boolean.parseBoolean(properties.getProperty("DebuggerFindSearchWhileTyping")));
            this.checkBoxRegularExpression.setSelected(Boolean.parseBoolean(properties.getProperty("DebuggerFindRegularExpression")));
        }

        /**
         * Writes the history and all five option flags to the given properties, under the keys
         * loadState reads.
         */
        public void saveState(final Properties properties) {
            this.find.saveHistory(properties);
            properties.setProperty("DebuggerFindCaseSensitive", Boolean.toString(this.checkBoxCS.isSelected()));
            properties.setProperty("DebuggerFindWrapSearch", Boolean.toString(this.checkBoxWrapSearch.isSelected()));
            properties.setProperty("DebuggerFindWholeWord", Boolean.toString(this.checkBoxWholeWord.isSelected()));
            properties.setProperty("DebuggerFindSearchWhileTyping", Boolean.toString(this.checkBoxSearchWhileTyping.isSelected()));
            properties.setProperty("DebuggerFindRegularExpression", Boolean.toString(this.checkBoxRegularExpression.isSelected()));
        }

        /**
         * Reuses the one shared dialog and gives the search field focus before showing it.
         */
        public static void open(final Window window) {
            if (findDialog == null) {
                findDialog = new FindDialog(window);
            }
            findDialog.find.requestFocus();
            findDialog.setVisible(true);
        }
    }

    /**
     * Read-only view of one stack frame: a name and address, a begin/end range, and size indexed
     * entries, each with its own address, value and source, plus the file and line number it
     * belongs to.
     */
    interface StackFrame {
        String getName();

        int getAddress();

        int getBegin();

        int getEnd();

        int size();

        int getAddress(final int index);

        int getValue(final int index);

        int getSource(final int index);

        File getFile();

        int getLineNumber();
    }

    /**
     * Lists the stack one 16-bit word per row, with the highest address at index 0. Each row is
     * annotated with the register or label that put the word there, when the debugger records a
     * source for that address.
     */
    class StackListModel extends DefaultListModel<Object> {
        /**
         * One label per leading non-additional register, in register order, so an index from the
         * instruction decoding below can pick a label directly.
         */
        private final String[] REGISTER_STRINGS;
        /**
         * Caches of formatted strings keyed by address, and by address plus word, so repaints do
         * not rebuild the same text.
         */
        private final util.map.HashMap<String> ADDRESS_STRINGS;
        private final util.map.HashMap<String> ADDRESS_VALUE_STRINGS;

        {
            ADDRESS_STRINGS = new util.map.HashMap<String>();
            ADDRESS_VALUE_STRINGS = new util.map.HashMap<String>();
        }

        /**
         * Reads systemDebugger, so that field must be set before the model is created.
         */
        StackListModel() {
            final String[] registerNames = systemDebugger.getRegisterNames();
            int limit;
            // count the leading registers that are not additional ones
            for (limit = 0; limit < registerNames.length && !systemDebugger.isAdditionalRegister(limit); ++limit) {}
            REGISTER_STRINGS = new String[limit];
            for (int i = 0; i < REGISTER_STRINGS.length; ++i) {
                REGISTER_STRINGS[i] = "  (" + registerNames[i] + ")";
            }
        }

        private final String getAddressString(final int address) {
            String addressString = ADDRESS_STRINGS.get(address);
            if (addressString == null) {
                addressString = getHexStringWord(address) + ": ";
                ADDRESS_STRINGS.put(address, addressString);
            }
            return addressString;
        }

        private final String getAddressValueString(final int address, final int word) {
            // Packs the address into the high bits and the word into the low 16, giving one key
            // per pair as long as the word fits in 16 bits; address 0xDFFE with word 0x1234 gives
            // key 0xDFFE1234.
            final int key = (address << 16) | word;
            String addressValueString = ADDRESS_VALUE_STRINGS.get(key);
            if (addressValueString == null) {
                addressValueString = getAddressString(address) + getHexStringWord(word);
                ADDRESS_VALUE_STRINGS.put(key, addressValueString);
            }
            return addressValueString;
        }

        @Override
        public Object getElementAt(final int index) {
            // Row 0 maps to the last word of the stack area. An odd SP shifts every row by one
            // byte, so the words line up with SP; words are little-endian, with the high byte at
            // address+1.
            final int address = systemDebugger.getStackStart() + (getSize() - index - 1) * 2 + (systemDebugger.getSP() & 0x1);
            final int word = (systemDebugger.peekByte(address + 1) << 8) | systemDebugger.peekByte(address);
            // Displays the address inside the stack window: the high bits come from SP-1 and the
            // low bits from the raw address, which requires a power-of-two stack length. With SP
            // 0xDFF0 and length 0x100, raw address 0xC0FE shows as 0xDFFE.
            final int addr = (systemDebugger.getSP() - 1 & 0xFFFF & ~(systemDebugger.getStackLength() - 1)) | (address & systemDebugger.getStackLength() - 1);
            final int source = systemDebugger.getStackSource(address);
            if (source >= 0) {
                // Defaults to one past the last label, which later means unknown.
                int highestRegisterIndexFromPush = REGISTER_STRINGS.length;
                final Z80Instruction instruction = getInstruction(source);
                // The mask matches opcodes 0xC5, 0xD5, 0xE5 and 0xF5, and bits 4–5 give index 0–3.
                // For index 2 a nonzero prefix is mapped instead: 0xDD>>5&5 gives 4 and 0xFD>>5&5
                // gives 5.
                if (instruction != null && (instruction.getOpCode() & 0xCF) == 0xC5) {
                    highestRegisterIndexFromPush = (instruction.getOpCode() >> 4 & 0x3);
                    if (highestRegisterIndexFromPush == 2) {
                        highestRegisterIndexFromPush = ((instruction.getPrefix() != 0) ? (instruction.getPrefix() >> 5 & 0x5) : 2);
                    }
                }
                else if (instruction != null && instruction.getOpCode() == 0xE3) {
                    highestRegisterIndexFromPush = 2;
                    if (instruction.getPrefix() > 0) {
                        highestRegisterIndexFromPush = (instruction.getPrefix() >> 5 & 0x5);
                    }
                }
                else if (instruction != null && instruction.isCall()) {
                    highestRegisterIndexFromPush = systemDebugger.indexOfPC();
                }
                final String stackLabel = getStackLabel(address);
                if (stackLabel != null) {
                    // A labelled row never shows "??"; an out-of-range index falls back to the PC
                    // label.
                    if (highestRegisterIndexFromPush >= REGISTER_STRINGS.length) {
                        highestRegisterIndexFromPush = systemDebugger.indexOfPC();
                    }
                    return stackLabel + ": " + getAddressValueString(addr, word) + REGISTER_STRINGS[highestRegisterIndexFromPush];
                }
                if (highestRegisterIndexFromPush >= REGISTER_STRINGS.length) {
                    return getAddressValueString(addr, word) + "  (??)";
                }
                return getAddressValueString(addr, word) + REGISTER_STRINGS[highestRegisterIndexFromPush];
            }
            else {
                return getAddressValueString(addr, word);
            }
        }

        /**
         * Rounds up, so a stack length of 256 gives 128 rows and a length of 5 gives 3.
         */
        public int getSize() {
            return (systemDebugger.getStackLength() + 1) / 2;
        }
    }
}
