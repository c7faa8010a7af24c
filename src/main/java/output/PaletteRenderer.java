/*
 * Declares what a palette viewer needs from a core: the palette area's size and drawing in a
 * ViewerWindow, colour and component lookup by index, index validity, and mapping between indices
 * and window positions.
 */
package output;

import java.awt.Dimension;

import platform.viewers.ViewerWindow;

/**
 * Implemented by cores which can render palettes.
 */
public interface PaletteRenderer {

    public Dimension getPaletteDimension(ViewerWindow viewer);

    public void renderPalettes(ViewerWindow viewer);

    public int getColor(int index);

    public int getBlue(int index);

    public int getGreen(int index);

    public int getRed(int index);

    public boolean isColorValid(int index);

    public int getColorAt(int x, int y, ViewerWindow viewer);

    public int getColorX(int index, ViewerWindow viewer);

    public int getColorY(int index, ViewerWindow viewer);

    public int getColorEntrySize();

    public boolean hideColorIndex();
}
