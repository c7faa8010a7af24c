/*
 * Turns assembly source text into a list of Z80SourceLine records, each sized so that sections,
 * structs and a ROM bank map can be built before full assembly. readLines feeds each physical line
 * to readLine. readLine strips comments, substitutes definitions and tracks block modes
 * (conditionals, macros, repeats, enums, structs, bank maps) in one shared ParsingState. It passes
 * instructions to the Z80Assembler and data lines to parseDataDirective. Includes, macro calls and
 * .REPT bodies re-enter readLine recursively with the same state, so definitions, macros and
 * section byte counts carry across files. Failures are collected in the state rather than stopping
 * the parse, and ParseResult exposes the accumulated lists.
 */
package assembler.wladx;

import assembler.AbortException;
import assembler.AbstractZ80ParseResult;
import assembler.Macro;
import assembler.ROMBankMap;
import assembler.Section;
import assembler.Struct;
import assembler.Z80Assembler;
import assembler.Z80Instruction;
import assembler.Z80SourceLine;
import assembler.parsers.ExpressionEvaluator;
import assembler.parsers.ParseException;
import assembler.parsers.UnknownIdentifierException;

import disassembler.dialects.AssemblerDialect;
import disassembler.dialects.WlaSmsDialect;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import platform.debugger.EvaluateException;

import util.string.StringUtilities;
import util.string.SubCharSequence;

/**
 * Static-only parser; each public readLines call builds a fresh ParsingState, and that state is
 * passed down every nested call instead of being held in fields.
 */
public final class WLAParser {
    private WLAParser() {
    }

    /**
     * Parses a file from disk with a prefix limit of 4, so each data record keeps at most four
     * leading byte values; the file also becomes the root that include paths are resolved against.
     */
    public static ParseResult readLines(final File file, final Z80Assembler assembler, final ExpressionEvaluator expressionEvaluator) throws IOException {
        return readLines(file, new ParsingState(file, assembler, expressionEvaluator, 4), 1);
    }

    /**
     * Parses source held in a string; the root file is null, so nothing ties this text to a
     * directory on disk.
     */
    public static ParseResult readLines(final String asmCode, final int maxBytePrefixLength, final Z80Assembler assembler, final ExpressionEvaluator expressionEvaluator) throws IOException {
        return readLines(new StringReader(asmCode), null, maxBytePrefixLength, assembler, expressionEvaluator);
    }

    /**
     * General entry point: the ParsingState created here is shared by every include, macro
     * expansion and repeat started from this reader.
     */
    public static ParseResult readLines(final Reader reader, final File rootFile, final int maxBytePrefixLength, final Z80Assembler assembler, final ExpressionEvaluator expressionEvaluator) throws IOException {
        return readLines(reader, rootFile, new ParsingState(rootFile, assembler, expressionEvaluator, maxBytePrefixLength), 1);
    }

    private static ParseResult readLines(final File file, final ParsingState state, final int nesting) throws IOException {
        return readLines(new FileInputStream(file), file, state, nesting);
    }

    /**
     * Source files are decoded as UTF-8 whatever the platform default is.
     */
    private static ParseResult readLines(final InputStream inputStream, final File file, final ParsingState state, final int nesting) throws IOException {
        return readLines(new InputStreamReader(inputStream, "UTF-8"), file, state, nesting);
    }

    /**
     * Reads physical lines one at a time, numbering them from 0 and storing that number in each
     * record. One repeatedLines buffer spans the whole file, so a .REPT block can be collected
     * across successive lines; readLine receives nesting + 1 as its depth.
     */
    private static ParseResult readLines(final Reader inputStreamReader, final File file, final ParsingState state, final int nesting) throws IOException {
        int lineNumber = 0;
        final List<Z80SourceLine> repeatedLines = new ArrayList<>();
        // Wraps the reader only when needed, so an existing BufferedReader is not buffered twice.
        final BufferedReader bufferedReader = (inputStreamReader instanceof BufferedReader) ? (BufferedReader) inputStreamReader : new BufferedReader(inputStreamReader);
        for (String line = bufferedReader.readLine(); line != null; line = bufferedReader.readLine()) {
            readLine(state, lineNumber++, file, line, repeatedLines, null, nesting + 1);
        }
        // The reader is closed here, including one that a caller passed to the public overload.
        inputStreamReader.close();
        // The result refers directly to the state's lists; when this runs for an include, the
        // result is discarded and the including file keeps filling the same lists.
        return new ParseResult(state);
    }

