/*
 * Extends the SMS display window to draw MSX video from a V9938 VDP. setMode swaps bits 1 and 2 of
 * the mode number. For modes 8 and above it then picks one of the inner renderers, sizes the
 * display window and sets the sprite buffer. Each renderer fills one display-window line per
 * renderLine call: pixels from VRAM first, then the side borders, then sprites. The tilemap-viewer
 * overrides decode the same VRAM layouts into a debug view. Palette writes through updateColor
 * override the default 16-entry color table that getTmsColor reads.
 */
package output;

import components.video.V9938;

import java.awt.Dimension;
import java.util.Arrays;

import platform.DisplayWindow;
import platform.viewers.ViewerWindow;

public class MSXDisplayWindow extends SMSDisplayWindow {
  /**
   * Visible width of every mode except the 80-column text mode; with the 13-pixel left and
   * 15-pixel right borders it makes a 284-pixel-wide window.
   */
  private final static int MAX_WIDTH = 256;
  
  private static final String[] PALETTE_NAMES = new String[] {"Transparent", "Backdrop Color", "Black", "Pink"};
  /**
   * Viewer address choices: index 0 is Auto (the VDP's current base) and index n >= 1 names (64 -
   * n) * 0x800, so index 1 is 0x1F800 and index 64 is 0; getTilemapData turns an index back into
   * an address with this ordering.
   */
  private static final String[] BASE_ADDRESS_NAMES = new String[] {
    "Auto",
    "1F800",
    "1F000",
    "1E800",
    "1E000",
    "1D800",
    "1D000",
    "1C800",
    "1C000",
    "1B800",
    "1B000",
    "1A800",
    "1A000",
    "19800",
    "19000",
    "18800",
    "18000",
    "17800",
    "17000",
    "16800",
    "16000",
    "15800",
    "15000",
    "14800",
    "14000",
    "13800",
    "13000",
    "12800",
    "12000",
    "11800",
    "11000",
    "10800",
    "10000",
    "F800",
    "F000",
    "E800",
    "E000",
    "D800",
    "D000",
    "C800",
    "C000",
    "B800",
    "B000",
    "A800",
    "A000",
    "9800",
    "9000",
    "8800",
    "8000",
    "7800",
    "7000",
    "6800",
    "6000",
    "5800",
    "5000",
    "4800",
    "4000",
    "3800",
    "3000",
    "2800",
    "2000",
    "1800",
    "1000",
    "800",
    "0"};

  /**
   * Choices for the bitmap modes: Auto plus four 32 KB pages, matching the addressSpace << 15 used
   * by getVRAMAddressOfTilemapEntry and renderTilemapLine.
   */
  private static final String[] BASE_ADDRESS_NAMES_BITMAP = new String[] {
    "Auto",
    "0",
    "8000",
    "10000",
    "18000"};

  /**
   * The TMS colors.
   */
  private static final int[] TMS_COLORS = new int[] 
  {
    DisplayWindow.toPlatformColor(   0,   0,   0), DisplayWindow.toPlatformColor(   0,   0,   0), DisplayWindow.toPlatformColor(  33, 200,  66), DisplayWindow.toPlatformColor(  94, 220, 120), 
    DisplayWindow.toPlatformColor(  84,  85, 237), DisplayWindow.toPlatformColor( 125, 118, 252), DisplayWindow.toPlatformColor( 212,  82,  77), DisplayWindow.toPlatformColor(  66, 235, 245),
    DisplayWindow.toPlatformColor( 252,  85,  84), DisplayWindow.toPlatformColor( 255, 121, 120), DisplayWindow.toPlatformColor( 212, 193,  84), DisplayWindow.toPlatformColor( 230, 206, 128),
    DisplayWindow.toPlatformColor(  33, 176,  59), DisplayWindow.toPlatformColor( 201,  91, 186), DisplayWindow.toPlatformColor( 204, 204, 204), DisplayWindow.toPlatformColor( 255, 255, 255)
  };
  
  /**
   * Colors set by updateColor, one per palette entry; -1 means the entry keeps its TMS_COLORS
   * default. It holds 16 entries, so color indexes above 15 throw.
   */
  private int[] paletteOverride;

  public MSXDisplayWindow(DisplayWindow displayWindow)
  {
    super(displayWindow, 0, false, false);
    paletteOverride = new int[TMS_COLORS.length];
    Arrays.fill(paletteOverride, -1);
  }
  
