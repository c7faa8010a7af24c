package platform.debugger;
import assembler.Z80Instruction;
import common.Properties;
import disassembler.Z80Disassembler;
import highlighting.Highlighter;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import platform.TabbedPane;
import util.queue.CyclicIntStack;

public class Debugger implements SystemDebugger.SystemListener, SystemDebugger.BreakpointListener, SystemDebugger.MessageReceiver {
	//System debugger
	SystemDebugger systemDebugger;


	private static final Color WINDOW_BACKGROUND_DARK_MODE = new Color(0x33393B);
	private static final Color WINDOW_FOREGROUND_DARK_MODE = new Color(0xE0E0E0);
	private static final Color LIGHT_HIGHLIGHT_DARK_MODE = new Color(0x404B4E);
	private static final Color SHADOW_DARK_MODE = new Color(0x242728);
	private static final Color DARK_SHADOW_DARK_MODE = Color.BLACK;

	/**
	 * Tabbed pane for the debugger that switches to dark colors when the table
	 * is darker than the pane.
	 */
	class DebuggerTabbedPane extends TabbedPane {
		private boolean gettingForegroundOfNonBasicTabbedPane;

		@Override
		public Color getForeground() {
			// The flag set by getForegroundAt is consumed here, so only the single next
			// getForeground call returns null and later calls behave normally.
			if (gettingForegroundOfNonBasicTabbedPane) {
				gettingForegroundOfNonBasicTabbedPane = false;
				return null;
			}

			return shouldUseDarkMode() ? WINDOW_FOREGROUND_DARK_MODE : super.getForeground();
		}

		@Override
		public Color getBackground() {
			return shouldUseDarkMode() ? WINDOW_BACKGROUND_DARK_MODE : super.getBackground();
		}

		/**
		 * Only the red channels are compared. For example, a table red of 0x33 against a pane red
		 * of 0xEE selects dark mode, whatever the green and blue values are.
		 */
		private boolean shouldUseDarkMode() {
			// dark mode is used when the background of the table is darker
			// than the background of the tabbed pane
			if (table != null && super.getBackground() != null
					&& table.getBackground().getRed() < super.getBackground().getRed()) {
				return true;
			}

			return false;
		}

		@Override
		public Color getLightHighlight() {
			return shouldUseDarkMode() ? LIGHT_HIGHLIGHT_DARK_MODE : super.getLightHighlight();
		}

		@Override
		public Color getShadow() {
			return shouldUseDarkMode() ? SHADOW_DARK_MODE : super.getShadow();
		}

		@Override
		public Color getDarkShadow() {
			return shouldUseDarkMode() ? DARK_SHADOW_DARK_MODE : super.getDarkShadow();
		}

		@Override
		public Color getBackgroundAt(int index) {
			return getBackground();
		}

		@Override
		public Color getForegroundAt(int index) {
			// With a non-basic UI, the flag makes the next getForeground call also return null,
			// not just this one.
			gettingForegroundOfNonBasicTabbedPane = !hasBasicTabbedPaneUI();

			// with a non-basic UI, null is returned here and from the
			// next call to getForeground
			return gettingForegroundOfNonBasicTabbedPane ? null : getForeground();
		}
	}

	/**
	 * Trace colors are indexed from 0 to 97, with the scaled trace position choosing the entry.
	 */
	static final Color[] COLORS_TRACE = new Color[98];
	// half-transparent highlight color
	static final Color COLOR_HIGHLIGHT = new Color(-2139078656, true);

	private int[] tableRows;
	private int[] memory;

	class DisassemblerCellRenderer extends DefaultTableCellRenderer {

		/**
		 * Cache of the address strings
		 */
		private final util.map.HashMap<String> ADDRESS_STRINGS = new util.map.HashMap<>();

		/**
		 * Number of hex digits needed for the highest memory address
		 */
		private final int digits;

		private boolean prevDisplayOffsets;

		private Color addressForeground;
		private Color addressForegroundLighter;

