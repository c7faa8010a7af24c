package platform.debugger;

import melvovo.ActionGroup;
import melvovo.Address;
import melvovo.AddressRange;
import melvovo.BankLValue;
import melvovo.DebugFile;
import melvovo.LValue;
import melvovo.MemoryAccess;
import melvovo.VariableLValue;
import melvovo.commands.AlertCommand;
import melvovo.commands.Command;
import melvovo.commands.DisableCommand;
import melvovo.commands.EnableCommand;
import melvovo.commands.IfCommand;
import melvovo.commands.JumpCommand;
import melvovo.commands.MessageCommand;
import melvovo.commands.SetCommand;
import melvovo.commands.SkipCommand;
import melvovo.commands.ToggleCommand;

import disassembler.Symbols;

import expressions.Expression;
import expressions.ParseException;
import expressions.UnknownVariableException;
import expressions.VariableProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import variables.AbstractVariable;
import variables.Variable;

/**
 * This class is responsible for interpreting a debugfile.
 * 
 */
public class DebugFileInterpreter
{
	/**
	 * Mask for the low 32 bits; expression results are ANDed with it so unsigned formats never
	 * print a sign. For example, -1 & MAX_UINT formats as 4294967295 in decimal.
	 */
	private static final long MAX_UINT = (1l<<32) - 1;
	
	/**
	 * The system debugger.
	 */
	private final SystemDebugger systemDebugger;
	
	/**
	 * The debugfile we're interpreting.
	 */
	private final DebugFile debugFile;
	
	/**
	 * A set of all disabled actions.
	 */
	private Set<melvovo.Action> disabledActions = new HashSet<melvovo.Action>();
	
	/**
	 * A set of all already performed actions.
	 */
	private Set<melvovo.Action> performedActions = new HashSet<melvovo.Action>();
	
	/**
	 * A list of all watchpoints.
	 */
	private List<Breakpoint> breakpoints = new ArrayList<Breakpoint>();
	
	/**
	 * Debugfile variable values.
	 */
	private Map<String, Value> variableValues = new HashMap<String, Value>();
	
	/**
	 * Provides variable values to parsed expressions.
	 */
	private final Variables variables = new Variables() {
		// An "op" of 0 is reported as 3 when the instruction at the previous PC matches one of the
		// patterns below. Those patterns read and then write the same byte, so conditions can tell
		// that read apart from a plain one.
		@Override
		public long getValue(String name, boolean negate) throws UnknownVariableException
		{
			if ("op".equals(name) ||
				"@op".equals(name))
			{
				long op = super.getValue(name, negate);
				if (op == 0)
				{
					int prevPC = systemDebugger.getPrevPC();
					int opcode = systemDebugger.peekByte(prevPC);
					// For the two-byte form, only operand field 6 (low three bits) counts. The
					// 0x40 group of the second byte is excluded, so it still reports the raw op
					// value.
					if (opcode == 0xCB)
					{
						int cb = systemDebugger.peekByte(prevPC + 1);
						if ((cb & 7) == 6 && (cb & 0xC0) != 0x40)
							return 3;
					}
					else if (opcode == 0x34 || opcode == 0x35)
						return 3;
				}
				return op;
			}
			else
				return super.getValue(name, negate);
		}
	};
	
	/**
	 * Variables for read/write watchpoints; "value" yields the result of read-modify-write instructions.
	 */
	private final Variables variablesRW = new Variables() {
		// Same "op" rule as the plain provider, plus "value". For a read of a read-modify-write
		// instruction, "value" yields the byte as it will be after the modification, not the byte
		// read.
		@Override
		public long getValue(String name, boolean negate) throws UnknownVariableException
		{
			if ("op".equals(name) ||
				"@op".equals(name))
			{
				long op = super.getValue(name, negate);
				if (op == 0)
				{
					int prevPC = systemDebugger.getPrevPC();
					int opcode = systemDebugger.peekByte(prevPC);
					if (opcode == 0xCB)
					{
						int cb = systemDebugger.peekByte(prevPC + 1);
						if ((cb & 7) == 6 && (cb & 0xC0) != 0x40)
							return 3;
					}
					else if (opcode == 0x34 || opcode == 0x35)
						return 3;
				}
				return op;
			}
			else if ("value".equals(name) ||
				"@value".equals(name))
			{
				// Only reads (op 0) are rewritten; for every other op, "value" is passed through
				// at the end.
				if (super.getValue("op", negate) == 0)
				{
					int prevPC = systemDebugger.getPrevPC();
					int opcode = systemDebugger.peekByte(prevPC);
					if (opcode == 0xCB)
					{
						int cb = systemDebugger.peekByte(prevPC + 1);
						if ((cb & 7) == 6)
						{
							// Bits 3..5 of the second byte choose the operation within the group,
							// giving 0..7.
							int bit = (cb & 0x38) >> 3;
							if ((cb & 0xC0) == 0)
							{
								// read-modify-write operation
								long value = super.getValue(name, negate);
								// The eight forms differ only in bit arithmetic on the low byte.
								// For example, with value 0x81: case 0 gives 0x03, case 1 gives
								// 0xC0, case 6 swaps nibbles to 0x18, and case 7 gives 0x40. Cases
								// 2 and 3 take the carry flag "cf" as the bit shifted in.
								if (bit == 0)
									return ((value & 0x7FL) << 1) |
											((value & 0x80L) >> 7L);
								else if (bit == 1)
									return ((value & 0x01L) << 7) |
											((value & 0xFEL) >>> 1);
								else if (bit == 2)
									return ((value & 0x7FL) << 1) |
											super.getValue("cf", negate);
								else if (bit == 3)
									return (super.getValue("cf", negate) << 7) |
											((value & 0xFFL) >>> 1);
								else if (bit == 4)
									return ((value & 0x7FL) << 1);
								else if (bit == 5)
									return (value & 0x80L) |
											((value & 0xFEL) >> 1);
								else if (bit == 6)
									return ((value & 0x0FL) << 4) |
											((value & 0xF0L) >> 4);
								else if (bit == 7)
									return ((value & 0xFEL) >> 1);
							}
							else if ((cb & 0xC0) == 0x80)
								return super.getValue(name, negate) & ~(1<<bit);
							else if ((cb & 0xC0) == 0xC0)
								return super.getValue(name, negate) | (1<<bit);
						}
					}
					else if (opcode == 0x34)
						return (super.getValue(name, negate) + 1) & 0x00FFL;
					else if (opcode == 0x35)
						return (super.getValue(name, negate) - 1) & 0x00FFL;
				}
			}
			return super.getValue(name, negate);
		}
	};
	
