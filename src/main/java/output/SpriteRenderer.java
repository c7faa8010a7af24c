package output;

import java.awt.Dimension;

import platform.viewers.ViewerWindow;

/**
 * Implemented by emulators which can display sprites.
 *
 */
public interface SpriteRenderer {

    /**
     * VRAM address of the sprite's vertical position byte.
     */
    public int getAddressOfSpriteVpos(int number);

    public int getAddressOfSpriteHpos(int number);

    public int getAddressOfSpriteTile(int number);

    public int getAddressOfSpriteAttributes(int number);

    /**
     * The same sprite location in CPU address space, formatted as text.
     */
    public String getCPUAddressOfSprite(int number);

    public boolean hasSpriteAttributes();

    public String getNameOfSpriteLocation();

    /**
     * Writes the sprite's pixels into out and returns a value defined by the implementation.
     */
    public int getSpriteTile(int number, int[][] out);

    /** Creates a suitable description of sprite attribute data for use in the Info Panel. */
    public String getSpriteAttributes(int number);

    public int getSpriteWidth(int number);

    public int getSpriteHeight(int number);

    /**
     * wide selects the wide layout of the sprite view.
     */
    public Dimension getSpritesDimension(boolean wide);

    public void renderSprites(ViewerWindow viewer, boolean wide);

    /**
     * paused lets the view be drawn from a captured frame.
     */
    public void renderSprites(ViewerWindow viewer, int width, boolean paused);

    public boolean isWideSprites();

    public int[][] getSpriteData();

    /**
     * Marks one sprite for highlighting in the view.
     */
    public void setSpriteToHighlight(int number);
}
