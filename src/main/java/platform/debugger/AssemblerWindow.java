/*
 * Lets the user type assembly at a given address and patches the resulting bytes into the
 * debugger's memory. The parser is RGBDS for the RGBDS dialect and WLA otherwise, and the
 * assembler is LR35902 for both Game Boy dialects and Z80 otherwise. OK runs the source through
 * the parser twice. The first pass tolerates unknown names and records where each label falls, and
 * the second resolves everything and reports errors. Names are resolved through a variable
 * provider backed by symbols, port addresses, first-pass labels and debugger labels. The
 * evaluator's behaviour is steered by the shared one-element arrays valueOffset and
 * allowUnknownIdentifiers. open only shows the dialog for a printable identifier character, which
 * becomes the editor's initial text.
 */
package platform.debugger;

import assembler.LR35902Assembler;
import assembler.Z80Assembler;
import assembler.Z80Instruction;
import assembler.Z80ParseResult;
import assembler.Z80SourceLine;
import assembler.parsers.ExpressionEvaluator;
import assembler.parsers.UnknownIdentifierException;
import assembler.rgbds.RGBDSParser;
import assembler.wladx.WLAParser;

import disassembler.Symbols;
import disassembler.Z80Disassembler;
import disassembler.dialects.AssemblerDialect;
import disassembler.dialects.RgbdsDialect;
import disassembler.dialects.WlaGbDialect;

import expressions.ParseException;
import expressions.UnknownVariableException;
import expressions.VariableProvider;

import java.awt.BorderLayout;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;

import platform.Emulicious;

public class AssemblerWindow extends JDialog {
	private static final int MAX_BYTE_PREFIX = 16;
	
