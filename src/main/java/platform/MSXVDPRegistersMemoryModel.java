/*
 * Shows the MSX video chip's registers as a memory editor region. Values are read from the VDP
 * state object held by the model and written through the MSX. Labels come from a table indexed by
 * register number. Registers 0, 1, 8 and 9 also get a bit-by-bit breakdown of their current value,
 * and some of that text differs between MSX1 and MSX2. The region's length comes from the MSX and
 * is not tied to the table's size.
 */
package platform;

import components.video.TMS9918A;

import java.util.Arrays;
import java.util.List;

import system.MSX;

class MSXVDPRegistersMemoryModel implements MemoryEditorModel.MemoryModel {
	final SystemMemoryEditorModel parent;
	private final MSX msx;
	private final TMS9918A.State state;
	/**
	 * The table has 47 entries: indices 0–23 and 32–46 are named, and indices 24–31 are null,
	 * which means no label.
	 */
	private final String[] LABELS;
	MSXVDPRegistersMemoryModel(final SystemMemoryEditorModel parent, final MSX msx) {
		this.LABELS = new String[] {
				"Mode register 0",
				"Mode register 1",
				"Name Table Base Address",
				"Color Table Base Address",
				"Pattern Generator Table Base Address",
				"Sprite Attribute Table Base Address",
				"Sprite Pattern Generator Table Base Address",
				"Color Register",
				"Mode register 2",
				"Mode register 3",
				"Color Table Base Address High",
				"Sprite Attribute Base Address High",
				"Inverse/Blink Text Color",
				"Blinking Period",
				"VRAM Address High",
				"Status Register Index",
				"Palette Index",
				"Register Pointer",
				"Display Adjust",
				"Interrupt Line",
				"Color Burst Register 1",
				"Color Burst Register 2",
				"Color Burst Register 3",
				"Display Offset",
				null, null, null, null, null, null, null, null,
				"Source X Low",
				"Source X High",
				"Source Y Low",
				"Source Y High",
				"Destination X Low",
				"Destination X High",
				"Destination Y Low",
				"Destination Y High",
				"Number of X Dots Low",
				"Number of X Dots High",
				"Number of Y Dots Low",
				"Number of Y Dots High",
				"Data",
				"Argument Register",
				"Command Register",
			};
		this.parent = parent;
		this.msx = msx;
		// The state object is fetched once; later reads use this same object.
		this.state = this.msx.getState().getVDPstate();
	}

	@Override
	public String getName() {
		return "VDP";
	}

	@Override
	public int length() {
		// The length can differ from LABELS.length; hasLabel and getLabels check the bounds
		// themselves.
		return this.msx.getNumberOfVdpRegisters();
	}

	@Override
	public int readByte(final int address) {
		return this.state.getReg(address);
	}

	@Override
	public void writeByte(final int address, final int value) {
		// Writes go through the MSX instead of the state object.
		this.msx.setVdpReg(address, value);
	}

	@Override
	public boolean hasLabel(final int address) {
		// Registers beyond the table, or with a null entry such as 24, report no label.
		if (address >= this.LABELS.length) {
			return false;
		}
		final String label = this.LABELS[address];
		if (label == null) {
			return false;
		}
		return true;
	}

