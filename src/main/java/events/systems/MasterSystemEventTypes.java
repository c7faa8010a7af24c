package events.systems;

import events.EventType;

/**
 * Event types of the Master System, Game Gear and SG-1000. VDP0 to VDP10 are ordinals 0 to 10.
 */
public enum MasterSystemEventTypes implements EventType {
	VDP0("VDP"), VDP1("VDP"), VDP2("VDP"), VDP3("VDP"), VDP4("VDP"), VDP5("VDP"), VDP6("VDP"),
	VDP7("VDP"), VDP8("VDP"), VDP9("VDP"), VDP10("VDP"), VDP_STATUS("VDP"),
	RAM("Memory"), SRAM("Memory"), VRAM("Memory"), CRAM("Memory"),
	IRQ("Interrupts"), NMI("Interrupts"),
	HALT("CPU"),
	BREAKPOINT("Debug"), EXCEPTION("Debug");

	/**
	 * Cached because values() returns a new array on each call.
	 */
	private static final MasterSystemEventTypes [] VALUES = values();

	private final String group;

	private MasterSystemEventTypes(String group) {
		this.group = group;
	}

	@Override
	public String getGroup() {
		return group;
	}

	/**
	 * Returns VDPn for register n from 0 to 10, null for any other register.
	 */
	public static MasterSystemEventTypes get(int register) {
		// Relies on VDP0 to VDP10 coming first, so ordinal equals register. get(11) is null
		// although VDP_STATUS is ordinal 11.
		return register >= 0 && register <= VDP10.ordinal() ? VALUES[register] : null;
	}
}
