package events.systems;

/**
 * Event types of the MSX2: every MSXEventTypes constant at the same ordinal, then the V9938
 * registers VDP8 to VDP46 and the status registers S#1 to S#9, each run consecutive.
 */
public enum MSX2EventTypes implements MSXEventType {
	/**
	 * The first 17 constants mirror MSXEventTypes in name and order.
	 */
	VDP0("VDP"), VDP1("VDP"), VDP2("VDP"), VDP3("VDP"), VDP4("VDP"), VDP5("VDP"), VDP6("VDP"),
	VDP7("VDP"), VDP_STATUS0("VDP"),
	RAM("Memory"), SRAM("Memory"), VRAM("Memory"), CRAM("Memory"),
	IRQ("Interrupts"),
	HALT("CPU"),
	BREAKPOINT("Debug"), EXCEPTION("Debug"),
	/**
	 * VDP8 to VDP46 occupy ordinals 17 to 55, so register n is VDP8.ordinal() + n - 8.
	 */
	VDP8("VDP"), VDP9("VDP"), VDP10("VDP"), VDP11("VDP"), VDP12("VDP"), VDP13("VDP"), VDP14("VDP"),
	VDP15("VDP"), VDP16("VDP"), VDP17("VDP"), VDP18("VDP"), VDP19("VDP"), VDP20("VDP"),
	VDP21("VDP"), VDP22("VDP"), VDP23("VDP"), VDP24("VDP"), VDP25("VDP"), VDP26("VDP"),
	VDP27("VDP"), VDP28("VDP"), VDP29("VDP"), VDP30("VDP"), VDP31("VDP"), VDP32("VDP"),
	VDP33("VDP"), VDP34("VDP"), VDP35("VDP"), VDP36("VDP"), VDP37("VDP"), VDP38("VDP"),
	VDP39("VDP"), VDP40("VDP"), VDP41("VDP"), VDP42("VDP"), VDP43("VDP"), VDP44("VDP"),
	VDP45("VDP"), VDP46("VDP"),
	/**
	 * VDP_STATUS1 to VDP_STATUS9 are ordinals 56 to 64.
	 */
	VDP_STATUS1("VDP"), VDP_STATUS2("VDP"), VDP_STATUS3("VDP"), VDP_STATUS4("VDP"),
	VDP_STATUS5("VDP"), VDP_STATUS6("VDP"), VDP_STATUS7("VDP"), VDP_STATUS8("VDP"),
	VDP_STATUS9("VDP");

	/**
	 * Cached because values() returns a new array on each call.
	 */
	private static final MSX2EventTypes [] VALUES = values();

	private final String group;

	private MSX2EventTypes(String group) {
		this.group = group;
	}

	@Override
	public String getGroup() {
		return group;
	}

	/**
	 * Returns the type with the given ordinal, null when there is none.
	 */
	public static MSX2EventTypes get(int ordinal) {
		// Out-of-range ordinals give null instead of throwing.
		return ordinal >= 0 && ordinal < VALUES.length ? VALUES[ordinal] : null;
	}
}