    /**
     * Classifies one line and appends one or more WLASourceLine records to state.lines, or to
     * repeatedLines while a .REPT body is being collected. The tests run in a fixed order:
     * comments, .ASM/.ENDASM, memory and ROM bank maps, macro definitions, conditionals, ASCII
     * tables, sections, structs, repeat collection, definitions and positional directives, labels,
     * enums, data, and finally macro calls or instructions. macroDefinitions holds \1, \@, NARGS
     * and the named parameters during a macro expansion, and is null otherwise.
     */
    private static void readLine(final ParsingState state, final int lineNumber, final File file, CharSequence line, final List<Z80SourceLine> repeatedLines, final Map<SubCharSequence, CharSequence> macroDefinitions, final int nesting) throws IOException {
        // Lines at depth 32 or deeper are dropped without any record. This bounds recursion
        // through self-including files, recursive macros and nested repeats.
        if (nesting >= 32) {
            return;
        }
        // Local aliases. state.romBankMap may be replaced later in this call, so the local
        // romBankMap keeps the map as it was when the call began.
        final List<Z80SourceLine> lines = state.lines;
        final List<Section> sections = state.sections;
        final Map<SubCharSequence, Macro> macros = state.macros;
        final Map<SubCharSequence, Integer> macroCalls = state.macroCalls;
        final Map<SubCharSequence, CharSequence> definitions = state.definitions;
        final ROMBankMap romBankMap = state.romBankMap;
        final Z80Assembler assembler = state.assembler;
        final ExpressionEvaluator expressionEvaluator = state.expressionEvaluator;
        try {
            // Outside repeat collection, macro arguments are substituted into the stored text
            // itself. While collecting, line keeps its raw text and only myline is substituted, so
            // the body is substituted afresh each time it is replayed.
            if (repeatedLines.isEmpty()) {
                line = inlineDefinitions(line, macroDefinitions);
            }
            CharSequence myline = !repeatedLines.isEmpty() ? inlineDefinitions(line, macroDefinitions) : line;
            final int len = myline.length();
            int blockStart = -1;
            int blockEnd = -1;
            int comment = -1;
            for (int i = 0; i < len; ++i) {
                final char c = myline.charAt(i);
                switch (c) {
                    case '"': {
                        for (++i; i < len && (line.charAt(i) != '\"' || (line.charAt(i - 1) == '\\' && (i < 2 || line.charAt(i - 2) != '\\'))); ++i) {
                        }
                        break;
                    }
                    case ';': {
                        comment = i;
                        i = len;
                        break;
                    }
                    case '*': {
                        if (i > 0 && myline.charAt(i - 1) == '/') {
                            blockStart = i;
                            break;
                        }
                        if (i + 1 < len && myline.charAt(i + 1) == '/') {
                            blockEnd = i;
                            break;
                        }
                        break;
                    }
                }
            }
            if (state.blockComment && blockEnd >= 0) {
                myline = StringUtilities.subSequence(myline, blockEnd + "*/".length());
                state.blockComment = false;
            }
            // Still inside a block comment, so the line is kept but commented out with a leading
            // semicolon.
            if (state.blockComment) {
                lines.add(new WLASourceLine(-1, lineNumber, file, "; " + line));
                return;
            }
            CharSequence trimmed = StringUtilities.trim((comment >= 0) ? StringUtilities.subSequence(myline, 0, comment) : myline);
            // Blank and comment-only lines inside a repeat body are buffered, so they reappear
            // with each replay; elsewhere they are recorded unchanged.
            if (StringUtilities.isEmpty(trimmed)) {
                if (!repeatedLines.isEmpty()) {
                    repeatedLines.add(new WLASourceLine(line));
                } else {
                    lines.add(new WLASourceLine(line));
                }
                return;
            }
            if (blockStart >= 0) {
                trimmed = StringUtilities.trim(StringUtilities.subSequence(myline, 0, blockStart - 1 - (len - myline.length())));
            }
            // The block comment stays open for later lines only when this line opened one and
            // closed none.
            state.blockComment = (blockStart >= 0 && blockEnd < 0);
            if (StringUtilities.isEmpty(trimmed)) {
                lines.add(new WLASourceLine(-1, lineNumber, file, line));
                return;
            }
            // Lines of more than three characters that end in =. or = . are recorded as plain text
            // and not parsed further.
            if (trimmed.charAt(trimmed.length() - 1) == '.' && trimmed.length() > 3 && (trimmed.charAt(trimmed.length() - 2) == '=' || (trimmed.charAt(trimmed.length() - 2) == ' ' && trimmed.charAt(trimmed.length() - 3) == '='))) {
                lines.add(new WLASourceLine(-1, lineNumber, file, line));
                return;
            }
            // The second character separates directives from data: a dot line whose next letter is
            // D (.db, .dw, .dsb and so on) is data, not a directive.
            final boolean dotPrefixed = trimmed.charAt(0) == '.';
            // .WORD and .BYTE are rewritten to .dw and .db before directive is computed, so they
            // are classed as data and take the data path below.
            if (dotPrefixed && trimmed.length() > 1 && Character.toUpperCase(trimmed.charAt(1)) != 'D') {
                if (StringUtilities.startsWithIgnoreCase(trimmed, ".WORD")) {
                    trimmed = StringUtilities.concat(".dw", trimmed.subSequence(".WORD".length(), trimmed.length()));
                } else if (StringUtilities.startsWithIgnoreCase(trimmed, ".BYTE")) {
                    trimmed = StringUtilities.concat(".db", trimmed.subSequence(".BYTE".length(), trimmed.length()));
                }
            }
            final boolean directive = dotPrefixed && (trimmed.length() <= 1 || Character.toUpperCase(trimmed.charAt(1)) != 'D');
            if (directive) {
                // .ENDASM is matched as a prefix and .ASM must match exactly. The flag is set
                // before the disabled check, so the .ASM line itself turns parsing back on.
                if (StringUtilities.startsWithIgnoreCase(trimmed, ".ENDASM")) {
                    state.asmDisabled = true;
                } else if (StringUtilities.equalsIgnoreCase(trimmed, ".ASM")) {
                    state.asmDisabled = false;
                }
            }
            if (state.asmDisabled) {
                lines.add(new WLASourceLine(-1, lineNumber, file, line));
                return;
            }
            // Inside a memory-map block every line, up to and including .ENDME, is recorded
            // without being interpreted.
            if (state.memoryMapDefinition) {
                state.memoryMapDefinition = !StringUtilities.equalsIgnoreCase(trimmed, ".ENDME");
                lines.add(new WLASourceLine(-1, lineNumber, file, line));
                return;
            }
            if (directive && StringUtilities.equalsIgnoreCase(trimmed, ".MEMORYMAP")) {
                state.memoryMapDefinition = true;
                lines.add(new WLASourceLine(-1, lineNumber, file, line));
                return;
            }
            // ROM bank map block, with global definitions substituted. BANKSTOTAL and BANKSIZE are
            // tested before BANKS because BANKS is a prefix of both. BANKS n appends n banks of
            // the current bank size to the map made by an earlier BANKSTOTAL line; for example,
            // BANKSIZE 16384 followed by BANKS 2 adds two banks of 16384.
            if (state.romBankMapDefinition) {
                final CharSequence expandedLine = inlineDefinitions(trimmed, definitions);
                state.romBankMapDefinition = !StringUtilities.equalsIgnoreCase(expandedLine, ".ENDRO");
                if (StringUtilities.startsWithIgnoreCase(expandedLine, "BANKSTOTAL")) {
                    final int banksTotal = evaluateExpression(expressionEvaluator, StringUtilities.subSequence(expandedLine, "BANKSTOTAL".length()));
                    state.romBankMap = new WLAROMBankMap(banksTotal);
                } else if (StringUtilities.startsWithIgnoreCase(expandedLine, "BANKSIZE")) {
                    state.bankSize = evaluateExpression(expressionEvaluator, StringUtilities.subSequence(expandedLine, "BANKSIZE".length()));
                } else if (StringUtilities.startsWithIgnoreCase(expandedLine, "BANKS")) {
                    final WLAROMBankMap wlaRomBankMap = (WLAROMBankMap) romBankMap;
                    for (int banks = evaluateExpression(expressionEvaluator, StringUtilities.subSequence(expandedLine, "BANKS".length())); banks > 0; --banks) {
                        wlaRomBankMap.addBank(state.bankSize);
                    }
                }
                lines.add(new WLASourceLine(-1, lineNumber, file, line));
                return;
            }
            if (directive) {
                // .ROMBANKMAP opens the block handled above, which lasts until .ENDRO.
                if (StringUtilities.equalsIgnoreCase(trimmed, ".ROMBANKMAP")) {
                    state.romBankMapDefinition = true;
                    lines.add(new WLASourceLine(-1, lineNumber, file, line));
                    return;
                }
                // .ROMBANKSIZE is tested before .ROMBANKS because .ROMBANKS is a prefix of it.
                if (StringUtilities.startsWithIgnoreCase(trimmed, ".ROMBANKSIZE")) {
                    final CharSequence bankSizeExpression = StringUtilities.subSequence(trimmed, ".ROMBANKSIZE".length());
                    state.bankSize = evaluateExpression(expressionEvaluator, inlineDefinitions(bankSizeExpression, definitions));
                    lines.add(new WLASourceLine(-1, lineNumber, file, line));
                    return;
                }
                // Builds a fresh map at once using the bank size set earlier. If no size was set,
                // the field is still 0 and every bank gets size 0.
                if (StringUtilities.startsWithIgnoreCase(trimmed, ".ROMBANKS")) {
                    final CharSequence romBanksExpression = StringUtilities.subSequence(trimmed, ".ROMBANKS".length());
                    final int romBanks = evaluateExpression(expressionEvaluator, inlineDefinitions(romBanksExpression, definitions));
                    final WLAROMBankMap wlaRomBankMap = new WLAROMBankMap(romBanks);
                    for (int bank = 0; bank < romBanks; ++bank) {
                        wlaRomBankMap.addBank(state.bankSize);
                    }
                    state.romBankMap = wlaRomBankMap;
                    lines.add(new WLASourceLine(-1, lineNumber, file, line));
                    return;
                }
                // Files the open macro under its name, which makes it callable from later lines.
                // This needs a .MACRO to be open, since currentMacro is dereferenced.
                if (StringUtilities.equalsIgnoreCase(trimmed, ".ENDM")) {
                    macros.put(SubCharSequence.from(state.currentMacro.getName()), state.currentMacro);
                    state.currentMacro = null;
                    lines.add(new WLASourceLine(-1, lineNumber, file, line));
                    return;
                }
                // The name is the text between .MACRO and ARGS, or runs to the end when ARGS is
                // absent: -1 masked with Integer.MAX_VALUE gives 2147483647, so Math.min picks the
                // length. Parameters start five characters after ARGS begins, which skips ARGS and
                // the character after it; in .MACRO m ARGS a, b, argsIndex 9 gives 14, the start
                // of a, b.
                if (StringUtilities.startsWithIgnoreCase(trimmed, ".MACRO")) {
                    final int argsIndex = StringUtilities.indexOfIgnoreCase(trimmed, "ARGS");
                    final CharSequence macroName = StringUtilities.subSequence(trimmed, ".MACRO".length(), Math.min(argsIndex & Integer.MAX_VALUE, trimmed.length()));
                    final CharSequence macroParams = (argsIndex >= 0) ? StringUtilities.subSequence(trimmed, argsIndex + " ARGS".length()) : "";
                    state.currentMacro = new Macro(macroName, splitOperands(macroParams));
                    lines.add(new WLASourceLine(-1, lineNumber, file, line));
                    return;
                }
            }
            // Because this test comes before the conditional handling, every body line, .IF and
            // data lines included, is stored unevaluated in the macro and also recorded in the
            // output. Body lines are interpreted only when the macro is called.
            if (state.currentMacro != null) {
                final WLASourceLine sl = new WLASourceLine(-1, lineNumber, file, line);
                lines.add(sl);
                state.currentMacro.addLine(sl);
                return;
            }
            if (directive) {
                // When nestedIfs is 0, skipping stops. Otherwise the post-decrement lowers it and
                // compares the old, non-zero value, so skipping continues; with nestedIfs 2 it
                // drops to 1 and the branch stays inactive.
                if (StringUtilities.equalsIgnoreCase(trimmed, ".ENDIF")) {
                    if (state.nestedIfs == 0 || state.nestedIfs-- == 0) {
                        state.skipToNextIfPart = false;
                    }
                    lines.add(new WLASourceLine(-1, lineNumber, file, line));
                    return;
                }
                // .ELSE flips the active branch only at level 0; an .ELSE belonging to an .IF
                // nested inside a skipped part is ignored.
                if (StringUtilities.equalsIgnoreCase(trimmed, ".ELSE")) {
                    if (state.nestedIfs == 0) {
                        state.skipToNextIfPart = !state.skipToNextIfPart;
                    }
                    lines.add(new WLASourceLine(-1, lineNumber, file, line));
                    return;
                }
                // While skipping, an inner .IF only raises the nesting count so that its .ENDIF
                // can be matched. Otherwise the condition is evaluated and decides whether the
                // following lines are skipped.
                if (StringUtilities.startsWithIgnoreCase(trimmed, ".IF")) {
                    if (state.skipToNextIfPart) {
                        ++state.nestedIfs;
                    } else {
                        // .IFDEF and .IFNDEF look the name up in the global definitions. The XOR
                        // makes .IFDEF X skip when X is undefined, and .IFNDEF X skip when X is
                        // defined.
                        if (StringUtilities.startsWithIgnoreCase(trimmed, ".IFDEF") || StringUtilities.startsWithIgnoreCase(trimmed, ".IFNDEF")) {
                            final CharSequence operands[] = splitOperands(trimmed);
                            if (operands.length >= 2) {
                                state.skipToNextIfPart = (definitions.containsKey(SubCharSequence.from(operands[1])) ^ StringUtilities.startsWithIgnoreCase(trimmed, ".IFDEF"));
                            }
                            lines.add(new WLASourceLine(-1, lineNumber, file, line));
                            return;
                        }
                        // Other forms compare evaluated operands after substitution: .IF x holds
                        // when x is non-zero, and .IFGR, .IFEQ, .IFLEEQ and .IFGREQ compare two
                        // operands. An unknown identifier yields the failure sentinel, which is
                        // then compared as an ordinary number.
                        final CharSequence operands[] = splitOperands(inlineDefinitions(trimmed, definitions));
                        boolean eval;
                        if (StringUtilities.equalsIgnoreCase(operands[0], ".IF")) {
                            eval = evaluateExpression(expressionEvaluator, operands[1]) != 0;
                        } else if (StringUtilities.equalsIgnoreCase(operands[0], ".IFGR")) {
                            eval = (evaluateExpression(expressionEvaluator, operands[1]) > evaluateExpression(expressionEvaluator, operands[2]));
                        } else if (StringUtilities.equalsIgnoreCase(operands[0], ".IFEQ")) {
                            eval = (evaluateExpression(expressionEvaluator, operands[1]) == evaluateExpression(expressionEvaluator, operands[2]));
                        } else if (StringUtilities.equalsIgnoreCase(operands[0], ".IFLEEQ")) {
                            eval = (evaluateExpression(expressionEvaluator, operands[1]) <= evaluateExpression(expressionEvaluator, operands[2]));
                        } else {
                            // Any other .IF spelling throws, and the outer RuntimeException
                            // handler records it.
                            if (!StringUtilities.equalsIgnoreCase(operands[0], ".IFGREQ")) {
                                throw new IllegalArgumentException("Unknown IF directive " + operands[0] + " in " + line);
                            }
                            eval = (evaluateExpression(expressionEvaluator, operands[1]) >= evaluateExpression(expressionEvaluator, operands[2]));
                        }
                        state.skipToNextIfPart = !eval;
                    }
                    lines.add(new WLASourceLine(-1, lineNumber, file, line));
                    return;
                }
            }
            // Lines in an inactive conditional branch are recorded without being interpreted.
            if (state.skipToNextIfPart) {
                lines.add(new WLASourceLine(-1, lineNumber, file, line));
                return;
            }
            // ASCII table contents are skipped up to and including .ENDA; the block is entered in
            // the .ASCIITABLE handling further down.
            if (state.asciiTableDefinition) {
                if (StringUtilities.equalsIgnoreCase(trimmed, ".ENDA")) {
                    state.asciiTableDefinition = false;
                }
                lines.add(new WLASourceLine(-1, lineNumber, file, line));
                return;
            }
            if (directive) {
                // .ENDS outside a .SECTION ends a .RAMSECTION. Inside one, a name ending in _
                // followed by a decimal number starting with 1-9 pads the section to that size:
                // data_256 after 200 bytes gets a 56-byte fill record and a Section of size 256.
                // Without such a suffix, or when it is not a number, the Section keeps its
                // accumulated size.
                if (StringUtilities.equalsIgnoreCase(trimmed, ".ENDS")) {
                    if (state.currentSection == null) {
                        state.ramSectionDefinition = false;
                    } else {
                        final Section section = state.currentSection;
                        final CharSequence sectionName = section.getName();
                        state.currentSection = null;
                        final int startUnderscore = StringUtilities.lastIndexOf(sectionName, '_');
                        if (startUnderscore >= 0 && startUnderscore + 1 < sectionName.length()) {
                            final char firstDigit = sectionName.charAt(startUnderscore + 1);
                            if (firstDigit >= '1' && firstDigit <= '9') {
                                try {
                                    // Math.max means content larger than the named size keeps its
                                    // own size, gives fillBytes 0 and takes the unpadded path.
                                    final int size = Math.max(state.sectionSize, Integer.parseInt(sectionName.toString().substring(startUnderscore + 1)));
                                    final int fillBytes = size - state.sectionSize;
                                    if (fillBytes > 0) {
                                        sections.add(new Section(sectionName, section.getMode(), size, section.getOrg(), section.getBank(), section.getBegin(), lines.size()));
                                        lines.add(new WLASourceLine(fillBytes, lineNumber, file, line));
                                        return;
                                    }
                                } catch (NumberFormatException ex) {
                                }
                            }
                        }
                        sections.add(new Section(sectionName, section.getMode(), state.sectionSize, section.getOrg(), section.getBank(), section.getBegin(), lines.size()));
                        lines.add(new WLASourceLine(line));
                        return;
                    }
                }
                // Closes an open struct into state.structs. The .ENDST line then continues through
                // the later tests and is recorded by the generic directive path.
                if (StringUtilities.equalsIgnoreCase(trimmed, ".ENDST") && state.structName != null) {
                    state.structs.add(new Struct(state.structName.toString(), state.structFields.toArray(new Struct.Field[state.structFields.size()])));
                    state.structName = null;
                    state.structFields.clear();
                    state.structFields = null;
                }
                // .STRUCT name opens a struct; the following lines become its fields until .ENDST.
                if (StringUtilities.startsWithIgnoreCase(trimmed, ".STRUCT")) {
                    final CharSequence operands[] = splitOperands(trimmed);
                    if (operands.length >= 2) {
                        state.structName = operands[1];
                        state.structFields = new ArrayList<>();
                        lines.add(new WLASourceLine(-1, lineNumber, file, line));
                        return;
                    }
                }
                // .RAMSECTION lines and their contents are recorded, but they add no bytes and
                // create no Section.
                if (StringUtilities.startsWithIgnoreCase(trimmed, ".RAMSECTION")) {
                    state.ramSectionDefinition = true;
                    lines.add(new WLASourceLine(-1, lineNumber, file, line));
                    return;
                }
                // Opens a section at the current org and bank. The name loses its quotes, and the
                // mode is the first later operand that names a Section.Mode constant in upper
                // case, or FREE when none does. sectionSize restarts at 0 and grows with each
                // sized line until .ENDS.
                if (StringUtilities.startsWithIgnoreCase(trimmed, ".SECTION")) {
                    final CharSequence operands[] = splitOperands(trimmed);
                    final CharSequence name = (operands[1].charAt(0) == '\"') ? operands[1].subSequence(1, operands[1].length() - 1) : operands[1];
                    Section.Mode mode = null;
                    for (int j = 2; j < operands.length; ++j) {
                        try {
                            mode = Section.Mode.valueOf(operands[j].toString().toUpperCase());
                            break;
                        } catch (IllegalArgumentException ex2) {
                        }
                    }
                    if (mode == null) {
                        mode = Section.Mode.FREE;
                    }
                    state.currentSection = new Section(name, mode, 0, state.org, state.bank, lines.size(), lines.size());
                    state.sectionSize = 0;
                    lines.add(new WLASourceLine(line));
                    return;
                }
            }
            if (state.ramSectionDefinition) {
                lines.add(new WLASourceLine(-1, lineNumber, file, line));
                return;
            }
            // Struct field lines: the first operand names the field and the second gives its size,
            // with DB 1, DW 2, DS or DSB n, DSW 2n and INSTANCEOF 0, so count DSW 3 adds a 6-byte
            // field. Other size words throw NumberFormatException, which the outer handler
            // records. A line whose second operand is missing or starts with '.' adds no field.
            if (state.structName != null) {
                final CharSequence operands[] = splitOperands(trimmed);
                int fieldSize = 0;
                if (operands.length >= 2 && !StringUtilities.isEmpty(operands[1]) && operands[1].charAt(0) != '.') {
                    if (StringUtilities.equalsIgnoreCase(operands[1], "DB")) {
                        fieldSize = 1;
                    } else if (StringUtilities.equalsIgnoreCase(operands[1], "DW")) {
                        fieldSize = 2;
                    } else {
                        if (operands.length < 3) {
                            throw new NumberFormatException(trimmed.toString());
                        }
                        if (StringUtilities.equalsIgnoreCase(operands[1], "DSB") || StringUtilities.equalsIgnoreCase(operands[1], "DS")) {
                            fieldSize = evaluateExpression(expressionEvaluator, operands[2]);
                        } else if (StringUtilities.equalsIgnoreCase(operands[1], "DSW")) {
                            fieldSize = 2 * evaluateExpression(expressionEvaluator, operands[2]);
                        } else if (!StringUtilities.equalsIgnoreCase(operands[1], "INSTANCEOF")) {
                            throw new NumberFormatException(trimmed.toString());
                        }
                    }
                    state.structFields.add(new Struct.Field(operands[0].toString(), fieldSize));
                }
                lines.add(new WLASourceLine(-1, lineNumber, file, line));
                return;
            }
            // While a .REPT body is being collected, every line goes into repeatedLines until the
            // .ENDR that balances the opening .REPT.
            if (!repeatedLines.isEmpty()) {
                if (directive && StringUtilities.equalsIgnoreCase(trimmed, ".ENDR")) {
                    // The balance starts at -1; each collected .REP line adds 1 and each collected
                    // .ENDR subtracts 1. The first entry is the opening .REPT, so a flat body
                    // gives 0 and closes here. For .REPT 2, .REPT 3, nop, the inner .ENDR sees 1
                    // and is collected, and the outer one then sees 0.
                    int repetitionLines = -1;
                    for (final Z80SourceLine repeatedLine : repeatedLines) {
                        final CharSequence repeatedLineText = StringUtilities.trim(repeatedLine.toString());
                        if (!StringUtilities.isEmpty(repeatedLineText) && repeatedLineText.charAt(0) == '.') {
                            if (StringUtilities.equalsIgnoreCase(repeatedLineText, ".ENDR")) {
                                --repetitionLines;
                            } else if (StringUtilities.startsWithIgnoreCase(repeatedLineText, ".REP")) {
                                ++repetitionLines;
                            }
                        }
                    }
                    if (repetitionLines <= 0) {
                        // Removes the header, whose operands give the count and an optional INDEX
                        // variable, as in .REPT 4 INDEX i.
                        final String definition = repeatedLines.remove(0).toString();
                        final CharSequence operands[] = splitOperands(StringUtilities.subSequence(definition, StringUtilities.indexOf(definition, '.')));
                        final int reps = evaluateExpression(expressionEvaluator, operands[1]);
                        CharSequence indexVar = null;
                        if (operands.length >= 4 && StringUtilities.equalsIgnoreCase(operands[2], "INDEX")) {
                            indexVar = operands[3];
                        }
                        // A negative count, including the failure sentinel, leaves the header as
                        // live text; otherwise the header is commented out, because its body is
                        // expanded in place.
                        if (reps < 0) {
                            lines.add(new WLASourceLine(definition));
                        } else {
                            lines.add(new WLASourceLine("; " + definition));
                        }
                        final List<Z80SourceLine> repeatedDefinitions = new ArrayList<>();
                        // Single-line body: it is parsed once. For counts above 1000, the header
                        // and that one expansion are then replaced by the header and one record
                        // from repeatLine, and the remaining reps - 1 copies of its size are added
                        // to the section. For example, .REPT 2000 around nop adds 1 on the first
                        // parse and 1999 here. Smaller counts parse the line reps - 1 more times.
                        if (repeatedLines.size() == 1) {
                            final Z80SourceLine repeatedEntry = repeatedLines.remove(0);
                            if (reps != 0) {
                                readLine(state, repeatedEntry.getLineNumber(), repeatedEntry.getFile(), repeatedEntry.toString(), repeatedDefinitions, macroDefinitions, nesting + 1);
                            }
                            final WLASourceLine prevLine = (WLASourceLine) lines.get(lines.size() - 1);
                            if (reps > 1000) {
                                lines.set(lines.size() - 2, new WLASourceLine(definition));
                                lines.set(lines.size() - 1, prevLine.repeatLine(reps));
                                state.sectionSize += prevLine.getSize() * (reps - 1);
                                lines.add(new WLASourceLine(line));
                                return;
                            }
                            for (int k = 0; k < reps - 1; ++k) {
                                readLine(state, repeatedEntry.getLineNumber(), repeatedEntry.getFile(), repeatedEntry.toString(), repeatedDefinitions, macroDefinitions, nesting + 1);
                            }
                            if (reps < 0) {
                                lines.add(new WLASourceLine(line));
                            } else {
                                lines.add(new WLASourceLine(("; " + line)));
                            }
                            return;
                        } else {
                            // Multi-line body: before each pass the INDEX variable, if any, is set
                            // in the global definitions to the pass number starting at 0, and it
                            // keeps its last value afterwards. A nested .REPT in the body is
                            // collected in repeatedDefinitions and expanded there.
                            for (int l = 0; l < reps; ++l) {
                                if (indexVar != null) {
                                    state.definitions.put(SubCharSequence.from(indexVar), Integer.toString(l));
                                }
                                for (final Z80SourceLine repeatedLine2 : repeatedLines) {
                                    readLine(state, repeatedLine2.getLineNumber(), repeatedLine2.getFile(), repeatedLine2.toString(), repeatedDefinitions, macroDefinitions, nesting + 1);
                                }
                            }
                            repeatedLines.clear();
                            lines.add(new WLASourceLine(("; " + line)));
                            return;
                        }
                    }
                }
                // Body lines are buffered with their raw text, line number and file.
                repeatedLines.add(new WLASourceLine(lineNumber, file, line));
                return;
            }
            boolean label;
            // Definition lines update the global definitions and add no bytes. They are dot lines
            // with E and F as their third and fourth characters (such as .DEFINE), or lines
            // starting with .EQU or .REDEF.
            if (dotPrefixed) {
                label = (trimmed.length() > 4 && Character.toUpperCase(trimmed.charAt(2)) == 'E' && Character.toUpperCase(trimmed.charAt(3)) == 'F');
                label = (label || (directive && (StringUtilities.startsWithIgnoreCase(trimmed, ".EQU") || StringUtilities.startsWithIgnoreCase(trimmed, ".REDEF"))));
                if (label) {
                    parseDefinition(trimmed, definitions, expressionEvaluator);
                    lines.add(new WLASourceLine(-1, lineNumber, file, line));
                    return;
                }
                if (directive) {
                    // .SHIFT drops the first macro argument: with three arguments, \1 takes \2, \2
                    // takes \3, \3 is removed and NARGS becomes 2. Outside a macro it changes
                    // nothing.
                    if (StringUtilities.equalsIgnoreCase(trimmed, ".SHIFT")) {
                        if (macroDefinitions != null) {
                            final int nargs = Integer.parseInt(macroDefinitions.get(WLAParser.NARGS).toString());
                            if (nargs > 0) {
                                for (int argNumber = 0; argNumber < nargs - 1; ++argNumber) {
                                    macroDefinitions.put(SubCharSequence.from("\\" + (argNumber + 1)), macroDefinitions.get(SubCharSequence.from("\\" + (argNumber + 2))));
                                }
                                macroDefinitions.remove(SubCharSequence.from("\\" + nargs));
                                macroDefinitions.put(WLAParser.NARGS, Integer.toString(nargs - 1));
                                macroDefinitions.put(WLAParser.NARGS_LOWER_CASE, Integer.toString(nargs - 1));
                            }
                        }
                        lines.add(new WLASourceLine(-1, lineNumber, file, line));
                        return;
                    }
                    // .BANK and .ORG set the position that later .SECTION lines capture. A value
                    // the evaluator cannot resolve becomes -1, and the value is attached to the
                    // record as a one-element array.
                    if (StringUtilities.startsWithIgnoreCase(trimmed, ".BANK") || StringUtilities.startsWithIgnoreCase(trimmed, ".ORG")) {
                        final CharSequence operands[] = splitOperands(inlineDefinitions(trimmed, definitions));
                        int bankOrOrg = -1;
                        if (StringUtilities.startsWithIgnoreCase(trimmed, ".BANK")) {
                            try {
                                state.bank = expressionEvaluator.evaluate(operands[1]);
                            } catch (UnknownIdentifierException ex3) {
                                state.bank = -1;
                            }
                            bankOrOrg = state.bank;
                        } else if (StringUtilities.startsWithIgnoreCase(trimmed, ".ORG")) {
                            try {
                                state.org = expressionEvaluator.evaluate(operands[1]);
                            } catch (UnknownIdentifierException ex3) {
                                state.org = -1;
                            }
                            bankOrOrg = state.org;
                        }
                        lines.add(new WLASourceLine(line, new int[] { bankOrOrg }));
                        return;
                    }
                    // .ENUM start begins numbering. Each following line defines its first operand
                    // at the counter and advances the counter by its size, until .ENDE resets the
                    // counter to -1, which means no enum is open.
                    if (StringUtilities.startsWithIgnoreCase(trimmed, ".ENUM")) {
                        final CharSequence terms[] = splitOperands(inlineDefinitions(trimmed, definitions));
                        final int start = evaluateExpression(expressionEvaluator, terms[1]);
                        state.enumCounter = start;
                        lines.add(new WLASourceLine(-1, lineNumber, file, line));
                        return;
                    }
                    if (StringUtilities.equalsIgnoreCase(trimmed, ".ENDE")) {
                        state.enumCounter = -1;
                        lines.add(new WLASourceLine(-1, lineNumber, file, line));
                        return;
                    }
                }
            } else if (state.enumCounter < 0) {
                // strip leading labels, possibly several on one line
                while (true) {
                    // A leading label counts when a colon follows it directly or ends the line, or
                    // when it is a run of + or - signs. For loop: ld a,1 the label is loop with
                    // its colon at 4; trimming skips colons, spaces and tabs and leaves ld a,1.
                    // The loop runs again while an identifier-preceded colon remains, so a: b: nop
                    // loses both labels.
                    final CharSequence parsedLabel = parseLabel(trimmed);
                    final int colonIndex = (trimmed.length() > parsedLabel.length() && (trimmed.charAt(parsedLabel.length()) == ':' || trimmed.charAt(trimmed.length() - 1) == ':')) ? parsedLabel.length() : -1;
                    final CharSequence leadingLabel = ((colonIndex > 0 && Character.isJavaIdentifierPart(trimmed.charAt(colonIndex - 1))) || (parsedLabel.length() > 0 && "+-".indexOf(parsedLabel.charAt(0)) >= 0)) ? parsedLabel : "";
                    // A +/- run without a colon is kept when the whole trimmed line names a macro,
                    // so that macro is still called.
                    if (leadingLabel.length() != 0 && (colonIndex >= 0 || !macros.containsKey(SubCharSequence.from(trimmed)))) {
                        int trimIndex;
                        for (trimIndex = Math.max(colonIndex, leadingLabel.length()); trimIndex < trimmed.length() && ": \t".indexOf(trimmed.charAt(trimIndex)) >= 0; ++trimIndex) {
                        }
                        trimmed = StringUtilities.subSequence(trimmed, trimIndex);
                        if (StringUtilities.indexOf(trimmed, ':') >= 0 && (Character.isJavaIdentifierPart(trimmed.charAt(StringUtilities.indexOf(trimmed, ':') - 1)) || "+-".indexOf(trimmed.charAt(StringUtilities.indexOf(trimmed, ':') - 1)) >= 0)) {
                            continue;
                        }
                    }
                    // A line holding only labels is recorded as it is.
                    if (StringUtilities.isEmpty(trimmed)) {
                        lines.add(new WLASourceLine(line));
                        return;
                    }
                    break;
                }
            }
            // Remaining dot lines: non-data directives are either handled here (.REPT/.REPEAT,
            // .INC*, .ASCIITABLE) or recorded as text. Lines of two characters or fewer are also
            // kept as text.
            if (trimmed.charAt(0) == '.') {
                if (trimmed.length() <= 2) {
                    lines.add(new WLASourceLine(line));
                    return;
                }
                final char directiveType = Character.toUpperCase(trimmed.charAt(1));
                if (directiveType != 'D' && (directiveType != 'A' || StringUtilities.startsWithIgnoreCase(trimmed, ".ASCIITABLE"))) {
                    if (StringUtilities.startsWithIgnoreCase(trimmed, ".REP") && (StringUtilities.startsWithIgnoreCase(trimmed, ".REPT") || StringUtilities.startsWithIgnoreCase(trimmed, ".REPEAT"))) {
                        // Starts repeat collection. The header is stored after global
                        // substitution, so its count reflects the definitions in force when
                        // collection begins.
                        repeatedLines.add(new WLASourceLine(inlineDefinitions(line, definitions)));
                        return;
                    }
                    if (StringUtilities.startsWithIgnoreCase(trimmed, ".INC")) {
                        parseIncludeDirective(trimmed, lineNumber, file, line, state, expressionEvaluator, nesting);
                        return;
                    }
                    if (StringUtilities.startsWithIgnoreCase(trimmed, ".ASCIITABLE")) {
                        state.asciiTableDefinition = true;
                    }
                    lines.add(new WLASourceLine(line));
                    return;
                }
                // Among A-directives only those starting with .ASC continue; their third character
                // S lets them pass the data-type test below.
                if (directiveType == 'A' && !StringUtilities.startsWithIgnoreCase(trimmed, ".ASC")) {
                    lines.add(new WLASourceLine(line));
                    return;
                }
                // only byte, word and storage data directives are processed further
                final char dataType = Character.toUpperCase(trimmed.charAt(2));
                if (dataType != 'B' && dataType != 'W' && dataType != 'S') {
                    lines.add(new WLASourceLine(line));
                    return;
                }
            }
            // Global definitions are substituted before the enum, data and instruction paths, so
            // named constants reach the evaluator and the assembler as their values.
            CharSequence uncommented = inlineDefinitions(trimmed, definitions);
            // Enum member: the first operand is defined as the current counter, which then
            // advances by the size rules used for structs. After .ENUM 100, a DB defines a as 100,
            // and b DW then defines b as 101 and leaves the counter at 103.
            if (state.enumCounter >= 0) {
                try {
                    final CharSequence operands[] = splitOperands(uncommented);
                    int fieldSize = 0;
                    if (operands.length >= 2) {
                        addDefinition(operands[0], Integer.toString(state.enumCounter), definitions);
                        if (!StringUtilities.isEmpty(operands[1]) && operands[1].charAt(0) != '.') {
                            if (StringUtilities.equalsIgnoreCase(operands[1], "DB")) {
                                fieldSize = 1;
                            } else if (StringUtilities.equalsIgnoreCase(operands[1], "DW")) {
                                fieldSize = 2;
                            } else {
                                if (operands.length < 3) {
                                    throw new NumberFormatException(uncommented.toString());
                                }
                                if (StringUtilities.equalsIgnoreCase(operands[1], "DSB") || StringUtilities.equalsIgnoreCase(operands[1], "DS")) {
                                    fieldSize = evaluateExpression(expressionEvaluator, operands[2]);
                                } else if (StringUtilities.equalsIgnoreCase(operands[1], "DSW")) {
                                    fieldSize = 2 * evaluateExpression(expressionEvaluator, operands[2]);
                                } else if (!StringUtilities.equalsIgnoreCase(operands[1], "INSTANCEOF")) {
                                    throw new NumberFormatException(uncommented.toString());
                                }
                            }
                            state.enumCounter += fieldSize;
                        }
                    }
                    lines.add(new WLASourceLine(-1, lineNumber, file, line));
                    return;
                } catch (NumberFormatException ex4) {
                    ex4.printStackTrace();
                    state.enumCounter = -1;
                }
            }
            // A line still starting with '.' at this point is a data directive.
            if (uncommented.charAt(0) == '.') {
                parseDataDirective(uncommented, lineNumber, file, line, state);
                return;
            }
            // The macro is looked up by the text before the first space. Masking -1 with
            // Integer.MAX_VALUE makes Math.min fall back to the whole line when there is no space.
            final int spaceIndex = StringUtilities.indexOf(uncommented, ' ');
            final Macro macro = macros.get(SubCharSequence.from(uncommented, 0, Math.min(spaceIndex & Integer.MAX_VALUE, uncommented.length())));
            // Not a macro, so the line is assembled to get its size. If that fails and there is
            // more than one operand, the first operand is dropped and assembly is retried; this
            // accepts a line led by a colonless label, such as loop ld a,1. If the retry also
            // fails and the rest starts with '.', it is handled as an include or data line.
            // Otherwise the first ParseException is recorded and the raw line is kept at the end.
            if (macro == null) {
                try {
                    final Z80Instruction instruction = assembler.assemble(uncommented.toString());
                    lines.add(new WLASourceLine(lineNumber, file, line, instruction));
                    state.sectionSize += instruction.getSize();
                    return;
                } catch (ParseException ex5) {
                    try {
                        final CharSequence operands[] = splitOperands(uncommented);
                        if (operands.length > 1) {
                            uncommented = StringUtilities.subSequence(uncommented, operands[0].length());
                            uncommented = StringUtilities.trim(uncommented);
                            final Z80Instruction instruction = assembler.assemble(uncommented.toString());
                            lines.add(new WLASourceLine(lineNumber, file, line, instruction));
                            state.sectionSize += instruction.getSize();
                            return;
                        }
                    } catch (ParseException ex6) {
                        if (!StringUtilities.isEmpty(uncommented) && uncommented.charAt(0) == '.') {
                            if (StringUtilities.startsWithIgnoreCase(uncommented, ".INC")) {
                                parseIncludeDirective(uncommented, lineNumber, file, line, state, expressionEvaluator, nesting);
                                return;
                            }
                            parseDataDirective(uncommented, lineNumber, file, line, state);
                            return;
                        }
                    } catch (Exception ex3) {
                    }
                    state.addException(ex5);
                } catch (Exception ex7) {
                    state.addException(ex7);
                }
            } else {
                // Per-macro call counter: the first call gets 0, and the counter supplies \@, so
                // \@ differs between calls of the same macro.
                Integer nextCall = macroCalls.get(SubCharSequence.from(macro.getName()));
                nextCall = ((nextCall == null) ? 0 : (nextCall + 1));
                macroCalls.put(SubCharSequence.from(macro.getName()), nextCall);
                int labelEndIndex;
                // Looks for a label on the raw line. The first run of non-blank characters must
                // end in ':' to count; otherwise labelEndIndex is -1 and the whole line is treated
                // as unlabelled.
                for (labelEndIndex = 0; labelEndIndex < line.length() && line.charAt(labelEndIndex) > ' ' && line.charAt(labelEndIndex) != ':'; ++labelEndIndex) {
                }
                if (labelEndIndex >= line.length() || line.charAt(labelEndIndex) != ':') {
                    labelEndIndex = -1;
                }
                final CharSequence lineNoLabel = StringUtilities.subSequence(line, labelEndIndex + 1, line.length());
                int tabIndex;
                for (tabIndex = 0; tabIndex < lineNoLabel.length() && lineNoLabel.charAt(tabIndex) <= ' '; ++tabIndex) {
                }
                // The body indent is the call's leading whitespace, padded with spaces to also
                // cover the label and colon. In foo: \tm 1 the colon is at 3 and two whitespace
                // characters follow it, so the prefix is those two plus four spaces, six
                // characters in all.
                final StringBuilder sb = new StringBuilder(StringUtilities.subSequence(lineNoLabel, 0, tabIndex));
                while (sb.length() < tabIndex + labelEndIndex + 1) {
                    sb.append(' ');
                }
                final String whitespacePrefix = sb.toString();
                // The call line is kept as a comment. The semicolon follows the label, or takes
                // the place of one leading whitespace character, so the call text keeps its
                // column.
                lines.add(new WLASourceLine(StringUtilities.concat((labelEndIndex >= 0) ? StringUtilities.concat(StringUtilities.subSequence(line, 0, labelEndIndex + 1), ";") : ";", (tabIndex > 0) ? StringUtilities.subSequence(lineNoLabel, 1) : lineNoLabel)));
                final Map<SubCharSequence, CharSequence> newMacroDefinitions = new HashMap<>();
                // Arguments are evaluated to decimal text where possible, so 2+3 arrives as 5, and
                // unresolved ones stay as written. They are bound to \1, \2 and so on, and to the
                // declared parameter names in order; surplus arguments get no name and missing
                // ones leave names unbound.
                final CharSequence operands[] = splitOperands(StringUtilities.subSequence(uncommented, Math.min(spaceIndex & Integer.MAX_VALUE, uncommented.length())));
                for (int m = 0; m < operands.length; ++m) {
                    try {
                        final int value = expressionEvaluator.evaluate(operands[m]);
                        operands[m] = SubCharSequence.from(Integer.toString(value));
                    } catch (UnknownIdentifierException ex2) {
                    } catch (RuntimeException ex8) {}
                    newMacroDefinitions.put(SubCharSequence.from("\\" + (m + 1)), operands[m]);
                }
                newMacroDefinitions.put(SubCharSequence.from("\\@"), Integer.toString(nextCall));
                final CharSequence macroParams[] = macro.getParams();
                for (int n = 0; n < macroParams.length && n < operands.length; ++n) {
                    addDefinition(macroParams[n], operands[n], newMacroDefinitions);
                }
                newMacroDefinitions.put(WLAParser.NARGS, Integer.toString(operands.length));
                newMacroDefinitions.put(WLAParser.NARGS_LOWER_CASE, Integer.toString(operands.length));
                // Each body line is replayed with the indent and the new argument map. A .REPT
                // inside the body collects into the same repeatedLines buffer.
                for (final Z80SourceLine macroLine : macro.getLines()) {
                    readLine(state, macroLine.getLineNumber(), macroLine.getFile(), StringUtilities.concat(whitespacePrefix, macroLine.toString()), repeatedLines, newMacroDefinitions, nesting + 1);
                }
                // Closing marker comment, indented one character less so that its leading ';'
                // keeps the column.
                lines.add(new WLASourceLine(";" + (StringUtilities.isEmpty(whitespacePrefix) ? whitespacePrefix : whitespacePrefix.substring(1)) + "END OF " + macro.getName()));
                return;
            }
        } catch (AbortException ex9) {
            throw ex9;
        } catch (RuntimeException ex10) {
            state.addException(ex10);
            repeatedLines.clear();
        }
        // Reached only after a failure has been recorded; every successful path returns earlier.
        lines.add(new WLASourceLine(line));
    }