  @Override
  public Dimension getTilemapDimension(boolean borders) {
    // For the 80-column mode the no-border width is 80 columns of 6 pixels = 480; with borders 512
    // + 19 + 28 = 559 = 480 + 79, one separator per column gap. Height adds one separator row per
    // 8 lines, e.g. 212 lines give 212 + 211 / 8 = 238.
    if (renderer instanceof Mode1wideRenderer)
      return new Dimension(borders ? 512 + 19 + 28 : 80*6, borders ? vdp.getScreenHeight() + (vdp.getScreenHeight() - 1) / 8 : vdp.getScreenHeight());
    return super.getTilemapDimension(borders);
  }

  @Override
  protected int getNumTilesetPages() {
    // A bitmap screen is drawn as a single tileset page unless some line of the frame uses the
    // mode-8 (Mode2-style) layout.
    if (renderer instanceof BitmapRenderer && !isMode2Renderer())
      return 1;
    return super.getNumTilesetPages();
  }

  @Override
  protected boolean isMode2Renderer() {
    if (renderer instanceof BitmapRenderer)
      for (int i = 0; i < modeBits.length; i++) {
        int mode = modeBits[i];
        // Swaps bits 1 and 2 of the stored mode, as setMode does, and checks whether the result is
        // plain mode 8; one such line anywhere in modeBits is enough.
        if ((mode & ~6 | (mode & 2) << 1 | (mode & 4) >> 1) == 8)
          return true;
      }
    return super.isMode2Renderer();
  }
  
  @Override
  protected int getTilemapLines() {
    // Modes 8 and above map 256 VRAM lines, the range that the & 0xFF scroll wrap in the renderers
    // can reach.
    if (modeBits[0] >= 8)
      return 256;
    return super.getTilemapLines();
  }
  
  @Override
  public String[] getBaseAddressNames() {
    if (vdp == null)
      return super.getBaseAddressNames();
    int mode = modeBits[0];
    // Swaps bits 1 and 2, e.g. raw 10 (8 + 2) becomes 12 (8 + 4), the 4-bpp 256-wide bitmap mode.
    mode = mode & ~6 | (mode & 2) << 1 | (mode & 4) >> 1;
    // The four bitmap modes offer 32 KB pages; other modes offer the 2 KB steps only while the VDP
    // reports V9938 mode.
    if (mode == 8 + 4 || mode == 8 + 8 || mode == 8 + 4 + 8 || mode == 8 + 4 + 16)
      return BASE_ADDRESS_NAMES_BITMAP;
    else if (((V9938) vdp).isV9938mode())
      return BASE_ADDRESS_NAMES;
    return super.getBaseAddressNames();
  }
  
  @Override
  public boolean isDisplayOn(int line) {
    // Line indexes above 1023 are clamped to 1023 before the superclass lookup.
    return super.isDisplayOn(Math.min(1023, line));
  }
  
  @Override
  public int getHorizontalScroll(int line) {
    // Same clamp as isDisplayOn.
    return super.getHorizontalScroll(Math.min(1023, line));
  }

  @Override
  public int[] getTilemapData(int addressSpace) {
    if (renderer instanceof Mode1wideRenderer)
    {
      int[] vram = vdp.getVRAM();
      int[] mapData = new int[80*24];
      int baseAddress;
      // A negative addressSpace means Auto and follows the VDP's current name table.
      if (addressSpace < 0)
        baseAddress = vdp.getScreenMapBaseAddress(0);
      else
        baseAddress = (getBaseAddressNames().length - 2 - addressSpace) << 11;
      // Copies 80 * 24 = 1920 entries, fewer when the base lies near the end of VRAM.
      System.arraycopy(vram, baseAddress, mapData, 0, Math.min(vram.length - baseAddress, mapData.length));
      return mapData;
    }
    return super.getTilemapData(addressSpace);
  }

