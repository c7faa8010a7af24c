/*
 * Reads RGBDS-style Z80 assembly source and turns it into a list of annotated source lines, a list
 * of ROM sections and a list of collected exceptions, which are returned wrapped in a ParseResult.
 * The public readLines entry points build one ParsingState that holds all mutable parse state:
 * definitions, equs, macros, charmaps, conditional flags, and the open section with its size. Each
 * physical line then goes through readLine. readLine strips comments, joins continuations and
 * expands macro arguments, then handles conditionals, directives, REPT/FOR bodies and macro calls
 * by calling itself recursively, and finally hands what is left to the Z80Assembler. The helpers
 * inlineDefinitions, inlineMacroArgs and inlineFunctionCalls rewrite the text before splitOperands
 * and the ExpressionEvaluator see it. After the root file, sibling source files and home.asm may
 * be read with the same state, and complete() then closes the last section.
 */
package assembler.rgbds;

import assembler.AbortException;
import assembler.AbstractZ80ParseResult;
import assembler.EnumTrie;
import assembler.Macro;
import assembler.ROMBankMap;
import assembler.Section;
import assembler.Z80Assembler;
import assembler.Z80Instruction;
import assembler.Z80SourceLine;
import assembler.parsers.ExpressionEvaluator;
import assembler.parsers.ParseException;
import assembler.parsers.UnknownIdentifierException;

import disassembler.dialects.AssemblerDialect;
import disassembler.dialects.RgbdsDialect;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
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
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import platform.debugger.EvaluateException;

import util.string.StringUtilities;
import util.string.SubCharSequence;

public final class RGBDSParser {

	/**
	 * Matched case-insensitively while scanning a line so that _NARG triggers macro-argument
	 * expansion, and compared against tokens in inlineMacroArgs.
	 */
	private static final SubCharSequence NARGS = SubCharSequence.from("_NARG");
	/**
	 * A token that starts with one of these characters, or follows a token ending in one, is glued
	 * to the previous operand in addOperandToList; one of them right before '=' marks a compound
	 * assignment in parseDefinitions.
	 */
	private static final String OPERATORS = "|&^<>+-!=%~*/";
	/**
	 * In splitOperands these characters, like Java identifier parts, do not split operands, so
	 * "a+b" or "{x}" stays one token.
	 */
	private static final String OPERATORS_AND_IDENTIFIER_SYMBOLS = "|&^<>+-!=%~*/{}:?#.@";
	/**
	 * The expansions in inlineDefinitions must stay shorter than this, and a single-line REPT with
	 * a count above it is collapsed into one repeated line instead of being expanded.
	 */
	private static final int MAX_CONCAT_LENGTH = 1000;
	/**
	 * Sentinel returned by evaluateExpression when an identifier is unknown; it is negative, so
	 * checks such as count < 0 or size < 0 also catch a failed evaluation, and a real result equal
	 * to it cannot be told apart from a failure.
	 */
	private static final int EVALUATION_FAILED = -1073741824;

	/**
	 * Maps the start of a line of code to a Keyword; readLine queries it on the trimmed code and
	 * again after equs have been expanded.
	 */
	private static final EnumTrie keywordTrie = new EnumTrie(Keyword.class);

	/**
	 * Directive and function names the trie can recognise; readLine acts on only some of them, and
	 * the rest fall through to label, macro and instruction handling.
	 */
	private enum Keyword {

		DEF, FRAGMENT, BANK, ALIGN, SIZEOF, STARTOF, ROUND, CEIL, FLOOR, DIV, MUL, POW, LOG, SIN, COS, TAN, ASIN, ACOS,
		ATAN, ATAN2, HIGH, LOW, ISCONST, STRCMP, STRIN, STRRIN, STRSUB, STRLEN, STRCAT, STRUPR, STRLWR, STRRPL, STRFMT,
		CHARLEN, CHARSUB, INCLUDE, PRINT, PRINTLN, PRINTT, PRINTI, PRINTV, PRINTF, EXPORT, DS, DB, DW, DL, SECTION,
		PURGE, RSRESET, RSSET, INCBIN, CHARMAP, NEWCHARMAP, SETCHARMAP, PUSHC, POPC, FAIL, WARN, FATAL, ASSERT,
		STATIC_ASSERT, MACRO, ENDM, SHIFT, REPT, FOR, ENDR, BREAK, LOAD, ENDL, IF, ELSE, ELIF, ENDC, UNION, NEXTU,
		ENDU, RB, RW, RL, EQU, EQUS, REDEF, SET, PUSHS, POPS, PUSHO, POPO, OPT;
	}

	/**
	 * Arguments of one macro invocation plus a SHIFT offset; readLine creates one per call and
	 * passes it down to the recursive readLine calls so that inlineMacroArgs can substitute \1,
	 * \<n>, \#, \@ and _NARG.
	 */
	private static class MacroArgs {

		private final CharSequence[] args;
		private final int callCount;
		/**
		 * Number of leading arguments hidden by SHIFT, kept within 0..args.length by shiftBy.
		 */
		private int shift;

		public MacroArgs(CharSequence[] args, int callCount) {
			this.args = args;
			this.callCount = callCount;
		}

		/**
		 * Argument numbers start at 1 and are offset by the shift: with args {a,b,c} and shift 1,
		 * getArg(1) reads index 1 and returns "b"; past the end it returns null, so the caller
		 * leaves the token unreplaced.
		 */
		public CharSequence getArg(int number) {
			int i = number - 1 + shift;
			return i < args.length ? args[i] : null;
		}

		/**
		 * Joins the unshifted arguments with bare commas, e.g. {a,b,c} with shift 1 gives "b,c",
		 * and gives "" when everything has been shifted away.
		 */
		public CharSequence getAllArgs() {
			StringBuilder sb = new StringBuilder();
			if (args.length > shift) {
				sb.append(args[shift]);
			}
			for (int i = shift + 1; i < args.length; i++) {
				sb.append(',').append(args[i]);
			}
			return sb.toString();
		}

		/**
		 * _NARG value: arguments left after shifting, e.g. 3 arguments with shift 1 give 2.
		 */
		public int getNumberOfArgs() {
			return args.length - shift;
		}

		/**
		 * Per-macro call index from macroCalls, 0 for the first call, used for \@.
		 */
		public int getCallCount() {
			return callCount;
		}

		/**
		 * Clamps the new shift to the argument range: with 3 arguments and shift 2, shiftBy(5)
		 * gives 3, and a negative amount can lower it back down to 0.
		 */
		public void shiftBy(int amount) {
			shift = Math.max(0, Math.min(args.length, shift + amount));
		}

		@Override
		public String toString() {
			return getAllArgs().toString();
		}
	}

	/**
	 * Only static methods are used; no instances are created.
	 */
	private RGBDSParser() {
	}

	/**
	 * Entry for a file on disk with a byte prefix length of 4; the file becomes rootFile, so
	 * reading it also triggers the project scan and home.asm handling.
	 */
	public static ParseResult readLines(File sourceFile, Z80Assembler assembler, ExpressionEvaluator expressionEvaluator)
			throws IOException {
		return readLines(sourceFile,
			new ParsingState(sourceFile, assembler, expressionEvaluator, 4), 1);
	}

	/**
	 * Parses text without a file; because sourceFile is null, readLines calls complete() as soon
	 * as the text ends and does no project scan.
	 */
	public static ParseResult readLines(String text, int maxBytePrefixLength, Z80Assembler assembler, ExpressionEvaluator expressionEvaluator)
			throws IOException {
		return readLines(new StringReader(text), null, maxBytePrefixLength, assembler, expressionEvaluator);
	}

	/**
	 * Reader entry; a non-null sourceFile becomes rootFile and gets the same project scan as the
	 * File entry.
	 */
	public static ParseResult readLines(Reader reader, File sourceFile, int maxBytePrefixLength, Z80Assembler assembler, ExpressionEvaluator expressionEvaluator)
			throws IOException {
		return readLines(reader, sourceFile,
			new ParsingState(sourceFile, assembler, expressionEvaluator, maxBytePrefixLength), 1);
	}

	/**
	 * Used for the root file, includes, scanned siblings and home.asm, all sharing one
	 * ParsingState.
	 */
	private static ParseResult readLines(File sourceFile, ParsingState ps, int nestingLevel)
			throws IOException {

		return readLines(new FileInputStream(sourceFile), sourceFile, ps, nestingLevel);
	}

	/**
	 * Source bytes are always decoded as UTF-8.
	 */
	private static ParseResult readLines(InputStream in, File sourceFile, ParsingState ps, int nestingLevel)
			throws IOException {

		return readLines(new InputStreamReader(in, "UTF-8"), sourceFile, ps, nestingLevel);
	}

	/**
	 * Core file loop. pendingLines is local to this call, so a REPT/FOR body is buffered only
	 * within one file. nestingLevel is 1 for top-level reads and higher for includes.
	 */
	private static ParseResult readLines(Reader reader, File sourceFile, ParsingState ps, int nestingLevel)
			throws IOException {

		List<Z80SourceLine> pendingLines = new ArrayList<>();
		BufferedReader bufferedReader = reader instanceof BufferedReader
			? (BufferedReader)reader : new BufferedReader(reader);
		// Only top-level reads (root, scanned files, home.asm) get a beginning marker; includes
		// arrive with nestingLevel of at least 3.
		if (sourceFile != null && nestingLevel == 1) {
			ps.lines.add(new RGBDSSourceLine(";* BEGINNING OF " + sourceFile.getName()));
		}
		int lineNumber = 0;
		String line = bufferedReader.readLine();
		while (line != null) {
			// Line numbers start at 0, and each file line enters readLine one level deeper than
			// the file.
			readLine(ps, lineNumber++, sourceFile, line, pendingLines, null, nestingLevel + 1);
			line = bufferedReader.readLine();
		}
		// The reader is closed here, including one passed in by a caller of the public Reader
		// entry.
		reader.close();

		// Recording the file lets the directory scan and home.asm handling skip files already
		// read, including included ones.
		ps.addParsedFile(sourceFile);

		// Compared by identity with rootFile, so only the outermost read of the root file runs the
		// scan and completion; other files return without closing the section.
		if (sourceFile != null && sourceFile == ps.rootFile) {
			File rootDir = sourceFile.getAbsoluteFile().getParentFile();
			String dirName = rootDir.getName();
			File homeFile = new File(rootDir, "home.asm");
			File srcTarget;

			// Derive the source directory and file extension, then scan all
			// source files
			if ("src".equalsIgnoreCase(dirName)
					|| "srcs".equalsIgnoreCase(dirName)
					|| "source".equalsIgnoreCase(dirName)
					|| "code".equalsIgnoreCase(dirName)
					|| isVSCodeProject(rootDir.getParentFile())
					|| isGitRepository(rootDir.getParentFile())) {
				// A root file in a src/srcs/source/code directory, or whose parent holds a VS Code
				// or git project, scans from the parent directory, e.g. /proj/src/main.asm scans
				// /proj.
				srcTarget = rootDir.getParentFile() != null ? rootDir.getParentFile() : rootDir;
			} else if ("main.asm".equals(sourceFile.getName()) && homeFile.exists()) {
				// main.asm next to a home.asm scans its own directory.
				srcTarget = rootDir;
			} else if (isVSCodeProject(rootDir)) {
				// A VS Code project directory (without .vscode/extensions) scans itself.
				srcTarget = rootDir;
			} else {
				// Otherwise no other files are read besides a possible home.asm.
				srcTarget = null;
			}
			if (srcTarget != null) {
				String name = sourceFile.getName();
				// The extension includes the dot, e.g. ".asm"; a root file without a dot triggers
				// no scan.
				int dot = name.lastIndexOf('.');
				if (dot >= 0) {
					readFilesWithExtension(srcTarget, name.substring(dot), ps);
				}
			}

			// home.asm is read last if the scan did not already reach it, with fresh charmaps like
			// every top-level file.
			if (homeFile.exists() && !ps.isParsed(homeFile)) {
				ps.resetCharmaps();
				readLines(homeFile, ps, 1);
			}

			// Closes the section still open after all files, so its size and end index cover
			// everything read.
			ps.complete();
		} else if (sourceFile == null) {
			// Text and Reader input without a file also closes its last section here.
			ps.complete();
		}

		// The result keeps references to the state's lists.
		return new ParseResult(ps);
	}

	/**
	 * True for a directory with a .vscode folder that has no extensions subfolder.
	 */
	private static boolean isVSCodeProject(File dir) {

		return new File(dir, ".vscode").isDirectory() && !new File(new File(dir, ".vscode"), "extensions").isDirectory();
	}

	/**
	 * Only checks for a .git directory; no git data is read.
	 */
	private static boolean isGitRepository(File dir) {

		return new File(dir, ".git").isDirectory();
	}

	/**
	 * Walks the tree depth-first. The filter accepts every directory, so subfolders are descended
	 * and only files with the extension are read. File.listFiles guarantees no order, so the read
	 * order can vary.
	 */
	private static void readFilesWithExtension(File target, final String extension, ParsingState ps)
			throws IOException {

		if (target.isDirectory()) {
			File[] files = target.listFiles(new FileFilter() {
				@Override
				public boolean accept(File pathname) {
					if (pathname.isDirectory() || pathname.getName().endsWith(extension)) {
						return true;
					}
					return false;
				}
			});
			// Each entry is handled by the same method, so directories recurse and files are read.
			for (File f : files) {
				readFilesWithExtension(f, extension, ps);
			}
		} else if (!ps.isParsed(target)) {
			// Each scanned file starts with a fresh "main" charmap and an empty charmap stack, but
			// it keeps definitions, equs and macros from earlier files.
			ps.resetCharmaps();
			readLines(target, ps, 1);
		}
	}

