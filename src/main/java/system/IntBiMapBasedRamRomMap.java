/*
 * Adapts an IntBiMap to RamRomMap, with RAM addresses as its keys and ROM addresses as its values,
 * looked up in either direction.
 */
package system;

import util.map.IntBiMap;

/**
 * A RamRomMap based from an IntBiMap.
 */
public class IntBiMapBasedRamRomMap implements RamRomMap {

    private final IntBiMap map;

    public IntBiMapBasedRamRomMap(IntBiMap map) {
        this.map = map;
    }

    @Override
    public int toRomAddress(int ramAddress) {
        return map.get(ramAddress);
    }

    @Override
    public int toRamAddress(int romAddress) {
        return map.getKey(romAddress);
    }
}