  @Override
  public int getVRAMAddressOfTilemapEntry(int position, int addressSpace) {
    int mode = modeBits[0];
    mode = mode & ~6 | (mode & 2) << 1 | (mode & 4) >> 1;
    if (mode == 8 + 4 || mode == 8 + 8 || mode == 8 + 4 + 8 || mode == 8 + 4 + 16)
    {
      // Here addressSpace still counts Auto as entry 0, so it is shifted down and Auto becomes -1.
      --addressSpace;
      int baseAddress;
      if (addressSpace < 0)
        baseAddress = vdp.getScreenMapBaseAddress(0);
      else
        baseAddress = addressSpace << 15;
      // pitch is bytes per VRAM line, e.g. 256 pixels at 4 bpp gives 128.
      int width = mode == 8 + 8 || mode == 8 + 4 + 8 ? 512 : 256;
      int bpp = mode == 8 + 4 || mode == 8 + 4 + 8 ? 4 : mode == 8 + 8 ? 2 : 8;
      int pitch = width * bpp / 8;
      // Each position is an 8x8-pixel cell in a 32-wide grid; 8 pixels at bpp bits take bpp bytes.
      // Example at 4 bpp: position 33 is row 1, so the offset is 1 * 8 * 128 + 1 * 4 = 1028.
      int row = position / 32;
      // In Auto mode the base recorded in baseAddressValues for the row's first line is used
      // instead of a fixed page.
      return (addressSpace < 0 ? baseAddressValues[row * 8] : baseAddress) + row * 8 * pitch + position % 32 * bpp;
    }
    return super.getVRAMAddressOfTilemapEntry(position, addressSpace);
  }
  
  @Override
  public void renderTilemap(ViewerWindow viewer, int selectedPage, boolean border, boolean showTiledBorders) {
    // After the map is drawn, white lines are XORed just above and below the band of map lines
    // that the vertical scroll currently shows.
    super.renderTilemap(viewer, selectedPage, border, showTiledBorders);
    int maxLine = vdp.getScreenHeight();
    int mapHeight = getTilemapLines();
    for (int i = 0; i < maxLine; i++) {
      // Map line for screen line i, wrapped to 256 lines; only the first and last screen lines are
      // acted on.
      int pos = (i + getVerticalScroll()) & 0xFF;
      if (i == 0 && pos > 0 && pos < mapHeight)
        viewer.xorColor(toTilemapCoord(Math.max(0, -1), border), toTilemapCoord(pos - 1, border), toTilemapCoord(Math.min(256, 257), border), DisplayWindow.COLOR_WHITE);
      else if (i == maxLine - 1 && (pos < (mapHeight - 1)))
        viewer.xorColor(toTilemapCoord(Math.max(0, -1), border), toTilemapCoord(pos + 1, border), toTilemapCoord(Math.min(256, 257), border), DisplayWindow.COLOR_WHITE);
    }
  }
  
  @Override
  protected void renderTilemapLine(ViewerWindow viewer, int line, int mode, int addressSpace, boolean border, boolean showTiledBorders) {
    // Swaps bits 1 and 2 of the mode, as in setMode, to find the bitmap modes.
    int screenMode = mode & ~6 | (mode & 2) << 1 | (mode & 4) >> 1;
    if (screenMode == 8 + 4 || screenMode == 8 + 8 || screenMode == 8 + 4 + 8 || screenMode == 8 + 4 + 16)
    {
      int baseAddress;
      if (addressSpace < 0)
        baseAddress = vdp.getScreenMapBaseAddress(0);
      else
        baseAddress = addressSpace << 15;
      int width = screenMode == 8 + 8 || screenMode == 8 + 4 + 8 ? 512 : 256;
      int bpp = screenMode == 8 + 4 || screenMode == 8 + 4 + 8 ? 4 : screenMode == 8 + 8 ? 2 : 8;
      // The 8-bpp mode has no transparency; elsewhere, when the VDP enables it, color index 0 is
      // drawn with the backdrop color.
      boolean transparency = screenMode != 8 + 4 + 16 && vdp.hasTransparency();
      // i is pixels per byte and j the mask for one pixel, e.g. 2 bpp gives i = 4 and j = 3.
      int i = 8 / bpp;
      int j = (1 << bpp) - 1;
      // Start of this line's bytes: base + line * pitch.
      int address = baseAddress + line * width * bpp / 8;
      for (int n = 0; n < width; n += i) {
        int color1 = vram[address];
        // Pixels are taken from the low bits first but placed at n + i - 1 - k, so the highest
        // bits of a byte end up as the leftmost pixel.
        for (int k = 0; k < i; k++) {
          // 512-wide modes are halved for display: two neighboring pixels are read, and the extra
          // shift together with ++k consumes both.
          if (width > 256) {
            int index = (color1 & j);
            color1 >>= bpp;
            int color2 = getTmsColor(index <= 0 && transparency ? (vdp.getBackDropColor() & j) : index);
            int color3 = color1 & j;
            int color4 = getTmsColor(color3 <= 0 && transparency ? (vdp.getBackDropColor() & j) : color3);
            // Averages the two colors per 8-bit channel, e.g. red 0x80 and 0xFF give (0x800000 +
            // 0xFF0000) >> 1 & 0xFF0000 = 0xBF0000. With borders, one separator column is added
            // per 16 source pixels, i.e. per 8 output pixels.
            viewer.setColor((n + i - 1 - k) / 2 + (border ? n / 16 : 0), line + (border ? line / 8 : 0), (((color2 & 0xFF0000) + (color4 & 0xFF0000)) >> 1 & 0xFF0000) | (((color2 & 0x00FF00) + (color4 & 0x00FF00)) >> 1 & 0x00FF00) | (((color2 & 0x0000FF) + (color4 & 0x0000FF)) >> 1 & 0x0000FF));
            ++k;
          }
          else
          {
            int index = (color1 & j);
            int color;
            // In the 8-bpp mode a byte is a direct color: bits 2-4, bits 5-7 and bits 0-1 are
            // scaled to 0-255, e.g. 0xFF gives 255, 255, 255.
            if (screenMode == 8 + 4 + 16)
              color = DisplayWindow.toPlatformColor((index >> 2 & 0x07) * 255 / 7, (index >> 5) * 255 / 7, (index & 0x03) * 255 / 3);
            else
              color = getTmsColor(index <= 0 && transparency ? vdp.getBackDropColor() & j : index);
            // With borders, one separator column per 8 pixels and one separator row per 8 lines.
            viewer.setColor((n + i - 1 - k) + (border ? n / 8 : 0), line + (border ? line / 8 : 0), color);
          }
          color1 >>= bpp;
        }
        ++address;
      }
      return;
    }
    // The superclass draws modes 8 and 9 with the layouts of modes 2 and 1.
    if (mode == 9)
      mode = 1;
    else if (mode == 8)
      mode = 2;
    super.renderTilemapLine(viewer, line, mode, addressSpace, border, showTiledBorders);
  }

