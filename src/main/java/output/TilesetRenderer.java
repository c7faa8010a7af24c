/*
 * Declares what a tileset viewer needs from an emulator: layout support and sizing, and drawing a
 * whole tileset or a single tile in a ViewerWindow. It also maps between tile numbers and viewer
 * positions under a palette mapping, and gives a tile's pixel colours and its VRAM and CPU
 * addresses.
 */
package output;

import java.awt.Dimension;

import platform.viewers.ViewerWindow;

/**
 * Implemented by emulators that can render tilesets.
 *
 */
public interface TilesetRenderer {

    public Dimension getTilesetDimension(int layout, boolean palette, boolean wide);

    public int getTileWidth();

    public boolean isLayoutSupported(int layout);

    public boolean is8x16supported();

    public void renderTileset(ViewerWindow viewer, int width, int palmap, boolean wi, boolean paused);

    public void renderTile(ViewerWindow viewer, int tile, int palmap, boolean wide, boolean paused);

    public String[] getPaletteNames();

    public int getTileAt(int x, int y, int palmap, boolean wi, boolean paused);

    public boolean isTileValid(int tile);

    public int getTileX(int tile, int palmap, boolean wi, boolean paused);

    public int getTileY(int tile, int palmap, boolean wi, boolean paused);

    public int getTileVRAMaddress(int tile);

    public int getTilePixelColor(int palmap, int tile, int pixel);

    public int getTilePixelOffset(int tile);

    public String getTileCPUaddress(int tile);
}