	/**
	 * Variables used by watchpoints with the "m" flag.
	 */
	private final Variables variablesM = new Variables();
	
	/**
	 * Variables used by program counter watchpoints ("xx" flag); "target" refers to the jump destination.
	 */
	private final Variables variablesXX = new Variables() {
		// "target" here is the jump destination from the system debugger, not the "source" alias
		// used by the base provider.
		@Override
		public long getValue(String name, boolean negate) throws UnknownVariableException
		{
			if ("target".equals(name) ||
				"@target".equals(name))
				return systemDebugger.getVariables().getValue("destination", negate);
			else
				return super.getValue(name, negate);
		}
	};
	
	/**
	 * Expands escape sequences in the given string.
	 * 
	 * @param	s				string to expand
	 * @param	format			default radix (2, 16 or decimal otherwise)
	 * @param	hexCaseFormat	whether values are evaluated as signed
	 * @param	locals			locals
	 * @return	expanded string
	 */
	String evaluateString(String s, int format, boolean hexCaseFormat, Map<String, Symbols.Symbol> locals)
	{
		debugFile.setLocals(locals);
		StringBuilder sb = null;
		int last = 0;
		for (int i = 0, len = s.length(); i < len; i++)
		{
			if (s.charAt(i) == '{')
			{
				int start = i;
				if (sb == null)
					sb = new StringBuilder();
				sb.append(s.substring(last, i));
				
				for (; i < len && s.charAt(i) != '}'; i++)
					;
				if (i >= len)
					throw new IllegalArgumentException("Missing } in string: " + s);
				last = i + 1;
				sb.append(evaluateEscapeSequence(s.substring(start, last), format, hexCaseFormat, locals));
			}
		}
		if (sb != null)
		{
			// Appends the text after the last sequence.
			sb.append(s.substring(last));
			return sb.toString();
		}
		return s;
	}
	
