package platform.debugger;

import disassembler.Symbols;
import disassembler.Symbols.Symbol;
import disassembler.Z80Disassembler;
import disassembler.Z80Disassembler.SourceLine;
import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import javax.swing.JLabel;
import javax.swing.JTable;

public class Debugger
implements SystemDebugger.SystemListener, SystemDebugger.BreakpointListener, SystemDebugger.MessageReceiver {

    private static final List<String> NO_LABELS = Collections.emptyList();

    private final JTable table;
    SystemDebugger systemDebugger;

    /** Maps address to table row */
    private int[] tableRows;
    private final JLabel overviewRuler;

    private List<SourceLine> lines = DISASSEMBLING;
    private Map<String, List<Symbol>> symbols = new HashMap<>();
    private util.map.Map<String> portNames;
    private util.map.HashMap<List<String>> labels = new util.map.HashMap<>();
    private volatile boolean updatingDisassembly = true;

    @SuppressWarnings("boxing")
    Color getCoverageColor(final int address, final boolean useRam) {
        final long coverage = useRam
            ? systemDebugger.getRamCoverage(address)
            : systemDebugger.getCoverage(address);
        final long average = useRam
                ? systemDebugger.getAverageRamCoverage()
                : systemDebugger.getAverageCoverage();
        final long max = useRam
                ? systemDebugger.getMaxRamCoverage()
                : systemDebugger.getMaxCoverage();
        // Unexecuted or unaccessed addresses get no color at all.
        if (coverage <= 0)
            return null;
        float l = (float) coverage / average;
        // Ratios above 4 are rescaled against the maximum. Example: with average 10 and max 100,
        // coverage 50 becomes 50 / 10 = 5, then 0.9, which is red.
        if (l > 4)
            l = coverage / ((float) max / average);
        // Scales the ratio into bands: below 0.5 is green, 0.5 to 0.8 is yellow, and 0.8 or more
        // is red. Example: coverage equal to the average gives 1 * 0.1 + 0.4 = 0.5, which is
        // yellow.
        l = l * 0.3f / 3 + 0.4f;
        // Addresses hit only once or twice are capped at green or yellow, even when the average is
        // tiny.
        if (coverage <= 1 && l >= 0.5f)
            l = 0;
        else if (coverage <= 2 && l >= 0.8f)
            l = 0.5f;
        // Within each band the channel runs from 0.75 up to full brightness.
        if (l < 0.5f)
            return new Color(
                    0, Math.min(0.75f + l / 0.5f * 0.25f, 1), 0);
        if (l < 0.8f)
            return new Color(
                    Math.min(0.75f + (l - 0.5f) / 0.3f * 0.25f, 1),
                    Math.min(0.75f + (l - 0.5f) / 0.3f * 0.25f, 1), 0);
        return new Color(
                Math.min(0.75f + (l - 0.8f) / 0.2f * 0.25f, 1), 0, 0);
    }

    String getAddressFormat() {
        int rows = this.systemDebugger.getROMsize() - 1;
        int digits = 0;
        while (rows > 0) {
            rows /= 0x10;
            ++digits;
        }
        // Example: a ROM size of 0x8000 gives 0x7FFF, which is 4 hex digits, so "%04X". Sizes of 1
        // or less still give one digit.
        return "%0" + Math.max(1,digits) + "X";
    }

    Map<String, List<Symbol>> getSymbols() { return this.symbols; }

    String getRamOrPortLabel(final int address) {
        // Addresses at 0xFF00 and above skip mapping. Anything that is not a RAM address is
        // treated as a port and uses only its low 8 bits.
        if (systemDebugger.isRAMaddress(address))
            return getRamLabel(
                    address < 0xFF00
                        ? systemDebugger.mapAddress(address)
                        : address);

        return getPortLabel(address & 0xFF);
    }

    String getRamLabel(final int address) {
        final List<String> labels = getRamLabels(address);
        return !labels.isEmpty() ? labels.get(0) : null;
    }

    /**
     * Never returns an empty list. Falls back to "label + 1" when the previous byte has a symbol,
     * else to a generated name.
     */
    List<String> getRamLabels(final int address) {
        final List<Symbol> symbols =
                Symbols.findRamSymbols(address, getLoadedRamSymbols());
        if (!symbols.isEmpty()) {
            final List<String> list = new ArrayList<>(symbols.size());
            for (final Symbol symbol : symbols)
                list.add(symbol.getLabel());
            return list;
        }
        // check previous address
        final List<Symbol> prev =
                Symbols.findRamSymbols(address - 1, getLoadedRamSymbols());
        if (!prev.isEmpty())
            return Arrays.asList(prev.get(0).getLabel() + " + 1");

        return Arrays.asList(Z80Disassembler.getFormattedRAMlabel(0xC000 | address));
    }

    static String getSramLabel(final int address) {
        if (! Z80Disassembler.hasSRAMlabel(address))
            return null;

        return Z80Disassembler.getFormattedSRAMlabel(address);
    }

    String getPortLabel(final int addr) {
        final String name = portNames.get(addr);
        if (name != null)
            return name;

        return Z80Disassembler.getFormattedPortLabel(addr);
    }

    private boolean hasLabel(final SourceLine opcode) {
        return hasLabel(opcode.getAddress());
    }

    boolean hasLabel(final int pc) {
        return !getLabels(pc).isEmpty();
    }

    String getLabel(final int pc) {
        final List<String> labels = getLabels(pc);
        return labels.isEmpty() ? null : labels.get(labels.size() - 1);
    }

    @SuppressWarnings("boxing")
    List<String> getLabels(final int pc) {
        if (pc < 0 || pc >= this.tableRows.length)
            return NO_LABELS;

        // check the cache first:
        final List<String> cached = this.labels.get(pc);
        if (cached != null)
            return cached;

        // Labels stacked above one code line are collected bottom-up and prepended, so the list
        // reads top to bottom. getLabel takes the last one, which is the nearest to the code.
        final LinkedList<String> result = new LinkedList<>();
        boolean hasCodeChars = false;
        final int index = this.tableRows[pc];
        if (index < lines.size())
            for (int i = index; i > 0; --i) {
                final SourceLine opcode = lines.get(i);
                if (opcode == null
                 || (opcode.getAddress() >= 0 && opcode.getAddress() < pc)
                 || isBeginningOfDisassembly(opcode))
                    break;
                String lbl = parseLabel(opcode);
                if (lbl != null) {
                    // An empty result is a boundary marker. It only ends the scan when its line
                    // does not cover pc.
                    if (lbl.isEmpty()) {
                        if (pc < opcode.getAddress()
                         || pc >= opcode.getAddress() + opcode.getSize())
                            break;
                    } else {
                        final String text = opcode.toString();
                        // Once a label line carrying more text with a colon has been seen, a plain
                        // label line above it ends the group.
                        if (text.length() > lbl.length()) {
                            if (text.indexOf(':', lbl.length()) >= 0)
                                hasCodeChars = true;
                            else if (hasCodeChars)
                                break;
                        } else if (hasCodeChars)
                            break;

                        final String childLabel = resolveChildLabel(i);
                        if (childLabel != null && !childLabel.isEmpty())
                            lbl = childLabel;

                        result.addFirst(lbl);
                    }
                }
            }

        // fill the cache:
        this.labels.put(pc, !result.isEmpty() ? result : NO_LABELS);
        return result;
    }

    /**
     * Returns null for a line that is not a label, "" for a line that ends a label group, or
     * otherwise the label text.
     */
    private static String parseLabel(final SourceLine opcode) {
        if (opcode == null)
            return "";

        if (opcode.getAddress() >= 0) {
            // it's an opcode

            final String text = opcode.toString();
            final int len = text.length();
            // skip whitespace
            int start = 0;
            for (start = 0; start < len; start++)
                if (text.charAt(start) > ' ')
                    break;
            // parse the first word
            int end1 = -1;
            for (int i = start; i < len;) {
                final char c = text.charAt(i++);
                // A space, control character, '!', '"' or ';' before the first colon means the
                // line has no label.
                if (c <= '"' || c == ';')
                    return "";
                if (c == ':') {
                    end1 = i - 1;
                    break;
                }
            }
            if (end1 > 0
                    && (Character.isJavaIdentifierPart(text.charAt(end1 - 1))
                        || "+-".indexOf(text.charAt(end1 - 1)) >= 0))
                return text.substring(start, end1);

            return "";
        }

        final String s = opcode.toString();
        if (s.isEmpty())
            return null;
        if (s.charAt(0) == ';'
         || s.endsWith("*/"))
            return null;

        // With a child label character other than '.', a dot directive that is not S, O or D and
        // has no trailing colon is not a label.
        if (s.length() > 1 && Z80Disassembler.getDialect().getChildLabelChar() != '.'
                           && s.charAt(s.length() - 1) != ':'
                           && s.charAt(0) == '.' && "SOD".indexOf(Character.toUpperCase(s.charAt(1))) < 0
        ) {
            if (s.charAt(0) == '.')
                return null;
        }

        if (Z80Disassembler.getDialect().getChildLabelChar() != '.'
         && s.charAt(0) == '.'
         && Character.toUpperCase(s.charAt(1)) == 'D') {
            // .DSTRUCT <identifier>

            if (s.toUpperCase().startsWith(".DSTRUCT"))
                return s.split("\\s+")[1];

            return ""; // treat anything else as a comment
        }

        int len = -1;
        for (len = 0; len < s.length(); len++)
            if (s.charAt(len) > ' ')
                break;

        for (int i = len; i < s.length(); i++) {
            final char c = s.charAt(i);
            if (c == ';')
                break;
            if (s.startsWith("/*", i))
                break;
            if (c == ':')
                return s.substring(0, i).trim();
            if (c <= ' ') {
                if (Character.toUpperCase(s.charAt(0)) == 'S'
                        && s.toUpperCase().startsWith("SECTION"))
                    return "";
                if (Character.toLowerCase(s.charAt(0)) == 'c'
                        && s.toLowerCase().startsWith("code page"))
                    return "";
                // A word followed by whitespace before any colon is an instruction or directive,
                // not a label.
                return null; // e.g. "BIT 7, C"
            }
        }
        // Indented lines without a colon are not labels.
        if (len > 0)
            return null; // expect labels at the beginning of a line

        if ("POPS".equals(s) || "ENDC".equals(s) || "ELSE".equals(s))
            return "";

        // A bare word at column 0 with no colon counts as a label.
        return s;
    }

    private String parseLabel(final int i) {
        return parseLabel(lines.get(i));
    }

    @SuppressWarnings("boxing")
    private String resolveChildLabel(final int i) {
        final char childLabelChar = Z80Disassembler.getDialect().getChildLabelChar();

        String labelText = parseLabel(i);
        if (labelText == null
         || labelText.isEmpty()
         || labelText.charAt(0) != childLabelChar)
            return labelText;

        // Each pass prefixes the nearest earlier label with fewer leading child characters, until
        // no leading child character remains or the top is reached. Example with '@': "@@inner"
        // under "@loop" under "main" becomes "@loop@inner", then "main@loop@inner".
        int prevMacrolabel = i;
        while (labelText.charAt(0) == childLabelChar
                && prevMacrolabel >= 0) {
            int currentCharPos = 0;
            while (currentCharPos + 1 < labelText.length()
                    && labelText.charAt(currentCharPos + 1) == childLabelChar)
                currentCharPos++;
            while (--prevMacrolabel >= 0) {
                String s = parseLabel(prevMacrolabel);
                // Local and anonymous labels starting with '+', '-' or '.' are never used as
                // parents.
                if (s == null || s.isEmpty() || "+-.".indexOf(s.charAt(0)) >= 0)
                    continue;

                int prevCurrentCharPos = -1;
                while (prevCurrentCharPos + 1 < s.length()
                        && s.charAt(prevCurrentCharPos + 1) == childLabelChar)
                    prevCurrentCharPos++;
                if (prevCurrentCharPos < currentCharPos) {
                    labelText = s + labelText.substring(currentCharPos);
                    break;
                }
            }
        }

        return labelText;
    }

    /**
     * @return  parent label address or {@code -1}
     */
    int findLabelAddress(int i) {
        while (i >= 0) {
            final SourceLine sline = getSourceLine(i);
            if (sline == null)
                break;
            i = sline.getAddress();
            if (hasLabel(i))
                return i;

            i--;
        }

        return -1;
    }

    int getSelectedRamAddress() {
        return getRamAddressAtRow(this.table.getSelectedRow());
    }

    int getSelectedSRamAddress() {
        return getSRamAddressAtRow(this.table.getSelectedRow());
    }

    int getROMsize() {
        return this.systemDebugger.getROMsize();
    }

    int getRAMlength() {
        return this.systemDebugger.getRAMlength();
    }

    long getCoverage(final int address) {
        return this.systemDebugger.getCoverage(address);
    }

    long getRamCoverage(final int address) {
        return this.systemDebugger.getRamCoverage(address);
    }

    void setRecordCoverage(final boolean value) {
        this.systemDebugger.setRecordCoverage(value);
        updateAnnotations();
    }

    void clearCoverageData() {
        this.systemDebugger.clearCoverageData();
        updateAnnotations();
    }

    void resetROMcoverage(final int address) {
        this.systemDebugger.resetROMcoverage(address);
        updateAnnotations();
    }

    void resetRAMcoverage(final int address) {
        this.systemDebugger.resetRAMcoverage(address);
        updateAnnotations();
    }

    void setExcludedFromROMcoverage(final int fileOffset, final boolean value) {
        this.systemDebugger.setExcludedFromROMcoverage(fileOffset, value);
    }

    boolean isROMcoverageExcluded(final int fileOffset) {
        return this.systemDebugger.isROMcoverageExcluded(fileOffset);
    }

    void setExcludedFromRAMcoverage(final int fileOffset, final boolean value) {
        this.systemDebugger.setExcludedFromRAMcoverage(fileOffset, value);
    }

    boolean isRAMcoverageExcluded(final int fileOffset) {
        return this.systemDebugger.isRAMcoverageExcluded(fileOffset);
    }

    int mapAddress(final int address, final int instrLength) {
        return this.systemDebugger.mapAddress(address, instrLength);
    }

    void updateAnnotations() {
        this.table.repaint();
        this.overviewRuler.repaint();
    }

    boolean isRecordCoverage() {
        return this.systemDebugger.isRecordCoverage();
    }

    @SuppressWarnings("boxing")
    int getRamAddressAtRow(final int row) {
        // Returns -1 while the disassembly is being rebuilt, because row numbers are not valid
        // then.
        if (row < 0 || row >= this.table.getRowCount()
         || this.updatingDisassembly)
            return -1;
        if (((SourceLine) this.table.getModel().getValueAt(row, 0))
                .getAddress() >= 0)
            return -1; // code line

        final int address = getRamRows().getKey(row);
        if (address >= 0)
            return address;

        return -1;
    }

    @SuppressWarnings("boxing")
    int getSRamAddressAtRow(final int row) {
        if (row < 0 || row >= this.table.getRowCount()
         || this.updatingDisassembly)
            return -1;
        if (((SourceLine) this.table.getModel().getValueAt(row, 0))
                .getAddress() >= 0)
            return -1; // code line

        final int ramAddr = getSramRows().getKey(row);
        if (ramAddr >= 0)
            return ramAddr;

        return -1;
    }

    boolean isInputPortAtRow(final int rowIndex) {
        int inOutRowIndex = rowIndex;
        // Walks upward over non-code rows. A "; Input Ports" heading means input, any other ';'
        // heading ends the search, and so does the first code row.
        for (SourceLine opcode = (SourceLine) this.table.getModel()
                    .getValueAt(--inOutRowIndex, 0);
             inOutRowIndex >= 0 && opcode.getAddress() < 0;
             opcode = (SourceLine) this.table.getModel()
                    .getValueAt(--inOutRowIndex, 0)) {
            final String portSectionTitle = opcode.toString().trim();
            if ("; Input Ports".equals(portSectionTitle))
                return true;
            if (!portSectionTitle.isEmpty()
             && portSectionTitle.charAt(0) == ';')
                break;
        }
        return false;
    }

    @SuppressWarnings("boxing")
    int getPortAtRow(final int row) {
        if (row < 0 || row >= this.table.getRowCount())
            return -1;
        if (((SourceLine) this.table.getModel().getValueAt(row, 0))
                .getAddress() >= 0)
            return -1; // code line

        final int addr = getPortRows().getKey(row);
        if (addr >= 0)
            return addr;

        return -1;
    }
}