  @Override
  public void setMode(int mode) {
    if (mode >= 8) {
      // Raw mode numbers are bit-swapped first, e.g. raw 14 (8 + 4 + 2) becomes 8 + 4 + 2 with
      // bits 1 and 2 exchanged = 14, the 4-bpp 512-wide mode. Values matching no case keep the
      // current renderer and window size.
      switch (mode & ~6 | (mode & 2) << 1 | (mode & 4) >> 1) {
        case 8 + 4:
          renderer = new Mode5Renderer();
          // Window height is the active lines plus both vertical borders.
          displayWindow.setDimensions(13 + MAX_WIDTH + 15, vdp.getScreenHeight() + vdp.getLinesTopBorder() + vdp.getLinesBottomBorder());
          spriteBuffer = new int[8];
          break;
        case 8 + 8:
          renderer = new Mode6Renderer();
          displayWindow.setDimensions(13 + MAX_WIDTH + 15, vdp.getScreenHeight() + vdp.getLinesTopBorder() + vdp.getLinesBottomBorder());
          spriteBuffer = new int[8];
          break;
        case 8 + 4 + 8:
          renderer = new Mode7Renderer();
          displayWindow.setDimensions(13 + MAX_WIDTH + 15, vdp.getScreenHeight() + vdp.getLinesTopBorder() + vdp.getLinesBottomBorder());
          spriteBuffer = new int[8];
          break;
        case 8 + 4 + 16:
          renderer = new Mode8Renderer();
          displayWindow.setDimensions(13 + MAX_WIDTH + 15, vdp.getScreenHeight() + vdp.getLinesTopBorder() + vdp.getLinesBottomBorder());
          spriteBuffer = new int[8];
          break;
        case 8:
          renderer = new Mode4Renderer();
          displayWindow.setDimensions(13 + MAX_WIDTH + 15, vdp.getScreenHeight() + vdp.getLinesTopBorder() + vdp.getLinesBottomBorder());
          spriteBuffer = new int[8];
          break;
        case 9:
          renderer = new Mode1wideRenderer();
          displayWindow.setDimensions(13 + 512 + 15, vdp.getScreenHeight() + vdp.getLinesTopBorder() + vdp.getLinesBottomBorder());
          // The 80-column mode gets an empty sprite buffer, and a 540-pixel-wide window.
          spriteBuffer = new int[0];
          break;
      }
    }
    else {
      // Modes below 8 are handed to the superclass after the window is set to the 284-pixel width.
      displayWindow.setDimensions(13 + MAX_WIDTH + 15, vdp.getScreenHeight() + vdp.getLinesTopBorder() + vdp.getLinesBottomBorder());
      super.setMode(mode);
    }
  }  
  