	private AssemblerWindow(Window parent, final Debugger debugger, char start, final int address, final Map<String, List<Symbols.Symbol>> symbols, final Map<String, Integer> portAddresses) {
		super(parent, Emulicious.TITLE+" - Assembler", DEFAULT_MODALITY_TYPE);
		
		this.setIconImages(parent.getIconImages());
		
		JLabel warning = new JLabel("<html>This assembler currently is a prototype and will be improved in the future.<br>Please report any issues you might enocunter.</html>");
		warning.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		this.add(warning, BorderLayout.NORTH);
		
		final JTextPane editorPane = new JTextPane();
		// Placeholder tabs and newlines give the editor a useful preferred size for pack; the text
		// is replaced with the start character once the dialog has been sized.
		editorPane.setText("\t\t\t\t\t\n\n\n\n\n\n\n\n\n\n");
		this.add(new JScrollPane(editorPane), BorderLayout.CENTER);
		
		JPanel buttons = new JPanel();
		final JButton ok = new JButton("OK");
		final Map<String, Integer> parsedLabels = new HashMap<>();
		final VariableProvider variables = new VariableProvider() {
			@Override
			public int readValue(int address, boolean bit_16, boolean signed) {
				throw new UnsupportedOperationException("Cannot read variables");
			}
			
			@Override
			public int readLocation(String variable, int bank, boolean signed) throws UnknownVariableException {
				throw new UnsupportedOperationException("Cannot read locations");
			}
			
			@Override
			public int getBankAt(int address) {
				throw new UnsupportedOperationException("Cannot retrieve bank");
			}
			
			@Override
			public int mapBank(int bank, int address) {
				return debugger.mapAddress(bank, address);
			}
			
			@Override
			public boolean isConstant(String variable) throws UnknownVariableException {
				// A leading ':' asks for a name's bank; it is stripped so the bare name is
				// checked. First-pass labels are not checked here.
				if (!variable.isEmpty() && (variable.charAt(0) == ':')) {
					variable = variable.substring(1);
				}
				
				if (symbols.containsKey(variable) || portAddresses.containsKey(variable)) {
					return true;
				} else {
					throw new UnknownVariableException(variable);
				}
			}
			
			@Override
			public boolean isConstantRead(int address) {
				return true;
			}
			
			@Override
			public long getValue(String variable, boolean dump) throws UnknownVariableException {
				boolean bank = !variable.isEmpty() && (variable.charAt(0) == ':');
				if (bank) {
					variable = variable.substring(1);
				}
				
				// Lookup order is: first symbol with the name, then port address, then first-pass
				// label, then debugger label, with a negative result meaning unknown.
				List<Symbols.Symbol> symbolList = symbols.get(variable);
				if (symbolList == null) {
					Integer port = portAddresses.get(variable);
					if (port != null) {
						return port;
					}
					
					// First-pass labels are never negative, as they count up from the start address.
					Integer label = parsedLabels.get(variable);
					long value = (label != null) ? label : debugger.getLabelAddress(variable);
					if (value >= 0) {
						// For a label value of 0x12345, the bank form gives 0x12345 / 0x4000 = 4,
						// and the address form gives 0x4000 | 0x2345 = 0x6345. Values below 0x4000
						// are returned unchanged.
						return bank ? (value / 0x4000) : ((value >= 0x4000) ? (0x4000 | (value & 0x3FFF)) : value);
					}
					
					throw new UnknownVariableException(variable);
				} else {
					Symbols.Symbol symbol = symbolList.get(0);
					return (bank ? symbol.getBank() : symbol.getAddress());
				}
			}
		};
		// Integer.MIN_VALUE means no offset. When set, the next evaluation subtracts it and resets
		// it, which turns an absolute target into a relative displacement.
		final int[] valueOffset = new int[] {Integer.MIN_VALUE};
		// True during the first pass, so unknown names become UnknownIdentifierException. False
		// during the second, so they become RuntimeException and abort the OK action.
		final boolean[] allowUnknownIdentifiers = new boolean[] {true};
		final ExpressionEvaluator expressionEvaluator = new ExpressionEvaluator() {
			@Override
			public int evaluate(CharSequence name) throws UnknownIdentifierException {
				try {
					int result = debugger.parseExpression(name.toString()).getValue(variables);
					if (valueOffset[0] != Integer.MIN_VALUE) {
						result -= valueOffset[0];
						valueOffset[0] = Integer.MIN_VALUE;
					}
					return result;
				} catch (UnknownVariableException e) {
					if (allowUnknownIdentifiers[0]) {
						throw new UnknownIdentifierException(e.getMessage());
					} else {
						throw new RuntimeException(e);
					}
				} catch (ParseException e) {
					throw new RuntimeException(e);
				}
			}
		};
		final AssemblerDialect dialect = Z80Disassembler.getDialect();
		ok.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					// Square brackets are turned into parentheses before assembling. The Z80
					// assembler also turns "$-" into "-".
					Z80Assembler assembler = (dialect instanceof RgbdsDialect || dialect instanceof WlaGbDialect) ? new LR35902Assembler(expressionEvaluator) {
						@Override
						public Z80Instruction assemble(String input) throws assembler.parsers.ParseException {
							return super.assemble(input.replace('[', '(').replace(']', ')'));
						}
					} : new Z80Assembler(expressionEvaluator) {
						@Override
						public Z80Instruction assemble(String input) throws assembler.parsers.ParseException {
							return super.assemble(input.replace('[', '(').replace(']', ')').replace("$-", "-"));
						}
					};
					allowUnknownIdentifiers[0] = true;
					
					Z80ParseResult result = (dialect instanceof RgbdsDialect) ? RGBDSParser.readLines(editorPane.getText(), MAX_BYTE_PREFIX, assembler, expressionEvaluator) : WLAParser.readLines(editorPane.getText(), MAX_BYTE_PREFIX, assembler, expressionEvaluator);
					int currentAddress = address;
					// First pass: sizes are summed from the start address, and each zero-size line
					// with a label is recorded at the running address. For example, from 0x200, a
					// two-byte "ld a,1" moves the address to 0x202, so "loop:" on the next line is
					// recorded as 0x202.
					for (Z80SourceLine line : result.getLines()) {
						if (line.getSize() > 0) {
							currentAddress += line.getSize();
						} else {
							CharSequence label = (dialect instanceof RgbdsDialect) ? RGBDSParser.parseLabel(line.toString(), true) : WLAParser.parseLabel(line.toString());
							if ((label != null) && (label.length() > 0)) {
								parsedLabels.put(label.toString(), currentAddress);
							}
						}
					}
					
					allowUnknownIdentifiers[0] = false;
					
					result = (dialect instanceof RgbdsDialect) ? RGBDSParser.readLines(editorPane.getText(), MAX_BYTE_PREFIX, assembler, expressionEvaluator) : WLAParser.readLines(editorPane.getText(), MAX_BYTE_PREFIX, assembler, expressionEvaluator);
					// Any second-pass error is listed and returns without disposing, so the user
					// can edit the source and press OK again.
					if (!result.getExceptions().isEmpty()) {
						StringBuilder builder = new StringBuilder("Assembling failed because of the following Errors:");
						for (Exception exception : result.getExceptions()) {
							builder.append('\n').append(exception.getMessage());
						}
						JOptionPane.showMessageDialog(AssemblerWindow.this, builder.toString(), "Assembling failed", JOptionPane.ERROR_MESSAGE);
						
						return;
					}
					
					currentAddress = address;
					for (Z80SourceLine line : result.getLines()) {
						if ((line.getInstruction() != null) && line.getInstruction().isRelative()) {
							try {
								// For a two-byte jump at 0x100 to 0x110, the offset is 0x102 and
								// the argument evaluates to 0x0E. A target of 0x100 gives -2,
								// which is stored as 0xFE once masked to a byte.
								valueOffset[0] = (currentAddress + line.getSize());
								
								int[] bytes = line.getBytes();
								bytes[1] = assembler.assemble(line.toString()).getArg() & 0xFF;
								
								debugger.setMemoryBytes(currentAddress, bytes);
							} catch (assembler.parsers.ParseException ex) {
								// If re-assembling throws, that line's bytes are not written, but
								// the address still advances past it.
								ex.printStackTrace();
							}
							
							// Reset here as well, because evaluate clears the offset only when it
							// actually runs; otherwise the offset could carry into a later
							// evaluation.
							valueOffset[0] = Integer.MIN_VALUE;
						} else {
							debugger.setMemoryBytes(currentAddress, line.getBytes());
						}
						currentAddress += line.getSize();
					}
				} catch (IOException ex) {
					// An IOException is only printed; the dialog is still disposed below.
					ex.printStackTrace();
				}
				
