/*
 * Turns an sjasm listing into source lines that carry addresses, sizes and known bytes, one row at
 * a time. Each public readLines builds one ParsingState, feeds every text line to readLine, and
 * wraps the state in a ParseResult. readLine reads fixed columns for line number, include depth,
 * page, address, listed bytes and source text. It then picks one entry kind: continuation bytes,
 * comment, incbin, repeat block, defpage, data directive, assembled instruction or plain text.
 * defpage rows extend the page map that later rows resolve addresses through, and include rows
 * push the file that deeper rows are attributed to.
 */
package assembler.sjasm;

import assembler.AbstractZ80ParseResult;
import assembler.Z80Assembler;
import assembler.Z80Instruction;
import assembler.Z80SourceLine;
import assembler.parsers.ExpressionEvaluator;
import assembler.parsers.ParseException;
import assembler.parsers.UnknownIdentifierException;

import disassembler.dialects.AssemblerDialect;
import disassembler.dialects.SjasmMsxDialect;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

import util.string.StringUtilities;

public final class SjasmParser {

  private SjasmParser() {
  }


  /**
   * maxPrefixLength caps how many bytes of a data directive are decoded into a line's prefix; this
   * entry point fixes it at 4.
   */
  public static ParseResult readLines(final File file, final Z80Assembler assembler, final ExpressionEvaluator expressionEvaluator) throws IOException {
    return readLines(file, new ParsingState(file, assembler, expressionEvaluator, 4));
  }

  /**
   * With no file there is no parent directory, so root and include names become paths relative to
   * the working directory.
   */
  public static ParseResult readLines(final String text, final int maxPrefixLength, final Z80Assembler assembler, final ExpressionEvaluator expressionEvaluator) throws IOException {
    return readLines(new StringReader(text), null, maxPrefixLength, assembler, expressionEvaluator);
  }

  public static ParseResult readLines(final Reader reader, final File file, final int maxPrefixLength, final Z80Assembler assembler, final ExpressionEvaluator expressionEvaluator) throws IOException {
    return readLines(reader, new ParsingState(file, assembler, expressionEvaluator, maxPrefixLength));
  }


  private static ParseResult readLines(final File file, final ParsingState state) throws IOException {
    return readLines(new FileInputStream(file), state);
  }

  private static ParseResult readLines(final InputStream in, final ParsingState state) throws IOException {
    return readLines(new InputStreamReader(in), state);
  }

  /**
   * Every row is read with rep 0. The caller's reader is closed once the end is reached.
   */
  private static ParseResult readLines(final Reader in, final ParsingState state) throws IOException {
    final BufferedReader br = in instanceof BufferedReader ? (BufferedReader) in : new BufferedReader(in);
    for (String line = br.readLine(); line != null; line = br.readLine())
      readLine(state, line, 0);
    in.close();
    return new ParseResult(state);
  }