  public void displayAdjustUpdated() {
    // Moves the picture sideways while the two side borders still add up to 28 pixels.
    displayWindow.setBorders(13 - vdp.getDisplayAdjustHorizontal(), vdp.getLinesTopBorder(), 15 + vdp.getDisplayAdjustHorizontal(), vdp.getLinesBottomBorder());
  }
  
  @Override
  public String[] getPaletteNames() {
    return PALETTE_NAMES;
  }

  @Override
  public void updateColor(int colorAddress) {
    // Ignores timing and always updates at once.
    updateColor(colorAddress, 0, true);
  }

  @Override
  public void updateColor(int colorAddress, int checkTimes, boolean immediate) {
    // checkTimes and immediate are ignored. The CRAM word holds three 3-bit fields, at bits 4-6,
    // 8-10 and 0-2, each scaled to 0-255, e.g. 7 gives 255 and 3 gives 109.
    int color = vdp.getCRAM()[colorAddress];
    paletteOverride[colorAddress] = DisplayWindow.toPlatformColor((((color >> 4) & 0x07) * 255 / 7), (((color >> 8) & 0x07) * 255 / 7), ((color & 0x07) * 255 / 7));
  }

  @Override
  protected int getTmsColor(int index) {
    // A negative entry means the palette was never written, so the built-in color is used.
    int color = paletteOverride[index];
    if (color < 0)
      return TMS_COLORS[index];
    return color;
  }

  @Override
  protected int getTmsSpriteAttributes(int sprite, int attributeIndex) {
    // Sprite attributes sit in 16-byte records: the table address with bit 9 cleared, the masked
    // sprite number times 16, plus the byte offset.
    if (modeBits[0] >= 8)
      return vram[(vdp.getSpriteAttributeTableAddress(sprite) & ~0x200) | ((sprite & ((V9938) vdp).getSpriteAttributeIndexMask()) << 4) | attributeIndex];      
    return super.getTmsSpriteAttributes(sprite, attributeIndex);
  }

  @Override
  public int getColor(int color) 
  {
    return vdp.getColor(color);
  }

  @Override
  public int getVerticalScroll() {
    // Vertical scroll is the VDP display offset, or 0 before a VDP is attached.
    return vdp == null ? 0 : vdp.getDisplayOffset();
  }

  @Override
  public boolean hasSpriteAttributes() {
    return true;
  }

  @Override
  public String getSpriteAttributes(int sprite) {
    if (modeBits[0] >= 8)
    {
      int attr = getTmsSpriteAttributes(sprite, 0);
      // Shows attribute byte 0 in hex with its bit 5 (IC), bit 6 (CC) and bit 7 (EC) flags.
      return  String.format("$%02X", attr) + " | IC: " + ((attr & 0x20) != 0) + " | CC: " + ((attr & 0x40) != 0) + " | EC: " + ((attr & 0x80) != 0);      
    }
    return super.getSpriteAttributes(sprite);
  }
  
  @Override
  public int getAddressOfSpriteAttributes(int sprite) {
    // Same record address as getTmsSpriteAttributes, at byte offset 0.
    return (vdp.getSpriteAttributeTableAddress(sprite) & ~0x200) | ((sprite & ((V9938) vdp).getSpriteAttributeIndexMask()) << 4);
  }
  
  /**
   * Draws the linear bitmap modes. Subclasses give only the bits per pixel and the VRAM line
   * width, and Mode8Renderer also replaces the color mapping. Each pixel comes from VRAM at base +
   * scrolled line * pitch.
   */
  abstract class BitmapRenderer extends TMSRenderer {

    BitmapRenderer() {
    }

    protected abstract int getBitsPerPixel();
        
    protected abstract int getWidth();
    
    protected boolean hasTransparency() {
      return vdp.hasTransparency();
    }
    