	/**
	 * Evaluates the given escape sequence.
	 * 
	 * @param	s				escape sequence (including the braces), e.g. "{a:value}"
	 * @param	format			default radix (2, 16 or decimal otherwise)
	 * @param	hexCaseFormat	whether values are evaluated as signed
	 * @param	locals			local symbols
	 * @return	evaluated escape sequence
	 */
	private String evaluateEscapeSequence(String s, int format, boolean hexCaseFormat, Map<String, Symbols.Symbol> locals)
	{
		if (s.charAt(0) != '{' || s.charAt(s.length() - 1) != '}')
			throw new IllegalArgumentException("Not an escapeSequence: " + s);
		
		// Throws StringIndexOutOfBoundsException for "{}" because inner is empty, and that
		// exception is not among those caught below.
		String inner = s.substring(1, s.length() - 1);
		String[] parts;
		// A leading '[' marks a memory expression that may itself contain ':', so it is not split.
		if (inner.charAt(0) != '[')
			parts = inner.split("\\s*\\:\\s*");
		else
			parts = new String[] {inner};
		try
		{
			if (parts.length > 1)
			{
				if (parts.length == 2)
				{
					// Note that two parts with a non-empty first part ignore that first part and
					// only look up the string named by the second.
					if (parts[0].isEmpty())
					{
						// if the first parameter is empty, it's a single char escape; {:n}
						String part = parts[1].trim();
						if (part.length() == 1)
							switch (part.charAt(0))
							{
								case 't': return "\t";
								case 'n': return "\n";
								case 'o': return "{";
								case 'c': return "}";
								case 'q': return "\"";
							}
						throw new IllegalArgumentException("Illegal character replacement escape sequence encountered: "+ s);
					}
					
					// reference to a named debugfile string
					String replacement = debugFile.getString(parts[1].trim());
					if (replacement == null)
						throw new IllegalArgumentException("Debugfile escape sequence is referencing unknown string '" + parts[1].trim() + "' in " + inner);
					else
						return evaluateString(replacement, format, hexCaseFormat, locals);
				}
				else
				{
					// format: <expression>:<string for 0>:<string for 1>:...; larger values select the last string
					long which = new Expression(parts[0], DebugFile.getTokenizer(), format).getValue(variables, null, hexCaseFormat) & MAX_UINT;
					// The value is clamped to the last choice. For example, with parts {x, a, b}
					// and x=5, index = 1 + min(1, 5) = 2, so "b" is used. Masking to 32 bits first
					// keeps negative values from selecting index 0.
					int index = 1 + (int)Math.min(parts.length - 1 - 1, which);
					String replacement = debugFile.getString(parts[index].trim());
					if (replacement == null)
						throw new IllegalArgumentException("Debugfile selection escape sequence is referencing unknown string '" + parts[index].trim() + "' in " + inner);
					else
						return evaluateString(replacement, format, hexCaseFormat, locals);
				}
			}
			else
			{
				// format: <expression>,<optional format>
				int ix = inner.indexOf(',');
				String exprString = ix >= 0? inner.substring(0, ix) : inner;
				Expression expression = new Expression(exprString, DebugFile.getTokenizer(), format);
				long value = expression.getValue(variables, null, hexCaseFormat);
				// With no explicit format, the default radix picks the format character: 2 becomes
				// '%', 16 becomes '$', anything else '#'.
				String f = ix >= 0? inner.substring(ix+1).trim() : (format == 2? "%" : (format == 16? "$" : "#"));
				String wStr = f.substring(0, f.length()-1);
				// The format is an optional width followed by a character, e.g. "4$". A format of
				// digits only, e.g. "4", is a width with the default character.
				int width = !wStr.isEmpty()? Integer.parseInt(wStr) : (Character.isDigit(f.charAt(f.length()-1))? Integer.parseInt(f) : 0);
				char fChar = !Character.isDigit(f.charAt(f.length()-1))? f.charAt(f.length()-1) : (format == 2? '%' : (format == 16? '$' : '#'));
				String result;
				switch (fChar)
				{
					case '-':
						// '-' and '+' print signed decimal; '+' also prefixes non-negative values
						// with '+'. '#', '$' and '%' print the unsigned 32-bit value.
						result = String.format("%" + (width > 0? "0" + width : "") + "d", value);
						break;
					case '+':
						result = (value >= 0? "+" : "") + String.format("%" + (width > 0? "0" + width : "") + "d", value);
						break;
					case '#':
						result = String.format("%" + (width > 0? "0" + width : "") + "d", value & MAX_UINT);
						break;
					case '$':
						result = String.format("%" + (width > 0? "0" + width : "") + "X", value & MAX_UINT);
						break;
					case '%':
						// Binary is padded with zeros by formatting as a space-padded string and
						// then replacing the spaces.
						result = String.format("%" + (width > 0? width : "") + "s", Long.toBinaryString(value & MAX_UINT)).replace(' ', '0');
						break;
					default:
						throw new IllegalArgumentException("Illegal formatting character encountered: " + s);
				}
				// Width is also a maximum: longer output is cut from the right. For example, $1234
				// with width 2 prints "12".
				if (width > 0 && result.length() > width)
					result = result.substring(0, width);
				return result;
			}
		}
		catch (UnknownVariableException e)
		{
			systemDebugger.fireMessageReceived("ERROR in debugfile string expression: " + e.getMessage() + "\n");
		}
		catch (ParseException e)
		{
			systemDebugger.fireMessageReceived("ERROR in debugfile string expression: " + e.getMessage() + "\n");
		}
		catch (IllegalArgumentException e)
		{
			systemDebugger.fireMessageReceived("ERROR in debugfile string expression: " + e.getMessage() + "\n");
		}
		return s;	// if an error occurs, we just return the original escape sequence
	}
	
	/**
	 * Constructor.
	 * 
	 * @param	systemDebugger	system debugger
	 * @param	debugFile		debugfile to interpret
	 */
	public DebugFileInterpreter(SystemDebugger systemDebugger, DebugFile debugFile)
	{
		this.debugFile = debugFile;
		this.systemDebugger = systemDebugger;
		
		if (systemDebugger != null)
		{
			// add a system listener to clear the performed actions
			systemDebugger.addSystemListener(new SystemDebugger.SystemListener() {
				public void stackReadOccurred(int value)
				{
				}
				public void stackWriteOccurred(int startPC, int value)
				{
				}
				public void reset()
				{
				}
				public void memoryChanged(int changedAddress)
				{
				}
				public void instructionExecuted()
				{
					// Performed actions are cleared after every instruction. This way an action
					// without the "m" flag fires at most once per instruction, even when several
					// of its ranges or watchpoints match.
					performedActions.clear();
				}
				public void interruptTaken(int pc, int sp)
				{
				}
				public void interruptExited(int pc)
				{
				}
				public void frameFinished()
				{
				}
				public void executingInstruction()
				{
				}
				public void changeOccurred()
				{
				}
			});
			
			// add watchpoints for read and write accesses
			addWatchpoints(debugFile.getUngroupedActions());
			for (ActionGroup group: debugFile.getGroups().values())
				addWatchpoints(group.getActions());
		}
		
		reset();
	}
	