  /**
   * rep is 0 for an ordinary row and 1..count when a repeat-block row is re-read. With rep above
   * 0, the source starts after ']' and the address moves on by rep-1 instruction sizes.
   */
  private static void readLine(final ParsingState state, CharSequence line, final int rep) {
    final List<Z80SourceLine> lines = state.lines;
    final SjasmPageMap pageMap = state.pageMap;
    final Z80Assembler assembler = state.assembler;
    final ExpressionEvaluator expressionEvaluator = state.expressionEvaluator;
    try {

      // Rows that do not look like listing rows are skipped. The first non-empty one without a
      // space, seen while no root file is set, names the root file.
      if (line.length() < 8 || !Character.isDigit(line.charAt(7)) || line.charAt(0) > ' ' && !Character.isDigit(line.charAt(0))) {
        if (state.rootFile == null && line.length() > 0 && StringUtilities.indexOf(line, ' ') < 0)
          state.setRootFile(line);
        return;
      }

      // A listing row needs the ':' that separates page from address in column 13.
      if (line.length() < 20 || line.charAt(13) != ':') return;

      // listing columns: line number, page, address, bytes from column 20, source from column 40
      final CharSequence num = StringUtilities.trim(line.subSequence(0, 8));
      // Listing line numbers are 1-based and are stored 0-based; a blank number column gives -1.
      final int lineNumber = num.length() > 0 ? Integer.parseInt(num.toString()) - 1 : -1;
      // Two hex digits in columns 11-12 give the page and four in columns 14-17 give the address,
      // so "01:8000" gives page 1 and address 0x8000.
      final int page = (parseHexDigit(line.charAt(11)) << 4) | (parseHexDigit(line.charAt(12)));
      final int address = (parseHexDigit(line.charAt(14)) << 12) | (parseHexDigit(line.charAt(15)) << 8) | (parseHexDigit(line.charAt(16)) << 4) | (parseHexDigit(line.charAt(17)));

      // A row that repeats the previous line number carries further bytes of the same statement.
      // When the previous entry has no instruction, these bytes are appended to its prefix and the
      // entry is rebuilt with the merged size. The entry keeps its own address, or takes this
      // row's if it had none.
      if (rep <= 0 && lineNumber == state.prevLineNumber) {
        final int lastIndex = lines.size() - 1;
        final Z80SourceLine lastLine = lines.get(lastIndex);
        if (lastLine.getInstruction() == null) {
          final int lastLineAddress = lastLine.getAddress() >= 0 ? lastLine.getAddress() : pageMap.resolveAddress(page, address);
          final int[] bytePrefix = parseBytePrefix(line);
          final int[] mergedBytePrefix = Arrays.copyOf(state.prevBytePrefix, state.prevBytePrefix.length + bytePrefix.length);
          System.arraycopy(bytePrefix, 0, mergedBytePrefix, state.prevBytePrefix.length, bytePrefix.length);
          state.prevBytePrefix = mergedBytePrefix;
          lines.set(lastIndex, new SjasmSourceLine(lastLineAddress, mergedBytePrefix.length, lineNumber, lastLine.getFile(), lastLine.toString(), mergedBytePrefix));
        }
      }
      // Recorded before the source checks below, so rows with bytes but no source text still count
      // as continuations.
      state.prevLineNumber = lineNumber;

      // Rows without source text at column 40 end here; they may already have added continuation
      // bytes above.
      if (line.length() < 40 || line.charAt(39) > ' ') return;

      // A '~' or '<' in column 38 keeps the source only as a "; " comment line.
      if (StringUtilities.indexOf("~<", line.charAt(38)) >= 0) {
        lines.add(new SjasmSourceLine(StringUtilities.concat("; ", StringUtilities.subSequence(line, 40))));
        return;
      }

      // Trims the include stack to the depth marked in columns 8-9, then returns the file this row
      // belongs to.
      final File file = state.setIncludeDepth(parseIncludeDepth(line));

      // incbin rows show the included length as four hex digits in "(....)" at columns 20-25. The
      // entry gets that size and no byte prefix.
      if (line.charAt(20) == '(' && line.charAt(25) == ')' && StringUtilities.indexOf(line, "incbin") >= 0) {
        final int length = (parseHexDigit(line.charAt(21)) << 12) | (parseHexDigit(line.charAt(22)) << 8) | (parseHexDigit(line.charAt(23)) << 4) | (parseHexDigit(line.charAt(24)));
        lines.add(new SjasmSourceLine(pageMap.resolveAddress(page, address), length, lineNumber, file, StringUtilities.subSequence(line, 40), null));
        return;
      }

      // A source starting with '[' is a repeat block. The row is kept as a comment, then re-read
      // once per repetition with rep 1..count, so "[3]" gives three entries at offsets of 0, 1 and
      // 2 instruction sizes.
      if (rep <= 0 && line.length() > 40 && line.charAt(40) == '[') {
        lines.add(new SjasmSourceLine(StringUtilities.concat("; ", StringUtilities.subSequence(line, 40))));
        final int count = parseRepeat(line);
        for (int i = count; i > 0; --i) readLine(state, line, count - i + 1);
        return;
      }

      // Repeated rows carry no listed bytes. Storing the prefix lets later continuation rows
      // extend it.
      final int[] bytePrefix = rep <= 0 ? parseBytePrefix(line) : null;
      state.prevBytePrefix = bytePrefix;
      // From here on, line holds only the source text.
      line = StringUtilities.subSequence(line, rep > 0 ? StringUtilities.indexOf(line, ']') + 1 : 40);
      CharSequence data = line;

      // Chooses whichever of "//" and ';' comes first as the comment marker. Masking with
      // 0x7FFFFFFF turns a missing -1 into Integer.MAX_VALUE, so an absent marker sorts last; "ld
      // a,1 ; x" gives ';'.
      final char comment = (StringUtilities.indexOf(data, "//") & 0x7FFFFFFF) < (StringUtilities.indexOf(data, ';') & 0x7FFFFFFF) ? '/' : ';';
      // When a double quote precedes the marker, the marker is searched for only after the last
      // quote, so a ';' inside a string does not start a comment.
      final int indexOfCommentStart = (StringUtilities.indexOf(data, '"') & 0x7FFFFFFF) < StringUtilities.indexOf(data, comment) ? StringUtilities.indexOf(data, comment, StringUtilities.lastIndexOf(data, '"') + 1) : StringUtilities.indexOf(data, comment);
      data = StringUtilities.trim(indexOfCommentStart >= 0 ? StringUtilities.subSequence(data, 0, indexOfCommentStart) : data);

      // Blank or comment-only source becomes a text line with no address.
      if (StringUtilities.isEmpty(data)) {
        lines.add(new SjasmSourceLine(line));
        return;
      }

      // defpage and include are recognised only on rows that listed no bytes.
      if (bytePrefix == null || bytePrefix.length == 0) {
        if (StringUtilities.startsWith(data, "defpage")) {
          // Operands are the page or a "first..last" range, then an optional org and size; a
          // missing one is passed as -1.
          CharSequence[] args = splitOperands(StringUtilities.subSequence(data, "defpage".length()));
          try {
            final int pageOrg = args.length > 1 ? expressionEvaluator.evaluate(args[1]) : -1;
            final int pageSize = args.length > 2 ? expressionEvaluator.evaluate(args[2]) : -1;
            final int ia = StringUtilities.indexOf(args[0], "..");
            final int pageFirst = ia >= 0 ? expressionEvaluator.evaluate(StringUtilities.subSequence(args[0], 0, ia)) : -1;
            final int pageLast = ia >= 0 ? expressionEvaluator.evaluate(StringUtilities.subSequence(args[0], ia + "..".length())) : -1;

            // A range adds last-first+1 pages, so "0..3" adds four, each reusing the previous org
            // or size where -1 was given. Any other form adds one page. Pages are numbered by the
            // order they are added, not by the values written.
            if (pageLast > pageFirst)
              pageMap.addPages(pageLast - pageFirst + 1, pageOrg, pageSize);
            else
              pageMap.addPage(pageOrg, pageSize);
          }
          catch (UnknownIdentifierException e) {
            // An unknown identifier adds no page, but the row is still recorded below.
            e.printStackTrace();
          }

          lines.add(new SjasmSourceLine(line));
          return;
        }

        // Pushes the named file, with surrounding quotes removed, so that rows at a deeper include
        // depth are attributed to it.
        if (StringUtilities.indexOf(data, "include") >= 0) {
          final CharSequence[] args = splitOperands(StringUtilities.subSequence(data, "include".length()));
          if (args.length > 0) {
            if (StringUtilities.indexOf(args[0], '"') >= 0)
              state.pushInclude(args[0].subSequence(1, args[0].length() - 1));
            else
              state.pushInclude(args[0]);
          }
        }
      }

      // Drops a label ending in ':' when no quote comes before the colon, turning "loop: djnz
      // loop" into "djnz loop". Without a colon the index is -1 and the text is kept whole.
      if ((StringUtilities.indexOf(data, '"') & 0x7FFFFFFF) > StringUtilities.indexOf(data, ':'))
        data = StringUtilities.trim(StringUtilities.subSequence(data, StringUtilities.indexOf(data, ':') + 1));

      if (StringUtilities.startsWith(data, "db") || StringUtilities.startsWith(data, "dw")) {
        parseDataDirective(data, lineNumber, file, line, pageMap.resolveAddress(page, address), state);
        return;
      }

      try {
        // Repeated rows list a single address, so the copy for rep 3 of a 2-byte instruction moves
        // 4 bytes further on.
        final Z80Instruction instruction = assembler.assemble(data.toString());
        lines.add(new SjasmSourceLine(pageMap.resolveAddress(page, address) + Math.max(0, rep - 1) * instruction.getSize(), lineNumber, file, line, instruction, bytePrefix));
      }
      catch (ParseException e) {
        // Source the assembler rejects keeps its listed bytes as a sized data entry, or becomes a
        // text line when it has none.
        if (bytePrefix != null && bytePrefix.length > 0)
          lines.add(new SjasmSourceLine(pageMap.resolveAddress(page, address), bytePrefix.length, lineNumber, file, line, bytePrefix));
        else
          lines.add(new SjasmSourceLine(line, file));
      }

    }
    catch (final Exception e) {
      // Any other failure, such as short columns or bad numbers, is printed, and the row is kept
      // as a text line.
      e.printStackTrace();
      lines.add(new SjasmSourceLine(line));
    }
  }