	/**
	 * Handles one logical line. It appends one or more RGBDSSourceLine entries to ps.lines or,
	 * while a REPT/FOR body is open, buffers into pendingLines. macroArgs is non-null only during
	 * a macro expansion. Loops, macro calls, includes and multi-line EQUS results call back into
	 * this method with a higher nestingLevel.
	 */
	private static void readLine(ParsingState ps, int lineNumber, File sourceFile, CharSequence line,
			List<Z80SourceLine> pendingLines, MacroArgs macroArgs, int nestingLevel)
			throws IOException {

		// Caps the combined depth of includes (two levels each), macro calls and loop replays (one
		// each); a line at this depth produces no output at all.
		if (nestingLevel >= 32) {
			return;
		}
		List<Z80SourceLine> lines = ps.lines;
		List<Section> sections = ps.sections;
		Deque<Section> sectionStack = ps.sectionStack;
		Map<SubCharSequence, Macro> macros = ps.macros;
		Map<SubCharSequence, Integer> macroCalls = ps.macroCalls;
		Map<SubCharSequence, CharSequence> definitions = ps.definitions;
		Map<SubCharSequence, CharSequence> equs = ps.equs;
		Z80Assembler assembler = ps.assembler;
		ExpressionEvaluator expressionEvaluator = ps.expressionEvaluator;
		try {

			int length;
			char ch;
			// Detect line continuations and multi-line strings
			if (ps.multiLineString) {
				// An unterminated """ string from an earlier line is still open: this line is only
				// scanned for the closing triple quote and, if none is found, appended to the
				// continuation.
				length = line.length();
				for (int i = 0; i < length && ps.multiLineString; i++) {
					ch = line.charAt(i);
					switch (ch) {
					case '"':
						if (i + 2 < length && line.charAt(i + 1) == '"' && line.charAt(i + 2) == '"') {
							ps.multiLineString = false;
							i += 2;
						}
						i++;
						break;
					}
				}
				if (ps.multiLineString) {
					// The pieces are joined with no line break between them.
					ps.lineContinuation = StringUtilities.concat(ps.lineContinuation, line);
					return;
				}
			}
			// Joins a pending backslash continuation or a completed multi-line string with this
			// line before anything else is scanned.
			if (ps.lineContinuation != null) {
				line = StringUtilities.concat(ps.lineContinuation, line);
			}

			// Scan the line for '\', '""', ';', and prepare for block comments
			boolean escapeSymbol = false;
			int semicolonIndex = -1;
			int uncommentIndex = -1;
			int commentIndex = -1;
			length = line.length();
			for (int i = 0; i < length; i++) {
				ch = line.charAt(i);
				switch (ch) {
				case '*':
					if (i > 0 && line.charAt(i - 1) == '/') {
						// Block comment start
						uncommentIndex = i;
					} else if (i + 1 < length && line.charAt(i + 1) == '/') {
						// Block comment end
						commentIndex = i;
					}
					break;
				// Setting i to length ends the scan, so markers after a line comment are ignored;
				// a ';' inside quotes is never reached because the string case consumes it.
				case ';':
					semicolonIndex = i;
					i = length;
					break;
				// Skims a quoted string so that its contents don't count as comment markers; a
				// quote counts as closing unless it follows a single, unescaped backslash.
				case '"':
					if (i + 2 < length && line.charAt(i + 1) == '"' && line.charAt(i + 2) == '"') {
						// Beginning of a multi-line string
						ps.multiLineString = true;
						i += 2;
					}
					i++;
					// Skim the string and look for escape symbols
					while (i < length) {
						// A multi-line string ends only at a triple quote; an ordinary one at the
						// first unescaped quote.
						ch = line.charAt(i);
						if (ch == '"'
								&& !(line.charAt(i - 1) == '\\' && (i < 2 || line.charAt(i - 2) != '\\'))
								&& (!ps.multiLineString
									|| i + 2 < length && line.charAt(i + 1) == '"' && line.charAt(i + 2) == '"')) {
							if (ps.multiLineString) {
								i += 2;
								ps.multiLineString = false;
							}
							break;
						}
						// A backslash inside a string still requests macro-argument expansion, so
						// "\1" within quotes is substituted.
						if (!escapeSymbol && ch == '\\') {
							escapeSymbol = true;
						}
						i++;
					}
					// If we reached the end of the line with an unfinished
					// multi-line string, continue it with the next line
					if (ps.multiLineString) {
						// The whole line is kept as continuation, and the multi-line branch at the
						// top consumes the following lines.
						ps.lineContinuation = line;
						return;
					}
					break;
				case '\\':
					escapeSymbol = true;
					break;
				case '_':
					// _NARG has to be replaced like a macro argument
					if (!escapeSymbol && StringUtilities.startsWithIgnoreCase(line, NARGS, i)) {
						escapeSymbol = true;
					}
					break;
				}
			}
			// Substitution is skipped while buffering a loop body, because buffered lines are
			// expanded again when replayed; outside a macro, inlineMacroArgs returns the line
			// unchanged.
			if (escapeSymbol && pendingLines.isEmpty()) {
				// Expand macro arguments and _NARG, then shift the found
				// indices by the change in length
				CharSequence cs = line;
				line = inlineMacroArgs(line, macroArgs, ps);
				// Shifts the marker indexes by the change in length, assuming the substitutions
				// lie before them: "\1 ; c" with \1 = "abc" grows by 1, so semicolonIndex moves
				// from 3 to 4.
				int offset = line.length() - cs.length();
				if (offset != 0) {
					if (semicolonIndex >= 0) {
						semicolonIndex += offset;
					}
					if (uncommentIndex >= 0) {
						uncommentIndex += offset;
					}
					if (commentIndex >= 0) {
						commentIndex += offset;
					}
				}
			}

			CharSequence uncommented = line;
			if (ps.blockComment && commentIndex >= 0) {
				// If we are in a block comment and a comment end marker is
				// encountered, cut the line up to the marker and continue as
				// usual.
				uncommented = StringUtilities.subSequence(line, commentIndex + "*/".length());
				semicolonIndex -= commentIndex + "*/".length();
				ps.blockComment = false;
			}
			// The whole line is still inside a block comment and is recorded as a non-code line
			// with a "; " prefix.
			if (ps.blockComment) {
				lines.add(new RGBDSSourceLine(-1, lineNumber, sourceFile, "; " + line));
				return;
			}

			// Cut the line up to the semicolon
			CharSequence code = StringUtilities.trim(semicolonIndex >= 0
				? StringUtilities.subSequence(uncommented, 0, semicolonIndex) : uncommented);

			// If the line is blank...
			if (StringUtilities.isEmpty(code)) {
				// While a loop body is open, blank and comment-only lines are buffered too, so
				// each repetition reproduces them.
				if (!pendingLines.isEmpty()) {
					pendingLines.add(new RGBDSSourceLine(line));
				} else {
					lines.add(new RGBDSSourceLine(line));
				}
				return;
			}
			if (uncommentIndex >= 0) {
				// If a block comment start marker is encountered, cut the line
				int cut = uncommentIndex - 1 - (line.length() - uncommented.length());
				code = StringUtilities.trim(StringUtilities.subSequence(uncommented, 0, Math.max(0, cut)));
			}
			ps.blockComment = uncommentIndex >= 0 && commentIndex < 0;
			// A line that opens a block comment is recorded as a non-code line and the method
			// returns.
			if (ps.blockComment) {
				lines.add(new RGBDSSourceLine(-1, lineNumber, sourceFile, line));
				return;
			}
			if (StringUtilities.isEmpty(code)) {
				lines.add(new RGBDSSourceLine(-1, lineNumber, sourceFile, line));
				return;
			}

			// If the line ends with a backslash...
			if (code.charAt(code.length() - 1) == '\\') {
				// Continue it with the next line
				ps.lineContinuation = code.subSequence(0, code.length() - 1);
				// A trailing backslash stores the code without it (the ';' comment is already cut
				// off) as continuation; the next line is appended right after it with no
				// separator.
				return;
			}
			// Not line continuation, forget about the previous line
			ps.lineContinuation = null;

			// Keyword of the trimmed code, or null when the line doesn't start with one.
			Keyword command = (Keyword)keywordTrie.get(code);
			// MACRO and ENDM are recognised only outside a skipped conditional branch.
			if (!ps.skipToNextIfPart) {
				// ENDM registers the recorded macro under its name, and a later definition with
				// the same name replaces it.
				if (command == Keyword.ENDM) {
					if (ps.currentMacro != null) {
						macros.put(SubCharSequence.from(ps.currentMacro.getName()), ps.currentMacro);
					} else {
						System.err.println("ENDM encountered before encountering a MACRO head");
					}
					ps.currentMacro = null;
					lines.add(new RGBDSSourceLine(-1, lineNumber, sourceFile, line));
					return;
				} else if (command == Keyword.MACRO) {
					// The macro name is the text from just after the keyword to the end of the
					// first word that follows it; the rest of the line is ignored.
					int firstWordStart = "MACRO".length();
					while (
						firstWordStart < code.length()
						&& code.charAt(firstWordStart) <= ' '
					) {
						firstWordStart++;
					}
					int firstWordEnd = firstWordStart;
					while (
						firstWordEnd < code.length()
						&& code.charAt(firstWordEnd) > ' '
					) {
						firstWordEnd++;
					}
					CharSequence name = StringUtilities.subSequence(code, "MACRO".length(), firstWordEnd);
					// MACRO definitions don't have any arguments on the first line
					ps.currentMacro = new Macro(name, new CharSequence[0]);

					// The MACRO line itself is recorded as non-code.
					lines.add(new RGBDSSourceLine(-1, lineNumber, sourceFile, line));
					return;
				}
			}
			// While recording a macro, every line, conditionals included, is stored raw and
			// unexpanded and also emitted as non-code; it is expanded only when the macro is
			// called.
			if (ps.currentMacro != null) {
				RGBDSSourceLine newLine = new RGBDSSourceLine(-1, lineNumber, sourceFile, line);
				lines.add(newLine);
				ps.currentMacro.addLine(newLine);
				return;
			}

			// A REPT or FOR is buffering: each line is collected until the ENDR that matches the
			// first buffered head.
			if (!ps.skipToNextIfPart && !pendingLines.isEmpty()) {
				if (command == Keyword.ENDR) {
					// Starting at -1, each buffered REPT/FOR head adds 1 and each buffered ENDR
					// subtracts 1. [REPT 3, nop] gives 0, so this ENDR closes the loop. [REPT 2,
					// REPT 3, nop] gives 1, so this ENDR is buffered as the inner one, and the
					// next ENDR sees 0.
					int depth = -1;
					for (Z80SourceLine sl : pendingLines) {
						CharSequence pendingLine = StringUtilities.trim(sl.toString());
						if (!StringUtilities.isEmpty(pendingLine)) {
							if (StringUtilities.equalsIgnoreCase(pendingLine, Keyword.ENDR.toString())) {
								depth--;
							} else if (StringUtilities.startsWithIgnoreCase(pendingLine, Keyword.REPT.toString())
									|| StringUtilities.startsWithIgnoreCase(pendingLine, Keyword.FOR.toString())) {
								depth++;
							}
						}
					}

					if (depth <= 0) {
						// Remove the REPT or FOR line
						CharSequence rept = StringUtilities.trim(pendingLines.remove(0).toString());
						boolean isRept = StringUtilities.startsWithIgnoreCase(rept, Keyword.REPT.toString());
						boolean isFor = !isRept;
						final int operandsOffset;
						if (isRept) {
							operandsOffset = Keyword.REPT.toString().length();
						} else {
							operandsOffset = Keyword.FOR.toString().length();
						}
						// Get the loop count and bounds
						CharSequence[] args = splitOperands(SubCharSequence.from(rept, operandsOffset, rept.length()));
						// REPT n has one operand, giving range 0..n with step 1. FOR V, n has two,
						// giving 0..n. FOR V, a, b gives a..b, and a fourth operand sets the step.
						// The maximum is always the last of up to three bounds.
						int step = EVALUATION_FAILED;
						int minimum = EVALUATION_FAILED;
						int maximum = EVALUATION_FAILED;
						try {
							if (args.length == 4) {
								step = evaluateExpression(expressionEvaluator, args[3]);
							} else {
								step = 1;
							}
							if (args.length >= 3) {
								minimum = evaluateExpression(expressionEvaluator, args[1]);
							} else {
								minimum = 0;
							}
							maximum = evaluateExpression(expressionEvaluator, args[args.length == 4 ? 2 : args.length - 1]);
						} catch (AbortException ex) {
							// Other failures are printed and leave the values at
							// EVALUATION_FAILED, which makes the count negative below.
							throw ex;
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						int count;
						if (minimum == EVALUATION_FAILED || maximum == EVALUATION_FAILED || step == EVALUATION_FAILED) {
							count = EVALUATION_FAILED;
						} else {
							// Iterations run from minimum up to but excluding maximum. FOR
							// V,0,10,3 gives (10-0-1)/3+1 = 4 (0,3,6,9). REPT 0 gives -1/1+1 = 0.
							// FOR V,10,0,-2 gives (10-0-1)/2+1 = 5 (10 down to 2).
							count = step >= 0
								?
								(maximum - minimum - 1) / step + 1
								:
								(minimum - maximum - 1) / -step + 1;
						}
						// With an unknown count the head stays a plain line; otherwise it is
						// recorded commented out and the expansion follows.
						if (count < 0) {
							lines.add(new RGBDSSourceLine(rept));
						} else {
							lines.add(new RGBDSSourceLine("; " + rept));
						}

						List<Z80SourceLine> repeated = new ArrayList<>();

						// Do the repetitions
						if (isRept && pendingLines.size() == 1) {
							// A one-line REPT body is expanded line by line or collapsed into a
							// single repeated line.
							Z80SourceLine repeatedLine = pendingLines.remove(0);
							// With an unknown count the body and ENDR are emitted verbatim,
							// without assembling anything.
							if (count < 0) {
								lines.add(new RGBDSSourceLine(repeatedLine.toString()));
								lines.add(new RGBDSSourceLine(line));
								return;
							}
							int level = nestingLevel + 1;
							if (count != 0) {
								// The first repetition is parsed normally; `repeated` acts as this
								// loop's own pending-line buffer.
								readLine(ps, repeatedLine.getLineNumber(), repeatedLine.getFile(), repeatedLine.toString(),
									repeated, macroArgs, level);
							}
							// Takes the line the first repetition just appended, which the
							// collapse path turns into one line with a repeat count.
							RGBDSSourceLine secondLastLine = (RGBDSSourceLine)lines.get(lines.size() - 1);
							// For more than MAX_CONCAT_LENGTH repetitions, the commented head two
							// entries back becomes a plain line again and the parsed line is
							// replaced by its repeated form; the first pass already counted one
							// copy, so count 2000 of a 1-byte line adds 1999 more.
							if (count > MAX_CONCAT_LENGTH) {
								lines.set(lines.size() - 2, new RGBDSSourceLine(rept));
								lines.set(lines.size() - 1, secondLastLine.repeatLine(count));
								ps.sectionSize += secondLastLine.getSize() * (count - 1);
								lines.add(new RGBDSSourceLine(line));
							} else {
								// Otherwise the body is parsed count-1 more times, each adding its
								// own line and size.
								for (int i = 1; i < count; i++) {
									readLine(ps, repeatedLine.getLineNumber(), repeatedLine.getFile(), repeatedLine.toString(),
										repeated, macroArgs, level);
								}
								lines.add(new RGBDSSourceLine("; " + line));
							}
							return;
						}

						// FOR..ENDR or a REPT..ENDR with multiple lines in its body
						ps.shouldBreak = false;
						// Multi-line bodies are replayed whole per iteration; a FOR defines its
						// variable as a decimal string before each iteration, and "\@" in the body
						// is replaced by the loop value.
						CharSequence forVarName = isFor ? args[0] : null;
						int loopVarValue = minimum;
						while (count-- > 0) {
							if (forVarName != null) {
								addDefinition(forVarName, Integer.toString(loopVarValue), definitions);
							}
							for (Z80SourceLine sl : pendingLines) {
								readLine(ps, sl.getLineNumber(), sl.getFile(),
									sl.toString().replace("\\@", Integer.toString(loopVarValue)),
									repeated, macroArgs, nestingLevel + 1);
								// BREAK inside the body stops the current iteration and all
								// remaining ones.
								if (ps.shouldBreak) {
									count = 0;
									ps.shouldBreak = false;
									break;
								}
							}
							// The loop value advances by step even for REPT, where it only feeds
							// "\@".
							loopVarValue += step;
						}
						// Drops the FOR variable after the loop; for REPT the key is null.
						definitions.remove(forVarName);
						pendingLines.clear();

						lines.add(new RGBDSSourceLine("; " + line));
						return;
					}
				}

				// Lines inside an open loop body, including nested heads and inner ENDRs, are
				// buffered with their position for replay.
				pendingLines.add(new RGBDSSourceLine(lineNumber, sourceFile, line));
				return;
			}

			// Resolve which condition is active
			if (command != null) {
				// Conditional directives are handled before the skip check, so they are still
				// tracked inside skipped branches.
				switch (command) {
				case FAIL:
					// FAIL inside a condition marks the rest of the branch as skipped.
					if (ps.inCondition) {
						ps.skipToNextIfPart = true;
					}
					lines.add(new RGBDSSourceLine(-1, lineNumber, sourceFile, line));
					return;

				case ELIF:
					// ELIF is evaluated like an IF only when no earlier branch was taken and no IF
					// opened inside a skipped branch is pending; otherwise everything up to ENDC
					// is skipped.
					if (ps.skipToNextIfPart && !ps.skipToEndIfPart && ps.nestedIfs <= 0) {
						// No earlier branch was taken, evaluate this condition
						// like an IF
						ps.skipToNextIfPart = false;
					} else {
						lines.add(new RGBDSSourceLine(-1, lineNumber, sourceFile, line));
						ps.skipToNextIfPart = true;
						ps.skipToEndIfPart = true;
						return;
					}
					//fall through
				case IF:
					// Inside a skipped branch, an IF only raises nestedIfs, so its ENDC does not
					// end the outer condition.
					ps.inCondition = true;
					if (ps.skipToNextIfPart) {
						// Don't evaluate the condition if we're in a block
						// we're not going to execute anyway
						ps.nestedIfs++;
					} else {
						CharSequence statement;
						// Strips the keyword, following whitespace and one pair of enclosing
						// parentheses, so "IF (X > 1)" yields "X > 1".
						int firstWhiteSpaceIndex = command.toString().length();
						while (firstWhiteSpaceIndex < code.length() && code.charAt(firstWhiteSpaceIndex) <= ' ') {
							firstWhiteSpaceIndex++;
						}
						if (code.charAt(firstWhiteSpaceIndex) == '('
								&& code.charAt(code.length() - 1) == ')') {
							statement = code.subSequence(firstWhiteSpaceIndex + 1, code.length() - 1);
						} else {
							statement = code.subSequence(firstWhiteSpaceIndex, code.length());
						}

						// Evaluate the expression inside the IF statement
						CharSequence[] ifArgs = splitOperands(statement);
						// DEF(name) checks only the definitions map. skipToNextIfPart becomes
						// defined XOR (statement doesn't start with '!'): "DEF(FOO)" with FOO
						// defined gives true ^ true = false, so the branch is taken.
						if (StringUtilities.startsWithIgnoreCase(ifArgs[0], Keyword.DEF.toString())
								|| StringUtilities.startsWithIgnoreCase(ifArgs[0], "!" + Keyword.DEF)) {
							int b = StringUtilities.indexOf(ifArgs[0], '(') + 1;
							if (b > 0) {
								ps.skipToNextIfPart = definitions.containsKey(
									SubCharSequence.from(ifArgs[0].subSequence(b, ifArgs[0].length() - 1))) ^ statement.charAt(0) != '!';
							}
							lines.add(new RGBDSSourceLine(-1, lineNumber, sourceFile, line));
							return;
						}

						// Definitions are looked up for every token and STR/HIGH/LOW calls are
						// resolved before evaluation.
						CharSequence inlined = inlineFunctionCalls(inlineDefinitions(statement, definitions, definitions),
							expressionEvaluator, ps.charmap);
						ifArgs = splitOperands(inlined);
						// ISCONST(x) takes the branch only when the inlined argument parses as a
						// plain decimal integer.
						if (StringUtilities.startsWithIgnoreCase(ifArgs[0], "ISCONST")) {
							int b = StringUtilities.indexOf(ifArgs[0], '(') + 1;
							if (b >= 0) {
								int e = StringUtilities.indexOf(ifArgs[0], ')', b);
								if (e >= 0) {
									CharSequence arg = StringUtilities.trim(inlined.subSequence(b, e));
									try {
										Integer.parseInt(arg.toString());
										ps.skipToNextIfPart = false;
									} catch (NumberFormatException ex) {
										ps.skipToNextIfPart = true;
									}
									lines.add(new RGBDSSourceLine(-1, lineNumber, sourceFile, line));
									return;
								}
							}
						}

						// Only the first operand is evaluated. Nonzero takes the branch, and
						// EVALUATION_FAILED is nonzero, so a condition with an unknown identifier
						// counts as true.
						int conditionSolution = evaluateExpression(expressionEvaluator, ifArgs[0]);
						if (conditionSolution != 0) {
							ps.skipToNextIfPart = false;
						} else {
							ps.skipToNextIfPart = true;
						}
					}
					lines.add(new RGBDSSourceLine(-1, lineNumber, sourceFile, line));
					return;

				case ELSE:
					// ELSE flips the skip state only at the outer level and only when no ELIF
					// already closed the condition.
					if (!ps.skipToEndIfPart && ps.nestedIfs == 0) {
						ps.skipToNextIfPart = !ps.skipToNextIfPart;
					}
					lines.add(new RGBDSSourceLine(-1, lineNumber, sourceFile, line));
					return;

				case ENDC:
					// With nestedIfs at 0 the condition ends and all flags reset; otherwise the
					// count only drops by one (2 becomes 1) and skipping continues.
					if (ps.nestedIfs == 0 || ps.nestedIfs-- == 0) {
						ps.skipToNextIfPart = false;
						ps.skipToEndIfPart = false;
						ps.inCondition = false;
					}
					lines.add(new RGBDSSourceLine(-1, lineNumber, sourceFile, line));
					return;
				}
			}

			// Everything else in a skipped branch is recorded without parsing, so REPT, MACRO and
			// definitions there have no effect.
			if (ps.skipToNextIfPart) {
				lines.add(new RGBDSSourceLine(-1, lineNumber, sourceFile, line));
				return;
			}

			// Definitions and labels preprocessing
			if (command != null) {
				switch (command) {
				// DEF/REDEF first try the assignment form on the text after the keyword; otherwise
				// "DEF X EQU 5" splits into [DEF, X, EQU, 5] and the keyword is dropped.
				case DEF:
				case REDEF:
					if (StringUtilities.indexOf(code, '=') >= 0 &&
							parseDefinitions(ps, lineNumber, sourceFile, line, SubCharSequence.from(code, command.toString().length(), code.length()), false, nestingLevel)) {
						return;
					}

					CharSequence[] defArgs = splitOperands(code);

					parseDefinition(Arrays.copyOfRange(defArgs, 1, defArgs.length), definitions, equs, expressionEvaluator);
					lines.add(new RGBDSSourceLine(line));
					return;

				case SECTION:
					// A new SECTION closes the open one with its accumulated size; its end index
					// is the current list size, because this line is not added yet.
					ps.ramSectionDefinition = false;
					// Close the previous section, if there was one
					if (ps.currentSection != null) {
						Section s = ps.currentSection;
						CharSequence n = s.getName();
						ps.currentSection = null;
						sections.add(new Section(n, s.getMode(), ps.sectionSize, s.getOrg(), s.getBank(), s.getBegin(), lines.size()));
					}

					// Get the section arguments
					CharSequence[] sectionArgs = splitOperands(inlineDefinitions(code, definitions, definitions));
					// sectionArgs[0] is the keyword, then the name, optionally preceded by
					// FRAGMENT, and then the memory type.
					int offset = sectionArgs.length > 1 && StringUtilities.equalsIgnoreCase(sectionArgs[1], "FRAGMENT") ? 2 : 1;
					// With no type the line is recorded and no section is opened, leaving
					// currentSection null.
					if (sectionArgs.length > offset + 1) {
						// Any type not starting with ROM is treated as RAM: no section is tracked,
						// and the following lines are read as definitions until the next SECTION.
						if (!StringUtilities.startsWithIgnoreCase(sectionArgs[offset + 1], "ROM")) {
							ps.ramSectionDefinition = true;
							lines.add(new RGBDSSourceLine(-1, lineNumber, sourceFile, line));
							return;
						}
						// Removes the surrounding quotes from a quoted section name.
						CharSequence name = sectionArgs[offset].charAt(0) == '"'
							? sectionArgs[offset].subSequence(1, sectionArgs[offset].length() - 1)
							: sectionArgs[offset];
						int org = -1;
						// Get ORG
						if (StringUtilities.indexOf(sectionArgs[offset + 1], '[') >= 0) {
							// Reads an address in brackets on the type, as in ROMX[$4000], or else
							// from the next operand when that is not BANK or ALIGN; evaluation
							// errors leave org at -1.
							try {
								org = evaluateExpression(expressionEvaluator, sectionArgs[offset + 1].subSequence(StringUtilities.indexOf(sectionArgs[offset + 1], '[') + 1, sectionArgs[offset + 1].length() - 1));
							} catch (Exception ex) {
							}
						} else if (sectionArgs.length > offset + 2
								&& !StringUtilities.startsWithIgnoreCase(sectionArgs[offset + 2], "BANK")
								&& !StringUtilities.startsWithIgnoreCase(sectionArgs[offset + 2], "ALIGN")) {
							try {
								org = evaluateExpression(expressionEvaluator, sectionArgs[offset + 2].subSequence(StringUtilities.indexOf(sectionArgs[offset + 2], '[') + 1, sectionArgs[offset + 2].length() - 1));
							} catch (Exception ex) {
							}
						}
						// Get BANK
						int bank = 0;
						Section.Mode mode = null;
						// The bank comes from "BANK n" or "BANK[n]", and finding one sets mode
						// FREE.
						for (int i = offset + 2; i < sectionArgs.length; i++) {
							if (StringUtilities.equalsIgnoreCase(sectionArgs[i], "BANK") && i + 1 < sectionArgs.length) {
								try {
									bank = evaluateExpression(expressionEvaluator, sectionArgs[i + 1]);
									mode = Section.Mode.FREE;
								} catch (Exception ex) {
								}
							} else if (StringUtilities.startsWithIgnoreCase(sectionArgs[i], "BANK[")) {
								try {
									bank = evaluateExpression(expressionEvaluator, sectionArgs[i].subSequence("BANK[".length(), sectionArgs[i].length() - 1));
									mode = Section.Mode.FREE;
								} catch (Exception ex) {
								}
							}
						}

						// A known org forces SUPERFREE; without one, org is 0 and the mode is FREE
						// only when a bank was found.
						if (org >= 0) {
							mode = Section.Mode.SUPERFREE;
						} else {
							org = 0;
						}
						if (mode == null) {
							mode = Section.Mode.SUPERFREE;
						}
						// The section begins at this line's index, since the SECTION line is
						// appended next, and its size restarts at 0.
						ps.currentSection = new Section(name, mode, 0, org, bank, lines.size(), lines.size());
						ps.sectionSize = 0;
					}
					lines.add(new RGBDSSourceLine(line));
					return;

				case PURGE:
					// RGBDS allows purging of more than one definition
					CharSequence[] purgeArgs = splitOperands(code);
					// Removes each listed name from both maps.
					for (int i = 1; i < purgeArgs.length; i++) {
						definitions.remove(purgeArgs[i]);
						equs.remove(purgeArgs[i]);
					}
					lines.add(new RGBDSSourceLine(line));
					return;

				case CHARMAP:
					// CHARMAP "key", value: quoted values are mapped through the current charmap
					// and their quotes replaced by single quotes.
					CharSequence[] charmapArgs = splitOperands(code);
					for (int i = 2; i < charmapArgs.length; i++) {
						if (charmapArgs[i].charAt(0) == '"') {
							charmapArgs[i] = ps.charmap.map(charmapArgs[i].toString()).replace('"', '\'');
						}
					}
					// Words after the second are joined back with spaces into one expression, and
					// the result is stored as a char under the key without quotes; CHARMAP "A",
					// 128 maps "A" to char 128.
					if (charmapArgs.length >= 3) {
						for (int i = 3; i < charmapArgs.length; i++) {
							charmapArgs[2] = StringUtilities.concat(
								StringUtilities.concat(charmapArgs[2], " "),
								charmapArgs[i]);
						}
						ps.charmap.put(
							charmapArgs[1].subSequence(1, charmapArgs[1].length() - 1).toString(),
							(char)evaluateExpression(expressionEvaluator, charmapArgs[2]));
					}
					lines.add(new RGBDSSourceLine(line));
					return;

				case NEWCHARMAP:
					CharSequence[] ncArgs = splitOperands(code);
					// NEWCHARMAP name[, base] creates the map, or reuses an existing one with that
					// name, and selects it.
					ps.newCharmap(ncArgs[1].toString(), ncArgs.length > 2 ? ncArgs[2].toString() : null);
					lines.add(new RGBDSSourceLine(line));
					return;

				case SETCHARMAP:
					// An unknown name leaves the current charmap selected.
					ps.setCharmap(splitOperands(code)[1].toString());
					lines.add(new RGBDSSourceLine(line));
					return;

				case PUSHC:
					// Saves the current charmap; POPC restores it.
					ps.pushCharmap();
					lines.add(new RGBDSSourceLine(line));
					return;

				case POPC:
					// ArrayDeque.pop throws on an empty stack, and the catch at the end of
					// readLine records the failure.
					ps.popCharmap();
					lines.add(new RGBDSSourceLine(line));
					return;

				case SHIFT:
					int shiftAmountOffset = Keyword.SHIFT.toString().length();
					// A character after SHIFT below '0', such as a space, means an amount
					// expression follows; a bare SHIFT shifts by 1.
					macroArgs.shiftBy(code.length() > shiftAmountOffset && code.charAt(shiftAmountOffset) < '0'
						? evaluateExpression(expressionEvaluator, code.subSequence(shiftAmountOffset, code.length()))
						: 1);
					lines.add(new RGBDSSourceLine(-1, lineNumber, sourceFile, line));
					return;

				case REPT:
				case FOR:
					// Starts buffering a loop body. The head gets equs and definitions inlined and
					// functions resolved now, so the bounds use the values current at the head.
					pendingLines.add(new RGBDSSourceLine(
						inlineFunctionCalls(
							inlineDefinitions(line, definitions, equs),
							expressionEvaluator, ps.charmap)));
					return;

				case BREAK:
					// Sets the flag that the loop replay checks after each body line.
					ps.shouldBreak = true;
					lines.add(new RGBDSSourceLine(-1, lineNumber, sourceFile, line));
					return;

				case PUSHS:
					// Only the Section object is saved, and it may be null; sectionSize keeps
					// running from its current value.
					sectionStack.push(ps.currentSection);
					ps.currentSection = null;
					lines.add(new RGBDSSourceLine(line));
					return;

				case POPS:
					// Closes the current section before restoring the pushed one.
					if (ps.currentSection != null) {
						Section s = ps.currentSection;
						CharSequence n = s.getName();
						sections.add(new Section(n, s.getMode(), ps.sectionSize, s.getOrg(), s.getBank(), s.getBegin(), lines.size()));
					}
					ps.currentSection = sectionStack.pop();
					lines.add(new RGBDSSourceLine(line));
					return;
				}
			}
			// Both maps are ps.equs here, so only EQUS strings are expanded. The first token is
			// left alone when the line starts with a keyword, and passing ps enables the token
			// cache and the newline flag.
			CharSequence lineWithoutEqu = inlineDefinitions(code, equs, equs, command != null, false, ps);
			// Looked up again because an EQUS may expand into a directive.
			Keyword expandedCommand = (Keyword)keywordTrie.get(lineWithoutEqu);
			int macroNameStart = 0;
			// Set once a label followed by ':' or ' ' has been removed, and used below to keep the
			// label in a macro call's output.
			boolean labelHasColon = false;
			if (expandedCommand == null) {
				// If we don't have a keyword, try to handle a possible label
				if (StringUtilities.isEmpty(lineWithoutEqu)) {
					// If we just had a blank line before removing the equ
					// definitions, leave it unprocessed
					lines.add(new RGBDSSourceLine(line));
					return;
				}
				// Removes one or more leading labels; the loop repeats while another "name:"
				// follows.
				while (true) {
					// The raw line's first character tells whether the label starts in the first
					// column, which parseLabel uses to accept labels without a colon.
					CharSequence label = parseLabel(lineWithoutEqu, line.charAt(0) > ' ');
					int len = label.length();
					while (len < lineWithoutEqu.length() && lineWithoutEqu.charAt(len) <= ' ') {
						len++;
					}
					// A label needs a following ':' unless it starts with '.'; otherwise len
					// becomes -1.
					if (lineWithoutEqu.charAt(0) != '.' && (len == lineWithoutEqu.length() || lineWithoutEqu.charAt(len) != ':')) {
						// Not followed by a colon
						len = -1;
					}
					CharSequence labelWithoutColon = len >= 0 ? label : "";
					// Without a colon-label, the first word may be a macro name (or the whole text
					// is a known macro), so the end of that word is kept for the macro scan below.
					if (len < 0 && (labelWithoutColon.length() == 0 || macros.containsKey(SubCharSequence.from(lineWithoutEqu)))) {
						// The first word may be a macro name
						macroNameStart = label.length();
					} else {
						// It was a label
						len = labelWithoutColon.length();
						// Skips colons, spaces and tabs after the label; any skipped character
						// marks the label as removed.
						while (len < lineWithoutEqu.length() && ": \t".indexOf(lineWithoutEqu.charAt(len)) >= 0) {
							len++;
						}
						if (len > 0) {
							labelHasColon = true;
						}
						// The code without the label
						lineWithoutEqu = StringUtilities.subSequence(lineWithoutEqu, len);
						// If the rest of the line is a MACRO declaration...
						if (StringUtilities.equalsIgnoreCase(lineWithoutEqu, Keyword.MACRO.toString())) {
							// "name: MACRO" starts recording a macro named by the label.
							ps.currentMacro = new Macro(labelWithoutColon, new CharSequence[0]);
							lines.add(new RGBDSSourceLine(-1, lineNumber, sourceFile, line));
							return;
						}
						// Another ':' after an identifier character means a further label, e.g.
						// "a: b: nop" loops once more.
						if (StringUtilities.indexOf(lineWithoutEqu, ':') >= 0
								&& Character.isJavaIdentifierPart(lineWithoutEqu.charAt(StringUtilities.indexOf(lineWithoutEqu, ':') - 1))) {
							// Another label follows
							continue;
						}
					}

					// A label-only line leaves one character or none and is recorded unparsed;
					// inside a RAM section it is marked as non-code.
					if (lineWithoutEqu.length() <= 1) {
						// If the remaining code is empty or too short to be a
						// actual instruction or directive, leave it unprocessed
						if (ps.ramSectionDefinition) {
							lines.add(new RGBDSSourceLine(-1, lineNumber, sourceFile, line));
						} else {
							lines.add(new RGBDSSourceLine(line));
						}
						return;
					}
					break;
				}
			}

			// Check for more commands
			if (expandedCommand == null) {
				// The keyword check is repeated on the text after the labels.
				expandedCommand = (Keyword)keywordTrie.get(lineWithoutEqu);
			}
			// These directives are recorded without being evaluated.
			if (expandedCommand == Keyword.ASSERT || expandedCommand == Keyword.WARN || expandedCommand == Keyword.EXPORT) {
				lines.add(new RGBDSSourceLine(line));
				return;
			}

			if (expandedCommand == null) {
				int j;
				// A macro name consists of Java identifier characters and '#', scanned from
				// macroNameStart.
				for (j = macroNameStart;
						j < lineWithoutEqu.length()
						&& (Character.isJavaIdentifierPart(lineWithoutEqu.charAt(j))
							|| lineWithoutEqu.charAt(j) == '#');
						j++);
				Macro macro = macros.get(SubCharSequence.from(lineWithoutEqu, 0, j));
				if (macro != null) {
					// callCount is 0 for a macro's first call and increments by 1 with each later
					// call; it feeds \@.
					Integer callCount = macroCalls.get(SubCharSequence.from(macro.getName()));
					callCount = callCount == null ? 0 : callCount + 1;
					macroCalls.put(SubCharSequence.from(macro.getName()), callCount);
					int labelEnd;
					// With a label, the raw line is searched for the first ':' within the first
					// word so the label can be kept; if none is found labelEnd is -1.
					if (labelHasColon) {
						for (labelEnd = 0; labelEnd < line.length() && line.charAt(
							labelEnd) > ' ' && line.charAt(labelEnd) != ':'; labelEnd++);
						if (labelEnd >= line.length() || line.charAt(labelEnd) != ':') {
							labelEnd = -1;
						}
					} else {
						labelEnd = -1;
					}
					CharSequence macroCode = StringUtilities.subSequence(line, labelEnd + 1, line.length());
					int indent;
					for (indent = 0; indent < macroCode.length() && macroCode.charAt(indent) <= ' '; indent++);
					CharSequence macroIndent;
					if (labelHasColon) {
						// Pad the indentation to where the label ended
						StringBuilder sb = new StringBuilder(StringUtilities.subSequence(macroCode, 0, indent));
						// Widens the indentation so expanded lines start after the label: "lbl:
						// MAC x" gives labelEnd 3 and indent 1, so the padding grows to 5 spaces.
						while (sb.length() < indent + labelEnd + 1) {
							sb.append(' ');
						}
						macroIndent = sb.toString();
					} else {
						macroIndent = StringUtilities.subSequence(macroCode, 0, indent);
					}
					// The call line is recorded commented out, with the label kept before the ';'
					// and one indent character dropped so the columns stay aligned.
					lines.add(new RGBDSSourceLine(StringUtilities.concat(
						labelEnd >= 0
							? StringUtilities.concat(StringUtilities.subSequence(line, 0, labelEnd + 1), ";")
							: ";",
						indent > 0 ? StringUtilities.subSequence(macroCode, 1) : macroCode)));

					// The arguments are the operands after the name: "MAC 1, 2" gives j = 3 and
					// arguments [1, 2].
					MacroArgs mArgs = new MacroArgs(splitOperands(StringUtilities.subSequence(lineWithoutEqu, j)), callCount);
					for (Z80SourceLine macroLine : macro.getLines()) {
						// Each stored body line gets the call's indentation and is parsed with
						// these arguments; the caller's pendingLines is passed on, so a loop head
						// inside the body buffers there.
						readLine(ps, macroLine.getLineNumber(), macroLine.getFile(), StringUtilities.concat(macroIndent, macroLine.toString()), pendingLines, mArgs, nestingLevel + 1);
					}
					// The trailing comment marks where the expansion ends.
					lines.add(new RGBDSSourceLine(";" + (
						StringUtilities.isEmpty(macroIndent)
						? macroIndent
						: macroIndent.toString().substring(1))
						+ "END OF " + macro.getName()));
					return;
				}
			}

			// An expanded EQUS contained a newline: the original line is commented out and each
			// part is parsed as its own line.
			if (ps.newLineEncountered) {
				ps.newLineEncountered = false;
				lines.add(new RGBDSSourceLine(";" + line));
				for (String l : lineWithoutEqu.toString().split("\n")) {
					readLine(ps, lineNumber, sourceFile, l, pendingLines, macroArgs, nestingLevel + 1);
				}
				int indent;
				// The indentation of the original line is reused for the closing comment.
				for (indent = 0; indent < line.length() && line.charAt(indent) <= ' '; indent++);
				StringBuilder sb = new StringBuilder(StringUtilities.subSequence(line, 0, indent));
				while (sb.length() < indent) {
					sb.append(' ');
				}
				String macroIndent = sb.toString();
				lines.add(new RGBDSSourceLine(";" + (
					StringUtilities.isEmpty(macroIndent)
					? macroIndent
					: macroIndent.substring(1))
					+ "END OF " + line));
				return;
			}

			// INCLUDE and INCBIN are fully handled there, even when the file can't be read.
			if (parseIncludeDirective(lineWithoutEqu, expandedCommand, lineNumber, sourceFile, line, ps,
					expressionEvaluator, nestingLevel)) {
				return;
			}

			if (expandedCommand == Keyword.RSRESET) {
				// RSRESET puts the RS counter back to "0".
				addDefinition("_RS", "0", definitions);
				lines.add(new RGBDSSourceLine(line));
				return;
			}
			if (expandedCommand == Keyword.RSSET) {
				// RSSET stores its operand text as the new _RS without evaluating it; other
				// operand counts fall through.
				CharSequence[] rsArgs = splitOperands(inlineDefinitions(lineWithoutEqu, definitions, equs, true, false, ps));
				if (rsArgs.length == 2) {
					addDefinition("_RS", rsArgs[1], definitions);
					lines.add(new RGBDSSourceLine(line));
					return;
				}
			}

			// Inside a RAM section lines count only as definitions (e.g. "X RB 1"); anything else
			// is recorded as non-code, and no size is added.
			if (ps.ramSectionDefinition) {
				if (!parseDefinitions(ps, lineNumber, sourceFile, line, lineWithoutEqu, false, nestingLevel)) {
					lines.add(new RGBDSSourceLine(-1, lineNumber, sourceFile, line));
				}
				return;
			}
			// DB/DW/DL/DS lines are sized and recorded there.
			if (parseDataDirective(lineWithoutEqu, lineNumber, sourceFile, line, ps)) {
				return;
			}

			// Full expansion: equs and definitions (the first token too unless a keyword starts
			// the text), then STR/HIGH/LOW calls.
			CharSequence fullLine = inlineFunctionCalls(
				inlineDefinitions(lineWithoutEqu, definitions, equs, expandedCommand != null, false, ps),
				expressionEvaluator, ps.charmap);
			// Picks the second space-separated word: "X EQU 5" gives "EQU"; with no second space
			// the check is skipped.
			int secondWordStart = StringUtilities.indexOf(fullLine, ' ') + 1;
			int secondWordEnd = secondWordStart > 0
				? StringUtilities.indexOf(fullLine, ' ', secondWordStart)
				: -1;
			if (secondWordEnd > secondWordStart) {
				// Check for definition or assembly instruction
				CharSequence word = SubCharSequence.from(fullLine, secondWordStart, secondWordEnd);
				// Assignment-like lines ("X = 5", EQU, SET, RB, RW) are tried as definitions
				// before assembling.
				if (
					word.length() == 1 && word.charAt(0) == '='
					||
					word.charAt(word.length() - 1) > ' '
					&& (StringUtilities.equalsIgnoreCase(word, Keyword.EQU.toString())
						|| StringUtilities.equalsIgnoreCase(word, Keyword.SET.toString())
						|| StringUtilities.equalsIgnoreCase(word, Keyword.RB.toString())
						|| StringUtilities.equalsIgnoreCase(word, Keyword.RW.toString())
					)
				) {
					if (parseDefinitions(ps, lineNumber, sourceFile, line, fullLine, false, nestingLevel)) {
						return;
					}
				}
			}

			Z80Instruction instruction;

			try {
				// A parenthesis after a space or comma gets a "0+" prefix
				instruction = assembler.assemble(fullLine.toString()
					.replaceAll("([ ,])\\(", "$10+\\("));

				lines.add(new RGBDSSourceLine(lineNumber, sourceFile, line, instruction));
				// The instruction's byte size is added to the open section.
				ps.sectionSize += instruction.getSize();
				return;
			} catch (ParseException ex) {
				// A line the assembler rejects is tried once more as a definition before the
				// exception is recorded.
				if (parseDefinitions(ps, lineNumber, sourceFile, line, fullLine, false, nestingLevel)) {
					return;
				}
				ps.addException(ex);
			} catch (Exception ex) {
				ps.addException(ex);
			}
		} catch (AbortException ex) {
			throw ex;
		} catch (RuntimeException ex) {
			// Any other runtime error is recorded and the loop buffer cleared, so a broken line
			// doesn't leave later lines buffered.
			ps.addException(ex);
			pendingLines.clear();
		}
		// Lines that failed to assemble still appear, as plain text lines.
		lines.add(new RGBDSSourceLine(line));
	}

	/**
	 * Tries to read the text as a definition and returns true when it recorded the line. Every
	 * call in this file passes parseAsInstruction as false.
	 */
	private static boolean parseDefinitions(ParsingState ps, int lineNumber, File sourceFile,
		CharSequence line, CharSequence lineWithoutEqu, boolean parseAsInstruction,
		int nestingLevel) {

		List<Z80SourceLine> lines = ps.lines;
		Map<SubCharSequence, CharSequence> definitions = ps.definitions;
		Map<SubCharSequence, CharSequence> equs = ps.equs;
		Z80Assembler assembler = ps.assembler;
		ExpressionEvaluator expressionEvaluator = ps.expressionEvaluator;
		try {
			// If there's no instruction, split on '='
			CharSequence[] split = splitOperands(lineWithoutEqu);
			int equalSignIndex = -1;
			// splitOperands glues "X = 5" into the single token "X=5"; a '=' past index 0 then
			// yields [X, =, 5].
			if (split.length == 1	&& (equalSignIndex = StringUtilities.indexOf(split[0], '=')) > 0) {
				char preceding =  split[0].charAt(equalSignIndex - 1);
				CharSequence s = split[0];
				split = new CharSequence[3];
				// A preceding operator makes a compound assignment: "X+=1" becomes [X, =, X+1].
				if (OPERATORS.indexOf(preceding) >= 0) {
					// If the '=' was preceded by an operator, apply the
					// operator to the current value
					split[0] = s.subSequence(0, equalSignIndex - 1);
					split[1] = s.subSequence(equalSignIndex, equalSignIndex + 1);
					split[2] = StringUtilities.concat(
						s.subSequence(0, equalSignIndex),
						s.subSequence(equalSignIndex + 1, s.length()));
				} else {
					split[0] = s.subSequence(0, equalSignIndex);
					split[1] = s.subSequence(equalSignIndex, equalSignIndex + 1);
					split[2] = s.subSequence(equalSignIndex + 1, s.length());
				}
				parseDefinition(split, definitions, equs, expressionEvaluator);
				lines.add(new RGBDSSourceLine(line));
				return true;
			}
			// Keyword form: [name, EQU|SET|EQUS|RB|RW|RL, value...].
			if (split.length >= 2 && (
				StringUtilities.equalsIgnoreCase(split[1], Keyword.SET.toString())
				|| StringUtilities.equalsIgnoreCase(split[1], Keyword.EQU.toString())
				|| StringUtilities.equalsIgnoreCase(split[1], Keyword.EQUS.toString())
				|| StringUtilities.equalsIgnoreCase(split[1], Keyword.RB.toString())
				|| StringUtilities.equalsIgnoreCase(split[1], Keyword.RW.toString())
				|| StringUtilities.equalsIgnoreCase(split[1], "RL")
			)) {
				parseDefinition(split, definitions, equs, expressionEvaluator);
				lines.add(new RGBDSSourceLine(line));
				return true;
			}
			if (parseAsInstruction && split.length > 1) {
				// Drops the first operand and assembles the rest, with "0+" put before every '('.
				lineWithoutEqu = StringUtilities.trim(lineWithoutEqu.subSequence(split[0].length(), lineWithoutEqu.length()));
				Z80Instruction instruction = assembler.assemble(lineWithoutEqu.toString().replace("(", "0+(")
				);
				lines.add(new RGBDSSourceLine(lineNumber, sourceFile, line, instruction));
				ps.sectionSize += instruction.getSize();
				return true;
			}
		} catch (ParseException ex) {
			// A parse failure is retried as a data directive.
			if (parseDataDirective(lineWithoutEqu, lineNumber, sourceFile, line, ps)) {
				return true;
			}
		} catch (Exception ex) {
		}
		// Any other exception counts as not handled.
		return false;
	}

	/**
	 * Reads the word after leading whitespace as a label. It returns "" when there is no
	 * label-start character, or when the line doesn't start with the label, the word isn't a local
	 * '.' label and it is followed by something other than ':'. With lineStartsWithLabel false, "
	 * foo: nop" gives "foo" and "  nop a" gives "".
	 */
	public static CharSequence parseLabel(CharSequence s, boolean lineStartsWithLabel) {
		int start = 0;
		int length = s.length();
		while (start < length && s.charAt(start) <= ' ') {
			start++;
		}
		int end = start;
		if (end < length) {
			if (isLabelStart(s.charAt(end++))) {
				while (end < length && isLabelPart(s.charAt(end))) {
					end++;
				}
			} else {
				// A first character that can't start a label moves end back so that end <= start.
				end--;
			}
		}
		if (end <= start) {
			return "";
		}
		if (!lineStartsWithLabel && s.charAt(start) != '.' && end < s.length() && s.charAt(end) != ':') {
			return "";
		}
		return SubCharSequence.from(s, start, end);
	}

	/**
	 * Letters, '_', '$' and other Java identifier starts, plus '.'.
	 */
	private static boolean isLabelStart(char ch) {
		return !Character.isJavaIdentifierStart(ch) && ch != '.' ? false : true;
	}

	/**
	 * Identifier parts plus '#', '@' and '.'.
	 */
	private static boolean isLabelPart(char ch) {
		return !Character.isJavaIdentifierPart(ch) && ch != '#' && ch != '@' && ch != '.' ? false : true;
	}

	/**
	 * Splits operands into tokens. Whitespace and commas separate them, quoted strings and bracket
	 * groups stay whole, and pieces joined by operators are glued back into one expression. "1 +
	 * 2, 3" gives ["1+2", "3"], and "ld a, [hl+]" gives ["ld", "a", "[hl+]"].
	 */
	private static CharSequence[] splitOperands(CharSequence lineOfTokens) {
		List<CharSequence> tokens = new ArrayList<>();
		int length = lineOfTokens.length();
		int tokenSplitIndex = 0;
		boolean isDelimiter;
		boolean previousWasDelimiter = false;
		char c;
		for (int i = 0; i < length; i++) {
			c = lineOfTokens.charAt(i);
			// A ';' ends the operands.
			if (c == ';') {
				// Comment
				addOperandToList(lineOfTokens, tokenSplitIndex, i, previousWasDelimiter, tokens);
				i = length;
				tokenSplitIndex = length;
			} else if (c == '"' && (i <= 0 || lineOfTokens.charAt(i - 1) != '\\')) {
				// Quoted string
				addOperandToList(lineOfTokens, tokenSplitIndex, i, previousWasDelimiter, tokens);
				// A quoted token keeps its quotes; an unterminated string throws
				// IllegalArgumentException.
				int end;
				if (i + 2 < length && lineOfTokens.charAt(i + 1) == '"' && lineOfTokens.charAt(i + 2) == '"') {
					// Multi-line string
					i += 2;
					// For a """ string the token starts at the last of the three opening quotes.
					end = i++;
					while (i + 2 < length && (lineOfTokens.charAt(i) != '"'
						|| lineOfTokens.charAt(i + 1) != '"'
						|| lineOfTokens.charAt(i + 2) != '"'
						|| lineOfTokens.charAt(i - 1) == '\\' && (i < 2 || lineOfTokens.charAt(i - 2) != '\\'))) {
						i++;
					}
				} else {
					end = i++;
					while (i < length && (lineOfTokens.charAt(i) != '"'
						|| lineOfTokens.charAt(i - 1) == '\\' && (i < 2 || lineOfTokens.charAt(i - 2) != '\\'))) {
						i++;
					}
				}
				// The loop ran past the end without finding the closing quote.
				if (i >= length) {
					throw new IllegalArgumentException("Missing closing quotation mark in " + lineOfTokens);
				}
				addOperandToList(lineOfTokens, end, i + 1, false, tokens);
				tokenSplitIndex = i + 1;
			} else {
				if (c == '(' || c == '[') {
					// Keep parenthesized and bracketed groups together; a
					// group right after an identifier stays part of it
					int closingChar = c == '(' ? ')' : ']';
					// A group right after an identifier character stays attached, so "BANK[1]" or
					// "HIGH(x)" is one token.
					if (i < 1 || !Character.isJavaIdentifierPart(lineOfTokens.charAt(i - 1))) {
						addOperandToList(lineOfTokens, tokenSplitIndex, i, previousWasDelimiter, tokens);
						tokenSplitIndex = i;
					}
					// Counts nesting of the same bracket kind and skips quoted strings, so "(a,
					// ")", b)" closes at the last ')'.
					int depth = 0;
					while (i < length) {
						char inner = lineOfTokens.charAt(i);
						if (inner == '"') {
							i++;
							while (i < length && (lineOfTokens.charAt(i) != '"'
								|| lineOfTokens.charAt(i - 1) == '\\'
									&& (i < 2 || lineOfTokens.charAt(i - 2) != '\\'))) {
								i++;
							}
						} else {
							if (inner == c) {
								depth++;
							} else if (inner == closingChar && --depth == 0) {
								break;
							}
						}
						i++;
					}
					// An unclosed group takes the rest of the line; the group is added as if not
					// after a comma.
					addOperandToList(lineOfTokens, tokenSplitIndex, Math.min(length, i + 1), previousWasDelimiter = false, tokens);
					tokenSplitIndex = i + 1;
				} else {
					// Default case
					// Characters that are neither identifier parts nor
					// operators split operands; a '$' starts a new operand
					isDelimiter = !Character.isJavaIdentifierPart(c)
					&& OPERATORS_AND_IDENTIFIER_SYMBOLS.indexOf(c) < 0
						|| c == '$' && tokenSplitIndex != i;
					// previousWasDelimiter is cleared once an operand is actually added, so a
					// comma affects only the operand right after it.
					if (isDelimiter) {
						// Ignore empty operands
						if (addOperandToList(lineOfTokens, tokenSplitIndex, i, previousWasDelimiter, tokens)) {
							previousWasDelimiter = false;
						}
						// Whitespace leaves the flag alone, so in "1, -2" the comma keeps "-2"
						// separate, while "1 -2" glues into "1-2".
						if (c > ' ') {
							previousWasDelimiter = c == ',';
						}
						// A '$' belongs to the next operand, so it is not skipped.
						tokenSplitIndex = c == '$' ? i : i + 1;
					}
				}
			}
		}
		// Add the last token, because technically the end of the line is also
		// a delimiter
		addOperandToList(lineOfTokens, tokenSplitIndex, length, previousWasDelimiter, tokens);
		// The end of the line also ends the last operand.
		return tokens.toArray(new CharSequence[tokens.size()]);
	}

	/**
	 * Adds the text between splitIndex and delimiterIndex as a new token, or glues it onto the
	 * previous one, and returns false only for empty text.
	 */
	private static boolean addOperandToList(CharSequence lineOfTokens, int splitIndex, int delimiterIndex,
			boolean previousWasDelimiter, List<CharSequence> tokens) {

		if (delimiterIndex > splitIndex) {
			CharSequence operand = StringUtilities.subSequence(lineOfTokens, splitIndex, delimiterIndex);
			CharSequence previousToken = tokens.isEmpty() ? null : tokens.get(tokens.size() - 1);
			// Glue only without a comma in between, when this text starts with an operator or the
			// previous token ends with one. A '%' followed by more characters is not glued, and
			// nothing is glued after EQU/RB/RW, so "X EQU -1" stays [X, EQU, -1].
			if (!tokens.isEmpty() // If there is a previous token
					&& !previousWasDelimiter // It wasn't separated by a comma
					&& (
						OPERATORS.indexOf(lineOfTokens.charAt(splitIndex)) >= 0 // Is an operator
						||
						previousToken != null
						&& OPERATORS.indexOf(previousToken.charAt(previousToken.length() - 1)
					) >= 0)
					&& (operand.length() <= 1 || operand.charAt(0) != '%') // Not a binary literal
					&& !StringUtilities.equalsIgnoreCase(previousToken, Keyword.EQU.toString())
					&& !StringUtilities.equalsIgnoreCase(previousToken, Keyword.RB.toString())
					&& !StringUtilities.equalsIgnoreCase(previousToken, Keyword.RW.toString())
				) {
				// After a trailing '%' a space is inserted: "7 % 3" becomes "7% 3", keeping the
				// '%' apart from the digits.
				if (previousToken != null && previousToken.charAt(previousToken.length() - 1) == '%') {
					tokens.set(tokens.size() - 1,
						StringUtilities.concat(tokens.get(tokens.size() - 1),
							StringUtilities.concat(" ", operand))
					);
				} else if (operand.charAt(0) == '+'
						&& StringUtilities.indexOf(previousToken, "<<") >= 0
					) {
					// A '+' after a token containing "<<" wraps that token in parentheses: "1<<2"
					// and "+3" become "(1<<2)+3".
					tokens.set(tokens.size() - 1,
						StringUtilities.concat("(",
							StringUtilities.concat(
								StringUtilities.concat(
									tokens.get(tokens.size() - 1),
									")"),
								operand)
					));
				} else {
					// Append to previous operand
					tokens.set(tokens.size() - 1,
						StringUtilities.concat(tokens.get(tokens.size() - 1), operand)
					);
				}
			} else {
				tokens.add(operand);
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Keys are wrapped as SubCharSequence to match the maps' key type.
	 */
	private static void addDefinition(CharSequence key, CharSequence value, Map<SubCharSequence, CharSequence> definitions) {

		definitions.put(SubCharSequence.from(key), value);
	}

	/**
	 * Looks up the first token in equs and the rest in definitions, with no token cache and no
	 * newline flag.
	 */
	private static CharSequence inlineDefinitions(CharSequence lineOfTokens, Map<SubCharSequence, CharSequence> definitions, Map<SubCharSequence, CharSequence> equs) {

		return inlineDefinitions(lineOfTokens, definitions, equs, false, false, null);
	}

	/**
	 * Replaces tokens of the text with mapped values. The tokens are split once from the incoming
	 * text, and offset converts their original indexes into the text as it grows or shrinks.
	 * skipFirst leaves the first token alone, braces mode replaces only {..} tokens, and ps
	 * enables the cache and the newline flag.
	 */
	private static CharSequence inlineDefinitions(CharSequence lineOfTokens,
			Map<SubCharSequence, CharSequence> definitions, Map<SubCharSequence, CharSequence> equs,
			boolean skipFirst, boolean insideInterpolatedBraces, ParsingState ps) {

		// An empty definitions map returns at once, even when equs has entries.
		if (definitions.isEmpty()) {
			return lineOfTokens;
		}

		int offset = 0;

		// The cached split is reused when the same text object was split last.
		List<SubCharSequence> tokens = (ps != null
			? ps.splitTokens(lineOfTokens)
			: splitTokens(lineOfTokens));
		CharSequence defString;
		CharSequence prependString;
		CharSequence appendString;
		Map<SubCharSequence, CharSequence> useEqus = equs;
		for (SubCharSequence token : tokens) {
			// The first token is looked up in equs, all others in definitions;
			// with skipFirst it is left alone, and inside interpolated braces
			// only braced tokens are replaced
			if (skipFirst || StringUtilities.isEmpty(token)
					|| insideInterpolatedBraces && token.charAt(0) != '{') {
				defString = null;
				skipFirst = false;
			} else {
				if (token.charAt(0) == '{') {
					// A "{d:x}"-style token looks up the name after the colon, and the format
					// letter is ignored.
					if (token.length() > 2 && token.charAt(2) == ':') {
						// Interpolation with a format prefix, like '{x:symbol}'
						defString = useEqus.get(token.subSequence(3, token.length() - 1));
						if (defString != null) {
							switch (token.charAt(1)) {
							default:
								break;
							}
						}
					} else if (token.length() > 1 && token.charAt(1) == '{') {
						// Inline expansion, like '{{val}}', which first
						// substitutes the inner-most definitions, then the
						// outer-most
						defString = useEqus.get(inlineDefinitions(token.subSequence(1, token.length() - 1), definitions, equs));
					} else {
						// "{name}" looks up the name without braces.
						defString = useEqus.get(token.subSequence(1, token.length() - 1));
					}
				} else if (token.length() == 2 && token.charAt(0) == '\\' && token.charAt(1) == 'n') {
					// Newline
					defString = "\n";
				} else {
					// Plain tokens are looked up as they are.
					defString = useEqus.get(token);
				}
			}
			if (defString != null) {
				prependString = lineOfTokens.subSequence(0, offset + token.getBeginIndex());
				appendString =  lineOfTokens.subSequence(offset + token.getEndIndex(), lineOfTokens.length());
				// Prevent too long expansions
				if (prependString.length() + defString.length() + appendString.length() < MAX_CONCAT_LENGTH) {
					// A replacement that would make the text MAX_CONCAT_LENGTH or longer is
					// skipped and the token stays.
					lineOfTokens = StringUtilities.concat(
						StringUtilities.concat(prependString, defString),
						appendString
					);
					// A 1-character token replaced by "1234" moves later token positions 3
					// characters right.
					offset += defString.length() - (token.getEndIndex() - token.getBeginIndex());
					// In readLine's equ pass both maps are ps.equs, so any EQUS value with a
					// newline raises the flag and readLine then splits the line.
					if (useEqus == equs && ps != null && StringUtilities.indexOf(defString, '\n') >= 0) {
						ps.newLineEncountered = true;
					}
				}
			}
			// Every token after the first uses definitions.
			useEqus = definitions;
		}
		return lineOfTokens;
	}

	/**
	 * Replaces macro-argument tokens using the cached token split of the line; outside a macro it
	 * returns the text unchanged.
	 */
	private static CharSequence inlineMacroArgs(CharSequence lineOfTokens, MacroArgs macroArgs, ParsingState ps) {

		if (macroArgs == null) {
			return lineOfTokens;
		}

		// offset maps token positions into the text after earlier replacements, as in
		// inlineDefinitions.
		int offset = 0;
		Map<SubCharSequence, CharSequence> definitions = ps.definitions;

		for (SubCharSequence t : ps.splitTokens(lineOfTokens)) {
			if (StringUtilities.isEmpty(t)) {
				continue;
			}
			CharSequence defString = null;
			// Check for substitutions
			if (NARGS.equals(t)) {
				// Number of macro arguments
				defString = Integer.toString(macroArgs.getNumberOfArgs());
			} else if (t.length() >= 2 && t.charAt(0) == '\\') {
				// Replace \@ with the number of successful calls to the macro
				if (t.charAt(1) == '@') {
					defString = Integer.toString(macroArgs.getCallCount());
				} else if (t.charAt(1) == '#') {
					// Replace with all the macro arguments
					defString = macroArgs.getAllArgs();
				} else if (t.charAt(1) == '<') {
					// "\<n>" expands definitions inside the brackets and parses the result as a
					// decimal argument number; text that isn't a number leaves the token.
					try {
						defString = macroArgs.getArg(Integer.parseInt(inlineDefinitions(
							t.subSequence(2, t.length() - 1),
							definitions,
							definitions).toString()));
					} catch (NumberFormatException ex) {
					}
				} else if (Character.isDigit(t.charAt(1))) {
					// A single digit selects the argument, e.g. "\2".
					defString = macroArgs.getArg(t.charAt(1) - '0');
					// A quoted argument inside a string gets escaped quotes: "say \1" with
					// argument "hi" in quotes becomes say \"hi\".
					if (defString != null && defString.length() > 0 && defString.charAt(0) == '"') {
						// A quoted argument inside a string gets escaped quotes
						int end = offset + t.getBeginIndex();
						// Counts unescaped quotes before the token to tell whether it lies inside
						// a string.
						boolean isInString = lineOfTokens.charAt(0) == '"';
						for (int j = 1; j < end; j++) {
							if (lineOfTokens.charAt(j) == '"' && lineOfTokens.charAt(j-1) != '\\') {
								isInString = !isInString;
							}
						}
						if (isInString) {
							defString = StringUtilities.concat("\\",
								StringUtilities.concat(
									defString.subSequence(0, defString.length() - 1),
									"\\\""));
						}
					}
				}
			}
			if (defString != null) {
				CharSequence prependString = lineOfTokens.subSequence(0, offset + t.getBeginIndex());
				CharSequence appendString =  lineOfTokens.subSequence(offset + t.getEndIndex(), lineOfTokens.length());
				lineOfTokens = StringUtilities.concat(
					StringUtilities.concat(prependString, defString),
					appendString
				);
				// Keeps later token positions aligned after the length change.
				offset += defString.length() - (t.getEndIndex() - t.getBeginIndex());
			}
		}

		return lineOfTokens;
	}

	/**
	 * Resolves string functions, LOW and HIGH in the text before evaluation. STR* calls are
	 * handled from the last one backwards, then every LOW, then only the last HIGH. Any
	 * unsupported form stops that phase and leaves the rest as is.
	 */
	private static CharSequence inlineFunctionCalls(CharSequence lineOfTokens, ExpressionEvaluator expressionEvaluator,
			RGBDSCharmap charmap) {

		int i;
		int b;
		int e;
		CharSequence result;
		CharSequence prependString;
		CharSequence appendString;
		CharSequence[] macroOperands;
		// Searches backwards for "STR", so a nested inner call to the right is replaced before the
		// outer one; after each replacement the search restarts from the new end.
		for (i = StringUtilities.lastIndexOfIgnoreCase(lineOfTokens, "STR"); i >= 0; i = StringUtilities.lastIndexOfIgnoreCase(lineOfTokens, "STR", i - 1)) {
			b = StringUtilities.indexOf(lineOfTokens, '(', i);
			if (b >= 0) {
				e = indexOfClosingParenthesis(lineOfTokens, b);
				macroOperands = splitOperands(lineOfTokens.subSequence(b + 1, e));
				// Empty parentheses end the STR phase.
				if (macroOperands.length <= 0) {
					break;
				}
				result = null;
				prependString = lineOfTokens.subSequence(0, i);
				appendString =  lineOfTokens.subSequence(e + 1, lineOfTokens.length());
				// STRLEN("abc") gives 5 - 0 - 2 = 3: the quotes and escape characters are not
				// counted.
				if (StringUtilities.startsWithIgnoreCase(lineOfTokens, Keyword.STRLEN.toString(), i)) {
					// Quotes and escape symbols don't count
					result = Integer.toString(macroOperands[0].length()
						- StringUtilities.countEscapedChars(macroOperands[0])
						- 2);
				} else if (StringUtilities.startsWithIgnoreCase(lineOfTokens, Keyword.STRUPR.toString(), i)) {
					// STRUPR and STRLWR keep the quotes, since case changes don't affect them.
					result = macroOperands[0].toString().toUpperCase();
				} else if (StringUtilities.startsWithIgnoreCase(lineOfTokens, Keyword.STRLWR.toString(), i)) {
					result = macroOperands[0].toString().toLowerCase();
				} else if (macroOperands.length <= 1) {
					// The remaining functions need two operands; with fewer the STR phase ends.
					break;
				} else if (StringUtilities.startsWithIgnoreCase(lineOfTokens, Keyword.STRCAT.toString(), i)) {
					// STRCAT joins the two contents without their quotes.
					result = StringUtilities.concat(
						macroOperands[0].subSequence(1, macroOperands[0].length() - 1),
						macroOperands[1].subSequence(1, macroOperands[1].length() - 1)
					);
				} else if (StringUtilities.startsWithIgnoreCase(lineOfTokens, Keyword.STRCMP.toString(), i)) {
					// String.compareTo on the quoted texts can return any negative or positive
					// difference, not only -1 and 1.
					result = Integer.toString(macroOperands[0].toString().compareTo(macroOperands[1].toString()));
				} else if (StringUtilities.startsWithIgnoreCase(lineOfTokens, Keyword.STRIN.toString(), i)) {
					// STRIN gives a position counted from 1 of the second string's content within
					// the first's.
					result = Integer.toString(StringUtilities.indexOf(
						macroOperands[0].subSequence(1, macroOperands[0].length() - 1),
						macroOperands[1].subSequence(1, macroOperands[1].length() - 1)
					) + 1);
				} else if (macroOperands.length != 3) {
					// STRSUB needs exactly three operands; anything else ends the phase.
					break;
				} else if (StringUtilities.startsWithIgnoreCase(lineOfTokens, Keyword.STRSUB.toString(), i)) {
					// Index 0 of the quoted operand is the quote, so position 1 is the first
					// character: STRSUB("hello", 2, 3) takes indexes 2..4 and yields "ell" in
					// quotes; escaped characters widen the range.
					int offset = Math.max(1, evaluateExpression(expressionEvaluator, macroOperands[1]));
					int length = evaluateExpression(expressionEvaluator, macroOperands[2]);
					result = StringUtilities.concat(
						StringUtilities.concat(
							"\"",
							macroOperands[0].subSequence(
								offset,
								offset + length + StringUtilities.countEscapedChars(macroOperands[0], offset, offset + length)
					)	), "\"");
				} else {
					// Other STR names, such as STRRPL or STRFMT, end the STR phase unchanged.
					break;
				}
				if (result != null) {
					lineOfTokens = StringUtilities.concat(StringUtilities.concat(prependString, result), appendString);
					i = lineOfTokens.length();
				}
			}
		}

		// Each pass replaces the last remaining LOW(...) and searches again from the end; a call
		// that can't be resolved ends the loop.
		for (i = lineOfTokens.length(); (i = StringUtilities.lastIndexOfIgnoreCase(lineOfTokens, Keyword.LOW.toString())) >= 0;) {
			b = StringUtilities.indexOf(lineOfTokens, '(', i);
			if (b < 0) {
				break;
			}
			e = indexOfClosingParenthesis(lineOfTokens, b);
			macroOperands = splitOperands(lineOfTokens.subSequence(b + 1, e));
			// Only single-operand calls are handled.
			if (macroOperands.length != 1) {
				break;
			}
			prependString = lineOfTokens.subSequence(0, i);
			appendString =  lineOfTokens.subSequence(e + 1, lineOfTokens.length());
			// Try for register pairs like "BC"
			if (macroOperands[0].length() == 2
				&& (StringUtilities.equalsIgnoreCase(macroOperands[0], "BC")
				|| StringUtilities.equalsIgnoreCase(macroOperands[0], "DE")
				|| StringUtilities.equalsIgnoreCase(macroOperands[0], "HL"))) {
				// LOW of a register pair becomes its low register: LOW(DE) becomes E.
				lineOfTokens = StringUtilities.concat(StringUtilities.concat(prependString, macroOperands[0].subSequence(1, 2)), appendString);
			} else {
				// Try for an expression
				if (macroOperands[0].charAt(0) == '"') {
					// A quoted argument is mapped through the charmap, and the code of its first
					// character is used.
					macroOperands[0] = charmap.map(macroOperands[0].toString());
					macroOperands[0] = Integer.toString(macroOperands[0].charAt(1));
				}
				int solution = evaluateExpression(expressionEvaluator, macroOperands[0]);
				if (solution == EVALUATION_FAILED) {
					break;
				}
				// Keeps the low byte: LOW($1234) becomes 52, which is $34.
				lineOfTokens = StringUtilities.concat(
					StringUtilities.concat(
						prependString,
						Integer.toString(solution & 255)
				), appendString);
			}
		}

		// Only the last HIGH(...) is resolved, and only once per call.
		if ((i = StringUtilities.lastIndexOfIgnoreCase(lineOfTokens, Keyword.HIGH.toString())) < 0
			|| (b = StringUtilities.indexOf(lineOfTokens, '(', i)) < 0) {
			return lineOfTokens;
		}
		e = indexOfClosingParenthesis(lineOfTokens, b);
		macroOperands = splitOperands(lineOfTokens.subSequence(b + 1, e));
		if (macroOperands.length != 1) {
			return lineOfTokens;
		}
		prependString = lineOfTokens.subSequence(0, i);
		appendString =  lineOfTokens.subSequence(e + 1, lineOfTokens.length());
		// Try for register pairs like "BC"
		if (macroOperands[0].length() == 2
			&& (StringUtilities.equalsIgnoreCase(macroOperands[0], "BC")
			|| StringUtilities.equalsIgnoreCase(macroOperands[0], "DE")
			|| StringUtilities.equalsIgnoreCase(macroOperands[0], "HL"))) {
			// HIGH of a register pair becomes its high register: HIGH(HL) becomes H.
			return StringUtilities.concat(StringUtilities.concat(prependString, macroOperands[0].subSequence(0, 1)), appendString);
		}
		// Try for an expression
		int solution = evaluateExpression(expressionEvaluator, macroOperands[0]);
		if (solution == EVALUATION_FAILED) {
			return lineOfTokens;
		}
		// Keeps the second byte: HIGH($1234) becomes 18, which is $12.
		return StringUtilities.concat(
			StringUtilities.concat(
				prependString,
				Integer.toString(solution >> 8 & 255)
		), appendString);
	}

	/**
	 * Returns the index of the ')' that closes the '(' at the given index, skipping quoted
	 * strings, or -1 if it is never closed.
	 */
	private static int indexOfClosingParenthesis(CharSequence lineOfTokens, int openParenthesisIndex) {

		char ch;
		int parenthesisDepth = 0;
		for (int j = openParenthesisIndex; j < lineOfTokens.length(); j++) {
			ch = lineOfTokens.charAt(j);
			if (ch == '(') {
				parenthesisDepth++;
			} else if (ch == ')') {
				if (--parenthesisDepth <= 0) {
					return j;
				}
			} else if (ch == '"') {
				// A quote preceded by a backslash does not end the skipped string.
				j++;
				while (j < lineOfTokens.length() && (lineOfTokens.charAt(j) != '"' || lineOfTokens.charAt(j - 1) == '\\')) {
					j++;
				}
			}
		}
		return -1;
	}

	/**
	 * Package-private splitter behind ParsingState's cache. Each token is a SubCharSequence whose
	 * begin and end indexes point into the given text, which the inline methods need for their
	 * offset arithmetic.
	 */
	static List<SubCharSequence> splitTokens(CharSequence lineOfTokens) {

		List<SubCharSequence> tokens = new ArrayList<>();
		int length = lineOfTokens.length();
		int tokenSplitIndex = 0;
		boolean isDelimiter;
		char c;
		// Splits a line into identifier-like tokens, escape sequences,
		// interpolating braces and single-character string literals. Tokens
		// starting with '$' are left out.
		for (int i = 0; i < length; i++) {
			// Tokens starting with '$', such as the hex literal $FF, are never added, so they are
			// never looked up.
			c = lineOfTokens.charAt(i);
			if (c == ';') {
				// Comment
				if (i > tokenSplitIndex && lineOfTokens.charAt(tokenSplitIndex) != '$') {
					tokens.add(SubCharSequence.from(lineOfTokens, tokenSplitIndex, i));
				}
				// Everything after ';' is ignored.
				tokenSplitIndex = i = length;
			} else if (c == '"') {
				// Quoted string, split up its content
				i++;
				// offset is the first character inside the quotes.
				int offset = i;
				while (i < length && (lineOfTokens.charAt(i) != '"' || lineOfTokens.charAt(i - 1) == '\\' && (i < 2 || lineOfTokens.charAt(i - 2) != '\\'))) {
					i++;
				}
				// A one-character string or a two-character escape that isn't a digit, like "\n",
				// stays one quoted token; "\1" is split further so the macro argument is found.
				if (i - offset == 1 || i - offset == 2
						&& lineOfTokens.charAt(offset) == '\\'
						&& !Character.isDigit(lineOfTokens.charAt(offset + 1))
					) {
					// Single-char string, probably char literal
					tokens.add(SubCharSequence.from(lineOfTokens, offset - 1, i + 1));
				} else {
					// Longer strings contribute only their {..} and \.. tokens, with indexes moved
					// back into the outer text.
					for (SubCharSequence token : splitTokens(lineOfTokens.subSequence(offset, i))) {
						if (!StringUtilities.isEmpty(token)
							&& (
								token.charAt(0) == '{'
								||
								token.charAt(0) == '\\'
							)
						) {
							tokens.add(SubCharSequence.from(lineOfTokens,
								offset + token.getBeginIndex(),
								offset + token.getEndIndex()
							));
						}
					}
				}
				tokenSplitIndex = i + 1;
			} else if (c == '\\') {
				// Escape symbol
				if (i > tokenSplitIndex && lineOfTokens.charAt(tokenSplitIndex) != '$') {
					tokens.add(SubCharSequence.from(lineOfTokens, tokenSplitIndex, i));
				}
				// Escape token lengths: \@, \#, \n and \digit take two characters, and \<...> runs
				// to the '>'; a lone backslash gives no token.
				int offset = i++;
				if (i < length && (lineOfTokens.charAt(i) == '@' || lineOfTokens.charAt(i) == '#')) {
					// \@ or \# escape symbol
					i++;
				} else if (i < length && lineOfTokens.charAt(i) == 'n') {
					// Newline
					i++;
				} else if (i < length && lineOfTokens.charAt(i) == '<') {
					// \<n> escape
					i++;
					while (i < length && lineOfTokens.charAt(i) != '>') {
						i++;
					}
					i++;
				} else if (i < length && Character.isDigit(lineOfTokens.charAt(i))) {
					// Macro argument, like \1
					i++;
				}
				if (i > offset + 1 && lineOfTokens.charAt(offset) != '$') {
					tokens.add(SubCharSequence.from(lineOfTokens, offset, i));
				}
				// The character right after an escape token is not scanned.
				tokenSplitIndex = i + 1;
			} else if (c == '{') {
				// Interpolating braces
				if (i > tokenSplitIndex) {
					// Text collected before the '{' becomes its own token.
					tokens.add(SubCharSequence.from(lineOfTokens, tokenSplitIndex, i));
				}
				int offset = i++;
				// Nested braces stay in one token, so "{a{b}}" is a single token.
				int braceDepth = 1;
				while (i < length) {
					if (lineOfTokens.charAt(i) == '{') {
						braceDepth++;
					}
					if (lineOfTokens.charAt(i) == '}' && --braceDepth <= 0) {
						i++;
						break;
					}
					i++;
				}
				if (i > offset) {
					tokens.add(SubCharSequence.from(lineOfTokens, offset, i));
				}
				// The character right after the closing brace is not scanned.
				tokenSplitIndex = i + 1;
			} else {
				// Default case
				isDelimiter = i == tokenSplitIndex ? !Character.isLetter(c) : !Character.isLetterOrDigit(c);
				// A token starts with a letter and continues with letters or digits; '?', '.',
				// '_', '$' and '#' never split, so "x.y_1" is one token.
				if (c != '?' && c != '.' && c != '_' && c != '$' && c != '#' && isDelimiter) {
					// Ignore empty operands and comments
					if (i > tokenSplitIndex && lineOfTokens.charAt(tokenSplitIndex) != '$') {
						tokens.add(SubCharSequence.from(lineOfTokens, tokenSplitIndex, i));
					}
					tokenSplitIndex = i + 1;
				}
			}
		}
		// Add the last token, because technically the end of the line is also
		// a delimiter
		if (length > tokenSplitIndex && lineOfTokens.charAt(tokenSplitIndex) != '$') {
			// The end of the text also ends the last token.
			tokens.add(SubCharSequence.from(lineOfTokens, tokenSplitIndex, length));
		}
		return tokens;
	}

	/**
	 * Stores one definition from [name, kind, value...]. The name may use {..} interpolation and
	 * must then start with a Java identifier character. EQUS values go into both maps. RB/RW/RL
	 * take and advance the RS counter. Other kinds store the evaluated value, or the raw text when
	 * an identifier is unknown.
	 */
	private static void parseDefinition(CharSequence[] sequences,
			Map<SubCharSequence, CharSequence> definitions, Map<SubCharSequence, CharSequence> equs,
			ExpressionEvaluator expressionEvaluator) {

		// A name with no kind is ignored.
		if (sequences.length < 2) {
			return;
		}
		// Only brace tokens in the name are expanded, so "X_{i}" can produce a generated name.
		sequences[0] = inlineDefinitions(sequences[0], definitions, definitions, false, true, null);
		if (StringUtilities.isEmpty(sequences[0]) || !Character.isJavaIdentifierStart(sequences[0].charAt(0))) {
			System.err.println("A definition must be a valid identifier: " + sequences[0]);
			return;
		}
		if (sequences.length > 2) {
			// Definitions inside the value are expanded before it is used.
			sequences[2] = inlineDefinitions(sequences[2], definitions, definitions);
		}
		// An EQUS string is stored without its quotes and without evaluation, in both maps.
		if (sequences.length > 2 && StringUtilities.equalsIgnoreCase(sequences[1], "EQUS")) {
			// Strings aren't evaluated, only stripped of their quotes
			CharSequence quotes = sequences[2].length() > 0 && sequences[2].charAt(0) == '"'
				? sequences[2].subSequence(1, sequences[2].length() - 1)
				: sequences[2];
			addDefinition(sequences[0], quotes, definitions);
			addDefinition(sequences[0], quotes, equs);
		} else if (sequences[1].length() == 2 && Character.toUpperCase(sequences[1].charAt(0)) == 'R'
				&& (
					Character.toUpperCase(sequences[1].charAt(1)) == 'B'
					|| Character.toUpperCase(sequences[1].charAt(1)) == 'W'
					|| Character.toUpperCase(sequences[1].charAt(1)) == 'L'
				)
			) {
			char rsType = Character.toUpperCase(sequences[1].charAt(1));
			try {
				// Width in bytes: 4 for RL, 2 for RW, 1 for RB.
				int amount = rsType == 'L' ? 4 : rsType == 'W' ? 2 : 1;
				// The count defaults to 1 when it is missing.
				int skip = sequences.length > 2 ? expressionEvaluator.evaluate(sequences[2]) : 1;
				SubCharSequence rsKey = SubCharSequence.from("_RS");
				CharSequence current = definitions.get(rsKey);
				// The name receives the current _RS text, and _RS then advances by count times
				// width: _RS "4" with "X RW 3" sets X to "4" and _RS to "10".
				addDefinition(sequences[0], current, definitions);
				addDefinition(rsKey, Integer.toString(expressionEvaluator.evaluate(current.toString()) + skip * amount), definitions);
			} catch (EvaluateException ex) {
			} catch (UnknownIdentifierException ex) {
				// Symbols
				if (sequences.length > 2) {
					// With an unknown identifier the name is bound to the count's text instead.
					addDefinition(sequences[0], sequences[2], definitions);
				}
			}
		} else if (sequences.length > 2) {
			try {
				// Numeric values are stored as decimal strings; with an EvaluateException nothing
				// is stored and an earlier value stays.
				int value = expressionEvaluator.evaluate(sequences[2]);
				addDefinition(sequences[0], Integer.toString(value), definitions);
			} catch (EvaluateException ex) {
			} catch (UnknownIdentifierException ex) {
				// Symbols
				addDefinition(sequences[0], sequences[2], definitions);
			}
		} else {
			// A kind without a value is reported and ignored.
			System.err.println("Missing operand: " + sequences[0]);
		}
	}

	/**
	 * Handles INCLUDE and INCBIN, returning true once the line is recorded, even for a missing or
	 * unreadable file; other commands and an empty operand list return false.
	 */
	private static boolean parseIncludeDirective(CharSequence lineOfTokens, Keyword command,
			int lineNumber, File sourceFile, CharSequence line, ParsingState ps,
			ExpressionEvaluator expressionEvaluator, int nestingLevel) {

		if (command != Keyword.INCLUDE && command != Keyword.INCBIN) {
			return false;
		}
		List<Z80SourceLine> lines = ps.lines;
		// Evaluate the operands
		lineOfTokens = inlineDefinitions(lineOfTokens.subSequence(command.toString().length(), lineOfTokens.length()), ps.definitions, ps.definitions);
		// String functions in the path and operands are resolved before splitting.
		lineOfTokens = inlineFunctionCalls(lineOfTokens, expressionEvaluator, ps.charmap);
		CharSequence[] rgbdsOperands = splitOperands(lineOfTokens);
		if (rgbdsOperands.length <= 0) {
			return false;
		}
		// Removes the quotes from a quoted path.
		CharSequence file = rgbdsOperands[0].charAt(0) == '"' ? rgbdsOperands[0].subSequence(1, rgbdsOperands[0].length() - 1)
			: rgbdsOperands[0];
		if (command == Keyword.INCLUDE) {
			// Read the included file
			File target = getFile(file.toString(), sourceFile, ps);
			try {
				lines.add(new RGBDSSourceLine(";* " + line));
				// The included file is parsed in place with the shared state, between two comment
				// markers, and its lines end up two nesting levels deeper.
				readLines(target, ps, nestingLevel + 1);
				lines.add(new RGBDSSourceLine(";* END OF " + line));
			} catch (IOException ex) {
				// A read failure is noted in the closing marker instead of being recorded as an
				// exception.
				lines.add(new RGBDSSourceLine(";* END OF " + line + ": Failed to read include file: " + ex.getMessage()));
			}
			return true;
		}
		int startOffset = 0;
		int includeLength = -1;
		// INCBIN "file"[, start[, length]]; start defaults to 0, and a length of -1 means up to
		// the end of the file.
		if (rgbdsOperands.length >= 2) {
			startOffset = evaluateExpression(expressionEvaluator, rgbdsOperands[1]);
			if (rgbdsOperands.length >= 3) {
				includeLength = evaluateExpression(expressionEvaluator, rgbdsOperands[2]);
			}
		}
		// Insert the included file
		File target = getFile(file.toString(), sourceFile, ps);
		// A missing file without an explicit length is noted and adds no size.
		if (includeLength < 0 && !target.exists()) {
			lines.add(new RGBDSSourceLine(line + " ; File does not exist: " + target.getAbsolutePath()));
			return true;
		}
		// Without a length the size is what remains after start: a 100-byte file with start 10
		// gives 90.
		final int size = includeLength >= 0 ? includeLength : (int)target.length() - startOffset;
		// A start or length whose evaluation failed is caught here, because the sentinel is
		// negative.
		if (size < 0 || startOffset < 0 || includeLength == EVALUATION_FAILED) {
			lines.add(new RGBDSSourceLine(line + " ; Failed to determine size"));
			return true;
		}
		try {
			FileInputStream fileIn = new FileInputStream(target);
			fileIn.skip(startOffset);

			// At most 33 leading bytes are stored with the line, while the recorded size is the
			// full size.
			int[] bytes = new int[Math.min(33, size)];
			byte[] tmp = new byte[bytes.length];
			fileIn.read(tmp);
			for (int j = 0; j < bytes.length; j++) {
				bytes[j] = tmp[j] & 255;
			}
			lines.add(new RGBDSSourceLine(size, lineNumber, sourceFile, line, bytes));
			fileIn.close();
		} catch (IOException ex) {
			// A read error still records the line with its size, only without bytes.
			lines.add(new RGBDSSourceLine(size, lineNumber, sourceFile, line));
		}
		// The section grows by the full size in both cases.
		ps.sectionSize += size;
		return true;
	}

	/**
	 * Resolves an include path. It tries the directory of the including file first, then include
	 * directories found earlier, then each ancestor of the root's directory, checking the
	 * directory itself and its "include" subfolder ("inc" when there is no "include"). A directory
	 * that yields a match is remembered for later lookups.
	 */
	private static File getFile(String p, File sourceFile, ParsingState ps) {

		File f = new File(sourceFile.getParentFile(), p);
		if (f.exists()) {
			return f;
		}
		f = ps.findFile(p);
		if (f != null) {
			return f;
		}
		// When nothing matches, the path under the root's directory is returned even though no
		// such file exists.
		File rootFile = ps.rootFile;
		File rootDir = rootFile.getParentFile();
		File incDir;
		// Check every parent directory of the root file, and its "include"
		// or "inc" subdirectory
		for (File current = rootDir; current != null; current = current.getParentFile()) {
			f = new File(current, p);
			if (f.exists()) {
				ps.addIncDir(current);
				return f;
			}
			incDir = new File(current, "include");
			if (!incDir.exists()) {
				incDir = new File(current, "inc");
			}
			if (incDir.exists()) {
				f = new File(incDir, p);
				if (f.exists()) {
					ps.addIncDir(incDir);
					return f;
				}
			}
		}
		// Default to the root dir if the file still isn't found
		return new File(rootDir, p);
	}

	private static boolean parseDataDirective(CharSequence lineOfTokens, int lineNumber, File sourceFile,
			CharSequence line, ParsingState ps) {

		// Data directives: DB, DW, DL and DS
		if (lineOfTokens.length() <= 2 || Character.toUpperCase(lineOfTokens.charAt(0)) != 'D') {
			// Only text longer than two characters that starts with 'D' can be a data directive.
			return false;
		}

		ExpressionEvaluator expressionEvaluator = ps.expressionEvaluator;
		List<Z80SourceLine> lines = ps.lines;
		final int maxBytePrefixLength = ps.maxBytePrefixLength;

		int length;
		char ch = Character.toUpperCase(lineOfTokens.charAt(1));
		// The second letter picks the width: DL 4, DW 2, DB and DS 1; any other letter, as in
		// "dec", is not a data directive.
		int charsPerDefinition = ch == 'L' ? 4 : ch == 'W' ? 2 : ch == 'B' || ch == 'S' ? 1 : 0;
		if (charsPerDefinition <= 0) {
			return false;
		}

		// The directive itself is skipped during expansion, and function calls are resolved in the
		// operands.
		CharSequence normalizedlineOfTokens = inlineFunctionCalls(
			inlineDefinitions(lineOfTokens, ps.definitions, ps.equs, true, false, ps),
			expressionEvaluator, ps.charmap);
		// The operands start after the two-letter directive.
		CharSequence[] rgbdsOperands = splitOperands(normalizedlineOfTokens.subSequence(2, normalizedlineOfTokens.length()));
		int dlength;
		int[] bytePrefix = null;
		// For DB/DW/DL, dlength counts values: each quoted string adds its characters after
		// charmap mapping, minus escapes and quotes; each other operand adds 1; a __ISO_8601_
		// symbol adds 20.
		if (ch != 'S') {
			dlength = 0;
			for (int i = 0; i < rgbdsOperands.length; i++) {
				if (StringUtilities.startsWithIgnoreCase(rgbdsOperands[i], "__ISO_8601_")) {
					dlength += 20;
				} else {
					if (rgbdsOperands[i].charAt(0) == '"') {
						int numEscapeSymb = StringUtilities.countEscapedChars(rgbdsOperands[i]);
						rgbdsOperands[i] = ps.charmap.map(rgbdsOperands[i].toString());
						dlength += rgbdsOperands[i].length() - numEscapeSymb - 2;
					} else {
						dlength++;
					}
				}
			}
			// The known byte prefix is capped at maxBytePrefixLength (4 by default).
			bytePrefix = new int[Math.min(maxBytePrefixLength, dlength * charsPerDefinition)];
			int b, index, i;
			char ch2;
			int tmp;
			// i counts byte positions and i / width selects the operand; b is the next prefix
			// slot.
			for (b = 0, i = 0; b < bytePrefix.length; i++) {
				try {
					index = i / charsPerDefinition;
					ch2 = rgbdsOperands[index].charAt(0);
					// A string fills one slot per character and stops at the cap; escapes \0, \n,
					// \t, \r, \", \\ and \' give known bytes, while other characters give -1
					// because their mapped code isn't computed here.
					if (ch2 == '"') {
						for (index = 1; index < rgbdsOperands[i / charsPerDefinition].length() - 1 && b < bytePrefix.length; index++) {
							ch2 = rgbdsOperands[i / charsPerDefinition].charAt(index);
							if (ch2 == '\\') {
								index++;
								ch2 = rgbdsOperands[i / charsPerDefinition].charAt(index);
								switch(ch2) {
								case '0':
									bytePrefix[b++] = 0;
									break;
								case 'n':
									bytePrefix[b++] = '\n';
									break;
								case 't':
									bytePrefix[b++] = '\t';
									break;
								case 'r':
									bytePrefix[b++] = '\r';
									break;
								case '"':
								case '\\':
								case '\'':
									bytePrefix[b++] = ch2;
									break;
								default:
									index--;
									bytePrefix[b++] = -1;
								}
							} else {
								bytePrefix[b++] = -1;
							}
						}
						// Cancels the b++ below, since the string loop already advanced b.
						b--;
					} else {
						tmp = evaluateExpression(expressionEvaluator, rgbdsOperands[index]);
						// Numbers are stored little-endian: the byte index is i & (width-1), so DW
						// $1234 gives $34 and then $12; a failed evaluation leaves -1, meaning
						// unknown.
						bytePrefix[b] = tmp == EVALUATION_FAILED ? -1 : (tmp >> 8 * (i & charsPerDefinition - 1)) & 255;
					}
				} catch (AbortException ex) {
					throw ex;
				} catch (RuntimeException ex) {
					// Any other failure marks this byte as unknown.
					bytePrefix[b] = -1;
				}
				b++;
			}
		} else {
			// DS count[, fill...]: a failed count evaluation yields the negative sentinel, which
			// skips the prefix and ends as size 0.
			dlength = evaluateExpression(expressionEvaluator, rgbdsOperands[0]);
			if (dlength >= 0) {
				try {
					if (rgbdsOperands.length == 2) {
						int solution = evaluateExpression(expressionEvaluator, rgbdsOperands[1]);
						if (solution != EVALUATION_FAILED) {
							// A zero count whose text contains '@' stores a single value: the text
							// before '@' with "0" appended, evaluated.
							int atIndex = charsPerDefinition == 1 && dlength == 0
								? StringUtilities.indexOf(rgbdsOperands[0], '@') : -1;
							if (atIndex >= 0) {
								CharSequence newTrigger = StringUtilities.concat(rgbdsOperands[0].subSequence(0, atIndex), "0");
								bytePrefix = new int[] {
									evaluateExpression(expressionEvaluator, newTrigger)
								};
							} else if (charsPerDefinition != 1 || dlength <= 0) {
								// For DS the width is 1, so this branch only runs for a count of 0
								// and gives an empty prefix.
								bytePrefix = new int[Math.min(maxBytePrefixLength, dlength)];
								for (int i = 0; i < bytePrefix.length; i++) {
									bytePrefix[i] = (solution >> 8 * (i & charsPerDefinition - 1)) & 255;
								}
							} else {
								// A positive count with one fill value stores that value once.
								bytePrefix = new int[] {
									solution
								};
							}
						}
					} else if (rgbdsOperands.length > 2) {
						// Repeat the given values as far as they could be
						// evaluated
						int len = rgbdsOperands.length - 1;
						// Several fill values repeat in order up to count times their number, the
						// cap, or the first unknown value: DS 3, 1, 2 with cap 4 gives 1, 2, 1, 2.
						int[] b = new int[len];
						for (int i = 0; i < b.length; i++) {
							b[i] = evaluateExpression(expressionEvaluator, rgbdsOperands[1 + i]);
						}
						for (length = 0; length < maxBytePrefixLength && length < b.length * dlength && b[length % b.length] != EVALUATION_FAILED; length++);
						if (length > 0) {
							bytePrefix = new int[length];
							for (int i = 0; i < bytePrefix.length; i++) {
								bytePrefix[i] = b[i % b.length];
							}
						}
					}
				} catch (RuntimeException ex) {
					// A runtime failure marks the whole capped prefix as unknown.
					bytePrefix = new int[Math.min(maxBytePrefixLength, dlength * charsPerDefinition)];
					Arrays.fill(bytePrefix, -1);
				}
			}
		}
		// The size in bytes is the value count times the width: DW 1, 2, 3 gives 6; a negative
		// count gives 0.
		dlength = dlength < 0 ? 0 : dlength * charsPerDefinition;
		// After the line above this is true only for a zero size with no prefix, which is recorded
		// as a plain line.
		if (dlength <= 0 && (dlength != 0 || bytePrefix == null)) {
			lines.add(new RGBDSSourceLine(line));
		} else {
			lines.add(new RGBDSSourceLine(dlength, lineNumber, sourceFile, line, bytePrefix));
		}
		// The directive's bytes count toward the open section.
		ps.sectionSize += dlength;
		return true;
	}

	/**
	 * Only UnknownIdentifierException becomes EVALUATION_FAILED; any other exception from the
	 * evaluator reaches the caller.
	 */
	private static int evaluateExpression(ExpressionEvaluator expressionEvaluator, CharSequence expr) {

		try {
			return expressionEvaluator.evaluate(expr.toString());
		} catch (UnknownIdentifierException ex) {
			return EVALUATION_FAILED;
		}
	}

	/**
	 * The one mutable state object of a parse, shared by the root file, its includes and scanned
	 * files, and by every recursive readLine call.
	 */
	private static class ParsingState {

		/**
		 * The macro being recorded between MACRO and ENDM, or null.
		 */
		Macro currentMacro;
		boolean blockComment;
		/**
		 * Set by BREAK and cleared by the loop replay after stopping.
		 */
		boolean shouldBreak;
		/**
		 * True while lines belong to a branch that is not taken.
		 */
		boolean skipToNextIfPart;
		/**
		 * Set once an ELIF closes the condition, so no later ELIF or ELSE opens a branch.
		 */
		boolean skipToEndIfPart;
		/**
		 * Lets FAIL skip only inside a condition.
		 */
		boolean inCondition;
		/**
		 * True after a non-ROM SECTION, when lines are read as definitions only.
		 */
		boolean ramSectionDefinition;
		/**
		 * Set by inlineDefinitions when an EQUS expansion brings a newline, and consumed by
		 * readLine.
		 */
		boolean newLineEncountered;
		Section currentSection;
		/**
		 * Bytes assembled since the current section opened.
		 */
		int sectionSize;
		/**
		 * IFs opened inside a skipped branch that still await their ENDC.
		 */
		int nestedIfs;
		/**
		 * True while a """ string continues onto following lines.
		 */
		boolean multiLineString;
		/**
		 * Text carried to the next physical line by a trailing backslash or an open multi-line
		 * string, or null.
		 */
		CharSequence lineContinuation;
		/**
		 * One-entry cache for splitTokens, keyed by object identity, together with tokens.
		 */
		CharSequence lineOfTokens;
		List<SubCharSequence> tokens;
		/**
		 * The charmap used for string mapping in CHARMAP, LOW and data directives.
		 */
		RGBDSCharmap charmap;
		/**
		 * Charmaps saved by PUSHC, most recent first.
		 */
		private final ArrayDeque<RGBDSCharmap> charmapStack = new ArrayDeque<>();
		/**
		 * Charmaps by name, for NEWCHARMAP and SETCHARMAP.
		 */
		private final Map<String, RGBDSCharmap> charmaps = new HashMap<>();
		final List<Z80SourceLine> lines = new ArrayList<>();
		final List<Section> sections = new ArrayList<>();
		final List<Exception> exceptions = new ArrayList<>();
		final Deque<Section> sectionStack = new ArrayDeque<>();
		/**
		 * Null for string input; it decides which read triggers the project scan.
		 */
		final File rootFile;
		/**
		 * Cap on known bytes stored with data lines.
		 */
		final int maxBytePrefixLength;
		/**
		 * Values by name as text; all tokens in the full expansion pass use it.
		 */
		final Map<SubCharSequence, CharSequence> definitions = new HashMap<>();
		/**
		 * EQUS strings; also stored in definitions.
		 */
		final Map<SubCharSequence, CharSequence> equs = new HashMap<>();
		/**
		 * Macros completed by ENDM.
		 */
		final Map<SubCharSequence, Macro> macros = new HashMap<>();
		/**
		 * How often each macro was called, for \@.
		 */
		final Map<SubCharSequence, Integer> macroCalls = new HashMap<>();
		final Z80Assembler assembler;
		final ExpressionEvaluator expressionEvaluator;
		/**
		 * Files already read, so the scan and home.asm handling skip them.
		 */
		private final Set<File> parsedFiles = new HashSet<>();
		/**
		 * Directories where getFile found a file, searched in the order added.
		 */
		private final List<File> incDirs = new ArrayList<>();

		public ParsingState(File rootFile, Z80Assembler assembler, ExpressionEvaluator expressionEvaluator, int maxBytePrefixLength) {
			super();
			this.rootFile = rootFile;
			this.assembler = assembler;
			this.expressionEvaluator = expressionEvaluator;
			this.maxBytePrefixLength = maxBytePrefixLength;
			// _RS starts at "0", which also keeps definitions non-empty unless it is purged, so
			// inlineDefinitions does not return early.
			definitions.put(SubCharSequence.from("_RS"), "0");

			// Every parse starts with a "main" charmap selected.
			charmap = newCharmap("main", null);
		}

		/**
		 * Reuses an existing map with the name and selects it either way; an unknown or null base
		 * gives the charmap a null base.
		 */
		public RGBDSCharmap newCharmap(String name, String base) {
			RGBDSCharmap newCharmap = charmaps.get(name);
			if (newCharmap == null) {
				newCharmap = new RGBDSCharmap(charmaps.get(base));
				charmaps.put(name, newCharmap);
			}
			charmap = newCharmap;
			return newCharmap;
		}

		/**
		 * Leaves the selection unchanged for an unknown name.
		 */
		public void setCharmap(String name) {

			RGBDSCharmap newCharmap = charmaps.get(name);
			if (newCharmap != null) {
				charmap = newCharmap;
			}
		}

		public void pushCharmap() {

			charmapStack.push(charmap);
		}

		/**
		 * ArrayDeque.pop throws when the stack is empty.
		 */
		public void popCharmap() {

			charmap = charmapStack.pop();
		}

		/**
		 * Called before each top-level file read.
		 */
		public void resetCharmaps() {

			// The clear runs before "main" is recreated, so the new "main" map is registered by
			// name.
			charmaps.clear();
			charmapStack.clear();
			charmap = newCharmap("main", null);
		}

		public void addIncDir(File incDir) {

			incDirs.add(incDir);
		}

		/**
		 * Returns the first registered directory that contains the name, or null.
		 */
		public File findFile(String name) {

			File file;
			for (File incDir : incDirs) {
				file = new File(incDir, name);
				if (file.exists()) {
					return file;
				}
			}
			return null;
		}

		public void addException(Exception e) {

			exceptions.add(e);
		}

		/**
		 * Set semantics mean a file read twice is recorded once.
		 */
		public void addParsedFile(File file) {

			parsedFiles.add(file);
		}

		/**
		 * Consulted only by the scan and home.asm handling; includes are read again each time.
		 */
		public boolean isParsed(File file) {

			return parsedFiles.contains(file);
		}

		/**
		 * Consecutive calls with the same object, as when one line goes through inlineMacroArgs
		 * and then inlineDefinitions unchanged, reuse the split; a new object is split again.
		 */
		public List<SubCharSequence> splitTokens(CharSequence lineOfTokens) {

			if (lineOfTokens != this.lineOfTokens) {
				tokens = RGBDSParser.splitTokens(lineOfTokens);
				this.lineOfTokens = lineOfTokens;
			}
			return tokens;
		}

		/**
		 * Closes the still-open section with the final size and list end, and leaves RAM-section
		 * mode.
		 */
		public void complete() {

			if (currentSection != null) {
				Section s = currentSection;
				CharSequence n = s.getName();
				currentSection = null;
				ramSectionDefinition = false;
				sections.add(new Section(n, s.getMode(), sectionSize, s.getOrg(), s.getBank(), s.getBegin(), lines.size()));
			}
		}
	}

	/**
	 * The outcome of a parse, reporting the RGBDS dialect.
	 */
	public static class ParseResult extends AbstractZ80ParseResult {

		private final List<Z80SourceLine> lines;
		private final List<Section> sections;
		private final List<Exception> exceptions;
		private final ROMBankMap romBankMap;

		/**
		 * Takes the state's own lists, not copies.
		 */
		public ParseResult(ParsingState parseState) {

			super();
			lines = parseState.lines;
			sections = parseState.sections;
			exceptions = parseState.exceptions;
			// A fresh bank map per result, built without looking at the parsed sections.
			romBankMap = new RGBDSROMBankMap(0x200);
		}

		@Override
		public List<Z80SourceLine> getLines() {
			return lines;
		}

		@Override
		public List<Section> getSections() {
			return sections;
		}

		@Override
		public List<Exception> getExceptions() {
			return exceptions;
		}

		@Override
		public ROMBankMap getROMBankMap() {
			return romBankMap;
		}

		@Override
		public AssemblerDialect getDialect() {
			// Tells consumers that these lines use RGBDS syntax.
			return RgbdsDialect.getInstance();
		}

	}

}
