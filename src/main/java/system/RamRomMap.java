package system;

/**
 * Map between RAM and ROM addresses.
 */
public interface RamRomMap {

    /**
     * @param ramAddress the RAM address to map from.
     * @return the corresponding ROM address.
     */
    int toRomAddress(int ramAddress);

    /**
     * @param romAddress the ROM address to map from.
     * @return the corresponding RAM address.
     */
    int toRamAddress(int romAddress);
}