  private static int parseHexDigit(final char ch) {
    // Decodes '0'-'9' and uppercase 'A'-'F', the characters these listing columns are read as.
    return ch >= 'A' && ch <= 'F' ? ch - 'A' + 10 : ch - '0';
  }

  /**
   * Reads the decimal digits between the first '[' and the next ']', so "[12]" gives 12.
   */
  private static int parseRepeat(final CharSequence line) {
    int repeat = 0;
    int i = StringUtilities.indexOf(line, '[');
    while (line.charAt(++i) != ']')
      repeat = repeat * 10 + line.charAt(i) - '0';
    return repeat;
  }

  /**
   * Listed bytes are two hex digits every three columns from column 20, and the scan stops at the
   * first non-hex character. If that character is '(', the decimal count inside gives the array
   * length. Example: "CD 00 40" gives {0xCD, 0x00, 0x40}. Two bytes followed by "(5)" give five
   * entries, the first two filled and the rest 0.
   */
  private static int[] parseBytePrefix(final CharSequence line) {
    int i = 20, ch = 0;
    while (i < line.length() && ((ch = line.charAt(i)) >= '0' && ch <= '9'
        || ch >= 'A' && ch <= 'F')) i += 3;
    final int[] bytePrefix = new int[i > 20 && ch == '(' ? Integer.parseInt(line.subSequence(i + 1, StringUtilities.indexOf(line, ')', i + 1)).toString()) : (i - 20) / 3];
    while (i > 20 && (i - 3 - 20) / 3 < bytePrefix.length) {
      i -= 3;
      bytePrefix[(i - 20) / 3] = (parseHexDigit(line.charAt(i)) << 4) | (parseHexDigit(line.charAt(i + 1)));
    }
    return bytePrefix;
  }