		private Color prevBackground;

		DisassemblerCellRenderer() {
			super();

			// This counts the hex digits of the highest address. A length of 0x10000 gives 0xFFFF
			// and 4 digits, and 0x100000 gives 5.
			int size = memory.length - 1;
			int digits = 0;

			while (size > 0) {
				size /= 16;
				digits++;
			}

			// A memory length of 0 or 1 skips the loop, so at least one digit is kept.
			digits = Math.max(1, digits);

			this.digits = digits;
		}

		private String getAddressString(int address) {
			boolean displayOffsets = Boolean
					.parseBoolean(properties.getProperty("DebuggerDisplayOffsets"));

			// Cached strings are in the previous format, so toggling the property has to empty the
			// cache.
			if (displayOffsets != prevDisplayOffsets) {
				prevDisplayOffsets = displayOffsets;
				ADDRESS_STRINGS.clear();
			}

			String key = ADDRESS_STRINGS.get(address);

			if (key == null) {
				if (displayOffsets) {
					key = "";
					int remaining;
					// The string is built from the least significant end in groups of 4, 2 or 1
					// digits. With 5 digits, 0x12345 gives "2345" and then "1".
					for (int offset = address, length = digits; length > 0; length -= remaining) {
						if (length >= 4) {
							key = getHexStringWord(offset & 0xFFFF) + key;
							remaining = 4;
							offset >>= 16;
						} else if (length >= 2) {
							key = getHexStringByte(offset & 0xFF) + key;
							remaining = 2;
							offset >>= 8;
						} else {
							// Only the last character of the byte string is kept, which gives a
							// single digit.
							key = getHexStringByte(offset & 0x0F).substring(1) + key;
							remaining = 1;
						}
					}
				} else {
					key = systemDebugger.romAddressToString(address);
				}

				// The two spaces on each side are part of the cached string.
				key = "  " + key + "  ";

				// ROM-style strings are recomputed on every call unless a cartridge is enabled.
				if (displayOffsets || systemDebugger.isCartridgeEnabled()) {
					ADDRESS_STRINGS.put(address, key);
				}
			}

			return key;
		}

		private void showCoverage(Component tableCellRendererComponent, int row) {
			Color coverageColor = getCoverageColor(row);

			if (coverageColor != null) {
				tableCellRendererComponent.setBackground(coverageColor);
			}
		}

		private void highlightSelectedWord(JLabel c, boolean highlightingAllWords) {
			String labelText = c.getText();
			String newText = "";
			if (!highlightingAllWords || highlighter == null) {
				newText = labelText.substring(0, selectedWordStart);
				newText = newText.replace(" ", "&nbsp;");
				labelText = labelText.substring(selectedWordStart);
				labelText = labelText.replace(" ", "&nbsp;");
			} else {
				// Leading HTML tags are copied unchanged, so the word offsets count only visible
				// text.
				while (!labelText.isEmpty() && '<' == labelText.charAt(0)) {
					newText += labelText.substring(0, labelText.indexOf('>') + 1);
					labelText = labelText.substring(labelText.indexOf('>') + 1);
				}

				int startingAt = 0;
				// Have to do this bit by bit in order to account for
				// html tags
				while (startingAt < selectedWordStart && labelText.indexOf('<') >= 0) {
					int needToGet = selectedWordStart - startingAt;
					// & 0xFFFF turns -1 into 0xFFFF
					int htmlTagStarts = labelText.indexOf('<') & 0xFFFF;
					int spaceStarts = labelText.indexOf('&') & 0xFFFF;
					int definitelyHasHtmlTags = Math.min(htmlTagStarts, spaceStarts);
					int amountFromPrefix = Math.min(needToGet, definitelyHasHtmlTags);
					startingAt += amountFromPrefix;
					newText += labelText.substring(0, amountFromPrefix);
					// Account for special characters due to formatting
					labelText = labelText.substring(amountFromPrefix);
					// prefix the special character
					while (!labelText.isEmpty() && ('&' == labelText.charAt(0) || '<' == labelText.charAt(0))) {
						// special character due to formatting
						if ('&' == labelText.charAt(0)) {
							newText += labelText.substring(0, labelText.indexOf(';') + 1);
							labelText = labelText.substring(labelText.indexOf(';') + 1);
							startingAt++;
						} else if ('<' == labelText.charAt(0)) {
							newText += labelText.substring(0, labelText.indexOf('>') + 1);
							labelText = labelText.substring(labelText.indexOf('>') + 1);
						}
					}
				}
			}

			// highlight matching word via HTML tags
			int amountForHighlighting = Math.min(selectedWordEnd - selectedWordStart, labelText.indexOf('<') & 0xFFFF);
			// This prevents substring from throwing when the selection runs past the remaining
			// text.
			if (amountForHighlighting <= labelText.length()) {
				labelText = newText + "<font color =\"white\" style=\"background-color:blue\">"
						+ labelText.substring(0, amountForHighlighting) + "</font>"
						+ labelText.substring(amountForHighlighting);
			}
			if (!labelText.startsWith("<html>")) {
				labelText = "<html>" + labelText + "</html>";
			}
			c.setText(labelText);
		}