    @Override
    public void renderLine() {
      // Scanlines below HEIGHT are active picture, then the bottom border follows, then lines with
      // nothing drawn, then the top border at the end of the frame.
      if (vdp.getLine() < HEIGHT) {
        // The per-line record of which sprite each slot mixes with must be cleared before sprites
        // are built for this line.
        Arrays.fill(mixedSprites, -1);
        if (vdp.isDisplayOn()) {
          int currentLine = vdp.getLine();
          int width = getWidth();
          int bpp = getBitsPerPixel();
          boolean transparency = hasTransparency();
          int i = 8 / bpp;
          int j = (1 << bpp) - 1;
          int address = vdp.getScreenMapBaseAddress() + ((currentLine + vdp.getDisplayOffset()) & 0xFF) * width * bpp / 8;
          for (int n = 0; n < width; n += i) {
            int color1 = vram[address];
            for (int k = 0; k < i; k++) {
              // Halves 512-wide lines the same way as the tilemap viewer: two pixels averaged per
              // output pixel.
              if (width > 256) {
                int index = (color1 & j);
                color1 >>= bpp;
                int color2 = getColor(index <= 0 && transparency ? (vdp.getBackDropColor() & j) : index);
                
                int color3 = color1 & j;
                int color4 = getColor(color3 <= 0 && transparency ? (vdp.getBackDropColor() & j) : color3);
                displayWindow.setColor((n + i - 1 - k) / 2, currentLine, (((color2 & 0xFF0000) + (color4 & 0xFF0000)) >> 1 & 0xFF0000) | (((color2 & 0x00FF00) + (color4 & 0x00FF00)) >> 1 & 0x00FF00) | (((color2 & 0x0000FF) + (color4 & 0x0000FF)) >> 1 & 0x0000FF));
                ++k;
              }
              else {
                int index = (color1 & j);
                displayWindow.setColor(n + i - 1 - k, currentLine, getColor(index <= 0 && transparency ? vdp.getBackDropColor() & j : index));
              }
              color1 >>= bpp;
            }
            ++address;
          }

          // Borders are drawn before sprites on each active line.
          renderVerticalBorders();
          renderSprites();
        }
        else
          renderDisabledLine();
      }
      else if (vdp.getLine() < HEIGHT + vdp.getLinesBottomBorder()) {
        // Bottom-border lines are placed below the top border and the active lines.
        renderBlankLine(vdp.getLinesTopBorder() + vdp.getLine());
        // Outside the picture the unmodified color pointers are restored.
        colorsPointers = colorsPointersUnmodified;
      }
      else if (vdp.getLine() >= vdp.getScanlines() - vdp.getLinesTopBorder()) {
        renderBlankLine(vdp.getLine() - vdp.getScanlines() + vdp.getLinesTopBorder());
        colorsPointers = colorsPointersUnmodified;
      }
    }

    @Override
    protected void renderBlankLine(int lineOffset) {
      // Always 256 + 13 + 15 = 284 pixels, since every bitmap width is at least 256.
      int width = Math.min(256, getWidth()) + 13 + 15;
      // Border color packs the text color above the backdrop color and keeps only the pixel bits,
      // e.g. text 0xA and backdrop 0x5 give 0xA5 at 8 bpp, 5 at 4 bpp and 1 at 2 bpp.
      displayWindow.setColorDirect(0, lineOffset, width, getColor(((vdp.getTextColor() << 4) | vdp.getBackDropColor()) & ((1 << getBitsPerPixel()) - 1)));
    }

    @Override
    protected void renderVerticalBorders() {
      int borderBackgroundColor = getColor(((vdp.getTextColor() << 4) | vdp.getBackDropColor()) & ((1 << getBitsPerPixel()) - 1));
      int y = vdp.getLinesTopBorder() + vdp.getLine();
      int leftBorder = 13 - vdp.getDisplayAdjustHorizontal();
      int rightBorder = 15 + vdp.getDisplayAdjustHorizontal();
      // Right border begins after the 256 visible pixels and the left border.
      displayWindow.setColorDirect(Math.min(256, getWidth()) + leftBorder, y, rightBorder, borderBackgroundColor);
      displayWindow.setColorDirect(0, y, leftBorder, borderBackgroundColor);
    }

    // sprite related
    private final int[] mixedSprites = new int[64];

    @Override
    protected int getSpriteAttributes(int sprite, int attributeIndex) {
      return vram[(vdp.getSpriteAttributeTableAddress(sprite) & ~0x200) | ((sprite & ((V9938) vdp).getSpriteAttributeIndexMask()) << 4) | attributeIndex];
    }

