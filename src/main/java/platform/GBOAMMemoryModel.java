/*
 * Lets the memory editor read and write the sprite attribute array taken from the system, with one
 * editor address per array index, and displays the addresses from FE00 onward. Every fourth
 * address starts a sprite and is labelled with its number. The source of a byte comes from the
 * tracer, formatted by the parent model.
 */
package platform;

import java.util.Arrays;
import java.util.List;

import system.GameBoy;

class GBOAMMemoryModel implements MemoryEditorModel.MemoryModel {
	final SystemMemoryEditorModel parent;
	final int[] oam;
	GBOAMMemoryModel(final SystemMemoryEditorModel parent, final GameBoy gb) {
		this.parent = parent;
		this.oam = gb.getOAM();
	}

	@Override
	public String getName() {
		return "OAM";
	}

	@Override
	public int length() {
		return this.oam.length;
	}

	@Override
	public int readByte(final int address) {
		return this.oam[address];
	}

	@Override
	public void writeByte(final int address, final int value) {
		this.oam[address] = value;
	}

	@Override
	public boolean hasLabel(final int address) {
		// Each sprite takes four bytes, so only multiples of 4 get a label.
		if ((address % 4) == 0) {
			return true;
		}
		return false;
	}

	@Override
	public List<String> getLabels(final int address) {
		if (hasLabel(address) == false) {
			return null;
		}
		// Address 8 gives 8 / 4 = 2, so its label is "Sprite 2".
		final int i = address / 4;
		return Arrays.asList("Sprite " + i);
	}

	@Override
	public boolean isInitialized(final int address) {
		return true;
	}

	@Override
	public String getSource(final int address) {
		return this.parent.traceToString(GBMemoryTracer.getOAMsource(address));
	}

	@Override
	public String addressToString(final int address) {
		// Address 0x9F shows as "FE9F".
		return String.format("FE%02X", address);
	}
}