		private void showDisplacement(Z80Instruction instruction, JLabel c) {
			if (!instruction.hasDisplacement()) {
				return;
			}
			String displacement = "";
			if (instruction.getDisplacement() > 0) {
				displacement = "+" + Integer.toString(instruction.getDisplacement());
			} else if (instruction.getDisplacement() < 0) {
				displacement = Integer.toString(instruction.getDisplacement());
			}
			// The prefix picks the register index: 0xDD gives (6 & 0b101) = 4, and 0xFD gives (7 &
			// 0b101) = 5.
			int displacedAddress = systemDebugger.getRegisterValue((instruction.getPrefix() >> 5) & 0b101)
					+ instruction.getDisplacement();

			// The sum wraps to 16 bits, so 0xFFF0 + 0x20 becomes 0x0010.
			displacedAddress &= 0xFFFF;
			String address = null;

			if (systemDebugger.isRAMaddress(displacedAddress)) {
				address = getRamLabel(systemDebugger.mapAddress(displacedAddress));
			} else if (systemDebugger.isROMaddress(displacedAddress)) {
				address = getLabel(displacedAddress);
			}
			if (address != null) {
				c.setText(
						c.getText() + "\t; "
								+ systemDebugger.getRegisterNames()[(instruction.getPrefix() >> 5) & 0b101]
										.toLowerCase()
								+ displacement + " = " + address);
			} else {
				c.setText(c.getText() + "\t; "
						+ systemDebugger.getRegisterNames()[(instruction.getPrefix() >> 5) & 0b101].toLowerCase()
						+ displacement + " = $" + Integer.toHexString(displacedAddress).toUpperCase());
			}
		}

