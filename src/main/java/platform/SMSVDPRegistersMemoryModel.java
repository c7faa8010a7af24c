/*
 * Presents the Master System's 11 VDP registers to the memory editor. It reads from the VDP state
 * captured at construction and writes through setVdpReg on the system. Every register has a name
 * from LABELS. Registers 0 and 1 also get a bit-by-bit breakdown built from their current value,
 * while the rest show only the name.
 */
package platform;

import components.video.TMS9918A;

import java.util.Arrays;
import java.util.List;

import system.MasterSystem;

class SMSVDPRegistersMemoryModel implements MemoryEditorModel.MemoryModel {
	final SystemMemoryEditorModel parent;
	private final MasterSystem sms;
	private final TMS9918A.State state;
	/**
	 * Indexed by register number; its 11 entries must stay in step with length(), because
	 * getLabels indexes it directly.
	 */
	private final String[] LABELS;
	SMSVDPRegistersMemoryModel(final SystemMemoryEditorModel parent, final MasterSystem sms) {
		this.LABELS = new String[] {
				"Mode Control No. 1",
				"Mode Control No. 2",
				"Name Table Base Address",
				"Color Table Base Address",
				"Pattern Generator Table Base Address",
				"Sprite Attribute Table Base Address",
				"Sprite Pattern Generator Table Base Address",
				"Overscan/Backdrop Color",
				"Background X Scroll",
				"Background Y Scroll",
				"Line counter",
			};
		this.parent = parent;
		this.sms = sms;
		this.state = this.sms.getState().getVDPstate();
	}

	@Override
	public String getName() {
		return "VDP";
	}

	@Override
	public int length() {
		return 11;
	}

	@Override
	public int readByte(final int address) {
		return this.state.getReg(address);
	}

	@Override
	public void writeByte(final int address, final int value) {
		this.sms.setVdpReg(address, value);
	}

	@Override
	public boolean hasLabel(final int address) {
		return true;
	}

	@Override
	public List<String> getLabels(final int address) {
		// An address outside 0 to 10 throws ArrayIndexOutOfBoundsException here.
		final String base = this.LABELS[address];
		String description;
		switch (address) {
			case 0:
				// The value is read on each call, so the breakdown follows the register as it
				// changes.
				int value = readByte(address);
				// Each bit is masked and shifted down to 0 or 1, listed from bit 7 to bit 0; for
				// example 0x26 gives 1 for bits 5, 2 and 1 and 0 for the rest.
				description = new StringBuilder()
					.append("7 (").append((value & 0x80) >> 7).append(") - Vertical scroll lock\n")
					.append("6 (").append((value & 0x40) >> 6).append(") - Horizontal scroll lock\n")
					.append("5 (").append((value & 0x20) >> 5).append(") - Hide leftmost 8 pixels\n")
					.append("4 (").append((value & 0x10) >> 4).append(") - Enable line interrupts\n")
					.append("3 (").append((value & 0x08) >> 3).append(") - Shift sprites left 8 pixels\n")
					.append("2 (").append((value & 0x04) >> 2).append(") - Mode 4 enable\n")
					.append("1 (").append((value & 0x02) >> 1).append(") - Extra height enable/TMS9918 mode select\n")
					.append("0 (").append((value & 0x01) >> 0).append(") - Sync enable")
					.toString();
				// The name and the breakdown form one string joined by a newline, so the list has
				// a single element.
				return Arrays.asList(base + "\n" + description);
			case 1:
				// This reuses the value variable declared under case 0, since all cases of the
				// switch share one scope.
				value = readByte(address);
				description = new StringBuilder()
					.append("7 (").append((value & 0x80) >> 7).append(") - Unused\n")
					.append("6 (").append((value & 0x40) >> 6).append(") - Enable display\n")
					.append("5 (").append((value & 0x20) >> 5).append(") - Enable frame interrupts\n")
					.append("4 (").append((value & 0x10) >> 4).append(") - 224-line mode/TMS9918 mode select\n")
					.append("3 (").append((value & 0x08) >> 3).append(") - 240-line mode/TMS9918 mode select\n")
					.append("2 (").append((value & 0x04) >> 2).append(") - Unused\n")
					.append("1 (").append((value & 0x02) >> 1).append(") - Large (tiled) sprites\n")
					.append("0 (").append((value & 0x01) >> 0).append(") - Doubled (stretched) sprites")
					.toString();
				return Arrays.asList(base + "\n" + description);
			default:
				// Registers 2 to 10 get only their name.
				return Arrays.asList(base);
		}
	}

	@Override
	public boolean isInitialized(final int address) {
		return true;
	}

	@Override
	public String getSource(final int address) {
		return this.parent.traceToString(SMSMemoryTracer.getVDPsource(address));
	}

	@Override
	public String addressToString(final int address) {
		// One hex digit is enough because addresses stop at 10, which shows as "A".
		return String.format("%X", address);
	}
}