    public static CharSequence parseLabel(final CharSequence line) {
        final int len = line.length();
        int labelBeginIndex;
        for (labelBeginIndex = 0; labelBeginIndex < len && line.charAt(labelBeginIndex) <= ' '; ++labelBeginIndex) {
        }
        int labelEndIndex;
        for (labelEndIndex = labelBeginIndex; labelEndIndex < len; ++labelEndIndex) {
            final char c = line.charAt(labelEndIndex);
            if (labelEndIndex == labelBeginIndex) {
                if (c == '+') {
                    while (labelEndIndex < len && line.charAt(labelEndIndex) == '+') {
                        ++labelEndIndex;
                    }
                    break;
                }
                if (c == '-') {
                    while (labelEndIndex < len && line.charAt(labelEndIndex) == '-') {
                        ++labelEndIndex;
                    }
                    break;
                }
                if (!isLabelStart(c)) {
                    // Stepping back makes the end index one less than the begin index, so the
                    // length test below returns an empty label.
                    --labelEndIndex;
                    break;
                }
            } else if (!isLabelPart(c)) {
                break;
            }
        }
        if (labelEndIndex <= labelBeginIndex) {
            return "";
        }
        return SubCharSequence.from(line, labelBeginIndex, labelEndIndex);
    }

    /**
     * Besides Java identifier starts, '@' and the digit '0' may begin a label.
     */
    private static boolean isLabelStart(final char c) {
        return Character.isJavaIdentifierStart(c) || c == '@' || c == '0';
    }