	@Override
	public List<String> getLabels(final int address) {
		// A null base is kept here so the default case can return null for unnamed registers.
		final String base = (address < this.LABELS.length) ? this.LABELS[address] : null;
		switch (address) {
			case 0:
				int value = readByte(address);
				String description;
				// On MSX2 all eight bits of register 0 are listed; otherwise only bits 1 and 0 are
				// shown.
				if (this.msx.isMSX2()) {
					// Each line shows the bit number, the bit's current value and its meaning. For
					// example, 0x10 sets the H-Blank Interrupt Enable line to 1.
					description = new StringBuilder()
						.append("7 (").append((value & 0x80) >> 7).append(") - Unused\n")
						.append("6 (").append((value & 0x40) >> 6).append(") - DiGitize mode\n")
						.append("5 (").append((value & 0x20) >> 5).append(") - Light pen/mouse on\n")
						.append("4 (").append((value & 0x10) >> 4).append(") - H-Blank Interrupt Enable\n")
						.append("3 (").append((value & 0x08) >> 3).append(") - Mode M5\n")
						.append("2 (").append((value & 0x04) >> 2).append(") - Mode M4\n")
						.append("1 (").append((value & 0x02) >> 1).append(") - Mode M3\n")
						.append("0 (").append((value & 0x01) >> 0).append(") - External video input")
						.toString();
				} else {
					description = new StringBuilder()
						.append("1 (").append((value & 0x02) >> 1).append(") - Mode M3\n")
						.append("0 (").append((value & 0x01) >> 0).append(") - External video input")
						.toString();
				}
				return Arrays.asList(base + "\n" + description);
			case 1:
				value = readByte(address);
				// Register 1 has the same layout on both models except for bit 7's meaning. A
				// value of 0xE2 shows bits 7, 6, 5 and 1 as 1.
				description = new StringBuilder()
					.append("7 (").append((value & 0x80) >> 7).append(") - ").append(this.msx.isMSX2() ? "VRAM size control\n" : "Unused\n")
					.append("6 (").append((value & 0x40) >> 6).append(") - Screen output control\n")
					.append("5 (").append((value & 0x20) >> 5).append(") - V-Blank Interrupt Enable\n")
					.append("4 (").append((value & 0x10) >> 4).append(") - Mode M1\n")
					.append("3 (").append((value & 0x08) >> 3).append(") - Mode M2\n")
					.append("2 (").append((value & 0x04) >> 2).append(") - Unused\n")
					.append("1 (").append((value & 0x02) >> 1).append(") - Sprite size\n")
					.append("0 (").append((value & 0x01) >> 0).append(") - Sprite zoom")
					.toString();
				return Arrays.asList(base + "\n" + description);
			case 8:
				value = readByte(address);
				// Bits 2–3 form one 2-bit field; a value of 0x08 shows it as 2.
				description = new StringBuilder()
					.append("7   (").append((value & 0x80) >> 7).append(") - Mouse Select\n")
					.append("6   (").append((value & 0x40) >> 6).append(") - Lightpen Select\n")
					.append("5   (").append((value & 0x20) >> 5).append(") - Transparent From Palette\n")
					.append("4   (").append((value & 0x10) >> 4).append(") - Color Bus Direction\n")
					.append("2-3 (").append((value & 0x0C) >> 2).append(") - VRAM Size and Speed\n")
					.append("1   (").append((value & 0x02) >> 1).append(") - Disable OBJ Sprites\n")
					.append("0   (").append((value & 0x01) >> 0).append(") - BW")
					.toString();
				return Arrays.asList(base + "\n" + description);
			case 9:
				value = readByte(address);
				// Bits 4–5 form one 2-bit field; a value of 0x30 shows it as 3.
				description = new StringBuilder()
					.append("7   (").append((value & 0x80) >> 7).append(") - Overscan\n")
					.append("6   (").append((value & 0x40) >> 6).append(") - Unused\n")
					.append("4-5 (").append((value & 0x30) >> 4).append(") - Simultaneous Mode\n")
					.append("3   (").append((value & 0x08) >> 3).append(") - Interlace\n")
					.append("2   (").append((value & 0x04) >> 2).append(") - Even Odd Display\n")
					.append("1   (").append((value & 0x02) >> 1).append(") - NTSC\n")
					.append("0   (").append((value & 0x01) >> 0).append(") - Dot Clock Direction")
					.toString();
				return Arrays.asList(base + "\n" + description);
			default:
				// Named registers without a breakdown return just their name; unnamed ones return
				// null.
				return (base != null) ? Arrays.asList(base) : null;
		}
	}

	@Override
	public boolean isInitialized(final int address) {
		return true;
	}

	@Override
	public String getSource(final int address) {
		return this.parent.traceToString(MSXMemoryTracer.getVDPsource(address));
	}

	@Override
	public String addressToString(final int address) {
		// Register numbers print in hex without padding, so 46 shows as "2E".
		return String.format("%X", address);
	}
}
