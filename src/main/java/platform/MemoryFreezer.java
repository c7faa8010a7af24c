/*
 * Wraps a DebuggableSystem and drops writes to addresses marked frozen, passing every other write
 * to the wrapped system. Freeze marks are kept per area in bit sets indexed by the offset that
 * mapAddress gives, plus one set per additional memory area name, created on first use.
 */
package platform;

import java.util.BitSet;
import java.util.HashMap;
import java.util.Map;

import system.DebuggableSystem;

public class MemoryFreezer extends DebuggableSystemDecorator {
	private final BitSet ramFreeze = new BitSet();
	private final BitSet vramFreeze = new BitSet();
	private final BitSet sramFreeze = new BitSet();
	/**
	 * Keyed by the area name that getAdditionalMemoryLocationAt returns; a name has a set only
	 * after its first setMemoryFreezeLocation call.
	 */
	private final Map<String, BitSet> locationFreeze = new HashMap<String, BitSet>();

	public MemoryFreezer(DebuggableSystem system) {
		super(system);
	}

	@Override
	public void writeByte(int address, int value, int source) {
		// Do not write when memory freeze is set
		String name = getAdditionalMemoryLocationAt(address);
		// When the address lies in an additional area and is frozen there, the write is dropped;
		// otherwise it still goes through the RAM, VRAM and SRAM checks.
		if (name != null && isMemoryFreezeLocation(name, mapAddress(address))) {
			return;
		} else {
			// The freeze setters take area offsets, not CPU addresses, so the address is mapped
			// first: freezing RAM offset 0x10 blocks whichever address mapAddress turns into 0x10.
			if ((isRAMaddress(address) && ramFreeze.get(mapAddress(address)))
					|| (isVRAMaddress(address) && vramFreeze.get(mapAddress(address)))
					|| (isSRAMaddress(address) && sramFreeze.get(mapAddress(address)))) {
				return;
			}
		}
		super.writeByte(address, value, source);
	}

	public boolean isMemoryFreezeRAM(int address) {
		return ramFreeze.get(address);
	}

	public void setMemoryFreezeRAM(int address, boolean frozen) {
		ramFreeze.set(address, frozen);
	}

	public boolean isMemoryFreezeVRAM(int address) {
		return vramFreeze.get(address);
	}

	public void setMemoryFreezeVRAM(int address, boolean frozen) {
		vramFreeze.set(address, frozen);
	}

	public boolean isMemoryFreezeSRAM(int address) {
		return sramFreeze.get(address);
	}

	public void setMemoryFreezeSRAM(int address, boolean frozen) {
		sramFreeze.set(address, frozen);
	}

	public boolean isMemoryFreezeLocation(String id, int address) {
		BitSet bitSet = locationFreeze.get(id);
		if (bitSet != null && bitSet.get(address)) {
			return true;
		}
		return false;
	}

	public void setMemoryFreezeLocation(String id, int address, boolean frozen) {
		BitSet bitset = locationFreeze.get(id);
		if (bitset == null) {
			bitset = new BitSet();
			locationFreeze.put(id, bitset);
		}
		bitset.set(address, frozen);
	}
}