  private static int parseIncludeDepth(final CharSequence line) {
    // Column 9 takes precedence over column 8. The result is how many include files stay on the
    // stack for this row.
    switch (line.charAt(9)) {
    case '.':
      return 3;
    case ':':
      return 4;
    case '>':
      return 5;
    default:
      switch (line.charAt(8)) {
      case '.':
        return 1;
      case ':':
        return 2;
      default:
        return 0;
      }
    }
  }

  /**
   * A token that starts with one of these characters, or follows one that ends with one, is glued
   * to the previous operand.
   */
  private static final String OPERATORS = "|&^<>+-!=#~*/";
  /**
   * Characters that continue the current token instead of ending it.
   */
  private static final String OPERATORS_AND_IDENTIFIER_SYMBOLS = "|&^<>+-!=#~*/:?%.@";

  /**
   * Splits directive text into operands. Strings, character literals and parenthesised groups are
   * kept whole, and ';' ends the scan. Operator-joined pieces merge, while a comma makes the next
   * token a new operand even if it starts with an operator. Example: "db 1 + 2, 3" gives ["db",
   * "1+2", "3"].
   */
  private static CharSequence[] splitOperands(final CharSequence s) {
    final List<CharSequence> operands = new ArrayList<>();
    int p = 0;
    boolean directiveArgument = false;

    for (int q = 0; q < s.length(); ++q) {
      final char ch = s.charAt(q);

      if (ch == ';') {
        addOperandToList(s, p, q, directiveArgument, operands);
        p = q = s.length();
      }
      else if (ch == '\'') {
        addOperandToList(s, p, q, directiveArgument, operands);
        final int a = q++;
        // Only a complete three-character literal such as 'a' is added; p then skips past it.
        if (++q < s.length() && s.charAt(q) == '\'')
          operands.add(StringUtilities.subSequence(s, a, q + 1));
        p = q + 1;
        directiveArgument = false;
      }
      else if (ch == '"' && (q <= 0 || s.charAt(q - 1) != '\\')) {
        addOperandToList(s, p, q, directiveArgument, operands);
        final int a = q++;
        while (q < s.length() && (s.charAt(q) != '"' || s.charAt(q - 1) == '\\')) ++q;
        // An unterminated string cannot be split.
        if (q >= s.length()) throw new IllegalArgumentException("Missing closing quotation mark in " + s);
        operands.add(StringUtilities.subSequence(s, a, q + 1));
        p = q + 1;
      }
      else if (ch == '(') {
        addOperandToList(s, p, q, directiveArgument, operands);
        int level = 0;
        final int a = q;
        while (q < s.length()) {
          final char ch2 = s.charAt(q);
          if (ch2 == '"') {
            ++q;
            while (q < s.length() && (s.charAt(q) != '"' || s.charAt(q - 1) == '\\')) ++q;
          }
          else if (ch2 == '(') ++level;
          else if (ch2 == ')' && --level == 0) break;
          ++q;
        }
        directiveArgument = false;
        // Added with directiveArgument false, so "2*(3+4)" joins onto "2*" as a single operand.
        addOperandToList(s, a, Math.min(s.length(), q + 1), directiveArgument, operands);
        p = q + 1;
      }
      else if (Character.isJavaIdentifierPart(ch) || OPERATORS_AND_IDENTIFIER_SYMBOLS.indexOf(ch) >= 0) {
        // A '$' inside a token ends that token and starts a new one at the '$'.
        if (ch == '$' && p != q) {
          if (addOperandToList(s, p, q, directiveArgument, operands))
            directiveArgument = false;
          if (ch > ' ')
            directiveArgument = ch == ',';
          if (s.charAt(p) == '.')
            directiveArgument = true;
          p = q;
        }
      }
      else {
        if (addOperandToList(s, p, q, directiveArgument, operands))
          directiveArgument = false;
        if (ch > ' ')
          directiveArgument = ch == ',';
        if (s.charAt(p) == '.')
          directiveArgument = true;
        p = ch == '$' ? q : q + 1;
      }
    }
    addOperandToList(s, p, s.length(), directiveArgument, operands);

    return operands.toArray(new CharSequence[operands.size()]);
  }

