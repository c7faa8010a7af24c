/*
 * Shows the MSX's 64 FM sound registers as a memory editor region. Reads go to the YM2413 state
 * object taken from the MSX at construction. Writes go through the MSX itself, and the source of
 * each register comes from the memory tracer. There are no labels, and every address counts as
 * initialized.
 */
package platform;

import components.sound.YM2413;

import java.util.List;

import system.MSX;

class MSXFMRegistersMemoryModel implements MemoryEditorModel.MemoryModel {
	final SystemMemoryEditorModel parent;
	private final MSX msx;
	private final YM2413.State state;
	MSXFMRegistersMemoryModel(final SystemMemoryEditorModel parent, final MSX msx) {
		this.parent = parent;
		this.msx = msx;
		// The state object is fetched once, so every later read uses this same object.
		this.state = this.msx.getState().getFMstate();
	}

	@Override
	public String getName() {
		return "FM";
	}

	@Override
	public int length() {
		return 64;
	}

	@Override
	public int readByte(final int address) {
		return this.state.getReg(address);
	}

	@Override
	public void writeByte(final int address, final int value) {
		// Writes go through the MSX rather than the state object.
		this.msx.setFmReg(address, value);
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
		return true;
	}

	@Override
	public String getSource(final int address) {
		// The parent turns the traced entry into display text.
		return this.parent.traceToString(MSXMemoryTracer.getFMsource(address));
	}

	@Override
	public String addressToString(final int address) {
		// Addresses are shown as two hex digits; address 14 becomes "0E".
		return String.format("%02X", address);
	}
}
