/*
 * Indexes the sections of a parsed RGBDS map file once, in the constructor, and then only reads
 * those indexes. ROM sections and RAM sections (WRAM and HRAM) are keyed by a packed banked
 * address, and every section is keyed by its trimmed name. Name lookups return -1 when the section
 * is absent.
 */
package disassembler;

import assembler.rgbds.RGBDSMapFile;

import util.map.HashMap;
import util.map.Map;

public class RGBDSSectionProvider implements SectionProvider {
	/**
	 * Key is (bank * 0x4000) | (org & 0x3fff), so bank 2 at $4123 keys as $8123.
	 */
	private final Map<RGBDSSection> romSections = new HashMap<>();
	/**
	 * WRAM keys pack bank * 0x1000 with the low 12 bits of the address; HRAM keys are the raw
	 * address.
	 */
	private final Map<RGBDSSection> ramSections = new HashMap<>();
	private final java.util.Map<String, RGBDSSection> sections = new java.util.HashMap<>();

	class RGBDSSection implements Section {
		final String name;
		final int org;
		final int size;
		final int bank;
		final String type;

		public RGBDSSection(String name, int org, int size, int bank, String type) {
			this.name = name;
			this.org = org;
			this.size = size;
			this.bank = bank;
			this.type = type;
		}

		public RGBDSSection(RGBDSMapFile.Section section, RGBDSMapFile.Bank bank) {
			this(section.getName(), section.getOrg(), section.getSize(), bank.getBankNumber(), bank.getType());
		}

		@Override
		public String toString() {
			return "SECTION \"" + name + "\", "
					+ (bank == 0 ? type + "[$" + Integer.toHexString(org) + "]"
							: type + "[$" + Integer.toHexString(org) + "], BANK[$" + Integer.toHexString(bank) + "]");
		}
	}

	public RGBDSSectionProvider(RGBDSMapFile file) {
		for (RGBDSMapFile.Bank bank : file.getBanks()) {
			int bankNumber = bank.getBankNumber();
			for (RGBDSMapFile.Section section : bank.getSections()) {
				RGBDSSection rgbdsSection = new RGBDSSection(section, bank);
				int org = section.getOrg();
				// ROM and WRAM types match by prefix and HRAM must match exactly; sections of any
				// other type can only be found by name.
				if (rgbdsSection.type.startsWith("ROM")) {
					romSections.put(bankNumber * 0x4000 | org & 0x3fff, rgbdsSection);
				} else if (rgbdsSection.type.startsWith("WRAM")) {
					// Only $D000 and up is banked, with bank 0 counted as 1: bank 3 at $D010 keys
					// as $3010, while $C200 keys as $0200.
					ramSections.put(((org >= 0xd000) ? Math.max(1, bankNumber) : 0) * 0x1000 | org & 0x0fff,
							rgbdsSection);
				} else if ("HRAM".equals(rgbdsSection.type)) {
					ramSections.put(org, rgbdsSection);
				}
				sections.put(section.getName().trim(), rgbdsSection);
			}
		}
	}

	@Override
	public Section getRomSection(int address) {
		return romSections.get(address);
	}

	@Override
	public Section getRamSection(int address) {
		return ramSections.get(address);
	}

	@Override
	public int getSectionAddress(String name) {
		RGBDSSection section = sections.get(name.trim());
		if (section == null)
			return -1;
		// The address is packed by its value alone, whatever the section type; bank 0 at $4000 or
		// above is treated as bank 1.
		if (section.org < 0x4000)
			return section.org;
		else
			return Math.max(1, section.bank) * 0x4000 | section.org & 0x3fff;
	}

	@Override
	public int getSectionEnd(String name) {
		// The end is exclusive: bank 2, org $4100 and size $20 give $8120.
		RGBDSSection section = sections.get(name);
		if (section == null)
			return -1;
		if (section.org < 0x4000)
			return section.org + section.size;
		else
			return (Math.max(1, section.bank) * 0x4000 | section.org & 0x3fff) + section.size;
	}

	@Override
	public int getNumberOfSections() {
		return sections.size();
	}

}
