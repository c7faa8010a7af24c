package platform.debugger;
import assembler.SourceMap;
import assembler.Z80Instruction;
import common.Properties;

import disassembler.CDBSourceMap;
import disassembler.SectionProvider;
import disassembler.Z80Disassembler;
import disassembler.Z80Disassembler.SourceLine;
import java.awt.Rectangle;
import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import platform.plotting.DynamicPlotModel;
import util.deque.ArrayIntDeque;
import util.map.HashIntBiMap;
import util.map.IntBiMap;
import util.queue.CyclicIntBuffer;
import util.string.StringUtilities;

public class Debugger
	implements SystemDebugger.SystemListener, SystemDebugger.BreakpointListener, SystemDebugger.MessageReceiver
{
	private final JTable table;

	SystemDebugger		systemDebugger;
	private int[]		tableRows;
	private IntBiMap	tableRAMrows		= new HashIntBiMap();
	private IntBiMap	tableSRAMrows		= new HashIntBiMap();
	private IntBiMap	tablePortRows		= new HashIntBiMap();
	private String		currentLabel;
	private String[]	stackLabels;
	private boolean		interruptJustTaken;
	private List<String>	poppedStackLabels = new ArrayList<>();
	private List<Integer>	poppedReturnPCs = new ArrayList<>();

	private int			prevAddress;

	private boolean		disableBringToTopUponSuspend = false;

	private final JLabel	ruler;

	private final CyclicIntBuffer	cpuUsage	= new CyclicIntBuffer(256);
	private final DynamicPlotModel	cpuUsageModel	= new DynamicPlotModel(cpuUsage, 1);

	private int[]							memory;
	private List<SourceLine>	lines			= DISASSEMBLING;

	private SectionProvider			sectionProvider;
	private util.map.Map<String>	portNames;

	private final ArrayIntDeque	updatedMemory	= new ArrayIntDeque();

	interface StackFrame
	{
		String getName();

		int getBegin();

		int getEnd();

		int getAddress();

		int size();

		int getAddress(int index);

		int getValue(int index);

		int getSource(int index);

		File getFile();

		int getLineNumber();
	}

	private void updateRamRows()
	{
		boolean		inDataBlock		= false;
		boolean		isSramSection	= false;
		int			ramAddress		= 0;

		for(int i = Z80Disassembler.findBeginningOfDisassembly(lines); i < lines.size(); i++)
		{
			SourceLine line = lines.get(i);
			// Only header lines before the first line with a real address are scanned.
			if(line.getAddress() >= 0)
				break;
			String s = line.toString();
			if(s.startsWith(".enum") || s.startsWith("\tmap") || (s.startsWith("SECTION") && s.contains("RAM")))
			{
				String[] ss = s.split("\\s+");
				// Accepts ".enum $C000" (ss[1] without '$'), a tab-led "map" line whose split
				// starts with an empty token (ss[2] without "0x"), or a SECTION whose ss[2] holds
				// "[$C000]", read between "[$" and the closing bracket.
				if(ss.length == 3)
					try
					{
						if(s.charAt(0) != '.')
						{
							if(s.charAt(0) == '\t')
								ramAddress = Integer.parseInt(ss[2].substring(2), 16);
							else
							{
								int bracket = ss[2].indexOf('[');

								if(bracket > 0)
									ramAddress = Integer.parseInt(ss[2].substring(bracket + 2, ss[2].length() - 1),
										16);
							}
						}
						else
							ramAddress = Integer.parseInt(ss[1].substring(1), 16);
						inDataBlock = true;
						// Any start address outside RAM is treated as SRAM, and RAM addresses are
						// mapped unless an additional memory location covers them.
						isSramSection = !systemDebugger.isRAMaddress(ramAddress);
						if(!isSramSection&&systemDebugger.getAdditionalMemoryLocationAt(ramAddress) == null)
							ramAddress = systemDebugger.mapAddress(ramAddress, 0);
					}
					catch(NumberFormatException e){}
			}
			else if(".ende".equals(s))
				inDataBlock = false;
			else if(!s.isEmpty() && s.charAt(0)==';')
				inDataBlock = false;
			else if(inDataBlock)
			{
				try
				{
					String[]	ss			= s.split("\\s+");
					int			byteCount	= 0;

					// db counts 1 byte and dw 2; dsb takes a decimal count or a hex one after '$'
					// ("dsb $10" is 16); "#0x" gives a hex count.
					if(ss.length >= 2)
						if("db".equals(ss[1]))
							byteCount = 1;
						else if("dw".equals(ss[1]))
							byteCount = 2;
						else if(ss.length >= 3 && "dsb".equals(ss[1]))
							byteCount = ss[2].charAt(0) == '$' ? Integer.parseInt(ss[2].substring(1), 16)
								: Integer.parseInt(ss[2]);
						else if(ss[1].startsWith("#0x"))
							byteCount = Integer.parseInt(ss[1].substring("#0x".length()), 16);

					// Each byte address of the entry maps to the same table row i.
					if(isSramSection)
						for(;byteCount-- > 0;tableSRAMrows.put(ramAddress++, i))
							;
					else
						for(;byteCount-- > 0;tableRAMrows.put(ramAddress++, i))
							;
				}
				catch(NumberFormatException e)
				{
					e.printStackTrace();
				}
			}
		}

		// A -2 to -2 sentinel keeps the map non-empty, so getRamRows does not rescan when the
		// source declares no data.
		if(tableRAMrows.isEmpty())
			tableRAMrows.put(-2, -2);
		if(tableSRAMrows.isEmpty())
			tableSRAMrows.put(-2, -2);
	}

	IntBiMap getRamRows()
	{
		if(tableRAMrows.isEmpty())
			updateRamRows();

		return tableRAMrows;
	}

	IntBiMap getSramRows()
	{
		if(tableSRAMrows.isEmpty())
			updateRamRows();

		return tableSRAMrows;
	}

	private void updatePortRows()
	{
		for(int i = Z80Disassembler.findBeginningOfDisassembly(lines); i < lines.size(); i++)
		{
			SourceLine line = lines.get(i);
			if(line.getAddress() >= 0)
				break;
			String s = line.toString();
			if(s.startsWith(".define") || StringUtilities.containsIgnoreCase(s, "EQU"))
			{
				String[] ss = s.split("\\s+");
				if(ss.length==3 && ss[2].length() > 1)
					try
					{
						// The first character of the value is dropped before parsing it as hex, so
						// "$7F" gives port 0x7F.
						tablePortRows.put(Integer.parseInt(ss[2].substring(1), 16), i);
					}
					catch(NumberFormatException e){}
			}
		}

		if(tablePortRows.isEmpty())
			tablePortRows.put(-2, -2);
	}

	IntBiMap getPortRows()
	{
		if(tablePortRows.isEmpty())
			updatePortRows();

		return tablePortRows;
	}

	private int address = -2;

	private void repaintRow(int row)
	{
		Rectangle	rect	= table.getCellRect(row, 0, false);
		rect.width = table.getWidth();
		table.repaint(rect);
		ruler.repaint(rect);
	}

	private int[]	branchArrowSources = new int[4];

	private boolean			wasSuspended;
	private final Properties	properties;

	void update()
	{
		boolean	suspended = systemDebugger.isSuspended();
		if(suspended && !wasSuspended) suspended();
		else if(!suspended && wasSuspended) resumed();
		wasSuspended = suspended;

		// Repaints the previously highlighted row before the address moves on.
		if(address >= 0 && address < tableRows.length)
			repaintRow(tableRows[address]);

		address = systemDebugger.getAddress();
		ensureIsDisassembled(address);

		SwingUtilities.invokeLater(UPDATE_RUNNABLE);
	}

	@Override
	public void reset()
	{
		Arrays.fill(branchArrowSources, -1);
		currentLabel = null;
		Arrays.fill(stackLabels, null);
		cpuUsage.fill(systemDebugger.getCpuUsage());
		if(cpuUsagePlot.isVisible()) cpuUsageModel.firePlotModelChanged();
		ProfilerWindow.reset();
		// Marks the system as suspended, so the next update that finds it running calls resumed().
		wasSuspended = true;
	}

	private static final boolean isTailCall(int opAddress, int prevOpAddress)
	{
		return DAPDebugger.isTailCall(opAddress, prevOpAddress);
	}

	@Override
	public void changeOccurred()
	{
		ProfilerWindow.update(systemDebugger.getAddress(), true);
		update();
	}

	@Override
	public void executingInstruction()
	{
		final int address = systemDebugger.getAddress();
		if(TracerWindow.isTracing())
			updateTracerWindow(address);

		ProfilerWindow.update(address, false);
	}

	private volatile boolean updatingDisassembly = true;

	@Override
	public void instructionExecuted()
	{
		int			address			= systemDebugger.getAddress();
		boolean		isAfterTailCall	= false;
		ensureIsDisassembled(address);
		if(currentLabel != null && prevAddress >= 0 && prevAddress < memory.length)
		{
			// Masking with 0b1101_1111 maps both 0xDD and 0xFD to 0xDD, so for an IX/IY-prefixed
			// opcode the byte after the prefix is tested instead.
			int op = prevAddress + 1 < memory.length && (memory[prevAddress] & 0b1101_1111) == 0xDD ? memory[prevAddress+1] : memory[prevAddress];
			// A JP (HL) that lands exactly on the most recently popped return address is treated
			// as a return from the procedure whose label was popped with it.
			if(currentLabel != null && op == 0xe9 && !poppedReturnPCs.isEmpty() &&
					poppedReturnPCs.get(poppedReturnPCs.size()-1)==systemDebugger.getPC())
			{
				// Both popped lists are always appended together, so the last index of one is
				// valid for the other.
				procedureExited(poppedStackLabels.get(poppedReturnPCs.size()-1));
				poppedStackLabels.clear();
				poppedReturnPCs.clear();
			}
			else if(op == 0xe9 && currentLabel.equals(getStackLabel(systemDebugger.getSP())) 		/* JP (HL) */
					|| op == 0xc3 && isTailCall(address, prevAddress)) 			/* JP nn */
			{
				ProfilerWindow.tailCall();
				currentLabel = null;
				isAfterTailCall = true;
			}
		}
		if(currentLabel == null)
		{
			if(address < 0)
			{
				// A negative address means the PC is not in mapped ROM; the label is then made
				// from RAM, SRAM, interrupt or unknown formats.
				int actualAddress = systemDebugger.isInterruptAddress(systemDebugger.getPC()-1) ? systemDebugger.getPC()-1 : systemDebugger.getPC();
				int mappedAddress = systemDebugger.mapAddress(actualAddress);
				if(systemDebugger.isRAMaddress(actualAddress))
					currentLabel = String.format(properties.getProperty("DisassemblerFormatRAMlabel"), mappedAddress);
				else if(systemDebugger.isSRAMaddress(actualAddress))
					currentLabel = String.format(properties.getProperty("DisassemblerFormatSRAMlabel"), mappedAddress);
				else
					currentLabel = String.format(systemDebugger.isInterruptAddress(systemDebugger.getPC()-1) ? "_INTERRUPT_%04X_" : "_UNKNOWN_%04X_",
							actualAddress);
			}
			else
				currentLabel = getLabel(address);
			if(interruptJustTaken && currentLabel == null)
				currentLabel = String.format("_INTERRUPT_%04X_", systemDebugger.isInterruptAddress(systemDebugger.getPC()-1) ? systemDebugger.getPC()-1 : systemDebugger.getPC());
			if(isAfterTailCall&&currentLabel==null)
			{
				currentLabel = String.format(properties.getProperty("DisassemblerFormatCodeLabel"), address);
			}
			if(currentLabel != null)
				procedureEntered(currentLabel);
			interruptJustTaken = false;
		}
		// When the stack length changes the labels are reallocated and only the current label is
		// kept.
		if(stackLabels.length != systemDebugger.getStackLength())
		{
			stackLabels = new String[systemDebugger.getStackLength()];
			setStackLabel(systemDebugger.getSP(), currentLabel);
		}
		prevAddress = address;
	}

	private void suspended()
	{
		if(!disableBringToTopUponSuspend && Boolean.parseBoolean(properties.getProperty("DebuggerBringToTopUponSuspend")))
			toTop();
	}

	private void resumed() { table.repaint(); }

	int getCurrentLineNumber()
	{
		int address = systemDebugger.getAddress();

		SourceMap map = Z80Disassembler.getSourceMap();

		if(map!=null&&getCurrentFile()!=null)
			return map.getLineNumberROM(address);

		if(address>=0&&address<tableRows.length)
			return tableRows[address];
		return -1;
	}

	File getCurrentFile()
	{
		SourceMap map = Z80Disassembler.getSourceMap();

		if(map!=null)
			return map.getFileROM(systemDebugger.getAddress());

		return null;
	}

	void addSrcFolder(File folder)
	{
		SourceMap map = Z80Disassembler.getSourceMap();
		if(map instanceof CDBSourceMap)
			((CDBSourceMap)map).addSrcFolder(folder);
	}

	final Deque<String> getCurrentStackLabels()
	{
		Deque<String>	stack	= new ArrayDeque<>();
		int				end		= systemDebugger.getStackStart()+systemDebugger.getStackLength();

		for(int address = systemDebugger.getSP();address <= end;address++)
		{
			String label = getStackLabel(address);
			if(label != null)
				stack.push(label);
		}
		if(stack.isEmpty()&&currentLabel!=null)
			stack.push(currentLabel);
		return stack;
	}

	final Deque<StackFrame> getCurrentStackFrames()
	{
		Deque<StackFrame>	stack	= new ArrayDeque<>();
		int					end		= systemDebugger.getStackStart() + systemDebugger.getStackLength();
		int previous = -1;
		int	bottomIndex = systemDebugger.getSP();

		// Frames whose labels were popped without a return are pushed first, all using SP as their
		// frame address.
		if(!poppedStackLabels.isEmpty())
		{
			List<String> labels = new ArrayList<>(poppedStackLabels);
			List<Integer> pcs = new ArrayList<>(poppedReturnPCs);

			// Process them in reverse order (most recently added first)
			if(labels.size() == pcs.size())
				for(int i = labels.size() - 1; i >= 0; i--)
				{
					String label = labels.get(i);
					stack.push(new DebugStackFrame(label, previous, systemDebugger.getSP(), bottomIndex));

					// 'previous' becomes the return location used by the next frame
					previous = systemDebugger.mapToRomAddress(pcs.get(i)) - 1;

					SourceLine line = getSourceLine(previous);
					if(line != null)
					{
						previous = line.getAddress();
						// When suspending only on mapped lines, this walks back to the nearest
						// address that has a source file, ending at -1 if there is none.
						if(systemDebugger.isSuspendOnMappedLinesOnly())
						{
							SourceMap sourceMap = Z80Disassembler.getSourceMap();
							if(sourceMap != null)
								while(previous >= 0 && sourceMap.getFileROM(previous)==null)
									previous--;
						}
					}
				}
		}

		for(int address = systemDebugger.getSP();address <= end;address++)
		{
			String label = getStackLabel(address);
			if(label != null)
			{
				stack.push(new DebugStackFrame(label, previous, address, bottomIndex));

				int sourceAddress = systemDebugger.getStackSource(address);
				if(sourceAddress>=0)
				{
					// Starts past the last register index, meaning the source register is unknown.
					int srcIndex = systemDebugger.getRegisterNames().length;

					if(sourceAddress>0)
					{
						Z80Instruction instr = getInstruction(sourceAddress);
						// The mask keeps the top two and low four bits, so it matches only PUSH qq
						// (0xC5, 0xD5, 0xE5, 0xF5).
						if(instr!=null&&(instr.getOpCode()&0b11_001_111)==0b11_000_101)
						{
							// For PUSH, bits 4-5 of the opcode select BC, DE, HL or AF as 0, 1, 2
							// or 3, and slot 2 is swapped for the prefix register: 0xDD gives
							// (0xDD>>5)&5 = 6&5 = 4, 0xFD gives 7&5 = 5, and no prefix keeps 2.
							int defReg = instr.getPrefix() != 0 ? ((instr.getPrefix()>>5)&5) : 2;
							srcIndex = instr.getOpCode() >> 4 & 0b11;
							if(srcIndex == 2)
								srcIndex = defReg;
						}
						else if(instr!=null&&instr.getOpCode()==0xe3)
						{
							// EX (SP),HL
							srcIndex = 2;
							if(instr.getPrefix()>0)
								srcIndex = instr.getPrefix() >> 5 & 5;
						}
						else if(instr!=null && instr.isCall())
							srcIndex = systemDebugger.indexOfPC();
					}

					if(srcIndex == systemDebugger.indexOfPC() || getStackLabel(address) != null)
					{
						int ret = (systemDebugger.peekByte(address+1)<<8) | systemDebugger.peekByte(address);
						// One byte is subtracted so the address falls inside the calling
						// instruction rather than on the one after it, and the source line lookup
						// then snaps back to its start.
						previous = systemDebugger.mapToRomAddress(ret) - 1;

						SourceLine line = getSourceLine(previous);
						if(line != null)
						{
							previous = line.getAddress();
							if(systemDebugger.isSuspendOnMappedLinesOnly())
							{
								SourceMap sourceMap = Z80Disassembler.getSourceMap();
								if(sourceMap != null)
									while(previous >= 0 && sourceMap.getFileROM(previous)==null)
										previous--;
							}
						}
					}
				}

				bottomIndex = address;
			}
		}
		if(stack.isEmpty()&&currentLabel!=null)
			stack.push(new DebugStackFrame(currentLabel, previous, bottomIndex, bottomIndex));
		return stack;
	}

	final boolean isSDCCsaveFramePointer(int address)
	{
		// Bounds check for the eight-byte pattern PUSH IX; LD IX,0; ADD IX,SP.
		if(address+7<memory.length)
			if(memory[address]==0xDD && memory[address+1]==0xE5 && memory[address+2]==0xDD && memory[address+3]==0x21 &&
					memory[address+4]==0 && memory[address+5]==0 && memory[address+6]==0xDD && memory[address+7]==0x39)
				return true;
		return false;
	}

	private final void procedureEntered(String label)
	{
		setStackLabel(systemDebugger.getSP(), label);
		// Clears the slot just below SP so a stale label there cannot be taken for a callee's
		// frame.
		setStackLabel(systemDebugger.getSP()-1, null);
		if(systemDebugger.isCartridgeEnabled())
			ProfilerWindow.procedureEntered(label);
	}

	private final static void procedureExited(String label)
	{
		ProfilerWindow.procedureExited(label);
	}

	private final void setStackLabel(int address, String label)
	{
		// The address wraps modulo the array length, so stackLabels must be non-empty;
		// getStackLabel has no sign check, so it must only get non-negative addresses.
		if(address>=0)
			stackLabels[address%stackLabels.length] = label;
	}

	private final void removeStackLabel(int address)
	{
		if(address>=0)
			stackLabels[address%stackLabels.length] = null;
	}

	private final String getStackLabel(int address)
	{
		return stackLabels[address%stackLabels.length];
	}

	private final void ensureIsDisassembled(int opAddress)
	{
		// Guards against re-entry while the disassembly is being rebuilt; the field starts true,
		// so nothing is disassembled until it is cleared.
		if(updatingDisassembly)
			return;
		if(opAddress >= 0 && !Z80Disassembler.isInstruction(opAddress))
		{
			updatingDisassembly = true;
			// updateRows rebuilds the table rows, so the selection is saved by address and
			// restored afterwards.
			int selectedAddress = getSelectedAddress();

			int actualAddress = systemDebugger.isInterruptAddress(opAddress) ? systemDebugger.getPC()-1 : systemDebugger.getPC();
			if(systemDebugger.mapToRomAddress(actualAddress) >= 0)
			{
				if(Z80Disassembler.setCode(lines, memory, systemDebugger.getRamRomMap(), actualAddress, systemDebugger.getBank0(), systemDebugger.getBank1(),
						systemDebugger.getBank2(), systemDebugger.getBank3(), opAddress, systemDebugger.isSRAMenabled(), systemDebugger.getSRAMbank(),
						getLoadedSymbols(), portNames, sectionProvider))
				{
					updateRows(lines);
					systemDebugger.recreateInvalidBreakpoints();

					setSelectedAddress(selectedAddress);
				}
			}
			systemDebugger.handleDataExecution(actualAddress);
			updatingDisassembly = false;
		}
	}

	private final void updateTracerWindow(int address)
	{
		if(systemDebugger.isROMaddress(systemDebugger.getPC()) && address>=0)
		{
			SourceLine line = lines.get(tableRows[address]);
			if(line.getInstruction()!=null)
			{
				String instruction = line.toString();
				// Drops the trailing comment along with the character just before ';'.
				if(instruction.indexOf(';')>=1)
					instruction = instruction.substring(0, instruction.indexOf(';')-1);
				TracerWindow.append(address, address, true, false, false, instruction, line.getInstruction().isBranch(), systemDebugger.getRegValues());
			}
			else
			{
				Z80Instruction instr = Z80Disassembler.disassemble(memory, address);
				if(instr!=null)
					TracerWindow.append(address, address, true, false, false, "\t"+instr.toString(), instr.isBranch(), systemDebugger.getRegValues());
				else
					TracerWindow.append(address, true, false, false, "Failed to disassemble code at " + Integer.toHexString(address));
			}
		}
		else if(systemDebugger.getAdditionalMemoryLocationAt(systemDebugger.getPC())==null && systemDebugger.isRAMaddress(systemDebugger.getPC()))
		{
			Z80Instruction instr = Z80Disassembler.disassemble(systemDebugger.getRAM(), systemDebugger.mapAddress(systemDebugger.getPC()));
			if(instr!=null)
				TracerWindow.append(systemDebugger.mapAddress(systemDebugger.getPC()), address, false, true, false, "\t"+instr.toString(),
						instr.isBranch(), systemDebugger.getRegValues());
			else
				TracerWindow.append(systemDebugger.mapAddress(systemDebugger.getPC()), false, true, false, "Failed to disassemble code in RAM at " + Integer.toHexString(systemDebugger.getPC()));
		}
		else if(systemDebugger.isSRAMaddress(systemDebugger.getPC()))
		{
			// Keeps the low 13 bits, an 8 KiB window: 0x8123 gives 0x0123.
			Z80Instruction instr = Z80Disassembler.disassemble(systemDebugger.getSRAM(), systemDebugger.getPC()&0x1fff);
			if(instr!=null)
				TracerWindow.append(systemDebugger.mapAddress(systemDebugger.getPC()), address, false, false, true, "\t"+instr.toString(),
						instr.isBranch(), systemDebugger.getRegValues());
			else
				TracerWindow.append(systemDebugger.mapAddress(systemDebugger.getPC()), false, false, true, "Failed to disassemble code in SRAM at " + Integer.toHexString(systemDebugger.getPC()));
		}
		else
		{
			int rpcv = systemDebugger.isInterruptAddress(systemDebugger.getPC()-1) ? systemDebugger.getPC()-1 : systemDebugger.getPC();
			// Four bytes cover the longest Z80 instruction.
			int[] mem = new int[4];
			for(int i = 0;i < mem.length;i++)
				mem[i] = systemDebugger.peekByte(rpcv+i);
			Z80Instruction instr = Z80Disassembler.disassemble(mem, 0);
			if(instr!=null)
				TracerWindow.append(rpcv, address, false, false, false, "\t"+instr.toString(), instr.isBranch(), systemDebugger.getRegValues());
			else
				TracerWindow.append(rpcv, false, false, false, "Failed to disassemble code at " + Integer.toHexString(rpcv));
		}
	}

	@Override
	public void memoryChanged(int address)
	{
		// Thread-safe queueing
		synchronized(updatedMemory)
		{
			updatedMemory.add(address);
		}
		updateMemoryTimer.restart();
	}

	@Override
	public void stackReadOccurred(int sp)
	{
		String label = getStackLabel(sp);

		if(label != null)
		{
			Z80Instruction ins = getInstruction(systemDebugger.mapAddress(systemDebugger.getPrevPC()));
			// A RET, or an unknown instruction, counts as a real return; any other read of a
			// labelled slot only records the label and return address for a later JP (HL) match.
			if(ins == null || ins.isRet())
			{
				for(String s : poppedStackLabels)
					procedureExited(s);
				// Labels in the seven word slots below SP (sp-2 to sp-14) belong to deeper
				// procedures that never returned through this slot, so they are exited and cleared
				// first.
				for(int n = 1; n < 8; n++)
				{
					String s = getStackLabel(sp-n*2);
					if(s!=null)
					{
						procedureExited(s);
						removeStackLabel(sp-n*2);
					}
				}
				procedureExited(label);
				poppedStackLabels.clear();
				poppedReturnPCs.clear();
			}
			else
			{

				// Stack words are little-endian: the low byte is at sp and the high byte at sp+1.
				Integer retaddress = (systemDebugger.peekByte(sp+1) << 8) | systemDebugger.peekByte(sp);

				// A return address is recorded once, so repeated reads of the same slot add
				// nothing.
				if(!poppedReturnPCs.contains(retaddress))
				{
					poppedStackLabels.add(label);
					poppedReturnPCs.add(retaddress);
				}
			}
		}

		// The slot is cleared on every read, whether or not it held a label.
		removeStackLabel(sp);
	}

}