				AssemblerWindow.this.dispose();
			}
		});
		final JButton cancel = new JButton("Cancel");
		cancel.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				AssemblerWindow.this.dispose();
			}
		});
		editorPane.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				// A plain Enter still inserts a newline, while the menu shortcut key plus Enter
				// presses OK.
				if ((e.getKeyCode() == KeyEvent.VK_ENTER) && ((e.getModifiers() & Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()) != 0)) { // Menu shortcut key + Enter
					ok.doClick();
				}
				if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
					cancel.doClick();
				}
			}
		});
		buttons.add(ok);
		buttons.add(cancel);
		this.add(buttons, BorderLayout.SOUTH);
		
		this.pack();
		
		this.setLocationRelativeTo(parent);
		// Set after pack, so the placeholder text has already sized the window; the typed
		// character that opened the dialog starts the source.
		editorPane.setText(Character.toString(start));
		this.setVisible(true);
	}
	
	public static void open(Window parent, Debugger debugger, char start, int address, Map<String, List<Symbols.Symbol>> symbols, Map<String, Integer> portAddresses) {
		// For example, 'l' opens the dialog, but a space or a control character does nothing.
		if ((start > ' ') && Character.isJavaIdentifierPart(start)) {
			new AssemblerWindow(parent, debugger, start, address, symbols, portAddresses);
		}
	}
}