    /**
     * '.' and '@' may appear inside labels, so a name such as a.b is read as one label.
     */
    private static boolean isLabelPart(final char c) {
        return Character.isJavaIdentifierPart(c) || c == '.' || c == '@';
    }

    /**
     * Splits a line into its head and operands, dropping whitespace and commas and stopping at
     * ';'. Quoted strings, character literals and parenthesised groups stay whole, and pieces
     * joined by operator characters are merged without their spaces. A ',' or a dot head sets
     * includeSeparators, which stops the next piece from merging, so a leading sign starts a new
     * operand: .db 1 + 2, -3 gives .db, 1+2 and -3.
     */
    private static CharSequence[] splitOperands(final CharSequence line) {
        final List<CharSequence> operands = new ArrayList<>();
        int currentOpereandIntex = 0;
        boolean includeSeparators = false;
        for (int i = 0; i < line.length(); ++i) {
            final char c = line.charAt(i);
            // A ';' ends the scan: the pending piece is added and the index jumps to the end.
            if (c == ';') {
                addOperandToList(line, currentOpereandIntex, i, includeSeparators, operands);
                currentOpereandIntex = line.length();
                i = currentOpereandIntex;
            } else if (c == '\'') {
                addOperandToList(line, currentOpereandIntex, i, includeSeparators, operands);
                final int start = i;
                if (++i < line.length() && line.charAt(i) == '\\') {
                    ++i;
                }
                ++i;
                if (i < line.length() && line.charAt(i) == '\'') {
                    addOperandToList(line, start, i + 1, false, operands);
                }
                currentOpereandIntex = i + 1;
                includeSeparators = false;
            } else if (c == '\"' && (i <= 0 || line.charAt(i - 1) != '\\')) {
                addOperandToList(line, currentOpereandIntex, i, includeSeparators, operands);
                final int start = i;
                for (++i; i < line.length() && (line.charAt(i) != '\"' || line.charAt(i - 1) == '\\'); ++i) {
                }
                if (i >= line.length()) {
                    throw new IllegalArgumentException("Missing closing quotation mark in " + line);
                }
                addOperandToList(line, start, i + 1, false, operands);
                currentOpereandIntex = i + 1;
            } else if (c == '(') {
                // A '(' right after an identifier character stays part of that operand, as in a
                // function call; otherwise it starts a new one. The scan runs to the matching ')',
                // skipping quoted text, and adds everything from the operand start through it.
                if (i < 1 || !Character.isJavaIdentifierPart(line.charAt(i - 1))) {
                    addOperandToList(line, currentOpereandIntex, i, includeSeparators, operands);
                    currentOpereandIntex = i;
                }
                int brackets = 0;
                while (i < line.length()) {
                    final char d = line.charAt(i);
                    if (d == '\"') {
                        for (++i; i < line.length() && (line.charAt(i) != '\"' || line.charAt(i - 1) == '\\'); ++i) {
                        }
                    } else if (d == '(') {
                        ++brackets;
                    } else if (d == ')') {
                        --brackets;
                        if (brackets == 0) {
                            break;
                        }
                    }
                    ++i;
                }
                includeSeparators = false;
                addOperandToList(line, currentOpereandIntex, Math.min(line.length(), i + 1), includeSeparators, operands);
                currentOpereandIntex = i + 1;
            } else if ((!Character.isJavaIdentifierPart(c) && "|&^<>+-!=#~*/:?%.@".indexOf(c) < 0) || (c == '$' && currentOpereandIntex != i)) {
                if (addOperandToList(line, currentOpereandIntex, i, includeSeparators, operands)) {
                    includeSeparators = false;
                }
                if (c > ' ') {
                    includeSeparators = (c == ',');
                }
                // A piece starting with '.' is a directive head, so the operand after it is never
                // merged into it.
                if (line.charAt(currentOpereandIntex) == '.') {
                    includeSeparators = true;
                }
                currentOpereandIntex = ((c == '$') ? i : (i + 1));
            }
        }
        addOperandToList(line, currentOpereandIntex, line.length(), includeSeparators, operands);
        return operands.toArray(new CharSequence[operands.size()]);
    }

