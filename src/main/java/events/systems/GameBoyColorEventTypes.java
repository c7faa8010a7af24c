package events.systems;

import events.EventType;

/**
 * Event types of the Game Boy Color: every GameBoyEventTypes constant at the same ordinal, then
 * the colour registers. The Game Boy event details decode these ordinals through
 * GameBoyEventTypes.
 */
public enum GameBoyColorEventTypes implements EventType {
	/**
	 * The first 31 constants must match GameBoyEventTypes in name and order, since the ordinals
	 * are shared.
	 */
	LCDC("PPU"), STAT("PPU"), SCY("PPU"), SCX("PPU"), LY("PPU"), LYC("PPU"), DMA("PPU"),
	BGP("PPU"), OBP0("PPU"), OBP1("PPU"), WY("PPU"), WX("PPU"),
	VRAM("Memory"), OAM("Memory"), WRAM("Memory"), HRAM("Memory"), SRAM("Memory"),
	CHANNEL1("APU"), CHANNEL2("APU"), CHANNEL3("APU"), CHANNEL4("APU"), WAVE("APU"), APU_CONTROL("APU"),
	VBLANK_IRQ("Interrupts"), STAT_IRQ("Interrupts"), TIMER_IRQ("Interrupts"), SERIAL_IRQ("Interrupts"),
	JOYPAD_IRQ("Interrupts"),
	HALT("CPU"),
	BREAKPOINT("Debug"), EXCEPTION("Debug"),
	/**
	 * The colour-only types follow from ordinal 31 on.
	 */
	VBK("Memory"), BCPS("PPU"), BCPD("PPU"), OCPS("PPU"), OCPD("PPU"),
	HDMA1("PPU"), HDMA2("PPU"), HDMA3("PPU"), HDMA4("PPU"), HDMA5("PPU");

	private final String group;

	private GameBoyColorEventTypes(String group) {
		this.group = group;
	}

	@Override
	public String getGroup() {
		return group;
	}
}
