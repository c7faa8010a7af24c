/*
 * Shows the MSX's SN76489 PSG registers as an 11-byte memory editor region. Each 10-bit tone value
 * is split into a low-nibble byte and a high-bits byte. Writes to either byte read the other half
 * back and recombine them before calling setReg. Channels 0–2 use three bytes each; channel 3 uses
 * addresses 9 (noise) and 10 (volume). Labels, sources and hex address text are produced from the
 * same address layout.
 */
package platform;

import components.sound.SN76489;

import java.util.Arrays;
import java.util.List;

import system.MSX;

class MSXPSGMemoryModel implements MemoryEditorModel.MemoryModel {
	final SystemMemoryEditorModel parent;
	private final MSX msx;
	private final SN76489.State state;
	MSXPSGMemoryModel(final SystemMemoryEditorModel parent, final MSX msx) {
		this.parent = parent;
		this.msx = msx;
		this.state = this.msx.getState().getPSGSNstate();
	}

	/**
	 * The same view of another system's PSG; the subclass writes its registers in setReg and
	 * gives their sources in getSource.
	 */
	MSXPSGMemoryModel(final SystemMemoryEditorModel parent, final SN76489.State state) {
		this.parent = parent;
		this.msx = null;
		this.state = state;
	}

	/**
	 * Writes the PSG register reg.
	 */
	void setReg(final int reg, final int value) {
		this.msx.setPsgSnReg(reg, value);
	}

	@Override
	public String getName() {
		return "PSG";
	}

	@Override
	public int length() {
		return 11;
	}

	// Three bytes per tone channel (tone low nibble, tone high bits, volume); channel 3 holds noise and volume.
	@Override
	public int readByte(final int address) {
		// For example, address 7 gives register 2 and offset 1, so it returns tone 2 shifted right
		// by 4.
		final int reg = address / 3;
		if (reg == 3) {
			if ((address % 3) == 0) {
				return this.state.getRegNoise();
			}
			return this.state.getRegVolume(reg);
		}
		if ((address % 3) == 2) {
			return this.state.getRegVolume(reg);
		}
		if ((address % 3) == 1) {
			return this.state.getRegTone(reg) >> 4;
		}
		return this.state.getRegTone(reg) & 0xF;
	}

	@Override
	public void writeByte(final int address, final int value) {
		final int reg = address / 3;
		if (reg == 3) {
			// Address 9 writes register 6 (noise); address 10 writes register 7 (volume).
			setReg((reg << 1) | (address % 3), value);
		} else if ((address % 3) == 2) {
			// Volume bytes map to the odd register of the channel; address 5 writes register 3.
			setReg((reg << 1) | 1, value);
		} else {
			final int offset = address % 3;
			// offset ^ 1 selects the other half of the tone: address 0 reads address 1, and
			// address 1 reads address 0.
			final int current = readByte((reg * 3) + (offset ^ 1));
			if (offset == 0) {
				// If address 1 reads 0x3A and 0x5 is written to address 0, register 0 becomes
				// 0x3A5. Only the low 4 bits of the written value are kept.
				setReg(reg << 1, (current << 4) | (value & 0xF));
			} else {
				setReg(reg << 1, (value << 4) | (current & 0xF));
			}
		}
	}

	@Override
	public boolean hasLabel(final int address) {
		// Labeled addresses are offsets 0 and 2 plus address 10, namely 0, 2, 3, 5, 6, 8, 9 and
		// 10. Each tone's high byte stays unlabeled.
		if (((address % 3) != 0)
				&& ((address % 3) != 2)
				&& (address != 10)) {
			return false;
		}
		return true;
	}

	@Override
	public List<String> getLabels(final int address) {
		if (hasLabel(address) == false) {
			return null;
		}
		final int reg = address / 3;
		if (reg == 3) {
			// Address 9 is odd and gets "Noise Channel"; address 10 gets "Noise Channel Volume".
			return Arrays.asList(((address & 1) != 0) ? "Noise Channel" : "Noise Channel Volume");
		}
		// Address 5 yields "Square Wave Channel 2 Volume"; address 3 yields "Square Wave Channel 2
		// Frequency".
		return Arrays.asList("Square Wave Channel " + (reg + 1)
				+ ((address % 3 == 2) ? " Volume" : " Frequency"));
	}

	@Override
	public boolean isInitialized(final int address) {
		return true;
	}

	@Override
	public String getSource(final int address) {
		return this.parent.traceToString(MSXMemoryTracer.getPSGsource(address));
	}

	@Override
	public String addressToString(final int address) {
		// Addresses print as a single hex digit, so 10 shows as "A".
		return String.format("%X", address);
	}
}