		private void showAddressAndByteCode(Z80Disassembler.SourceLine sourceLine, JLabel c) {

			// This compares by reference, so the derived colors are rebuilt only when a different
			// background object appears. XOR with DARK_GRAY turns a black foreground into
			// 0x404040.
			if (getBackground() != prevBackground) {

				addressForeground = new Color(getForeground().getRGB() ^ Color.DARK_GRAY.getRGB());
				addressForegroundLighter = new Color(getForeground().getRGB() ^ Color.GRAY.getRGB());
			}

			prevBackground = getBackground();

			boolean displayAddress = Boolean.parseBoolean(properties.getProperty("DebuggerShowAddresses"));
			if (sourceLine.getInstruction() != null
					&& Boolean.parseBoolean(properties.getProperty("DebuggerShowByteCode"))) {
				
				if (Boolean.parseBoolean(
						properties.getProperty("DebuggerBoldAddressAndByteCode"))) {
					c.setFont(getFont().deriveFont(Font.BOLD));

					if (Boolean.parseBoolean(
							properties.getProperty("DebuggerGrayAddressAndByteCode"))) {
						c.setForeground(addressForegroundLighter); 
					}
				} else {
					if (Boolean.parseBoolean(
							properties.getProperty("DebuggerGrayAddressAndByteCode"))) {
						c.setForeground(addressForeground); 
					}
				}
				
				StringBuilder outputString = new StringBuilder();

				if (displayAddress) {
					outputString.append(getAddressString(sourceLine.getAddress()));
				}

				for (int i = 0; i < sourceLine.getSize(); i++) {
					// This reads memory directly at address + i for each instruction byte.
					outputString.append(' ').append(getHexStringByte(memory[sourceLine.getAddress() + i]));
				}
				outputString.append("  ");
				c.setText(outputString.toString());
			} else if (displayAddress) {

				if (Boolean.parseBoolean(
						properties.getProperty("DebuggerBoldAddressAndByteCode"))) {
					c.setFont(getFont().deriveFont(Font.BOLD));

					if (Boolean.parseBoolean(
							properties.getProperty("DebuggerGrayAddressAndByteCode"))) {
						c.setForeground(addressForegroundLighter);
					}
				} else {
					if (Boolean.parseBoolean(
							properties.getProperty("DebuggerGrayAddressAndByteCode"))) {
						c.setForeground(addressForeground); 
					}
				}
				c.setText(getAddressString(sourceLine.getAddress()));
			}
		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
				int row, int column) {

			Component tableCellRendererComponent = super.getTableCellRendererComponent(table, value, isSelected,
					hasFocus, row, column);

			JComponent c = tableCellRendererComponent instanceof JComponent ? (JComponent) tableCellRendererComponent
					: null;

			if (c != null) {
				c.setBorder(null);
			}

			// Column 1 holds the SourceLine for the row, and rows without one keep the default
			// rendering.
			if (!(table.getValueAt(row, 1) instanceof Z80Disassembler.SourceLine)) {
				return tableCellRendererComponent;
			}

			Z80Disassembler.SourceLine sourceLine = (Z80Disassembler.SourceLine) table.getValueAt(row, 1);

			// The renderer component is reused, so unselected cells must drop colors left over
			// from the previous cell.
			if (!isSelected) {
				tableCellRendererComponent.setForeground(table.getForeground());
				tableCellRendererComponent.setBackground(table.getBackground());
			}

			if (sourceLine == null) {
				return tableCellRendererComponent;
			}

			// The highlight wins over selection and over the current-line colors. Negative values
			// mean nothing is highlighted.
			if (addressToHighlight >= 0 && addressToHighlight == sourceLine.getAddress()) {
				tableCellRendererComponent.setForeground(table.getForeground());
				tableCellRendererComponent.setBackground(COLOR_HIGHLIGHT);
			} else if (!isSelected) {
				// Every row within the current instruction's bytes counts as the current line.
				if (address >= sourceLine.getAddress() && address < sourceLine.getAddress() + sourceLine.getSize()) {
					tableCellRendererComponent.setForeground(getCurrentLineForeground());
					tableCellRendererComponent.setBackground(getCurrentLineBackground());
				} else if (systemDebugger.isSuspended()
						&& Boolean.parseBoolean(properties.getProperty("DebuggerHighlightTrace"))) {

					CyclicIntStack trace = getTrace();
					int index = trace.indexOf(sourceLine.getAddress());
					int size = trace.size();
					if (index >= 0) {

						// The trace position is scaled onto 0..97. With size 11, index 5 gives
						// 5*97/10 = 48.
						tableCellRendererComponent.setBackground(getColorTrace(index * (COLORS_TRACE.length - 1) / (size - 1)));
					} else if (Boolean.parseBoolean(properties.getProperty("DebuggerShowCoverage"))) {
						showCoverage(tableCellRendererComponent, row);
					}
				} else if (Boolean.parseBoolean(properties.getProperty("DebuggerShowCoverage"))) {
					showCoverage(tableCellRendererComponent, row);
				}
			}

			if (tableCellRendererComponent instanceof JLabel) {
				boolean highlightingAllWords = highlighting_2
						&& (highlightWhileRunning || systemDebugger.isSuspended() || systemDebugger.isStepping());
				JLabel c2 = (JLabel) tableCellRendererComponent;

				// Column 0 shows the address and byte code, and only for rows with a non-negative
				// address.
				if (column < 1 && sourceLine.getAddress() >= 0) {
					showAddressAndByteCode(sourceLine, c2);
				} else {

					if (value instanceof Z80Disassembler.SourceLine) {
						Z80Instruction instruction = ((Z80Disassembler.SourceLine) value).getInstruction();
						// Branch arrows are tracked only for instructions in the 8 bytes starting
						// at the program counter.
						if (sourceLine.getAddress() >= address && sourceLine.getAddress() - address < 8) {
							int i2 = 0;
							// This finds the slot already used by this instruction and frees slots
							// whose source has left the 8-byte window.
							for (int i = 0; i < branchArrowSources.length; i++) {
								if (branchArrowSources[i] == sourceLine.getAddress()) {
									i2 = i;
								}
								if (branchArrowSources[i] < address || branchArrowSources[i] - address >= 8) {
									branchArrowSources[i] = -1;
								}
							}

							// If no slot holds this instruction, the first free slot (-1) is
							// taken. i2 ends at the array length when all four are in use.
							if (branchArrowSources[i2] != sourceLine.getAddress()) {
								for (i2 = 0; i2 < branchArrowSources.length
										&& branchArrowSources[i2] >= 0; i2++) {
								}
							}

							if (i2 < branchArrowSources.length && instruction != null
									&& (instruction.isBranch() || instruction.isRet())) {
								int destination = getDestination(sourceLine);
								// The destination must index tableRows, otherwise no arrow is
								// recorded.
								if (destination >= 0 && destination < tableRows.length) {
									branchArrowSources[i2] = sourceLine.getAddress();
									branchArrowSourceRows[i2] = tableRows[sourceLine.getAddress()];
									branchArrowDestinationRows[i2] = tableRows[destination];
									branchArrowConditionsMet[i2] = null;
									repaintRuler();
								}
							}

							if (instruction != null && instruction.isConditional()) {

								boolean condition = systemDebugger.isConditionMet(instruction.getCondition());
								if (highlightingAllWords && highlighter != null) {
									c2.setText(c2.getText() + (condition
											? "\t; condition <font color=\"green\">met</font>"
											: "\t; condition <font color=\"red\">unmet</font>"));
								} else {
									c2.setText(c2.getText() + (condition ? "\t; condition met" : "\t; condition unmet"));
								}
								if (i2 < branchArrowSources.length) {
									branchArrowConditionsMet[i2] = condition;

									// For an unmet condition, the arrow points to the row right
									// after this instruction.
									if (!condition) {
										branchArrowDestinationRows[i2] = tableRows[sourceLine.getAddress()
												+ sourceLine.getSize()];
									}
								}
							}

							if (address >= sourceLine.getAddress()
									&& address < sourceLine.getAddress() + sourceLine.getSize()
									&& systemDebugger.isBreakpointHit() && systemDebugger.getBreakpointMessage() != null) {

								if (highlightingAllWords && highlighter != null) {
									c2.setText(c2.getText() + "\t; <font color=\"red\">"
											+ systemDebugger.getBreakpointMessage() + "</font>");
								} else {
									c2.setText(c2.getText() + "\t; " + systemDebugger.getBreakpointMessage());
								}

							}
						}

						// Memory values and displacements are shown only within 0x80 bytes of the
						// program counter.
						if (Math.abs(sourceLine.getAddress() - address) < 0x80) {

							if (Boolean
									.parseBoolean(properties.getProperty("DebuggerDisplayMemoryValues"))
									&& instruction != null && instruction.isMemoryAccess()) {
								int register = instruction.getMemoryAccessRegister();
								// A 2-byte argument is used as is. Otherwise the high byte is 0xFF
								// and the low byte is the argument or the low byte of register 0,
								// so 0x12 gives 0xFF12.
								int argument = instruction.getArgSize() == 2 ? instruction.getArg()
										: 0xFF00 | (instruction.getArgSize() == 1 ? instruction.getArg()
												: systemDebugger.getRegisterValue(0) & 0xFF);
								String ramOrPortLabel = register < 0 ? getRamOrPortLabel(argument) : null;

								int memoryAccessAddress = getMemoryAccessAddress(instruction);

								String value2 = "";

								if (instruction.getMemoryAccessSize() == 2) {
									// The word is read little-endian, with the low byte at the
									// address and the high byte at the address + 1.
									value2 = getHexStringWord(
											(systemDebugger.peekByte(memoryAccessAddress + 1) << 8)
													| systemDebugger.peekByte(memoryAccessAddress));
								} else {
									value2 = getHexStringByte(systemDebugger.peekByte(memoryAccessAddress));
								}

								if (register < 0) {
									c2.setText(c2.getText() + "\t; (" + (ramOrPortLabel != null ? ramOrPortLabel
											: "$" + getHexStringWord(argument)) + ") = $" + value2);
								} else {
									String memoryName = systemDebugger.getRegisterNames()[register];

									if (instruction.hasDisplacement()) {
										memoryName += (instruction.getDisplacement() < 0
												? ("-" + (-instruction.getDisplacement()))
												: ("+" + instruction.getDisplacement()));
									}
									c2.setText(c2.getText() + "\t; " + memoryName + " = $"
											+ getHexStringWord(memoryAccessAddress) + ", (" + memoryName + ") = $" + value2);
								}
							} else if (instruction != null && instruction.getPrefix() > 0) {
								showDisplacement(instruction, c2);
							}
						}
					}

					// The highlighter gets the text with its tabs; the plain path expands each tab
					// to four spaces.
					if (value instanceof Z80Disassembler.SourceLine && highlightingAllWords && highlighter != null) {
						c2.setText(highlighter.highlight(c2.getText()));
					} else {

						// expand tabs to spaces
						c2.setText(c2.getText().replace("\t", "    "));
					}

					if (isSelected && isWordSelected()) {
						highlightSelectedWord(c2, highlightingAllWords);
					}

				}
			}

			// An over-wide cell gets a tooltip if it is a row with a negative address outside
			// column 1. Otherwise its column is widened.
			if (tableCellRendererComponent instanceof JComponent && tableCellRendererComponent
					.getPreferredSize().width > table.getColumnModel().getColumn(column).getWidth()) {

				if (sourceLine.getAddress() < 0 && column != 1) {

					((JComponent) tableCellRendererComponent).setToolTipText(value.toString());
				} else {
					resizeColumn(column, tableCellRendererComponent.getPreferredSize());
				}
			} else {
				((JComponent) tableCellRendererComponent).setToolTipText(null);
			}

			return tableCellRendererComponent;
		}
	}

	private final JTable table;

	private boolean highlighting_2;
	private boolean highlightWhileRunning;
	private Highlighter highlighter;

	private final Properties properties;

	/**
	 * -2 means no address yet and never matches a non-negative instruction address.
	 */
	private int address = -2;
	private int addressToHighlight = -2;

	// addresses of the branch instructions that have arrows
	private int[] branchArrowSources = new int[4];

	// handle branch arrows based on program counter
	private int[] branchArrowSourceRows = new int[4];
	private int[] branchArrowDestinationRows = new int[4];
	private Boolean[] branchArrowConditionsMet = new Boolean[4];

	/**
	 * -1 means no word is selected.
	 */
	private int selectedWordStart = -1;
	private int selectedWordEnd = -1;

}
