package cheats;

import java.util.Arrays;

import system.EmulatableSystem;

/**
 * The cheats of one loaded ROM. As the cartridge's CheatHandler it makes the active cheats of the
 * "System Bus" domain change what the game reads: a cheat on a ROM address replaces the byte the
 * cartridge returns, a cheat on any other address is written to the system once per frame
 * interrupt. A cheat with a compare value only applies while the original byte passes its
 * comparator (NONE compares for equality).
 */
public class ListCheatModel extends AbstractListCheatModel implements CheatHandler {

	public static final String SYSTEM_BUS = "System Bus";

	private final EmulatableSystem system;

	/**
	 * Replaced as a whole on every change, because the runner thread reads it on each cartridge
	 * read while the cheats window changes it.
	 */
	private volatile Cheat[] activeCheats = new Cheat[0];

	/**
	 * @param system the system the cheats are written to, or null when no ROM is loaded
	 */
	public ListCheatModel(EmulatableSystem system) {
		this.system = system;
	}

	@Override
	public boolean isActive(Cheat cheat) {
		// Reads one snapshot of the array without locking; equality is by equals, so an equal
		// cheat counts as active.
		return Arrays.asList(activeCheats).contains(cheat);
	}

	@Override
	public synchronized void setActive(Cheat cheat, boolean active) {
		// Setting the state it already has changes nothing and fires no event.
		if (active == isActive(cheat)) {
			return;
		}
		// Writers build a new array and publish it with one write below, so readers never see a
		// half-changed list.
		Cheat[] cheats = activeCheats;
		if (active) {
			cheats = Arrays.copyOf(cheats, cheats.length + 1);
			cheats[cheats.length - 1] = cheat;
		} else {
			// The cheat is known to be present here, so index is at least 0; the later entries
			// move down by one.
			int index = Arrays.asList(cheats).indexOf(cheat);
			Cheat[] rest = Arrays.copyOf(cheats, cheats.length - 1);
			System.arraycopy(cheats, index + 1, rest, index, rest.length - index);
			cheats = rest;
		}
		activeCheats = cheats;
		// The index is only known for cheats in the list; removeCheat deactivates a cheat it has
		// already removed and reports that itself.
		for (int i = 0; i < getCheatCount(); i++) {
			if (getCheat(i) == cheat) {
				fireCheatChanged(i);
			}
		}
	}

	@Override
	public void applyCheats() {
		for (Cheat cheat : activeCheats) {
			if (!SYSTEM_BUS.equals(cheat.getDomain())) {
				continue;
			}
			for (int i = 0; i < cheat.getSize(); i++) {
				int address = cheat.getAddress() + i;
				// ROM addresses are left to readCheat; the compare is made against the byte
				// currently in memory.
				if (!system.isROMaddress(address) && matches(cheat, i, system.peekByte(address))) {
					system.pokeByte(address, byteOf(cheat, cheat.getValue(), i));
				}
			}
		}
	}

	@Override
	public int readCheat(int address, int value) {
		for (Cheat cheat : activeCheats) {
			// i is the cheat's byte held at this address; the first matching active cheat wins.
			int i = address - cheat.getAddress();
			if (i >= 0 && i < cheat.getSize() && SYSTEM_BUS.equals(cheat.getDomain()) && matches(cheat, i, value)) {
				return byteOf(cheat, cheat.getValue(), i);
			}
		}
		// -1 tells the caller to keep the cartridge's own byte.
		return -1;
	}

	private static boolean matches(Cheat cheat, int i, int value) {
		// A negative compare value means the cheat has no compare and always applies.
		if (cheat.getCompare() < 0) {
			return true;
		}
		int compare = byteOf(cheat, cheat.getCompare(), i);
		switch (cheat.getComparator()) {
			case GREATER:
				return value > compare;
			case GREATER_EQUAL:
				return value >= compare;
			case LESS:
				return value < compare;
			case LESS_EQUAL:
				return value <= compare;
			case NOT_EQUAL:
				return value != compare;
			default:
				return value == compare;
		}
	}

	/**
	 * The i-th byte in memory of a value of the cheat's size and byte order.
	 */
	private static int byteOf(Cheat cheat, int value, int i) {
		// For size 2 and value 0x1234: little-endian gives 0x34 at i=0 and 0x12 at i=1; big-endian
		// gives 0x12 at i=0.
		int shift = cheat.isBigEndian() ? cheat.getSize() - 1 - i : i;
		return (value >> (8 * shift)) & 0xFF;
	}
}