  /**
   * Adds s[p, q) if it is non-empty. It is merged into the last operand when not after a comma and
   * either side touches an operator. Returns whether any text was taken.
   */
  private static boolean addOperandToList(final CharSequence s, final int p, final int q, final boolean directiveArgument, final List<CharSequence> operands) {
    if (q > p) {
      final CharSequence token = StringUtilities.subSequence(s, p, q);
      CharSequence lastToken = operands.isEmpty() ? null : operands.get(operands.size() - 1);
      if (!operands.isEmpty() && !directiveArgument && (OPERATORS.indexOf(s.charAt(p)) >= 0 || lastToken != null && OPERATORS.indexOf(lastToken.charAt(lastToken.length() - 1)) >= 0)) {
        // appending operands
        operands.set(operands.size() - 1, StringUtilities.concat(operands.get(operands.size() - 1), token));
      }
      else
        operands.add(token);
      return true;
    }
    return false;
  }


  /**
   * operands[0] is the directive name. The second letter sets the element width: W gives 2, B
   * gives 1, and S gives 1 unless the name is longer than three characters with W third. Size and
   * known leading bytes, capped at maxPrefixLength, go into one entry.
   */
  private static void parseDataDirective(final CharSequence directive, final int lineNumber, final File file, final CharSequence line, final int address, final ParsingState state) {
    final ExpressionEvaluator expressionEvaluator = state.expressionEvaluator;
    final List<Z80SourceLine> lines = state.lines;
    final int maxPrefixLength = state.maxPrefixLength;
    final CharSequence[] operands = splitOperands(directive);
    if (operands[0].length() <= 1 || Character.toUpperCase(operands[0].charAt(0)) != 'D') {
      if (StringUtilities.startsWithIgnoreCase(operands[0], ".ASC")) {
        // .ASC
        final int length = operands[1].length() - StringUtilities.countEscapedChars(operands[1]) - 2;
        lines.add(new SjasmSourceLine(address, length, lineNumber, file, line, (int[]) null));
        return;
      }
      lines.add(new SjasmSourceLine(line));
      return;
    }
    final char ch = Character.toUpperCase(operands[0].charAt(1));
    final int width = ch == 'W' ? 2 : ch == 'B' ? 1 : ch == 'S' ? operands[0].length() > 3 && Character.toUpperCase(operands[0].charAt(2)) == 'W' ? 2 : 1 : 0;
    int maxSize = 0;
    int[] bytePrefix = null;
    if (ch == 'S') {
      // has a constant size
      maxSize = evaluateExpression(expressionEvaluator, operands[1]);
      if (operands.length > 2) {
        // has a default value
        final int defaultValue = evaluateExpression(expressionEvaluator, operands[2]);
        if (defaultValue != UNEVALUATABLE) {
          // Fills the prefix with the default's bytes, low byte first, repeating by width; a
          // width-2 default 0x1234 gives 0x34, 0x12, 0x34, 0x12.
          if (width != 1 || maxSize <= 0) {
            bytePrefix = new int[Math.min(maxPrefixLength, maxSize)];
            for (int i = 0; i < bytePrefix.length; ++i)
              bytePrefix[i] = (defaultValue >> 8 * (i & width - 1)) & 0xFF;
          }
          else {
            bytePrefix = new int[]{defaultValue};
          }
        }
      }
    }
    else {
      // Names with RND, SIN or COS from offset 3 take their size from operand 1 or 2 and carry no
      // bytes.
      if (operands[0].length() > 3) {
        // RND, SIN, COS
        if (StringUtilities.startsWithIgnoreCase(operands[0], "RND", 3))
          maxSize = evaluateExpression(expressionEvaluator, operands[1]);
        else if (StringUtilities.startsWithIgnoreCase(operands[0], "SIN", 3) || StringUtilities.startsWithIgnoreCase(operands[0], "COS", 3))
          maxSize = evaluateExpression(expressionEvaluator, operands[2]);
      }
      else {
        // A quoted string counts one item per character, and any other operand counts one.
        for (int i = 1; i < operands.length; ++i) {
          if (operands[i].charAt(0) == '"')
            maxSize += operands[i].length() - StringUtilities.countEscapedChars(operands[i]) - 2;
          else
            ++maxSize;
        }
        bytePrefix = new int[Math.min(maxPrefixLength, maxSize * width)];
        int i = 0;
        // p walks prefix bytes and i walks item-width slots, so operand 1 + i / width supplies
        // each byte. For width 2, even i takes the low byte and odd i the high byte. Example: "dw
        // 4660, 5" gives 0x34, 0x12, 0x05, 0x00.
        for (int p = 0; p < bytePrefix.length; ++p) {
          try {
            final CharSequence arg = operands[1 + i / width];
            if (arg.charAt(0) == '"') {
              for (int q = 1; q < arg.length() - 1 && p < bytePrefix.length; ++q) {
                if (arg.charAt(q) == '\\') {
                  switch (arg.charAt(++q)) {
                  case '\'':
                  case '"':
                  case '\\':
                    bytePrefix[p++] = arg.charAt(q);
                    break;
                  case 't':
                    bytePrefix[p++] = '\t';
                    break;
                  case 'r':
                    bytePrefix[p++] = '\r';
                    break;
                  case 'n':
                    bytePrefix[p++] = '\n';
                    break;
                  case '0':
                    bytePrefix[p++] = 0;
                    break;
                  }
                }
                else
                  bytePrefix[p++] = arg.charAt(q) < 256 ? arg.charAt(q) : -1;
              }
              // The string loop leaves p one past its last byte, and the outer ++p would skip a
              // slot. Example: 'db "AB", 1' gives 'A', 'B', 1.
              --p;
            }
            else {
              final int value = evaluateExpression(expressionEvaluator, arg);
              // -1 marks a byte whose value cannot be known from the listing.
              bytePrefix[p] = value != UNEVALUATABLE ? (value >> 8 * (i & width - 1)) & 0xFF : -1;
            }
          }
          catch (final RuntimeException e) {
            bytePrefix[p] = -1;
          }

          ++i;
        }
      }
    }

    // Negative sizes, including the unevaluable sentinel, give a text line with no address.
    final int size = maxSize < 0 ? 0 : maxSize * width;
    if (size > 0)
      lines.add(new SjasmSourceLine(address, size, lineNumber, file, line, bytePrefix));
    else
      lines.add(new SjasmSourceLine(line));
  }

