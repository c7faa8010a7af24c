package platform.debugger;
import assembler.Z80Instruction;
import common.Properties;
import disassembler.SectionProvider;
import disassembler.Symbols;
import disassembler.Z80Disassembler;
import disassembler.dialects.AssemblerDialect;

import lansator.LansatorDebugInfo;
import lansator.LansatorSourceMap;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import platform.Emulicious;
import util.string.StringUtilities;

/**
 * Receives system, breakpoint and message events from SystemDebugger and keeps the disassembly
 * lines, their outline and the source-loading state for the debugger table.
 */
public class Debugger implements SystemDebugger.SystemListener, SystemDebugger.BreakpointListener,
		SystemDebugger.MessageReceiver {

	/** Line representing that Emulicious is actual disassembling */
	private static final List<Z80Disassembler.SourceLine> DISASSEMBLING = Arrays.asList(Z80Disassembler.SourceLine.DISASSEMBLING);

	/** Color to use for code marking. */
	private static final Color CODE_COLOR = new Color(0x265F7F);
	/** Color to use for data marking. */
	private static final Color DATA_COLOR = Color.RED;
	/** Color to use for assembly file markings. */
	private static final Color ASM_COLOR = new Color(0x4040FF);
	/** Color to use for include markings. */
	private static final Color INCLUDE_COLOR = new Color(0x4040FF);
	/** Color to use for section markings. */
	private static final Color SECTION_COLOR = new Color(0x4040FF);

	private final JTable table;

	SystemDebugger systemDebugger;

	private int[] memory;

	private List<Z80Disassembler.SourceLine> lines = DISASSEMBLING;

	private Map<String, List<Symbols.Symbol>> symbols = new HashMap<>();

	private SectionProvider sectionProvider;
	private util.map.Map<String> portNames;

	private final Properties properties;

	private int address = -2;

	/**
	 * Volatile because the "Disassembly Updater" thread clears it while other threads read it. It
	 * starts true because lines start as the DISASSEMBLING placeholder.
	 */
	private volatile boolean updatingDisassembly = true;

	/**
	 * Volatile because it is set and cleared on the updater thread around reading the assembly
	 * sources.
	 */
	volatile boolean loadingSources;

	final Window window;

	private static boolean forceLoadSources;

	private LansatorDebugInfo lansatorDebugInfo;

	private int[] tableRows;

	private boolean determineSections = true;

	/**
	 * Builds the outline tree from lines. The elements stack holds open containers: root, include
	 * 'I', assembly file 'A', module ' ', ROM section 'S' and RAM section 'R'. The root stays at
	 * the bottom, and popping it throws. When a section is closed it is kept only if it has
	 * children, but a RAM section is always kept.
	 */
	OutlineElement generateOutline(boolean section, boolean label) {

		// A null map skips the section lookup for labels further down.
		Z80Disassembler.IntegerTreeMap asmSections = determineSections ? determineSections(section, label) : null;

		OutlineElement ret = new OutlineElement();
		Stack<OutlineElement> elements = new Stack<>();
		Stack<OutlineElement> labels = new Stack<>();
		Stack<OutlineElement> pushedSections = new Stack<>();
		Z80Instruction lastInstruction = null;
		elements.push(ret);
		boolean inMultiLineComment = false;
		for (int i = 0; i < lines.size(); i++) {
			Z80Disassembler.SourceLine sourceLine = lines.get(i);
			String line = sourceLine.toString();
			if (line.startsWith(";* ")) {
				String comment = line.toUpperCase();
				if (comment.contains("INCLUDE")) {
					if (comment.contains("END OF")) {
						while (elements.peek() != ret && elements.peek().getIconChar() != 'I') {
							OutlineElement old = elements.pop();
							if (old == ret) {
								throw new IllegalStateException("root must not be popped");
							}
							if ((old.getIconChar() == 'S' || old.getIconChar() == 'R') && (!old.getChildren().isEmpty() || old.getIconChar() == 'R')) {
								elements.peek().addChild(old);
							}
						}

						// The closing comment must name the include on top of the stack.
						// Mismatched nesting throws.
						if (!line.contains(elements.peek().toString())) {
							throw new IllegalStateException("Closing include "+line+" while "+elements.peek()+" is top most include");
						}
						if (elements.pop() == ret) {
							throw new IllegalStateException("root must not be popped");
						}
					} else {
						// The name is the text between the first and last quote. Without quotes it
						// runs from the first space, so ";* x" gives " x".
						int ix = line.indexOf('"');
						String name;
						if (ix >= 0) {
							name = line.substring(ix+1, line.lastIndexOf('"'));
						} else {
							name = line.substring(line.indexOf(' '));
						}
						OutlineElement element = new OutlineElement(name, i, 'I');
						elements.peek().addChild(element);
						elements.push(element);

					}
					continue;
				} else if (comment.contains("BEGINNING OF ")) {
					int ix = line.indexOf(" OF ") + " OF ".length();
					String name = null;
					if (ix >= 0) {
						name = line.substring(ix);
					}
					if (name != null) {
						// A new assembly file closes the previous one, including the 'A' element
						// itself, so files become siblings.
						while (elements.peek() != ret && elements.peek().getIconChar() != 'A') {
							OutlineElement old = elements.pop();
							if (old == ret) {
								throw new IllegalStateException("root must not be popped");
							}
							if ((old.getIconChar() == 'S' || old.getIconChar() == 'R') && (!old.getChildren().isEmpty() || old.getIconChar() == 'R')) {
								elements.peek().addChild(old);
							}
						}
						if (elements.peek() != ret) {
							elements.pop();
						}
						OutlineElement newElement = new OutlineElement(name, i, 'A');
						elements.peek().addChild(newElement);
						elements.push(newElement);
						continue;
					}
				}
			}

			// The disassembly head comment unwinds everything back to the root. Here non-empty
			// modules are kept too.
			if (isBeginningOfDisassembly(sourceLine)) {
				// Pop elements
				while (elements.peek() != ret) {
					OutlineElement old = elements.pop();
					if (old == ret) {
						throw new IllegalStateException("root must not be popped");
					}
					if ((old.getIconChar() == 'S' || old.getIconChar() == 'R' || old.getIconChar() == ' ') && (!old.getChildren().isEmpty() || old.getIconChar() == 'R')) {
						elements.peek().addChild(old);
					}
				}
				continue;
			}

			// Check for comments
			CharSequence label2 = StringUtilities.trim(line);
			if (StringUtilities.startsWith(label2, "/*")) {
				inMultiLineComment = true;
			}
			if (inMultiLineComment) {
				int ix = StringUtilities.lastIndexOf(label2, "*/");
				if (ix < 0) {
					continue;
				}
				inMultiLineComment = false;
				label2 = label2.subSequence(ix+2, label2.length());
				if (StringUtilities.isEmpty(label2)) {
					continue;
				}
			}
			if (StringUtilities.isEmpty(label2) || label2.charAt(0) == ';') {
				continue;
			}
			if (label2.charAt(0) == '.' && StringUtilities.startsWithIgnoreCase(label2, ".MODULE")) {
				// .MODULE closes whatever element is on top, if it is not the root, and then opens
				// a module named by the text after ".MODULE ".
				if (elements.peek() != ret) {
					OutlineElement old = elements.pop();
					if (old == ret) {
						throw new IllegalStateException("root must not be popped");
					}
					if (!old.getChildren().isEmpty()) {
						elements.peek().addChild(old);
					}
				}
				String name = StringUtilities.subSequence(label2, ".MODULE ".length()).toString();
				elements.push(new OutlineElement(name, i, ' '));
			} else if (isSectionStart(label2) || isSectionEnd(label2)) {

				// A line starting with "SECTION" counts as both an end and a start, so the
				// previous section closes before the next one opens.
				if (isSectionEnd(label2)) {
					OutlineElement old = elements.peek();
					if (old.getIconChar() == 'S' || old.getIconChar() == 'R') {
						if (elements.pop() == ret) {
							throw new IllegalStateException("root must not be popped");
						}
						if (!old.getChildren().isEmpty() || old.getIconChar() == 'R') {
							elements.peek().addChild(old);
						}
					}
				}
				// Checked before RAM, so a SECTION line naming ROM becomes 'S' even if it also
				// names RAM.
				if (isSectionStart(label2)) {
					// Push a new section element
					String address = line.substring(line.indexOf('"')+1, line.lastIndexOf('"'));
					// A leading '!' is dropped from the displayed name.
					elements.push(new OutlineElement(address.charAt(0) == '!' ? address.substring(1) : address, i, 'S'));
				} else if (isRamSectionStart(label2)) {
					String address = line.substring(line.indexOf('"')+1, line.lastIndexOf('"'));
					elements.push(new OutlineElement(address, i, 'R'));
				}
			} else if (StringUtilities.equalsIgnoreCase(label2, "PUSHS")) {
				// PUSHS parks the current container, and POPS closes the current section and
				// brings the parked one back. A POPS with nothing parked is ignored.
				if (!elements.isEmpty() && elements.peek() != ret) {
					pushedSections.push(elements.pop());
				}

			} else if (StringUtilities.equalsIgnoreCase(label2, "POPS")) {
				if (!pushedSections.isEmpty()) {

					if (!elements.isEmpty()) {
						OutlineElement old = elements.peek();
						if (old.getIconChar() == 'S' || old.getIconChar() == 'R') {
							if (elements.pop() == ret) {
								throw new IllegalStateException("root must not be popped");
							}
							if (!old.getChildren().isEmpty() || old.getIconChar() == 'R') {
								elements.peek().addChild(old);
							}
						}
					}
					elements.push(pushedSections.pop());
				}

			} else if (!StringUtilities.startsWithIgnoreCase(label2, ".ENDST")) {
				int address = sourceLine.getAddress();
				boolean code = isCode(address);
				AssemblerDialect dialect = Z80Disassembler.getDialect();
				char separator = dialect != null ? dialect.getChildLabelChar() : '\0';
				// Code labels are listed only when section is set, and data labels only when label
				// is set.
				if ((section && code) || (label && !code)) {
					for (String label3 : getLabels(address)) {

						boolean global = Character.isJavaIdentifierStart(label3.charAt(0));

						String label4 = label3;
						// Counts child-label separators and keeps the part after the last one.
						// With '.', "Main.loop.end" gives depth 2 and "end". A trailing separator
						// stops counting, so "Foo." stays at depth 0.
						int depth = 0;
						while (label4.indexOf(separator) >= 0) {
							int ix = label4.indexOf(separator);
							if (ix == label4.length()-1) {
								break;
							}
							depth++;
							label4 = label4.substring(ix+1);
						}

						// A global label leaves depth-1 entries on the stack. Depth 0 clears it,
						// so entry k always holds a label of depth k+1.
						while (global && !labels.isEmpty() && depth <= labels.size()) {
							labels.pop();
						}

						OutlineElement newLabel = new OutlineElement(label4, i, address, code ? 'C' : 'D');

						// True when the label follows an instruction that can fall through. Those
						// are anything but JR e, JP nn, JP (HL) or an unconditional RET. Such a
						// label is then nested under the preceding label.
						boolean forceNewOutlineSection = depth == 0 && lastInstruction != null && !(lastInstruction.getOpCode() == 0x18 || lastInstruction.getOpCode() == 0xC3 || lastInstruction.getOpCode() == 0xE9 || (lastInstruction.isRet() && !lastInstruction.isConditional()));

						boolean addToLastSection = !global || forceNewOutlineSection || depth == 1;

						OutlineElement parent = !labels.isEmpty() ? labels.peek() : elements.peek();
						List<OutlineElement> list = parent.getChildren();

						int addr = -1;
						if (asmSections != null && !addToLastSection && address >= 0 && !list.isEmpty()) {
							// lowerEntry is strictly lower, so a label exactly at a section's
							// start address does not match it.
							Map.Entry floor = asmSections.lowerEntry(address);
							if (floor != null && ((Z80Disassembler.IntegerTreeMap) floor.getValue()).containsKey(address)) {
								addr = ((Integer) floor.getKey()).intValue();
								addToLastSection = true;
							}
						}

						// Add to embedded section?
						if (addToLastSection && !list.isEmpty() && (addr < 0 || parent.getAddress() != addr)) {
							OutlineElement lastEmbed = list.get(list.size()-1);
							if ((lastEmbed.getIconChar() == 'C' || lastEmbed.getIconChar() == 'D') && Character.isJavaIdentifierStart(lastEmbed.toString().charAt(0))) {
								parent = lastEmbed;
								list = parent.getChildren();
							}
						}

						// Existing section?
						if (depth == 0 && addr >= 0 && parent.getAddress() != addr) {
							parent = elements.peek();
						}

						parent.addChild(newLabel);
						if (global && depth > labels.size()) {
							labels.push(newLabel);
						}
					}
				}
			}
			// Only lines that emit bytes update lastInstruction, so comments and labels do not
			// affect the fall-through check.
			if (sourceLine.getSize() > 0) {
				lastInstruction = sourceLine.getInstruction();
			}
		}
		// Move final elements
		if (elements.peek() != ret) {
			if (elements.peek().getIconChar() == 'S' || elements.peek().getIconChar() == 'R') {
				OutlineElement old = elements.pop();
				if (!old.getChildren().isEmpty()) {
					elements.peek().addChild(old);
				}
			} else {
				OutlineElement old = elements.pop();
				if (!old.getChildren().isEmpty()) {
					elements.peek().addChild(old);
				}
			}
		}
		return ret;
	}

	/**
	 * Keys are ordered by their table row from a snapshot of tableRows. Addresses beyond that
	 * array compare numerically. With one line or fewer, which is just the placeholder, the map is
	 * empty.
	 */
	Z80Disassembler.IntegerTreeMap determineSections(boolean section, boolean label) {
				final int[] rows = tableRows;
				if (lines.size() <= 1) {
					return new Z80Disassembler.IntegerTreeMap();
				} else {
					return new Z80Disassembler.IntegerTreeMap(Z80Disassembler.findSections(memory,
							systemDebugger.getRamRomMap(),
							getLoadedSymbols().values(),
							section,
							label), new Comparator<Integer>() {

						public int compare(Integer a, Integer b) {
							if (a.intValue() >= rows.length || b.intValue() >= rows.length) {

								return a.intValue() - b.intValue();
							}
							return rows[a.intValue()] - rows[b.intValue()];
						}
					});
				}
	}

	static boolean isCode(int address) {
		return Z80Disassembler.isCode(address);
	}

	/**
	 * Indicates if this line marks the start of a ROM section.
	 * @param line Line to test.
	 * @return {@code true} if this line marks the start of a ROM section, {@code false} otherwise.
	 */
	private static boolean isSectionStart(CharSequence line) {
		// && binds tighter than ||. Any ".SECTION" line matches, and so does a "SECTION" line
		// containing "ROM" anywhere.
		if (line.charAt(0) == '.' && StringUtilities.startsWithIgnoreCase(line, ".SECTION") ||
			StringUtilities.startsWithIgnoreCase(line, "SECTION") && StringUtilities.indexOfIgnoreCase(line,  "ROM") >= 0) {
			return true;
		}
		return false;
	}

	/**
	 * Indicates if this line marks the end of a ROM section.
	 * @param line Line to test.
	 * @return {@code true} if this line marks the end of a ROM section, {@code false} otherwise.
	 */
	private static boolean isSectionEnd(CharSequence line) {
		// .ENDS must be followed by end of line or whitespace, so ".ENDST" is excluded. Any line
		// starting with "SECTION" also ends the previous section.
		if (line.charAt(0) == '.' && StringUtilities.startsWithIgnoreCase(line, ".ENDS") &&
					(line.length()<=".ENDS".length() || line.charAt(".ENDS".length())<=' ') ||
				StringUtilities.startsWithIgnoreCase(line, "SECTION")) {
			return true;
		}
		return false;
	}

	/**
	 * Indicates if this line marks the start of a RAM section.
	 * @param line Line to test.
	 * @return {@code true} if this line marks the start of a RAM section, {@code false} otherwise.
	 */
	private static boolean isRamSectionStart(CharSequence line) {
		if (StringUtilities.startsWithIgnoreCase(line, ".RAMSECTION") ||
			StringUtilities.startsWithIgnoreCase(line, "SECTION") && StringUtilities.indexOfIgnoreCase(line,  "RAM") >= 0) {
			return true;
		}
		return false;
	}

	private static boolean isBeginningOfDisassembly(Z80Disassembler.SourceLine line) {
		// Identity check against the shared head-comment line.
		if (line == Z80Disassembler.SourceLine.DISASSEMBLY_HEAD_COMMENT) {
			return true;
		}
		return false;
	}

	/**
	 * Draws the outline letter for iconChar over the base icon. Without an icon the image is a
	 * square of the row height, and an unknown char gives a blank image.
	 */
	Icon getDefaultIcon(Icon icon, boolean transparent, char iconChar) {
		int w, h;
		if (icon != null) {
			w = icon.getIconWidth();
			h = icon.getIconHeight();
		} else {
			w = h = table.getRowHeight();
		}
		BufferedImage bim = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bim.createGraphics();
		if (!transparent && icon != null) {
			icon.paintIcon(window, g, 0, 0);
		}
		Font font = new Font("SansSerif", Font.BOLD, table.getFont().getSize()-1);
		g.setFont(font);
		FontMetrics fm = window.getFontMetrics(font);
		// The baseline sits above the descent and is one pixel lower when transparent. For
		// example, height 16 with descent 3 gives 13, or 14 when transparent.
		h = bim.getHeight() - fm.getDescent() + (transparent ? 1 : 0);
		if (iconChar == 'C') {
			g.setColor(CODE_COLOR);
			g.drawString("C", bim.getWidth()/2-3, h);
		} else if (iconChar == 'D') {
			g.setColor(DATA_COLOR);
			g.drawString("D", bim.getWidth()/2-3, h);
		} else if (iconChar == 'I') {
			g.setColor(INCLUDE_COLOR);
			// Offset -1 instead of -3 because "I" is narrower than the other letters.
			g.drawString("I", bim.getWidth()/2-1, h);
		} else if (iconChar == 'A') {
			g.setColor(ASM_COLOR);
			g.drawString("A", bim.getWidth()/2-3, h);
		} else if (iconChar == 'S' || iconChar == 'R') {
			g.setColor(SECTION_COLOR);
			g.drawString(Character.toString(iconChar), bim.getWidth()/2-3, h);
		}
		g.dispose();
		return new ImageIcon(bim);
	}

	/**
	 * Fields are copied to locals before the worker starts. lines shows the placeholder until the
	 * analysis finishes off the event thread.
	 */
	private void updateDisassembly() {
				final int[] aMemory = this.memory;
				final Properties properties = this.properties;
				final util.map.Map portNames = this.portNames;
				final SystemDebugger aSystemDebugger = this.systemDebugger;

				final int visibleAddress;
				// Only when the table is scrolled: remember the visible address, zero the rows and
				// scroll to the top. The position is restored once the update ends.
				if (tableRows.length > 0 && tableRows[0] != 0) {
					Arrays.fill(tableRows, 0);
					visibleAddress = getVisibleAddress();
					table.scrollRectToVisible(new Rectangle());
				} else {
					visibleAddress = -1;
				}
				this.updatingDisassembly = true;
				lines = DISASSEMBLING;
				Thread analyzer = new Thread(new Runnable() {

					public void run() {
						AssemblerDialect dialect = Emulicious.getSelectedAssemblerDialect();
						List<Z80Disassembler.SourceLine> sl = Z80Disassembler.analyze(aMemory,
								null,
								Debugger.getConfigFile(),
								Boolean.parseBoolean(properties.getProperty("DisassemblerAllowCallsToUnknownRAM")),
								getLoadedSymbols(),
								portNames,
								dialect,
								sectionProvider,
								properties.getInt("MaxDataBlockSize"),
								Emulicious.getProperties().getInt("DisassemblerDsbBlockSize"),
								Boolean.parseBoolean(properties.getProperty("DisassemblerCreateLinkFile")),
								properties.getProperty("DisassemblerFormatCodeLabel"),
								properties.getProperty("DisassemblerFormatDataLabel"),
								properties.getProperty("DisassemblerFormatRAMlabel"),
								properties.getProperty("DisassemblerFormatSRAMlabel"),
								properties.getProperty("DisassemblerFormatPortLabel"),
								Boolean.parseBoolean(Emulicious.getProperties().getProperty("DisassemblerUseAnonymousLabels")),
								Boolean.parseBoolean(Emulicious.getProperties().getProperty("DisassemblerUseUpperCaseMnemonics")),
								Boolean.parseBoolean(Emulicious.getProperties().getProperty("DisassemblerVerbose")));

						// When a CDB file loads, the lines are regenerated with its symbols and
						// the first analysis result is dropped.
						if (Z80Disassembler.loadCDBfileIfAvailable(findSourceFile(),
								Emulicious.getROMfile(),
								symbols,
								aMemory)) {
							sl = Z80Disassembler.generateLines(aMemory,
									aSystemDebugger.getRamRomMap(),
									getLoadedSymbols(),
									portNames,
									dialect,
									sectionProvider,
									properties.getInt("MaxDataBlockSize"),
									Emulicious.getProperties().getInt("DisassemblerDsbBlockSize"),
									Boolean.parseBoolean(properties.getProperty("DisassemblerCreateLinkFile")),
									properties.getProperty("DisassemblerFormatCodeLabel"),
									properties.getProperty("DisassemblerFormatDataLabel"),
									properties.getProperty("DisassemblerFormatRAMlabel"),
									properties.getProperty("DisassemblerFormatSRAMlabel"),
									properties.getProperty("DisassemblerFormatPortLabel"),
									Boolean.parseBoolean(Emulicious.getProperties().getProperty("DisassemblerUseAnonymousLabels")),
									Boolean.parseBoolean(Emulicious.getProperties().getProperty("DisassemblerUseUpperCaseMnemonics")));
						}

						updateRows(sl);
						packDisassemblerTable();
						if (forceLoadSources || Boolean.parseBoolean(properties.getProperty("LoadSourcesAutomatically"))) {
							loadingSources = true;
							try {
								readAssemblyLines(findSourceFile());
							} catch (IOException ioe) {
							} catch (Exception e) {
								e.printStackTrace();
							}
							loadingSources = false;
						}
						updatingDisassembly = false;
						try {
							// The .evd file sits next to the ROM with the same base name. A
							// rejected file's message goes to the message receivers.
							lansatorDebugInfo = Z80Disassembler.loadLansatorDebugInfo(new File(Emulicious.getROMfile().getParentFile(), getRomFileNameWithoutExtension() + ".evd"),
									symbols,
									aSystemDebugger, Emulicious.getROMfile().getParentFile());
							if (lansatorDebugInfo != null) {
								String errors = ((LansatorSourceMap) Z80Disassembler.getSourceMap()).getErrors();
								if (errors != null) {
									aSystemDebugger.fireMessageReceived(errors);
								}
							}
						} catch (IllegalArgumentException iae) {
							aSystemDebugger.fireMessageReceived(iae.getMessage());
						}
						update();
						// Breakpoints that were invalid are recreated against the new lines.
						aSystemDebugger.recreateInvalidBreakpoints();
						if (visibleAddress >= 0) {
							// Scrolling is Swing work, so it is posted to the event thread.
							SwingUtilities.invokeLater(new Runnable() {
								public void run() {
									scrollToVisible(visibleAddress);
								}
							});
						}
					}
				}, "Disassembly Updater");
				analyzer.start();
	}
}
