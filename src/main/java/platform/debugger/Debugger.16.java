package platform.debugger;

import assembler.AbortException;
import assembler.parsers.UnknownIdentifierException;
import common.Properties;
import disassembler.SectionProvider;
import disassembler.Symbols;
import disassembler.Z80Disassembler;
import disassembler.dialects.AssemblerDialect;
import expressions.ParseException;
import expressions.UnknownVariableException;
import expressions.VariableProvider;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.BitSet;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import platform.Emulicious;
import system.RamRomMap;

public class Debugger implements SystemDebugger.SystemListener, SystemDebugger.BreakpointListener,
		SystemDebugger.MessageReceiver {

	private static boolean forceLoadSources = false;

	
	SystemDebugger systemDebugger;
	
	private int[] memory;
	private Map<String, List<Symbols.Symbol>> symbols = new HashMap<String, List<Symbols.Symbol>>();
	private SectionProvider sectionProvider;
	private util.map.Map<String> portNames;
	private File sourceFile;

	private final Properties properties;

	private int address = -2;
	private int selectedWordStart = -1;
	private int selectedWordEnd = -1;
	private volatile boolean updatingDisassembly = true;
	volatile boolean loadingSources = false;
	volatile boolean cancelLoadingSources;
	final Window window;
	
	
	/**
	 * Builds the evaluator used while reading source lines. When the expression parser fails, the
	 * word's shape decides the outcome: identifier-like words throw UnknownIdentifierException, a
	 * few forms return a fixed value, and anything else ends in EvaluateException.
	 */
	private assembler.parsers.ExpressionEvaluator createExpressionEvaluator() {
		return new assembler.parsers.ExpressionEvaluator() {
			@Override
			public int evaluate(CharSequence word) throws UnknownIdentifierException {
				try {
					SystemDebugger systemDebuggerV = systemDebugger;
					// The field is read once into a local so the null check and the call below see
					// the same reference. Setting cancelLoadingSources makes every later
					// evaluation abort.
					if (cancelLoadingSources || systemDebuggerV == null) throw new AbortException(); 
					return new expressions.Expression(word, SystemDebugger.getTokenizer()).
							getValue(VariableProvider.NO_VARIABLES, systemDebuggerV.getFunctions());
				} catch (UnknownVariableException e) {
					throw new UnknownIdentifierException(e.getMessage());
				} catch (ParseException e) {
					int l = word.length();
					// An empty word has no first character to inspect, so it fails outright.
					if (l == 0) throw new EvaluateException(e);
					char c = word.charAt(0);
					if (c == '.') throw new UnknownIdentifierException(e.getMessage());
					if (c == '#') return 0;
					
					char c2 = word.charAt(l - 1);
					if ((c == '-' || c == '+') && c2 == c) { 
						throw new UnknownIdentifierException(e.getMessage());
					} else {
						c2 = Character.toLowerCase(c2);
						if (c2 == 'h') {
							try {
								// A trailing h marks a hex number, for example "1Fh" parses "1F"
								// as 31. If parsing fails, the word falls through and may be a
								// label.
								return Integer.parseInt(word.subSequence(0, word.length() - 1).toString(), 16);
							} catch (NumberFormatException ex) { /* ignore chances are its a label */ }
						}
						if (c2 == 'b') {
							try {
								// A trailing b marks a binary number, for example "101b" gives 5.
								return Integer.parseInt(word.subSequence(0, word.length() - 1).toString(), 2);
							} catch (NumberFormatException ex) { /* ignore chances are its a label */ }
						}
						// A word still ending in b here failed the binary parse, so it is treated
						// as an identifier.
						if (c2 == 'f' || c2 == 'b') {
							throw new UnknownIdentifierException(e.getMessage());
						} else if (c2 == '@') {
							return 0;
						} else {					
							// The checks below read the second character, so single-character
							// words stop here.
							if (l < 2) throw new EvaluateException(e);
							char c3 = word.charAt(1);
							if (c == ':' && (c3 == '+' || c3 == '-')) {
								throw new UnknownIdentifierException(e.getMessage());
							} else if (c == '@' && c3 == '@') {
								throw new UnknownIdentifierException(e.getMessage());
							} else if (c == '"' && c2 == '"') {
								String[] parts = word.toString().split("==");
								if (parts.length == 2) {
									// String comparison yields -1 for equal and 0 for unequal. For
									// example, "\"a\"==\"a\"" gives -1.
									if (parts[0].equals(parts[1])) return -1; else return 0;
								}
							}
							if (l > 4 && Character.toUpperCase(c) == 'B' && Character.toUpperCase(c3) == 'A' 
									&& Character.toUpperCase(word.charAt(2)) == 'N'
									&& Character.toUpperCase(word.charAt(3)) == 'K') {
								throw new UnknownIdentifierException(e.getMessage());
							}
							// Scans leading digits and minus signs. The bound l - 1 keeps charAt(i
							// + 1) in range.
							for (int i = 0; i < l - 1; i++) {
								char ch = word.charAt(i);
								if (ch == '.') {
									if (Character.isDigit(word.charAt(i + 1))) {
										 // A digit after the dot gives a 16.16 fixed-point value.
										 // For example, "1.5" gives 1.5 * 65536 = 98304; the cast
										 // truncates toward zero.
										 return (int) (Double.parseDouble(word.toString()) * 65536.0);
									} else {
										break;
									}
								}
								if (ch != '-' && !Character.isDigit(ch)) {
									break;
								}
							}
						}
					}
					throw new EvaluateException(e);
				}
			}
		};
	}


	void readAssemblyLines(File file) throws IOException {
		// A null or missing file returns early and leaves sourceFile unchanged.
		if (file == null || !file.exists()) return;
		sourceFile = file;
		List<Z80Disassembler.SourceLine> lines = Z80Disassembler.readLines(file, memory, symbols, getLoadedSymbols(), sectionProvider, createExpressionEvaluator());
		
		// Mark the addresses covered by the source lines.
		BitSet b = new BitSet();
		for (Z80Disassembler.SourceLine line : lines) {
			if (line.getAddress() >= 0) {
				b.set(line.getAddress(), line.getAddress() + line.getSize());
			}
		}
		
		// Generated disassembly fills in every address that the source lines do not cover.
		RamRomMap ramRomMap = systemDebugger.getRamRomMap();
		List<Z80Disassembler.SourceLine> rawLines = Z80Disassembler.generateLines(memory, ramRomMap, getLoadedSymbols(),
				portNames, Emulicious.getSelectedAssemblerDialect(), sectionProvider, properties.getInt("MaxDataBlockSize"),
				Emulicious.getProperties().getInt("DisassemblerDsbBlockSize"),
				Boolean.parseBoolean(properties.getProperty("DisassemblerCreateLinkFile")),
				properties.getProperty("DisassemblerFormatCodeLabel"),
				properties.getProperty("DisassemblerFormatDataLabel"),
				properties.getProperty("DisassemblerFormatRAMlabel"),
				properties.getProperty("DisassemblerFormatSRAMlabel"),
				properties.getProperty("DisassemblerFormatPortLabel"),
				Boolean.parseBoolean(Emulicious.getProperties().getProperty("DisassemblerUseAnonymousLabels")),
				Boolean.parseBoolean(Emulicious.getProperties().getProperty("DisassemblerUseUpperCaseMnemonics"))
				);
		boolean isFirstCodeLine = true;
		for (int i = 0; i < rawLines.size(); i++) {
			Z80Disassembler.SourceLine rawLine = rawLines.get(i);
			int a = rawLine.getAddress();
			// Handles a raw line whose bytes are wholly or partly uncovered.
			if (a >= 0 && (!b.get(a) || b.get(a, a + rawLine.getSize()).cardinality() < rawLine.getSize())) {
				if (b.get(a, a + rawLine.getSize()).cardinality() == 0) {
					Deque<Z80Disassembler.SourceLine> sl = new ArrayDeque<>();
					// Walks back over the address-less lines just before this one, such as labels
					// and comments. It stops at the previous addressed line, or after taking an
					// empty line.
					for (int k = i - 1; k >= 0; k--) {
						Z80Disassembler.SourceLine rl = rawLines.get(k);
						if (rl.getAddress() >= 0) {
							break;
						}
						sl.addFirst(rl);
						if (rl.toString().isEmpty()) break;
					}
					
					if (isFirstCodeLine) {
						lines.add(Z80Disassembler.SourceLine.EMPTY_LINE);
						// The header up to the port defines is added once, before the first
						// inserted line. It is skipped when the collected lines already begin at
						// the first raw line, because that would add them twice.
						if (sl.peek() != rawLines.get(0)) {
							lines.addAll(rawLines.subList(0, Z80Disassembler.findEndOfPortDefines(rawLines)));
						}
						isFirstCodeLine = false;
					}
					
					lines.addAll(sl);
					lines.add(rawLine);
				} else {
					int end = rawLine.getAddress() + rawLine.getSize();
					for (int addr = rawLine.getAddress(); addr < end; addr ++) {
						if (!b.get(addr)) {
							int endAddr = addr;
							while (endAddr < end && !b.get(endAddr)) {
								endAddr++;
							}
							
							if (isFirstCodeLine) {
								lines.add(Z80Disassembler.SourceLine.EMPTY_LINE);
								lines.addAll(rawLines.subList(0, Z80Disassembler.findEndOfPortDefines(rawLines)));
								isFirstCodeLine = false;
							}							
							
							Z80Disassembler.writeSubDataBlockLine(lines, memory, ramRomMap, addr, endAddr, getLoadedSymbols());
							addr = endAddr - 1; // -1 compensate for ++
						}
					}
				}
			}
		}
		
		updateRows(lines);
		updateOutline(false);
		// Breakpoints are recreated only after the rows have been replaced.
		systemDebugger.recreateInvalidBreakpoints();
		window.repaint();
	}


	private void updateDisassemblyLines() {
		// The view position is captured before the rows are replaced, so it can be restored at the
		// end.
		int visibleAddress = getVisibleAddress();
		int selectedAddress = getSelectedAddress();
		AssemblerDialect dialect = Emulicious.getSelectedAssemblerDialect();
		
		updatingDisassembly = true;

		List<Z80Disassembler.SourceLine> lines = Z80Disassembler.generateLines(
			memory, systemDebugger.getRamRomMap(), getLoadedSymbols(), portNames,
			dialect, sectionProvider, properties.getInt("MaxDataBlockSize"),
			Emulicious.getProperties().getInt("DisassemblerDsbBlockSize"),
			Boolean.parseBoolean(properties.getProperty("DisassemblerCreateLinkFile")),
			properties.getProperty("DisassemblerFormatCodeLabel"),
			properties.getProperty("DisassemblerFormatDataLabel"),
			properties.getProperty("DisassemblerFormatRAMlabel"),
			properties.getProperty("DisassemblerFormatSRAMlabel"),
			properties.getProperty("DisassemblerFormatPortLabel"),
			Boolean.parseBoolean(Emulicious.getProperties().getProperty("DisassemblerUseAnonymousLabels")),
			Boolean.parseBoolean(Emulicious.getProperties().getProperty("DisassemblerUseUpperCaseMnemonics"))

		);
		
		// Loading a CDB file changes the symbols, so the lines are generated again with them.
		if (Z80Disassembler.loadCDBfileIfAvailable(findSourceFile(), Emulicious.getROMfile(), symbols, memory)) {
			lines = Z80Disassembler.generateLines(
					memory, systemDebugger.getRamRomMap(), getLoadedSymbols(), portNames,
					dialect, sectionProvider, properties.getInt("MaxDataBlockSize"),
					Emulicious.getProperties().getInt("DisassemblerDsbBlockSize"),
					Boolean.parseBoolean(properties.getProperty("DisassemblerCreateLinkFile")),
					properties.getProperty("DisassemblerFormatCodeLabel"),
					properties.getProperty("DisassemblerFormatDataLabel"),
					properties.getProperty("DisassemblerFormatRAMlabel"),
					properties.getProperty("DisassemblerFormatSRAMlabel"),
					properties.getProperty("DisassemblerFormatPortLabel"),
					Boolean.parseBoolean(Emulicious.getProperties().getProperty("DisassemblerUseAnonymousLabels")),
					Boolean.parseBoolean(Emulicious.getProperties().getProperty("DisassemblerUseUpperCaseMnemonics"))
				);
		}
		
		updateRows(lines);

		// The old word selection refers to the replaced rows, so it is cleared.
		selectedWordStart = -1;
		selectedWordEnd = -1;
		
		if (forceLoadSources || Boolean.parseBoolean(properties.getProperty("LoadSourcesAutomatically"))) {
			loadingSources = true;
			try {
				readAssemblyLines(findSourceFile());
			} catch (IOException e) {	
				// source file could not be read
			} catch (Exception e) {
				e.printStackTrace();
			}
			loadingSources = false;
		}

		// Cleared only after the optional source load, so the whole rebuild counts as updating.
		updatingDisassembly = false;

		updateOutline(true);
		setSelectedAddress(selectedAddress, false, false);
		scrollToVisible(visibleAddress);
		window.repaint();
	}
	
	
}