  /**
   * Returned by evaluateExpression for an unknown identifier. Callers compare against it before
   * using a value.
   */
  private static final int UNEVALUATABLE = -1024 * 1024 * 1024;

  private static int evaluateExpression(final ExpressionEvaluator expressionEvaluator, final CharSequence expression) {
    try {
      return expressionEvaluator.evaluate(expression);
    }
    catch (final UnknownIdentifierException e) {
      return UNEVALUATABLE;
    }
  }


  /**
   * Holds the same list and page map objects that the parse filled.
   */
  public static class ParseResult extends AbstractZ80ParseResult {
    private final List<Z80SourceLine> lines;
    private final SjasmPageMap pageMap;


    public ParseResult(final ParsingState state) {
      this.lines = state.lines;
      this.pageMap = state.pageMap;
    }


    @Override
    public List<Z80SourceLine> getLines() {
      return this.lines;
    }

    public SjasmPageMap getPageMap() {
      return this.pageMap;
    }

    @Override
    public AssemblerDialect getDialect() {
      return SjasmMsxDialect.getInstance();
    }
  }


  /**
   * Mutable state for one parse, shared by every readLine call. It holds the output lines, page
   * map, include stack, and the previous row's line number and bytes for continuations.
   */
  private static class ParsingState {

    SjasmPageMap pageMap = new SjasmPageMap();
    final List<Z80SourceLine> lines = new ArrayList<>();
    final File parentFile;
    File rootFile;
    final int maxPrefixLength;
    final Deque<File> includeStack = new ArrayDeque<>();
    int prevLineNumber = -1;
    int[] prevBytePrefix;
    final Z80Assembler assembler;
    final ExpressionEvaluator expressionEvaluator;


    public ParsingState(final File file, final Z80Assembler assembler, final ExpressionEvaluator expressionEvaluator, final int maxPrefixLength) {
      this.parentFile = file != null ? file.getParentFile() : null;
      this.assembler = assembler;
      this.expressionEvaluator = expressionEvaluator;
      this.maxPrefixLength = maxPrefixLength;
    }


    /**
     * Pops files until the stack holds depth entries and returns the innermost one, or the root
     * file at depth 0. Example: with two files pushed, depth 1 pops the inner one.
     */
    public File setIncludeDepth(final int depth) {
      while (this.includeStack.size() > depth)
        this.includeStack.pop();
      return this.includeStack.isEmpty() ? this.rootFile : this.includeStack.peek();
    }

    /**
     * Include names resolve against the listing's directory.
     */
    public void pushInclude(final CharSequence filename) {
      this.includeStack.push(new File(this.parentFile, filename.toString()));
    }

    public void setRootFile(final CharSequence filename) {
      this.rootFile = new File(this.parentFile, filename.toString());
    }
  }
}
