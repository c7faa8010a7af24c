/*
 * Shows 127 bytes of the Game Boy memory array in the memory editor. Editor address a maps to
 * array index 0x80 | a and is displayed as FF80 | a. Reads and writes go straight to the array;
 * initialization comes from the system and the source from the tracer, formatted by the parent
 * model.
 */
package platform;

import java.util.List;

import system.GameBoy;

class GBHRAMMemoryModel implements MemoryEditorModel.MemoryModel {
	final SystemMemoryEditorModel parent;
	private final GameBoy gb;
	final int[] memory;

	GBHRAMMemoryModel(final SystemMemoryEditorModel parent, final GameBoy gb) {
		this.parent = parent;
		this.gb = gb;
		// The array returned here is kept and used for every later read and write.
		this.memory = this.gb.getMemory();
	}

	@Override
	public String getName() {
		return "HRAM";
	}

	@Override
	public int length() {
		// With 127 bytes the last address is 0x7E, displayed as FFFE.
		return 127;
	}

	@Override
	public int readByte(final int address) {
		// Editor address 0x05 reads index 0x85; OR equals addition here because addresses stay
		// below 0x80.
		return this.memory[0x80 |address];
	}

	@Override
	public void writeByte(final int address, final int value) {
		this.memory[0x80 |address] = value;
	}

	@Override
	public boolean hasLabel(final int address) {
		return false;
	}

	@Override
	public List<String> getLabels(final int address) {
		return null;
	}

	@Override
	public boolean isInitialized(final int address) {
		return this.gb.isHramInitialized(address);
	}

	@Override
	public String getSource(final int address) {
		return this.parent.sourceToString(GBMemoryTracer.getHRAMsource(address));
	}

	@Override
	public String addressToString(final int address) {
		// Address 0x05 shows as "FF85"; the value is always at least 0xFF80, so no padding is
		// needed.
		return Integer.toHexString(0xFF80 | address).toUpperCase();
	}
}
