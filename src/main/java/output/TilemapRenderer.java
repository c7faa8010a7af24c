/*
 * Declares what a tilemap viewer asks of an emulator: the map's size and drawing in a
 * ViewerWindow, per-map display state and scroll, raw entry data and mode name, and the VRAM and
 * CPU addresses of entries. It also covers the tile pixels and attribute text for a single entry.
 */
package output;

import java.awt.Dimension;

import platform.viewers.ViewerWindow;

/**
 * Emulators which can render tilemaps should implement this interface.
 *
 */
public interface TilemapRenderer {

    public Dimension getTilemapDimension(boolean wide);

    public void renderTilemap(ViewerWindow viewer, int size, boolean paused, boolean wide);

    public boolean isDisplayOn(int map);

    public int getHorizontalScroll(int map);

    public int getVerticalScroll();

    public int[] getTilemapData(int size);

    public String getModeName(int size);

    public String[] getBaseAddressNames();

    public int getVRAMAddressOfTilemapEntry(int map, int index);

    public int getVRAMAddressOfTilemapEntryAttributes(int map, int index);

    public String getCPUAddressOfTilemapEntry(int map, int index);


    public int getTilemapTileWidth(boolean wide);

    public int getTilemapTileHeight(boolean wide);

    public int getTilemapEntryTile(int entry, int[] out);

    public String getTilemapEntryAttributes(int entry, int[] attrs);
}