    @Override
    protected boolean isIgnoreSpriteCollisions(int line, int sprite) {
      // True when bit 0x20 is set in the attribute byte that getSpriteAttributes returns for the
      // same two arguments.
      if ((getSpriteAttributes(line, sprite) & 0x20) != 0)
        return true;
      return false;
    }

    @Override
    protected boolean isSpriteXdoubled() {
      if (Math.min(256, getWidth()) == 512)
        return true;
      return false;
    }

    private boolean isMixSpriteColors(int line, int sprite) {
      // Bit 0x40 of that attribute byte marks a sprite line whose color is combined with another
      // sprite's.
      if ((getSpriteAttributes(line, sprite) & 0x40) != 0)
        return true;
      return false;
    }

    @Override
    protected void handleSpriteCollision(int sprite, int spriteInSlot, int x, int spriteHalfTile, int color, boolean variableLengthx4) {
      // A mixing sprite may only join the sprite already recorded for this slot; any other case
      // goes through normal collision handling.
      if (isMixSpriteColors(spriteInSlot, spriteHalfTile) && (mixedSprites[spriteInSlot] < 0 || mixedSprites[spriteInSlot] == sprite)) {
        if (variableLengthx4)
          lineBuffer[x] = (color << 8) | 0x40 | (lineBuffer[x] & 0xFFFFFFC0) | sprite;
        mixedSprites[spriteInSlot] = sprite;
      }
      else
        super.handleSpriteCollision(sprite, spriteInSlot, x, spriteHalfTile, color, variableLengthx4);
    }

    @Override
    public void prepareSprites() {
      super.prepareSprites();

      // Clears pixels that have flag 0x80 and a number in the low 6 bits with no mix partner this
      // line, if any of that number's 8 attribute bytes has the mix bit.
      for (int x = 0; x < lineBuffer.length; x++)
        if ((lineBuffer[x] & 0x80) != 0 && mixedSprites[lineBuffer[x] & 0x3F] < 0)
          for (int spriteHalfTile = 0; spriteHalfTile < 8; spriteHalfTile++)
            if (isMixSpriteColors(lineBuffer[x] & 0x3F, spriteHalfTile)) {
              lineBuffer[x] = 0;
              break;
            }
    }
  }
  

  /**
   * Mode 8 keeps the Mode2 layout but reads sprites from 16-byte records and adds the same
   * color-mixing rules as BitmapRenderer.
   */
  class Mode4Renderer extends Mode2Renderer {
    
    Mode4Renderer() {
    }
    
    @Override
    public void renderLine() {
      // Mix records are reset only on active lines, and before the superclass builds the sprites.
      if (vdp.getLine() < HEIGHT)
        Arrays.fill(mixedSprites, -1);
      super.renderLine();
    }
    
    // sprite related
    private final int[] mixedSprites = new int[64];

    @Override
    protected int getSpriteAttributes(int sprite, int attributeIndex) {
      return vram[(vdp.getSpriteAttributeTableAddress(sprite) & ~0x200) | ((sprite & ((V9938) vdp).getSpriteAttributeIndexMask()) << 4) | attributeIndex];
    }

    @Override
    protected boolean isIgnoreSpriteCollisions(int line, int sprite) {
      if ((getSpriteAttributes(line, sprite) & 0x20) != 0)
        return true;
      return false;
    }

    private boolean isMixSpriteColors(int line, int sprite) {
      if ((getSpriteAttributes(line, sprite) & 0x40) != 0)
        return true;
      return false;
    }

    @Override
    protected void handleSpriteCollision(int sprite, int spriteInSlot, int x, int spriteHalfTile, int color, boolean variableLengthx4) {
      if (isMixSpriteColors(spriteInSlot, spriteHalfTile) && (mixedSprites[spriteInSlot] < 0 || mixedSprites[spriteInSlot] == sprite)) {
        if (variableLengthx4)
          lineBuffer[x] = (color << 8) | 0x40 | (lineBuffer[x] & 0xFFFFFFC0) | sprite;
        mixedSprites[spriteInSlot] = sprite;
      }
      else
        super.handleSpriteCollision(sprite, spriteInSlot, x, spriteHalfTile, color, variableLengthx4);
    }

    @Override
    public void prepareSprites() {
      super.prepareSprites();

      for (int x = 0; x < lineBuffer.length; x++)
        if ((lineBuffer[x] & 0x80) != 0 && mixedSprites[lineBuffer[x] & 0x3F] < 0)
          for (int spriteHalfTile = 0; spriteHalfTile < 8; spriteHalfTile++)
            if (isMixSpriteColors(lineBuffer[x] & 0x3F, spriteHalfTile)) {
              lineBuffer[x] = 0;
              break;
            }
    }
  }  
  