    /**
     * Appends line[start, end) as a new operand. When merging is allowed and the piece starts with
     * an operator, or the previous operand ends with one, it is concatenated onto the previous
     * operand instead. Returns whether the range was non-empty.
     */
    private static boolean addOperandToList(final CharSequence line, final int start, final int end, final boolean includeSeparators, final List<CharSequence> operands) {
        if (end > start) {
            final CharSequence previousOperand = StringUtilities.subSequence(line, start, end);
            final CharSequence previousParsedOperand = operands.isEmpty() ? null : operands.get(operands.size() - 1);
            if (!operands.isEmpty() && !includeSeparators && ("|&^<>+-!=#~*/".indexOf(line.charAt(start)) >= 0 || (previousParsedOperand != null && "|&^<>+-!=#~*/".indexOf(previousParsedOperand.charAt(previousParsedOperand.length() - 1)) >= 0))) {
                operands.set(operands.size() - 1, StringUtilities.concat(operands.get(operands.size() - 1), previousOperand));
            } else {
                operands.add(previousOperand);
            }
            return true;
        }
        return false;
    }

    private static void addDefinition(final CharSequence name, final CharSequence value, final Map<SubCharSequence, CharSequence> definitions) {
        definitions.put(SubCharSequence.from(name), value);
    }

