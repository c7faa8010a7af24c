/*
 * Presents 128 I/O addresses, FF00 to FF7F, to the memory editor. Reads and writes go through the
 * system's peekByte and pokeByte at 0xFF00 | address. The name the system gives an address becomes
 * its label. Every address counts as initialized, and none has a source.
 */
package platform;

import java.util.Arrays;
import java.util.List;

import system.GameBoy;

class GBIORegistersMemoryModel implements MemoryEditorModel.MemoryModel {
	final SystemMemoryEditorModel parent;
	private final GameBoy gb;

	GBIORegistersMemoryModel(final SystemMemoryEditorModel parent, final GameBoy gb) {
		this.parent = parent;
		this.gb = gb;
	}

	@Override
	public String getName() {
		return "I/O";
	}

	@Override
	public int length() {
		return 128;
	}

	@Override
	public int readByte(final int address) {
		// Goes through peekByte rather than a raw array, so what a read returns for each register
		// is decided by the system.
		return this.gb.peekByte(0xFF00 | address);
	}

	@Override
	public void writeByte(final int address, final int value) {
		this.gb.pokeByte(0xFF00 | address, value);
	}

	@Override
	public boolean hasLabel(final int address) {
		// An address has a label exactly when the system knows a name for it; getLabels wraps that
		// same name in a one-item list.
		final String label = this.gb.getMemoryName(0xFF00 | address);
		if (label != null) {
			return true;
		}
		return false;
	}

	@Override
	public List<String> getLabels(final int address) {
		final String label = this.gb.getMemoryName(0xFF00 | address);
		if (label != null) {
			return Arrays.asList(label);
		}
		return null;
	}

	@Override
	public boolean isInitialized(final int address) {
		return true;
	}

	@Override
	public String getSource(final int address) {
		return null;
	}

	@Override
	public String addressToString(final int address) {
		// Address 0x0F shows as "FF0F"; %02X pads to two hex digits.
		return String.format("FF%02X", address);
	}
}