  /**
   * 80-column text mode: the superclass is built with 80 columns, and the borders are sized around
   * 512 pixels.
   */
  class Mode1wideRenderer extends Mode1Renderer {

    public Mode1wideRenderer() {
      super(80);
    }

    @Override
    protected void renderBlankLine(int line) {
      // Blank lines span 13 + 512 + 15 = 540 pixels in the backdrop color.
      displayWindow.setColorDirect(0, line, 13 + 512 + 15, getColor(vdp.getBackDropColor()));
    }

    @Override
    protected void renderVerticalBorders() {
      int borderBackgroundColor = getColor(vdp.getBackDropColor());
      // Writes 16 backdrop pixels at the window's current write position before the side borders
      // are drawn.
      for (int x = 0; x < 16; x++)
        displayWindow.setNextColor(borderBackgroundColor);
      int y = vdp.getLinesTopBorder() + vdp.getLine();
      int leftBorder = 13 - vdp.getDisplayAdjustHorizontal();
      int rightBorder = 15 + vdp.getDisplayAdjustHorizontal();
      displayWindow.setColorDirect(512 + leftBorder, y, rightBorder, borderBackgroundColor);
      displayWindow.setColorDirect(0, y, leftBorder, borderBackgroundColor);
    }
  }

  /**
   * 4 bpp, 256 pixels: 128 bytes per line.
   */
  class Mode5Renderer extends BitmapRenderer {
    Mode5Renderer() {}
    
    @Override
    protected int getBitsPerPixel() {
      return 4;
    }

    @Override
    protected int getWidth() {
      return 256;
    }
  }
  
  /**
   * 2 bpp, 512 pixels: 128 bytes per line, shown halved to 256.
   */
  class Mode6Renderer extends BitmapRenderer {
    Mode6Renderer() {}
    
    @Override
    protected int getBitsPerPixel() {
      return 2;
    }

    @Override
    protected int getWidth() {
      return 512;
    }
  }
  
  /**
   * 4 bpp, 512 pixels: 256 bytes per line, shown halved to 256.
   */
  class Mode7Renderer extends BitmapRenderer {
    Mode7Renderer() {}
    
    @Override
    protected int getBitsPerPixel() {
      return 4;
    }
    
    @Override
    protected int getWidth() {
      return 512;
    }
  }

  /**
   * 8 bpp, 256 pixels: each byte is a direct color. Transparency is off, and sprites use their own
   * 16-entry color table.
   */
  class Mode8Renderer extends BitmapRenderer {
    /**
     * Sixteen sprite colors, each as three levels from 0 to 7; element 1 is passed to
     * toPlatformColor first and element 0 second.
     */
    private final int[][] SPRITE_COLORS =  new int[][] {
      {0, 0, 0}, {0, 0, 2}, {0, 3, 0}, {0, 3, 2},
      {3, 0, 0}, {3, 0, 2}, {3, 3, 0}, {3, 3, 2},
      {4, 7, 2}, {0, 0, 7}, {0, 7, 0}, {0, 7, 7},
      {7, 0, 0}, {7, 0, 7}, {7, 7, 0}, {7, 7, 7},
    };

    Mode8Renderer() {}
    
    @Override
    protected int getBitsPerPixel() {
      return 8;
    }

    @Override
    protected int getWidth() {
      return 256;
    }
    
    @Override
    protected boolean hasTransparency() {
      return false;
    }

    @Override
    protected int getColor(int index) {
      // Same direct-color split as the tilemap viewer: bits 2-4 and 5-7 scaled from 0-7, bits 0-1
      // from 0-3.
      return DisplayWindow.toPlatformColor((index >> 2 & 0x07) * 255 / 7, (index >> 5) * 255 / 7, (index & 0x03) * 255 / 3);
    }

    @Override
    protected int getSpriteColor(int index) {
      int[] rgb = SPRITE_COLORS[index];
      // Entry 8 {4, 7, 2} gives 7 * 255 / 7 = 255, 4 * 255 / 7 = 145 and 2 * 255 / 7 = 72; indexes
      // above 15 throw.
      return DisplayWindow.toPlatformColor(rgb[1] * 255 / 7, rgb[0] * 255 / 7, rgb[2] * 255 / 7);
    }
  }

}