    /**
     * Replaces each token found in the map with its value; a null or empty map leaves the line
     * unchanged. Token positions come from the text as it was on entry, so displacement shifts
     * them by the length change of earlier replacements. On lines starting with '.', values
     * beginning with a digit are parenthesised, which keeps a value such as 1+2 grouped. With N
     * mapped to 100, .db N+1 becomes .db (100)+1 and displacement becomes 4.
     */
    private static CharSequence inlineDefinitions(CharSequence line, final Map<SubCharSequence, CharSequence> definitions) {
        if (definitions != null && !definitions.isEmpty()) {
            int displacement = 0;
            for (final SubCharSequence wordSeq : splitTokens(line)) {
                CharSequence definitionValue = definitions.get(wordSeq);
                if (definitionValue != null) {
                    if (line.charAt(0) == '.' && Character.isDigit(definitionValue.charAt(0))) {
                        definitionValue = StringUtilities.concat(StringUtilities.concat("(", definitionValue), ")");
                    }
                    if (definitionValue != null) {
                        final CharSequence front = line.subSequence(0, displacement + wordSeq.getBeginIndex());
                        final CharSequence back = line.subSequence(displacement + wordSeq.getEndIndex(), line.length());
                        line = StringUtilities.concat(StringUtilities.concat(front, definitionValue), back);
                        displacement += definitionValue.length() - (wordSeq.getEndIndex() - wordSeq.getBeginIndex());
                    }
                }
            }
            return line;
        }
        return line;
    }

    /**
     * Finds the words that may be substituted: runs of letters, digits, '?', '.', '_' and '$' that
     * do not start with a digit, plus macro references made of \ and digits or @. Quoted strings
     * are skipped, ';' ends the scan, and words starting with '$' are left out. For ld a,\1+COUNT
     * ; x the words are ld, a, \1 and COUNT; the character right after a macro reference is passed
     * over.
     */
    private static List<SubCharSequence> splitTokens(final CharSequence line) {
        final List<SubCharSequence> words = new ArrayList<>();
        int wordStartIndex = 0;
        for (int i = 0; i < line.length(); ++i) {
            final char c = line.charAt(i);
            if (c == ';') {
                if (i > wordStartIndex && line.charAt(wordStartIndex) != '$') {
                    words.add(SubCharSequence.from(line, wordStartIndex, i));
                }
                wordStartIndex = (i = line.length());
            } else if (c == '\"') {
                for (++i; i < line.length() && (line.charAt(i) != '\"' || line.charAt(i - 1) == '\\'); ++i) {
                }
                wordStartIndex = i + 1;
            } else if (c == '\\') {
                if (i > wordStartIndex && line.charAt(wordStartIndex) != '$') {
                    words.add(SubCharSequence.from(line, wordStartIndex, i));
                }
                final int lastIndex = i++;
                if (line.charAt(i) == '@') {
                    ++i;
                } else {
                    while (i < line.length() && Character.isDigit(line.charAt(i))) {
                        ++i;
                    }
                }
                if (i > lastIndex + 1 && line.charAt(lastIndex) != '$') {
                    words.add(SubCharSequence.from(line, lastIndex, i));
                }
                wordStartIndex = i + 1;
            } else if (((i != wordStartIndex) ? Character.isLetterOrDigit(c) : Character.isLetter(c)) || c == '?' || c == '.' || c == '_' || c == '$') {
                continue;
            } else {
                if (i > wordStartIndex && line.charAt(wordStartIndex) != '$') {
                    words.add(SubCharSequence.from(line, wordStartIndex, i));
                }
                wordStartIndex = i + 1;
            }
        }
        if (line.length() > wordStartIndex && line.charAt(wordStartIndex) != '$') {
            words.add(SubCharSequence.from(line, wordStartIndex, line.length()));
        }
        return words;
    }

