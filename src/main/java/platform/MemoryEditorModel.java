/*
 * Declares everything a memory editor view needs from an emulated system: raw ROM, RAM, VRAM and
 * optional SRAM arrays, byte and palette access, register listing, address classification and
 * mapping, labels, data-type flags, background colors, popup menus, source tracing and per-area
 * address formatting. The nested MemoryModel describes further named memory areas, each with its
 * own length, byte access, initialization state and address text, and it also brings in
 * LabelProvider and SourceProvider. Only method declarations appear here, so implementations own
 * all state and range rules.
 */
package platform;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.util.List;

public interface MemoryEditorModel {
    public int[] getROM();

    public int[] getRAM();

    public int[] getVRAM();

    public boolean hasSRAM();

    /**
     * Callers can check hasSRAM first, since SRAM is the only area with an explicit presence
     * query.
     */
    public int[] getSRAM();

    public int getMemoryLength();

    public int getByte(int address);

    /**
     * Bytes go in and out as int values, not as Java bytes.
     */
    public void setByte(int address, int value);

    public int getNumberOfPaletteBytes();

    /**
     * Palette entries are addressed by a number separate from the main address space, with
     * getNumberOfPaletteBytes giving how many there are.
     */
    public int getPaletteByte(int number);

    public void setPaletteByte(int number, int value);

    public String getPaletteName(int number);

    public String[] getRegisterNames();

    public int getRegisterValue(int register);

    public boolean isAdditionalRegister(int register);

    public int getVRAMaddress();

    /**
     * Returns the name of the additional memory area holding the address, or null when there is
     * none; MemoryFreezer relies on a null result to fall back to its RAM, VRAM and SRAM checks.
     */
    public String getAdditionalMemoryLocationAt(int address);

    public boolean isROMaddress(int address);

    public boolean isRAMaddress(int address);

    public boolean isVRAMaddress(int address);

    public boolean isSRAMaddress(int address);

    /**
     * MemoryFreezer uses the result as an index into its per-area bit sets, so for an address
     * accepted by isRAMaddress, isVRAMaddress or isSRAMaddress it must give the offset inside that
     * area.
     */
    public int mapAddress(int address);

    /**
     * Overload that also takes a source value, which the single-argument form lacks.
     */
    public int mapAddress(int address, int source);

    public boolean canFollowRegister(int register);

    public boolean isCode(int address);

    public boolean hasLabel(int address);

    public List<String> getLabels(int address);

    public int getRAMlength();

    public boolean hasRAMlabel(int address);

    public List<String> getRAMlabels(int address);

    public boolean isRAMcode(int address);

    public boolean hasSRAMlabel(int address);

    public List<String> getSRAMlabels(int address);

    public boolean hasVRAMlabel(int address);

    public List<String> getVRAMlabels(int address);

    public Color getBackgroundROM(int address);

    public Color getBackgroundRAM(int address);

    public Color getBackgroundVRAM(int address);

    public Color getBackgroundSRAM(int address);

    /**
     * The name argument here and in showPopupMenuAdditionalMemoryModel matches a MemoryModel's
     * getName.
     */
    public Color getBackgroundAdditionalMemoryModel(String name, int address);

    public void showPopupMenuROM(int x, int y, Component editor, Point point);

    public void showPopupMenuRAM(int x, int y, Component editor, Point point);

    public void showPopupMenuVRAM(int x, int y, Component editor, Point point);

    public void showPopupMenuSRAM(int x, int y, Component editor, Point point);

    /**
     * Each popup method gets a position, the editor component and a point, so the menu can be
     * shown relative to that component.
     */
    public void showPopupMenuAdditionalMemoryModel(String name, int x, int y,
            Component editor, Point point);

    public boolean hasDataType(int address);

    public boolean isTileData(int address);

    public boolean isPaletteData(int address);

    public boolean isTilemapData(int address);

    public boolean isSpriteData(int address);

    public boolean isSoundData(int address);

    public boolean isTileDataInRAM(int address);

    public boolean isPaletteDataInRAM(int address);

    public boolean isTilemapDataInRAM(int address);

    public boolean isSpriteDataInRAM(int address);

    public boolean isSoundDataInRAM(int address);

    public boolean isTileDataInSRAM(int address);

    public boolean isPaletteDataInSRAM(int address);

    public boolean isTilemapDataInSRAM(int address);

    public boolean isSpriteDataInSRAM(int address);

    public boolean isSoundDataInSRAM(int address);

    public String traceToString(long trace);

    public String sourceToString(long source);

    /**
     * The long values from these source getters are the kind that sourceToString takes.
     */
    public long getRAMsource(int address);

    public long getSRAMsource(int address);

    public long getVRAMsource(int address);

    public long getColorSource(int address);

    /**
     * Gives the extra areas the editor may show beyond ROM, RAM, VRAM and SRAM.
     */
    public MemoryModel[] getAdditionalMemoryModels();

    public String romAddressToString(int address);

    public String ramAddressToString(int address);

    public String vramAddressToString(int address);

    public String sramAddressToString(int address);

    public String cpuAddressToString(int address);

    public String palAddressToString(int address);

    public boolean isRamInitialized(int address);

    public boolean isVramInitialized(int address);

    public boolean isSramInitialized(int address);

    public boolean isCpuMemoryInitialized(int address);

    public boolean isPaletteInitialized(int address);

    /**
     * Defines a model for an additional memory area that the
     * <code>MemoryEditor</code> may show to the user.
     */
    public interface MemoryModel extends LabelProvider, SourceProvider {
        /**
         * The name of this memory area.
         */
        public String getName();

        /**
         * The length of this memory area in bytes.
         */
        public int length();

        /**
         * Reads the byte at the given address of this memory area.
         */
        public int readByte(int address);

        /**
         * Writes the byte at the given address of this memory area.
         */
        public void writeByte(int address, int value);

        /**
         * Returns <code>false</code> when the byte at the given address is not
         * initialized yet.
         */
        public boolean isInitialized(int address);

        /**
         * Translate this address to a <code>String</code>, e.g. switching from
         * hexadecimal to some custom format that might be banked, etc.
         */
        public String addressToString(int address);
    }
}
