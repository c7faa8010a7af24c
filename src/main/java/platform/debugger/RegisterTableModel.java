/*
 * Backs a four-column register table in which columns 0 and 2 hold register names and columns 1
 * and 3 their hexadecimal values. Each cell maps through a slot array to a register index, where
 * indices below the regular count address regular registers and higher ones address additional
 * registers. Typing a name into a name column rearranges the layout, which is saved as a
 * comma-separated property and read back. Typing into a value column writes the register through
 * the system.
 */
package platform.debugger;

import javax.swing.table.DefaultTableModel;

import platform.Emulicious;

import system.DebuggableSystem;

public class RegisterTableModel extends DefaultTableModel {
	private final DebuggableSystem system;
	private final String[] registerNames;
	private final int numberOfRegularRegisters;
	/**
	 * Two slots per row, one for each name/value column pair; slot = (col/2)*rows + row. With 10
	 * rows, row 3 column 2 is slot 13.
	 */
	private final int[] registerIndices;
	
	public RegisterTableModel(DebuggableSystem system) {
		this.system = system;
		registerNames = system.getRegisterNames();
		
		int count = 0;
		
		for (int i=0; i<registerNames.length; ++i) {
			if (!system.isAdditionalRegister(i)) {
				++count;
			}
		}
		
		numberOfRegularRegisters = count;
		// The regular count must be known before the array is sized and filled from the saved
		// layout.
		registerIndices = new int[numberOfRegularRegisters * 2];
		
		updateRegisterIndices();
	}
	
	@Override
	public boolean isCellEditable(int row, int col) {
		return true;
	}
	
	@Override
	public void setValueAt(Object value, int row, int col) {
		int index = getRegisterIndex(row, col);
		
		switch (col) {
			case 0:
			case 2: {
				// An unknown name leaves the layout unchanged.
				int index2 = indexOfRegister(value.toString());
				
				if (index2>=0) {
					int i = col/2*getRowCount()+row;

					// The register's previous slot receives this slot's old register, so a
					// register shown elsewhere moves here instead of being duplicated.
					for (int j=0; j<registerIndices.length; ++j) {
						if (registerIndices[j] == index2) {
							registerIndices[j] = registerIndices[i];
							break;
						}
					}
					registerIndices[i] = index2;
					updateRegistersProperty();
					updateRegisterIndices();
				}
				break;
			}
			case 1:
			case 3:
				if (index < numberOfRegularRegisters) {
					// Non-hex text makes parseInt throw NumberFormatException before any register
					// is written.
					system.setRegValue(index, Integer.parseInt(value.toString(), 16));
				} else {
					system.setAdditionalRegValue(index - numberOfRegularRegisters, Integer.parseInt(value.toString(), 16));
				}
				break;
		}
		fireTableCellUpdated(row, col);
	}
	
	@Override
	public Object getValueAt(int row, int col) {
		int index = getRegisterIndex(row, col);
		
		switch (col) {
			default:
				return (index < numberOfRegularRegisters) ?
							registerNames[index] : system.getAdditionalRegisterName(index - numberOfRegularRegisters);
			case 1:
			case 3:
				if (index < numberOfRegularRegisters) {
					return Debugger.getHexStringWord(system.getRegisterValue(index) & 0xffff);
				} else {
					index -= numberOfRegularRegisters;
					int size = system.getAdditionalRegisterSize(index);
					// Size 2 is shown as a word and size 1 as a byte; size 0 returns the raw value
					// unformatted, and any other size shows nothing.
					if (size == 2) {
						return Debugger.getHexStringWord(system.getAdditionalRegisterValue(index) & 0xffff);
					} else if (size == 1) {
						return Debugger.getHexStringByte(system.getAdditionalRegisterValue(index) & 0xff);
					} else if (size == 0) {
						return system.getAdditionalRegisterValue(index);
					} else {
						return null;
					}
				}
		}
	}

	public int getColumnCount() {
		return 4;
	}

	@Override
	public int getRowCount() {
		return numberOfRegularRegisters;
	}

	public int getRegisterIndex(int row, int col) {
		return registerIndices[col/2*getRowCount()+row];
	}

	public int getNumberOfRegularRegisters() {
		return numberOfRegularRegisters;
	}
	
	private void updateRegistersProperty() {
		StringBuilder buffer = new StringBuilder();
		for (int i=0; i<registerIndices.length; ++i) {
			if (i != 0) {
				buffer.append(',');
			}
			// Slot i maps back to row i%rows and column (i/rows)*2; with 10 rows, slot 13 is row
			// 3, column 2.
			buffer.append(getValueAt(i%getRowCount(), i/getRowCount()*2));
		}
		Emulicious.getProperties().setProperty(Emulicious.getRegistersProperty(), buffer.toString());
	}
	
	private int indexOfRegister(String registerName) {
		for (int i=0; i<registerNames.length; ++i) {
			if (!system.isAdditionalRegister(i) && registerNames[i].equals(registerName)) {
				return i;
			}
		}
				
		// Additional registers are queried from index 0 until a null name ends the list.
		for (int i=0; ; ++i) {
			String s = system.getAdditionalRegisterName(i);

			if (s == null) {
				break;
			}
			if (s.equals(registerName)) {
				return numberOfRegularRegisters + i;
			}
		}
		return -1;
	}
	
	private void updateRegisterIndices() {
		String[] registers;
		int[] indices;
		
		String settings = Emulicious.getProperties().getProperty(Emulicious.getRegistersProperty());
		if (settings!=null) {
			registers = settings.split(",");
			indices = new int[registers.length];
			for (int i=0; i<indices.length; ++i) {
				indices[i] = indexOfRegister(registers[i]);

				// A saved name that is no longer known falls back to the slot's own position, as
				// do slots beyond the end of the saved list.
				if (indices[i]<0) {
					indices[i] = i;
				}
			}
			for (int i=0; i<registerIndices.length; ++i) {
				registerIndices[i] = i < indices.length ? indices[i] : i;
			}
		} else {
			for (int i=0; i<registerIndices.length; ++i) {
				registerIndices[i] = i;
			}
		}
		
		
		fireTableDataChanged();
	}
}