    /**
     * Handles definition lines whose operands are the head, a name and an optional value. A value
     * is substituted, evaluated and stored as decimal text, so .DEFINE SIZE 2*8 stores 16; an
     * unknown identifier stores -1, and an EvaluateException stores nothing. A name without a
     * value is defined as empty text, which .IFDEF still treats as defined. A name that does not
     * start like a Java identifier is reported on standard error.
     */
    private static void parseDefinition(final CharSequence line, final Map<SubCharSequence, CharSequence> definitions, final ExpressionEvaluator expressionEvaluator) {
        final CharSequence operands[] = splitOperands(line);
        if (operands.length >= 3) {
            if (!StringUtilities.isEmpty(operands[1]) && Character.isJavaIdentifierStart(operands[1].charAt(0))) {
                operands[2] = inlineDefinitions(operands[2], definitions);
                try {
                    final int value = expressionEvaluator.evaluate(operands[2]);
                    addDefinition(operands[1], Integer.toString(value), definitions);
                } catch (EvaluateException ex) {
                } catch (UnknownIdentifierException ex2) {
                    addDefinition(operands[1], "-1", definitions);
                }
            } else {
                System.err.println("A definition must be a valid identifier: " + operands[1]);
            }
        } else if (operands.length >= 2) {
            if (!StringUtilities.isEmpty(operands[1]) && Character.isJavaIdentifierStart(operands[1].charAt(0))) {
                addDefinition(operands[1], "", definitions);
            } else {
                System.err.println("A definition must be a valid identifier: " + operands[1]);
            }
        }
    }

    /**
     * Handles .INCLUDE, .INCBIN and .INCDIR. .INCLUDE parses the named file recursively into the
     * same state between two marker comments, so its definitions, macros and section bytes carry
     * into the including file. .INCBIN reserves the file's size, or its READ count, after SKIP
     * bytes, and keeps up to 33 leading byte values. .INCDIR sets the extra directory that getFile
     * searches.
     */
    private static void parseIncludeDirective(final CharSequence line, final int lineNumber, final File file, final CharSequence rawLine, final ParsingState state, final ExpressionEvaluator expressionEvaluator, final int nesting) {
        final List<Z80SourceLine> lines = state.lines;
        final CharSequence operands[] = splitOperands(line);
        if (StringUtilities.startsWithIgnoreCase(operands[0], ".INCLUDE")) {
            if (operands.length > 1) {
                final CharSequence includeFileName = (operands[1].charAt(0) == '\"') ? operands[1].subSequence(1, operands[1].length() - 1) : operands[1];
                final File includeFile = getFile(includeFileName.toString(), state);
                try {
                    lines.add(new WLASourceLine(";* " + rawLine));
                    readLines(includeFile, state, nesting + 1);
                    lines.add(new WLASourceLine(";* END OF " + rawLine));
                } catch (IOException ex) {
                    // A read failure is folded into the end marker instead of being added to the
                    // exception list.
                    lines.add(new WLASourceLine(";* END OF " + rawLine + ": Failed to read include file: " + ex.getMessage()));
                }
            }
        } else if (StringUtilities.startsWithIgnoreCase(operands[0], ".INCBIN")) {
            if (operands.length > 1) {
                int skip = 0;
                int read = -1;
                // READ and SKIP are keyword and value pairs after the file name, in either order;
                // .INCBIN "gfx.bin" SKIP 16 READ 64 reserves 64 bytes.
                for (int i = 2; i + 1 < operands.length; ++i) {
                    if (StringUtilities.equalsIgnoreCase(operands[i], "READ")) {
                        read = evaluateExpression(expressionEvaluator, operands[i + 1]);
                    } else if (StringUtilities.equalsIgnoreCase(operands[i], "SKIP")) {
                        skip = evaluateExpression(expressionEvaluator, operands[i + 1]);
                    }
                }
                final CharSequence includeFileName = (operands[1].charAt(0) == '\"') ? operands[1].subSequence(1, operands[1].length() - 1) : operands[1];
                final File includeFile = getFile(includeFileName.toString(), state);
                // Without READ the size comes from the file, so a missing file is noted in the
                // line and reserves nothing.
                if (read < 0 && !includeFile.exists()) {
                    lines.add(new WLASourceLine(rawLine + " ; File does not exist: " + includeFile.getAbsolutePath()));
                    return;
                }
                // A 100-byte file with SKIP 16 and no READ reserves 84 bytes; a negative result
                // reserves nothing.
                final int binBytes = (read >= 0) ? read : ((int) includeFile.length() - skip);
                // read == EVALUATION_FAILED means the READ expression could not be evaluated, so no
                // size is recorded.
                if (binBytes >= 0 && skip >= 0 && read != EVALUATION_FAILED) {
                    try {
                        final FileInputStream in = new FileInputStream(includeFile);
                        in.skip(skip);
                        // At most 33 bytes are read; a short read leaves the remaining entries at
                        // zero.
                        final int[] pbv = new int[Math.min(33, binBytes)];
                        final byte[] preBuffer = new byte[pbv.length];
                        in.read(preBuffer);
                        for (int j = 0; j < pbv.length; ++j) {
                            // Masking turns signed bytes into values from 0 to 255.
                            pbv[j] = (preBuffer[j] & 0xFF);
                        }
                        lines.add(new WLASourceLine(binBytes, lineNumber, file, rawLine, pbv));
                        in.close();
                    } catch (IOException ex2) {
                        // If the file cannot be read, the size is still recorded, just without
                        // byte values.
                        lines.add(new WLASourceLine(binBytes, lineNumber, file, rawLine));
                    }
                    state.sectionSize += binBytes;
                    return;
                }
                lines.add(new WLASourceLine(rawLine + " ; Failed to determine size"));
                return;
            }
        } else if (StringUtilities.startsWithIgnoreCase(operands[0], ".INCDIR")) {
            // The .INCDIR value, with its quotes removed, replaces any earlier one.
            state.incDir = ((operands[1].charAt(0) == '\"') ? operands[1].subSequence(1, operands[1].length() - 1) : operands[1]).toString();
            lines.add(new WLASourceLine(rawLine));
        }
    }

    /**
     * Resolves against the root file's directory, not the including file's. When an .INCDIR is
     * set, rootDir/incDir/name is used if it exists; otherwise rootDir/name is returned whether or
     * not it exists.
     */
    private static File getFile(final String fileName, final ParsingState state) {
        final File file = state.rootFile;
        File incFile = state.incDir.isEmpty() ? null : new File(file.getParentFile(), state.incDir);
        if (incFile != null) {
            incFile = new File(incFile, fileName);
            if (incFile.exists()) {
                return incFile;
            }
        }
        return new File(file.getParentFile(), fileName);
    }