	/**
	 * Adds the given list of actions as watchpoints
	 * 
	 * @param	actions	actions
	 */
	private void addWatchpoints(List<melvovo.Action> actions)
	{
		for (melvovo.Action action: actions)
		{
			for (AddressRange range: action.getCondition().getAddressRanges())
			{
				try
				{
					String flags = action.getCondition().getFlags();
					if (flags.contains("b") && !flags.contains("bb"))
						continue;
					if (flags.contains("xx"))
					{
						breakpoints.add(systemDebugger.addMemoryLocationBreakpoint("cpu", new DebugFileWatchpoint(range, "xx", action)));
						flags = flags.replace("xx", "");
					}
					if (!flags.isEmpty())
						breakpoints.add(systemDebugger.addMemoryLocationBreakpoint("cpu", new DebugFileWatchpoint(range, flags, action)));
				}
				catch (ParseException e)
				{
					e.printStackTrace();
				}
				catch (UnknownVariableException e)
				{
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Returns debugfile variables.
	 * 
	 * @return	debugfile variables
	 */
	public Variable[] getVariables()
	{
		Map<String, melvovo.Variable> variables = debugFile.getVariables();
		Variable[] v = new Variable[variables.size()];
		int i = 0;
		for (final melvovo.Variable variable: variables.values())
		{
			final String name = variable.getName();
			v[i++] = new AbstractVariable(name) {
				public boolean isEditable()
				{
					return true;
				}
				
				public void setValue(String value)
				{
					try
					{
						variableValues.get(name).value = new Expression(value, DebugFile.getTokenizer()).getValue(DebugFileInterpreter.this.variables, null);
					}
					catch (UnknownVariableException e)
					{
						e.printStackTrace();
					}
					catch (ParseException e)
					{
						e.printStackTrace();
					}
				}
				
				public String getValue()
				{
					return Integer.toString((int)variableValues.get(name).value);
				}
			};
		}
		return v;
	}
	
	/**
	 * Resets the debug file interpreter.
	 */
	public void reset()
	{
		performedActions.clear();
		disabledActions.clear();
		for (ActionGroup group: debugFile.getGroups().values())
			for (melvovo.Action action: group.getActions())
				if (action.getCondition().getFlags().contains("d"))
					disabledActions.add(action);
		
		for (melvovo.Variable var: debugFile.getVariables().values())
		{
			Value value = variableValues.get(var.getName());
			if (value == null)
			{
				value = new Value();
				variableValues.put(var.getName(), value);
			}
			value.value = var.getInitialValue();
		}
	}
	
	/**
	 * Disposes this object.
	 */
	public void dispose()
	{
		for (Breakpoint breakpoint: breakpoints)
		{
			try
			{
				systemDebugger.removeBreakpoint(breakpoint, false);
			}
			catch (Exception e)
			{
				// ignored
			}
		}
	}

	/**
	 * A watchpoint that is used with the debugfile.
	 */
	class DebugFileWatchpoint extends Watchpoint
	{
		/**
		 * The action for which this watchpoint exists.
		 */
		private final melvovo.Action action;
		
		/**
		 * The breakpoint action.
		 */
		private final Breakpoint.Action breakpointAction;
		
		/**
		 * Start address.
		 */
		private final int address;
		
		/**
		 * Start address string displayed by the debugger.
		 */
		private final String addressString;
		
		/**
		 * End address.
		 */
		private final int end;
		
		/**
		 * End address string displayed by the debugger.
		 */
		private final String endString;
		
		/**
		 * The condition under which this watchpoint triggers.
		 */
		private final Expression condition;
		
		/**
		 * String representing the entire condition.
		 */
		private final String conditionString;

		/**
		 * Variables used during evaluation of this watchpoint.
		 */
		private final VariableProvider variables;
		
		/**
		 * Flags.
		 */
		private final String flags;
		
		/**
		 * Constructor.
		 * 
		 * @param	range	address range
		 * @param	flags	flags
		 * @param	action	action
		 * @throws	ParseException			If there's a problem with the expression syntax.
		 * @throws	UnknownVariableException	If the expression contains an unknown variable.
		 */
		public DebugFileWatchpoint(AddressRange range, String flags, melvovo.Action action) throws ParseException, UnknownVariableException
		{
			// The base fields are unused. All state is supplied through the overridden getters
			// below.
			super(null, null, null);
			
			this.flags = flags;
			this.action = action;
			
			boolean programCounter = "xx".equals(flags);
			// Picks the provider by flags: "xx" exposes "target" as the jump destination, "m" the
			// plain base provider, "r"+"w" the rewritten "value", and otherwise the outer
			// provider.
			variables = programCounter? variablesXX : (flags.contains("m")? variablesM : ((flags.contains("r") && flags.contains("w"))? variablesRW : DebugFileInterpreter.this.variables));
			
			// Address: get the first part of this address
			String addressString = range.getFrom().toString();
			Address addr1 = range.getFrom();
			Address addr2 = range.getTo();
			String addr2String = addr2 == null? null : addr2.toString();
			
			// A program-counter watchpoint spans the whole 16-bit space. The address test is done
			// in the condition on "target" rather than by range.
			if (programCounter)
			{
				address = 0;
				this.addressString = "$0000";
				end = 0xFFFF;
				endString = "$FFFF";
				
				// program counter
				StringBuilder sb = new StringBuilder();
				// The condition is "op=2" combined with the target address test and, when a bank
				// is given, a bank test through "&target". A missing end bank falls back to the
				// start bank.
				sb.append("op=2");
				if (addr2 != null)
				{
					if (addr2.getAddress() != addr1.getAddress())
					{
						sb.append("&&target>=").append(addr1.getAddress()).append("&&target<=").append(addr2.getAddress());
					}
					else
					{
						sb.append("&&target=").append(addr1.getAddress());
					}
					if (addr1.getBank() >= 0)
					{
						int bank2 = addr2.getBank() >= 0? addr2.getBank() : addr1.getBank();
						if (bank2 != addr1.getBank())
							sb.append("&&(&target>=").append(addr1.getBank()).append(")&&(&target<=").append(bank2).append(')');
						else
							sb.append("&&(&target=").append(addr1.getBank()).append(')');
					}
				}
				else
				{
					sb.append("&&target=").append(range.getFrom().getAddress());
					if (addr1.getBank() >= 0)
						sb.append("&&(&target=").append(addr1.getBank()).append(')');
				}
				condition = Expression.andExpressions(new Expression(sb.toString(), DebugFile.getTokenizer()), action.getCondition().getConditionExpression());
			}
			else
			{
				address = range.getFrom().getAddress();
				int ix = addressString.indexOf(':');
				this.addressString = ix >= 0? addressString.substring(ix + 1) : addressString;
				
				// End address: get the second part of this address
				end = addr2 == null? address : addr2.getAddress();
				ix = addr2String == null? -1 : addr2String.indexOf(':');
				this.endString = addr2String == null? addr2String : (ix >= 0? addr2String.substring(ix + 1) : addr2String);
				
				Expression addrExpr = null;
				if (addr1.getBank() >= 0)
				{
					StringBuilder sb = new StringBuilder();
					// A bank test is added only when the start address has a bank. A missing end
					// bank uses the start bank.
					int bank2 = addr2 == null || addr2.getBank() < 0? addr1.getBank() : addr2.getBank();
					if (bank2 != addr1.getBank())
						sb.append("(&target>=").append(addr1.getBank()).append(")&&(&target<=").append(bank2).append(')');
					else
						sb.append("(&target=").append(addr1.getBank()).append(')');
					addrExpr = new Expression(sb.toString(), DebugFile.getTokenizer());
				}
				// andExpressions is fed the possibly null flag and bank expressions. The
				// conditionString falls back to "" when the combined condition is null.
				condition = Expression.andExpressions(Expression.andExpressions(flagsToExpression(flags), addrExpr), action.getCondition().getConditionExpression());
			}
			conditionString = condition != null? condition.toString() : "";
			final int radix = action.getRadix();
			final boolean signedness = action.getSignedness();
			final boolean triggerMultipleTimes = flags.contains("m");
			
			breakpointAction = new Breakpoint.Action() {
				public void performAction()
				{
					// Actions with the "m" flag stay enabled after firing. All others are added to
					// performedActions, which disables them until the next instruction.
					if (!triggerMultipleTimes)
						performedActions.add(action);
					debugFile.setLocals(action.getLocals());
					
					// perform commands
					String alert = "";
					// Shared by IF and ELSE. It stays false until an IF evaluates true, so an ELSE
					// with no preceding IF never skips.
					boolean conditionValue = false;
					Command[] commands = action.getCommands();
					for (int i = 0; i < commands.length; i++)
					{
						Command command = commands[i];
						switch (command.getKeyword())
						{
							case BREAK:
								systemDebugger.suspend();
								break;
							
							case RESET:
								systemDebugger.performReset();
								break;
							
							// Alerts are collected one per line and fired once, after all commands
							// have run.
							case ALERT:
								if (!alert.isEmpty())
									alert += "\n";
								alert += evaluateString(((AlertCommand)command).getMessage(), radix, action.getSignedness(), action.getLocals());
								break;
							
							case MESSAGE:
							{
								String message = evaluateString(((MessageCommand)command).getMessage(), radix, action.getSignedness(), action.getLocals());
								systemDebugger.setBreakpointMessage(message);
								systemDebugger.fireMessageReceived(message + "\n");
							}
							break;
							
							case SET:
							{
								// set variable values
								try
								{
									LValue lvalue = ((SetCommand)command).getLvalue();
									Expression expression = ((SetCommand)command).getExpression();
									if (lvalue instanceof VariableLValue)
									{
										// system variable
										String name = ((VariableLValue)lvalue).getVariableName();
										long value = expression.getValue(variables, null, signedness);
										
										// check for debugfile variables
										if (name.charAt(0) == '_')
										{
											// debugfile variable
											Value vValue = variableValues.get(name);
											if (vValue != null)
												vValue.value = value;
											break;
										}
										
										// check for register values
										String[] registerNames = systemDebugger.getRegisterNames();
										// A full register name sets 16 bits. A one-letter name
										// sets the high or low byte of a two-letter register. For
										// example, setting "h" to 0x12 when "HL" is 0x3456 gives
										// 0x1256. The first register that matches is set, as
										// reading a register name picks the first one.
										for (int r = 0; r < registerNames.length; r++)
										{
											if (registerNames[r].equalsIgnoreCase(name))
											{
												// register value
												systemDebugger.setRegValue(r, ((int)value) & 0xFFFF);
												break;
											}
											else if (name.length() == 1 && registerNames[r].length() == 2)
											{
												// check for the dual-byte register values
												if (registerNames[r].substring(0, 1).equalsIgnoreCase(name))
												{
													// high byte
													systemDebugger.setRegValue(r, ((int)value & 0xFF) << 8 | systemDebugger.getRegisterValue(r) & 0xFF);
													break;
												}
												else if (registerNames[r].substring(1).equalsIgnoreCase(name))
												{
													// low byte
													systemDebugger.setRegValue(r, (systemDebugger.getRegisterValue(r) & 0xFF00) | (int)value & 0xFF);
													break;
												}
											}
										}
										
										// check for flags
										if (name.length() == 2 && Character.toLowerCase(name.charAt(1)) == 'f')
										{
											String[] flagNames = systemDebugger.getFlagNames();
											for (int f = 0; f < flagNames.length; f++)
												if (Character.toUpperCase(name.charAt(0)) == flagNames[f].charAt(0) ||
													(flagNames[f].length() == 3 && flagNames[f].charAt(1) == '/' && Character.toUpperCase(name.charAt(0)) == flagNames[f].charAt(2)))
													systemDebugger.setFlagSet(f, value != 0);
											break;
										}
										
										// check for interrupts (IME flag)
										if ("ime".equalsIgnoreCase(name))
										{
											systemDebugger.setInterruptsEnabled(value != 0);
											break;
										}
										
										// check for SRAM (flag)
										if ("sram".equalsIgnoreCase(name))
										{
											systemDebugger.setSRAMenabled(value != 0);
											break;
										}
									}
									else if (lvalue instanceof BankLValue)
									{
										// bank mapping
										BankLValue blv = (BankLValue)lvalue;
										int bank = (int)expression.getValue(variables, null, signedness);
										int address = (int)blv.getExpression().getValue(variables, null, signedness);
										systemDebugger.setBank(address, bank);
											
									}
									else if (lvalue instanceof MemoryAccess)
									{
										// memory
										try
										{
											MemoryAccess ma = (MemoryAccess)lvalue;
											Expression bank = ma.getAddress().getBank();
											// Without an explicit bank, writes use pokeByte,
											// unless the access is elevated; then setByte is used
											// with the bank currently mapped at the address.
											int B = bank == null? -1 : bank.getValue(variables, null);
											int address = (int)ma.getAddress().getAddress().getValue(variables, null, signedness);
											long value = expression.getValue(variables, null, signedness);
											
											// Bytes are stored from the low end of the value; the
											// order only decides which address gets which byte.
											// For example, 0x1234 with size 2 at address A:
											// big-endian writes 0x12 at A and 0x34 at A+1,
											// little-endian writes the reverse.
											if (ma.isBigEndian())
											{
												// store most significant byte first
												for (int b = ma.getSize() - 1; b >= 0; b--)
												{
													if (B >= 0 || ma.isElevated())
														systemDebugger.setByte(address + b, B >= 0? B : systemDebugger.getBank(address), (int)value & 0xFF);
													else
														systemDebugger.pokeByte(address + b, (int)value & 0xFF);
													value = value >> 8;
												}
											}
											else
											{
												// store least significant byte first
												for (int b = 0; b < ma.getSize(); b++)
												{
													if (B >= 0 || ma.isElevated())
														systemDebugger.setByte(address + b, B >= 0? B : systemDebugger.getBank(address), (int)value & 0xFF);
													else
														systemDebugger.pokeByte(address + b, (int)value & 0xFF);
													value = value >> 8;
												}
											}
										}
										catch (UnknownVariableException e)
										{
											systemDebugger.fireMessageReceived("ERROR in debugfile set command: " + e.getMessage() + "\n");
										}
									}
								}
								catch (UnknownVariableException e)
								{
									systemDebugger.fireMessageReceived("ERROR in debugfile set command: " + e.getMessage() + "\n");
								}
							}
							break;
							
							case JUMP:
								if (((JumpCommand)command).getAddress().getBank() >= 0)
									systemDebugger.setBank(((JumpCommand)command).getAddress().getAddress(), ((JumpCommand)command).getAddress().getBank());
								systemDebugger.setPC(((JumpCommand)command).getAddress().getAddress());
								break;
							
							case ENABLE:
							{
								// An empty group name refers to this action. A named group that is
								// not found gives null and throws here.
								if (((EnableCommand)command).getGroup().isEmpty())
									// enable this action
									disabledActions.remove(action);
								else
								{
									// enable the named group
									ActionGroup group = debugFile.getGroups().get(((EnableCommand)command).getGroup());
									disabledActions.removeAll(group.getActions());
								}
							}
							break;
							
							case DISABLE:
							{
								if (((DisableCommand)command).getGroup().isEmpty())
									// disable this action
									disabledActions.add(action);
								else
								{
									// disable the named group
									ActionGroup group = debugFile.getGroups().get(((DisableCommand)command).getGroup());
									disabledActions.addAll(group.getActions());
								}
							}
							break;
							
							case TOGGLE:
								if (((ToggleCommand)command).getGroup().isEmpty())
								{
									// toggle this action
									if (!disabledActions.add(action))
										disabledActions.remove(action);
								}
								else
								{
									// toggle the named group
									ActionGroup group = debugFile.getGroups().get(((ToggleCommand)command).getGroup());
									for (melvovo.Action groupAction: group.getActions())
									{
										if (!disabledActions.add(groupAction))
											disabledActions.remove(groupAction);
									}
								}
								break;
							
							case IF:
							{
								Expression ifCondition = ((IfCommand)command).getCondition();
								if (ifCondition != null)
								{
									try
									{
										conditionValue = ifCondition.isTrue(variables, null, signedness);
									}
									catch (UnknownVariableException e)
									{
										e.printStackTrace();
									}
								}
								// A false IF skips exactly the next command. A true ELSE skips the
								// one after it. Use SKIP for longer blocks.
								if (!conditionValue)
									i++;
							}
							break;
							
							case ELSE:
							{
								if (conditionValue)
									i++;
							}
							break;
							
							case SKIP:
								// SKIP jumps over the given number of commands; the loop's own
								// increment adds one more.
								i += ((SkipCommand)command).getAmount();
								break;
							
							case DONE:
								i = commands.length;	// this will cause the loop to end
								break;
						}
					}
					if (!alert.isEmpty())
						systemDebugger.fireAlert(alert);
				}
			};
		}
		
		/**
		 * Returns a new instance.
		 * 
		 * @param	start	start
		 * @param	end		end
		 * @return	new instance
		 */
		@Override
		public Breakpoint newInstance(int start, int end)
		{
			return this;
		}

		/**
		 * Returns a new instance.
		 * 
		 * @param	address		address string
		 * @param	conditionString	condition string
		 * @param	condition		condition
		 * @return	new instance
		 */
		@Override
		public Breakpoint newInstance(String address, String conditionString, ExpressionEvaluator condition)
		{
			return this;
		}

		/**
		 * Returns an expression from flags.
		 * 
		 * @param	flags	flags
		 * @return	expression to evaluate for matching reads and writes; <code>null</code> for none.
		 */
		private Expression flagsToExpression(String flags)
		{
			try
			{
				StringBuilder sb = new StringBuilder();
				boolean x = flags.contains("x");
				boolean r = flags.contains("r");
				boolean w = flags.contains("w");
				if (x)
				{
					if (!r)
					{
						if (w)
							sb.append("((op=2)||(op=1))");
						else
							sb.append("(op=2)");
					}
				}
				else if (r)
				{
					sb.append("(op!=2)");
				}
				
				if (flags.contains("ww"))
				{
					// watchpoint for writes when the written value is different from the value already in memory
					if (sb.length() > 0)
						sb.append("&&");
					sb.append("((op!=1)||(value!=oldvalue))");
				}
				
				return sb.length() > 0? new Expression(sb.toString(), DebugFile.getTokenizer()) : null;
			}
			catch (ParseException e)
			{
				throw new RuntimeException(endString);
			}
		}
		
		/* (non-Javadoc)
		 * @see platform.debugger.Watchpoint#getAddressString()
		 */
		@Override
		public String getAddressString()
		{
			return addressString;
		}

		/* (non-Javadoc)
		 * @see platform.debugger.Watchpoint#getAddress()
		 */
		@Override
		public int getAddress()
		{
			return address;
		}

		/* (non-Javadoc)
		 * @see platform.debugger.Watchpoint#getEndString()
		 */
		@Override
		public String getEndString()
		{
			return endString;
		}

		/* (non-Javadoc)
		 * @see platform.debugger.Watchpoint#getEnd()
		 */
		@Override
		public int getEnd()
		{
			return end;
		}

		/* (non-Javadoc)
		 * @see platform.debugger.Watchpoint#isRead()
		 */
		@Override
		public boolean isRead()
		{
			return flags.contains("r") || flags.contains("x");
		}

		/* (non-Javadoc)
		 * @see platform.debugger.Watchpoint#isWrite()
		 */
		@Override
		public boolean isWrite()
		{
			return flags.contains("w");
		}

		/* (non-Javadoc)
		 * @see platform.debugger.Watchpoint#isEnabled()
		 */
		@Override
		public boolean isEnabled()
		{
			// Disabled by a command or a "d" flag, or already fired during this instruction.
			return !disabledActions.contains(action) && !performedActions.contains(action);
		}

		/* (non-Javadoc)
		 * @see platform.debugger.Watchpoint#getCondition()
		 */
		@Override
		public String getCondition()
		{
			return conditionString;
		}

		/**
		 * Returns the condition expression.
		 * 
		 * @return	condition expression
		 */
		@Override
		public Expression getConditionExpression()
		{
			// Locals are set before the condition is handed out, because symbol resolution inside
			// it depends on the action's locals.
			debugFile.setLocals(action.getLocals());
			return condition;
		}
		
		/* (non-Javadoc)
		 * @see platform.debugger.Watchpoint#isConditionSigned()
		 */
		@Override
		public boolean isConditionSigned()
		{
			return action.getSignedness();
		}

		/* (non-Javadoc)
		 * @see platform.debugger.Watchpoint#getMessage()
		 */
		@Override
		public String getMessage()
		{
			// commands are listed
			Command[] commands = action.getCommands();
			String[] keywords = new String[commands.length];
			for (int i = 0; i < keywords.length; i++)
				keywords[i] = commands[i].getKeyword().toString();
			return Arrays.toString(keywords);
		}

		/* (non-Javadoc)
		 * @see platform.debugger.Watchpoint#isSuspend()
		 */
		@Override
		public boolean isSuspend()
		{
			return false;
		}

		/* (non-Javadoc)
		 * @see platform.debugger.Watchpoint#getAction()
		 */
		@Override
		public Breakpoint.Action getAction()
		{
			return breakpointAction;
		}

		/* (non-Javadoc)
		 * @see platform.debugger.Watchpoint#getVariables()
		 */
		@Override
		public VariableProvider getVariables()
		{
			return variables;
		}
		
		/* (non-Javadoc)
		 * @see platform.debugger.Watchpoint#toString()
		 */
		@Override
		public String toString()
		{
			return "";
		}
	}

	/**
	 * A debugfile variable value.
	 */
	class Value
	{
		/**
		 * The value.
		 */
		private long value;
	}
	
	/**
	 * Variable provider that adds debugfile symbols and variables; "target" is an alias for "source".
	 */
	class Variables implements VariableProvider
	{
		public int readValue(int address, boolean triggerWatchpoint, boolean doBankMapping)
		{
			return systemDebugger.getVariables().readValue(address, triggerWatchpoint, doBankMapping);
		}
		
		public int readLocation(String name, int index, boolean hasBank) throws UnknownVariableException
		{
			return systemDebugger.getVariables().readLocation(name, index, hasBank);
		}
		
		public int getBankAt(int address)
		{
			return systemDebugger.getVariables().getBankAt(address);
		}
		
		public int mapBank(int alternate, int bank)
		{
			return systemDebugger.getVariables().mapBank(alternate, bank);
		}
		
		public boolean isConstantRead(int address)
		{
			return systemDebugger.getVariables().isConstantRead(address);
		}

		public boolean isConstant(String name) throws UnknownVariableException
		{
			// check for local variable
			char first = name.charAt(0);
			if (first == '_')
			{
				// debugfile variable
				Value dfvalue = variableValues.get(name);
				if (dfvalue != null)
					return false;
			}
			else if (first == '@')
			{
				// some explicit variable
				name = name.substring(1);
			}
			
			// "target" is an alias for "source"
			if ("target".equals(name))
				name = "source";
			
			return systemDebugger.getVariables().isConstant(name);
		}
		
		public long getValue(String name, boolean negate) throws UnknownVariableException
		{
			// check for symbol
			Symbols.Symbol symbol = debugFile.resolveSymbol(name);
			if (symbol != null)
			{
				if (symbol.getBank() >= 0)
					return (symbol.getBank() << 16) | symbol.getAddress();
				else
					return symbol.getAddress();
			}
			
			// check for local variable
			char first = name.charAt(0);
			// Unlike isConstant, an unknown '_' name throws instead of falling through to system
			// variables.
			if (first == '_')
			{
				// debugfile variable
				Value value = variableValues.get(name);
				if (value == null)
					throw new UnknownVariableException(name);
				return value.value;
			}
			else if (first == '@')
			{
				// some explicit variable
				name = name.substring(1);
			}
			
			// "pc" refers to the program counter for the start of the instruction that triggered this breakpoint
			if ("pc".equals(name))
				return systemDebugger.getPrevPC();
			
			// "target" is an alias for "source"
			if ("target".equals(name))
				name = "source";

			// return the normal value
			long value = systemDebugger.getVariables().getValue(name, negate);
			
			// check for byte/short sized values
			if (negate)
			{
				if ((name.length() == 1 && Character.toLowerCase(name.charAt(0)) != 'f') ||
					"value".equals(name))
					value = (byte)value;
				else if (name.length() == 2 && !"sp".equals(name) && !"pc".equals(name))
				{
					// register pairs are sign-extended from 16 bits
					String[] registerNames = systemDebugger.getRegisterNames();
					for (int r = 0, len = registerNames.length; r < len; r++)
						if (registerNames[r].equals(name))
						{
							value = (short)value;
							break;
						}
				}
			}

			return value;
		}
	}
}
