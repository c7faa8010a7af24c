package events.systems;

/**
 * Event types of the MSX1. MSX2EventTypes starts with these in the same order; VDP0 to VDP7 are
 * ordinals 0 to 7.
 */
public enum MSXEventTypes implements MSXEventType {
	/**
	 * Adding or moving a constant here requires the same change in MSX2EventTypes, or its ordinals
	 * stop matching.
	 */
	VDP0("VDP"), VDP1("VDP"), VDP2("VDP"), VDP3("VDP"), VDP4("VDP"), VDP5("VDP"), VDP6("VDP"),
	VDP7("VDP"), VDP_STATUS0("VDP"),
	RAM("Memory"), SRAM("Memory"), VRAM("Memory"), CRAM("Memory"),
	IRQ("Interrupts"),
	HALT("CPU"),
	BREAKPOINT("Debug"), EXCEPTION("Debug");

	private final String group;

	private MSXEventTypes(String group) {
		this.group = group;
	}

	@Override
	public String getGroup() {
		return group;
	}
}