    /**
     * Sizes a data line, adds its bytes to sectionSize and records up to maxBytePrefixLength
     * leading byte values, with -1 where a value is unknown. Short .DB/.DW forms count their
     * operands; .DS, .DSB and .DSW take a count and an optional fill; forms continuing with RND,
     * SIN or COS take their count from an operand. .ASC lines count string characters, and
     * anything else is kept as text.
     */
    private static void parseDataDirective(final CharSequence line, final int lineNumber, final File file, final CharSequence rawLine, final ParsingState state) {
        final ExpressionEvaluator expressionEvaluator = state.expressionEvaluator;
        final List<Z80SourceLine> lines = state.lines;
        final int maxPrefixBytes = state.maxBytePrefixLength;
        final CharSequence operands[] = splitOperands(line);
        if (operands[0].length() > 2 && Character.toUpperCase(operands[0].charAt(1)) == 'D') {
            final char dataType = Character.toUpperCase(operands[0].charAt(2));
            // Unit size: W gives 2, B gives 1, and S gives 2 when the fourth letter is W and 1
            // otherwise; any other letter gives 0, and so no bytes.
            final int baseBytes = (dataType == 'W') ? 2 : ((dataType == 'B') ? 1 : ((dataType == 'S') ? ((operands[0].length() > 3 && Character.toUpperCase(operands[0].charAt(3)) == 'W') ? 2 : 1) : 0));
            int scalarValue = 0;
            int[] prefixBytes = null;
            // Storage: operands[1] is the count and operands[2] the fill. A byte fill with a
            // positive count keeps only the fill value, while a word fill repeats its low then
            // high byte. .DSW 3 4660 (0x1234) with a limit of 4 gives the entries 0x34, 0x12, 0x34
            // and reserves 6 bytes.
            if (dataType == 'S') {
                scalarValue = evaluateExpression(expressionEvaluator, operands[1]);
                if (operands.length > 2) {
                    final int value = evaluateExpression(expressionEvaluator, operands[2]);
                    if (value != EVALUATION_FAILED) {
                        if (baseBytes == 1 && scalarValue > 0) {
                            prefixBytes = new int[] { value };
                        } else {
                            prefixBytes = new int[Math.min(maxPrefixBytes, scalarValue)];
                            for (int m = 0; m < prefixBytes.length; ++m) {
                                prefixBytes[m] = (value >> 8 * (m & baseBytes - 1) & 0xFF);
                            }
                        }
                    }
                }
            } else if (operands[0].length() <= 3) {
                // Each string operand counts its characters minus the two quotes and minus escaped
                // quotes; every other operand counts one unit. .db "hi", 5 counts 3.
                for (int k = 1; k < operands.length; ++k) {
                    if (operands[k].charAt(0) == '\"') {
                        scalarValue += operands[k].length() - StringUtilities.count(operands[k], "\\\"") - 2;
                    } else {
                        ++scalarValue;
                    }
                }
                prefixBytes = new int[Math.min(maxPrefixBytes, scalarValue * baseBytes)];
                int prefixIndex = 0;
                int n = 0;
                // Fills the prefix: prefixIndex / baseBytes picks the operand, and prefixIndex &
                // (baseBytes - 1) picks its low or high byte, so .dw 4660, 5 with a limit of 4
                // yields 0x34, 0x12, 5, 0. A string writes one value per character, maps escapes
                // such as \n to 10 and characters above 255 to -1. The --n offsets the ++n that
                // follows the string.
                while (n < prefixBytes.length) {
                    try {
                        final CharSequence operand = operands[1 + prefixIndex / baseBytes];
                        if (operand.charAt(0) == '\"') {
                            for (int l = 1; l < operand.length() - 1 && n < prefixBytes.length; ++l) {
                                if (operand.charAt(l) != '\\') {
                                    prefixBytes[n++] = ((operand.charAt(l) < '\u0100') ? operand.charAt(l) : -1);
                                } else {
                                    ++l;
                                    switch (operand.charAt(l)) {
                                        case '\"':
                                        case '\'':
                                        case '\\': {
                                            prefixBytes[n++] = operand.charAt(l);
                                            break;
                                        }
                                        case '0': {
                                            prefixBytes[n++] = 0;
                                            break;
                                        }
                                        case 'n': {
                                            prefixBytes[n++] = 10;
                                            break;
                                        }
                                        case 'r': {
                                            prefixBytes[n++] = 13;
                                            break;
                                        }
                                        case 't': {
                                            prefixBytes[n++] = 9;
                                            break;
                                        }
                                    }
                                }
                            }
                            --n;
                        } else {
                            final int value = evaluateExpression(expressionEvaluator, operand);
                            prefixBytes[n] = ((value != EVALUATION_FAILED) ? (value >> 8 * (prefixIndex & baseBytes - 1) & 0xFF) : -1);
                        }
                    } catch (AbortException ex) {
                        throw ex;
                    } catch (RuntimeException ex2) {
                        prefixBytes[n] = -1;
                    }
                    ++n;
                    ++prefixIndex;
                }
            } else if (StringUtilities.startsWithIgnoreCase(operands[0], "RND", 3)) {
                scalarValue = evaluateExpression(expressionEvaluator, operands[1]);
            } else if (StringUtilities.startsWithIgnoreCase(operands[0], "SIN", 3) || StringUtilities.startsWithIgnoreCase(operands[0], "COS", 3)) {
                scalarValue = evaluateExpression(expressionEvaluator, operands[2]);
            }
            // A negative count, including the failure sentinel, reserves nothing, and the line is
            // recorded as plain text.
            int addedBytes = (scalarValue < 0) ? 0 : (scalarValue * baseBytes);
            if (addedBytes > 0) {
                lines.add(new WLASourceLine(addedBytes, lineNumber, file, rawLine, prefixBytes));
            } else {
                lines.add(new WLASourceLine(rawLine));
            }
            state.sectionSize += addedBytes;
        } else if (StringUtilities.startsWithIgnoreCase(operands[0], ".ASC")) {
            // .ASC size is the string's length minus the two quotes and minus the count that
            // StringUtilities.countEscapedChars reports.
            final int addedBytes = operands[1].length() - StringUtilities.countEscapedChars(operands[1]) - 2;
            lines.add(new WLASourceLine(addedBytes, lineNumber, file, rawLine, null));
            state.sectionSize += addedBytes;
        } else {
            lines.add(new WLASourceLine(rawLine));
        }
    }

    /**
     * Unknown identifiers map to the EVALUATION_FAILED sentinel instead of throwing, so forward
     * references do not abort the line; callers check for it explicitly before turning it
     * into bytes.
     */
    private static int evaluateExpression(final ExpressionEvaluator expressionEvaluator, final CharSequence expression) {
        try {
            return expressionEvaluator.evaluate(expression);
        } catch (UnknownIdentifierException ex) {
            return EVALUATION_FAILED;
        }
    }

    /**
     * Key for the macro argument count. The macro call and .SHIFT code store it under both
     * spellings, so source using either case finds it.
     */
    private static final SubCharSequence NARGS = SubCharSequence.from("NARGS");

    private static final SubCharSequence NARGS_LOWER_CASE = SubCharSequence.from("nargs");

    /**
     * Operator characters, the same set that splitOperands and addOperandToList spell out inline.
     */
    private static final String OPERATORS = "|&^<>+-!=#~*/";

    /**
     * Operators plus the label and expression symbols that splitOperands keeps inside an operand.
     */
    private static final String OPERATORS_AND_IDENTIFIER_SYMBOLS = "|&^<>+-!=#~*/:?%.@";

    /**
     * Sentinel returned by evaluateExpression. Being negative, it sends data sizes and repeat
     * counts into their negative branches, and it is tested for explicitly before becoming a byte
     * value.
     */
    private static final int EVALUATION_FAILED = -1073741824;

    /**
     * Result of a parse: the lists are the state's own objects, not copies, and the dialect is
     * always the WlaSmsDialect instance.
     */
    public static class ParseResult extends AbstractZ80ParseResult {
        private final List<Z80SourceLine> lines;

        private final List<Section> sections;

        private final List<Struct> structs;

        private final List<Exception> exceptions;

        private final ROMBankMap romBankMap;

        /**
         * Captures the state's objects as they are now; a later replacement of state.romBankMap
         * would not be seen here.
         */
        public ParseResult(final ParsingState state) {
            this.lines = state.lines;
            this.sections = state.sections;
            this.structs = state.structs;
            this.exceptions = state.exceptions;
            this.romBankMap = state.romBankMap;
        }

        @Override
        public List<Z80SourceLine> getLines() {
            return this.lines;
        }

        @Override
        public List<Section> getSections() {
            return this.sections;
        }

        public List<Struct> getStructs() {
            return this.structs;
        }

        @Override
        public List<Exception> getExceptions() {
            return this.exceptions;
        }

        @Override
        public ROMBankMap getROMBankMap() {
            return this.romBankMap;
        }

        @Override
        public AssemblerDialect getDialect() {
            return WlaSmsDialect.getInstance();
        }
    }

    /**
     * Mutable state shared by every readLine call of one parse, including includes, macro
     * expansions and repeats. The boolean flags record which block the current line lies in, and
     * readLine tests them in a fixed order.
     */
    private static class ParsingState {
        final List<Z80SourceLine> lines;

        final List<Section> sections;

        final List<Struct> structs;

        final List<Exception> exceptions;

        /**
         * Global substitutions from definition lines, .ENUM members and .REPT INDEX variables,
         * keyed by name and holding replacement text.
         */
        final Map<SubCharSequence, CharSequence> definitions;

        /**
         * Completed macros by name; a macro becomes callable only after its .ENDM.
         */
        final Map<SubCharSequence, Macro> macros;

        /**
         * Number of the latest call of each macro, the source of \@.
         */
        final Map<SubCharSequence, Integer> macroCalls;

        final File rootFile;

        final Z80Assembler assembler;

        final ExpressionEvaluator expressionEvaluator;

        /**
         * Cap on the number of byte values kept for each data line.
         */
        final int maxBytePrefixLength;

        /**
         * Macro whose body is being collected; null outside a definition.
         */
        Macro currentMacro;

        /**
         * Next enum value; -1 when no .ENUM block is open.
         */
        int enumCounter;

        boolean asmDisabled;

        boolean blockComment;

        /**
         * True while lines belong to the inactive branch of a conditional.
         */
        boolean skipToNextIfPart;

        boolean romBankMapDefinition;

        boolean memoryMapDefinition;

        boolean ramSectionDefinition;

        boolean asciiTableDefinition;

        /**
         * Name of the struct being defined; it is non-null only between .STRUCT and .ENDST, and
         * structFields is filled over the same span.
         */
        CharSequence structName;

        List<Struct.Field> structFields;

        ROMBankMap romBankMap;

        /**
         * Section opened by .SECTION and not yet closed by .ENDS.
         */
        Section currentSection;

        /**
         * Bytes emitted since the last .SECTION; instructions, data, .INCBIN and large repeats add
         * to it.
         */
        int sectionSize;

        /**
         * Last .ORG and .BANK values, -1 when they could not be resolved; each new section
         * captures them.
         */
        int org;

        int bank;

        /**
         * Bank size used by later BANKS and .ROMBANKS lines; 0 until set.
         */
        int bankSize;

        /**
         * Depth of .IF lines met inside a skipped branch, so their .ELSE and .ENDIF lines are
         * matched without ending the skip.
         */
        int nestedIfs;

        /**
         * Directory from .INCDIR, relative to the root file's directory; empty means none.
         */
        String incDir;

        /**
         * Starts outside any enum and with no include directory; every collection begins empty.
         */
        public ParsingState(final File rootFile, final Z80Assembler assembler, final ExpressionEvaluator expressionEvaluator, final int maxBytePrefixLength) {
            this.enumCounter = -1;
            this.incDir = "";
            this.lines = new ArrayList<>();
            this.sections = new ArrayList<>();
            this.structs = new ArrayList<>();
            this.exceptions = new ArrayList<>();
            this.definitions = new HashMap<>();
            this.macros = new HashMap<>();
            this.macroCalls = new HashMap<>();
            this.rootFile = rootFile;
            this.assembler = assembler;
            this.expressionEvaluator = expressionEvaluator;
            this.maxBytePrefixLength = maxBytePrefixLength;
        }

        public void addException(final Exception ex) {
            this.exceptions.add(ex);
        }
    }
}
